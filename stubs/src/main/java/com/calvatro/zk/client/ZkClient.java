package com.calvatro.zk.client;

/**
 * Stand-in for the maker's ZooKeeper client: 101tec's zkclient with its default
 * {@link org.I0Itec.zkclient.serialize.SerializableSerializer}, so String and Serializable data
 * round-trip.
 */
public class ZkClient extends org.I0Itec.zkclient.ZkClient {

	/**
	 * Waits at most {@code zk.connectionTimeout} ms (default 30000) for the first connection
	 * instead of zkclient's unbounded wait.
	 */
	public ZkClient(String connectString) {
		super(connectString, Integer.getInteger("zk.connectionTimeout", 30000));
	}
}
