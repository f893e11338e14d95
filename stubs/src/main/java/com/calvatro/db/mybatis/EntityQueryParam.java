package com.calvatro.db.mybatis;

/**
 * Stand-in for the maker's com.calvatro.db library: a query on the table of entityClass whose
 * rows are mapped into resultClass (entityClass unless set). prefix, when given, is the table
 * alias that qualifies the columns ("prefix.column").
 */
public class EntityQueryParam extends AbstractQueryFilterParam<EntityQueryParam> {

	private Class<?> resultClass;
	private final String prefix;

	public EntityQueryParam(Class<?> entityClass) {
		this(entityClass, null);
	}

	public EntityQueryParam(Class<?> entityClass, String prefix) {
		this.entityClass = entityClass;
		this.prefix = prefix;
	}

	public EntityQueryParam withResultClass(Class<?> resultClass) {
		this.resultClass = resultClass;
		return this;
	}

	/** The class rows are mapped into: resultClass, else entityClass. */
	public Class<?> getResultClass() {
		return resultClass != null ? resultClass : entityClass;
	}

	public String getPrefix() {
		return prefix;
	}
}
