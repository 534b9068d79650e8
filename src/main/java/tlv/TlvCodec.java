/*
 * Encodes and decodes TLV records made of a two-byte big-endian tag, a length and the value bytes.
 * A length byte up to 0x80 is the length itself; 0x81 to 0x84 say that one to four big-endian
 * length bytes follow. readTlv and readAndRespond decode one record from a stream and pass it to a
 * listener or responder, while parseTlvs walks a byte array. encode and writeLength produce the
 * same length format on output.
 */
package tlv;

import callback.ErrorCallback;
import com.ralvinia.smartcircle.lib.net.tlv.TLVException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Arrays;

public abstract class TlvCodec {

    /**
     * Receives one decoded record; value holds exactly length bytes from readTlv, but is null for
     * length 0 from parseTlvs.
     */
    public interface TlvListener {
        void onTlv (InetAddress peerAddress, int tag, int length, byte[] value);
    }

    /**
     * Returns the bytes readAndRespond writes back for one decoded record.
     */
    public interface TlvResponder {
        byte[] respond (InetAddress peerAddress, int tag, int length, byte[] value);
    }

    /**
     * Writes tag, length and value into a byte array; writeShort keeps only the low 16 bits of
     * tag. A null value throws NullPointerException at value.length. An IOException goes to
     * errorListener if one is given, and whatever was written so far is returned.
     */
    public static byte[] encode (int tag, byte[] value, ErrorCallback errorListener) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(16 + value.length);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeShort(tag);
            writeLength(dos, value.length);
            dos.write(value);
            dos.flush();
        } catch (IOException e) {
            if (errorListener != null) errorListener.onError(e);
        }
        return baos.toByteArray();
    }

    public static byte[] makeHeader (int tag) {
        // Two tag bytes followed by a length byte of 1 and a single value byte of 1, the same
        // layout encode would give for a one-byte value of 1.
        return new byte[]{(byte) (tag >> 8), (byte) (tag), 1, 1};
    }

    /**
     * Reads exactly one record from the stream and calls the listener once. End of stream anywhere
     * in the header or value throws TLVException, and read errors from the stream pass through as
     * IOException. level only appears in the error messages.
     */
    public static void readTlv (InetAddress peerAddress, InputStream in, int level, TlvListener listener) throws TLVException, IOException {

        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();

        if (b0 == -1 || b1 == -1 || b2 == -1) {
            throw new TLVException("Packet too short (level " + level + ").");
        }

        // Big-endian tag: bytes 0x12 0x34 give 0x1234.
        int tag = ((b0 & 0xFF) << 8) + (b1 & 0xFF);

        int length = b2 & 0xFF;

        // Values up to 0x80 are lengths as they stand, so 0x80 means 128 bytes. Example: 0x82 0x01
        // 0x00 reads two more bytes and gives 256. Any byte from 0x85 to 0xFF is rejected.
        if (length > 0x80) {
            if (length == 0x81) {
                int lengthByte0 = in.read();
                if (lengthByte0 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                } else {
                    length = lengthByte0 & 0xFF;
                }
            } else if (length == 0x82) {
                int lengthByte0 = in.read();
                int lengthByte1 = in.read();
                if (lengthByte0 == -1 || lengthByte1 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                } else {
                    length = ((lengthByte0 & 0xFF) << 8) + (lengthByte1 & 0xFF);
                }
            } else if (length == 0x83) {
                int lengthByte0 = in.read();
                int lengthByte1 = in.read();
                int lengthByte2 = in.read();
                if (lengthByte0 == -1 || lengthByte1 == -1 || lengthByte2 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                } else {
                    length = ((lengthByte0 & 0xFF) << 16) + ((lengthByte1 & 0xFF) << 8) + (lengthByte2 & 0xFF);
                }
            } else if (length == 0x84) {
                int lengthByte0 = in.read();
                int lengthByte1 = in.read();
                int lengthByte2 = in.read();
                int lengthByte3 = in.read();
                if (lengthByte0 == -1 || lengthByte1 == -1 || lengthByte2 == -1 || lengthByte3 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                } else {
                    // With a first length byte of 0x80 or more the shift makes the int negative,
                    // which readValue rejects.
                    length = ((lengthByte0 & 0xFF) << 24) + ((lengthByte1 & 0xFF) << 16) + ((lengthByte2 & 0xFF) << 8) + (lengthByte3 & 0xFF);
                }
            } else {
                throw new TLVException("Unsupported tag size (length > DWORD, level " + level + ").");
            }
        }

        // Blocks until length bytes have arrived or the stream ends.
        byte[] value = readValue(in, length, level);

        listener.onTlv(peerAddress, tag, length, value);
    }

    /**
     * Decodes one record exactly as readTlv does, then writes the responder's bytes to out. It
     * does not flush, so the caller must flush or close out.
     */
    public static void readAndRespond (InetAddress peerAddress, InputStream in, OutputStream out, int level, TlvResponder responder) throws TLVException, IOException {

        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();

        if (b0 == -1 || b1 == -1 || b2 == -1) {
            throw new TLVException("Packet too short (level " + level + ").");
        }

        int tag = ((b0 & 0xFF) << 8) + (b1 & 0xFF);

        int length = b2 & 0xFF;

        if (length > 0x80) {
            if (length == 0x81) {
                int lengthByte0 = in.read();
                if (lengthByte0 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                } else {
                    length = lengthByte0 & 0xFF;
                }
            } else if (length == 0x82) {
                int lengthByte0 = in.read();
                int lengthByte1 = in.read();
                if (lengthByte0 == -1 || lengthByte1 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                } else {
                    length = ((lengthByte0 & 0xFF) << 8) + (lengthByte1 & 0xFF);
                }
            } else if (length == 0x83) {
                int lengthByte0 = in.read();
                int lengthByte1 = in.read();
                int lengthByte2 = in.read();
                if (lengthByte0 == -1 || lengthByte1 == -1 || lengthByte2 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                } else {
                    length = ((lengthByte0 & 0xFF) << 16) + ((lengthByte1 & 0xFF) << 8) + (lengthByte2 & 0xFF);
                }
            } else if (length == 0x84) {
                int lengthByte0 = in.read();
                int lengthByte1 = in.read();
                int lengthByte2 = in.read();
                int lengthByte3 = in.read();
                if (lengthByte0 == -1 || lengthByte1 == -1 || lengthByte2 == -1 || lengthByte3 == -1) {
                    throw new TLVException("Packet too short (level " + level + ").");
                } else {
                    length = ((lengthByte0 & 0xFF) << 24) + ((lengthByte1 & 0xFF) << 16) + ((lengthByte2 & 0xFF) << 8) + (lengthByte3 & 0xFF);
                }
            } else {
                throw new TLVException("Unsupported tag size (length > DWORD, level " + level + ").");
            }
        }

        byte[] value = readValue(in, length, level);

        byte[] respond = responder.respond(peerAddress, tag, length, value);

        out.write(respond);
    }

    /**
     * Decodes records from the first dataLength bytes of data, tracking offset and the bytes left.
     * At level 0 only the first record is passed on; at other levels records are read until the
     * bytes are used up. Every record must fit entirely in what is left, or TLVException is
     * thrown.
     */
    public static void parseTlvs (InetAddress peerAddress, byte[] data, int dataLength, int level, TlvListener listener) throws TLVException {
        byte[] src = data;
        int offset = 0;
        for (; dataLength > 0;) {

            if (dataLength < 3) {
                throw new TLVException("Packet too short (level " + level + ").");
            }

            // Safe to index two bytes ahead because at least three remain here.
            int tag = ((src[offset] & 0xFF) << 8) + (src[offset+1] & 0xFF);
            dataLength -= 2;
            offset += 2;

            int length;
            int c1 = src[offset] & 0xFF;
            // In the long forms, dataLength still counts the length byte itself, so 0x82 needs
            // dataLength > 2: the marker plus two length bytes. A long-form length cut short by
            // the end of the data falls through to the last branch.
            if (c1 <= 0x80) {
                length = c1;
                dataLength--;
                offset++;
            } else if (c1 == 0x81 && dataLength > 1) {
                length = src[offset+1] & 0xFF;
                dataLength -= 2;
                offset += 2;
            } else if (c1 == 0x82 && dataLength > 2) {
                length = ((src[offset+1] & 0xFF) << 8) + (src[offset+2] & 0xFF);
                dataLength -= 3;
                offset += 3;
            } else if (c1 == 0x83 && dataLength > 3) {
                length = ((src[offset+1] & 0xFF) << 16) + ((src[offset+2] & 0xFF) << 8) + (src[offset+3] & 0xFF);
                dataLength -= 4;
                offset += 4;
            } else if (c1 == 0x84 && dataLength > 4) {
                length = (src[offset+1] << 24) + ((src[offset+2] & 0xFF) << 16) + ((src[offset+3] & 0xFF) << 8) + (src[offset+4] & 0xFF);
                dataLength -= 5;
                offset += 5;
            } else {
                throw new TLVException("Unsupported tag size (length " + dataLength + ", size " + c1 + ", level " + level + ").");
            }

            // A zero-length record reaches the listener with a null value, not an empty array.
            byte[] value = null;
            if (length > 0) {
                if (length <= dataLength) {
                    value = Arrays.copyOfRange(src, offset, offset+length);
                    offset += length;
                    dataLength -= length;
                } else {
                    throw new TLVException("Tag " + String.format("0x%1$4X", tag) + " is too large (level " + level + ").");
                }

            }

            listener.onTlv(peerAddress, tag, length, value);

            // At the top level (level 0) only the first tag is read.
            if (level == 0) {
                break;
            }
        }
    }

    /**
     * Reads exactly length bytes, throwing TLVException on a negative length or an early end of
     * stream. Length 0 skips the loop and returns an empty array.
     */
    private static byte[] readValue (InputStream in, int length, int level) throws TLVException, IOException {
        if (length < 0) {
            throw new TLVException("Unsupported tag size (length > DWORD, level " + level + ").");
        }
        // Reads in pieces of at most 8192 bytes, so memory grows only as bytes actually arrive,
        // however large the declared length is.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop continues until remaining
            // reaches 0.
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n == -1) {
                throw new TLVException("Packet too short (level " + level + ").");
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Writes count in the shortest form that readTlv accepts, and writeByte keeps only the low 8
     * bits of each shifted value. Example: 300 gives 0x82 0x01 0x2C, while 128 gives the single
     * byte 0x80.
     */
    public static void writeLength(DataOutputStream stream, int count) throws IOException {
        if (count <= 0x80) {
            stream.writeByte(count);
        } else if (count <= 0xFF) {
            stream.writeByte(0x81);
            stream.writeByte(count);
        } else if (count <= 0xFFFF) {
            stream.writeByte(0x82);
            stream.writeByte(count >> 8);
            stream.writeByte(count);
        } else if (count <= 0xFFFFFF) {
            stream.writeByte(0x83);
            stream.writeByte(count >> 16);
            stream.writeByte(count >> 8);
            stream.writeByte(count);
        } else if (count <= 0xFFFFFFFFL) {
            stream.writeByte(0x84);
            stream.writeByte(count >> 24);
            stream.writeByte(count >> 16);
            stream.writeByte(count >> 8);
            stream.writeByte(count);
        } else {
            // Not supported
            stream.writeByte(0xFF);
        }
    }
}
