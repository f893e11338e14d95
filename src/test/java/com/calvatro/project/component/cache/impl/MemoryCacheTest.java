/*
 * Checks MemoryCache lifetimes and compare-and-set writes: a lifetime of 0 has run out after a 5
 * ms sleep while 60 or none keeps an entry, casPut accepts a free, expired or equal-valued key,
 * and evict, clear and concurrent puts leave no stale lifetime behind.
 */
package com.calvatro.project.component.cache.impl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MemoryCacheTest {

    @Test
    public void lifetimesExpireOnRead() throws Exception {
        MemoryCache cache = new MemoryCache("m");
        cache.put("short", "v", 0);
        cache.put("long", "v", 60);
        cache.put("plain", "v");
        // After the sleep the lifetime of 0 has passed, so get and casGet both treat "short" as
        // absent and casPut can claim it again.
        Thread.sleep(5);
        assertNull(cache.get("short"));
        assertNull(cache.casGet("short"));
        assertEquals("v", cache.get("long").get());
        assertEquals("v", cache.get("plain").get());
        assertTrue(cache.casPut("short", "w"));
    }

    @Test
    public void casPutTakesAFreeKeyOrAnEqualValue() throws Exception {
        MemoryCache cache = new MemoryCache("m");
        assertTrue(cache.casPut("k", "a"));
        // Repeating the value already held counts as success; a different value fails with or
        // without a lifetime and leaves "a" stored.
        assertTrue(cache.casPut("k", "a"));
        assertFalse(cache.casPut("k", "b"));
        assertFalse(cache.casPut("k", "b", 60));
        assertEquals("a", cache.casGet("k"));
        // an equal value renews the lifetime
        assertTrue(cache.casPut("t", "a", 60));
        // The equal value with lifetime 0 replaces the 60 set just before, so "t" is gone after
        // the sleep.
        assertTrue(cache.casPut("t", "a", 0));
        Thread.sleep(5);
        assertNull(cache.casGet("t"));
    }

    @Test
    public void expiredEntryIsFreeForCasPut() throws Exception {
        MemoryCache cache = new MemoryCache("m");
        cache.put("k", "a", 0);
        Thread.sleep(5);
        assertTrue(cache.casPut("k", "b", 60));
        assertEquals("b", cache.casGet("k"));
    }

    @Test
    public void lifetimesSurviveConcurrentPuts() throws Exception {
        MemoryCache cache = new MemoryCache("m");
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            String p = t + "-";
            // Each thread writes its own keys "t-i" with lifetime 0, 80,000 keys in all; a
            // lifetime lost between threads would leave its key readable after the sleep.
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20000; i++) {
                    cache.put(p + i, "v", 0);
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        Thread.sleep(5);
        for (int i = 0; i < 20000; i++) {
            for (int t = 0; t < threads.length; t++) {
                assertNull(cache.get(t + "-" + i));
            }
        }
    }

    @Test
    public void evictAndClearDropValuesAndLifetimes() throws Exception {
        MemoryCache cache = new MemoryCache("m");
        cache.put("a", 1, 0);
        cache.put("b", 2, 0);
        cache.put("c", 3);
        cache.evict("a");
        // Put again without a lifetime after evict, "a" must not inherit the old 0 and so survives
        // the sleep; the same holds for "b" after clear.
        cache.put("a", 1);
        Thread.sleep(5);
        assertEquals(1, cache.get("a").get());
        cache.clear();
        assertNull(cache.get("c"));
        cache.put("b", 2);
        Thread.sleep(5);
        assertEquals(2, cache.get("b").get());
    }
}
