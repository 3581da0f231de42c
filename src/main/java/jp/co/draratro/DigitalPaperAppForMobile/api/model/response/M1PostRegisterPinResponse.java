/*
 * Response with three string fields, a, b and c. Any key missing from the reply leaves its field
 * null.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

/**
 * フィールド名はそのままJSONのキーとして受信される
 */
public class M1PostRegisterPinResponse extends ApiRequest.ApiResponse {
    public String a;
    public String b;
    public String c;
}
