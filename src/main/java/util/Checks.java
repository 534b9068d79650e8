/*
 * Thin static front for the argument, null and state checks in base.Conditions. Each method
 * forwards its arguments unchanged and returns whatever Conditions returns.
 */
package util;

import base.Conditions;

public abstract class Checks {

    public static void checkArgument(boolean b) {
        Conditions.checkArgument(b);
    }

    public static void checkArgument(boolean b, Object o) {
        Conditions.checkArgument(b, o);
    }

    public static void checkArgument(boolean b, String s, Object... z) {
        Conditions.checkArgument(b, s, z);
    }

    /**
     * Returns Object, so callers must cast the result back to their own type.
     */
    public static Object checkNotNull(Object o) {
        return Conditions.checkNotNull(o);
    }

    public static Object checkNotNull(Object o, Object o1) {
        return Conditions.checkNotNull(o, o1);
    }

    public static Object checkNotNull(Object o, String s, Object... z) {
        return Conditions.checkNotNull(o, s, z);
    }

    public static void checkState(boolean b) {
        Conditions.checkState(b);
    }
}
