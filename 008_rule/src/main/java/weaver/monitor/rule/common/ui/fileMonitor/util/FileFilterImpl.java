/*
 * Accepts a file only when its name ends, case-sensitively, in jar, json, properties, class, xml,
 * sh or service; a directory passes too if its name ends that way.
 */
package weaver.monitor.rule.common.ui.fileMonitor.util;

import java.io.File;
import java.io.FileFilter;

public class FileFilterImpl implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        if (pathname.getName().endsWith(".jar") || pathname.getName().endsWith(".json") ||
                        pathname.getName().endsWith(".properties") || pathname.getName().endsWith(".class") ||
                        pathname.getName().endsWith(".xml") || pathname.getName().endsWith(".sh") ||
                        pathname.getName().endsWith(".service")){
            return true;
        }
        return false;
    }
}
