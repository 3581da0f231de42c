package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import java.util.LinkedHashMap;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFoldersEntries2Response;

public class GetFoldersEntries2Call extends ApiRequest<Void, GetFoldersEntries2Response> {
    public GetFoldersEntries2Call(
            Context context,
            ServerConfig serverConfig,
            String id,
            LinkedHashMap<String, String> queryParams) {

        // The id sits between the two path parts, e.g. "folders/abc/entries2"; the query parameters come
        // from the caller.
        super(context, serverConfig, true, "folders/" + id + "/entries2", queryParams, "GET", null);
    }
}
