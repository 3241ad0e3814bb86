/*
 * Handles D-pad and paging keys for the channel list (kinds 0 and 1), the program list (kind 2)
 * and a generic two-pane layout, and kind decides how target and container are read. Every kind
 * acts only on ACTION_DOWN and returns false for the key release. Returning true consumes the key;
 * returning false leaves focus movement to the system. Several branches post a FocusRunnable, so
 * the focus request runs in a later UI-thread pass and not inside this key event.
 */
package app.ui2;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;

import tv.nova.player.R;

public final class KeyHandler implements View.OnKeyListener {

    public final Object target;
    public final Object container;
    public final int kind;

    public KeyHandler(Object target, Object container, int kind) {
        this.kind = kind;
        this.target = target;
        this.container = container;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (kind) {
            case 0:
                ChannelListController cv = (ChannelListController) target;
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Right jumps to the container only when one was given; with a null container the
                // key is not consumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && container != null) {
                    ((View) container).requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    ChannelListState s = cv.state;
                    if (s.playerView != null) {
                        s.playerView.showController();
                        // Left shows the player controls, then focuses the movies tab when the
                        // post runs.
                        s.playerView.post(new FocusRunnable(R.id.tab_movies, 0, cv));
                    }
                    return true;
                }
                return false;

            case 1:
                ChannelListController pv = (ChannelListController) target;
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    View nextFocus = v.focusSearch(View.FOCUS_LEFT);
                    boolean stillInProgramList = false;
                    if (nextFocus != null) {
                        // Walks each ancestor of the next focus candidate; if the container is
                        // among them, the default left move stays inside the program list and is
                        // allowed by returning false.
                        for (ViewParent p = nextFocus.getParent(); p != null; p = p.getParent()) {
                            if (p == container) { stillInProgramList = true; break; }
                        }
                    }
                    if (!stillInProgramList) {
                        // Any other left move would leave the list, so focus goes back to the
                        // selected channel.
                        pv.focusSelectedChannel();
                        return true;
                    }
                    return false;
                }
                return false;

            case 2:
                ProgramListAdapter ad = (ProgramListAdapter) target;
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                ChannelListController chv = ad.host;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    ChannelListState s = chv.state;
                    if (s.playerView != null) {
                        s.playerView.showController();
                        s.playerView.post(new FocusRunnable(R.id.tab_tv, 0, chv));
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && chv.listView != null) {
                    // Left returns to the category list, scrolled according to the current search
                    // text.
                    chv.scrollToCategory(chv.state.searchText);
                    return true;
                }
                // Paging keys move ten rows at a time; any other key leaves delta at 0 and is not
                // consumed.
                int delta = 0;
                if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_PAGE_UP
                        || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                    delta = -10;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                        || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    delta = 10;
                }
                if (delta == 0) return false;
                int pos = ((ProgramViewHolder) container).getPosition();
                // A paging key is consumed even when there is nothing to move, so it never reaches
                // other handlers.
                if (chv.recyclerView == null || pos == androidx.recyclerview.widget.RecyclerView.NO_POSITION
                        || chv.visibleChannels.isEmpty()) return true;
                // Clamps to the visible channels: with 8 channels, pos 3 and delta 10 give min(7,
                // 13) = 7; pos 0 with delta -10 gives 0, which equals pos, so the key is consumed
                // without a scroll.
                int newPos = Math.max(0, Math.min(chv.visibleChannels.size() - 1, pos + delta));
                if (newPos == pos) return true;
                androidx.recyclerview.widget.RecyclerView.LayoutManager lmM = chv.recyclerView.getLayoutManager();
                if (lmM instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) lmM;
                    // Places the new row 60 dp from the top; with another layout manager there is
                    // no scroll, but the focus request below still runs.
                    int offset = ProviderHelper.dpToPx(chv.activity, 60.0F);
                    llm.scrollToPositionWithOffset(newPos, offset);
                }
                // Posted so that focus is requested after the scroll has laid out the new row,
                // because FocusRunnable needs its view holder.
                chv.recyclerView.post(new FocusRunnable(newPos, 1, ad));
                return true;

            default:
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // In the generic case, right goes to the target list view and left goes to the
                // container group.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    ((ListView) target).requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    ((ViewGroup) container).requestFocus();
                    return true;
                }
                return false;
        }
    }
}
