/*
 * Runnable posted for later that does one of two jobs, chosen by mode: moving focus inside a
 * MovieBrowserView (mode 0) or retrying playback on a LivePlaybackManager's ExoPlayer (mode 1).
 * Each constructor fixes the mode and stores its arguments in the untyped owner, first, second and
 * flag fields, and run casts them back to the types that mode's constructor took. The task runs
 * after its state was captured, so each branch re-checks the owner before acting.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.media3.exoplayer.ExoPlayer;

public final class DeferredFocusTask implements Runnable {
    public final Object owner;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final Object first;
    public final Object second;
    public final int mode;

    public DeferredFocusTask(MovieBrowserView owner, boolean firstFlag, boolean secondFlag, TextView first, RecyclerView second) {
        this.mode = 0;
        this.owner = owner;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                TextView textView;
                View logo;
                MovieBrowserView movieBrowserView = (MovieBrowserView)this.owner;
                ChannelListState channelListState = movieBrowserView.state;
                // Acts only while viewMode is 3, tabIndex is 2 and no focusedItem is set; in any
                // other state the task does nothing, so a late run cannot take focus away from an
                // item that already holds it.
                if (channelListState.viewMode != 3 || channelListState.tabIndex != 2 || movieBrowserView.focusedItem != null) break;
                if (this.firstFlag) {
                    View view = movieBrowserView.state.searchField;
                    if (view != null) {
                        view.requestFocus();
                        return;
                    }
                }
                // Focus goes to the first of these that applies: the saved focusView (firstFlag),
                // the TextView (secondFlag), bannerPlayButton, the first child, then the TextView.
                if (!this.secondFlag || (textView = (TextView)this.first) == null) {
                    logo = movieBrowserView.bannerPlayButton;
                    if (logo != null) {
                        logo.requestFocus();
                        return;
                    }
                    RecyclerView recyclerView = (RecyclerView)this.second;
                    // A list with no attached children cannot take focus, so control falls through
                    // to the TextView as a last resort.
                    if (recyclerView.getChildCount() > 0) {
                        recyclerView.getChildAt(0).requestFocus();
                        return;
                    }
                    logo = (TextView)this.first;
                    if (logo != null) {
                        logo.requestFocus();
                    }
                    break;
                }
                textView.requestFocus();
                break;
            }
            case 1: {
                LivePlaybackManager livePlaybackManager = (LivePlaybackManager)this.owner;
                // Cleared first so the manager no longer sees this retry as pending, even when the
                // check below abandons it.
                livePlaybackManager.retryTask = null;
                ExoPlayer player = (ExoPlayer)this.first;
                // A player swapped since the task was posted no longer matches, and the stale
                // retry is dropped.
                if (player != livePlaybackManager.player) break;
                boolean bl = this.firstFlag;
                int n = 1;
                // Early unforced retries reuse the existing source unless the timeline is empty.
                if (bl || livePlaybackManager.retryAttempts > 1 || player.getCurrentTimeline().isEmpty()) {
                    // For example, with firstFlag false, retryAttempts 1 and a non-empty timeline,
                    // the old source is kept and only prepare and play run; at retryAttempts 2 the
                    // source is rebuilt from currentUrl.
                    String url = livePlaybackManager.currentUrl;
                    int smoothnessProfile = livePlaybackManager.smoothnessProfile;
                    // A negative smoothness profile falls back to 1.
                    if (smoothnessProfile >= 0) {
                        n = smoothnessProfile;
                    }
                    MovieItem streamItem = (MovieItem)this.second;
                    boolean bl2 = this.secondFlag;
                    player.setMediaSource(PlaybackUtils.buildSource(livePlaybackManager.context, url, n, streamItem, bl2));
                }
                // Runs in both paths, preparing either the kept source or the newly set one.
                player.prepare();
                player.play();
            }
        }
    }

    /**
     * Builds a mode 1 retry; bl becomes firstFlag, which forces a fresh source, and bl2 is passed
     * on to PlaybackUtils.buildSource.
     */
    public DeferredFocusTask(LivePlaybackManager livePlaybackManager, ExoPlayer player, boolean bl, MovieItem streamItem, boolean bl2) {
        this.mode = 1;
        this.owner = livePlaybackManager;
        this.first = player;
        this.firstFlag = bl;
        this.second = streamItem;
        this.secondFlag = bl2;
    }
}
