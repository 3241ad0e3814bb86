/*
 * Holds the mutable state of the live channel and movie list screen: executors, the main-thread
 * handler, channel lists, caches, view references and UI flags. It also offers static helpers for
 * matching, filtering, ordering and caching channel data. Controllers and tasks read and write the
 * public fields directly. The instance method filterChannels also reads the current programmes
 * from cacheHelper. putBoundedCache stores copies of lists and keeps at most two entries in the
 * cache it is given.
 */
package app.ui2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChannelListState {

  /**
   * A single background thread, so jobs submitted here run one at a time in submission order.
   */
  public final ExecutorService loadExecutor      = Executors.newSingleThreadExecutor();
  /**
   * Two worker threads, so up to two jobs can run at once.
   */
  public final ExecutorService parallelExecutor  = Executors.newFixedThreadPool(2);
  public final ExecutorService singleExecutor    = Executors.newSingleThreadExecutor();
  public final AtomicInteger requestCounter = new AtomicInteger(0);
  /**
   * Posts work to the main thread, where views may be touched.
   */
  public final Handler mainHandler          = new Handler(Looper.getMainLooper());
  public final ArrayList<MovieItem>          allChannels     = new ArrayList<>();
  public final ArrayList<MovieItem>          visibleChannels             = new ArrayList<>();
  public final HashSet<String>       seenIds            = new HashSet<>();
  public final LinkedHashMap<String, String> categoryCache   = new LinkedHashMap<>();
  public final LinkedHashMap<String, String> channelCache = new LinkedHashMap<>();
  /**
   * Access-ordered because the third argument is true, so every get moves an entry to the end. As
   * a result, putBoundedCache's removal of the first entry drops the least recently used list.
   */
  public final LinkedHashMap<String, ArrayList<MovieItem>> recentCategoryCache   = new LinkedHashMap<>(4, 0.75f, true);
  /**
   * Uses the same access order as recentCategoryCache.
   */
  public final LinkedHashMap<String, ArrayList<MovieItem>> recentChannelCache = new LinkedHashMap<>(4, 0.75f, true);
  public final LinkedHashMap<String, ArrayList<MovieItem>> epgCache    = new LinkedHashMap<>();
  public final LinkedHashMap<String, ArrayList<MovieItem>>         logoCache       = new LinkedHashMap<>();
  public final EpgLoader                cacheHelper = new EpgLoader();
  public       PlayerView         playerView;
  public       MovieItem                  currentPlaylist;
  public       String                          currentServiceKey;
  public       String                          currentQuery;
  public       String                       currentCategory;
  public       String                          activeSubSource   = "";
  public       String                          lastCategory      = "";
  public       String                          lastQuery         = "";
  public       String                          pendingSearch     = "";
  public ArrayList<MovieItem>                   pendingChannels   = new ArrayList<>();
  public       boolean                         isLoading         = false;
  public       boolean                         isFavoriteView    = false;
  /**
   * viewMode, sortMode and tabIndex start at 1. ViewRefreshTask acts only when tabIndex is 1 and
   * viewMode is 3.
   */
  public       int                          viewMode          = 1;
  public       int                          sortMode          = 1;
  public       int                          tabIndex          = 1;
  public       String                          searchQuery       = "";
  public       String                          searchText        = "";
  public       boolean                         hasFilter         = false;
  public       boolean                         needsRefresh      = false;
  public       int                          pageIndex;
  // The state is created at launch, so the first channel list shown is timed from here.
  public       long                            lastLoadTime = SystemClock.elapsedRealtime();
  public       UiUpdateTask                     uiListener;
  public       TextView                           titleView;
  public       TextView                           subtitleView;
  public       TextView                        countView;
  public       TextView                           statusView;
  public       ViewGroup                       contentContainer;
  public       TextView                        pageView;
  public       EditText                                searchInput;
  public       TextView                         searchHintView;
  public       boolean needsUnlock      = false;
  public       ChoiceAdapter selectedItem;
  public       ChoiceAdapter pendingItem;
  public       boolean              drawerExpanded  = false;
  public       boolean                isPlaying = false;
  public boolean isSearchOpen = false;
  // The live category whose channels are in allChannels, which may differ from searchText while
  // the newly selected category is still loading.
  public       String                          filterText        = "";
  // The selected movie category, and the category whose movies are in visibleChannels.
  public       String                          displayName       = "";
  public       String                          subtitle          = "";
  // The message shown instead of the movie grid, e.g. when the service has no movie catalog.
  public       String                          categoryName      = "";
  public       boolean                         isRefreshing      = false;
  public       boolean                         isPaused          = false;
  public       boolean                         hasError          = false;
  public       boolean                         started           = false;
  public       EditText                        searchField;
  /**
   * Returns true for an empty query, or when the lowercased name or category contains the query.
   * The query itself is not lowercased here, so a query containing capitals never matches by name
   * or category. A query made only of digits is then tried as a list number, and any other query
   * fails.
   */
  public static boolean matchesSearch(ArrayList<MovieItem> list, String name,
                                       String category, String query) {
    if (query.isEmpty())
      return true;
    if (name.toLowerCase(java.util.Locale.ROOT).contains(query))
      return true;
    if (category != null && category.toLowerCase(java.util.Locale.ROOT).contains(query))
      return true;
    boolean digits = true;
    for (int c = 0; c < query.length(); c++)
      if (!Character.isDigit(query.charAt(c))) {
        digits = false;
        break;
      }
    if (!digits)
      return false;
    String listNr = String.valueOf(list.indexOf(name) + 1);
    return listNr.equals(query) || listNr.startsWith(query);
  }

  /** The name SearchFilterTask calls matchesSearch by. */
  public static boolean matches(ArrayList<MovieItem> list, String name, String category, String query) {
    return matchesSearch(list, name, category, query);
  }

  public static ArrayList<MovieItem> filterByQuery(
      String query, List<MovieItem> channelList) {
    // A null or blank query keeps every item. Otherwise the trimmed, lowercased query must be a
    // substring of normalizedTitle. Input order is kept.
    String filter = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
    ArrayList<MovieItem> out = new ArrayList<>();
    for (MovieItem mediaItem : channelList) {
      if (filter.isEmpty()
          || mediaItem.normalizedTitle.contains(filter))
        out.add(mediaItem);
    }
    return out;
  }

  /**
   * Turns id-to-name into name-to-id in iteration order. A name that is already taken gets its id
   * appended, e.g. {"7":"News","9":"News"} gives News→7 and "News (9)"→9.
   */
  public static LinkedHashMap<String, String> invertUniqueMap(Map<String, String> categories) {
    LinkedHashMap<String, String> out = new LinkedHashMap<>();
    for (Map.Entry<String, String> e : categories.entrySet()) {
      String category = e.getValue();
      if (out.containsKey(category))
        category += " (" + e.getKey() + ")";
      out.put(category, e.getKey());
    }
    return out;
  }

  /**
   * Inverts id to name like invertUniqueMap, then puts English-language categories first by
   * LanguagePriority.languageRank. The sort is stable, so the provider's order is kept within each
   * rank, e.g. {"1":"DE News","2":"UK Sports","3":"Hollywood"} gives Hollywood, UK Sports, DE News.
   */
  public static LinkedHashMap<String, String> orderCategories(Map<String, String> categories) {
    ArrayList<Map.Entry<String, String>> entries = new ArrayList<>(invertUniqueMap(categories).entrySet());
    entries.sort((a, b) -> Integer.compare(LanguagePriority.languageRank(a.getKey()),
        LanguagePriority.languageRank(b.getKey())));
    LinkedHashMap<String, String> out = new LinkedHashMap<>();
    for (Map.Entry<String, String> e : entries)
      out.put(e.getKey(), e.getValue());
    return out;
  }

  /**
   * Stores a copy of the list under the key; lists that are too large are
   * dropped, and only the two oldest-inserted entries are evicted first.
   */
  public static void putBoundedCache(
      LinkedHashMap<String, ArrayList<MovieItem>> cache,
          String key, ArrayList<MovieItem> data) {
    // Lists of more than 400 items are not cached. Any older entry under the same key is also
    // removed, so a stale list is not served for it.
    if (data.size() > 400) {
      cache.remove(key);
      return;
    }
    // Copying keeps later changes to the caller's list out of the cache.
    cache.put(key, new ArrayList<>(data));

    // Removes entries from the front of the iteration order until two remain. In an
    // insertion-ordered map that is the oldest put, and in an access-ordered map it is the least
    // recently used. Putting an existing key again in an insertion-ordered map keeps its old
    // position.
    while (cache.size() > 2)
      cache.remove(cache.entrySet().iterator().next().getKey());
  }

  /**
   * Compare catalog entries without caring about objects that
   * were created during a new parse.
   */
  public static boolean sameChannelList(ArrayList<MovieItem> currentData, ArrayList<MovieItem> freshData) {
    // Lists match only when each position holds an equal category, name and url. A reordered list
    // therefore counts as changed even if it has the same items.
    if (currentData.size() != freshData.size()) return false;

    for (int i = 0; i < currentData.size(); i++) {
      MovieItem existingEntry = currentData.get(i);
      MovieItem parsedEntry = freshData.get(i);
      if (!existingEntry.category.equals(parsedEntry.category)
              || !existingEntry.name.equals(parsedEntry.name)
              || !existingEntry.url.equals(parsedEntry.url))
            return false;
    }
    return true;
  }

  /** Filters by list number, title or the title of the programme currently on air. */
  public final ArrayList<MovieItem> filterChannels(List<MovieItem> channelList, String scope, long nowMillis) {
    // A null or blank scope returns a copy of the whole list.
    String filter = scope == null ? "" : scope.trim().toLowerCase(java.util.Locale.ROOT);
    if (filter.isEmpty())
      return new ArrayList<>(channelList);

    int channelNumber = -1;
    // A filter made only of digits is also read as a 1-based list number, so "12" matches the 12th
    // item. "0" matches no position. A number too large for int leaves channelNumber at -1, so
    // only title and programme matches count.
    boolean numericOnly = !filter.isEmpty();
    for (int i = 0; numericOnly && i < filter.length(); i++)
      numericOnly = Character.isDigit(filter.charAt(i));
    try {
      if (numericOnly)
        channelNumber = Integer.parseInt(filter);
    } catch (NumberFormatException ignored) {
    }

    ArrayList<MovieItem> out = new ArrayList<>();
    for (int i = 0; i < channelList.size(); i++) {
      MovieItem mediaItem = channelList.get(i);
      boolean numberMatch = channelNumber > 0 && i + 1 == channelNumber;
      boolean titleMatch = mediaItem.normalizedTitle.contains(filter);

      boolean programMatch = false;
      // The programme lookup runs only when neither the number nor the title matched and the item
      // has an EPG id. A null current programme means no match.
      if (!numberMatch && !titleMatch && !mediaItem.epgId.isEmpty()) {
        Programme info = cacheHelper.getCurrentProgram(mediaItem.epgId, nowMillis);
        programMatch =
            info
                        != null && info.lowerTitle.contains(filter);
      }

      if (numberMatch || titleMatch || programMatch)
        out.add(mediaItem);
    }
    return out;
  }
}
