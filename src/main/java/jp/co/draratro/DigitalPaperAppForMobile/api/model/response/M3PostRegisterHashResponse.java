/*
 * Response with the string fields a, b and e and no c or d. Any key that is absent stays null.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

/**
 * フィールド名はそのままJSONのキーとして受信される
 */
public class M3PostRegisterHashResponse extends ApiRequest.ApiResponse {
    public String a;
    public String b;
    public String e;
}
