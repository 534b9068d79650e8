/*
 * A StreamWriter decorator that mirrors everything the wrapped writer writes into a log. It sends
 * the bytes through a LoggingOutputStream and flushes the target stream only after the inner
 * writer succeeds.
 */
package util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggedWriter implements StreamWriter {
    private final StreamWriter writer;
    private final Logger logger;
    private final Level level;
    private final int bufferSize;

    public LoggedWriter (StreamWriter writer, Logger logger, Level level, int bufferSize) {
        this.writer = writer;
        this.logger = logger;
        this.level = level;
        this.bufferSize = bufferSize;
    }

    @Override public void writeTo (OutputStream out) throws IOException {
        LoggingOutputStream log = new LoggingOutputStream(out, logger, level, bufferSize);
        try {
            writer.writeTo(log);
        } finally {
            // Closes only the log handler, not the wrapping stream, so out stays open for the
            // caller. It runs even when writeTo throws.
            log.getLog().close();
        }
        out.flush();
    }
}
