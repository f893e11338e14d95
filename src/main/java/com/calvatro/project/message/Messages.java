package com.calvatro.project.message;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Resolves i18n message keys from the "messages" bundle for the current locale.
 */
public abstract class Messages {

	private static final ResourceBundleMessageSource SOURCE = new ResourceBundleMessageSource();

	static {
		SOURCE.setBasename("messages");
		SOURCE.setDefaultEncoding("UTF-8");
	}

	/**
	 * Returns the text of code formatted with params (java.text.MessageFormat), or null for an
	 * unknown key. Without params the text is returned unformatted.
	 */
	public static String getMsg(String code, Object... params) {
		return SOURCE.getMessage(code, params, null, LocaleContextHolder.getLocale());
	}
}
