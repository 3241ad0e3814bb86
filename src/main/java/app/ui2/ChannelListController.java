/*
 * Drives the live channel list panel: it picks the channels for the selected category, orders them
 * and shows them, and fills the now-playing and upcoming-programme panes from the EPG.
 * selectCategory stores the choice in the shared ChannelListState, reuses cached lists or starts
 * background loads, then asks the activity to reload. computeDisplayList turns the pending
 * channels into the ordered list for the current category. Sport categories are ranked by match
 * type, programme score, provider priority and stream quality, and the result is memoized.
 * setChannels pushes a list into visibleChannels, the adapter and the status and hint views, and
 * tryPlayChannel auto-plays from that list under a 15-second watchdog.
 */
package app.ui2;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import app.nav.ChannelRouter;
import app.util.SortComparator;
import app.tasks.RefreshRunnable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import tv.nova.player.MainActivity;

public final class ChannelListController {

    public static final int ACCENT_COLOR = Color.rgb(245, 183, 83);
    public static final int DARK_COLOR = Color.rgb(65, 51, 30);
    public final MainActivity activity;
    public ProgramListAdapter adapter;
    public boolean isLoading;
    public final LivePlaybackController playbackController;
    public RecyclerView recyclerView;
    public TextView titleView;
    public ListView listView;
    public boolean loadFailed;
    public final ChannelListState state;
    /**
     * Bound to the main looper, so posted work runs on the UI thread; cancelRefresh removes
     * refreshTask from this handler, which drops a refresh that is still pending.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final RefreshRunnable refreshTask = new RefreshRunnable(this, 6);
    /**
     * Category labels that searchCategoryNames filters against the user's query.
     */
    public final ArrayList categoryNames = new ArrayList();
    public final LinkedHashMap countsByCategory = new LinkedHashMap();
    /**
     * The channel rows currently shown; setChannels replaces its contents, and tryPlayChannel and
     * focusSelectedChannel index into it.
     */
    public final ArrayList<MovieItem> visibleChannels = new ArrayList();
    /**
     * When non-empty, buildChannelList returns this list in place of the merged fallback, and
     * selectCategory will not start a new sport-category load.
     */
    public final ArrayList filteredChannels = new ArrayList();
    /**
     * Results for the search-all view; getStatusMessage and getEmptyMessage read its size or
     * emptiness to choose their text.
     */
    public final ArrayList searchResults = new ArrayList();
    public TextView programTitleView;
    public TextView programTimeView;
    public TextView programDescriptionView;
    /**
     * Set once the first sport-category background load is started, so re-selecting a sport
     * category while it runs does not queue a second load.
     */
    public boolean categoryLoadStarted = false;
    /**
     * Memo keys for the sport ranking in computeDisplayList, together with lastListSize,
     * lastEpgEnabled, lastSearchSize and lastVersion; cachedResult is reused only when all five
     * match.
     */
    public String lastCategory = "";
    public int lastListSize = -1;
    public boolean lastEpgEnabled = false;
    public int lastSearchSize = -1;
    public List cachedResult = Collections.emptyList();
    public int lastVersion = -1;
    public LinearLayout upcomingContainer;
    public int pendingPosition = 0;
    public int pendingCount = 0;
    /**
     * Empty when the search-all label was chosen or the video player preference equals 1;
     * otherwise the last category the user picked.
     */
    public String lastSelectedCategory = "";
    /**
     * Saved scroll position of the channel list; selectCategory resets both values to 0 whenever a
     * different category is chosen.
     */
    public int scrollTop = 0;
    public int scrollIndex = 0;
    public boolean isRefreshing;

    public ChannelListController(MainActivity mainActivity, ChannelListState channelListState,
                                 LivePlaybackController livePlaybackController) {
        this.activity = mainActivity;
        this.state = channelListState;
        this.playbackController = livePlaybackController;
    }

    /**
     * True only for the exact search-all and recent-channels labels; selectCategory handles these
     * without looking up a category URL.
     */
    public static boolean isSpecialCategory(String str) {
        return "\ud83d\udd0d SEARCH ALL CHANNELS".equals(str) || "\ud83d\udd58 RECENT CHANNELS".equals(str);
    }

