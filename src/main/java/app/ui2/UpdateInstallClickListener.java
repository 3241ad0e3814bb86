/*
 * Handles the confirm button of an update dialog. On API 26 and later it first checks that the app
 * may install packages; if not, it notifies the activity and opens the system unknown-sources
 * setting for this package. Otherwise it reads the expected sha256 from updateInfo and queues an
 * UpdateDownloader on LicenseManager.updateExecutor. LicenseManager.downloading is a
 * compare-and-set guard, so a click while the flag is set only shows a notice.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.ui.ErrorEvent;

/** Click handler that starts the update download. */
 public final class UpdateInstallClickListener implements DialogInterface.OnClickListener {

    /**
     * Held weakly so the listener does not keep a finished activity alive; every use calls get()
     * and stops on null.
     */
    public final WeakReference activityRef;
    public final WeakReference contextRef;
    public final JSONObject updateInfo;
    public final long fileSize;

    public UpdateInstallClickListener(WeakReference activityRef, WeakReference contextRef, JSONObject updateInfo, long fileSize) {
        this.activityRef = activityRef;
        this.contextRef = contextRef;
        this.updateInfo = updateInfo;
        this.fileSize = fileSize;
    }

    public void onClick(DialogInterface dialogInterface, int n) {
        Activity host = (Activity) activityRef.get();
        if (host == null) {
            return;
        }
        // Without permission to install packages, send the user to the per-app setting first.
        if (Build.VERSION.SDK_INT >= 26 && !host.getPackageManager().canRequestPackageInstalls()) {
            LicenseManager.notifyActivity(new WeakReference(host), new ErrorEvent("Allow Nova TV to install updates, then check again.", 8));
            Intent settings = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + host.getPackageName()));
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
            settings.addFlags(268435456);
            host.startActivity(settings);
            return;
        }
        // A missing sha256 key becomes an empty string passed to the downloader.
        String expectedSha = updateInfo.optString("sha256", "");
        // The activity is fetched again, and if it has been collected since the first check,
        // nothing is downloaded and no message is shown.
        Activity liveHost = (Activity) activityRef.get();
        if (liveHost != null) {
            // The downloader receives the application context, not the activity.
            Context appCtx = liveHost.getApplicationContext();
            // compareAndSet sets the flag from false to true atomically, so two quick clicks
            // cannot both start a download.
            if (!LicenseManager.downloading.compareAndSet(false, true)) {
                LicenseManager.notifyActivity(new WeakReference(liveHost), new ErrorEvent("An update download is already in progress.", 8));
            } else {
                LicenseManager.showStatus(activityRef, contextRef, "DOWNLOADING…");
                UpdateDownloader downloadTask = new UpdateDownloader(appCtx, activityRef, contextRef, expectedSha, fileSize);
                LicenseManager.updateExecutor.execute(downloadTask);
            }
        }
    }
}
