/*
 * Posted to the UI thread when a category request finishes, it checks that the result still
 * matches what the user is looking at, updates the shared ChannelListState, and asks the activity
 * to redraw. Kinds 3 and 4 report failures, and any other kind is treated as the arrival of the
 * movie category map. Every path first compares the server the request was made for with the
 * service now in use.
 */
package app.movies;

import android.widget.Toast;

import java.util.LinkedHashMap;

import app.ui2.ChannelListController;
import app.ui2.ChannelListState;
import app.ui2.MovieBrowserView;

/**
 * Hands the end of a category load to the UI thread, chosen by kind:
 *   3 the channels of a live category could not be loaded (owner a ChannelListController, value
 *     the category name);
 *   4 the movies of a movie category could not be loaded (owner a MovieBrowserView, value the
 *     category name);
 *   5 the movie categories of a service, name to category id, arrived (owner a MovieBrowserView,
 *     value the map).
 * A result for a service that is no longer in use is dropped, and so is a failure for a category
 * the user has already left.
 */
public final class CategoriesLoaded implements Runnable {
    public final Object owner;
    public final String server;
    public final Object value;
    public final int kind;

    public CategoriesLoaded(Object owner, String server, Object value, int kind) {
        this.owner = owner;
        this.server = server;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                ChannelListController controller = (ChannelListController) owner;
                ChannelListState state = controller.state;
                // String.valueOf turns a null value into "null", so a null category name never
                // matches and the failure is dropped quietly.
                if (!isCurrent(state) || !String.valueOf(value).equals(state.searchText)) return;
                // The category stops showing "LOADING CHANNELS"; selecting it again retries.
                state.hasFilter = false;
                Toast.makeText(controller.activity, "Could not load " + value + ". Select it again to retry.",
                        Toast.LENGTH_LONG).show();
                controller.activity.reloadContent();
                return;
            }
            case 4: {
                MovieBrowserView browser = (MovieBrowserView) owner;
                ChannelListState state = browser.state;
                // The failure is shown only while the failed category is still the one on screen.
                // Otherwise a late error would overwrite the category the user moved to.
                if (!isCurrent(state) || !String.valueOf(value).equals(state.displayName)) return;
                state.isFavoriteView = false;
                // The non-empty categoryName carries the error text that the browser shows in
                // place of the movie list.
                state.categoryName = "Could not load " + value + ". Check your connection and select it again.";
                browser.activity.reloadContent();
                return;
            }
            default: {
                MovieBrowserView browser = (MovieBrowserView) owner;
                ChannelListState state = browser.state;
                if (!isCurrent(state)) return;
                @SuppressWarnings("unchecked")
                LinkedHashMap<String, String> categories = (LinkedHashMap<String, String>) value;
                // Clearing first keeps categories of an earlier load from mixing in. Copying from
                // the LinkedHashMap keeps the server's order.
                state.channelCache.clear();
                state.channelCache.putAll(categories);
                state.isFavoriteView = false;
                state.isSearchOpen = true;
                // An empty categoryName means there is no message to show. Only an empty map puts
                // the notice in its place.
                state.categoryName = categories.isEmpty() ? "This service has no movie categories." : "";
                browser.activity.reloadContent();
            }
        }
    }

    private boolean isCurrent(ChannelListState state) {
        // A null server matches only when no service is in use, so a result for one service never
        // lands on another.
        return server == null ? state.currentServiceKey == null : server.equals(state.currentServiceKey);
    }
}
