package app.ui2;

import E0.t_2;

/** Position 0 spans {@code emptySpan} columns while no search is pending; every other position takes one. */
public final class SpanSizeLookup extends t_2 {
    public final MovieBrowserView holder;
    public final int emptySpan;

    public SpanSizeLookup(MovieBrowserView holder, int emptySpan) {
        this.holder = holder;
        this.emptySpan = emptySpan;
    }

    @Override
    public final int c(int i) {
        // pendingSearch must not be null. While a search is pending, position 0 takes a single
        // column.
        if (i == 0 && holder.state.pendingSearch.isEmpty()) return emptySpan;
        return 1;
    }
}
