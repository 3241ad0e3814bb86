/*
 * Deletes a service when the dialog's confirm button is pressed. The entry is removed from the
 * context's service list, the saved "last_service" preference is dropped if it names that service,
 * the shortened list is saved through ServiceStore, and the setup screen is refreshed. The
 * holder's helper must be a ServiceStore, its prefs must be SharedPreferences and its services an
 * ArrayList of ServiceEntry.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.ArrayList;

import app.media.ServiceStore;
import app.service.ServiceContext;

public final class ServiceRemoveListener implements DialogInterface.OnClickListener {
    public final ServiceContext holder;
    public final ServiceEntry service;
    public final SourceSetupScreen screen;

    public ServiceRemoveListener(ServiceContext holder, ServiceEntry service, SourceSetupScreen screen) {
        this.holder = holder;
        this.service = service;
        this.screen = screen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ServiceContext serviceContext = this.holder;
        ServiceStore navigationController = (ServiceStore) serviceContext.helper;
        ArrayList<ServiceEntry> serviceList = (ArrayList) serviceContext.services;
        ServiceEntry target = this.service;
        String serviceId = target.id;
        // Removes the entry from the in-memory list. The saveServices call below is what persists
        // the change.
        ServiceStore.removeServiceById(serviceId, serviceList);
        // Forget the last used service if it is the one being removed
        SharedPreferences prefs = (SharedPreferences) navigationController.prefs;
        if (serviceId.equals(prefs.getString("last_service", ""))) {
            // Otherwise a later start could look up a service that no longer exists. apply writes
            // the change asynchronously.
            prefs.edit().remove("last_service").apply();
        }
        navigationController.saveServices(serviceList);
        // Refresh runs last, so the screen is built from the list that was just saved.
        serviceContext.refresh(this.screen);
    }
}
