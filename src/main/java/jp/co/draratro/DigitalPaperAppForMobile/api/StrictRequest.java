/*
 * Makes ApiRequest's checks stricter by reporting every caught exception and every status other
 * than 200/204 at FatalError level.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;

/**
 * The request that treats only responses 200 and 204 as OK; every failure is reported as fatal.
 */
public abstract class StrictRequest<REQUEST, RESPONSE extends ApiRequest.ApiResponse> extends ApiRequest<REQUEST, RESPONSE> {
    protected StrictRequest(final Context context, final ServerConfig serverConfig, final boolean secure, final String path, final LinkedHashMap<String, String> queryParams, final String method, final REQUEST request) {
        super(context, serverConfig, secure, path, queryParams, method, request);
    }

    @Override
    protected void checkResult(RESPONSE response, final Exception e) throws ApiException {
        // A null response with no exception still passes. Otherwise, a 500 reply or an
        // IOException, for example, throws at FatalError, where ApiRequest would report those
        // cases at Error level.
        if (e != null || (response != null && response.httpStatusCode != HttpURLConnection.HTTP_OK && response.httpStatusCode != HttpURLConnection.HTTP_NO_CONTENT)) {
            throw new ApiException(ApiException.ErrorLevel.FatalError, response, e);
        } else {
            // Not throw OK result (200 and 204)
        }
    }

}
