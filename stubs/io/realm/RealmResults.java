/* Part of the in-memory stand-in for Realm Java (see Realm.java): query results, sortable by a field. */
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A fixed list, unlike Realm's live results, and it reads only public fields, unlike Realm, which
 * also finds private model fields.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>();
        sorted.addAll(this);
        Comparator<E> byField = Comparator.comparing(object -> (Comparable<Object>) field(object, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        sorted.sort(sortOrder == Sort.ASCENDING ? byField : byField.reversed());
        return sorted;
    }

    static Object field(Object object, String fieldName) {
        try {
            return object.getClass().getField(fieldName).get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "'", e);
        }
    }
}
