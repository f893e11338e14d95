package com.calvatro.db.mybatis;

import java.util.List;
import java.util.Map;

/** Stand-in for the maker's com.calvatro.db library: the read and write statements of a MyBatis mapper on entity E. */
public interface BaseMapper<E, ID> extends BaseSelectMapper<E> {

	List<E> list(QueryParam param);

	/** The matching rows as maps keyed by property name. */
	List<Map<String, Object>> listForMap(AbstractQueryFilterParam<?> param);

	/** The single selected column of the first matching row, or null. */
	String getForString(QueryParam param);

	int add(InsertParam param);

	int batchAdd(BatchInsertParam param);

	/** The number of rows changed. */
	int update(UpdateParam param);

	int batchUpdate(BatchUpdateParam param);

	/** The number of rows changed. */
	int updateField(UpdateFieldParam param);
}
