/*
 * Stores and lists the send history. insertOrUpdate saves through the base class and then trims
 * the history to the four entries with the latest sentDate, while insertOrUpdateWithSentDate
 * stamps the date and saves only an unmanaged entity, with no trimming. findAllSorted drives both
 * the trimming and any caller's listing.
 */
package jp.co.draratro.DigitalPaperAppForMobile.db.repository;

import io.realm.Sort;

import java.util.Date;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.db.entity.RecentTransfer;

public class RecentTransferRepository extends BaseRealmRepository<RecentTransfer> {

    @Override
    public void insertOrUpdate(RecentTransfer entity) {
        // This commits in its own transaction before trimming, so the sorted query below already
        // includes the new entry.
        super.insertOrUpdate(entity);
        // 送信日時の新しい順で5件目以降の履歴にcloseRealmを呼び出す
        final List<RecentTransfer> recentTransfers = findAllSorted();
        final int totalSize = recentTransfers.size();
        // With six entries the loop deletes indexes 5 and then 4, leaving indexes 0 to 3.
        if (totalSize > 4) {
            // From the oldest back, since a deletion shrinks the live results.
            for (int i = totalSize - 1; i >= 4; i--) {
                delete(recentTransfers.get(i));
            }
        }
    }

    /**
     * RecentTransferをsentDateを付与した形でデータベースに保存します。
     * <p>
     * 動作仕様等詳細は親クラスのJavaDocを参照してください。
     * </p>
     *
     * @param recentFile 保存するRecentTransferオブジェクト
     * @param sentDate   送信日時
     */
    public void insertOrUpdateWithSentDate(RecentTransfer recentFile, Date sentDate) {
        // No trimming happens here, and a managed recentFile is neither stamped into the database
        // nor saved.
        insertOrUpdateIfAbsent(() -> withSentDate(recentFile, sentDate));
    }

    /**
     * 送信履歴をsentDateの降順で全件取得します。<br/>
     */
    public List<RecentTransfer> findAllSorted() {
        // The results are sorted by sentDate, so entries are newest first, and index 0 is the
        // latest send.
        return getRealm().where(RecentTransfer.class).findAll().sort("sentDate", Sort.DESCENDING);
    }

    private static RecentTransfer withSentDate(RecentTransfer target, Date sentDate) {
        target.setSentDate(sentDate);
        return target;
    }
}
