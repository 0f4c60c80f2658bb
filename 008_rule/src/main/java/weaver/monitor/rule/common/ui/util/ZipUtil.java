package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Zip helpers of the install and log download screens.
 */
public class ZipUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Packs the given files and folders (each under its own name) into the zip targetPath,
     * replacing it; missing paths are left out.
     */
    public static void zip(List<String> paths, String targetPath) {
        File[] files = paths.stream().map(File::new).filter(File::exists).toArray(File[]::new);
        File target = new File(targetPath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        cn.hutool.core.util.ZipUtil.zip(target, true, files);
    }

    /**
     * Unpacks the zip zipPath into the folder destDir.
     */
    public static void unzip(String zipPath, String destDir) {
        cn.hutool.core.util.ZipUtil.unzip(zipPath, destDir);
    }

    /**
     * A byte count as text with a unit, e.g. 1536 gives "1.5 KB".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), UNITS.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + UNITS[group];
    }
}
