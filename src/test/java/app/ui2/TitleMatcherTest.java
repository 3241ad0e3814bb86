/*
 * Checks how TitleMatcher scores a programme's title and description against a static index of
 * events. rebuildIndex builds that index from ProviderHelper.parseGuideEntries output. Because the
 * index is static, the @After hook rebuilds it empty so no test sees another's events.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

public class TitleMatcherTest {
    @After
    public void forgetEvents() {
        TitleMatcher.rebuildIndex(new ArrayList());
    }

    /** Indexes events in the compact form EventsFetchTask stores: h home, a away, e event, l league. */
    private static void events(String json) {
        TitleMatcher.rebuildIndex(ProviderHelper.parseGuideEntries(json));
    }

    @Test
    public void bothTeamsScoreTheLeagueAndTenMoreOneTeamTheLeagueAlone() {
        // With nothing indexed, even a full "A v B" title scores 0.
        assertEquals(0, TitleMatcher.matchScore("Arsenal v Chelsea", "Live from the Emirates"));
        events("[{'h':'Arsenal FC','a':'Chelsea','e':'Arsenal vs Chelsea','l':'English Premier League'},"
                + "{'h':'Linfield','a':'Glentoran','e':'','l':'Irish Cup'}]");
        // Club suffixes such as FC are dropped from the team names before indexing.
        assertEquals(105, TitleMatcher.matchScore("Arsenal v Chelsea", "Live from the Emirates"));
        // Only Chelsea matches, so this gets the Premier League's 95 without the 10 for a second
        // team.
        assertEquals(95, TitleMatcher.matchScore("Chelsea Women v Spurs", ""));
        // A league without a keyword counts 35.
        assertEquals(45, TitleMatcher.matchScore("Linfield v Glentoran", ""));
        assertEquals(0, TitleMatcher.matchScore("Soccer Special", ""));
        // A new index replaces the scores remembered for the old one.
        events("[]");
        assertEquals(0, TitleMatcher.matchScore("Arsenal v Chelsea", "Live from the Emirates"));
    }

    @Test
    public void teamNamesMatchWithoutAccentsAndByADistinctiveFirstWord() {
        events("[{'h':'Atl\u00e9tico Madrid','a':'Sevilla FC','e':'','l':'Spanish La Liga'},"
                + "{'h':'Real Madrid','a':'Bayern Munich','e':'','l':'UEFA Champions League'}]");
        // Upper case, a dash and no accent still match both teams.
        assertEquals(100, TitleMatcher.matchScore("ATLETICO MADRID - SEVILLA", ""));
        // "Bayern" alone names the club; "Real" is shared by too many to count.
        assertEquals(100, TitleMatcher.matchScore("Bayern v Dortmund", ""));
        // "Real" is not enough to name a team and Getafe is not indexed, so nothing matches.
        assertEquals(0, TitleMatcher.matchScore("Real Betis v Getafe", ""));
    }

    @Test
    public void anEventWithoutTeamsMatchesByItsName() {
        events("[{'h':'','a':'','e':'Abu Dhabi Grand Prix','l':'Formula 1'}]");
        // The keyword alone gives "grand prix" 92; the event brings its league's 96.
        assertEquals(96, TitleMatcher.matchScore("Abu Dhabi Grand Prix", "Race day"));
        // No indexed event has this name, so only the keyword score is left.
        assertEquals(92, TitleMatcher.matchScore("Brazilian Grand Prix", "Highlights"));
    }
}
