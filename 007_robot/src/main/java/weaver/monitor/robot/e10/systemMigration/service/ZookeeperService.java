/*
 * Restores a ZooKeeper data backup on a target host. importData first checks that the uploaded
 * archive and the install's data directory both exist. It then extracts the archive into the
 * install path, gives the data tree to the zookeeper user and group, and overwrites and re-reads
 * the myid file to confirm the node ID. Failures are logged through SystemMigrationLogger and
 * reported as false rather than thrown. testZookpeer exercises the export side: it zips the first
 * zookeeper install on a host through ZipFolderService under a fixed migration id and returns the
 * archive path it expects. checkMasterNode and readFileToString read the same data/myid file that
 * importData writes.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.e10.systemMigration.util.MigrationUtilShell;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

public class ZookeeperService {

    //测试导出zookeeper的备份文件
    public static String testZookpeer(String ip) {
        String migrationUuid = "20220424test";
        List<ServerInfo> infoList = ServerInfoManager.getInstance().getServerInfosByIp(ip);
        if (null != infoList && infoList.size() > 0) {
            for (ServerInfo info : infoList) {
                // Only servers whose name contains "zookeeper" are zipped, and the first
                // successful zip returns, so later zookeeper entries on the same IP are not tried.
                if (!info.getServerName().contains("zookeeper")) {
                    continue;
                }
                boolean flag = new ZipFolderService().zipMethod(info.getInstallPath(), migrationUuid, migrationUuid);
                System.out.println("备份数据是否成功：" + flag);
                if (flag) {
                    // The path is built as MIGRATION_DIR/<migrationUuid>/<ipPortServerName>.zip
                    // from the naming used for the zip call, without checking the file on disk.
                    return ZipFolderService.MIGRATION_DIR
                            + File.separator + migrationUuid
                            + File.separator
                            + info.getIpPortServerName()
                            + ".zip";
                }
            }
        }
        // Null covers three cases: no server info for the IP, no zookeeper entry, or every zip
        // attempt returned false.
        return null;
    }


    /**
     * 恢复zookeeper的data配置文件
     *
     * @param installPath      zookeeper的目标服务器部署安装路径
     * @param robotZkDataPath  robot机器tmp中的zookeeper data文件
     * @param myid 主控节点ID
     */
    public static boolean importData(String installPath, String myid, String robotZkDataPath) {
        File file = new File(robotZkDataPath);
        if (!file.exists()) {
            SystemMigrationLogger.info("zk的备份数据未传入成功:"+robotZkDataPath);
            return false;
        }
        String zk_data_dir = installPath+File.separator+"data";
        // Both checks run before extraction, so the import proceeds only into an existing install
        // that already has a data directory.
        if (!new File(zk_data_dir).exists()){
            SystemMigrationLogger.info("zk的data目录不存在:"+zk_data_dir);
            return false;
        }
        //解压data到安装目录下
        ZipFile destMongodbDirFile = new ZipFile(robotZkDataPath);
        try {
            // Extraction targets the install path rather than the data directory, so the archive's
            // own entry paths decide where files land; only entries under data/ are reached by the
            // ownership change and the myid update below.
            destMongodbDirFile.extractAll(installPath);
            SystemMigrationLogger.info("导入zk数据成功:" + robotZkDataPath+"//开始赋权操作");
            //赋权给zookeeper目录
            String zkDataDir = installPath+File.separator+"data";
            String powerShell = "chown -R zookeeper:zookeeper "+zkDataDir;
            SystemMigrationLogger.info("开始执行赋权操作:" + powerShell);
            // The returned text is only logged, so a failed ownership change does not stop the
            // import or change its result.
            String res = changeOwnerRecursively(Paths.get(zkDataDir), "zookeeper", "zookeeper");
            SystemMigrationLogger.info("赋权结束，返回值："+ res+"//开始修改myid值");


            //修改myid的值
            String myidFilePath = installPath+File.separator+"data"+File.separator+"myid";
            File myidFile= new File(myidFilePath);
            // myid is rewritten only when the extracted data directory already holds a myid file;
            // without one the import still returns true.
            if (myidFile.exists()&&myidFile.isFile()){
                writerStringToFile(myid,myidFile);
                // writerStringToFile logs its own errors instead of throwing, so this read-back is
                // what detects a failed write. For example, writing "3" reads back "3" and passes,
                // while a myid containing a line break reads back without it and fails.
                if (!myid.equals(readFileToString(myidFilePath))) {
                    SystemMigrationLogger.info("myid写入失败:" + myidFilePath);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("导入zk数据失败:" + e.toString());
            return false;
        }
    }

    //递归修改目录及其下文件的属主和属组
    private static String changeOwnerRecursively(Path dir, String user, String group) {
        // Files.walk visits the directory itself and everything beneath it. Owner and group are
        // set on each path without following symlinks, so links are changed themselves. The method
        // returns "success", or "unsupported:<path>" at the first path without a POSIX view
        // (earlier paths keep their change), or the exception text when a lookup or set fails.
        UserPrincipalLookupService lookup = dir.getFileSystem().getUserPrincipalLookupService();
        try (Stream<Path> paths = Files.walk(dir)) {
            UserPrincipal owner = lookup.lookupPrincipalByName(user);
            GroupPrincipal groupPrincipal = lookup.lookupPrincipalByGroupName(group);
            Iterator<Path> it = paths.iterator();
            while (it.hasNext()) {
                Path p = it.next();
                PosixFileAttributeView view = Files.getFileAttributeView(p, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                if (view == null) {
                    return "unsupported:" + p;
                }
                view.setOwner(owner);
                view.setGroup(groupPrincipal);
            }
            return "success";
        } catch (IOException | RuntimeException e) {
            return e.toString();
        }
    }

    //把字符串写入文件
    public static void writerStringToFile(String myidStr,File fileName){
        // FileWriter truncates the file and uses the platform default charset, so the file ends up
        // holding exactly myidStr.
        try {
            FileWriter fw = new FileWriter(fileName);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(myidStr);
            bw.close();
            SystemMigrationLogger.info("myid数据写入："+myidStr+"//fileName："+fileName.getAbsolutePath()+"成功");
        }catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("持久化migration_uuid到" + fileName + "文件失败：" + e.toString());
        }
    }

    //判断zookeeper是否是主节点
    // 单机或主节点：1
    public static boolean checkMasterNode(String installPath) {
        // The content is trimmed before comparison, so " 1\n" counts as the master. "2", an empty
        // file or a missing file give false.
        String myidPath = installPath+File.separator+"data"+File.separator+"myid";
        if (new File(myidPath).exists() && new File(myidPath).isFile()) {
            String content = readFileToString(myidPath);
            if (null != content && content.length() > 0) {
                content = content.trim();
                return "1".equals(content);
            }
        }
        return false;
    }
    //把文件内容读取出来
    public static String readFileToString(String fileName){
        StringBuilder sb = new StringBuilder();
        try {
            Scanner scanner = new Scanner(new File(fileName));
            // Lines are appended without separators, so "1\n2" reads as "12". A missing file
            // prints the stack trace and yields "".
            while (scanner.hasNext()){
                sb.append(scanner.nextLine());
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
