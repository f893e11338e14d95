package com.calvatro.db.mybatis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the maker's com.calvatro.db library: the options shared by UpdateParam and
 * BatchUpdateParam. Rows match on the entity's values of the eq fields ("id" when none is given)
 * and on the filters; SET takes the update fields (all columns when none) less the excluded
 * fields, and with skipNullFields also less those whose value is null.
 */
public abstract class AbstractUpdateParam<T extends AbstractUpdateParam<T>> extends AbstractFilterParam<T> {

	protected final boolean skipNullFields;
	protected final List<String> updateFields = new ArrayList<>();
	protected final List<String> excludeFields = new ArrayList<>();
	protected final List<String> eqFields = new ArrayList<>();

	protected AbstractUpdateParam(boolean skipNullFields) {
		this.skipNullFields = skipNullFields;
	}

	public boolean isSkipNullFields() {
		return skipNullFields;
	}

	public T withUpdateFields(String... fields) {
		updateFields.addAll(Arrays.asList(fields));
		return self();
	}

	public T excludeFields(String... fields) {
		excludeFields.addAll(Arrays.asList(fields));
		return self();
	}

	public T eqField(String field) {
		eqFields.add(field);
		return self();
	}

	/** The fields to SET; empty means every column. */
	public List<String> getUpdateFields() {
		return updateFields;
	}

	public List<String> getExcludeFields() {
		return excludeFields;
	}

	/** The fields matched on the entity's own values; ["id"] when none was given. */
	public List<String> getEqFields() {
		return eqFields.isEmpty() ? Collections.singletonList("id") : eqFields;
	}
}
