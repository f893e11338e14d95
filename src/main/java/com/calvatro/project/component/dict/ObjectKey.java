/*
 * Dictionary key made from one non-null value's toString, lower-cased so lookups ignore case; for
 * example, "ABC" becomes "abc".
 */
package com.calvatro.project.component.dict;

import org.springframework.util.Assert;

public class ObjectKey extends DictKey {

	private static final long serialVersionUID = 1L;

	private String key;

	public ObjectKey(Object key) {
		Assert.notNull(key, "key cannot be null");
		this.key = key.toString().toLowerCase();
	}

	@Override
	public String getKey() {
		return this.key;
	}

}
