/*
 * Runnable whose constructor action picks one of four playback jobs for a LivePlaybackController.
 * Action 0 is a one-shot check for falling back from HLS to TS. Action 1 refreshes the debug
 * overlay and reposts itself every second while the overlay is visible. Action 2 saves the resume
 * position and reposts itself every 20 seconds. Any other value shows a slow-start warning toast.
 * The repeating jobs reschedule this same instance on the controller's handler.
 */
package app.ui2;

import android.view.View;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerPollTask implements Runnable {
    public final int action;
    public final LivePlaybackController player;

    public PlayerPollTask(LivePlaybackController player, int action) {
        this.action = action;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                {
                    LivePlaybackController pc = player;
                    MovieItem item = pc.screen.currentPlaylist;
                    LivePlaybackManager mgr = pc.session;
                    // The fallback runs only while the session has not reached the ready state and
                    // both a selected item and a player exist.
                    if (!mgr.reachedReady && item != null && mgr.player != null) {
                        String currentUrl = mgr.currentUrl;
                        String url = item.hlsUrl;
                        // If the session has since moved to a URL other than this item's HLS link,
                        // the check is stale and does nothing.
                        if (!currentUrl.equals(url)) {
                            return;
                        }
                        boolean shouldForward = pc.screen.isRefreshing;
                        PlaybackEventForwarder fallbackStarted = new PlaybackEventForwarder(pc, 0);
                        PlaybackWatchdog watchdogActivity = new PlaybackWatchdog(pc, 2);
                        // This task itself is passed to fallbackToTs together with the two event
                        // callbacks created just above.
                        mgr.fallbackToTs(item, mgr.player, shouldForward, this, fallbackStarted, watchdogActivity);
                    }
                    return;
                }
            case 1:
                {
                    LivePlaybackController pc = this.player;
                    pc.updateDebugOverlay();
                    View overlay = pc.debugOverlay;
                    if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                        pc.handler.postDelayed(this, 1000L);
                    }
                    return;
                }
            case 2:
                {
                    LivePlaybackController pc = this.player;
                    pc.saveResumePosition();
                    pc.handler.postDelayed(this, 20000L);
                    return;
                }
            default:
                {
                    LivePlaybackController pc = this.player;
                    ExoPlayer ep = pc.session.player;
                    // The slow-start toast appears only when a player exists and is not yet ready.
                    if (ep != null && ep.getPlaybackState() != Player.STATE_READY) {
                        Toast.makeText(pc.activity, "Video is taking too long to start. Check your connection or press Back and try another title.", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
        }
    }
}
