/*
 * Accepts a path when its name ends with one of seven suffixes. The check is case-sensitive, so
 * app.jar passes but APP.JAR does not.
 */
package weaver.monitor.netty.util;

import java.io.File;
import java.io.FileFilter;

/**
 * @功能: 文件过滤器，只对文件夹下的jar、json、properties、class、xml、sh、service文件监听
 */
public class FileFilterImpl implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        // Only the name is tested, so a directory named lib.jar also passes.
        if(pathname.getName().endsWith(".jar") ||pathname.getName().endsWith(".json")
                || pathname.getName().endsWith(".properties")
                || pathname.getName().endsWith(".class")
                || pathname.getName().endsWith(".xml")
                || pathname.getName().endsWith(".sh")
                || pathname.getName().endsWith(".service")
                ){

            return true;
        }
        return false;
    }
}
