/*
 * Drives the series browser in a Robolectric activity. After connecting the demo Xtream login it
 * walks categories, then titles, then episodes, picking each by list position. It plays one
 * episode and checks that the player goes fullscreen and is attached to the player view. Three
 * BACK presses then unwind one level at a time. Every step asserts on the visible screen text, so
 * the expected strings encode both the order and the indentation of each list.
 */
package tv.nova.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeriesTest {
    @Test
    public void seriesOpenLevelByLevelPlayAnEpisodeAndBackGoesUpOneLevel() throws Exception {
        MainActivity activity = Ui.startBehindGate();
        Ui.connectXtream(activity, "demo", "demo-pass");
        Ui.click(activity, "Series");
        assertTrue(Ui.text(activity), Ui.text(activity).contains("TV series categories\n  Drama Series"));

        VodScreens.pick(activity, 0);
        assertTrue(Ui.text(activity), Ui.text(activity).contains("Drama Series\n  Northern Line  (2020)\n  The Orchard  (2022)"));

        VodScreens.pick(activity, 0);
        String episodes = Ui.text(activity);
        assertTrue(episodes, episodes.contains("Northern Line\n  S01 E01 Mind the Gap\n  S01 E02 Last Train\n  S02 E01 Signal Failure"));

        // Index 2 is the third episode listed, S02 E01 Signal Failure, so the stream URL checked
        // below, ending in 3021.mp4, belongs to it.
        VodScreens.pick(activity, 2);
        assertTrue(activity.playerController.fullscreen);
        assertSame(activity.playerController.session.player, activity.state.playerView.getPlayer());
        assertTrue(VodScreens.playing(activity), VodScreens.playing(activity).endsWith("/series/demo/demo-pass/3021.mp4"));

        // BACK leaves fullscreen to the episodes, then goes up to the series and the categories.
        activity.onBackPressed();
        Ui.settle();
        assertFalse(activity.playerController.fullscreen);
        assertTrue(Ui.text(activity), Ui.text(activity).contains("S02 E01 Signal Failure"));
        activity.onBackPressed();
        Ui.settle();
        assertTrue(Ui.text(activity), Ui.text(activity).contains("  The Orchard  (2022)"));
        activity.onBackPressed();
        Ui.settle();
        assertTrue(Ui.text(activity), Ui.text(activity).contains("TV series categories"));
    }
}
