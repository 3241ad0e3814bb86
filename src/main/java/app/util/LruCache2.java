package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap that keeps at most its initial capacity of entries and drops the eldest entry
 * once it grows past that. Built with access order, a get() counts as a use, so the entry dropped
 * is the least recently used one, e.g. the title scores of TitleMatcher (kind 1, 256 entries).
 */
public final class LruCache2 extends LinkedHashMap<String, Integer> {
    public final int maxEntries;
    public final int kind;

    public LruCache2(int maxEntries, float loadFactor, boolean accessOrder, int kind) {
        super(maxEntries, loadFactor, accessOrder);
        this.maxEntries = maxEntries;
        this.kind = kind;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
        return size() > maxEntries;
    }
}
