/*
 * Two transfer directions, IN and OUT, each holding a private integer code, 0 and 2.
 */
package com.elrilia.networkbroadcast;

public enum TypeTCP {
    IN(0),
    OUT(2);

    private final int value;

    TypeTCP(int value) {
        this.value = value;
    }
}
