/*
 * Tests ProjectSpringCacheManager through its ProjectCacheManager bean, built over a Redis-backed
 * ExternalCache named REDIS and a plain ConcurrentMapCache named PLAIN, with Redis on 127.0.0.1.
 * The context registers SpringApplicationContext and records every application event in events, so
 * evict and clear are checked by reading the last event published. Each test prefixes its keys
 * with a random UUID, so runs sharing the server do not collide.
 */
package com.calvatro.project.component.cache;

import com.calvatro.common.oredis.client.impl.InterceptorRedisProxy;
import com.calvatro.project.component.cache.event.CacheClearEvent;
import com.calvatro.project.component.cache.event.CacheEvictEvent;
import com.calvatro.project.component.cache.impl.ExternalCache;
import com.calvatro.util.spring.SpringApplicationContext;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.calvatro.project.component.cache.TestCacheType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProjectSpringCacheManagerTest {

    private static final List<ApplicationEvent> events = new CopyOnWriteArrayList<>();
    private static AnnotationConfigApplicationContext ctx;
    private static RedissonClient redisson;
    private static ProjectCacheManager m;

    @BeforeClass
    public static void start() {
        // No port is given, so the client uses Redis's default 6379.
        redisson = new RedissonClientBuilder().server("127.0.0.1").build();
        ProjectSpringCacheManager manager = manager(new ExternalCache(REDIS.name(), new InterceptorRedisProxy(redisson)),
                new ConcurrentMapCache(PLAIN.name()));
        ctx = new AnnotationConfigApplicationContext();
        ctx.registerBean(SpringApplicationContext.class);
        ctx.registerBean(ProjectSpringCacheManager.class, () -> manager);
        // Registered before refresh, so events published during startup are recorded as well.
        ctx.addApplicationListener(events::add);
        ctx.refresh();
        m = ctx.getBean(ProjectCacheManager.class);
    }

    @AfterClass
    public static void stop() {
        ctx.close();
        redisson.shutdown();
    }

    @Test
    public void lifetimesReachTheStoreEvictAndClearPublish() {
        String p = UUID.randomUUID() + "-";
        m.put(REDIS, p + "d", 5);
        m.put(REDIS, p + "s", "v", 60);
        assertTrue(m.casPut(REDIS, p + "c", "a"));
        assertFalse(m.casPut(REDIS, p + "c", "b"));
        assertEquals("a", m.casGet(REDIS, p + "c"));
        // With no lifetime, put and casPut both leave a TTL of two hours (7,200,000 ms), while the
        // explicit 60 s gives 60,000 ms. A 5 s tolerance allows for elapsed time.
        assertEquals(7_200_000, redisson.getBucket(p + "d").remainTimeToLive(), 5000);
        assertEquals(7_200_000, redisson.getBucket(p + "c").remainTimeToLive(), 5000);
        assertEquals(60_000, redisson.getBucket(p + "s").remainTimeToLive(), 5000);
        // getString returns the stored integer 5 as the text "5".
        assertEquals("5", m.getString(REDIS, p + "d"));
        assertTrue(m.getNativeCache(REDIS) instanceof InterceptorRedisProxy);

        m.evict(REDIS, p + "d");
        assertNull(m.get(REDIS, p + "d"));
        // Reads the last event, so any event published after evict and before this line would
        // break the check.
        CacheEvictEvent e = (CacheEvictEvent) events.get(events.size() - 1);
        assertEquals(REDIS, e.getType());
        assertEquals(p + "d", e.getKey());
        m.clear(REDIS);
        // Clear empties the whole REDIS cache, including the entry stored by casPut.
        assertNull(m.getObject(REDIS, p + "s"));
        assertNull(m.casGet(REDIS, p + "c"));
        assertEquals(REDIS, ((CacheClearEvent) events.get(events.size() - 1)).getType());
    }

    @Test
    public void plainSpringCacheTakesNoLifetime() {
        String p = UUID.randomUUID() + "-";
        // The plain cache ignores the 60 s lifetime but still stores the value.
        m.put(PLAIN, p + "k", 5, 60);
        assertEquals(5, (Object) m.get(PLAIN, p + "k"));
        assertNull(m.casGet(PLAIN, p + "c"));
        assertTrue(m.casPut(PLAIN, p + "c", "a", 60));
        assertFalse(m.casPut(PLAIN, p + "c", "b"));
        assertEquals("a", m.casGet(PLAIN, p + "c"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownCacheNameFails() {
        // NONE has no cache in the manager, so any lookup on it throws.
        m.get(NONE, "k");
    }

    @Test(expected = BeanInitializationException.class)
    public void initRefusesAMissingCacheManager() {
        // No cache manager was set, so init fails.
        new ProjectSpringCacheManager().init();
    }
}
