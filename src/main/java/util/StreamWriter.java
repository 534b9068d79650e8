/*
 * A source that writes its whole content to a given stream; LoggedWriter wraps one.
 */
package util;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter {
    void writeTo(OutputStream out) throws IOException;
}
