/*
 * Gathers the IP addresses found in the current environment's configuration files into a
 * comma-separated EnvIp_<ip>.txt file in the migration directory, then checks them against the
 * EnvIp files that other environments left there. compareDiffEnvConfitTxt drives the run by
 * calling getNowEnvIpConfig. That method copies or downloads config files into a nacos_<ip> folder
 * through collectNacosConfigStandAnlone or donwloadNacosConfig, then downloadCatalinaFile, scans
 * each file with regexIpConfig and writes the result with writerIpToEnvFile. The master machine's
 * address names both the folder and the text file, so both public methods must resolve it the same
 * way: a fixed machine id, falling back to the first non-loopback local address.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.ZipUtils;

/**
 * @Description 对比当前环境生成的IP配置文件是否与迁移目录内其他环境的IP文件有冲突
 */

public class CompareIPDiffEnv {

    public String compareDiffEnvConfitTxt() {
        String msg = "";
        File migrationDir = new File(ZipFolderService.MIGRATION_DIR);
        if (!migrationDir.exists() || !migrationDir.isDirectory() || migrationDir.listFiles().length < 1) {
            SystemMigrationLogger.info("找不到这个文件夹，或者这个文件夹下面没有文件:" + migrationDir);
            return "error";
        }
        // Regenerates the current environment's EnvIp file before anything is read, so the
        // comparison uses a fresh scan; the returned flag is only checked once the file name is
        // built.
        boolean flag = getNowEnvIpConfig();
        // Resolved with the same loopback fallback as getNowEnvIpConfig so that fileName points at
        // the file that method just wrote; if no non-loopback address exists, the loopback value
        // stays.
        String masterIp = MachineInfoManager.getInstance().getMachineInfoById("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").getIp();
        if (masterIp.contains("127.0.0.1")) {
            List<String> list = IPUtil.getInnerIps();
            if (list.size() > 0) {
                for (String ip : list) {
                    if (!ip.contains("127.0.0.1")) {
                        masterIp = ip;
                        break;
                    }
                }
            }
        }
        String fileName = ZipFolderService.MIGRATION_DIR + File.separator + "EnvIp_" + masterIp + ".txt";
        // A true flag only means addresses were collected; writing the file can still fail and is
        // only logged, so the file's existence is checked as well.
        if (!flag || !new File(fileName).exists()) {
            SystemMigrationLogger.info("获取当前环境EnvIp_ip.txt文件失败，请排查日志");
            return "error";
        }
        File[] totalFiles = migrationDir.listFiles();
        List<File> fileList = new ArrayList<>();
        for (File fi : totalFiles) {
            // Only plain files named EnvIp_*.txt count, and the current environment's own file is
            // excluded so it is not compared with itself.
            if (fi.isFile() && fi.getName().contains("EnvIp_") && fi.getName().endsWith(".txt") && !fi.getName().equals("EnvIp_" + masterIp + ".txt")) {
                fileList.add(fi);
            }
        }
        String nowEnvIpTxtString = NacosBakProperties.readFileToString(fileName);
        // The current file is one comma-joined line, so trimming and splitting on commas yields
        // the set of current addresses.
        Set<String> nowEnvIps = new HashSet<>(Arrays.asList(nowEnvIpTxtString.trim().split(",")));
        if (fileList.size() > 0) {
            // Shared across all source files, so an address listed by several environments is
            // checked and reported only once.
            Set<String> distinctIpSet = new HashSet<>();
            for (File fi : fileList) {
                String sourceIps = NacosBakProperties.readFileToString(fi.getAbsolutePath());
                // A source file whose content is empty is logged and skipped.
                if (sourceIps.trim().isEmpty()) {
                    SystemMigrationLogger.info(fi.getAbsolutePath() + "文件内容异常，获取不到IP相关信息");
                    continue;
                }
                // Each token is trimmed only for the lookup in nowEnvIps; the raw token is what is
                // recorded in distinctIpSet and shown in the message.
                String[] arrIp = sourceIps.split(",");
                for (String ip : arrIp) {
                    if (null != distinctIpSet && distinctIpSet.size() > 0 && distinctIpSet.contains(ip)) {
                        continue;
                    }
                    distinctIpSet.add(ip);
                    if (nowEnvIps.contains(ip.trim())) {
                        msg += ",源环境中" + ip + "地址,出现在了当前环境配置中";
                    }
                }
            }
        } else {
            // Having no other environment's file to compare with is reported as an error rather
            // than as no conflict.
            return "error";
        }
        return msg;
    }

