package app.ui2;

import android.view.View;

import E0.b0_2;

/**
 * Holds only the item view, with no state of its own.
 */
public final class TileViewHolder extends b0_2 {
    public TileViewHolder(View itemView) {
        super(itemView);
    }
}
