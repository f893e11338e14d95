/*
 * A Spring context registers DictBeanPostProcessor, a ProjectSpringCacheManager over a MemoryCache
 * and one IDict bean, after which DictManager's static readers serve that dict's entries. The dict
 * counts its loads, so the first test can show that reads through every accessor share one load
 * until evictCache forces the next, and that keys match regardless of case and key class. The
 * second test expects two dicts of one type to make the refresh fail.
 */
package com.calvatro.project.component.dict;

import com.calvatro.project.component.cache.ICacheType;
import com.calvatro.project.component.cache.ProjectSpringCacheManager;
import com.calvatro.project.component.cache.TestCacheType;
import com.calvatro.project.component.cache.impl.MemoryCache;
import com.calvatro.util.spring.SpringApplicationContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DictManagerTest {

    /**
     * Both constants place their cache under TestCacheType.DICT, the cache type the manager below
     * is built for; DUP is used only by the duplicate test.
     */
    enum Type implements IDictType {
        COLOR, DUP;

        public ICacheType getCacheType() {
            return TestCacheType.DICT;
        }
    }

    static class Dict implements IDict<DictKey, Object> {
        /**
         * Counts getDictMap calls so the tests can tell cache hits from loads.
         */
        final AtomicInteger loads = new AtomicInteger();
        final Type type;

        Dict(Type type) {
            this.type = type;
        }

        public Map<DictKey, Object> getDictMap() {
            loads.incrementAndGet();
            Map<DictKey, Object> map = new HashMap<>();
            map.put(new ObjectKey("Red"), "#f00");
            map.put(new ObjectKey("n"), 7);
            map.put(new ArrayKey("Row", 1), new Object[] {"x", 3});
            return map;
        }

        public IDictType getDictType() {
            return type;
        }
    }

    private static AnnotationConfigApplicationContext ctx;

    @BeforeClass
    public static void start() {
        ProjectSpringCacheManager manager = TestCacheType.manager(new MemoryCache(TestCacheType.DICT.name()));
        ctx = new AnnotationConfigApplicationContext();
        ctx.registerBean(SpringApplicationContext.class);
        ctx.registerBean(DictBeanPostProcessor.class);
        ctx.registerBean(ProjectSpringCacheManager.class, () -> manager);
        ctx.registerBean(Dict.class, () -> new Dict(Type.COLOR));
        ctx.refresh();
    }

    @AfterClass
    public static void close() {
        ctx.close();
    }

    @Test
    public void readsLoadOnceUntilEvicted() {
        Dict dict = ctx.getBean(Dict.class);
        // "RED" finds the entry stored as "Red"; getLong returns the stored Integer 7 as a Long,
        // while getObject returns it unchanged.
        assertEquals("#f00", DictManager.getString(Type.COLOR, new ObjectKey("RED")));
        assertEquals(Long.valueOf(7), DictManager.getLong(Type.COLOR, new ObjectKey("n")));
        assertEquals(7, DictManager.getObject(Type.COLOR, new ObjectKey("n")));
        assertArrayEquals(new Object[] {"x", 3}, DictManager.getObjects(Type.COLOR, new ArrayKey("ROW", 1)));
        // keys of either kind are equal by their key strings
        assertEquals("x", DictManager.getStringFromArray(Type.COLOR, new ObjectKey("row|1"), 0));
        // ArrayKey.fromKey("row|1") matches ArrayKey("Row", 1), so index 1 of {"x", 3} gives 3,
        // returned as a Long.
        assertEquals(Long.valueOf(3), DictManager.getLongFromArray(Type.COLOR, ArrayKey.fromKey("row|1"), 1));
        Map<String, Object> map = DictManager.getDictMap(Type.COLOR);
        assertEquals("#f00", map.get("red"));
        // Keys come back as lowercase key strings; every read above was served from the single
        // load counted here.
        assertEquals(3, map.size());
        assertEquals(1, dict.loads.get());

        // After eviction the next read loads again, raising the count to 2.
        DictManager.evictCache(Type.COLOR);
        assertEquals("#f00", DictManager.getString(Type.COLOR, new ObjectKey("red")));
        assertEquals(2, dict.loads.get());
    }

    @Test
    public void aSecondDictOfOneTypeFailsTheStart() {
        AnnotationConfigApplicationContext c = new AnnotationConfigApplicationContext();
        c.registerBean(DictBeanPostProcessor.class);
        // Both beans report Type.DUP, so refresh is expected to throw a BeanCreationException
        // whose cause is an ApplicationContextException.
        c.registerBean("a", Dict.class, () -> new Dict(Type.DUP));
        c.registerBean("b", Dict.class, () -> new Dict(Type.DUP));
        try {
            c.refresh();
            fail();
        } catch (BeanCreationException e) {
            assertTrue(e.getCause() instanceof ApplicationContextException);
        }
    }
}
