/*
 * Plain RecyclerView holder that keeps only its item view, with no cached child views.
 */
package app.ui2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class TileViewHolder extends RecyclerView.ViewHolder {
    public TileViewHolder(View itemView) {
        super(itemView);
    }
}
