package app.ui2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import app.media.PendingCallback;
import tv.nova.player.MainActivity;
import z.ExoPlayerImpl;

/**
 * Owns the ExoPlayer instance and the live reconnect handling.
 */
public final class LivePlaybackManager {

  private static final String TAG = "NovaLivePlayback";
  /**
   * Attempts per reconnect run; a run also ends once RECONNECT_RESET_MS has passed, whichever
   * comes first.
   */
  private static final int MAX_RETRY = 5;
  private static final long RETRY_BASE_MS = 1500L;
  private static final long RETRY_MAX_MS = 24_000L;
  /**
   * Window measured from the first scheduled attempt of a run; also the delay after which
   * retryTimeout fires.
   */
  private static final long RECONNECT_RESET_MS = 60_000L;

  public final Context context;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public ExoPlayerImpl player;

  public String currentUrl = "";
  public String streamTypeName = "Unknown";
  public int channelIndex = -1;
  public boolean fallbackUsed;
  public boolean started;
  public boolean stopped;

  public int retryAttempts;
  public int totalRetries;
  /**
   * Zero means no reconnect run is in progress.
   */
  public long retryStartTime;
  /**
   * One-shot override for the next delay: a positive value replaces the backoff once and is then
   * cleared.
   */
  public long retryDelay;
  public DeferredFocusTask retryTask;
  public PendingCallback retryTimeout;
  public A.g_2 playbackWatchdog;

  /** Creates a manager that stores the application context. */
  public LivePlaybackManager(MainActivity host) {
    context = host.getApplicationContext();
  }

  /** Cancels retry and watchdog work. */
  public void cancelRetry() {
    // Also ends the reconnect run, so the next failure starts again at 1500 ms; totalRetries is
    // kept.
    cancelWatchdog();
    if (retryTask != null) handler.removeCallbacks(retryTask);
    retryTask = null;
    if (retryTimeout != null) handler.removeCallbacks(retryTimeout);
    retryTimeout = null;
    retryAttempts = 0;
    retryStartTime = 0L;
  }

  /** Cancels the pending playback-picture watchdog without resetting the reconnect timeline. */
  public void cancelWatchdog() {
    if (playbackWatchdog != null) {
      handler.removeCallbacks(playbackWatchdog);
      playbackWatchdog = null;
    }
  }

  /** Releases and detaches the current ExoPlayer instance. */
  public void release() {
    // Cancel first so no pending reconnect or watchdog runs against the player being torn down.
    cancelRetry();
    if (player != null) {
      StringBuilder builder =
          new StringBuilder("Release ")
              .append(Integer.toHexString(System.identityHashCode(player)))
              .append(" [AndroidXMedia3/1.5.1] [")
              .append(v.w_2.e)
              .append("] [");
      HashSet modules = s.x_2.a;
      String moduleNames;
      synchronized (s.x_2.class) {
        moduleNames = s.x_2.b;
      }
      v.k_2.r("ExoPlayerImpl", builder.append(moduleNames).append("]").toString());
      player.Z();
      player.G.d();
      z.d_2 audioFocus = player.H;
      audioFocus.c = null;
      audioFocus.a();
      audioFocus.b(0);
      if (!player.r.B()) {
        player.s_3.e(10, new P.k_2(11));
      }
      player.s_3.d();
      player.p.a.removeCallbacksAndMessages(null);
      // Detach the player's collector from the shared listener list.
      P.d_2 dispatcher = player.z_3;
      A.k_2 collector = player.x;
      CopyOnWriteArrayList entries = (CopyOnWriteArrayList) ((P.h_2) dispatcher).b.i;
      // A CopyOnWriteArrayList iterator walks a snapshot, so removing entries inside this loop
      // does not throw.
      for (P.c_2 entry : (CopyOnWriteArrayList<P.c_2>) entries) {
        if (entry.b == collector) {
          entry.c = true;
          entries.remove(entry);
        }
      }
      z.V_2 info = player.m0;
      if (info.p) {
        player.m0 = info.a();
      }
      z.V_2 idleInfo = player.m0.g(1);
      player.m0 = idleInfo;
      z.V_2 loadingInfo = idleInfo.b(idleInfo.b);
      player.m0 = loadingInfo;
      loadingInfo.q = loadingInfo.s_3;
      player.m0.r = 0L;
      A.k_2 releasedCollector = player.x;
      v.s_2 collectorHandler = releasedCollector.h;
      v.k_2.j(collectorHandler);
      collectorHandler.c(new A.g_2(releasedCollector, 0));
      player.o.a();
      player.N();
      Surface surface = player.W;
      // Release the player's surface and drop the reference so a later pass does not find it
      // again.
      if (surface != null) {
        surface.release();
        player.W = null;
      }
      player.g0 = u.c_2.b;
      // From here on, callbacks carrying the old engine fail the engine != player checks below.
      player = null;
    }
    channelIndex = -1;
    started = false;
  }

