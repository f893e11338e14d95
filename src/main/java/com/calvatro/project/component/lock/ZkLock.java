/*
 * Implements java.util.concurrent.locks.Lock across processes through ZooKeeper. Each acquiring
 * thread creates an ephemeral sequential child under /zkLock/<key>, and the thread whose child
 * sorts first holds the lock. acquireLock first spins briefly, re-reading the sorted children. It
 * then waits on the interned name of the preceding child until a ZooKeeper deletion listener or
 * the watchDog thread notifies it, and retries by recursion with the remaining time and its
 * existing node. A ThreadLocal LockData counts re-entries, so unlock deletes the node only at
 * zero.
 */
package com.calvatro.project.component.lock;

import com.google.common.collect.Maps;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.zk.client.IZkDataListener;
import com.calvatro.zk.client.ZkClient;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于ZK的分布式锁<br>
 * (1) 抢锁：在zk上创建有序临时子节点，如果子节点创建序号最小则获得锁，否则监听前一个节点<br>
 * (2) 释放锁：去有序的第一个子节点，释放<br>
 * (3) 重入锁：持有锁的client线程再次抢锁的时候，不需要加锁，而是从ThreadLocal中获得锁数据，然后对
 *     加锁次数进行＋１。在释放锁的时候，对进行－1。当-1结果为0时，才去释放锁<br>
 * (4) 通过停止watchDog线程对无监听节点进行优化 <br>
 */
public class ZkLock implements Lock {
	private static Logger logger = LoggerFactory.getLogger(ZkLock.class);
	private static final String PATH_PREFIX = "/zkLock/";
	private static final String SEPARATOR = "/";
	/**
	 * The watchDog wakes any wait recorded in nodeWaitTimeMap once it is at least this old (10 s),
	 * checking once a second, so a waiter re-reads the children even without a deletion event.
	 */
	private static final long MAX_WAIT_MILLIS = 10000;

	/**
	 * Set only when acquireLock succeeds, and removed by unlock when the count drops to zero.
	 */
	private ThreadLocal<LockData> lockHolder = new ThreadLocal<LockData>();
	/**
	 * Maps a watched predecessor name to the time a waiter began waiting on it; the watchDog and
	 * the deletion listener remove entries.
	 */
	private Map<String, Long> nodeWaitTimeMap = Maps.newConcurrentMap();
	private volatile boolean stop;
	/**
	 * Reentry is allowed only when this matches the caller and the caller also has a LockData.
	 */
	private volatile Thread lockHeldThread;
	private ZkClient zkClient;
	private String key;
	private String path;
	/**
	 * Local mutex serializing creation of the parent path and own node against tryReleaseZkPath
	 * deleting a childless parent.
	 */
	private Lock lock = new ReentrantLock();

	public ZkLock(String key, ZkClient zkClient) {
		logger.debug("create a zk lock: " + key);
		this.zkClient = zkClient;
		this.key = key;
		this.path = PATH_PREFIX + key;
		// Each instance starts one background thread here, running until stop is set.
		watchDog();
	}

	/**
	 * Notify on the interned name reaches the same monitor acquireLock waits on. For example, a
	 * wait registered at t=0 is woken on the first pass after t=10000 ms.
	 */
	private void watchDog() {
		Thread t = new Thread(() -> {
			while (!stop) {
				try {
					if (!nodeWaitTimeMap.isEmpty()) {
						Iterator<Map.Entry<String, Long>> ite = nodeWaitTimeMap.entrySet().iterator();
						while (ite.hasNext()) {
							Map.Entry<String, Long> entry = ite.next();
							if (System.currentTimeMillis() - entry.getValue() >= MAX_WAIT_MILLIS) {
								String lockChild = entry.getKey().intern();
								synchronized (lockChild) {
									lockChild.notify();
								}
								ite.remove();
								if (logger.isDebugEnabled()) {
									logger.debug("notify " + lockChild + " by watchDog");
								}
							}
						}
					}
					Thread.sleep(1000);
				} catch (Exception e) {
					// Exceptions, including interrupts of the sleep, are swallowed so the loop
					// runs until stop is true.
					;
				}
			}
		}, "zkLock-watchDog");
		t.start();
	}

	public void stop() {
		stop = true;
		tryReleaseZkPath(path);
	}

