/*
 * Applies a finished series-tab load to SeriesScreen on the UI thread. Kind 0 appends episodes,
 * kind 1 appends series, and any other kind replaces the categories. Every kind first checks that
 * the request id still matches the screen's requestGeneration and that the tab index is 6, and
 * does nothing otherwise. After the update it sets the status text, clears loading and redraws.
 */
package app.ui2;

import java.util.ArrayList;

public final class SeriesUpdater implements Runnable {
    public final int kind;
    public final SeriesScreen screen;
    public final int requestId;
    public final ArrayList items;
    public final String status;

    public SeriesUpdater(SeriesScreen instance, int generation, ArrayList items, String status, int kind) {
        this.kind = kind;
        this.screen = instance;
        this.requestId = generation;
        this.items = items;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SeriesScreen inst = screen;
                // A stale or off-tab result is dropped without touching loading, so the screen
                // keeps whatever state the newer request set.
                if (requestId != inst.requestGeneration || inst.state.tabIndex != 6) {
                    return;
                }
                inst.loading = false;
                // Episodes are appended, not replaced, so the list keeps earlier rows unless it
                // was emptied before the request.
                inst.episodes.addAll(items);
                inst.statusText = status;
                inst.render();
                break;
            case 1:
                SeriesScreen instance = screen;
                if (this.requestId != instance.requestGeneration || instance.state.tabIndex != 6) {
                    return;
                }
                instance.loading = false;
                // Series are appended, not replaced, in the same way as the episodes.
                instance.series.addAll(items);
                instance.statusText = status;
                instance.render();
                break;
            default:
                SeriesScreen target = screen;
                if (requestId == target.requestGeneration && target.state.tabIndex == 6) {
                    target.loading = false;
                    // Categories alone are cleared first, so a repeated load replaces the list
                    // instead of growing it.
                    target.categories.clear();
                    target.categories.addAll(items);
                    target.statusText = status;
                    target.render();
                }
        }
    }
}
