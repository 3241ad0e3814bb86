package app.ui2;

/**
 * A channel with the facts the sports ranking orders it by (SortComparator kinds 16 and 17):
 * how its programme matched (1 on air now, 2 starting soon, 3 name only), the match score, its
 * position in the source list, and for kind 17 the provider priority plus quality bonus and the
 * channel number parsed from its name.
 */
public final class RankedChannel {
    public final MovieItem item;
    public final int matchKind;
    public final int index;
    public final int score;
    public int sortKey;
    public int channelNumber;

    public RankedChannel(MovieItem item, int matchKind, int index, int score) {
        this.item = item;
        this.matchKind = matchKind;
        this.index = index;
        this.score = score;
    }
}