	@Override
	public boolean tryLock() {
		boolean acquired = false;
		try {
			// With zero wait, acquireLock returns false at once if the parent already has
			// children; otherwise it creates a node and succeeds only if that node sorts first.
			acquired = acquireLock(0, TimeUnit.MILLISECONDS, null);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		return acquired;
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		return acquireLock(time, unit, null);
	}

	/**
	 * @throws IllegalStateException if the lock could not be acquired, e.g. on a ZooKeeper error or
	 *         an interrupt, which stays set
	 */
	@Override
	public void lock() {
		boolean acquired = false;
		try {
			// Integer.MAX_VALUE ms (about 24.8 days) serves as an effectively unbounded wait; any
			// false result, including after an interrupt, becomes IllegalStateException.
			acquired = acquireLock(Integer.MAX_VALUE, TimeUnit.MILLISECONDS, null);
		} catch (InterruptedException ignore) {
			Thread.currentThread().interrupt();
		}
		if (!acquired) {
			throw new IllegalStateException("Failed to acquire lock " + key);
		}
	}

	/**
	 * @throws IllegalStateException if the lock could not be acquired, e.g. on a ZooKeeper error
	 */
	@Override
	public void lockInterruptibly() throws InterruptedException {
		if (!acquireLock(Integer.MAX_VALUE, TimeUnit.MILLISECONDS, null)) {
			throw new IllegalStateException("Failed to acquire lock " + key);
		}
	}

	@Override
	public void unlock() {
		LockData data = lockHolder.get();
		if (data == null) {
			logger.warn("Unlock {} failed, maybe not locked by current thread", key);
			return;
		}
		AtomicInteger entrantCount = data.entrantCount;
		// A thread that locked twice returns here on the first unlock (count 1); the second unlock
		// reaches 0 and deletes the node.
		if (entrantCount != null && entrantCount.decrementAndGet() > 0) {
			return;
		}

		// Cleared before the delete, so this thread's next acquireLock creates a new node even if
		// the delete reports false.
		lockHolder.remove();
		logger.debug("delete path: {}", data.lockPath);
		if (!zkClient.delete(data.lockPath)) {
			logger.error("zkClient.delete({}) return false", data.lockPath);
		}
	}

	/**
	 * 在zk上创建临时有序节点。如果要监听前一个节点，就再执行一次尝试加锁的过程
	 * 
	 * @param waitTime
	 * @param unit
	 * @param reuseLockPath 使用指定的锁节点去争抢，用于监听某个节点后被通知需要再做一次加锁尝试
	 * @return
	 * @throws InterruptedException
	 */
	private boolean acquireLock(long waitTime, TimeUnit unit, String reuseLockPath) throws InterruptedException {
		String lockPath = reuseLockPath;
		try {
			LockData data;
			// Reentry increments the count without touching ZooKeeper.
			if (isHeldByCurrentThread() && (data = lockHolder.get()) != null) {
				data.entrantCount.incrementAndGet();
				return true;
			}

			List<String> children = getChildren();

			// 二次递归调用时，如果发现lockPath已经变为空，则依然需要去新注册锁
			if (waitTime <= 0 && !children.isEmpty()) {
				// A waiter whose time is up deletes its own node, so it does not block later ones.
				if (reuseLockPath != null) {
					tryReleaseZkPath(reuseLockPath);
				}
				return false;
			}

			// A retry creates a fresh node when the parent has no children, because its earlier
			// ephemeral node is then gone.
			if (lockPath == null || children.isEmpty()) {
				lock.lock();
				try {
					if (!zkClient.exists(path)) {
						zkClient.createPersistent(path, true);
					}
					// ZooKeeper appends a zero-padded counter to the name, so the lexical sort in
					// getSortedChildren follows creation order.
					lockPath = zkClient.createEphemeralSequential(path + "/" + key, LockHelper.getLockId());
				} finally {
					lock.unlock();
				}
			}

			// Child lists hold bare names, so only the last segment is compared, e.g.
			// "/zkLock/k/k0000000003" gives "k0000000003".
			String nodePath = getNodePath(lockPath, false);

			long start = System.currentTimeMillis();
			// Up to 20 checks 10 ms apart (about 200 ms) let a quickly released predecessor be
			// taken without registering a watch.
			int spinTimes = 20;
			while (spinTimes-- > 0) {
				children = getSortedChildren();
				if (children.isEmpty() || children.get(0).equals(nodePath)) {
					lockHolder.set(new LockData(lockPath));
					lockHeldThread = Thread.currentThread();
					if (logger.isDebugEnabled()) {
						logger.debug("Acquire lock success : {}", nodePath);
					}
					return true;
				} else {
					if (waitTime <= 0) {
						// An ephemeral node has no children, so tryReleaseZkPath deletes the own
						// node here.
						tryReleaseZkPath(lockPath);
						return false;
					}
					Thread.sleep(10);
				}
			}

			// Only the immediately preceding node is watched, so each release wakes just the next
			// waiter; interning gives every thread in this JVM one monitor per name.
			String watchNode = children.get(children.indexOf(nodePath) - 1).intern();
			long lockTime = unit.toMillis(waitTime);
			// For example, a 5000 ms budget with 200 ms spent spinning leaves 4800 ms.
			long nextLockTime = lockTime - (System.currentTimeMillis() - start);
			if (nextLockTime > 0) {
				synchronized (watchNode) {
					// A waiter restarts a stopped watchDog so its timed entry is still polled.
					if (stop) {
						stop = false;
						watchDog();
					}
					nodeWaitTimeMap.put(watchNode, System.currentTimeMillis());
					// Retries do not subscribe again and rely on the watchDog timeout or an
					// earlier subscription to wake them.
					if (reuseLockPath == null) {
						doWatchPath(watchNode);
					}
					if (logger.isDebugEnabled()) {
						logger.debug("{} Wait lock release: {}, total: {}", nodePath, watchNode, children.size());
					}
					start = System.currentTimeMillis();
					// The wait can end by notify, timeout or spuriously; in every case the
					// recursive call re-checks the ordering.
					watchNode.wait(nextLockTime);
					nextLockTime -= (System.currentTimeMillis() - start);
				}
			}

			// Once nextLockTime is zero or below and children exist, the recursive call deletes
			// the node and returns false.
			return acquireLock(nextLockTime, TimeUnit.MILLISECONDS, lockPath);
		} catch (Exception e) {
			// The own node is deleted on every failure, so it does not block later waiters.
			if (lockPath != null) {
				tryReleaseZkPath(lockPath);
			}
			// Interrupts propagate after cleanup; other failures return false, and
			// NodeExistsException is not logged.
			if (e instanceof InterruptedException) {
				throw e;
			}
			if (!(ExceptionUtils.getOriginal(e) instanceof KeeperException.NodeExistsException)) {
				logger.warn("failed to call zkClient.createEphemeral({}) : {}", path, e.getMessage());
				logger.error("ERROR: ", e);
			}
		}
		return false;
	}

	/**
	 * 返回锁子节点列表，并按自然序进行排序
	 * @return
	 */
	private List<String> getSortedChildren() {
		List<String> children = getChildren();
		if (!children.isEmpty()) {
			Collections.sort(children);
		} else {
			logger.info("found path {} children is empty", path);
		}
		return children;
	}
	
	/**
	 * A missing parent path yields an empty list, which acquireLock treats as a free lock.
	 */
	private List<String> getChildren() {
		if (zkClient.exists(path)) {
			return zkClient.getChildren(path);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * 监听前一个节点
	 * @param watchNode
	 */
	private void doWatchPath(String watchNode) {
		String watchPath = path + SEPARATOR + watchNode;
		zkClient.subscribeDataChanges(watchPath, new IZkDataListener() {
			@Override
			public void handleDataChange(String dataPath, Object data)
					throws Exception {
				;
			}

			@Override
			public void handleDataDeleted(String dataPath) throws Exception {
				synchronized (watchNode) {
					if (logger.isInfoEnabled()) {
						logger.info("notify {} by zk listener", watchPath);
					}
					watchNode.notify();
					// The listener removes itself, so it notifies only once per watched node.
					zkClient.unsubscribeDataChanges(watchPath, this);
				}
				// Dropping the entry keeps the watchDog from notifying the same name again.
				nodeWaitTimeMap.remove(watchNode);
			}
		});
	}

	/**
	 * 删除指定的锁路径
	 * @param path 锁路径
	 */
	private void tryReleaseZkPath(String path) {
		// stop is set when no waits are recorded, ending the watchDog until a waiter restarts it;
		// the path is deleted only if it has no children, and errors are ignored.
		lock.lock();
		try {
			if(nodeWaitTimeMap.isEmpty()) {
				stop = true;
			}
			// 没有子节点时才删除
			if (zkClient.getChildren(path).isEmpty()) {
				logger.info("Delete a lock path : " + path);
				zkClient.delete(path);
			}
		} catch (Exception ignore) {
		} finally {
			lock.unlock();
		}
	}

	ZkClient getZkClient() {
		return zkClient;
	}

	private boolean isHeldByCurrentThread() {
		return lockHeldThread == Thread.currentThread();
	}

	@Override
	public Condition newCondition() {
		throw new UnsupportedOperationException();
	}

	/**
	 * For "/zkLock/k/k0000000003", false gives "k0000000003" and true gives "/k0000000003".
	 */
	private String getNodePath(String path, boolean containsSeparator) {
		return path.substring(path.lastIndexOf(SEPARATOR) + (containsSeparator ? 0 : 1));
	}

	/**
	 * Holds the own node path, a re-entry count starting at 1, and the acquire time.
	 */
	static class LockData {
		private String lockPath;
		private AtomicInteger entrantCount;
		private long lockTime;

		public LockData(String lockPath) {
			this.lockPath = lockPath;
			this.entrantCount = new AtomicInteger(1);
			this.lockTime = System.currentTimeMillis();
		}
	}
}
