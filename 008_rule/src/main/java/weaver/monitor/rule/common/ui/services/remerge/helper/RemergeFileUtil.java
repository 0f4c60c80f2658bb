/*
 * Collects every directory below a starting directory, searching depth-first with each parent
 * added before its children. The optional filter decides only which directories are added to the
 * result; the search still descends into every subdirectory.
 */
package weaver.monitor.rule.common.ui.services.remerge.helper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class RemergeFileUtil {

    public static List<File> loopDirs(File file, FileFilter fileFilter) {
        List<File> rs = new ArrayList<>();
        listDirectories(file, fileFilter, rs);
        return rs;
    }

    private static void listDirectories(File file, FileFilter fileFilter, List<File> rs) {
        // listFiles returns null when the path is not a directory or cannot be read, so such a
        // start or subdirectory adds nothing.
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File fileObj : listFiles) {
                if (fileObj.isDirectory()) {
                    if (fileFilter == null) {
                        rs.add(fileObj);
                    }
                    if (fileFilter != null && fileFilter.accept(fileObj)) {
                        rs.add(fileObj);
                    }
                    // The recursion runs whether or not the filter accepted this directory, so
                    // accepted directories under rejected ones are still found.
                    listDirectories(fileObj, fileFilter, rs);
                }
            }
        }
    }
}
