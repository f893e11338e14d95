package com.calvatro.util.string;

import java.util.Map;

import org.springframework.util.PropertyPlaceholderHelper;

/** Stand-in for the maker's com.calvatro.util library: ${name} templates over Spring. */
public class StringPlaceHolderUtils {

	private static final PropertyPlaceholderHelper HELPER = new PropertyPlaceholderHelper("${", "}", null, true);

	/** Replaces each ${name} with String.valueOf(map.get(name)); unknown or null ones stay as written. */
	public static String replace(String template, Map<String, ?> values) {
		return HELPER.replacePlaceholders(template, name -> {
			Object value = values.get(name);
			return value == null ? null : String.valueOf(value);
		});
	}
}
