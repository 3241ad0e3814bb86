/*
 * Shows a long toast with a message, taking the activity and the text from either of two callback
 * interfaces, depending on how the event was created.
 */
package app.ui;

import android.app.Activity;
import android.widget.Toast;

import app.ui2.ActivityCallback2;
import app.ui2.SelectionCallback;

/**
 * Kind 8 shows a message as a toast. Posted through LicenseManager.notifyActivity, the payload is
 * the message and the activity arrives in onReady. Handed to the silent license re-check as its
 * SelectionCallback, the payload is the activity and the message arrives in select.
 */
public final class ErrorEvent implements ActivityCallback2, SelectionCallback {
    public final int kind;
    public final Object payload;

    public ErrorEvent(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onReady(Activity activity) {
        // In this path the payload must be a String. Any other type would throw
        // ClassCastException.
        Toast.makeText(activity, (String) this.payload, Toast.LENGTH_LONG).show();
    }

    /**
     * The silent license re-check reports here only a license the service no longer accepts, after
     * it has cleared it, so the next start asks for a code again.
     */
    @Override
    public final void select(String value, boolean isChecked) {
        // In this path the payload must be an Activity. The isChecked flag is ignored.
        Toast.makeText((Activity) this.payload, value, Toast.LENGTH_LONG).show();
    }
}
