package com.calvatro.util.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Stand-in for the maker's com.calvatro.util library: a bean that keeps the ApplicationContext
 * for static lookups. It must be registered as a bean before the statics are used.
 */
@Component
public class SpringApplicationContext implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	private static ApplicationContext get() {
		Assert.state(context != null, "SpringApplicationContext is not registered as a bean");
		return context;
	}

	/** The named bean; a missing name throws NoSuchBeanDefinitionException. */
	public static Object getBean(String name) {
		return get().getBean(name);
	}

	public static <T> T getBean(Class<T> type) {
		return get().getBean(type);
	}

	public static void publishEvent(Object event) {
		get().publishEvent(event);
	}
}
