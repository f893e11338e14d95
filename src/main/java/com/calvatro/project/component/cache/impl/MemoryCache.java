/*
 * In-process cache built on Spring's ConcurrentMapCache, with per-key expiry kept in a separate
 * map of deadlines. Expiry is lazy: lookup evicts a key whose deadline has passed, and putIfAbsent
 * and the loader-based get call lookup first, so an expired key counts as absent. A plain put(key,
 * value) sets no deadline and keeps any deadline set earlier for that key.
 */
package com.calvatro.project.component.cache.impl;

import com.google.common.collect.Maps;
import com.calvatro.project.component.cache.IOdyCache;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;

import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.core.serializer.support.SerializationDelegate;

public class MemoryCache extends ConcurrentMapCache implements IOdyCache {
    /**
     * Key to absolute expiry time in epoch milliseconds; keys without an entry never expire.
     */
    private Map<Object, Long> expireTimeMap = Maps.newConcurrentMap();

    public MemoryCache(String name, boolean allowNullValues) {
        super(name, allowNullValues);
    }

    public MemoryCache(String name, ConcurrentMap<Object, Object> store, boolean allowNullValues, SerializationDelegate serialization) {
        super(name, store, allowNullValues, serialization);
    }

    public MemoryCache(String name, ConcurrentMap<Object, Object> store, boolean allowNullValues) {
        super(name, store, allowNullValues);
    }

    public MemoryCache(String name) {
        super(name);
    }

    @Override
    public void put(Object key, Object value, int cacheSeconds) {
        long now = System.currentTimeMillis();
        // With now = 1,000,000 and 60 seconds the deadline is 1,060,000. The 1000L keeps the
        // multiplication in long, so large second counts do not overflow int.
        expireTimeMap.put(key, now + cacheSeconds * 1000L);

        super.put(key, value);
    }

    @Override
    public boolean casPut(Object key, Object value) {
        // Returns true when the key was absent and is now stored, or already held an equal value.
        // Any existing deadline is left unchanged.
        ValueWrapper wrapper = putIfAbsent(key, value);
        if (wrapper != null) {
            return Objects.equals(wrapper.get(), value);
        }
        return true;
    }

    @Override
    public boolean casPut(Object key, Object value, int cacheSeconds) {
        // An expired entry counts as absent. With an equal value the expiry is refreshed.
        ValueWrapper wrapper = putIfAbsent(key, value);
        if (wrapper != null && !Objects.equals(wrapper.get(), value)) {
            return false;
        }
        long now = System.currentTimeMillis();
        expireTimeMap.put(key, now + cacheSeconds * 1000L);
        return true;
    }

    @Override
    public ValueWrapper putIfAbsent(Object key, Object value) {
        // lookup evicts an expired entry, so it is free to take again
        lookup(key);
        return super.putIfAbsent(key, value);
    }

    @Override
    public <T> T get(Object key, Callable<T> valueLoader) {
        // lookup evicts an expired entry, so the loader runs again for it
        lookup(key);
        return super.get(key, valueLoader);
    }

    @Override
    public Object casGet(Object key) {
        // this.get goes through lookup, so an expired key yields null.
        ValueWrapper wrapper = this.get(key);
        if (wrapper == null) {
            return null ;
        }
        return wrapper.get();
    }

    @Override
    protected Object lookup(Object key) {
        long now = System.currentTimeMillis();
        Long expireTime = expireTimeMap.get(key);
        // The comparison is strict, so at exactly the deadline the entry is still served.
        if (expireTime != null && now > expireTime) {
            this.evict(key);
            return null;
        }

        return super.lookup(key);
    }

    @Override
    public void evict(Object key) {
        super.evict(key);

        // Dropping the deadline too keeps a later plain put from expiring on the old time.
        expireTimeMap.remove(key);
    }

    @Override
    public void clear() {
        super.clear();

        // Deadlines are cleared together with the values, so none outlive their entries.
        expireTimeMap.clear();


    }
}
