package com.calvatro.project.component.cache.impl;

import com.google.common.collect.Sets;
import com.calvatro.cache.BaseProxy;
import com.calvatro.common.ocache.memcache.impl.InterceptorMemcacheProxy;
import com.calvatro.common.oredis.client.impl.InterceptorRedisProxy;
import com.calvatro.project.component.cache.IOdyCache;

import java.util.Set;
import java.util.concurrent.Callable;

import org.springframework.cache.Cache;
import org.springframework.cache.support.AbstractValueAdaptingCache;
import org.springframework.util.Assert;

/**
 * 基于外部（远程）缓存的包装实现：提供空值转换，以及基本的管理方法
 */
public class ExternalCache extends AbstractValueAdaptingCache implements IOdyCache {

    /**
     * local set to store keys, used by clear.
     */
    private Set<String> keyStore = Sets.newConcurrentHashSet();

    private String name;

    /**
     * Every key reaches the store as key.toString(), so keys with equal text share one entry.
     */
    private BaseProxy store;

    /**
     * Create an {@link ExternalCache} instance with the specified name and store.
     *
     * @param name  the name of the cache
     * @param cache base cache
     */
    public ExternalCache(String name, BaseProxy cache) {
        this(name, cache, false);
    }

    /**
     * Create an {@link ExternalCache} instance with the specified name, store and the
     * option to allow {@code null} values.
     *
     * @param name            the name of the cache
     * @param cache           base cache
     * @param allowNullValues whether to allow {@code null} values (adapting them to an internal
     *                        null holder value)
     */
    public ExternalCache(String name, BaseProxy cache, boolean allowNullValues) {
        super(allowNullValues);
        this.name = name;
        this.store = cache;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Object getNativeCache() {
        return store;
    }

    /**
     * Returns the object stored at the given key; if absent, loads it with the valueLoader
     * and caches it.
     *
     * @param key          the key of the entity to locate
     * @param valueLoader  the loader to use when no existing instance is found
     * @return the cached or loaded object
     * @throws IllegalArgumentException if the key argument is <code>null</code>
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Object key, Callable<T> valueLoader) {
        // A non-null read counts as a hit. On a miss the store is read again under the store lock,
        // so one loader runs at a time per store, across all keys.
        checkKey(key);
        Object v = store.get(key.toString());
        if (v != null) {
            return (T)v;
        }
        synchronized (store) {
            v = store.get(key.toString());
            if (v != null) {
                return (T)v;
            }
            T value;
            try {
                // A loader failure is wrapped in ValueRetrievalException with the key, and nothing
                // is stored.
                value = valueLoader.call();
            } catch (Throwable ex) {
                throw new ValueRetrievalException(key, valueLoader, ex);
            }
            // The loaded value is stored without a lifetime, and its key is recorded for clear.
            put(key, value);
            return value;
        }
    }

    @Override
    public void put(Object key, Object value) {
        checkKey(key);

        store.put(key.toString(), value);
        // Records the key so clear can remove it. Only keys written through this instance are
        // known.
        keyStore.add(key.toString());
    }

    @Override
    public void put(Object key, Object value, int cacheSeconds) {
        checkKey(key);

        store.putWithSecond(key.toString(), value, cacheSeconds);
        keyStore.add(key.toString());
    }

    @Override
    public boolean casPut(Object key, Object obj) {
        checkKey(key);
        boolean success = doCasPut(key, obj);

        if (success) {
            // Only a successful casPut records the key for clear.
            keyStore.add(key.toString());
        }
        return success;
    }


    @Override
    public boolean casPut(Object key, Object value, int timeout) {
        checkKey(key);
        boolean success = doCasPut(key, value, timeout);

        if (success) {
            keyStore.add(key.toString());
        }
        return success;
    }

    @Override
    public Object casGet(Object key) {
        checkKey(key);

        return doCasGet(key);
    }


    protected Object doCasGet(Object key) {
        // Memcache proxies use their own casGet. Redis and other stores use a plain get.
        if (store instanceof InterceptorMemcacheProxy) {
            return ((InterceptorMemcacheProxy) store).casGet(key.toString());
        } else if (store instanceof InterceptorRedisProxy) {
            return ((InterceptorRedisProxy) store).get(key.toString());
        } else {
            // no support
            return store.get(key.toString());
        }
    }

    protected boolean doCasPut(Object key, Object value) {
        if (store instanceof InterceptorMemcacheProxy) {
            return ((InterceptorMemcacheProxy) store).casPut(key.toString(), value);
        } else if (store instanceof InterceptorRedisProxy){
            return ((InterceptorRedisProxy) store).add(key.toString(), value);
        } else {
            // no support
            return store.add(key.toString(), value);
        }
    }

    /**
     * The timeout is passed divided by 60 with integer division: 150 seconds passes 2, and
     * anything under 60 passes 0.
     */
    protected boolean doCasPut(Object key, Object value, int timeout) {
        if (store instanceof InterceptorMemcacheProxy) {
            return ((InterceptorMemcacheProxy) store).casPut(key.toString(), value, timeout / 60);
        } else if (store instanceof InterceptorRedisProxy){
            return ((InterceptorRedisProxy) store).add(key.toString(), value, timeout / 60);
        } else {
            // no support
            return store.add(key.toString(), value, timeout / 60);
        }
    }

    @Override
    public ValueWrapper putIfAbsent(Object key, Object value) {
        checkKey(key);

        // Returns the prior value wrapped. Returns null when nothing was found, in which case the
        // value was written.
        Object existing = store.get(key.toString());
        if (existing == null) {
            put(key, value);
        }

        return toValueWrapper(existing);
    }

    @Override
    public void evict(Object key) {
        checkKey(key);

        store.remove(key.toString());
        keyStore.remove(key.toString());
    }

    @Override
    public void clear() {
        // Removes only keys recorded in keyStore. Other keys in the same remote store stay. Each key
        // is dropped from keyStore before the store, so a key written meanwhile stays recorded.
        for (String key : keyStore) {
            keyStore.remove(key);
            store.remove(key);
        }
    }

    @Override
    protected Object lookup(Object key) {
        // The inherited get methods call this and unwrap the stored value.
        checkKey(key);

        return store.get(key.toString());
    }

    private void checkKey(Object key) {
        Assert.notNull(key, "Parameter key is required");
    }

}
