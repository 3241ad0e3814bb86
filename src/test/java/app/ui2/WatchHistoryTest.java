/*
 * Checks WatchHistory over the "nova_history" preferences: newest-first order, a cap of 60
 * entries, saving through a background executor, and which positions are kept for resuming. Saves
 * run on the static ioExecutor, so a test waits for it before reading the stored text or loading a
 * second history from the same preferences.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class WatchHistoryTest {
    private static SharedPreferences prefs() throws Exception {
        StandIns.shared();
        return RuntimeEnvironment.getApplication().getSharedPreferences("nova_history", 0);
    }

    /** Waits for the saves queued so far: the history executor runs one task at a time, in order. */
    private static void saved() throws Exception {
        // The executor runs one task at a time in order, so when this empty task finishes every
        // save queued before it has finished too.
        WatchHistory.ioExecutor.submit(() -> { }).get();
    }

    /**
     * Renders entries as id@position in list order, for example "movie:s:1@120000".
     */
    private static String keys(WatchHistory history) {
        StringBuilder out = new StringBuilder();
        for (HistoryEntry entry : history.entries) {
            out.append(out.length() > 0 ? "," : "").append(entry.id).append('@').append(entry.position);
        }
        return out.toString();
    }

    @Test
    public void newestComesFirstOnceAndTheHistoryIsKeptEncryptedAcrossALaunch() throws Exception {
        WatchHistory history = new WatchHistory(prefs());
        history.addEntry("movie:s:1", "One", "http://h/movie/u/p/1.MKV?x=1", "s", "img", "Cat", true);
        history.addEntry("movie:s:2", "Two", "http://h/movie/u/p/2.mp4", "s", "img", "Cat", true);
        history.updateProgress(120_000L, 6_000_000L, "movie:s:1");
        // Watching a title again moves it to the front and keeps its position.
        history.addEntry("movie:s:1", "One", "http://h/movie/u/p/1.MKV?x=1", "s", "img", "Cat", true);
        // Adding the same id again moves it to the front and keeps its 120000 ms position instead
        // of resetting it.
        assertEquals("movie:s:1@120000,movie:s:2@0", keys(history));
        // This brings the total to 62 adds; with a cap of 60, items 1 and 2 fall off and item 3
        // becomes the oldest.
        for (int i = 3; i <= 62; i++) {
            history.addEntry("movie:s:" + i, "T" + i, "http://h/movie/u/p/" + i + ".mp4", "s", "", "", true);
        }
        assertEquals(60, history.entries.size());
        assertEquals("movie:s:62", history.entries.get(0).id);
        assertEquals("movie:s:3", history.entries.get(59).id);
        saved();

        String stored = prefs().getString("history", "");
        // No id appears in the stored text, which the test name calls encrypted.
        assertFalse(stored.contains("movie:s:"));
        WatchHistory again = new WatchHistory(prefs());
        // Reloading the same preferences gives the same order and positions.
        assertEquals(keys(history), keys(again));
        HistoryEntry oldest = again.entries.get(59);
        assertEquals("T3", oldest.title);
        assertEquals("", oldest.link);
    }

    @Test
    public void positionsNearTheEndOrOfLiveEntriesAreNotKeptForResuming() throws Exception {
        WatchHistory history = new WatchHistory(prefs());
        history.addEntry("movie:s:1", "One", "http://h/movie/u/p/1.mp4", "s", "", "", true);
        history.addEntry("live:s:9", "News", "http://h/live/u/p/9.ts", "s", "", "", false);
        // 3,580,000 of 3,600,000 ms is 20 s from the end, so the position stays 0. A live entry
        // stays at 0 even at 600,000 ms.
        history.updateProgress(3_580_000L, 3_600_000L, "movie:s:1");
        history.updateProgress(600_000L, 3_600_000L, "live:s:9");
        // The live entry was added last, so it comes first.
        assertEquals("live:s:9@0,movie:s:1@0", keys(history));
        history.updateProgress(600_000L, 3_600_000L, "movie:s:1");
        // After 600,000 ms is kept, this update 3,000 ms later leaves the stored value at 600,000.
        history.updateProgress(603_000L, 3_600_000L, "movie:s:1");
        assertEquals("live:s:9@0,movie:s:1@600000", keys(history));
        // The extension comes from the URL's ".mp4" ending.
        assertEquals("mp4", history.find("movie:s:1").extension);
    }
}
