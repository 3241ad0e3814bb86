/*
 * Maps each object, cast to File, to its last-modified time in epoch milliseconds.
 */
package app.ui2;

import java.io.File;
import java.util.function.ToLongFunction;

public final class FileLastModifiedFunction implements ToLongFunction {
  @Override
  public final long applyAsLong(Object file) {
    return ((File) file).lastModified();
  }
}
