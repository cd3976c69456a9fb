/*
 * Function that maps a File to its bare name, without the parent path.
 */
package app.launcher;

import java.io.File;
import java.util.function.Function;

public record FileNameMapper() implements Function {
  @Override
  public Object apply(Object v) { return ((File) v).getName(); }
}
