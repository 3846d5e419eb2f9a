/*
 * Throws a NullPointerException naming the parameter when a required argument is null.
 */
package util;

public final class Checks {
    private Checks() {
    }

    public static void checkParameterNotNull(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
}
