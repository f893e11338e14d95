package com.calvatro.common.oredis.client.conf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's Redis pool settings: servers (host to port) and password.
 */
public class RedisPoolConfig {

	private final Map<String, Integer> servers = new LinkedHashMap<>();

	String password;

	/** Host to port, in the order given; empty when the pool lists none. */
	public Map<String, Integer> getServers() {
		return servers;
	}

	public String getPassword() {
		return password;
	}
}
