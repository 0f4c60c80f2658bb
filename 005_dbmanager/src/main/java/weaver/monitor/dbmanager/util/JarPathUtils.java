package weaver.monitor.dbmanager.util;

import java.io.File;
import java.net.URISyntaxException;

/**
 * 运行中jar所在目录
 */
public class JarPathUtils {

    /**
     * 返回本工具jar所在目录；从class目录运行时返回该class目录
     */
    public static String getJarDirectory() {
        try {
            File location = new File(JarPathUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (location.isFile() ? location.getParentFile() : location).getAbsolutePath();
        } catch (URISyntaxException e) {
            throw new RuntimeException("无法确定jar所在目录", e);
        }
    }
}
