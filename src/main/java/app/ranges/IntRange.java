/*
 * Closed int range with step 1 whose equality and hash treat every empty range alike.
 */
package app.ranges;

public final class IntRange extends Progression{

    public static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int first, int last) {
        super(first, last);
    }

    public final boolean equals(java.lang.Object object) {
        if (object instanceof IntRange) {
            int first = this.start;
            int last = this.endInclusive;
            // Any two empty ranges are equal, e.g. 5..2 and 1..0.
            if (first > last && ((IntRange)object).start > ((IntRange)object).endInclusive) return true;
            if (first == ((IntRange)object).start && last == ((IntRange)object).endInclusive) return true;
            return false;
        }
        return false;
    }

    public final int hashCode() {
        int first = this.start;
        int last = this.endInclusive;
        // Empty ranges share hash -1, matching equals; otherwise 2..5 hashes to 2 × 31 + 5 = 67.
        if (first > last) {
            return -1;
        }
        return first * 31 + last;
    }

    public final java.lang.String toString() {
        return this.start + ".." + this.endInclusive;
    }
}
