/*
 * Filters file listings to entries whose names end in one of seven suffixes.
 */
package weaver.monitor.robot.e10.util;

import java.io.File;
import java.io.FileFilter;

/**
 * 只接受jar、json、properties、class、xml、sh、service类型的文件
 */

public class FileFilterImpl implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        // Matching is case-sensitive and looks only at the name: app.jar passes, APP.JAR does not,
        // and a directory named conf.xml passes too.
        if (pathname.getName().endsWith(".jar")
                || pathname.getName().endsWith(".json")
                || pathname.getName().endsWith(".properties")
                || pathname.getName().endsWith(".class")
                || pathname.getName().endsWith(".xml")
                || pathname.getName().endsWith(".sh")
                || pathname.getName().endsWith(".service")) {
            return true;
        } else {
            return false;
        }
    }
}
