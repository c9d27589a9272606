package app.result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represents a pair of two values.
 *
 * @property first the first value
 * @property second the second value
 */
public final class Pair implements Serializable {
    public final String first;
    public final Object second;

    public Pair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair other = (Pair) obj;
        // Equal only when both first values match and the second values match; nulls are equal.
        return Intrinsics.areEqual(this.first, other.first) && Intrinsics.areEqual(this.second, other.second);
    }

    @Override
    public int hashCode() {
        // The hash is 31 times the first value's hash plus the second value's hash, a null value
        // counting 0; e.g. hashes 2 and 5 give 67.
        int result = (this.first != null ? this.first.hashCode() : 0) * 31;
        Object s = this.second;
        return result + (s != null ? s.hashCode() : 0);
    }
}
