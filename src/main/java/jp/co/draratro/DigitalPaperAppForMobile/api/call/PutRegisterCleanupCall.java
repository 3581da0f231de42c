/*
 * Sends a PUT to register/cleanup with no body and no query parameters, through the ApiRequest
 * base rather than StrictRequest.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutRegisterCleanupResponse;

public class PutRegisterCleanupCall extends ApiRequest<Void, PutRegisterCleanupResponse> {
    public PutRegisterCleanupCall(
            Context context,
            ServerConfig serverConfig) {

        // Passes false as the third argument, as in the other register calls.
        super(context, serverConfig, false, "register/cleanup", null, "PUT", null);
    }
}
