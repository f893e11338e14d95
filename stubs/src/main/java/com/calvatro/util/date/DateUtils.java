package com.calvatro.util.date;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

/** Stand-in for the maker's com.calvatro.util library: date helpers over commons-lang3. */
public class DateUtils {

	/** Formats the date with a SimpleDateFormat pattern; null gives null. */
	public static String date2Str(Date date, String pattern) {
		return date == null ? null : DateFormatUtils.format(date, pattern);
	}

	/** 00:00:00.000 of the date's day. */
	public static Date getDayBegin(Date date) {
		return org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE);
	}
}
