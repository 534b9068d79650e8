package observers;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import timber.log.Timber;

/**
 * Registered by the state machine on Settings.System; logs each system setting that changes.
 */
public class SettingsObserver extends ContentObserver {

    public SettingsObserver(Context context, Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Timber.tag("settings").d("System setting changed: %s", uri);
    }
}
