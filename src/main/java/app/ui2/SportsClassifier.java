/*
 * Classifies streams and programme text into sport categories using ordered regex tables, and
 * scores how well a stream fits one of the SPORT_CATEGORIES labels. scoreMatch first rejects
 * expired or no-event streams and maps the label to a required category. It then derives a
 * heuristic sport from the stream name or group and tries, in order, the EPG's current programme,
 * programmes starting within two hours, and the channel itself. parseChannelNumber pulls a
 * standalone 1 to 10 out of a name, and the short aliases forward to the main helpers.
 */
package app.ui2;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data-driven sports classifier: iterates patterns and fires on first match.
 */
public abstract class SportsClassifier {

    /**
     * scoreMatch compares against these exact strings, emoji included; FAVORITES and any unlisted
     * label always score 0.
     */
    public static final List SPORT_CATEGORIES = Collections.unmodifiableList(Arrays.asList( "★ FAVORITES", "⚽ LIVE FOOTBALL", "\ud83c\udfce\ufe0f FORMULA 1 / MOTORSPORT", "🏉 RUGBY",  "🥊 UFC / MMA", "🏆 ALL LIVE SPORTS"));


    /**
     * Rows are tried from top to bottom and the first hit wins, so the football row only sees text
     * the others missed. For example, "american football" returns other and "rugby football"
     * returns rugby.
     */
    public static final Object[][] CATEGORY_PATTERNS = {
            {Pattern.compile("(?i)\\b(ski|skiing|ski jumping|biathlon|snowboard\\w*|slalom|bobsleigh|bobsled|luge|curling|figure skating|speed skating|winter olympics)\\b"), "other"},
            {Pattern.compile("(?i)\\b(moto ?gp|moto2|moto3|superbikes?|wsbk|nascar|indycar|formula e|wec|le mans|wrc|rally|dtm|supercars)\\b"), "other"},
            {Pattern.compile("(?i)\\b(formula ?1|formula one|f1)\\b"), "f1"},
            {Pattern.compile("(?i)\\b(ufc|mma|bellator|pfl|one championship|cage warriors|octagon|invicta|ksw|lfa)\\b"), "ufc"},
            {Pattern.compile("(?i)\\b(boxing|boxe|boxeo|wwe|aew|wrestling|smackdown)\\b"), "other"},
            {Pattern.compile("(?i)\\b(rugby|six nations|super rugby|top 14|urc|all blacks|springboks|nrl)\\b"), "rugby"},
            {Pattern.compile("(?i)\\b(nfl|ncaaf|college football|american football|super bowl|redzone|cfl)\\b"), "other"},
            {Pattern.compile("(?i)\\b(nba|wnba|ncaab|basketball|basket|baloncesto|euroleague|acb)\\b"), "other"},
            {Pattern.compile("(?i)\\b(nhl|hockey|khl|ahl|ohl|whl)\\b"), "other"},
            {Pattern.compile("(?i)\\b(volleyball|volley|voleibol|handball|water polo|futsal|beach soccer|lacrosse|mlb|baseball|softball" + "|cricket|ipl|t20|odi|tennis|atp|wta|wimbledon|roland garros|golf|pga|lpga|snooker|darts|cycling|tour de france|athletics|marathon" + "|swimming|aquatics|diving|badminton|table tennis|gaa|hurling|afl|aussie rules|kabaddi" + "|horse racing|greyhound|racing tv|sky sports racing|ncaa|equestrian|gymnastics|bowling|poker|esports)\\b"), "other"},
            {Pattern.compile("(?i)\\b(football|soccer|futbol|fútbol|futebol|calcio|fussball|premier league|epl\\d{0,3}|champions league|europa league|conference league|ucl\\d{0,3}|uel\\d{0,3}|uecl\\d{0,3}" + "|la ?liga|liga|serie a|bundesliga|ligue 1|eredivisie|primeira|mls|efl|fa cup|carabao|copa|uefa|fifa|saud[ií] pro league|pro league" + "|super lig|eliteserien|allsvenskan|real madrid|barcelona|match of the day)\\b"), "football"},
    };

