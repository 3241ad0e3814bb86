/*
 * Finds the first ListView on screen and selects a row in it, and reports the URI of the media
 * item that the activity's ExoPlayer has loaded.
 */
package tv.nova.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/** Helpers of the movie, series and library tests: the list on screen and what the player plays. */
final class VodScreens {
    private VodScreens() {}

    /** Selects row index of the list on screen, as the centre key does. */
    static void pick(MainActivity activity, int row) throws InterruptedException {
        ListView list = list(activity.getWindow().getDecorView());
        // getChildAt counts the rows that exist as views, not adapter positions. A row past them
        // passes a null view, while the position and id are still row.
        list.performItemClick(list.getChildAt(row), row, row);
        Ui.settle();
    }

    /**
     * Depth-first search that returns the first ListView found, hidden ones included, or null.
     */
    static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The URL the player has loaded, or null without a player. */
    static String playing(MainActivity activity) {
        androidx.media3.exoplayer.ExoPlayer player = activity.playerController.session.player;
        return player == null || player.getCurrentMediaItem() == null ? null
                : String.valueOf(player.getCurrentMediaItem().localConfiguration.uri);
    }
}
