package app.update;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.ui.ErrorEvent;
import app.ui2.DeviceNotApprovedException;
import app.ui2.LicenseManager;
import app.ui2.UpdateCallback;
import app.ui2.UpdateDialogAction;

/**
 * Kind 1 asks the update service for the newest release, started by "CHECK FOR UPDATE". The reply
 * is {"versionName", "versionCode", "sha256"}: a newer versionCode opens the update offer, and
 * anything else reports that this version is current. Like the download, it holds only the
 * application context and weak references.
 */
public final class UpdateCheckTask implements Runnable {
    public final int kind;
    public final Context context;
    public final WeakReference<Activity> activityRef;
    public final WeakReference labelRef;
    /** The token sent with the check; null sends the stored licence token. */
    public final String token;

    public UpdateCheckTask(Context context, WeakReference<Activity> activityRef, WeakReference labelRef, int kind) {
        this(context, activityRef, labelRef, kind, null);
    }

    public UpdateCheckTask(Context context, WeakReference<Activity> activityRef, WeakReference labelRef, int kind, String token) {
        this.kind = kind;
        this.context = context;
        this.activityRef = activityRef;
        this.labelRef = labelRef;
        this.token = token;
    }

    @Override
    public void run() {
        Context ctx = this.context;
        try {
            JSONObject manifest = LicenseManager.fetchJson(ctx, "/v1/update", "GET", null, token != null ? token : LicenseManager.getToken(ctx));
            long versionCode = manifest.optLong("versionCode", 0L);
            String versionName = manifest.optString("versionName", "").trim();
            // The versionCode travels with the offer to the download, which only runs its package,
            // version and signer checks for a positive value. A release without one is never
            // offered, so every installed update passes those checks.
            if (versionCode > 0 && versionCode > LicenseManager.getVersionCode(ctx)) {
                LicenseManager.notifyActivity(this.activityRef, new UpdateDialogAction(
                        this.activityRef,
                        this.labelRef,
                        versionName.isEmpty() ? String.valueOf(versionCode) : versionName,
                        LicenseManager.getVersionName(ctx),
                        manifest,
                        versionCode));
            } else {
                LicenseManager.showStatus(this.activityRef, this.labelRef, "CHECK FOR UPDATE");
                LicenseManager.notifyActivity(this.activityRef,
                        new ErrorEvent("Nova TV " + LicenseManager.getVersionName(ctx) + " is up to date.", 8));
            }
        } catch (DeviceNotApprovedException e) {
            // A refused token is cleared, and the activation prompt takes the label's place, as
            // for a refused download.
            LicenseManager.clearLicense(ctx);
            LicenseManager.notifyActivity(this.activityRef,
                    new UpdateCallback(this.labelRef, LicenseManager.errorMessage(e, "This device is not approved."), 0));
        } catch (Exception e) {
            LicenseManager.showStatus(this.activityRef, this.labelRef, "CHECK FOR UPDATE");
            LicenseManager.notifyActivity(this.activityRef,
                    new ErrorEvent(LicenseManager.errorMessage(e, "Could not check for updates."), 8));
        } finally {
            // checkForUpdate clears the flag only when the activity is already gone, so every
            // exit here clears it to let the next check start.
            LicenseManager.checkingForUpdate.set(false);
        }
    }
}
