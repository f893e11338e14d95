package com.calvatro.db.mybatis;

/** Stand-in for the maker's com.calvatro.db library: one ORDER BY entry (ascending by default). */
public class Sort {

	private String field;
	private boolean asc = true;

	public Sort() {
	}

	public Sort(String field, boolean asc) {
		this.field = field;
		this.asc = asc;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public boolean isAsc() {
		return asc;
	}

	public void setAsc(boolean asc) {
		this.asc = asc;
	}
}
