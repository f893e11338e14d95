package com.calvatro.util;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.util.ReflectionUtils;

/** Stand-in for the maker's com.calvatro.util library: bean helpers over Spring and commons-lang3. */
public class BeanUtils {

	/** Copies the readable properties of source onto the matching writable ones of target. */
	public static void copyProperties(Object source, Object target) {
		org.springframework.beans.BeanUtils.copyProperties(source, target);
	}

	/** A deep copy made by Java serialization, so obj must be Serializable. */
	@SuppressWarnings("unchecked")
	public static <T> T deepClone(T obj) {
		return (T) SerializationUtils.clone((Serializable) obj);
	}

	/** Every readable property except "class", by name; null values are kept. */
	public static Map<String, Object> bean2Map(Object bean) {
		Map<String, Object> map = new HashMap<>();
		for (PropertyDescriptor pd : org.springframework.beans.BeanUtils.getPropertyDescriptors(bean.getClass())) {
			if (pd.getReadMethod() != null && !"class".equals(pd.getName())) {
				ReflectionUtils.makeAccessible(pd.getReadMethod());
				map.put(pd.getName(), ReflectionUtils.invokeMethod(pd.getReadMethod(), bean));
			}
		}
		return map;
	}
}
