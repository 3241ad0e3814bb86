/*
 * Sets the text and colour of a status TextView from a posted Runnable, and skips views that are
 * no longer attached. When applyBadge is set it also styles the secondary view as a text button,
 * using the holder's activity, which must be a MainActivity.
 */
package app.ui2;

import android.widget.TextView;

import app.service.ServiceContext;
import tv.nova.player.MainActivity;

public final class TextUpdater implements Runnable {
    public final ServiceContext holder;
    public final TextView view;
    public final String text;
    public final int color;
    public final TextView secondaryView;
    /**
     * Controls whether secondaryView is restyled. That styling happens only when the primary view
     * is still attached.
     */
    public final boolean applyBadge;

    public TextUpdater(ServiceContext holder, TextView view, String text, int color, TextView secondaryView, boolean applyBadge) {
        this.holder = holder;
        this.view = view;
        this.text = text;
        this.color = color;
        this.secondaryView = secondaryView;
        this.applyBadge = applyBadge;
    }

    @Override
    public final void run() {
        ServiceContext serviceContext = this.holder;
        TextView targetView = this.view;
        // Only update views that are still attached
        if (targetView.getParent() != null) {
            targetView.setText(this.text);
            targetView.setTextColor(this.color);
            TextView latencyView = this.secondaryView;
            if (this.applyBadge) {
                // The styling is applied to the secondary view, not to the view whose text was
                // just set.
                ProviderHelper.styleTextButton((MainActivity) serviceContext.activity, latencyView);
            }
        }
    }
}
