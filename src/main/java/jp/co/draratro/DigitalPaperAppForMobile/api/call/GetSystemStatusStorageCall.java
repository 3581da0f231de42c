package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetSystemStatusStorageResponse;

public class GetSystemStatusStorageCall extends ApiRequest<Void, GetSystemStatusStorageResponse> {
    public GetSystemStatusStorageCall(
            Context context, 
            ServerConfig serverConfig) {
        
        // Passes true as the third argument, as the document and folder calls do; no query parameters and
        // no body.
        super(context, serverConfig, true, "system/status/storage", null, "GET", null);
    }
}
