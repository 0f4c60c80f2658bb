package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

public class MigrationE10Service {
    /**
     * 将redis地址和IM集群IP写入imConfig.txt，并分发到各IM节点
     *
     * @param migrationUUid 迁移uuid
     */
    public void imconfigRedisConfig(String migrationUUid) {
        try {
            // A failure here is only logged, and the redis and IP rewrite still runs.
            handlerLeveldbCfg();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理leveldb中的cfg-slave.yml异常:" + e.toString());
        }
        Map<String, Map<String, String>> aroundMap = getAroundInstallMsg();
        Map<String, Map<String, String>> migrationArondMap = getAroundInstallMsgMigration();
        if (null == aroundMap || aroundMap.size() < 1 || null == migrationArondMap || migrationArondMap.size() < 1) {
            SystemMigrationLogger.info("获取不到迁移前后的周边服务信息:");
            return;
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");// 获取部署完成后的im信息
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("获取不到迁移后的weaver_im服务信息,不需要进行imConfig.txt操作");
            return;
        }
        //收集拼凑好的 WEAVER_DBPROXY_REDIS_IP
        String url = "";
        String ip = aroundMap.get("redis").get("ip");
        String port = aroundMap.get("redis").get("port");
        if (ip.contains(",")) {
            String[] ips = ip.split(",");
            for (String strIp : ips) {
                url = url + "," + strIp + ":" + port;
            }
            url = url.replaceFirst(",", "");
        } else {
            url = (ip + ":" + port);
        }
        SystemMigrationLogger.info("imconfigRedisConfig---》" + url);
        //获取WEAVER_IM_CLUSTER_IPS
        String weaverIMIps = "";
        try {
            for (ServerInfo info : infoList) {
                weaverIMIps = weaverIMIps + "," + info.getMachineInfo().getIp();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取weaverIMIps抛出异常:" + weaverIMIps);
            return;
        }
        //去掉weaverIMIps 多余的逗号，如果一个都没有，就不进行文件处理了
        if (weaverIMIps.length() > 1) {
            weaverIMIps = weaverIMIps.replaceFirst(",", "");
        }
        SystemMigrationLogger.info("WEAVER_IM_CLUSTER_IPS:" + weaverIMIps);
        String imConfigPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "imConfig.txt";
        File file = new File(imConfigPath);
        // An empty IP list skips the rewrite just as a missing file does.
        if (!file.exists() || !file.isFile() || weaverIMIps.length() <= 0) {
            SystemMigrationLogger.info("找不到imconfig.txt文件，不需要进行处理");
            return;//直接退出不处理
        }
        //生成一个新的文件，新文件中存放变动后的内容
        SystemMigrationLogger.info("开始生成新的imConfig.txt_bak文件");
        try {
            File modifyBefore = new File(imConfigPath);
            File modifAfter = new File(imConfigPath + "_bak");
            BufferedReader reader = null;
            BufferedWriter writer = null;
            reader = new BufferedReader(new FileReader(modifyBefore));
            writer = new BufferedWriter(new FileWriter(modifAfter));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // A line that mentions a key anywhere is replaced whole, and the checks are
                // independent, so the last matching key wins.
                if (line.contains("WEAVER_DBPROXY_REDIS_IP")) {
                    line = "WEAVER_DBPROXY_REDIS_IP=" + url;
                }
                if (line.contains("WEAVER_STATE_REDIS_ADDR")) {
                    line = "WEAVER_STATE_REDIS_ADDR=" + url;
                }
                if (line.contains("WEAVER_HOOK_REDIS_ADDR")) {
                    line = "WEAVER_HOOK_REDIS_ADDR=" + url;
                }
                if (line.contains("WEAVER_IM_CLUSTER_IPS")) {
                    line = "WEAVER_IM_CLUSTER_IPS=" + weaverIMIps;
                }
                writer.write(line);
                writer.newLine();
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("文件流关闭抛出异常:" + e.toString());
                }
            }
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("文件流关闭抛出异常:" + e.toString());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理imConfig.txt信息抛出异常:" + e.toString());
        }
        //将新文件替换之前的旧文件
        File fileBak = new File(imConfigPath + "_bak");
        // The original is replaced only when the new file exists and holds more than one byte;
        // otherwise imConfig.txt is left as it was.
        if (fileBak.exists() && fileBak.isFile() && fileBak.length() > 1) {
            File fileBast = new File(imConfigPath);
            // The old file is deleted first because renameTo onto an existing file is not
            // guaranteed on every platform.
            fileBast.delete();//删除旧文件
            fileBak.renameTo(new File(imConfigPath));//将新文件修改为原文件名
        }
        SystemMigrationLogger.info("imConfig.txt处理完成--》imconfigRedisConfig，将处理后的文件发发到对应im所在服务器");
        try {
            for (ServerInfo serverInfo : infoList) {
                boolean flag = false;
                // The node with this fixed machine id gets the file through
                // tarnsportFileToMasterIM; every other node is reached by its IP.
                if (serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    flag = tarnsportFileToMasterIM(migrationUUid);
                } else {
                    flag = tarnsportFileToRobotIM(migrationUUid, serverInfo.getMachineInfo().getIp());
                }
                SystemMigrationLogger.info("将处理好的imConfig.txt分发到对应节点是否完成:" + flag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("向各节点推送处理好的imConfig.txt报错:" + e.toString());
        }
    }

    /**
     * 迁移结尾处理leveldb中的数据
     *
     * @param migrationUUid 迁移uuid
     */
    public void migrationEndHandlerLevelDb(String migrationUUid) {
        //单机windows迁移到Linux的情况，不处理leveldb
        boolean isWindowsToLinux = false;
        String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid
                + File.separator + "uuidFileWindowsToLinux.txt";
        // The Windows-to-Linux case needs both the marker file in the migration directory and
        // standalone mode.
        if (new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile() && NacosService.isStandAlone()) {
            isWindowsToLinux = true;
        }
        if (isWindowsToLinux) {
            SystemMigrationLogger.info("当前为" + "windows迁移Linux，不需要处理leveldb相关问题");
            return;
        }
        try {
            // Failures of the imConfig.txt step are swallowed so leveldb handling still runs.
            imconfigRedisConfig(migrationUUid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //1.1获取leveldb所在节点IP，没有leveldb服务时取IM节点IP
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im-leveldb");
            if (null == infoList || infoList.size() < 1) {
                infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
            }
            if (null == infoList || infoList.size() < 1 || null == infoList.get(0) || null == infoList.get(0).getMachineInfo()) {
                return;
            }
            String ip = infoList.get(0).getMachineInfo().getIp();
            //2.1循环IM节点，远程操作leveldb
            List<ServerInfo> imInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
            // With exactly one IM node there is no multi-node leveldb config to change.
            if (null != imInfoList && imInfoList.size() == 1) {
                SystemMigrationLogger.info("不存在多节点IM情况，不需要处理多节点levedb配置问题");
                return;
            }
            for (ServerInfo info : imInfoList) {
                //3.master节点本地处理，其余节点通过接口远程处理
                String weaverImPath = info.getInstallPath();
                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    SystemMigrationLogger.info("处理levlebdb:" + levelDbModify(weaverImPath, ip));
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("ip", ip);
                    map.put("installPath", weaverImPath);
                    // Every remote call goes to the leveldb IP, and each node's own install path
                    // travels in the body.
                    String respon = HttpClient.doPostSecurity("migrationEndHandlerLevelDb",
                            "e-monitor-robot-e10", ip, map, 21600000, 15000);
                    SystemMigrationLogger.info("处理leveldb结果:" + respon);

                }
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("处理leveldb问题抛出异常:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * leveldb处理真实方法实现
     */
    public boolean levelDbModify(String weaverImPath, String ip) {
        File ppchatXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "weaver_ppchat_leveldb.xml");
        File groupLevelXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "weaver_group_leveldb.xml");
        File groupLevelYml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "leveldb-group.yml");
        File ppchatYml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "leveldb-ppchat.yml");
        File helperGroupXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "weaver_helper_group-ldb.xml");
        File helperppChatXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc"
                + File.separator + "weaver_helper_ppchat-ldb.xml");
        // All six files are tried even when one fails. Missing files are only logged, so false
        // comes back only if an exception escapes.
        try {
            boolean flag = modifyLevelMsg(ppchatXml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + ppchatXml + "失败");
            }
            flag = modifyLevelMsg(groupLevelXml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + groupLevelXml + "失败");
            }
            flag = modifyLevelMsg(groupLevelYml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + groupLevelYml + "失败");
            }
            flag = modifyLevelMsg(ppchatYml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + ppchatYml + "失败");
            }
            flag = modifyLevelMsg(helperGroupXml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + helperGroupXml + "失败");
            }
            flag = modifyLevelMsg(helperppChatXml, ip);
            if (!flag) {
                SystemMigrationLogger.info("修改" + helperppChatXml + "失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 修改levledb文件配置文件中的ip，文件不存在时返回false
     */
    public boolean modifyLevelMsg(File file, String targetIp) {
        // Returns false only when the file is missing. Errors while rewriting are logged and still
        // give true.
        if (file.exists() && file.isFile()) {
            try {
                String fileStr = ZookeeperService.readFileToString(file.getAbsolutePath());
                // Matches dotted IPv4-style text. Every match, including one already equal to
                // targetIp, is rewritten through replaceFileStr, while the matches come from the
                // text read once above.
                Pattern pattern = Pattern.compile("((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))).){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))");
                Matcher m = pattern.matcher(fileStr);
                while (m.find()) {
                    String sourceStr = m.group();
                    if (null != sourceStr) {
                        SystemMigrationLogger.info("leveldb中需要被替换的信息sourceStr:" + sourceStr + "///targetIp：" + targetIp);
                        replaceFileStr(file.getAbsolutePath(), sourceStr, targetIp);
                        SystemMigrationLogger.info("文件修改结束:" + file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("修改leveldb中的信息出现异常:" + e.toString());
            }
        } else {
            SystemMigrationLogger.info("需要改文件不存在:" + file.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * 获取leveldb所在节点的IP，找不到leveldb服务时使用当前节点的IP
     *
     * @param migrationUUid 迁移uuid
     * @param entityNow     当前迁移节点实例对象
     * @return IP
     */
    public static String getLeveldbMsg(String migrationUUid, MigrationDistributeEntity entityNow) {
        String ip = "";
        // The first entity whose server name contains "weaver-im-leveldb" wins; otherwise the
        // current node's IP is used.
        for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
            String serverName = entity.getServerName();
            if (serverName.contains("weaver-im-leveldb")) {
                ip = entity.getIp();
                SystemMigrationLogger.info("getLeveldbMsg:" + ip);
                return ip;
            }
        }
        ip = entityNow.getIp();
        SystemMigrationLogger.info("getLeveldbMsg-->IM:" + ip);
        return ip;
    }

    /**
     * 代理节点的weaver-im迁移包处理：解压、修改配置、重新打包
     *
     * @param entity         应用迁移节点实例对象
     * @param migration_uuid 迁移uuid
     * @param ip             代理节点IP
     * @return 是否处理成功
     */
    public boolean handleRobotNodeWeaverImMsg(MigrationDistributeEntity entity, String migration_uuid, String ip) {
        String installPath = entity.getLastInstallPath();
        String sourceFileName = entity.getSourceFileName();
        String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
        File file = new File(sourceFileAbsPath);//找到通过接口传输过来的异地迁移包
        if (!file.exists()) {
            showMsg("严重问题，找不到打包文件:" + sourceFileAbsPath);
            return false;
        }
        String lastInstallPath = entity.getLastInstallPath();//取被记录的之前的部署目录
        if (null == lastInstallPath || lastInstallPath.length() < 1 || !lastInstallPath.contains(File.separator)) {
            showMsg("获取不到之前的部署路径,基础数据整合异常,暂停迁移lastInstallPath:" + lastInstallPath);
            return false;
        }
        // A trailing separator is stripped, so "/opt/app/" becomes "/opt/app".
        if (lastInstallPath.endsWith(File.separator)) {
            lastInstallPath = lastInstallPath.substring(0, lastInstallPath.length() - 1);
        }
        String unzipServerPath = installPath;//实际需要部署在新的安装路径下
        if (new File(unzipServerPath).exists() && new File(unzipServerPath).isDirectory()) {
            SystemMigrationLogger.info("该路径已存在:" + unzipServerPath);
        }
        // The target is created when missing; an existing directory is reused and unpacked into.
        if (!new File(unzipServerPath).exists()) {
            new File(unzipServerPath).mkdirs();
        }
        try {
            //开始解压weaver-im
            SystemMigrationLogger.info("开始解压迁移包:" + sourceFileAbsPath + "//到指定文件夹下:" + unzipServerPath);
            ZipUtils.unpack(new File(sourceFileAbsPath), new File(installPath));
            // Assumes the archive unpacks into a folder named after the server, directly under
            // installPath.
            String weaverImDir = installPath + File.separator + entity.getServerName();//实际需要部署在新的安装路径下
            SystemMigrationLogger.info("weaverImDir：" + weaverImDir);
            //处理周边服务信息
            boolean flag = weaverImAroundMsg(weaverImDir);
            SystemMigrationLogger.info("修改im信息:" + flag);
            if (NacosService.isStandAlone()) {
                // Outside standalone mode flag still holds the weaverImAroundMsg result, so that
                // is the value logged as the proxy.yml result.
                flag = productProxyYmlAndReplaceSource(weaverImDir);//单机版本修改proxy.yml文件
            }
            SystemMigrationLogger.info("修改proxy.yml文件结果:" + flag);
            flag = levelDbModify(weaverImDir, entity.getIp());//处理leveldb文件
            SystemMigrationLogger.info("修改levledb信息:" + flag);
            //修改imConfig.txt文件
            flag = modifyImConfig(migration_uuid, entity);
            SystemMigrationLogger.info("修改放入imconfig.txt信息:" + flag);
            //向代理节点放入imconfig.txt
            flag = tarnsportFileToRobotIM(migration_uuid, ip);
            SystemMigrationLogger.info("代理节点放入修改后的imconfig.txt信息:" + flag);
            if (flag) {
                //文件修改完成后重新打包，并删除临时解压目录
                File sourceFile = new File(sourceFileAbsPath);
                // The old archive is removed before rezipping because the rebuilt archive is
                // written to the same path.
                sourceFile.delete();
                new ZipFolderService().zipForMigration(weaverImDir, sourceFileAbsPath, weaverImDir);
                File rebuildFile = new File(sourceFileAbsPath);
                // Both branches delete the whole installPath tree, not only weaverImDir, and
                // return true whether or not the rebuilt archive exists.
                if (rebuildFile.exists()) {
                    SystemMigrationLogger.info("删除临时解压的iM文件夹:" + installPath);
                    deleteRecursively(new File(installPath));
                    return true;
                } else {
                    SystemMigrationLogger.info("删除临时解压的iM文件夹:" + installPath);
                    deleteRecursively(new File(installPath));
                    return true;
                }
            } else {
                SystemMigrationLogger.info("处理替换weaver-im文件失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("robot节点处理IM信息抛出异常:" + e.toString());
        }
        return false;
    }

    private static void deleteRecursively(File target) {
        // A symlinked directory is deleted as a link and never entered, so files it points to
        // outside the tree stay in place. Failed deletes are ignored.
        if (target.isDirectory() && !Files.isSymbolicLink(target.toPath())) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        target.delete();
    }
}
