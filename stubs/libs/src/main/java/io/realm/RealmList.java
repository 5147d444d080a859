// Stand-in for Realm Java: a list field of a model. Items added to the list of a stored object are stored too.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final List<E> items = new ArrayList<>();
    /** The store of the object owning this list, or null while unmanaged. */
    transient RealmStore store;
    /** Counts changes, so that sorted views know when to re-read the list. */
    transient int changes;

    public RealmList() {
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E item) {
        changes++;
        return items.set(index, managed(item));
    }

    @Override
    public void add(int index, E item) {
        changes++;
        // Adding to a stored object's list needs no transaction here; Realm throws
        // IllegalStateException outside one.
        items.add(index, managed(item));
    }

    @Override
    public E remove(int index) {
        changes++;
        return items.remove(index);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        // On an unmanaged list this still gives sorted results, while Realm throws
        // UnsupportedOperationException.
        return new RealmResults<>(store, null, null, this, fieldName, sortOrder);
    }

    @SuppressWarnings("unchecked")
    private E managed(E item) {
        RealmStore owner = store;
        if (owner == null || !(item instanceof RealmObject)) {
            return item;
        }
        owner.lock.lock();
        try {
            return (E) owner.manage((RealmObject) item, false);
        } finally {
            owner.lock.unlock();
        }
    }

    /** Called by the store (lock held) when the owning object is stored. */
    @SuppressWarnings("unchecked")
    void attach(RealmStore owner, boolean update) {
        store = owner;
        for (int i = 0; i < items.size(); i++) {
            E item = items.get(i);
            if (item instanceof RealmObject) {
                E stored = (E) owner.manage((RealmObject) item, update);
                if (stored != item) {
                    items.set(i, stored);
                    changes++;
                }
            }
        }
    }

    /** Drops a deleted object (store lock held). */
    void removeSame(Object object) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) == object) {
                items.remove(i);
                changes++;
            }
        }
    }
}
