package com.calvatro.db.query;

/** Stand-in for the maker's com.calvatro.db library: paging arithmetic. */
public class PageUtils {

	/** The row offset of a 1-based page; pages below 1 count as the first. */
	public static int page2Start(int page, int limit) {
		return Math.max(page - 1, 0) * limit;
	}
}
