package weaver.monitor.dbmanager.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * 列出目录下（不含子目录）以suffix结尾的文件，按文件名排序；目录不存在时返回空列表
     */
    public static List<File> listFiles(String dirPath, String suffix) {
        File[] files = new File(dirPath).listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(suffix.toLowerCase()));
        if (files == null) {
            return new ArrayList<>();
        }
        List<File> rs = new ArrayList<>(Arrays.asList(files));
        rs.sort(Comparator.comparing(File::getName));
        return rs;
    }
}
