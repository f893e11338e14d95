package com.calvatro.soa.common.util;

import com.calvatro.zk.client.ZkClient;

/**
 * Stand-in for the maker's SOA ZooKeeper settings. Read from system properties:
 * {@code zk.connect} (connect string, default "127.0.0.1:2181") and {@code zk.namespace}
 * (Curator namespace, default none).
 */
public class ZkUtil {

	private static volatile ZkClient instance;

	/** The shared client, created on first use from {@link #getRootZkConnectStr()}. */
	public static ZkClient getZkClientInstance() {
		if (instance == null) {
			synchronized (ZkUtil.class) {
				if (instance == null) {
					instance = new ZkClient(getRootZkConnectStr());
				}
			}
		}
		return instance;
	}

	public static String getRootZkConnectStr() {
		return System.getProperty("zk.connect", "127.0.0.1:2181");
	}

	/** The namespace, or null when unset. */
	public static String getZkNamespace() {
		return System.getProperty("zk.namespace");
	}
}
