package com.calvatro.project.component.lock;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Keeps one Lock per key, made by createLock. Tracks which thread ids use each key, and drops the
 * lock once no ids remain. A per-thread counter for each key decides when a thread's id is removed.
 */
public abstract class AbstractProjectLock implements IProjectLock, DisposableBean {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	// lock队列MAP
	private Map<String, Lock> lockMap = Maps.newConcurrentMap();

	// lock对应线程的IDs
	private Map<String, List<Long>> lockThreadMap = Maps.newConcurrentMap();

	// 计数器
	private ThreadLocal<Map<String, AtomicInteger>> countHolder = ThreadLocal.withInitial(Maps::newHashMap);

	public String getStatus() {
		return String.format("LockMapSize: %s, LockThreadMapSize: %s",lockMap.size(), lockThreadMap.size());
	}

	@Override
	public boolean tryLock(String key) {
		// On failure the key is released again, so a lock nobody holds does not stay in the map.
		Lock lock = this.getLock(key);
		boolean acquired = lock.tryLock();
		count(key).incrementAndGet();
		if (!acquired) {
			releaseLock(key, lock);
		}
		return acquired;
	}

	@Override
	public boolean tryLock(String key, long time, TimeUnit unit) throws InterruptedException {
		Lock lock = this.getLock(key);
		count(key).incrementAndGet();
		boolean acquired = false;
		try {
			acquired = lock.tryLock(time, unit);
		} finally {
			if (!acquired) {
				releaseLock(key, lock);
			}
		}
		return acquired;
	}

	@Override
	public void lock(String key) {
		// Counted before blocking, so the releaseLock in unlock balances it. A failed lock is
		// released here.
		count(key).incrementAndGet();
		Lock lock = this.getLock(key);
		try {
			lock.lock();
		} catch (RuntimeException e) {
			releaseLock(key, lock);
			throw e;
		}
	}

	@Override
	public void lockInterruptibly(String key) throws InterruptedException {
		count(key).incrementAndGet();
		Lock lock = this.getLock(key);
		try {
			lock.lockInterruptibly();
		} catch (InterruptedException | RuntimeException e) {
			releaseLock(key, lock);
			throw e;
		}
	}

	@Override
	public void unlock(String key) {
		// An unknown key is ignored. The lock is unlocked before releaseLock can drop it from the
		// map.
		Lock lock = this.lockMap.get(key);
		if (lock != null) {
			lock.unlock();
			releaseLock(key, lock);
		}
	}

	/**
	 * Records the calling thread id once per key, then fetches or creates the lock. compute keeps
	 * each map update atomic per key.
	 */
	private Lock getLock(String key) {
		this.lockThreadMap.compute(key, (k, v) -> {
			Long threadId = Thread.currentThread().getId();
			if (v == null) {
				List<Long> threadIds = Lists.newArrayList();
				threadIds.add(threadId);
				return threadIds;
			}

			if (!v.contains(threadId)) {
				v.add(threadId);
			}
			return v;
		});

		return this.lockMap.compute(key, (k, v) -> {
			if (v == null) {
				v = createLock(key);
			}
			return v;
		});
	}

	/**
	 * Called inside lockMap.compute only when the key is absent, so the implementation must not
	 * touch lockMap.
	 */
	protected abstract Lock createLock(String key);

	private AtomicInteger count(String key) {
		return countHolder.get().computeIfAbsent(key, k -> new AtomicInteger(0));
	}

	/**
	 * Decrements this thread's count for the key. At zero, its id is removed, and when no ids
	 * remain the lock is dropped. Returning null removes the entry.
	 */
	private void releaseLock(String key, Lock lock) {
		this.lockThreadMap.compute(key, (k, v) -> {
			if (v == null) {
				removeLock(key, lock);
			} else if (count(key).decrementAndGet() <= 0) {
				countHolder.get().remove(key);
				removeCurrentThreadId(key);
				if (v.isEmpty()) {
					removeLock(key, lock);
					return null;
				}
			}
			return v;
		});
	}

	/**
	 * Also resets this thread's counter for the key and gives subclasses the lock to clean up.
	 */
	private void removeLock(String key, Lock lock) {
		this.lockMap.remove(key);
		this.countHolder.get().remove(key);
		onReleaseLock(key, lock);

		if (logger.isDebugEnabled()) {
			logger.debug("remove lock " + key);
		}
	}

	/**
	 * Hook called after a lock is dropped from lockMap. Does nothing by default.
	 */
	protected void onReleaseLock(String key, Lock lock) {
	}

	private void removeCurrentThreadId(String key) {
		List<Long> list = this.lockThreadMap.get(key);
		if (list != null) {
			list.remove(Thread.currentThread().getId());

			if (logger.isDebugEnabled()) {
				logger.debug("remove current thread id {} from lockThreadMap", Thread.currentThread().getId());
			}
		}
	}

	@Override
	public boolean isDistributed() {
		return false;
	}

	@Override
	public void destroy() throws Exception {
		// Runs releaseLock for every entry, then clears both maps.
		Iterator<Map.Entry<String, Lock>> ite = this.lockMap.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, Lock> entry = ite.next();
			this.releaseLock(entry.getKey(), entry.getValue());
			ite.remove();
			this.lockThreadMap.remove(entry.getKey());
			this.countHolder.remove();
		}
	}
}
