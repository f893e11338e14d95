/*
 * Keeps a static registry of IDict sources, keyed by their type's toString, and answers lookups
 * from their maps. Each type's whole map is cached in ProjectCacheManager under "__DICT_" plus the
 * type string. DictBeanPostProcessor fills the registry during context startup. Each getter
 * fetches the cached map, loads it from IDict.getDictMap on a miss, then reads one entry.
 * evictCache drops a cached map so the next lookup reloads it. Unregistered types and absent keys
 * give null, or an empty map from getDictMap.
 */
package com.calvatro.project.component.dict;

import com.github.pagehelper.PageHelper;
import com.google.common.collect.Maps;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.util.spring.SpringApplicationContext;
import com.calvatro.util.value.ValueUtils;

import java.util.Map;

import org.springframework.context.ApplicationContextException;

/**
 * 字典管理
 *
 */
public abstract class DictManager {

    private static final String DICT_KEY_PREFIX = "__DICT_";

    /**
     * A plain HashMap that is written only by register and read without locking.
     */
    private static Map<String, IDict<?, ?>> map = Maps.newHashMap();

    static void register(IDictType type, IDict<?, ?> cache) throws ApplicationContextException {
        String key = type.toString();
        // A second IDict for the same type string is rejected rather than replacing the first.
        if (map.containsKey(key)) {
            throw new ApplicationContextException(cache + " register failed, Dict " + key + " had already registered by " + map.get(key));
        }
        map.put(key, cache);
    }

    public static String getString(IDictType type, DictKey key) {
        return ValueUtils.convert(getObject(type, key), String.class);
    }

    public static String getStringFromArray(IDictType type, DictKey key, int index) {
        Object[] objs = getObjects(type, key);
        if (objs != null) {
            // Casts without conversion, so a non-String element throws ClassCastException, and an
            // index outside the array throws ArrayIndexOutOfBoundsException.
            return (String) objs[index];
        }
        return null;
    }

    public static Long getLong(IDictType type, DictKey key) {
        return ValueUtils.convert(getObject(type, key), Long.class);
    }

    public static Long getLongFromArray(IDictType type, DictKey key, int index) {
        Object[] objs = getObjects(type, key);
        if (objs != null) {
            return ValueUtils.convert(objs[index], Long.class);
        }
        return null;
    }

    public static Object[] getObjects(IDictType type, DictKey key) {
        // The stored value must be an Object[] or null; any other value type throws
        // ClassCastException here.
        return (Object[]) getObject(type, key);
    }

    public static Object getObject(IDictType type, DictKey key) {
        IDict<DictKey, ?> cache = (IDict<DictKey, ?>) map.get(type.toString());
        if (cache != null) {
            Map<DictKey, ?> cacheMap = getCacheMap(cache, type);
            if (cacheMap != null)
                return cacheMap.get(key);
        }
        return null;
    }

    /**
     * Re-keys the map by the plain key string. Returns an empty map when the type is not
     * registered or its map is null.
     */
    public static Map<String, Object> getDictMap(IDictType type) {
        IDict<DictKey, ?> cache = (IDict<DictKey, ?>) map.get(type.toString());
        Map<String, Object> result = Maps.newHashMap();
        if (cache != null) {
            Map<DictKey, ?> cacheMap = getCacheMap(cache, type);
            if (cacheMap != null) {
                // DictKeys with the same getKey string collapse to one entry, and whichever is
                // iterated last wins.
                for (DictKey key : cacheMap.keySet()) {
                    result.put(key.getKey(), cacheMap.get(key));
                }
            }
        }
        return result;
    }

    public static void evictCache(IDictType type) {
        // Removes only the cached map; the IDict registration stays, so the next getter reloads
        // from getDictMap.
        getCacheManager().evict(type.getCacheType(), getCacheKey(type));
    }

    private static <T extends DictKey> Map<T, ?> getCacheMap(IDict<T, ?> cache, IDictType type) {
        Map<T, ?> cacheMap = getCacheManager().get(type.getCacheType(), getCacheKey(type));
        // On a miss the map is loaded and put back. A null from getDictMap is stored and returned
        // as is, and callers treat it as no entries.
        if (cacheMap == null) {
            // Clears any PageHelper paging pending on this thread so it cannot apply to whatever
            // query getDictMap runs.
            PageHelper.clearPage();
            cacheMap = cache.getDictMap();
            getCacheManager().put(type.getCacheType(), getCacheKey(type), cacheMap);
        }
        return cacheMap;
    }

    private static String getCacheKey(IDictType type) {
        // Example: a type whose toString is "CITY" is cached under "__DICT_CITY".
        return DICT_KEY_PREFIX + type.toString();
    }

    private static ProjectCacheManager getCacheManager() {
        // Looked up from the Spring context on every call, so these methods work only once the
        // context is available.
        return SpringApplicationContext.getBean(ProjectCacheManager.class);
    }
}
