package app.ui2;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.PlayerView;

import app.nav.ChannelRouter;
import tv.nova.player.MainActivity;

/**
 * Owns the stream player: the ExoPlayer engine and its buffering
 * configuration, the VLC hand-off, fullscreen handling and the playback
 * statistics overlay.
 */
public final class LivePlaybackController {
    private static final String TAG = "NovaLivePlayback";
    /** How often the playback statistics are logged (ms). */
    private static final long LOG_INTERVAL_MS      = 5000;

    public final MainActivity activity;
    public final ChannelListState screen;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Number of rebuffering events in the current play session (for stats). */
    public int rebuffers = 0;

    /** Elapsed-time stamps of the stalls on the current channel. */
    public final ArrayList stallTimes = new ArrayList<>();
    /** Channel key whose stalls are currently listed in stallTimes. */
    public String currentKey = "";
    /** Buffer profile used when the preference selects profile 3. */
    public int fallbackFormat = 1;
    /** Reset to 1 on every play(). */
    public int lastPlaybackState = 1;
    /** Throttle for the playback-stats log (ms). */
    public long lastLogTime = 0;

    public boolean paused = false;

    public long lastUpdateTime = 0;
    public long lastPosition = -1;

    /** Whether the UI is in full-screen mode. */
    public boolean fullscreen = false;
    /** On-demand item whose playback position is saved for resuming. */
    public MovieItem pendingItem;
    /** Playback-position persistence hook; null when resuming is unavailable. */
    public WatchHistory resumeStore;
    /** Skip task for an automatically started channel; posted when that start fails. */
    public CategoryLoadTask2 pendingStart;
    public final PlaybackWatchdog startTimeout = new PlaybackWatchdog(this, 0);
    public final LivePlaybackManager session;
    /** Time (elapsedRealtime) at which the last play() started. */
    public long lastStartTime;
    public final PlayerPollTask reconnectTask = new PlayerPollTask(this, 0);

    /** Refreshes the debug stats overlay while it is shown. */
    public final PlayerPollTask overlayUpdater = new PlayerPollTask(this, 1);

    /** Player controls auto-hide after this much inactivity (ms). */
    private static final long HIDE_DELAY_MS = 5000;
    public final PlaybackWatchdog hideControlsTask = new PlaybackWatchdog(this, 1);

    /** Delay before the on-demand stall watchdog runs. */
    private static final long STREAM_STALL_TIMEOUT_MS = 20_000;

    /** Watchdog posted for on-demand streams, STREAM_STALL_TIMEOUT_MS after they start. */
    public final PlayerPollTask streamTimeoutTask = new PlayerPollTask(this, 2);

    /** Watchdog posted 30 s after every new stream starts. */
    public final PlayerPollTask vlcTimeoutTask = new PlayerPollTask(this, 3);
    /** Reset to 0 on every play(). */
    public int retries;

    /** Debug stats overlay. */
    public TextView debugOverlay;
    /** On-demand item being played via VLC. */
    public MovieItem externalItem;
    /** True once playback was handed to VLC. */
    public boolean launchedExternal;

    public LivePlaybackController(MainActivity activity, ChannelListState screen) {
        this.activity = activity;
        this.screen   = screen;
        this.session  = new LivePlaybackManager(activity);
    }

    /** Emits playback statistics to Logcat, throttled to LOG_INTERVAL_MS. */
    public static void logPlaybackStats(LivePlaybackController controller, ExoPlayer player) {
        long now = SystemClock.elapsedRealtime();
        // The throttle is per controller. Returning early leaves lastLogTime unchanged, so the
        // next call after the interval logs.
        if (now - controller.lastLogTime < LOG_INTERVAL_MS) return;
        controller.lastLogTime = now;
        long liveOff = player.getCurrentLiveOffset();   // live-edge offset
        int bitrate = 0;             // sum of the selected tracks' bitrates
        Iterator<Tracks.Group> groups = player.getCurrentTracks().getGroups().iterator();
        while (groups.hasNext()) {
            Tracks.Group group = groups.next();
            if (!group.isSelected()) continue;
            for (int j = 0; j < group.length; j++) {
                if (!group.isTrackSelected(j)) continue;
                int br = group.getTrackFormat(j).bitrate;
                // Tracks reporting a zero or negative bitrate are left out of the sum.
                if (br > 0) bitrate += br;
            }
        }
        long buffer = player.getTotalBufferedDuration();
        Log.d(TAG, "bufferMs=" + buffer
                + " liveOffsetMs=" + liveOff
                + " rebuffers=" + controller.rebuffers
                + " reconnects=" + controller.session.reconnects
                + " bitrate=" + bitrate
                + " streamType=" + controller.session.streamType);
    }

