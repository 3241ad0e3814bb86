/*
 * Runs once an activity is ready for an update-related message. Kind 0 resets the update button
 * and opens a dialog asking for an activation code. Any other kind writes the message into the
 * button. The button is held through a weak reference, and nothing happens if it is gone.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class UpdateCallback implements ActivityCallback2 {
    
    public final int kind;
    public final WeakReference<TextView> viewRef;
    public final String message;
    public UpdateCallback(
        WeakReference<TextView> viewRef,
        String message,
        int kind
    ){
        this.kind=kind;
        this.viewRef=viewRef;
        this.message=message;
    }

    @Override
    public final void onReady(Activity activity){
        switch(kind){
        case 0:updateTokenNeeded(activity,
            viewRef,
            message
        );break;
default:showUpdateError(activity,
            viewRef,
            message
        );break;}
    }

    private void updateTokenNeeded(
        Activity activity,
        WeakReference<TextView> viewRef,
        String message
    ){
        TextView status =
                viewRef.get();
        if (status != null) {
            WeakReference<Activity> activityRef =
                    new WeakReference<>(activity);
            WeakReference<TextView> statusRef =
                    new WeakReference<>(status);
            LicenseManager.showStatus(
                    activityRef,
                    statusRef,
                    "CHECK FOR UPDATE");
            // A single-line text entry without suggestions, with CodeFormatWatcher attached to its
            // text changes.
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setHint("Activation code");
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.addTextChangedListener(new CodeFormatWatcher(input));
            // 16 dp of padding converted to pixels, e.g. 32 px at density 2.0.
            int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
            input.setPaddingRelative(padding, padding, padding, padding);
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Activate Nova TV")
                    .setMessage(message)
                    .setView(input)
                    .setNegativeButton("Not now", new DismissListener(0))
                    .setPositiveButton("Activate", null)
                    .create();
            // Activate has no listener when the dialog is created. The show listener receives the
            // input, the dialog, the activity and the status view. EditorDoneListener ties the
            // keyboard's action key to the dialog.
            dialog.setOnShowListener(new InputDialogShowListener(input, dialog, activity, status));
            input.setOnEditorActionListener(new EditorDoneListener(dialog));
            dialog.show();
        }
    }

    private void showUpdateError(
        Activity activity,
        WeakReference<TextView> viewRef,
        String message
    ){
        TextView status =
                viewRef.get();
        // Unlike kind 0, no dialog is shown; only the text changes.
        if (status != null) {
            status.setText(message);
        }
    }
}
