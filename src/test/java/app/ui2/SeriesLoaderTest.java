/*
 * Runs SeriesLoader synchronously against a local JDK HttpServer that returns one fixed
 * get_series_info reply, then turns the screen's status text and episode list into a single string
 * to compare. Before run(), the helper puts the screen in the state the loader is built for: tab
 * 6, level 2, category "Show" and requestGeneration 1, matching the loader's last argument. The
 * cases are seasons keyed in an object, seasons in an array, and empty or non-JSON replies.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.nova.player.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SeriesLoaderTest {
    /** Loads the episodes of one series from a provider whose get_series_info answers reply. */
    private static String episodes(String reply) throws Exception {
        // Port 0 lets the system choose a free port, and the chosen one is read back for the base
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to /player_api.php gets the same 200 reply whatever its query asks for.
        server.createContext("/player_api.php", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            SeriesScreen screen = activity.seriesController;
            activity.state.tabIndex = 6;
            screen.level = 2;
            screen.categoryName = "Show";
            screen.requestGeneration = 1;
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // run() is called on the test thread, so the screen is filled before the next line
            // reads it.
            new SeriesLoader(screen, base, "u", "p", "7", "Show", 1).run();
            // Starts from statusText, which is empty after a successful load, then joins the
            // episodes with "|" as name followed by the URL path after base.
            StringBuilder out = new StringBuilder(screen.statusText);
            for (Object item : screen.episodes) {
                MovieItem episode = (MovieItem) item;
                out.append(out.length() > 0 ? "|" : "").append(episode.name).append(' ')
                        .append(episode.url.substring(base.length()));
            }
            return out.toString();
        } finally {
            // Stops with no delay, whether or not the load threw.
            server.stop(0);
        }
    }

    /**
     * Builds one episode's JSON; a null number leaves episode_num out entirely.
     */
    private static String episode(String id, String number, String title, String extension) {
        return "{\"id\":\"" + id + "\"" + (number == null ? "" : ",\"episode_num\":" + number)
                + ",\"title\":\"" + title + "\",\"container_extension\":\"" + extension + "\"}";
    }

    @Test
    public void seasonsAsAnObjectAreListedInNumberOrder() throws Exception {
        // Seasons are keyed "10", "2", "1" and come out in number order 1, 2, 10, not string
        // order. The episode with an empty id is dropped, but the untitled one after it is still
        // numbered by its place as E02 "Episode 2". The empty extension of "Middle" becomes mp4.
        String reply = "{\"episodes\":{\"10\":[" + episode("9", "1", "Late", "mkv") + "],\"2\":["
                + episode("5", "3", "Middle", "") + "],\"1\":[" + episode("", "1", "No id", "mp4") + ","
                + episode("4", null, "", "mp4") + "]}}";
        assertEquals("Show \u00b7 S01 E02 Episode 2 /series/u/p/4.mp4"
                + "|Show \u00b7 S02 E03 Middle /series/u/p/5.mp4"
                + "|Show \u00b7 S10 E01 Late /series/u/p/9.mkv", episodes(reply));
    }

    @Test
    public void seasonsAsAnArrayAreNumberedByPositionGapsIncluded() throws Exception {
        // The string between the arrays still takes season slot 2, so the third array becomes S03.
        String reply = "{\"episodes\":[[" + episode("1", "1", "Pilot", "mp4") + "," + episode("2", "2", "Second", "mp4")
                + "],\"not a season\",[" + episode("3", "1", "Return", "mp4") + "]]}";
        assertEquals("Show \u00b7 S01 E01 Pilot /series/u/p/1.mp4"
                + "|Show \u00b7 S01 E02 Second /series/u/p/2.mp4"
                + "|Show \u00b7 S03 E01 Return /series/u/p/3.mp4", episodes(reply));
    }

    @Test
    public void aSeriesWithoutEpisodesSaysSo() throws Exception {
        assertEquals("No episodes were returned for this series.", episodes("{\"episodes\":[]}"));
        // A reply that is not JSON gives the load-failure text rather than the empty-series one.
        assertEquals("Could not load episodes. Try again.", episodes("<html>busy</html>"));
    }
}
