/*
 * Builds and draws the library screens: a three-pane live-channel browser, a movie browser it
 * hands off to, and a list-plus-preview page for favourites, recent history and continue-watching.
 * buildLibraryItems turns the shared ChannelListState, the watch history and the service store
 * into the item list for the current tab. renderScreen filters that list by the pending search,
 * builds the whole view tree in code and installs it with setContentView, moving any running
 * player onto the new PlayerView. toggleFavorite edits the favourite id set, mirrors it into the
 * watch history, saves it and then redraws or relabels. Each method casts the untyped constructor
 * slots, so every slot must already hold the expected type.
 */
package app.ui;

import app.common.ActionClickListener;
import androidx.media3.ui.PlayerView;
import app.common.RestoreSearchTask;

import androidx.media3.exoplayer.ExoPlayer;

import app.license.CachedPlaylist;

import app.media.PendingCallback;

import app.nav.ChannelRouter;

import app.service.ServiceContext;

import app.ui2.AspectRatioFrameLayout;
import app.ui2.ChannelListController;
import app.ui2.ChannelListState;
import app.ui2.ChoiceAdapter;
import app.ui2.DpadRightKeyListener;
import app.ui2.FocusStyleListener2;
import app.ui2.HistoryEntry;
import app.ui2.ItemClickHandler;
import app.ui2.KeyHandler;
import app.ui2.LivePlaybackController;
import app.ui2.LivePlaybackManager;
import app.ui2.MovieBrowserView;
import app.ui2.MovieItem;
import app.ui2.ProgramListAdapter;
import app.ui2.ProviderHelper;
import app.ui2.ScrollFocusRunnable;
import app.ui2.ScrollPositionListener;
import app.ui2.ScrollTracker;
import app.ui2.ServiceEntry;
import app.ui2.SimpleTextWatcher;
import app.ui2.SportsClassifier;
import app.ui2.ThemePalette;
import app.ui2.ViewRefreshTask;
import app.ui2.WatchHistory;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.nova.player.MainActivity;

/**
 * None of the methods synchronize, and they create and attach views, so they belong on the Android
 * UI thread.
 */
public final class PageController {

    // Selects which role this instance plays; the screen methods never read it.
    public final int kind;
    /**
     * Screen slots: secondary is the service store and holder the player controller. The screen
     * methods read primary as the list state and owner as the activity.
     */
    public final Object owner;
    public Object primary;
    public Object secondary;
    public Object holder;
    /**
     * listController is read only when the state's tab is 1, and movieBrowser only when it is 2;
     * the other tabs use neither.
     */
    public Object listController;
    public Object movieBrowser;

    /**
     * Stores each argument as given with no null or type checks; a wrong type surfaces later as a
     * ClassCastException in whichever method casts that slot.
     */
    public PageController(Object owner, Object primary, Object secondary, Object holder, Object listController, Object movieBrowser, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
        this.holder = holder;
        this.listController = listController;
        this.movieBrowser = movieBrowser;
    }

    /**
     * Returns a new list on every call, chosen by tabIndex: 1 copies allChannels, 2 copies
     * visibleChannels, 4 and 5 rebuild playable on-demand items from the watch history, and any
     * other tab collects favourites. Because 1 and 2 return copies, callers can filter or reorder
     * the result without touching the state's own lists.
     */
    public ArrayList buildLibraryItems() {
        ChannelListState channelListState = (ChannelListState) this.primary;
        int tabIndex = channelListState.tabIndex;
        ArrayList<MovieItem> allChannels = channelListState.allChannels;
        if (tabIndex == 1) {
            return new ArrayList(allChannels);
        }
        ArrayList<MovieItem> visibleChannels = channelListState.visibleChannels;
        if (tabIndex == 2) {
            return new ArrayList(visibleChannels);
        }
        // Tabs 4 and 5 read the playback controller's resume store; when there is none, an empty
        // list comes back rather than an error.
        if (tabIndex == 4 || tabIndex == 5) {
            ArrayList result = new ArrayList();
            WatchHistory watchHistory = ((LivePlaybackController) this.holder).resumeStore;
            if (watchHistory == null) {
                return result;
            }
            // This seenIds is local and separate from the state's favourite set of the same name.
            // It keeps each history id once, so the first candidate with a given id wins and any
            // later copy is skipped.
            HashSet seenIds = new HashSet();
            ArrayList candidates = new ArrayList();
            ArrayList<HistoryEntry> entries = watchHistory.entries;
            // On tab 5, VOD entries at position 20000 or more go first, then the full history
            // follows. Example: entries A (VOD, 5000), B (VOD, 30000) and C (not VOD) give
            // candidates B, A, B, C. The loop keeps B, then A, drops the second B as a repeat and
            // drops C as non-VOD.
            if (channelListState.tabIndex == 5) {
                ArrayList resumable = new ArrayList();
                for (HistoryEntry historyEntry : entries) {
                    if (historyEntry.isVod && historyEntry.position >= 20000) {
                        resumable.add(historyEntry);
                    }
                }
                candidates.addAll(resumable);
            }
            candidates.addAll(new ArrayList(entries));
            Iterator it = candidates.iterator();
            while (it.hasNext()) {
                HistoryEntry entry = (HistoryEntry) it.next();
                // The id is marked seen before the VOD test, so a non-VOD entry also blocks any
                // later entry that carries the same id.
                if (seenIds.add(entry.id) && entry.isVod) {
                    // A stored link is used as is; an empty link means the URL must be rebuilt
                    // from the entry's service.
                    String url = entry.link;
                    ServiceContext serviceContext = (ServiceContext) this.secondary;
                    if (url.isEmpty()) {
                        ServiceEntry service = serviceContext.findService(entry.serviceId);
                        // Entries whose service can no longer be found, or whose service has
                        // hasEncrypted set, are left out.
                        if (service == null || service.hasEncrypted) {
                            continue;
                        }
                        String baseUrl = service.server;
                        // For an M3U service the item is looked up by id in the cached playlist
                        // for that server. With no cache or no match the entry is dropped. A match
                        // is added as the playlist's own MovieItem and skips the URL filter
                        // further down.
                        if (service.isM3u) {
                            CachedPlaylist cachedPlaylist = ProviderHelper.readPlaylistCache((MainActivity) this.owner, baseUrl);
                            if (cachedPlaylist == null) {
                                continue;
                            }
                            Iterator playlistItems = ((ArrayList) cachedPlaylist.items).iterator();
                            MovieItem movieItem = null;
                            while (true) {
                                if (!playlistItems.hasNext()) {
                                    break;
                                }
                                MovieItem next = (MovieItem) playlistItems.next();
                                if (entry.id.equals(next.id)) {
                                    movieItem = next;
                                    break;
                                }
                            }
                            if (movieItem == null) {
                                continue;
                            } else {
                                result.add(movieItem);
                            }
                            continue;
                        }
                        // For other services the stream id is the text after the last ':' (char
                        // 58) in the history id; an id with no colon cannot be resolved and is
                        // skipped.
                        int lastIndexOf = entry.id.lastIndexOf(58);
                        if (lastIndexOf < 0) {
                            continue;
                        }
                        String streamId = entry.id.substring(lastIndexOf + 1);
                        // Ids that begin with "series:" or contain ":series:" use the series path,
                        // and all others use movie. Example: id series:42 with extension mkv,
                        // server S, username u and password p gives S/series/u/p/42.mkv. Username
                        // and password pass through Uri.encode, so reserved characters in them
                        // cannot break the path.
                        String kindPath = !entry.id.startsWith("series:") && !entry.id.contains(":series:") ? "movie" : "series";
                        url = baseUrl + "/" + kindPath + "/" + Uri.encode(service.username) + "/" + Uri.encode(service.password) + "/" + streamId + "." + entry.extension;
                    }
                    // The service is looked up again here because an entry with a stored link
                    // never went through the lookup above.
                    ServiceEntry entryService = serviceContext.findService(entry.serviceId);
                    // && binds tighter than ||, so an item is kept when its service is M3U, or
                    // when its URL has a /movie/ or /series/ segment. A rebuilt URL always has one
                    // of those, so only stored links of another shape from non-M3U services are
                    // dropped.
                    if (entryService != null && entryService.isM3u || url.contains("/movie/") || url.contains("/series/")) {
                        // The new item carries the entry's title, image and category with the
                        // resolved URL, so it plays from that URL rather than from an empty link.
                        result.add(new MovieItem(entry.title, url, entry.id, entry.imageUrl, entry.category));
                    }
                }
            }
            return result;
        }
        // Any other tab, 3 included, lists favourites: first the channels in allChannels whose id
        // is in seenIds, then the matching ones in visibleChannels, each in its list's order.
        ArrayList favorites = new ArrayList();
        HashSet favoriteIds = channelListState.seenIds;
        Iterator<MovieItem> channelIterator = allChannels.iterator();
        while (channelIterator.hasNext()) {
            MovieItem channel = channelIterator.next();
            if (favoriteIds.contains(channel.id)) {
                favorites.add(channel);
            }
        }
        Iterator<MovieItem> visibleIterator = visibleChannels.iterator();
        while (visibleIterator.hasNext()) {
            MovieItem visible = visibleIterator.next();
            if (favoriteIds.contains(visible.id)) {
                favorites.add(visible);
            }
        }
        // Favourite movies and episodes that no loaded list holds, as after a relaunch, are
        // rebuilt from the history that toggleFavorite keeps for them.
        HashSet listedIds = new HashSet();
        // listedIds holds the ids already gathered, so a favourite kept in history that also sits
        // in a loaded list is not added a second time.
        for (Object listed : favorites) listedIds.add(((MovieItem) listed).id);
        for (MovieItem kept : ((MainActivity) this.owner).channelController.onDemandFavorites()) {
            if (listedIds.add(kept.id)) favorites.add(kept);
        }
        return favorites;
    }

