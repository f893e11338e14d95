/*
 * Resolves each ICacheType to a Spring Cache by its cache name through an injected CacheManager,
 * then forwards the call to that cache. When the cache is an IOdyCache it uses the extended timed
 * put, casPut and casGet; otherwise it falls back to plain Spring Cache calls and ignores expiry.
 * Puts and casPuts lock on the interned key string. Evict and clear publish an application event
 * after changing the cache. The cacheManager setter must run before init.
 */
package com.calvatro.project.component.cache;

import com.calvatro.project.component.cache.event.CacheClearEvent;
import com.calvatro.project.component.cache.event.CacheEvictEvent;
import com.calvatro.util.spring.SpringApplicationContext;
import com.calvatro.util.value.ValueUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.util.Assert;

public class ProjectSpringCacheManager implements ProjectCacheManager {
    /**
     * 2 * 60 * 60 = 7200 seconds, used by the put and casPut overloads that take no time.
     */
    private static final int DEFAULT_CACHE_SECONDS = 2 * 60 * 60;// 缓存过期时间
    private CacheManager cacheManager;

    private int defaultCacheSeconds = DEFAULT_CACHE_SECONDS;

    public int getDefaultCacheSeconds() {
        return defaultCacheSeconds;
    }

    public void setDefaultCacheSeconds(int defaultCacheSeconds) {
        this.defaultCacheSeconds = defaultCacheSeconds;
    }

    @PostConstruct
    public void init() {
        // Failing here at startup avoids a NullPointerException on the first getCache call.
        if (cacheManager == null) {
            throw new BeanInitializationException("Property cacheManager is required");
        }
    }

    public void put(ICacheType type, Object key, Object value) {
        put(type, key, value, defaultCacheSeconds);
    }

    /**
     * Keys with equal toString() lock the same interned string, so writes to one key in different
     * cache types also wait for each other.
     */
    @Override
    public void put(ICacheType type, Object key, Object value, int cacheSeconds) {
        // 按key加锁
        synchronized (key.toString().intern()) {
            Cache cache = getCache(type);
            if (cache instanceof IOdyCache) {
                ((IOdyCache) cache).put(key, value, cacheSeconds);
            } else {
                // A plain Spring Cache has no expiry argument, so cacheSeconds is dropped here.
                getCache(type).put(key, value);
            }
        }
    }

    public boolean casPut(ICacheType type, Object key, Object value) {
        return casPut(type, key, value, defaultCacheSeconds);
    }

    public boolean casPut(ICacheType type, Object key, Object value, int cacheSeconds) {
        synchronized (key.toString().intern()) {
            Cache cache = getCache(type);
            if (cache instanceof IOdyCache) {
                return ((IOdyCache) cache).casPut(key, value, cacheSeconds);
            } else {
                // putIfAbsent returns null only when nothing was mapped, so true means this call
                // stored the value.
                Cache.ValueWrapper wrapper = getCache(type).putIfAbsent(key, value);
                return wrapper == null;
            }
        }
    }

    /**
     * Without IOdyCache this reads the same way as get. The cast to T is unchecked, so a type
     * mismatch surfaces only where the caller uses the result.
     */
    public <T> T casGet(ICacheType type, Object key) {
        Cache cache = getCache(type);
        if (cache instanceof IOdyCache) {
            return (T) ((IOdyCache) cache).casGet(key);
        } else {
            Cache.ValueWrapper wrapper = cache.get(key);
            if (wrapper == null) {
                return null;
            }
            return (T) wrapper.get();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(ICacheType type, Object key) {
        // Both a missing entry and a cached null value end up returning null.
        Cache.ValueWrapper wrapper = getCache(type).get(key);
        if (wrapper == null) {
            return null;
        }
        return (T) wrapper.get();
    }

    @Override
    public String getString(ICacheType type, Object key) {
        Object value = getCache(type).get(key, Object.class);
        return ValueUtils.convert(value, String.class);
    }

    @Override
    public Object getObject(ICacheType type, Object key) {
        return getCache(type).get(key, Object.class);
    }

    @Override
    public void evict(ICacheType type, Object key) {
        // Unlike put, evict takes no key lock.
        getCache(type).evict(key);
        SpringApplicationContext.publishEvent(new CacheEvictEvent(type, key));
    }

    @Override
    public void clear(ICacheType type) {
        getCache(type).clear();
        SpringApplicationContext.publishEvent(new CacheClearEvent(type));
    }

    @Override
    public Object getNativeCache(ICacheType type) {
        return getCache(type).getNativeCache();
    }

    /**
     * Every public method resolves its cache here. A null type fails the Assert with
     * IllegalArgumentException, and an unknown name throws rather than returning null.
     */
    private Cache getCache(ICacheType type) {
        Assert.notNull(type, "Parameter type is required");
        Cache cache = cacheManager.getCache(type.getCacheName());
        if (cache == null) {
            throw new IllegalArgumentException("Cache " + type.getCacheName() + " is not found");
        }
        return cache;
    }


    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }
}
