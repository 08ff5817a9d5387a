package com.altarel.IMP.medialibrary.sql;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The entities the database has loaded, by row id, held weakly: while the app keeps an entity,
 * reading its row again gives the same object. purge drops the ids whose entity is gone.
 */
public class EntityStorage<T> {

    private final Map<Long, WeakReference<T>> entities = new HashMap<>();

    public synchronized void put(long id, T entity) {
        entities.put(id, new WeakReference<>(entity));
    }

    public synchronized T get(long id) {
        WeakReference<T> ref = entities.get(id);
        return ref != null ? ref.get() : null;
    }

    public synchronized void remove(long id) {
        entities.remove(id);
    }

    public synchronized void clear() {
        entities.clear();
    }

    public synchronized void purge() {
        for (Iterator<WeakReference<T>> it = entities.values().iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }
}
