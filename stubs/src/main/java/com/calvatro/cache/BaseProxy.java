package com.calvatro.cache;

/**
 * Stand-in for the maker's remote cache client interface. A lifetime of 0 or less means none.
 */
public interface BaseProxy {

	/** The value, or null when absent. */
	Object get(String key);

	void put(String key, Object value);

	void putWithSecond(String key, Object value, int seconds);

	/** Writes only when the key is absent; true when written. */
	boolean add(String key, Object value);

	/** As {@link #add(String, Object)} with a lifetime in minutes. */
	boolean add(String key, Object value, int minutes);

	/** True when a value was removed. */
	boolean remove(String key);
}
