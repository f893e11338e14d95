package com.calvatro.project.component.cache;

import com.calvatro.common.ocache.memcache.impl.InterceptorMemcacheProxy;
import com.calvatro.common.oredis.client.impl.InterceptorRedisProxy;
import com.calvatro.project.ZkTestServer;
import com.calvatro.project.component.cache.event.CacheClearEvent;
import com.calvatro.project.component.cache.event.CacheEvictEvent;
import com.calvatro.project.component.cache.impl.ExternalCache;
import com.calvatro.project.component.cache.impl.MemoryCache;
import com.calvatro.project.component.cache.impl.MemoryDistributedCache;
import com.calvatro.util.spring.SpringApplicationContext;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.calvatro.project.component.cache.ProjectSpringCacheManagerTest.Type.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProjectSpringCacheManagerTest {

    enum Type implements ICacheType {
        MEM, DIST, REDIS, MC, NONE;

        public String getCacheName() {
            return name();
        }

        public boolean isMemory() {
            return false;
        }

        public boolean isDistributed() {
            return false;
        }
    }

    private static final List<ApplicationEvent> events = new CopyOnWriteArrayList<>();
    private static AnnotationConfigApplicationContext ctx;
    private static RedissonClient redisson;
    private static MemcachedClient memcached;

    @BeforeClass
    public static void start() throws Exception {
        ZkTestServer.connectString();
        redisson = new RedissonClientBuilder().server("127.0.0.1").build();
        memcached = new XMemcachedClientBuilder("127.0.0.1:11211").build();
        SimpleCacheManager caches = new SimpleCacheManager();
        caches.setCaches(Arrays.asList(new MemoryCache("MEM"),
                new MemoryDistributedCache("DIST", new MemoryCache("DIST")),
                new ExternalCache("REDIS", new InterceptorRedisProxy(redisson)),
                new ExternalCache("MC", new InterceptorMemcacheProxy(memcached))));
        ProjectSpringCacheManager manager = new ProjectSpringCacheManager();
        manager.setCacheManager(caches);
        ctx = new AnnotationConfigApplicationContext();
        ctx.registerBean(SpringApplicationContext.class);
        ctx.registerBean(SimpleCacheManager.class, () -> caches);
        ctx.registerBean(ProjectSpringCacheManager.class, () -> manager);
        ctx.addApplicationListener(events::add);
        ctx.refresh();
    }

    @AfterClass
    public static void stop() throws Exception {
        ctx.close();
        redisson.shutdown();
        memcached.shutdown();
    }

    @Test
    public void everyCacheKindThroughTheManager() {
        ProjectCacheManager m = ctx.getBean(ProjectCacheManager.class);
        String p = UUID.randomUUID() + "-";
        for (Type t : new Type[] {MEM, DIST, REDIS, MC}) {
            m.put(t, p + "k", 5);
            m.put(t, p + "s", "v", 60);
            assertEquals(5, (Object) m.get(t, p + "k"));
            assertEquals("5", m.getString(t, p + "k"));
            assertEquals("v", m.getObject(t, p + "s"));
            assertTrue(m.casPut(t, p + "c", "a"));
            assertFalse(m.casPut(t, p + "c", "b"));
            assertEquals("a", m.casGet(t, p + "c"));
            m.evict(t, p + "k");
            assertNull(m.get(t, p + "k"));
            CacheEvictEvent e = (CacheEvictEvent) events.get(events.size() - 1);
            assertEquals(t, e.getType());
            assertEquals(p + "k", e.getKey());
        }
        m.put(REDIS, p + "d", 1);
        assertEquals(7_200_000, redisson.getBucket(p + "d").remainTimeToLive(), 5000);
        assertEquals(7_200_000, redisson.getBucket(p + "c").remainTimeToLive(), 5000);
        assertEquals(60_000, redisson.getBucket(p + "s").remainTimeToLive(), 5000);
        assertTrue(m.getNativeCache(REDIS) instanceof InterceptorRedisProxy);
        for (Type t : new Type[] {MEM, REDIS, MC}) {
            m.clear(t);
            assertNull(m.get(t, p + "s"));
            assertEquals(t, ((CacheClearEvent) events.get(events.size() - 1)).getType());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownCacheNameFails() {
        ctx.getBean(ProjectCacheManager.class).get(NONE, "k");
    }

    @Test(expected = BeanInitializationException.class)
    public void initRefusesAMissingCacheManager() {
        new ProjectSpringCacheManager().init();
    }
}
