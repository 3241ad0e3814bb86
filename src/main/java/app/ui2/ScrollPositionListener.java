/*
 * Each scroll callback overwrites two fields on the controller, taking the values from the given
 * layout manager and the list's first child.
 */
package app.ui2;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// Keeps the controller's scrollTop and scrollIndex in step with the list's scroll position.

public final class ScrollPositionListener extends RecyclerView.OnScrollListener {

    public final ChannelListController holder;
    public final LinearLayoutManager layoutManager;

    public ScrollPositionListener(ChannelListController holder, LinearLayoutManager layoutManager) {
        this.holder = holder;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Adapter position of the first visible item, or RecyclerView.NO_POSITION (-1) when
        // nothing is shown.
        holder.scrollTop = layoutManager.findFirstVisibleItemPosition();
        View v2 = recyclerView.getChildAt(0);
        // Pixel top of the first attached child; it is negative when that child is partly scrolled
        // off, and 0 when no child exists.
        holder.scrollIndex = v2 != null ? v2.getTop() : 0;
    }
}
