/*
 * Two MemoryDistributedCache instances named "d", each over its own MemoryCache and joined through
 * the test ZooKeeper server, show that evict and clear on one empty the other while the caller's
 * own put made right after survives; a loader given to get also runs again once an entry has
 * expired.
 */
package com.calvatro.project.component.cache.impl;

import com.calvatro.project.ZkTestServer;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MemoryDistributedCacheTest {

    @Test
    public void evictAndClearReachTheOtherInstanceOnly() throws Exception {
        ZkTestServer.connectString();
        String k = UUID.randomUUID().toString(), c = UUID.randomUUID().toString();
        MemoryDistributedCache a = new MemoryDistributedCache("d", new MemoryCache("d"));
        MemoryDistributedCache b = new MemoryDistributedCache("d", new MemoryCache("d"));
        a.put(k, "1");
        b.put(k, "1");
        a.evict(k);
        a.put(k, "2");
        // Removal on b arrives asynchronously, so it is polled instead of asserted at once.
        await(() -> b.get(k) == null);
        assertEquals("2", a.get(k, String.class));

        b.put(c, "1");
        a.clear();
        a.put(c, "2");
        await(() -> b.get(c) == null);
        assertEquals("2", a.get(c, String.class));
    }

    @Test
    public void loaderRunsAgainForAnExpiredEntry() throws Exception {
        ZkTestServer.connectString();
        String k = UUID.randomUUID().toString();
        MemoryDistributedCache a = new MemoryDistributedCache("d", new MemoryCache("d"));
        a.put(k, "old", 0);
        Thread.sleep(5);
        assertEquals("new", a.get(k, () -> "new"));
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, then asserts once more so a timeout fails the
     * test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
