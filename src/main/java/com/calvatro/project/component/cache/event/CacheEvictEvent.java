/*
 * Application event for a single evicted key: the cache type is the event source and the key is
 * kept beside it.
 */
package com.calvatro.project.component.cache.event;

import com.calvatro.project.component.cache.ICacheType;

import org.springframework.context.ApplicationEvent;

/**
 * 清空key事件
 */
public class CacheEvictEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Create a new ApplicationEvent.
     *  @param type 缓存type
     * @param key key
     */
    public CacheEvictEvent(ICacheType type, Object key) {
        // ApplicationEvent rejects a null source, so type must be non-null; key may be null.
        super(type);
        this.key = key;
    }

    private Object key;

    public ICacheType getType() {
        return (ICacheType) super.getSource();
    }

    public Object getKey() {
        return key;
    }
}
