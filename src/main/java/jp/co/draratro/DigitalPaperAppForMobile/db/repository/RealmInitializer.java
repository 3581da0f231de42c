package jp.co.draratro.DigitalPaperAppForMobile.db.repository;

import android.content.Context;

import io.realm.m;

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
        // Hands the context to m.a and keeps no reference of its own.
        m.a(context);
    }
}