    /**
     * Remembers whether the HLS or the TS URL of an item was played, so that
     * resolveUrl prefers that variant next time.
     */
    public static void rememberFormat(LivePlaybackController controller, MovieItem item, String url) {
        // Only items with both an HLS and a TS URL have a variant to remember.
        if (item == null || url == null || item.hlsUrl == null || item.tsUrl == null) return;
        String format = "";
        if (url.equals(item.hlsUrl)) format = "hls";
        else if (url.equals(item.tsUrl)) format = "ts";
        // A URL matching neither variant, such as w.url, stores nothing.
        if (format.isEmpty()) return;
        Context ctx = controller.activity;
        String key = item.id;
        if (key == null || key.isEmpty()) return;
        SharedPreferences prefs = ctx.getSharedPreferences("nova_playback", Context.MODE_PRIVATE);
        LinkedHashMap formats = PlaybackUtils.workingFormats;
        // Holding the shared map's lock makes load, compare and write one step relative to
        // resolveUrl, which locks the same map.
        synchronized (formats) {
            try {
                PlaybackUtils.loadWorkingFormats(ctx);
                // Prefs are written only when the stored format differs, so replaying a channel in
                // the same format costs no disk write.
                if (!format.equals(formats.get(key))) {
                    JSONObject saved = new JSONObject();
                    for (Map.Entry entry : (Set<Map.Entry>) formats.entrySet()) {
                        saved.put((String) entry.getKey(), entry.getValue());
                    }
                    JSONArray order = new JSONArray(prefs.getString("working_format_order", "[]"));
                    ArrayList<String> keys = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        String k = order.optString(i, "");
                        // The order list is rebuilt without the current key and without keys
                        // missing from the saved map; the current key is then appended as newest.
                        // Example: order [a, b, c] with key b becomes [a, c, b].
                        if (!k.isEmpty() && !k.equals(key) && saved.has(k)) {
                            keys.add(k);
                        }
                    }
                    saved.put(key, format);
                    PlaybackUtils.workingFormats.put(key, format);
                    keys.add(key);
                    // Keep only the 500 most recently stored channels.
                    while (keys.size() > 500) {
                        // Keys are appended on each store, so the front of the list holds the
                        // least recently stored channel.
                        // It leaves the shared map too, or the next store would copy it back.
                        formats.remove(keys.get(0));
                        saved.remove(keys.remove(0));
                    }
                    JSONArray newOrder = new JSONArray();
                    for (String k : keys) {
                        newOrder.put(k);
                    }
                    prefs.edit().putString("working_formats", saved.toString())
                            .putString("working_format_order", newOrder.toString()).apply();
                }
            } catch (JSONException e) {
                // Any malformed stored JSON discards all remembered formats, rather than writing a
                // partial update.
                PlaybackUtils.resetWorkingFormats(ctx);
            }
        }
    }

    public static void selectVisibleChannel(LivePlaybackController controller, MovieItem item, String url) { rememberFormat(controller, item, url); }

    public static boolean isLiveChannel(MovieItem item) { return !isOnDemand(item); }

    /** True for on-demand content (movies/series/episodes). */
    public static boolean isOnDemand(MovieItem item) {
        // A null item counts as live.
        if (item == null) return false;
        // key namespace prefix is authoritative
        if (item.id.startsWith("movie:") || item.id.startsWith("series:")) return true;
        if (item.id.startsWith("live:")) return false;
        // otherwise inspect the URL path and the category
        String raw = item.url;
        Uri uri = Uri.parse(raw);
        // When the URI has no path, the whole raw string is searched instead.
        String path = uri.getPath() != null ? uri.getPath() : raw;
        path = path.toLowerCase(Locale.ROOT);
        if (path.contains("/movie/") || path.contains("/series/")) return true;
        String det = item.category == null ? "" : item.category.toLowerCase(Locale.ROOT);
        if (det.contains("movie") || det.contains("vod") || det.contains("film")) return true;
        // The extension must end the lowercased path. Example: "/v/Film.MKV" matches, while a path
        // with anything after the extension does not.
        return path.matches(".*\\.(mp4|mkv|avi|mov|wmv|m4v|webm|mpg|mpeg|flv)$");
    }
    public static String redact(String text, String secret) {
        // A null or empty secret returns the text unchanged.
        return (secret == null || secret.isEmpty()) ? text : text.replace(secret, "[redacted]");
    }

    /** Adds the debug stats overlay to the given container. */
    public final void addDebugOverlay(FrameLayout container) {
        final Context ctx = activity;
        debugOverlay = ProviderHelper.createLabel(ctx, "", 12, ThemePalette.textColor, false);
        debugOverlay.setPaddingRelative(ProviderHelper.dp(ctx, 10), ProviderHelper.dp(ctx, 7), ProviderHelper.dp(ctx, 10), ProviderHelper.dp(ctx, 7));
        debugOverlay.setBackground(ProviderHelper.roundedBackground(ThemePalette.surface(210), ProviderHelper.dp(ctx, 8), ProviderHelper.dp(ctx, 1), ThemePalette.accent(150)));
        // The overlay is purely informational and does not take clicks.
        debugOverlay.setClickable(false);
        // Hidden unless the debug_overlay preference is on.
        boolean show = ctx.getSharedPreferences("nova_playback", Context.MODE_PRIVATE)
                .getBoolean("debug_overlay", false);
        debugOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT);
        int m = ProviderHelper.dp(ctx, 8); lp.setMargins(m,m,m,m);
        container.addView(debugOverlay, lp);
        // The updater is removed before being posted, so repeated calls never queue two copies.
        handler.removeCallbacks(overlayUpdater);
        if (show) handler.post(overlayUpdater);
        updateDebugOverlay();
    }

    public final void attachPlayerView(PlayerView pv) { configureController(pv); }

    /** Shared fullscreen styling for a Media3 PlayerView. */
    public final void configureController(PlayerView pv) {
        pv.setFullscreenButtonState(fullscreen);
        pv.setFullscreenButtonClickListener(isFullscreen -> {
            if (isFullscreen) enterFullscreen(); else exitFullscreen();
        });
        // With a timeout of 0 the view never hides its controls by itself; hiding is left to
        // hideControlsTask, which showControls arms.
        pv.setControllerShowTimeoutMs(0);
        pv.setControllerAutoShow(false);
    }

    /** Leaves fullscreen and rebuilds the previous screen. */
    public final void exitFullscreen() {
        // Repeated calls are harmless: nothing runs unless fullscreen is set.
        if (!fullscreen) return;
        fullscreen = false;
        // Cancelled so a pending hide does not act on the view after leaving fullscreen.
        handler.removeCallbacks(hideControlsTask);
        if (screen.playerView != null) {
            screen.playerView.setControllerShowTimeoutMs(0);
            screen.playerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        // This clears the immersive flags that enterFullscreen set.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        // Screen mode 6 returns to the series detail page; anything else
        // rebuilds the content screen.
        ChannelListState main = activity.state;
        if (main.tabIndex == 6) {
            activity.seriesController.showDetail();
        } else {
            main.needsRefresh = true;
            activity.reloadContent();
        }
    }

    /**
     * Runs when a reconnect has been scheduled or the TS fallback has taken over. The picture is
     * frozen or black meanwhile, so the stats overlay is refreshed and, in fullscreen, where the
     * player is all there is on screen, the controls are shown again with their buffering state.
     */
    public final void ensureFullscreenVisible() {
        updateDebugOverlay();
        if (fullscreen && screen.playerView != null) showControls();
    }

    /** Automatic channel start failed; advance only for the selection pending it. */
    public final boolean onAutoStartFailed(String reason) {
        CategoryLoadTask2 task = pendingStart;
        // Returns false when no automatic start is pending, so a failure of a stream the user
        // chose is never skipped.
        if (task == null) return false;
        // Cleared before the task is posted, so a second failure report for the same start cannot
        // post it twice.
        pendingStart = null;
        handler.removeCallbacks(startTimeout);
        Log.i(TAG, "Automatic start failed (" + reason + "); skipping channel");
        handler.removeCallbacks(vlcTimeoutTask);
        session.cancelPending();
        handler.post(task);
        return true;
    }
    /**
     * Returns false when nothing new was started here (VLC took over, or the same item was already
     * playing), and true otherwise. w and w.key must be non-null.
     */
    public final boolean play(MovieItem w) {
        // A deliberate choice supersedes any auto-skip still queued.
        pendingStart = null;
        handler.removeCallbacks(startTimeout);
        // VLC branch (player choice 1)
        boolean vlcPlayer = ProviderHelper.getPlayerChoice(activity) == 1;
        // If the VLC launch fails, playback falls through to the built-in player.
        if (vlcPlayer && playInVlc(w)) return false;

        /*
            Avoid restart when pressing play inside the same item.
         */
        String url=resolveUrl(w);
        ExoPlayer existing = session.player;
        if (existing != null) {
            MovieItem current = screen.currentPlaylist;
            if (current != null && w.id.equals(current.id) &&
                    url.equals(session.currentUrl)) {
                int state = existing.getPlaybackState();
                // 3 = ready, 2 = buffering
                boolean activeState = (state == 3 || state == 2);
                boolean playing = existing.getPlayWhenReady();
                // Only a player that is in state 3 or 2 and also reports playing is reused;
                // paused, idle or ended players are restarted with a new source.
                if (activeState && playing) {
                    if (screen.playerView!=null && screen.playerView.getPlayer() != existing) {
                        screen.playerView.setPlayer(existing);
                    }
                    if (screen.playerView !=null) {
                        fixFocus(screen.playerView);
                    }
                    return false;
                }
            }
        }

        // Remember when this play attempt started.
        this.lastStartTime = SystemClock.elapsedRealtime();

        MovieItem previous = screen.currentPlaylist;
        // Computed before screen.currentItem is overwritten below; moving it after that line would
        // always yield false.
        boolean channelChanged = previous == null || !w.id.equals(previous.id);
        // This must run before pendingItem is replaced below, so the position saved belongs to the
        // item that was playing, not the new one.
        saveResumePosition();
        if (!w.id.equals(this.currentKey)) {
            currentKey = w.id;
            // Fresh stall times for this channel.
            this.stallTimes.clear();
        }
        this.screen.currentPlaylist = w;

        // Live channels go to the recents list, on-demand items to the resume store.
        boolean vod = isOnDemand(w);
        if (!vod) {
            ChannelRouter recents = activity.channelController;
            if (recents != null) {
                String key = w.id;
                if (key != null && !key.isEmpty()) {
                    String service = recents.activity.getLastService();
                    if (service != null && !service.isEmpty()) {
                        recents.history.addEntry(w.id, w.name, w.url,
                                service, w.imageUrl, w.category, false);
                    }
                }
            }
        }

        if (vod && resumeStore != null) {
            resumeStore.addEntry(w.id, w.name, w.url,
                            activity.getLastService(), w.imageUrl, w.category, true);
        }

        if (screen.titleView != null) screen.titleView.setText(w.name);
        if (screen.subtitleView != null) screen.subtitleView.setVisibility(View.GONE);
        if (screen.countView != null) { screen.countView.setEnabled(true);
            screen.countView.setText(screen.seenIds.contains(w.id)
                            ? "★  IN FAVORITES" : "☆  ADD TO FAVORITES");
        }
        int fmt = PlaybackUtils.getBufferProfile(activity);
        // Profile 3 is not a table entry of its own; it maps to fallbackFormat.
        if (fmt == 3) fmt = fallbackFormat;

        boolean live = !vod;

        // Only tear down when the engine actually changes (profile or live/VOD mode).
        if (session.player != null
                && (session.smoothnessProfile != fmt
                || session.live != live)) {
            // Detach the released engine from the view.
            if (screen.playerView != null) screen.playerView.setPlayer(null);
            stopPlayback();
        }
        // Only on-demand items get their position saved.
        pendingItem = vod ? w : null;
        if (session.player == null) {
            boolean followRedirects = screen.isRefreshing;
            session.releasePlayer();
            session.smoothnessProfile = fmt;
            session.live = live;
            final Context ctx = session.context;
            BufferProfile
                    lp = PlaybackUtils.smoothnessProfiles[
                    Math.max(0, Math.min(2, fmt))];
            // Cap the buffer budget by device RAM: low-RAM devices get a
            // smaller max buffer.
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Without an ActivityManager, memClass defaults to 128 and the device is treated as
            // not low-RAM.
            int memClass = am == null ? 128 : am.getMemoryClass();
            boolean lowRam = am != null && am.isLowRamDevice();
            int bufCap = lowRam ? 48 : 150;
            // Worked example: memClass 256 on a normal device gives min(150, max(24, 85)) = 85 MB,
            // so maxBytes = 89,128,960; memClass 48 gives max(24, 16) = 24 MB; a low-RAM device
            // with memClass 192 gives min(48, 64) = 48 MB.
            bufCap = Math.min(bufCap, Math.max(24, memClass / 3));
            int maxBytes = bufCap * 1024 * 1024;
            int   minBuf       = lp.minBufferMs;
            int   maxBuf       = lp.maxBufferMs;
            int   bufPlay      = lp.bufferForPlaybackMs;
            int   bufRebuf     = lp.bufferForPlaybackAfterRebufferMs;
            DefaultLoadControl lc = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(minBuf, maxBuf, bufPlay, bufRebuf)
                    .setTargetBufferBytes(maxBytes)
                    .setPrioritizeTimeOverSizeThresholds(true).build();
            DefaultBandwidthMeter meter = new DefaultBandwidthMeter.Builder(ctx).build();
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                    .setUserAgent("NovaTV/1.4.35 (Fire TV)")
                    .setConnectTimeoutMs(10000)
                    .setReadTimeoutMs(15000)
                    .setAllowCrossProtocolRedirects(followRedirects);
            DefaultMediaSourceFactory mf = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(ctx, http))
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(4));
            // Build the player; the load control is only used for live streams.
            ExoPlayer.Builder eb = new ExoPlayer.Builder(ctx)
                    .setSeekForwardIncrementMs(10000L)
                    .setSeekBackIncrementMs(10000L)
                    .setRenderersFactory(new DefaultRenderersFactory(ctx).setEnableDecoderFallback(true))
                    .setMediaSourceFactory(mf)
                    .setBandwidthMeter(meter)
                    .setLivePlaybackSpeedControl(new DefaultLivePlaybackSpeedControl.Builder().build());
            if (!vod) {
                eb.setLoadControl(lc);
            }
            ExoPlayer engine = eb.build();
            // The meter is stored under the engine so updateDebugOverlay can find its estimate.
            // Weak keys let released engines drop out of the shared map, and the lock is needed
            // because the map is static.
            WeakHashMap meters = PlaybackUtils.bandwidthMeters;
            synchronized (meters) {
                meters.put(engine, meter);
            }
            session.player=engine;
            if (screen.playerView!=null) screen.playerView.setPlayer(session.player);

            ExoPlayer created = session.player;
            created.addListener(new PlayerListener(this, created));
        }

        if (screen.playerView!=null && screen.playerView.getPlayer() != session.player) {
            screen.playerView.setPlayer(session.player);
        } else if (screen.playerView!=null && channelChanged) {
            // Re-attach so the view picks up the new channel.
            screen.playerView.setPlayer(null);
            screen.playerView.setPlayer(session.player);
        }

        // Fresh play session: reset rebuffer count for per-channel stats.
        handler.removeCallbacks(reconnectTask);
        rebuffers = 0;
        session.cancelPending();
        // reconnectTask is removed from both handlers, since either may have it queued.
        session.handler.removeCallbacks(reconnectTask);
        // Normalising to "" keeps the equals check against hlsUrl and detectStreamType from seeing
        // null.
        if (url == null) url = "";
        session.currentUrl = url;
        session.streamType = PlaybackUtils.detectStreamType(url);
        session.reachedReady = false; session.fallbackUsed = false;
        session.reconnects = 0;
        session.retryStartTime = 0L;
        int quality = activity.getSharedPreferences("nova_playback", Context.MODE_PRIVATE)
                .getInt("quality_override", 0);
        // Height caps apply to HLS and DASH only. quality_override 2 gives 720; values above 3
        // clamp to 1080 and negative values clamp to index 0, which means no cap. Every other
        // stream type always gets Integer.MAX_VALUE.
        final int maxHeight =
                ( "HLS".equals(session.streamType) ||
                        "DASH".equals(session.streamType)
                ) // quality makes sense for adaptive streams only
                ? new int[]{
                        Integer.MAX_VALUE,
                        480,
                        720,
                        1080}[Math.max(0, Math.min(3, quality))]
                : Integer.MAX_VALUE;
        ExoPlayer active = session.player;
        active.setTrackSelectionParameters(active.getTrackSelectionParameters().buildUpon()
                .setMaxVideoSize(Integer.MAX_VALUE, maxHeight).build());

        lastPlaybackState = 1;
        long rawpos = 0;
        if (vod && resumeStore != null) {
            HistoryEntry entry = resumeStore.findEntry(w.id);
            if (entry != null) {
                boolean resumeEnabled = entry.isVod;
                long savedPos = entry.position;
                // The boundary is strict: a saved 19,999 ms starts at 0, while 20,000 ms resumes.
                // playInVlc uses the same 20 s threshold, so change both together.
                boolean withinMargin = savedPos < 20000;
                /*
                Positions under 20 seconds start from the beginning.
                 */
                if (resumeEnabled && !withinMargin) {
                   rawpos = savedPos;
                }
            }
        }

        // A resume position is handed over together with the media source.
        if (rawpos > 0) {
            ExoPlayer target = session.player;
            MediaSource source = PlaybackUtils.buildSource(activity,
                    session.currentUrl, fmt,
                    w, screen.isRefreshing);
            target.setMediaSource(source, rawpos);
        } else {
            session.player.setMediaSource(PlaybackUtils.buildSource(activity,
                    session.currentUrl, fmt, w, screen.isRefreshing));
        }
        session.player.prepare();
        session.player.play();  // Start playing immediately

        // Live channels playing their HLS URL arm the reconnect check.
        if (live && session.currentUrl.equals(w.hlsUrl)) {
            handler.postDelayed(this.reconnectTask, 5000);
        }

        if (screen.playerView != null) {
            View overlay = screen.playerView.findViewById(2131296339);
            View durationView = screen.playerView.findViewById(2131296317);

            if (overlay != null) {
                // VOD: visible, live: invisible
                overlay.setVisibility(vod ? View.VISIBLE : View.INVISIBLE);
            }
            if (durationView != null) {
                // VOD: visible, live: gone
                durationView.setVisibility(vod ? View.VISIBLE : View.GONE);
            }
        }

        updateSeekControl(session.player);

        retries = 0;
        // The previous watchdog is cancelled first, so at most one 30 s check is pending at a
        // time.
        handler.removeCallbacks(vlcTimeoutTask);
        handler.postDelayed(this.vlcTimeoutTask, 30000);

        // A new stream is starting: cancel the previous stall watchdog and
        // give an on-demand stream STREAM_STALL_TIMEOUT_MS.
        handler.removeCallbacks(this.streamTimeoutTask);
        if (vod) {
            handler.postDelayed(this.streamTimeoutTask, STREAM_STALL_TIMEOUT_MS);
        }
        if (debugOverlay != null && debugOverlay.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(overlayUpdater);
            handler.post(overlayUpdater);
        }
        // Without a player view the call still counts as started, but focus handling and the row
        // refresh are skipped.
        if (screen.playerView == null) return true;

        fixFocus(screen.playerView);
        MainActivity act= this.activity;
        ChannelListController frag=act.contentLoader;
        frag.refreshRows();
        ProgramListAdapter rows = frag.adapter;
        // The row notification is skipped for an empty adapter.
        if (rows != null && rows.getItemCount() > 0) {
            ProgramListAdapter current = frag.adapter;
            int count = current.getItemCount();
            current.notifyItemRangeChanged(0, count, "progress_refresh");
        }
        return true;
    }
    /**
     * Plays a stream in a new fullscreen PlayerView, or in VLC when that is
     * the chosen player.
     */
    public final void showPlayerView(MovieItem item) {
        if (ProviderHelper.getPlayerChoice(activity)
                == 1 && playInVlc(item)) return;
        saveResumePosition();
        handler.removeCallbacks(streamTimeoutTask);
        if (screen.playerView != null) screen.playerView.setPlayer(null);
        // Releasing here leaves session.player null, so the next play builds a fresh engine for
        // the new view.
        session.releasePlayer();

        PlayerView pv =
                new PlayerView(activity);
        pv.setUseController(true);
        pv.setShowBuffering(1);
        pv.setResizeMode(0);
        configureController(pv);
        screen.playerView = pv;

        // This replaces the fullscreen-button listener that configureController installed just
        // above.
        screen.playerView.setFullscreenButtonClickListener(null);
        View closeBtn = screen.playerView.findViewById(2131296323);
        if (closeBtn != null) closeBtn.setVisibility(View.GONE);

        enterFullscreen();
        View root = screen.playerView;
        // The item is handed over in a task that runs on the main thread after enterFullscreen has
        // set the new content view.
        root.post(() -> { if (screen.playerView == root) play(item); });

    }

    /** Hands the stream off to the external VLC app; true if it launched. */
    public final boolean playInVlc(MovieItem w) {
        PackageManager pm = activity.getPackageManager();
        boolean vlcInstalled;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is how
            // "not installed" is detected.
            pm.getPackageInfo("org.videolan.vlc", 0);
            vlcInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            vlcInstalled = false;
        }
        if (!vlcInstalled) {
            Toast.makeText(activity,
                "VLC is not installed, so the built-in player is used. "
                    + "Install VLC from the Appstore or switch the player "
                    + "in Settings.",
                Toast.LENGTH_LONG).show();
            return false;
        }

        boolean vod = isOnDemand(w);

        // On-demand items resume from a saved position of at least 20 s.
        long   resumeMs = 0L;
        WatchHistory cur = resumeStore;
        if (vod && cur!= null) {
            HistoryEntry ie = cur.findEntry(w.id);
            if (ie != null && ie.isVod) {
                long p = ie.position;

                if (p >= 20_000) {
                    resumeMs = p;        // start where they left off
                }
            }
        }

        String url = resolveUrl(w);

        if (screen.playerView != null) screen.playerView.setPlayer(null);
        // The built-in engine is stopped before the hand-off, which also saves its resume
        // position.
        stopPlayback();
        Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
        vlcIntent.setDataAndType(Uri.parse(url), "video/*");
        vlcIntent.putExtra("title", w.name == null ? "" : w.name);

        if (resumeMs > 0) {
            // Explicit resume position.
            vlcIntent.putExtra("position", resumeMs);
            vlcIntent.putExtra("from_start", false);
        } else {
            // Start from the beginning.
            vlcIntent.putExtra("from_start", true);
        }
        final String vlcPkg = "org.videolan.vlc";
        vlcIntent.setComponent(new ComponentName(vlcPkg,
                vlcPkg + ".gui.video.VideoPlayerActivity"));
        try {
            // Launch expecting a result (request code 4207).
            activity.startActivityForResult(vlcIntent, 4207);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Target the VLC package and let Android resolve the activity.
            vlcIntent.setComponent(null);
            vlcIntent.setPackage(vlcPkg);
            try {
                activity.startActivityForResult(vlcIntent, 4207);
            } catch (ActivityNotFoundException | SecurityException e2) {
                Toast.makeText(activity, "VLC could not open this title; using the built-in player.", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        launchedExternal = true;
        // Only on-demand items are tracked as externalItem; for live streams it is cleared.
        externalItem = vod ? w : null;
        screen.currentPlaylist = w;
        if (resumeStore != null) {
            resumeStore.addEntry(w.id, w.name, w.url,
                activity.getLastService(), w.imageUrl, w.category, vod);
        }
        if (screen.titleView != null) screen.titleView.setText(w.name + "  ·  playing in VLC");
        MainActivity act= this.activity;
        ChannelListController frag=act.contentLoader;
        frag.refreshRows();
        ProgramListAdapter rows = frag.adapter;
        if (rows != null && rows.getItemCount() > 0) {
            ProgramListAdapter current = frag.adapter;
            int count = current.getItemCount();
            current.notifyItemRangeChanged(0, count, "progress_refresh");
        }
        return true;
    }
    public final void stopPlayback() {
        // This must run before pendingItem is cleared and before the player is released, because
        // saveResumePosition reads both.
        saveResumePosition();
        pendingItem = null;

        handler.removeCallbacks(streamTimeoutTask);
        handler.removeCallbacks(this.hideControlsTask);
        handler.removeCallbacks(this.overlayUpdater);
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(this.vlcTimeoutTask);

        // Drop any pending automatic-start skip.
        pendingStart = null;
        handler.removeCallbacks(startTimeout);

        session.cancelPending();

        session.releasePlayer();
    }

    /**
     * Resolves the URL to actually play for the current stream item.
     * Live items carry both an HLS and an MPEG-TS URL; the "prefer_hls"
     * setting (default on) and the format remembered as working for the
     * channel decide which one is used. Items with only one URL use w.url.
     */
    public final String resolveUrl(
                      MovieItem w) {
        // If either variant is missing, w.url is returned unchanged, even if it is null.
        if (w.hlsUrl== null || w.tsUrl == null) {
            return w.url;
        }
        boolean preferHls = activity.getSharedPreferences("nova_playback", Context.MODE_PRIVATE)
            .getBoolean("prefer_hls", true);
        if (!preferHls) {
            return w.tsUrl;
        }
        String working;
        LinkedHashMap formats = PlaybackUtils.workingFormats;
        synchronized (formats) {
            PlaybackUtils.loadWorkingFormats(activity);
            working = (String) formats.get(w.id);
            if (working == null) working = "";
        }
        // Only a remembered "ts" diverts to the TS URL; an unknown or empty entry keeps HLS.
        if ("ts".equals(working)) {
            return w.tsUrl;
        }
        return w.hlsUrl;
    }

    /**
     * Saves the current playback position so this VOD item can resume later.
     * Live items have no pendingItem, so they never accumulate progress.
     */
    public final void saveResumePosition() {
        WatchHistory rs = this.resumeStore;
        if (rs == null) return;
        if (this.pendingItem == null) return;
        if (session.player == null) return;
        long duration = this.session.player.getDuration();
        // -9223372036854775807 marks an unknown duration
        if (duration == -9223372036854775807L || duration <= 0) return;
        this.resumeStore.updateProgress(this.session.player.getCurrentPosition(), duration, this.pendingItem.id);
    }
    /** Fixed step used by seekBy. */
    private static final long SEEK_STEP_MS = 10_000;

    /** Seeks the current item by a fixed amount, within the known duration. */
    public final void seekBy(
            ExoPlayer player, boolean forward) {
        if (!player.isCurrentMediaItemSeekable()) {
            Toast.makeText(activity, "This stream does not support seeking.",
                Toast.LENGTH_SHORT).show();
            return;
        }
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        // Worked example: position 5,000 going back gives -5,000, which is clamped to 0. Position
        // 55,000 going forward with duration 60,000 is clamped to 60,000. With an unknown duration
        // there is no upper clamp.
        long target = forward ? pos + SEEK_STEP_MS : pos - SEEK_STEP_MS;
        if (dur != -9223372036854775807L && target > dur) target = dur;
        if (target < 0) target = 0;
        player.seekTo(target);
    }

    /**
     * Shows the player controls and gives focus back to the view that held it
     * before, unless that view lies inside the player (or we are fullscreen).
     */
    public final void fixFocus(PlayerView pv) {
        // In fullscreen no earlier focus is restored.
        View curfocus = this.fullscreen ? null : this.activity.getCurrentFocus();

        pv.showController();
        showControls();

        // if the previously focused view lies outside the player, refocus it
        if (curfocus != null && curfocus != pv && curfocus.isAttachedToWindow()) {
            boolean focusInPane = false;
            ViewParent p = curfocus.getParent();
            // Walks all ancestors, so a view nested anywhere inside the player counts as inside
            // it.
            while (p != null) {
                if (p == pv) {
                    focusInPane = true;
                    break;
                }
                p = p.getParent();
            }
            // Focus is requested only if it actually moved away during the calls above.
            if (!focusInPane && this.activity.getCurrentFocus() != curfocus) {
                curfocus.requestFocus();
            }
        }
        return;
    }

    /** Shows the player controls and arms their auto-hide. */
    public final void showControls() {
        if (screen.playerView == null) return;
        // The earlier hide is cancelled, so each call restarts the full HIDE_DELAY_MS countdown.
        handler.removeCallbacks(this.hideControlsTask);
        screen.playerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (!screen.playerView.getUseController()) {
            screen.playerView.setUseController(true);
            screen.playerView.showController();
        }
        View controls = screen.playerView.findViewById(2131296314);
        if (controls != null) controls.setVisibility(View.VISIBLE);
        // Auto-hide the controls after a few seconds of inactivity.
        handler.postDelayed(this.hideControlsTask, HIDE_DELAY_MS);
    }

    /** Plays the current stream in an edge-to-edge video-only layout. */
    public final void enterFullscreen() {
        // screen.playerView must be non-null here; it is dereferenced below without a check.
        fullscreen = true;
        MainActivity act=activity;
        act.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        FrameLayout root = new FrameLayout(act);
        root.setBackgroundColor(Color.BLACK);

        // Detach the view from whatever layout currently owns it before
        // attaching it to the fullscreen root — a view can have only one parent.
        ViewGroup oldParent = (ViewGroup) screen.playerView.getParent();
        if (oldParent != null) oldParent.removeView(screen.playerView);

        root.addView(screen.playerView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // A new overlay is added to every new root, and debugOverlay then refers to that latest
        // one.
        addDebugOverlay(root);
        screen.playerView.setFullscreenButtonState(fullscreen);
        screen.playerView.setControllerShowTimeoutMs(0);
        act.setContentView(root);
        screen.playerView.showController();
        showControls();   // reveal + arm auto-hide
    }

    // ── Playback engine ───────────────────────────────────────────────────

    /** Enables the seek area for on-demand or seekable streams and wires its click. */
    public final void updateSeekControl(ExoPlayer p) {
        PlayerView pv=
                this.screen.playerView;
        if (pv == null || p== null) return;
        View seekArea = pv.findViewById(2131296321);
        if (seekArea == null) return;
        boolean vod = screen.currentPlaylist != null && isOnDemand(screen.currentPlaylist);
        // Non-VOD streams are seekable only when COMMAND_SEEK_FORWARD is available; otherwise the
        // area is disabled and dimmed to 0.45 alpha.
        boolean canSeek = vod || p.isCommandAvailable(Player.COMMAND_SEEK_FORWARD);
        seekArea.setEnabled(canSeek);
        seekArea.setAlpha(canSeek ? 1.0f : 0.45f);
        seekArea.setOnClickListener(new ViewClickHandler(this,p,4));
        seekArea.setFocusable(true);
        if (vod) {
            seekArea.post(() -> { if (fullscreen) seekArea.requestFocus(); });
        }
    }

    /** Updates the debug stats overlay text. */
    public final void updateDebugOverlay() {
        final TextView ov = this.debugOverlay;
        if (ov == null) return;
        final ExoPlayer p=session.player;
        if (p== null) return;
        long buf = p.getTotalBufferedDuration();
        long liveOff = p.getCurrentLiveOffset();
        int bitrate = 0;
        Iterator<Tracks.Group> groups = p.getCurrentTracks().getGroups().iterator();
        while (groups.hasNext()) {
            Tracks.Group group = groups.next();
            if (!group.isSelected()) continue;
            for (int g = 0; g < group.length; g++) {
                if (!group.isTrackSelected(g)) continue;
                Format fmt = group.getTrackFormat(g);
                int bps = fmt.bitrate;
                if (bps <= 0) bps = fmt.averageBitrate;
                if (bps <= 0) bps = fmt.peakBitrate;
                if (bps > 0) bitrate += bps;
            }
        }
        // Buffer target from the active profile
        BufferProfile lp = (session.smoothnessProfile >= 0 && session.smoothnessProfile <= 2)
                ? PlaybackUtils.smoothnessProfiles[session.smoothnessProfile]
                : null;
        long targetMs = lp == null ? 0 : lp.liveOffsetMs;
        String live;
        // -9223372036854775807 marks an unknown live offset
        if (liveOff != -9223372036854775807L) {
            // Example: an offset of 12,345 ms shows as "12 s".
            live = (liveOff / 1000) + " s";
        } else if (targetMs > 0) {
            live = (targetMs / 1000) + " s target";
        } else {
            live = "n/a";
        }
        // The meter's estimate is used only when no selected track reports a bitrate.
        if (bitrate <= 0) {
            long mb = -1L;
            WeakHashMap meters = PlaybackUtils.bandwidthMeters;
            synchronized (meters) {
                DefaultBandwidthMeter ds = (DefaultBandwidthMeter) meters.get(p);
                if (ds != null) mb = ds.getBitrateEstimate();
            }
            // The estimate is capped at Integer.MAX_VALUE before the cast. Example: 5,000,000 is
            // shown as "5000 kbps".
            if (mb > 0 && mb != -1L) bitrate = (int) Math.min(Integer.MAX_VALUE, mb);
        }
        ov.setText("Type " + session.streamType
                + "  ·  Buffer " + (buf / 1000) + " s"
                + "  ·  Live offset " + live
                + "\nRebuffers " + rebuffers
                + "  ·  Reconnects " + session.reconnects
                + "  ·  Bitrate " + (bitrate > 0
                ? (bitrate / 1000) + " kbps" : "estimating"));
        return;
    }

}
