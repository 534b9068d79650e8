package app.streams;

import app.checks.Checks;

import app.math.Numbers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public abstract class ByteStreamUtil {
    // Largest total number of bytes that is read into one array
    private static final int OVERFLOW = Integer.MAX_VALUE - 8;

    /** Returns a byte array containing the bytes from the buffers in {@code bufs}, which hold
     * {@code totalLen} bytes in total. */
    private static byte[] combineBuffers(Queue<byte[]> bufs, int totalLen) {
        if (bufs.isEmpty()) {
            return new byte[0];
        }
        byte[] result = bufs.remove();
        // A single buffer that is exactly full is returned as is, with no copy.
        if (result.length == totalLen) {
            return result;
        }
        int remaining = totalLen - result.length;
        result = Arrays.copyOf(result, totalLen);
        while (remaining > 0) {
            byte[] buf = bufs.remove();
            int bytesToCopy = Math.min(remaining, buf.length);
            int resultOffset = totalLen - remaining;
            System.arraycopy(buf, 0, result, resultOffset, bytesToCopy);
            remaining -= bytesToCopy;
        }
        return result;
    }

    /**
     * Reads all bytes from an input stream into a byte array. Does not close the stream.
     *
     * @param in the input stream to read from
     * @return a byte array containing all the bytes from the stream
     * @throws IOException if an I/O error occurs
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        Checks.notNull(in);
        Queue<byte[]> bufs = new ArrayDeque<>(20);
        return readIntoBuffers(in, bufs, 0);
    }

    /**
     * Reads all remaining bytes from the stream into buffers added to {@code bufs}, starting with
     * {@code totalLen} bytes already read.
     */
    private static byte[] readIntoBuffers(InputStream in, Queue<byte[]> bufs, int totalLen)
            throws IOException {
        // Starts at twice the highest power of two in what was already read, kept between 128 and
        // 8192. With totalLen 0 this gives 128.
        int newBufSize = Math.min(8192, Math.max(128, Integer.highestOneBit(totalLen) * 2));
        while (totalLen < OVERFLOW) {
            // Caps each buffer so the running total can never pass OVERFLOW.
            int bufSize = Math.min(newBufSize, OVERFLOW - totalLen);
            byte[] buf = new byte[bufSize];
            bufs.add(buf);
            int off = 0;
            int read = 0;
            // Fills the whole buffer before the next one is allocated. read keeps the last count,
            // so it is -1 only at end of stream.
            while (off != buf.length && (read = in.read(buf, off, buf.length - off)) != -1) {
                off += read;
                totalLen += read;
            }
            // If the stream ends just after a buffer filled, an empty trailing buffer is queued,
            // and combineBuffers stops before reaching it.
            if (read == -1) {
                return combineBuffers(bufs, totalLen);
            }
            // Buffer sizes run 128, 512, 2048, 8192, and then double each round.
            newBufSize = Numbers.multiplySaturated(newBufSize, newBufSize < 4096 ? 4 : 2);
        }
        // The maximum size was reached; any further byte cannot fit
        if (in.read() != -1) {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        return combineBuffers(bufs, OVERFLOW);
    }

    /**
     * Discards everything written, but still rejects a null array or an out-of-range slice as the
     * OutputStream contract requires.
     */
    private static final OutputStream NULL_OUTPUT_STREAM =
            new OutputStream() {
                /** Discards the specified byte. */
                @Override
                public void write(int b) {}

                /** Discards the specified byte array. */
                @Override
                public void write(byte[] b) {
                    Checks.notNull(b);
                }

                /** Discards the specified byte array. */
                @Override
                public void write(byte[] b, int off, int len) {
                    Checks.notNull(b);
                    Checks.positionIndexes(off, off + len, b.length);
                }

                @Override
                public String toString() {
                    return "ByteStreams.nullOutputStream()";
                }
            }
            ;
}
