/*
 * Handles two settings buttons: type 0 checks for an app update, and other types reload the
 * playlist of the last used service. The update check will not start while a download is running.
 * It clears any leftover update file, and it asks for an activation code when no token is stored.
 * The playlist path disables the button while it works.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import app.ui.ErrorEvent;
import app.media.AppModel;
import app.media.ServiceStore;
import app.service.ServiceContext;
import tv.nova.player.MainActivity;

public final class UpdateButtonListener implements View.OnClickListener {
    
    public final int type;public final SettingsView owner;public final TextView button;

    public UpdateButtonListener(SettingsView owner, TextView button, int type) {
        
        this.type=type;
        this.owner=owner;this.button=button;
    }

    @Override
    public final void onClick(View v) {
        switch (type) {case 0: {
            SettingsView settingsView = owner;
            Context context = (MainActivity)
                ((ServiceContext) settingsView.model.serviceContext)
                    .activity;
            // A running download is reported as an error event, and nothing else happens.
            if (LicenseManager.downloading.get()) {
                LicenseManager.notifyActivity(
                        new WeakReference(context),
                        new ErrorEvent(
                                "An update download is already in progress.",
                                8));
                return;
            }
            // Any package downloaded earlier into the cache directory is deleted before a new
            // check.
            File staleUpdate = new File(context.getCacheDir(), "nova-update.apk");
            if (staleUpdate.exists())
                staleUpdate.delete();
            // With an empty token, UpdateCallback kind 0 opens the activation prompt. Only weak
            // references to the context and the button are handed on.
            if (LicenseManager.getToken(context).isEmpty()) {
                LicenseManager.notifyActivity(
                        new WeakReference(context),
                        new UpdateCallback(
                                new WeakReference<TextView>(button),
                                "Enter the activation code for this device.",
                                0));
            } else {
                LicenseManager.checkForUpdate(
                        new WeakReference(context),
                        new WeakReference<TextView>(button));
            }
return;
}
default: {
            SettingsView settingsView = owner;
            TextView touchView = button;
            touchView.setEnabled(false);
            touchView.setText("UPDATING…");
            AppModel model = settingsView.model;
            ServiceContext context = (ServiceContext) model.serviceContext;
            // The service is looked up by the id saved under "last_service". When no service is
            // found, a toast asks the user to connect first and the button is restored.
            ServiceEntry service = 
                context
                    .findService(
                        ((SharedPreferences) ((ServiceStore) context
                            .helper)
                            .prefs)
                            .getString("last_service", ""));
            if (service == null) {
                Toast.makeText(
                                (MainActivity)
                                    context
                                        .activity
                            ,
                                "Connect a service first.",
                                Toast.LENGTH_SHORT)
                        .show();
                touchView.setEnabled(true);
                touchView.setText("↻  UPDATE PLAYLIST");
            } else {
                ((SourceSetupScreen) model.loginScreen).messagePending =
                        true;
                ((SourceSetupScreen) model.loginScreen).onSavedService(service);
                if (service.hasEncrypted)
                    ((SourceSetupScreen) model.loginScreen)
                            .messagePending = false;}
return;}}
    }
}
