package com.calvatro.db.mybatis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's com.calvatro.db library: a query's where conditions plus its select
 * fields, sorts and DISTINCT flag. No select fields means every column.
 */
public abstract class AbstractQueryFilterParam<T extends AbstractQueryFilterParam<T>> extends AbstractFilterParam<T> {

	protected final List<String> selectFields = new ArrayList<>();
	protected final List<Sort> sorts = new ArrayList<>();
	protected boolean distinct;

	/** True once fields were chosen. */
	public boolean hasAnySelectFields() {
		return !selectFields.isEmpty();
	}

	/** Drops the chosen fields: every column is selected. */
	public T selectAll() {
		selectFields.clear();
		return self();
	}

	public T select(String field) {
		selectFields.add(field);
		return self();
	}

	public T selects(String... fields) {
		selectFields.addAll(Arrays.asList(fields));
		return self();
	}

	/** The chosen property names, in order; empty means all columns. */
	public List<String> getSelectFields() {
		return selectFields;
	}

	public T asc(String field) {
		sorts.add(new Sort(field, true));
		return self();
	}

	public T desc(String field) {
		sorts.add(new Sort(field, false));
		return self();
	}

	public List<Sort> getSorts() {
		return sorts;
	}

	public T distinct() {
		distinct = true;
		return self();
	}

	public boolean isDistinct() {
		return distinct;
	}

	/** Also takes the select fields, sorts and DISTINCT flag of another query param. */
	@Override
	public T fromFilterParam(AbstractFilterParam<?> param) {
		if (param instanceof AbstractQueryFilterParam) {
			AbstractQueryFilterParam<?> q = (AbstractQueryFilterParam<?>) param;
			selectFields.addAll(q.selectFields);
			sorts.addAll(q.sorts);
			distinct |= q.distinct;
		}
		return super.fromFilterParam(param);
	}
}
