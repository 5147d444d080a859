// Stand-in for Realm Java: an ordered, live view of stored objects (RealmResults, RealmList).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
