package com.calvatro.db.jdbc;

import com.calvatro.db.jdbc.dialect.IDBDialect;

/** Stand-in for the maker's com.calvatro.db library: a Query for a given database dialect. */
public class XQuery extends Query {

	public XQuery(IDBDialect dialect) {
	}
}
