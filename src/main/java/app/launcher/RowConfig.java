/*
 * Plain mutable description of one screen row: its key, title and subtitle, visibility and enabled
 * flags, and item list.
 */
package app.launcher;

import java.util.ArrayList;

public final class RowConfig {
  public String key;
  public String title;
  public String subtitle;
  public boolean visible;
  public boolean enabled;
  public ArrayList items;
}
