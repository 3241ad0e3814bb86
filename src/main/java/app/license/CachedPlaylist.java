/*
 * Holds a cached playlist together with its HTTP validators and the time it was saved. Null
 * validators become empty strings, so callers can test them with isEmpty instead of checking for
 * null.
 */
package app.license;

import app.ui2.MovieItem;

import java.util.ArrayList;

/**
 * A playlist read back from the encrypted cache, with the validators its response carried, so a
 * later request can ask the server whether it changed (If-None-Match / If-Modified-Since).
 */
public final class CachedPlaylist {
    public final ArrayList<MovieItem> items;
    public final String etag;
    public final String lastModified;
    /**
     * The save time as given by the caller. Nothing in this class reads it.
     */
    public final long savedAt;

    public CachedPlaylist(ArrayList<MovieItem> items, String etag, String lastModified, long savedAt) {
        this.items = items;
        this.etag = etag == null ? "" : etag;
        this.lastModified = lastModified == null ? "" : lastModified;
        this.savedAt = savedAt;
    }

    // A playlist needs at least one entry, so an empty copy cannot stand in for the server's.
    public boolean isUsable() {
        return items != null && !items.isEmpty();
    }
}
