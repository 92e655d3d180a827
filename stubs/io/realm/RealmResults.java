// Stand-in for Realm's results: a list of rows.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * sort returns a static copy, unlike Realm's live sorted results.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String field, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>();
        sorted.addAll(this);
        Comparator<E> comparator = Comparator.comparing(row -> (Comparable) row.get(field));
        sorted.sort(sortOrder == Sort.ASCENDING ? comparator : comparator.reversed());
        return sorted;
    }
}
