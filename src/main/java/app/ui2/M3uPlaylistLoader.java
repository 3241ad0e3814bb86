/*
 * Fetches an M3U playlist over HTTP and turns it into a list of MovieItem entries, with a disk
 * cache behind it. loadPlaylist reads a fresh cached copy first and sends conditional headers from
 * it. On 304, 5xx or a network IOException it answers from the cache. On 2xx it streams the body,
 * through a progress counter when one is given, into parseM3u and writes the result back to the
 * cache. parseM3u attaches metadata from #EXTINF and #EXTVLCOPT lines to the next URL line and
 * gives each entry a hashed key.
 */
package app.ui2;

import android.content.Context;
import android.util.Log;

import app.license.CachedPlaylist;
import app.media.StringInterner;
import app.ui.PageController;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads and parses M3U / M3U8 playlists. A disk cache is used for
 * conditional requests and as a fallback when the server fails.
 */
public abstract class M3uPlaylistLoader {

    /**
     * Matches name="value" pairs. Names are letters, digits, underscore or hyphen. A value cannot
     * contain a quote, so an unterminated quote gives no match.
     */
    public static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * Returns the value of the first attribute whose name matches ignoring case, or an empty
     * string, so callers never get null; e.g. Group-Title="News" found as "group-title" gives
     * "News".
     */
    public static String findAttribute(String line, String name) {
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(line);
        while (matcher.find()) {
            if (name.equalsIgnoreCase(matcher.group(1))) {
                return matcher.group(2);
            }
        }
        return "";
    }

