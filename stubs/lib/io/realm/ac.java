/*
 * Stand-in for the Realm database (io.realm, not available here), under the shrunken names the
 * app reaches it by. The accessors Realm generates for Folder.
 */
package io.realm;

import java.lang.String;

public interface ac {
    String a();

    void a(String entryId);

    void a(boolean sendNow);

    void b(String path);

    void c(String name);

    String g();

    String h();

    boolean i();
}
