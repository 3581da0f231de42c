/*
 * Response that adds one string value to the fields inherited from ApiResponse.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

public class GetApiVersionResponse extends ApiRequest.ApiResponse {
    public String value;
}