    /**
     * @Description 获取当前环境nacos配置
     */
    public boolean getNowEnvIpConfig() {
        // Collects every address found across the scanned files; regexIpConfig adds to it in place
        // and also uses it to skip addresses already seen.
        Set<String> ipSet = new HashSet<>();
        String masterIp = MachineInfoManager.getInstance().getMachineInfoById("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").getIp();
        if (masterIp.contains("127.0.0.1")) {
            List<String> list = IPUtil.getInnerIps();
            if (list.size() > 0) {
                for (String ip : list) {
                    if (!ip.contains("127.0.0.1")) {
                        masterIp = ip;
                        break;
                    }
                }
            }
        }
        // A machine that resolves only to loopback cannot give the folder and file a usable name,
        // so the scan stops here with false.
        if (masterIp.contains("127.0.0.1")) {
            SystemMigrationLogger.info("当前环境IP地址为127.0.0.1，getNowEnvIpConfig无法获取IP地址");
            return false;
        }

        // Config files land in a per-environment folder named nacos_<master ip>, created if
        // absent; the collecting methods may clear the files already in it.
        String nacosDir = ZipFolderService.MIGRATION_DIR + File.separator + "nacos_" + masterIp;
        File file = new File(nacosDir);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        // Standalone installs copy or fetch the config-center folder of the first E10 server,
        // while clusters export data from a nacos server; both then add each microservice node's
        // start script. The step results are only logged, so a failure does not stop the scan of
        // whatever files are present.
        if (NacosService.isStandAlone()) {//单体
            boolean flag = collectNacosConfigStandAnlone(nacosDir);
            SystemMigrationLogger.info("下载单体配置文件结果:" + flag);
            flag = downloadCatalinaFile(nacosDir);
            SystemMigrationLogger.info("下载catalina.sh文件结果:" + flag);
        } else {//集群
            boolean flag = donwloadNacosConfig(nacosDir);
            SystemMigrationLogger.info("下载nacos配置文件结果:" + flag);
            flag = downloadCatalinaFile(nacosDir);
            SystemMigrationLogger.info("下载catalina.sh文件结果:" + flag);
        }
        File[] files = file.listFiles();
        if (null != files && files.length > 0) {
            for (File fi : files) {
                // weaver-esearch-data-service.properties is left out of the scan, and sub-folders
                // such as an unpacked config-center are skipped.
                if (!fi.getName().equals("weaver-esearch-data-service.properties")) {
                    if (!fi.isFile()) continue;
                    boolean flag = regexIpConfig(fi, ipSet);
                    if (!flag) {
                        SystemMigrationLogger.info("解析获取当前文件是否包含IP地址失败:" + fi.getAbsolutePath());
                    }
                }
            }
            // The EnvIp file is written only when at least one address was collected; an empty set
            // leaves any earlier file untouched and returns false.
            if (ipSet.size() > 0) {
                writerIpToEnvFile(ipSet, masterIp);
                return true;
            }
            SystemMigrationLogger.info("写入ip失败，获取不到ipSet,解析过程regexIpConfig异常");
        }
        SystemMigrationLogger.info("getNowEnvIpConfig--->获取当前环境配置文件失败，请排查日志");
        return false;
    }

