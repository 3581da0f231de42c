/*
 * Logs the client in to the reader by challenge-response. It loads the certificate saved under a
 * key and sets it on the shared ServerConfig. It then requests a nonce for the app's client id,
 * signs it with the stored RSA private key and sends the signature back. Both requests block on
 * the calling thread. The result, or a fatal ErrorResult, goes to the callback before authenticate
 * returns. Credentials the reader rejects are deleted from storage.
 */
package jp.co.draratro.DigitalPaperAppForMobile.core.auth;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.SSLHandshakeException;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiException;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.GetAuthNonceCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.PutAuthCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.GetAuthNonceRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PutAuthRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetAuthNonceResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutAuthResponse;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.BaseResultHandler;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ClientKeyStore;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ErrorResult;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ResultCallback;
import jp.co.draratro.DigitalPaperAppForMobile.util.Base64Helper;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class AuthHandler extends BaseResultHandler {
    private final static String TAG = AuthHandler.class.getSimpleName();

    private final Context context;
    /**
     * The shared config from DigitalPaperService. The certificate is set on it here, and this same
     * object is handed to onSuccess.
     */
    private final ServerConfig apiClient;

    public AuthHandler(Context context, ServerConfig apiClient) {
        this.context = context;
        this.apiClient = apiClient;
    }

    /**
     * clientKey only selects which stored certificate to use. The client_id sent in both requests
     * is the app-wide UUID from ClientKeyStore.
     */
    public void authenticate(String clientKey, ResultCallback<ServerConfig> callback) {
        byte[] cert = ClientKeyStore.loadBytes(context, clientKey);
        // A null result means nothing is saved under clientKey. The call fails fatally before any
        // network request, with no response attached.
        if (cert == null) {
            callback.onFatalError(buildFatalError(null, new RuntimeException(clientKey + "is NOT registered.")));

            return;
        }

        // Stays null on success and is set only in a catch, so onFatalError runs only after a
        // failure.
        ErrorResult error = null;
        // On the first call ever, this creates and saves a new random UUID; afterwards it reads
        // back the same value.
        String clientId = ClientKeyStore.getClientId(context);
        try {
            // Set on the shared config before either request is built.
            apiClient.setCertificate(cert);

            GetAuthNonceRequest nonceRequest = new GetAuthNonceRequest();
            nonceRequest.client_id = clientId;
            GetAuthNonceResponse getAuthNonceResponse = new GetAuthNonceCall(context, apiClient, nonceRequest).executeChecked();

            // The bytes are the PKCS#8 encoding that ClientKeyStore saves. The UTF-8 bytes of the
            // nonce are signed with SHA256withRSA, and the signature is sent Base64-encoded.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(apiClient.privateKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
            Signature privateKeySignature = Signature.getInstance("SHA256withRSA");
            privateKeySignature.initSign(privateKey);
            privateKeySignature.update(getAuthNonceResponse.nonce.getBytes(StandardCharsets.UTF_8));
            String base64Body = Base64Helper.encode(privateKeySignature.sign());

            PutAuthRequest authRequest = new PutAuthRequest();
            authRequest.client_id = clientId;
            authRequest.nonce_signed = base64Body;
            PutAuthResponse putAuthResponse = new PutAuthCall(context, apiClient, authRequest).executeChecked();

            Log.info(TAG, "apply Success!" + getAuthNonceResponse + " & " + putAuthResponse);
            callback.onSuccess(apiClient);
        } catch (ApiException e) {
            // && binds tighter than ||, so this matches either a TLS handshake failure, or a 404
            // whose error code is client-id-not-found; both status and code must match in the
            // second case.
            if (e.cause instanceof SSLHandshakeException ||
                    e.response != null && e.response.httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND &&
                            GetAuthNonceResponse.ERROR_CODE_CLIENT_ID_NOT_FOUND.equals(e.response.error_code)) {
                // The stored credentials were rejected, so forget them
                ClientKeyStore.removeKey(context, clientKey);
                // Wrapping the cause in AuthException lets callers tell rejected credentials from
                // other failures by the exception type.
                error = buildFatalError(e.response, new AuthException("Authentication info is invalid.", e.cause));
            } else {
                // Other API failures keep the server response, so callers can read its status and
                // error code.
                error = buildFatalError(e.response, e.cause);
            }
        } catch (IOException | GeneralSecurityException e) {
            // Network and key or signature failures have no server response, so only the exception
            // is reported.
            error = buildFatalError(null, e);
        }

        if (error != null) {
            callback.onFatalError(error);
        }
    }

    public static class AuthException extends Exception {
        /**
         * The constructor is private, so only AuthHandler creates this exception, always with the
         * same message and the ApiException's cause.
         */
        private AuthException(String msg, Exception e) {
            super(msg, e);
        }
    }
}
