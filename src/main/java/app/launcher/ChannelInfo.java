/*
 * Mutable holder for channel title, package, URI, shortcut and flags; strings default to empty.
 */
package app.launcher;

public final class ChannelInfo {
  public String title = "";
  public String packageName = "";
  public String uri = "";
  public String shortcut = "";
  public int flags;
}
