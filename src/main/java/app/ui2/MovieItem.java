package app.ui2;

import java.util.Locale;

/**
 * One playable entry of a service: a live channel, a movie or a series episode. Xtream items get
 * ids such as "live:<account>:<stream id>" or "movie:<account>:<stream id>", M3U entries
 * "m3u:<hash>". Live Xtream channels also carry their HLS and TS addresses, so the player can
 * retry a channel in the other container; both stay null for movies, episodes and M3U entries.
 */
public class MovieItem {
    public final String name;
    public final String url;
    public final String id;
    public final String imageUrl;
    public final String category;
    public final String hlsUrl;
    public final String tsUrl;
    public final String epgId;
    public final String userAgent;
    public final String referrer;
    // The file extension of the stream URL, e.g. "mkv" for ".../movie/u/p/42.mkv", kept in the
    // watch history so that a resumed movie is rebuilt with the same container.
    public final String extension;
    // The lower-case title, computed once because the search filters compare it per keystroke.
    public final String normalizedTitle;
    // The release year of a movie, or 0 when the provider gives none.
    public int year;

    public MovieItem(String name, String url, String id, String imageUrl, String category) {
        this(name, url, id, imageUrl, category, null, null, "", "", "");
    }

    public MovieItem(String name, String url, String id, String imageUrl, String category,
                     String hlsUrl, String tsUrl, String epgId) {
        this(name, url, id, imageUrl, category, hlsUrl, tsUrl, epgId, "", "");
    }

    public MovieItem(String name, String url, String id, String imageUrl, String category,
                     String hlsUrl, String tsUrl, String epgId, String userAgent, String referrer) {
        this.name = name != null ? name : "";
        this.url = url != null ? url : "";
        this.id = id != null ? id : "";
        this.imageUrl = imageUrl != null ? imageUrl : "";
        this.category = category;
        this.hlsUrl = hlsUrl;
        this.tsUrl = tsUrl;
        this.epgId = epgId != null ? epgId : "";
        this.userAgent = userAgent != null ? userAgent : "";
        this.referrer = referrer != null ? referrer : "";
        this.extension = extensionOf(this.url);
        this.normalizedTitle = this.name.toLowerCase(Locale.ROOT);
    }

    // Returns the text after the last dot of the URL's last path segment, ignoring any query,
    // e.g. "ts" for "http://host/live/u/p/7.ts?token=1", or "" when the segment has no dot.
    private static String extensionOf(String url) {
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) end = query;
        int slash = url.lastIndexOf('/', end - 1);
        int dot = url.lastIndexOf('.', end - 1);
        return dot > slash ? url.substring(dot + 1, end) : "";
    }
}
