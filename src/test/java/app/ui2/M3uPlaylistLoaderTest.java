/*
 * Covers two paths of M3uPlaylistLoader. parseM3u turns a playlist body into MovieItems, and
 * loadPlaylist fetches a playlist over HTTP with a disk cache kept by ProviderHelper. The parse
 * tests check EXTINF attributes, per-entry options, relative URLs, stable ids and refusal
 * messages. The cache test runs against the server at StandIns.iptvUrl(). It rewrites the cache
 * between requests and sets the server's playlistError to exercise validators, 304 answers and the
 * fallback when the server fails.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.license.CachedPlaylist;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class M3uPlaylistLoaderTest {
    private static final String LIST = "http://lists.example/tv/all.m3u";

    @Test
    public void extinfAttributesAndOptionsGoToTheNextUrlOnly() throws Exception {
        // The body opens with a byte order mark before #EXTM3U, and it must still count as the
        // header.
        List<MovieItem> items = parse(LIST, "\uFEFF#EXTM3U url-tvg=\"http://lists.example/epg.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"news.uk\" tvg-logo=\"http://img.example/n.png\" group-title=\"News, Local\",BBC News\n"
                + "#EXTVLCOPT:http-user-agent=Nova/1\n"
                + "#EXTVLCOPT:http-referrer=http://ref.example/\n"
                + "http://cdn.example/news.ts?token=1\n"
                + "\n"
                + "#EXTINF:-1 tvg-name=\"Film Four\" group-title = \"Films\",\n"
                + "streams/film.m3u8\n"
                + "http://cdn.example/3.ts\n");
        // There are three items, because the bare last URL has no EXTINF yet still becomes an
        // entry.
        assertEquals(3, items.size());
        MovieItem news = items.get(0);
        assertEquals("BBC News", news.name);
        // A comma inside the quoted group-title stays part of the category and does not end the
        // attributes.
        assertEquals("News, Local", news.category);
        assertEquals("http://img.example/n.png", news.imageUrl);
        assertEquals("news.uk", news.epgId);
        // The EXTVLCOPT lines supply this entry's userAgent and referrer.
        assertEquals("Nova/1", news.userAgent);
        assertEquals("http://ref.example/", news.referrer);
        assertEquals("http://cdn.example/news.ts?token=1", news.url);
        MovieItem film = items.get(1);
        // With nothing after the comma, tvg-name gives the name, and spaces around "=" in
        // group-title are accepted.
        assertEquals("Film Four", film.name);
        assertEquals("Films", film.category);
        assertEquals("http://lists.example/tv/streams/film.m3u8", film.url);
        assertEquals("", film.userAgent);
        assertEquals("", film.referrer);
        MovieItem bare = items.get(2);
        // An entry without EXTINF is named from its position: this one is the third.
        assertEquals("Channel 3", bare.name);
        assertEquals("", bare.category);
        assertEquals("", bare.epgId);
    }

    @Test
    public void keysSurviveUrlTokensAndTellDuplicatesApart() throws Exception {
        String entries = "#EXTINF:-1 tvg-id=\"one.uk\" group-title=\"UK\",One\nhttp://cdn.example/a/1.ts?token=1\n"
                + "#EXTINF:-1 group-title=\"UK\",Two\nhttp://cdn.example/2.ts?token=1\n"
                + "#EXTINF:-1 group-title=\"UK\",Two\nhttp://cdn.example/2.ts?token=1\n";
        List<MovieItem> before = parse(LIST, "#EXTM3U\n" + entries);
        // Keys are "m3u:" followed by 24 lowercase hex characters.
        assertTrue(before.get(0).id, before.get(0).id.matches("m3u:[0-9a-f]{24}"));
        // The exact duplicate gets the earlier entry's key with "-2" appended instead of colliding
        // with it.
        assertEquals(before.get(1).id + "-2", before.get(2).id);

        // A new token leaves every key as it was; with a tvg-id even a new address does.
        List<MovieItem> after = parse(LIST, "#EXTM3U\n" + entries.replace("token=1", "token=2").replace("/a/1.ts", "/b/1.ts"));
        for (int i = 0; i < 3; i++) assertEquals(before.get(i).id, after.get(i).id);
        // Without a tvg-id the address is part of the key, and so is the playlist's own address.
        assertNotEquals(before.get(1).id, parse(LIST, "#EXTM3U\n" + entries.replace("/2.ts", "/22.ts")).get(1).id);
        // The same entries read from another playlist address get different keys.
        assertNotEquals(before.get(0).id, parse("http://other.example/all.m3u", "#EXTM3U\n" + entries).get(0).id);
    }

    @Test
    public void bodiesWithoutAHeaderOrWithoutEntriesAreRefused() throws Exception {
        // A body without the #EXTM3U header, whether HTML or blank lines, is refused with the same
        // message.
        assertEquals("The response is not a valid M3U playlist.", parseError("<html><body>Login</body></html>\n"));
        assertEquals("The response is not a valid M3U playlist.", parseError("\n\n"));
        // A header and an EXTINF with no URL after it leave nothing playable, and that case has
        // its own message.
        assertEquals("No playable entries were found in that M3U playlist.", parseError("#EXTM3U\n#EXTINF:-1,Lonely\n"));
    }

    @Test
    public void playlistCacheIsEncryptedAnswersA304AndStandsInForAFailingServer() throws Exception {
        StandIns standIns = StandIns.shared();
        Context context = RuntimeEnvironment.getApplication();
        String url = standIns.iptvUrl() + "/get.php?username=demo&password=demo-pass&type=m3u_plus";

        // The first fetch returns all six entries and writes the cache file.
        assertEquals(6, load(context, url, url, false).size());
        byte[] stored = Files.readAllBytes(ProviderHelper.playlistCacheFile(context, url).toPath());
        // The stored bytes are read as ISO-8859-1 so every byte maps to a character. A channel
        // name must not show up in them as clear text.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("BBC One HD"));
        CachedPlaylist cached = ProviderHelper.readPlaylistCache(context, url);
        assertEquals(6, cached.items.size());
        // The server's ETag and Last-Modified are stored for the next conditional request.
        assertFalse(cached.etag.isEmpty());
        assertFalse(cached.lastModified.isEmpty());

        // Validators that no longer match bring the full list again.
        ArrayList<MovieItem> marker = new ArrayList<>(List.of(new MovieItem("Cached", "http://cached.example/1.ts", "m3u:cached", "", "")));
        // The marker list is stored with a stale ETag and no Last-Modified, so the server sends
        // the full list and the result has 6 items, not the marker's 1.
        ProviderHelper.writePlaylistCache(context, url, marker, "\"stale\"", "");
        assertEquals(6, load(context, url, url, false).size());
        // The server's own validators get a 304, and the list comes from the cache.
        ProviderHelper.writePlaylistCache(context, url, marker, cached.etag, cached.lastModified);
        // With matching validators the server answers 304, and the result is the marker list, so
        // it came from the cache.
        assertEquals("Cached", load(context, url, url, false).get(0).name);

        // playlistError makes the server answer with that status. The finally block resets it so
        // later requests see a working server.
        standIns.iptv.playlistError = 503;
        try {
            // Without a forced refresh, the failing request falls back to the cached list.
            assertEquals("Cached", load(context, url, url, false).get(0).name);
            try {
                load(context, url, url, true);
                fail("a forced refresh must not fall back to the cache");
            } catch (Exception error) {
                assertEquals("Playlist request returned HTTP 503.", error.getMessage());
            }
        } finally {
            standIns.iptv.playlistError = 0;
        }
        int closed;
        // Binding to port 0 takes a free port, which is then closed, so connecting to it fails.
        // The cache is keyed by the separate cacheUrl argument, so the fallback still finds the
        // cached list.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("Cached", load(context, "http://127.0.0.1:" + closed + "/get.php", url, false).get(0).name);
    }

    @SuppressWarnings("unchecked")
    private static List<MovieItem> load(Context context, String url, String cacheUrl, boolean forceRefresh) throws Exception {
        // Only url, cacheUrl and forceRefresh vary, and every other argument stays fixed in these
        // tests.
        return M3uPlaylistLoader.loadPlaylist(context, url, false, cacheUrl, true, forceRefresh, null);
    }

    @SuppressWarnings("unchecked")
    private static List<MovieItem> parse(String playlistUrl, String body) throws Exception {
        return M3uPlaylistLoader.parseM3u(playlistUrl, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), false);
    }

    private static String parseError(String body) {
        try {
            parse(LIST, body);
            return null;
        } catch (Exception error) {
            return error.getMessage();
        }
    }
}
