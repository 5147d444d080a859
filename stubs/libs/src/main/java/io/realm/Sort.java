// Stand-in for Realm Java: sort order of RealmResults.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
