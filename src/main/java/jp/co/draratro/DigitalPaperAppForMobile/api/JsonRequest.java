/*
 * Specialises HttpCall for JSON over UTF-8 using Gson. The request object is serialised as the
 * body, and the reply is deserialised into the response class named by the subclass's type
 * arguments. configureConnection adds a JSON Content-Type to every call, writeBody delegates to
 * writeRequest, and parseResponse reads the whole stream into memory before decoding it.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

/**
 * Low-level Message Exchanging
 */
public abstract class JsonRequest<REQUEST, RESPONSE extends HttpCall.ResponseBase> extends HttpCall<RESPONSE> {

    private final REQUEST request;

    private Charset charset = Charset.forName("UTF-8");
    private int bufferSize = 10 * 1024;

    public JsonRequest(final URL url, final String method, final REQUEST request) {
        super(url, method);
        this.request = request;
    }

    @Override
    protected HttpURLConnection configureConnection(final HttpURLConnection connection) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        HttpURLConnection conn = super.configureConnection(connection);

        conn.setRequestProperty("Content-Type", "application/json");

        return conn;
    }

    /**
     * Reads until read returns -1 (or 0), buffering the whole body. An empty body makes Gson
     * return null, so a fresh instance from the no-argument constructor is returned instead, and
     * HttpCall sets its httpStatusCode afterwards.
     */
    @Override
    protected RESPONSE parseResponse(final int statusCode, final InputStream is, final long contentLength) throws IOException {
        ByteArrayOutputStream readStream = new ByteArrayOutputStream();
        byte[] readBuf = new byte[bufferSize];
        while (true) {
            int readLength = is.read(readBuf);
            if (readLength <= 0) {
                break;
            }
            readStream.write(readBuf, 0, readLength);
        }

        String readJson = new String(readStream.toByteArray(), charset);
        RESPONSE response = new com.google.gson.Gson().fromJson(readJson, getResponseClass());
        if (response == null) {
            try {
                // In case of empty response.
                return getResponseClass().newInstance();
            } catch (final InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        } else {
            return response;
        }
    }

    public void setBufferSize(final int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    protected void writeBody(final OutputStream os) throws IOException {
        final OutputStreamWriter bw = new OutputStreamWriter(os, charset);
        writeRequest(bw, getRequest());
        bw.flush();
        bw.close();
    }

    /**
     * A null request writes nothing, giving an empty body; otherwise the body is one JSON line
     * ending in a newline.
     */
    protected void writeRequest(final OutputStreamWriter bw, final REQUEST request) throws IOException {
        if (request != null) {
            bw.write(new com.google.gson.Gson().toJson(request) + "\n");
        }
    }

    /**
     * Takes the second type argument of the direct superclass, so the concrete class must itself
     * extend a parameterised ApiRequest, StrictRequest or JsonRequest with a concrete response
     * class. For example, class Foo extends ApiRequest<Req, Resp> yields Resp.
     */
    @SuppressWarnings("unchecked")
    public Class<RESPONSE> getResponseClass() {
        return (Class<RESPONSE>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
    }

    public int getBufferSize() {
        return bufferSize;
    }

    protected REQUEST getRequest() {
        return request;
    }
}
