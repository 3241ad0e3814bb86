/*
 * Focus listener with two behaviours chosen by mode, reading its three Object fields differently
 * in each. Mode 0 restyles and animates a program row. Any other mode swaps a ListView's selector
 * drawable.
 */
package app.ui2;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;

public final class FocusHighlightListener implements View.OnFocusChangeListener {

    public final int mode;
    public final Object hostHolder;
    public final Object item;
    public final Object rowHolder;

    public FocusHighlightListener(Object hostHolder, Object item, Object rowHolder, int mode) {
        this.mode = mode;
        this.hostHolder = hostHolder;
        this.item = item;
        this.rowHolder = rowHolder;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (mode) {
            case 0: {
                ProgramListAdapter adapter = (ProgramListAdapter) hostHolder;
                ProgramViewHolder holder = (ProgramViewHolder) rowHolder;
                // A row counts as selected only when a current playlist exists and its id equals
                // this item's id. With no playlist it is never selected.
                boolean isSelected = adapter.host.state.currentPlaylist != null
                        && ((MovieItem) item).id.equals(adapter.host.state.currentPlaylist.id);
                adapter.applyFocusStyle(v, hasFocus, isSelected);
                holder.titleView.setSelected(hasFocus);
                // A focused row grows to 102 percent and rises by 4 dp over 120 ms. Losing focus
                // animates it back to scale 1.0 and zero elevation.
                v.animate()
                        .scaleX(hasFocus ? 1.02f : 1.0f)
                        .scaleY(hasFocus ? 1.02f : 1.0f)
                        .translationZ(hasFocus ? ProviderHelper.dpToPx(adapter.host.activity, 4.0f) : 0.0f)
                        .setDuration(120L)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
                return;
            }

            // Here hostHolder is the ListView, item is the drawable used while focused and
            // rowHolder the one used otherwise.
            default: {
                ((ListView) hostHolder).setSelector((ColorDrawable) (hasFocus ? item : rowHolder));
            }
        }
    }
}
