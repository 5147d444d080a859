// Stand-in for Realm Java: an open instance of an in-memory store. Instances are shared per thread and
// configuration name, counted by getDefaultInstance/close, as Realm does.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm {
    private static final ThreadLocal<Map<String, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "realm-async-transaction");
        thread.setDaemon(true);
        return thread;
    });
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private final Thread thread = Thread.currentThread();
    private int openCount;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        return getInstance(configuration != null ? configuration : new RealmConfiguration("default.realm", 0, null));
    }

    private static Realm getInstance(RealmConfiguration configuration) {
        Map<String, Realm> open = OPEN.get();
        Realm realm = open.get(configuration.name);
        if (realm == null) {
            RealmStore store = RealmStore.named(configuration.name);
            store.open(configuration);
            realm = new Realm(configuration, store);
            open.put(configuration.name, realm);
        }
        realm.openCount++;
        return realm;
    }

    /**
     * Closing from another thread is allowed here; Realm throws IllegalStateException.
     */
    public void close() {
        if (openCount > 0 && --openCount == 0) {
            OPEN.get().remove(configuration.name, this);
            store.forgetThread(thread);
        }
    }

    public boolean isClosed() {
        return openCount == 0;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * This method, copyToRealm and copyToRealmOrUpdate also work outside a transaction here; Realm
     * throws IllegalStateException.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        return store.put(object, false);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        // A duplicate primary key is stored twice here; Realm throws.
        return store.put(object, false);
    }

    /** Copies into the stored object with the same @PrimaryKey value if there is one; otherwise stores it. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // Without a @PrimaryKey field this stores a new object here; Realm throws
        // IllegalArgumentException.
        return store.put(object, true);
    }

    /** Runs the transaction under the store's write lock; on an exception the objects stored before come back. */
    public void executeTransaction(Transaction transaction) {
        store.begin();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            store.cancel();
            throw e;
        }
        store.commit();
    }

    /** Runs the transaction on a background thread; the callbacks come on the caller's looper. */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        // Without a looper, the callbacks run on the background thread here; Realm throws when a
        // callback is given.
        Looper looper = Looper.myLooper();
        final Handler handler = looper == null ? null : new Handler(looper);
        final RealmConfiguration asyncConfiguration = configuration;
        ASYNC.execute(() -> {
            Throwable failure = null;
            Realm realm = getInstance(asyncConfiguration);
            try {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            } finally {
                realm.close();
            }
            final Throwable error = failure;
            Runnable callback = () -> {
                if (error == null) {
                    if (onSuccess != null) {
                        onSuccess.onSuccess();
                    }
                } else if (onError != null) {
                    onError.onError(error);
                } else {
                    Log.e("Realm", "Async transaction failed", error);
                }
            };
            if (handler != null) {
                handler.post(callback);
            } else {
                callback.run();
            }
        });
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
