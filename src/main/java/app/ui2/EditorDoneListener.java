/*
 * Makes the keyboard DONE action behave exactly like tapping the dialog's positive button, by
 * calling performClick so that whatever click listener is installed on that button runs; any other
 * editor action returns false and keeps its default behaviour.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

//OnEditorActionListener is applied in the EditText to process the keyboard “DONE” action
public final class EditorDoneListener implements TextView.OnEditorActionListener {

    public final AlertDialog dialog;

    public EditorDoneListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        } else {
            return false;
        }
    }
}
