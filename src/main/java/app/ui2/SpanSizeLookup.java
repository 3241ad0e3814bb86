package app.ui2;

import androidx.recyclerview.widget.GridLayoutManager;

/** Position 0 spans {@code emptySpan} columns while no search is pending; every other position takes one. */
public final class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final MovieBrowserView holder;
    public final int emptySpan;

    public SpanSizeLookup(MovieBrowserView holder, int emptySpan) {
        this.holder = holder;
        this.emptySpan = emptySpan;
    }

    @Override
    public final int getSpanSize(int i) {
        // pendingSearch must not be null. While a search is pending, position 0 takes a single
        // column.
        if (i == 0 && holder.state.pendingSearch.isEmpty()) return emptySpan;
        return 1;
    }
}
