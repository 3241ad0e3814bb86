/*
 * Attaches CodeFormatWatcher to a real EditText and sets messy text once, expecting separators
 * dropped, letters upper-cased, groups of four joined by dashes and a cut after twelve characters.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodeFormatWatcherTest {
    @Test
    public void typedCodeIsGroupedInFoursAndCappedAtTwelve() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new CodeFormatWatcher(field));

        // Without its space and dash this is 15 characters, so the final three are cut.
        field.setText("ab cd-efgh1234xyz");

        assertEquals("ABCD-EFGH-1234", field.getText().toString());
    }
}
