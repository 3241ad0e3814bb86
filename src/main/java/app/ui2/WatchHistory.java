/*
 * Keeps an in-memory, newest-first list of watched entries, loaded from the "history" preference
 * at construction and written back as a JSON array after each change. addEntry moves or inserts an
 * entry at the front and caps the list, while updateProgress stores a resume position for VOD
 * entries. Both end in save, which serialises the list on the caller's thread and hands the text
 * to one shared background thread. If loading fails, the instance is disabled and never writes.
 */
package app.ui2;

import android.content.SharedPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.media.PendingCallback;

/**
 * Watch history, newest first. VOD entries additionally keep a playback
 * position to resume from.
 */
public final class WatchHistory {
    public final SharedPreferences prefs;
    public final ArrayList<HistoryEntry> entries = new ArrayList<>();
    /**
     * Set when the stored value could not be read; save then skips every write, which leaves the
     * stored value untouched.
     */
    public boolean disabled;

    public final ExecutorService executor = ioExecutor;
    /**
     * Static and single-threaded, so saves from every instance run one at a time in the order they
     * were submitted.
     */
    public static final ExecutorService ioExecutor =
            Executors.newSingleThreadExecutor();

    public WatchHistory(SharedPreferences prefs) {
        this.prefs = prefs;
        entries.clear();
        try {
            String json = ProviderHelper.decryptValue(prefs.getString("history", ""));
            if (json == null) {
                disabled = true;
                return;
            }
            // An empty stored value yields an empty list instead of a parse error.
            JSONArray array = new JSONArray(json.isEmpty() ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                if (jsonObject == null) continue;
                HistoryEntry entry = new HistoryEntry();
                entry.id = jsonObject.optString("k");
                entry.title = jsonObject.optString("n");
                entry.link = jsonObject.optString("u");
                entry.serviceId = jsonObject.optString("s");
                entry.extension = jsonObject.optString("x", "mp4");
                entry.imageUrl = jsonObject.optString("p");
                entry.category = jsonObject.optString("c");
                entry.isVod = jsonObject.optBoolean("v");
                entry.position = jsonObject.optLong("pos");
                entry.duration = jsonObject.optLong("dur");
                entry.timestamp = jsonObject.optLong("t");
                // Entries without an id or a serviceId are dropped on load.
                if (!entry.id.isEmpty() && !entry.serviceId.isEmpty()) entries.add(entry);
            }
        } catch (Exception e) {
            disabled = true;
            entries.clear();
        }
    }

    public final HistoryEntry find(String key) { return findEntry(key); }

    public final void record(String key, String title, String link, String source, String imageUrl, String category, boolean isVod) { addEntry(key, title, link, source, imageUrl, category, isVod); }

    public final HistoryEntry findEntry(String key) {
        for (HistoryEntry entry : entries) {
            if (entry.id.equals(key)) return entry;
        }
        return null;
    }

    public final void addEntry(String key, String title, String link, String source, String imageUrl, String category, boolean isVod) {
        HistoryEntry entry = findEntry(key);
        if (entry == null) {
            entry = new HistoryEntry();
            entry.id = key;
        } else {
            entries.remove(entry);
        }
        entry.title = title;
        // The link itself is not stored; only its extension is kept.
        entry.link = "";
        entry.serviceId = source == null ? "" : source;

        String ext = isVod ? "mp4" : "ts";
        try {
            // The extension comes from the last path segment, e.g. path /movie/1/2/123.MKV gives
            // mkv. A segment with no dot, with a trailing dot, or with a suffix over five
            // characters or containing other symbols keeps the default. A null or malformed link
            // throws inside the try and also keeps the default.
            String path = URI.create(link).getPath();
            if (path != null && !path.isEmpty()) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                int dot = name.lastIndexOf('.');
                if (dot >= 0 && dot != name.length() - 1) {
                    String candidate = name.substring(dot + 1);
                    if (candidate.length() <= 5 && candidate.matches("[A-Za-z0-9]+")) {
                        ext = candidate.toLowerCase(Locale.ROOT);
                    }
                }
            }
        } catch (RuntimeException ignored) { /* keep default ext */ }
        entry.extension = ext;
        entry.imageUrl = imageUrl == null ? "" : imageUrl;
        entry.category = category == null ? "" : category;
        entry.isVod = isVod;
        entry.timestamp = System.currentTimeMillis();

        entries.add(0, entry);
        // Caps history at 60 entries, dropping the oldest from the end.
        while (entries.size() > 60) {
            entries.remove(entries.size() - 1);
        }
        save();
    }

    public final void save() {
        if (disabled) return;
        final JSONArray array = new JSONArray();
        for (HistoryEntry entry : entries) {
            try {
                JSONObject object = new JSONObject();
                object.put("k", entry.id).put("n", entry.title).put("u", entry.link)
                        .put("s", entry.serviceId).put("x", entry.extension).put("p", entry.imageUrl)
                        .put("c", entry.category).put("v", entry.isVod).put("pos", entry.position)
                        .put("dur", entry.duration).put("t", entry.timestamp);
                array.put(object);
            } catch (JSONException ignore) { /* skip the entry */ }
        }
        // The JSON text is built here, so later changes to entries do not alter what this save
        // writes.
        final String json = array.toString();
        // Persisted on a single background thread.
        executor.execute(new PendingCallback(this, json, 14));
    }

    public final void updateProgress(long position, long duration, String key) {
        HistoryEntry entry = findEntry(key);
        if (entry == null || !entry.isVod || duration <= 0 || position < 0) return;
        // A change under 5 seconds with the same duration is skipped, which limits writes.
        if (Math.abs(position - entry.position) < 5_000L && duration == entry.duration) return;
        // A position within the last 30 seconds counts as finished and resets to 0. For example,
        // with duration 600000, position 580000 stores 0, while 100000 is stored as is.
        long effective = position >= duration - 30_000L ? 0L : position;
        entry.position = effective;
        entry.duration = duration;
        save();
    }
}
