/*
 * Runs when the input dialog appears. It moves focus into the EditText and gives the positive
 * button a ButtonClickListener built from the input, dialog, activity, status view and the
 * constant 1.
 */
package app.ui2;

import app.dialog.ButtonClickListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

// Once the dialog is shown, the positive button gets its own click listener, which replaces the default closing action.
public final class InputDialogShowListener implements DialogInterface.OnShowListener {

    public final EditText input;
    public final AlertDialog dialog;
    public final Activity activity;
    public final TextView statusView;

    public InputDialogShowListener(EditText input, AlertDialog dialog, Activity activity, TextView statusView) {
        this.input = input;
        this.dialog = dialog;
        this.activity = activity;
        this.statusView = statusView;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        input.requestFocus();
        // This must happen in onShow because AlertDialog.getButton returns null until the dialog
        // has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ButtonClickListener(input, dialog, activity, statusView, 1));
    }
}
