/*
 * Holds the single ExoPlayer and drives live reconnects on a main-thread handler.
 * scheduleReconnect posts one delayed reconnect task at a time, using exponential backoff within a
 * one-minute timeline; cancelRetry, cancelWatchdog and release remove posted work and reset
 * counters. fallbackToTs switches a not-yet-ready HLS stream to the channel's TS URL, at most once
 * while fallbackUsed stays set. Calls that pass an engine other than the current player are
 * ignored, so callbacks from a released player do nothing.
 */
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

import app.ui.DeferredAction;
import app.media.PendingCallback;
import tv.nova.player.MainActivity;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Owns the ExoPlayer instance and the live reconnect handling.
 */
public final class LivePlaybackManager {

  private static final String TAG = "NovaLivePlayback";
  private static final int MAX_RETRY = 5;
  private static final long RETRY_BASE_MS = 1500L;
  private static final long RETRY_MAX_MS = 24_000L;
  private static final long RECONNECT_RESET_MS = 60_000L;

  public final Context context;
  /**
   * All retry, timeout and watchdog callbacks are posted here, so they run on the main thread and
   * can be removed with removeCallbacks.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public ExoPlayer player;

  public String currentUrl = "";
  public String streamType = "Unknown";
  public int smoothnessProfile = -1;
  public boolean fallbackUsed;
  public boolean live;
  public boolean reachedReady;

  public int retryAttempts;
  public int reconnects;
  public long retryStartTime;
  /**
   * A positive value replaces the computed backoff for the next scheduled reconnect only, because
   * scheduleReconnect sets it back to 0 after reading it.
   */
  public long retryDelay;
  public DeferredFocusTask retryTask;
  public PendingCallback retryTimeout;
  public DeferredAction playbackWatchdog;

  /** Creates a manager that stores the application context. */
  public LivePlaybackManager(MainActivity host) {
    context = host.getApplicationContext();
  }

  /** Cancels retry and watchdog work. */
  public void cancelRetry() {
    cancelWatchdog();
    if (retryTask != null) handler.removeCallbacks(retryTask);
    retryTask = null;
    if (retryTimeout != null) handler.removeCallbacks(retryTimeout);
    retryTimeout = null;
    // Resetting the attempts and the start time means the next scheduleReconnect starts a fresh
    // timeline.
    retryAttempts = 0;
    retryStartTime = 0L;
  }

  public void cancelPending() { cancelRetry(); }

  /** Cancels the pending playback-picture watchdog without resetting the reconnect timeline. */
  public void cancelWatchdog() {
    if (playbackWatchdog != null) {
      handler.removeCallbacks(playbackWatchdog);
      playbackWatchdog = null;
    }
  }

  public void cancelStallCheck() { cancelWatchdog(); }

  /** Releases and detaches the current ExoPlayer instance. */
  public void release() {
    cancelRetry();
    if (player != null) {
      player.release();
      player = null;
    }
    smoothnessProfile = -1;
    live = false;
  }

  public void releasePlayer() { release(); }

  /**
   * Schedules a live reconnect with exponential backoff, giving up after five attempts or one
   * minute.
   */
  public void scheduleReconnect(
      MovieItem item,
      ExoPlayer engine,
      boolean allowCrossProtocolRedirects,
      String reason,
      boolean forceNewSource,
      Runnable exhausted,
      Runnable scheduled) {
    // Ignores triggers from a stale engine, so a player that was replaced or released after the
    // trigger cannot schedule work.
    if (engine != player || item == null) {
      return;
    }
    // While a retry task is set, only the first trigger counts; cancelRetry clears it.
    if (retryTask != null) {
      Log.d(TAG, "Reconnect already pending; ignoring duplicate trigger reason=" + reason);
      return;
    }
    cancelWatchdog();
    String safeReason = reason == null || reason.isEmpty() ? "unknown" : reason;
    long now = SystemClock.elapsedRealtime();
    // The first trigger of a timeline records its start time and posts a PendingCallback to run
    // after 60 seconds.
    if (retryStartTime == 0L) {
      retryStartTime = now;
      retryTimeout = new PendingCallback(this, engine, 10);
      handler.postDelayed(retryTimeout, RECONNECT_RESET_MS);
    }
    // Gives up once five reconnects have been scheduled or 60 seconds have passed since the
    // timeline began. It then resets the timeline and runs exhausted before showing the toast.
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
    reconnects++;
    long delay = retryDelay;
    if (delay <= 0L) {
      // The exponent is clamped to the range 0 to 6. With a 1500 ms base, attempts 0 to 4 give
      // 1500, 3000, 6000, 12000 and 24000 ms, and the 24000 ms cap bounds any later value.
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
            + streamType);
    scheduled.run();
    retryTask =
        new DeferredFocusTask(this, engine, forceNewSource, item, allowCrossProtocolRedirects);
    handler.postDelayed(retryTask, delay);
  }

  /** Retries the channel with its TS URL once when the HLS URL failed before playback was ready. */
  public boolean fallbackToTs(
      MovieItem item,
      ExoPlayer engine,
      boolean allowCrossProtocolRedirects,
      PlayerPollTask watchdog,
      BiConsumer requested,
      Runnable release) {
    // Falls back only when the engine is the current one, both URLs exist, the player is still on
    // the HLS URL, and no fallback has been used yet.
    if (engine != player
        || item == null
        || fallbackUsed
        || item.tsUrl == null
        || item.hlsUrl == null
        || !currentUrl.equals(item.hlsUrl)) {
      return false;
    }
    fallbackUsed = true;
    // Removes the given watchdog before switching the source so it cannot fire against the TS
    // attempt.
    if (watchdog != null) handler.removeCallbacks(watchdog);
    currentUrl = item.tsUrl;
    streamType = PlaybackUtils.detectFormat(currentUrl);
    Log.w(TAG, "HLS failed before ready; retrying this channel as TS");
    // A negative smoothnessProfile is passed as 1.
    engine.setMediaSource(
        PlaybackUtils.buildSource(
            context, currentUrl, smoothnessProfile < 0 ? 1 : smoothnessProfile, item, allowCrossProtocolRedirects));
    engine.prepare();
    engine.play();
    requested.accept(item, currentUrl);
    release.run();
    return true;
  }
}