    /**
     * Auto-plays the channel at index attempt of visibleChannels, arming a watchdog whose
     * follow-up task carries the attempt number so the next channel can be tried.
     */
    public final void tryPlayChannel(String service, int attempt, PlayerView expectedClient) {
        ChannelListState channelListState = this.state;
        PlayerView httpClient = channelListState.playerView;
        MainActivity mainActivity = this.activity;
        // Drops stale calls: if the player view was replaced, the category changed, or the panel
        // left tab 1 or view mode 3, nothing is played.
        if (httpClient != expectedClient || !service.equals(channelListState.searchText) || channelListState.tabIndex != 1 ||
                channelListState.viewMode != 3) {
            return;
        }
        ArrayList arrayList = this.visibleChannels;
        // At most five channels are tried. With an empty list and attempt 0 the "no channels"
        // toast appears; reaching attempt 5 with ten channels shows the "pick one from the list"
        // toast instead.
        if (attempt >= arrayList.size() || attempt >= 5) {
            String channelsErrorMessage =
                    attempt == 0 ? "This category has no channels to play." : "The first channels in this category would not play. Pick one from the list.";
            Toast.makeText(mainActivity, channelsErrorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        MovieItem rawItem = (MovieItem) arrayList.get(attempt);
        // The stream-resolved item is what gets played, while the follow-up task keeps the raw
        // list item, the category and the expected player view for the next check.
        MovieItem playableItem =
                mainActivity.channelController.resolveStream(rawItem);
        CategoryLoadTask2 categoryLoadTask2 =
                new CategoryLoadTask2(this, attempt, rawItem, service, expectedClient);
        LivePlaybackController livePlaybackController = this.playbackController;
        // The watchdog is armed only when play accepted the item, a player exists, and the screen
        // reports this exact item as current; otherwise no retry is scheduled.
        if (livePlaybackController.play(playableItem) && livePlaybackController.session.player != null &&
                livePlaybackController.screen.currentPlaylist == playableItem) {
            // If playback has not started within 15 seconds, the next channel is tried
            livePlaybackController.pendingStart = categoryLoadTask2;
            Handler handler = livePlaybackController.handler;
            PlaybackWatchdog playbackWatchdog = livePlaybackController.startTimeout;
            // Removing the callback before posting leaves only one 15-second timeout pending, even
            // when this runs again for the next attempt.
            handler.removeCallbacks(playbackWatchdog);
            handler.postDelayed(playbackWatchdog, 15000L);
        }
    }

    /**
     * Returns the pool of channels that ranking searches. When state.isLoading is set it returns
     * fallback unchanged; otherwise it returns filteredChannels if that holds anything.
     */
    public final List buildChannelList(ArrayList fallback) {
        ChannelListState channelListState = this.state;
        if (channelListState.isLoading) {
            return fallback;
        }
        if (!this.filteredChannels.isEmpty()) {
            return this.filteredChannels;
        }
        ArrayList combined = new ArrayList(fallback);
        // Fallback comes first, then each cached category list in the map's insertion order.
        // Channels present in several lists stay duplicated here, and computeDisplayList later
        // keeps the first copy by id.
        for (List categoryItems : channelListState.recentCategoryCache.values()) {
            combined.addAll(categoryItems);
        }
        return combined;
    }

    /**
     * Text for the hint shown under an empty list. Outside search-all it is always "No matching
     * channels.".
     */
    public final String getEmptyMessage() {
        ChannelListState channelListState = this.state;
        if ("\ud83d\udd0d SEARCH ALL CHANNELS".equals(channelListState.searchText)) {
            String str = channelListState.pendingSearch;
            // In search-all mode a blank query shows the status prompt. With a query, "No matching
            // channels." is shown unless the search list is still loading or failed and there are
            // no results. In that case getStatusMessage reports the loading or failure state.
            return str == null || str.trim().isEmpty() ?
                    getStatusMessage() :
                    (channelListState.isLoading || !this.searchResults.isEmpty() || !this.isLoading &&
                            !this.loadFailed) ?
                            "No matching channels." :
                            getStatusMessage();
        }
        return "No matching channels.";
    }

    /**
     * Builds the list to display for the current tab and category. Non-sport categories are
     * filtered by category with football fixtures lifted to the top, and sport categories are
     * scored and sorted with a memoized result.
     */
    public final List computeDisplayList(ArrayList pendingChannels) {
        ChannelListState state = this.state;
        // Any tab other than 1 shows a plain copy of the pending channels, and a blank category
        // shows nothing.
        if (state.tabIndex != 1) {
            return new ArrayList(pendingChannels);
        }
        if (state.searchText.isEmpty()) {
            return new ArrayList();
        }
        if ("\ud83d\udd58 RECENT CHANNELS".equals(state.searchText)) {
            return activity.channelController.getRecentChannels();
        }
        if ("\ud83d\udd0d SEARCH ALL CHANNELS".equals(state.searchText)) {
            String str = state.pendingSearch;
            // In search-all, a blank query gives an empty list. Otherwise it gives pendingChannels
            // when state.isLoading is set, and searchResults when it is not.
            return str == null || str.trim().isEmpty() ? new ArrayList() : state.isLoading ? pendingChannels : this.searchResults;
        }
        // Favorites start from the watch-history entries filtered by seenIds. Channels from the
        // pool whose id is in seenIds are then appended.
        if ("\u2605 FAVORITES".equals(state.searchText)) {
            ChannelRouter controller =
                                  activity.channelController;
            List buildChannelList = buildChannelList(pendingChannels);
            WatchHistory watchHistory = (WatchHistory) controller.history;
            ArrayList entries =
                    new ArrayList(watchHistory.entries);
            ChannelListState favoritesState = (ChannelListState) controller.state;
            ArrayList<MovieItem> filterByIds = controller.filterByIds(entries,
                                     favoritesState.seenIds);
            HashSet hashSet = new HashSet();
            for (MovieItem movieItem : filterByIds) {
                hashSet.add(movieItem.id);
            }
            Iterator it =
                             buildChannelList.iterator();
            while (it.hasNext()) {
                MovieItem movieItem2 = (MovieItem) it.next();
                // hashSet.add returns false for an id already collected, so each favorite appears
                // once and history-derived entries keep their earlier position.
                if (favoritesState.seenIds.contains(movieItem2.id) && hashSet.add(movieItem2.id)) {
                    filterByIds.add(movieItem2);
                }
            }
            return filterByIds;
        }
        String str2 = state.searchText;
        // Non-sport categories: keep channels whose trimmed category equals the selected label,
        // then move football fixtures ahead of the rest.
        if (!SportsClassifier.SPORT_CATEGORIES.contains(str2)) {
            ArrayList arrayList = new ArrayList();
            for (MovieItem movieItem3 : (ArrayList<MovieItem>) pendingChannels) {
                String category = movieItem3.category;
                // A null or blank category counts as "Uncategorized", so that label collects
                // uncategorized channels; " News " matches "News" after trimming.
                String normalizedCategory =
                        category != null && !category.trim().isEmpty() ? movieItem3.category.trim() : "Uncategorized";
                if (state.searchText.equals(normalizedCategory)) {
                    arrayList.add(movieItem3);
                }
            }
            EpgLoader epgLoader = state.cacheHelper;
            long j = System.currentTimeMillis();
            if (arrayList.isEmpty()) {
                return arrayList;
            }
            ArrayList arrayList2 = new ArrayList(arrayList.size());
            ArrayList arrayList3 = null;
            for (int i = 0; i < arrayList.size(); i++) {
                MovieItem movieItem4 = (MovieItem) arrayList.get(i);
                // Football fixtures (from the current programme or the channel name) are moved to the top
                String titleText;
                // Decides whether a channel is a current football fixture; titleText stays empty
                // unless it is. Channels with no name, a past event, or a no-event name are
                // excluded first.
                titleCheck: {
                    if (movieItem4 != null) {
                        String name = movieItem4.name;
                        if (name != null && !name.isEmpty() && !SportsClassifier.isPastEvent(movieItem4.name, j)) {
                            if (!SportsClassifier.matches(movieItem4.name, SportsClassifier.NO_EVENT_PATTERN)) {
                                String sport = SportsClassifier.detectSport(movieItem4.name);
                                if (sport.isEmpty()) {
                                    sport = SportsClassifier.detectSport(movieItem4.category);
                                }
                                if (sport.isEmpty()) {
                                    Pattern footballPattern = SportsClassifier.BEIN_PATTERN;
                                    if (SportsClassifier.matches(movieItem4.name, footballPattern)
                                            || SportsClassifier.matches(movieItem4.category, footballPattern)) {
                                        sport = "football";
                                    }
                                }
                                // When the EPG is loaded and the channel has an EPG id, a current
                                // programme whose title matches the versus pattern and is
                                // classified as football wins. Its title plus description become
                                // the fixture text.
                                if (epgLoader != null && epgLoader.loaded) {
                                    String epgId = movieItem4.epgId;
                                    if (epgId != null && !epgId.isEmpty()) {
                                        Programme currentProgram = epgLoader.getCurrentProgram(movieItem4.epgId, j);
                                        if (currentProgram != null) {
                                            if (SportsClassifier.matches(currentProgram.title, SportsClassifier.VS_PATTERN)
                                                    && "football".equals(SportsClassifier.sportOf(currentProgram, sport))) {
                                                String description = currentProgram.description;
                                                if (description == null) {
                                                    description = "";
                                                }
                                                titleText = currentProgram.title + " " + description;
                                                break titleCheck;
                                            }
                                        }
                                    }
                                }
                                // Without EPG evidence, the channel name itself must match the
                                // team-versus pattern and the detected sport must be football.
                                if (SportsClassifier.VS_TEAMS_PATTERN.matcher(movieItem4.name).find() && "football".equals(sport)) {
                                    titleText = movieItem4.name;
                                } else {
                                    titleText = "";
                                }
                            } else {
                                titleText = "";
                            }
                        } else {
                            titleText = "";
                        }
                    } else {
                        titleText = "";
                    }
                }
                // Non-fixtures keep their original relative order in arrayList2; fixtures are
                // wrapped with their index and a score of at least 1 for sorting.
                if (titleText.isEmpty()) {
                    arrayList2.add(movieItem4);
                } else {
                    if (arrayList3 == null) {
                        arrayList3 = new ArrayList();
                    }
                    arrayList3.add(
                            new RankedChannel(movieItem4, 1, i, Math.max(1, TitleMatcher.matchScore(titleText, ""))));
                }
            }
            // If no fixture was found the category-filtered list is returned as is, skipping the
            // sort and copy.
            if (arrayList3 == null) {
                return arrayList;
            }
            Collections.sort(arrayList3, new SortComparator(16));
            ArrayList arrayList4 =
                    new ArrayList(arrayList.size());
            for (RankedChannel rankedChannel : (List<RankedChannel>) arrayList3) {
                arrayList4.add(rankedChannel.item);
            }
            // Result order is sorted fixtures first, then all other channels in their original
            // order.
            arrayList4.addAll(arrayList2);
            return arrayList4;
        }
        // Sport categories: a repeat call with the same category, pool size, EPG-loaded flag,
        // favorites count and TitleMatcher.version returns the previous list without re-scoring.
        List allChannelsForEpg = buildChannelList(pendingChannels);
        HashSet hashSet2 = state.seenIds;
        boolean z = state.cacheHelper.loaded;
        int size = hashSet2.size();
        if (state.searchText.equals(this.lastCategory) &&
                ((ArrayList) allChannelsForEpg).size() == this.lastListSize &&
                z == this.lastEpgEnabled &&
                size == this.lastSearchSize &&
                TitleMatcher.version == this.lastVersion) {
            return this.cachedResult;
        }
        EpgLoader epgLoader2 = state.cacheHelper;
        long j2 = System.currentTimeMillis();
        ArrayList arrayList5 = new ArrayList();
        if ("\u2605 FAVORITES".equals(str2)) {
            Iterator it2 =
                    allChannelsForEpg.iterator();
            while (it2.hasNext()) {
                MovieItem movieItem5 = (MovieItem) it2.next();
                if (hashSet2 != null && hashSet2.contains(movieItem5.id)) {
                    arrayList5.add(movieItem5);
                }
            }
        } else {
            ArrayList arrayList6 = new ArrayList();
            Set linkedHashSet = new LinkedHashSet();
            // The LinkedHashSet keeps only the first channel seen per id, and i2 records that
            // first position for tie-breaking in the sort.
            for (int i2 = 0; i2 < allChannelsForEpg.size(); i2++) {
                MovieItem movieItem6 = (MovieItem) ((ArrayList) allChannelsForEpg).get(i2);
                if (linkedHashSet.add(movieItem6.id)) {
                    // scoreMatch says how the channel relates to the sport category: 0 drops it, 1
                    // scores the current programme, 2 scores upcoming programmes, and other values
                    // or a missing EPG fall back to the channel name.
                    int scoreMatch = SportsClassifier.scoreMatch(str2, movieItem6,
                                                                epgLoader2, j2);
                    if (scoreMatch > 0) {
                        boolean z2 =
                                epgLoader2 != null && epgLoader2.loaded &&
                                        movieItem6.epgId != null &&
                                        !movieItem6.epgId.isEmpty();
                        int matchScore = 0;
                        if (scoreMatch == 1 && z2) {
                            Programme currentProgram = epgLoader2.getCurrentProgram(movieItem6.epgId, j2);
                            if (currentProgram != null) {
                                matchScore = TitleMatcher.matchScore(currentProgram.title, currentProgram.description);
                            }
                        } else if (scoreMatch == 2 && z2) {
                            for (Programme programme :
                                    (List<Programme>) epgLoader2.getUpcomingPrograms(movieItem6.epgId, j2, 4)) {
                                // Scans up to four upcoming programmes and stops at the first one
                                // starting more than two hours (7,200,000 ms) after now, keeping
                                // the best title score among the earlier ones.
                                if (programme.start > j2 + 7200000) {
                                    break;
                                }
                                matchScore = Math.max(matchScore, TitleMatcher.matchScore(programme.title,
                                        programme.description));
                            }
                        } else {
                            matchScore = TitleMatcher.maxKeywordScore(TitleMatcher.normalize(movieItem6.name));
                        }
                        RankedChannel rankedChannel2 =
                                new RankedChannel(movieItem6, scoreMatch, i2, matchScore);
                        // Provider priority from the first matching pattern; numbered TNT / Sky Sports+ channels rank lower
                        String channelName = movieItem6.name;
                        int providerPriority;
                        // Provider priority comes from the first pattern in
                        // CHANNEL_PRIORITY_PATTERNS that matches the name; each entry holds an
                        // Integer priority and a Pattern. A null name or no match gives 10.
                        if (channelName != null) {
                            Object[][] priorities = SportsClassifier.CHANNEL_PRIORITY_PATTERNS;
                            int length = priorities.length;
                            int i3 = 0;
                            while (true) {
                                if (i3 >= length) {
                                    providerPriority = 10;
                                    break;
                                }
                                Object[] priorityEntry = priorities[i3];
                                if (((Pattern) priorityEntry[1]).matcher(channelName).find()) {
                                    int basePriority = (Integer) priorityEntry[0];
                                    String lowerName = channelName.toLowerCase(Locale.ROOT);
                                    // A base of 85 or 75 drops to 45 when the lowercased name
                                    // mentions one of the listed providers and its channel number
                                    // is from 5 to 98. If parseChannelNumber gives 7, priority is
                                    // 45; if it gives 2, the base is kept.
                                    providerPriority = basePriority != 85 && basePriority != 75 || !lowerName.contains("tnt sports")
                                            && !lowerName.contains("sky sports+") && !lowerName.contains("sky sports plus")
                                            || SportsClassifier.parseChannelNumber(channelName) < 5
                                            || SportsClassifier.parseChannelNumber(channelName) >= 99 ? basePriority : 45;
                                    break;
                                }
                                i3++;
                            }
                        } else {
                            providerPriority = 10;
                        }
                        // Bonus for stream quality
                        String str3 = movieItem6.name;
                        int i4 = 0;
                        if (str3 != null) {
                            String lowerCase =
                                    str3.toLowerCase(Locale.ROOT);
                            // Quality bonus from whole-word tags in the lowercased name: 4 for
                            // 4k/uhd/hdr, 3 for fhd/1080p/raw, 2 for hd, else 0. A base of 85 on a
                            // name tagged "UHD" gives sortKey 89.
                            if (Pattern.compile("\\b(4k|uhd|hdr)\\b").matcher(lowerCase).find()) {
                                i4 = 4;
                            } else if (Pattern.compile("\\b(fhd|1080p|raw)\\b").matcher(lowerCase).find()) {
                                i4 = 3;
                            } else if (Pattern.compile("\\bhd\\b").matcher(lowerCase).find()) {
                                i4 = 2;
                            }
                        }
                        rankedChannel2.sortKey = providerPriority + i4;
                        rankedChannel2.channelNumber = SportsClassifier.parseChannelNumber(movieItem6.name);
                        arrayList6.add(rankedChannel2);
                    }
                }
            }
            // Sorting is delegated to SortComparator(17) over the RankedChannel fields set above;
            // only the channel items are kept afterwards.
            Collections.sort(arrayList6, new SortComparator(17));
            int size2 = arrayList6.size();
            ArrayList arrayList7 = new ArrayList(size2);
            Iterator it3 = arrayList6.iterator();
            while (it3.hasNext()) {
                arrayList7.add(((RankedChannel) it3.next()).item);
            }
            arrayList5 = arrayList7;
        }
        // Stores the memo keys with the result so the next call with unchanged inputs can return
        // cachedResult directly.
        this.lastCategory = state.searchText;
        this.lastListSize = ((ArrayList) allChannelsForEpg).size();
        this.lastEpgEnabled = z;
        this.lastSearchSize = size;
        this.lastVersion = TitleMatcher.version;
        this.cachedResult = arrayList5;
        return arrayList5;
    }

    /**
     * A null query is treated as empty; the query is trimmed and lowercased with the root locale
     * before each category is checked with its country-normalized form.
     */
    public final ArrayList searchCategoryNames(String query) {
        String lowerCase =
                query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = this.categoryNames;
        Iterator it = arrayList2.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            if (ChannelListState.matchesSearch(arrayList2, str, ProviderHelper.normalizeCountry(str),
                                               lowerCase)) {
                arrayList.add(str);
            }
        }
        return arrayList;
    }

    /**
     * Scrolls the category ListView to the entry equal to target, looking it up in
     * state.pendingItem.
     */
    public final void scrollToCategory(String target) {
        ListView source = listView;
        if (source == null) {
            return;
        }
        ChannelListState state = this.state;
        int targetIndex = -1;
        if (state.pendingItem != null && target != null && !target.isEmpty()) {
            for (int i = 0; i < state.pendingItem.getCount(); i++) {
                if (target.equals(state.pendingItem.getItem(i))) {
                    targetIndex = i;
                    break;
                }
            }
        }
        // Focus moves to the list even when the target is absent, so the user still lands in the
        // category column.
        source.requestFocus();
        if (targetIndex < 0) {
            return;
        }
        // Places the row 60 dp below the top edge, then posts a follow-up to run after the list
        // has laid out at that position.
        source.setSelectionFromTop(targetIndex,
                                  ProviderHelper.dpToPx(activity, 60.0f));
        source.post(
                new UiUpdateTask(this, source, targetIndex, 2));
    }

    /**
     * Gives focus to the row of the playing channel, falling back to the RecyclerView itself.
     */
    public final void focusSelectedChannel() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        ChannelListState state = this.state;
        int i = -1;
        if (state.currentPlaylist != null) {
            int i3 = 0;
            boolean z = false;
            while (true) {
                ArrayList arrayList = this.visibleChannels;
                if (i3 < arrayList.size()) {
                    // Channels match by id, not by reference; if no visible channel matches, the
                    // index goes back to -1 and no row is looked up.
                    if (state.currentPlaylist.id.equals(((MovieItem) arrayList.get(i3)).id)) {
                        i = i3;
                        z = true;
                        break;
                    }
                    i3++;
                } else {
                    i = i3;
                    break;
                }
            }
            if (!z) {
                i = -1;
            }
        }
        RecyclerView.ViewHolder viewHolder =
                i < 0 ? null :
                             recyclerView.findViewHolderForAdapterPosition(i);
        // findViewHolderForAdapterPosition returns null for a row not currently laid out, and
        // requestFocus can also refuse; both cases focus the RecyclerView instead.
        if (viewHolder == null || !viewHolder.itemView.requestFocus()) {
            recyclerView.requestFocus();
        }
    }

