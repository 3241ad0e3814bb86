/*
 * Handles clicks on a saved service row in settings. Type 0 opens the service, type 1 opens it for
 * editing in the source setup screen, and other types ask for confirmation before deleting it.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.View;

import app.media.AppModel;
import app.service.ServiceContext;
import tv.nova.player.MainActivity;

public final class ServiceItemClickListener implements View.OnClickListener {
    
    public final int type;public final SettingsView owner;public final ServiceEntry service;

    public ServiceItemClickListener(SettingsView owner, ServiceEntry service, int type) {
        
        this.type=type;this.owner=owner;this.service=service;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {case 0:
            owner.model.loginScreen.onSavedService(service);
return;
case 1: {
            SourceSetupScreen screen = owner.model.loginScreen;
        // The page index is set before buildLayout runs, and the mode is set before the fields are
        // filled. Focus then goes to whichever field matches m3uMode.
        screen.playlistState.pageIndex = 4;
        screen.buildLayout();
        ServiceEntry entry = service;
        screen.setM3uMode(entry.isM3u);
        screen.fillFields(entry);
        (screen.m3uMode
                ? screen.m3uField : screen.serverField).requestFocus();
return;
}
default: {
            AppModel model = (owner.model);
        ServiceContext context = (ServiceContext) model.serviceContext;
        // Cancel only dismisses the dialog. Delete hands the context, the entry and the login
        // screen to ServiceRemoveListener. The message depends on whether the entry is an M3U
        // playlist.
        new AlertDialog.Builder((MainActivity) context.activity)
                .setTitle("Delete saved service?")
                .setMessage(service.isM3u
                        ? "Remove this saved M3U playlist from Nova TV?"
                        : "Remove this saved Xtream login from Nova TV?")
                .setNegativeButton("Cancel",
                        new DismissListener(2))
                .setPositiveButton("Delete", new ServiceRemoveListener(
                        context, service, model.loginScreen))
                .show();
return;}}
    }
}
