/*
 * Runs main-thread work that was deferred through a handler post, choosing it by kind. Kinds 8 and
 * 9 wait for a view to be attached. Kind 11 is the stability check that ends a live reconnect
 * cycle.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.ui2.LivePlaybackManager;
import app.ui2.SourceSetupScreen;

/**
 * Deferred work chosen by kind, run on the main thread. The owner is what that kind works on.
 */
public final class DeferredAction implements Runnable {
    public final Object owner;
    public final int kind;

    public DeferredAction(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any other kind falls through the switch and does nothing.
        switch (kind) {
            case 8:
                // Posted so that the setup screen is attached and its fields filled first.
                ((SourceSetupScreen) owner).connect();
                return;
            case 9:
                // Posted because a view can take focus only once it is attached.
                ((View) owner).requestFocus();
                return;
            case 11: {
                // Posted 15 s after a reconnected stream became ready. Any rebuffer, error or end
                // in between removes this task, so a player still ready here has recovered, and
                // the reconnect run ends: the next failure starts again at 1.5 s.
                LivePlaybackManager session = (LivePlaybackManager) owner;
                // The watchdog reference is cleared whatever the outcome, because this posted run
                // is finished and nothing is left to cancel.
                session.playbackWatchdog = null;
                ExoPlayer player = session.player;
                // If the player is gone or not ready, the retry counters are left as they are, so
                // the backoff continues from where it was.
                if (player == null || player.getPlaybackState() != Player.STATE_READY) return;
                Log.i("NovaLivePlayback", "Live stream stable after reconnect; attempts="
                        + session.retryAttempts);
                session.retryAttempts = 0;
                session.retryStartTime = 0L;
                return;
            }
        }
    }
}
