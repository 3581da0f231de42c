/*
 * Reads and writes app-wide settings in the private SharedPreferences file app_pref through static
 * helpers that open the file from the given Context. Setters use apply, which saves in the
 * background, and each getter falls back to a default when its key is absent. The save-to id and
 * name are kept per device by appending the ssid to a key prefix, and getSaveTarget and
 * clearSaveTo handle that pair together.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリケーション全体の設定・属性値を扱う
 */
public class AppPreferences {
    private static final String KEY_STARTUP_MESSAGE_STOP_TIMESTAMP = "KEY_STARTUP_MESSAGE_STOP_TIMESTAMP";
    private static final String KEY_AGREE_EULA = "KEY_AGREE_EULA";
    private static final String KEY_DOCUMENT_LIST_TYPE = "KEY_DOCUMENT_LIST_TYPE";
    private static final String KEY_DOCUMENT_LIST_ORDER = "KEY_DOCUMENT_LIST_ORDER";
    /**
     * Prefix keys; for ssid ABC the stored keys are KEY_SAVE_TO_ID_ABC and KEY_SAVE_TO_NAME_ABC.
     */
    private static final String KEY_SAVE_TO_ID_ = "KEY_SAVE_TO_ID_";
    private static final String KEY_SAVE_TO_NAME_ = "KEY_SAVE_TO_NAME_";
    private static final String KEY_USE_CONSTANTLY_SERIAL_NUMBER = "KEY_USE_CONSTANTLY_SERIAL_NUMBER";

    /**
     * Save-to id and name read for one ssid; the id is null when never set, and the name then
     * defaults to Received.
     */
    public static class SaveTarget {
        public final String id;
        public final String name;

        public SaveTarget(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
    }

    public static void setStartupMessageStopTimestamp(Context context, Long value) {
        getPreferences(context).edit().putLong(KEY_STARTUP_MESSAGE_STOP_TIMESTAMP, value).apply();
    }

    public static Long getStartupMessageStopTimestamp(Context context) {
        // 0 when no timestamp was ever stored.
        return getPreferences(context).getLong(KEY_STARTUP_MESSAGE_STOP_TIMESTAMP, 0);
    }

    public static void setAgreeEula(Context context, boolean agree) {
        getPreferences(context).edit().putBoolean(KEY_AGREE_EULA, agree).apply();
    }

    public static boolean isAgreeEula(Context context) {
        return getPreferences(context).getBoolean(KEY_AGREE_EULA, false);
    }

    public static void setDocumentListType(Context context, int value) {
        getPreferences(context).edit().putInt(KEY_DOCUMENT_LIST_TYPE, value).apply();
    }

    public static int getDocumentListType(Context context) {
        return getPreferences(context).getInt(KEY_DOCUMENT_LIST_TYPE, 0);
    }

    public static void setDocumentListOrder(Context context, String order) {
        getPreferences(context).edit().putString(KEY_DOCUMENT_LIST_ORDER, order).apply();
    }

    public static String getDocumentListOrder(Context context) {
        // Falls back to reading_date_desc when no order has been saved.
        return getPreferences(context).getString(KEY_DOCUMENT_LIST_ORDER, "reading_date_desc");
    }

    public static String getSaveToId(Context context, String ssid) {
        return getPreferences(context).getString(KEY_SAVE_TO_ID_ + ssid, null);
    }

    public static String getSaveToName(Context context, String ssid) {
        return getPreferences(context).getString(KEY_SAVE_TO_NAME_ + ssid, "Received");
    }

    public static SaveTarget getSaveTarget(Context context, String ssid) {
        String id = getSaveToId(context, ssid);
        String name = getSaveToName(context, ssid);

        return new SaveTarget(id, name);
    }

    public static String getSerialNumber(Context context) {
        return getPreferences(context).getString(KEY_USE_CONSTANTLY_SERIAL_NUMBER, null);
    }

    /**
     * Storing null removes the key, so getSerialNumber returns null again; PairOffActivity uses
     * this to clear the default device.
     */
    public static void setSerialNumber(Context context, String serialNumber) {
        getPreferences(context).edit().putString(KEY_USE_CONSTANTLY_SERIAL_NUMBER, serialNumber).apply();
    }

    /**
     * Removes both per-ssid keys in one edit, after which the id reads as null and the name as
     * Received.
     */
    public static void clearSaveTo(Context context, String ssid) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(KEY_SAVE_TO_ID_ + ssid);
        editor.remove(KEY_SAVE_TO_NAME_ + ssid);
        editor.apply();
    }
}
