/*
 * Builds a GET on register/serial_number with no query parameters and no request body.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetRegisterSerialNumberResponse;

public class GetRegisterSerialNumberCall extends ApiRequest<Void, GetRegisterSerialNumberResponse> {
    public GetRegisterSerialNumberCall(
            Context context, 
            ServerConfig serverConfig) {
        
        // Passes false as the third argument, as each register call shown here does, unlike the
        // document, folder and system calls.
        super(context, serverConfig, false, "register/serial_number", null, "GET", null);
    }
}
