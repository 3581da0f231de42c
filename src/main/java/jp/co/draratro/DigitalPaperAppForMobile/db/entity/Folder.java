package jp.co.draratro.DigitalPaperAppForMobile.db.entity;

import io.realm.ac;
import io.realm.internal.n;
import io.realm.t;

/**
 * Public getters and setters go through a, b, c, g, h and i rather than the fields, so a subclass
 * overriding those methods sees every access.
 */
public class Folder extends t implements ac {
    private String entryId;
    private String path;
    private String name;
    /**
     * Defaults to false until setSendNow is called.
     */
    private boolean sendNow;

    public Folder() {
        // b() runs only when the runtime class also implements n; a plain Folder skips it.
        if( this instanceof n) {
            ((n)this).b();
        }
    }


    @Override
    public String a() {
        return entryId;
    }

    @Override
    public void a(String entryId) {
        this.entryId = entryId;
    }

    @Override
    public void a(boolean sendNow) {
        this.sendNow = sendNow;
    }

    @Override
    public void b(String path) {
        this.path = path;
    }

    public void setSendNow(boolean sendNow) {
        a(sendNow);
    }

    @Override
    public void c(String name) {
        this.name = name;
    }

    public void setEntryId(String entryId) {
        a(entryId);
    }

    public void setPath(String path) {
        b(path);
    }

    public void setName(String name) {
        c(name);
    }

    @Override
    public String g() {
        return path;
    }

    @Override
    public String h() {
        return name;
    }

    @Override
    public boolean i() {
        return sendNow;
    }

    public String getEntryId() {
        return a();
    }

    public String getPath() {
        return g();
    }

    public String getName() {
        return h();
    }

    public boolean isSendNow() {
        return i();
    }

    @Override
    public String toString() {
        // The boolean is printed in quotes, like the strings.
        return "Folder{" +
                "entryId='" + getEntryId() + '\'' +
                ", path='" + getPath() + '\'' +
                ", name='" + getName() + '\'' +
                ", isSendNow='" + isSendNow() + '\'' +
                '}';
    }
}
