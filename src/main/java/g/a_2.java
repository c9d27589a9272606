package g;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;

import app.reflect.SuppressedAccess;

/**
 * Shared null checks and stream helpers.
 */
public abstract class a_2 {

    /**
     * Equality that allows nulls: two nulls are equal.
     */
    public static boolean a(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    /**
     * Throws when a called expression gave null.
     */
    public static void b(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /**
     * Throws when a parameter declared non-null is null.
     */
    public static void c(Object value, String parameter) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + parameter);
        }
    }

    /**
     * Closes the closeable; with a non-null cause, a failure to close is added to the cause as
     * suppressed instead of being thrown.
     */
    public static void d(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            Method addSuppressed = SuppressedAccess.addSuppressedMethod;
            if (addSuppressed != null) {
                try {
                    addSuppressed.invoke(cause, closeFailure);
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
    }

    /**
     * Reads the whole remaining text.
     */
    public static String e(Reader reader) throws IOException {
        return kotlin.io.TextStreamsKt.readText(reader);
    }
}
