/*
 * Builds the GET request for a single folder, identified by the id placed at the end of the path.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFolders2Response;

public class GetFolders2Call extends ApiRequest<Void, GetFolders2Response> {
    public GetFolders2Call(
            Context context,
            ServerConfig serverConfig,
            String id) {

        // The id is concatenated as is: abc gives folders2/abc, and a null id becomes
        // folders2/null.
        super(context, serverConfig, true, "folders2/" + id, null, "GET", null);
    }
}
