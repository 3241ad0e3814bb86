/*
 * Checks the rules behind playback on a fully set-up MainActivity and its LivePlaybackController
 * under Robolectric. The rules covered are which address a channel plays, the per-channel format
 * memory saved in the "nova_playback" preferences, the reconnect backoff, the resume threshold
 * read from WatchHistory, and the toasts PlayerListener shows for errors. Every timed check
 * advances the paused main looper by exact milliseconds, so a scheduled retry runs only when the
 * test lets time pass. setUp empties the static format memory so formats remembered in one test
 * never reach the next.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import stubs.StandIns;
import tv.nova.player.MainActivity;

/** The rules under the player: URL choice and format memory, reconnect backoff, resume threshold, error messages. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * The toast expected once a reconnect run has used up its tries or its time.
     */
    private static final String GAVE_UP = "Live stream connection failed after several retries. Check the source and network.";
    private MainActivity activity;
    private LivePlaybackController controller;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Every channel and movie address built below starts with this provider address, and the
        // item ids embed it too.
        base = StandIns.shared().iptvUrl();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        controller = activity.playerController;
        // workingFormats is static and outlives each activity, so it is cleared and initialized
        // reset under the map's own lock before any test runs.
        synchronized (PlaybackUtils.workingFormats) {
            PlaybackUtils.workingFormats.clear();
            PlaybackUtils.initialized = false;
        }
    }

    /**
     * Builds a live item with both an HLS (.m3u8) and a TS (.ts) address, TS as its plain url. For
     * example, channel(103) gets base/live/demo/demo-pass/103.m3u8 and 103.ts and the id
     * "live:<base>|demo:103".
     */
    private MovieItem channel(int id) {
        String stream = base + "/live/demo/demo-pass/" + id;
        return new MovieItem("Channel " + id, stream + ".ts", "live:" + base + "|demo:" + id, "", "News",
                stream + ".m3u8", stream + ".ts", "");
    }

    /**
     * Uses the five-argument constructor, so a movie has no HLS or TS alternative, only its .mp4
     * address.
     */
    private MovieItem movie(int id) {
        return new MovieItem("Movie " + id, base + "/movie/demo/demo-pass/" + id + ".mp4", "movie:" + base + "|demo:" + id, "", "Action");
    }

    /**
     * The preferences that hold both prefer_hls and the working_formats JSON.
     */
    private SharedPreferences playbackPrefs() {
        return activity.getSharedPreferences("nova_playback", 0);
    }

    @Test
    public void urlFollowsPreferHlsAndTheFormatRememberedForTheChannel() {
        MovieItem live = channel(103);
        // Nothing is remembered and prefer_hls is unset, so the HLS address is chosen.
        assertEquals(live.hlsUrl, controller.resolveUrl(live));
        LivePlaybackController.rememberFormat(controller, live, live.tsUrl);
        assertEquals(live.tsUrl, controller.resolveUrl(live));
        // Even with HLS as the last remembered format, turning prefer_hls off brings back the TS
        // address.
        LivePlaybackController.rememberFormat(controller, live, live.hlsUrl);
        playbackPrefs().edit().putBoolean("prefer_hls", false).apply();
        assertEquals(live.tsUrl, controller.resolveUrl(live));
        // A movie has one address only.
        assertEquals(movie(201).url, controller.resolveUrl(movie(201)));
    }

    @Test
    public void formatMemoryKeepsThe500ChannelsStoredLast() throws Exception {
        // Stores 502 channels, ids 0 to 501, in order; with a cap of 500 the two oldest, 0 and 1,
        // are the ones dropped.
        for (int i = 0; i <= 501; i++) {
            LivePlaybackController.rememberFormat(controller, channel(i), channel(i).tsUrl);
        }
        // The memory is saved as a JSON object keyed by item id.
        JSONObject saved = new JSONObject(playbackPrefs().getString("working_formats", "{}"));
        assertEquals(500, saved.length());
        assertFalse(saved.has(channel(0).id));
        assertFalse(saved.has(channel(1).id));
        // A dropped channel falls back to the default HLS choice, while the newest one still
        // resolves to its remembered TS address.
        assertEquals(channel(0).hlsUrl, controller.resolveUrl(channel(0)));
        assertEquals(channel(501).tsUrl, controller.resolveUrl(channel(501)));
    }

    @Test
    public void reconnectWaitsDoubleFrom1500To24000MsAndTheRunEndsAfter5TriesOr60s() throws Exception {
        LivePlaybackManager session = controller.session;
        session.player = new ExoPlayer.Builder(activity).build();
        session.currentUrl = channel(103).tsUrl;
        MovieItem item = channel(103);
        // A one-element array so the lambdas can increment the count of exhausted runs.
        int[] exhausted = {0};
        for (long wait : new long[] {1500, 3000, 6000, 12000, 24000}) {
            session.scheduleReconnect(item, session.player, false, "test", false, () -> exhausted[0]++, () -> {});
            // Advances one millisecond short of the expected wait, so the retry must still be
            // pending; one more millisecond must run it and clear retryTask. For the first try
            // that means pending at 1499 ms and gone at 1500 ms, and each later wait doubles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait - 1));
            assertNotNull("still waiting at " + (wait - 1), session.retryTask);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertNull("retried after " + wait, session.retryTask);
        }
        // A sixth try in the same run schedules nothing: the exhaust callback runs once, the
        // give-up toast shows and reconnects stays at 5.
        session.scheduleReconnect(item, session.player, false, "test", false, () -> exhausted[0]++, () -> {});
        assertEquals(1, exhausted[0]);
        assertEquals(GAVE_UP, ShadowToast.getTextOfLatestToast());
        assertEquals(5, session.reconnects);

        // A new run: one try, then a failure a minute after it began ends the run too.
        session.scheduleReconnect(item, session.player, false, "test", false, () -> exhausted[0]++, () -> {});
        // reconnects keeps counting across runs, going from 5 to 6, while the per-run limit starts
        // again.
        assertEquals(6, session.reconnects);
        // The retry scheduled just above fires 1500 ms into this minute; by its end the run is 60
        // s old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Because the run began a minute ago, this failure ends it without a new try: exhausted
        // reaches 2 and reconnects stays 6.
        session.scheduleReconnect(item, session.player, false, "test", false, () -> exhausted[0]++, () -> {});
        assertEquals(2, exhausted[0]);
        assertEquals(6, session.reconnects);
        session.player.release();
    }

    @Test
    public void savedPositionResumesFrom20Seconds() {
        // Gives the controller a fresh history over "nova_history", so play() reads the entries
        // added here.
        controller.resumeStore = new WatchHistory(activity.getSharedPreferences("nova_history", 0));
        MovieItem early = movie(201);
        MovieItem later = movie(202);
        for (MovieItem m : new MovieItem[] {early, later}) {
            controller.resumeStore.addEntry(m.id, m.name, m.url, "service", "", m.category, true);
        }
        // One millisecond under the 20-second threshold, so this title must start from the
        // beginning.
        controller.resumeStore.updateProgress(19_999L, 5_940_000L, early.id);
        controller.resumeStore.updateProgress(20_000L, 6_720_000L, later.id);

        controller.play(early);
        // The position is read right after play() with no looper time, so it shows the seek target
        // chosen from the history.
        assertEquals(0L, controller.session.player.getCurrentPosition());
        controller.play(later);
        assertEquals(20_000L, controller.session.player.getCurrentPosition());
        controller.stopPlayback();
    }

    @Test
    public void errorsRetryTwiceThenShowTheCodesMessage() {
        MovieItem film = movie(201);
        controller.play(film);
        // The listener is bound to the player passed in, which is why a new one is made after each
        // play().
        PlayerListener listener = new PlayerListener(controller, controller.session.player);

        // A bad-HTTP-status error with no cause, so no response body can be inspected.
        PlaybackException refused = new PlaybackException("refused", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        listener.onPlayerError(refused);
        assertEquals("Playback problem, retrying (1/2)...", ShadowToast.getTextOfLatestToast());
        listener.onPlayerError(refused);
        assertEquals("Playback problem, retrying (2/2)...", ShadowToast.getTextOfLatestToast());
        // The third identical error finds both retries used and shows the message for the error
        // code instead.
        listener.onPlayerError(refused);
        assertEquals("The server refused this video (not available or login limit reached). Press Back and try another title.",
                ShadowToast.getTextOfLatestToast());

        // Decoder errors skip the retries; a movie gets the longer hint.
        controller.play(movie(202));
        // The new play() starts a new player, so a listener bound to the old one would no longer
        // match it.
        listener = new PlayerListener(controller, controller.session.player);
        listener.onPlayerError(new PlaybackException("too big", null, PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES));
        assertEquals("This movie's video format exceeds this device's capabilities. Try a lower-resolution version, if available."
                + " Press Back and try another title.", ShadowToast.getTextOfLatestToast());
        controller.stopPlayback();
    }

    @Test
    public void liveErrorTextIsMatchedWithoutTheAccountsNameAndPassword() {
        // A password that reads like a provider's connection-limit phrase.
        activity.state.currentQuery = "demo";
        // The URL below carries this phrase as its password segment, and the 404 body repeats it.
        activity.state.currentCategory = "limit exceeded";
        MovieItem live = new MovieItem("Channel", base + "/live/demo/limit%20exceeded/103.ts", "live:" + base + "|demo:103", "", "News");
        controller.play(live);
        LivePlaybackManager session = controller.session;
        PlayerListener listener = new PlayerListener(controller, session.player);

        // The body holds the stream path and the password phrase, yet only the plain retry toast
        // appears and no delayed retry is scheduled. This shows the account's text is not read as
        // a connection-limit reply.
        listener.onPlayerError(httpError(404, "Not Found", "No stream /live/demo/limit%20exceeded/103.ts for limit exceeded"));
        assertEquals("Playback problem, retrying (1/2)...", ShadowToast.getTextOfLatestToast());
        assertNull(session.retryTask);

        // A body that really reports the connection limit gets its own toast and a delayed retry.
        listener.onPlayerError(httpError(403, "Forbidden", "Max connections reached for this line"));
        assertEquals("The provider has reached its connection limit. Retrying shortly.", ShadowToast.getTextOfLatestToast());
        assertNotNull(session.retryTask);
        // The delayed retry is due at exactly 2500 ms: it is still pending at 2499 ms and gone one
        // millisecond later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2499));
        assertNotNull(session.retryTask);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNull(session.retryTask);
        controller.stopPlayback();
    }

    /**
     * Wraps an InvalidResponseCodeException carrying the status, its message, no headers, a
     * DataSpec for the stream URL and the body bytes. It becomes the cause of a bad-HTTP-status
     * PlaybackException, so the listener can read the body the server sent.
     */
    private PlaybackException httpError(int status, String message, String body) {
        HttpDataSource.InvalidResponseCodeException cause = new HttpDataSource.InvalidResponseCodeException(status, message, null,
                Collections.emptyMap(), new DataSpec(Uri.parse(base + "/live/demo/limit%20exceeded/103.ts")),
                body.getBytes(StandardCharsets.UTF_8));
        return new PlaybackException("Source error", cause, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
    }
}
