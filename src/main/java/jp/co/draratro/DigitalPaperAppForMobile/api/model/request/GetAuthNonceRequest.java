/*
 * Carries a client ID and a signed nonce; toString prints the simple class name followed by the
 * Gson JSON of both fields.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.request;

import com.google.gson.Gson;

public class GetAuthNonceRequest {
    public String client_id;
    public String nonce_signed;

    @Override
    public String toString() {
        return getClass().getSimpleName() + new Gson().toJson(this);
    }
}
