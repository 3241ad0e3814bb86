/*
 * Holds the row views built by ProgramListAdapter so a bind can update them directly; infoView is
 * the line under the title and liveBadge is the LIVE label.
 */
package app.ui2;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ProgramViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView liveBadge;
    public final TextView infoView;
    public final ProgressBar progressBar;

    public ProgramViewHolder(LinearLayout layout, TextView titleView, TextView liveBadge, TextView infoView, ProgressBar progressBar) {
        super(layout);
        this.titleView = titleView;
        this.liveBadge = liveBadge;
        this.infoView = infoView;
        this.progressBar = progressBar;
    }
}
