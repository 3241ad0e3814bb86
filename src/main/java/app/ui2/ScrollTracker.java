/*
 * Copies the list's scroll position into the owning ChannelListController on each onScroll
 * callback; scroll-state changes are ignored.
 */
package app.ui2;

import android.widget.AbsListView;

// Records the first visible row and its top offset.
 public final class ScrollTracker implements AbsListView.OnScrollListener {

       public final ChannelListController owner;

        public ScrollTracker(ChannelListController owner) {
            this.owner = owner;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.owner.pendingPosition = firstVisibleItem;
            android.view.View first = view.getChildAt(0);
            // The offset is the first child's top in pixels, so it is negative when that row is
            // partly scrolled off, and 0 when no children are laid out.
            this.owner.pendingCount = first == null ? 0 : first.getTop();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
