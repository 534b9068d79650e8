package util;

import java.util.Locale;

/**
 * Formatting helpers for ids and TLV data, and a plain sleep.
 */
public final class DeviceInfoUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private DeviceInfoUtils() {
    }

    /**
     * A 12-digit scid shown as a MAC address ("0A:1B:2C:3D:4E:01"); other ids as they are
     */
    public static String formatDeviceId(String id) {
        if (id == null || id.isEmpty()) return "";
        if (id.length() != 12) return id;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) sb.append(':');
            sb.append(id, i, i + 2);
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * Lower-case hex digits of the bytes
     */
    public static String toHex(byte[] data) {
        if (data == null) return "";
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Sleeps the calling thread; an interrupt ends the sleep early.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // an interrupt only ends the wait early
        }
    }

    /**
     * One TLV record for the debug log
     */
    public static String describeTlv(int tag, int length, byte[] value) {
        return String.format(Locale.US, "tag=0x%04X, len=%d, value=%s", tag, length, toHex(value));
    }
}
