/*
 * Response carrying a nonce string. ERROR_CODE_CLIENT_ID_NOT_FOUND names one error code string,
 * "40401".
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

public class GetAuthNonceResponse extends ApiRequest.ApiResponse {
    public static final String ERROR_CODE_CLIENT_ID_NOT_FOUND = "40401";
    public String nonce;
}
