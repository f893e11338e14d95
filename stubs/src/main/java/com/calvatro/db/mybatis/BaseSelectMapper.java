package com.calvatro.db.mybatis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.SelectProvider;

/** Stand-in for the maker's com.calvatro.db library: the read statements of a MyBatis mapper on entity E. */
public interface BaseSelectMapper<E> {

	/** The number of matching rows. */
	@SelectProvider(type = SqlProvider.class, method = "count")
	Long count(QueryParam param);

	/** The matching rows as maps keyed by property name; listForEntity maps them into beans. */
	@SelectProvider(type = SqlProvider.class, method = "select")
	List<Map<String, Object>> listForEntityRows(EntityQueryParam param);

	/** The matching rows mapped into param.getResultClass(); under PageHelper still its Page. */
	default <T> List<T> listForEntity(EntityQueryParam param) {
		return SqlProvider.toBeans(listForEntityRows(param), param.getResultClass());
	}

	/** The first matching row mapped into param.getResultClass(), or null. */
	default <T> T getForEntity(EntityQueryParam param) {
		List<T> list = listForEntity(param);
		return list.isEmpty() ? null : list.get(0);
	}
}
