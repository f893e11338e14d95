/*
 * A deprecated string-keyed lock that stores the holder id in a ProjectCacheManager region under
 * "PROJECT_LOCK_" plus the key, written with casPut. It spans processes only when the cache type
 * is distributed. The holder id joins the JVM runtime name, class, local IP and thread id, so each
 * thread is a distinct holder. A thread-local count lets the same holder re-enter, and only the
 * outermost unlock evicts the entry. The blocking variants poll tryLock. cacheType must be set
 * before use, which afterPropertiesSet checks.
 */
package com.calvatro.project.component.lock;

import com.calvatro.project.component.cache.ICacheType;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.util.net.IPUtils;

import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.util.Assert;

@Deprecated
public class ProjectCacheLock implements IProjectLock {

    /**
     * Prefix that separates lock entries from other keys in the same cache region.
     */
    protected static final String CACHE_PREFIX = "PROJECT_LOCK_";

    private static String ip;
    private static String pid;

    @Resource
    private ProjectCacheManager projectCacheManager;

    private ICacheType cacheType;

    // How often the current thread holds each lock key
    private ThreadLocal<Map<String, Integer>> holdCounts = ThreadLocal.withInitial(HashMap::new);

    public ProjectCacheLock() {
    }

    public ProjectCacheLock(ICacheType cacheType) {
        this.cacheType = cacheType;
    }

    public ICacheType getCacheType() {
        return cacheType;
    }

    public void setCacheType(ICacheType cacheType) {
        this.cacheType = cacheType;
    }

    @PostConstruct
    public void afterPropertiesSet() {
        // Every lock method reads cacheType, so a missing value fails at startup instead of on the
        // first lock call.
        Assert.notNull(cacheType, "Property cacheType cannot be null");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.calvatro.project.component.lock.IProjectLock#tryLock(java.lang.String
     * )
     */
    @Override
    public boolean tryLock(String key) {
        // TODO is it right to intern the key string? It may cause OomError.
        String lockKey = this.getCacheKey(key);
        // Interned key strings give one monitor per key within this JVM, so the check-then-put
        // steps of local threads do not interleave. Other processes are kept apart only by casPut.
        synchronized (lockKey.intern()) {
            String lockId = this.getLockId();
            Object holderId = projectCacheManager.casGet(cacheType, lockKey);
            if (holderId != null) {
                // Re-entry by the same holder id succeeds and is counted. Ids include the thread
                // id, so another thread gets false.
                boolean held = holderId.equals(lockId);
                if (held) {
                    holdCounts.get().merge(lockKey, 1, Integer::sum);
                }
                return held;
            }
            // Reached only when no holder was seen; if casPut reports false, the call returns
            // false without counting.
            boolean acquired = projectCacheManager.casPut(cacheType, lockKey, lockId, 300);
            if (acquired) {
                // The first acquisition starts the count at 1; re-entry above adds to it and
                // unlock subtracts from it.
                holdCounts.get().put(lockKey, 1);
            }
            return acquired;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.calvatro.project.component.lock.IProjectLock#tryLock(java.lang.String
     * , long, java.util.concurrent.TimeUnit)
     */
    @Override
    public boolean tryLock(String key, long time, TimeUnit unit) throws InterruptedException {
        Instant start = Instant.now();
        // Example: 2 SECONDS gives 2000 ms. After each failed try and a 50 ms sleep the deadline
        // is checked, so the wait can overrun by up to one sleep plus one try.
        long millis = unit.toMillis(time);
        while (!tryLock(key)) {
            Thread.sleep(50);
            if (start.plusMillis(millis).compareTo(Instant.now()) < 0) {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.calvatro.project.component.lock.IProjectLock#lock(java.lang.String)
     */
    @Override
    public void lock(String key) {
        // Polls every 200 ms with no limit. An interrupt during the sleep is printed and the loop
        // retries; by then sleep has cleared the interrupt flag.
        while (!tryLock(key)) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.calvatro.project.component.lock.IProjectLock#lockInterruptibly(java.
     * lang.String)
     */
    @Override
    public void lockInterruptibly(String key) throws InterruptedException {
        while (!tryLock(key)) {
            Thread.sleep(200);
            // Checked after each sleep; Thread.interrupted clears the flag before the exception is
            // thrown. An interrupt during the sleep itself surfaces as the sleep's own
            // InterruptedException.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.calvatro.project.component.lock.IProjectLock#unlock(java.lang.String)
     */
    @Override
    public void unlock(String key) {
        // Under the same per-key monitor that tryLock uses, the holder's outermost unlock removes
        // the entry. Nested unlocks only count down, and other threads remove nothing.
        String lockKey = this.getCacheKey(key);
        synchronized (lockKey.intern()) {
            // computeIfPresent gives null both when the count drops from 1 and when this thread
            // has no count. Only then is the stored id compared, so a hold two levels deep needs
            // two unlocks before eviction.
            if (holdCounts.get().computeIfPresent(lockKey, (k, n) -> n > 1 ? n - 1 : null) == null
                    && this.getLockId().equals(projectCacheManager.get(cacheType, lockKey))) {
                projectCacheManager.evict(cacheType, lockKey);
            }
        }
    }

    @Override
    public boolean isDistributed() {
        // Follows the cache type, so locks are shared across processes only when that cache is.
        return cacheType.isDistributed();
    }

    protected String getCacheKey(String key) {
        // Interning lets tryLock and unlock synchronize on the same String object for equal keys;
        // for example, key "order1" maps to "PROJECT_LOCK_order1".
        return (CACHE_PREFIX + key).intern();
    }

    protected String getLockId() {
        // Including the thread id means two threads of one JVM never match each other's id, and
        // the class name keeps ids of different lock classes apart.
        return getPid() + this.getClass().toString() + getIp() + Thread.currentThread().getId();
    }

    private static String getPid() {
        // Cached in a static field after the first call and shared by every instance.
        if (pid == null) {
            try {
                pid = ManagementFactory.getRuntimeMXBean().getName();
            } catch (Exception e) {
                pid = Thread.currentThread().getId() + "";
            }
        }
        return pid;
    }

    private static String getIp() {
        if (ip == null) {
            ip = IPUtils.getAnyLocalIP();
        }
        return ip;
    }

}
