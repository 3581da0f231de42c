package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiClient;

public class GetApiVersionResponse extends ApiClient.ApiResponse {
    /**
     * The version arrives as a String, so parse it before any numeric comparison.
     */
    public String value;
}
