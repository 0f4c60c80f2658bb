/*
 * Servlet context listener that, when the web application starts, loads the monitor configuration,
 * points Log4j 2 at its configuration file and installs a custom security manager, in that order.
 * Shutdown does nothing.
 */
package weaver.monitor.robot.core.listener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import weaver.monitor.robot.core.logger.Log4jFactory;
import weaver.monitor.robot.core.servlet.MySecurityManager;
import weaver.monitor.robot.core.util.MonitroConfig;

/**
 * monitor应用的启动入口的监听类
 *
 */
@WebListener
public class WebServiceListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // All three steps share one try, so an exception in an earlier step skips the later ones,
        // including the security manager, and is only printed while startup carries on.
        try {
            //初始化监控配置文件
            MonitroConfig.init();
            //log4j2配置
            Log4jFactory.getInstance();
            //安全管理器
            System.setSecurityManager(new MySecurityManager());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {

    }
}
