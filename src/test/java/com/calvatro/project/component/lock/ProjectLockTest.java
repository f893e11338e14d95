/*
 * Runs one scenario, check, against ProjectUtilLock, ProjectZkLock, ProjectCuratorLock,
 * ProjectRedissonLock and ProjectCacheLock, holding a key on the test thread while a second handle
 * on another thread tries, waits and is interrupted. check asserts reentrant holds, failing tries
 * while held, a blocked lock resuming on release and an interrupted wait leaving the key takeable.
 * Further tests read ZkLock's private fields by reflection to cover its own client, timed-out
 * waits and the watchdog; the Redisson and cache tests need a local Redis.
 */
package com.calvatro.project.component.lock;

import com.calvatro.common.oredis.client.impl.InterceptorRedisProxy;
import com.calvatro.project.ZkTestServer;
import com.calvatro.project.component.cache.ProjectSpringCacheManager;
import com.calvatro.project.component.cache.RedissonClientBuilder;
import com.calvatro.project.component.cache.TestCacheType;
import com.calvatro.project.component.cache.impl.ExternalCache;
import com.calvatro.util.spring.SpringApplicationContext;
import com.calvatro.zk.client.ZkClient;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.redisson.api.RedissonClient;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ProjectLockTest {

	/**
	 * Status of an AbstractProjectLock that holds and tracks no keys, expected once every hold has
	 * been released.
	 */
	private static final String FREE = "LockMapSize: 0, LockThreadMapSize: 0";

	/**
	 * Caps each test at 60 s so a lock that never releases fails instead of hanging.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/**
	 * A single thread, so a lock b takes in one other(...) call can be released by a later call on
	 * the same thread.
	 */
	private final ExecutorService other = Executors.newSingleThreadExecutor();

	@After
	public void stopOther() {
		other.shutdownNow();
	}

	/**
	 * Waits at most 10 s, turning a stuck call into a TimeoutException.
	 */
	private <T> T other(Callable<T> c) throws Exception {
		return other.submit(c).get(10, TimeUnit.SECONDS);
	}

	/** a is used on this thread, b (the same lock, or a second instance) on another one. */
	private void check(IProjectLock a, IProjectLock b) throws Exception {
		String key = "lock-" + UUID.randomUUID();
		assertTrue(a.tryLock(key));
		// The second try by the same thread succeeds, so a now holds the key twice and needs two
		// unlocks, as the tryLock after the first unlock confirms.
		assertTrue(a.tryLock(key, 100, TimeUnit.MILLISECONDS));
		assertFalse(other(() -> b.tryLock(key)));
		assertFalse(other(() -> b.tryLock(key, 300, TimeUnit.MILLISECONDS)));
		a.unlock(key);
		assertFalse(other(() -> b.tryLock(key)));
		a.unlock(key);
		a.lock(key);
		// b blocks in lock until a releases; still not done after a second shows it really waits.
		Future<Boolean> waiting = other.submit(() -> {
			b.lock(key);
			b.unlock(key);
			return true;
		});
		// Long enough for a ZkLock waiter to pass its polling and watch the holder's node.
		Thread.sleep(1000);
		assertFalse(waiting.isDone());
		a.unlock(key);
		assertTrue(waiting.get(15, TimeUnit.SECONDS));
		assertTrue(other(() -> {
			b.lockInterruptibly(key);
			b.unlock(key);
			return true;
		}));
		// Only AbstractProjectLock exposes getStatus; both handles must have dropped their
		// bookkeeping once every hold is released.
		if (a instanceof AbstractProjectLock) {
			assertEquals(FREE, ((AbstractProjectLock) a).getStatus());
			assertEquals(FREE, ((AbstractProjectLock) b).getStatus());
		}
		// An interrupted wait gives up and leaves the lock takeable.
		a.lock(key);
		AtomicBoolean interrupted = new AtomicBoolean();
		Thread t = new Thread(() -> {
			try {
				b.lockInterruptibly(key);
			} catch (InterruptedException e) {
				interrupted.set(true);
			}
		});
		t.start();
		// The interrupt must reach the lock wait, not a ZooKeeper call on the way to it.
		Thread.sleep(1000);
		t.interrupt();
		t.join(10000);
		// The interrupted thread must leave lockInterruptibly with InterruptedException rather
		// than take the lock.
		assertTrue(interrupted.get());
		a.unlock(key);
		// b gets the key within 3 s, so the abandoned wait blocks nobody; its unlock runs on the
		// same executor thread that took it.
		assertTrue(other(() -> b.tryLock(key, 3, TimeUnit.SECONDS)));
		other(() -> {
			b.unlock(key);
			return null;
		});
	}

	@Test
	public void utilLock() throws Exception {
		// One instance serves as both a and b, so only the holding thread decides who owns a key.
		ProjectUtilLock lock = new ProjectUtilLock();
		check(lock, lock);
		// a thread's entries are counted per key
		lock.lock("a");
		lock.lock("b");
		lock.unlock("a");
		lock.unlock("b");
		assertEquals(FREE, lock.getStatus());
	}

	@Test
	public void zkLock() throws Exception {
		String zk = ZkTestServer.connectString();
		// Pairs the no-argument constructor with the one given the test server's connect string.
		check(new ProjectZkLock(), new ProjectZkLock(zk));
	}

	/** A lock with its own client closes it on release; a lock that cannot reach ZooKeeper throws. */
	@SuppressWarnings("unchecked")
	@Test
	public void zkLockOwnClient() throws Exception {
		ProjectZkLock locks = new ProjectZkLock(ZkTestServer.connectString());
		String key = "lock-" + UUID.randomUUID();
		locks.lock(key);
		// Read from the private lockMap before unlock, so the released ZkLock can still be called
		// afterwards.
		ZkLock lock = (ZkLock) ((Map<String, Lock>) ReflectionTestUtils.getField(locks, "lockMap")).get(key);
		locks.unlock(key);
		assertThrows(IllegalStateException.class, lock::lock);
		assertThrows(IllegalStateException.class, lock::lockInterruptibly);
	}

	/** A timed wait that runs out while another client holds the lock leaves no node behind. */
	@Test
	public void zkLockTimedOutWaitLeavesNoNode() throws Exception {
		String key = "lock-" + UUID.randomUUID();
		ZkClient zk = new ZkClient(ZkTestServer.connectString());
		ZkLock lock = new ZkLock(key, zk);
		// An ephemeral sequential child created directly on the client already holds the key when
		// lock tries it.
		zk.createPersistent("/zkLock/" + key, true);
		zk.createEphemeralSequential("/zkLock/" + key + "/" + key, "elsewhere");
		assertFalse(lock.tryLock(300, TimeUnit.MILLISECONDS));
		// Only that child is left, so the timed-out wait removed its own node.
		assertEquals(1, zk.getChildren("/zkLock/" + key).size());
		lock.stop();
		zk.close();
	}

	/** A waiter whose delete event is lost is woken by the watchDog once its wait is old enough. */
	@SuppressWarnings("unchecked")
	@Test
	public void zkLockWatchDog() throws Exception {
		String key = "lock-" + UUID.randomUUID();
		ZkClient zk = new ZkClient(ZkTestServer.connectString());
		ZkLock lock = new ZkLock(key, zk);
		zk.createPersistent("/zkLock/" + key, true);
		String holder = zk.createEphemeralSequential("/zkLock/" + key + "/" + key, "elsewhere");
		Future<Boolean> waiter = other.submit(() -> {
			boolean got = lock.tryLock(20, TimeUnit.SECONDS);
			lock.unlock();
			return got;
		});
		Map<String, Long> waits = (Map<String, Long>) ReflectionTestUtils.getField(lock, "nodeWaitTimeMap");
		// Polls until the waiter has recorded its wait in nodeWaitTimeMap.
		while (waits.isEmpty()) {
			Thread.sleep(20);
		}
		// The waiter is taken to wait on this same interned node name, so getting its monitor
		// means the waiter has released it by calling wait().
		synchronized (holder.substring(holder.lastIndexOf('/') + 1).intern()) {
			// the waiter is inside wait() now
		}
		// With the watches dropped before the delete, no event reaches the waiter and only the
		// watchdog can wake it.
		zk.unsubscribeAll();
		zk.delete(holder);
		// Backdating every recorded wait by 10 s makes it old enough for the watchdog, which must
		// then wake the waiter within the 5 s allowed.
		waits.replaceAll((node, since) -> since - 10000);
		assertTrue(waiter.get(5, TimeUnit.SECONDS));
		lock.stop();
		zk.close();
	}

	@Test
	public void curatorLock() throws Exception {
		String zk = ZkTestServer.connectString();
		ProjectCuratorLock a = new ProjectCuratorLock(zk, null), b = new ProjectCuratorLock(zk, null);
		// There is no Spring context here, so afterPropertiesSet and destroy are called by hand.
		a.afterPropertiesSet();
		b.afterPropertiesSet();
		try {
			check(a, b);
		} finally {
			a.destroy();
			b.destroy();
		}
	}

	@Test
	public void redissonLock() throws Exception {
		RedissonClient c1 = new RedissonClientBuilder().server("127.0.0.1").build();
		RedissonClient c2 = new RedissonClientBuilder().server("127.0.0.1").build();
		String ns = "ns" + UUID.randomUUID();
		// A random occ.namespace keeps these keys apart from other runs; the isLocked check shows
		// lock names become namespace + "_" + key. Clearing it in finally keeps it from later
		// tests.
		System.setProperty("occ.namespace", ns);
		try {
			ProjectRedissonLock a = new ProjectRedissonLock(c1);
			check(a, new ProjectRedissonLock(c2));
			a.lock("k");
			assertTrue(c2.getLock(ns + "_k").isLocked());
			a.unlock("k");
		} finally {
			System.clearProperty("occ.namespace");
			c1.shutdown();
			c2.shutdown();
		}
	}

	@Test
	public void cacheLock() throws Exception {
		// Two contexts, each with its own Redisson client and ExternalCache, act as two services
		// sharing one Redis.
		try (AnnotationConfigApplicationContext a = new AnnotationConfigApplicationContext(SpringApplicationContext.class, CacheLockConfig.class);
				AnnotationConfigApplicationContext b = new AnnotationConfigApplicationContext(SpringApplicationContext.class, CacheLockConfig.class)) {
			ProjectCacheLock la = a.getBean(ProjectCacheLock.class), lb = b.getBean(ProjectCacheLock.class);
			check(la, lb);
			// another thread's unlock leaves the holder's lock
			String key = "lock-" + UUID.randomUUID();
			la.lock(key);
			// lb runs on the executor thread, not the holder's, so its unlock must leave la's hold
			// in place, as the failed tryLock then shows.
			other(() -> {
				lb.unlock(key);
				return null;
			});
			assertFalse(other(() -> lb.tryLock(key)));
			la.unlock(key);
		}
	}

	/** A service's wiring: the lock over a Redis-backed cache, one client per context. */
	static class CacheLockConfig {
		@Bean(destroyMethod = "shutdown")
		RedissonClient redissonClient() {
			return new RedissonClientBuilder().server("127.0.0.1").build();
		}

		@Bean
		ProjectSpringCacheManager projectCacheManager(RedissonClient client) {
			return TestCacheType.manager(new ExternalCache(TestCacheType.LOCK.name(), new InterceptorRedisProxy(client)));
		}

		@Bean
		ProjectCacheLock projectCacheLock() {
			return new ProjectCacheLock(TestCacheType.LOCK);
		}
	}
}
