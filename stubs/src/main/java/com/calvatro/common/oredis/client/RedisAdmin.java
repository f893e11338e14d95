package com.calvatro.common.oredis.client;

import com.calvatro.common.oredis.client.conf.RedisPoolConfig;

/**
 * Stand-in for the maker's Redis server registry: the servers of a pool that lists none come from
 * the system property {@code redis.servers} ("host:port[,host:port..]", default "127.0.0.1:6379").
 */
public class RedisAdmin {

	public static String[] getServers(RedisPoolConfig pool) {
		return System.getProperty("redis.servers", "127.0.0.1:6379").split(",");
	}
}
