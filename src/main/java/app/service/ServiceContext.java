/*
 * Holds the list of saved services and the settings-screen entry points that work on it.
 * findService is the lookup that the navigation code uses to turn the last-used service id into a
 * ServiceEntry. show stops playback and then swaps in a freshly built SettingsView. refresh falls
 * back to the setup screen once the list is empty. Everything except accountCache is meant for the
 * main thread.
 */
package app.service;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.media.AppModel;
import app.media.ServiceStore;
import app.ui2.AccountStatus;
import app.ui2.ChannelListState;
import app.ui2.LivePlaybackController;
import app.ui2.ServiceEntry;
import app.ui2.SettingsView;
import app.ui2.SourceSetupScreen;
import tv.nova.player.MainActivity;

/**
 * The saved services and what the settings screen needs around them. StartupLoader fills
 * servicePrefs, helper and services at launch; until then the list is empty.
 */
public final class ServiceContext {
    public final MainActivity activity;
    public final ChannelListState state;
    public final LivePlaybackController playerController;
    /**
     * Saved order is kept. findService returns the first entry whose id matches, so if an id
     * appears twice, the later entries are never found.
     */
    public final ArrayList<ServiceEntry> services = new ArrayList<>();
    /**
     * Account status per service id. Entries are written from the checking threads, so the map
     * must be safe for concurrent use.
     */
    public final ConcurrentHashMap<String, AccountStatus> accountCache = new ConcurrentHashMap<>();
    /**
     * servicePrefs and helper are null until StartupLoader sets them, so code that runs before
     * startup must not use them.
     */
    public SharedPreferences servicePrefs;
    public ServiceStore helper;

    public ServiceContext(MainActivity activity, ChannelListState state, LivePlaybackController playerController) {
        this.activity = activity;
        this.state = state;
        this.playerController = playerController;
    }

    /** The saved service with this id, or null when there is none. */
    public ServiceEntry findService(String id) {
        // A null or empty id returns null without scanning, so no saved service can be matched by
        // an empty id.
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (ServiceEntry service : services) {
            if (id.equals(service.id)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Shows the settings screen. Its service rows open the given setup screen to connect, edit or
     * add a service.
     */
    public void show(SourceSetupScreen loginScreen) {
        // Nothing on the settings screen shows the player, so playback stops with the old screen.
        playerController.stopPlayback();
        // A new AppModel and SettingsView are built on each call, so the screen always reflects
        // the current services list.
        SettingsView settings = new SettingsView(activity, new AppModel(loginScreen, this));
        activity.setContentView(settings.buildView());
    }

    /** Same as show; the Settings menu entry calls it by this name. */
    public void open(SourceSetupScreen loginScreen) {
        show(loginScreen);
    }

    /**
     * Rebuilds the settings screen after a service was removed. Once the last one is gone there is
     * nothing to browse or connect, so the setup screen comes back as at a first start.
     */
    public void refresh(SourceSetupScreen loginScreen) {
        if (services.isEmpty()) {
            // Resetting the page and clearing loaded content keeps no stale channels from the
            // removed service behind the setup screen.
            state.pageIndex = 0;
            activity.contentLoader.clear();
            loginScreen.buildLayout();
            return;
        }
        show(loginScreen);
    }
}
