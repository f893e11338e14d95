package com.calvatro.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/** Stand-in for the maker's com.calvatro.util library: array helpers over commons-lang3. */
public class ArrayUtils {

	/** Joins the elements with the separator; ("A", 1) and "|" give "A|1". Null gives null. */
	public static String join(Object[] array, String separator) {
		return StringUtils.join(array, separator);
	}

	/** True for null or an empty array. */
	public static boolean isEmpty(Object[] array) {
		return org.apache.commons.lang3.ArrayUtils.isEmpty(array);
	}

	/** The collection's elements as an Object[]. */
	public static Object[] ofCollection(Collection<?> collection) {
		return collection.toArray();
	}
}
