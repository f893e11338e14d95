package com.calvatro.db.query;

/** Stand-in for the maker's com.calvatro.db library: a page request. */
public interface IPage {

	/** The 1-based page number. */
	int getPage();

	/** The page size. */
	int getLimit();
}
