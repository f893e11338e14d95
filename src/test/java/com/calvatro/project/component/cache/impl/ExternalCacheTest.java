package com.calvatro.project.component.cache.impl;

import com.calvatro.cache.BaseProxy;
import com.calvatro.common.ocache.memcache.impl.InterceptorMemcacheProxy;
import com.calvatro.common.oredis.client.impl.InterceptorRedisProxy;
import com.calvatro.project.component.cache.RedissonClientBuilder;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.redisson.api.RedissonClient;
import org.springframework.cache.Cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ExternalCacheTest {

    private static RedissonClient redisson;
    private static MemcachedClient memcached;

    @BeforeClass
    public static void connect() throws Exception {
        redisson = new RedissonClientBuilder().server("127.0.0.1").build();
        memcached = new XMemcachedClientBuilder("127.0.0.1:11211").build();
    }

    @AfterClass
    public static void close() throws Exception {
        redisson.shutdown();
        memcached.shutdown();
    }

    @Test
    public void overRedis() {
        String p = UUID.randomUUID() + "-";
        ExternalCache cache = exercise(new InterceptorRedisProxy(redisson), p);
        cache.put(p + "s", "v", 30);
        // The 30 s lifetime reaches Redis as a TTL of 30,000 ms, within a 5 s tolerance.
        assertEquals(30_000, redisson.getBucket(p + "s").remainTimeToLive(), 5000);
        // casPut hands its timeout on in whole minutes: 150 s become 2 minutes
        assertTrue(cache.casPut(p + "t", "v", 150));
        assertEquals(120_000, redisson.getBucket(p + "t").remainTimeToLive(), 5000);
    }

    @Test
    public void overMemcache() throws Exception {
        String p = UUID.randomUUID() + "-";
        ExternalCache cache = exercise(new InterceptorMemcacheProxy(memcached), p);
        assertTrue(cache.casPut(p + "t", "a", 120));
        assertEquals("a", cache.casGet(p + "t"));
        assertTrue(cache.casPut(p + "t", "b", 120));
        assertEquals("b", cache.get(p + "t", String.class));
    }

    @Test
    public void clearWhilePutting() throws Exception {
        String p = UUID.randomUUID() + "-";
        BaseProxy store = new InterceptorRedisProxy(redisson);
        ExternalCache cache = new ExternalCache("ext", store);
        Thread putter = new Thread(() -> {
            for (int i = 0; i < 1000; i++) {
                cache.put(p + i, "v");
            }
        });
        putter.start();
        // Clears keep racing the writer until it finishes, and the clear after the loop must then
        // remove every key written, including those put during a race.
        while (putter.isAlive()) {
            cache.clear();
        }
        cache.clear();
        for (int i = 0; i < 1000; i++) {
            assertNull(store.get(p + i));
        }
    }

    private static ExternalCache exercise(BaseProxy store, String p) {
        ExternalCache cache = new ExternalCache("ext", store);
        AtomicInteger loads = new AtomicInteger();
        // Counts loader calls, so the second get still returning L1 shows the loader ran only
        // once.
        Callable<String> loader = () -> "L" + loads.incrementAndGet();
        assertEquals("L1", cache.get(p + "l", loader));
        assertEquals("L1", cache.get(p + "l", loader));
        try {
            cache.get(p + "f", () -> {
                throw new IllegalStateException();
            });
            fail();
        } catch (Cache.ValueRetrievalException e) {
            assertNull(cache.get(p + "f"));
        }
        cache.put(p + "k", "v");
        assertEquals("v", cache.get(p + "k").get());
        assertNull(cache.putIfAbsent(p + "a", "1"));
        // putIfAbsent returns null when it stores, and the existing wrapped value when the key is
        // already present.
        assertEquals("1", cache.putIfAbsent(p + "a", "2").get());
        assertTrue(cache.casPut(p + "c", "1"));
        assertFalse(cache.casPut(p + "c", "2"));
        assertEquals("1", cache.casGet(p + "c"));
        cache.evict(p + "c");
        // Evicting the cas key frees it, so casPut succeeds again.
        assertTrue(cache.casPut(p + "c", "3"));
        cache.evict(p + "k");
        assertNull(cache.get(p + "k"));

        store.put(p + "o", "other");
        cache.clear();
        // Clear removes every key that was written through the cache.
        for (String k : new String[] {"l", "a", "c"}) {
            assertNull(store.get(p + k));
        }
        // The key written straight to the store survives clear, and remove both confirms that and
        // deletes it.
        assertTrue(store.remove(p + "o"));
        return cache;
    }
}
