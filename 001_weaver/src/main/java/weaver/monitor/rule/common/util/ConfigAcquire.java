/*
 * Resolves a configuration value through a hot-swappable plugin class. getConfig finds the
 * highest-version descriptor file under the hot-swap directory and reads the implementing class
 * name from it. It then loads that class with a fresh class loader and hands the lookup to its
 * getValue method. Misses, and failures while loading or calling the class, yield null.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.comparator.VersionComparator;

import hotswap.EnvConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.util.PropUtil;

public class ConfigAcquire {
    public static String getConfig(String dataId, String Key) {
        // dataId must contain a dot: the text before the last one (for example "app.db.yml" gives
        // "app.db") is matched against file names, and without a dot substring throws before any
        // null return.
        String substring = dataId.substring(0, dataId.lastIndexOf("."));
        List<File> fileList = cn.hutool.core.io.FileUtil.loopFiles(ConfigPath.HOT_SWAP_PATH, pathname -> pathname.getName().contains(substring) && pathname.getName().contains(Key));
        if (CollUtil.isEmpty(fileList)) {
            return null;
        }
        //选择最大版本
        fileList.sort((o1, o2) -> VersionComparator.INSTANCE.compare(o1.getName(), o2.getName()));
        // After the ascending version sort the last file has the highest version, so "x-1.10" wins
        // over "x-1.9", which a plain string sort would reverse.
        File file = CollUtil.getLast(fileList);
        String path = file.getAbsolutePath();

        String className = PropUtil.getProperties(path, "className");
        // className names a file in the hot-swap directory, and its name without extension is the
        // class loaded below, so "Foo.class" becomes "hotswap.Foo".
        if (!cn.hutool.core.io.FileUtil.exist(ConfigPath.HOT_SWAP_PATH + className)) {
            return null;
        }
        className = "hotswap." + cn.hutool.core.io.FileUtil.getPrefix(className);
        URLClassLoader loader = null;
        try {
            File hotSwapPath = new File(ConfigPath.EXTRA_PATH);
            // 获得 URLClassLoader 的实例  
            loader = URLClassLoader.newInstance(new URL[]{hotSwapPath.toURI().toURL()}, ConfigAcquire.class.getClassLoader());
            // 得到类的引用  
            Class<?> clazz = Class.forName(className, true, loader);
            // Only EnvConfig implementations are invoked, and getValue is looked up reflectively
            // by its three-String signature.
            boolean result = EnvConfig.class.isAssignableFrom(clazz);
            if (!result) {
                return null;
            }
            //创建实例
            Object object = clazz.newInstance();
            //获取 getValue 方法
            Method method = clazz.getMethod("getValue", String.class, String.class, String.class);
            // The plugin receives the descriptor path along with the original dataId and key.
            return (String) method.invoke(object, path, dataId, Key);
        } catch (Exception e) {
            return null;
        } finally {
            if (loader != null) {
                try {
                    // Closing in finally releases the loader's class path on success and failure
                    // alike, and a close error is ignored.
                    loader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
