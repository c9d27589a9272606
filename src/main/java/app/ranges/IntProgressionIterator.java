/*
 * Iterates an int progression from first to last by step, including last and stopping there; the
 * range is empty when first already lies past last in the step's direction.
 */
package app.ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
    public final int iterStep;
    public final int last;
    public boolean hasNext;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.iterStep = step;
        this.last = last;
        boolean inRange = step > 0 ? first <= last : first >= last;
        this.hasNext = inRange;
        // For an empty range, next starts at last with hasNext false, so nextInt throws at once;
        // e.g. (1, 0, 1).
        this.next = this.hasNext ? first : last;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public final Object next() {
        return this.nextInt();
    }

    public final int nextInt() {
        int value = this.next;
        // Reaching last ends iteration; e.g. (1, 3, 1) yields 1, 2, 3.
        if (value == this.last) {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
        } else {
            this.next += this.iterStep;
        }
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
