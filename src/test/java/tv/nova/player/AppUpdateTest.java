/*
 * Runs the About screen's update flow end to end through the Ui helpers. The flow opens the screen
 * behind the licence gate, checks for an update with UpdateCheckTask and downloads with
 * UpdateDownloader. Both tasks run on the test thread and are followed by Ui.settle(), so the UI
 * work they post has finished before assertions. They reach the activity and button through
 * WeakReferences, and results show up as dialogs, toasts, started intents and the file
 * nova-update.apk in the cache dir. A call without a token ends at the activation prompt.
 */
package tv.nova.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import app.ui2.LicenseManager;
import app.ui2.UpdateDownloader;
import app.update.UpdateCheckTask;
import stubs.LicenseService;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    // The update stand-in answers any Bearer token. It is handed to the check and the download
    // only; nothing is stored, so the licence gate stays closed.
    private static final String BEARER = "stand-in-bearer";

    private MainActivity activity;
    private TextView button;

    /**
     * Connects an Xtream account with the demo login, opens Settings at About and finds the button
     * by its label.
     */
    private void openAbout() throws Exception {
        activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        Ui.openSettings(activity, "About");
        button = (TextView) Ui.find(activity.getWindow().getDecorView(), "CHECK FOR UPDATE");
    }

    /**
     * Downloads with the given expected SHA-256 and token for LicenseService.VERSION_CODE. It
     * returns the target path whether or not a file remains there.
     */
    private File download(String sha256, String token) throws Exception {
        new UpdateDownloader(activity.getApplicationContext(), new WeakReference<>(activity), new WeakReference<>(button),
                sha256, LicenseService.VERSION_CODE, token).run();
        Ui.settle();
        return new File(activity.getCacheDir(), "nova-update.apk");
    }

    @Test
    public void checkWithoutALicenceAsksForTheActivationCode() throws Exception {
        openAbout();
        // No licence is stored, so the click asks for the activation code instead of checking.
        button.performClick();
        Ui.settle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Activate Nova TV", shadowOf(prompt).getTitle().toString());
        assertEquals("Enter the activation code for this device.", shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void checkOffersTheNewVersionBesideTheInstalledOne() throws Exception {
        openAbout();
        new UpdateCheckTask(activity.getApplicationContext(), new WeakReference<>(activity), new WeakReference<>(button), 1, BEARER).run();
        Ui.settle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update 1.5.0", shadowOf(offer).getTitle().toString());
        assertEquals("Nova TV 1.4.35 can be replaced with 1.5.0.", shadowOf(offer).getMessage().toString());
        // The button is back to its label once the check has finished.
        assertEquals("CHECK FOR UPDATE", button.getText().toString());
    }

    @Test
    public void downloadWithAnotherChecksumIsRejectedAndRemoved() throws Exception {
        openAbout();
        // A 64-character hex string, the length of a SHA-256 digest, that is not the file's
        // digest.
        File apk = download("0".repeat(64), BEARER);
        assertEquals("The update failed its integrity check. Please retry.", ShadowToast.getTextOfLatestToast());
        // A file that fails the checksum is deleted rather than left in the cache.
        assertFalse(apk.exists());

        // Without a token the service refuses the file and the activation code is asked for.
        download(StandIns.shared().license.apkSha256(), null);
        assertEquals("Activate Nova TV", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void verifiedDownloadOpensTheInstaller() throws Exception {
        openAbout();
        // Gives the installed app and the downloaded archive the same single signer, the right
        // package and the offered version code, so verifyDownloadedUpdate accepts the file.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        SigningInfo signers = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signers).setSignatures(new Signature[] {new Signature("a1b2c3")});
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signers;
        PackageInfo update = new PackageInfo();
        update.packageName = activity.getPackageName();
        update.setLongVersionCode(LicenseService.VERSION_CODE);
        update.signingInfo = signers;
        packages.setPackageArchiveInfo(new File(activity.getCacheDir(), "nova-update.apk").getAbsolutePath(), update);

        // Without leave to install packages, the system setting that grants it opens instead.
        download(StandIns.shared().license.apkSha256(), BEARER);
        // The app may not install packages yet, so the unknown-sources settings screen is opened
        // instead of the installer.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());

        // Once installs are allowed, the same download goes on to the installer.
        packages.setCanRequestPackageInstalls(true);
        File apk = download(StandIns.shared().license.apkSha256(), BEARER);

        assertTrue(apk.exists());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file is passed as a content URI through the app's provider, not a file path.
        assertEquals("content://tv.nova.player.update/update/nova-update.apk", install.getData().toString());
        // The read grant lets the installer open the file through that URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("CHECK FOR UPDATE", button.getText().toString());
    }
}
