/*
 * Checks that a published value reaches a subscriber as the requested type, for ZkMessageManager
 * over the test ZooKeeper server and SimpleMessageManager over Redisson topics on a local Redis.
 * The ZooKeeper manager is also shown to deliver each of two messages without repeats, and to
 * remove a message node once its recorded publish time is more than 20 s old, dropping its
 * pathClearMgtMap entry after the node.
 */
package com.calvatro.project.component.mq;

import com.calvatro.project.ZkTestServer;
import com.calvatro.project.component.cache.RedissonClientBuilder;
import com.calvatro.soa.common.util.ZkUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.redisson.api.RedissonClient;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessageManagerTest {

	/**
	 * A random topic per test instance keeps runs on a shared server apart.
	 */
	private final String topic = "topic-" + UUID.randomUUID();

	/** m2 subscribes, m1 publishes; the subscriber gets the message as the requested type. */
	private void deliver(MessageManager m1, MessageManager m2) throws Exception {
		BlockingQueue<Integer> received = new LinkedBlockingQueue<>();
		m2.subscribe(topic, Integer.class, received::add);
		m1.publish(topic, 42);
		// Delivery is asynchronous, so the poll allows up to 5 s.
		assertEquals(Integer.valueOf(42), received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void zkMessageReachesAnotherInstance() throws Exception {
		ZkTestServer.connectString();
		// Two managers on one server act as two instances.
		deliver(new ZkMessageManager(), new ZkMessageManager());
	}

	@Test
	public void zkMessageDeliveredOnce() throws Exception {
		ZkTestServer.connectString();
		ZkMessageManager manager = new ZkMessageManager();
		BlockingQueue<Integer> received = new LinkedBlockingQueue<>();
		manager.subscribe(topic, Integer.class, received::add);
		manager.publish(topic, 1);
		assertEquals(Integer.valueOf(1), received.poll(5, TimeUnit.SECONDS));
		manager.publish(topic, 2);
		assertEquals(Integer.valueOf(2), received.poll(5, TimeUnit.SECONDS));
		// A silent 500 ms poll after both messages shows neither arrived a second time.
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void zkCleanupThreadDeletesOldMessages() throws Exception {
		ZkTestServer.connectString();
		ZkMessageManager manager = new ZkMessageManager();
		manager.publish(topic, "old");
		// Maps each published node path to its publish time in milliseconds, read here by
		// reflection so the time can be backdated.
		Map<String, Long> published = (Map<String, Long>) ReflectionTestUtils.getField(manager, "pathClearMgtMap");
		String path = published.keySet().iterator().next();
		assertTrue(path.startsWith("/ZkMessage/" + topic + "/n"));
		assertTrue(ZkUtil.getZkClientInstance().exists(path));
		// Published more than 20 s ago: the next pass, at most 10 s away, removes it.
		published.put(path, System.currentTimeMillis() - 20001);
		// The entry goes after the node is deleted.
		for (int i = 0; i < 120 && !published.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(published.isEmpty());
		assertFalse(ZkUtil.getZkClientInstance().exists(path));
	}

	@Test
	public void redisMessageReachesAnotherClient() throws Exception {
		RedissonClient c1 = new RedissonClientBuilder().server("127.0.0.1").build();
		RedissonClient c2 = new RedissonClientBuilder().server("127.0.0.1").build();
		String ns = "ns" + UUID.randomUUID();
		System.setProperty("occ.namespace", ns);
		try {
			SimpleMessageManager m1 = new SimpleMessageManager(c1), m2 = new SimpleMessageManager(c2);
			deliver(m1, m2);
			// Only m2's client subscribed, so the topic, named namespace + "_" + topic, counts one
			// subscriber.
			assertEquals(1, c1.getTopic(ns + "_" + topic).countSubscribers());
		} finally {
			System.clearProperty("occ.namespace");
			c1.shutdown();
			c2.shutdown();
		}
	}
}