    /**
     * Keeps the first 12 bytes of the SHA-256 digest as 24 lowercase hex characters. If the digest
     * fails, it falls back to the hex of String.hashCode, which is at most 8 characters.
     */
    public static String shortHash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(24);
            for (int i = 0; i < 12; i++) {
                hex.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xff));
            }
            return hex.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    public static String normalizeHttpUrl(String value) {
        try {
            URI uri = URI.create(value);
            String authority = uri.getRawAuthority();
            if (authority == null) return value;
            // An explicit :443 is dropped only when it is the parsed port; host:8443 is left
            // alone.
            if (uri.getPort() == 443 && authority.endsWith(":443")) {
                authority = authority.substring(0, authority.length() - 4);
            }
            StringBuilder normalized = new StringBuilder("http://").append(authority)
                    .append(uri.getRawPath() == null ? "" : uri.getRawPath());
            if (uri.getRawQuery() != null) normalized.append('?').append(uri.getRawQuery());
            if (uri.getRawFragment() != null) normalized.append('#').append(uri.getRawFragment());
            return normalized.toString();
        } catch (IllegalArgumentException ignored) {
            return value;
        }
    }

    /**
     * cacheUrl names the cache file, separately from playlistUrl, so a followed redirect still
     * reads and writes the first URL's cache. allowCache false turns off the conditional headers,
     * and forceRefresh skips every cache read. progress may be null.
     */
    public static List loadPlaylist(Context context, String playlistUrl, boolean disableAllHttpsToHttpUpgrade,
                                  String cacheUrl, boolean allowCache, boolean forceRefresh,
                                  LoadProgress progress) throws Exception {
        // Unless forceRefresh is set, a cached copy younger than 24 hours is
        // read up front. It supplies the conditional-request headers, answers
        // a 304 and serves as the fallback on 5xx or network errors.
        CachedPlaylist cache = null;
        if (!forceRefresh) {
            File fileCache = ProviderHelper.playlistCacheFile(context, cacheUrl);
            boolean fresh = false;
            if (fileCache.isFile()) {
                try (DataInputStream in = new DataInputStream(
                        new BufferedInputStream(new FileInputStream(fileCache)))) {
                    // Only the header is read here: a marker int, the etag and last-modified
                    // strings, then the save time in ms. A wrong marker or a failed read leaves
                    // fresh false.
                    if (in.readInt() == 0x4E504333) {
                        ProviderHelper.readCacheString(in); // etag
                        ProviderHelper.readCacheString(in); // lastModified
                        long savedAt = in.readLong();
                        long now = System.currentTimeMillis();
                        // A save time of zero, one in the future, or one at least 86,400,000 ms
                        // (24 h) old counts as stale; e.g. saved 23 h ago is fresh, 24 h ago is
                        // not.
                        fresh = savedAt > 0 && now >= savedAt && (now - savedAt) < 86400000L;
                    }
                } catch (Exception ignored) { /* corrupt cache — treat as miss */ }
            }
            if (fresh) {
                // The full read can still return null, which is why every later use checks cache.
                cache = ProviderHelper.readPlaylistCache(context, cacheUrl);
            }
        }
        Request.Builder request = new Request.Builder();
        request.url(playlistUrl);
        request.header("Accept", "audio/x-mpegurl, application/vnd.apple.mpegurl, */*");
        request.header("User-Agent", "NovaTV/1.4.35 (Fire TV)");
        // Conditional headers go out only for a fresh, usable cache with allowCache on. An empty
        // etag or date is skipped rather than sent blank.
        if (allowCache && cache != null && cache.isUsable()) {
            if (!((String) cache.etag).isEmpty()) request.header("If-None-Match", (String) cache.etag);
            if (!((String) cache.lastModified).isEmpty()) request.header("If-Modified-Since", (String) cache.lastModified);
        }
        request.method("GET", null);
        Request httpRequest = request.build();
        try (Response httpResponse = HttpClients.clientFast.newCall(httpRequest).execute()) {
            int status = httpResponse.code();
            if (status == 304 && cache != null && cache.isUsable()) {
                // A copy keeps callers from mutating the cached list.
                return new ArrayList((ArrayList) cache.items);
            }
            // With allowCache off, the retry sends no conditional headers, so another 304 reaches
            // the exception below instead of recursing again.
            if (status == 304 && allowCache) {
                return loadPlaylist(context, playlistUrl, disableAllHttpsToHttpUpgrade, cacheUrl, false, forceRefresh, progress);
            }
            if (status == 304) {
                throw new Exception("The playlist server returned an unusable cache response.");
            }

            String location = httpResponse.header("Location");
            // Location is resolved against the request URL, so relative redirects work. Only an
            // https-to-http change is handled here.
            if (status >= 300 && status < 400 && location != null) {
                URI current = URI.create(playlistUrl);
                URI redirected = current.resolve(location);
                if ("https".equalsIgnoreCase(current.getScheme()) && "http".equalsIgnoreCase(redirected.getScheme())) {
                    // The downgrade is refused when the flag is set, when the request URL has no
                    // host, or when the redirect changes host (compared ignoring case).
                    if (disableAllHttpsToHttpUpgrade || current.getHost() == null || !current.getHost().equalsIgnoreCase(redirected.getHost())) {
                        throw new Exception("The playlist server attempted an unsafe HTTPS-to-HTTP redirect.");
                    }
                    Log.w("NovaPlaylist", "Following explicitly allowed same-host HTTPS-to-HTTP redirect.");
                    // Passing true refuses any further downgrade in the chain. It also makes
                    // parseM3u rewrite same-host https entries to http. allowCache false sends no
                    // conditional headers.
                    return loadPlaylist(context, redirected.toString(), true, cacheUrl, false, forceRefresh, progress);
                }
            }

            if (status >= 500) {
                // Use the cache read above if there is one; otherwise read from disk.
                CachedPlaylist stale = forceRefresh
                        ? null
                        : (cache != null ? cache : ProviderHelper.readPlaylistCache(context, cacheUrl));
                if (stale != null) return new ArrayList((ArrayList) stale.items);
            }
            // Catches 1xx, 4xx, any 5xx without a cache, and 3xx responses that were not handled
            // above.
            if (status < 200 || status >= 300) {
                throw new Exception("Playlist request returned HTTP " + status + ".");
            }

            ResponseBody body = httpResponse.body();
            if (body == null) throw new Exception("The playlist response was empty.");
            InputStream playlistStream = body.byteStream();
            long contentLength = body.contentLength();
            if (progress != null) {
                // parseM3u reads through this wrapper, so bytes are counted as they are parsed.
                playlistStream = new ProgressInputStream(playlistStream, progress, contentLength);
            }
            ArrayList items = parseM3u(playlistUrl, playlistStream, disableAllHttpsToHttpUpgrade);
            // Record the final entry count for the download stage.
            if (progress != null) {
                int finalCount = items.size();
                synchronized (progress) {
                    // Written under the progress lock, and only while stage 4 is not marked done,
                    // the same guard ProgressInputStream uses.
                    if (!progress.stageDone[4]) progress.stageCounts[4] = Math.max(0, finalCount);
                }
            }
            // The cache is written only after parseM3u succeeds, so a body that is not M3U leaves
            // the earlier cache in place.
            ProviderHelper.writePlaylistCache(context, cacheUrl, items, httpResponse.header("ETag"), httpResponse.header("Last-Modified"));
            return items;
        } catch (IOException networkError) {
            // If forceRefresh is set we deliberately skip all cache reads so
            // the call site sees only the network result. Otherwise try the
            // cache read above → disk → rethrow.
            CachedPlaylist stale = forceRefresh
                    ? null
                    : (cache != null ? cache : ProviderHelper.readPlaylistCache(context, cacheUrl));
            if (stale != null) return new ArrayList((ArrayList) stale.items);
            throw networkError;
        }
    }

    /**
     * The first non-blank line must be the #EXTM3U header. After it, #EXTINF and #EXTVLCOPT lines
     * set pending fields, and each URL line turns them into one item and clears them. Throws when
     * there is no header or no entry.
     */
    public static ArrayList parseM3u(String playlistUrl, InputStream rawInput, boolean disableAllHttpsToHttpUpgrade) throws Exception {
        ArrayList items = new ArrayList();
        HashMap identityCounts = new HashMap();
        // Shares repeated metadata strings (group-title, tvg-logo, tvg-id,
        // user-agent, referrer) within this parse.
        HashMap internPool = new HashMap();
        String title = "";
        String logo = "";
        String group = "";
        String tvgId = "";
        String userAgent = "";
        String referrer = "";
        boolean headerSeen = false;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new SizeLimitedInputStream(rawInput), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Strip a UTF-8 byte order mark.
                if (items.isEmpty() && line.startsWith("\uFEFF")) line = line.substring(1);
                String raw = line.trim();
                if (!headerSeen) {
                    // Allow blank lines before the #EXTM3U header.
                    if (raw.isEmpty()) continue;
                    // Case-insensitive. Anything else is a non-M3U body.
                    String upper = raw.toUpperCase(Locale.ROOT);
                    // A space or tab after #EXTM3U allows header attributes; a token such as
                    // #EXTM3UX is rejected.
                    if (upper.equals("#EXTM3U")
                            || upper.startsWith("#EXTM3U ")
                            || upper.startsWith("#EXTM3U\t")) {
                        headerSeen = true;
                        continue;
                    }
                    throw new Exception("The response is not a valid M3U playlist.");
                }
                if (raw.startsWith("#EXTINF:")) {
                    // The title follows the first comma outside quoted attribute values.
                    boolean inQuotes = false;
                    int comma = -1;
                    for (int i2 = 0; i2 < raw.length(); i2++) {
                        char character = raw.charAt(i2);
                        // The quote toggle keeps a comma inside a value from ending the
                        // attributes; e.g. #EXTINF:-1 group-title="A,B",CNN gives title CNN and
                        // group A,B.
                        if (character == '"') inQuotes = !inQuotes;
                        else if (character == ',' && !inQuotes) {
                            comma = i2;
                            break;
                        }
                    }
                    title = comma >= 0 && comma + 1 < raw.length() ? raw.substring(comma + 1).trim() : "";
                    int attrEnd = comma >= 0 ? comma : raw.length();
                    String headerLine = raw.substring(0, attrEnd);
                    group = internValue(findAttribute(headerLine, "group-title"), internPool);
                    logo = internValue(findAttribute(headerLine, "tvg-logo"), internPool);
                    tvgId = internValue(findAttribute(headerLine, "tvg-id"), internPool);
                    // The tvg-name fallback is used only when no text follows the comma.
                    if (title.isEmpty()) title = findAttribute(headerLine, "tvg-name").trim();
                } else if (raw.startsWith("#EXTVLCOPT:")) {
                    String option = raw.substring("#EXTVLCOPT:".length()).trim();
                    int separator = option.indexOf('=');
                    // separator > 0 requires a non-empty option name. Options other than user
                    // agent and referrer are ignored.
                    if (separator > 0) {
                        String optionName = option.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                        String optionValue = option.substring(separator + 1).trim();
                        if ("http-user-agent".equals(optionName)) {
                            userAgent = internValue(optionValue, internPool);
                        } else if ("http-referrer".equals(optionName)) {
                            referrer = internValue(optionValue, internPool);
                        }
                    }
                } else if (!raw.isEmpty() && !raw.startsWith("#")) {
                    // An untitled entry is named by position; e.g. the third item becomes "Channel
                    // 3".
                    if (title.isEmpty()) title = "Channel " + (items.size() + 1);
                    String resolvedUrl = raw.trim();
                    // A URL with a valid scheme is absolute; anything else is
                    // resolved against the playlist URL.
                    boolean absolute = false;
                    if (!resolvedUrl.isEmpty()) {
                        int colon = resolvedUrl.indexOf(':');
                        if (colon > 0) {
                            absolute = true;
                            for (int i = 0; i < colon; i++) {
                                char character = resolvedUrl.charAt(i);
                                if (!((character >= 'A' && character <= 'Z') || (character >= 'a' && character <= 'z') ||
                                        (i > 0 && ((character >= '0' && character <= '9') || character == '+' || character == '-' || character == '.')))) {
                                    absolute = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (!absolute) {
                        try {
                            // If resolving fails, the raw line is kept as the URL.
                            resolvedUrl = URI.create(playlistUrl).resolve(resolvedUrl).toString();
                        } catch (Exception ignoredRelativeUrl) {}
                    }
                    // With the flag set, https media on the playlist's own host are rewritten to
                    // http; media on other hosts keep https.
                    if (disableAllHttpsToHttpUpgrade) {
                        try {
                            URI original = URI.create(playlistUrl);
                            URI media = URI.create(resolvedUrl);
                            if ("https".equalsIgnoreCase(media.getScheme())
                                    && original.getHost() != null
                                    && original.getHost().equalsIgnoreCase(media.getHost())) {
                                resolvedUrl = normalizeHttpUrl(resolvedUrl);
                            }
                        } catch (IllegalArgumentException ignoredNormalizationFailure) {}
                    }
                    int queryIndex = resolvedUrl.indexOf('?');
                    // Query and fragment are cut off, so entries that differ only there hash the
                    // same, apart from the suffix added below.
                    String pathForIdentity = queryIndex >= 0 ? resolvedUrl.substring(0, queryIndex) : resolvedUrl;
                    int fragmentIndex = pathForIdentity.indexOf('#');
                    if (fragmentIndex >= 0) pathForIdentity = pathForIdentity.substring(0, fragmentIndex);
                    StringBuilder keyInput = new StringBuilder();
                    // The key hashes the lowercased playlist host and path, then tvg-id, title and
                    // group. The media path is added only when tvg-id is empty, so with a tvg-id
                    // the key stays the same when the stream URL changes.
                    try {
                        URI uri = URI.create(playlistUrl);
                        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
                        keyInput.append(host).append(uri.getRawPath() == null ? "" : uri.getRawPath());
                    } catch (IllegalArgumentException ignoredFallbackIdentity) {
                        keyInput.append(playlistUrl);
                    }
                    keyInput.append('\n').append(tvgId).append('\n').append(title).append('\n').append(group);
                    if (tvgId.isEmpty()) keyInput.append('\n').append(pathForIdentity);
                    String key = "m3u:" + shortHash(keyInput.toString());
                    // Duplicate keys get a numeric suffix.
                    int occurrence = ((Integer) StringInterner.countOf(key, identityCounts)) + 1;
                    identityCounts.put(key, occurrence);
                    if (occurrence != 1) key += "-" + occurrence;
                    items.add(new MovieItem(title, resolvedUrl, key, logo, group, null, null, tvgId, userAgent, referrer));
                    // Clearing here makes each #EXTINF and #EXTVLCOPT apply to exactly one URL
                    // line.
                    title = "";
                    logo = "";
                    group = "";
                    tvgId = "";
                    userAgent = "";
                    referrer = "";
                }
            }
        }
        // Reached for an empty body or one that is only blank lines.
        if (!headerSeen) throw new Exception("The response is not a valid M3U playlist.");
        if (items.isEmpty()) throw new Exception("No playable entries were found in that M3U playlist.");
        return items;
    }

    /** Returns the shared interned canonical for {@code s}, or s itself
     *  when interning isn't worth it (null/empty). */
    public static String internValue(String s, HashMap pool) {
        // Null becomes an empty string so callers never get null; an empty string is returned
        // without touching the pool.
        if (s == null || s.isEmpty()) return s == null ? "" : s;
        String canonical = (String) StringInterner.intern(s, s, pool);
        // Falls back to s when the interner returns null.
        return canonical != null ? canonical : s;
    }
}
