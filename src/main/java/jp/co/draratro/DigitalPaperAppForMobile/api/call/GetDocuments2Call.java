package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import java.util.LinkedHashMap;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetDocument2Response;

public class GetDocuments2Call extends ApiRequest<Void, GetDocument2Response> {
    public GetDocuments2Call(
            Context context,
            ServerConfig serverConfig,
            LinkedHashMap<String, String> queryParams) {

        // The query map is the only per-call input here; this GET sends no request body.
        super(context, serverConfig, true, "documents2", queryParams, "GET", null);
    }
}
