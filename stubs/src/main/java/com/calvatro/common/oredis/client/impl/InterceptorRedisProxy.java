/*
 * Maps each BaseProxy call onto a Redisson bucket for the key. A lifetime of zero or less stores
 * the value without expiry.
 */
package com.calvatro.common.oredis.client.impl;

import com.calvatro.cache.BaseProxy;

import java.time.Duration;

import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;

/**
 * Stand-in for the maker's Redis cache client: each key is a Redisson bucket.
 */
public class InterceptorRedisProxy implements BaseProxy {

	private final RedissonClient client;

	public InterceptorRedisProxy(RedissonClient client) {
		this.client = client;
	}

	@Override
	public Object get(String key) {
		return bucket(key).get();
	}

	@Override
	public void put(String key, Object value) {
		bucket(key).set(value);
	}

	@Override
	public void putWithSecond(String key, Object value, int seconds) {
		if (seconds > 0) {
			bucket(key).set(value, Duration.ofSeconds(seconds));
		} else {
			bucket(key).set(value);
		}
	}

	@Override
	public boolean add(String key, Object value) {
		return bucket(key).setIfAbsent(value);
	}

	@Override
	public boolean add(String key, Object value, int minutes) {
		return minutes > 0 ? bucket(key).setIfAbsent(value, Duration.ofMinutes(minutes)) : add(key, value);
	}

	@Override
	public boolean remove(String key) {
		return bucket(key).delete();
	}

	private RBucket<Object> bucket(String key) {
		return client.getBucket(key);
	}
}
