/*
 * Stand-in for the Realm database (io.realm, not available here), under the shrunken names the
 * app reaches it by. The accessors Realm generates for TransferFile.
 */
package io.realm;

import java.util.Date;

import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;

public interface ag {
    long a();

    void a(String filePath);

    void a(Date entryDate);

    void a(Folder destination);

    void b(long fileSize);

    void b(String fileName);

    String g();

    String h();

    long i();

    Folder j();

    Date k();
}
