package tv.nova.player;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui2.MovieItem;
import stubs.SportsEvents;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SportsRankingTest {
    /**
     * A new folder for each test, deleted after it, so each test's events file stands alone.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // Both Sky Sports channels show a Premier League match now (Arsenal v Chelsea on Main Event,
    // Liverpool v Manchester City on Football), so without events the provider's order stands.
    @Test
    public void todaysEventPutsItsChannelFirstInTheSportsCategory() throws Exception {
        // With 0 as the first field, the channel of the Liverpool v Manchester City match,
        // Football, is expected ahead of Main Event, which is the reverse of the provider's order.
        assertEquals(Arrays.asList("Sky Sports Football HD", "Sky Sports Main Event HD"),
                ukSportsWithEvents("0\t17:30:00\tSoccer\tEnglish Premier League\tLiverpool\tManchester City\n"));
    }

    @Test
    public void aDayWithoutEventsKeepsTheOrder() throws Exception {
        // The same line with -1 as its first field must leave the provider's order unchanged.
        assertEquals(Arrays.asList("Sky Sports Main Event HD", "Sky Sports Football HD"),
                ukSportsWithEvents("-1\t17:30:00\tSoccer\tEnglish Premier League\tLiverpool\tManchester City\n"));
    }

    /** Starts the app behind the gate against a sports stand-in serving events, opens Live TV and UK Sports. */
    private List<String> ukSportsWithEvents(String events) throws Exception {
        StandIns.shared();
        Path dir = tmp.newFolder().toPath();
        Files.createDirectories(dir.resolve("data"));
        // The event line is written under data/ of the folder that is then handed to SportsEvents.
        Files.write(dir.resolve("data/events.txt"), events.getBytes(StandardCharsets.UTF_8));
        SportsEvents sports = new SportsEvents(0, dir);
        // The earlier value is kept so the finally block can put it back for the tests that
        // follow.
        String shared = System.getProperty("nova.sportsdb.url");
        System.setProperty("nova.sportsdb.url", sports.url());
        try {
            MainActivity activity = Ui.startBehindGate();
            Ui.connectXtream(activity, "demo", "demo-pass");
            Ui.click(activity, "Live TV");
            Ui.chooseCategory(activity, "UK Sports");
            List<String> names = new ArrayList<>();
            // Reads the loader's visibleChannels list rather than the screen text, so the
            // assertion is on the order of the list that the category fills.
            for (MovieItem item : activity.contentLoader.visibleChannels) names.add(item.name);
            return names;
        } finally {
            System.setProperty("nova.sportsdb.url", shared);
            sports.stop();
        }
    }
}
