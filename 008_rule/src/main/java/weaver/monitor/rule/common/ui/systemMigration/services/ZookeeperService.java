/*
 * Moves ZooKeeper installation directories between environments as part of a system migration.
 * testZookpeerBak zips every ZooKeeper install directory into
 * MIGRATION_DIR/<migration_uuid>/<ipPortServerName>.zip, either locally or by asking a remote
 * robot plugin to zip it and then downloading the result. importZookeeperData takes a backup zip
 * from that same directory, stops each ZooKeeper server, restores the zip locally or via upload
 * plus a remote import call, assigns consecutive myid values starting at 1, and restarts the
 * server. checkMasterNode and readFileToString inspect a node's myid file.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

public class ZookeeperService {
    /**
     * 检查master节点
     * @param installPath
     * @return
     */
    public static boolean checkMasterNode(String installPath) {
        // Only a regular file at <installPath>/data/myid is read; a missing path or a directory
        // gives false without reading.
        String myidPath = installPath + File.separator + "data" + File.separator + "myid";
        if (new File(myidPath).exists() && new File(myidPath).isFile()) {
            String content = readFileToString(myidPath);
            if (null != content && content.length() > 0) {
                content = content.trim();
                // readFileToString joins lines without separators, so "1" followed by a newline
                // becomes "1" and yields true, while "10" or "2" yields false.
                return "1".equals(content);
            }
        }
        return false;
    }

    /**
     * 备份ZookPeer安装目录作为搬迁数据
     * @param migration_uuid
     */
    public static void testZookpeerBak(String migration_uuid) {
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("zookeeper");
        for (ServerInfo info : infoList) {
            // Master here means the machine the monitor treats as its master, decided by machine
            // id, not the ZooKeeper myid that checkMasterNode reads.
            if (MachineInfoManager.getInstance().isMasterMonitor(info.getMachineInfo().getId())) {
                // master所在节点直接打包为zip包
                String sourceFileName = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + info.getIpPortServerName() + ".zip";
                new ZipFolderService().zipForMigration(info.getInstallPath(), sourceFileName, info.getInstallPath());
            } else {
                // 非master所在的zookeeper节点，打包为zip包，并且下载到本地
                String ip = info.getMachineInfo().getIp();
                Map<String, Object> map = new HashMap<>();
                map.put("ip", ip);
                // The remote robot plugin is asked to zip its local ZooKeeper directory; the reply
                // is expected to be JSON whose data field names the produced file.
                String respon = HttpClient.doPostSecurity("testZookpeerBak", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                SystemMigrationLogger.info("测试zk导出数据返回信息:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                // Any reply without status "1" leaves no zip for that server and is only logged;
                // the loop moves on to the next server.
                if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                    String downloadFileName = jsonObject.get("data") + "";
                    SystemMigrationLogger.info("downloadFile:" + downloadFileName);
                    // 通过post接口将文件下载到本地
                    Map<String, Object> dataPram = new HashMap<>();
                    dataPram.put("fileName", downloadFileName);
                    dataPram.put("action", "COLLECTLOAD");
                    dataPram.put("pluginId", "e-monitor-robot-e10");
                    // The download target uses the same naming as the local branch, so
                    // importZookeeperData finds local and remote backups alike.
                    String filepath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + info.getIpPortServerName() + ".zip";
                    SystemMigrationLogger.info("开始下载fileName文件:" + downloadFileName + "///:" + ip);
                    // A failed download is only logged; no error is returned, since this method
                    // has no result.
                    boolean flagBoo = HttpClient.postDownLoadSecurity(ip, downloadFileName, filepath, 21600000, 60000);
                    if (flagBoo) {
                        SystemMigrationLogger.info("下载完成:" + filepath);
                        continue;
                    } else {
                        SystemMigrationLogger.info("下载失败");
                    }
                }
            }
        }
    }


    /**
     * 导入zookeeper数据
     * @param migration_uuid
     */
    public static boolean importZookeeperData(String migration_uuid) {
        List<ServerInfo> zkInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("zookeeper");
        if (null == zkInfoList || zkInfoList.size() < 1) {
            SystemMigrationLogger.info("未安装zk，暂停导入数据");
            return false;
        }
        String dataDir = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid;
        File dataDirFIle = new File(dataDir);
        // Backups are named <ipPortServerName>.zip, so only servers whose name part ends in
        // "zookeeper" match this filter.
        File[] zookpeerFile = dataDirFIle.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile() && pathname.getName().endsWith("zookeeper.zip")) {
                    return true;
                }
                return false;
            }
        });
        if (null == zookpeerFile || zookpeerFile.length < 1) {
            SystemMigrationLogger.info("未获取到备份zk数据信息，停止数据导入");
            return false;
        }
        // Only the first match is used, and listFiles gives no guaranteed order, so with several
        // zookeeper zips any one of them may be restored to every node.
        File zkSourceFile = zookpeerFile[0];
        boolean zkImportFlag = true;
        int i = 1;
        for (ServerInfo info : zkInfoList) {
            // ELK servers are skipped before the myid counter is touched, so they do not use up an
            // id.
            if (info.getServertype().equalsIgnoreCase("E10_ELK")) {
                SystemMigrationLogger.info("ELK不参与迁移");
                continue;
            }
            // 先将zk服务关闭
            boolean closeZk = new ZipFolderService().closeServer(info);
            if (!closeZk) {
                SystemMigrationLogger.info("关闭zk失败，暂时不阻断导入数据，但需要排查，有风险");
            }
            // 判断集群中是否是master
            if (MachineInfoManager.getInstance().isMasterMonitor(info.getMachineInfo().getId())) {
                // master 通过zip包的方式直接导入
                String destDir = info.getInstallPath();
                // The zip is unpacked over the install directory, then the data directory is
                // handed to the zookeeper user and group through a shell chown.
                ZipUtils.unpack(zkSourceFile, new File(destDir));
                String powerShell = " chown -R zookeeper:zookeeper " + info.getInstallPath() + File.separator + "data";
                SystemMigrationLogger.info("解压数据完成,开始授权操作powerShell:" + powerShell);
                String res = UtilShell.getInstance().doLinuxShellScrollByStrings(powerShell, null, null);
                SystemMigrationLogger.info("授权操作完成，返回值:" + res);
                File myidFile = new File(destDir + File.separator + "data" + File.separator + "myid");
                // Without a myid file the node is marked failed and is not started, and the
                // counter stays put for the next node.
                if (!myidFile.exists()) {
                    SystemMigrationLogger.info("找不到集群myid文件");
                    zkImportFlag = false;
                } else {
                    // 复写一下myid值，避免不一致
                    EnvCheck.writerStringToFile(i + "", myidFile);
                    i++;
                    // 启动zk
                    boolean startFlag = new ZipFolderService().startServer(info);
                    SystemMigrationLogger.info("启动zk:" + startFlag);
                }
            } else {
                // 非master所在机器的zookeeper节点，需要将zip包通过post接口先传输到指定节点
                SystemMigrationLogger.info("开始zookpeer数据备份传输文件:" + zkSourceFile.getAbsolutePath());
                String ip = info.getMachineInfo().getIp();
                List<String> uploadList = new ArrayList<>();
                uploadList.add(zkSourceFile.getAbsolutePath());
                String uploadDirPath = info.getInstallPath();
                // The zip is uploaded into the remote install directory; an empty or null reply
                // marks the node failed without a remote import.
                String resp = HttpClient.postUpdateSecurity(ip, false, uploadDirPath, uploadList);
                SystemMigrationLogger.info("传输zk备份数据返回结果:" + resp);
                if (null == resp || resp.length() < 1) {
                    SystemMigrationLogger.info("传输zk数据异常:" + resp);
                    zkImportFlag = false;
                } else {
                    // The upload reply is judged by MongodbService.parseRs; false marks the node
                    // failed and skips the import call.
                    boolean result = MongodbService.parseRs(resp);
                    if (!result) {
                        SystemMigrationLogger.info("开始zookpeer数据备份传输文件失败//uploadDirPath:" + uploadDirPath);
                        zkImportFlag = false;
                    } else {
                        SystemMigrationLogger.info("传输mongo备份数据包完成：" + uploadDirPath);
                        // 通过接口的方式，将安装目录下的压缩包导入到指定节点的安装目录下
                        String installPath = info.getInstallPath();
                        // The remote path points at the uploaded zip, which keeps its local file
                        // name inside the install directory.
                        String robotZkDataPath = installPath + File.separator + zkSourceFile.getName();
                        String myidStr = i + "";
                        Map<String, Object> map = new HashMap<>();
                        map.put("installPath", installPath);
                        map.put("myidStr", myidStr);
                        map.put("robotZkDataPath", robotZkDataPath);
                        // The remote plugin receives the install path, the myid to write and the
                        // zip location; status "1" in the JSON reply counts as success.
                        String respon = HttpClient.doPostSecurity("importZkData", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                        SystemMigrationLogger.info("导入zk数据返回值respon:" + respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                            // As on the master branch, the counter moves only after a successful
                            // import, and the start result is only logged.
                            i++;
                            // 启动zk
                            boolean startFlag = new ZipFolderService().startServer(info);
                            SystemMigrationLogger.info("启动zk:" + startFlag);
                        } else {
                            SystemMigrationLogger.info("导入数据异常:");
                            zkImportFlag = false;
                        }
                    }
                }
            }
        }
        // True only if no node hit a failure that sets the flag false; failed stops and failed
        // starts do not change it.
        return zkImportFlag;
    }

    /**
     * 将文件读取为字符串的方法
     * @param fileName
     * @return
     */
    public static String readFileToString(String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            // Scanner.hasNext is false once only whitespace remains, so trailing blank lines are
            // dropped; on FileNotFoundException an empty string is returned.
            Scanner scanner = new Scanner(new File(fileName));
            while (scanner.hasNext()) {
                sb.append(scanner.nextLine());
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
