package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiClient;

/**
 * フィールド名はそのままJSONのキーとして受信される
 */
public class M3PostRegisterHashResponse extends ApiClient.ApiResponse {
    public String a;
    public String b;
    /**
     * There are no c or d fields, so those keys are not kept.
     */
    public String e;
}
