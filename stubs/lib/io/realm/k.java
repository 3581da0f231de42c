/*
 * Stand-in for the Realm database (io.realm, not available here), under the shrunken names the
 * app reaches it by. Realm's ordered results (a snapshot here) with sorting by field names.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class k<E> extends ArrayList<E> {
    k(Collection<E> items) {
        super(items);
    }

    /** sort(field, order) */
    public x<E> a(String field, aa order) {
        return a(new String[]{field}, new aa[]{order});
    }

    /** sort(fields, orders) */
    public x<E> a(String[] fields, aa[] orders) {
        Comparator<E> comparator = (l, r) -> 0;
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            Comparator<E> next = Comparator.comparing(o -> (Comparable) value(o, field),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(orders[i] == aa.DESCENDING ? next.reversed() : next);
        }
        x<E> sorted = new x<>(this);
        sorted.sort(comparator);
        return sorted;
    }

    static Object value(Object o, String field) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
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
