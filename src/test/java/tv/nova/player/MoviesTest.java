/*
 * Covers the Movies section: the poster grid with its category list and featured row, and the
 * detail page opened from a poster. It also covers fullscreen play and the way back, the
 * empty-category message, and search inside the open category. A change of account or source must
 * reset the section. openMovies connects the "demo" Xtream account and clicks Movies. The tests
 * then read the screen through Ui.text and read state from searchController and playerController.
 */
package tv.nova.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    private static MainActivity openMovies() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        Ui.click(activity, "Movies");
        return activity;
    }

    @Test
    public void moviesListPostersAndTheDetailPagePlaysFullscreen() throws Exception {
        MainActivity activity = openMovies();
        String grid = Ui.text(activity);
        // The categories are listed one per line in this order.
        assertTrue(grid, grid.contains("Action Movies\nDocumentaries\nFamily Movies"));
        assertTrue(grid, grid.contains("FEATURED\nHarbour Lights"));
        // Each poster shows its title with the year on the next line.
        assertTrue(grid, grid.contains("Steel Horizon\n2019"));

        Ui.click(activity, "Steel Horizon");
        String detail = Ui.text(activity);
        // The detail line joins year, rating, running time and genres with spaced middle dots. 1h
        // 52m is the movie's 112 minutes.
        assertTrue(detail, detail.contains("2019   \u00b7   \u2605 6.4   \u00b7   1h 52m   \u00b7   Action, Science Fiction"));
        assertTrue(detail, detail.contains("Miners on a frozen moon fight off the company that sent them there."));

        Ui.click(activity, "\u25b6  PLAY");
        // PLAY goes straight to fullscreen, and the player view is bound to the session's
        // ExoPlayer.
        assertTrue(activity.playerController.fullscreen);
        assertNotNull(activity.state.playerView);
        assertSame(activity.playerController.session.player, activity.state.playerView.getPlayer());
        // Stream id 202 and the account's user name and password form the movie URL.
        assertTrue(VodScreens.playing(activity), VodScreens.playing(activity).endsWith("/movie/demo/demo-pass/202.mp4"));

        // BACK leaves fullscreen to the detail page, and its BACK button to the grid.
        activity.onBackPressed();
        Ui.settle();
        assertTrue(Ui.text(activity), Ui.text(activity).contains("Miners on a frozen moon"));
        Ui.click(activity, "BACK");
        assertTrue(Ui.text(activity), Ui.text(activity).contains("FEATURED\nHarbour Lights"));
    }

    @Test
    public void anEmptyCategoryShowsTheEmptyMessage() throws Exception {
        MainActivity activity = openMovies();
        Ui.click(activity, "Documentaries");
        String screen = Ui.text(activity);
        assertTrue(screen, screen.contains("No movies in this category."));
        // The grid's first movie is gone, so nothing is left over from the previous category.
        assertFalse(screen, screen.contains("Harbour Lights"));
    }

    @Test
    public void searchFindsTitlesWithinTheCategory() throws Exception {
        MainActivity activity = openMovies();
        Ui.click(activity, "Search");
        // Focus reaches the search field only after the main looper has run for a while, so 200 ms
        // are idled first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.state.searchField.hasFocus());
        ((EditText) activity.state.searchField).setText("steel");
        Ui.settle();
        // The query "steel" leaves a single title in visibleItems.
        assertEquals(1, activity.searchController.visibleItems.size());
        assertEquals("Steel Horizon", activity.searchController.visibleItems.get(0).name);

        ((EditText) activity.state.searchField).setText("lantern");
        Ui.settle();
        // The query "lantern" matches no title in the open category, so the no-match message
        // shows.
        assertTrue(Ui.text(activity), Ui.text(activity).contains("No matching titles found."));
    }

    @Test
    public void aServiceChangeStartsTheMovieScreenAfresh() throws Exception {
        MainActivity activity = openMovies();
        Ui.click(activity, "Steel Horizon");

        // Another Xtream account: the grid opens at the first category again, not at the movie.
        Ui.connectXtream(activity, "gz", "gz-pass");
        // The detail page left open for the first account is not restored for the new one.
        Ui.click(activity, "Movies");
        assertTrue(Ui.text(activity), Ui.text(activity).contains("FEATURED\nHarbour Lights"));

        // An M3U playlist, while a movie is open: no movie of the previous service stays.
        Ui.click(activity, "Steel Horizon");
        // Switches the menu to M3U input and connects to a playlist URL on the same IPTV server
        // with the "demo" credentials.
        activity.menuController.setM3uMode(true);
        activity.menuController.m3uField.setText(StandIns.shared().iptvUrl() + "/get.php?username=demo&password=demo-pass&type=m3u_plus");
        activity.menuController.connectButton.performClick();
        Ui.settle();
        Ui.click(activity, "Movies");
        String screen = Ui.text(activity);
        // An M3U source has no movie catalog, so the Movies section explains this instead of
        // showing a grid.
        assertTrue(screen, screen.contains("This M3U playlist does not include an Xtream movie catalog."));
        assertFalse(screen, screen.contains("Miners on a frozen moon"));
        // The cached detail pages are dropped as well, not merely hidden.
        assertEquals(0, activity.searchController.detailCache.size());
    }
}
