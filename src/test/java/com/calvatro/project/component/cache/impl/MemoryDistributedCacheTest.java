package com.calvatro.project.component.cache.impl;

import com.calvatro.project.ZkTestServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MemoryDistributedCacheTest {

    @Test
    public void evictAndClearReachTheOtherInstanceOnly() throws Exception {
        ZkTestServer.connectString();
        MemoryDistributedCache a = new MemoryDistributedCache("d", new MemoryCache("d"));
        MemoryDistributedCache b = new MemoryDistributedCache("d", new MemoryCache("d"));
        a.put("mdc-k", "1");
        b.put("mdc-k", "1");
        a.evict("mdc-k");
        a.put("mdc-k", "2");
        await(() -> b.get("mdc-k") == null);
        assertEquals("2", a.get("mdc-k", String.class));

        b.put("mdc-c", "1");
        a.clear();
        a.put("mdc-c", "2");
        await(() -> b.get("mdc-c") == null);
        assertEquals("2", a.get("mdc-c", String.class));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
