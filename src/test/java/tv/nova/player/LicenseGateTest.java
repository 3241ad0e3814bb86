/*
 * Checks the license gate that a fresh MainActivity shows before anything else. @Before builds the
 * activity, and the tests type codes, press the gate's buttons and read its status text. The
 * service refuses this device, so activation and trial both end in the refusal message, an empty
 * token and an app that has not started. A short code is caught on the screen itself, and EXIT or
 * Back finish the activity.
 */
package tv.nova.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ui2.LicenseManager;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Called before the activity is built, so StandIns is set up when MainActivity starts.
        StandIns.shared();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void firstStartShowsLicenseScreenAndActivationIsRefusedByTheService() throws Exception {
        assertNotNull(Ui.find(activity.getWindow().getDecorView(), "Unlock Nova TV"));
        EditText code = (EditText) activity.licenseScreen.exchange;
        code.setText("abcd efgh ijkl");
        // The field reformats as it is edited, upper-casing the text and joining the groups of
        // four with dashes, so "abcd efgh ijkl" becomes "ABCD-EFGH-IJKL".
        assertEquals("ABCD-EFGH-IJKL", code.getText().toString());

        click("ACTIVATE LICENSE");
        assertEquals("This device is not approved.", awaitMessage());
        assertEquals("", LicenseManager.getToken(activity));
        assertFalse(LicenseManager.isLicensed(activity));
        // state.started stays false, so nothing past the gate runs after a refusal.
        assertFalse(activity.state.started);
    }

    @Test
    public void trialIsRefusedToo() throws Exception {
        click("START FREE 1-DAY TRIAL");
        assertEquals("This device is not approved.", awaitMessage());
        assertFalse(LicenseManager.isLicensed(activity));
    }

    @Test
    public void shortCodeIsCaughtOnTheScreen() {
        EditText code = (EditText) activity.licenseScreen.exchange;
        // Seven characters fall short of the 12 needed, so the error is set on the field and
        // checked straight away without waiting for a request.
        code.setText("ABCD-EFG");
        click("ACTIVATE LICENSE");
        assertEquals("Enter the full 12-character code", String.valueOf(code.getError()));
    }

    @Test
    public void exitAndBackFinish() {
        click("EXIT");
        assertTrue(activity.isFinishing());

        // A second activity is needed because the first is already finishing.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        second.onBackPressed();
        assertTrue(second.isFinishing());
    }

    private void click(String label) {
        View button = Ui.find(activity.getWindow().getDecorView(), label);
        // The label is the failure message, so a missing button is named in the report.
        assertNotNull(label, button);
        button.performClick();
    }

    /** Waits for the background request to post its result, then returns the screen's status text. */
    private String awaitMessage() throws InterruptedException {
        TextView status = (TextView) activity.licenseScreen.messageView;
        String initial = status.getText().toString();
        // Polls for at most 100 rounds of 50 ms, about 5 s. Each round idles the main looper so
        // that a result posted from the background thread is applied before the text is read.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = status.getText().toString();
            if (!now.equals(initial) && !now.contains("\u2026")) return now;
            Thread.sleep(50);
        }
        // On timeout the current text is returned anyway, so the caller's assertEquals shows what
        // the screen said.
        return status.getText().toString();
    }
}
