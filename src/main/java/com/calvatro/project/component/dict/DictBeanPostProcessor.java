/*
 * Registers every bean that implements IDict with DictManager, under its dict type, before that
 * bean's init callbacks run, so dictionary lookups can find it. All other beans pass through
 * unchanged.
 */
package com.calvatro.project.component.dict;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class DictBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		// Adds itself to the factory's post-processor list only when the factory is an
		// AbstractBeanFactory; other factory types get no extra registration here.
		if (beanFactory instanceof AbstractBeanFactory) {
			((AbstractBeanFactory) beanFactory).addBeanPostProcessor(this);
		}
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		// If two beans report the same dict type string, DictManager.register throws
		// ApplicationContextException while the second bean is being created.
		if (IDict.class.isAssignableFrom(bean.getClass())) {
			IDict<?, ?> cache = (IDict<?, ?>) bean;
			DictManager.register(cache.getDictType(), cache);
		}
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

}
