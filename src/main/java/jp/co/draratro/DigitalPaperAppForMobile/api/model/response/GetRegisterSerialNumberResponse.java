package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiClient;

public class GetRegisterSerialNumberResponse extends ApiClient.ApiResponse {
    /**
     * The String type keeps the serial as sent, with no numeric conversion.
     */
    public String value;
}
