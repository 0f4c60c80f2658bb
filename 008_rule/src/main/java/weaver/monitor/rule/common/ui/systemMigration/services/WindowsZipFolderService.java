/*
 * Packs a source environment for a Windows system migration and records what was packed. The entry
 * method first writes the source database address to a file, then zips selected folders of each
 * distinct server into a per-migration directory. It then inserts one database row per application
 * server and writes the migration id to a file. Last, it zips the monitor's own root folder while
 * skipping a fixed list of paths. Progress and failures go both to the migration log and to the
 * page through the socket helper. Two static fields, the busy flag and the package task id, are
 * shared by every instance.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationServerMessage;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 压缩文件夹
 */
public class WindowsZipFolderService {
    /**
     * Socket helper bound to the page given to the constructor; the instance methods use it to
     * send progress and error messages.
     */
    MigrationWsUtil wsUtil = null;
    public WindowsZipFolderService(String targetPage){
        wsUtil=new MigrationWsUtil(targetPage);
    }
    /**
     * Set to true when a packing run starts and reset in the entry method's finally block, so it
     * stays true for the whole run, including its long pauses.
     */
    public static boolean migrationFlag = false;
    /**
     * Gets the source database address map and stores it as "ip:port" in sourceDatabaseIpMsg.txt
     * under the migration folder. It returns false and sends a message when the map is null or
     * empty, or when it does not hold exactly two entries. More than one database address is
     * treated as that last case.
     */
    public boolean saveSourceDatabaseIpMsg(MigrationWsUtil wsUtil,String migration_uuid) {
        Map<String,String>map= MigrationService.getIpMsgMap();
        if(null==map||map.size()<1){
            SystemMigrationLogger.info("获取源环境IP地址失败");
            wsUtil.sendWsMessage("获取源环境IP地址失败,请联系张三处理",0);
            return false;
        }
        // With exactly two entries the keys are read as "ip" and "port". For example, ip "dbhost"
        // and port "3306" are stored as "dbhost:3306".
        if(map.size()==2){
            String ip=map.get("ip").toString();
            String port=map.get("port").toString();
            String messageDb=ip+":"+port;
            // The folder for this file is named after the migration id. The file is written here
            // before masterPackage creates that folder.
            String sourceIpFilePath=ZipFolderService.MIGRATION_DIR+File.separator+migration_uuid+File.separator+"sourceDatabaseIpMsg.txt";
            return  writeStringToFile(messageDb,sourceIpFilePath);
        }else{
            SystemMigrationLogger.info("获取源环境IP地址失败，源环境有多个数据库IP");
            wsUtil.sendWsMessage("获取源环境IP地址失败，源环境有多个数据库IP,请联系张三处理",0);
        }
        return false;
    }

