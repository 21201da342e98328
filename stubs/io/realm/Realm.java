/*
 * Stand-in for Realm Java (io.realm), whose native library is built for Android devices only and
 * cannot load on the JVM: an in-memory store with just the calls this app makes. The data lives
 * as long as the process; init starts it empty.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static List<RealmObject> store;

    private boolean closed;

    public static void init(Context context) {
        store = new ArrayList<>();
    }

    public static Realm getDefaultInstance() {
        if (store == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
        RealmResults<E> all = new RealmResults<>();
        for (RealmObject object : store) {
            if (clazz.isInstance(object)) {
                all.add(clazz.cast(object));
            }
        }
        return new RealmQuery<>(all);
    }

    public void executeTransaction(Transaction transaction) {
        // Unlike Realm, nothing is rolled back if this throws.
        transaction.execute(this);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        store.add(object);
        return object;
    }

    public void close() {
        closed = true;
    }
}
