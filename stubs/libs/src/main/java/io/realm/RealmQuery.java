// Stand-in for Realm Java: a query over the stored objects of one model class, by field values.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final RealmStore store;
    private final Class<E> type;
    private final List<Object[]> filters = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> type) {
        this.store = store;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // An unknown field fails only when an object is checked, not at this call as in Realm.
        filters.add(new Object[]{fieldName, value});
        return this;
    }

    public E findFirst() {
        store.lock.lock();
        try {
            for (E item : store.all(type)) {
                if (matches(item, filters)) {
                    return item;
                }
            }
            return null;
        } finally {
            store.lock.unlock();
        }
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, type, new ArrayList<>(filters), null, null, null);
    }

    static boolean matches(Object item, List<Object[]> filters) {
        for (Object[] filter : filters) {
            if (!Objects.equals(RealmStore.value(item, (String) filter[0]), filter[1])) {
                return false;
            }
        }
        return true;
    }
}
