package com.calvatro.project.component.cache.event;

import com.calvatro.project.component.cache.ICacheType;

import org.springframework.context.ApplicationEvent;

/**
 * 清空全局事件
 */
public class CacheClearEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Create a new ApplicationEvent.
     *
     * @param type 缓存Type
     * @throws IllegalArgumentException if source is null
     */
    public CacheClearEvent (ICacheType type) {
        // The type is the event source. Listeners read it back through getType, which casts the
        // source.
        super(type);
    }

    public ICacheType getType() {
        return (ICacheType) super.getSource();
    }
}
