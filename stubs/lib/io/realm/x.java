/*
 * Stand-in for the Realm database (io.realm, not available here), under the shrunken names the
 * app reaches it by. Realm's RealmResults.
 */
package io.realm;

import java.util.Collection;

public class x<E> extends k<E> {
    x(Collection<E> items) {
        super(items);
    }
}
