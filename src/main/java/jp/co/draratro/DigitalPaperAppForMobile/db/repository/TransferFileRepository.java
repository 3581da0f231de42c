package jp.co.draratro.DigitalPaperAppForMobile.db.repository;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.TransferFile;
import jp.co.draratro.DigitalPaperAppForMobile.util.NullUtils;

public class TransferFileRepository extends BaseRealmRepository<TransferFile> {
    @Override
    public void insertOrUpdate(TransferFile entity) {
        // The caller's entity loses its destination before saving. Unlike the base insertOrUpdate,
        // nothing is saved when isManaged() returns true.
        insertOrUpdateIfAbsent(() -> clearDestination(entity));
    }

    /**
     * TransferFileを送信先のFolderオブジェクトを付与した形でデータベースに保存します。<br>
     * 送信先のFolderオブジェクトは新たに生成されます。
     * <p>
     * 動作仕様等詳細は親クラスのJavaDocを参照してください。
     * </p>
     *
     * @param file       対象のファイル
     * @param folderId   送信先のフォルダID
     * @param folderName 送信先のフォルダ名
     * @param folderPath 送信先のフォルダのパス
     */
    public void insertWithFolder(TransferFile file, String folderId, String folderName, String folderPath) {
        // Each call builds a fresh Folder, even when one with the same folderId already exists.
        insertOrUpdateIfAbsent(() -> withNewDestination(getRealm(), file, folderId, folderName, folderPath));
    }

    /**
     * TransferFileをentryDate、fileName、fileSizeの昇順でデータベースから取得します。<br/>
     */
    public RealmResults<TransferFile> findAllSorted() {
        // Ties on entryDate fall to fileName, then to fileSize. These strings must match the
        // TransferFile field names.
        final String[] sortByFields = {"entryDate", "fileName", "fileSize"};
        final Sort[] sortByDirections = {Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING};
        return getRealm().where(TransferFile.class).findAll().sort(sortByFields, sortByDirections);
    }

    /**
     * TransferFile用の新しいidを取得します。<br/>
     * データベース上のidの値(取得できない場合は0)に1を加えた値を返します。
     *
     * @return 新しいid
     */
    public long nextId() {
        // The result is whatever max("id") yields, or 0 when that is null, plus one. So 41 gives 42,
        // and an empty result gives 1.
        return NullUtils.firstNonNull(getRealm().where(TransferFile.class).max("id"), 0).longValue() + 1L;
    }

    /**
     * データベースからTransferFileを全て削除します。<br/>
     */
    public void deleteAll() {
        getRealm().executeTransaction(TransferFileRepository::deleteAllInRealm);
    }

    private static void deleteAllInRealm(Realm realm) {
        realm.delete(TransferFile.class);
    }

    private static TransferFile clearDestination(TransferFile target) {
        target.setDestination(null);
        return target;
    }

    private static TransferFile withNewDestination(Realm realm, TransferFile target, String folderId, String folderName, String folderPath) {
        final Folder destination = realm.createObject(Folder.class);
        destination.setEntryId(folderId);
        destination.setName(folderName);
        destination.setPath(folderPath);
        target.setDestination(destination);
        return target;
    }
}
