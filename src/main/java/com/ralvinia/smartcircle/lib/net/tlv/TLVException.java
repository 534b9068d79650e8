package com.ralvinia.smartcircle.lib.net.tlv;

import java.io.IOException;

/**
 * A TLV record that cannot be read: too short, or a length form that is not supported.
 */
public class TLVException extends IOException {

    public TLVException(String message) {
        super(message);
    }
}
