package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiClient;

public class PutSystemConfigsInitializedFlagResponse extends ApiClient.ApiResponse {
    /**
     * Unlike the Wi-Fi AP mode response, this one carries a value back.
     */
    public String value;
}
