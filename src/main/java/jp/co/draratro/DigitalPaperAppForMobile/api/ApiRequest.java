/*
 * Builds URLs for a configured server and runs JSON HTTP calls against it, turning transport and
 * status failures into ApiException. The constructor derives the URL from ServerConfig, the secure
 * flag, the path and the query map. configureConnection then adds timeouts and, for HTTPS, a TLS
 * context trusting ServerConfig.trustStore, a verifier that pins ServerConfig.certificate, and the
 * stored cookies. executeChecked runs the inherited HttpCall.execute and passes the response or
 * the caught exception to checkResult, which subclasses such as StrictRequest override.
 * ServerConfig's certificate must be set before any secure request runs.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public abstract class ApiRequest<REQUEST, RESPONSE extends ApiRequest.ApiResponse> extends JsonRequest<REQUEST, RESPONSE> {

    private static final String LOG_TAG = ApiRequest.class.getSimpleName();

    protected final Context context;

    protected final ServerConfig serverConfig;
    protected final boolean secure;
    protected final String path;
    protected final LinkedHashMap<String, String> queryParams;

    public ApiRequest(final Context context, final ServerConfig serverConfig, final boolean secure, final String path, final LinkedHashMap<String, String> queryParams, final String method, final REQUEST request) {
        super(buildUrl(serverConfig, secure, path, queryParams), method, request);
        this.context = context;
        this.serverConfig = serverConfig;
        this.secure = secure;
        this.path = path;
        this.queryParams = queryParams;
    }

    protected static URL buildUrl(final ServerConfig serverConfig, final boolean secure, final String path, final LinkedHashMap<String, String> queryParams) {
        Log.trace(serverConfig, secure, path, queryParams);

        String query = "";
        if (queryParams != null && !queryParams.isEmpty()) {
            final List<String> list = new ArrayList<>();
            for (final Map.Entry<String, String> entry : queryParams.entrySet()) {
                list.add(entry.getKey() + "=" + Uri.encode(entry.getValue()));
            }
            query = "?" + TextUtils.join("&", list);
        }

        final String protocol = secure ? "https" : "http";
        final int port = secure ? serverConfig.securePort : serverConfig.plainPort;
        final String url = protocol + "://" + serverConfig.host + ":" + port + (TextUtils.isEmpty(path) ? "" : "/" + path) + query;

        Log.error(LOG_TAG, "url: " + url);

        try {
            return new URL(url);
        } catch (final MalformedURLException e) {
            // A malformed URL is rethrown unchecked, so it surfaces from the constructor rather
            // than from execute.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected HttpURLConnection configureConnection(final HttpURLConnection connection) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        Log.trace(connection);

        HttpURLConnection conn = super.configureConnection(connection);

        // Both connecting and reading give up after 30 seconds (30000 ms).
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);

        // The HttpsURLConnection casts below hold because buildUrl chose https from this same
        // flag.
        if (secure) {
            final HostnameVerifier hostnameVerifier = new CertHostnameVerifier();
            // Trust comes only from serverConfig.trustStore, so the server chain must validate
            // against the certificate loaded there. The hostname verifier then adds a
            // byte-for-byte pin on top of that.
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(serverConfig.trustStore);

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

            ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);

            // cookies
            final CookieManager manager = serverConfig.cookieManager;
            // Cookies are attached only on secure connections. Each stored cookie's string form is
            // joined with ";" into one Cookie header, and an empty store sends no header.
            if (manager.getCookieStore().getCookies().size() > 0) {
                conn.setRequestProperty("Cookie", TextUtils.join(";", manager.getCookieStore().getCookies()));
            }
        }

        return conn;
    }

    /**
     * Runs the call without checkResult, so 4xx and 5xx statuses come back as ordinary responses
     * and exceptions propagate as thrown. It calls super.execute to reach the inherited
     * implementation rather than the override below.
     */
    @Deprecated
    public RESPONSE executeUnchecked() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        Log.error(LOG_TAG, "API EXECUTE: Url:" + buildUrl(serverConfig, secure, path, queryParams) + " Request:" + getRequest());
        return super.execute();
    }

    /**
     * Order matters here. Security exceptions are fatal and other I/O errors are plain errors.
     * With no exception, a null response or a 200/204 passes, and any other status such as 404 or
     * 500 throws at Error level with the parsed response attached.
     */
    protected void checkResult(final RESPONSE response, final Exception e) throws ApiException {
        if (e instanceof GeneralSecurityException) {
            throw new ApiException(ApiException.ErrorLevel.FatalError, response, e);
        } else if (e instanceof IOException) {
            throw new ApiException(ApiException.ErrorLevel.Error, response, e);
        } else if (response == null || response.httpStatusCode == HttpURLConnection.HTTP_OK || response.httpStatusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            // Not throw OK result (200 and 204)
        } else {
            throw new ApiException(ApiException.ErrorLevel.Error, response, e);
        }
    }

    public RESPONSE executeChecked() throws ApiException {
        Log.error(LOG_TAG, "API EXECUTE: Method:" + method + " Url:" + url + " Request:" + getRequest());

        RESPONSE response = null;
        Exception ex = null;
        // Only IOException and GeneralSecurityException are caught, so runtime exceptions from
        // parsing propagate unchanged.
        try {
            response = super.execute();
        } catch (final IOException | GeneralSecurityException e) {
            ex = e;
        }
        Log.debug(LOG_TAG, "API RESULT: response:" + response + " error:" + ex, ex);

        // For 4xx/5xx replies HttpCall parses the error stream, so the ApiException thrown here
        // carries the server's error body. When an exception was caught, the response is null.
        checkResult(response, ex);

        return response;
    }

    /**
     * Callers of the base execute get the unchecked path. Because executeUnchecked calls
     * super.execute, control does not loop back here.
     */
    @Override
    @Deprecated
    public RESPONSE execute() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        return executeUnchecked();
    }

    /**
     * Common fields of a server reply. Gson fills error_code and message from the JSON body, and
     * toString prints the class name followed by all fields as JSON, httpStatusCode included.
     */
    public abstract static class ApiResponse extends ResponseBase {
        public String error_code;
        public String message;

        @Override
        public String toString() {
            return getClass().getSimpleName() + new com.google.gson.Gson().toJson(this);
        }
    }

    /**
     * Ignores the host name and accepts the session only when the first peer certificate's encoded
     * bytes equal serverConfig.certificate exactly.
     */
    private class CertHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(final String ip, final SSLSession sslSession) {
            try {
                final byte[] pinnedCert = serverConfig.certificate;

                final Certificate[] certs = sslSession.getPeerCertificates();
                if (certs.length == 0) {
                    Log.warn("LocalHostNameVerifier", "Can not get cert from SSLSession");
                    return false;
                }

                final byte[] peerCert = certs[0].getEncoded();

                // Verify pinned cert
                if (pinnedCert.length != peerCert.length) {
                    Log.warn("LocalHostNameVerifier", "Verification fails.");
                    return false;
                }

                for (int i = 0; i < peerCert.length; i++) {
                    if (peerCert[i] != pinnedCert[i]) {
                        Log.warn("LocalHostNameVerifier", "Verification fails.");
                        return false;
                    }
                }

            } catch (final SSLPeerUnverifiedException | CertificateEncodingException e) {
                Log.error("LocalHostNameVerifier", "Can not get cert from SSLSession", e);
                return false;
            }
            return true;
        }
    }
}
