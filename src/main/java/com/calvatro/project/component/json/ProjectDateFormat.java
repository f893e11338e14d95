/*
 * A Jackson date format that formats with "yyyy-MM-dd HH:mm:ss" and tries that pattern first when
 * parsing. If the pattern fails, it falls back to StdDateFormat's parsing. A fallback result for
 * input with no colon that lands at exactly 08:00:00 local time is moved to midnight of the same
 * day. setDateFormat swaps the inner format, but clone returns a fresh instance with the default
 * pattern.
 */
package com.calvatro.project.component.json;

import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProjectDateFormat extends StdDateFormat {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private DateFormat dateFormat = new SimpleDateFormat(DEFAULT_PATTERN);

	public DateFormat getDateFormat() {
		return this.dateFormat;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	public Date parse(String dateStr) throws ParseException {
		try {
			return dateFormat.parse(dateStr);
		} catch (ParseException e) {
			return this.getGMTDate(dateStr, super.parse(dateStr));
		}
	}

	public Date parse(String dateStr, ParsePosition pos) {
		Date date = dateFormat.parse(dateStr, pos);
		if (date == null) {
			return this.getGMTDate(dateStr, super.parse(dateStr, pos));
		}
		return date;
	}

	private Date getGMTDate(String dateStr, Date date) {
		if (date == null) {
			return null;
		}
		if (dateStr.indexOf(":") == -1) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// A date-only string parsed as UTC midnight reads 08:00:00 in a UTC+8 default zone,
			// and setting the hour to 0 gives local midnight of that day. Any other time is
			// returned unchanged.
			if (cal.get(Calendar.HOUR_OF_DAY) == 8
					&& cal.get(Calendar.MINUTE) == 0
					&& cal.get(Calendar.SECOND) == 0) {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				return cal.getTime();
			}
		}
		return date;
	}

	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		return this.dateFormat.format(date, toAppendTo, fieldPosition);
	}

	@Override
	public ProjectDateFormat clone() {
		return new ProjectDateFormat();
	}
}
