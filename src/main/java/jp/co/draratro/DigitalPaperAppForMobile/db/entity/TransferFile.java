/*
 * A Realm record for one file queued for transfer: an id, the time it was entered, a file path,
 * name and size, and an optional destination Folder. TransferFileRepository assigns ids through
 * nextId and lists records ordered by entryDate, then fileName, then fileSize.
 */
package jp.co.draratro.DigitalPaperAppForMobile.db.entity;

import io.realm.RealmObject;

import java.util.Date;

public class TransferFile extends RealmObject {

    /**
     * Not generated by Realm. Callers set it, typically from TransferFileRepository.nextId(),
     * which returns the current maximum plus one.
     */
    private long id;
    /**
     * The first sort key in TransferFileRepository.findAllSorted. That method refers to this field
     * and to fileName and fileSize by their literal names.
     */
    private Date entryDate;
    /**
     * TransferFileRepository.insertOrUpdate sets this to null before saving, while
     * insertWithFolder points it at a newly created Folder.
     */
    private Folder destination;
    private String filePath;
    private long fileSize;
    private String fileName;

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public void setDestination(Folder destination) {
        this.destination = destination;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Folder getDestination() {
        return destination;
    }

    public Date getEntryDate() {
        return entryDate;
    }

    @Override
    public String toString() {
        return "TransferFile{" +
                "id=" + getId() +
                ", filePath='" + getFilePath() + '\'' +
                ", fileName='" + getFileName() + '\'' +
                ", fileSize=" + getFileSize() +
                ", destination=" + getDestination() +
                ", entryDate=" + getEntryDate() +
                '}';
    }
}
