package app.sorting;

import java.util.Comparator;

/**
 * Orders movie category names alphabetically without regard to case (kind 14, the only kind), so
 * "comedy" comes before "Drama" although plain String order puts capitals first. Names equal but
 * for case keep a fixed order.
 */
public final class ItemComparator implements Comparator<String> {
    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(String first, String second) {
        int byLetters = first.compareToIgnoreCase(second);
        return byLetters != 0 ? byLetters : first.compareTo(second);
    }
}
