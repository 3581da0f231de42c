/*
 * Response with the fields a, d and e. ERROR_CODE_INCORRECT_PIN gives the string "40301" for an
 * incorrect-PIN error.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

/**
 * フィールド名はそのままJSONのキーとして受信される
 */
public class M5PostRegisterCaResponse extends ApiRequest.ApiResponse {
    public static final String ERROR_CODE_INCORRECT_PIN = "40301";
    public String a;
    public String d;
    public String e;
}