    /**
     * @Description 将当前环境IP配置写入文件
     */
    private static void writerIpToEnvFile(Set<String> ipSet, String masterIp) {
        // Any earlier file for the same master IP is deleted first so the new list fully replaces
        // it.
        String fileName = ZipFolderService.MIGRATION_DIR + File.separator + "EnvIp_" + masterIp + ".txt";
        if (new File(fileName).exists() && new File(fileName).isFile()) {
            new File(fileName).delete();
        }
        // Each address is prefixed with a comma and the first comma is then removed, so {a, b}
        // becomes "a,b" and an empty set gives "". The order follows HashSet iteration.
        String ips = "";
        for (String str : ipSet) {
            ips += "," + str;
        }
        if (ips.length() > 0) {
            ips = ips.replaceFirst(",", "");
        }
        if (!new File(fileName).exists()) {
            try {
                new File(fileName).createNewFile();
            } catch (IOException e) {
                // A failure to create the file is rethrown unchecked and reaches the caller,
                // whereas a later write failure is only logged.
                throw new RuntimeException(e);
            }
        }
        try (FileWriter fw = new FileWriter(new File(fileName));
             BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(ips);
            SystemMigrationLogger.info("把获取到的ip地址写入文件完成");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("把获取到的ip地址写入文件完成" + fileName + "文件失败：" + e.toString());
        }
    }

