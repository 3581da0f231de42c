/*
 * Builds the GET request that asks for an auth nonce for one client, with that client's id placed
 * in the path.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.StrictRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.GetAuthNonceRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetAuthNonceResponse;

public class GetAuthNonceCall extends StrictRequest<GetAuthNonceRequest, GetAuthNonceResponse> {
    public GetAuthNonceCall(
            Context context,
            ServerConfig serverConfig,
            GetAuthNonceRequest request) {

        // The client id is concatenated into the path, so request must be non-null; a client_id of
        // abc gives auth/nonce/abc. The same request object is also handed on as the body
        // argument.
        super(context, serverConfig, true, "auth/nonce/" + request.client_id, null, "GET", request);
    }
}
