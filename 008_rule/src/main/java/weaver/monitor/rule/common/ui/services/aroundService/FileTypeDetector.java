/*
 * Classifies uploaded file names by middleware and maps each to an upload directory.
 * detectMiddlewareType lower-cases the name and matches keywords, isAllowedFileType checks the
 * extension, and getRecommendedUploadDir turns the detected type into a directory name. All
 * methods are static and keep no state.
 */
package weaver.monitor.rule.common.ui.services.aroundService;

import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

/**
 * 文件类型识别器
 * <p>
 * 用于根据文件名识别中间件类型（tomcat、jdk、nacos）
 * </p>
 */
public class FileTypeDetector {

    /**
     * 根据文件名识别中间件类型
     *
     * @param fileName 文件名
     * @return 中间件类型：tomcat、jdk、nacos，如果无法识别则返回null
     */
    public static String detectMiddlewareType(String fileName) {
        // Null, empty or whitespace-only names give null, so getRecommendedUploadDir sends them to
        // general-update.
        if (StrUtil.isBlank(fileName)) {
            return null;
        }

        // 检查是否包含tomcat关键字
        if (fileName.toLowerCase().contains("tomcat")) {
            // The tomcat test runs first, so a name such as tomcat-jdk8.tar.gz resolves to tomcat,
            // not jdk.
            return "tomcat";
        } else if (fileName.toLowerCase().contains("jdk") || fileName.toLowerCase().contains("java")) {
            // Any name containing java also matches, so myjava.zip gives jdk.
            return "jdk";
        }
        // 检查是否包含nacos关键字或是nacos备份文件
        else if (fileName.toLowerCase().contains("nacos") || fileName.startsWith("nacos__")) {
            return "nacos";
        } else if ("tomcat.tar.gz".equals(fileName)) {
            return "tomcat";
        }
        // 检查nacos备份文件格式: nacos__*.tar
        else if (fileName.matches("nacos__.*\\.tar")) {
            return "nacos";
        }

        return null;
    }

    /**
     * 检查文件类型是否允许（支持txt、tar、gz、zip格式）
     *
     * @param fileName 文件名
     * @return 是否允许的文件类型
     */
    public static boolean isAllowedFileType(String fileName) {
        // extName takes the part after the last dot, so a.tar.gz yields gz; the comparisons are
        // case-sensitive, so A.TXT is not accepted.
        String extension = FileNameUtil.extName(fileName);
        return "txt".equals(extension) || "tar".equals(extension) ||
               "gz".equals(extension) || "zip".equals(extension) ||
               fileName.endsWith("tar.gz");
    }

    /**
     * 根据中间件类型获取推荐的上传目录
     *
     * @param fileName 文件名
     * @return 推荐的上传目录名
     */
    public static String getRecommendedUploadDir(String fileName) {
        String type = detectMiddlewareType(fileName);

        // An unrecognised name gives a null type, which matches none of these branches and falls
        // through to the final else.
        if ("tomcat".equals(type)) {
            return "tomcat-update";
        } else if ("jdk".equals(type)) {
            return "jdk-update";
        } else if ("nacos".equals(type)) {
            return "nacos-update";
        } else {
            return "general-update";  // 兜底目录
        }
    }
}