    /**
     * Broadcaster names that make scoreMatch treat a channel as football when neither name nor
     * group matched a category row.
     */
    public static final Pattern BEIN_PATTERN  = Pattern.compile( "(?i)\\b(bein sports?|sky sports football|sky sports premier league|tnt sports|premier sports|laliga tv|dazn|movistar laliga)\\b");
    /**
     * Matches vs, vs., a standalone v, or a space-hyphen-space separator; resolveCategory uses it
     * to spot head-to-head titles.
     */
    public static final Pattern VS_PATTERN    = Pattern.compile("(?i)\\b(vs\\.?|v)\\b| - ");
    /**
     * Generic sports wording. scoreMatch uses it only so that ALL LIVE SPORTS can accept a channel
     * with no detected category.
     */
    public static final Pattern SPORT_PATTERN = Pattern.compile("(?i)\\b(sports?|sport|espn|eurosport|dazn|fox sports|arena|ppv)\\b");
    /**
     * Captures year, month and day of the first yyyy-mm-dd date whose year begins with 20, for
     * isExpired.
     */
    public static final Pattern DATE_PATTERN  = Pattern.compile("\\b(20\\d\\d)-(\\d\\d)-(\\d\\d)\\b");
    public static final Pattern NO_EVENT_PATTERN = Pattern.compile("(?i)\\b(no event|no events|offline|no stream|event not started|not live)\\b");
    /**
     * Each row pairs an Integer priority with a channel-name pattern, ordered from 100 down to 20;
     * unlike CATEGORY_PATTERNS, the number comes first.
     */
    public static final Object[][] CHANNEL_PRIORITY_PATTERNS = {
            {100, Pattern.compile("(?i)\\b(bein|ssc|alkass|al kass|abu dhabi sports?)\\b|sky sports main event|sky sports ultra hdr")},
            {95,  Pattern.compile("(?i)sky sports premier league|sky sports pl\\b")},
            {90,  Pattern.compile("(?i)sky sports football")},
            {85,  Pattern.compile("(?i)\\btnt sports\\b")},
            {75,  Pattern.compile("(?i)sky sports ?(\\+|plus)|\\b(espn|nbc|usa network|fs1|cbs sports|fox sports)\\b")},
            {70,  Pattern.compile("(?i)\\b(premier sports|dazn|canal\\+|movistar|sky sport (uno|bundesliga)|supersport|viaplay)")},
            {60,  Pattern.compile("(?i)\\b(bbc one|bbc 1|itv ?1|itv ?4|stv)\\b")},
            {40,  Pattern.compile("(?i)\\b(bahrain sports?|dubai sports?|sharjah sports?|oman sports?|kuwait sports?|arena sports?|sport tv)\\b")},
            {20,  Pattern.compile("(?i)sky sports mix")},
    };
    /**
     * parseChannelNumber replaces these quality tags with spaces before it searches for a number.
     */
    public static final Pattern QUALITY_PATTERN = Pattern.compile( "(?i)\\b(4k|uhd|hdr|fhd|1080p|720p|50fps|60fps|hevc)\\b");
    /**
     * The alternation tries 1-9 first; on "10" the trailing boundary fails after the 1, so the
     * engine backtracks and matches 10.
     */
    public static final Pattern CHANNEL_NUMBER_PATTERN = Pattern.compile("\\b([1-9]|10)\\b");
    /**
     * A broader keyword set that tolerates any spacing inside multi-word names, such as "sky
     * sports" or "la liga".
     */
    public static final Pattern SPORT_KEYWORD_PATTERN = Pattern.compile(
            "(?i)\\b(sports?|football|soccer|f1|formula|motor\\s*sport|racing|rugby|bein|sky\\s*sports|tnt\\s*sports|dazn|espn|eurosport|arena|ppv|event|match|premier|champions|ucl|la\\s*liga|serie\\s*a|bundesliga|ufc|golf|tennis|nba|nfl|nhl|cricket|motogp)\\b");
    // Any token, a vs/v boundary, then any token.
    public static final Pattern VS_TEAMS_PATTERN = Pattern.compile("(?i)\\S\\s+(vs\\.?|v)\\s+\\S");

