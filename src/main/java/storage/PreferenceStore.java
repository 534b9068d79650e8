package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device's identifiers (scid, location, planogram) in a SharedPreferences file of
 * their own; init must be called first.
 */
public final class PreferenceStore {

    private static final String FILE_NAME = "device_info";

    private static SharedPreferences prefs;

    private PreferenceStore() {
    }

    public static synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveScid(String scid) {
        put("scid", scid);
    }

    public static synchronized void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
