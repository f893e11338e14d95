/*
 * A distributed lock that gives each key a Curator InterProcessMutex at "/curatorLock/" plus the
 * key, wrapped in CuratorLock. The mutexes run on a CuratorFramework client built at construction.
 * afterPropertiesSet must start the client before any lock is used. destroy closes the client
 * before the base class releases tracked locks. By default the connection and namespace come from
 * ZkUtil, with retries for up to 180000 ms at 500 ms intervals.
 */
package com.calvatro.project.component.lock;

import com.calvatro.soa.common.util.ZkUtil;

import java.util.concurrent.locks.Lock;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.RetryUntilElapsed;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ProjectCuratorLock extends AbstractProjectLock implements InitializingBean, DisposableBean {

	private static final String PATH_PREFIX = "/curatorLock/";

	private CuratorFramework cf;

	public ProjectCuratorLock() {
		this(ZkUtil.getRootZkConnectStr(), ZkUtil.getZkNamespace(), new RetryUntilElapsed(3 * 60 * 1000, 500));
	}

	public ProjectCuratorLock(String connectString, String namespace) {
		this(connectString, namespace, new RetryUntilElapsed(3 * 60 * 1000, 500));
	}

	public ProjectCuratorLock(String connectString, String namespace, RetryPolicy retryPolicy) {
		cf = CuratorFrameworkFactory.builder().connectString(connectString).retryPolicy(retryPolicy).defaultData(getDefaultData()).namespace(namespace).build();
	}

	private byte[] getDefaultData() {
		try {
			// Node data identifies the creating process as the local IP, "_", then the JVM runtime
			// name; on an encoding failure, null is passed instead.
			return (LockHelper.getIp() + "_" + LockHelper.getPid()).getBytes("utf-8");
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		cf.start();
	}

	@Override
	protected Lock createLock(String key) {
		return new CuratorLock(new InterProcessMutex(cf, PATH_PREFIX + key));
	}

	@Override
	public void destroy() throws Exception {
		cf.close();
		super.destroy();
	}
}
