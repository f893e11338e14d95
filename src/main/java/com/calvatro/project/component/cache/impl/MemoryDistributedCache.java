/*
 * Keeps every read and write in a local MemoryCache and uses a MessageManager only to spread evict
 * and clear to other instances subscribed to the same topics. Each instance gets a random id and
 * sends it with its messages, so its own handler skips what it published. Puts are never
 * broadcast, so other instances keep whatever values they hold. Messages carry no cache name, so a
 * receiving handler clears or evicts its own memoryCache whichever cache sent the message.
 */
package com.calvatro.project.component.cache.impl;

import com.calvatro.project.component.cache.IOdyCache;
import com.calvatro.project.component.mq.MessageManager;
import com.calvatro.project.component.mq.ZkMessageManager;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于本地内存的分布式缓存方案
 */
public class MemoryDistributedCache implements IOdyCache {
    private static Logger logger = LoggerFactory.getLogger(MemoryDistributedCache.class);


    private static final String CLEAR_TOPIC = "MemoryDistributedCache_Clear";
    private static final String EVICT_TOPIC = "MemoryDistributedCache_Evict";

    /**
     * Random per instance; used to recognize and skip this instance's own messages.
     */
    private String id = UUID.randomUUID().toString();

    private String name;
    private MemoryCache memoryCache;
    private MessageManager messageManager;


    public MemoryDistributedCache(String name, MemoryCache memoryCache) {
        this(name, memoryCache, null);
    }
    /**
     * Without a MessageManager a ZkMessageManager is created. Both subscriptions are registered
     * here, before the object is returned.
     */
    public MemoryDistributedCache(String name, MemoryCache memoryCache, MessageManager messageManager) {
        this.name = name;
        this.memoryCache = memoryCache;
        this.messageManager = messageManager;
        if(messageManager == null) {
            this.messageManager = new ZkMessageManager();
        }

        // The clear payload is only the sender id.
        this.messageManager.subscribe(CLEAR_TOPIC, String.class, m -> {
            // 自身发出的消息不再重复清除
            if (id.equals(m)) {
                return;
            }

            logger.info("Clear cache by message");
            memoryCache.clear();
        });
        this.messageManager.subscribe(EVICT_TOPIC, String.class, m -> {
            // The evict payload is "senderId,key". A UUID holds no comma, so the first comma
            // splits them: "ab-12,user:1" yields key "user:1".
            int splitIndex = m.indexOf(",");
            String senderId = m.substring(0, splitIndex);
            if (this.id.equals(senderId)) {
                logger.info("Skip evict message[{}] on id {}", m, senderId);
                return;
            }
            String key = m.substring(splitIndex + 1);
            logger.info("Evict key {} by message", key);
            // The key arrives as a String, so it matches only entries whose local key equals that
            // string, not a non-String key with the same text.
            memoryCache.evict(key);
        });
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getNativeCache() {
        return memoryCache.getNativeCache();
    }

    @Override
    public ValueWrapper get(Object key) {
        return memoryCache.get(key);
    }

    @Override
    public <T> T get(Object key, Class<T> type) {
        return memoryCache.get(key, type);
    }

    @Override
    public <T> T get(Object key, Callable<T> valueLoader) {
        return memoryCache.get(key, valueLoader);
    }

    @Override
    public void put(Object key, Object value) {
        memoryCache.put(key, value);
    }

    @Override
    public ValueWrapper putIfAbsent(Object key, Object value) {
        return memoryCache.putIfAbsent(key, value);
    }

    @Override
    public void evict(Object key) {
        memoryCache.evict(key);
        // Eviction is local first; the key is sent as its string form.
        notify(EVICT_TOPIC, id + "," + key);
        logger.info("evict {} key : {}" , name, id + "," + key);
    }

    @Override
    public void clear() {
        memoryCache.clear();
        notify(CLEAR_TOPIC, id);
        logger.info("clear {} key : {}" , name, id);
    }

    @Override
    public void put(Object key, Object value, int cacheSeconds) {
        // A timed put stays local, like every other write.
        memoryCache.put(key, value, cacheSeconds);
    }

    @Override
    public boolean casPut(Object key, Object obj) {
        return memoryCache.casPut(key, obj);
    }

    @Override
    public boolean casPut(Object key, Object value, int timeout) {
        return memoryCache.casPut(key, value, timeout);
    }

    @Override
    public Object casGet(Object key) {
        return memoryCache.casGet(key);
    }

    private void notify(String topic, Object data) {
        messageManager.publish(topic, data);
    }
}