    /**
     * Resets the category and size keys so the next sport-category computeDisplayList call cannot
     * match the memo and must recompute.
     */
    public final void clearCachedResult() {
        this.lastCategory = "";
        this.lastListSize = -1;
        this.cachedResult = Collections.emptyList();
    }

    /**
     * Periodic update, active only on tab 1 in view mode 3. It first refreshes the programme pane.
     */
    public final void refreshList() {
        ChannelListState state = this.state;
        if (state.viewMode != 3 || state.tabIndex != 1) {
            return;
        }
        updateProgramInfo();
        String str = state.searchText;
        // For sport categories the memo is cleared first, so rankings follow the current time and
        // EPG. The list is replaced only when the recomputed channels differ from the shown ones.
        if (SportsClassifier.SPORT_CATEGORIES.contains(str)) {
            clearCachedResult();
            ArrayList channels = state.filterChannels(computeDisplayList(state.pendingChannels),
                                                       state.pendingSearch, System.currentTimeMillis());
            if (!ChannelListState.sameChannelList(this.visibleChannels, channels)) {
                setChannels(channels);
                // Returning here skips the partial refresh, since setChannels has already notified
                // the adapter of the whole data set.
                return;
            }
        }
        ProgramListAdapter programListAdapter = this.adapter;
        if (programListAdapter != null && programListAdapter.getItemCount() > 0) {
            ProgramListAdapter currentAdapter = this.adapter;
            int itemCount = currentAdapter.getItemCount();
            // The "progress_refresh" payload is delivered to the adapter's partial bind, letting
            // rows update in place rather than being fully rebound.
            currentAdapter.notifyItemRangeChanged(0, itemCount, "progress_refresh");
        }
    }

