/*
 * Checks ChannelListState's category search, its channel filtering and its category ordering. The
 * channel test first loads a small XMLTV guide into state.cacheHelper. It does this because
 * filterChannels looks up the programme on air at the time it is given.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric, because the state makes a main-thread Handler. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListStateTest {

    @Test
    public void categoryNamesMatchByTextOrByTheirNumberInTheList() {
        // The raw list holds twelve names, Category A to Category L, so positions reach two digits
        // and the prefix rule shows.
        ArrayList names = new ArrayList();
        for (int i = 1; i <= 12; i++) names.add("Category " + (char) ('A' + i - 1));
        assertTrue(ChannelListState.matchesSearch(names, "Category B", null, ""));
        // Text queries compare case-insensitively, so "news" finds UK News.
        assertTrue(ChannelListState.matchesSearch(names, "UK News", "UK News", "news"));
        // The second text is the shown form of the name, e.g. a country code written out.
        assertTrue(ChannelListState.matchesSearch(names, "DE| Sport", "Germany Sport", "germany"));
        // Without the shown form, the raw name "DE| Sport" does not contain "germany".
        assertFalse(ChannelListState.matchesSearch(names, "DE| Sport", null, "germany"));
        // Digits match the 1-based position as a prefix: "1" finds the 1st and the 10th to 12th.
        assertTrue(ChannelListState.matchesSearch(names, "Category B", null, "2"));
        // Category K is 11th, and "11" starts with "1", so it matches.
        assertTrue(ChannelListState.matchesSearch(names, "Category K", null, "1"));
        // Category B is 2nd, and "2" does not start with "3".
        assertFalse(ChannelListState.matchesSearch(names, "Category B", null, "3"));
        // A name absent from the list has no position, so a digit query never matches it.
        assertFalse(ChannelListState.matchesSearch(names, "Not listed", null, "1"));
    }

    @Test
    public void channelsMatchByNumberNameOrTheProgrammeOnAir() throws Exception {
        ChannelListState state = new ChannelListState();
        long now = System.currentTimeMillis();
        // Times are built from now. The first programme started 10 minutes ago and ends in 50, so
        // it is on air. The second starts when the first ends.
        state.cacheHelper.parseStream(new ByteArrayInputStream(("<tv>"
                + programme("bbcone.uk", now - 10 * 60_000, now + 50 * 60_000, "Strictly Come Dancing")
                + programme("bbcone.uk", now + 50 * 60_000, now + 110 * 60_000, "EastEnders")
                + "</tv>").getBytes(StandardCharsets.UTF_8)));
        // The first channel's epg id differs in case from the guide's channel attribute. It still
        // matches the title search below, so ids compare regardless of case. The third channel has
        // no epg id.
        List<MovieItem> channels = List.of(channel("BBC One HD", "BBCOne.uk"), channel("ITV1 HD", "ITV1.uk"), channel("Sky News", ""));

        // A blank query trims to nothing and returns every channel.
        assertEquals(3, state.filterChannels(channels, "  ", now).size());
        assertEquals(List.of("ITV1 HD"), names(state.filterChannels(channels, "ITV", now)));
        // The title of the programme on air counts, a later one does not.
        assertEquals(List.of("BBC One HD"), names(state.filterChannels(channels, " STRICTLY ", now)));
        // The later programme is not on air at now, so its title finds nothing.
        assertTrue(state.filterChannels(channels, "eastenders", now).isEmpty());
        // A number picks that row, and names holding the digit still match.
        assertEquals(List.of("BBC One HD", "ITV1 HD"), names(state.filterChannels(channels, "1", now)));
        assertEquals(List.of("Sky News"), names(state.filterChannels(channels, "3", now)));
        // Row 0 does not exist, and a number far beyond the list (even beyond int range) finds
        // nothing rather than throwing.
        assertTrue(state.filterChannels(channels, "0", now).isEmpty());
        assertTrue(state.filterChannels(channels, "99999999999", now).isEmpty());
    }

    @Test
    public void categoriesAreOrderedEnglishFirstKeepingTheProviderOrderWithin() {
        Map<String, String> byId = new LinkedHashMap<>();
        byId.put("1", "DE News");
        byId.put("2", "UK Sports");
        byId.put("3", "Engineering Today");
        byId.put("4", "NL: ENGLISH - MOVIES");
        byId.put("5", "Hollywood Classics");
        byId.put("6", "Russia 24");
        byId.put("7", "UK Sports");
        byId.put("8", "ENG|NOWTV");
        // Duplicate names keep the first under the plain name and give the later one its id in
        // parentheses. A name that merely begins with "Eng", like Engineering Today, is not
        // ordered with the English ones.
        LinkedHashMap<String, String> ordered = ChannelListState.orderCategories(byId);
        assertEquals(List.of("Hollywood Classics", "UK Sports", "NL: ENGLISH - MOVIES", "UK Sports (7)", "ENG|NOWTV",
                "DE News", "Engineering Today", "Russia 24"), new ArrayList<>(ordered.keySet()));
        // The result maps shown name to id, so the renamed duplicate still leads to category 7.
        assertEquals("7", ordered.get("UK Sports (7)"));
        assertEquals("2", ordered.get("UK Sports"));
    }

    private static MovieItem channel(String name, String epgId) {
        // URLs are made from the name's length (10, 7 and 8 for the three channels), so each
        // channel gets a distinct address.
        return new MovieItem(name, "http://iptv/live/u/p/" + name.length() + ".ts", "live:a:" + name, "", "UK", null, null, epgId);
    }

    private static List<String> names(List<MovieItem> items) {
        List<String> out = new ArrayList<>();
        for (MovieItem item : items) out.add(item.name);
        return out;
    }

    private static String programme(String channel, long start, long stop, String title) {
        // Times are written in UTC with an explicit +0000 offset, so the result does not depend on
        // the machine's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<programme channel=\"" + channel + "\" start=\"" + format.format(new Date(start)) + " +0000\" stop=\""
                + format.format(new Date(stop)) + " +0000\"><title>" + title + "</title></programme>";
    }
}
