package com.calvatro.db.jdbc.dialect;

/**
 * Stand-in for the maker's com.calvatro.db library: a database dialect. Nothing reads one yet,
 * so it has no methods; paged queries use LIMIT ? OFFSET ? (H2, MySQL, PostgreSQL).
 */
public interface IDBDialect {
}
