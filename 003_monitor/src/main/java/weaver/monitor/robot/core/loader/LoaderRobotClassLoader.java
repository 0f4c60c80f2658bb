package weaver.monitor.robot.core.loader;

import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * A loaded plugin: its class loader, its init and execute classes, its properties, the folder it
 * was loaded from and when.
 */
public class LoaderRobotClassLoader {

    private final URLClassLoader urlClassLoader;
    private final String pluginId;
    private final String initClassName;
    private final Class<?> executeClass;
    private final Properties properties;
    private final String pluginDirName;
    private final String loadTime;

    public LoaderRobotClassLoader(URLClassLoader urlClassLoader, String pluginId, String initClassName,
                                  Class<?> executeClass, Properties properties, String pluginDirName, String loadTime) {
        this.urlClassLoader = urlClassLoader;
        this.pluginId = pluginId;
        this.initClassName = initClassName;
        this.executeClass = executeClass;
        this.properties = properties;
        this.pluginDirName = pluginDirName;
        this.loadTime = loadTime;
    }

    public URLClassLoader getUrlClassLoader() {
        return urlClassLoader;
    }

    public Class<?> getExecuteClass() {
        return executeClass;
    }

    /**
     * The execute(Object) method of the execute class (PluginController); throws when the plugin
     * has no execute class.
     */
    public Method getExecuteMethod() throws NoSuchMethodException {
        if (executeClass == null) {
            throw new NoSuchMethodException("plugin " + pluginId + " has no execute class");
        }
        return executeClass.getMethod("execute", Object.class);
    }
}
