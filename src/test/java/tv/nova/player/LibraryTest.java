/*
 * Drives the library screens that MainActivity builds from watch history and favourites. Each test
 * starts past the license gate and connects the "demo" Xtream account. The first test favourites a
 * movie and stores a position through playerController.resumeStore, then checks that both survive
 * Ui.relaunch and still play. The second feeds the same store directly and compares the order that
 * sections 5 and 4 list titles in.
 */
package tv.nova.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui2.MovieItem;
import app.ui2.WatchHistory;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void watchedAndFavouriteMoviesStayInTheLibraryAfterARelaunch() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        Ui.click(activity, "Movies");
        Ui.click(activity, "Steel Horizon");
        // Favouriting from the detail page turns the empty-star label into the filled-star one,
        // which the next assertion reads back.
        Ui.click(activity, "\u2606  ADD TO FAVORITES");
        assertTrue(Ui.text(activity), Ui.text(activity).contains("\u2605  IN FAVORITES"));
        Ui.click(activity, "\u25b6  PLAY");
        // Leaves fullscreen for the detail page, whose focused item is read below.
        activity.onBackPressed();
        Ui.settle();
        // The stand-in's clip lasts 4 s, so the half hour watched of the 112 minutes is stored the
        // way stopping the player stores a position.
        MovieItem movie = activity.searchController.focusedItem;
        // movie.id is the history key, so the same id reads the position back after the relaunch.
        activity.playerController.resumeStore.updateProgress(1_800_000L, 6_720_000L, movie.id);
        Ui.click(activity, "BACK");
        Ui.click(activity, "Favorites");
        // The count line sits between the heading and the numbered row, so one favourite reads "1
        // SAVED" followed by "01".
        assertTrue(Ui.text(activity), Ui.text(activity).contains("Your favorites\n1 SAVED\n01   Steel Horizon"));

        MainActivity again = Ui.relaunch();
        // The position is read from a new activity, so it was stored and not only held by the
        // first one.
        assertEquals(1_800_000L, again.playerController.resumeStore.findEntry(movie.id).position);
        String[][] tabs = {{"Favorites", "Your favorites"}, {"Recently watched", "Recently watched"},
                {"Continue watching", "Continue watching"}};
        for (String[] tab : tabs) {
            // showHome runs on every pass, so each tab is opened from the home screen.
            again.showHome();
            Ui.click(again, tab[0]);
            String screen = Ui.text(again);
            // Each heading must be followed by a count starting with 1, because the one movie
            // appears once in every list.
            assertTrue(screen, screen.contains(tab[1] + "\n1 "));
            assertTrue(screen, screen.contains("01   Steel Horizon"));
            // The first listed item keeps the movie's poster URL.
            assertTrue(again.state.pendingChannels.get(0).imageUrl.endsWith("/img/blue.png"));
        }
        // Selecting the title plays the movie again.
        VodScreens.pick(again, 0);
        // The last tab opened is Continue watching, so index 0 is the movie, and its URL is built
        // from the account's user name, password and stream id 202.
        assertTrue(VodScreens.playing(again), VodScreens.playing(again).endsWith("/movie/demo/demo-pass/202.mp4"));
    }

    @Test
    public void continueWatchingListsResumableTitlesFirstAndRecentlyWatchedEachTitleOnce() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        WatchHistory history = activity.playerController.resumeStore;
        String service = activity.getLastService();
        String base = stubs.StandIns.shared().iptvUrl() + "/movie/demo/demo-pass/";
        String[] names = {"Harbour Lights", "Steel Horizon", "The Lantern Fox", "Summer at Kettle Cove"};
        for (int i = 0; i < names.length; i++) {
            // Keys have the form "movie:<service>:<id>", and names[i] pairs with id 201 + i.
            String key = "movie:" + service + ":" + (201 + i);
            history.addEntry(key, names[i], base + (201 + i) + ".mp4", service, "", "Movies", true);
        }
        String key = "movie:" + service + ":";
        history.updateProgress(600_000L, 6_000_000L, key + 202);   // resumable
        history.updateProgress(19_999L, 6_000_000L, key + 201);    // under 20 s: not resumable
        history.addEntry(key + 203, names[2], base + "203.mp4", service, "", "Movies", true);   // watched again

        // Worked order: the adds run 201, 202, 203, 204 and then 203 again, so the recency order
        // is 203, 204, 202, 201. Section 5 moves the only resumable title, 202 at 600,000 ms, to
        // the front. It keeps the rest in recency order, including 201 despite its 19,999 ms.
        activity.showSection(5);
        assertEquals("Steel Horizon,The Lantern Fox,Summer at Kettle Cove,Harbour Lights", shown(activity));
        // Section 4 follows recency alone. 203 appears once and at the front after its second
        // addEntry, and updateProgress on 202 does not move it ahead of 204.
        activity.showSection(4);
        assertEquals("The Lantern Fox,Summer at Kettle Cove,Steel Horizon,Harbour Lights", shown(activity));
    }

    /**
     * Joins with commas the names of the MovieItems in pendingChannels, the list the section just
     * filled.
     */
    private static String shown(MainActivity activity) {
        StringBuilder names = new StringBuilder();
        for (Object item : activity.state.pendingChannels) {
            names.append(names.length() > 0 ? "," : "").append(((MovieItem) item).name);
        }
        return names.toString();
    }
}
