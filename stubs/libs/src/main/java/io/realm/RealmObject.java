// Stand-in for Realm Java: base class of the models. A managed object is the instance itself, held in its store.
package io.realm;

public abstract class RealmObject {
    /** The store holding this instance, or null while unmanaged. Transient, so Gson and serialization skip it. */
    transient RealmStore realmStore;

    /**
     * For an unmanaged object, this and addChangeListener do nothing here; Realm throws
     * IllegalArgumentException.
     */
    public final void deleteFromRealm() {
        RealmStore store = realmStore;
        if (store != null) {
            store.lock.lock();
            try {
                store.delete(this);
            } finally {
                store.lock.unlock();
            }
        }
    }

    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        RealmStore store = realmStore;
        if (store != null) {
            store.addListener(this, listener);
        }
    }

    public final void removeAllChangeListeners() {
        RealmStore store = realmStore;
        if (store != null) {
            store.removeListeners(this);
        }
    }
}
