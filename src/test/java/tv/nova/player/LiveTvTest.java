/*
 * Exercises the Live TV section, which has two panes: the categories in contentLoader.listView and
 * the channel rows in contentLoader.recyclerView, with the playing channel in state.playerView.
 * Each test opens section 1 through openLiveTv, then picks categories with choose and reads row
 * titles and guide text through ProgramViewHolder. The cases cover the pseudo categories, a
 * category's first channel starting by itself and the 15-second hand-over when it shows nothing,
 * and the guide with its minute refresh. They also cover debounced search that drops stale
 * results, favourites and recents kept across relaunch, and D-pad focus moving between the panes.
 */
package tv.nova.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ui2.MovieItem;
import app.ui2.ProgramViewHolder;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    /**
     * Labels of the pseudo categories, which are listed before the provider's categories and
     * matched as exact strings, emoji prefix included.
     */
    private static final String SEARCH_ALL = "\ud83d\udd0d SEARCH ALL CHANNELS";
    private static final String RECENT = "\ud83d\udd58 RECENT CHANNELS";
    private static final String FAVORITES = "\u2605 FAVORITES";

    @Test
    public void categoriesListThePseudoOnesFirstAndTheLastCategoryIsRestoredAndPlays() throws Exception {
        MainActivity activity = openLiveTv("demo", "demo-pass");
        assertEquals(List.of(SEARCH_ALL, RECENT, FAVORITES, "UK Sports", "UK Entertainment", "UK News"), categories(activity));
        assertTrue(Ui.text(activity), Ui.text(activity).contains("Choose a category to view its channels."));

        choose(activity, "UK News");
        // Rows are numbered with two digits and three spaces before the channel name.
        assertEquals(List.of("01   BBC News", "02   Sky News"), rowTitles(activity));
        // The first channel of a chosen category starts playing in the preview box.
        assertEquals("BBC News", activity.state.currentPlaylist.name);

        // Ui.relaunch gives a new activity, and the category chosen before must come back once
        // Live TV is opened again.
        MainActivity again = Ui.relaunch();
        again.showSection(1);
        Ui.settle();
        // The restored category name is held in state.searchText.
        assertEquals("UK News", again.state.searchText);
        assertEquals(List.of("01   BBC News", "02   Sky News"), rowTitles(again));
        assertEquals("BBC News", again.state.currentPlaylist.name);
    }

    @Test
    public void anAutoStartedChannelWithoutPictureGivesWayToTheNextWithin15Seconds() throws Exception {
        MainActivity activity = openLiveTv("demo", "demo-pass");
        choose(activity, "UK News");
        assertEquals("BBC News", activity.state.currentPlaylist.name);
        // Robolectric draws no video frame, so no start ever counts as shown here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Ui.settle();
        // After 15 s without a shown frame, the next channel in the list has taken over.
        assertEquals("Sky News", activity.state.currentPlaylist.name);
        // A second 15 s passes with that channel unseen as well. UK News has no further channel,
        // so a toast asks the user to pick one and the current channel stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Ui.settle();
        assertEquals("The first channels in this category would not play. Pick one from the list.", ShadowToast.getTextOfLatestToast());
        assertEquals("Sky News", activity.state.currentPlaylist.name);
    }

    @Test
    public void rowsShowTheProgrammeOnAirAndTheMinuteRefreshFollowsTheGuide() throws Exception {
        MainActivity activity = openLiveTv("demo", "demo-pass");
        choose(activity, "UK Sports");
        ProgramViewHolder first = row(activity, 0);
        assertEquals("Arsenal v Chelsea", first.infoView.getText().toString());
        // A row's progress bar is visible while its channel has a programme on air.
        assertEquals(View.VISIBLE, first.progressBar.getVisibility());
        // The playing channel's now/next panel and UP NEXT list are on screen.
        String screen = Ui.text(activity);
        assertTrue(screen, screen.contains("UP NEXT"));
        assertTrue(screen, screen.contains("Premier League Review"));
        // programTitleView belongs to the panel for the playing channel, which is the category's
        // first, auto-started one.
        assertEquals("Arsenal v Chelsea", activity.contentLoader.programTitleView.getText().toString());

        // A new guide shows in the rows at the next minute refresh, without reopening the category.
        long now = System.currentTimeMillis();
        // The programme runs from 10 minutes before now (600,000 ms) to 50 minutes after it
        // (3,000,000 ms), so it is on air at the refresh. The channel attribute must match the
        // guide id of the first row for row 0 to change.
        activity.state.cacheHelper.parseStream(new ByteArrayInputStream(("<tv><programme channel=\"SkySportsMainEvent.uk\" start=\""
                + xmltv(now - 600_000) + " +0000\" stop=\"" + xmltv(now + 3_000_000) + " +0000\"><title>Darts Live</title></programme></tv>")
                .getBytes(StandardCharsets.UTF_8)));
        // 61 s covers one full minute tick plus a margin, and the category is not reopened, so the
        // change can only come from the periodic refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Darts Live", row(activity, 0).infoView.getText().toString());
    }

    @Test
    public void typingFiltersTheChannelsOnceTypingPausesAndDropsStaleResults() throws Exception {
        MainActivity activity = openLiveTv("demo", "demo-pass");
        choose(activity, "UK Sports");
        // The search input filters the open category's rows.
        activity.state.searchInput.setText("main");
        // The search waits for the next key, so nothing changes before typing pauses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.QUERY_DELAY_MS - 50));
        // Both channels of UK Sports are still listed because the filter has not run yet.
        assertEquals(2, activity.contentLoader.visibleChannels.size());
        // The search worker is held, so the "main" search is still running when the next key comes.
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        // The search runs on singleExecutor, so a task waiting on the latch there keeps the "main"
        // search from finishing until countDown.
        activity.state.singleExecutor.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        // These 50 ms complete QUERY_DELAY_MS since the typing, so the "main" search is submitted
        // now and waits behind the latch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // A key pressed while the "main" search runs makes its result stale, so it is dropped.
        activity.state.searchInput.setText("liverpool");
        // Releasing the latch lets "main" complete after "liverpool" was typed, and its result
        // must not reach the rows.
        held.countDown();
        Ui.settle();
        // Neither search has changed the rows: the stale one was dropped and the new one is still
        // waiting for typing to pause.
        assertEquals(2, activity.contentLoader.visibleChannels.size());
        // After another full delay the "liverpool" search runs and its result is applied.
        pauseTyping();
        // "liverpool" matches the programme on air on Sky Sports Football, not a channel name.
        assertEquals(List.of("01   Sky Sports Football HD"), rowTitles(activity));
    }

    @Test
    public void searchAllChannelsFindsChannelsOfEveryCategoryAndPlaysThem() throws Exception {
        MainActivity activity = openLiveTv("demo", "demo-pass");
        choose(activity, SEARCH_ALL);
        // The hint counts every channel of every category: six here, two in each of the three
        // categories.
        assertTrue(Ui.text(activity), Ui.text(activity).contains("Type a channel name to search all 6 channels."));
        activity.state.searchInput.setText("bbc");
        pauseTyping();
        // The lower-case query still finds names written in capitals, and the matches come from
        // two different categories.
        assertEquals(List.of("01   BBC One HD", "02   BBC News"), rowTitles(activity));

        row(activity, 1).itemView.performClick();
        Ui.settle();
        MovieItem playing = activity.state.currentPlaylist;
        assertEquals("BBC News", playing.name);
        // The URL carries the account's user name and password and the channel's stream id, 105.
        assertTrue(playing.url, playing.url.contains("/live/demo/demo-pass/105"));
    }

    @Test
    public void favouritesToggleFromRowAndButtonAndStayAfterRelaunch() throws Exception {
        MainActivity activity = openLiveTv("demo", "demo-pass");
        choose(activity, "UK News");
        // A long click on a row toggles that channel's favourite and reports the click as handled.
        assertTrue(row(activity, 1).itemView.performLongClick());
        Ui.settle();
        // A favourite row gets two spaces and a filled star after its name.
        assertEquals("02   Sky News  \u2605", row(activity, 1).titleView.getText().toString());
        // The button under the player stays about the playing channel, BBC News.
        assertEquals("\u2606  ADD TO FAVORITES", activity.state.countView.getText().toString());
        // countView acts as the favourite button for the playing channel, not for the row just
        // starred.
        activity.state.countView.performClick();
        assertEquals("\u2605  IN FAVORITES", activity.state.countView.getText().toString());
        // After settling the rows are redrawn, so both titles now carry the star.
        Ui.settle();
        assertEquals(List.of("01   BBC News  \u2605", "02   Sky News  \u2605"), rowTitles(activity));

        MainActivity again = Ui.relaunch();
        again.showSection(1);
        Ui.settle();
        // Both favourites are read back in a new activity after the relaunch.
        choose(again, FAVORITES);
        assertEquals(List.of("01   BBC News  \u2605", "02   Sky News  \u2605"), rowTitles(again));
    }

    @Test
    public void playedChannelsAreListedUnderRecentChannels() throws Exception {
        MainActivity activity = openLiveTv("demo", "demo-pass");
        choose(activity, "UK Entertainment");
        // The first channel was already playing after auto-start, and clicking row 1 makes that
        // row the most recent.
        row(activity, 1).itemView.performClick();
        Ui.settle();
        choose(activity, RECENT);
        // The most recent channel comes first: the clicked one, then the auto-started one.
        assertEquals(List.of("01   ITV1 HD", "02   BBC One HD"), rowTitles(activity));
    }

    @Test
    public void aCategoryWithNoChannelsShowsTheEmptyMessage() throws Exception {
        MainActivity activity = openLiveTv("demo", "demo-pass");
        // A fresh install has no favourite channels, so this pseudo category is empty.
        choose(activity, FAVORITES);
        assertTrue(activity.contentLoader.visibleChannels.isEmpty());
        assertEquals(View.VISIBLE, activity.state.searchHintView.getVisibility());
        assertEquals("No matching channels.", activity.state.searchHintView.getText().toString());
    }

    @Test
    public void gzipGuideIsDownloadedAndParsedAtConnect() throws Exception {
        // The "gz" account is the one whose guide is compressed. openLiveTv returns after the
        // connect has downloaded and parsed it.
        MainActivity activity = openLiveTv("gz", "gz-pass");
        assertTrue(activity.state.cacheHelper.loaded);
        choose(activity, "UK Entertainment");
        // The angle brackets in the programme title appear as literal text in the row.
        assertEquals("Strictly <Come> Dancing", row(activity, 0).infoView.getText().toString());
    }

    @Test
    public void dpadMovesBetweenPanesAndBackReturnsToTheOpenCategory() throws Exception {
        MainActivity activity = openLiveTv("demo", "demo-pass");
        // Must run before the first focus change so that getCurrentFocus follows every move below.
        trackFocus(activity);
        choose(activity, "UK News");
        ListView categories = activity.contentLoader.listView;
        // Opening a category puts focus on the playing row.
        assertTrue(activity.contentLoader.recyclerView.hasFocus());

        // Left moves focus from the rows to the categories and selects the open category.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(categories.hasFocus());
        assertEquals("UK News", categories.getSelectedItem());

        // Right moves focus back into the rows.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(activity.contentLoader.recyclerView.hasFocus());

        activity.onBackPressed();
        Ui.settle();
        assertTrue(categories.hasFocus());
        assertEquals("UK News", categories.getSelectedItem());
        // Back returns focus to the same ListView instance rather than a rebuilt list.
        assertSame(categories, activity.contentLoader.listView);
    }

    private static MainActivity openLiveTv(String user, String password) throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, user, password);
        // Section 1 is Live TV.
        activity.showSection(1);
        Ui.settle();
        return activity;
    }

    private static List<String> categories(MainActivity activity) {
        ListView list = activity.contentLoader.listView;
        List<String> names = new ArrayList<>();
        // The adapter items are the category labels themselves, pseudo categories included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    /** Clicks a category the way the D-pad centre key does on the selected row. */
    private static void choose(MainActivity activity, String category) throws Exception {
        ListView list = activity.contentLoader.listView;
        int index = categories(activity).indexOf(category);
        // Fails with the category name when the label is not listed.
        assertTrue(category, index >= 0);
        // The row's view is built from the adapter because the ListView may not have laid it out
        // yet, and the index doubles as the item id.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        Ui.settle();
    }

    private static ProgramViewHolder row(MainActivity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // assertion names the missing row.
        ProgramViewHolder holder = (ProgramViewHolder) activity.contentLoader.recyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder;
    }

    private static List<String> rowTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // Iterates over visibleChannels, so every channel the filter kept must also have a bound
        // row.
        for (int i = 0; i < activity.contentLoader.visibleChannels.size(); i++) titles.add(row(activity, i).titleView.getText().toString());
        return titles;
    }

    private static void press(MainActivity activity, int keyCode) throws Exception {
        // Sends both the down and the up event, as a real key press does, so handlers that act on
        // either one fire.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Ui.settle();
    }

    /**
     * Robolectric's Activity.getCurrentFocus answers only what a test set, so this keeps it on the
     * focused view, as on a device (the player reads it to give focus back after showing controls).
     */
    private static void trackFocus(MainActivity activity) {
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalFocusChangeListener((before, now) -> shadowOf(activity).setCurrentFocus(now));
    }

    private static void pauseTyping() throws Exception {
        // Idling exactly QUERY_DELAY_MS lets the debounced search fire, and settling then applies
        // its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.QUERY_DELAY_MS));
        Ui.settle();
    }

    private static String xmltv(long millis) {
        // XMLTV start and stop stamps are fourteen digits in UTC, and the caller appends " +0000"
        // after them.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
