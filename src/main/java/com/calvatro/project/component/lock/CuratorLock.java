/*
 * Adapts a Curator InterProcessLock to java.util.concurrent.locks.Lock so AbstractProjectLock
 * subclasses can use it. Checked exceptions from Curator are wrapped as runtime exceptions by
 * ExceptionUtils. InterruptedException passes through where the Lock contract declares it.
 * newCondition is not supported.
 */
package com.calvatro.project.component.lock;

import com.calvatro.util.exception.ExceptionUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.apache.curator.framework.recipes.locks.InterProcessLock;

public class CuratorLock implements Lock {

	private InterProcessLock lock;

	public CuratorLock(InterProcessLock lock) {
		this.lock = lock;
	}

	public InterProcessLock getLock() {
		return lock;
	}

	@Override
	public void lock() {
		try {
			lock.acquire();
		} catch (Exception e) {
			throw ExceptionUtils.wrap2Runtime(e);
		}
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		try {
			lock.acquire();
		} catch (InterruptedException ie) {
			throw ie;
		} catch (Exception e) {
			throw ExceptionUtils.wrap2Runtime(e);
		}
	}

	@Override
	public boolean tryLock() {
		try {
			// A zero wait makes this a non-blocking attempt that returns false when another holder
			// has the lock.
			return lock.acquire(0, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw ExceptionUtils.wrap2Runtime(e);
		}
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		try {
			return lock.acquire(time, unit);
		} catch (InterruptedException ie) {
			throw ie;
		} catch (Exception e) {
			throw ExceptionUtils.wrap2Runtime(e);
		}
	}

	@Override
	public void unlock() {
		// Skips release when this process does not hold the lock, so an extra unlock does nothing.
		if (lock.isAcquiredInThisProcess()) {
			try {
				lock.release();
			} catch (Exception e) {
				throw ExceptionUtils.wrap2Runtime(e);
			}
		}
	}

	@Override
	public Condition newCondition() {
		throw new UnsupportedOperationException();
	}
}
