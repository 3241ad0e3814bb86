/*
 * Runs small deferred jobs, each chosen by kind: handing a callback to a live activity, scrolling
 * the live category list to the open category, showing a movie-category load failure, saving the
 * encrypted watch history, and ending a live reconnect window. Callers post it to a handler or an
 * executor. The two untyped fields must match the kind, because each case casts them without
 * checking. A kind with no case does nothing.
 */
package app.media;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import app.ui2.ActivityCallback2;
import app.ui2.ChannelListController;
import app.ui2.ChannelListState;
import app.ui2.LivePlaybackManager;
import app.ui2.MovieBrowserView;
import app.ui2.ProviderHelper;
import app.ui2.WatchHistory;

/**
 * Deferred work chosen by kind. The two objects are whatever that kind works on; each case casts
 * them back to the types its caller passed.
 */
public final class PendingCallback implements Runnable {
    /**
     * Its meaning depends on kind: a WeakReference, a controller, a browser, a history or a
     * playback manager.
     */
    public final Object first;
    public final Object second;
    public final int kind;

    public PendingCallback(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7: {
                // Dropped when the activity is gone or finishing, since the callback works on its
                // views.
                Activity activity = (Activity) ((WeakReference) first).get();
                if (activity != null && !activity.isFinishing()) {
                    ((ActivityCallback2) second).onReady(activity);
                }
                return;
            }
            case 8: {
                // Posted when the live screen is built, so the category list has its size. The
                // open category is scrolled into view without taking focus from where the screen
                // put it.
                ChannelListController controller = (ChannelListController) first;
                ListView list = (ListView) second;
                ListAdapter adapter = list.getAdapter();
                String open = controller.state.searchText;
                // With no adapter or no open category there is nothing to scroll to. The loop
                // compares items with equals, so the adapter must hold the category names
                // themselves.
                if (adapter == null || open == null || open.isEmpty()) return;
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (open.equals(adapter.getItem(i))) {
                        // The row is placed 60dp below the top of the list. The first match wins,
                        // so with duplicate names the earliest one is used.
                        list.setSelectionFromTop(i, ProviderHelper.dpToPx(controller.activity, 60.0f));
                        return;
                    }
                }
                return;
            }
            case 9: {
                // The movie categories could not be loaded. A failure for a service that is no
                // longer in use is dropped. The load counts as finished, so redrawing the screen
                // shows the message instead of starting the same failing request again.
                MovieBrowserView browser = (MovieBrowserView) first;
                ChannelListState state = browser.state;
                String server = (String) second;
                // A null server matches only when no service is current. Otherwise the two keys
                // must be equal.
                if (server == null ? state.currentServiceKey != null : !server.equals(state.currentServiceKey)) return;
                state.isFavoriteView = false;
                state.isSearchOpen = true;
                state.categoryName = "Could not load movie categories. Check your connection and reconnect the service.";
                browser.activity.reloadContent();
                return;
            }
            case 14: {
                // Runs on the history executor, so saves land in the order they were made. When
                // the text cannot be encrypted nothing is written and the last saved history stays.
                WatchHistory history = (WatchHistory) first;
                // A null result is taken as a failure to encrypt. apply() queues the write rather
                // than blocking this executor thread.
                String encrypted = ProviderHelper.encryptValue((String) second);
                if (encrypted != null) {
                    history.prefs.edit().putString("history", encrypted).apply();
                }
                return;
            }
            case 10: {
                // The reconnect window of a live run has passed without the stream becoming ready
                // (ready cancels this task), so the run ends as five failed attempts end it: an
                // attempt still waiting is dropped and the viewer is told. An attempt already
                // loading is left to finish; if it fails, scheduleReconnect finds the window
                // passed and gives up. A timeout armed for a player that has since been replaced
                // does nothing.
                LivePlaybackManager session = (LivePlaybackManager) first;
                // Compared by reference: the task carries the player it was armed for.
                if (second != session.player) return;
                // Cleared first, so this timeout no longer counts as pending even when no attempt
                // is waiting.
                session.retryTimeout = null;
                if (session.retryTask == null) return;
                session.cancelRetry();
                Toast.makeText(session.context,
                        "Live stream connection failed after several retries. Check the source and network.",
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
