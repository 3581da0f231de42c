/*
 * A Realm record that pairs a Folder with the date it was sent to. RecentTransferRepository sorts
 * these by sentDate, newest first, and keeps only the newest four.
 */
package jp.co.draratro.DigitalPaperAppForMobile.db.entity;

import io.realm.RealmObject;

import java.util.Date;

public class RecentTransfer extends RealmObject {
    private Folder folder;
    /**
     * RecentTransferRepository queries this field by the literal name "sentDate", so renaming it
     * breaks that sort.
     */
    private Date sentDate;

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public Folder getFolder() {
        return folder;
    }

    public Date getSentDate() {
        return sentDate;
    }

    @Override
    public String toString() {
        return "RecentTransfer{" +
                "folder=" + getFolder() +
                ", sentDate=" + getSentDate() +
                '}';
    }
}
