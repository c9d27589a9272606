package app.reflect;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

/**
 * Reflective lookup of [Throwable.addSuppressed].
 *
 * The field is `null` when the runtime does not expose a matching method.
 */
public abstract class SuppressedAccess {

    /**
     * [Throwable.addSuppressed] taking a single [Throwable], or `null` if it is missing.
     */
    public static final Method addSuppressedMethod;

    static {
        // getMethods lists public methods only, inherited ones included.
        Method[] methods = Throwable.class.getMethods();
        Method addLookup = null;
        for (Method m : methods) {
            if (Intrinsics.areEqual(m.getName(), "addSuppressed")) {
                Class<?>[] params = m.getParameterTypes();
                Intrinsics.checkNotNullExpressionValue(params, "getParameterTypes(...)");
                // Only an overload with exactly one parameter matches; any other parameter count
                // gives null and is skipped.
                Class<?> single = (params.length == 1) ? params[0] : null;
                if (Intrinsics.areEqual(single, Throwable.class)) {
                    addLookup = m;
                    break;
                }
            }
        }
        // Stays null when nothing matches, so callers must check it before invoking.
        addSuppressedMethod = addLookup;
        // getSuppressed is searched for as well, but the result is not kept.
        for (Method m : methods) {
            if (Intrinsics.areEqual(m.getName(), "getSuppressed")) {
                break;
            }
        }
    }

}
