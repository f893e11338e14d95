package com.calvatro.db.mybatis;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's com.calvatro.db library: "SET field = value, ..." on the rows matching
 * the filters, in the mapper entity's table.
 */
public class UpdateFieldParam extends AbstractFilterParam<UpdateFieldParam> {

	private final Map<String, Object> values = new LinkedHashMap<>();

	/** Sets field (a property name) to value, which may be null. */
	public UpdateFieldParam set(String field, Object value) {
		values.put(field, value);
		return this;
	}

	/** The updated fields, in the order set. */
	public Collection<String> getFields() {
		return values.keySet();
	}

	/** Field to new value. */
	public Map<String, Object> getValues() {
		return values;
	}
}
