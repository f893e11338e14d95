package com.calvatro.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the maker's com.calvatro.util library: the common date patterns, each with the regex it recognizes. */
public enum DateFormat {
	DATETIME_MS("yyyy-MM-dd HH:mm:ss.SSS", "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{1,3}", true),
	DATETIME("yyyy-MM-dd HH:mm:ss", "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}", true),
	DATETIME_MINUTE("yyyy-MM-dd HH:mm", "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}", true),
	DATE("yyyy-MM-dd", "\\d{4}-\\d{1,2}-\\d{1,2}", false);

	private final String pattern;
	private final String regex;
	private final boolean hasTime;

	DateFormat(String pattern, String regex, boolean hasTime) {
		this.pattern = pattern;
		this.regex = regex;
		this.hasTime = hasTime;
	}

	/** Whether the pattern has a time part. */
	public boolean isHasTime() {
		return hasTime;
	}

	/** Parses strictly with this pattern; a bad string throws IllegalArgumentException. */
	public Date parse(String text) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try {
			return format.parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Unparseable date \"" + text + "\" for " + pattern, e);
		}
	}

	/** The format whose regex matches the whole (trimmed) string, or null. */
	public static DateFormat match(String text) {
		if (text != null) {
			for (DateFormat f : values()) {
				if (text.trim().matches(f.regex)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Parses with the matching format into a java.sql.Date keeping the time, so that it fits
	 * java.util.Date and java.sql.Date setters; null when none matches or the value is invalid.
	 */
	public static java.sql.Date tryParse(String text) {
		DateFormat f = match(text);
		try {
			return f == null ? null : new java.sql.Date(f.parse(text.trim()).getTime());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
