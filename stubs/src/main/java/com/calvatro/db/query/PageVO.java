package com.calvatro.db.query;

import java.util.List;

/** Stand-in for the maker's com.calvatro.db library: one page of rows with the totals. */
public class PageVO<T> {

	private final long total;
	private final int totalPages;
	private final List<T> list;

	public PageVO(long total, int totalPages, List<T> list) {
		this.total = total;
		this.totalPages = totalPages;
		this.list = list;
	}

	public long getTotal() {
		return total;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public List<T> getList() {
		return list;
	}
}
