/*
 * Builds a dictionary key from one or more non-null parts, joined with "|" by ArrayUtils.join and
 * lower-cased so that lookups ignore case. fromKey wraps a string that has already been built,
 * unchanged.
 */
package com.calvatro.project.component.dict;

import com.calvatro.util.ArrayUtils;

import org.springframework.util.Assert;

public class ArrayKey extends DictKey {

	private static final long serialVersionUID = 1L;

	private String key;

	private ArrayKey() {}

	public static ArrayKey fromKey(String key) {
		ArrayKey inst = new ArrayKey();
		inst.key = key;
		return inst;
	}

	public ArrayKey(Object... key) {
		Assert.notEmpty(key, "key cannot be empty");
		for (Object k : key) {
			Assert.notNull(k, "key cannot be null");
		}
		if (key != null) {
			this.key = ArrayUtils.join(key, "|").toLowerCase();
		}
	}

	@Override
	public String getKey() {
		return this.key;
	}

}
