/*
 * Spring calls these hooks around every bean's initialization; the first before-hook also loads
 * config, starts the logger factory, installs MySecurityManager and builds BootstrapRobot in prod
 * mode. Both hooks print the bean name and return the bean unchanged.
 */
package weaver.monitor.robot.core.servlet;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

import weaver.monitor.robot.core.bootstrap.BootstrapRobot;
import weaver.monitor.robot.core.logger.Log4jFactory;
import weaver.monitor.robot.core.util.MonitroConfig;

@Component
public class PostProcessorBean implements BeanPostProcessor {

	private static boolean isInit = false;

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		try{
			if(!isInit){ //防止初始化两次
				MonitroConfig.init();
				Log4jFactory.getInstance();
				System.setSecurityManager(new MySecurityManager());
				BootstrapRobot bootstrapRobot = new BootstrapRobot("prod");
				// Set only after every step succeeds, so a failure leaves it false and the next
				// bean retries the whole sequence.
				isInit = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		System.out.println("BeanPostProcessor Before init: " + beanName);
		return bean;

	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		System.out.println("BeanPostProcessor after init: " + beanName);
		return bean;
	}
}
