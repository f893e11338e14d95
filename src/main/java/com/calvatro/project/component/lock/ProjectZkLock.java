package com.calvatro.project.component.lock;

import com.calvatro.soa.common.util.ZkUtil;
import com.calvatro.zk.client.ZkClient;

import java.util.concurrent.locks.Lock;

/**
 * Each key gets a ZkLock. With a connect string, every lock gets a new ZkClient, closed when the
 * lock is released; otherwise ZkUtil.getZkClientInstance() is used.
 */
public class ProjectZkLock extends AbstractProjectLock {

	private String connectString;

	public ProjectZkLock() {
	}

	public ProjectZkLock(String connectString) {
		this.connectString = connectString;
	}

	@Override
	protected Lock createLock(String key) {
		return new ZkLock(key, getZkClient());
	}

	@Override
	public boolean isDistributed() {
		return true;
	}

	private ZkClient getZkClient() {
		return connectString != null ? new ZkClient(connectString) : ZkUtil.getZkClientInstance();
	}

	@Override
	protected void onReleaseLock(String key, Lock lock) {
		super.onReleaseLock(key, lock);
		((ZkLock) lock).stop();
		if (connectString != null) {
			((ZkLock) lock).getZkClient().close();
		}
	}

	@Override
	public boolean tryLock(String key) {
		return super.tryLock(key);
	}


}
