package tv.nova.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui2.StartupLoader;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    @Test
    public void xtreamLoginSavesTheServiceEncryptedAndShowsHome() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        assertTrue(Ui.text(activity).contains("Connect your service"));

        Ui.connectXtream(activity, "demo", "demo-pass");

        assertTrue(Ui.text(activity), Ui.text(activity).contains("What would you like to watch?"));
        String stored = activity.getSharedPreferences("nova_services", 0).getString("services", "");
        assertTrue(stored.contains("\"password\":\"enc1:"));
        assertFalse(stored.contains("demo-pass"));

        // A relaunch connects the saved service again without the setup screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        new StartupLoader(again, 2).run();
        Ui.settle();
        assertTrue(Ui.text(again), Ui.text(again).contains("What would you like to watch?"));
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "wrong");
        String status = activity.menuController.statusText.getText().toString();
        assertFalse(Ui.text(activity).contains("What would you like to watch?"));
        assertFalse(status, status.isEmpty());
        assertEquals("", activity.getSharedPreferences("nova_services", 0).getString("services", ""));
    }

    @Test
    public void m3uLinkLoadsItsChannels() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        activity.menuController.setM3uMode(true);
        activity.menuController.m3uField.setText(StandIns.shared().iptvUrl() + "/get.php?username=demo&password=demo-pass&type=m3u_plus");
        activity.menuController.connectButton.performClick();
        Ui.settle();
        assertTrue(Ui.text(activity), Ui.text(activity).contains("What would you like to watch?"));
        assertEquals(6, activity.state.allChannels.size());
    }
}
