/*
 * Sends one request over a fresh TCP connection and keeps the first TLV read back in the tag,
 * length and value fields, which callers read through the getters after send returns. send opens
 * and configures the socket and then calls exchange. exchange clears the fields, writes the
 * request and passes the input stream to TlvCodec.readTlv with this object as listener, so onTlv
 * fills the fields. Errors are only printed or dropped, so a failed call shows up as tag 0, length
 * 0 and a null value.
 */
package tlv;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TlvClient implements TlvCodec.TlvListener {

    private int tag = 0;
    private int length = 0;
    private byte[] value = null;

    public int getLength() {
        return length;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    @Override public void onTlv (InetAddress peerAddress, int tag, int length, byte[] value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    /**
     * Fixed remote port: send takes no port argument.
     */
    private int port = 22333;

    public void exchange (InputStream in, OutputStream out, byte[] request) {

        // Cleared before writing so that a read that fails leaves 0, 0 and null rather than the
        // answer of an earlier call.
        this.tag = 0;
        this.length = 0;
        this.value = null;

        try {
            out.write(request);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Top level 0 and a null peer address: only one TLV is read, and exceptions are
            // dropped because the cleared fields already signal failure.
            TlvCodec.readTlv(null, in, 0, this);
        } catch (Exception e) {
        }
    }

    public void send(InetAddress host, byte[] request) {
        if (host == null) {
            return;
        }

        OutputStream out = null;
        InputStream in = null;
        Socket sock = new Socket();

        try {
            sock.setSoLinger(true, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Read timeout for the exchange, separate from the 5000 ms connect timeout passed
            // below.
            sock.setSoTimeout(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sock.connect(new InetSocketAddress(host, port), 5000);

            try {
                in = sock.getInputStream();
                out = sock.getOutputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }

            exchange(in, out, request);

            try {
                sock.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            // nothing was sent: no answer is left from an earlier exchange
            e.printStackTrace();
            this.tag = 0;
            this.length = 0;
            this.value = null;
            try {
                sock.close();
            } catch (Exception ee) { }
        }
    }
}
