package com.calvatro.db.mybatis;

/** Stand-in for the maker's com.calvatro.db library: inserts one entity; the generated id is set back on it. */
public class InsertParam {

	private final Object entity;

	public InsertParam(Object entity) {
		this.entity = entity;
	}

	public Object getEntity() {
		return entity;
	}
}
