/*
 * Response with the same single string value field as PutSystemConfigsInitializedFlagRequest.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

public class PutSystemConfigsInitializedFlagResponse extends ApiRequest.ApiResponse {
    public String value;
}
