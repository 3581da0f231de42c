/*
 * Sends a POST to folders2 carrying the given request object as its body.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PostFolders2Request;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PostFolders2Response;

public class PostFolders2Call extends ApiRequest<PostFolders2Request, PostFolders2Response> {
    public PostFolders2Call(
            Context context,
            ServerConfig serverConfig,
            PostFolders2Request request) {

        // Passes true as the third argument, as the other folder and document calls do; there is
        // no query map.
        super(context, serverConfig, true, "folders2", null, "POST", request);
    }
}
