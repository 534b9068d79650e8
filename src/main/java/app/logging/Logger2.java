package app.logging;

import timber.log.Timber;

/**
 * Logs the exceptions that the backend calls and the sensor/boot code swallow.
 */
public final class Logger2 {

    private static final Logger2 instance = new Logger2();

    private Logger2() {
    }

    public static Logger2 getInstance() {
        return instance;
    }

    public void log(Throwable t) {
        Timber.e(t);
    }
}
