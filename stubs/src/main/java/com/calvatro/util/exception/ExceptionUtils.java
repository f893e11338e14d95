package com.calvatro.util.exception;

/** Stand-in for the maker's com.calvatro.util library: exception helpers. */
public class ExceptionUtils {

	/** A RuntimeException is returned as is; anything else is wrapped in one. */
	public static RuntimeException wrap2Runtime(Throwable e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
	}

	/** The innermost cause, or e itself when it has none. */
	public static Throwable getOriginal(Throwable e) {
		return org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(e);
	}
}
