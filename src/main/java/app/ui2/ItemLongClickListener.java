/*
 * Toggles a favourite on long press for two kinds of row. Kind 0 expects its owner to be a
 * ChoiceAdapter whose owner is a PageController, and hands the item to that controller. Any other
 * kind expects a ProgramListAdapter, goes through its host activity's sports controller, and then
 * reloads the list.
 */
package app.ui2;

import android.view.View;

import app.ui.PageController;
import tv.nova.player.MainActivity;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final Object owner;
    public final MovieItem item;

    public ItemLongClickListener(Object owner, MovieItem item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    /**
     * Both branches return true, which on Android marks the long press as consumed, so it does not
     * also fire as a normal click.
     */
    @Override
    public final boolean onLongClick(View v) {
        Object state = owner;
        MovieItem targetItem = item;
        switch (kind) {
            // The owner is the ChoiceAdapter that attached this listener in its kind 0 branch.
            case 0:
                ((PageController) ((ChoiceAdapter) state).owner).toggleFavorite(targetItem);
                return true;
            default:
                MainActivity inst = ((ProgramListAdapter) state).host.activity;
                inst.sportsController.toggleFavorite(targetItem);
                // The row's star is redrawn at once, as the favourite button does.
                inst.contentLoader.refreshList();
                return true;
        }
    }
}
