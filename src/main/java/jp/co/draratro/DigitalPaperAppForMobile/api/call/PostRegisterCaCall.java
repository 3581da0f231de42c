/*
 * Sends the POST to register/ca with the given request as body and adds one case to result
 * checking. A 403 reply whose error_code matches the incorrect-PIN constant becomes an
 * ApiException at Error level straight away. Every other outcome goes through the inherited check
 * unchanged.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import java.net.HttpURLConnection;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiException;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.StrictRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.M4PostRegisterCaRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.M5PostRegisterCaResponse;

public class PostRegisterCaCall extends StrictRequest<M4PostRegisterCaRequest, M5PostRegisterCaResponse> {

    public PostRegisterCaCall(
            Context context,
            ServerConfig serverConfig,
            M4PostRegisterCaRequest request) {

        super(context, serverConfig, false, "register/ca", null, "POST", request);
    }

    @Override
    protected void checkResult(M5PostRegisterCaResponse response, Exception exception) throws ApiException {
        // The null check guards the field reads when no response was parsed. Status and error code
        // must both match, so a 403 with another error_code is left to super.checkResult.
        if (response != null
                && response.httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN
                && M5PostRegisterCaResponse.ERROR_CODE_INCORRECT_PIN.equals(response.error_code)) {

            throw new ApiException(ApiException.ErrorLevel.Error, response, exception);
        }

        super.checkResult(response, exception);
    }
}
