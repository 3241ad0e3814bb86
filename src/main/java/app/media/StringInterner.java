/*
 * Static helpers over raw maps. One reads a count, defaulting to zero. The other adds a value only
 * for a new key and returns the previous one.
 */
package app.media;

import java.util.Map;

/**
 * The two map helpers M3uPlaylistLoader uses while parsing a playlist: duplicate-key counting and
 * string pooling.
 */
public final class StringInterner {

    private StringInterner() {
    }

    /**
     * Returns the count stored under key, or 0 when there is none.
     */
    public static Object countOf(Object key, Map map) {
        Object value = map.get(key);
        return value != null ? value : Integer.valueOf(0);
    }

    /**
     * Stores value under key unless the pool already holds one, and returns the value that was
     * there before, or null when the key was new.
     */
    public static Object intern(Object key, Object value, Map pool) {
        Object existing = pool.get(key);
        if (existing == null) {
            // A key mapped to null counts as new and is overwritten.
            pool.put(key, value);
        }
        return existing;
    }
}
