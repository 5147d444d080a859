// Stand-in for Realm Java: the live result of a query or of a sorted list; re-read whenever the store or list changed.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmStore store;
    private final Class<E> type;
    private final List<Object[]> filters;
    private final RealmList<E> list;
    private final String sortField;
    private final Sort sortOrder;
    private List<E> items = Collections.emptyList();
    private long seenVersion = -1;
    private int seenChanges = -1;

    /** Either type with filters (a query) or list (a list's items) is given. */
    RealmResults(RealmStore store, Class<E> type, List<Object[]> filters, RealmList<E> list, String sortField, Sort sortOrder) {
        this.store = store;
        this.type = type;
        this.filters = filters;
        this.list = list;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @Override
    public E get(int index) {
        return items().get(index);
    }

    @Override
    public int size() {
        return items().size();
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        // An unknown sort field fails only when the results are first read; Realm throws at this
        // call.
        return new RealmResults<>(store, type, filters, list, fieldName, sortOrder);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // A thread without a looper is accepted here, and its listeners then run on the committing
        // thread; Realm throws IllegalStateException.
        if (store != null) {
            store.addListener(this, listener);
        }
    }

    void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (store != null) {
            store.removeListener(this, listener);
        }
    }

    private List<E> items() {
        if (store != null) {
            store.lock.lock();
        }
        try {
            long version = store == null ? 0 : store.version;
            int changes = list == null ? 0 : list.changes;
            if (version != seenVersion || changes != seenChanges) {
                List<E> found = new ArrayList<>();
                if (list != null) {
                    found.addAll(list);
                } else {
                    for (E item : store.all(type)) {
                        if (RealmQuery.matches(item, filters)) {
                            found.add(item);
                        }
                    }
                }
                if (sortField != null) {
                    Comparator<E> byField = (a, b) -> compare(RealmStore.value(a, sortField), RealmStore.value(b, sortField));
                    Collections.sort(found, sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
                }
                items = found;
                seenVersion = version;
                seenChanges = changes;
            }
            return items;
        } finally {
            if (store != null) {
                store.lock.unlock();
            }
        }
    }

    /** Nulls sort first, as the smallest value. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
