package com.calvatro.db.mybatis;

/** Stand-in for the maker's com.calvatro.db library: a batch insert over a JDBC batch. */
public interface BaseJdbcInsertMapper<ID> {

	/** The generated ids in insert order, as an array of the id class (e.g. Long[]). */
	ID[] batchAddByJdbc(BatchInsertParam param);
}
