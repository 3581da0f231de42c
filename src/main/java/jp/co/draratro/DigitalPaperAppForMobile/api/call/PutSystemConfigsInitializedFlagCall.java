/*
 * Sends a PUT to system/configs/initialized_flag carrying the given request object as its body.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PutSystemConfigsInitializedFlagRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutSystemConfigsInitializedFlagResponse;

public class PutSystemConfigsInitializedFlagCall extends ApiRequest<PutSystemConfigsInitializedFlagRequest, PutSystemConfigsInitializedFlagResponse> {
    public PutSystemConfigsInitializedFlagCall(
            Context context,
            ServerConfig serverConfig,
            PutSystemConfigsInitializedFlagRequest request) {

        // Passes true as the third argument, like the other system and document calls; there are
        // no query parameters, and the request is handed on unchanged as the body.
        super(context, serverConfig, true, "system/configs/initialized_flag", null, "PUT", request);
    }
}
