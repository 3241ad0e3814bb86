/*
 * Builds playable items for the RECENT CHANNELS and favourites lists from WatchHistory entries,
 * filtered to the service the activity reports as last used. Entries are mapped by toItem, which
 * prefers a channel from the loaded playlist in state.allChannels and otherwise calls buildLive to
 * rebuild the Xtream stream URL. On-demand favourites get their URL put together directly from the
 * service credentials. All methods read shared state and history on the calling thread and keep
 * history order.
 */
package app.nav;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.ui2.ChannelListState;
import app.ui2.HistoryEntry;
import app.ui2.MovieItem;
import app.ui2.ProviderHelper;
import app.ui2.ServiceEntry;
import app.ui2.WatchHistory;
import tv.nova.player.MainActivity;

/**
 * Recent and favourite channels. Every live channel played is recorded in history, and so is every
 * live channel, movie and episode marked favourite. History keeps no stream URL, so the items
 * rebuilt from it get their URL again here before they are played.
 */
public final class ChannelRouter {
    /** The RECENT CHANNELS category lists at most this many channels. */
    public static final int MAX_RECENT = 20;

    public final MainActivity activity;
    public final ChannelListState state;
    public final WatchHistory history;

    public ChannelRouter(MainActivity activity, ChannelListState state, WatchHistory history) {
        this.activity = activity;
        this.state = state;
        this.history = history;
    }

    /**
     * Keys of the live channels recently played on the service in use, newest first. Movies and
     * episodes kept here as favourites are left out.
     */
    public ArrayList<String> recentKeys() {
        ArrayList<String> keys = new ArrayList<>();
        String service = activity.getLastService();
        for (HistoryEntry entry : history.entries) {
            // The cap is checked before each add, so the list never exceeds MAX_RECENT, and the
            // scan stops as soon as it is full.
            if (keys.size() >= MAX_RECENT) {
                break;
            }
            if (!entry.isVod && entry.serviceId.equals(service) && !isOnDemandKey(entry.id)) {
                keys.add(entry.id);
            }
        }
        return keys;
    }

    /** The RECENT CHANNELS category: the channels of recentKeys, ready to play. */
    public List<MovieItem> getRecentChannels() {
        ArrayList<MovieItem> channels = new ArrayList<>();
        HashSet<String> recent = new HashSet<>(recentKeys());
        for (HistoryEntry entry : history.entries) {
            // remove returns true only the first time a key is seen. A channel recorded twice in
            // history is therefore listed once, at its first, newest position.
            if (recent.remove(entry.id)) {
                channels.add(toItem(entry));
            }
        }
        return channels;
    }

    /**
     * The channel entries of the service in use whose keys are in ids, as items in history order.
     * The favourites list uses this for favourites that no loaded channel list holds; movies and
     * episodes have their own library tabs.
     */
    public ArrayList<MovieItem> filterByIds(ArrayList<HistoryEntry> entries, HashSet<String> ids) {
        ArrayList<MovieItem> items = new ArrayList<>();
        String service = activity.getLastService();
        for (HistoryEntry entry : entries) {
            // These are the same service and live-only filters as recentKeys, but with no cap,
            // because every matching favourite is wanted.
            if (ids.contains(entry.id) && entry.serviceId.equals(service) && !isOnDemandKey(entry.id)) {
                items.add(toItem(entry));
            }
        }
        return items;
    }

    /**
     * Returns an item that can be played. An item that already has a URL is returned itself, so
     * callers can compare it by identity with what the player shows. A live channel without one,
     * as SEARCH ALL CHANNELS and history give, gets its URL from the service in use.
     */
    public MovieItem resolveStream(MovieItem item) {
        // An empty URL counts as missing, just like null, so only items with a non-empty URL skip
        // the rebuild.
        if (item == null || (item.url != null && !item.url.isEmpty())) {
            return item;
        }
        MovieItem live = buildLive(item.id, item.name, item.category, item.epgId, item.extension);
        // When no stream can be built, the original URL-less item comes back rather than null, so
        // callers always get an item.
        return live != null ? live : item;
    }

    /**
     * A channel still in the loaded playlist is taken from there, with its guide id and logo.
     * Otherwise the item is rebuilt from the entry, whose group holds the logo URL.
     */
    public MovieItem toItem(HistoryEntry entry) {
        // A linear scan, first match by id wins. The playlist item carries the guide id and logo
        // that a rebuilt item would lack.
        for (MovieItem channel : state.allChannels) {
            if (entry.id.equals(channel.id)) {
                return channel;
            }
        }
        MovieItem live = buildLive(entry.id, entry.title, entry.category, "", entry.extension);
        // The last fallback has an empty URL, and resolveStream will try buildLive again when it
        // is played.
        return live != null ? live : new MovieItem(entry.title, "", entry.id, entry.imageUrl, entry.category);
    }

    /**
     * The live stream behind a "live:" key on the Xtream service in use, or null when the key,
     * the service or its data do not allow one.
     */
    public MovieItem buildLive(String key, String name, String category, String epgId, String extension) {
        // The service is looked up on every call, so a switch of service takes effect at once. M3U
        // services have no Xtream credentials to build from.
        ServiceEntry service = activity.navigator.findService(activity.getLastService());
        if (service == null || service.isM3u) {
            return null;
        }
        try {
            return ProviderHelper.buildLiveStream(service.server, service.username, service.password,
                    key, name, category, epgId == null ? "" : epgId, extension);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The favourite movies and episodes of the Xtream service in use, as toggleFavorite keeps them
     * in history, in history order. History keeps no URL, so each gets its stream URL again from
     * the service, the way the library's history tabs build theirs.
     */
    public ArrayList<MovieItem> onDemandFavorites() {
        ArrayList<MovieItem> items = new ArrayList<>();
        ServiceEntry service = activity.navigator.findService(activity.getLastService());
        // M3U and encrypted services get an empty list instead of URLs built from their
        // credentials.
        if (service == null || service.isM3u || service.hasEncrypted) {
            return items;
        }
        for (HistoryEntry entry : history.entries) {
            // Only entries whose key is in state.seenIds, which belong to the service in use and
            // are on-demand keys, are rebuilt.
            if (state.seenIds.contains(entry.id) && entry.serviceId.equals(service.id) && isOnDemandKey(entry.id)) {
                // Every on-demand key that does not start with "movie:" uses the series path,
                // including keys that only contain ":series:".
                String kind = entry.id.startsWith("movie:") ? "movie" : "series";
                // For example, the key "movie:123" with extension "mp4" gives
                // server/movie/user/pass/123.mp4. The credentials are URI-encoded so that reserved
                // characters cannot break the path.
                String url = service.server + "/" + kind + "/" + Uri.encode(service.username) + "/"
                        + Uri.encode(service.password) + "/" + entry.id.substring(entry.id.lastIndexOf(':') + 1) + "." + entry.extension;
                items.add(new MovieItem(entry.title, url, entry.id, entry.imageUrl, entry.category));
            }
        }
        return items;
    }

    public static boolean isOnDemandKey(String key) {
        // Besides the two prefixes, any key containing ":series:" anywhere counts as on demand,
        // for example "abc:series:7".
        return key.startsWith("movie:") || key.startsWith("series:") || key.contains(":series:");
    }
}
