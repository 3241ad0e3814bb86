/*
 * Shows the license server's reply on the license screen in the success or error colour, and on
 * success continues into the app.
 */
package app.ui;

import android.graphics.Color;
import android.widget.TextView;

import app.license.LicenseActivation;
import app.ui2.SelectionCallback;
import app.ui2.ThemePalette;

/**
 * Kind 6 receives the outcome of an activation or trial request made on the license screen. The
 * message replaces the "Contacting the license server…" text, and a success then runs the
 * callback that continues into the app.
 */
public final class ResultCallback implements SelectionCallback {
    public final int kind;
    public final LicenseActivation screen;
    public final Runnable onActivated;

    public ResultCallback(LicenseActivation screen, Runnable onActivated, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.onActivated = onActivated;
    }

    @Override
    public final void select(String value, boolean isChecked) {
        TextView status = (TextView) this.screen.messageView;
        // When messageView is null, no text is shown, but a success still runs the callback.
        if (status != null) {
            status.setText(value);
            // Errors use the same fixed light red as the source setup screen, whatever the theme.
            status.setTextColor(isChecked ? ThemePalette.accentColor : Color.rgb(255, 155, 150));
        }
        // A null onActivated is allowed, and then the message is only displayed. A failure never
        // runs the callback.
        if (isChecked && this.onActivated != null) {
            this.onActivated.run();
        }
    }
}
