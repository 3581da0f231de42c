/*
 * Stand-in for the Realm database (io.realm, not available here). Realm's RealmObject: an object
 * is managed while it belongs to a Realm's store.
 */
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    public final void deleteFromRealm() {
        // An unmanaged object is ignored here, unlike Realm, which throws IllegalArgumentException
        // for it.
        if (realm != null) {
            realm.remove(this);
        }
    }

    public final boolean isManaged() {
        return realm != null;
    }
}
