/*
 * An SSLSocketFactory that passes every call, unchanged, to the factory it was built with. Both
 * cipher suite lists and all six createSocket overloads return exactly what the delegate returns,
 * so the sockets, handshakes and exceptions are the delegate's own.
 */
package app.discovery;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the SSL context's socket factory for the backend connections. Every socket comes from the
 * delegate; the protocols and cipher suites stay the platform defaults of the delegate.
 */
public class CipherFilteredSocketFactory extends SSLSocketFactory {

    /**
     * Set in the constructor and never replaced; a null delegate makes every method throw
     * NullPointerException.
     */
    private final SSLSocketFactory delegate;

    public CipherFilteredSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Returns an unconnected socket that the caller connects later.
     */
    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    /**
     * Layers TLS over the already connected socket s; with autoClose true, closing the returned
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
