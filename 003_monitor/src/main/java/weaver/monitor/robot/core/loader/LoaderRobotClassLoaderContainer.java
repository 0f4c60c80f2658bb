/*
 * Keeps one map from plugin id to LoaderRobotClassLoader in a static field, so every caller sees
 * the same plugins, and loads plugins from a directory into it. loadPluginJar reads the
 * directory's properties and jars in one listing pass. If the id is already registered, it removes
 * that plugin's scheduler jobs, calls clear on the old init class and closes the old loader. It
 * then builds a new URLClassLoader, runs the init class's init method and registers the result.
 * executePluginMethod finds a registered loader and calls its execute method reflectively.
 */
package weaver.monitor.robot.core.loader;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


import weaver.monitor.robot.core.MonitorRobot;
import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.util.UtilDate;
import weaver.monitor.robot.core.util.UtilString;

/**
 * 类加载器容器对象
 *
 */
public class LoaderRobotClassLoaderContainer {

    /**
     * 类加载器容器
     */
    private static ConcurrentHashMap<String, LoaderRobotClassLoader> container = new ConcurrentHashMap<>();
    /***
     * 系统日志
     */
    private static Logger logger = LogManager.getLogger(LoaderRobotClassLoaderContainer.class.getName());

    private LoaderRobotClassLoaderContainer() {
    }

    /**
     * The holder class is only initialized on the first call, and JVM class initialization creates
     * the single instance once, even under concurrent calls.
     */
    public static LoaderRobotClassLoaderContainer getInstance() {
        return LoaderRobotClassLoaderContainerHelper.instance;
    }

    private static class LoaderRobotClassLoaderContainerHelper {
        private final static LoaderRobotClassLoaderContainer instance = new LoaderRobotClassLoaderContainer();
    }


    /**
     * 根据类型获取类加载器容器
     *
     * @param id 类型
     * @return LoaderRobotClassLoader
     */
    public LoaderRobotClassLoader get(String id) {
        logger.debug("LoaderRobotClassLoaderContainer get {} loaderRobotClassLoader", id);
        // Returns null for an unknown id; a null id throws NullPointerException because
        // ConcurrentHashMap rejects null keys.
        return container.get(id);
    }

    /**
     * 添加类加载器容器
     *
     * @param id                  类型
     * @param loaderRobotClassLoader 功能集合容器
     */
    public void add(String id, LoaderRobotClassLoader loaderRobotClassLoader) {
        logger.debug("LoaderRobotClassLoaderContainer add {} loaderRobotClassLoader", id);
        // Replaces any loader already stored under the same id; a null id or loader throws
        // NullPointerException.
        container.put(id, loaderRobotClassLoader);
    }

    /**
     * 根据类型删除类加载器容器
     *
     * @param id 类型
     */
    public void remove(String id) {
        logger.debug("LoaderRobotClassLoaderContainer remove {} loaderRobotClassLoader", id);
        container.remove(id);
    }

    /**
     * 获取类加载器容器
     *
     * @return container HashMap
     */
    public ConcurrentHashMap<String, LoaderRobotClassLoader> getConainter() {
        // Returns the live static map itself, so a caller's changes alter the registry directly.
        return container;
    }

    /**
     * 获取类加载器容器中所有类型
     */
    public void listAllClassLoaderId() {
        // The key view is weakly consistent, so ids added or removed during the loop may or may
        // not be logged.
        for (String id : container.keySet()) {
            logger.info("The type of loaderRobotClassLoader is : {} ", id);
        }
    }


    /**
     * 获取类加载器容器
     *
     * @return container HashMap
     */
    public ConcurrentHashMap<String, LoaderRobotClassLoader> listAllClassLoader() {
        return container;
    }


