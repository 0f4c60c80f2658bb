/*
 * Exposes the Spring application context through static lookups, so code that is not itself a bean
 * can fetch beans. Spring stores the context when it creates this component, and lookups made
 * before then have no context to use.
 */
package weaver.monitor.robot.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringContextUtil implements ApplicationContextAware {
    private static ApplicationContext context;

    public static ApplicationContext getApplicationContext() {
        return context;
    }

    public static boolean containsBean(String name) {
        return context.containsBean(name);
    }

    public static <T> T getBean(Class<T> type, Object... args) throws BeansException {
        return context.getBean(type, args);
    }

    public static <T> T getBean(Class<T> type) throws BeansException {
        return context.getBean(type);
    }

    public static <T> T getBean(String name, Class<T> type) throws BeansException {
        return context.getBean(name, type);
    }

    public static Object getBean(String name, Object... args)	throws BeansException {
        return context.getBean(name, args);
    }

    public static Object getBean(String name) throws BeansException {
        return context.getBean(name);
    }

    /**
     * Spring calls this when it registers the component; the static field makes the context shared
     * by all callers.
     */
    public void setApplicationContext(ApplicationContext ac) throws BeansException {
    	 context = ac;
    }
}
