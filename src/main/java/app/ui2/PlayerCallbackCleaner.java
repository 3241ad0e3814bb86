/*
 * Runnable that cancels the controller's pending VLC timeout task by removing it from that
 * controller's handler, reaching the controller through its PlayerListener.
 */
package app.ui2;

public final class PlayerCallbackCleaner implements Runnable {
    public final int action;
    public final PlayerListener owner;

    public PlayerCallbackCleaner(PlayerListener owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        LivePlaybackController controller;
        int action = this.action;
        // Each action value, including the default, runs the same removal, so the action passed to
        // the constructor does not change the outcome.
        switch (action) {
            case 0:
                controller = owner.controller;
                controller.handler.removeCallbacks(controller.vlcTimeoutTask);
                return;
            case 1:
                controller = owner.controller;
                controller.handler.removeCallbacks(controller.vlcTimeoutTask);
                return;
            case 2:
                controller = owner.controller;
                controller.handler.removeCallbacks(controller.vlcTimeoutTask);
                return;
            default:
                controller = owner.controller;
                controller.handler.removeCallbacks(controller.vlcTimeoutTask);
                return;
        }
    }
}
