/*
 * Sends a POST to register/pin with no body; the Void type parameter matches the null request
 * argument.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.StrictRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.M1PostRegisterPinResponse;

public class PostRegisterPinCall extends StrictRequest<Void, M1PostRegisterPinResponse> {
    public PostRegisterPinCall(
            Context context,
            ServerConfig serverConfig) {

        // Passes false as the third argument, like the other register calls.
        super(context, serverConfig, false, "register/pin", null, "POST", null);
    }
}
