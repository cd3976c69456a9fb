/*
 * Mutable holder for an app's display label, icon and package.
 */
package app.launcher;

import android.graphics.drawable.Drawable;

public final class InstalledApp {
  public String label;
  public Drawable icon;
  public String packageName;
}
