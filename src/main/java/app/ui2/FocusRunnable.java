/*
 * Requests focus on one target, with value read by kind: a view id inside the player view (kind
 * 0), an adapter position in the channel list (kind 1), or a child index in the settings content
 * (kind 2). Any other kind does nothing.
 */
package app.ui2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tv.nova.player.R;

/**
 * Deferred focus action, selected by kind.
 */
public final class FocusRunnable implements Runnable {

    public final Object owner;
    public final int value;
    public final int kind;

    public FocusRunnable(int value, int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ChannelListController cv = (ChannelListController) owner;
                ChannelListState s = cv.state;
                View target = s.playerView.findViewById(value);
                // An id that is not found falls back to tab_tv; if that is also absent, the player
                // view itself takes focus.
                if (target == null) target = s.playerView.findViewById(R.id.tab_tv);
                // Make the target focusable before requesting focus on it.
                if (target != null) { target.setFocusable(true); target.requestFocus(); }
                else s.playerView.requestFocus();
                break;
            case 1:
                ProgramListAdapter va = (ProgramListAdapter) owner;
                ChannelListController chx = va.host; // adapter -> controller
                // Returns null when no row at that position is laid out, and focus then stays
                // where it is.
                RecyclerView.ViewHolder ph = chx.recyclerView.findViewHolderForAdapterPosition(value);
                if (ph != null) ph.itemView.requestFocus();
                break;
            case 2:
                SettingsView internalSetting = (SettingsView) owner;
                    // An index at or past the child count is ignored, so a stale index after a
                    // rebuild with fewer rows does nothing.
                    if (value < internalSetting.content.getChildCount()) {
                    internalSetting.content.getChildAt(value).requestFocus();
                }
                break;
        }
    }
}
