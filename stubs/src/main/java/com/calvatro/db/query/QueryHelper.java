package com.calvatro.db.query;

import java.util.regex.Pattern;

/** Stand-in for the maker's com.calvatro.db library: field-name checks and LIKE patterns. */
public class QueryHelper {

	private static final Pattern FIELD = Pattern.compile("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)?");

	/**
	 * Accepts only a plain name of letters, digits and underscores, optionally "alias.name", so
	 * that names can go into SQL text.
	 *
	 * @throws IllegalArgumentException for anything else, null included
	 */
	public static void checkField(String field) {
		if (field == null || !FIELD.matcher(field).matches()) {
			throw new IllegalArgumentException("Illegal field name: " + field);
		}
	}

	/** "%v%" */
	public static String likeLR(String v) {
		return "%" + v + "%";
	}

	/** "v%" */
	public static String likeR(String v) {
		return v + "%";
	}

	/** "%v" */
	public static String likeL(String v) {
		return "%" + v;
	}
}
