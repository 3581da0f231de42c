/*
 * Has the same two fields as GetAuthNonceRequest, a client ID and a signed nonce, and the same
 * Gson-based toString.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.request;

import com.google.gson.Gson;

public class PutAuthRequest {
    public String client_id;
    public String nonce_signed;

    @Override
    public String toString() {
        return getClass().getSimpleName() + new Gson().toJson(this);
    }
}
