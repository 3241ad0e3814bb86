/*
 * Runnable that hands a stored token and flag back to its owner's select, but only while the
 * weakly held activity is still alive and not finishing. A collected or closing activity makes the
 * run do nothing.
 */
package app.ui2;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class ActivityCallback implements Runnable {

    public final WeakReference activityRef;
    public final SelectionCallback owner;
    public final boolean startFree;
    public final String returnToken;

    public ActivityCallback(WeakReference activityRef, SelectionCallback owner,
                          boolean startFree, String returnToken) {
        this.activityRef = activityRef;
        this.owner = owner;
        this.startFree = startFree;
        this.returnToken = returnToken;
    }

    @Override
    public void run() {
        Activity activity = (Activity) activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            owner.select(returnToken, startFree);
        }
    }
}
