/*
 * Stand-in for the Realm database (io.realm, not available here). Realm's RealmResults (a
 * snapshot here) with sorting by field names.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class RealmResults<E> extends ArrayList<E> {
    RealmResults(Collection<E> items) {
        super(items);
    }

    public RealmResults<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    public RealmResults<E> sort(String[] fields, Sort[] orders) {
        Comparator<E> comparator = (l, r) -> 0;
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            Comparator<E> next = Comparator.comparing(o -> (Comparable) value(o, field),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(orders[i] == Sort.DESCENDING ? next.reversed() : next);
        }
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(comparator);
        return sorted;
    }

    static Object value(Object o, String field) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // Only a field declared in the object's class or its superclasses is found here,
                // unlike Realm, which also accepts dotted paths into linked objects.
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + field + " in " + o.getClass());
    }
}
