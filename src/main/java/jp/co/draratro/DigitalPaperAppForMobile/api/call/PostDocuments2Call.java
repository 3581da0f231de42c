/*
 * Sends a POST to documents2 carrying the given request object as its body.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PostDocuments2Request;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PostDocuments2Response;

public class PostDocuments2Call extends ApiRequest<PostDocuments2Request, PostDocuments2Response> {
    public PostDocuments2Call(
            Context context,
            ServerConfig serverConfig,
            PostDocuments2Request request) {

        // Passes true as the third argument and no query parameters; the request object is handed
        // on unchanged as the body.
        super(context, serverConfig, true, "documents2", null, "POST", request);
    }
}
