/*
 * Immutable guide entry holding start and stop times and text. A null title or description becomes
 * an empty string, and a Locale.ROOT lower-case copy of the title is kept alongside.
 */
package app.ui2;

import java.util.Locale;

public final class Programme {
  public final long start;
  public final long stop;
  public final String title;
  public final String lowerTitle;
  public final String description;

  public Programme(long start, long stop, String title, String description) {
    this.start = start;
    this.stop = stop;
    this.title = title == null ? "" : title;
    this.lowerTitle = this.title.toLowerCase(Locale.ROOT);
    this.description = description == null ? "" : description;
    this.description.toLowerCase(Locale.ROOT);
  }
}
