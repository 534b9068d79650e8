/*
 * Creates an empty, raw-typed HashSet.
 */
package util;

import java.util.HashSet;

public abstract class Sets {

    public static HashSet newHashSet() {
        return new HashSet();
    }
}
