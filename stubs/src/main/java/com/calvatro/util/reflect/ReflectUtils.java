package com.calvatro.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.ReflectionUtils;

/** Stand-in for the maker's com.calvatro.util library: reflection helpers. */
public class ReflectUtils {

	/**
	 * The index-th type argument of the class's generic superclass, skipping plain (e.g. proxy)
	 * subclasses; Object.class when it is not a concrete class.
	 */
	@SuppressWarnings("rawtypes")
	public static Class getSuperClassGenericType(Class<?> clazz, int index) {
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			Type type = c.getGenericSuperclass();
			if (type instanceof ParameterizedType) {
				Type[] args = ((ParameterizedType) type).getActualTypeArguments();
				return index >= 0 && index < args.length ? toClass(args[index], Object.class) : Object.class;
			}
		}
		return Object.class;
	}

	/** A field declared by the class or, when searchSuper is true, by one of its superclasses. */
	public static Field getDeclaredField(Class<?> clazz, String name, boolean searchSuper) throws NoSuchFieldException {
		Field f = searchSuper ? ReflectionUtils.findField(clazz, name) : null;
		return f != null ? f : clazz.getDeclaredField(name);
	}

	/** The value returned by the property's getter. */
	public static Object callGetMethod(Object obj, String property) {
		return new BeanWrapperImpl(obj).getPropertyValue(property);
	}

	/**
	 * The index-th type argument of the first generic interface (of genericInterface when given)
	 * found on the class, its interfaces and their super-interfaces; Object.class when none.
	 */
	public static Class<?> getInterfaceGenericType(Class<?> clazz, Class<?> genericInterface, int index) {
		Class<?> found = findInterfaceGenericType(clazz, genericInterface, index);
		return found != null ? found : Object.class;
	}

	private static Class<?> findInterfaceGenericType(Class<?> clazz, Class<?> genericInterface, int index) {
		if (clazz == null) {
			return null;
		}
		for (Type type : clazz.getGenericInterfaces()) {
			Class<?> found = null;
			if (type instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) type;
				Type[] args = pt.getActualTypeArguments();
				if ((genericInterface == null || genericInterface == pt.getRawType()) && index < args.length) {
					found = toClass(args[index], null);
				}
				if (found == null) {
					found = findInterfaceGenericType((Class<?>) pt.getRawType(), genericInterface, index);
				}
			} else {
				found = findInterfaceGenericType((Class<?>) type, genericInterface, index);
			}
			if (found != null) {
				return found;
			}
		}
		return findInterfaceGenericType(clazz.getSuperclass(), genericInterface, index);
	}

	private static Class<?> toClass(Type type, Class<?> dflt) {
		if (type instanceof ParameterizedType) {
			type = ((ParameterizedType) type).getRawType();
		}
		return type instanceof Class ? (Class<?>) type : dflt;
	}
}
