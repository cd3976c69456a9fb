/*
 * Plain mutable holder for one item's label, package and class names, and icon key.
 */
package app.launcher;

public final class ItemInfo {
  public String label;
  public String packageName;
  public String className;
  public String iconKey;
}
