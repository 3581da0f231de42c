package jp.co.draratro.DigitalPaperAppForMobile.db.repository;

import io.realm.m;
import io.realm.t;

import java.util.Collection;

/**
 * Entity must extend t. Every operation asks getRealm() afresh rather than holding an instance, so
 * overriding getRealm() redirects all of them.
 */
abstract class BaseRealmRepository<Entity extends t> {

    /**
     * Realmのデータベースアクセス処理を提供するラムダ式に対して使用される関数型インターフェースです。
     */
    @FunctionalInterface
    interface RealmSupplier<T> {
        T get();
    }

    /**
     * Realmのデータベースインスタンスを取得します。
     */
    m getRealm() {
        return m.m();
    }

    /**
     * Entityのデータを#getRealm()の返すRealmデータベースへ保存またはEntityのデータが既に存在する場合は更新します。
     *
     * @param entity Entityのオブジェクト
     */
    public void insertOrUpdate(Entity entity) {
        getRealm().a(realmInstance -> realmInstance.c(entity));
    }

    /**
     * Collectionに含まれるEntityのデータを#getRealm()の返すRealmデータベースへ保存します。
     *
     * @param entities Entityのリスト
     */
    public void insertAll(Collection<Entity> entities) {
        getRealm().a(r -> r.a(entities));
    }

    /**
     * トランザクション内でrealmSupplierからEntityを取得し、Entityのe()がfalseの場合のみ#getRealm()の返すRealmデータベースへ保存します。
     * e()がtrueの場合は何もしません。
     *
     * @param realmSupplier EntityのRealmオブジェクトを生成するラムダ式
     */
    protected void insertOrUpdateIfAbsent(RealmSupplier<Entity> realmSupplier) {
        getRealm().a(realm -> {
            // The supplier runs inside the lambda handed to a(), so the entity is built only when
            // a() invokes it. It is saved only if e() returns false.
            Entity entity = realmSupplier.get();
            if (!entity.e()) {
                realm.b(entity);
            }
        });
    }

    /**
     * トランザクション内で引数のEntityのd()を呼び出します。
     */
    public void closeRealm(Entity existingEntity) {
        // d() is invoked inside the lambda passed to a(), not directly.
        getRealm().a(r -> closeRealm(existingEntity, r));
    }

    private static void closeRealm(t existingEntity, m r) {
        existingEntity.d();
    }
}
