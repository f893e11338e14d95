package com.calvatro.db.mybatis;

import java.util.List;

/** Stand-in for the maker's com.calvatro.db library: updates each entity of a list (see AbstractUpdateParam). */
public class BatchUpdateParam extends AbstractUpdateParam<BatchUpdateParam> {

	private final List<?> list;

	public BatchUpdateParam(List<?> list, boolean skipNullFields) {
		super(skipNullFields);
		this.list = list;
	}

	public List<?> getList() {
		return list;
	}
}
