package com.calvatro.project.component.dict;

import java.io.Serializable;
import java.util.Objects;

/**
 * Dictionary key; two keys are equal when their key strings are.
 */
public abstract class DictKey implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract String getKey();

	@Override
	public boolean equals(Object obj) {
		return this == obj || (obj instanceof DictKey && Objects.equals(getKey(), ((DictKey) obj).getKey()));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getKey());
	}
}
