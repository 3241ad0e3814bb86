/*
 * Rewrites an EditText's text into the grouped code format on every change and puts the cursor
 * back after the same count of code characters it followed before. The editing flag is raised
 * around its own setText call, so the nested afterTextChanged that call triggers returns at once
 * instead of formatting again.
 */
package app.ui2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Locale;

// Formats input as up to 12 upper-case letters/digits in dash-separated groups of four.
public final class CodeFormatWatcher implements TextWatcher {
    public boolean editing;
    public final EditText editText;

    public CodeFormatWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (this.editing) return;
        String raw = s.toString();
        String clean = raw.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        if (clean.length() > 12) clean = clean.substring(0, 12);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < clean.length(); i++) {
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(clean.charAt(i));
        }
        String formatted = sb.toString();
        // Text that is already formatted stops here, which also ends the extra pass once the
        // rewrite has been applied.
        if (formatted.equals(raw)) return;
        int sel = this.editText.getSelectionStart();
        // Keep the cursor after the same number of code characters, accounting for inserted dashes
        int markerIndex = Math.max(0, Math.min(raw.length(), sel));
        int alnumBefore = raw.substring(0, markerIndex).toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "").length();
        int alnumBeforeClamped = Math.min(alnumBefore, clean.length());
        // One dash sits before each full group of four after the first: 5 code characters before
        // the cursor give 5 + 4/4 = 6, just after E in ABCD-E, while 4 give 4 + 0, before the
        // dash.
        int newSel = alnumBeforeClamped + (alnumBeforeClamped == 0 ? 0 : (alnumBeforeClamped - 1) / 4);
        this.editing = true;
        this.editText.setText(formatted);
        // A negative selection start means there is no cursor, so none is placed.
        if (sel >= 0) {
            this.editText.setSelection(Math.min(newSel, formatted.length()));
        }
        this.editing = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
