/*
 * Request body with four string fields and no c. toString prints the simple class name and then
 * the Gson JSON, leaving out any field still null.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.request;

import com.google.gson.Gson;

/**
 * フィールド名はそのままJSONのキーとして送信される
 */
public class M4PostRegisterCaRequest {
    public String a;
    public String b;
    public String d;
    public String e;

    @Override
    public String toString() {
        return getClass().getSimpleName() + new Gson().toJson(this);
    }
}
