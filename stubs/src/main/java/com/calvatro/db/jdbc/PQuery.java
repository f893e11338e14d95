package com.calvatro.db.jdbc;

import com.calvatro.db.jdbc.dialect.IDBDialect;

import java.util.List;

/** Stand-in for the maker's com.calvatro.db library: an XQuery with one page, as LIMIT ? OFFSET ?. */
public class PQuery extends XQuery {

	private Integer start;
	private Integer limit;

	public PQuery(IDBDialect dialect) {
		super(dialect);
	}

	/** Takes rows start (0-based offset) to start + limit - 1. */
	public PQuery setPage(int start, int limit) {
		this.start = start;
		this.limit = limit;
		return this;
	}

	@Override
	public List<Object> getParams() {
		List<Object> params = super.getParams();
		if (limit != null) {
			params.add(limit);
			params.add(start);
		}
		return params;
	}

	@Override
	public String toString() {
		String sql = super.toString();
		return limit == null ? sql : (sql.isEmpty() ? "" : sql + " ") + "LIMIT ? OFFSET ?";
	}
}
