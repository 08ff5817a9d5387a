/*
 * HashMap whose get falls back to a supplier for keys that are absent.
 */
package com.gallavio.util;

import functional.Supplier;

import java.util.HashMap;

public class DefaultMap<U,V> extends HashMap<U,V>{
    private Supplier<V> defaultSupplier;

    public DefaultMap(Supplier<V> defaultSupplier) {
        this.defaultSupplier = defaultSupplier;
    }

    @Override
    public V get(Object key){
        // Misses call the supplier anew and store nothing, and a key mapped to null still yields
        // null.
        return this.containsKey(key)?super.get(key):defaultSupplier.get();
    }

    @Override
    public V put(U u, V v){
        return super.put(u,v);
    }
}
