package com.calvatro.project.component.cache;

import java.util.Arrays;

import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleCacheManager;

/** Cache types of the tests; each names its cache by the constant's name. NONE has no cache. */
public enum TestCacheType implements ICacheType {
    REDIS, PLAIN, NONE, LOCK, API, DICT;

    public String getCacheName() {
        return name();
    }

    public boolean isMemory() {
        return this == API || this == DICT;
    }

    public boolean isDistributed() {
        return this == LOCK;
    }

    /** A ProjectSpringCacheManager over these caches, as a service's configuration builds it. */
    public static ProjectSpringCacheManager manager(Cache... caches) {
        SimpleCacheManager simple = new SimpleCacheManager();
        simple.setCaches(Arrays.asList(caches));
        simple.afterPropertiesSet();
        ProjectSpringCacheManager manager = new ProjectSpringCacheManager();
        manager.setCacheManager(simple);
        return manager;
    }
}
