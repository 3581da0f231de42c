/*
 * Stand-in for the Realm database (io.realm, not available here), under the shrunken names the
 * app reaches it by. Realm's RealmObject: an object is managed while it belongs to a Realm's store.
 */
package io.realm;

public abstract class t {
    transient m realm;

    /** deleteFromRealm */
    public final void d() {
        if (realm != null) {
            realm.remove(this);
        }
    }

    /** isManaged */
    public final boolean e() {
        return realm != null;
    }

    /** getRealm */
    public final m f() {
        return realm;
    }
}
