/*
 * Builds and drives the movie screen: showScreen lays out a nav bar, sorted category chips, an
 * optional search field and a poster grid, and showDetail replaces all of that with a card for one
 * movie. The grid's list passes through filterByCategory and ChannelListState.filterByQuery into
 * visibleItems, which ContentAdapter reads, and refreshGrid repeats that path when the category or
 * query changes. Category data, caches, executors and flags live in the shared ChannelListState,
 * and background loaders receive this view so they can report back. Per-movie JSON details are
 * fetched once by ensureDetails into detailCache and then read by posterUrl and buildMetaLine.
 */
package app.ui2;

import static app.ui2.ProviderHelper.dpToPx;
import static app.ui2.ProviderHelper.loadPoster;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.clicks.BackClickListener;
import app.util.SortComparator;
import app.media.WorkTask;
import tv.nova.player.MainActivity;

/** Экран фильмов: категории, сетка постеров и карточка фильма. */
public final class MovieBrowserView {

    public final MainActivity activity;
    public final ChannelListState state;
    public final LivePlaybackController repository;

    public MovieBrowserView(MainActivity activity, ChannelListState state, LivePlaybackController repository) {
        this.activity = activity;
        this.state = state;
        this.repository = repository;
    }

    /**
     * Chip labels in display order, cleared and rebuilt on every showScreen from the channelCache
     * keys when there are any.
     */
    public final ArrayList<String> categoryNames = new ArrayList<>();
    /**
     * Maps each group name to its item count and is filled only when channelCache is empty; only
     * its keys become chip labels here.
     */
    public final LinkedHashMap<String, Integer> categoryCounts = new LinkedHashMap<>();

    /**
     * When true, showScreen adds a search field bound to state.pendingSearch, and reset turns it
     * off again.
     */
    public boolean searchEnabled = false;
    public ContentAdapter gridAdapter;
    /**
     * Overlay above the grid that refreshGrid shows with a status message, or hides when there is
     * no message.
     */
    public TextView emptyText;
    public View bannerPlayButton;
    public ImageView posterView;

    /**
     * When set, showScreen opens the detail card for this item instead of the grid.
     */
    public MovieItem focusedItem = null;
    /**
     * Both flags are read once by the next showScreen, cleared, and handed to its deferred focus
     * task.
     */
    public boolean pendingFlag = false;
    public boolean pendingRefresh = false;

    /**
     * Holds at most 100 detail objects keyed by item id, and the least recently used one is
     * dropped first.
     */
    public final LruCache<String, JSONObject> detailCache = new LruCache<>(100);

    /**
     * The list the grid shows; it is final, so it is cleared and refilled in place and never
     * replaced.
     */
    public final ArrayList<MovieItem> visibleItems = new ArrayList<>();

    private static final int GRID_COL_GAP_DP = 14;
    private static final int GRID_SIDE_PADDING_DP = 32;
    /**
     * Portrait poster ratio of 2:3, used to derive the cell height from the cell width.
     */
    private static final int POSTER_W_PORTRAIT = 2;
    private static final int POSTER_H_PORTRAIT = 3;