    /**
     * The first branch counts state.allChannels and the last counts searchResults. With Locale.US
     * the %,d pattern turns 12345 into "12,345".
     */
    public final String getStatusMessage() {
        ChannelListState state = this.state;
        if (state.isLoading) {
            return String.format(
                    Locale.US,
                    "Type a channel name to search all %,d channels.",
                    Integer.valueOf(state.allChannels.size()));
        }
        if (isLoading) {
            return "Loading the channel list\u2026";
        }
        return loadFailed ?
                       "Could not load the channel list. Open the category again to retry." :
                       String.format(Locale.US, "Type a channel name to search all %,d channels.", Integer.valueOf(searchResults.size()));
    }

    /**
     * Applies a category choice: updates shared state, saves it, then either reuses cached
     * channels or starts a background load, and finally asks the activity to reload.
     */
    public final void selectCategory(String selectedCategory) {
        ChannelListState channelListState = this.state;

        // Re-selecting the category already shown and applied, with no pending load flag, does
        // nothing.
        if (selectedCategory.equals(channelListState.searchText) && selectedCategory.equals(channelListState.filterText)
                && !channelListState.hasFilter) {
            return;
        }
        if (!selectedCategory.equals(channelListState.searchText)) {
            scrollTop = 0;
            scrollIndex = 0;
        }

        channelListState.searchText = selectedCategory;
        channelListState.pendingSearch = "";

        final boolean selectedIsSearchAll = "\ud83d\udd0d SEARCH ALL CHANNELS".equals(selectedCategory);
        MainActivity mainActivity = this.activity;
        // The choice is remembered in lastSelectedCategory except for search-all, or when the
        // video player preference is 1.
        this.lastSelectedCategory = !selectedIsSearchAll && ProviderHelper.getVideoPlayerPref(mainActivity) != 1
                ? selectedCategory : "";

        // If a channel is playing, the list is flagged for refresh after the category switch.
        if (channelListState.currentPlaylist != null && this.playbackController.session.player != null) {
            channelListState.needsRefresh = true;
        }

        // Any category other than search-all is saved under the last-used service key in shared
        // preferences, using apply so the write happens asynchronously.
        if (!"\ud83d\udd0d SEARCH ALL CHANNELS".equals(selectedCategory)) {
            ChannelRouter channelController = mainActivity.channelController;
            String serviceKey = ((MainActivity) channelController.activity).getLastService();
            if (serviceKey != null && !serviceKey.isEmpty()) {
                ((MainActivity) channelController.activity).getSharedPreferences("nova_live_last", 0).edit().putString(serviceKey, selectedCategory).apply();
            }
        }

        boolean isSpecial = isSpecialCategory(selectedCategory);
        Executor executor = channelListState.loadExecutor;
        LinkedHashMap categoryCache = channelListState.categoryCache;

        // The two special labels never set the load flag. Search-all starts a one-off load only
        // when the search list is empty, a service key exists and no search load is already
        // running.
        if (isSpecial) {
            channelListState.filterText = selectedCategory;
            channelListState.hasFilter = false;
            if ("\ud83d\udd0d SEARCH ALL CHANNELS".equals(selectedCategory) && !channelListState.isLoading &&
                    channelListState.currentServiceKey != null && this.searchResults.isEmpty() && !this.isLoading) {
                this.isLoading = true;
                this.loadFailed = false;
                String str2 = channelListState.currentServiceKey;
                String str3 = channelListState.currentQuery;
                String str4 = channelListState.currentCategory;
                // The background search gets an inverted copy of categoryCache, so later changes
                // to the cache do not reach the running task.
                LinkedHashMap invertMap = ProviderHelper.invertMap(new LinkedHashMap(categoryCache));
                executor.execute(new BackgroundTask(this, str2, str3, str4, invertMap, 2));
            }
            mainActivity.reloadContent();
            if ("\ud83d\udd0d SEARCH ALL CHANNELS".equals(selectedCategory)) {
                View searchFocusView = channelListState.searchInput;
                if (searchFocusView != null) {
                    searchFocusView.requestFocus();
                }
            }
            return;
        }

        // Sport categories need the wider channel pool. The load flag stays set while a load
        // already started has not yet filled filteredChannels.
        if (SportsClassifier.SPORT_CATEGORIES.contains(selectedCategory)) {
            channelListState.filterText = selectedCategory;
            boolean needsLoad = !channelListState.isLoading && this.filteredChannels.isEmpty();
            channelListState.hasFilter = needsLoad && this.categoryLoadStarted;

            if (needsLoad && !this.categoryLoadStarted) {
                channelListState.hasFilter = true;
                this.categoryLoadStarted = true;

                String str6 = channelListState.currentServiceKey;
                String str7 = channelListState.currentQuery;
                String str8 = channelListState.currentCategory;

                ArrayList filteredSubset = new ArrayList();
                // Only cache entries whose non-empty key matches the sport keyword pattern are
                // handed to the background task.
                for (Map.Entry entry : (Set<Map.Entry>) categoryCache.entrySet()) {
                    String catName = (String) entry.getKey();
                    if (catName != null && !catName.isEmpty() && SportsClassifier.SPORT_KEYWORD_PATTERN.matcher(catName).find()) {
                        filteredSubset.add(entry);
                    }
                }
                executor.execute(new BackgroundTask(this, filteredSubset, str6, str7, str8));
            }
            mainActivity.reloadContent();
            return;
        }

        // An EPG-cache hit replaces allChannels directly and clears the load flag, with no network
        // work.
        List cachedItems = (List) channelListState.epgCache.get(selectedCategory);
        ArrayList allChannels = channelListState.allChannels;

        if (cachedItems != null) {
            allChannels.clear();
            allChannels.addAll(cachedItems);
            channelListState.filterText = selectedCategory;
            channelListState.hasFilter = false;
            mainActivity.reloadContent();
            return;
        }

        // A recent-cache hit shows the cached channels at once, then reloads the category in the
        // background when a URL is known.
        List recentCategoryItems = (List) channelListState.recentCategoryCache.get(selectedCategory);
        if (recentCategoryItems != null) {
            allChannels.clear();
            allChannels.addAll(recentCategoryItems);
            channelListState.filterText = selectedCategory;
            channelListState.hasFilter = false;
            mainActivity.reloadContent();

            String urlStr = (String) channelListState.categoryCache.get(selectedCategory);
            if (urlStr != null) {
                String str13 = channelListState.currentServiceKey;
                String str14 = channelListState.currentQuery;
                String str15 = channelListState.currentCategory;
                CategoryLoader loaderTask = new CategoryLoader(this, str13, str14, str15, urlStr, selectedCategory, true, 0);
                channelListState.loadExecutor.execute(loaderTask);
            }
            return;
        }

        // Categories known only by URL start empty with the load flag set until the loader
        // delivers. A label absent from every cache just reloads with the current data.
        if (categoryCache.containsKey(selectedCategory)) {
            allChannels.clear();
            channelListState.hasFilter = true;
            String urlStr = (String) channelListState.categoryCache.get(selectedCategory);
            if (urlStr != null) {
                String str18 = channelListState.currentServiceKey;
                String str19 = channelListState.currentQuery;
                String str20 = channelListState.currentCategory;
                CategoryLoader loaderTask = new CategoryLoader(this, str18, str19, str20, urlStr, selectedCategory, false, 0);
                channelListState.loadExecutor.execute(loaderTask);
            }
        }
        mainActivity.reloadContent();
    }

