/*
 * Resolves a special config value by picking the highest-versioned extra config file for a data id
 * and calling, through reflection, a class that file names.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.comparator.VersionComparator;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.util.PropUtil;

public class SpecialConfigUtil {

    public static String acquireConfig(String serverId, String dataId, String key) throws Exception {

        File file = cn.hutool.core.io.FileUtil.file(ConfigPath.EXTRA_PATH);

        // Drops the extension; a dataId with no dot throws here.
        String substring = dataId.substring(0, dataId.lastIndexOf("."));

        List<File> fileList = cn.hutool.core.io.FileUtil.loopFiles(file, pathname -> {
            return pathname.getName().contains(substring);
        });
        // Version order on file names puts x-1.10 after x-1.2, so getLast picks the newest match.
        fileList.sort(new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return VersionComparator.INSTANCE.compare(o1.getName(), o2.getName());
            }
        });

        File prop = CollUtil.getLast(fileList);
        String className = PropUtil.getProperties(prop.getAbsolutePath(), "class");
        ConfigLoaderUtil classLoaderUtil = new ConfigLoaderUtil();
        Class<?> clazz = classLoaderUtil.loadClass(className);
        Object obj = clazz.newInstance();

        // The loaded class needs a public no-arg constructor and a public getValue taking four
        // Strings: serverId, file path, dataId and key.
        Method method = clazz.getMethod("getValue", String.class,String.class, String.class, String.class);

        return (String) method.invoke(obj, serverId, prop.getAbsolutePath(), dataId, key);
    }

}
