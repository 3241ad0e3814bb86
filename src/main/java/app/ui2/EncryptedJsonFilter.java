/*
 * Accepts only file names ending in ".json.enc" and ignores the directory argument.
 */
package app.ui2;

import java.io.File;
import java.io.FilenameFilter;

public final class EncryptedJsonFilter implements FilenameFilter {
  @Override
  public final boolean accept(File directory, String name) {
    return name.endsWith(".json.enc");
  }
}
