/*
 * Stand-in for the Realm database (io.realm, not available here), under the shrunken names the
 * app reaches it by. Realm's RealmQuery over all objects of one class.
 */
package io.realm;

public class RealmQuery<E extends t> {
    private final m realm;
    private final Class<E> type;

    RealmQuery(m realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    /** findAll */
    public x<E> a() {
        return new x<>(realm.all(type));
    }

    /** max(field): null when there are no objects */
    public Number a(String field) {
        Number max = null;
        for (E item : realm.all(type)) {
            Number value = (Number) k.value(item, field);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }
}