    /**
     * Rebuilds the screen for the current tab from scratch. Tab 1 may first restore the last
     * category and otherwise draws the three-pane channel browser. Tab 2 hands off to the movie
     * browser. Every other tab draws one list beside a preview player.
     */
    public void renderScreen() {
        ChannelListState channelListState = (ChannelListState) this.primary;
        // viewMode is set to 3 on this instance's state whatever the tab; the tab-1 branch sets it
        // again on the list controller's state, which may be another object.
        channelListState.viewMode = 3;
        int tab = channelListState.tabIndex;
        if (tab == 1) {
            // Tab 1 works on the list controller's own state (listState) rather than on
            // this.primary, and every later read in this branch comes from it.
            ChannelListController listController = (ChannelListController) this.listController;
            boolean alreadyRefreshing = listController.isRefreshing;
            ChannelListState listState = listController.state;
            MainActivity mainActivity = listController.activity;
            boolean restoredCategory = false;
            // The restore runs only when no restore is under way, listState is on tab 1 and no
            // category text is set. isRefreshing is set true first and nothing in this method sets
            // it back, so later calls here skip the restore.
            if (!alreadyRefreshing && listState.tabIndex == 1 && listState.searchText.isEmpty()) {
                listController.isRefreshing = true;
                ChannelRouter channelRouter = mainActivity.channelController;
                String lastService = ((MainActivity) channelRouter.activity).getLastService();
                String lastCategory = "";
                if (lastService != null && !lastService.isEmpty()) {
                    // The saved category is stored per service: the last service id is the key in
                    // a dedicated preferences file, and a missing key gives an empty string.
                    lastCategory = ((MainActivity) channelRouter.activity).getSharedPreferences("nova_live_last", 0).getString(lastService, "");
                }
                // With no saved category but some recent channels, the recent-channels entry is
                // chosen in its place.
                if (lastCategory.isEmpty() && !mainActivity.channelController.recentKeys().isEmpty()) {
                    lastCategory = "\ud83d\udd58 RECENT CHANNELS";
                }
                if (!lastCategory.isEmpty()) {
                    // A category counts as known when it is special, is the favourites label, or
                    // is a key of the category cache.
                    boolean special = ChannelListController.isSpecialCategory(lastCategory);
                    AbstractMap categoryCache = listState.categoryCache;
                    boolean known = true;
                    if (!special && !"\u2605 FAVORITES".equals(lastCategory) && !categoryCache.containsKey(lastCategory)) {
                        known = false;
                    }
                    // Only when the cache is empty are the channels scanned, comparing each
                    // trimmed category name; with a non-empty cache, a name the cache lacks stays
                    // unknown.
                    if (!known && categoryCache.isEmpty()) {
                        Iterator<MovieItem> it = listState.allChannels.iterator();
                        while (it.hasNext()) {
                            String group = it.next().category;
                            if (lastCategory.equals(group == null ? "" : group.trim())) {
                                known = true;
                                break;
                            }
                        }
                    }
                    if (known) {
                        // selectCategory takes over from here, and restoredCategory then skips the
                        // whole layout build below.
                        listController.selectCategory(lastCategory);
                        restoredCategory = true;
                    }
                }
            }
            if (!restoredCategory) {
                listState.viewMode = 3;
                // needsRefresh set means playback should survive the rebuild. The flag is consumed
                // here, and without it playback stops before any new view exists.
                boolean keepPlayer = listState.needsRefresh;
                PlayerView previousView = listState.playerView;
                listState.needsRefresh = false;
                LivePlaybackController playback = listController.playbackController;
                if (!keepPlayer) {
                    playback.stopPlayback();
                }
                listController.cancelRefresh();
                listState.requestCounter.incrementAndGet();
                // pendingChannels comes from the activity's sportsController rather than from this
                // instance, so it follows that object's state.
                listState.pendingChannels = mainActivity.sportsController.buildLibraryItems();
                ArrayList models = listController.categoryNames;
                models.clear();
                LinkedHashMap countsByCategory = listController.countsByCategory;
                countsByCategory.clear();
                ArrayList list = new ArrayList();
                LinkedHashMap categoryCache = listState.categoryCache;
                // Category names come from the cache keys when the cache has any. Otherwise they
                // are counted from allChannels in first-seen order, with blank or null categories
                // counted as Uncategorized. Example: categories News, " News " and null give News
                // 2 and Uncategorized 1.
                if (!categoryCache.isEmpty()) {
                    list.addAll(categoryCache.keySet());
                } else {
                    for (MovieItem movieItem : (ArrayList<MovieItem>) listState.allChannels) {
                        String category = movieItem.category;
                        if (category == null || category.trim().isEmpty()) {
                            category = "Uncategorized";
                        } else {
                            category = movieItem.category.trim();
                        }
                        countsByCategory.put(category, countsByCategory.containsKey(category) ? ((Integer) countsByCategory.get(category)).intValue() + 1 : 1);
                    }
                    list.addAll(countsByCategory.keySet());
                }
                // The three fixed entries always head the category model, ahead of the real
                // categories.
                models.add("\ud83d\udd0d SEARCH ALL CHANNELS");
                models.add("\ud83d\udd58 RECENT CHANNELS");
                models.add("\u2605 FAVORITES");
                // The sport categories are walked but not listed here.
                for (String sport : (List<String>) SportsClassifier.SPORT_CATEGORIES) {
                }
                models.addAll(list);

                // The visible list is recomputed from pendingChannels, filtered by pendingSearch
                // at the current time, and copied into the controller's visibleChannels in place.
                // Clearing and refilling keeps the same list object for anything else that holds
                // it.
                ArrayList displayList = listState.filterChannels(listController.computeDisplayList(listState.pendingChannels), listState.pendingSearch, System.currentTimeMillis());
                ArrayList visibleChannels = listController.visibleChannels;
                visibleChannels.clear();
                visibleChannels.addAll(displayList);
                // searchNames, the categories that match an empty query, feed both the left list
                // and the count in its header.
                ArrayList searchNames = listController.searchCategoryNames("");
                // References to views and adapters from the previous layout are cleared before the
                // new tree is built, so none of them points at a detached view. The branches below
                // set only the ones they create, and the others stay null.
                listState.selectedItem = null;
                listState.pendingItem = null;
                listController.recyclerView = null;
                listController.adapter = null;
                listState.searchHintView = null;
                listController.titleView = null;
                listState.pageView = null;
                listState.contentContainer = null;
                // The root gets the theme background, and the header is built from listState with
                // a fixed title.
                LinearLayout rootLayout = ProviderHelper.createRootLayout(mainActivity);
                rootLayout.setBackgroundColor(ThemePalette.backgroundColor);
                rootLayout.addView(ProviderHelper.createHeader(mainActivity, listState, "YOUR ENTERTAINMENT"));
                LinearLayout bodyLayout = new LinearLayout(mainActivity);
                // Orientation 0 is horizontal; the left, middle and right panes take weights 0.24,
                // 0.4 and 0.36, which add up to 1.
                bodyLayout.setOrientation(0);
                LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
                bodyParams.topMargin = ProviderHelper.dp(mainActivity, 14.0f);
                rootLayout.addView(bodyLayout, bodyParams);
                LinearLayout leftLayout = new LinearLayout(mainActivity);
                leftLayout.setOrientation(1);
                leftLayout.setPaddingRelative(ProviderHelper.dp(mainActivity, 9.0f), ProviderHelper.dp(mainActivity, 8.0f), ProviderHelper.dp(mainActivity, 9.0f), ProviderHelper.dp(mainActivity, 8.0f));
                leftLayout.setBackground(ProviderHelper.panelBackground(mainActivity, ThemePalette.surfaceColor, 16));
                LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, -1, 0.24f);
                leftParams.setMarginEnd(ProviderHelper.dp(mainActivity, 12.0f));
                bodyLayout.addView(leftLayout, leftParams);
                LinearLayout layoutLeftChannelsTitle = new LinearLayout(mainActivity);
                layoutLeftChannelsTitle.setGravity(16);
                // The title row has a fixed 46 dp height, and the category frame below takes the
                // remaining height through weight 1.
                leftLayout.addView(layoutLeftChannelsTitle, new LinearLayout.LayoutParams(-1, ProviderHelper.dp(mainActivity, 46.0f)));
                layoutLeftChannelsTitle.addView(ProviderHelper.label(mainActivity, "Catalog", 20, ThemePalette.textStrongColor, true), new LinearLayout.LayoutParams(0, -2, 1.0f));
                layoutLeftChannelsTitle.addView(ProviderHelper.label(mainActivity, String.valueOf(searchNames.size()), 12, ThemePalette.accentColor, true));
                ListView listView = new ListView(mainActivity);
                // The new ListView is stored on the controller before its adapter and listeners
                // are set.
                listController.listView = listView;
                listView.setDivider(null);
                listView.setDividerHeight(ProviderHelper.dp(mainActivity, 6.0f));
                listView.setCacheColorHint(0);
                listView.setSelector(android.R.color.transparent);
                // The category adapter is kept in listState.pendingItem as well as set on the
                // list.
                ChoiceAdapter categoryAdapter = new ChoiceAdapter(listController, mainActivity, searchNames, 1);
                listState.pendingItem = categoryAdapter;
                listView.setAdapter(categoryAdapter);
                ProviderHelper.styleList(listView);
                // Read the saved position before the scroll listener can overwrite it.
                int pendingPosition = listController.pendingPosition;
                int pendingCount = listController.pendingCount;
                listView.setOnScrollListener(new ScrollTracker(listController));
                // Posting the scroll restore runs it on a later pass of the UI thread, after this
                // setup has finished.
                listView.post(new ScrollFocusRunnable(pendingPosition, pendingCount, 0, listView));
                listView.setOnItemClickListener(new ItemClickHandler(listController, 1));
                FrameLayout categoryListFrame = new FrameLayout(mainActivity);
                categoryListFrame.addView(listView, new FrameLayout.LayoutParams(-1, -1));
                listController.titleView = ProviderHelper.label(mainActivity, "No matching categories.", 14, ThemePalette.textSecondaryColor, false);
                listController.titleView.setGravity(17);
                // The empty-message label overlays the list and is visible (0) only when no
                // category matches; 8 hides it.
                listController.titleView.setVisibility(searchNames.isEmpty() ? 0 : 8);
                categoryListFrame.addView(listController.titleView, new FrameLayout.LayoutParams(-1, -1));
                leftLayout.addView(categoryListFrame, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                LinearLayout middleLayout = new LinearLayout(mainActivity);
                middleLayout.setOrientation(1);
                middleLayout.setPaddingRelative(ProviderHelper.dp(mainActivity, 9.0f), ProviderHelper.dp(mainActivity, 8.0f), ProviderHelper.dp(mainActivity, 9.0f), ProviderHelper.dp(mainActivity, 8.0f));
                middleLayout.setBackground(ProviderHelper.panelBackground(mainActivity, ThemePalette.surfaceColor, 16));
                LinearLayout.LayoutParams middleParams = new LinearLayout.LayoutParams(0, -1, 0.4f);
                middleParams.setMarginEnd(ProviderHelper.dp(mainActivity, 12.0f));
                bodyLayout.addView(middleLayout, middleParams);
                LinearLayout pendingMiddle = new LinearLayout(mainActivity);
                pendingMiddle.setGravity(16);
                middleLayout.addView(pendingMiddle, new LinearLayout.LayoutParams(-1, ProviderHelper.dp(mainActivity, 46.0f)));
                // The middle title reads "Channels" when no category text is set, otherwise the
                // normalized searchText.
                TextView tvMiddleTitle = ProviderHelper.label(mainActivity, listState.searchText.isEmpty() ? "Channels" : ProviderHelper.normalizeCountry(listState.searchText), 18, ThemePalette.textStrongColor, true);
                tvMiddleTitle.setSingleLine(true);
                tvMiddleTitle.setEllipsize(TextUtils.TruncateAt.END);
                pendingMiddle.addView(tvMiddleTitle, new LinearLayout.LayoutParams(0, -2, 1.0f));
                // The status shows LOADING CHANNELS while hasFilter is set, a prompt when no
                // category text is set, and otherwise the visible channel count as
                // sportsController formats it.
                String statusText = listState.hasFilter ? "LOADING CHANNELS" : listState.searchText.isEmpty() ? "SELECT A CATEGORY" : mainActivity.sportsController.formatCount(visibleChannels.size());
                TextView statusView = ProviderHelper.label(mainActivity, statusText, 11, ThemePalette.accentColor, true);
                listState.statusView = statusView;
                pendingMiddle.addView(statusView);
                // The middle pane takes one of three forms: a loading label while a category is
                // still filtering, the search field with the channel list once it has loaded, or a
                // prompt when no category is chosen. In both label forms the category ListView
                // becomes contentContainer, so focus stays in the left pane.
                if (!listState.searchText.isEmpty() && listState.hasFilter) {
                    listState.searchInput = null;
                    TextView text = ProviderHelper.label(mainActivity, "Loading channels\u2026", 18, ThemePalette.accentColor, true);
                    listState.pageView = text;
                    text.setGravity(17);
                    middleLayout.addView(listState.pageView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                    listState.contentContainer = listView;
                } else if (!listState.searchText.isEmpty()) {
                    String query = listState.pendingSearch;
                    EditText searchField = new EditText(mainActivity);
                    searchField.setSingleLine(true);
                    searchField.setTextSize(14.0f);
                    searchField.setTextColor(ThemePalette.textColor);
                    searchField.setHintTextColor(ThemePalette.textMutedColor);
                    searchField.setHint("Search channels or live show");
                    searchField.setInputType(524289);
                    searchField.setPaddingRelative(ProviderHelper.dp(mainActivity, 12.0f), 0, ProviderHelper.dp(mainActivity, 12.0f), 0);
                    searchField.setBackground(ProviderHelper.roundedBackground(ThemePalette.borderColor, ProviderHelper.dp(mainActivity, 10.0f), ProviderHelper.dp(mainActivity, 1.0f), ThemePalette.cardColor));
                    searchField.setFocusable(true);
                    searchField.setFocusableInTouchMode(true);
                    searchField.setSelectAllOnFocus(false);
                    searchField.setOnFocusChangeListener(new FocusStyleListener2(mainActivity, 0));
                    // The field is filled from pendingSearch before the text watcher is attached,
                    // so restoring the query does not trigger the watcher.
                    searchField.setText(query);
                    listState.searchInput = searchField;
                    LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, ProviderHelper.dp(mainActivity, 44.0f));
                    searchParams.bottomMargin = ProviderHelper.dp(mainActivity, 8.0f);
                    middleLayout.addView(listState.searchInput, searchParams);
                    listState.searchInput.addTextChangedListener(new SimpleTextWatcher(listController, 2));
                    RecyclerView programRecycler = new RecyclerView(mainActivity, null);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
                    programRecycler.setLayoutManager(layoutManager);
                    programRecycler.setItemViewCacheSize(16);
                    programRecycler.setClipToPadding(false);
                    programRecycler.setPaddingRelative(ProviderHelper.dp(mainActivity, 8.0f), ProviderHelper.dp(mainActivity, 4.0f), ProviderHelper.dp(mainActivity, 8.0f), ProviderHelper.dp(mainActivity, 4.0f));
                    ProgramListAdapter adapter = new ProgramListAdapter(listController);
                    listController.adapter = adapter;
                    programRecycler.setAdapter(adapter);
                    int scrollTop = listController.scrollTop;
                    int scrollIndex = listController.scrollIndex;
                    // The saved scroll values are read before the scroll listener is attached, the
                    // same order the category list uses.
                    ScrollPositionListener scrollListener = new ScrollPositionListener(listController, layoutManager);
                    programRecycler.addOnScrollListener(scrollListener);
                    // The saved position is restored only when it is above 0 and inside the
                    // visible list. Position 0 needs no scroll, and a larger value would point
                    // past the end.
                    if (scrollTop > 0 && scrollTop < visibleChannels.size()) {
                        programRecycler.post(new ScrollFocusRunnable(scrollTop, scrollIndex, 1, layoutManager));
                    }
                    // recyclerView is set only in this form, so it stays null in both label forms.
                    listController.recyclerView = programRecycler;
                    FrameLayout layoutRightProgramList = new FrameLayout(mainActivity);
                    layoutRightProgramList.addView(programRecycler, new FrameLayout.LayoutParams(-1, -1));
                    TextView listHint = ProviderHelper.label(mainActivity, listController.getEmptyMessage(), 14, ThemePalette.textSecondaryColor, false);
                    listState.searchHintView = listHint;
                    listHint.setGravity(17);
                    // The hint is visible only when no channel is visible, and the list underneath
                    // stays in place.
                    listState.searchHintView.setVisibility(visibleChannels.isEmpty() ? 0 : 8);
                    layoutRightProgramList.addView(listState.searchHintView, new FrameLayout.LayoutParams(-1, -1));
                    middleLayout.addView(layoutRightProgramList, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                    listState.contentContainer = programRecycler;
                } else {
                    listState.searchInput = null;
                    TextView chooseCategory = ProviderHelper.label(mainActivity, "Choose a category to view its channels.", 15, ThemePalette.textSecondaryColor, false);
                    listState.pageView = chooseCategory;
                    chooseCategory.setGravity(17);
                    middleLayout.addView(listState.pageView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                    listState.contentContainer = listView;
                }
                LinearLayout rightLayout = new LinearLayout(mainActivity);
                rightLayout.setOrientation(1);
                rightLayout.setPaddingRelative(ProviderHelper.dp(mainActivity, 12.0f), ProviderHelper.dp(mainActivity, 10.0f), ProviderHelper.dp(mainActivity, 12.0f), ProviderHelper.dp(mainActivity, 10.0f));
                rightLayout.setBackground(ProviderHelper.panelBackground(mainActivity, ThemePalette.surfaceColor, 18));
                bodyLayout.addView(rightLayout, new LinearLayout.LayoutParams(0, -1, 0.36f));
                LinearLayout rightTitleLayout = new LinearLayout(mainActivity);
                rightTitleLayout.setGravity(16);
                rightLayout.addView(rightTitleLayout, new LinearLayout.LayoutParams(-1, ProviderHelper.dp(mainActivity, 40.0f)));
                MovieItem current = listState.currentPlaylist;
                TextView tvTitle = ProviderHelper.label(mainActivity, current == null ? "Choose a channel" : current.name, 16, ThemePalette.textStrongColor, true);
                listState.titleView = tvTitle;
                tvTitle.setMaxLines(2);
                listState.titleView.setEllipsize(TextUtils.TruncateAt.END);
                listState.titleView.setGravity(16);
                rightTitleLayout.addView(listState.titleView, new LinearLayout.LayoutParams(-1, -1));
                // The player sits in an AspectRatioFrameLayout with wrap-content height (-2), so
                // that layout decides its height. The other tabs use a plain FrameLayout that
                // fills the spare height by weight.
                AspectRatioFrameLayout layoutPlayerContainer = new AspectRatioFrameLayout(mainActivity);
                layoutPlayerContainer.setBackground(ProviderHelper.roundedBackground(Color.BLACK, ProviderHelper.dp(mainActivity, 12.0f), ProviderHelper.dp(mainActivity, 1.0f), ThemePalette.cardColor));
                LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(-1, -2);
                playerParams.topMargin = ProviderHelper.dp(mainActivity, 4.0f);
                playerParams.gravity = 1;
                rightLayout.addView(layoutPlayerContainer, playerParams);
                PlayerView playerView = new PlayerView(mainActivity);
                playerView.setUseController(true);
                playerView.setShowBuffering(1);
                playerView.setResizeMode(0);
                playerView.setFocusable(true);
                playerView.setDescendantFocusability(262144);
                // The playback controller receives the new view before any player is handed over
                // below.
                playback.attachPlayerView(playerView);
                listState.playerView = playerView;
                // Handoff: when keepPlayer is set and an old view exists, the player moves to the
                // new view and the old view releases it, so two views never show it at once.
                // Otherwise the new view simply takes the player. A null player leaves the view
                // empty.
                LivePlaybackManager session = playback.session;
                ExoPlayer player = session.player;
                if (player != null) {
                    if (keepPlayer && previousView != null) {
                        if (previousView != playerView) {
                            playerView.setPlayer(player);
                            previousView.setPlayer(null);
                        }
                    } else {
                        playerView.setPlayer(player);
                    }
                }
                layoutPlayerContainer.addView(listState.playerView, new FrameLayout.LayoutParams(-1, -1));
                TextView subtitle = ProviderHelper.label(mainActivity, "Select a channel to play", 16, ThemePalette.textSecondaryColor, true);
                listState.subtitleView = subtitle;
                subtitle.setGravity(17);
                // The placeholder text is hidden only when there is both a current item and a
                // player.
                if (listState.currentPlaylist != null && session.player != null) {
                    listState.subtitleView.setVisibility(8);
                }
                layoutPlayerContainer.addView(listState.subtitleView, new FrameLayout.LayoutParams(-1, -1));
                // Children of the frame draw in the order added, so the debug overlay sits above
                // the player and placeholder.
                playback.addDebugOverlay(layoutPlayerContainer);
                TextView tvProgramTitle = ProviderHelper.label(mainActivity, "", 18, ThemePalette.textStrongColor, true);
                listController.programTitleView = tvProgramTitle;
                tvProgramTitle.setMaxLines(2);
                listController.programTitleView.setEllipsize(TextUtils.TruncateAt.END);
                TextView tvProgramTime = ProviderHelper.label(mainActivity, "", 14, ThemePalette.accentColor, true);
                listController.programTimeView = tvProgramTime;
                TextView tvProgramDescription = ProviderHelper.label(mainActivity, "", 12, ThemePalette.textSecondaryColor, false);
                listController.programDescriptionView = tvProgramDescription;
                tvProgramDescription.setMaxLines(4);
                listController.programDescriptionView.setEllipsize(TextUtils.TruncateAt.END);
                listController.programDescriptionView.setLineSpacing(ProviderHelper.dp(mainActivity, 3.0f), 1.0f);
                LinearLayout upNextLayout = new LinearLayout(mainActivity);
                upNextLayout.setOrientation(1);
                upNextLayout.setFocusable(false);
                upNextLayout.setClickable(false);
                upNextLayout.setDescendantFocusability(393216);
                upNextLayout.setPaddingRelative(ProviderHelper.dp(mainActivity, 10.0f), ProviderHelper.dp(mainActivity, 8.0f), ProviderHelper.dp(mainActivity, 10.0f), ProviderHelper.dp(mainActivity, 8.0f));
                upNextLayout.setBackground(ProviderHelper.roundedBackground(ThemePalette.backgroundColor, ProviderHelper.dp(mainActivity, 12.0f), ProviderHelper.dp(mainActivity, 1.0f), ThemePalette.selectionColor));
                TextView upNextTitle = ProviderHelper.label(mainActivity, "UP NEXT", 11, ThemePalette.accentColor, true);
                upNextTitle.setLetterSpacing(0.08f);
                upNextTitle.setFocusable(false);
                upNextTitle.setClickable(false);
                upNextLayout.addView(upNextTitle, new LinearLayout.LayoutParams(-1, -2));
                LinearLayout layoutUpNext = new LinearLayout(mainActivity);
                listController.upcomingContainer = layoutUpNext;
                layoutUpNext.setOrientation(1);
                listController.upcomingContainer.setFocusable(false);
                listController.upcomingContainer.setClickable(false);
                LinearLayout.LayoutParams upNextParams = new LinearLayout.LayoutParams(-1, -2);
                upNextParams.topMargin = ProviderHelper.dp(mainActivity, 4.0f);
                upNextLayout.addView(listController.upcomingContainer, upNextParams);
                // Called once the programme text views and the upcoming container have been
                // assigned to the controller, and before they are attached to the right pane.
                listController.updateProgramInfo();
                // The programme panel and UP NEXT sit under the preview player.
                LinearLayout.LayoutParams programParams = new LinearLayout.LayoutParams(-1, -2);
                programParams.topMargin = ProviderHelper.dp(mainActivity, 10.0f);
                rightLayout.addView(listController.programTitleView, programParams);
                rightLayout.addView(listController.programTimeView, new LinearLayout.LayoutParams(-1, -2));
                rightLayout.addView(listController.programDescriptionView, new LinearLayout.LayoutParams(-1, -2));
                LinearLayout.LayoutParams upNextBoxParams = new LinearLayout.LayoutParams(-1, -2);
                upNextBoxParams.topMargin = ProviderHelper.dp(mainActivity, 10.0f);
                rightLayout.addView(upNextLayout, upNextBoxParams);
                // A weighted empty View absorbs the spare height, which pushes the favourite
                // button to the bottom of the pane.
                rightLayout.addView(new View(mainActivity), new LinearLayout.LayoutParams(-1, 0, 1.0f));
                MovieItem selected = listState.currentPlaylist;
                // The label reflects whether the current item is in listState's favourite set, and
                // the button is disabled when there is no current item.
                TextView favoriteButton = ProviderHelper.button(
                    mainActivity,
                    selected != null && listState.seenIds.contains(selected.id) ? "\u2605  IN FAVORITES" : "\u2606  ADD TO FAVORITES",
                    false
                );
                listState.countView = favoriteButton;
                favoriteButton.setEnabled(listState.currentPlaylist != null);
                LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(-1, ProviderHelper.dp(mainActivity, 42.0f));
                favoriteParams.topMargin = ProviderHelper.dp(mainActivity, 8.0f);
                rightLayout.addView(listState.countView, favoriteParams);
                // Clicks on this button go to the list controller with code 7, not to this
                // instance.
                listState.countView.setOnClickListener(new ActionClickListener(listController, 7));
                ViewGroup programList = listController.recyclerView;
                View favoriteView = listState.countView;
                // The category list's key handler gets the programme RecyclerView, which is null
                // in both label forms. The favourite button's handler falls back to the ListView
                // in that case.
                listView.setOnKeyListener(new KeyHandler(listController, programList, 0));
                if (programList == null) {
                    programList = listView;
                }
                if (favoriteView != null) {
                    favoriteView.setOnKeyListener(new KeyHandler(listView, programList, 3));
                }
                // Posted on the player view, so the callback runs after this setup and after
                // setContentView.
                listState.playerView.post(new PendingCallback(listController, listView, 8));
                // The tree is attached only after every pane is built, so the previous screen is
                // replaced in one step.
                mainActivity.setContentView(rootLayout);
                // showController runs after setContentView, once the view is attached, and only
                // when there is a current item and a player.
                if (listState.currentPlaylist != null && session.player != null) {
                    PlayerView currentView = listState.playerView;
                    if (currentView != null) {
                        currentView.showController();
                    }
                }
                // Focus goes to a posted refresh task when the channel list has rows, otherwise to
                // contentContainer, otherwise to the page label.
                if (listController.recyclerView != null && !visibleChannels.isEmpty()) {
                    listController.recyclerView.post(new ViewRefreshTask(listController, 2));
                } else if (listState.contentContainer != null) {
                    listState.contentContainer.requestFocus();
                } else if (listState.pageView != null) {
                    listState.pageView.requestFocus();
                }
                // Each full rebuild schedules the refresh task to run one minute (60000 ms) later.
                listController.handler.postDelayed(listController.refreshTask, 60000L);
                // lastSelectedCategory is a pending restore. A different category discards it. The
                // same category still filtering keeps it for a later render. The same category
                // once loaded clears it, and if channels are visible it posts a RestoreSearchTask
                // on the player view.
                String pendingCategory = listController.lastSelectedCategory;
                if (!pendingCategory.isEmpty()) {
                    if (!pendingCategory.equals(listState.searchText)) {
                        listController.lastSelectedCategory = "";
                    } else if (!listState.hasFilter) {
                        listController.lastSelectedCategory = "";
                        if (!visibleChannels.isEmpty()) {
                            View playerHost = listState.playerView;
                            if (playerHost != null) {
                                playerHost.post(new RestoreSearchTask(listController, pendingCategory, playerHost, 2));
                            }
                        }
                    }
                }
            }
        } else if (tab == 2) {
            ((MovieBrowserView) this.movieBrowser).render();
        } else {
            // Every tab other than 1 and 2 draws a title list on the left and a preview player on
            // the right, all from this instance's own state.
            ChannelListState loadingState = channelListState;
            boolean keepPlayer = loadingState.needsRefresh;
            PlayerView previousView = loadingState.playerView;
            LivePlaybackController playback = (LivePlaybackController) this.holder;
            // With keepPlayer set, the flag is consumed and playback carries on; otherwise
            // playback stops before the new views are built.
            if (keepPlayer) {
                loadingState.needsRefresh = false;
            } else {
                playback.stopPlayback();
            }
            // Items come from buildLibraryItems for this tab and are narrowed by pendingSearch;
            // pendingChannels keeps the unfiltered list.
            ArrayList pendingChannels = buildLibraryItems();
            loadingState.pendingChannels = pendingChannels;
            ArrayList filteredItems = ChannelListState.filterByQuery(loadingState.pendingSearch, pendingChannels);
            // References from the previous layout are cleared, and only the views created below
            // set them again.
            loadingState.selectedItem = null;
            loadingState.pendingItem = null;
            loadingState.contentContainer = null;
            loadingState.searchHintView = null;
            loadingState.searchInput = null;
            loadingState.pageView = null;
            MainActivity activity = (MainActivity) this.owner;
            LinearLayout rootLayout = ProviderHelper.createRootLayout(activity);
            rootLayout.addView(ProviderHelper.createHeader(activity, loadingState, "YOUR ENTERTAINMENT"));
            LinearLayout bodyLayout = new LinearLayout(activity);
            bodyLayout.setOrientation(0);
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
            bodyParams.topMargin = ProviderHelper.dp(activity, 14.0f);
            rootLayout.addView(bodyLayout, bodyParams);
            LinearLayout leftLayout = new LinearLayout(activity);
            leftLayout.setOrientation(1);
            // The left and right weights, 0.78 and 1.22, add up to 2, so the list takes 39 percent
            // of the width.
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, -1, 0.78f);
            leftParams.setMarginEnd(ProviderHelper.dp(activity, 20.0f));
            bodyLayout.addView(leftLayout, leftParams);
            LinearLayout leftTitleLayout = new LinearLayout(activity);
            leftTitleLayout.setGravity(16);
            leftLayout.addView(leftTitleLayout, new LinearLayout.LayoutParams(-1, ProviderHelper.dp(activity, 54.0f)));
            int tabIndex = loadingState.tabIndex;
            // The title follows the tab: 5 is continue watching, 4 is recent history, and any
            // other tab is treated as favourites.
            String catTitle = tabIndex == 5 ? "Continue watching" : tabIndex == 4 ? "Recently watched" : "Your favorites";
            leftTitleLayout.addView(ProviderHelper.label(activity, catTitle, 23, ThemePalette.textColor, true), new LinearLayout.LayoutParams(0, -2, 1.0f));
            // The count label shows the filtered total, so a search shrinks it as rows disappear.
            TextView countLabel = ProviderHelper.label(activity, formatCountLabel(filteredItems.size()), 12, ThemePalette.accentColor, true);
            loadingState.statusView = countLabel;
            leftTitleLayout.addView(countLabel);
            // An empty filtered list shows a message label in place of a list. Tab 3 invites
            // adding favourites, tabs 5 and 4 say nothing was watched, and unmatched tabs get the
            // generic channel message.
            if (filteredItems.isEmpty()) {
                String emptyText = (loadingState.tabIndex == 2 && loadingState.isFavoriteView) ? "Loading this category\u2026" : (loadingState.tabIndex == 2 && !loadingState.categoryName.isEmpty()) ? loadingState.categoryName : loadingState.tabIndex == 2 ? "No movies were returned for this account." : loadingState.tabIndex == 3 ? "No favorites yet. Select a title and add it here." : loadingState.tabIndex == 5 ? "Nothing watched yet. Unfinished and recent titles appear here." : loadingState.tabIndex == 4 ? "Nothing watched yet." : "No channels were returned for this account.";
                loadingState.pageView = ProviderHelper.label(activity, emptyText, 16, ThemePalette.textMutedColor, false);
                loadingState.pageView.setGravity(17);
                leftLayout.addView(loadingState.pageView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            } else {
                ListView itemList = new ListView(activity);
                itemList.setDivider(null);
                itemList.setDividerHeight(ProviderHelper.dp(activity, 7.0f));
                itemList.setCacheColorHint(0);
                itemList.setSelector(android.R.color.transparent);
                itemList.setFocusable(true);
                // The adapter and click handler receive this instance, so row actions route back
                // here. The adapter is also stored in selectedItem.
                ChoiceAdapter selectedAdapter = new ChoiceAdapter(this, activity, filteredItems, 0);
                loadingState.selectedItem = selectedAdapter;
                itemList.setAdapter(selectedAdapter);
                ProviderHelper.styleList(itemList);
                itemList.setOnKeyListener(new DpadRightKeyListener());
                itemList.setOnItemClickListener(new ItemClickHandler(this, 0));
                loadingState.contentContainer = itemList;
                FrameLayout layoutLeftList = new FrameLayout(activity);
                layoutLeftList.addView(itemList, new FrameLayout.LayoutParams(-1, -1));
                TextView noMatches = ProviderHelper.label(activity, "No matching channels found.", 16, ThemePalette.textMutedColor, false);
                loadingState.searchHintView = noMatches;
                noMatches.setGravity(17);
                // The no-match hint starts hidden (8), because this branch runs only when the list
                // has rows.
                loadingState.searchHintView.setVisibility(8);
                layoutLeftList.addView(loadingState.searchHintView, new FrameLayout.LayoutParams(-1, -1));
                leftLayout.addView(layoutLeftList, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            }
            LinearLayout rightLayout = new LinearLayout(activity);
            rightLayout.setOrientation(1);
            rightLayout.setPaddingRelative(ProviderHelper.dp(activity, 12.0f), ProviderHelper.dp(activity, 10.0f), ProviderHelper.dp(activity, 12.0f), ProviderHelper.dp(activity, 10.0f));
            rightLayout.setBackground(ProviderHelper.panelBackground(activity, ThemePalette.dividerColor, 18));
            bodyLayout.addView(rightLayout, new LinearLayout.LayoutParams(0, -1, 1.22f));
            LinearLayout rightTitleLayout = new LinearLayout(activity);
            rightTitleLayout.setGravity(16);
            rightLayout.addView(rightTitleLayout, new LinearLayout.LayoutParams(-1, ProviderHelper.dp(activity, 42.0f)));
            MovieItem current = loadingState.currentPlaylist;
            TextView tvRightTitle = ProviderHelper.label(activity, current == null ? "Choose a title" : current.name, 20, ThemePalette.textColor, true);
            loadingState.titleView = tvRightTitle;
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
            titleParams.setMarginStart(ProviderHelper.dp(activity, 5.0f));
            rightTitleLayout.addView(loadingState.titleView, titleParams);
            FrameLayout layoutPlayerView = new FrameLayout(activity);
            layoutPlayerView.setBackground(ProviderHelper.roundedBackground(Color.BLACK, ProviderHelper.dp(activity, 12.0f), ProviderHelper.dp(activity, 1.0f), ThemePalette.cardColor));
            // Height 0 with weight 1 lets the player frame fill the pane's spare height between
            // the title row and the button.
            LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
            playerParams.topMargin = ProviderHelper.dp(activity, 4.0f);
            rightLayout.addView(layoutPlayerView, playerParams);
            PlayerView playerView = new PlayerView(activity);
            playerView.setUseController(true);
            playerView.setShowBuffering(1);
            playerView.setResizeMode(0);
            playback.attachPlayerView(playerView);
            loadingState.playerView = playerView;
            LivePlaybackManager session = playback.session;
            ExoPlayer player = session.player;
            if (player != null) {
                // The same handoff as the channel browser: a kept player moves to the new view and
                // the old view lets go of it.
                if (keepPlayer && previousView != null) {
                    if (previousView != playerView) {
                        playerView.setPlayer(player);
                        previousView.setPlayer(null);
                    }
                } else {
                    playerView.setPlayer(player);
                }
            }
            layoutPlayerView.addView(loadingState.playerView, new FrameLayout.LayoutParams(-1, -1));
            TextView selectHint = ProviderHelper.label(activity, "Select a title to play", 17, ThemePalette.textMutedColor, true);
            loadingState.subtitleView = selectHint;
            selectHint.setGravity(17);
            if (loadingState.currentPlaylist != null && session.player != null) {
                loadingState.subtitleView.setVisibility(8);
            }
            layoutPlayerView.addView(loadingState.subtitleView, new FrameLayout.LayoutParams(-1, -1));
            playback.addDebugOverlay(layoutPlayerView);
            MovieItem selected = loadingState.currentPlaylist;
            TextView favoriteButton = ProviderHelper.button(
                activity,
                selected != null && loadingState.seenIds.contains(selected.id) ? "\u2605  IN FAVORITES" : "\u2606  ADD TO FAVORITES",
                false
            );
            // countView holds the favourite button, and toggleFavorite relabels it through this
            // field when the tab is not 3.
            loadingState.countView = favoriteButton;
            favoriteButton.setEnabled(loadingState.currentPlaylist != null);
            LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(-1, ProviderHelper.dp(activity, 44.0f));
            favoriteParams.topMargin = ProviderHelper.dp(activity, 8.0f);
            rightLayout.addView(loadingState.countView, favoriteParams);
            // Clicks on this button go back to this instance with code 6.
            loadingState.countView.setOnClickListener(new ActionClickListener(this, 6));
            // setContentView comes after the tree is complete, and showController runs after it so
            // the view is attached.
            activity.setContentView(rootLayout);
            if (loadingState.currentPlaylist != null && session.player != null) {
                PlayerView currentView = loadingState.playerView;
                if (currentView != null) {
                    currentView.showController();
                }
            }
            // Focus goes to the list with its first row selected, or to the empty-state label when
            // there is no list.
            View focusTarget = loadingState.contentContainer;
            if (focusTarget != null) {
                if (focusTarget instanceof AbsListView) {
                    ((AbsListView) focusTarget).setSelection(0);
                }
                focusTarget.requestFocus();
            } else if (loadingState.pageView != null) {
                loadingState.pageView.requestFocus();
            }
        }
    }

    public String formatCountLabel(int count) {
        ChannelListState state = (ChannelListState) this.primary;
        // For tab 2 with isFavoriteView, the count is ignored and LOADING comes back. Otherwise
        // count 3 gives "3 CHANNELS" on tab 1, "3 SAVED" on tab 3 and "3 TITLES" on tabs 4, 5 or
        // any other. Locale.US keeps the digits ASCII whatever the device locale.
        if (state.tabIndex == 2 && state.isFavoriteView) return "LOADING";
        return String.format(Locale.US, "%d %s", count,
            state.tabIndex == 1 ? "CHANNELS" :
            state.tabIndex == 2 ? "MOVIES" :
            state.tabIndex == 3 ? "SAVED" : "TITLES");
    }

    /**
     * Flips favorite membership. For live channels, movies and episodes it mirrors the change into
     * the channel history:
     * adding records the item as unwatched when a last service is known, and removing deletes its
     * history entry and saves.
     */
    public void toggleFavorite(MovieItem item) {
        ChannelListState state = (ChannelListState) this.primary;
        // The membership before the change decides whether to add or remove, so a second call with
        // the same item restores the original set.
        boolean favBefore = state.seenIds.contains(item.id);
        String favId = item.id;
        if (favBefore) {
            state.seenIds.remove(favId);
        } else {
            state.seenIds.add(favId);
        }

        // Only live channels and ids that the router treats as on-demand keys are mirrored into
        // the history; any other item changes only the favourite set.
        if (LivePlaybackController.isLiveChannel(item) || ChannelRouter.isOnDemandKey(item.id)) {
            ChannelRouter router = ((MainActivity) this.owner).channelController;
            // isFav is read after the toggle, so it is always the opposite of favBefore.
            boolean isFav = state.seenIds.contains(favId);
            String lastService = ((MainActivity) router.activity).getLastService();
            // Recording needs a non-empty last service. Without one the favourite is still saved,
            // but no history entry is made.
            if (isFav && lastService != null && !lastService.isEmpty()) {
                String channelGroup = item.category;
                ((WatchHistory) router.history).record(item.id, item.name, item.url, lastService, item.imageUrl, channelGroup, false);
            } else if (!isFav) {
                WatchHistory wh = (WatchHistory) router.history;
                // The entry is found by id and removed from the list directly; save runs only when
                // an entry was found.
                HistoryEntry he = wh.find(favId);
                if (he != null) {
                    wh.entries.remove(he);
                    wh.save();
                }
            }
        }

        MainActivity activity = (MainActivity) this.owner;
        // The whole set is written as a copy on every toggle, and apply saves it without blocking
        // the caller.
        activity.getSharedPreferences("nova_library", 0).edit().putStringSet("favorites", new HashSet<>(state.seenIds)).apply();
        // On the favourites tab the list itself changes, so the screen is rebuilt. On other tabs
        // only the button label is refreshed, and only when the button exists.
        if (state.tabIndex == 3) {
            renderScreen();
        } else if (state.countView != null) {
            // The label follows the current item, not the toggled one, so toggling another item
            // leaves the button showing the current item's state.
            state.countView.setText(state.currentPlaylist != null && state.seenIds.contains(state.currentPlaylist.id) ? "\u2605  IN FAVORITES" : "\u2606  ADD TO FAVORITES");
        }
    }

    /** One-line delegates for the callers that use these names. */
    public ArrayList getMovies() { return buildLibraryItems(); }
    public String formatCount(int count) { return formatCountLabel(count); }
}