  /**
   * Schedules a live reconnect with exponential backoff, giving up after five attempts or one
   * minute.
   */
  public void scheduleReconnect(
      MovieItem item,
      ExoPlayerImpl engine,
      boolean fullscreenReady,
      String reason,
      boolean adaptive,
      Runnable exhausted,
      Runnable scheduled) {
    // Ignore triggers from a replaced player or without an item.
    if (engine != player || item == null) {
      return;
    }
    // Only one reconnect may be pending; later triggers are dropped while retryTask is set.
    if (retryTask != null) {
      Log.d(TAG, "Reconnect already pending; ignoring duplicate trigger reason=" + reason);
      return;
    }
    cancelWatchdog();
    String safeReason = reason == null || reason.isEmpty() ? "unknown" : reason;
    long now = SystemClock.elapsedRealtime();
    // First attempt of a run: start the clock and arm a timeout for the end of the window.
    if (retryStartTime == 0L) {
      retryStartTime = now;
      retryTimeout = new PendingCallback(this, engine, 10);
      handler.postDelayed(retryTimeout, RECONNECT_RESET_MS);
    }
    // Give up after MAX_RETRY attempts or once the run is a minute old; state is reset so a later
    // failure starts a new run.
    if (retryAttempts >= MAX_RETRY || now - retryStartTime >= RECONNECT_RESET_MS) {
      Log.w(
          TAG,
          "Live reconnect exhausted: reason="
              + safeReason
              + " attempts="
              + retryAttempts);
      retryAttempts = 0;
      retryStartTime = 0L;
      if (retryTimeout != null) handler.removeCallbacks(retryTimeout);
      retryTimeout = null;
      exhausted.run();
      Toast.makeText(
              context,
              "Live stream connection failed after several retries. Check the source and network.",
              Toast.LENGTH_LONG)
          .show();
      return;
    }

    int attempt = retryAttempts;
    retryAttempts++;
    totalRetries++;
    long delay = retryDelay;
    if (delay <= 0L) {
      // The exponent is clamped to 0..6, so the shift cannot overflow. Attempts 0..4 wait 1500,
      // 3000, 6000, 12000 and 24000 ms; anything larger hits the 24 s cap.
      int exponent = Math.max(0, Math.min(MAX_RETRY + 1, attempt));
      delay = Math.min(RETRY_BASE_MS << exponent, RETRY_MAX_MS);
    }
    retryDelay = 0L;
    Log.i(
        TAG,
        "Scheduling live reconnect: reason="
            + safeReason
            + " attempt="
            + retryAttempts
            + "/"
            + MAX_RETRY
            + " delayMs="
            + delay
            + " streamType="
            + streamTypeName);
    // scheduled runs before the task is posted.
    scheduled.run();
    retryTask =
        new DeferredFocusTask(this, engine, adaptive, item, fullscreenReady);
    handler.postDelayed(retryTask, delay);
  }

  /** Retries the channel with its TS URL once when the HLS URL failed before playback was ready. */
  public boolean fallbackToTs(
      MovieItem item,
      ExoPlayerImpl engine,
      boolean retry,
      PlayerPollTask watchdog,
      BiConsumer requested,
      Runnable release) {
    // The fallback is used at most once, only for the current player, and only while currentUrl is
    // still the item's originalUrl.
    if (engine != player
        || item == null
        || fallbackUsed
        || item.url == null
        || item.originalUrl == null
        || !currentUrl.equals(item.originalUrl)) {
      return false;
    }
    fallbackUsed = true;
    // Stop the watchdog so it does not fire against the replaced source.
    if (watchdog != null) handler.removeCallbacks(watchdog);
    currentUrl = item.url;
    streamTypeName = PlaybackUtils.detectFormat(currentUrl);
    Log.w(TAG, "HLS failed before ready; retrying this channel as TS");
    // A negative channelIndex is passed as 1.
    engine.P(
        PlaybackUtils.buildSource(
            context, currentUrl, channelIndex < 0 ? 1 : channelIndex, item, retry));
    engine.L();
    engine.j();
    // requested receives the item and the new URL; release runs last.
    requested.accept(item, currentUrl);
    release.run();
    return true;
  }
}
