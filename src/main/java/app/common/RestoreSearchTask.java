/*
 * Restores playback of a remembered live category. It hands the category name, a starting attempt
 * of zero and the view it was posted on to the controller, which decides whether the start still
 * applies.
 */
package app.common;

import android.view.View;

import androidx.media3.ui.PlayerView;

import app.ui2.ChannelListController;

/**
 * Starts the first channel of a live category that was restored as the last one watched (kind 2,
 * the only kind). It is posted on the player view once the category's rows are shown, so the view
 * it gets is the PlayerView.
 */
public final class RestoreSearchTask implements Runnable {
    public final ChannelListController controller;
    public final String category;
    /**
     * Typed as View, but run always casts it to PlayerView, so any other view throws
     * ClassCastException.
     */
    public final View playerView;
    public final int kind;

    public RestoreSearchTask(ChannelListController controller, String category, View playerView, int kind) {
        this.controller = controller;
        this.category = category;
        this.playerView = playerView;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Attempt 0 is the first row. tryPlayChannel drops the start when the category, the tab or
        // the player view changed in the meantime, and tries the next rows if this one stalls.
        controller.tryPlayChannel(category, 0, (PlayerView) playerView);
    }
}
