/*
 * Checks SportsClassifier in layers. detectCategory maps a title to a sport key by the first row
 * that matches, and resolveCategory falls back to the channel's sport for a bare "A v B" title.
 * scoreMatch ranks a channel for a sport tab by its EPG schedule or its name, and isExpired drops
 * channels whose name carries an old date. The EPG is filled in memory on an EpgLoader marked
 * loaded, with NOW fixed so the on-air and starting-soon windows are exact.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SportsClassifierTest {
    private static final long MIN = 60_000L;
    private static final long NOW = 1_781_000_000_000L;

    /**
     * The name doubles as the item id, and the EPG id goes in as the last argument.
     */
    private static MovieItem channel(String name, String epgId) {
        return new MovieItem(name, "http://iptv/live/1.ts", name, "", "UK Sports", null, null, epgId);
    }

    @Test
    public void theFirstMatchingRowNamesTheSport() {
        assertEquals("f1", SportsClassifier.detectCategory("Formula 1: Abu Dhabi Grand Prix"));
        assertEquals("other", SportsClassifier.detectCategory("MotoGP: Valencia"));
        assertEquals("ufc", SportsClassifier.detectCategory("UFC 310: Pantoja vs Asakura"));
        assertEquals("rugby", SportsClassifier.detectCategory("Six Nations: Ireland v France"));
        // American football is caught before the football row.
        assertEquals("other", SportsClassifier.detectCategory("College Football Playoff"));
        assertEquals("football", SportsClassifier.detectCategory("Premier League Review"));
        assertEquals("", SportsClassifier.detectCategory("EastEnders"));
    }

    @Test
    public void aVersusTitleWithoutASportTakesTheChannelsSport() {
        // The title alone names no sport, but "Premier League" in the description makes it
        // football ahead of the channel's rugby.
        assertEquals("football", SportsClassifier.resolveCategory(
                new Programme(0, 1, "Arsenal v Chelsea", "Premier League: live from the Emirates."), "rugby"));
        // Neither text names a sport, so the "v" in the title takes the channel's sport.
        assertEquals("rugby", SportsClassifier.resolveCategory(new Programme(0, 1, "Leinster v Munster", "Live."), "rugby"));
        // Only the title's "v" counts.
        assertEquals("", SportsClassifier.resolveCategory(new Programme(0, 1, "Tonight", "Leinster v Munster"), "rugby"));
    }

    @Test
    public void sportTabsScoreOnAirThenSoonThenByName() {
        EpgLoader epg = new EpgLoader();
        epg.programsByChannel.put("ssme.uk", Arrays.asList(
                new Programme(NOW - 30 * MIN, NOW + 30 * MIN, "Arsenal v Chelsea", "Premier League."),
                new Programme(NOW + 30 * MIN, NOW + 90 * MIN, "Soccer Special", "")));
        epg.programsByChannel.put("rugby.uk", Arrays.asList(
                new Programme(NOW - 30 * MIN, NOW + 60 * MIN, "Studio", ""),
                new Programme(NOW + 60 * MIN, NOW + 180 * MIN, "Leinster v Munster", "United Rugby Championship")));
        epg.programsByChannel.put("late.uk", Arrays.asList(
                new Programme(NOW - 30 * MIN, NOW + 150 * MIN, "Studio", ""),
                new Programme(NOW + 150 * MIN, NOW + 240 * MIN, "Bath v Saracens", "Premiership Rugby")));
        epg.loaded = true;

        // The id "SSME.uk" finds the schedule stored under "ssme.uk", so the lookup ignores case.
        // Football on air now gives score 1.
        assertEquals(1, SportsClassifier.scoreMatch("\u26bd LIVE FOOTBALL", channel("Sky Sports Main Event HD", "SSME.uk"), epg, NOW));
        // Both of this channel's programmes are football, so it gets nothing on the rugby tab.
        assertEquals(0, SportsClassifier.scoreMatch("\ud83c\udfc9 RUGBY", channel("Sky Sports Main Event HD", "SSME.uk"), epg, NOW));
        // The rugby match starts in 60 minutes, inside the two-hour window, so it scores 2 rather
        // than the on-air 1.
        assertEquals(2, SportsClassifier.scoreMatch("\ud83c\udfc9 RUGBY", channel("Premier Sports 1", "rugby.uk"), epg, NOW));
        // A match more than two hours away does not count; the name then decides.
        assertEquals(0, SportsClassifier.scoreMatch("\ud83c\udfc9 RUGBY", channel("Premier Sports 2", "late.uk"), epg, NOW));
        // With no EPG id, the channel name alone places it on the tab with score 3.
        assertEquals(3, SportsClassifier.scoreMatch("\u26bd LIVE FOOTBALL", channel("beIN Sports 1", ""), epg, NOW));
        assertEquals(3, SportsClassifier.scoreMatch("\ud83c\udfc6 ALL LIVE SPORTS", channel("Eurosport 1", ""), epg, NOW));
        // The "(No Event)" marker in the name stops the name rule.
        assertEquals(0, SportsClassifier.scoreMatch("\u26bd LIVE FOOTBALL", channel("beIN Sports 1 (No Event)", ""), epg, NOW));
        // "UK Sports" is not a sport tab, so nothing scores on it.
        assertEquals(0, SportsClassifier.scoreMatch("UK Sports", channel("beIN Sports 1", ""), epg, NOW));
    }

    @Test
    public void aDatedNameExpiresAfterTheEndOfTheNextDay() {
        long dec16 = 1_797_379_200_000L; // 2026-12-16 00:00 UTC
        // A name dated the previous day is kept until that following day has ended.
        assertFalse(SportsClassifier.isExpired("PPV 1: Fight Night 2026-12-15", dec16));
        assertTrue(SportsClassifier.isExpired("PPV 1: Fight Night 2026-12-14", dec16));
        // Month 13 gives no valid date, so the name never expires.
        assertFalse(SportsClassifier.isExpired("PPV 1: Fight Night 2026-13-01", dec16));
        // An expired name scores 0 even where the name rule would give 3, and scoreMatch takes a
        // null EPG here.
        assertEquals(0, SportsClassifier.scoreMatch("\u26bd LIVE FOOTBALL", channel("beIN Sports 1 2026-12-14", ""), null, dec16));
    }
}
