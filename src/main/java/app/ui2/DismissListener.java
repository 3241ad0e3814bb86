package app.ui2;

import android.content.DialogInterface;

/**
 * Closes the dialog without doing anything else. Kind 0 is "Not now" on the activation prompt,
 * kind 1 "Not now" on the update offer and kind 2 "Cancel" on the delete-service question; all
 * three only dismiss.
 */
public final class DismissListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