    /**
     * Recomputes the grid list for the current category and search text, then notifies the adapter
     * and updates the overlay. Message precedence: isFavoriteView gives the loading text, then a
     * non-empty state.categoryName is shown as it stands, and only then does an empty list get one
     * of the two empty-list messages. An empty message hides the overlay. Both view references may
     * be null before the first showScreen or after reset, and then only the list changes.
     */
    public void refreshGrid() {
        visibleItems.clear();
        ArrayList<MovieItem> filtered = filterByCategory(activity.sportsController.getMovies());
        filtered = ChannelListState.filterByQuery(state.pendingSearch, filtered);
        visibleItems.addAll(filtered);
        if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
        if (emptyText != null) {
            String msg = "";
            if (state.isFavoriteView) msg = "Loading movies…";
            else if (!state.categoryName.isEmpty()) msg = state.categoryName;
            else if (visibleItems.isEmpty()) msg = state.pendingSearch.isEmpty() ? "No movies in this category." : "No matching titles found.";
            emptyText.setText(msg);
            emptyText.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public ArrayList<MovieItem> filterByCategory(List<MovieItem> items) {
        // Returns an empty list unless tabIndex is 2 and a category is chosen, so the grid stays
        // empty in any other case.
        if (state.tabIndex != 2 || state.displayName == null || state.displayName.isEmpty()) return new ArrayList<>();
        ArrayList<MovieItem> out = new ArrayList<>();
        for (MovieItem item : items) {
            // Blank or missing categories fall under "Uncategorized", the same rule showScreen
            // uses for grouping. Names are trimmed, so the category " Drama " matches the
            // displayName "Drama".
            String grp = item.category == null || item.category.trim().isEmpty() ? "Uncategorized" : item.category.trim();
            if (state.displayName.equals(grp)) out.add(item);
        }
        return out;
    }

    /** The name UiUpdateTask calls filterByCategory by. */
    public ArrayList<MovieItem> filterMovies(List<MovieItem> items) { return filterByCategory(items); }

    /**
     * Picks an image in this order: the first element of the cached backdrop_path array, then
     * cover_big or movie_image, then the item's own imageUrl when details are not cached or hold
     * none of these.
     */
    public String posterUrl(MovieItem item) {
        JSONObject d = detailCache.get(item.id);
        if (d != null) {
            JSONArray arr = d.optJSONArray("backdrop_path");
            if (arr != null && arr.length() > 0 && !arr.optString(0).isEmpty()) return arr.optString(0);
            String big = optFirstString(d, "cover_big", "movie_image");
            if (!big.isEmpty()) return big;
        }
        return item.imageUrl;
    }

    /**
     * Returns the first key whose trimmed value is neither empty nor the literal text "null", or
     * "" for a null row or no match. optString with a default also gives "" for absent keys, so
     * cover_big "null" with movie_image "a.jpg" yields "a.jpg".
     */
    public static String optFirstString(JSONObject row, String... keys) {
        if (row == null) return "";
        for (String key : keys) {
            String value = row.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equals(value)) return value;
        }
        return "";
    }

    /**
     * Joins whichever of year, rating, runtime, language and genre are known, using a dotted
     * separator. details may be null, because optFirstString then returns "" for every key and
     * only the item's own fields remain.
     */
    public static String buildMetaLine(MovieItem item, JSONObject details) {
        ArrayList<String> parts = new ArrayList<>();
        int year = item.year;
        // If the item has no year, it falls back to parsing the first usable release date or year
        // field, and non-positive results are left out.
        if (year <= 0) year = TitleParser.parseYear(optFirstString(details, "releasedate", "release_date", "year"));
        if (year > 0) parts.add(String.valueOf(year));

        String ratingText = optFirstString(details, "rating");
        try {
            double rating = ratingText.isEmpty() ? 0 : Double.parseDouble(ratingText);
            // A zero or missing ten-point rating falls back to rating_5based doubled, so "3.5"
            // becomes "★ 7.0". An unparsable value drops only the rating, because the later parts
            // sit in their own try blocks.
            if (rating <= 0) rating = Double.parseDouble(optFirstString(details, "rating_5based").isEmpty() ? "0" : optFirstString(details, "rating_5based")) * 2;
            if (rating > 0) parts.add(String.format(Locale.US, "★ %.1f", rating));
        } catch (Exception ignored) {}

        long secs = 0;
        try {
            String duration = optFirstString(details, "duration");
            // Colon-separated text is read as hours and minutes, so "01:45" gives 6300 seconds.
            // Any seconds part is ignored, and a malformed value leaves secs at 0.
            if (duration.contains(":")) {
                String[] split = duration.split(":");
                secs = Long.parseLong(split[0]) * 3600 + Long.parseLong(split[1]) * 60;
            } else {
                // duration_secs is taken as seconds, while episode_run_time is taken as minutes,
                // so 45 becomes 2700 seconds.
                String secField = optFirstString(details, "duration_secs");
                if (!secField.isEmpty()) secs = Long.parseLong(secField);
                else if (!optFirstString(details, "episode_run_time").isEmpty()) secs = Long.parseLong(optFirstString(details, "episode_run_time")) * 60;
            }
        } catch (Exception ignored) {}
        // Runtimes under a minute are omitted; 6300 seconds prints "1h 45m" and 2700 prints "45m".
        if (secs >= 60) parts.add(secs >= 3600 ? String.format(Locale.US, "%dh %02dm", secs / 3600, (secs % 3600) / 60) : (secs / 60) + "m");

        String lang = TitleParser.detectLanguage(item);
        if (!lang.isEmpty()) parts.add(lang);
        String genre = optFirstString(details, "genre");
        if (!genre.isEmpty()) parts.add(genre);
        return android.text.TextUtils.join("   ·   ", parts);
    }

    /**
     * Runs onLoaded at once on the caller's thread when the details are cached. Otherwise it hands
     * the fetch and the callback to MovieDetailsLoader on the parallel executor.
     */
    public void ensureDetails(MovieItem item, Runnable onLoaded) {
        if (detailCache.get(item.id) != null) {
            onLoaded.run();
            return;
        }
        // While state.isLoading is set or there is no service key, nothing is scheduled and
        // onLoaded is not run.
        if (!state.isLoading && state.currentServiceKey != null) {
            state.parallelExecutor.execute(new MovieDetailsLoader(this, state.currentServiceKey, state.currentQuery, state.currentCategory, item, onLoaded));
        }
    }

    /**
     * Starts at most one background category load: isSearchOpen marks it as done, and a filled
     * channelCache counts as loaded without a new request.
     */
    public void loadCategories() {
        if (state.isSearchOpen) return;
        if (!state.channelCache.isEmpty()) { state.isSearchOpen = true; return; }
        // isFavoriteView marks the load as in progress: refreshGrid shows it as the loading
        // message, and showScreen does not call this method again while it is set.
        state.isFavoriteView = true;
        if (state.statusView != null) state.statusView.setText("LOADING");
        if (state.pageView != null) state.pageView.setText("Loading movie categories…");
        state.loadExecutor.execute(new WorkTask(this, state.currentServiceKey, state.currentQuery, state.currentCategory, 8));
    }

    /**
     * Makes a category current, clears the search text, and fills state.visibleChannels from the
     * quickest source available. It returns early only when that category is already shown and not
     * still loading.
     */
    public void selectCategory(String name) {
        if (name.equals(state.displayName) && name.equals(state.subtitle) && !state.isFavoriteView) return;
        state.displayName = name;
        state.pendingSearch = "";
        // With both a playlist and a player present, needsRefresh is set; showScreen clears it
        // again.
        if (state.currentPlaylist != null && repository.session.player != null) state.needsRefresh = true;

        // A hit in logoCache is treated as final and shown without any network request.
        List<MovieItem> logoCache = state.logoCache.get(name);
        if (logoCache != null) {
            state.visibleChannels.clear(); state.visibleChannels.addAll(logoCache);
            state.subtitle = name; state.isFavoriteView = false; state.categoryName = ""; activity.reloadContent(); return;
        }
        // A hit in recentChannelCache is shown at once and then reloaded in the background from
        // its channelCache URL, with the loader's flag set to true.
        List<MovieItem> recentCache = state.recentChannelCache.get(name);
        if (recentCache != null) {
            state.visibleChannels.clear(); state.visibleChannels.addAll(recentCache);
            state.subtitle = name; state.isFavoriteView = false; state.categoryName = ""; activity.reloadContent();
            String cachedUrl = state.channelCache.get(name);
            if (cachedUrl != null) state.loadExecutor.execute(new CategoryLoader(this, cachedUrl, name, state.currentServiceKey, state.currentQuery, state.currentCategory, true, 1));
            return;
        }
        // Otherwise the old list is cleared and marked as loading, and no loader starts when
        // channelCache has no URL for the name. The final reloadContent runs in this path whether
        // or not the subtitle changed.
        if (!name.equals(state.subtitle)) {
            state.visibleChannels.clear(); state.isFavoriteView = true; state.categoryName = "";
            String url = state.channelCache.get(name);
            if (url != null) state.loadExecutor.execute(new CategoryLoader(this, url, name, state.currentServiceKey, state.currentQuery, state.currentCategory, false, 1));
        }
        activity.reloadContent();
    }

    public void render() { showScreen(); }

    /**
     * Rebuilds the whole grid screen on each call. It stops playback and clears the player, count
     * and content view references first, so nothing from the previous screen is kept.
     */
    public void showScreen() {
        state.viewMode = 3;
        state.needsRefresh = false;
        repository.stopPlayback();
        state.playerView = null;
        state.countView = null;
        state.contentContainer = null;
        state.selectedItem = null;
        state.pendingItem = null;
        // An open detail card takes precedence, so coming back to this screen reopens it.
        if (focusedItem != null) { showDetail(focusedItem); return; }

        // Category loading starts here on the first visit and is skipped while a load runs or
        // after it has finished.
        if (!state.isSearchOpen && !state.isFavoriteView) loadCategories();
        categoryNames.clear();
        if (!state.channelCache.isEmpty()) categoryNames.addAll(state.channelCache.keySet());
        else {
            categoryCounts.clear();
            // Without cached category URLs, the chips come from grouping the current channels with
            // the same "Uncategorized" rule as filterByCategory.
            for (MovieItem item : state.visibleChannels) {
                String grp = item.category == null || item.category.trim().isEmpty() ? "Uncategorized" : item.category.trim();
                categoryCounts.put(grp, categoryCounts.containsKey(grp) ? categoryCounts.get(grp) + 1 : 1);
            }
            categoryNames.addAll(categoryCounts.keySet());
        }
        Collections.sort(categoryNames, new SortComparator(14));

        // With no category chosen and no status text, the first sorted category is selected and
        // the build stops here; selectCategory ends by calling activity.reloadContent.
        if (state.displayName.isEmpty() && !categoryNames.isEmpty() && state.categoryName.isEmpty()) { selectCategory(categoryNames.get(0)); return; }

        MainActivity a = activity;
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPaddingRelative(dpToPx(a, 32), dpToPx(a, 14), dpToPx(a, 32), dpToPx(a, 8));
        root.setBackgroundColor(ThemePalette.backgroundColor);

        LinearLayout nav = new LinearLayout(a);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        TextView logo = ProviderHelper.createTextView(a, "NOVA", 18, ThemePalette.backgroundColor, true);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(ProviderHelper.buildRoundedBackground(ThemePalette.accentColor, dpToPx(a, 10), 0, 0));
        nav.addView(logo, new LinearLayout.LayoutParams(dpToPx(a, 78), dpToPx(a, 34)));
        // Only "Movies" is highlighted, and each label gets its own click handler.
        String[] labels = {"Home", "Live TV", "Movies", "Series", "Favorites", "Search", "Settings"};
        for (String label : labels) {
            boolean active = label.equals("Movies");
            TextView btn = ProviderHelper.createTextView(a, label, 14, active ? ThemePalette.accentColor : ThemePalette.textColor, true);
            btn.setGravity(Gravity.CENTER);
            btn.setPaddingRelative(dpToPx(a, 14), 0, dpToPx(a, 14), 0);
            btn.setFocusable(true); btn.setClickable(true);
            btn.setBackground(active ? ProviderHelper.buildRoundedBackground(ThemePalette.blendColor(0.1F, ThemePalette.surfaceColor, ThemePalette.accentColor), dpToPx(a, 17), 0, 0) : null);
            btn.setOnFocusChangeListener(new FocusStyler(a, active, 1));
            btn.setOnClickListener(new ViewClickHandler(a, label, 5));
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-2, dpToPx(a, 34));
            // The wider start margin on "Home" separates the first button from the logo.
            np.setMarginStart(dpToPx(a, label.equals("Home") ? 22 : 6));
            nav.addView(btn, np);
        }
        root.addView(nav);

        TextView selectedChip = null;
        if (!categoryNames.isEmpty()) {
            HorizontalScrollView scroll = new HorizontalScrollView(a);
            scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false);
            LinearLayout chips = new LinearLayout(a);
            chips.setOrientation(LinearLayout.HORIZONTAL);
            int chipPad = dpToPx(a, 4);
            chips.setPaddingRelative(chipPad, chipPad, chipPad, chipPad);
            for (String name : categoryNames) {
                // The chip for the current category is drawn in inverted colours and remembered,
                // so the deferred focus task can move focus to it.
                boolean sel = name.equals(state.displayName);
                TextView chip = ProviderHelper.createTextView(a, name, 13, sel ? ThemePalette.backgroundColor : ThemePalette.textColor, true);
                chip.setGravity(Gravity.CENTER); chip.setSingleLine(true);
                chip.setPaddingRelative(dpToPx(a, 16), 0, dpToPx(a, 16), 0);
                chip.setFocusable(true); chip.setClickable(true);
                chip.setBackground(ProviderHelper.buildRoundedBackground(sel ? ThemePalette.accentColor : ThemePalette.surfaceColor, dpToPx(a, 17), dpToPx(a, 1), ThemePalette.cardColor));
                chip.setOnFocusChangeListener(new FocusStyler(this, sel, 0));
                if (sel) selectedChip = chip;
                chip.setOnClickListener(new ViewClickHandler(this, name, 3));
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, dpToPx(a, 34));
                cp.setMarginEnd(dpToPx(a, 8));
                chips.addView(chip, cp);
            }
            scroll.addView(chips);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
            sp.topMargin = dpToPx(a, 8);
            root.addView(scroll, sp);
        }

        state.searchField = null;
        if (searchEnabled) {
            EditText search = new EditText(a);
            search.setSingleLine(true); search.setTextSize(15);
            search.setTextColor(ThemePalette.textColor); search.setHintTextColor(ThemePalette.textMutedColor);
            search.setHint("Search movies in this category"); search.setInputType(524289);
            search.setPaddingRelative(dpToPx(a, 16), 0, dpToPx(a, 16), 0);
            search.setBackground(ProviderHelper.buildRoundedBackground(ThemePalette.surfaceColor, dpToPx(a, 12), dpToPx(a, 1), ThemePalette.cardColor));
            search.setText(state.pendingSearch);
            search.addTextChangedListener(new SimpleTextWatcher(this, 3));
            state.searchField = search;
            LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-1, dpToPx(a, 40));
            sp2.topMargin = dpToPx(a, 6);
            root.addView(search, sp2);
        }

        // От 900dp ширины — шесть колонок, иначе пять.
        int widthPixels = a.getResources().getDisplayMetrics().widthPixels;
        // For example, 1920 px at density 2 is 960 dp, which gives six columns.
        int col = widthPixels / a.getResources().getDisplayMetrics().density >= 900.0F ? 6 : 5;
        // Cell width is the width left after 32 dp of padding on each side, divided by the column
        // count, minus the 14 dp gap. If dpToPx gives 128 px and 28 px, six columns give 1792 / 6
        // - 28 = 270 px, and the 2:3 ratio then gives a height of 405 px.
        int cellW = (widthPixels - dpToPx(a, GRID_SIDE_PADDING_DP * 2)) / col - dpToPx(a, GRID_COL_GAP_DP);
        int cellH = cellW * POSTER_H_PORTRAIT / POSTER_W_PORTRAIT;
        // The list is filled before the adapter is created; refreshGrid below refills it and sets
        // the overlay text.
        visibleItems.clear();
        ArrayList<MovieItem> filtered = filterByCategory(a.sportsController.getMovies());
        filtered = ChannelListState.filterByQuery(state.pendingSearch, filtered);
        visibleItems.addAll(filtered);
        // Banner views from an earlier build are dropped, and this method creates no new ones.
        posterView = null; bannerPlayButton = null;
        RecyclerView grid = new RecyclerView(a, null);
        GridLayoutManager glm = new GridLayoutManager(a, col);
        glm.setSpanSizeLookup(new SpanSizeLookup(this, col));
        grid.setLayoutManager(glm);
        grid.setClipToPadding(false); grid.setClipChildren(false);
        grid.setPaddingRelative(0, dpToPx(a, 8), 0, dpToPx(a, 24));
        grid.setItemViewCacheSize(12);
        gridAdapter = new ContentAdapter(this, cellW, cellH);
        grid.setAdapter(gridAdapter);
        FrameLayout gridFrame = new FrameLayout(a);
        gridFrame.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        // emptyText is added after the grid in the same frame, so it is drawn on top of the grid.
        emptyText = ProviderHelper.createTextView(a, "", 17, ThemePalette.textMutedColor, false);
        emptyText.setGravity(Gravity.CENTER);
        gridFrame.addView(emptyText, new FrameLayout.LayoutParams(-1, -1));
        refreshGrid();
        // A height of 0 with weight 1 lets the grid take all the vertical space left below the nav
        // bar, chips and search field.
        root.addView(gridFrame, new LinearLayout.LayoutParams(-1, 0, 1));

        a.setContentView(root);
        // The pending flags apply to this build only, so they are copied and cleared before the
        // focus task is posted.
        boolean focusGrid = pendingFlag, restore = pendingRefresh;
        pendingFlag = false; pendingRefresh = false;
        TextView finalFocus = selectedChip;
        // Focus is set after a 150 ms delay on the grid's message queue, once the new content view
        // has been set.
        grid.postDelayed(new DeferredFocusTask(this, restore, focusGrid, finalFocus, grid), 150);
    }

    /**
     * Replaces the screen with a full-screen card for one movie, showing a backdrop, gradient,
     * poster, title, meta line, description and three action buttons. It appears at once with
     * whatever details are cached, and ensureDetails fills in the rest later.
     */
    public void showDetail(MovieItem item) {
        state.viewMode = 3;
        Activity a = activity;
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(ThemePalette.backgroundColor);

        ImageView backdrop = new ImageView(a); backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

        View scrim = new View(a);
        // The scrim lies between the backdrop and the content in the frame, as a left-to-right
        // gradient of three background tints.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ThemePalette.backgroundWithAlpha(250), ThemePalette.backgroundWithAlpha(215), ThemePalette.backgroundWithAlpha(90)}));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.HORIZONTAL); content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPaddingRelative(dpToPx(a, 56), dpToPx(a, 30), dpToPx(a, 56), dpToPx(a, 30));

        ImageView poster = new ImageView(a); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(ThemePalette.borderColor);
        int r = ProviderHelper.dpToPx(a, 14);
        poster.setOutlineProvider(new RoundedOutlineProvider(r));
        poster.setClipToOutline(true);
        content.addView(poster, new LinearLayout.LayoutParams(dpToPx(a, 180), dpToPx(a, 270)));

        LinearLayout textCol = new LinearLayout(a); textCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tcp = new LinearLayout.LayoutParams(0, -2, 1); tcp.setMarginStart(dpToPx(a, 34));
        content.addView(textCol, tcp);

        TextView title = ProviderHelper.createTextView(a, TitleParser.cleanTitle(item.name), 30, ThemePalette.textColor, true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(title);

        // With no cached details, the meta line holds only the item's year and language; the view
        // is passed on to the details callback below.
        TextView meta = ProviderHelper.createTextView(a, buildMetaLine(item, detailCache.get(item.id)), 15, ThemePalette.accentColor, true);
        meta.setSingleLine(true); meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2); mp.topMargin = dpToPx(a, 8);
        textCol.addView(meta, mp);

        TextView desc = ProviderHelper.createTextView(a, "", 15, Color.rgb(210, 220, 230), false);
        desc.setGravity(Gravity.TOP); desc.setMaxLines(6); desc.setEllipsize(TextUtils.TruncateAt.END);
        desc.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, -2); dp.topMargin = dpToPx(a, 14);
        textCol.addView(desc, dp);

        LinearLayout actions = new LinearLayout(a); actions.setOrientation(LinearLayout.HORIZONTAL);
        View play = ProviderHelper.createFocusChip(a, "▶  PLAY", true);
        // The favourite label reflects whether state.seenIds holds the item id.
        TextView fav = ProviderHelper.createFocusChip(a, state.seenIds.contains(item.id) ? "★  IN FAVORITES" : "☆  ADD TO FAVORITES", false);
        View back = ProviderHelper.createFocusChip(a, "BACK", false);
        actions.addView(play, new LinearLayout.LayoutParams(dpToPx(a, 150), dpToPx(a, 46)));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(dpToPx(a, 220), dpToPx(a, 46));
        fp.setMarginStart(dpToPx(a, 12));
        actions.addView(fav, fp);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dpToPx(a, 110), dpToPx(a, 46));
        bp.setMarginStart(dpToPx(a, 12));
        actions.addView(back, bp);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2, -2); ap.topMargin = dpToPx(a, 24);
        textCol.addView(actions, ap);

        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // The favourite chip is kept in state.countView, and showScreen clears that reference when
        // the grid is rebuilt.
        state.countView = fav;

        play.setOnClickListener(new ItemClickListener(this, item, 3));
        fav.setOnClickListener(new ItemClickListener(this, item, 4));
        back.setOnClickListener(new BackClickListener(this, 8));

        // Poster and backdrop both start from the item's own image. Details loaded later can
        // change the backdrop, because that view is passed on together with the description and
        // meta line.
        if (item.imageUrl != null && !item.imageUrl.isEmpty()) { loadPoster(a, poster, item.imageUrl); loadPoster(a, backdrop, item.imageUrl); }
        ensureDetails(item, new BackgroundTask(this, item, desc, meta, backdrop, 4));

        // The card starts transparent and fades in over 220 ms after it is set as the content,
        // with focus starting on PLAY.
        root.setAlpha(0.f);
        a.setContentView(root);
        root.animate().alpha(1.f).setDuration(220).start();
        play.requestFocus();
    }

    /**
     * Forgets the movie screen state of the previous service after a switch: an open detail card,
     * the search field, fetched details, the category chips and the grid items. The views are
     * dropped too, because the next showScreen builds new ones.
     */
    public void reset() {
        focusedItem = null;
        // With no category chosen, the next showScreen opens the first category of the new service.
        state.displayName = "";
        searchEnabled = false;
        pendingFlag = false;
        pendingRefresh = false;
        // Cached details are keyed by the old service's item ids, so they are all dropped.
        detailCache.evictAll();
        categoryNames.clear();
        categoryCounts.clear();
        visibleItems.clear();
        // With the adapter and overlay set to null, refreshGrid changes only the list until
        // showScreen builds new views.
        gridAdapter = null;
        emptyText = null;
        bannerPlayButton = null;
        posterView = null;
    }
}
