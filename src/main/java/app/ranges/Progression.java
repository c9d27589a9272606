/*
 * Base for stepped int ranges, fixed here to step 1, whose iterator walks from start to
 * endInclusive.
 */
package app.ranges;

import java.util.Iterator;

public abstract class Progression implements Iterable {
    public final int step;
    public final int start;
    public final int endInclusive;

    public Progression(int first, int last) {
        this.start = first;
        if (first < last) {
            // Aligns the last element to the step of 1.
            int lastMod = last % 1;
            int lastRem = lastMod < 0 ? lastMod + 1 : lastMod;
            int firstMod = first % 1;
            int diffMod = (lastRem - (firstMod < 0 ? firstMod + 1 : firstMod)) % 1;
            // With step 1 every remainder is 0, so last is kept; e.g. (3, 7) stays 3..7.
            last -= diffMod < 0 ? diffMod + 1 : diffMod;
        }
        this.endInclusive = last;
        this.step = 1;
    }

    @Override
    public final Iterator iterator() {
        int endInclusive = this.endInclusive;
        int step = this.step;
        int first = start;
        return new IntProgressionIterator(first, endInclusive, step);
    }
}
