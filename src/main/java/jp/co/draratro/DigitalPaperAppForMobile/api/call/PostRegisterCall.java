/*
 * Sends a POST to register with the given request as body, through the StrictRequest base like the
 * other register POST calls.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.StrictRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.M6PostRegisterRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.M7PostRegisterResponse;

public class PostRegisterCall extends StrictRequest<M6PostRegisterRequest, M7PostRegisterResponse> {
    public PostRegisterCall(
            Context context,
            ServerConfig serverConfig,
            M6PostRegisterRequest request) {

        // No query parameters, and false as the third argument, matching the other register calls.
        super(context, serverConfig, false, "register", null, "POST", request);
    }
}
