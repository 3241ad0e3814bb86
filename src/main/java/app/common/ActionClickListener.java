/*
 * Sends a favourites click to whichever owner built the button, chosen by kind. On the library
 * screens the playing item is read from the page controller's primary state. On the live screen it
 * is read from the controller's own state and handed to the sports controller. Nothing happens
 * when no item is playing.
 */
package app.common;

import android.view.View;

import app.ui.PageController;
import app.ui2.ChannelListController;
import app.ui2.ChannelListState;
import app.ui2.MovieItem;

/**
 * The favourites button under the player. Kind 6 sits on the library screens, owned by the
 * PageController; kind 7 sits on the live channel screen, owned by the ChannelListController. Both
 * add or remove the item now playing; toggleFavorite relabels the button.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Either a PageController or a ChannelListController. onClick casts it according to kind, so a
     * mismatched pair throws ClassCastException.
     */
    public final Object owner;
    public final int kind;

    public ActionClickListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 6: {
                PageController page = (PageController) owner;
                MovieItem item = ((ChannelListState) page.primary).currentPlaylist;
                // The button is disabled while nothing plays, but a click can race a stop.
                if (item != null) {
                    page.toggleFavorite(item);
                }
                return;
            }
            // Every kind other than 6 is treated as the live screen, including any unexpected
            // value.
            default: {
                ChannelListController controller = (ChannelListController) owner;
                MovieItem item = controller.state.currentPlaylist;
                if (item == null) {
                    return;
                }
                controller.activity.sportsController.toggleFavorite(item);
                // The star after the channel name comes from the favourites, so the rows are
                // redrawn rather than waiting for the minute refresh.
                controller.refreshList();
                return;
            }
        }
    }
}
