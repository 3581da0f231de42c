/*
 * Stand-in for the Realm database (io.realm, not available here), under the shrunken names the
 * app reaches it by. The accessors Realm generates for RecentTransfer.
 */
package io.realm;

import java.util.Date;

import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;

public interface ae {
    Folder a();

    void a(Date sentDate);

    void a(Folder folder);

    Date g();
}
