package logging;

import timber.log.Timber;

/**
 * The app's log calls, over Timber (TheApp plants the tree).
 */
public final class AppLog {

    /**
     * Kotlin callers write AppLog.log.tag(..)
     */
    public static final Forest log = new Forest();

    private AppLog() {
    }

    public static void log(String message) {
        Timber.d(message);
    }

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void info(String format, Object... args) {
        Timber.i(format, args);
    }

    public static void warn(Throwable t) {
        Timber.w(t);
    }

    public static void error(Throwable t) {
        Timber.e(t);
    }

    public static void logError(Throwable t) {
        Timber.e(t);
    }

    public static void logException(Throwable t) {
        Timber.e(t);
    }

    public static void d(Throwable t) {
        Timber.d(t);
    }

    public static Tagged tag(String tag) {
        return new Tagged(tag);
    }

    public static final class Forest {
        private Forest() {
        }

        public Tagged tag(String tag) {
            return new Tagged(tag);
        }
    }

    /**
     * Log calls under one tag
     */
    public static final class Tagged {
        private final String tag;

        private Tagged(String tag) {
            this.tag = tag;
        }

        public void log(String format, Object... args) {
            Timber.tag(tag).d(format, args);
        }

        public void debug(String format, Object... args) {
            Timber.tag(tag).d(format, args);
        }

        public void info(String format, Object... args) {
            Timber.tag(tag).i(format, args);
        }

        public void warn(String message) {
            Timber.tag(tag).w(message);
        }

        public void error(Throwable t) {
            Timber.tag(tag).e(t);
        }

        public void logError(Throwable t) {
            Timber.tag(tag).e(t);
        }

        public void errorWithMessage(Throwable t, String message) {
            Timber.tag(tag).e(t, message);
        }
    }
}
