package com.calvatro.util.value;

import java.lang.reflect.Array;
import java.util.Date;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.Assert;

import com.calvatro.util.date.DateFormat;
import com.calvatro.util.date.DateUtils;

/** Stand-in for the maker's com.calvatro.util library: value conversion over Spring's DefaultConversionService. */
public class ValueUtils {

	private static final DefaultConversionService CONVERSION = new DefaultConversionService();

	static {
		CONVERSION.addConverter(String.class, Date.class, s -> {
			DateFormat format = DateFormat.match(s);
			Assert.isTrue(format != null || s.trim().isEmpty(), "Unknown date format: " + s);
			return format == null ? null : format.parse(s.trim());
		});
		CONVERSION.addConverter(Number.class, Date.class, n -> new Date(n.longValue()));
	}

	public static <T> T ifNull(T value, T dflt) {
		return value != null ? value : dflt;
	}

	/**
	 * Null gives null; anything goes to String by toString (a Date as "yyyy-MM-dd HH:mm:ss"); a
	 * String goes to Date by DateFormat, a Number to Date as epoch millis; the rest is done by
	 * Spring's DefaultConversionService.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object value, Class<T> type) {
		if (value == null || type.isInstance(value)) {
			return (T) value;
		}
		if (type == String.class) {
			return (T) (value instanceof Date ? DateUtils.date2Str((Date) value, "yyyy-MM-dd HH:mm:ss") : value.toString());
		}
		return CONVERSION.convert(value, type);
	}

	/** Each element converted to the type, in an array whose runtime type is the (boxed) type's array. */
	@SuppressWarnings("unchecked")
	public static <T> T[] convertArray(Object[] values, Class<T> type) {
		T[] result = (T[]) Array.newInstance(type, values.length);
		for (int i = 0; i < values.length; i++) {
			result[i] = convert(values[i], type);
		}
		return result;
	}
}
