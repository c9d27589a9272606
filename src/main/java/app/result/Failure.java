/*
 * Wraps a throwable as a failed result value, so code can tell failure from success with
 * instanceof; two wrappers are equal when their causes are equal.
 */
package app.result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Failure implements Serializable {
    public final Throwable cause;

    public Failure(Throwable cause){
        this.cause = cause;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Failure
                && Intrinsics.areEqual(cause, ((Failure) obj).cause);
    }

    @Override
    public int hashCode() {
        return cause.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(" + cause + ")";
    }
}
