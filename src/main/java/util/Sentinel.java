/*
 * Holds one shared marker object: an anonymous implementation with no members, implicitly public
 * static final, so every reference is the same instance.
 */
package util;

public interface Sentinel {
    static Sentinel sentinel = new Sentinel() { };
}