    /**
     * @Description 处理配置文件，用于获取文件中的IP配置信息
     */
    public boolean regexIpConfig(File file, Set<String> ipSet) {//判断文件是否包含IP地址（如果包含则过滤掉自己运维集群环境中的IP）
        // Works in two passes. First, the whole file text is matched for dotted-quad addresses,
        // and flag turns true if any is not loopback, not under the listed 10.x prefixes and not
        // already collected. Only then is the file loaded as Properties and every address in the
        // non-skipped values added to ipSet. Returns false only when reading the text throws; a
        // file with no new address still returns true.
        boolean flag = false;
        Pattern pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        try {//判断整个文件是否包含IP地址
            String fileStr = NacosBakProperties.readFileToString(file.getAbsolutePath());
            Matcher m = pattern.matcher(fileStr);
            while (m.find()) {
                String sourceIp = m.group();
                // These prefixes are only excluded in the first pass. The second pass drops just
                // loopback and already-collected addresses, so once a file passes the first check,
                // an address with one of these prefixes can still be added.
                if (sourceIp.contains("127.0.0.1") || sourceIp.contains("10.10.27.") || sourceIp.contains("10.12.109.")
                        || sourceIp.contains("10.12.102.") || sourceIp.contains("10.12.105.") || sourceIp.contains("10.12.103.")
                        || sourceIp.contains("10.12.107.") || (null != ipSet && ipSet.contains(sourceIp))) {
                    continue;
                }
                SystemMigrationLogger.info("sourceIp:" + sourceIp);
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("解析IP抛出异常:" + file.getName() + "//EX:" + e.getMessage());
            return false;
        }
        if (flag) {
            Properties properties = PropUtil.getProperties(file);
            if (null != properties && properties.size() > 0) {
                for (Object key : properties.keySet()) {
                    String value = properties.getProperty(key.toString());
                    // Values that start with "#", contain "null" or contain "weaver.im.driver.ur"
                    // are skipped whole.
                    if (value.startsWith("#") || value.contains("null") || value.contains("weaver.im.driver.ur")) continue;
                    Matcher mline = pattern.matcher(value);
                    while (mline.find()) {
                        String sourceIp = mline.group();
                        // ipSet grows inside this loop, so the contains check also drops repeats
                        // within the same file.
                        if (sourceIp.contains("127.0.0.1") || (null != ipSet && ipSet.contains(sourceIp))) {
                            continue;
                        }
                        SystemMigrationLogger.info("sourceIp:" + sourceIp);
                        ipSet.add(sourceIp);
                    }
                }
            }
        }
        return true;
    }

    /**
     * @Description 下载catalina.sh 或者regist.sh文件
     */
    public boolean downloadCatalinaFile(String nacosDirPath) {
        //查找所有的E10微服务节点，过滤掉im和serverless节点，获取到服务地址之后，下载catalina.sh到nacos_ip目录下
        List<ServerInfo> infoListAll = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        // For each server entry of type E10_MICRO that is not a weaver-im or serverless server,
        // copies its start script into the folder as <serverName>_<script name>. Returns false
        // only when there are no server entries; per-server failures are logged and skipped.
        if (null != infoListAll && infoListAll.size() > 0) {
            for (ServerInfo info : infoListAll) {
                String type = info.getServertype();
                String serverName = info.getServerName();
                String tomcatShPath = "";
                // Gateway servers are recognised by "gateway" anywhere in the name and use
                // regist.sh in the install path; all others use bin/catalina.sh.
                if (serverName.contains("gateway")) {//网关节点查询regist.sh文件
                    tomcatShPath = info.getInstallPath() + File.separator + "regist.sh";
                }else{
                    tomcatShPath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                }
                File sourceFile = new File(tomcatShPath);
                if (!type.equalsIgnoreCase("E10_MICRO")) continue;
                if (serverName.contains("weaver-im") || serverName.contains("serverless")) continue;
                // Servers on the machine with the fixed master id are copied locally; all others
                // are fetched over HTTP from their own machine's IP, and that download result is
                // only logged.
                if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {//当前节点为主节点,执行copy命令
                    if (!new File(tomcatShPath).exists()) {
                        SystemMigrationLogger.info("主节点找不到这个文件:" + tomcatShPath);
                        continue;
                    }
                    // Prefixing the server name keeps scripts from different services, which share
                    // names like catalina.sh, from overwriting each other.
                    boolean flag = FileUtil.copyFileUsingFileChannels(tomcatShPath, nacosDirPath + File.separator + serverName + "_" + sourceFile.getName());
                    if (!flag) {
                        SystemMigrationLogger.info("copy该文件异常:" + tomcatShPath);
                        continue;
                    }
                    SystemMigrationLogger.info("文件拷贝成功:" + tomcatShPath);
                } else {//当前节点为非主节点,执行下载命令
                    boolean flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), tomcatShPath, nacosDirPath + File.separator + serverName + "_" + sourceFile.getName(), 6 * 3600 * 1000, 60000);
                    SystemMigrationLogger.info("代理节点文件下载tomcatShPath：" + tomcatShPath + "///flag:" + flagBoo + "///ip:" + info.getMachineInfo().getIp());
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * @Description 单体环境配置获取
     */
    public boolean collectNacosConfigStandAnlone(String nacosDirPath) {
        // Only the first E10 server returned is used. Plain files already in the target folder are
        // deleted first so stale configs from an earlier run are not scanned.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        if (null != infoList && infoList.size() > 0) {
            ServerInfo info = infoList.get(0);
            String configCenterPath = info.getInstallPath() + File.separator + "webapps"
                    + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator
                    + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator
                    + "config-center";
            File[] sourceFileList = new File(nacosDirPath).listFiles();
            if (null != sourceFileList && sourceFileList.length > 0) {
                for (File fi : sourceFileList) {
                    if (fi.isFile()) {
                        fi.delete();
                    }
                }
            }
            // On the master machine the config-center files are copied directly; sub-folders are
            // ignored, and copy failures are logged without changing the true result.
            if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {//当前节点为主节点,执行copy命令
                File[] fileList = new File(configCenterPath).listFiles();
                if (null != fileList && fileList.length > 0) {
                    for (File file : fileList) {
                        if (!file.isFile()) continue;
                        String fileName = file.getName();
                        String sourceFilePath = file.getAbsolutePath();
                        String destFilePath = nacosDirPath + File.separator + fileName;
                        boolean copyFlag = FileUtil.copyFileUsingFileChannels(sourceFilePath, destFilePath);
                        if (!copyFlag) {
                            SystemMigrationLogger.info("严重问题，拷贝：" + file.getAbsolutePath() + "文件到" + nacosDirPath + "文件夹失败");
                        }
                    }
                    return true;
                } else {
                    SystemMigrationLogger.info("单体环境收集配置文件失败，该路径下没有文件:" + configCenterPath);
                    return false;
                }
            }
            //当前节点为非主节点,先检测代理节点连通性,再收集并下载配置
            String ip = info.getMachineInfo().getIp();
            Map<String, Object> params = new HashMap<String, Object>();
            // The first call is a reachability check; a blank reply stops collection with false
            // before the agent is asked to collect anything.
            String resp = HttpClient.doPostSecurity("cloudCheckRobotStatus", "e-monitor-robot-upgrade", ip, params, 889032704, 24 * 60 * 60 * 1000);
            if (Util.isBlank(resp)) {
                SystemMigrationLogger.info("代理节点:" + ip + "联通新检测不通过，停止进行环境IP收集工作");
                return false;
            }
            params.put("sourcePath", configCenterPath);
            // The agent's reply is read as JSON whose "data" field is a path on that machine,
            // which is then downloaded as a zip; an empty or missing value ends with false.
            String respon = HttpClient.doPostSecurity("collectNacosConfigStandAnlone", "e-monitor-robot-e10", info.getMachineInfo().getIp(), params, 6 * 3600 * 1000, 15000);
            JSONObject jsonObject = JSON.parseObject(respon);
            try {
                String dataPath = jsonObject.getString("data");
                SystemMigrationLogger.info("代理节点收集collectNacosConfigStandAnlone数据信息dataPath值为:" + dataPath);
                if (null != dataPath && dataPath.length() >= 1) {
                    String destFileName = EnvCheck.emonitorRootPath + "migration" + File.separator + "nacosCoolectForIp.zip";
                    boolean flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), dataPath, destFileName, 6 * 3600 * 1000, 60000);
                    SystemMigrationLogger.info("下载nacosCoolectForIp结束:" + flagBoo + "//dataPath:" + dataPath + "//destFileName:" + destFileName);
                    flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), dataPath, destFileName, 6 * 3600 * 1000, 60000);
                    SystemMigrationLogger.info("下载nacosCoolectForIp结束:" + flagBoo);
                    if (!flagBoo) {
                        SystemMigrationLogger.info("下载代理节点E10配置文件失败");
                        return false;
                    }
                    // The archive is unpacked into the folder, and its config-center entries are
                    // then copied up one level, because the later scan reads only top-level files.
                    ZipUtils.unpack(new File(destFileName), new File(nacosDirPath));
                    File[] configCenterFiles = new File(nacosDirPath + File.separator + "config-center").listFiles();
                    if (null != configCenterFiles && configCenterFiles.length > 0) {
                        for (File fi : configCenterFiles) {
                            FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), nacosDirPath + File.separator + fi.getName());
                        }
                    }
                    SystemMigrationLogger.info("解压:" + destFileName + "完成，nacosDirPath：" + nacosDirPath);
                } else {
                    SystemMigrationLogger.info("代理节点:" + ip + ",收集配置文件失败");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * @Description 从nacos下载配置数据
     */
    public boolean donwloadNacosConfig(String nacosDataDir) {
        // Picks the last nacos server entry whose status equals 6, or the first entry if none
        // does, and builds an http URL from its machine IP and port.
        List<ServerInfo> infoNacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
        ServerInfo nacosInfo = null;
        for (ServerInfo info : infoNacos) {
            int status = info.getServerstatus();
            if (status == 6) {
                nacosInfo = info;
            }
        }
        if (null != infoNacos && infoNacos.size() > 0) {
            if (nacosInfo == null) {
                nacosInfo = infoNacos.get(0);
            }
            String ip = nacosInfo.getMachineInfo().getIp();
            String port = nacosInfo.getServerport();
            String nacosUrl = "http://" + ip + ":" + port;//nacos地址
            if (!new File(nacosDataDir).exists()) {
                new File(nacosDataDir).mkdirs();
            } else {
                // An existing folder is emptied first so that only the fresh export is scanned.
                File[] files = new File(nacosDataDir).listFiles();
                if (null != files && files.length > 0) {
                    for (File fi : files) {
                        fi.delete();
                    }
                }
            }
            // Returns true whenever a nacos entry was found; the outcome of the download itself is
            // not checked here.
            NacosBakProperties.DownloadNacosData(nacosUrl, nacosDataDir);//下载nacos_数据
            return true;
        } else {
            SystemMigrationLogger.info("donwloadNacosConfig--->未获取到nacos文件，没有获取到ServerInfo");
            return false;
        }
    }
}
