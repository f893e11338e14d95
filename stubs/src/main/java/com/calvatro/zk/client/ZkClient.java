package com.calvatro.zk.client;

/**
 * Stand-in for the maker's ZooKeeper client: 101tec's zkclient with its default
 * {@link org.I0Itec.zkclient.serialize.SerializableSerializer}, so String and Serializable data
 * round-trip.
 */
public class ZkClient extends org.I0Itec.zkclient.ZkClient {

	/** Waits at most this long for the first connection instead of zkclient's unbounded wait. */
	private static final int CONNECTION_TIMEOUT_MILLIS = 30000;

	public ZkClient(String connectString) {
		super(connectString, CONNECTION_TIMEOUT_MILLIS);
	}
}
