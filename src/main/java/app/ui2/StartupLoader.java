/*
 * Runs one of three jobs, chosen by kind: refresh the content list, recreate the activity, or the
 * one-time startup. Startup loads favorites, opens the service storage, and parses the saved
 * services JSON, decrypting each field. It keeps damaged entries, rewrites the storage when plain
 * values are found, and drops watch history that belongs to unknown services. It then rebuilds the
 * source screen and either asks again for a damaged service's details or posts a connect for the
 * last-used or newest one. The steps run in this order because each later step reads the services
 * list the earlier ones fill.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.media.ServiceStore;
import app.service.ServiceContext;
import app.ui.DeferredAction;
import app.ui.PageController;
import tv.nova.player.MainActivity;

public final class StartupLoader implements Runnable {
    /**
     * 0 refreshes the list, 1 recreates the activity, and any other value runs the startup
     * sequence.
     */
    public final int kind;
    public final MainActivity activity;

    public StartupLoader(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.contentLoader.refreshList();
                break;

            case 1:
                activity.recreate();
                break;

            default: {
                MainActivity host = activity;

                // The started flag makes startup run at most once per state; a later run, or one
                // on a finishing activity, does nothing.
                if (host.state.started || host.isFinishing()) {
                    break;
                }

                // Set before the work, so a second run queued meanwhile stops at the guard above.
                host.state.started = true;
                host.licenseScreen.showing = false;

                PageController sportsController = host.sportsController;
                // Favorites come from the nova_library "favorites" set, with an empty set if the
                // key is missing; addAll keeps any ids already present.
                SharedPreferences sportsPrefs = ((MainActivity) sportsController.owner)
                        .getSharedPreferences("nova_library", Context.MODE_PRIVATE);

                ((ChannelListState) sportsController.primary).seenIds.addAll(
                        sportsPrefs.getStringSet("favorites", new HashSet<>())
                );

                ServiceContext navigator = host.navigator;
                Context context = (MainActivity) navigator.activity;

                navigator.servicePrefs = context.getSharedPreferences("nova_services", Context.MODE_PRIVATE);
                navigator.helper = new ServiceStore(context, 25);

                ArrayList<ServiceEntry> services = (ArrayList<ServiceEntry>) navigator.services;
                // The shared list is cleared now but filled only after parsing ends, so on a parse
                // failure it stays empty.
                services.clear();

                ServiceStore helper = (ServiceStore) navigator.helper;

                ArrayList<ServiceEntry> loadedServices = new ArrayList<>();
                SharedPreferences storagePrefs = (SharedPreferences) helper.prefs;
                // A missing key yields "[]", which parses to zero services without error.
                String rawPayload = storagePrefs.getString("services", "[]");
                boolean rewriteNeeded = false;

                try {
                    JSONArray servicesJson = new JSONArray(rawPayload);

                    for (int i = 0; i < servicesJson.length(); i++) {
                        JSONObject serviceJson = servicesJson.optJSONObject(i);

                        // Array elements that are not JSON objects are skipped.
                        if (serviceJson == null) {
                            continue;
                        }

                        String rawServer = serviceJson.optString("server", "");
                        String rawUsername = serviceJson.optString("username", "");
                        String rawPassword = serviceJson.optString("password", "");

                        // Values not yet stored with the enc1: prefix cause the list to be saved again.
                        if (Build.VERSION.SDK_INT >= 23
                                && ((!rawServer.isEmpty() && !rawServer.startsWith("enc1:"))
                                || (!rawUsername.isEmpty() && !rawUsername.startsWith("enc1:"))
                                || (!rawPassword.isEmpty() && !rawPassword.startsWith("enc1:"))))
                        {
                            rewriteNeeded = true;
                        }

                        // A null result marks a field that could not be decrypted; the entry is
                        // then treated as damaged.
                        String server = ProviderHelper.decryptValue(rawServer);
                        String username = ProviderHelper.decryptValue(rawUsername);
                        String password = ProviderHelper.decryptValue(rawPassword);
                        // Entries that could not be decrypted keep their raw values for a later re-login.
                        boolean damaged = server == null || username == null || password == null;

                        if (damaged) {
                            if (server == null) {
                                server = "";
                            }

                            if (username == null) {
                                username = "";
                            }

                            if (password == null) {
                                password = "";
                            }
                        }

                        // Only the exact type "m3u" marks a playlist; a missing or other type is
                        // treated as xtream.
                        boolean isM3u = "m3u".equals(serviceJson.optString("type", "xtream"));

                        // Healthy entries need a server, and healthy xtream entries also need a
                        // username and password; damaged entries are kept either way. Example: an
                        // xtream entry with an empty password is dropped, while one whose password
                        // failed to decrypt is kept.
                        if (server.isEmpty() && !damaged) {
                            continue;
                        }

                        if (!isM3u && !damaged && (username.isEmpty() || password.isEmpty())) {
                            continue;
                        }

                        String id;

                        if (server.isEmpty()) {
                            // Damaged entries with no usable server get an id from a hash of the
                            // raw server and username strings, so two such entries with equal raw
                            // strings share an id.
                            id = "relogin:" + Integer.toHexString((rawServer + rawUsername).hashCode());
                        } else if (isM3u) {
                            id = ServiceStore.buildCacheKey("m3u", server);
                        } else {
                            id = ServiceStore.buildCacheKey(server, username);
                        }

                        if (isM3u) {
                            // A last_service value of the form m3u|<server> is replaced with this
                            // entry's id, so the lookup by id further down finds it.
                            if (storagePrefs.getString("last_service", "")
                                    .equals("m3u|" + server)) {
                                storagePrefs.edit().putString("last_service", id).apply();
                            }

                            boolean allowHttp = serviceJson.optBoolean("allowInsecureHttp", false);

                            // Damaged entries keep empty connection fields and carry the three raw
                            // stored strings, with the seventh argument set to true.
                            if (damaged) {
                                loadedServices.add(new ServiceEntry(
                                        id,
                                        "",
                                        "",
                                        "",
                                        true,
                                        allowHttp,
                                        true,
                                        rawServer,
                                        rawUsername,
                                        rawPassword
                                ));
                            } else {
                                loadedServices.add(new ServiceEntry(
                                        id,
                                        server,
                                        "",
                                        "",
                                        true,
                                        allowHttp,
                                        false,
                                        null,
                                        null,
                                        null
                                ));
                            }
                        } else if (damaged) {
                            loadedServices.add(new ServiceEntry(
                                    id,
                                    "",
                                    "",
                                    "",
                                    false,
                                    serviceJson.optBoolean("allowInsecureHttp", false),
                                    true,
                                    rawServer,
                                    rawUsername,
                                    rawPassword
                            ));
                        } else {
                            loadedServices.add(new ServiceEntry(
                                    id,
                                    server,
                                    username,
                                    password,
                                    false,
                                    serviceJson.optBoolean("allowInsecureHttp", false),
                                    false,
                                    null,
                                    null,
                                    null
                            ));
                        }
                    }

                    // The rewrite saves only loadedServices, so entries skipped above vanish from
                    // storage whenever a rewrite happens.
                    if (rewriteNeeded) {
                        helper.saveServices(loadedServices);
                    }
                } catch (Exception ignored) {
                    // Unreadable data is kept as a recovery copy and no services are loaded.
                    storagePrefs.edit().putString("services_backup", rawPayload).apply();
                    // Throws away any entries parsed before the failure, so nothing partial is
                    // loaded.
                    loadedServices.clear();
                }

                services.addAll(loadedServices);

                // The check reads navigator.servicePrefs, so the toast appears on every startup
                // for as long as a services_backup key stays there.
                if (((SharedPreferences) navigator.servicePrefs).contains("services_backup")) {
                    Toast.makeText(
                            context,
                            "Saved services could not be read. A recovery copy was kept.",
                            Toast.LENGTH_LONG
                    ).show();
                }

                // Ids of every service loaded, used to tell whether each history entry still
                // belongs to a service.
                HashSet<String> knownServiceIds = new HashSet<>();

                for (ServiceEntry service : services) {
                    knownServiceIds.add(service.id);
                }

                LivePlaybackController playbackController = host.playerController;
                WatchHistory watchHistory = new WatchHistory(
                        playbackController.activity.getSharedPreferences(
                                "nova_history",
                                Context.MODE_PRIVATE
                        )
                );
                // The new history store from nova_history becomes the playback controller's
                // resumeStore before pruning, so both see the same entries.
                playbackController.resumeStore = watchHistory;

                // Drop history entries that belong to services no longer present.
                Iterator<HistoryEntry> historyIterator = watchHistory.entries.iterator();
                boolean pruned = false;

                while (historyIterator.hasNext()) {
                    HistoryEntry historyEntry = historyIterator.next();

                    // Entries with an empty serviceId are always kept; only those naming an
                    // unknown service are removed.
                    if (!historyEntry.serviceId.isEmpty()
                            && !knownServiceIds.contains(historyEntry.serviceId))
                    {
                        historyIterator.remove();
                        pruned = true;
                    }
                }

                // History is saved only when at least one entry was removed.
                if (pruned) {
                    watchHistory.save();
                }

                // With no services, the screen is reset and built empty, and no connect is
                // started.
                if (((ArrayList<?>) host.navigator.services).isEmpty()) {
                    host.contentLoader.clear();
                    host.menuController.buildLayout();

                    break;
                }

                ServiceContext serviceNavigator = host.navigator;
                ArrayList<ServiceEntry> availableServices =
                        (ArrayList<ServiceEntry>) serviceNavigator.services;
                ServiceEntry selectedService;

                if (availableServices.isEmpty()) {
                    selectedService = null;
                } else {
                    SharedPreferences storage =
                            (SharedPreferences) ((ServiceStore) serviceNavigator.helper).prefs;
                    String lastServiceId = storage.getString("last_service", "");
                    ServiceEntry lastSelectedService = serviceNavigator.findService(lastServiceId);

                    // The last_service id wins if it matches a loaded service; otherwise the last
                    // entry in the list is used. Example: three services and an empty last_service
                    // select the third.
                    selectedService = lastSelectedService != null
                            ? lastSelectedService
                            : availableServices.get(availableServices.size() - 1);
                }

                // The screen is rebuilt before the fields are filled, so the values set below land
                // on the new layout.
                host.contentLoader.clear();
                host.menuController.buildLayout();

                if (selectedService == null) {
                    break;
                }

                SourceSetupScreen sourceSetupScreen = host.menuController;

                // An entry that could not be decrypted has nothing to connect with: a connect
                // posted for it would stop at the empty fields with CONNECT still disabled, so the
                // screen asks for the details again, as onSavedService does from Settings.
                if (selectedService.hasEncrypted) {
                    sourceSetupScreen.onSavedService(selectedService);
                    break;
                }

                // Fields, mode and the pending retry are set before the action is posted, and
                // posting to the main handler makes it run only after this run returns.
                sourceSetupScreen.fillFields(selectedService);
                sourceSetupScreen.setM3uMode(selectedService.isM3u);
                sourceSetupScreen.pendingRetry = true;
                sourceSetupScreen.pendingService = selectedService;
                sourceSetupScreen.showLoading();
                sourceSetupScreen.playlistState.mainHandler.post(new DeferredAction(sourceSetupScreen, 8));

                break;
            }
        }
    }
}
