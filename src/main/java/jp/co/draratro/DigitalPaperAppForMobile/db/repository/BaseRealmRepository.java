package jp.co.draratro.DigitalPaperAppForMobile.db.repository;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Collection;

/**
 * Entity must extend RealmObject. Every operation asks getRealm() afresh rather than holding an instance, so
 * overriding getRealm() redirects all of them.
 */
abstract class BaseRealmRepository<Entity extends RealmObject> {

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
    Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    /**
     * Entityのデータを#getRealm()の返すRealmデータベースへ保存またはEntityのデータが既に存在する場合は更新します。
     *
     * @param entity Entityのオブジェクト
     */
    public void insertOrUpdate(Entity entity) {
        getRealm().executeTransaction(realmInstance -> realmInstance.insertOrUpdate(entity));
    }

    /**
     * Collectionに含まれるEntityのデータを#getRealm()の返すRealmデータベースへ保存します。
     *
     * @param entities Entityのリスト
     */
    public void insertAll(Collection<Entity> entities) {
        getRealm().executeTransaction(r -> r.insert(entities));
    }

    /**
     * トランザクション内でrealmSupplierからEntityを取得し、EntityのisManaged()がfalseの場合のみ#getRealm()の返すRealmデータベースへ保存します。
     * isManaged()がtrueの場合は何もしません。
     *
     * @param realmSupplier EntityのRealmオブジェクトを生成するラムダ式
     */
    protected void insertOrUpdateIfAbsent(RealmSupplier<Entity> realmSupplier) {
        getRealm().executeTransaction(realm -> {
            // The supplier runs inside the transaction, so the entity is built only when
            // executeTransaction invokes it. It is saved only if isManaged() returns false.
            Entity entity = realmSupplier.get();
            if (!entity.isManaged()) {
                realm.insert(entity);
            }
        });
    }

    /**
     * トランザクション内で引数のEntityのdeleteFromRealm()を呼び出します。
     */
    public void delete(Entity existingEntity) {
        // deleteFromRealm() is invoked inside the transaction, not directly.
        getRealm().executeTransaction(r -> deleteInRealm(existingEntity, r));
    }

    private static void deleteInRealm(RealmObject existingEntity, Realm r) {
        existingEntity.deleteFromRealm();
    }
}
