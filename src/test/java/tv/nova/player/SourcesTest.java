/*
 * Covers connecting a service from the setup screen: Xtream logins by server, username and
 * password or by a pasted get.php link, and M3U playlist links. It also covers the errors for
 * missing fields, bad links, wrong or expired accounts and unreachable servers. Success is checked
 * by the home prompt and by what lands in the nova_services preferences, where saved values are
 * expected in enc1: form and never in plain text. Failures are checked by the status text, a
 * CONNECT button that is ready again, and an empty services string. Two helpers pick a local port
 * with no listener and search the view tree by content description.
 */
package tv.nova.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import java.net.ServerSocket;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui2.SourceSetupScreen;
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
        // Each value is stored with an enc1: prefix, and the plain password must not appear
        // anywhere in the saved JSON.
        assertTrue(stored.contains("\"password\":\"enc1:"));
        assertFalse(stored.contains("demo-pass"));

        // A relaunch connects the saved service again without the setup screen.
        MainActivity again = Ui.relaunch();
        // The relaunch reuses the saved service to connect and goes straight to home.
        assertTrue(Ui.text(again), Ui.text(again).contains("What would you like to watch?"));
    }

    @Test
    public void savedServiceThatCannotBeDecryptedIsKeptForANewLogin() throws Exception {
        StandIns.shared();
        // Stored under a key this device no longer has: the enc1 form, but the tag doesn't match.
        String lost = "enc1:" + Base64.encodeToString(new byte[40], Base64.NO_WRAP);
        String saved = "[{\"server\":\"" + lost + "\",\"username\":\"" + lost + "\",\"password\":\"" + lost
                + "\",\"type\":\"xtream\"}]";
        RuntimeEnvironment.getApplication().getSharedPreferences("nova_services", 0).edit().putString("services", saved).commit();

        MainActivity activity = Ui.startBehindGate();
        // Start-up reports the decryption failure in the status text and leaves CONNECT enabled
        // for a new login.
        assertEquals("Saved credentials could not be decrypted. Enter the service details again.",
                activity.menuController.statusText.getText().toString());
        assertTrue(activity.menuController.connectButton.isEnabled());

        Ui.connectXtream(activity, "demo", "demo-pass");
        assertTrue(Ui.text(activity), Ui.text(activity).contains("What would you like to watch?"));
        String stored = activity.getSharedPreferences("nova_services", 0).getString("services", "");
        JSONArray services = new JSONArray(stored);
        // The unreadable entry stays first and the new login is appended after it, giving two
        // entries. The old entry keeps its exact unreadable password value.
        assertEquals(stored, 2, services.length());
        assertEquals(lost, services.getJSONObject(0).getString("password"));
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "wrong");
        String status = activity.menuController.statusText.getText().toString();
        assertFalse(Ui.text(activity).contains("What would you like to watch?"));
        assertFalse(status, status.isEmpty());
        // A failed login saves nothing, so reading the services key returns the empty default.
        assertEquals("", activity.getSharedPreferences("nova_services", 0).getString("services", ""));
    }

    @Test
    public void m3uLinkLoadsItsChannels() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.find(activity.getWindow().getDecorView(), "M3U PLAYLIST").performClick();
        activity.menuController.m3uField.setText(StandIns.shared().iptvUrl() + "/get.php?username=demo&password=demo-pass&type=m3u_plus");
        activity.menuController.connectButton.performClick();
        Ui.settle();
        assertTrue(Ui.text(activity), Ui.text(activity).contains("What would you like to watch?"));
        // The playlist served for the demo login yields six channels.
        assertEquals(6, activity.state.allChannels.size());
    }

    @Test
    public void setupScreenNamesAMissingFieldOrABadLink() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        SourceSetupScreen screen = activity.menuController;
        screen.connectButton.performClick();
        assertEquals("Enter your Xtream URL or server address.", screen.statusText.getText().toString());
        screen.serverField.setText("http://example.com:8080");
        screen.connectButton.performClick();
        assertEquals("Enter your username and password, or paste the full get.php link.", screen.statusText.getText().toString());

        Ui.find(activity.getWindow().getDecorView(), "M3U PLAYLIST").performClick();
        screen.connectButton.performClick();
        assertEquals("Enter your M3U playlist link.", screen.statusText.getText().toString());
        screen.m3uField.setText("ftp://example.com/list.m3u");
        screen.connectButton.performClick();
        assertEquals("Enter a full http:// or https:// M3U link.", screen.statusText.getText().toString());
    }

    @Test
    public void pastedGetPhpLinkFillsTheLoginAndTheEyeShowsThePassword() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        String server = StandIns.shared().iptvUrl();
        // A get.php link pasted into the server field is split up. The field keeps only the base
        // URL, and the username and password query values fill their own fields.
        activity.menuController.serverField.setText(server + "/get.php?username=demo&password=demo-pass&type=m3u_plus");
        assertEquals(server, activity.menuController.serverField.getText().toString());
        assertEquals("demo", activity.menuController.usernameField.getText().toString());
        assertEquals("demo-pass", activity.menuController.passwordField.getText().toString());
        assertEquals("Xtream login detected. Review the details and connect.",
                activity.menuController.statusText.getText().toString());

        View eye = withDescription(activity.getWindow().getDecorView(), "Show password");
        eye.performClick();
        // The eye switches the password input type between visible and masked. It also swaps its
        // own content description, which is how withDescription finds it.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                activity.menuController.passwordField.getInputType());
        assertEquals("Hide password", eye.getContentDescription().toString());
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                activity.menuController.passwordField.getInputType());
    }

    @Test
    public void expiredAccountShowsTheExpiryMessage() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "old", "old-pass");
        // The stand-in's "old" account expired at 1609459200 s (1 Jan 2021 UTC), shown in the device's format.
        String expiredOn = DateFormat.getMediumDateFormat(activity).format(new Date(1609459200000L));
        assertEquals("Your IPTV account is expired or disabled. It expired on " + expiredOn + ". Contact your provider.",
                activity.menuController.statusText.getText().toString());
        // The expired account is not saved.
        assertEquals("", activity.getSharedPreferences("nova_services", 0).getString("services", ""));
    }

    @Test
    public void unreachableServerShowsTheConnectionError() throws Exception {
        // closedPort bound this port and then released it, so the connection attempt finds no
        // listener.
        int port = closedPort();
        MainActivity activity = Ui.startBehindGate();
        // Without a scheme the app tries https first and then plain http; neither answers.
        Ui.connectXtream(activity, "127.0.0.1:" + port, "demo", "demo-pass");
        String status = activity.menuController.statusText.getText().toString();
        // The error status names the address that was tried.
        assertTrue(status, status.contains("127.0.0.1:" + port));
        // The button text returning to CONNECT → shows that the attempt has finished.
        assertEquals("CONNECT  \u2192", activity.menuController.connectButton.getText().toString());
        assertEquals("", activity.getSharedPreferences("nova_services", 0).getString("services", ""));
    }

    @Test
    public void serverWithoutSchemeFallsBackToPlainHttp() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        String address = StandIns.shared().iptvUrl().substring("http://".length());
        Ui.connectXtream(activity, address, "demo", "demo-pass");
        // Up to 20 rounds of Ui.settle() are allowed, because the https attempt has to fail before
        // the plain http attempt can succeed.
        for (int i = 0; i < 20 && !Ui.text(activity).contains("What would you like to watch?"); i++) Ui.settle();
        assertTrue(Ui.text(activity), Ui.text(activity).contains("What would you like to watch?"));
        assertEquals("http://" + address, activity.state.currentServiceKey);
    }

    @Test
    public void typedHttpsAddressIsNotRetriedOverPlainHttp() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        String address = "https://" + StandIns.shared().iptvUrl().substring("http://".length());
        StandIns.shared().iptv.requests.clear();
        Ui.connectXtream(activity, address, "demo", "demo-pass");
        // The loop waits for CONNECT to be enabled again, which marks the end of the attempt.
        for (int i = 0; i < 20 && !activity.menuController.connectButton.isEnabled(); i++) Ui.settle();
        assertFalse(Ui.text(activity), Ui.text(activity).contains("What would you like to watch?"));
        assertTrue(StandIns.shared().iptv.requests.toString(), StandIns.shared().iptv.requests.isEmpty());
        assertEquals("", activity.getSharedPreferences("nova_services", 0).getString("services", ""));
    }

    @Test
    public void m3uLinkWithASpaceThatFailsShowsTheLoadError() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.find(activity.getWindow().getDecorView(), "M3U PLAYLIST").performClick();
        // The space in the path makes the load fail. The test only checks that the screen leaves
        // its loading state, not the exact error.
        activity.menuController.m3uField.setText(StandIns.shared().iptvUrl() + "/my list.m3u");
        activity.menuController.connectButton.performClick();
        Ui.settle();
        assertEquals("CONNECT  \u2192", activity.menuController.connectButton.getText().toString());
        assertFalse(activity.menuController.statusText.getText().toString().startsWith("Loading"));
    }

    @Test
    public void savedXtreamServiceKeepsItsInsecureHttpOptionWhenTheListIsRewritten() throws Exception {
        int port = closedPort();
        // Stored in plain text, so the start encrypts the values and saves the list again. The
        // server does not answer, so no new login replaces the entry.
        String saved = "[{\"server\":\"http://127.0.0.1:" + port
                + "\",\"username\":\"demo\",\"password\":\"demo-pass\",\"type\":\"xtream\",\"allowInsecureHttp\":true}]";
        RuntimeEnvironment.getApplication().getSharedPreferences("nova_services", 0).edit().putString("services", saved).commit();

        MainActivity activity = Ui.startBehindGate();
        JSONArray services = new JSONArray(activity.getSharedPreferences("nova_services", 0).getString("services", ""));
        // The start rewrote the list: the password is now in enc1: form, and allowInsecureHttp
        // kept its value through the rewrite.
        assertTrue(services.getJSONObject(0).getString("password").startsWith("enc1:"));
        assertTrue(services.getJSONObject(0).getBoolean("allowInsecureHttp"));
    }

    @Test
    public void homeTilesOpenEachSectionAndTheHeaderGoesHomeOrToSettings() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        View decor = activity.getWindow().getDecorView();
        // Each row holds the tile label, the tabIndex the tile sets, and a text the opened section
        // shows. For Movies that text is the screen's side menu instead of a title.
        String[][] sections = {
                {"Live TV", "1", "SELECT A CATEGORY"},
                {"Movies", "2", "Home\nLive TV\nMovies\nSeries\nFavorites\nSearch\nSettings"},
                {"Series", "6", "TV series categories"},
                {"Favorites", "3", "Your favorites"},
                {"Recently watched", "4", "Nothing watched yet."},
                {"Continue watching", "5", "Unfinished and recent titles appear here."},
        };
        for (String[] section : sections) {
            assertTrue(Ui.text(activity), Ui.text(activity).contains("What would you like to watch?"));
            ((View) Ui.find(decor, section[0]).getParent()).performClick();
            assertEquals(Integer.parseInt(section[1]), activity.state.tabIndex);
            assertTrue(Ui.text(activity), Ui.text(activity).contains(section[2]));
            // The movie screen has its own menu; every other section has the header's NOVA logo.
            View logo = Ui.find(decor, "NOVA");
            (logo.hasOnClickListeners() ? logo : Ui.find(decor, "Home")).performClick();
        }
        // Settings in the header is found by its content description.
        withDescription(decor, "Settings").performClick();
        assertTrue(Ui.text(activity), Ui.text(activity).contains("Saved services"));
    }

    /** A port of 127.0.0.1 that nothing listens on. */
    private static int closedPort() throws java.io.IOException {
        // Binding port 0 lets the system pick a free port. Closing the socket when the try block
        // ends leaves that port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static View withDescription(View view, String description) {
        // The search is depth-first: the view itself is checked before its children, and the first
        // match in child order wins. It returns null when nothing matches.
        if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withDescription(group.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }
}
