package com.calvatro.db.mybatis;

import java.util.List;

/** Stand-in for the maker's com.calvatro.db library: inserts a list of entities. */
public class BatchInsertParam {

	private final List<?> list;

	public BatchInsertParam(List<?> list) {
		this.list = list;
	}

	public List<?> getList() {
		return list;
	}
}
