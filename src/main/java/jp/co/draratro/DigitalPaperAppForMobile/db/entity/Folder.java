/*
 * A Realm-persisted record of a destination folder, holding its entry id, path, display name and a
 * sendNow flag through plain accessors. TransferFile keeps it as a destination and RecentTransfer
 * keeps it as a folder, so one Folder can be reached from either entity.
 */
package jp.co.draratro.DigitalPaperAppForMobile.db.entity;

import io.realm.RealmObject;

public class Folder extends RealmObject {
    private String entryId;
    private String path;
    private String name;
    private boolean sendNow;

    public void setSendNow(boolean sendNow) {
        this.sendNow = sendNow;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntryId() {
        return entryId;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isSendNow() {
        return sendNow;
    }

    @Override
    public String toString() {
        // Goes through the getters rather than the fields, and quotes even the boolean, giving for
        // example isSendNow='true'.
        return "Folder{" +
                "entryId='" + getEntryId() + '\'' +
                ", path='" + getPath() + '\'' +
                ", name='" + getName() + '\'' +
                ", isSendNow='" + isSendNow() + '\'' +
                '}';
    }
}
