/*
 * Static typed getters and setters over one SharedPreferences file named after the package plus
 * "_preferences", the name Android's default preferences use, so values written here are the ones
 * a settings screen reads. Each call looks the file up again from the given Context, and every
 * write, clear included, is committed with apply.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in its default SharedPreferences file.
 */
public final class Prefs {

    private Prefs() {
    }

    private static SharedPreferences prefs(Context context) {
        // The platform caches SharedPreferences per file name, so looking it up on every call
        // returns the same instance instead of rereading the file.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static long getLong(String key, Context context, long defValue) {
        // The default is returned only when the key is absent; a value stored under the key with
        // another type makes the get throw ClassCastException.
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(String key, long value, Context context) {
        // apply updates the in-memory values at once, so a following get sees the new value, while
        // the disk write happens in the background.
        prefs(context).edit().putLong(key, value).apply();
    }

    public static int getInt(String key, Context context, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, Context context, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, Context context, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Remove every stored setting
     */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
