/*
 * Handles three button actions on the licence activation screen, all working on the editor's
 * exchange field, which must be an EditText. Action 0 clears the field and focuses it. Action 1
 * pastes the clipboard after the same alphanumeric normalisation that submission uses. Any other
 * action closes the activity held in editor.call.
 */
package app.ui2;

import android.view.View;
import android.widget.EditText;

import app.license.LicenseActivation;
import tv.nova.player.MainActivity;

public final class EditTextActionListener implements View.OnClickListener {
    public final int action;
    public final LicenseActivation editor;

    public EditTextActionListener(LicenseActivation editor, int action) {
        this.action = action;
        this.editor = editor;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                ((EditText) editor.exchange).setText("");
                ((EditText) editor.exchange).requestFocus();
                return;
            // The clipboard text is normalised first, so the field holds the same key form that
            // CodeSubmitListener checks for length.
            case 1:
                String normalized = ProviderHelper
                    .toAlphaNumericKey(editor.readClipboard());
                ((EditText) editor.exchange).setText(normalized);
                EditText e2 = (EditText) editor.exchange;
                // Places the cursor after the pasted text so that further typing appends to it.
                e2.setSelection(e2.getText().length());
                return;
            // editor.call must be the MainActivity. Finishing it leaves the activation screen.
            default:
                ((MainActivity) editor.call).finish();
                return;
        }
    }
}
