/*
 * Checks Config's mode-dependent setting lookups and its string round trip. Each mode gives its
 * own boolean, int and string values. NONE, a null mode or an unknown key fall back to false, 0 or
 * "".
 */
package com.ralvinia.smartcircle.remoteds.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigTest {

    @Test
    public void settingsDependOnTheMode() {
        assertFalse(Config.getBooleanSetting("autoStartMode", Config.STANDALONE));
        assertTrue(Config.getBooleanSetting("autoStartMode", Config.MANAGED_NOMAN));
        assertEquals(120, Config.getIntSetting("autoStartDelay", Config.STANDALONE));
        assertEquals(30, Config.getIntSetting("autoStartDelay", Config.MANAGED_MAN));
        assertEquals("1234", Config.getStringSetting("pin", Config.MANAGED_MAN));
    }

    @Test
    public void noModeAndUnknownKeysGiveDefaults() {
        assertFalse(Config.getBooleanSetting("syncAuto", Config.NONE));
        // A null mode is accepted and yields the int default of 0.
        assertEquals(0, Config.getIntSetting("unlockType", null));
        assertEquals("", Config.getStringSetting("nothing", Config.STANDALONE));
    }

    @Test
    public void markersRoundTrip() {
        for (Config c : Config.values()) {
            // Every constant must survive toString followed by fromString, and a null string maps
            // to NONE.
            assertEquals(c, Config.fromString(c.toString()));
        }
        assertEquals(Config.NONE, Config.fromString(null));
    }
}
