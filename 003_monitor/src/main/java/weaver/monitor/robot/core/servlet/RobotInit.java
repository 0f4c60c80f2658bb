/*
 * Once Spring builds this configuration, init loads config, starts the logger factory and installs
 * MySecurityManager, printing any exception instead of failing startup.
 */
package weaver.monitor.robot.core.servlet;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

import weaver.monitor.robot.core.logger.Log4jFactory;
import weaver.monitor.robot.core.util.MonitroConfig;

@Configuration
public class RobotInit {

	@Value("${spring.profiles.active}")
	private String env;

	@PostConstruct
	public void init() {
		try{
			MonitroConfig.init();
			Log4jFactory.getInstance();
			System.setSecurityManager(new MySecurityManager());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
