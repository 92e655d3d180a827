// Stand-in for Realm (io.realm), whose native libraries run on Android only: one in-memory store
// per process, rows kept per model class.
package io.realm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps rows in a per-class map; unlike Realm, copyToRealm needs no transaction and returns the
 * object itself, not a managed copy.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static Realm defaultInstance;
    private final Map<Class<?>, RealmResults<RealmObject>> tables = new HashMap<>();

    public static void init(Context context) {
        defaultInstance = new Realm();
    }

    public static Realm getDefaultInstance() {
        if (defaultInstance == null)
            throw new IllegalStateException("Call Realm.init(Context) first");
        return defaultInstance;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((RealmResults<E>) tables.computeIfAbsent(clazz, c -> new RealmResults<>()));
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        tables.computeIfAbsent(object.getClass(), c -> new RealmResults<>()).add(object);
        return object;
    }

    public void close() {
    }
}
