package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetApiVersionResponse;

/**
 * GET api_version with no query parameters and no body; the Void type parameter matches the null request
 * argument.
 */
public class GetApiVersionCall extends ApiRequest<Void, GetApiVersionResponse> {
    public GetApiVersionCall(
            Context context,
            ServerConfig serverConfig) {

        super(context, serverConfig, false, "api_version", null, "GET", null);
    }
}
