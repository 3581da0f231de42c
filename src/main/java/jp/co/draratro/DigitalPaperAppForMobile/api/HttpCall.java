/*
 * Drives one HTTP exchange over HttpURLConnection through a fixed sequence of overridable steps,
 * leaving body encoding and response parsing to subclasses. execute opens the connection, sets the
 * method and lets subclasses configure it. It then connects, writes a body for POST and PUT, picks
 * the normal or error stream by status class and hands that stream to parseResponse. The
 * connection and both streams are kept in fields so close can release them if execute stops
 * partway.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

public abstract class HttpCall<RESPONSE extends HttpCall.ResponseBase> implements Closeable {
    private ConnectionFactory connectionFactory = new ConnectionFactory();

    protected final URL url;
    protected final String method;
    protected HttpURLConnection connection;
    protected OutputStream os;
    protected InputStream is;

    public static class ResponseBase {
        public int httpStatusCode;

        @Override
        public String toString() {
            return "httpStatusCode[" + httpStatusCode + "]";
        }
    }

    public HttpCall(final URL url, final String method) {
        this.url = url;
        this.method = method;
    }

    /**
     * Only POST and PUT enable output, so only they get a request body written. This must happen
     * before connect.
     */
    private HttpURLConnection applyMethod(final HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod(method);

        switch (method) {
            case "POST":
            case "PUT":
                connection.setDoOutput(true);
                break;
        }
        return connection;
    }

    /**
     * Hook run before connect, so request properties, timeouts and SSL settings set here take
     * effect. Subclasses call super and chain the returned connection.
     */
    protected HttpURLConnection configureConnection(final HttpURLConnection connection) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        return connection;
    }

    protected HttpURLConnection openConnection(final URL url) throws IOException {
        return connectionFactory.open(url);
    }

    /**
     * contentLength is the Content-Length header value, or -1 when the header is absent.
     */
    protected abstract RESPONSE parseResponse(final int statusCode, final InputStream is, final long contentLength) throws IOException;

    protected void onResponseCode(final int statusCode, final HttpURLConnection conn) {
        // Override me, optional.
    }

    protected abstract void writeBody(final OutputStream os) throws IOException;

    protected OutputStream getRequestStream(final HttpURLConnection conn) throws IOException {
        return conn.getOutputStream();
    }

    protected InputStream getResponseStream(final HttpURLConnection conn) throws IOException {
        return conn.getInputStream();
    }

    public RESPONSE execute() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        onBeforeExecute();

        // Open connection
        connection = openConnection(this.url);

        // Apply method type
        connection = applyMethod(connection);

        // Customize connection
        connection = configureConnection(connection);

        // Start making request to server
        connection.connect();

        // Prepare and send request body
        if (connection.getDoOutput()) {
            // Runs only when applyMethod enabled output. The stream is closed here, before the
            // response code is read.
            os = getRequestStream(connection);
            writeBody(os);
            os.flush();
            os.close();
        }

        // Get response code
        final int statusCode = connection.getResponseCode();

        // Choose proper stream (body or error) by response code
        final int key = (statusCode / 100);
        // Integer division gives the status class. 404 / 100 = 4 selects the error stream, while
        // 302 / 100 = 3 and 200 / 100 = 2 read the normal stream.
        final boolean errorResponse = (key == 4) || (key == 5);  //  4xx, 5xx
        is = (errorResponse) ? getErrorStream(connection) : getResponseStream(connection);

        // getHeaderFieldInt returns -1 when the header is missing or not a number.
        long contentLength = connection.getHeaderFieldInt("Content-Length", -1);

        // Prepare and parse response
        final RESPONSE response = parseResponse(statusCode, is, contentLength);
        // Set after parsing, overwriting anything the parser filled in, so the response carries
        // the real HTTP status.
        response.httpStatusCode = statusCode;
        is.close();

        // Process response code
        onResponseCode(statusCode, connection);

        // The successful path disconnects here itself; close matters when execute threw before
        // reaching this point.
        connection.disconnect();

        onAfterExecute();

        return response;
    }

    @Override
    public void close() {
        // Works whether execute finished or stopped early; errors while closing the streams are
        // swallowed.
        if (connection != null) {
            connection.disconnect();
        }
        if (os != null) {
            try {
                os.close();
            } catch (final IOException e) {
                // Ignore.
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (final IOException e) {
                // Ignore.
            }
        }
    }

    /**
     * An error reply with no body has no error stream; it is read as an empty body.
     */
    protected InputStream getErrorStream(final HttpURLConnection connection) {
        final InputStream errorStream = connection.getErrorStream();
        return errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Default opener used by openConnection, which subclasses can override to supply connections
     * another way.
     */
    public static class ConnectionFactory {

        public HttpURLConnection open(final URL url) throws IOException {
            return (HttpURLConnection) url.openConnection();
        }
    }

    protected void onBeforeExecute() {
        // Override me, optional
    }

    protected void onAfterExecute() {
        // Override me, optional
    }

}
