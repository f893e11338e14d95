package com.calvatro.project.component.lock;

import java.util.concurrent.TimeUnit;

/**
 * Lock addressed by key. Each method takes the key naming the lock, and the Lock-style contracts
 * below apply per key. unlock must be given the same key used to lock. isDistributed tells whether
 * the lock is meant to hold across processes rather than within one JVM.
 */
public interface IProjectLock {

	/**
	 * Acquires the lock only if it is free at the time of invocation.
	 * 
	 * Acquires the lock if it is available and returns immediately with the
	 * value true . If the lock is not available then this method will return
	 * immediately with the value false .
	 * 
	 * A typical usage idiom for this method would be:
	 * 
	 * Lock lock = ...; if (lock.tryLock()) { try { // manipulate protected
	 * state } finally { lock.unlock(); } } else { // perform alternative actions
	 * }
	 *
	 * @param key
	 * @return
	 */
	public boolean tryLock(String key);

	/**
	 * Acquires the lock if it is free within the given waiting time and the
	 * current thread has not been interrupted.
	 * 
	 * If the lock is available this method returns immediately with the value
	 * true . If the lock is not available then the current thread becomes
	 * disabled for thread scheduling purposes and lies dormant until one of
	 * three things happens:
	 *
	 * The lock is acquired by the current thread; or
	 * 
	 * Some other thread interrupts the current thread, and interruption of lock
	 * acquisition is supported; or
	 * 
	 * The specified waiting time elapses
	 * 
	 * If the lock is acquired then the value true is returned.
	 * 
	 * If the current thread: has its interrupted status set on entry to this
	 * method; or is interrupted while acquiring the lock, and interruption of
	 * lock acquisition is supported, then InterruptedException is thrown and the
	 * current thread's interrupted status is cleared.
	 * 
	 * If the specified waiting time elapses then the value false is returned. If
	 * the time is less than or equal to zero, the method will not wait at all.
	 * 
	 * A typical usage idiom for this method would be:
	 * 
	 * Lock lock = ...; if (lock.tryLock(2, TimeUnit.SECONDS)) { try { //
	 * manipulate protected state } finally { lock.unlock(); } } else { //
	 * perform alternative actions }
	 * 
	 * This usage ensures that the lock is unlocked if it was acquired, and
	 * doesn't try to unlock if the lock was not acquired.
	 *
	 * @param key
	 * @param time
	 *            the maximum time to wait for the lock
	 * @param unit
	 *            the time unit of the time argument
	 * @return true if the lock was acquired and false if the waiting time
	 *         elapsed before the lock was acquired
	 * @throws InterruptedException
	 *             if the current thread is interrupted while acquiring the lock
	 *             (and interruption of lock acquisition is supported)
	 */
	public boolean tryLock(String key, long time, TimeUnit unit) throws InterruptedException;

	/**
	 * Acquires the lock.
	 * 
	 * Acquires the lock if it is available and returns immediately.
	 * 
	 * If the lock is not available then the current thread becomes disabled for
	 * thread scheduling purposes and lies dormant until the lock has been
	 * acquired.
	 * 
	 * Implementation Considerations
	 * 
	 * A Lock implementation may be able to detect erroneous use of the lock,
	 * such as an invocation that would cause deadlock, and may throw an
	 * (unchecked) exception in such circumstances. The circumstances and the
	 * exception type must be documented by that Lock implementation.
	 * 
	 * @param key
	 */
	public void lock(String key);

	/**
	 * Acquires the lock unless the current thread is interrupted.
	 * 
	 * Acquires the lock if it is available and returns immediately.
	 * 
	 * If the lock is not available then the current thread becomes disabled for
	 * thread scheduling purposes and lies dormant until one of two things
	 * happens:
	 * 
	 * The lock is acquired by the current thread; or Some other thread
	 * interrupts the current thread, and interruption of lock acquisition is
	 * supported.
	 * 
	 * If the current thread:
	 * 
	 * has its interrupted status set on entry to this method; or is interrupted
	 * while acquiring the lock,
	 * 
	 * and interruption of lock acquisition is supported, then
	 * InterruptedException is thrown and the current thread's interrupted status
	 * is cleared.
	 * 
	 * Implementation Considerations
	 * 
	 * The ability to interrupt a lock acquisition in some implementations may
	 * not be possible, and if possible may be an expensive operation. The
	 * programmer should be aware that this may be the case. An implementation
	 * should document when this is the case.
	 * 
	 * An implementation can favor responding to an interrupt over normal method
	 * return, or reporting a successful acquisition. An implementation should
	 * document when this is the case.
	 * 
	 * A Lock implementation may be able to detect erroneous use of the lock,
	 * such as an invocation that would cause deadlock, and may throw an
	 * (unchecked) exception in such circumstances. The circumstances and the
	 * exception type must be documented by that Lock implementation.
	 * 
	 * @param key
	 * 
	 * @throws InterruptedException
	 *             if the current thread is interrupted while acquiring the lock
	 *             (and interruption of lock acquisition is supported)
	 */
	public void lockInterruptibly(String key) throws InterruptedException;

	/**
	 * unlock
	 * 
	 * @param key
	 */
	public void unlock(String key);

	/**
	 * is it a distributed lock?
	 * 
	 * @return
	 */
	public boolean isDistributed();

}
