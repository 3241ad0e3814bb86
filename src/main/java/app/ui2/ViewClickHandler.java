/*
 * Click listener whose kind picks both the owner type and the action. The actions are: playing a
 * channel stream, selecting a live or movie category, seeking the player, switching top-level
 * sections from a menu label, or toggling password visibility in an EditText. owner and value are
 * cast per kind, so each handler needs the pair its kind expects, or the click throws
 * ClassCastException.
 */
package app.ui2;

import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;

import androidx.media3.exoplayer.ExoPlayer;
import app.ui.PageController;

import tv.nova.player.MainActivity;

public final class ViewClickHandler implements View.OnClickListener {
  public final int kind;
  public final Object owner;
  public final Object value;

  public ViewClickHandler(Object owner, Object value, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.value = value;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0: {
        ChoiceAdapter choiceAdapter = (ChoiceAdapter) owner;
        PageController pageController = (PageController) choiceAdapter.owner;
        LivePlaybackController playbackController = (LivePlaybackController) pageController.holder;
        MovieItem streamItem = (MovieItem) value;
        playbackController.play(streamItem);
        break;
      }
      case 1: {
        ChoiceAdapter categoryAdapter = (ChoiceAdapter) owner;
        ChannelListController channelController = (ChannelListController) categoryAdapter.owner;
        String categoryName = (String) value;
        channelController.selectCategory(categoryName);
        break;
      }
      case 2: {
        ProgramListAdapter adapter = (ProgramListAdapter) owner;
        ChannelListController controller = adapter.host;
        MovieItem streamItem = (MovieItem) value;
        // The clicked item is not played directly: the activity's channelController first resolves
        // it to the stream that is played.
        controller.playbackController.play(controller.activity.channelController.resolveStream(streamItem));
        break;
      }
      case 3: {
        MovieBrowserView movieBrowserView = (MovieBrowserView) owner;
        ChannelListState state = movieBrowserView.state;
        String categoryName = state.displayName;
        String selected = (String) value;
        // pendingFlag is set only when the category changes, so clicking the current category
        // again leaves it as it was.
        if (!selected.equals(categoryName)) {
          movieBrowserView.pendingFlag = true;
        }
        movieBrowserView.selectCategory(selected);
        break;
      }
      case 4: {
        ExoPlayer exoPlayerEngine = (ExoPlayer) value;
        LivePlaybackController playbackController2 = (LivePlaybackController) owner;
        // After seekBy, showController brings the player controls up so the seek can be seen.
        playbackController2.seekBy(exoPlayerEngine, true);
        playbackController2.screen.playerView.showController();
        break;
      }
      case 5: {
        MainActivity activity2 = (MainActivity) owner;
        MovieBrowserView movieBrowserView2 = activity2.searchController;
        // Every menu click first clears the search controller's focused item and search mode, so
        // only the Search label turns search back on.
        movieBrowserView2.focusedItem = null;
        movieBrowserView2.searchEnabled = false;
        String sectionName = (String) value;
        ChannelListState state2 = activity2.state;
        switch (sectionName) {
          case "Search": {
            // showSection(2) is skipped when tab 2 and view mode 3 are already showing.
            if (state2.tabIndex != 2 || state2.viewMode != 3) {
              activity2.showSection(2);
            }
            MovieBrowserView movieBrowserView3 = activity2.searchController;
            movieBrowserView3.searchEnabled = true;
            movieBrowserView3.pendingRefresh = true;
            movieBrowserView3.showScreen();
            break;
          }
          case "Series":
            activity2.showSection(6);
            break;
          case "Home":
            activity2.showHome();
            break;
          case "Favorites":
            activity2.showSection(3);
            break;
          case "Settings":
            activity2.contentLoader.refresh();
            activity2.navigator.show(activity2.menuController);
            break;
          case "Live TV":
            activity2.showSection(1);
            break;
          default:
            // Already on the movie screen: clear the pending search instead of switching sections.
            if (state2.tabIndex == 2 && state2.viewMode == 3) {
              movieBrowserView2.searchEnabled = false;
              movieBrowserView2.state.pendingSearch = "";
              movieBrowserView2.showScreen();
              break;
            }
            activity2.showSection(2);
            break;
        }
        return;
      }
      default: {
        EyeToggleView eyeToggleView = (EyeToggleView) owner;
        boolean crossed = eyeToggleView.crossed;
        boolean visible = !crossed;
        EditText editText = (EditText) value;
        // The cursor position is saved before the input type changes and restored afterwards,
        // clamped to the text length.
        int selectionEnd = editText.getSelectionEnd();
        int inputType = 1;
        // Android input types: 1 is TYPE_CLASS_TEXT, 128 is the hidden password variation and 144
        // the visible one. When crossed is true the text becomes hidden, crossed turns false and
        // the description reads "Show password"; otherwise the reverse happens.
        int passwordFlags = crossed ? 128 : 144;
        editText.setInputType(inputType | passwordFlags);
        // A password input type can change the typeface, so sans-serif with style 0 (normal) is
        // set again afterwards.
        editText.setTypeface(Typeface.create("sans-serif", 0));
        if (selectionEnd >= 0) {
          int length = editText.length();
          int cursorPosition = Math.min(selectionEnd, length);
          editText.setSelection(cursorPosition);
        }
        eyeToggleView.crossed = visible;
        eyeToggleView.invalidate();
        String description = crossed ? "Show password" : "Hide password";
        eyeToggleView.setContentDescription(description);
        return;
      }
    }
  }
}
