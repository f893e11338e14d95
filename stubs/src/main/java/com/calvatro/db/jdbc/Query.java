package com.calvatro.db.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the maker's com.calvatro.db library: builds a WHERE / ORDER BY clause with "?"
 * placeholders. toString() gives the clause ("" when empty) and getParams() the values in
 * placeholder order. Conditions are joined by the current connector (AND until or() is called);
 * leftBracket() opens a group whose first member takes no connector.
 */
public class Query {

	private final StringBuilder where = new StringBuilder();
	private final List<String> orders = new ArrayList<>();
	private final List<Object> params = new ArrayList<>();
	private String connector = "AND";

	public Query asc(String name) {
		orders.add(name + " ASC");
		return this;
	}

	public Query desc(String name) {
		orders.add(name + " DESC");
		return this;
	}

	public Query eq(String name, Object value) {
		return cond(name + " = ?", value);
	}

	public Query neq(String name, Object value) {
		return cond(name + " <> ?", value);
	}

	public Query lte(String name, Object value) {
		return cond(name + " <= ?", value);
	}

	public Query gte(String name, Object value) {
		return cond(name + " >= ?", value);
	}

	public Query lt(String name, Object value) {
		return cond(name + " < ?", value);
	}

	public Query gt(String name, Object value) {
		return cond(name + " > ?", value);
	}

	public Query in(String name, Object[] values) {
		return cond(name + " IN (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")", values);
	}

	public Query nin(String name, Object[] values) {
		return cond(name + " NOT IN (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")", values);
	}

	/** IS NOT NULL */
	public Query nvl(String name) {
		return cond(name + " IS NOT NULL");
	}

	/** IS NULL */
	public Query nnvl(String name) {
		return cond(name + " IS NULL");
	}

	public Query like(String name, Object value) {
		return cond(name + " LIKE ?", value);
	}

	public Query nlike(String name, Object value) {
		return cond(name + " NOT LIKE ?", value);
	}

	public Query bt(String name, Object from, Object to) {
		return cond(name + " BETWEEN ? AND ?", from, to);
	}

	public Query leftBracket() {
		return cond("(");
	}

	public Query rightBracket() {
		where.append(')');
		return this;
	}

	/** Later conditions are joined by OR. */
	public Query or() {
		connector = "OR";
		return this;
	}

	/** Later conditions are joined by AND. */
	public Query and() {
		connector = "AND";
		return this;
	}

	private Query cond(String sql, Object... values) {
		if (where.length() > 0 && where.charAt(where.length() - 1) != '(') {
			where.append(' ').append(connector).append(' ');
		}
		where.append(sql);
		params.addAll(Arrays.asList(values));
		return this;
	}

	/** The values for the "?" placeholders of toString(), in order. */
	public List<Object> getParams() {
		return new ArrayList<>(params);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (where.length() > 0) {
			sb.append("WHERE ").append(where);
		}
		if (!orders.isEmpty()) {
			sb.append(sb.length() > 0 ? " " : "").append("ORDER BY ").append(String.join(", ", orders));
		}
		return sb.toString();
	}
}
