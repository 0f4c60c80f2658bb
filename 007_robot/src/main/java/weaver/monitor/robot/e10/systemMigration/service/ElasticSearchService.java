/*
 * Exports an Elasticsearch index to two JSON files by running the elasticdump Docker image.
 * handlerDocker first loads the image from esdump.tar under the robot root and creates the
 * migration directory. It then removes old output through deleteIndexFile and runs two containers,
 * one for data and one for mapping. Both containers mount /tmp, so their output paths are valid on
 * the host. The result is the two file paths joined by "&", or null if any step throws. shellQuote
 * turns the URL into a single shell word before it is put into the commands.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

// 导出ES索引
public class ElasticSearchService {
    // 传入导出的data文件路径，Mapping文件路径，格式是文件路径本身
    public static boolean deleteIndexFile(String dataFile,String mappingFile) {
        // 判断文件是否存在
        File file = new File(dataFile);
        // Files that are missing or are directories are skipped, and the delete result is ignored,
        // so the method returns true in every case.
        if (file.exists() && file.isFile()) {
            //删除文件，忽略返回结果
            file.delete();
        }

        // 判断mapping文件是否存在
        File mapFile = new File(mappingFile);
        if(mapFile.exists() && mapFile.isFile()){
            mapFile.delete();
        }
        return true;

    }
    // 导入esdump docker 镜像，导出data和mapping，返回data和mapping拼接的字符串
    public static String handlerDocker(String migration_uuid,String url) {
        String esdumpPath = HelperRobot.getInstance().getRobotRootPath() + File.separator + "migration" + File.separator + "esdump.tar";
        String powerShell = "docker load < " + esdumpPath;
        try {
            // 导入esdump镜像
            UtilShell.doLinuxShellByJava(powerShell);
            SystemMigrationLogger.info("# 导入esdump镜像完成:" + powerShell + "////开始导出ES的data数据");

            // 创建迁移目录
            ZipFolderService.mkdirMigrationDir(migration_uuid);
            // 导出文件路径
            String exportDataFile = "/tmp" + File.separator + "my_index_data.json";
            String exportMappingFile = "/tmp" + File.separator + "my_index_mapping.json";
            // 先删除旧的导出文件
            deleteIndexFile(exportDataFile,exportMappingFile);
            // 导出ES的data数据
            String quotedUrl = shellQuote(url);
            String shelllExportData = " docker run --rm -i -v /tmp:/tmp elasticdump/elasticsearch-dump --input=" + quotedUrl + " --output=" + exportDataFile + " --type=data";
            UtilShell.doLinuxShellByJava(shelllExportData);
            SystemMigrationLogger.info("导出ES的data数据成功：" + shelllExportData);
            // 导出ES的mapping数据
            String shellExportMapping = "docker run --rm -i -v /tmp:/tmp elasticdump/elasticsearch-dump --input=" + quotedUrl + " --output=" + exportMappingFile + " --type=mapping";
            UtilShell.doLinuxShellByJava(shellExportMapping);
            SystemMigrationLogger.info("导出ES的Mapping数据成功:" + shellExportMapping);
            // The caller can split this value on "&" to get the data path and then the mapping
            // path.
            return exportDataFile + "&" + exportMappingFile;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("# 导入esdump镜像抛出异常:" + e.toString());
            return null;
        }
    }

    // 将参数包裹为单引号形式的shell字面量
    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        // Each embedded quote closes the quoted text, adds a double-quoted quote and reopens the
        // quoting: ab'c becomes 'ab'"'"'c', so the URL reaches docker as one unchanged argument.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
