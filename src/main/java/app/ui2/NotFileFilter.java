/*
 * Predicate that rejects only the File given at construction, compared with File.equals. Every
 * other file passes.
 */
package app.ui2;

import java.io.File;
import java.util.function.Predicate;

public final class NotFileFilter implements Predicate {
  public final File file;

  public NotFileFilter(File file) {
    this.file = file;
  }

  @Override
  public final boolean test(Object candidate) {
    return !((File) candidate).equals(file);
  }
}
