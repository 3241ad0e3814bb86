/*
 * Sends the launch license result either onward into the app or to the license dialog, depending
 * on isChecked.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import app.license.LicenseActivation;
import app.ui2.SelectionCallback;

/**
 * Receives the result of the license check made at launch. A pass continues into the app, and a
 * message that comes with it (verification was unavailable, but the last successful check is
 * recent enough) is shown as a toast. A failure shows the license screen with the reason.
 */
public final class LicenseCallback implements SelectionCallback {
    public final LicenseActivation screen;
    public final Runnable onLicensed;

    public LicenseCallback(LicenseActivation screen, Runnable onLicensed) {
        this.screen = screen;
        this.onLicensed = onLicensed;
    }

    @Override
    public final void select(String value, boolean isChecked) {
        if (isChecked) {
            if (value != null && !value.isEmpty()) {
                // screen.call must be a Context. It is used only to show the toast.
                Toast.makeText((Context) this.screen.call, value, Toast.LENGTH_LONG).show();
            }
            this.onLicensed.run();
        } else {
            // onLicensed is passed along so that a successful activation from the dialog can
            // continue into the app the same way a pass does.
            this.screen.showLicenseDialog(value, this.onLicensed);
        }
    }
}
