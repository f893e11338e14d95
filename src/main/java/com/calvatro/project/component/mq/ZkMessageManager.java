/*
 * Implements the topic contract on ZooKeeper: each published message becomes an ephemeral
 * sequential child under /ZkMessage/<topic>, and each subscriber watches that node's children and
 * reads those it has not delivered yet. Construction makes sure /ZkMessage exists and starts a
 * daemon thread that periodically deletes nodes this instance published, leaving subscribers about
 * 20 seconds to read them. The client is fetched from ZkUtil on each call instead of being held.
 */
package com.calvatro.project.component.mq;

import com.calvatro.soa.common.util.ZkUtil;
import com.calvatro.zk.client.IZkChildListener;
import com.calvatro.zk.client.ZkClient;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkMessageManager implements MessageManager {

	private static Logger logger = LoggerFactory.getLogger(ZkMessageManager.class);

	private static final String SEPARATOR = "/";

	private static final String PARENT_PATH = "ZkMessage";

	/**
	 * stop and t are static, so they are shared by every instance, and t refers to the thread
	 * started by the most recent constructor.
	 */
	private static volatile boolean stop = false;

	private static Thread t;

	private String parentPath;

	/**
	 * Maps each path this instance published to its publish time in milliseconds; the cleanup
	 * thread reads and removes entries concurrently with publish, hence a concurrent map.
	 */
	private Map<String, Long> pathClearMgtMap = Maps.newConcurrentMap();

	public ZkMessageManager() {
		parentPath = getParentPath();
		checkAndCreateParentPath();
		listen();
	}

	@Override
	public <M> void subscribe(String topic, Class<M> messageType, Consumer<M> messageConsumer) {
		getZkClient().subscribeChildChanges(concatPath(PARENT_PATH, topic), new IZkChildListener() {
			// Children already delivered and not yet deleted
			private Set<String> received = new HashSet<>();

			@Override
			public void handleChildChange(String parentPath, List<String> currentChildren) throws Exception {
				// Every child change lists all children; only those not delivered before are read.
				if (currentChildren != null) {
					// Forgets children that no longer exist, so the set stays limited to nodes
					// still present.
					received.retainAll(currentChildren);
					for (String child : currentChildren) {
						if (!received.add(child)) {
							continue;
						}
						Object data = getZkClient().readData(parentPath + SEPARATOR + child);
						messageConsumer.accept((M) data);
						logger.info("Receive a message[{}] by path {}", data, child);
					}
				}
			}
		});
	}

	@Override
	public void publish(String topic, Object message) {
		checkAndCreatePath(concatPath(PARENT_PATH, topic));
		// Sequential creation appends a sequence number to "n" under the topic node; an ephemeral
		// node also disappears when this client's session ends.
		String path = getZkClient().createEphemeralSequential(concatPath(PARENT_PATH, topic, "n"), message);
		pathClearMgtMap.put(path, System.currentTimeMillis());
		logger.info("Publish a message[{}] by path {}", message, path);
	}

	private void listen() {
		t = new Thread(() -> {
			try {
				while (!stop) {
					// stop() interrupts this sleep, and the thread then exits through the
					// InterruptedException catch without logging.
					Thread.sleep(10000);

					try {
						// Iterates over a snapshot of the keys so entries can be removed during
						// the loop.
						for (Object item : pathClearMgtMap.keySet().toArray()) {
							String path = (String) item;
							Long time = pathClearMgtMap.get(path);
							// A node published at time T is deleted on the first pass after T+20s,
							// so between about 20 and 30 seconds after publishing, given the
							// 10-second sleep.
							if (System.currentTimeMillis() - time > 20000) {
								deletePath(path);
								pathClearMgtMap.remove(path);
							}
						}
					} catch (Exception e) {
						// A failing pass is logged and the loop goes on; a path whose delete threw
						// stays in the map and is retried on the next pass.
						logger.error("ZkMessageListenThread发生异常", e);
					}
				}
			} catch (InterruptedException e) {
			} catch (Throwable e) {
				logger.error("ZkMessageListenThread发生异常", e);
			}

		}, "ZkMessageListenThread");

		t.setDaemon(true);
		t.start();
	}

	public void destroy() throws Exception {
		stop();
	}

	private void deletePath(String path) {
		if (getZkClient().exists(path)) {
			getZkClient().delete(path);
			logger.info("Delete path : {}", path);
		}
	}

	public final void stop() {
		stop = true;
		t.interrupt();
	}

	private ZkClient getZkClient() {
		return ZkUtil.getZkClientInstance();
	}

	private void checkAndCreateParentPath() {
		checkAndCreatePath(parentPath);
	}

	private void checkAndCreatePath(String path) {
		if (!getZkClient().exists(path)) {
			getZkClient().createPersistent(path);
		}
	}

	private String getParentPath() {
		return concatPath(PARENT_PATH);
	}

	/**
	 * concatPath("ZkMessage", "a") yields "/ZkMessage/a"; no arguments yield an empty string.
	 */
	private String concatPath(String... path) {
		StringBuilder buff = new StringBuilder();
		for (String p : path) {
			buff.append(SEPARATOR);
			buff.append(p);
		}

		return buff.toString();
	}

}
