/*
 * Each test connects the "demo" Xtream account and opens a Live TV category or a movie page
 * through the helpers. It then waits with Ui.advanceUntil until the session's ExoPlayer is ready
 * or a toast appears. Checks read the player's settings and position, the "working_formats" entry
 * in the "nova_playback" preferences, the intents sent to other apps, and the paths the IPTV
 * server was asked for. Those paths are cleared just before the step under test, so each check
 * covers only that step.
 */
package tv.nova.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.ui2.LivePlaybackManager;
import app.ui2.MovieItem;
import stubs.StandIns;

/** The player from the start: live channels, the HLS to TS fallback, reconnects, VOD resume, VLC and fullscreen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The toast text shown once live reconnect attempts are given up.
     */
    private static final String GAVE_UP = "Live stream connection failed after several retries. Check the source and network.";

    @Test
    public void liveChannelPlaysWithTheSettingsFromTheStandIn() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        // Written before connecting, so the player is built with override 2 and profile 0. The
        // test expects these as a 720-line height cap and as profile 0 in the session.
        activity.getSharedPreferences("nova_playback", 0).edit()
                .putInt("quality_override", 2).putInt("smoothness_profile", 0).apply();
        Ui.connectXtream(activity, "demo", "demo-pass");
        ExoPlayer player = openCategory(activity, "UK Entertainment");

        // The first channel of UK Entertainment, stream 103, is asked for as HLS.
        assertTrue(requests().contains("/live/demo/demo-pass/103.m3u8"));
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(720, player.getTrackSelectionParameters().maxVideoHeight);
        assertEquals(10_000, player.getSeekForwardIncrement());
        assertEquals(0, activity.playerController.session.smoothnessProfile);
        assertSame(player, activity.state.playerView.getPlayer());
        assertTrue(Ui.text(activity).contains("BBC One HD"));
        // working_formats records the format that played, keyed by account and stream id, here HLS
        // for 103.
        assertTrue(formats(activity).contains("demo:103\":\"hls\""));
    }

    @Test
    public void refusedHlsFallsBackToTsAndTsIsRememberedForTheChannel() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        openCategory(activity, "UK Entertainment");
        LivePlaybackManager session = activity.playerController.session;

        // Cleared so the order of the m3u8 and ts requests below belongs to this click alone.
        StandIns.shared().iptv.requests.clear();
        row(activity, 1).performClick();  // ITV1 HD, whose HLS answers 503
        // Up to 20 s of clock, longer than elsewhere, because the failing HLS attempt comes first.
        Ui.advanceUntil(() -> session.player.getPlaybackState() == Player.STATE_READY, 20_000);

        List<String> asked = requests();
        assertTrue(asked.toString(), asked.indexOf("/live/demo/demo-pass/104.m3u8") >= 0);
        // TS is asked for only after HLS, so it is a fallback and not a parallel try.
        assertTrue(asked.toString(), asked.indexOf("/live/demo/demo-pass/104.ts") > asked.indexOf("/live/demo/demo-pass/104.m3u8"));
        assertTrue(session.currentUrl.endsWith("/104.ts"));
        // The TS choice is stored for stream 104 and read on the channel's next start.
        assertTrue(formats(activity).contains("demo:104\":\"ts\""));

        // Back to BBC One and to ITV1 again: ITV1 now starts with TS at once.
        row(activity, 0).performClick();
        Ui.advanceUntil(() -> session.player.getPlaybackState() == Player.STATE_READY, 10_000);
        StandIns.shared().iptv.requests.clear();
        row(activity, 1).performClick();
        Ui.advanceUntil(() -> session.player.getPlaybackState() == Player.STATE_READY, 10_000);
        assertTrue(requests().toString(), requests().contains("/live/demo/demo-pass/104.ts"));
        // There is no HLS request at all, because the stored format is used directly.
        assertFalse(requests().contains("/live/demo/demo-pass/104.m3u8"));
    }

    @Test
    public void deadLiveStreamReconnectsWithBackoffThenGivesUpWithTheToast() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        openCategory(activity, "UK News");
        LivePlaybackManager session = activity.playerController.session;
        // Marks stream 106 as down on the shared IPTV server. The finally block removes the mark
        // so later tests find the stream working.
        StandIns.shared().iptv.down.add("106");
        try {
            row(activity, 1).performClick();  // Sky News: HLS and TS both answer 503
            List<Long> scheduled = new ArrayList<>();
            long start = android.os.SystemClock.elapsedRealtime();
            // A one-element array, so the lambda can update the last count it saw.
            int[] seen = {0};
            // The predicate is polled while the clock advances, for at most 150 s. Every change in
            // reconnects records the elapsed time, so scheduled.get(0) and get(4) are the first
            // and fifth attempts.
            Ui.advanceUntil(() -> {
                if (session.reconnects != seen[0]) {
                    seen[0] = session.reconnects;
                    scheduled.add(android.os.SystemClock.elapsedRealtime() - start);
                }
                return GAVE_UP.equals(ShadowToast.getTextOfLatestToast());
            }, 150_000);

            assertEquals(GAVE_UP, ShadowToast.getTextOfLatestToast());
            // Exactly five attempts are made before giving up.
            assertEquals(5, session.reconnects);
            // The last attempts use TS because HLS failed first.
            assertTrue(session.currentUrl.endsWith("/106.ts"));
            // All five attempts fall inside the minute a run may last.
            assertTrue(scheduled.toString(), scheduled.get(4) - scheduled.get(0) < 60_000);
            int asked = requests().size();
            // A further 60 s with no new request shows that no retry is scheduled after the toast.
            advance(60_000);
            assertEquals("no attempt after giving up", asked, requests().size());
        } finally {
            StandIns.shared().iptv.down.remove("106");
        }
    }

    @Test
    public void movieWithASavedPositionOf30SecondsStartsThere() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        MovieItem movie = openMovie(activity, "Steel Horizon");
        // The entry is added first so that updateProgress has an entry to update: 30,000 ms of
        // 6,720,000.
        activity.playerController.resumeStore.addEntry(movie.id, movie.name, movie.url, activity.getLastService(),
                movie.imageUrl, movie.category, true);
        activity.playerController.resumeStore.updateProgress(30_000L, 6_720_000L, movie.id);

        StandIns.shared().iptv.requests.clear();
        Ui.find(activity.getWindow().getDecorView(), "\u25b6  PLAY").performClick();
        // One task at a time until play() has set the source: the 4-second clip would clamp the
        // position once the player thread's first report is handled.
        for (int i = 0; i < 50 && (activity.playerController.session.player == null
                || activity.playerController.session.player.getCurrentMediaItem() == null); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        ExoPlayer player = activity.playerController.session.player;
        assertNotNull(player);
        // 30,000 ms is the saved position, applied when the source was set.
        assertEquals(30_000L, player.getCurrentPosition());
        // The file request itself may come later than the player setup.
        Ui.advanceUntil(() -> requests().contains("/movie/demo/demo-pass/202.mp4"), 5_000);
        assertTrue(requests().toString(), requests().contains("/movie/demo/demo-pass/202.mp4"));
    }

    @Test
    public void movieChosenInFavoritesWhileAChannelPlaysThereSavesItsOwnProgress() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        openCategory(activity, "UK Entertainment");
        // Favourites the auto-started live channel, so Favorites lists it at index 0 and the
        // movie, added next, at index 1.
        activity.state.countView.performClick();  // BBC One HD
        MovieItem movie = openMovie(activity, "Steel Horizon");
        Ui.click(activity, "\u2606  ADD TO FAVORITES");
        // Section 3 is Favorites, which lists channels and movies together.
        activity.showSection(3);
        Ui.settle();
        LivePlaybackManager session = activity.playerController.session;
        // Index 0 is the live channel, which plays in the same session.
        VodScreens.pick(activity, 0);
        Ui.advanceUntil(() -> session.player != null && session.player.getPlaybackState() == Player.STATE_READY, 10_000);

        // The live engine gives way to an on-demand one, which keeps the movie's progress.
        VodScreens.pick(activity, 1);
        Ui.advanceUntil(() -> String.valueOf(VodScreens.playing(activity)).endsWith("/202.mp4")
                && session.player.getPlaybackState() == Player.STATE_READY, 10_000);
        assertTrue(VodScreens.playing(activity), VodScreens.playing(activity).endsWith("/movie/demo/demo-pass/202.mp4"));
        // The movie's duration as the player knows it. stopPlayback must save it under movie.id
        // and not under the channel's key.
        long duration = session.player.getDuration();
        activity.playerController.stopPlayback();
        assertEquals(duration, activity.playerController.resumeStore.findEntry(movie.id).duration);
    }

    @Test
    public void vlcGetsTheMovieAndItsReturnedPositionIsSaved() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        // Installs a package named org.videolan.vlc in the shadow package manager so the app finds
        // VLC.
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        shadowOf(activity.getPackageManager()).installPackage(vlc);
        // With video_player set to 1 before connecting and VLC installed, PLAY sends the movie to
        // VLC instead of the embedded player.
        activity.getSharedPreferences("nova_playback", 0).edit().putInt("video_player", 1).apply();
        Ui.connectXtream(activity, "demo", "demo-pass");
        MovieItem movie = openMovie(activity, "Steel Horizon");

        Ui.find(activity.getWindow().getDecorView(), "\u25b6  PLAY").performClick();
        Ui.settle();

        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(sent);
        assertEquals(MainActivity.VLC_REQUEST, sent.requestCode);
        assertEquals("org.videolan.vlc", sent.intent.getComponent().getPackageName());
        assertTrue(sent.intent.getDataString().endsWith("/movie/demo/demo-pass/202.mp4"));
        // from_start is true because the movie has no saved position yet.
        assertTrue(sent.intent.getBooleanExtra("from_start", false));
        // launchedExternal stays true until the result arrives.
        assertTrue(activity.playerController.launchedExternal);

        // The result carries extra_position 600,000 ms, ten minutes, and extra_duration 6,720,000
        // ms.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_position", 600_000L).putExtra("extra_duration", 6_720_000L));

        assertFalse(activity.playerController.launchedExternal);
        assertEquals(600_000L, activity.playerController.resumeStore.findEntry(movie.id).position);
        // The next start in VLC resumes there.
        Ui.find(activity.getWindow().getDecorView(), "\u25b6  PLAY").performClick();
        Ui.settle();
        // The second launch passes the saved 600,000 ms in the "position" extra.
        assertEquals(600_000L, shadowOf(activity).getNextStartedActivityForResult().intent.getLongExtra("position", 0L));
    }

    @Test
    public void fullscreenButtonEntersFullscreenAndBackLeavesIt() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        ExoPlayer player = openCategory(activity, "UK Entertainment");
        View embedded = activity.state.playerView;

        // Clicks the fullscreen button of the media3 controls directly.
        embedded.findViewById(androidx.media3.ui.R.id.exo_fullscreen).performClick();
        Ui.settle();
        assertTrue(activity.playerController.fullscreen);
        // The player view's parent is now the first child of the content root, in place of the
        // section's layout.
        assertSame(embedded.getParent(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertFalse(Ui.text(activity).contains("UK Entertainment"));

        // The controls hide 5 s after they were shown; the next D-pad press only brings them back.
        View controls = embedded.findViewById(androidx.media3.ui.R.id.exo_controller);
        activity.playerController.showControls();
        assertEquals(View.VISIBLE, controls.getVisibility());
        // 5,100 ms is the 5 s hide delay plus a 100 ms margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_100));
        assertEquals(View.GONE, controls.getVisibility());
        // While the controls are hidden the controller is switched off, so the centre key reaches
        // the activity.
        assertFalse(activity.state.playerView.getUseController());
        // dispatchKeyEvent returns true because the key was consumed just to show the controls.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals(View.VISIBLE, controls.getVisibility());

        activity.onBackPressed();
        Ui.settle();
        assertFalse(activity.playerController.fullscreen);
        assertTrue(Ui.text(activity).contains("UK Entertainment"));
        // Leaving fullscreen keeps the same ExoPlayer, so playback is not restarted.
        assertSame(player, activity.playerController.session.player);
        assertSame(player, activity.state.playerView.getPlayer());
        // The embedded player view is a new instance bound to that same player.
        assertNotSame(embedded, activity.state.playerView);
    }

    // ── helpers ──────────────────────────────────────────────────────────

    /** Opens Live TV and a category, whose first channel starts by itself; returns its player once ready. */
    private static ExoPlayer openCategory(MainActivity activity, String category) throws Exception {
        // Section 1 is Live TV. Requests are cleared after opening it, so only the category's
        // playback is recorded.
        activity.showSection(1);
        Ui.settle();
        StandIns.shared().iptv.requests.clear();
        // Calls selectCategory directly instead of clicking the list.
        activity.contentLoader.selectCategory(category);
        Ui.settle();
        LivePlaybackManager session = activity.playerController.session;
        // Allows up to 10 s of clock for the auto-started first channel to become ready.
        Ui.advanceUntil(() -> session.player != null && session.player.getPlaybackState() == Player.STATE_READY, 10_000);
        return session.player;
    }

    private static MovieItem openMovie(MainActivity activity, String title) throws Exception {
        activity.showSection(2);
        Ui.settle();
        ((View) Ui.find(activity.getWindow().getDecorView(), title).getParent()).performClick();
        Ui.settle();
        // The movie opened by clicking the poster that holds the title label, as the detail page's
        // focused item.
        return activity.searchController.focusedItem;
    }

    private static View row(MainActivity activity, int index) {
        // getChildAt counts laid-out children, so the index matches the list position only while
        // the list is scrolled to the top.
        return activity.contentLoader.recyclerView.getChildAt(index);
    }

    /** The paths the IPTV stand-in was asked for since the last clear. */
    private static List<String> requests() {
        try {
            // Copying under the list's monitor gives callers a snapshot that later requests cannot
            // change while they search it.
            synchronized (StandIns.shared().iptv.requests) {
                return new ArrayList<>(StandIns.shared().iptv.requests);
            }
        } catch (Exception e) {
            // Any exception comes out unchecked, so requests() can be called inside the predicates
            // given to Ui.advanceUntil.
            throw new IllegalStateException(e);
        }
    }

    private static String formats(MainActivity activity) {
        // Empty until a working format has been stored.
        return activity.getSharedPreferences("nova_playback", 0).getString("working_formats", "");
    }

    /** Moves the clock on by ms, as Ui.advanceUntil does. */
    private static void advance(long ms) throws InterruptedException {
        // The predicate never holds, so the full ms elapse.
        Ui.advanceUntil(() -> false, ms);
    }
}
