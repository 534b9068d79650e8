/*
 * Reads one object of contentType from a stream, decoding text with the given charset.
 */
package util;

import java.io.InputStream;
import java.nio.charset.Charset;

public interface ValueReader {
    Object readValue(InputStream in, Charset charset, Class contentType);
}
