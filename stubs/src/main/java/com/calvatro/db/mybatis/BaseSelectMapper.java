package com.calvatro.db.mybatis;

import java.util.List;

/** Stand-in for the maker's com.calvatro.db library: the read statements of a MyBatis mapper on entity E. */
public interface BaseSelectMapper<E> {

	/** The number of matching rows. */
	Long count(QueryParam param);

	/** The matching rows mapped into param.getResultClass(). */
	<T> List<T> listForEntity(EntityQueryParam param);

	/** The first matching row mapped into param.getResultClass(), or null. */
	<T> T getForEntity(EntityQueryParam param);
}
