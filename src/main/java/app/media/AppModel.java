/*
 * Bundles the setup screen and the service context so the settings screen can be handed both as
 * one object.
 */
package app.media;

import app.service.ServiceContext;
import app.ui2.SourceSetupScreen;

/**
 * What the settings screen works with: the setup screen its service rows open, and the saved
 * services with their store.
 */
public final class AppModel {
    public final SourceSetupScreen loginScreen;
    public final ServiceContext serviceContext;

    public AppModel(SourceSetupScreen loginScreen, ServiceContext serviceContext) {
        this.loginScreen = loginScreen;
        this.serviceContext = serviceContext;
    }
}
