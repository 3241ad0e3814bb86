/*
 * Callback handed an Activity; LicenseManager.notifyActivity wraps one for posting to the UI
 * thread.
 */
package app.ui2;

import android.app.Activity;

public interface ActivityCallback2 {
    void onReady(Activity activity);
}
