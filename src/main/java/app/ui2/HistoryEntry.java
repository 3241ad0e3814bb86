package app.ui2;

/**
 * One watch-history row as WatchHistory stores it. The link is kept empty on purpose: a played
 * URL carries the account's password, so an entry is turned back into a stream from its id, its
 * service and its extension instead.
 * Only VOD entries (isVod) keep a resume position and duration, both in ms.
 */
public final class HistoryEntry {
    public String id = "";
    public String title = "";
    public String link = "";
    public String serviceId = "";
    public String extension = "";
    public String imageUrl = "";
    public String category = "";
    public boolean isVod;
    public long position;
    public long duration;
    public long timestamp;
}
