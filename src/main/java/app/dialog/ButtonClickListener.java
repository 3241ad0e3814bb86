/*
 * Both starts the activation request and receives its result. onClick checks the code, closes the
 * prompt and queues a BackgroundTask on the license executor with this object as its callback. The
 * task later calls select with the outcome. A checked result passes the value to an ErrorEvent of
 * kind 8 and then runs the update check against the status view. An unchecked one hands the value
 * to an UpdateCallback.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.ui.ErrorEvent;
import app.ui2.BackgroundTask;
import app.ui2.LicenseManager;
import app.ui2.ProviderHelper;
import app.ui2.SelectionCallback;
import app.ui2.UpdateCallback;

/**
 * Kind 1 is the Activate button of the activation prompt that the update check opens without a
 * license. It sends the code to /v1/activate like the license screen does, and receives the
 * outcome itself: a success goes straight on to the update check, and a failure opens the prompt
 * again with the service's reason.
 */
public final class ButtonClickListener implements View.OnClickListener, SelectionCallback {
    public final int kind;
    public final EditText input;
    public final AlertDialog dialog;
    public final Activity activity;
    public final TextView statusView;

    public ButtonClickListener(EditText input, AlertDialog dialog, Activity activity, TextView statusView, int kind) {
        this.kind = kind;
        this.input = input;
        this.dialog = dialog;
        this.activity = activity;
        this.statusView = statusView;
    }

    @Override
    public final void onClick(View v) {
        // As on the license screen, the length is checked on the normalized code, but the trimmed
        // raw text, dashes included, is what gets sent.
        String raw = this.input.getText().toString().trim();
        // With a wrong length the prompt stays open with an error on the field, and nothing is
        // sent.
        if (ProviderHelper.toAlphaNumericKey(raw).length() != 12) {
            this.input.setError("Enter the full 12-character code");
            return;
        }
        this.dialog.dismiss();
        this.statusView.setText("ACTIVATING\u2026");
        // The task holds the activity only through a WeakReference, so a screen closed during the
        // request is not kept alive by it.
        LicenseManager.ioExecutor.execute(new BackgroundTask(this.activity.getApplicationContext(), raw,
                "/v1/activate", new WeakReference<>(this.activity), this, 0));
    }

    @Override
    public final void select(String value, boolean isChecked) {
        // Called by the background task with the outcome. The checked branch is the success path.
        WeakReference<Activity> activityRef = new WeakReference<>(this.activity);
        if (isChecked) {
            new ErrorEvent(value, 8).onReady(this.activity);
            LicenseManager.checkForUpdate(activityRef, new WeakReference<>(this.statusView));
        } else {
            new UpdateCallback(new WeakReference<>(this.statusView), value, 0).onReady(this.activity);
        }
    }
}
