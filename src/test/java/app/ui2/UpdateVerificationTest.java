/*
 * Checks LicenseManager.verifyDownloadedUpdate against the package info that Robolectric's
 * ShadowPackageManager reports for the installed app and for the update file's path. Setup gives
 * the installed package two signers and records its version code. Each test then registers archive
 * info for the cache file and expects either success or an exception naming the check that failed.
 * The file itself is never written; only the info registered for its absolute path is read.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.StandIns;

/** The checks a downloaded update passes before the installer sees it: package, versionCode, signer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateVerificationTest {
    private static final Signature OURS = new Signature("a1b2c3");
    private static final Signature CO_SIGNER = new Signature("d4e5f6");
    private static final String VERSION_CHECK = "The downloaded update has an unexpected package or version.";
    private static final String SIGNER_CHECK = "The downloaded update was signed by a different certificate.";

    private Application app;
    private ShadowPackageManager packages;
    private File apk;
    private long installed;

    @Before
    public void installedWithTwoSigners() throws Exception {
        // LicenseManager reads the service address once per class loader, so it is set first.
        StandIns.shared();
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        // Edits the installed package's info in place, so the check sees these signers as the
        // app's own.
        PackageInfo info = packages.getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = signers(OURS, CO_SIGNER);
        // The installed version; each offered version below is written relative to it, such as
        // installed + 65.
        installed = info.getLongVersionCode();
        apk = new File(app.getCacheDir(), "nova-update.apk");
    }

    /**
     * SigningInfo has no public constructor here, so it is made through Shadow and filled through
     * its shadow.
     */
    private static SigningInfo signers(Signature... signatures) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(signatures);
        return info;
    }

    private void archive(String packageName, long versionCode, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signers(signatures);
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), info);
    }

    /**
     * fail() throws an AssertionError, which is not an Exception, so an accepted file escapes the
     * catch and fails the test.
     */
    private void rejected(long expectedVersionCode, String message) {
        try {
            LicenseManager.verifyDownloadedUpdate(app, apk, expectedVersionCode);
            fail("accepted");
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void theSamePackageAtTheOfferedNewerVersionSignedAlikePasses() throws Exception {
        // The signers may be listed in another order.
        archive(app.getPackageName(), installed + 65, CO_SIGNER, OURS);
        // The signer sets are equal, so a different listing order still passes.
        LicenseManager.verifyDownloadedUpdate(app, apk, installed + 65);
    }

    @Test
    public void anotherPackageOrVersionIsRejected() {
        // No archive info is registered for the path yet, so the file reads as no package and gets
        // the version message.
        rejected(installed + 65, VERSION_CHECK); // not a package at all
        archive("com.example.other", installed + 65, OURS, CO_SIGNER);
        rejected(installed + 65, VERSION_CHECK);
        // The file's versionCode must be the one the update service offered.
        archive(app.getPackageName(), installed + 66, OURS, CO_SIGNER);
        // 66 is newer than the installed version but is not the 65 that was offered, so it is
        // rejected.
        rejected(installed + 65, VERSION_CHECK);
        // and newer than the installed one.
        archive(app.getPackageName(), installed, OURS, CO_SIGNER);
        // The offered and file versions agree but equal the installed one; it must be strictly
        // newer.
        rejected(installed, VERSION_CHECK);
    }

    @Test
    public void anotherOrMissingOrPartialSignerIsRejected() {
        // A foreign certificate in place of ours fails even though the other signer matches.
        archive(app.getPackageName(), installed + 65, new Signature("0badc0de"), CO_SIGNER);
        rejected(installed + 65, SIGNER_CHECK);
        // Only one of the two installed signers counts as partial and fails too.
        archive(app.getPackageName(), installed + 65, OURS);
        rejected(installed + 65, SIGNER_CHECK);
        archive(app.getPackageName(), installed + 65);
        rejected(installed + 65, SIGNER_CHECK);
    }
}
