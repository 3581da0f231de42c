package jp.co.draratro.DigitalPaperAppForMobile.db.entity;

import io.realm.ag;
import io.realm.internal.n;
import io.realm.t;

import java.util.Date;

/**
 * Every getter, and every setter except setId, routes through the ag methods, so subclass
 * overrides of those intercept them.
 */
public class TransferFile extends t implements ag{

    /**
     * id and fileSize are primitives, so an unset value reads as 0 rather than null.
     */
    private long id;
    private Date entryDate;
    private Folder destination;
    private String filePath;
    private long fileSize;
    private String fileName;


    public TransferFile() {
        // Runs b() only for instances whose class implements n.
        if( this instanceof n) {
            ((n)this).b();
        }
    }

    @Override
    public long a() {
        return id;
    }

    /**
     * assignId is not an interface override; setId writes the field through it directly.
     */
    public void assignId(long id) {
        this.id = id;
    }

    @Override
    public void a(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void a(Date entryDate) {
        this.entryDate = entryDate;
    }

    @Override
    public void a(Folder destination) {
        this.destination = destination;
    }

    @Override
    public void b(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public void b(String fileName) {
        this.fileName = fileName;
    }

    public void setEntryDate(Date entryDate) {
        a(entryDate);
    }

    public void setDestination(Folder destination) {
        a(destination);
    }

    public void setId(long id) {
        assignId(id);
    }

    public void setFilePath(String filePath) {
        a(filePath);
    }

    public void setFileSize(long fileSize) {
        b(fileSize);
    }

    public void setFileName(String fileName) {
        b(fileName);
    }

    @Override
    public String g() {
        return filePath;
    }

    @Override
    public String h() {
        return fileName;
    }

    @Override
    public long i() {
        return fileSize;
    }

    @Override
    public Folder j() {
        return destination;
    }

    @Override
    public Date k() {
        return entryDate;
    }

    public long getId() {
        return a();
    }

    public String getFilePath() {
        return g();
    }

    public String getFileName() {
        return h();
    }

    public long getFileSize() {
        return i();
    }

    public Folder getDestination() {
        return j();
    }

    public Date getEntryDate() {
        return k();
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
