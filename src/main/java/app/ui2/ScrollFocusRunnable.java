/*
 * Scrolls a list to a position with a pixel offset: kind 0 drives a ListView through
 * setSelectionFromTop, and any other kind drives a LinearLayoutManager through
 * scrollToPositionWithOffset.
 */
package app.ui2;

import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class ScrollFocusRunnable implements Runnable {

    public final Object holder;
    public final int position;
    public final int offset;
    public final int kind;

    public ScrollFocusRunnable(int pos, int off, int kind, Object holder) {
        this.kind = kind;
        this.holder = holder;
        this.position = pos;
        this.offset = off;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ListView lv = (ListView) holder;
                // Skipped when there is no adapter or the position is past the end, for example
                // count 5 and position 5.
                if (lv.getAdapter() != null && lv.getAdapter().getCount() > position) {
                    lv.setSelectionFromTop(position, offset);
                }
                break;
            default:
                LinearLayoutManager llm = (LinearLayoutManager) holder;
                llm.scrollToPositionWithOffset(position, offset);
                break;
        }
    }
}
