/*
 * Runnable posted for delayed player-screen work on a LivePlaybackController, with action choosing
 * the work: 0 reports a failed auto-start, 1 hides the player's controls, and every other value
 * calls ensureFullscreenVisible.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;

public final class PlaybackWatchdog implements Runnable {
  public final int action;
  public final LivePlaybackController target;

  public PlaybackWatchdog(LivePlaybackController target, int action) {
    this.action = action;
    this.target = target;
  }

  @Override
  public void run() {
    switch (action) {
      case 0:
        target.onAutoStartFailed("no picture after 15 seconds");
        return;
      case 1:
        {
          ChannelListState state = target.screen;
          View view = state.playerView;
          if (view != null) {
            // Focus is taken only in fullscreen or when the player view already holds focus;
            // FOCUS_BEFORE_DESCENDANTS lets the view itself take focus ahead of its children.
            if (target.fullscreen || view.hasFocus()) {
              state.playerView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
              state.playerView.requestFocus();
            }
            View controls = state.playerView.findViewById(2131296314);
            PlayerView controller = state.playerView;
            if (controller != null) {
              controller.hideController();
            }
            if (controls != null) {
              controls.setVisibility(View.GONE);
            }
            // The controller is turned off only in fullscreen, so in the windowed layout it is
            // hidden but stays enabled.
            if (target.fullscreen) {
              state.playerView.setUseController(false);
            }
          }
          return;
        }
      case 2:
        target.ensureFullscreenVisible();
        return;
      case 3:
        target.ensureFullscreenVisible();
        return;
      case 4:
        target.ensureFullscreenVisible();
        return;
      case 5:
        target.ensureFullscreenVisible();
        return;
      case 6:
        target.ensureFullscreenVisible();
        return;
      case 7:
        target.ensureFullscreenVisible();
        return;
      default:
        target.ensureFullscreenVisible();
        return;
    }
  }
}
