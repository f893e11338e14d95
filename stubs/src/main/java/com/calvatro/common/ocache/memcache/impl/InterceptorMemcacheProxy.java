package com.calvatro.common.ocache.memcache.impl;

import com.calvatro.cache.BaseProxy;
import com.calvatro.util.exception.ExceptionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.MemcachedClient;

/**
 * Stand-in for the maker's memcached client over xmemcached. Client errors are rethrown unchecked.
 * {@link #casGet} remembers the key's CAS token; the next {@link #casPut} on that key writes only if
 * the entry is unchanged since, and without a token it writes only if the key is absent.
 */
public class InterceptorMemcacheProxy implements BaseProxy {

	private final MemcachedClient client;

	/** CAS tokens from casGet, taken by the next casPut of the same key and dropped by remove. */
	private final ThreadLocal<Map<String, Long>> casTokens = ThreadLocal.withInitial(HashMap::new);

	public InterceptorMemcacheProxy(MemcachedClient client) {
		this.client = client;
	}

	@Override
	public Object get(String key) {
		return call(() -> client.get(key));
	}

	@Override
	public void put(String key, Object value) {
		call(() -> client.set(key, 0, value));
	}

	@Override
	public void putWithSecond(String key, Object value, int seconds) {
		call(() -> client.set(key, Math.max(seconds, 0), value));
	}

	@Override
	public boolean add(String key, Object value) {
		return add(key, value, 0);
	}

	@Override
	public boolean add(String key, Object value, int minutes) {
		return call(() -> client.add(key, expiry(minutes), value));
	}

	@Override
	public boolean remove(String key) {
		casTokens.get().remove(key);
		return call(() -> client.delete(key));
	}

	/** Reads the value and remembers its CAS token for the next casPut; null when absent. */
	public Object casGet(String key) {
		GetsResponse<Object> response = call(() -> client.gets(key));
		if (response == null) {
			casTokens.get().remove(key);
			return null;
		}
		casTokens.get().put(key, response.getCas());
		return response.getValue();
	}

	public boolean casPut(String key, Object value) {
		return casPut(key, value, 0);
	}

	/** CAS write with the token from casGet, else add; false when another writer came first. */
	public boolean casPut(String key, Object value, int minutes) {
		Long token = casTokens.get().remove(key);
		int exp = expiry(minutes);
		return call(() -> token == null ? client.add(key, exp, value) : client.cas(key, exp, value, token));
	}

	private static int expiry(int minutes) {
		return minutes > 0 ? minutes * 60 : 0;
	}

	private static <T> T call(Callable<T> op) {
		try {
			return op.call();
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw ExceptionUtils.wrap2Runtime(e);
		}
	}
}
