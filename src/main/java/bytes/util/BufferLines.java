/*
 * Holds a lowercase hex digit table, encoded once as UTF-8 bytes, and reads one line given the
 * offset of a newline the caller has already found.
 */
package bytes.util;

import checks.NullChecks;

import fileio.DataBuffer;
import fileio.Utf8Encoder;

import java.io.EOFException;

public abstract class BufferLines {
    public static final byte[] getHexDigits() {
        return HEX_DIGITS;
    }

    // Reads the line and drops its terminator, "\r\n" or "\n".
    public static final String readUtf8Line(
        final DataBuffer source, final long newline) throws EOFException {
        NullChecks.checkParameter(source, "<this>");
        String line;
        // Offset 0 has no byte before it to test; otherwise a 13 before the newline marks CRLF, so
        // one byte less is read and two bytes are skipped.
        if (newline > 0L) {
            if (source.getByte(newline - 1L) == (byte)13) {
                line = source.readUtf8(newline - 1L);
                source.skip(2L);
                return line;
            }
        }

        line = source.readUtf8(newline);
        source.skip(1L);
        return line;
    }

    private static final byte[] HEX_DIGITS;

    static {
        HEX_DIGITS = Utf8Encoder.encode("0123456789abcdef");
    }
}
