/*
 * Carries out one job per kind, on whichever thread it is handed to: background license checks,
 * finishing an M3U playlist load, fetching the programme guide, sizing home tiles, updating
 * activation buttons, loading movie categories, filling in a movie's details and checking an
 * account's status. Network kinds run off the UI thread and hand results back through
 * runOnUiThread or postOnActivity. The view kinds touch views directly and must run on the main
 * thread. Stale results are found by comparing the token, progress object or poster view captured
 * at creation with the current one, and are dropped.
 */
package app.media;

import app.ui.ErrorEvent;
import app.ui.LicenseCallback;
import app.ui2.AccountStatus;
import app.ui2.LicenseException;
import app.ui2.LicenseManager;
import app.ui2.MovieBrowserView;
import app.ui2.MovieItem;
import app.ui2.ProviderHelper;
import app.ui2.ServiceEntry;
import app.ui2.SourceSetupScreen;
import app.ui2.TextUpdater;
import app.ui2.ThemePalette;
import app.ui2.LoadProgress;
import app.ui2.ChannelListState;
import app.ui2.EpgLoader;
import app.ui2.StartupLoader;
import app.ui2.TileBuilder;
import app.license.LicenseActivation;
import app.service.ServiceContext;
import app.movies.CategoriesLoaded;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import tv.nova.player.MainActivity;

