package checks;

/**
 * The null checks of g.a_2 under their long names.
 */
public abstract class NullChecks {

    public static boolean areEqual(Object first, Object second) {
        return g.a_2.a(first, second);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        g.a_2.b(value, expression);
    }

    public static void checkNotNullParameter(Object value, String parameter) {
        g.a_2.c(value, parameter);
    }

    public static void throwUninitializedProperty(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
