package com.calvatro.db.mybatis;

/**
 * Stand-in for the maker's com.calvatro.db library: a query on the table of entityClass when set,
 * else of the mapper's entity, optionally restricted to the given select fields.
 */
public class QueryParam extends AbstractQueryFilterParam<QueryParam> {

	public QueryParam(String... selectFields) {
		if (selectFields != null) {
			selects(selectFields);
		}
	}

	public QueryParam withEntityClass(Class<?> entityClass) {
		this.entityClass = entityClass;
		return this;
	}
}
