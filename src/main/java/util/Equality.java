/*
 * Compares two objects by delegating to base.ObjectEquality.equal.
 */
package util;

import base.ObjectEquality;

public abstract class Equality {

    public static boolean areEqual(Object x, Object y) {
        return ObjectEquality.equal(x, y);
    }
}
