// Stand-in for Realm Java: called after a commit that changed the watched results or object.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
