/*
 * Sends a PUT to system/configs/wifi_apmode carrying the given request object as its body.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PutSystemConfigWifiAPModeRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutSystemConfigWifiAPModeResponse;

public class PutSystemConfigWifiAPModeCall extends ApiRequest<PutSystemConfigWifiAPModeRequest, PutSystemConfigWifiAPModeResponse> {
    public PutSystemConfigWifiAPModeCall(
            Context context,
            ServerConfig serverConfig,
            PutSystemConfigWifiAPModeRequest request) {

        // Passes true as the third argument, as the other system calls do; there is no query map,
        // and the request is handed on unchanged.
        super(context, serverConfig, true, "system/configs/wifi_apmode", null, "PUT", request);
    }
}
