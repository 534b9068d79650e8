package callback;

import java.io.IOException;

/**
 * Told about an I/O failure that the reporting code swallowed.
 */
public interface ErrorCallback {
    void onError(IOException e);
}
