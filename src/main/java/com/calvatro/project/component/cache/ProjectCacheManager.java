package com.calvatro.project.component.cache;

/**
 * 缓存管理接口
 */
public interface ProjectCacheManager {
    /**
     * 默认缓存
     * @see #put(ICacheType, Object, Object, int)
     * @param type
     * @param key
     * @param value
     */
    public void put(ICacheType type, Object key, Object value);

    /**
     * 设定缓存
     * @param type
     * @param key
     * @param value
     * @param cacheSeconds
     */
    public void put(ICacheType type, Object key, Object value, int cacheSeconds);

    /**
     * Stores only if the key is free. A false return means another value already holds the key.
     */
    public boolean casPut(ICacheType type, Object key, Object value);

    public boolean casPut(ICacheType type, Object key, Object value, int cacheSeconds);


    /**
     * Returns null both for a missing key and for a stored null value.
     */
    public <T> T get(ICacheType type, Object key);

    /**
     * 比较获取，当put时只有前一个key不存在时可以放置，value为已经put的值
     * @param type
     * @param key
     * @param <T>
     * @return
     */
    public <T> T casGet(ICacheType type, Object key);


    public String getString(ICacheType type, Object key);

    public Object getObject(ICacheType type, Object key);

    public void evict(ICacheType type, Object key);

    public void clear(ICacheType type);

    /**
     * 获取缓存实现
     * @param type
     * @return
     */
    public Object getNativeCache(ICacheType type);

}
