// Stand-in for Realm's query: filters the stored rows by a field read by name.
package io.realm;

import java.util.Objects;

/**
 * Filters copy rows; findAll returns a snapshot, unlike Realm's live, auto-updating results.
 */
public class RealmQuery<E extends RealmObject> {

    private final RealmResults<E> rows;

    RealmQuery(RealmResults<E> rows) {
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        RealmResults<E> matching = new RealmResults<>();
        for (E row : rows)
            if (Objects.equals(row.get(field), value))
                matching.add(row);
        return new RealmQuery<>(matching);
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        results.addAll(rows);
        return results;
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
