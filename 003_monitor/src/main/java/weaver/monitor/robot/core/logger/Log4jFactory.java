/*
 * Singleton that points Log4j 2 at a log4j2.xml under the Resin home directory taken from
 * MonitroConfig. The first getInstance call runs the constructor, which builds the path, creates
 * the parent directory if it is missing and sets the file as the current LoggerContext's
 * configuration location, which makes Log4j reconfigure. Later calls return the same instance
 * without reconfiguring.
 */
package weaver.monitor.robot.core.logger;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

import weaver.monitor.robot.core.util.MonitroConfig;

/***
 * 动态指定log4j加载路径
 *
 */
public class Log4jFactory {

    /**
     * 获取Log4jFactory实例
     *
     * @return instance Log4jFactory实例
     */
    public static Log4jFactory getInstance() {
        return Log4jFactoryHolder.instance;
    }

    /**
     * 静态内部类持有单例,多线程下只创建一个实例
     */
    private static class Log4jFactoryHolder {
        private static final Log4jFactory instance = new Log4jFactory();
    }

    /***
     * 该构造方法在加载类时会自动执行一次,且加载过程会通过Java虚拟机的类加载锁定机制,处理线程同步
     * 也就不存在,多线程条件下实例化多个对象
     */
    private Log4jFactory() {
        init();
    }

    /**
     * 启动log4j
     */
    private void init() {
        String resinHome = MonitroConfig.init().resinHome;
        // Example: resinHome "/opt/resin" on Unix gives "/opt/resin/app/conf/log4j2.xml".
        String path= resinHome + File.separator + "app" + File.separator + "conf" + File.separator + "log4j2.xml";
        // With false, Log4j returns the context for the calling class's class loader; the cast
        // assumes the Log4j core implementation is in use.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        File file = new File(path);
        // Only the directory is created; no log4j2.xml file is written here.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // this will force a reconfiguration
        context.setConfigLocation(file.toURI());
    }
}
