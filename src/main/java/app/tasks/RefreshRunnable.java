/*
 * Keeps the live channel list refreshed once a minute by posting itself back onto the controller's
 * handler after each run.
 */
package app.tasks;

import app.ui2.ChannelListController;
import app.ui2.ChannelListState;

/**
 * The minute refresh of the live channel screen (kind 6, the only kind). The screen build posts it
 * 60 s ahead; each run refreshes the rows and posts itself again for as long as the live screen is
 * up, so the progress bars and the sports ranking follow the clock.
 */
public final class RefreshRunnable implements Runnable {
    public final ChannelListController controller;
    public final int kind;

    public RefreshRunnable(ChannelListController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ChannelListController controller = this.controller;
        // The refresh happens before the screen check, so a run that fires just after leaving
        // still refreshes once and then stops the chain.
        controller.refreshList();
        // Off the live screen the chain stops here; the next build of that screen starts it again.
        // cancelRefresh removes a pending run when another screen replaces it.
        ChannelListState state = controller.state;
        if (state.viewMode == 3 && state.tabIndex == 1) {
            // The same instance is reposted, so each chain has at most one pending run and it can
            // be removed as a single callback.
            controller.handler.postDelayed(this, 60000L);
        }
    }
}
