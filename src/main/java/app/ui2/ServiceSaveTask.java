/*
 * Commits a verified service and its loaded catalog once loading finishes. It saves the service
 * list, records the service as last used, replaces the playlist screen's state with the new maps,
 * starts a background WorkTask and shows a summary. Nothing happens when the given progress is no
 * longer the repository's pending one, so a superseded load cannot overwrite newer state.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.media.WorkTask;
import app.media.ServiceStore;
import app.service.ServiceContext;
import tv.nova.player.MainActivity;

public final class ServiceSaveTask implements Runnable {
  public final SourceSetupScreen repository;
  public final LoadProgress source;
  public final String serviceName;
  public final String serviceUrl;
  public final String serviceType;
  public final LinkedHashMap liveCategories;
  public final Map channelsByCategory;
  public final Map moviesByCategory;
  public final LinkedHashMap groups;
  public final String sourceName;

  public ServiceSaveTask(
      SourceSetupScreen repository,
      LoadProgress source,
      String serviceName,
      String serviceUrl,
      String serviceType,
      LinkedHashMap liveCategories,
      Map channelsByCategory,
      Map moviesByCategory,
      LinkedHashMap groups,
      String sourceName) {
    this.repository = repository;
    this.source = source;
    this.serviceName = serviceName;
    this.serviceUrl = serviceUrl;
    this.serviceType = serviceType;
    this.liveCategories = liveCategories;
    this.channelsByCategory = channelsByCategory;
    this.moviesByCategory = moviesByCategory;
    this.groups = groups;
    this.sourceName = sourceName;
  }

  @Override
  public void run() {
    // The comparison is by identity, so a progress object from an older load is ignored even if it
    // looks equal.
    if (source == repository.pendingProgress) {
      repository.resetProgress();
      ServiceContext services = repository.credentialStore;
      ServiceStore store = services.helper;
      ArrayList savedServices = (ArrayList) services.services;
      // Replace any saved entry with the same key by the verified one.
      String key = ServiceStore.buildCacheKey(serviceName, serviceUrl);
      ServiceStore.removeServiceById(key, savedServices);
      savedServices.add(
          new ServiceEntry(key, serviceName, serviceUrl, serviceType, false, false, false, null, null, null));
      // A failed save only shows a toast; the screen is still switched to the new service below.
      if (!store.saveServices(savedServices)) {
        Toast.makeText(
                (MainActivity) services.activity,
                "Could not securely save this service. Please try again.",
                Toast.LENGTH_LONG)
            .show();
      }
      // The last-used key is written asynchronously through apply, and a null key is stored as an
      // empty string.
      ServiceStore lastStore = services.helper;
      String lastKey = ServiceStore.buildCacheKey(serviceName, serviceUrl);
      ((SharedPreferences) lastStore.prefs)
          .edit()
          .putString("last_service", lastKey == null ? "" : lastKey)
          .apply();
      // Every list and cache is cleared before the new maps are copied in, so entries from the
      // previous service cannot survive.
      ChannelListState screen = repository.playlistState;
      screen.allChannels.clear();
      screen.categoryCache.clear();
      screen.recentCategoryCache.clear();
      screen.recentChannelCache.clear();
      screen.categoryCache.putAll(liveCategories);
      screen.filterText = "";
      screen.hasFilter = false;
      screen.epgCache.clear();
      screen.epgCache.putAll(channelsByCategory);
      screen.logoCache.clear();
      screen.logoCache.putAll(moviesByCategory);
      screen.visibleChannels.clear();
      screen.channelCache.clear();
      if (groups != null) {
        screen.channelCache.putAll(groups);
      }
      screen.subtitle = "";
      // The search flag follows whether groups were supplied, which also decides whether
      // channelCache is refilled.
      screen.isSearchOpen = groups != null;
      screen.isFavoriteView = false;
      screen.categoryName = sourceName;
      screen.tabIndex = 1;
      screen.searchText = "";
      screen.currentPlaylist = null;
      // Program data from the previous service is dropped and the helper is marked as not loaded.
      screen.cacheHelper.programsByChannel.clear();
      screen.cacheHelper.channelNames.clear();
      screen.cacheHelper.loaded = false;
      repository.activity.clearSearchState();
      screen.parallelExecutor.execute(
          new WorkTask(
              repository,
              serviceName,
              serviceUrl,
              serviceType,
              4));
      repository.activity.showHome();
      repository.activity.searchController.reset();
      String summary;
      // With an empty channel map, the summary counts live categories, so 1234 gives "1,234 live
      // categories". Otherwise it sums list sizes, so channel lists of 3 and 5 and one movie list
      // of 2 give "8 channels, 2 movies". Locale.US fixes the comma grouping.
      if (channelsByCategory.isEmpty()) {
        summary = String.format(Locale.US, "%,d live categories", liveCategories.size());
      } else {
        int channels = 0;
        for (List list : (Collection<List>) channelsByCategory.values()) {
          channels += list.size();
        }
        int movies = 0;
        for (List list : (Collection<List>) moviesByCategory.values()) {
          movies += list.size();
        }
        summary = String.format(Locale.US, "%,d channels, %,d movies", channels, movies);
      }
      repository.showPlaylistUpdated(summary);
    }
  }
}
