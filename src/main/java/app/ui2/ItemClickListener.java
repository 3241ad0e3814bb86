package app.ui2;

import android.view.View;
import android.widget.TextView;

/**
 * StreamItem-aware click listener for MovieBrowserView. The {@code type}
 * selects the action performed for the captured {@code item}.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final int type;
    public final MovieBrowserView controller;
    public final MovieItem item;

    public ItemClickListener(MovieBrowserView controller, MovieItem item, int type) {
        this.type = type;
        this.controller = controller;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        // Types 0 and 3 pass the item to the item handler, and 1 and 2 record it as focused and
        // open its detail. Any other value toggles it as a favourite.
        switch (type) {
            case 0: controller.repository.showPlayerView(item); break;
            case 1: {
                controller.focusedItem = item;
                controller.showDetail(item);
                break;
            }
            case 2: {
                controller.focusedItem = item;
                controller.showDetail(item);
                break;
            }
            case 3: controller.repository.showPlayerView(item); break;
            default: {
                controller.activity.sportsController.toggleFavorite(item);
                // toggleFavorite labels the button for the playing title; this one names the
                // movie of the detail page, which need not be playing.
                ((TextView) v).setText(controller.state.seenIds.contains(item.id) ? "\u2605  IN FAVORITES" : "\u2606  ADD TO FAVORITES");
                break;
            }
        }
    }
}
