package com.calvatro.db;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.ReflectionUtils;

/** Stand-in for the maker's com.calvatro.db library: field lookup over Spring's ReflectionUtils. */
public class Reflections {

	/**
	 * The non-static fields of clazz and its superclasses (own class first) that pass filter;
	 * a null filter passes all.
	 */
	public static Field[] getDeclaredFields(Class<?> clazz, ReflectionUtils.FieldFilter filter) {
		List<Field> fields = new ArrayList<>();
		ReflectionUtils.doWithFields(clazz, fields::add,
				f -> !Modifier.isStatic(f.getModifiers()) && (filter == null || filter.matches(f)));
		return fields.toArray(new Field[0]);
	}
}