    /**
     * 动态加载或者更新插件jar
     *
     * @param file jar包文件目录
     */
    public void loadPluginJar(File file) {
        // Filled as a side effect of the file filter below; when several .properties files are
        // present, they all load into this one object, and a later key overwrites an earlier one.
        final Properties properties = new Properties();
        File[] jarFiles = file.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (null != name) {
                    name = name.toLowerCase();
                    // The name was lowercased, so "Plugin.JAR" is also accepted.
                    if (name.endsWith(".jar")) {
                        return true;
                    } else if (name.endsWith(".properties")) {
                        try (FileInputStream inputStream = new FileInputStream(new File(dir + "/" + name))) {
                            properties.load(inputStream);
                        } catch (Exception e) {
                            logger.error("load plugin properties error", e);
                        } finally {
                            // Properties files are never returned as jars, whether or not loading
                            // them succeeded.
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        String monitorRobotPluginId = properties.getProperty("monitor.robot.plugin.id");
        String monitorRobotPluginInitClass = properties.getProperty("monitor.robot.plugin.init.class");
        // Both the plugin id and the init class are required; without either, nothing is loaded or
        // unloaded.
        if (!UtilString.isEmpty(monitorRobotPluginId) && !UtilString.isEmpty(monitorRobotPluginInitClass)) {
            LoaderRobotClassLoader loaderRobotClassLoaderOld = this.get(monitorRobotPluginId);
            if (loaderRobotClassLoaderOld != null) {
                //如果存在,删除定时任务,删除类加载器;
                GuiceSchedulerRobot guiceSchedulerRobot = GuiceFactory.getInstance().get(GuiceSchedulerRobot.class);
                guiceSchedulerRobot.removeAllJob(monitorRobotPluginId);
                //调用旧插件的clear方法后释放旧的类加载器
                try {
                    // The old loader resolves the class, so clear runs on the previously loaded
                    // version, on a fresh instance made with its no-arg constructor; a failure is
                    // logged and teardown continues.
                    Class<?> clearClass = loaderRobotClassLoaderOld.getUrlClassLoader().loadClass(monitorRobotPluginInitClass);
                    Method clear = clearClass.getDeclaredMethod("clear");
                    clear.invoke(clearClass.newInstance());
                } catch (Exception e) {
                    logger.error("clear old urlClassLoader error: ", e);
                }
                // A close failure is ignored, and the old entry stays in the map until it is
                // replaced by add or removed on a later failure.
                try { loaderRobotClassLoaderOld.getUrlClassLoader().close(); } catch (java.io.IOException ignored) { }
                logger.debug("classLoaderUtil releaseLoader success...");
            }
            //构造新的ClassLoader对象
            URL[] urls = new URL[jarFiles.length];
            // A jar whose URL cannot be built leaves null in that slot of the array.
            for (int i = 0; i < jarFiles.length; i++) {
                try {
                    urls[i] = jarFiles[i].toURL();
                } catch (MalformedURLException e) {
                    logger.error("load jar file error", e);
                }
            }
            URLClassLoader urlClassLoader = null;
            long currentTime = System.currentTimeMillis();
            String monitorRobotPluginExecuteClassName = properties.getProperty("monitor.robot.plugin.execute.class");
            Class<?> monitorRobotPluginExecuteClass = null;
            try {
                // The parent is the loader of MonitorRobot, so plugin classes can resolve the
                // host's classes through parent delegation.
                urlClassLoader = new URLClassLoader(urls, MonitorRobot.class.getClassLoader());
                Class<?> initClass = urlClassLoader.loadClass(monitorRobotPluginInitClass);
                Method init = initClass.getDeclaredMethod("init");
                // Any exception from loading or from init goes to the catch block and aborts the
                // load.
                init.invoke(initClass.newInstance());

                // The execute class is optional; when the property is missing, null is stored in
                // the new loader.
                if (!UtilString.isEmpty(monitorRobotPluginExecuteClassName)) {
                    monitorRobotPluginExecuteClass = urlClassLoader.loadClass(monitorRobotPluginExecuteClassName);
                }
            } catch (Exception e) {
                logger.error("create urlClassLoader error: ", e);
                if (urlClassLoader != null) {
                    try { urlClassLoader.close(); } catch (java.io.IOException ignored) { }
                }
                // Removing the id means a plugin whose old loader was already cleared and closed
                // is not left registered; the plugin stays absent until a later load succeeds.
                this.remove(monitorRobotPluginId);
                return;
            }
            // The load time is captured before the loader is built and formatted as year-month-day
            // hour:minute:second, and the directory name is kept with it.
            LoaderRobotClassLoader loaderRobotClassLoader = new LoaderRobotClassLoader(urlClassLoader, monitorRobotPluginId, monitorRobotPluginInitClass, monitorRobotPluginExecuteClass, properties, file.getName(), UtilDate.formateDate(currentTime, "yyyy-MM-dd HH:mm:ss"));
            // Reached only when loader creation succeeded above; put replaces any entry with the same
            // id.
            this.add(monitorRobotPluginId, loaderRobotClassLoader);
        } else {
            logger.warn("load plugin error : monitor.robot.plugin.init.class or monitorRobotPluginId is null.");
        }

    }


    /**
     * 执行插件方法
     *
     * @param pluginId   插件名称
     * @param jsonObject 参数
     * @return 返回信息
     */
    public Map<String, Object> executePluginMethod(String pluginId, JSONObject jsonObject) {
        LoaderRobotClassLoader loaderRobotClassLoader = this.get(pluginId);
        if (loaderRobotClassLoader == null) {
            // Null also means the plugin is unknown, so callers cannot tell this case from a
            // failed call.
            return null;
        } else {
            try {
                Class<?> executeClass = loaderRobotClassLoader.getExecuteClass();
                Method execute = loaderRobotClassLoader.getExecuteMethod();
                // A new instance of the execute class is made for every call, and the JSON object
                // is passed as the only argument.
                Object object = execute.invoke(executeClass.newInstance(), jsonObject);
                // A result that is not a Map throws ClassCastException here, which is caught and
                // turns into null, as do a missing execute class or a failing method.
                Map<String, Object> result = (Map<String, Object>) object;
                return result;
            } catch (Exception e) {
                logger.error("executePluginMethod", e);
                return null;
            }
        }

    }
}
