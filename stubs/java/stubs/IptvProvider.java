// A local stand-in for a user's IPTV provider, used by the start command and the tests: the Xtream
// Codes API (player_api.php), the XMLTV guide (xmltv.php), the M3U playlist (get.php), live, movie
// and episode streams, and channel logos and posters. Everything is answered from
// stubs/data/catalogue.txt (its header explains the format), the request, and the clock; media
// comes from the one short clip in stubs/media and the PNGs in stubs/img.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public final class IptvProvider extends Stub {
    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss '+0000'").withZone(ZoneOffset.UTC);
    private final Path dir;
    private final Map<String, List<String[]>> catalogue = new HashMap<>();
    private final long modified;
    /** Stream ids whose live, movie or episode streams answer 503 in every format, for tests of a dead stream. */
    public final java.util.Set<String> down = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** When not 0, get.php answers this status (a provider's server error) instead of the playlist, for tests of the cache fallback. */
    public volatile int playlistError;

    public IptvProvider(int port) throws IOException {
        this(port, home());
    }

    /** dir is the stubs directory holding data/, media/ and img/. */
    public IptvProvider(int port, Path dir) throws IOException {
        super(port);
        this.dir = dir;
        Path file = dir.resolve("data/catalogue.txt");
        for (String[] r : records(file)) {
            catalogue.computeIfAbsent(r[0], k -> new ArrayList<>()).add(java.util.Arrays.copyOfRange(r, 1, r.length));
        }
        modified = Files.getLastModifiedTime(file).toMillis() / 1000 * 1000;
    }

    private List<String[]> all(String type) {
        return catalogue.getOrDefault(type, List.of());
    }

    /** The record of this type whose field `field` equals value, or null. */
    private String[] find(String type, int field, String value) {
        for (String[] r : all(type)) if (r[field].equals(value)) return r;
        return null;
    }

    private List<String[]> filter(String type, int field, String value) {
        List<String[]> out = new ArrayList<>();
        for (String[] r : all(type)) if (value == null || value.isEmpty() || r[field].equals(value)) out.add(r);
        return out;
    }

    /** "Expired" once exp_date has passed, else the catalogue's status (Active, Banned, Disabled). */
    private static String status(String[] account) {
        return Long.parseLong(account[3]) * 1000 < System.currentTimeMillis() ? "Expired" : account[2];
    }

    @Override
    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port() : host);
        if (path.startsWith("/img/") && path.matches("/img/[A-Za-z0-9_-]+\\.png") && Files.isRegularFile(dir.resolve(path.substring(1)))) {
            send(ex, 200, "image/png", Files.readAllBytes(dir.resolve(path.substring(1))));
            return;
        }
        String[] seg = path.split("/");
        if (seg.length == 4 && seg[1].equals("seg") && find("live", 0, seg[2]) != null && seg[3].matches("\\d+\\.ts")) {
            send(ex, 200, "video/mp2t", media("sample.ts"));
            return;
        }
        boolean media = seg.length == 5 && seg[1].matches("live|movie|series");
        if (!media && !path.matches("/(player_api|xmltv|get)\\.php")) {
            json(ex, 404, obj("error", "Not found: " + path));
            return;
        }
        String user = media ? seg[2] : q.getOrDefault("username", "");
        String[] account = find("account", 0, user);
        if (account != null && !account[1].equals(media ? seg[3] : q.get("password"))) account = null;
        String action = q.getOrDefault("action", "");
        if (path.equals("/player_api.php") && action.isEmpty()) {
            String hostPort = base.substring(7);
            json(ex, 200, account == null ? obj("user_info", obj("auth", 0)) : obj("user_info", obj("username", user, "password", account[1],
                            "auth", 1, "status", status(account), "exp_date", account[3], "max_connections", "1"),
                    "server_info", obj("url", hostPort.replaceAll(":\\d+$", ""), "port", hostPort.replaceAll("^.*:", ""),
                            "server_protocol", "http", "timezone", "UTC", "timestamp_now", System.currentTimeMillis() / 1000)));
        } else if (account == null) {
            json(ex, 401, obj("error", "Invalid username or password."));
        } else if (!status(account).equals("Active")) {
            json(ex, 403, obj("error", "This account is " + status(account).toLowerCase() + "."));
        } else if (media) {
            stream(ex, seg[1], seg[4]);
        } else if (path.equals("/player_api.php")) {
            api(ex, action, q, base);
        } else if (path.equals("/xmltv.php")) {
            byte[] xml = guide(base).getBytes(StandardCharsets.UTF_8);
            // Plain XML by default. With ?gzip=1, or an account whose epg field says gzip, the body
            // itself is gzip (application/gzip, no Content-Encoding): EpgLoader detects the magic bytes.
            if ("1".equals(q.get("gzip")) || account[4].equals("gzip")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                    gz.write(xml);
                }
                send(ex, 200, "application/gzip", out.toByteArray());
            } else {
                send(ex, 200, "text/xml; charset=utf-8", xml);
            }
        } else {
            playlist(ex, q, base);
        }
    }

    private void api(HttpExchange ex, String action, Map<String, String> q, String base) throws IOException {
        List<Object> out = new ArrayList<>();
        String cat = q.get("category_id");
        switch (action) {
            case "get_live_categories", "get_vod_categories", "get_series_categories" -> {
                for (String[] c : all(action.substring(4, action.indexOf("_cat")) + "_cat")) {
                    out.add(obj("category_id", c[0], "category_name", c[1]));
                }
            }
            case "get_live_streams" -> {
                for (String[] s : filter("live", 1, cat)) {
                    out.add(obj("name", s[2], "stream_id", Integer.valueOf(s[0]), "stream_icon", base + "/img/" + s[4] + ".png",
                            "epg_channel_id", s[3], "category_id", s[1]));
                }
            }
            case "get_vod_streams" -> {
                for (String[] m : filter("movie", 1, cat)) {
                    // container_extension is always mp4 for every movie, where a real provider
                    // gives each file's own container.
                    out.add(obj("name", m[2], "stream_id", Integer.valueOf(m[0]), "stream_icon", base + "/img/" + m[8] + ".png",
                            "rating", m[5], "category_id", m[1], "container_extension", "mp4", "year", m[3], "release_date", m[4]));
                }
            }
            case "get_vod_info" -> {
                String[] m = find("movie", 0, q.getOrDefault("vod_id", ""));
                if (m == null) {
                    json(ex, 404, obj("error", "No movie with vod_id " + q.get("vod_id") + "."));
                    return;
                }
                int secs = Integer.parseInt(m[6]);
                String image = base + "/img/" + m[8] + ".png";
                json(ex, 200, obj("info", obj("name", m[2], "movie_image", image, "cover_big", image, "backdrop_path", arr(List.of(image)),
                                "plot", m[9], "genre", m[7], "rating", m[5],
                                "duration", String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60),
                                "duration_secs", secs, "releasedate", m[4], "year", m[3]),
                        "movie_data", obj("stream_id", Integer.valueOf(m[0]), "name", m[2], "category_id", m[1], "container_extension", "mp4")));
                return;
            }
            case "get_series" -> {
                for (String[] s : filter("series", 1, cat)) out.add(series(s, base));
            }
            case "get_series_info" -> {
                String[] s = find("series", 0, q.getOrDefault("series_id", ""));
                if (s == null) {
                    json(ex, 404, obj("error", "No series with series_id " + q.get("series_id") + "."));
                    return;
                }
                Map<Integer, List<Object>> seasons = new TreeMap<>();
                for (String[] e : filter("episode", 1, s[0])) {
                    // Every episode reports duration_secs 4 and an mp4 container, unlike a real
                    // provider, which gives each episode's own length and file type.
                    seasons.computeIfAbsent(Integer.valueOf(e[2]), k -> new ArrayList<>()).add(obj("id", e[0],
                            "episode_num", Integer.valueOf(e[3]), "title", e[4], "container_extension", "mp4",
                            "info", obj("movie_image", base + "/img/" + e[5] + ".png", "duration_secs", 4)));
                }
                StringBuilder episodes = new StringBuilder("{");
                seasons.forEach((n, eps) -> episodes.append(episodes.length() > 1 ? "," : "").append(q("" + n)).append(':').append(arr(eps)));
                json(ex, 200, obj("info", series(s, base), "episodes", episodes.append('}')));
                return;
            }
            default -> {
                json(ex, 400, obj("error", "Unknown action: " + action));
                return;
            }
        }
        json(ex, 200, arr(out));
    }

    private static StringBuilder series(String[] s, String base) {
        String image = base + "/img/" + s[6] + ".png";
        return obj("name", s[2], "series_id", Integer.valueOf(s[0]), "cover", image, "plot", s[7], "genre", s[5],
                "releaseDate", s[3], "release_date", s[3], "rating", s[4], "category_id", s[1], "backdrop_path", arr(List.of(image)));
    }

    /** One-hour slots from 3 h ago to 12 h ahead; each channel's first show is the one on air now. */
    private String guide(String base) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"Nova TV stand-in\">\n");
        for (String[] c : all("live")) {
            b.append("<channel id=\"").append(xml(c[3])).append("\"><display-name>").append(xml(c[2]))
                    .append("</display-name><icon src=\"").append(xml(base + "/img/" + c[4] + ".png")).append("\"/></channel>\n");
        }
        ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        for (String[] c : all("live")) {
            List<String[]> shows = filter("show", 0, c[3]);
            for (int k = -3; k < 12 && !shows.isEmpty(); k++) {
                // The guide is not a schedule. A channel's shows repeat in catalogue order, one
                // per hour, and floorMod makes k = 0, the current hour, always take the first
                // show. For example, with 2 shows, k = -3 gives index 1 and k = -2 gives index 0.
                String[] show = shows.get(Math.floorMod(k, shows.size()));
                b.append("<programme start=\"").append(XMLTV_TIME.format(hour.plusHours(k))).append("\" stop=\"")
                        .append(XMLTV_TIME.format(hour.plusHours(k + 1))).append("\" channel=\"").append(xml(c[3]))
                        .append("\"><title>").append(xml(show[1])).append("</title><desc>").append(xml(show[2])).append("</desc></programme>\n");
            }
        }
        return b.append("</tv>\n").toString();
    }

    /** The live channels as m3u_plus, with ETag and Last-Modified (the catalogue file's time) for conditional GETs. */
    private void playlist(HttpExchange ex, Map<String, String> q, String base) throws Exception {
        if (playlistError != 0) {
            json(ex, playlistError, obj("error", "The playlist service is unavailable."));
            return;
        }
        String u = q.get("username"), p = q.get("password");
        StringBuilder b = new StringBuilder("#EXTM3U url-tvg=\"" + base + "/xmltv.php?username=" + enc(u) + "&password=" + enc(p) + "\"");
        for (String[] c : all("live")) {
            String[] cat = find("live_cat", 0, c[1]);
            b.append("\n#EXTINF:-1 tvg-id=\"").append(c[3]).append("\" tvg-name=\"").append(c[2]).append("\" tvg-logo=\"").append(base)
                    .append("/img/").append(c[4]).append(".png\" group-title=\"").append(cat == null ? "" : cat[1]).append("\",").append(c[2])
                    .append('\n').append(base).append("/live/").append(enc(u)).append('/').append(enc(p)).append('/').append(c[0]).append(".ts");
        }
        byte[] body = b.append('\n').toString().getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body), 0, 8) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Last-Modified", httpDate(modified));
        String match = ex.getRequestHeaders().getFirst("If-None-Match");
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        // If-None-Match wins over If-Modified-Since; an unparsable date counts as older.
        boolean fresh = false;
        try {
            fresh = match != null ? match.trim().equals("*") || List.of(match.trim().split("\\s*,\\s*")).contains(etag)
                    : since != null && ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified;
        } catch (java.time.format.DateTimeParseException ignored) {
            // Sent in full.
        }
        send(ex, fresh ? 304 : 200, "audio/x-mpegurl; charset=utf-8", fresh ? null : body);
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** /live/U/P/ID.ts|.m3u8, /movie/U/P/ID.mp4, /series/U/P/EPISODE_ID.mp4. */
    private void stream(HttpExchange ex, String kind, String file) throws IOException {
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot), ext = dot < 0 ? "" : file.substring(dot + 1);
        String[] item = find(kind.equals("series") ? "episode" : kind, 0, id);
        if (item == null || !(kind.equals("live") ? ext.matches("ts|m3u8") : ext.equals("mp4"))) {
            json(ex, 404, obj("error", "No " + kind + " stream " + file + "."));
        } else if (down.contains(id)) {
            json(ex, 503, obj("error", "This stream is down."));
        } else if (!ext.equals("m3u8")) {
            // Every live, movie and episode stream is the same short clip from stubs/media, one
            // file for .ts and one for .mp4, unlike a real provider, which streams each item's own
            // content.
            send(ex, 200, ext.equals("ts") ? "video/mp2t" : "video/mp4", media(ext.equals("ts") ? "sample.ts" : "sample.mp4"));
        } else if (item[5].equals("broken")) {
            json(ex, 503, obj("error", "HLS output is unavailable for this channel; use .ts."));
        } else {
            // A live window of three 4-second segments that moves with the clock. Every segment is the
            // same clip, so each one after the first starts a new discontinuity.
            long n = System.currentTimeMillis() / 4000;
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:")
                    .append(n).append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(n).append('\n');
            for (long i = n; i < n + 3; i++) {
                b.append(i == n ? "" : "#EXT-X-DISCONTINUITY\n").append("#EXTINF:4.000,\n/seg/").append(id).append('/').append(i).append(".ts\n");
            }
            send(ex, 200, "application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] media(String name) throws IOException {
        return Files.readAllBytes(dir.resolve("media").resolve(name));
    }
}
