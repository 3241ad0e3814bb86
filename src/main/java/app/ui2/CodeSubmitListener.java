/*
 * Handles the submit buttons of a licence activation form. Action 0 reads the typed code and
 * normalises it with ProviderHelper.toAlphaNumericKey. It asks for activation only when the result
 * is exactly 12 characters long, and otherwise puts an error on the field. Any other action
 * requests activation with a null code and the flag set to true. Both paths pass the same
 * onSuccess callback through.
 */
package app.ui2;

import android.view.View;
import android.widget.EditText;

import app.license.LicenseActivation;

public final class CodeSubmitListener implements View.OnClickListener {
    public final int action;
    public final LicenseActivation editor;
    public final Runnable onSuccess;

    public CodeSubmitListener(LicenseActivation editor, Runnable onSuccess, int action) {
        this.action = action;
        this.editor = editor;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void onClick(View v) {
        switch(action) {
            case 0:
            String raw = ((EditText) editor.exchange)
                .getText().toString().trim();
            String normalized = ProviderHelper
                .toAlphaNumericKey(raw);
            // Only the normalised length is checked, but the trimmed raw text is what gets sent.
            // For example, "ABCD-EFGH-IJKL" passes because normalising leaves 12 characters, and
            // it is submitted with its dashes.
            if (normalized.length() == 12) {
                editor.requestActivation(
                    raw, false, onSuccess);
            } else {
                ((EditText) editor.exchange)
                    .setError("Enter the full 12-character code");
            }
            break;
            default:
            // No input is read or checked on this path.
            editor.requestActivation(
                null, true, onSuccess);
        }
    }
}
