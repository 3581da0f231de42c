/*
 * Request body with three string fields, a, d and e. toString shows the class name and the Gson
 * JSON of the fields that are set.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.request;

import com.google.gson.Gson;

/**
 * フィールド名はそのままJSONのキーとして送信される
 */
public class M6PostRegisterRequest {
    public String a;
    public String d;
    public String e;

    @Override
    public String toString() {
        return getClass().getSimpleName() + new Gson().toJson(this);
    }
}
