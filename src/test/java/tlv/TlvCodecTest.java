/*
 * Round-trips TLV records through TlvCodec's encoder and its two readers: readTlv from a stream
 * and parseTlvs over an array. It covers every length form, records nested one level, and the
 * refusal of cut-short or over-long length headers with TLVException.
 */
package tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralvinia.smartcircle.lib.net.tlv.TLVException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TlvCodecTest {

    /** Each length form is written as the reader takes it: one byte up to 128, then 0x81..0x84. */
    @Test
    public void lengthsRoundTrip() throws Exception {
        // Each pair straddles a length-form boundary; header size is the 2-byte tag plus the
        // length field, e.g. 128 takes 2+1=3, 129 takes 2+2=4 (0x81 plus one byte) and 0x1000000
        // takes 2+5=7 (0x84 plus four bytes).
        int[] lengths = {0, 128, 129, 255, 256, 0xFFFF, 0x10000, 0xFFFFFF, 0x1000000};
        int[] headers = {3, 3, 4, 4, 5, 5, 6, 6, 7};
        for (int i = 0; i < lengths.length; i++) {
            byte[] value = new byte[lengths[i]];
            // A nonzero last byte keeps a value read from the wrong place from matching an
            // all-zero array.
            if (value.length > 0) value[value.length - 1] = 7;
            byte[] record = TlvCodec.encode(0x2001, value, null);
            assertEquals(headers[i] + lengths[i], record.length);
            TlvClient read = new TlvClient();
            TlvCodec.readTlv(null, new ByteArrayInputStream(record), 0, read);
            assertEquals(0x2001, read.getTag());
            assertArrayEquals(value, read.getValue());
            TlvClient parsed = new TlvClient();
            TlvCodec.parseTlvs(null, record, record.length, 0, parsed);
            assertEquals(lengths[i], parsed.getLength());
        }
    }

    /** A record inside a record: level 0 gives the outer one only, level 1 each inner record. */
    @Test
    public void nestedRecords() throws Exception {
        byte[] a = TlvCodec.encode(8194, new byte[]{8}, null);
        byte[] b = TlvCodec.encode(8205, "0D15B1A70001".getBytes("UTF-8"), null);
        byte[] inner = new byte[a.length + b.length];
        System.arraycopy(a, 0, inner, 0, a.length);
        System.arraycopy(b, 0, inner, a.length, b.length);
        byte[] outer = TlvCodec.encode(4097, inner, null);
        final List<Integer> tags = new ArrayList<>();
        // At level 0 the callback sees only the outer record, whose value is the two inner
        // records' bytes.
        TlvCodec.parseTlvs(null, outer, outer.length, 0, (peer, tag, length, value) -> {
            tags.add(tag);
            assertArrayEquals(inner, value);
        });
        // Level 1 on the inner bytes reports each inner record, giving the order 4097, 8194, 8205.
        TlvCodec.parseTlvs(null, inner, inner.length, 1, (peer, tag, length, value) -> tags.add(tag));
        assertEquals(Arrays.asList(4097, 8194, 8205), tags);
        // Tag 8216 is 0x2018, written high byte first.
        assertArrayEquals(new byte[]{0x20, 0x18, 1, 1}, TlvCodec.makeHeader(8216));
    }

    /** A record cut short, or a length form beyond four bytes, is refused. */
    @Test
    public void truncatedRecordsAreRefused() throws Exception {
        byte[] record = TlvCodec.encode(8257, "Shop".getBytes("UTF-8"), null);
        // Three bad inputs: the value one byte short, only the two tag bytes, and length form
        // 0x85, which asks for five length bytes.
        byte[][] bad = {Arrays.copyOf(record, record.length - 1), Arrays.copyOf(record, 2), {0x20, 0x41, (byte) 0x85, 0, 0, 0, 0, 1, 0}};
        for (byte[] data : bad) {
            // Both readers must refuse each input, so each call gets its own try block.
            try {
                TlvCodec.readTlv(null, new ByteArrayInputStream(data), 0, new TlvClient());
                fail("read " + Arrays.toString(data));
            } catch (TLVException expected) {
            }
            try {
                TlvCodec.parseTlvs(null, data, data.length, 0, new TlvClient());
                fail("parsed " + Arrays.toString(data));
            } catch (TLVException expected) {
            }
        }
    }
}
