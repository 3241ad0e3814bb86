/*
 * Stores the clicked row's index within the settings content as pendingFocus, then runs the row's
 * action, so the action already sees the index; indexOfChild gives -1 if the row is no longer in
 * content.
 */
package app.ui2;

import android.view.View;
import android.widget.LinearLayout;

public final class IndexClickListener implements View.OnClickListener {

    public final SettingsView settings;
    public final LinearLayout row;
    public final Runnable action;

    public IndexClickListener(SettingsView settings, LinearLayout row, Runnable action) {
        this.settings = settings;
        this.row = row;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        settings.pendingFocus = settings.content.indexOfChild(row);
        action.run();
    }
}
