/*
 * A filter stream that passes every byte to the underlying stream and then copies it into a
 * LogHandler. LoggedWriter creates one for each write and closes its handler.
 */
package util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingOutputStream extends FilterOutputStream {
    private final LogHandler log;

    public LoggingOutputStream (OutputStream out, Logger logger, Level level, int bufferSize) {
        super(out);
        log = new LogHandler(logger, level, bufferSize);
    }

    public final LogHandler getLog() { return log; }

    @Override public void close() throws IOException {
        log.close();
        super.close();
    }

    /**
     * The stream is written first, so bytes that fail to write are never logged.
     */
    @Override public void write(int b) throws IOException {
        out.write(b);
        log.write(b);
    }

    /**
     * Overridden so a block reaches out in one call instead of FilterOutputStream's default of one
     * write(int) per byte.
     */
    @Override public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        log.write(b, off, len);
    }
}
