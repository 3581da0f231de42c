/*
 * Response that adds a single string value to the inherited ApiResponse fields.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

public class GetRegisterSerialNumberResponse extends ApiRequest.ApiResponse {
    public String value;
}