    public final void cancelRefresh() {
        this.handler.removeCallbacks(this.refreshTask);
    }

    /** The name the Settings menu entry calls cancelRefresh by. */
    public final void refresh() { cancelRefresh(); }

    /** The name StartupLoader calls refreshList by. */
    public final void reload() { refreshList(); }

    /**
     * Both only cancel the pending refresh; neither empties the lists nor resets the memo.
     */
    public final void clear() { cancelRefresh(); }
    public final void reset() { cancelRefresh(); }

    /**
     * Replaces the shown rows with items, then updates the count label and the empty hint.
     */
    public final void setChannels(ArrayList items) {
        ArrayList visible = this.visibleChannels;
        visible.clear();
        visible.addAll(items);
        ProgramListAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        TextView statusView = this.state.statusView;
        if (statusView != null) {
            statusView.setText(this.activity.sportsController.formatCount(items.size()));
        }

        TextView hintView = this.state.searchHintView;
        if (hintView != null) {
            // The hint text is recomputed each time and is visible only when items is empty.
            hintView.setText(getEmptyMessage());
            this.state.searchHintView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public final void refreshRows() { updateProgramInfo(); }

    /**
     * Refreshes the now-playing pane and rebuilds the upcoming-programme rows for
     * state.currentPlaylist from the EPG cache.
     */
    public final void updateProgramInfo() {
        ChannelListState cachelistState = this.state;
        ChannelListState channelListState = cachelistState;
        MainActivity mainActivity = this.activity;
        if (this.programTitleView != null) {
            MovieItem movieItem =
                    channelListState.currentPlaylist;
            // No selected channel, or one with an empty EPG id, yields no current programme.
            Programme currentProgram = movieItem == null || movieItem.epgId.isEmpty() ?
                    null :
                            channelListState.cacheHelper.getCurrentProgram(movieItem.epgId, System.currentTimeMillis());
            String str = "";
            if (currentProgram == null) {
                // The title is blank when nothing is selected, and "No programme information" when
                // the channel has no current programme. Time and description are hidden (8 is
                // View.GONE).
                this.programTitleView.setText(movieItem != null ? "No programme information" : str);
                this.programTitleView.setTextColor(movieItem == null ?
                                                               ThemePalette.textStrongColor :
                                                               ThemePalette.textSecondaryColor);
                this.programTimeView.setVisibility(8);
                this.programDescriptionView.setVisibility(8);
            } else {
                this.programTitleView.setText(currentProgram.title);
                this.programTitleView.setTextColor(
                        ThemePalette.textStrongColor);
                // The time range uses the device's 12/24-hour setting via Android's DateFormat,
                // unlike the fixed HH:mm used for upcoming rows.
                DateFormat timeFormat =
                        android.text.format.DateFormat.getTimeFormat(mainActivity);
                this.programTimeView.setText(timeFormat.format(new Date(currentProgram.start)) +
                        " \u2013 " + timeFormat.format(new Date(currentProgram.stop)));
                this.programTimeView.setVisibility(0);
                TextView textView = this.programDescriptionView;
                String str2 = currentProgram.description;
                if (str2 != null) {
                    str = str2;
                }
                textView.setText(str);
                // The description row is shown (0 is View.VISIBLE) only for a non-empty
                // description.
                this.programDescriptionView.setVisibility(
                        currentProgram.description != null && !currentProgram.description.isEmpty() ?
                                0 :
                                8);
            }
        }
        ViewGroup viewGroup =
                this.upcomingContainer;
        if (viewGroup == null) {
            return;
        }
        // Rows are rebuilt from scratch on every call, so old rows never linger.
        viewGroup.removeAllViews();
        MovieItem movieItem2 =
                channelListState.currentPlaylist;
        // Up to three upcoming programmes are requested.
        List upcomingPrograms =
                (movieItem2 == null || movieItem2.epgId.isEmpty()) ? Collections.emptyList() :
                                                                channelListState.cacheHelper.getUpcomingPrograms(movieItem2.epgId,
                                    System.currentTimeMillis(), 3);
        // An empty schedule shows one placeholder line; its text depends on whether a channel is
        // selected.
        if (upcomingPrograms.isEmpty()) {
            TextView textView2 = ProviderHelper.createTextView(
                    mainActivity,
                    movieItem2 == null ? "Select a channel to view upcoming shows" : "No upcoming schedule",
                    12,
                    ThemePalette.textSecondaryColor,
                    false);
            textView2.setFocusable(false);
            textView2.setClickable(false);
            this.upcomingContainer.addView(
                    textView2,
                    new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        for (int i = 0; i < upcomingPrograms.size(); i++) {
            Programme programme = (Programme) upcomingPrograms.get(i);
            LinearLayout linearLayout = new LinearLayout(mainActivity);
            linearLayout.setOrientation(
                    0);
            // Each row is horizontal with its children vertically centred, and is non-focusable so
            // D-pad focus skips it.
            linearLayout.setGravity(16);
            linearLayout.setFocusable(false);
            linearLayout.setClickable(false);
            TextView textView3 = ProviderHelper.createTextView(
                    mainActivity,
                    new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(programme.start)),
                    12,
                    ThemePalette.accentColor,
                    true);
            textView3.setFocusable(false);
            textView3.setClickable(false);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(-2, -2);
            layoutParams.setMarginEnd(
                    ProviderHelper.dpToPx(mainActivity, 8.0f));
            linearLayout.addView(textView3, layoutParams);
            TextView textView4 = ProviderHelper.createTextView(
                    mainActivity,
                    programme.title,
                    12,
                    ThemePalette.textStrongColor,
                    false);
            textView4.setSingleLine(true);
            textView4.setEllipsize(TextUtils.TruncateAt.END);
            textView4.setFocusable(false);
            textView4.setClickable(false);
            // Zero width with weight 1 lets the title take the space left after the time,
            // ellipsized on one line.
            linearLayout.addView(textView4, new LinearLayout.LayoutParams(0, -2, 1.0f));
            LinearLayout.LayoutParams layoutParams2 =
                    new LinearLayout.LayoutParams(-1, -2);
            // Rows after the first get a 3 dp top gap.
            if (i > 0) {
                layoutParams2.topMargin = ProviderHelper.dpToPx(mainActivity, 3.0f);
            }
            this.upcomingContainer.addView(linearLayout, layoutParams2);
        }
    }
}
