/*
 * Sends a PUT to auth with the given request as body and, after a successful reply, keeps one
 * cookie from it. The inherited response-code handling runs first. Then a 204 reply, when secure
 * is set, has its Set-Cookie headers parsed, and only cookies named Credentials are added to the
 * cookie store of the ServerConfig's CookieManager.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.StrictRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PutAuthRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutAuthResponse;

public class PutAuthCall extends StrictRequest<PutAuthRequest, PutAuthResponse> {
    public PutAuthCall(
            Context context, 
            ServerConfig serverConfig, 
            PutAuthRequest request) {
        
        super(context, serverConfig, true, "auth", null, "PUT", request);
    }

    @Override
    protected void onResponseCode(int responseCode, HttpURLConnection connection) {
        // super runs first, so this override adds to the inherited handling of the code rather
        // than replacing it.
        super.onResponseCode(responseCode, connection);

        if(responseCode == HttpURLConnection.HTTP_NO_CONTENT && secure) {

            // keep only the "Credentials" cookie from the response
            CookieManager cm = serverConfig.cookieManager;
            Map< String, List< String > > headerFields = connection.getHeaderFields();
            // Null when the reply carries no Set-Cookie header, in which case nothing is stored.
            List<String> cookiesHeader = headerFields.get("Set-Cookie");

            if (cookiesHeader != null) {
                for (String header : cookiesHeader) {
                    // One header can hold several cookies, so each parsed cookie is checked by
                    // name and any other cookie is dropped.
                    for(HttpCookie cookie : HttpCookie.parse(header)) {
                        if("Credentials".equals(cookie.getName())) {
                            // A null URI adds the cookie to the store without tying it to any URI.
                            cm.getCookieStore().add(null, cookie);
                        }
                    }
                }
            }
        }
    }
}
