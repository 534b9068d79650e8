/*
 * Six TCP command kinds, each holding a private camel-case string such as "requestFile".
 */
package com.elrilia.networkbroadcast;

public enum CommandTCP {
    INFO("info"),
    SYNC("sync"),
    REBOOT("reboot"),
    REQUEST_FILE("requestFile"),
    ADVICE_FILE("adviceFile"),
    INTERNAL_BROADCAST("internalBroadcast");

    private final String value;

    CommandTCP(String value) {
        this.value = value;
    }
}
