/*
 * Offers a newer app version once an activity is ready. It restores the update button's label and
 * shows a dialog comparing the current and latest versions. Download passes the update info and
 * file size to UpdateInstallClickListener, together with the weak activity and button references.
 * Not now only dismisses the dialog.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class UpdateDialogAction implements ActivityCallback2 {
    
    public final WeakReference<Activity> activityRef;
    public final WeakReference<TextView> viewRef; 
    public final String latestVersion;public final String currentVersion;public final JSONObject updateInfo;public final long fileSize;
    public UpdateDialogAction(
        WeakReference<Activity> activityRef,
        WeakReference<TextView> viewRef,
        String latestVersion,
        String currentVersion,
        JSONObject updateInfo,
        long fileSize
    ){
        this.activityRef=activityRef;
        this.viewRef=viewRef;
        this.latestVersion=latestVersion;
        this.currentVersion=currentVersion;
        this.updateInfo=updateInfo;
        this.fileSize=fileSize;
    }
    
    @Override
    public final void onReady(Activity activity){
        LicenseManager.showStatus(
            activityRef,
            viewRef,
            "CHECK FOR UPDATE"
        );

        // The dialog is built on the activity passed to onReady. The listener keeps activityRef
        // instead, which may be cleared by the time Download is pressed.
        new AlertDialog.Builder(activity)
            .setTitle("Update " + latestVersion)
            .setMessage(
                "Nova TV " +
                currentVersion +
                " can be replaced with " +
                latestVersion +
                "."
            )
            .setNegativeButton(
                "Not now",
                new DismissListener(1)
            )
            .setPositiveButton(
                "Download",
                new UpdateInstallClickListener(
                    activityRef,
                    viewRef,
                    updateInfo,
                    fileSize
                )
            )
            .show();
    }
}
