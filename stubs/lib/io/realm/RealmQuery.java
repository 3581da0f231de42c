/*
 * Stand-in for the Realm database (io.realm, not available here). Realm's RealmQuery over all
 * objects of one class.
 */
package io.realm;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> type;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm.all(type));
    }

    /** null when there are no objects */
    public Number max(String field) {
        Number max = null;
        for (E item : realm.all(type)) {
            Number value = (Number) RealmResults.value(item, field);
            // The field's own boxed value is returned, for example an Integer for an int field,
            // unlike Realm, which returns a Long.
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }
}
