/*
 * Converts a Windows migration package into Linux Tomcat deployment archives, then rewrites each
 * Linux service's catalina.sh and server.xml to use the current environment's addresses.
 * parsePackToLinux reads the migration UUID and unpacks a converter tree. For each recognised
 * package it calls extracted, which unpacks the package into that tree and re-zips it through
 * zipForLinuxMigration, using the shell zip command with compressFolder as a fallback; afterwards
 * it checks that every source file name in migration_server_message exists.
 * fixCatalinaShForMasterService takes addresses from getConfigMapByLinux and, for each enabled
 * E10_MICRO server, either runs replaceMethod locally or posts the same values to the agent on
 * that server's machine. Instance methods rely on the JdbcTemplate taken from the Spring context
 * when the object is built.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

public class WinParsePackToLinuxService {

    public static Map<String, String> configMapByLinux = null;

    /**
     * 核心替换方法
     * 使用统一的catalinaFilePath
     *
     * @param filePath
     * @param nowMsgMap
     * @param port
     * @param serverXmlPath
     * @param serverName
     * @return
     */
    public static boolean replaceMethod(String filePath, Map<String, String> nowMsgMap, String port, String serverXmlPath, String serverName) {
        // nowNginxUrl and e10AddressUrl are read without checks, so a caller must supply both;
        // otherAddressUrl is optional and an absent key is treated the same as an empty value.
        String nowNginxUrl = nowMsgMap.get("nowNginxUrl");
        String e10AddressUrl = nowMsgMap.get("e10AddressUrl");
        String otherAddressUrl = "";
        if (nowMsgMap.containsKey("otherAddressUrl")) {
            otherAddressUrl = nowMsgMap.get("otherAddressUrl");
        }
        SystemMigrationLogger.info("catalinafilePath:" + filePath);
		String jdkPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"jdk_dir");
        // The JDK literal and the deployment-path literal both start with the shorter prefix
        // replaced near the end of this method, so they must be rewritten first. Otherwise the
        // prefix replacement would corrupt them.
        boolean flag = NacosBakProperties.replaceFileStr(filePath, "/opt/3242/jdk", jdkPath);
        SystemMigrationLogger.info("替换jdk路径为:" + jdkPath + ",结果：" + flag);
        String parentPath = "";
        try {
            // Walks three levels up from the script. For example, /x/y/E10/bin/catalina.sh gives
            // bin, then E10, then "/x/y", the directory that holds the install folder. If any
            // level is missing, the exception leaves parentPath empty.
            parentPath = new File(filePath).getParentFile().getParentFile().getParent();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取父级路径异常" + e.toString());
        }
        // With an empty parentPath, the deployment-path literal is replaced by an empty string.
        flag = NacosBakProperties.replaceFileStr(filePath, "/opt/3242/e10-server0", parentPath);
        SystemMigrationLogger.info("替换部署路径为:" + parentPath + ",结果：" + flag);
        flag = NacosBakProperties.replaceFileStr(filePath, "http://10.12.251.55:10600", nowNginxUrl);
        SystemMigrationLogger.info("替换nginx地址为:" + nowNginxUrl + ",结果：" + flag);
        // An empty secondev address means no secondev service exists. The whole -D option carrying
        // the fixed secondev address is then removed, instead of only its URL being replaced.
        if (otherAddressUrl.length() < 1) {
            SystemMigrationLogger.info("当前环境里，不存在二开服务，需要删除掉E10/bin/catalina.sh中关于二开地址的配置");
            // catalina.sh中这段话需要删除
            flag = NacosBakProperties.replaceFileStr(filePath, "-Dweaver.remote.discovery.server-addr=http://10.12.251.55:23200", "");
        } else {
            flag = NacosBakProperties.replaceFileStr(filePath, "http://10.12.251.55:23200", otherAddressUrl);
        }
        SystemMigrationLogger.info("替换二开地址为:" + otherAddressUrl + ",结果：" + flag);

        flag = NacosBakProperties.replaceFileStr(filePath, "http://10.12.251.55:23000", e10AddressUrl);
        SystemMigrationLogger.info("替换E10地址为:" + e10AddressUrl + ",结果：" + flag);

        // Only runs when parentPath names a real directory. For the "/x/y" example, the remaining
        // occurrences of the fixed prefix become "/x". An empty parentPath fails this check and
        // skips the step.
        if (new File(parentPath).isDirectory()) {
            try {
                flag = NacosBakProperties.replaceFileStr(filePath, "/opt/3242", new File(parentPath).getParent());
                SystemMigrationLogger.info("替换-Duser.home=地址为:" + new File(parentPath).getParent() + ",结果：" + flag);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("获取更父级路径失败" + e.toString());
            }
        }

        // The checks run in this order, so a name containing both "backserver" and "E10" takes the
        // first branch. Each branch rewrites a different fixed port literal in server.xml to the
        // server's recorded port.
        if (serverName.contains("weaver-intunifyauth-backserver")) {
            flag = NacosBakProperties.replaceFileStr(serverXmlPath, "23100", port);
            SystemMigrationLogger.info("替换backserver端口为:" + port + ",结果：" + flag);
        } else if (serverName.contains("secondev")) {
            flag = NacosBakProperties.replaceFileStr(serverXmlPath, "23200", port);
            SystemMigrationLogger.info("替换二开端口为:" + port + ",结果：" + flag);
        } else if (serverName.contains("E10")) {
            flag = NacosBakProperties.replaceFileStr(serverXmlPath, "23000", port);
            SystemMigrationLogger.info("替换E10端口为:" + port + ",结果：" + flag);
        }

        // Every replaceFileStr result is only logged; the method reports success whatever those
        // results were.
        return true;
    }

    /**
     * 在windows迁移linux之后,替换catalina.sh中的各种服务地址信息
     *
     * @return
     */
    public static String fixCatalinaShForMasterService() {
        // getConfigMapByLinux returns either null or a map holding at least e10AddressUrl and
        // nowNginxUrl, so this check stops the run whenever either address could not be built.
        Map<String, String> nowAddressMap = getConfigMapByLinux();
        if (null == nowAddressMap || nowAddressMap.size() < 2) {
            SystemMigrationLogger.info("获取不到服务基础数据中的e10AddressUrl，otherAddressUrl信息");
            return "基础数据异常，获取不到业务服务信息，请联系管理员排查";
        }
        // Each E10_MICRO row stands for one service to patch; an empty list aborts before any file
        // is touched.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("server_info中无E10_MICRO数据，请联系管理员排查");
            return "server_info中无E10_MICRO数据，请联系管理员排查";
        }
        String message = "";
        for (ServerInfo serverInfo : infoList) {
            // Rows whose enable value is the string "0" are logged and left unpatched; every other
            // value, including null, is processed.
            if ("0".equals(serverInfo.getEnable())) {
                SystemMigrationLogger.info("enbale为0，基础数据异常:" + serverInfo.getId());
                continue;
            }
            String installPath = serverInfo.getInstallPath();
            String serverPort = serverInfo.getServerport();
            // Both paths are built from the row's installPath, so they assume the standard Tomcat
            // layout with bin/catalina.sh and conf/server.xml.
            String catalinaSh = installPath + File.separator + "bin" + File.separator + "catalina.sh";
            String serverXml = installPath + File.separator + "conf" + File.separator + "server.xml";
            // Only a server whose machine id equals this fixed id is edited in place. The first
            // missing file returns at once, so servers later in the list are not processed.
            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(serverInfo.getMachineInfo().getId())) { //该机器直接修改本地文件，其余机器调用代理节点修改
                if (!(new File(catalinaSh).exists() && new File(catalinaSh).isFile())) {
                    return catalinaSh + "文件不存在，请联系管理员排查";
                }
                if (!(new File(serverXml).exists() && new File(serverXml).isFile())) {
                    return serverXml + "文件不存在，请联系管理员排查";
                }
                replaceMethod(catalinaSh, nowAddressMap, serverPort, serverXml, serverInfo.getServerName());
            } else {
                // The payload carries the same values replaceMethod takes, plus the JDK path read
                // on this side. An empty otherAddressUrl tells the agent to use the no-secondev
                // branch.
                Map<String, Object> map = new HashMap<>();
                map.put("e10AddressUrl", nowAddressMap.get("e10AddressUrl"));
                map.put("nowNginxUrl", nowAddressMap.get("nowNginxUrl"));
                if (nowAddressMap.containsKey("otherAddressUrl")) {
                    map.put("otherAddressUrl", nowAddressMap.get("otherAddressUrl"));
                } else {
                    map.put("otherAddressUrl", "");
                }
                map.put("catalinaSh", catalinaSh);
                map.put("serverXml", serverXml);
                map.put("serverPort", serverPort);
                map.put("serverName", serverInfo.getServerName());
                map.put("serverName", serverInfo.getServerName());
				String jdkPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"jdk_dir");
                map.put("jdkPath", jdkPath);
                // Calls the fixCatalinaShForRobotService action of e-monitor-robot-e10 at the
                // server's machine IP. The numeric arguments are 6*60*60*1000 = 21,600,000 and
                // 15000.
                String respon = HttpClient.doPostSecurity("fixCatalinaShForRobotService", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15000);
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSON.parseObject(respon);
                } catch (Exception e) {
                    SystemMigrationLogger.info("解析代理节点返回结果异常" + e.toString());
                }
                // Only a JSON reply whose status is the string "1" counts as success. An
                // unparsable reply leaves jsonObject null and is counted as a failure.
                if (null == jsonObject || null == jsonObject.getString("status") || !"1".equals(jsonObject.getString("status"))) {
                    SystemMigrationLogger.info("调用代理节点修改catlina.sh和server.xml配置失败");
                    message += "调用代理节点修改catlina.sh失败，" + serverInfo.getIpPortServerName();
                } else {
                    SystemMigrationLogger.info("调用代理节点修改catlina.sh和server.xml配置成功");
                }
            }
        }
        // Failures are gathered rather than stopping the loop, so the returned text names every
        // server that failed. If none failed, a fixed completion message is returned.
        if (message.length() > 1) {
            return message;
        }
        return "windows迁移linux修复catalina.sh配置完成";
    }

    /**
     * 获取当前环境的所有服务信息，需要使用server_info表里数据
     *
     * @return
     */
    public static Map<String, String> getConfigMapByLinux() {
        // Each lookup is by server name. All instances of a service are joined into one
        // comma-separated list of URLs.
        List<ServerInfo> e10ServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        List<ServerInfo> nginxList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        List<ServerInfo> secondevServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");
        String e10AddressUrl = "";
        String otherAddressUrl = "";
        String nowNginxUrl = "";

        if (null == e10ServerList || e10ServerList.size() <= 0) {
            SystemMigrationLogger.info("getServerInfosByServerName找不到E10数据");
        } else {
            for (ServerInfo info : e10ServerList) {
                String url = "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                e10AddressUrl = e10AddressUrl.length() > 0 ? e10AddressUrl + "," + url : url;
            }
        }

        if (null == secondevServerList || secondevServerList.size() <= 0) {
            SystemMigrationLogger.info("getServerInfosByServerName找不到secondev数据");
        } else {
            for (ServerInfo info : secondevServerList) {
                String url = "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                otherAddressUrl = otherAddressUrl.length() > 0 ? otherAddressUrl + "," + url : url;
            }
        }

        if (null == nginxList || nginxList.size() <= 0) {
            SystemMigrationLogger.info("getServerInfosByServerName找不到nginx数据");
        } else {
            for (ServerInfo info : nginxList) {
                String url = "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                nowNginxUrl = nowNginxUrl.length() > 0 ? nowNginxUrl + "," + url : url;
            }
        }

        Map<String, String> res = new HashMap<>();
        // A map is returned only when both the E10 and nginx lists are non-empty; the secondev
        // entry is added only when that list is non-empty. In every other case the method returns
        // null after logging.
        if (e10AddressUrl.length() > 1) {
            res.put("e10AddressUrl", e10AddressUrl);
            if (otherAddressUrl.length() > 1) {
                res.put("otherAddressUrl", otherAddressUrl);
            }
            if (nowNginxUrl.length() > 1) {
                res.put("nowNginxUrl", nowNginxUrl);
                if (res.size() > 0) {
                    return res;
                }
            } else {
                SystemMigrationLogger.info("没有nginx服务信息是异常情况");
            }
        } else {
            SystemMigrationLogger.info("没有E10服务信息是异常情况");
        }
        return null;
    }

    /**
     * 关键方法，windows转化为linux
     *
     * @return
     */
    public boolean parsePackToLinux(MigrationWsUtil wsUtil) {

        // The current migration UUID is read from uuidFile.txt in the migration directory and
        // names the subfolder that holds the uploaded packages.
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");

        String dirPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid;
        // A missing folder or an empty folder ends the run with a failure message (code 1) before
        // any unpacking.
        if (!(new File(dirPath).exists() && new File(dirPath).isDirectory())) {
            System.out.println("目录不存在" + dirPath);
            wsUtil.sendWsMessage(dirPath + "目录不存在" + dirPath, 1);
            return false;
        }
        File[] files = new File(dirPath).listFiles();
        if (null == files || files.length == 0) {
            System.out.println("目录下没有文件" + dirPath);
            wsUtil.sendWsMessage(dirPath + "目录下没有文件" + dirPath, 1);
            return false;
        }

        // 解压之前先重命名旧目录
        String unzipShell = "unzip " + ZipFolderService.MIGRATION_DIR + File.separator + "WindowsParseLinuxTomcat.zip " + " -d " + ZipFolderService.MIGRATION_DIR;
        // An existing converter folder is renamed with a yyyyMMddHHmmss suffix so that unzip
        // writes a new tree instead of merging with the old one.
        String parseFilePath = ZipFolderService.MIGRATION_DIR + File.separator + "WindowsParseLinuxTomcat";
        if (new File(parseFilePath).exists() && new File(parseFilePath).isDirectory()) {
            String date = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            new File(parseFilePath).renameTo(new File(parseFilePath + "_" + date));
            SystemMigrationLogger.info("已存在WindowsParseLinuxTomcat，重命名为：" + parseFilePath + "_" + date);
            SystemMigrationLogger.info("执行Linux解压命令" + unzipShell);
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(unzipShell, 0, null, null);
        } else {
            // 解压linux转化器
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(unzipShell, 0, null, null);
        }
        // The branches are independent, so a file name matching several patterns is handled by
        // each of them. Package conversion failures are reported over the socket, but the loop
        // continues.
        for (File file : files) {
            String fileName = file.getName();

            // Moving the front-end package is the only step in this loop whose failure ends the
            // whole run at once.
            if (fileName.contains("build.zip")) {
                boolean flag = moveE10frontToBuild(ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid);
                SystemMigrationLogger.info("移动前端包到linux环境下ecology/project下结果:" + flag);
                if (!flag) {
                    SystemMigrationLogger.info("移动前端包到linux环境下ecology/project下失败");
                    return false;
                }
            }
            // The second argument is the servername used to look up the target archive name in
            // migration_server_message.
            if (fileName.contains("E10_webapps")) {
                if (extracted(migration_uuid, file, "E10")) {
                    wsUtil.sendWsMessage("E10部署包转化成功", 0);
                } else {
                    wsUtil.sendWsMessage("E10部署包转化失败", 1);
                }
            }
            if (fileName.contains("secondev")) {
                if (extracted(migration_uuid, file, "weaver-secondev-service")) {
                    wsUtil.sendWsMessage("weaver-secondev-service部署包转化成功", 0);
                } else {
                    wsUtil.sendWsMessage("weaver-secondev-service部署包转化失败", 1);
                }
            }
            if (fileName.contains("backserver")) {
                if (extracted(migration_uuid, file, "weaver-intunifyauth-backserver-service")) {
                    wsUtil.sendWsMessage("weaver-intunifyauth-backserver-service部署包转化成功", 0);
                } else {
                    wsUtil.sendWsMessage("weaver-intunifyauth-backserver-service部署包转化失败", 1);
                }
            }
        }
        SystemMigrationLogger.info("开始检测转化是否都完成，能找到所有的sourcefilename即为正确");
        // Final check: every non-deleted source file name recorded for this UUID must exist as a
        // file in the migration folder. The first one missing fails the run.
        String queryForSourceFileNameSql = "SELECT  sourcefilename     FROM migration_server_message where deleted =0 and migration_uuid =?";
        List<Map<String, Object>> sourceFileNameList = jdbcTemplate.queryForList(queryForSourceFileNameSql, migration_uuid);
        if (null == sourceFileNameList || sourceFileNameList.size() <= 0) {
            wsUtil.sendWsMessage("migration_server_message表里没有找到源文件名", 1);
            SystemMigrationLogger.info("migration_server_message表里没有找到源文件名");
            return false;
        } else {
            for (Map<String, Object> map : sourceFileNameList) {
                // The sourcefilename column must be non-null; toString on a null value would throw
                // here.
                String sourceFileName = map.get("sourcefilename").toString();
                File file = new File(ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName);
                if (!file.exists()) {
                    SystemMigrationLogger.info("转化" + sourceFileName + "失败，没有找到对应的文件");
                    wsUtil.sendWsMessage("转化" + sourceFileName + "失败，没有找到对应的文件", 1);
                    return false;
                }
            }
        }
        wsUtil.sendWsMessage("转化全部成功", 0);
        return true;
    }

    /**
     * Converts one Windows package for serverName into the Linux archive named by the first
     * matching migration_server_message row.
     */
    private boolean extracted(String migration_uuid, File file, String serverName) {
        String queryForSourceFileNameSql = "SELECT  sourcefilename     FROM migration_server_message where deleted =0 and migration_uuid =? and servername =?";
        List<Map<String, Object>> sourceFileNameList = jdbcTemplate.queryForList(queryForSourceFileNameSql, migration_uuid, serverName);
        // A service with no recorded source file is treated as nothing to convert and reported as
        // success.
        if (null == sourceFileNameList || sourceFileNameList.size() <= 0) {
            SystemMigrationLogger.info("migration_server_message表里没有找到" + serverName + "的源文件名");
            return true;
        }
        // Only the first row is used, even if the query returns several for the same service.
        String sourceFileName = sourceFileNameList.get(0).get("sourcefilename").toString();
        SystemMigrationLogger.info("找到" + serverName + "的源文件名" + sourceFileName + "开始将文件进行压缩行程新的linux环境下tomcat迁移文件");
        String zipFilePath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
        // An archive longer than one byte already at the target path is kept, so a rerun does not
        // rebuild services that are already converted.
        if (new File(zipFilePath).exists() && new File(zipFilePath).isFile() && new File(zipFilePath).length() > 1) {
            SystemMigrationLogger.info("已经存在该文件，不进行重复压缩动作" + zipFilePath);
            return true;
        }
        String parseFilePath = ZipFolderService.MIGRATION_DIR + File.separator + "WindowsParseLinuxTomcat";
        // The package is unpacked into the converter's per-service folder,
        // WindowsParseLinuxTomcat/serverName, which is then zipped as a whole.
        String e10LinuxPath = parseFilePath + File.separator + serverName;
        ZipUtils.unpack(file, new File(e10LinuxPath));
        SystemMigrationLogger.info("完成解压" + serverName + "_webapps到linux环境下" + e10LinuxPath);
        // Zipping runs from the converter root, so archive entries start with serverName/.
        boolean flag = zipForLinuxMigration(e10LinuxPath, zipFilePath, serverName, parseFilePath);
        SystemMigrationLogger.info("压缩" + serverName + "_webapps到linux环境下" + zipFilePath + "结果:" + flag);
        if (!flag) {
            SystemMigrationLogger.info("压缩" + serverName + "_webapps到linux环境下" + zipFilePath + "失败");
            return false;
        } else {
            SystemMigrationLogger.info("转化" + serverName + "_webapps到linux环境下tomcat迁移文件成功" + zipFilePath);
            return true;
        }
    }

    /**
     * 压缩linux迁移环境下文件
     *
     * @param sourceFolder 压缩的源文件夹
     * @param zipFilePath  压缩的目标文件
     * @return
     */
    public boolean zipForLinuxMigration(String sourceFolder, String zipFilePath, String serverName, String dirPath) {
        try {
            // Running cd first makes the archive paths relative, as serverName/... Every operand
            // is single-quoted so that spaces or quotes in paths cannot split the command.
            String zipShellCmd = "cd " + shellQuote(dirPath) + " && " + "zip  -r " + shellQuote(zipFilePath) + " " + shellQuote(serverName);
            SystemMigrationLogger.info(dirPath + "目录下执行linux压缩命令" + zipShellCmd);
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(zipShellCmd, 0, null, null);
            // The Java fallback runs if the shell call throws or leaves no archive behind.
            if (new File(zipFilePath).isFile() && new File(zipFilePath).length() > 0) {
                return true;
            }
            SystemMigrationLogger.info("zip命令未生成压缩文件，开始走java代码压缩");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("使用zip压缩文件失败，开始走java代码解压");
        }

        // The Java fallback needs the unpacked folder. It uses that folder's own name as the entry
        // root, which for dirPath/serverName matches the layout the shell command makes.
        File sourceFile = new File(sourceFolder);
        if (!(sourceFile.exists() && sourceFile.isDirectory())) {
            SystemMigrationLogger.info("压缩源文件不存在" + sourceFolder);
            return false;
        }
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            // Opening the stream creates or truncates the target file, so any archive partly
            // written by the shell step is overwritten.
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);
            compressFolder(sourceFile, sourceFile.getName(), zos);
            zos.finish();
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
            SystemMigrationLogger.info(sourceFolder + "压缩文件出现异常" + e2.getMessage());
        } finally {
            // 关闭流以写完压缩包
            try {
                // Closing the ZipOutputStream also closes the underlying FileOutputStream. The
                // file stream is closed on its own only when the zip stream was never created.
                if (zos != null) {
                    zos.close();
                } else if (fos != null) {
                    fos.close();
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        //压缩失败时删除不完整的压缩包，避免被当作已转化的文件
        new File(zipFilePath).delete();
        return false;
    }


    /**
     * Fetched from the Spring context when the instance is created, so instances must be built
     * after the context is up; extracted and parsePackToLinux both query through it.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, it's becomes 'it'\''s'. A null value becomes the text null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }


    /**
     * Copies the front-end package from the migration folder to ecology/project/build.zip under
     * the e-monitor root. Returns false if the folder is empty or unreadable, or if no file
     * matches.
     */
    public boolean moveE10frontToBuild(String migrationPath) {
        File[] files = new File(migrationPath).listFiles();
        if (null == files || files.length <= 0) {
            return false;
        }
        for (File fi : files) {
            // The first entry whose name contains e10-front, or is exactly build.zip, is copied
            // and decides the result. listFiles gives no fixed order, so when both kinds exist,
            // either may be the one chosen.
            if (fi.getName().contains("e10-front")) {
                String dir = EnvCheck.emonitorRootPath + File.separator + "ecology";
                String projectPath = dir + File.separator + "project";
                //创建目录
                if (!(new File(dir).exists() && new File(dir).isDirectory())) {
                    new File(dir).mkdirs();
                    new File(projectPath).mkdirs();
                }
                if (!(new File(projectPath).exists() && new File(projectPath).isDirectory())) {
                    new File(projectPath).mkdirs();
                }
                // Whatever the source is named, the copy is always saved as build.zip.
                boolean flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath + File.separator + "build.zip");
                SystemMigrationLogger.info("拷贝前端包到技强容器路径下ecology/project下结果:" + flag);
                return flag;
            } else if (fi.getName().equals("build.zip")) {
                String dir = EnvCheck.emonitorRootPath + File.separator + "ecology";
                String projectPath = dir + File.separator + "project";
                //创建目录
                if (!(new File(dir).exists() && new File(dir).isDirectory())) {
                    new File(dir).mkdirs();
                    new File(projectPath).mkdirs();
                }
                if (!(new File(projectPath).exists() && new File(projectPath).isDirectory())) {
                    new File(projectPath).mkdirs();
                }
                boolean flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath + File.separator + "build.zip");
                SystemMigrationLogger.info("拷贝前端包到技强容器路径下ecology/project下结果:" + flag);
                return flag;
            }
        }
        // Reached only when no entry matched either name rule.
        return false;
    }

    /**
     * 压缩文件及文件夹
     *
     * @param folder
     * @param folderName
     * @param zos
     * @throws IOException
     */

    public void compressFolder(File folder, String folderName, ZipOutputStream zos) throws
            IOException {
        // Writes a plain file as a single entry named folderName and copies it in 1024-byte chunks
        // until read returns -1.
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
            // An empty directory, or one that cannot be listed, adds no entry, so it does not
            // appear in the archive.
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                // 递归压缩子文件夹或文件
                for (File file : files) {
                    // Subfolders recurse with "/" as the separator, which ZIP entry names use on
                    // every platform.
                    if (!file.isFile()) {
                        compressFolder(file, folderName + "/" + file.getName(), zos);
                        continue;
                    }
                    // 跳过迁移包、二进制及堆转储文件
                    if (file.getName().contains("PreMigrate.tar.gz") || file.getName().contains(".bin") || file.getName().contains(".dump") || file.getName().contains("hprof")) {
                        continue;
                    }
                    // Files reach this point only after the name filter. That filter matches
                    // substrings, so a name such as app.bin.bak is skipped too.
                    try (FileInputStream fis = new FileInputStream(file)) {
                        // 压缩当前文件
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
                        SystemMigrationLogger.info("压缩该文件时出现异常:" + file.getAbsolutePath() + "//e.msg:" + e.toString());
                        // The exception is rethrown after logging. zipForLinuxMigration then
                        // catches it, returns false and deletes the partial archive.
                        throw e;
                    }
                }
            }
        }
    }

}