    /**
     * Deletes any earlier file at the path and writes the single string into it. Write failures
     * are logged and turned into false; no exception reaches the caller.
     */
    private static boolean writeStringToFile(String messageDb, String sourceIpFilePath) {
        if(new File(sourceIpFilePath).exists()){
            new File(sourceIpFilePath).delete();
        }
        try {
            File file =new File(sourceIpFilePath);
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                bw.write(messageDb);
            }
            SystemMigrationLogger.info("持久化"+messageDb+"成功");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("持久化"+messageDb+"到"+sourceIpFilePath+"文件失败："+e.toString());
        }
        return false;
    }

    /**
     * Static, so one id is shared by all rows inserted in the latest run. It is replaced with a
     * new random UUID each time the servers finish packing.
     */
    private static String packageTaskId = "";

    /**
     * Runs the whole packing step. It checks the database address, packs each server by name and
     * inserts the migration rows. It then retires rows of other migrations, writes the id file and
     * zips the monitor root. Any failure returns false, usually after a message, and the finally
     * block always closes the migration mutex event and clears migrationFlag.
     */
    public boolean widnowsZipServerFolder(String migrationUUid) {
        migrationFlag=true;
        try {
            // Checked before any packing, so a missing or ambiguous database address stops the run
            // with no archives created.
            boolean flagDBMsg=saveSourceDatabaseIpMsg(wsUtil, migrationUUid);
            if(!flagDBMsg){
                SystemMigrationLogger.info("持久化源环境IP地址失败");
                wsUtil.sendWsMessage("持久化源环境IP地址失败,请联系张三处理",1);
                return false;
            }
            //1获取所有的serverInfo
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            // alreadyPackServer holds names so each server name is packed once; packSerInfoSet
            // keeps the first ServerInfo packed for each name, for the later inserts.
            Set<String> alreadyPackServer = new HashSet<>();
            Set<ServerInfo> packSerInfoSet = new HashSet<>();
            for (Object obj : infoList
            ) {
                ServerInfo serverInfo = (ServerInfo) obj;
                String serverName = serverInfo.getServerName();
                String installPath = serverInfo.getInstallPath();
                // On the first server the set is still empty, so it is packed here. The check
                // below then finds its name and only logs that it was already packed.
                if (null == alreadyPackServer || alreadyPackServer.size() < 1) {
                    alreadyPackServer.add(serverName);
                    boolean flag = masterPackage(serverName, installPath, migrationUUid);
                    if (!flag) {
                        SystemMigrationLogger.info("打包失败：" + serverName);
                        wsUtil.sendWsMessage("打包失败，暂停迁移，请联系张三：" + serverName, 0);
                        return false;
                    }
                    packSerInfoSet.add(serverInfo);
                }
                // Later entries that share a server name with an earlier one are skipped, so only
                // the first ServerInfo with each name is packed.
                if (!alreadyPackServer.contains(serverName)) {
                    alreadyPackServer.add(serverName);
                    boolean flag = masterPackage(serverName, installPath, migrationUUid);
                    if (!flag) {
                        SystemMigrationLogger.info("打包失败：" + serverName);
                        wsUtil.sendWsMessage("打包失败，暂停迁移，请联系张三：" + serverName, 1);
                        return false;
                    }
                    packSerInfoSet.add(serverInfo);
                } else {
                    SystemMigrationLogger.info(serverName + "，已经打包过了");
                }
            }
            SystemMigrationLogger.info("业务服务全部打包成功");
            wsUtil.sendWsMessage("业务服务全部打包成功", 0);
            MigrationWsUtil.setProcess(40);
            //持久化数据到迁移表中
            packageTaskId = UUID.randomUUID().toString();
            for (ServerInfo info : packSerInfoSet) {
                String serverName = info.getServerName();
                // Rows are inserted only for names containing "E10", "secondev" or "backserver",
                // the same names whose webapps folder masterPackage zips.
                if (serverName.contains("E10") || serverName.contains("secondev") || serverName.contains("backserver")) {
                    boolean insertFlag = insertDataPackage(info, packageTaskId, migrationUUid);

                    if (!insertFlag) {
                        SystemMigrationLogger.info("插入备份数据表失败：" + info.getServerName());
                        wsUtil.sendWsMessage("插入MIGRATION_SERVER_MESSAGE表数据失败,暂停迁移，请联系张三协助", 1);
                        try {
                            // Waits 1,200,000 ms, that is 20 minutes, before returning false,
                            // which holds the thread and keeps migrationFlag set for that time.
                            Thread.sleep(1200000l);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        return false;
                    }
                }
            }
            try {
                // Marks every row of other migrations as deleted, leaving only rows with this
                // migration id active. A failure here is only printed and does not stop the run.
                jdbcTemplate.update("update MIGRATION_SERVER_MESSAGE  set deleted= '1' where migration_uuid != ?", migrationUUid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Writes the migration id to uuidFile.txt. Failures there are only logged, so the run
            // goes on.
            writerMigrationIdToFile(migrationUUid);

            wsUtil.sendWsMessage("插入基础迁移表数据完成，开始打包运维平台自身文件", 0);
            FileOutputStream fos = null;
            ZipOutputStream zos = null;

            String emonitorPath = EnvCheck.emonitorRootPath;
            // The archive goes beside the monitor root, not inside it, named by prefixing the id.
            // For example, root "D:\x\e-monitor" with id "abc" gives "D:\x\abce-monitor.zip".
            String zipFilePath = new File(emonitorPath).getParent() + File.separator + migrationUUid + "e-monitor.zip";
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);
            File sourceFile = new File(emonitorPath);
            wsUtil.sendWsMessage("开始打包" + emonitorPath + "路径下的文件，打包后的文件名为：" + zipFilePath, 0);
            wsUtil.sendWsMessage("请耐心等待打包，打包时间跟服务器磁盘性能有关，需等待完成后才可进行下一步操作", 0);
            // The entry names begin with the root folder's own name, and the exclude list is built
            // from the same root path so absolute paths can be prefix-matched.
            compressFolderEmonitor(sourceFile, sourceFile.getName(), zos, excludeDirs(emonitorPath));
            // Closing the zip stream writes the archive's central directory; until then the file
            // is not a readable zip.
            zos.close();
            MigrationWsUtil.setProcess(100);
            // Two 10-second pauses, one before and one after the final message, hold the method
            // before it returns true.
            Thread.sleep(10000);
            wsUtil.sendWsMessage("全系统迁移第一步打包完成,打包后的文件:" + zipFilePath, 2);
            Thread.sleep(10000);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("打包e-monitor自身文件异常,暂停迁移，请联系张三协助" + e.toString());
            wsUtil.sendWsMessage("打包e-monitor自身文件异常,暂停迁移，请联系张三协助" + e.toString(), 1);
            SystemMigrationLogger.info("打包失败，将把MIGRATION_SERVER_MESSAGE表字段置为不可用");
            try {
                Thread.sleep(1200000l);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            return false;
        } finally {
            //关闭迁移互斥事件
            MonitorCheckService.closeMutEvent("migration_createTaskId.json");
            //重置
            migrationFlag = false;
        }
    }

    /**
     * Obtained once from the Spring context when the class is loaded and shared by all instances.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * Builds one migration row from a server's machine, path, port, heap setting and product name
     * and inserts it with the mapper. It returns false without inserting when info is null or its
     * ip-port-server name is empty.
     */
    public boolean insertDataPackage(ServerInfo info, String taskId, String migration_uuid) {
        if (null == info || info.getIpPortServerName().length() < 1) {
            SystemMigrationLogger.info("传入的数据serverinfo为空，插入备份数据表失败");
            return false;
        }
        //创建迁移记录
        MigrationServerMessage entity = new MigrationServerMessage();
        //设置字段
        entity.setTaskId(taskId);
        // "0" marks the row as active; the later update sets "1" on rows whose migration id
        // differs from the current one.
        entity.setDeleted("0");
        entity.setCreateTime(TimeUtil.getCurrentTimeString());
        //设置ip
        entity.setLastIp(info.getMachineInfo().getIp());
        //设置XMX
        entity.setXmx(info.getXmx());
        //节点id
        entity.setLastMachineId(info.getMachineInfo().getId());
        //安装路径
        entity.setLastInstallPath(info.getInstallPath());
        //端口号
        entity.setLastPort(info.getServerport());
        entity.setServerName(info.getServerName());
        String productName = MicroServerManager.getInstance().getProductByServerName(info.getServerName());
        entity.setProductName(productName);
        //源文件名
        entity.setSourceFileName(info.getIpPortServerName() + ".zip");
        entity.setMigration_uuid(migration_uuid);
        entity.setIsMasterNode("");
        //最后插入到DB
        boolean suc = migrationServerMpper.insertData(entity);
        return suc;
    }

    /**
     * Mapper instance created directly rather than taken from the Spring context.
     */
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    /**
     * Replaces uuidFile.txt in the migration folder with the migration id as its only content.
     * Errors are logged and not reported to the caller.
     */
    public void writerMigrationIdToFile(String migration_uuid) {
        String fileName = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "uuidFile.txt";
        if (new File(fileName).exists()) {
            new File(fileName).delete();
        }
        File file = new File(fileName);
        try (FileWriter fw = new FileWriter(file);
             BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(migration_uuid);
            bw.close();
            SystemMigrationLogger.info("持久化migration_uuid成功");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("持久化migration_uuid到" + fileName + "文件失败：" + e.toString());
        }
    }

    /**
     * 主节点打包内容
     */
    public boolean masterPackage(String serverName, String installPath,String migrationUUid) {
        // Created on demand, so this folder exists after the first call for a migration id and
        // later files can be written into it.
        String packParentDir = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid;
        File dir = new File(packParentDir);
        if(!dir.exists()){
            dir.mkdirs();
        }
        wsUtil.sendWsMessage("开始进行迁移打包任务，打包速度与磁盘IO性能和文件大小有关，请耐心等待....");
        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        try {
            // The branch is chosen by case-sensitive substring tests in this order: "E10",
            // "secondev" or "backserver" zip the webapps folder; "nginx" zips build; "e10-front"
            // zips nginx\build. Any other name needs no packing and returns true.
            if (serverName.contains("E10") || serverName.contains("secondev") || serverName.contains("backserver")) {
                String webappsPath = installPath + File.separator + "webapps";
                SystemMigrationLogger.info("开始打包：" + webappsPath);
                //判断目录是否存在
                File webappsFile = new File(webappsPath);
                if (!webappsFile.exists()) {
                    SystemMigrationLogger.info("该节点没有webapps目录，重大异常，暂停迁移" + webappsPath);
                    return false;
                }
                // Each application server gets its own "<serverName>_webapps.zip", so servers with
                // different names do not overwrite each other.
                String zipFileName = packParentDir + File.separator + serverName + "_webapps.zip";
                fos = new FileOutputStream(zipFileName);
                zos = new ZipOutputStream(fos);
                wsUtil.sendWsMessage("开始打包：" + webappsPath, 0);
                compressFolder(webappsFile, webappsFile.getName(), zos);
                // Only checks that the archive path is a file. That file is created when the
                // output stream opens, before any entries are written.
                boolean flag = new File(zipFileName).isFile();
                if(!flag){
                    wsUtil.sendWsMessage("打包失败，暂停迁移，请联系张三：" + zipFileName, 1);
                    Thread.sleep(1200000l);
                    return false;
                }
                wsUtil.sendWsMessage("打包成功：" + zipFileName, 0);
            } else if (serverName.contains("nginx")) {
                String buildPath = installPath + File.separator + "build";
                SystemMigrationLogger.info("开始打包：" + buildPath);
                //判断目录是否存在
                File webappsFile = new File(buildPath);
                if (!webappsFile.exists()) {
                    SystemMigrationLogger.info("该节点没有build目录，重大异常，暂停迁移" + buildPath);
                    return false;
                }
                // Both the nginx and the e10-front branches write "build.zip" in the same folder,
                // so whichever runs later replaces the earlier archive.
                String zipFileName = packParentDir + File.separator + "build.zip";
                fos = new FileOutputStream(zipFileName);
                zos = new ZipOutputStream(fos);
                wsUtil.sendWsMessage("开始打包：" + buildPath, 0);
                compressFolder(webappsFile, webappsFile.getName(), zos);
                boolean flag = new File(zipFileName).isFile();
                if(!flag){
                    wsUtil.sendWsMessage("打包失败，暂停迁移，请联系张三：" + zipFileName, 1);
                    Thread.sleep(1200000l);
                    return false;
                }
                wsUtil.sendWsMessage("打包成功：" + zipFileName, 0);
            } else {
                // "e10-front" contains no upper-case "E10", so it reaches this branch rather than
                // the first.
                if (serverName.contains("e10-front")) {
                    String buildPath = installPath + File.separator + "nginx" + File.separator + "build";
                    SystemMigrationLogger.info("开始打包：" + buildPath);
                    //判断目录是否存在
                    File webappsFile = new File(buildPath);
                    if (!webappsFile.exists()) {
                        SystemMigrationLogger.info("该节点没有build目录，重大异常，暂停迁移" + buildPath);
                        return false;
                    }
                    String zipFileName = packParentDir + File.separator + "build.zip";
                    fos = new FileOutputStream(zipFileName);
                    zos = new ZipOutputStream(fos);
                    wsUtil.sendWsMessage("开始打包：" + buildPath, 0);
                    compressFolder(webappsFile, webappsFile.getName(), zos);
                    boolean flag = new File(zipFileName).isFile();
                    if(!flag){
                        wsUtil.sendWsMessage("打包失败，暂停迁移，请联系张三：" + zipFileName, 1);
                        Thread.sleep(1200000l);
                        return false;
                    }
                    wsUtil.sendWsMessage("打包成功：" + zipFileName, 0);
                } else {
                    SystemMigrationLogger.info(serverName + "，windows环境迁移不需要打包这些服务对应的文件");
                    // Returning here still runs the finally block, which does nothing because no
                    // stream was opened.
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("打包失败：" + e.getMessage());
            return false;
        } finally {
            // Closing zos finishes the archive, and close errors are rethrown unchecked. They are
            // not turned into a false result.
            if (null != zos) {
                try {
                    zos.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        SystemMigrationLogger.info("打包成功"+serverName);
        return true;
    }

    /**
     * 根据安装路径拼接指定文件夹路径
     */
    public static String[] excludeDirs(String installPath) {
        // Drops one trailing separator so entries are not joined with a doubled separator. For
        // example, "D:\e\" becomes "D:\e", giving "D:\e\logs".
        if (installPath.endsWith(File.separator)) {
            installPath = installPath.substring(0, installPath.length() - 1);
        }
        // Entries that end with a separator match only paths beneath that folder. The folder
        // itself is still entered, but each child is skipped, so it adds no entries.
        String[] arrResult = {installPath + File.separator + "logs", installPath + File.separator + "bin",
                installPath + File.separator + "lib", installPath + File.separator + "jdk",
                installPath + File.separator + "db" + File.separator, installPath + File.separator + "data" + File.separator
                , installPath + File.separator + "temp" + File.separator, installPath + File.separator + "e-monitor-robot",
                installPath + File.separator + "app" + File.separator + "data" + File.separator, installPath + File.separator + "mydata",
                installPath + File.separator + "mysql/", installPath + File.separator + "mylog", installPath + File.separator + "ecology202",
                installPath + File.separator + "ecology",
                installPath + File.separator + "package" + File.separator + "ansible-e10-front",
                installPath + File.separator + "package" + File.separator + "ansible-elasticsearch",
                installPath + File.separator + "package" + File.separator + "ansible-kafka",
                installPath + File.separator + "package" + File.separator + "ansible-kibana",
                installPath + File.separator + "package" + File.separator + "ansible-logstash",
                installPath + File.separator + "package" + File.separator + "ansible-mongodb",
                installPath + File.separator + "package" + File.separator + "ansible-nacos",
                installPath + File.separator + "package" + File.separator + "ansible-nginx",
                installPath + File.separator + "package" + File.separator + "ansible-rabbitmq",
                installPath + File.separator + "package" + File.separator + "ansible-redis",
                installPath + File.separator + "package" + File.separator + "ansible-zookeeper",
                installPath + File.separator + "webapps_bak",installPath+File.separator+"versionupgrade",
                installPath+File.separator+"weaver-open-gateway.log",
                installPath+File.separator+"weaver-gateway.log",
                installPath+File.separator+"app"+File.separator+"download",
                installPath+File.separator+"app"+File.separator+"update",
        };
        return arrResult;
    }

    /**
     * Recursively adds files under folder to zos, using forward-slash names rooted at folderName.
     * Paths matched by filesToExclude are skipped before the file-or-folder test, so excluded
     * folders are never entered. Empty folders produce no entries.
     */
    public void compressFolderEmonitor(File folder, String folderName, ZipOutputStream zos, String[] filesToExclude) throws IOException {
        if (folder.isFile()) {

            FileInputStream fis = new FileInputStream(folder);
            ZipEntry zipEntry = new ZipEntry(folderName);
            zos.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }

            zos.closeEntry();
            fis.close();
        } else {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    //1判断是否需要排除
                    boolean isNeedExclude = contains(filesToExclude, file.getAbsolutePath());
                    // Matching is by string prefix on the absolute path, so a sibling such as
                    // "logs2" also matches the "logs" entry.
                    if (isNeedExclude) {
                        //需要排除的文件目录
                        continue;
                    }
                    // Files whose names contain "PreMigrate.tar.gz", ".bin", ".dump" or "hprof"
                    // are left out wherever they appear.
                    if (file.isFile() && !file.getName().contains("PreMigrate.tar.gz") && !file.getName().contains(".bin") && !file.getName().contains(".dump") && !file.getName().contains("hprof")) {
                        try (FileInputStream fis = new FileInputStream(file)) {
                            // Zip entry names always use "/", whatever the platform separator. For
                            // example, root "e-monitor" with file "a.yml" in folder "conf" gives
                            // "e-monitor/conf/a.yml".
                            ZipEntry zipEntry = new ZipEntry(folderName + "/" + file.getName());
                            zos.putNextEntry(zipEntry);

                            byte[] bytes = new byte[1024];
                            int length;
                            while ((length = fis.read(bytes)) >= 0) {
                                zos.write(bytes, 0, length);
                            }

                            zos.closeEntry();
                        } catch (Exception e) {
                            // A failure on one file is logged and skipped, so the rest of the tree
                            // is still packed.
                            e.printStackTrace();
                            SystemMigrationLogger.info("压缩该文件时出现异常:"+file.getAbsolutePath()+"//e.msg:"+e.toString());
                        }
                    } else if (file.isDirectory()) {
                        //递归处理子目录
                        compressFolderEmonitor(file, folderName + "/" + file.getName(), zos, filesToExclude);
                    }
                }
            }
        }
    }

    /**
     * Returns true when path starts with any exclude entry. It returns false for a null or empty
     * list.
     */
    private boolean contains(String[] excludes, String path) {
        if (null == excludes || excludes.length < 1) {
            return false;
        }
        for (String exclude :
                excludes) {
            if (path.startsWith(exclude)){
                return true;
            }
            // Sits inside the loop, so any path ending in "gateway.log" counts as excluded
            // whenever the list has at least one entry.
            if(path.endsWith("gateway.log")){
                return true;
            }
        }
        return false;
    }

    /**
     * Same recursive packing as compressFolderEmonitor but without the path exclude list. Only the
     * name filters apply, and per-file errors are logged and skipped.
     */
    public void compressFolder(File folder, String folderName, ZipOutputStream zos) throws IOException {
        if (folder.isFile()) {

            FileInputStream fis = new FileInputStream(folder);
            ZipEntry zipEntry = new ZipEntry(folderName);
            zos.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }

            zos.closeEntry();
            fis.close();
        } else {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // The name filters match compressFolderEmonitor's, so dumps, heap files and
                    // names containing ".bin" are not packed from webapps or build either.
                    if (file.isFile() && !file.getName().contains("PreMigrate.tar.gz") && !file.getName().contains(".bin") && !file.getName().contains(".dump") && !file.getName().contains("hprof")) {
                        try (FileInputStream fis = new FileInputStream(file)) {
                            ZipEntry zipEntry = new ZipEntry(folderName + "/" + file.getName());
                            zos.putNextEntry(zipEntry);

                            byte[] bytes = new byte[1024];
                            int length;
                            while ((length = fis.read(bytes)) >= 0) {
                                zos.write(bytes, 0, length);
                            }

                            zos.closeEntry();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("压缩该文件时出现异常:"+file.getAbsolutePath()+"//e.msg:"+e.toString());
                        }
                    } else if (file.isDirectory()) {
                        //递归处理子目录
                        compressFolder(file, folderName + "/" + file.getName(), zos);
                    }
                }
            }
        }
    }
}
