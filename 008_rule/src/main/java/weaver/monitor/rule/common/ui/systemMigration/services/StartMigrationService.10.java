package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcUtils;

public class StartMigrationService {

    /**
     * 获取数据库源信息
     */
    public static Map<String, String> migrationSourceIpMsg(String migration_uuid) {
        String sourceDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceDatabaseIpMsg.txt";
        File file1 = new File(sourceDatabaseIpMsg);
        if (!file1.exists() || !file1.isFile()) {
            SystemMigrationLogger.info("获取不到打包时产生的sourceDatabaseIpMsg.txt文件，无法自动完成connection_db数据更新");
            writeStringToFile("127.0.0.1:3306", sourceDatabaseIpMsg);
            SystemMigrationLogger.info("默认给出127.0.0.1:3306作为默认值");
        }
        String dbMsg = ZookeeperService.readFileToString(sourceDatabaseIpMsg);
        if (dbMsg.contains(":")) {
            Map<String, String> map = new HashMap<>();
            String[] split = dbMsg.split(":");
            map.put("ip", split[0]);
            map.put("port", split[1]);
            return map;
        }
        return null;// 文件存在，但是格式不对
    }

    /**
     * 获取新数据库信息
     */
    public static Map<String, String> migrationNewIpMsg(String migration_uuid) {
        String newDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "newDatabaseIpMsg.txt";
        File file2 = new File(newDatabaseIpMsg);
        // Unlike the source file, no default is written here, so callers get null until something
        // has been saved.
        if (!file2.exists() || !file2.isFile()) {
            return null;
        }
        String dbMsg = ZookeeperService.readFileToString(newDatabaseIpMsg);
        if (dbMsg.contains(":")) {
            Map<String, String> map = new HashMap<>();
            String[] split = dbMsg.split(":");
            map.put("ip", split[0]);
            map.put("port", split[1]);
            return map;
        }
        return null;// 文件存在，但是格式不对
    }

    /**
     * 保存新数据库ip和端口
     */
    public static boolean migrationNewIpMsgSave(String newDbIp, String newDbPort) {
        // The current migration folder is named by the uuid stored in uuidFile.txt.
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String newDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "newDatabaseIpMsg.txt";
        File file2 = new File(newDatabaseIpMsg);
        // An existing file is left as it is and reported as success, so only the first saved ip
        // and port are kept.
        if (!file2.exists()) {
            try {
                file2.createNewFile();
                XcUtils.writeContent2File(newDatabaseIpMsg, newDbIp + ":" + newDbPort);
                return true;
            } catch (Exception e) {
                LogUtil.writeLog("xcMigation", "", newDatabaseIpMsg + "保存失败" + XcUtils.getExceptionString(e));
                return false;
            }
        } else return true;
    }
}
