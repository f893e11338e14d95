package com.calvatro.db.mybatis;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's com.calvatro.db library: the where conditions of a statement, as a
 * flat filter list (see {@link Filter}), joined by AND at the top level. While
 * skipNullValueFilter is on (the default), a condition with a null value is not added.
 */
public abstract class AbstractFilterParam<T extends AbstractFilterParam<T>> {

	protected Class<?> entityClass;
	protected final List<Filter> filters = new ArrayList<>();
	protected boolean skipNullValueFilter = true;

	@SuppressWarnings("unchecked")
	protected T self() {
		return (T) this;
	}

	/** The class that names the table, or null for the mapper's entity class. */
	public Class<?> getEntityClass() {
		return entityClass;
	}

	/** The conditions and logic markers, in order. */
	public List<Filter> getFilters() {
		return filters;
	}

	public T withSkipNullValueFilter(boolean skipNullValueFilter) {
		this.skipNullValueFilter = skipNullValueFilter;
		return self();
	}

	public T eq(String field, Object value) {
		return addFilter(new Filter(field, Filter.Operator.EQ, value));
	}

	public T gte(String field, Object value) {
		return addFilter(new Filter(field, Filter.Operator.GTE, value));
	}

	public T lte(String field, Object value) {
		return addFilter(new Filter(field, Filter.Operator.LTE, value));
	}

	/** LIKE "value%". */
	public T likePrefix(String field, Object value) {
		return addFilter(new Filter(field, Filter.Operator.LIKE, value == null ? null : value + "%"));
	}

	public T in(String field, Object[] values) {
		return addFilter(Filter.in(field, values));
	}

	/** Adds the filter unless it is null or skipped for its null value. */
	public T addFilter(Filter filter) {
		if (accepts(filter)) {
			filters.add(filter);
		}
		return self();
	}

	/** The kept filters in brackets, joined by OR; nothing is added when none is kept. */
	public T orBracket(Filter[] filters) {
		return bracket(Filter.Operator.OR, filters);
	}

	/** The kept filters in brackets, joined by AND; nothing is added when none is kept. */
	public T andBracket(Filter[] filters) {
		return bracket(Filter.Operator.AND, filters);
	}

	private T bracket(Filter.Operator connector, Filter[] group) {
		List<Filter> kept = new ArrayList<>();
		for (Filter f : group) {
			if (accepts(f)) {
				kept.add(f);
			}
		}
		if (!kept.isEmpty()) {
			filters.add(new Filter(null, Filter.Operator.LEFT_BRACKET, null));
			filters.add(new Filter(null, connector, null));
			filters.addAll(kept);
			filters.add(new Filter(null, Filter.Operator.RIGHT_BRACKET, null));
			filters.add(new Filter(null, Filter.Operator.AND, null));
		}
		return self();
	}

	private boolean accepts(Filter f) {
		return f != null && (f.getRight() != null || !skipNullValueFilter || f.isLogic()
				|| f.getOperator() == Filter.Operator.NULL || f.getOperator() == Filter.Operator.NOTNULL);
	}

	/** Appends the conditions of another param (its filters). */
	public T fromFilterParam(AbstractFilterParam<?> param) {
		filters.addAll(param.getFilters());
		return self();
	}
}
