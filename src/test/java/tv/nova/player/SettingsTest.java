/*
 * Exercises the Settings screen through the running activity. Each screen test connects the demo
 * login, opens a Settings section and changes a row through its choice dialog or a click. It then
 * checks three things together: the value stored in the nova_playback or nova_theme preferences,
 * the text shown on the row, and the effect on the next playback or on the palette held in
 * ThemePalette. The helpers at the end find a row by its title label and read the value label
 * beside it, so they depend on that row layout. The last two tests call the clamping rules
 * directly instead of going through the screen.
 */
package tv.nova.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui2.PlaybackUtils;
import app.ui2.ProgramViewHolder;
import app.ui2.ThemePalette;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void gearOpensSettingsAndVlcChoiceIsStoredWithAHintWhenVlcIsMissing() throws Exception {
        MainActivity activity = connected();
        Ui.openSettings(activity, "Playback");
        assertTrue(Ui.text(activity), Ui.text(activity).contains("SETTINGS"));
        assertEquals("Built-in", value(activity, "Video player"));

        // Item 1 of the Video player list is VLC. It is stored as the integer 1 under video_player
        // and the row shows VLC. No VLC app is installed on the test device, so a toast also hints
        // that it is missing, while the choice is still kept.
        choose(activity, "Video player", 1);
        assertEquals(1, playback(activity).getInt("video_player", 0));
        assertEquals("VLC", value(activity, "Video player"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("VLC is not installed yet."));

        // The Movies screen's own menu opens Settings too.
        Ui.click(activity, "\u2190  HOME");
        Ui.click(activity, "Movies");
        Ui.click(activity, "Settings");
        // The stored choice still shows when Settings is reached from the Movies menu instead of
        // the gear.
        assertEquals("VLC", value(activity, "Video player"));
    }

    @Test
    public void menuFocusShowsEachSectionAndRightAndLeftMoveBetweenMenuAndRows() throws Exception {
        MainActivity activity = connected();
        Ui.openSettings(activity, "Appearance");
        View menuEntry = Ui.find(activity.getWindow().getDecorView(), "Appearance");
        assertTrue(Ui.text(activity), Ui.text(activity).contains("Highlight color"));
        assertFalse(Ui.text(activity).contains("Video player"));

        // DPAD_RIGHT from the focused menu entry moves focus into the section's rows, onto Theme.
        // DPAD_LEFT from that row hands focus back to the same menu entry.
        key(menuEntry, KeyEvent.KEYCODE_DPAD_RIGHT);
        View themeRow = row(activity, "Theme");
        assertTrue(themeRow.hasFocus());
        key(themeRow, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(menuEntry.hasFocus());
    }

    @Test
    public void smoothChoiceSetsTheBufferPresetOfTheNextPlay() throws Exception {
        MainActivity activity = connected();
        openLive(activity);
        // Auto starts Balanced.
        assertEquals(1, activity.playerController.session.smoothnessProfile);

        Ui.openSettings(activity, "Playback");
        AlertDialog dialog = open(activity, "Playback smoothness");
        // Item 2's label pairs the preset name with how far behind live it plays. The 30 seconds
        // matches the 30000 ms target offset of profile 2 asserted in
        // presetValuesAndTheStoredProfileClamp.
        assertEquals("Smooth  \u00b7  about 30 seconds behind live", dialog.getListView().getAdapter().getItem(2));
        shadowOf(dialog).clickOnItem(2);
        Ui.settle();
        assertEquals("Smooth", value(activity, "Playback smoothness"));

        // The new profile is checked only after the channel is played again, because the value
        // belongs to the session started by that play.
        playFirstChannelAgain(activity);
        assertEquals(2, activity.playerController.session.smoothnessProfile);
    }

    @Test
    public void qualityChoiceCapsTheNextAdaptivePlay() throws Exception {
        MainActivity activity = connected();
        Ui.openSettings(activity, "Playback");
        // Item 2 is stored as quality_override 2 and labelled Up to 720p. On the next adaptive
        // .m3u8 play it appears as maxVideoHeight 720 in the player's track selection parameters.
        choose(activity, "Video quality", 2);
        assertEquals(2, playback(activity).getInt("quality_override", 0));
        assertEquals("Up to 720p", value(activity, "Video quality"));

        openLive(activity);
        assertTrue(activity.playerController.session.currentUrl.endsWith(".m3u8"));
        assertEquals(720, activity.playerController.session.player.getTrackSelectionParameters().maxVideoHeight);
    }

    @Test
    public void preferHlsOffMakesTheNextLivePlayUseTheTsUrl() throws Exception {
        MainActivity activity = connected();
        openLive(activity);
        assertTrue(activity.playerController.session.currentUrl.endsWith("/103.m3u8"));
        // Once the stream plays, its format is remembered for the channel.
        Ui.advanceUntil(() -> playback(activity).contains("working_formats"), 10_000);
        String remembered = playback(activity).getString("working_formats", "");
        // The entry maps the key demo:103, the service and stream, to the format that played, hls.
        assertTrue(remembered, remembered.contains("demo:103\":\"hls\""));

        Ui.openSettings(activity, "Playback");
        // The test expects a single click to turn the setting off, because the first play above
        // already used the .m3u8 URL.
        Ui.click(activity, "Prefer HLS streams");
        assertFalse(playback(activity).getBoolean("prefer_hls", true));
        // The formats remembered under the old setting are forgotten.
        assertFalse(playback(activity).contains("working_formats"));
        // Both the stored key and the in-memory PlaybackUtils.workingFormats are checked, since
        // either one left behind could steer the replay back to hls.
        assertTrue(PlaybackUtils.workingFormats.isEmpty());
        assertEquals("Off", value(activity, "Prefer HLS streams"));

        playFirstChannelAgain(activity);
        // With HLS not preferred and nothing remembered, the same stream 103 now plays from its
        // .ts URL.
        assertTrue(activity.playerController.session.currentUrl.endsWith("/103.ts"));
    }

    @Test
    public void debugOverlayShowsOnTheLivePreview() throws Exception {
        MainActivity activity = connected();
        Ui.openSettings(activity, "Playback");
        Ui.click(activity, "Debug overlay");
        assertTrue(playback(activity).getBoolean("debug_overlay", false));
        assertEquals("On", value(activity, "Debug overlay"));

        openLive(activity);
        // The overlay is checked on the preview started after the setting was switched on.
        assertEquals(View.VISIBLE, activity.playerController.debugOverlay.getVisibility());
    }

    @Test
    public void themeChoicesShowAtOnceAndAfterARelaunch() throws Exception {
        MainActivity activity = connected();
        Ui.openSettings(activity, "Appearance");
        // Item 1 of Highlight color is highlightColors[1], named Blue. The accent changes
        // immediately, without a relaunch.
        choose(activity, "Highlight color", 1);
        int blue = ThemePalette.highlightColors[1];
        assertEquals(blue, ThemePalette.accentColor);
        assertEquals("Blue", value(activity, "Highlight color"));
        // The rebuilt screen draws its selected menu entry in the new accent.
        assertEquals(blue, ((TextView) Ui.find(activity.getWindow().getDecorView(), "Appearance")).getCurrentTextColor());

        // Index 2 in each list gives Theme Ocean, Pane border Highlight and Text color Warm. The
        // checks below read the background from backgroundPalettes[2][0] and the text colour from
        // surfacePalettes[2][0].
        choose(activity, "Theme", 2);
        choose(activity, "Pane border", 2);
        choose(activity, "Text color", 2);
        assertEquals(ThemePalette.backgroundPalettes[2][0], ThemePalette.backgroundColor);
        assertEquals(ThemePalette.surfacePalettes[2][0], ThemePalette.textColor);
        assertEquals("Ocean", value(activity, "Theme"));
        assertEquals("Highlight", value(activity, "Pane border"));
        assertEquals("Warm", value(activity, "Text color"));
        // The Live TV panes are outlined in the highlight colour.
        activity.showHome();
        Ui.click(activity, "Live TV");
        View pane = activity.contentLoader.listView;
        while (!(pane.getBackground() instanceof GradientDrawable)) pane = (View) pane.getParent();
        // With Pane border set to Highlight, the pane's stroke uses the accent colour, blue.
        assertEquals(blue, shadowOf((GradientDrawable) pane.getBackground()).getStrokeColor());

        // A new process starts from the default palette; the stored choices bring the theme back.
        ThemePalette.paneBorder = 0;
        ThemePalette.surfaceIndex = 0;
        // After this reset the in-memory palette holds defaults, so the checks after the relaunch
        // can only pass if the choices are read back from stored preferences.
        ThemePalette.applySelection(0, 0);
        MainActivity again = Ui.relaunch();
        assertEquals(blue, ThemePalette.accentColor);
        assertEquals(ThemePalette.backgroundPalettes[2][0], ThemePalette.backgroundColor);
        assertEquals(ThemePalette.surfacePalettes[2][0], ThemePalette.textColor);
        Ui.openSettings(again, "Appearance");
        assertEquals("Blue", value(again, "Highlight color"));
        assertEquals("Highlight", value(again, "Pane border"));
    }

    @Test
    public void savedServiceShowsItsExpiryAndEditOpensTheSetupScreenFilledIn() throws Exception {
        MainActivity activity = connected();
        Ui.openSettings(activity, "Saved services");
        // The stand-in's demo account expires at 1924992000 s, shown in the device's date format.
        String expires = DateFormat.getMediumDateFormat(activity).format(new Date(1924992000000L));
        assertTrue(Ui.text(activity), Ui.text(activity).contains("Active \u00b7 expires " + expires));
        // The service row reads name, server URL and an IN USE marker for the service that is
        // connected.
        assertTrue(Ui.text(activity), Ui.text(activity).contains("demo  \u00b7  " + StandIns.shared().iptvUrl() + "  \u00b7  IN USE"));

        Ui.click(activity, "EDIT");
        assertTrue(Ui.text(activity), Ui.text(activity).contains("Connect your service"));
        // EDIT fills the setup fields with the saved server, username and password in readable
        // form.
        assertEquals(StandIns.shared().iptvUrl(), activity.menuController.serverField.getText().toString());
        assertEquals("demo", activity.menuController.usernameField.getText().toString());
        assertEquals("demo-pass", activity.menuController.passwordField.getText().toString());
        // BACK from a setup screen opened in Settings returns there.
        activity.onBackPressed();
        Ui.settle();
        assertTrue(Ui.text(activity), Ui.text(activity).contains("Saved services"));

        // Focusing the Saved services menu entry shows that section again before its CONNECT
        // button is clicked.
        Ui.find(activity.getWindow().getDecorView(), "Saved services").requestFocus();
        Ui.settle();
        Ui.click(activity, "CONNECT");
        assertTrue(Ui.text(activity), Ui.text(activity).contains("What would you like to watch?"));
    }

    @Test
    public void deletingTheLastServiceAfterConfirmingLeadsBackToSetup() throws Exception {
        MainActivity activity = connected();
        Ui.openSettings(activity, "Saved services");
        Ui.click(activity, "DELETE");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove this saved Xtream login from Nova TV?", shadowOf(dialog).getMessage().toString());
        // The negative button cancels the dialog, so the only saved service stays in the
        // navigator's list.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.settle();
        assertEquals(1, activity.navigator.services.size());

        Ui.click(activity, "DELETE");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle();

        // Confirming removes the last service: last_service is cleared, the list is emptied and
        // the setup screen returns.
        assertEquals("", activity.getSharedPreferences("nova_services", 0).getString("last_service", ""));
        assertTrue(activity.navigator.services.isEmpty());
        assertTrue(Ui.text(activity), Ui.text(activity).contains("Connect your service"));
    }

    @Test
    public void deletingAServiceNotInUseKeepsTheOneInUseAndStaysInSettings() throws Exception {
        MainActivity activity = connected();
        Ui.openSettings(activity, "Saved services");
        // A second login, gz, is added and becomes the service in use, which getLastService then
        // reports.
        Ui.click(activity, "+  ADD SERVICE");
        Ui.connectXtream(activity, "gz", "gz-pass");
        String inUse = activity.getLastService();
        assertEquals(2, activity.navigator.services.size());

        Ui.openSettings(activity, "Saved services");
        String server = StandIns.shared().iptvUrl();
        // The demo row is not in use, so it ends right after the server URL with no IN USE marker.
        // Its DELETE is the one clicked next.
        assertTrue(Ui.text(activity), Ui.text(activity).contains("demo  \u00b7  " + server + "\n"));
        Ui.click(activity, "DELETE");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle();

        assertEquals(inUse, activity.getLastService());
        // Settings is rebuilt from its first section.
        Ui.find(activity.getWindow().getDecorView(), "Saved services").requestFocus();
        Ui.settle();
        String screen = Ui.text(activity);
        assertFalse(screen, screen.contains("demo  \u00b7  "));
        assertTrue(screen, screen.contains("gz  \u00b7  " + server + "  \u00b7  IN USE"));
    }

    @Test
    public void updatePlaylistReloadsTheServiceInUse() throws Exception {
        MainActivity activity = connected();
        Ui.openSettings(activity, "Saved services");
        // Clearing the request log first lets the check below prove that UPDATE PLAYLIST made a
        // fresh get_live_categories call with the credentials in use.
        StandIns.shared().iptv.requests.clear();
        Ui.click(activity, "\u21bb  UPDATE PLAYLIST");
        assertEquals("Playlist updated  \u00b7  3 live categories", ShadowToast.getTextOfLatestToast());
        assertTrue(StandIns.shared().iptv.requests.toString(),
                StandIns.shared().iptv.requests.contains("/player_api.php?username=demo&password=demo-pass&action=get_live_categories"));
        assertTrue(Ui.text(activity), Ui.text(activity).contains("What would you like to watch?"));
    }

    @Test
    public void whatsNewShowsTheReleaseNotes() throws Exception {
        MainActivity activity = connected();
        Ui.openSettings(activity, "About");
        Ui.click(activity, "WHAT'S NEW");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What's new in v1.4.35", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Recent channels: the last 20 channels you watched"));
    }

    // --- rules under the jobs ---

    @Test
    public void storedThemeIndexesOutOfRangeAreClampedAtStart() throws Exception {
        StandIns.shared();
        SharedPreferences theme = RuntimeEnvironment.getApplication().getSharedPreferences("nova_theme", 0);
        // All three stored indexes are out of range. Background 99 clamps down to the last name,
        // accent -4 clamps up to 0, and text 42 clamps down to the last surface palette.
        theme.edit().putInt("background", 99).putInt("accent", -4).putInt("text", 42).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ThemePalette.backgroundNames.length - 1, ThemePalette.backgroundIndex);
        assertEquals(0, ThemePalette.accentIndex);
        assertEquals(ThemePalette.surfacePalettes.length - 1, ThemePalette.surfaceIndex);
        // Tinted text: the muted colour follows the accent instead of a fixed grey.
        assertEquals(ThemePalette.blendColor(0.55f, 0xFF97a9b9, ThemePalette.highlightColors[0]), ThemePalette.textMutedColor);
    }

    @Test
    public void presetValuesAndTheStoredProfileClamp() throws Exception {
        StandIns.shared();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("nova_playback", 0);
        // With nothing stored the profile reads 3. A stored 9 clamps down to 3 and -1 clamps up to
        // 0, so profiles run from 0 to 3.
        assertEquals(3, PlaybackUtils.getSmoothnessProfile(context));
        prefs.edit().putInt("smoothness_profile", 9).apply();
        assertEquals(3, PlaybackUtils.getSmoothnessProfile(context));
        prefs.edit().putInt("smoothness_profile", -1).apply();
        assertEquals(0, PlaybackUtils.getSmoothnessProfile(context));

        // The live offsets follow the profile: the target, 5 s less (never below 0) and 15 s more.
        MediaItem.LiveConfiguration low = PlaybackUtils.buildSource(context, "http://127.0.0.1/live/a/b/1.m3u8", 0, null, false)
                .getMediaItem().liveConfiguration;
        // Profile 0 targets 5000 ms. The minimum is 5000 - 5000 = 0 and the maximum is 5000 +
        // 15000 = 20000.
        assertEquals(List.of(5000L, 0L, 20000L), List.of(low.targetOffsetMs, low.minOffsetMs, low.maxOffsetMs));
        MediaItem.LiveConfiguration smooth = PlaybackUtils.buildSource(context, "http://127.0.0.1/live/a/b/1.m3u8", 2, null, false)
                .getMediaItem().liveConfiguration;
        // Profile 2 targets 30000 ms, with a minimum of 30000 - 5000 = 25000 and a maximum of
        // 30000 + 15000 = 45000.
        assertEquals(List.of(30000L, 25000L, 45000L), List.of(smooth.targetOffsetMs, smooth.minOffsetMs, smooth.maxOffsetMs));
    }

    // --- helpers ---

    private static MainActivity connected() throws Exception {
        // Common start for the screen tests: the demo login is connected, which leaves the
        // activity on home.
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        return activity;
    }

    private static SharedPreferences playback(MainActivity activity) {
        // Playback settings are kept in the nova_playback preferences. Mode 0 is
        // Context.MODE_PRIVATE.
        return activity.getSharedPreferences("nova_playback", 0);
    }

    /** Opens Live TV from home and picks a category, whose first channel (BBC One HD) starts in the preview. */
    private static void openLive(MainActivity activity) throws Exception {
        activity.showHome();
        Ui.click(activity, "Live TV");
        Ui.chooseCategory(activity, "UK Entertainment");
        assertEquals("BBC One HD", activity.state.currentPlaylist.name);
    }

    /** Opens Live TV again, which shows the category used last, and clicks its first channel. */
    private static void playFirstChannelAgain(MainActivity activity) throws Exception {
        activity.showHome();
        Ui.click(activity, "Live TV");
        assertEquals("UK Entertainment", activity.state.searchText);
        ((ProgramViewHolder) activity.contentLoader.recyclerView.findViewHolderForAdapterPosition(0)).itemView.performClick();
        Ui.settle();
        assertEquals("BBC One HD", activity.state.currentPlaylist.name);
    }

    private static View row(MainActivity activity, String title) {
        View label = Ui.find(activity.getWindow().getDecorView(), title);
        // When the title is missing, the failure message carries the whole screen text, which
        // shows which section was open instead.
        assertNotNull(title + "\n" + Ui.text(activity), label);
        // The row is the label's parent view; value reads its other children through it.
        return (View) label.getParent();
    }

    /** The value shown on the right of a settings row. */
    private static String value(MainActivity activity, String title) {
        android.view.ViewGroup row = (android.view.ViewGroup) row(activity, title);
        // The value is expected as the row's second child.
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    private static AlertDialog open(MainActivity activity, String title) {
        row(activity, title).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Checking the dialog title makes a click on the wrong row fail here rather than in a
        // later assertion.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void choose(MainActivity activity, String title, int item) throws InterruptedException {
        AlertDialog dialog = open(activity, title);
        shadowOf(dialog).clickOnItem(item);
        Ui.settle();
        // Each choice dialog in these tests is expected to close after a pick.
        assertFalse(dialog.isShowing());
    }

    private static void key(View view, int keyCode) {
        // Only a key-down event is dispatched; that is enough for the focus moves these tests
        // check.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }
}
