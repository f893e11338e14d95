package com.calvatro.project.component.cache;

import org.springframework.cache.Cache;

/**
 * 扩展的Cache使用
 */
public interface IOdyCache extends Cache {

    /**
     * 放置一个带过期时间的对象
     * @param key
     * @param value
     * @param timeout 单位秒
     */
    void put(Object key, Object value, int timeout);

    /**
     * 比较相同对象放置(确实是一个锁)
     * @param key
     * @param obj
     * @return
     */
    boolean casPut(Object key, Object obj);

    /**
     * 比较相同对象放置(确实是一个锁)
     * @param key
     * @param obj
     * @param timeout 单位秒
     * @return
     */
    boolean casPut(Object key, Object obj, int timeout);

    /**
     * Reads the value a key received through casPut, or null when the key holds nothing.
     */
    Object casGet(Object key);


}
