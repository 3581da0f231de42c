/*
 * Request body with five string fields. toString puts the simple class name before the Gson JSON,
 * and Gson drops null fields by default, so setting only a to "x" prints
 * M2PostRegisterHashRequest{"a":"x"}.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.request;

import com.google.gson.Gson;

/**
 * フィールド名はそのままJSONのキーとして送信される
 */
public class M2PostRegisterHashRequest {
    public String a;
    public String b;
    public String c;
    public String d;
    public String e;

    @Override
    public String toString() {
        return getClass().getSimpleName() + new Gson().toJson(this);
    }
}
