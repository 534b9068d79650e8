/*
 * Sends HTTP POST requests with a fixed-length body and turns the response body into text.
 * postStream and postBytes run on the calling thread; postBytesAsync runs on a new thread and
 * hands the raw response stream to a ResponseHandler. The three posting methods share the same
 * setup: keep-alive off, an HTTPS socket factory wrapped in CipherFilteredSocketFactory, 30-second
 * timeouts, redirects followed and no caching. Each failure is logged through Timber and becomes a
 * null result, or in the async case no handler call, and each connection is disconnected in a
 * finally block.
 */
package app.campaign;

import timber.log.Timber;

import app.discovery.CipherFilteredSocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public abstract class HttpClient {

    /**
     * Reads with the platform default charset and joins the lines without separators, so a body
     * "a\nb" comes back as "ab". The stream is not closed here.
     */
    public static String readString(InputStream in) throws IOException {
        StringBuffer s = new StringBuffer(256);
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = r.readLine()) != null) {
            s.append(line);
        }
        return s.toString();
    }

    /**
     * Streams inputStream to url and returns the response text, or null on any exception. length
     * must equal the number of bytes the stream yields, because fixed-length streaming mode is set
     * to it.
     */
    public static String postStream(String url, InputStream inputStream, long length) {

        HttpURLConnection connection = null;
        try {
            // This sets a process-wide system property, so it also affects other HTTP connections
            // made in the same process.
            System.setProperty("http.keepAlive", "false");

            URL urlUrl = new URL(url);
            connection = (HttpURLConnection) urlUrl.openConnection();
            if (urlUrl.getProtocol().equals("https")) {
                SSLContext sc = SSLContext.getInstance("SSL");
                // null trust managers: the platform's default certificate checks apply
                sc.init(null, null, new SecureRandom());
                // Only https URLs get the wrapped socket factory; plain http connections are used
                // as opened.
                CipherFilteredSocketFactory socketFactory = new CipherFilteredSocketFactory(sc.getSocketFactory());
                HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
                httpsConn.setSSLSocketFactory(socketFactory);
            }
            // Both values are in milliseconds: 30 seconds to connect and 30 seconds for each read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-length", "" + length);

            connection.setUseCaches(false);

            // Fixed-length mode sends the body without buffering it whole. Writing more or fewer
            // than length bytes makes the request fail, which lands in the catch and returns null.
            connection.setFixedLengthStreamingMode(length);
            byte[] buffer = new byte[1024 * 10];
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            int read = -1;
            // Copies at most 10 KB per pass. The loop ends on -1 and also on a read that returns 0
            // bytes.
            while ((read = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            // getInputStream throws for error status codes such as 404 or 500, so those responses
            // also end in the catch and return null.
            InputStream entity = new BufferedInputStream(connection.getInputStream());

            return readString(entity);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            // If new URL or openConnection threw, connection is still null; the exception that
            // disconnect then throws is caught and ignored.
            try {
                connection.disconnect();
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Sends the same request as postStream, but the body comes from an array, so its length is
     * body.length and it is written in one call.
     */
    public static String postBytes(String url, byte[] body) {

        HttpURLConnection connection = null;
        try {
            System.setProperty("http.keepAlive", "false");
            URL urlUrl = new URL(url);

            connection = (HttpURLConnection) urlUrl.openConnection();

            if (urlUrl.getProtocol().equals("https")) {
                SSLContext sc = SSLContext.getInstance("SSL");
                // null trust managers: the platform's default certificate checks apply
                sc.init(null, null, new SecureRandom());
                CipherFilteredSocketFactory socketFactory = new CipherFilteredSocketFactory(sc.getSocketFactory());
                HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
                httpsConn.setSSLSocketFactory(socketFactory);
            }

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-length", "" + body.length);

            connection.setUseCaches(false);

            connection.setFixedLengthStreamingMode(body.length);

            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            out.write(body);
            out.flush();

            InputStream entity = new BufferedInputStream(connection.getInputStream());

            return readString(entity);

        } catch (Exception e) {
            Timber.e(e);
        } finally {
            try {
                connection.disconnect();
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Returns at once, and a new thread is started for each call. The handler runs on that thread,
     * and only when a response stream was obtained. The connection is disconnected as soon as
     * onResponse returns, so the handler must read everything it needs before returning.
     */
    public static void postBytesAsync(final String url, final byte[] body, final ResponseHandler handler) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                HttpURLConnection connection = null;
                try {
                    System.setProperty("http.keepAlive", "false");
                    URL urlUrl = new URL(url);

                    connection = (HttpURLConnection) urlUrl.openConnection();

                    if (urlUrl.getProtocol().equals("https")) {
                        SSLContext sc = SSLContext.getInstance("SSL");
                        // null trust managers: the platform's default certificate checks apply
                        sc.init(null, null, new SecureRandom());
                        CipherFilteredSocketFactory socketFactory = new CipherFilteredSocketFactory(sc.getSocketFactory());
                        HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
                        httpsConn.setSSLSocketFactory(socketFactory);
                    }

                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Content-length", "" + body.length);

                    connection.setUseCaches(false);

                    connection.setFixedLengthStreamingMode(body.length);

                    OutputStream out = new BufferedOutputStream(connection.getOutputStream());

                    out.write(body);
                    out.flush();

                    InputStream entity = new BufferedInputStream(connection.getInputStream());

                    // An exception thrown by the handler is caught and logged by the same catch
                    // block.
                    handler.onResponse(entity);

                } catch (Exception e) {
                    Timber.e(e);
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                    }
                }

            }

        });
        t.start();
    }

    /**
     * Called on the background thread of postBytesAsync with the buffered response body; the
     * stream is usable only during the call.
     */
    public interface ResponseHandler {
        public void onResponse(InputStream in);
    }
}
