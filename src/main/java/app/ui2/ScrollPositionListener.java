package app.ui2;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import E0.L_2;
import E0.O_2;

public final class ScrollPositionListener extends O_2 {

    public final ChannelListHolder holder;
    public final LinearLayoutManager layoutManager;

    public ScrollPositionListener(ChannelListHolder holder, LinearLayoutManager layoutManager) {
        this.holder = holder;
        this.layoutManager = layoutManager;
    }

    @Override
    public void a(RecyclerView recyclerView) {
        // scrollTop is set to -1 when no view is returned.
        View v1 = layoutManager.D0(0, layoutManager.u(), false);
        holder.scrollTop = v1 == null ? -1 : L_2.C(v1);
        View v2 = recyclerView.getChildAt(0);
        // This is the top pixel offset of the first child, or 0 when the list has no children.
        holder.scrollIndex = v2 != null ? v2.getTop() : 0;
    }
}
