// Stand-in for Realm Java (no Realm API): the in-memory store behind one configuration name. Objects are kept
// as the model instances themselves, one list per class; fields are read by reflection.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    /** Held for a whole write transaction, and while reading. */
    final ReentrantLock lock = new ReentrantLock();
    final RealmSchema schema = new RealmSchema();
    /** Raised on every change, so that results know when to re-read. */
    volatile long version;
    private long schemaVersion = -1;
    private Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private Map<Class<?>, List<RealmObject>> backup;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    static synchronized RealmStore named(String name) {
        RealmStore store = STORES.get(name);
        if (store == null) {
            store = new RealmStore();
            STORES.put(name, store);
        }
        return store;
    }

    /** Runs the migration when this store was opened before with an older schema version. */
    void open(RealmConfiguration configuration) {
        lock.lock();
        try {
            if (schemaVersion >= 0 && schemaVersion < configuration.schemaVersion && configuration.migration != null) {
                configuration.migration.migrate(new DynamicRealm(this), schemaVersion, configuration.schemaVersion);
            }
            // A lower version than the last one is accepted here and the higher one kept; Realm
            // throws IllegalArgumentException.
            schemaVersion = Math.max(schemaVersion, configuration.schemaVersion);
        } finally {
            lock.unlock();
        }
    }

    /** The stored fields of a model class: not static, transient or @Ignore. */
    static synchronized List<Field> fields(Class<?> type) {
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            FIELDS.put(type, fields);
        }
        return fields;
    }

    static Object value(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return get(field, object);
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + object.getClass().getSimpleName());
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<RealmObject> table(Class<?> type) {
        List<RealmObject> table = tables.get(type);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(type, table);
        }
        return table;
    }

    /** The stored objects of a class (lock held). */
    @SuppressWarnings("unchecked")
    <E> List<E> all(Class<E> type) {
        return (List<E>) table(type);
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> E put(E object, boolean update) {
        lock.lock();
        try {
            return (E) manage(object, update);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stores an object and the objects it refers to (lock held). With update, an object whose @PrimaryKey value
     * is already stored is copied into the stored one, which is returned.
     */
    RealmObject manage(RealmObject object, boolean update) {
        if (object.realmStore == this) {
            return object;
        }
        Field key = null;
        if (update) {
            for (Field field : fields(object.getClass())) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    key = field;
                }
            }
        }
        if (key != null) {
            Object id = get(key, object);
            for (RealmObject stored : table(object.getClass())) {
                if (Objects.equals(get(key, stored), id)) {
                    for (Field field : fields(object.getClass())) {
                        set(field, stored, get(field, object));
                    }
                    link(stored, true);
                    version++;
                    return stored;
                }
            }
        }
        object.realmStore = this;
        table(object.getClass()).add(object);
        link(object, update);
        version++;
        return object;
    }

    private void link(RealmObject owner, boolean update) {
        for (Field field : fields(owner.getClass())) {
            Object value = get(field, owner);
            if (value instanceof RealmObject) {
                RealmObject stored = manage((RealmObject) value, update);
                if (stored != value) {
                    set(field, owner, stored);
                }
            } else if (value instanceof RealmList) {
                ((RealmList<?>) value).attach(this, update);
            }
        }
    }

    private List<RealmObject> everything() {
        List<RealmObject> objects = new ArrayList<>();
        for (List<RealmObject> table : tables.values()) {
            objects.addAll(table);
        }
        return objects;
    }

    /** Removes an object, and every reference to it from other stored objects (lock held). */
    void delete(RealmObject object) {
        if (object.realmStore != this) {
            return;
        }
        List<RealmObject> table = table(object.getClass());
        for (int i = table.size() - 1; i >= 0; i--) {
            if (table.get(i) == object) {
                table.remove(i);
            }
        }
        object.realmStore = null;
        for (RealmObject owner : everything()) {
            for (Field field : fields(owner.getClass())) {
                Object value = get(field, owner);
                if (value == object) {
                    set(field, owner, null);
                } else if (value instanceof RealmList) {
                    ((RealmList<?>) value).removeSame(object);
                }
            }
        }
        version++;
    }

    void begin() {
        lock.lock();
        backup = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            backup.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    /** Stores what stored objects were given to refer to during the transaction, then tells the listeners. */
    void commit() {
        try {
            for (RealmObject object : everything()) {
                link(object, false);
            }
            version++;
            backup = null;
        } finally {
            lock.unlock();
        }
        for (Registration registration : registrations) {
            Runnable check = () -> {
                if (registrations.contains(registration)) {
                    Object now = snapshot(registration.target);
                    if (!now.equals(registration.last)) {
                        registration.last = now;
                        registration.listener.onChange(registration.target);
                    }
                }
            };
            Handler handler = registration.handler;
            if (handler == null || handler.getLooper().getThread() == Thread.currentThread()) {
                check.run();
            } else {
                handler.post(check);
            }
        }
    }

    /** Puts back the objects stored before the transaction (field values stay as they are). */
    void cancel() {
        // Realm's cancel also reverts field values, so values set in a failed transaction survive
        // only in this stub.
        try {
            for (RealmObject object : everything()) {
                object.realmStore = null;
            }
            tables = backup;
            backup = null;
            for (RealmObject object : everything()) {
                object.realmStore = this;
            }
            version++;
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    void addListener(Object target, RealmChangeListener<?> listener) {
        Registration registration = new Registration(target, (RealmChangeListener<Object>) listener);
        registration.last = snapshot(target);
        registrations.add(registration);
    }

    void removeListener(Object target, RealmChangeListener<?> listener) {
        registrations.removeIf(r -> r.target == target && r.listener == listener);
    }

    void removeListeners(Object target) {
        registrations.removeIf(r -> r.target == target);
    }

    /** Drops the listeners of a thread once its last Realm instance of this store is closed. */
    void forgetThread(Thread thread) {
        registrations.removeIf(r -> r.thread == thread);
    }

    /** What a listener watches: the items of results and their values, or the values of an object. */
    private List<Object> snapshot(Object target) {
        lock.lock();
        try {
            List<Object> values = new ArrayList<>();
            if (target instanceof RealmResults) {
                for (Object item : (RealmResults<?>) target) {
                    values.add(item);
                    values.add(snapshot(item));
                }
            } else if (target instanceof RealmObject && ((RealmObject) target).realmStore == this) {
                for (Field field : fields(target.getClass())) {
                    Object value = get(field, target);
                    values.add(value instanceof RealmList ? new ArrayList<>((RealmList<?>) value) : value);
                }
            }
            return values;
        } finally {
            lock.unlock();
        }
    }

    private static final class Registration {
        final Object target;
        final RealmChangeListener<Object> listener;
        final Thread thread = Thread.currentThread();
        /** Delivers to the registering thread's looper; null on a thread without one. */
        final Handler handler;
        Object last;

        Registration(Object target, RealmChangeListener<Object> listener) {
            this.target = target;
            this.listener = listener;
            Looper looper = Looper.myLooper();
            this.handler = looper == null ? null : new Handler(looper);
        }
    }
}
