/*
 * Sends a POST to register/hash with the given request object as body, using the StrictRequest
 * base.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.StrictRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.M2PostRegisterHashRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.M3PostRegisterHashResponse;

public class PostRegisterHashCall extends StrictRequest<M2PostRegisterHashRequest, M3PostRegisterHashResponse> {
    public PostRegisterHashCall(
            Context context,
            ServerConfig serverConfig,
            M2PostRegisterHashRequest request) {

        // Passes false as the third argument and no query map, as in the other register POST
        // calls; the request is handed on unchanged.
        super(context, serverConfig, false, "register/hash", null, "POST", request);
    }
}
