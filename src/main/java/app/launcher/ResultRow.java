/*
 * Mutable holder for a result: title, poster, package, URI, key, count.
 */
package app.launcher;

public final class ResultRow {
  public String title;
  public String posterUri;
  public String packageName;
  public String uri;
  public String key;
  public int count;
}
