package com.calvatro.db.mybatis;

/** Stand-in for the maker's com.calvatro.db library: a batch update over a JDBC batch. */
public interface BaseJdbcUpdateMapper {

	void batchUpdateByJdbc(BatchUpdateParam param);
}
