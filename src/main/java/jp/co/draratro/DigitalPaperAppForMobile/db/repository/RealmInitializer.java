package jp.co.draratro.DigitalPaperAppForMobile.db.repository;

import android.content.Context;

import io.realm.Realm;

/**
 * AndroidのContextからRealmを初期化するヘルパークラスです。
 */
public class RealmInitializer {

    /**
     * 渡されたContextを使用してRealmを初期化します。
     *
     * @param context Context
     */
    public static void init(final Context context) {
        // Hands the context to Realm.init and keeps no reference of its own.
        Realm.init(context);
    }
}
