/*
 * Hands the downloaded update to the system installer after checking that the file exists and that
 * this app may request installs. Every failure shows a toast through ErrorEvent kind 8 instead of
 * throwing, and the missing-permission case also opens the settings page.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

import app.ui2.ActivityCallback2;

/**
 * Kind 28 opens the system installer for the verified update in cacheDir/nova-update.apk. The
 * installer cannot read the app's cache directly, so the file is shared through the FileProvider
 * authority packageName + ".update" with a read grant for this one intent.
 */
public final class StatusEvent implements ActivityCallback2 {
    public final int kind;

    public StatusEvent(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onReady(Activity activity) {
        File apk = new File(activity.getCacheDir(), "nova-update.apk");
        // Without the file there is nothing to share, and getUriForFile would fail, so the error
        // toast comes first and the method returns.
        if (!apk.exists()) {
            new ErrorEvent("The downloaded update is missing. Please check again.", 8).onReady(activity);
            return;
        }
        // The permission can be withdrawn while the download runs, so it is checked again here,
        // the same way the Download button checks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            new ErrorEvent("Allow Nova TV to install updates, then check again.", 8).onReady(activity);
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
            // FLAG_ACTIVITY_NEW_TASK lets the settings page and the installer open as separate
            // tasks.
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(settings);
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".update", apk);
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. Without it, the installer could
        // not read the APK.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(install);
        } catch (ActivityNotFoundException e) {
            new ErrorEvent("No installer is available on this device.", 8).onReady(activity);
        }
    }
}