    /**
     * Scores a stream for a category: 1 when the current programme matches, 2 when a programme
     * starting within two hours matches, 3 when the channel name matches, 0 otherwise.
     */
    public static int scoreMatch(String category, MovieItem stream, EpgLoader epg, long now) {
        if (stream == null) {
            return 0;
        }
        if (isExpired(stream.name, now)) {
            return 0;
        }
        if (matchesPattern(stream.name, NO_EVENT_PATTERN)) {
            return 0;
        }

        // ALL LIVE SPORTS uses an empty required category, which matchesCategory treats as
        // accepting any non-empty category.
        boolean allLive = "🏆 ALL LIVE SPORTS".equals(category);
        String required;
        if (allLive) {
            required = "";
        } else if ("⚽ LIVE FOOTBALL".equals(category)) {
            required = "football";
        } else if ("\ud83c\udfce\ufe0f FORMULA 1 / MOTORSPORT".equals(category)) {
            required = "f1";
        } else if ("🏉 RUGBY".equals(category)) {
            required = "rugby";
        } else if ("🥊 UFC / MMA".equals(category)) {
            required = "ufc";
        } else {
            return 0;  // other categories never match
        }

        // The name is checked before the group, so "Rugby Live" inside a football group yields
        // rugby.
        String channelCategory = SportsClassifier.detectCategory(stream.name);
        if (channelCategory.isEmpty()) {
            channelCategory = SportsClassifier.detectCategory(stream.category);
        }

        String heuristicSport;
        // heuristicSport is used later for vs titles and the final channel check. BEIN_PATTERN
        // counts only when no category row matched the name or the group.
        if (!channelCategory.isEmpty()) {
            heuristicSport = channelCategory;
        } else if (matchesPattern(stream.name, BEIN_PATTERN)
                || matchesPattern(stream.category, BEIN_PATTERN)) {
            heuristicSport = "football";
        } else {
            heuristicSport = "";
        }

        // EPG checks need a loaded loader and a non-empty epgId; otherwise scoring goes straight
        // to the channel checks.
        boolean epgKnown = epg != null && epg.loaded;
        String epgCategory = "";
        if (epgKnown && !stream.epgId.isEmpty()) {
            Programme program = epg.getCurrentProgram(stream.epgId, now);
            if (program != null) {
                epgCategory = resolveCategory(program, heuristicSport);
            }
            // matchesCategory is false for an empty category, so a missing or uncategorized
            // current programme never returns 1.
            if (matchesCategory(required, epgCategory)) {
                return 1;
            }
            // A current programme with a different known category vetoes the stream unless the
            // channel itself matches. For example, required football, programme ufc and an empty
            // channel category returns 0.
            if (!epgCategory.isEmpty() && !matchesCategory(required, channelCategory)) {
                return 0;
            }
            // No matching upcoming programme: fall through to the channel-name checks.
            for (Programme p : epg.getUpcomingPrograms(stream.epgId, now, 4)) {
                // The scan stops at the first programme starting more than 7,200,000 ms (two
                // hours) after now; later entries among the four are not examined.
                if (p.start > now + 7_200_000L) {
                    break;
                }
                String upcomingCategory = resolveCategory(p, heuristicSport);
                if (matchesCategory(required, upcomingCategory)) {
                    return 2;
                }
            }
        }

        boolean hasSportsSignal = matchesPattern(stream.name, SPORT_PATTERN)
                || matchesPattern(stream.category, SPORT_PATTERN);
        // For example, a "bein sports" channel with no category row has heuristicSport football,
        // so LIVE FOOTBALL scores 3 here.
        if (matchesCategory(required, heuristicSport)) {
            return 3;
        }
        // Only ALL LIVE SPORTS gets this second chance: a name such as "espn" with no detected
        // sport still scores 3.
        if (required.isEmpty() && hasSportsSignal) {
            return 3;
        }
        return 0;
    }

