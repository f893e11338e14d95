package com.calvatro.db.mybatis;

/**
 * Stand-in for the maker's com.calvatro.db library: a batch update; here it runs the
 * BaseMapper's batchUpdate of the same mapper.
 */
public interface BaseJdbcUpdateMapper {

	default void batchUpdateByJdbc(BatchUpdateParam param) {
		((BaseMapper<?, ?>) this).batchUpdate(param);
	}
}
