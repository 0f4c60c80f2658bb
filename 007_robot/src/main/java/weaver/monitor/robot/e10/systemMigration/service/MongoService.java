/*
 * Moves MongoDB data between hosts for a migration. mongodbBak runs an export shell into
 * MIGRATION_DIR/<uuid>/mongodumpfile and zips that directory. importMongoDbData unzips
 * mongodumpfile.zip beside a received file and runs a restore command, judging success by the exit
 * code the shell echoes. dockerMongoDataHandler and dockerMongoUnzip zip a data directory and
 * unzip mongodb.zip under an install path. Failures come back as false, null or an empty string
 * rather than exceptions.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.e10.systemMigration.util.MigrationUtilShell;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * @Description： 处理Mongodb数据备份导入导出程序
 */
public class MongoService {

    /**
     * Resolved once, at class initialization, from the robot root path, and shared by every method
     * here.
     */
    public static String MIGRATION_DIR = HelperRobot.getInstance().getRobotRootPath() + File.separator + "migration";

    /**
     * 创建mongodump导出文件夹
     *
     * @param systemMigrationId
     */
    private static synchronized void mkdirMigrationDir(String systemMigrationId) {
        // Synchronized, so concurrent migrations do not race on creating the shared parent. mkdirs
        // creates any missing parents of the per-id directory.
        if (!new File(MIGRATION_DIR).exists()) {
            new File(MIGRATION_DIR).mkdirs();
            new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
        } else {
            if (new File(MIGRATION_DIR).isDirectory()) {
                if (!new File(MIGRATION_DIR + File.separator + systemMigrationId).exists()) {
                    new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
                }
            }
        }
    }


    /**
     * 导入mongodb数据
     *
     * @param importShell
     * @param mongodbFileAbs
     * @return
     */
    public static boolean importMongoDbData(String importShell, String mongodbFileAbs) {
        File mongodbBakFile = new File(mongodbFileAbs);
        if (!(mongodbBakFile.exists() && mongodbBakFile.isFile())) {
            SystemMigrationLogger.info("找不到传输过来的mongo的数据备份文件:" + mongodbFileAbs);
            return false;
        }
        //开始将压缩包解压到同目录下
        try {
            // The existence check is on mongodbFileAbs, but the archive opened is
            // mongodumpfile.zip in that file's directory. Its contents are extracted into the same
            // directory.
            ZipFile file = new ZipFile(mongodbBakFile.getParent() + File.separator + "mongodumpfile.zip");
            file.extractAll(mongodbBakFile.getParent()); //将压缩文件解压到指定目录

            //执行shell命令
            SystemMigrationLogger.info("解压完成,开始执行shell:" + importShell);
            // The suffix merges stderr into stdout and echoes the restore command's exit status
            // last. Output ending in mongorestoreExitCode=0 means true, while for example
            // mongorestoreExitCode=1 or null output means false.
            String res = MigrationUtilShell.executeCmd(importShell + " 2>&1;echo mongorestoreExitCode=$?", "");
            return null != res && res.trim().endsWith("mongorestoreExitCode=0");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("导入mongo数据异常:" + e.toString());
            return false;
        }

    }


    /**
     * 执行shell获取mongo主节点IP
     *
     * @param powerShell
     * @return
     */
    public static String acquireMongoMasterShell(String powerShell) {
        try {
            String res = MigrationUtilShell.executeCmd(powerShell, "");
            // The output is trimmed only for validation and returned untrimmed, so it may still
            // carry a trailing newline.
            if (null != res && res.length() > 0 && isValidIP(res.trim())) {
                SystemMigrationLogger.info("获取到mongo所在主节点IP为:" + res);
                return res;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取mongo主节点IP抛出异常");
            return null;
        }
    }

    /**
     * 判断是否是一个IP地址
     *
     * @param ip
     * @return
     */
    public static boolean isValidIP(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }

        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return false;
        }

        for (String part : parts) {
            try {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return true;
    }


    /**
     * 处理解压前端的打包好的mongo数据
     *
     * @param installPath
     * @return
     */
    public static String dockerMongoUnzip(String installPath) {
        File mongodbFile = new File(installPath + File.separator + "mongodb.zip");
        if (mongodbFile.exists() && mongodbFile.isFile()) {
            try {
                // Extracts into installPath itself. Success returns a message, and a missing
                // archive or a failure returns "", so callers can tell the cases apart by
                // emptiness.
                ZipFile zipFile = new ZipFile(installPath + File.separator + "mongodb.zip");
                try {
                    //开始解压
                    zipFile.extractAll(installPath);
                    SystemMigrationLogger.info("mongodb数据处理完成:" + installPath);
                    return "mongodb数据处理完成";
                } catch (ZipException e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("处理e10-front的build目录过程抛出异常:" + e.toString());
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("处理解压mongodb.zip失败，联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理");
                return "";
            }
        }
        return "";
    }

    /**
     * 将mongodb数据目录打包
     *
     * @param installPath
     * @param migration_uuid
     * @return
     */
    public static String dockerMongoDataHandler(String installPath, String migration_uuid) {
        try {
            // The uuid is joined to "mongodb.zip" with no separator. For example, uuid abc gives
            // MIGRATION_DIR/abcmongodb.zip.
            String zipName = MIGRATION_DIR + File.separator + migration_uuid + "mongodb.zip"; //确定打包文件路径
            SystemMigrationLogger.info("开始打包的路径:" + zipName);
            boolean mongodbBakFlag = new ZipFolderService().zipForMigration(installPath, zipName, installPath);
            if (!mongodbBakFlag) {
                return "";
            }
            SystemMigrationLogger.info("备份mongodb数据完成");
            return zipName;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("mongodb打包失败,需要手动处理mongo数据，如果不需要E10聊天消息历史记录，忽略该提示，无需处理");
            return "";
        }
    }


    /**
     * 备份Mongodb数据
     *
     * @param powerShell
     * @param migration_uuid
     * @return
     */
    public static String mongodbBak(String powerShell, String migration_uuid) {
        // Must run first so that the dump target directory exists before the export command writes
        // into it.
        mkdirMigrationDir(migration_uuid);  //uuid+mongodumpfile  备份文件路径

        // The dump directory is appended as the command's final argument.
        powerShell = powerShell + " " + MIGRATION_DIR + File.separator + migration_uuid + File.separator + "mongodumpfile";
        SystemMigrationLogger.info("开始调用shell备份mongdodb:" + powerShell);
        try {
            String shellPath = MIGRATION_DIR + File.separator + "mongodumpfile.sh"; //shell脚本
            MigrationUtilShell.doLinuxShellByMongoExport(powerShell, shellPath);

            String sourceFileDir = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "mongodumpfile";
            // The existence of the dump directory is the only check that the export succeeded.
            if (!new File(sourceFileDir).exists()) {
                return "";
            }
            SystemMigrationLogger.info("导出mongodb数据成功，开始压缩导出后的文件夹");
            // The archive sits beside the dump directory as mongodumpfile.zip, the same name
            // importMongoDbData opens.
            String zipName = sourceFileDir + ".zip";
            boolean mongodbBakFlag = new ZipFolderService().zipForMigration(sourceFileDir, zipName, sourceFileDir);
            if (!mongodbBakFlag) {
                return "";
            }
            SystemMigrationLogger.info("备份mongodb数据完成");
            return zipName;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("备份mongodb数据抛出异常:" + e.toString());
            return "";
        }


    }
}