    /** True when the tag carries a UTC date whose end of day lies more than a day before {@code now}. */
    public static boolean isExpired(String tag, long now) {
        // A null tag or a non-positive now never counts as expired.
        if (tag == null || now <= 0) {
            return false;
        }
        Matcher matcher = DATE_PATTERN.matcher(tag);
        // Only the first date found in the tag is checked.
        if (!matcher.find()) {
            return false;
        }
        Calendar ending = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ending.clear();
        try {
            // Non-lenient mode makes an impossible date such as month 13 throw when the time is
            // computed, and the catch turns that into false.
            ending.setLenient(false);
            ending.set(Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)) - 1,
                    Integer.parseInt(matcher.group(3)), 23, 59, 59);
            // For a tag dated day D, the end of day is D 23:59:59 UTC; adding 86,400,000 ms gives
            // D+1 23:59:59, so the stream still counts as live throughout the following day.
            return ending.getTimeInMillis() + 86_400_000L < now;
        } catch (RuntimeException ignore) {
            return false;
        }
    }

    /** A non-empty event category only passes when it is compatible. */
    public static boolean matchesCategory(String required, String actual) {
        // required must be non-null; an empty required accepts any non-empty actual.
        return actual != null && !actual.isEmpty()
                && (required.isEmpty() || required.equals(actual));
    }

    public static boolean matchesPattern(String normalized, Pattern pattern) {
        // Uses find, so the pattern can match anywhere in the text; null or empty text is false
        // without running the regex.
        return normalized != null && !normalized.isEmpty()
                && pattern.matcher(normalized).find();
    }

    // Names ChannelListController calls these helpers by.
    public static boolean isPastEvent(String tag, long now) { return isExpired(tag, now); }

    public static boolean matches(String normalized, Pattern pattern) { return matchesPattern(normalized, pattern); }

    public static String detectSport(String normalized) { return detectCategory(normalized); }

    public static String sportOf(Programme p, String heuristicSport) { return resolveCategory(p, heuristicSport); }

    /**
     * Category of a programme from its title, then its description; a "vs" title without a
     * category falls back to the channel's heuristic sport.
     */
    public static String resolveCategory(Programme p, String heuristicSport) {
        // Example: "Arsenal v Chelsea" matches no row but matches VS_PATTERN, so on a channel
        // whose heuristic sport is football it resolves to football; a non-vs title with no row
        // match yields an empty string.
        String c = detectCategory(p.title);
        if (c.isEmpty()) {
            c = detectCategory(p.description);
        }
        if (c.isEmpty() && matchesPattern(p.title, VS_PATTERN)) {
            return heuristicSport;
        }
        return c;
    }

    public static String detectCategory(String normalized) {
        // Returns the label of the first matching row, or an empty string for null, empty or
        // unmatched text; callers treat empty as unknown.
        if (normalized == null || normalized.isEmpty()) {
            return "";
        }
        for (Object[] pair : CATEGORY_PATTERNS) {
            Pattern pattern = (Pattern) pair[0];
            if (pattern.matcher(normalized).find()) {
                return (String) pair[1];
            }
        }
        return "";
    }

    public static int parseChannelNumber(String normalized) {
        // Returns 99 for null or when no standalone 1 to 10 exists. For example, "sports 11 and 3"
        // gives 3, because the 1s inside 11 have no word boundary between them.
        if (normalized == null) {
            return 99;
        }
        String cleaned = QUALITY_PATTERN.matcher(normalized).replaceAll(" ");
        Matcher matcher = CHANNEL_NUMBER_PATTERN.matcher(cleaned);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return 99;
    }

}
