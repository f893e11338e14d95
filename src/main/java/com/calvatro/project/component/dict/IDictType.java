package com.calvatro.project.component.dict;

import com.calvatro.project.component.cache.ICacheType;

/**
 * Identifies a dictionary; toString is its registry and cache key, and getCacheType selects the
 * cache region.
 */
public interface IDictType {

    ICacheType getCacheType();

    public String toString();
}
