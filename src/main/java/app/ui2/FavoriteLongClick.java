/*
 * Long-press handler that toggles the item's favourite status through the activity's
 * sportsController, then redraws the label with a star prefix when the browser state's seenIds
 * holds the item's id, and consumes the event by returning true.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

public final class FavoriteLongClick implements View.OnLongClickListener {
    public final MovieBrowserView holder;
    public final MovieItem item;
    public final TextView label;

    public FavoriteLongClick(MovieBrowserView holder, MovieItem item, TextView label) {
        this.holder = holder;
        this.item = item;
        this.label = label;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.holder.activity.sportsController.toggleFavorite(this.item);
        String prefix = this.holder.state.seenIds.contains(this.item.id) ? "\u2605 " : "";
        this.label.setText(prefix + TitleParser.cleanTitle(this.item.name));
        return true;
    }
}
