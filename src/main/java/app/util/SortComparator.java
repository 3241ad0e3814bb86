package app.util;

import app.ui2.MovieItem;
import app.ui2.Programme;
import app.ui2.RankedChannel;

import java.util.Comparator;

/**
 * The app's list orders, one per kind:
 *   11 programmes by start, then stop, as the EPG binary searches require;
 *   12 series rows {id, name, year} by name, ignoring case;
 *   13 movies newest year first, then by name, so the featured banner shows a recent title and
 *      movies without a year come last;
 *   14 category names, ignoring case;
 *   15 season keys numerically, e.g. "2" before "10", with non-numeric keys after them;
 *   16 pinned fixtures by match score, best first;
 *   17 sports channels by match kind (1 on air now, 2 starting soon, 3 name only), then match
 *      score, provider priority and quality (sortKey), then channel number, e.g. "Arena 2" before
 *      "Arena 5".
 * Kinds 16 and 17 fall back to the channel's position in the source list, so equal channels keep
 * the provider's order.
 */
public final class SortComparator implements Comparator<Object> {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 11: {
                Programme a = (Programme) first;
                Programme b = (Programme) second;
                int byStart = Long.compare(a.start, b.start);
                return byStart != 0 ? byStart : Long.compare(a.stop, b.stop);
            }
            case 12:
                return byName(((String[]) first)[1], ((String[]) second)[1]);
            case 13: {
                MovieItem a = (MovieItem) first;
                MovieItem b = (MovieItem) second;
                int byYear = Integer.compare(b.year, a.year);
                return byYear != 0 ? byYear : byName(a.name, b.name);
            }
            case 15: {
                Integer a = seasonNumber((String) first);
                Integer b = seasonNumber((String) second);
                if (a != null && b != null) {
                    int byNumber = Integer.compare(a, b);
                    return byNumber != 0 ? byNumber : ((String) first).compareTo((String) second);
                }
                if (a != null) return -1;
                if (b != null) return 1;
                return byName((String) first, (String) second);
            }
            case 16: {
                RankedChannel a = (RankedChannel) first;
                RankedChannel b = (RankedChannel) second;
                int byScore = Integer.compare(b.score, a.score);
                return byScore != 0 ? byScore : Integer.compare(a.index, b.index);
            }
            case 17: {
                RankedChannel a = (RankedChannel) first;
                RankedChannel b = (RankedChannel) second;
                int result = Integer.compare(a.matchKind, b.matchKind);
                if (result == 0) result = Integer.compare(b.score, a.score);
                if (result == 0) result = Integer.compare(b.sortKey, a.sortKey);
                if (result == 0) result = Integer.compare(a.channelNumber, b.channelNumber);
                return result != 0 ? result : Integer.compare(a.index, b.index);
            }
            default:
                return byName((String) first, (String) second);
        }
    }

    // Case is ignored first, so "comedy" sorts before "Drama"; names equal but for case still get
    // a fixed order.
    private static int byName(String first, String second) {
        String a = first == null ? "" : first;
        String b = second == null ? "" : second;
        int byLetters = a.compareToIgnoreCase(b);
        return byLetters != 0 ? byLetters : a.compareTo(b);
    }

    private static Integer seasonNumber(String key) {
        try {
            return Integer.valueOf(key.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
