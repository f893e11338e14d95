/*
 * An in-process lock that gives each key its own ReentrantLock, with key tracking and cleanup
 * handled by AbstractProjectLock.
 */
package com.calvatro.project.component.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProjectUtilLock extends AbstractProjectLock {

	@Override
	public boolean isDistributed() {
		return false;
	}

	@Override
	protected Lock createLock(String key) {
		return new ReentrantLock();
	}
}
