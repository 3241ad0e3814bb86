/*
 * Creates File arrays of the requested size for IntFunction-based array generation.
 */
package app.ui2;

import java.io.File;
import java.util.function.IntFunction;

public final class FileArrayFactory implements IntFunction {
  @Override
  public final Object apply(int size) {
    return new File[size];
  }
}
