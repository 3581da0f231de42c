package jp.co.draratro.DigitalPaperAppForMobile.db.entity;

import io.realm.ae;
import io.realm.internal.n;
import io.realm.t;

import java.util.Date;

/**
 * Accessors route through the overridable a and g methods, never the fields directly, so overrides
 * in a subclass intercept every read and write.
 */
public class RecentTransfer extends t implements ae{
    private Folder folder;
    private Date sentDate;

    public RecentTransfer() {
        // Runs b() only for instances whose class implements n.
        if( this instanceof n) {
            ((n)this).b();
        }
    }

    public void setSentDate(Date sentDate) {
        a(sentDate);
    }

    public void setFolder(Folder folder) {
        a(folder);
    }

    @Override
    public Date g() {
        return sentDate;
    }

    @Override
    public Folder a() {
        return folder;
    }

    @Override
    public void a(Date date) {
        this.sentDate = date;
    }

    @Override
    public void a(Folder folder) {
        this.folder = folder;
    }

    public Folder getFolder() {
        return a();
    }

    public Date getSentDate() {
        return g();
    }

    @Override
    public String toString() {
        return "RecentTransfer{" +
                "folder=" + getFolder() +
                ", sentDate=" + getSentDate() +
                '}';
    }
}