/** Runs one of several background or UI tasks, selected by {@code kind}. */
public final class WorkTask implements Runnable {
    /**
     * What the four objects hold depends on kind, and run() casts each one for its case, so
     * passing them in the wrong order for a kind throws ClassCastException.
     */
    public final int kind;
    /**
     * Kinds 1 and 2 expect a Context, a token, an activity reference and a callback. Kinds 3 and 5
     * expect a setup screen, the progress object the load belongs to, and two values. Kind 6
     * expects a tile builder, a container, a title and a row.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Stores the four objects exactly as given. Nothing is checked until run casts them.
     */
    public WorkTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        // Kinds without their own case fall through to the account check in default, which expects
        // a ServiceContext and a ServiceEntry.
        switch (kind) {
            case 1: {
                Context context = (Context) this.first;
                // The token this check belongs to. It is compared with the stored token after the
                // request and again before the license is cleared.
                String token = (String) this.second;

                try {
                    // A blocking network call made with the token being checked, so this kind must
                    // run on a background thread.
                    JSONObject response = LicenseManager.fetchJson(context, "/v1/license", "GET", null, token);
                    // The token may change while the request is in flight. A response for a token
                    // that is no longer current is dropped, so it can neither save nor clear a
                    // newer license.
                    if (!LicenseManager.getToken(context).equals(token)) {
                        return;
                    }

                    // A missing licenseValid counts as invalid and takes the same path as a
                    // rejected license.
                    if (!response.optBoolean("licenseValid", false)) {
                        // Thrown inside the try, so the LicenseException handler below clears the
                        // license.
                        throw new LicenseException("This license is no longer active.");
                    }

                    // The expiry, code and server time are all stored. A missing code becomes
                    // empty and a missing server time becomes 0.
                    LicenseManager.saveLicenseInfo(context, LicenseManager.getExpiresAt(response), response.optString("licenseCode", ""), response.optLong("_server_time", 0L));
                } catch (LicenseException e) {
                    // The license is cleared only if the token it belongs to is still current.
                    // Failures other than LicenseException leave the stored license as it is.
                    if (LicenseManager.getToken(context).equals(token)) {
                        LicenseManager.clearLicense(context);
                        // Here the fourth object is an ErrorEvent, whereas kind 2 takes a
                        // LicenseCallback.
                        LicenseManager.postOnActivity((WeakReference) this.third, (ErrorEvent) this.fourth, false, LicenseManager.errorMessage(e, "This license is no longer active."));
                    }
                } catch (Exception e) {
                }

                return;
            }
            case 2: {
                Context context = (Context) this.first;
                String token = (String) this.second;
                WeakReference activityRef = (WeakReference) this.third;
                // This callback receives every outcome except a stale token, which gets no report.
                LicenseCallback callback = (LicenseCallback) this.fourth;

                try {
                    // This does the same check as kind 1, but also reports success to the
                    // callback, and it reports failures that are not license errors instead of
                    // ignoring them.
                    JSONObject response = LicenseManager.fetchJson(context, "/v1/license", "GET", null, token);
                    if (!LicenseManager.getToken(context).equals(token)) {
                        return;
                    }

                    if (!response.optBoolean("licenseValid", false)) {
                        throw new LicenseException("This license is no longer active.");
                    }

                    LicenseManager.saveLicenseInfo(context, LicenseManager.getExpiresAt(response), response.optString("licenseCode", ""), response.optLong("_server_time", 0L));
                    // True with an empty message tells the caller the license is valid.
                    LicenseManager.postOnActivity(activityRef, callback, true, "");
                    return;
                } catch (LicenseException e) {
                    if (LicenseManager.getToken(context).equals(token)) {
                        LicenseManager.clearLicense(context);
                        LicenseManager.postOnActivity(activityRef, callback, false, LicenseManager.errorMessage(e, "This license is no longer active."));
                    }
                } catch (Exception e) {
                    // A request that failed for a token that is no longer current is reported to
                    // nobody.
                    if (LicenseManager.getToken(context).equals(token)) {
                        SharedPreferences prefs = context.getSharedPreferences("nova_update", 0);
                        // Zero means no successful check has been recorded, and the grace test
                        // refuses it.
                        long verifiedAt = prefs.getLong("license_verified_elapsed", 0L);
                        // elapsedRealtime restarts at zero on reboot, so a stored value greater
                        // than now must come from before a reboot and is refused.
                        long now = SystemClock.elapsedRealtime();
                        // Offline, a successful check from the last 7 days is still accepted.
                        boolean withinGrace = verifiedAt > 0L && now >= verifiedAt && now - verifiedAt <= 604800000L;
                        String message;
                        // Example: verified at 1,000,000 ms and now at 605,000,000 ms gives a gap
                        // of 604,000,000 ms, which is inside the window. After a reboot, a now of
                        // 50,000 fails the now >= verifiedAt test.
                        if (withinGrace) {
                            message = "License verification is unavailable. Continuing with the last successful check.";
                        } else {
                            message = "Could not verify this license. Connect to the internet and retry.";
                        }

                        // The caller is told the check passed only inside the grace window.
                        // Otherwise it gets a failure with the retry message.
                        LicenseManager.postOnActivity(activityRef, callback, withinGrace, message);
                        return;
                    }
                }

                return;
            }
            case 3: {
                SourceSetupScreen screen = (SourceSetupScreen) this.first;
                // A reference check, so only the exact object the load was started with passes.
                LoadProgress progress = screen.pendingProgress;
                // Only the most recent load is acted on. If a newer load has replaced
                // pendingProgress, this result is ignored.
                if (this.second == progress) {
                    screen.connectM3u((String) this.third, (String) this.fourth, true);
                }

                return;
            }
            case 4: {
                String server = (String) this.second;
                String username = (String) this.third;
                String password = (String) this.fourth;
                // Fetches the guide for the given server and credentials. It blocks on the
                // network, so it must run off the UI thread.
                SourceSetupScreen screen = (SourceSetupScreen) this.first;

                try {
                    // Any failure, whether building the URL or fetching, ends the job silently
                    // with no UI update.
                    String guideUrl = EpgLoader.buildGuideUrl(server, username, password);
                    // The refresh flag is passed to the fetch as it stands when this runs.
                    ChannelListState state = screen.playlistState;
                    state.cacheHelper.fetchUrl(guideUrl, state.isRefreshing);
                    MainActivity activity = screen.activity;
                    // StartupLoader runs on the UI thread only after the fetch has returned.
                    activity.runOnUiThread(new StartupLoader(activity, 0));
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            case 5: {
                SourceSetupScreen screen = (SourceSetupScreen) this.first;
                LoadProgress progress = screen.pendingProgress;
                // Results from a load that has been superseded are dropped, the same as in kind 3.
                if (this.second == progress) {
                    screen.resetProgress();
                    ChannelListState state = screen.playlistState;
                    // The guide and logo caches of the previous source are emptied before the new
                    // playlist is installed.
                    state.epgCache.clear();
                    state.logoCache.clear();
                    ServiceContext store = screen.credentialStore;
                    ServiceStore helper = store.helper;
                    ArrayList services = store.services;
                    String playlistUrl = (String) this.third;
                    String serviceKey = ServiceStore.buildCacheKey("m3u", playlistUrl);
                    // Any older entry under the same key is removed first, so re-adding a playlist
                    // URL never leaves two entries.
                    ServiceStore.removeServiceById(serviceKey, services);
                    services.add(new ServiceEntry(serviceKey, playlistUrl, "", "", true, true, false, null, null, null));
                    // A failed save only shows a Toast. The playlist is still loaded and
                    // remembered as the last service.
                    if (!helper.saveServices(services)) {
                        Toast.makeText(store.activity, "Could not securely save this playlist. Please try again.", Toast.LENGTH_LONG).show();
                    }

                    // Written with apply(), so unlike saveServices this write is not waited on.
                    String lastService = ServiceStore.buildCacheKey("m3u", playlistUrl);
                    ((SharedPreferences) helper.prefs).edit().putString("last_service", lastService == null ? "" : lastService).apply();
                    // All per-service state is reset and the new channels are copied in, so no
                    // category, search or selection from the previous source survives.
                    state.isLoading = true;
                    state.isRefreshing = true;
                    state.currentServiceKey = null;
                    state.currentQuery = null;
                    state.currentCategory = null;
                    ArrayList allChannels = state.allChannels;
                    allChannels.clear();
                    state.categoryCache.clear();
                    state.recentCategoryCache.clear();
                    state.recentChannelCache.clear();
                    state.filterText = "";
                    // The fourth object is the parsed channel list. Its contents are copied into
                    // allChannels rather than the list itself being kept.
                    List channels = (List) this.fourth;
                    allChannels.addAll(channels);
                    state.visibleChannels.clear();
                    state.channelCache.clear();
                    state.subtitle = "";
                    state.isSearchOpen = true;
                    state.isFavoriteView = false;
                    // Together with the two flags above, this sets the same message state that
                    // kind 9 of PendingCallback uses for a failed category load.
                    state.categoryName = "This M3U playlist does not include an Xtream movie catalog.";
                    state.tabIndex = 1;
                    state.searchText = "";
                    state.pendingSearch = "";
                    state.currentPlaylist = null;
                    // The guide data is cleared so the previous source's programmes don't stay
                    // attached to the new channel list.
                    EpgLoader epg = state.cacheHelper;
                    epg.programsByChannel.clear();
                    epg.channelNames.clear();
                    epg.loaded = false;
                    MainActivity activity = screen.activity;
                    // The activity is sent home and its search cleared only after the state is
                    // rebuilt, so the redraw sees the new lists.
                    activity.clearSearchState();
                    activity.showHome();
                    activity.searchController.reset();
                    // Locale.US grouping gives, for 12345 channels, the text "12,345 channels".
                    screen.showPlaylistUpdated(String.format(Locale.US, "%,d channels", channels.size()));
                }

                return;
            }
            case 6: {
                TileBuilder builder = (TileBuilder) this.first;
                // The second object is the container whose height drives the title size. The
                // fourth is the row of tiles.
                int height = ((LinearLayout) this.second).getHeight();
                // A height of zero means layout hasn't happened yet, and nothing is sized until it
                // has.
                if (height > 0) {
                    LinearLayout row = (LinearLayout) this.fourth;
                    // An empty row has nothing to size, and the title is left unchanged as well.
                    if (row.getChildCount() != 0) {
                        MainActivity activity = builder.activity;
                        float minTitle = ProviderHelper.dpToPx(activity, 18.0F);
                        float maxTitle = ProviderHelper.dpToPx(activity, 30.0F);
                        // The title is 6% of the container height, kept between 18dp and 30dp. At
                        // a density of 1, 400px gives 24px and 1000px is capped at 30px.
                        float titleSize = Math.max(minTitle, Math.min(maxTitle, (float) height * 0.06F));
                        TextView title = (TextView) this.third;
                        // The size is set only when it moves by more than half a pixel, which
                        // avoids a relayout when nothing has changed.
                        if (Math.abs(title.getTextSize() - titleSize) > 0.5F) {
                            // Unit 0 sets the size in raw pixels, which matches the pixel values
                            // computed here.
                            title.setTextSize(0, titleSize);
                        }

                        int rowHeight = row.getHeight();
                        // All tiles are sized from the width of the first child.
                        int tileWidth = row.getChildAt(0).getWidth();
                        // A first tile that has not been laid out yet has width 0, so the tiles
                        // are skipped even though the title has already been updated.
                        if (rowHeight > 0 && tileWidth > 0) {
                            // The tile height is width × 1.45, capped at the row height. For
                            // example, width 200 and row 260 give min(260, 290) = 260.
                            int tileHeight = Math.min(rowHeight, Math.round((float) tileWidth * 1.45F));
                            // With that 260×200 tile, the primary text is min(78, 84) = 78px and
                            // the secondary is max(11dp, min(19.5, 21)) = 19.5px.
                            float primarySize = Math.min((float) tileHeight * 0.3F, (float) tileWidth * 0.42F);
                            float minSecondary = ProviderHelper.dpToPx(activity, 11.0F);
                            // The secondary text never drops below 11dp, however small the tile.
                            float secondarySize = Math.max(minSecondary, Math.min((float) tileHeight * 0.075F, (float) tileWidth * 0.105F));

                            // Every child gets the same height and text sizes, computed once from
                            // the first tile.
                            for (int index = 0; index < row.getChildCount(); ++index) {
                                View child = row.getChildAt(index);
                                ViewGroup.LayoutParams params = child.getLayoutParams();
                                // Layout params are written back only when they differ, so no
                                // extra layout passes are requested.
                                if (params.height != tileHeight) {
                                    params.height = tileHeight;
                                    child.setLayoutParams(params);
                                }

                                if (child instanceof ViewGroup) {
                                    ViewGroup group = (ViewGroup) child;
                                    // Children with fewer than two views are skipped, and the
                                    // first two are assumed to be TextViews.
                                    if (group.getChildCount() >= 2) {
                                        ((TextView) group.getChildAt(0)).setTextSize(0, primarySize);
                                        ((TextView) group.getChildAt(1)).setTextSize(0, secondarySize);
                                    }
                                }
                            }
                        }
                    }
                }

                return;
            }
            case 7: {
                LicenseActivation activation = (LicenseActivation) this.first;
                boolean complete;
                // The key counts as complete only when the normalized key is exactly 12 characters
                // long.
                if (ProviderHelper.toAlphaNumericKey(((EditText) activation.exchange).getText()).length() == 12) {
                    complete = true;
                } else {
                    complete = false;
                }

                // Both buttons get their flags from the same test: the second has complete in its
                // last slot, and the third has !complete in its middle slot.
                activation.setButtonState((TextView) this.second, true, complete);
                activation.setButtonState((TextView) this.third, !complete, true);
                // This uses the raw text length, not the normalized key. The view is GONE (8) when
                // the field is empty and VISIBLE (0) otherwise.
                int visibility = ((EditText) activation.exchange).getText().length() <= 0 ? 8 : 0;
                ((TextView) this.fourth).setVisibility(visibility);
                return;
            }
            case 8: {
                String server = (String) this.second;
                String username = (String) this.third;
                String password = (String) this.fourth;
                MovieBrowserView browser = (MovieBrowserView) this.first;
                // The browser's activity is used both for the request and to post the result back.
                Activity activity = browser.activity;

                try {
                    // Both the success and the failure path hand their result back on the UI
                    // thread.
                    LinkedHashMap categories = ProviderHelper.loadVodCategories(activity, server, username, password);
                    // The categories pass through invertUniqueMap before the UI thread sees them.
                    // The call above blocks on the network, so this kind runs on a background
                    // thread.
                    LinkedHashMap uniqueCategories = ChannelListState.invertUniqueMap(categories);
                    activity.runOnUiThread(new CategoriesLoaded(browser, server, uniqueCategories, 5));
                    return;
                } catch (Exception e) {
                    // The server is passed on so the failure handler can drop a result for a
                    // service no longer in use.
                    Log.w("NovaMovies", "Could not load movie categories", e);
                    activity.runOnUiThread(new PendingCallback(browser, server, 9));
                    return;
                }
            }
            case 9: {
                MovieBrowserView browser = (MovieBrowserView) this.first;
                // The view the browser shows now, compared by reference with the one this task was
                // created for.
                ImageView currentPoster = browser.posterView;
                ImageView poster = (ImageView) this.second;
                // If the browser now shows a different poster view, this late detail result is
                // dropped.
                if (currentPoster == poster) {
                    LruCache detailCache = browser.detailCache;
                    MovieItem item = (MovieItem) this.third;
                    // The plot is read from the detail cache, looking up "plot" first and then
                    // "description".
                    String plot = MovieBrowserView.optFirstString((JSONObject) detailCache.get(item.id), "plot", "description");
                    ((TextView) this.fourth).setText(plot);
                    // The poster is loaded after the text is set, and only when the item has a
                    // non-empty URL. Otherwise the view keeps whatever it showed.
                    String posterUrl = browser.posterUrl(item);
                    if (posterUrl != null && !posterUrl.isEmpty()) {
                        ProviderHelper.loadPoster(browser.activity, poster, posterUrl);
                    }
                }

                return;
            }
            default: {
                ServiceEntry entry = (ServiceEntry) this.second;
                ServiceContext context = (ServiceContext) this.first;
                // Read once for the final hand-off to the UI. The date formatting below reads the
                // activity again.
                MainActivity activity = (MainActivity) context.activity;
                // These defaults are kept when the request fails or the response has no user_info.
                String message = "Could not check this account";
                boolean expired = false;
                int color = ThemePalette.textMutedColor;

                try {
                    // Uses the entry's server, username and password. Any exception from the fetch
                    // or from parsing is swallowed, and the defaults are kept.
                    JSONObject userInfo = ProviderHelper.fetchAccountInfo(entry.server, entry.username, entry.password).optJSONObject("user_info");
                    if (userInfo != null) {
                        String status = userInfo.optString("status", "");
                        // A value of 0 or less is treated below as having no expiry.
                        long expiry = ProviderHelper.parseExpiry(userInfo.optString("exp_date", ""));
                        // A missing auth field counts as authorized.
                        int auth = userInfo.optInt("auth", 1);
                        MainActivity current = (MainActivity) context.activity;
                        // For example, auth 1, status "Active" and an expiry a day ahead take this
                        // branch. Status "BANNED" in any letter case, auth 0, or a past expiry
                        // take the else branch.
                        if (auth == 1
                                && !"expired".equalsIgnoreCase(status)
                                && !"banned".equalsIgnoreCase(status)
                                && !"disabled".equalsIgnoreCase(status)
                                && (expiry <= 0L || ProviderHelper.toMillis(expiry) >= System.currentTimeMillis())) {
                            // An expiry in the future gives "Active ·" followed by a medium date
                            // in the device's date format.
                            if (expiry > 0L) {
                                message = "Active \u00b7 expires " + DateFormat.getMediumDateFormat(current).format(new Date(ProviderHelper.toMillis(expiry)));
                            } else if (status.isEmpty()) {
                                message = "Active";
                            } else {
                                // With no expiry, a non-empty status text is shown exactly as
                                // received.
                                message = status;
                            }
                            // The accent colour is used only for an active account.
                            color = ThemePalette.accentColor;
                        } else {
                            try {
                                if (expiry > 0L) {
                                    message = "Expired \u00b7 " + DateFormat.getMediumDateFormat(current).format(new Date(ProviderHelper.toMillis(expiry)));
                                } else {
                                    message = "Expired";
                                }

                                color = Color.rgb(255, 155, 150);
                            } catch (Exception e) {
                            }

                            // Marked expired even if building the message failed, because the
                            // catch guards only the formatting.
                            expired = true;
                        }
                    }
                } catch (Exception e) {
                }

                // The status is cached with the current time even when the check failed, and only
                // then sent to the UI.
                ConcurrentHashMap accountCache = (ConcurrentHashMap) context.accountCache;
                // The time stamp is taken when the result is stored, not when the request started.
                AccountStatus accountStatus = new AccountStatus(message, color, expired, System.currentTimeMillis());
                // The cache is keyed by entry id, so a later check of the same service replaces
                // this one.
                accountCache.put(entry.id, accountStatus);
                // TextUpdater receives both text views and the expired flag and applies them on
                // the UI thread.
                activity.runOnUiThread(new TextUpdater(context, (TextView) this.third, message, color, (TextView) this.fourth, expired));
                return;
            }
        }
    }
}
