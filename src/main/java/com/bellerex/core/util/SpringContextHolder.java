/*
 * Lets code that Spring does not inject reach beans through a static ApplicationContext, which
 * Spring stores when it creates this component.
 */
package com.bellerex.core.util;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有 ApplicationContext，供非 Spring 管理的类取得 Bean
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

    private static ApplicationContext context;

    /**
     * Spring calls this once the bean is set up. Until then context is null, and the static
     * getters throw NullPointerException.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * Looks up the bean by type, so Spring throws when no bean or more than one bean of that type
     * exists.
     */
    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * @return 该类型的全部 Bean，键为 Bean 名称；没有时为空 Map
     */
    public static <T> Map<String, T> getBeans(Class<T> type) {
        return context.getBeansOfType(type);
    }
}
