/*
 * Adapts LivePlaybackController.selectVisibleChannel to a BiConsumer so it can be passed as a
 * callback. Every kind makes the same call, casting the first argument to MovieItem and the second
 * to String, so other argument types fail with a ClassCastException.
 */
package app.ui2;

import java.util.function.BiConsumer;

public final class PlaybackEventForwarder implements BiConsumer {
  public final int kind;
  public final LivePlaybackController controller;

  public PlaybackEventForwarder(LivePlaybackController controller, int kind) {
    this.kind = kind;
    this.controller = controller;
  }

  @Override
  public void accept(Object first, Object second) {
    switch (kind) {
      case 0:
        LivePlaybackController.selectVisibleChannel(controller, (MovieItem) first, (String) second);
        return;
      case 1:
        LivePlaybackController.selectVisibleChannel(controller, (MovieItem) first, (String) second);
        return;
      default:
        LivePlaybackController.selectVisibleChannel(controller, (MovieItem) first, (String) second);
        return;
    }
  }
}
