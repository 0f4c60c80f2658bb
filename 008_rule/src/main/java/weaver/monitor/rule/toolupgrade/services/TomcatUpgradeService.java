/*
 * Runs an in-place Tomcat upgrade for E10_MICRO services: it lists the .tar.gz packs under
 * TOMCAT_UPGRADE_HOME and checks that the chosen pack is newer than the installed Tomcat. It then
 * stops the services, unpacks and re-zips the pack, pushes the zip to agent machines and upgrades
 * each service. Calls must come in order: chooseTomcatVersion offers pack names, and
 * chooseTomcatUpgradeNext detects the current version through parseInstallPathFroTomcat and stores
 * the chosen name in static state. Next, tomcatUpgradeCreateTask claims a task id, and
 * tomcatUpgradeStart runs the upgrade and clears all that static state in its finally block.
 * Services on the machine with the fixed id compared throughout are handled in this process, which
 * backs up bin, conf, lib, temp and root files, copies the new ones over, and carries the old
 * port, export JAVA_HOME line and JAVA_OPTS line into the new server.xml and catalina.sh; other
 * machines get the same work from their agent over HTTP.
 */
package weaver.monitor.rule.toolupgrade.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.SystemUtils;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

import weaver.monitor.common.ActionType;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.util.FileCopy;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.UtilShell;

public class TomcatUpgradeService {

    /**
     * Pack name without ".tar.gz". chooseTomcatUpgradeNext stores it and tomcatUpgradeStart reads
     * it. Because it is static, every instance shares it, and tomcatUpgradeStart's finally block
     * clears it.
     */
    private static String chooseTomcatName = "";

    /**
     * Id of the running upgrade. tomcatUpgradeCreateTask fills it only while it is empty or one
     * character long, and tomcatUpgradeStart clears it when it ends, so a second task is refused
     * in the meantime.
     */
    public static String taskId = "";

    /**
     * 需要升级的tomcat文件包存放路径
     */
    public static String TOMCAT_UPGRADE_HOME = EnvCheck.emonitorRootPath + "app" + File.separator + "tomcatUpgrade";

    /**
     * 当前环境是否为tomcat环境，默认是false
     */
    public static boolean isTomcatEnv = false;

    /**
     * 解析到的tomcat版本号，默认为空
     */
    public static String tomcatVersion = "";

    /**
     * ws消息推送工具
     */
    public MigrationWsUtil wsUtil;


    /**
     * 备份需要升级的tomcat的bin,conf,lib,temp文件夹和一些常见的文件
     *
     * @param bakDir:原tomcat文件备份路径
     * @param tomcatPath：原tomcat文件所在路径
     */
    public boolean moveFileToBakDir(String bakDir, String tomcatPath) {
        // These four folders are the same four that copyTomcatFile later overwrites from the
        // unpacked pack, so this backup covers every replaced folder; root-level files are handled
        // by the loop below.
        String binDir = tomcatPath + File.separator + "bin";
        String confDir = tomcatPath + File.separator + "conf";
        String libDir = tomcatPath + File.separator + "lib";
        String tempDir = tomcatPath + File.separator + "temp";
        try {
            FileCopy.copyFileToDest(binDir, bakDir + File.separator + "bin", binDir.length());
            FileCopy.copyFileToDest(confDir, bakDir + File.separator + "conf", confDir.length());
            FileCopy.copyFileToDest(libDir, bakDir + File.separator + "lib", libDir.length());
            FileCopy.copyFileToDest(tempDir, bakDir + File.separator + "temp", tempDir.length());
            ToolUpgradeLogger.info("bin,conf,lib,temp文件夹备份移动完成，开始处理文件");
            // Only regular files at the Tomcat root are copied; other subfolders at the root are
            // neither backed up here nor replaced by copyTomcatFile.
            File[] files = new File(tomcatPath).listFiles();
            //复制tomcat根目录下的文件
            for (File file : files) {
                if (file.isFile()) {
                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), bakDir + File.separator + file.getName());
                    // A failed root-file copy is only logged, and the method still returns true.
                    // False comes only from an exception, for example when listFiles returns null
                    // for a missing tomcatPath and the loop throws a NullPointerException.
                    if (!copyFlag) {
                        ToolUpgradeLogger.info("验证问题，文件" + file.getAbsolutePath() + "移动失败");
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("备份移动原Tomcat下的文件夹抛出异常:" + e.toString());
            return false;
        }
    }


    /**
     * 开始升级Tomcat
     */
    public void tomcatUpgradeStart() {
        try {
            //1.@只处理tomcat的e10_micro服务（排除serverless，gateway，weaver-im服务），停用该服务
            if (null == chooseTomcatName || chooseTomcatName.length() < 1) {
                this.wsUtil.sendWsMessage("Tomcat升级异常结束，丢失选中需要升级的Tomcat名称", 1);
                return;
            }
            //【1】验证补丁包是否存在
            String tomcatPackPath = TOMCAT_UPGRADE_HOME + File.separator + chooseTomcatName + ".tar.gz";
            File tomcatPackFile = new File(tomcatPackPath);
            if (!tomcatPackFile.exists() || !tomcatPackFile.isFile()) {
                this.wsUtil.sendWsMessage("获取不到" + tomcatPackPath + "文件，暂停升级Tomcat", 1);
                return;
            }
            // In this method, wsUtil messages use 0 for progress, 1 for failures and 2 once for
            // the final end message.
            this.wsUtil.sendWsMessage("开始tomcat升级操作，开始停服", 0);
            //获取所有的服务信息，停用需要升级的服务
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            List<ServerInfo> stopedInfoList = new ArrayList<>();
            Map<String, ServerInfo> tarnsTomcatMap = new HashMap<>();
            // Every matching service must stop before anything on disk changes. A single failed
            // stop restarts the services already stopped and returns.
            if (null != serverInfoList && serverInfoList.size() > 0) {
                for (ServerInfo info : serverInfoList) {
                    if (info.getServertype().equalsIgnoreCase("E10_MICRO") && !info.getServerName().contains("serverless") && !info.getServerName().contains("gateway")&& !info.getServerName().contains("weaver-im")) {
                        boolean restartRes = false;
                        try {
                            Map<String, Object> requestBody = new HashMap<>();
                            requestBody.put("id", info.getId());
                            restartRes = ServerAction.getInstance().stopServer(requestBody);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("迁移停服抛出异常:" + e.toString());
                        }
                        if (restartRes) {
                            this.wsUtil.sendWsMessage(info.getIpPortServerName() + "服务停止成功", 0);
                            stopedInfoList.add(info);
                            //记录转输tomcat的补丁包的代理节点
                            String ip = info.getMachineInfo().getIp();
                            // tarnsTomcatMap ends up holding the first stopped service for each IP
                            // and skips the fixed machine id, so the pack is sent once to each
                            // remote machine even when several services share it.
                            if (tarnsTomcatMap.size() == 0 && !info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                                tarnsTomcatMap.put(ip, info);
                            }
                            if (!tarnsTomcatMap.containsKey(ip) && !info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                                tarnsTomcatMap.put(ip, info);
                            }
                        } else {
                            this.wsUtil.sendWsMessage(info.getIpPortServerName() + "停服失败，升级操作停止，请排查启停异常问题再进行Tomcat升级", 0);
                            // Only this branch restarts services. The later early returns and the
                            // outer catch leave every stopped service down, which matches the
                            // final exception message asking for a manual restore.
                            for (ServerInfo stopedInfo : stopedInfoList) {
                                startServer(stopedInfo);
                            }
                            return;
                        }
                    }
                }
            } else {
                //无法获取需要升级的服务信息
                this.wsUtil.sendWsMessage("Tomcat升级异常结束，无法获取需要升级的服务信息", 1);
            }
            this.wsUtil.sendWsMessage("输需要升级的Tomcat补丁包到代理节点完成", 0);
            //2.@复制tomcat文件到代理节点，解压升级包
            String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            if (null != stopedInfoList && stopedInfoList.size() > 0) {
                String unzipDir = TOMCAT_UPGRADE_HOME + File.separator + "unzipPack_" + dataStr;
                if (!new File(unzipDir).exists()) {
                    new File(unzipDir).mkdirs();
                }
                //将升级包解压到指定目录下，待后续复制覆盖原文件
                tarZipUnpack(tomcatPackPath, unzipDir);
                //2【2】-------------验证解压文件是否存在-----------------------------------------
                File checkDesFile = new File(unzipDir);
                // tarZipUnpack reports no errors, so success is judged here: the unpack folder
                // must hold at least two entries. That fits a pack whose bin, conf, lib and temp
                // sit at its root, as copyTomcatFile expects.
                if (null == checkDesFile || null == checkDesFile.listFiles() || checkDesFile.listFiles().length <= 1) {
                    this.wsUtil.sendWsMessage("解压需要升级的Tomcat包失败，停止升级", 1);
                    return;
                } else {
                    this.wsUtil.sendWsMessage("解压需要升级的Tomcat文件完成", 0);
                }
                //【2.2.1】-------------将解压完成的部分进行压缩--------------------------------------------
                String tomcatZipName = unzipDir + ".zip";
                // zipFolder's return value is not used; the existence check below decides. The
                // zip's entries start with the unpack folder's own name, for example
                // "unzipPack_<stamp>/bin/...".
                zipFolder(unzipDir, tomcatZipName);
                if (!new File(tomcatZipName).exists() || !new File(tomcatZipName).isFile()) {
                    this.wsUtil.sendWsMessage("未获取到压缩后的tomcat的zip包，升级暂停", 1);
                    return;
                }
                //【2.2.2】---------------开始传输补丁包（多个服务）--------------------------------------------
                List<String> files = new ArrayList<>();
                // Only the zip is sent to each agent; the same dataStr is passed to every agent
                // later in the "tomcatUpgradeStart" call.
                files.add(tomcatZipName);//只添加补丁包到文件夹
                if (tarnsTomcatMap.size() > 0) {
                    for (ServerInfo info : tarnsTomcatMap.values()) {
                        String robotPath = info.getMachineInfo().getMonitorDir() + File.separator + "app" + File.separator + "tomcatUpgrade";
                        ToolUpgradeLogger.info("开始传输需要升级的Tomcat补丁包到代理节点:" + info.getMachineInfo().getIp() + "///robotPath:" + robotPath);
                        // parseRs accepts a reply only when its JSON status is 1. A single failed
                        // transfer ends the whole upgrade after a two-second pause, with the
                        // services still stopped.
                        String resp = HttpClient.postUpdateSecurity(info.getMachineInfo().getIp(), false, robotPath, files);
                        ToolUpgradeLogger.info("TOMCAT_UPGRADE_PATH--->resp:" + resp);
                        if (parseRs(resp)){
                            continue;
                        }else{
                            this.wsUtil.sendWsMessage("开始传输需要升级的Tomcat补丁包到代理节点失败", 1);
                            Thread.sleep(2000);
                            return;
                        }
                    }
                }
                //3.@备份原来的tomcat文件，将新上传的tomcat文件植入到源目录下
                for (ServerInfo info : stopedInfoList) {
                    // The backup folder sits inside the service's install path and is named with
                    // the run's stamp, so repeated runs keep separate backups.
                    String bakDir = info.getInstallPath() + File.separator + "bak_Tomcat_upgrade_" + dataStr;
                    // Services on machines other than the fixed id are upgraded by their agent
                    // through one HTTP call that carries installPath and dataStr. Because that
                    // branch always ends in continue or return, the local backup and copy steps
                    // below run only for the fixed-id machine.
                    if (!info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                        //远程节点交由代理节点执行升级
                        Map<String, Object> map = new HashMap<>();
                        map.put("installPath",info.getInstallPath());
                        map.put("dataStr",dataStr);
                        String respon = HttpClient.doPostSecurity("tomcatUpgradeStart","e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
                        ToolUpgradeLogger.info("tomcatUpgradeStart调用代理节点返回值:"+respon);
                        if (null != respon && respon.length() > 0) {
                            try {
                                JSONObject jsonObject = JSON.parseObject(respon);
                                String data = jsonObject.getString("data");
                                String msg = jsonObject.getString("msg");
                                // The agent's answer counts as success only when its "data" field
                                // has more than one character. Otherwise its "msg" is shown and
                                // the whole loop stops, so later services are neither upgraded nor
                                // restarted.
                                if (null == data || data.length() <= 1) {
                                    this.wsUtil.sendWsMessage(msg + "//" + info.getIpPortServerName(), 1);
                                    return;
                                }else{
                                    //直接调用下一个,升级Tomcat服务
                                    ToolUpgradeLogger.info(info.getIpPortServerName() + "Tomcat升级:" + msg);
                                    this.wsUtil.sendWsMessage("该服务升级Tomcat完成:" + info.getIpPortServerName(), 0);
                                    continue;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.wsUtil.sendWsMessage("调用代理节点升级Tomcat解析返回值抛出异常:" + e.toString(), 1);
                                return;
                            }
                        } else {
                            this.wsUtil.sendWsMessage("未获取到代理节点升级Tomcat的返回结果:" + info.getIpPortServerName(), 1);
                            return;
                        }
                        //主节点执行-----------------------------本地执行
                    }
                    File bakDirFile = new File(bakDir);
                    if (!bakDirFile.exists() || !bakDirFile.isDirectory()) {
                        bakDirFile.mkdirs();
                    }
                    // The backup must finish before copyTomcatFile overwrites the same folders,
                    // because the old catalina.sh and server.xml read below come from this backup.
                    boolean flag = moveFileToBakDir(bakDir, info.getInstallPath());
                    if (!flag) {
                        this.wsUtil.sendWsMessage("备份" + info.getIpPortServerName() + "服务Tomcat文件失败，暂停升级", 1);
                        return;
                    }
                    this.wsUtil.sendWsMessage("备份" + info.getIpPortServerName() + "服务Tomcat文件完成", 0);
                    //开始覆盖tomcat文件
                    copyTomcatFile(checkDesFile, info);
                    ToolUpgradeLogger.info("tomcat文件覆盖成功");
                    this.wsUtil.sendWsMessage(info.getIpPortServerName() + "服务对应的Tomcat文件替换完成", 0);
                    //给新文件赋权限
                    if (!SystemUtils.IS_OS_WINDOWS) {
                        String command = "chmod -R  755 " + info.getInstallPath();
                        UtilShell.getInstance();
                        UtilShell.doLinuxShellByJava(command, 0L, null, null);
                    }
                    String sourceCatalinaShPath = bakDir + File.separator + "bin" + File.separator + "catalina.sh";//原来的catalina.sh文件路径
                    String sourceServerXmlPath = bakDir + File.separator + "conf" + File.separator + "server.xml";//原来的server.xml文件路径
                    // All three values are read from the backed-up originals, not the freshly
                    // copied files. An empty result from any of them stops the upgrade before
                    // either config file is edited.
                    String exportStr = getExportConfig(sourceCatalinaShPath);
                    String javaOpts = getJavaOptConfig(sourceCatalinaShPath);
                    String serveXmlPort = parseServerXmlGetPort(sourceServerXmlPath);
                    if (null == exportStr || exportStr.length() < 1) {
                        this.wsUtil.sendWsMessage("获取不到原Tomcat关于export JAVA_HOME的配置，暂停升级", 1);
                        return;
                    }
                    if (null == javaOpts || javaOpts.length() < 1) {
                        this.wsUtil.sendWsMessage("获取不到原Tomcat关于JAVA_OPT的配置，暂停升级", 1);
                        return;
                    }
                    if (null == serveXmlPort || serveXmlPort.length() < 1) {
                        this.wsUtil.sendWsMessage("原Tomcat中server.xml的port端口获取不到，暂停升级", 1);
                        return;
                    }
                    //在将服务起来要将原先的配置替换调
                    ToolUpgradeLogger.info("开始替换Tomcat相关配置:" + info.getIpPortServerName());
                    //将server.xml中的6666替换为原Connector端口
                    String serverXmlPath = info.getInstallPath() + File.separator + "conf" + File.separator + "server.xml";
                    if (!(new File(serverXmlPath)).exists()) {
                        this.wsUtil.sendWsMessage("当前环境Tomcat中server.xml获取不到，暂停升级", 1);
                        return;
                    }
                    // The new server.xml is expected to carry the literal 6666 where the port
                    // belongs. replaceFileStr replaces every occurrence of that text with the old
                    // port, for example with "8080".
                    boolean portReplaceFlag = replaceFileStr(serverXmlPath, "6666", serveXmlPort);
                    if (!portReplaceFlag) {
                        this.wsUtil.sendWsMessage(info.getIpPortServerName() + "服务server.xml中端口替换失败", 1);
                        return;
                    }
                    String catalinaSh = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                    if(!(new File(catalinaSh)).exists()){
                        this.wsUtil.sendWsMessage("当前环境Tomcat中catalina.sh获取不到，暂停升级", 1);
                        return;
                    }
                    //替换HOME ,catalina配置
                    String contextStr = readFileToString(catalinaSh);
                    // readFileToString joins lines without separators, but both searched strings
                    // are single lines, so contains still finds them. The file is edited only when
                    // neither line is present yet; if just one of them is, nothing is added.
                    if (!contextStr.contains(exportStr) && !contextStr.contains(javaOpts)) {
                        boolean catalianFlag = modifyCatalinaConfig(exportStr, javaOpts, catalinaSh);
                        if (catalianFlag) {
                            this.wsUtil.sendWsMessage(info.getIpPortServerName() + "配置修改成功", 0);
                            //复制成功后给文件权限
                            String command = "chmod -R  755 " + info.getInstallPath();
                            UtilShell.getInstance();
                            UtilShell.doLinuxShellByJava(command, 0L, null, null);
                        } else {
                            this.wsUtil.sendWsMessage(info.getIpPortServerName() + "配置文件参数替换失败，暂停升级", 1);
                            return;
                        }
                    } else {
                        this.wsUtil.sendWsMessage("已存在配置，无需处理", 0);
                    }
                }
                //将服务挑起来
                this.wsUtil.sendWsMessage("服务配置修改完成，开始拉起服务", 0);
                // Services start only after every local and remote service has been handled.
                // startServer returns at once because each start runs on its own thread, so the
                // five-second pause does not wait for them to come up.
                Thread.sleep(2000);
                for (ServerInfo info : stopedInfoList) {
                    startServer(info);
                }
                Thread.sleep(5000);
                this.wsUtil.sendWsMessage("服务拉起动作完成，Tomcta升级结束，请在系统维护中查看等待服务启动完成", 0);
            } else {
                this.wsUtil.sendWsMessage("Tomcat升级异常结束，获取不到已经停服的服务信息", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.wsUtil.sendWsMessage("升级过程抛出异常，请先手动还原，排查异常后再次升级", 1);
            return;
        } finally {
            // The finally block runs on every exit, including early returns and exceptions, so the
            // next upgrade has to go through chooseTomcatUpgradeNext and tomcatUpgradeCreateTask
            // again.
            chooseTomcatName = "";
            taskId = "";
            tomcatVersion = "";
            isTomcatEnv = false;
        }
        // Reached only when the try block ran to its end without returning: after services were
        // restarted, or when no services were found or stopped.
        this.wsUtil.sendWsMessage("tomncat升级结束", 2);
    }

    /**
     * Returns true only when resp parses as JSON whose "status" is 1. Null input, invalid JSON and
     * a missing status (unboxing a null Integer throws) all end in false.
     */
    private boolean parseRs(String resp){
        try {
            if (resp == null) {
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 启动服务
     */
    public void startServer(ServerInfo info) {
        // Starts the service by id on a new thread and returns immediately, so neither this log
        // line nor the caller learns whether the start succeeded.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("id", info.getId());
        Thread thread = new Thread(() -> ServerAction.getInstance().startServer(requestBody));
        thread.start();
        ToolUpgradeLogger.info("开始拉起服务" + info.getIpPortServerName());
    }

    /**
     * 修改catalina.sh，写入原export JAVA_HOME和JAVA_OPTS配置
     */
    public static boolean modifyCatalinaConfig(String exportStr, String javaOptStr, String ccatalinaSh) {
        File modifyBefore = new File(ccatalinaSh);//需要替换变量内容的源catalina.sh文件路径
        File modifAfter = new File(ccatalinaSh + "_bak");//修改之后的catalina.sh文件所在路径
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            reader = new BufferedReader(new FileReader(modifyBefore));
            writer = new BufferedWriter(new FileWriter(modifAfter));
            int index = 0;
            String line;
            boolean flag = true;
            while ((line = reader.readLine()) != null) {
                index++;
                if (index == 2) {
                    writer.write(exportStr);
                    writer.newLine();
                }
                if (index > 238 && line.startsWith("#") && flag) {
                    writer.write(javaOptStr);
                    writer.newLine();
                    flag = false;
                }
                writer.write(line);
                writer.newLine();
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    ToolUpgradeLogger.info("文件流关闭抛出异常:" + e.toString());
                }
            }
            // Closing the writer flushes its buffer, so the new content is complete on disk before
            // the swap below.
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    ToolUpgradeLogger.info("文件流关闭抛出异常:" + e.toString());
                }
            }
            // The result reports only that the rewrite pass finished without an exception; the
            // return values of delete and renameTo do not affect it.
            modifyBefore.delete();
            modifAfter.renameTo(new File(ccatalinaSh));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies inputFile to outputFile line by line, ending every line with the platform line
     * separator; an IOException is printed and swallowed.
     */
    public static void readAndWriteFile(String inputFile, String outputFile) {
        try (BufferedReader reader = new BufferedReader(new FileReader(inputFile));
             BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                if (++index == 243) {
                }
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将解压后的Tomcat文件拷贝覆盖到原Tomcat安装目录
     */
    private static void copyTomcatFile(File checkDesFile, ServerInfo info) throws IOException {
        // The pack must have bin, conf, lib and temp directly under the unpack folder. Each is
        // copied into the same-named folder of the install path with its subfolders kept, and then
        // the pack's root-level files are copied into the install root.
        File targetTomcatHomeFile = checkDesFile;
        String targetTomcatPath = targetTomcatHomeFile.getAbsolutePath();
        ToolUpgradeLogger.info("将该路径下的Tomcat文件拷贝到原tomcat路径下" + targetTomcatPath);
        //【1】拷贝到这个路径下---------bin—————————————
        String tomcatBin = targetTomcatPath + File.separator + "bin";
        String replaceTomcatBin = info.getInstallPath() + File.separator + "bin";
        Path sourceBinDir = Paths.get(tomcatBin);
        Path targetBinDir = Paths.get(replaceTomcatBin);
        copyFolder(sourceBinDir, targetBinDir);
        //【2】拷贝到这个路径下---------conf—————————————
        String tomcatConf = targetTomcatPath + File.separator + "conf";
        String replaceTomcatConf = info.getInstallPath() + File.separator + "conf";
        Path sourceConfDir = Paths.get(tomcatConf);
        Path targetConfDir = Paths.get(replaceTomcatConf);
        copyFolder(sourceConfDir, targetConfDir);
        //【3】拷贝到这个路径下---------lib—————————————
        String tomcatLib = targetTomcatPath + File.separator + "lib";
        String replaceTomcatLib = info.getInstallPath() + File.separator + "lib";
        Path sourceLibDir = Paths.get(tomcatLib);
        Path targetLibDir = Paths.get(replaceTomcatLib);
        copyFolder(sourceLibDir, targetLibDir);
        //【4】拷贝到这个路径下---------temp—————————————
        String tomcatTemp = targetTomcatPath + File.separator + "temp";
        String replaceTomcatTemp = info.getInstallPath() + File.separator + "temp";
        Path sourceTempDir = Paths.get(tomcatTemp);
        Path targetTempDir = Paths.get(replaceTomcatTemp);
        copyFolder(sourceTempDir, targetTempDir);
        //【5】拷贝所有的文件到这个路径下----------------------
        ToolUpgradeLogger.info("开始移动文件");
        // As in the backup, a failed root-file copy is only logged and does not stop the upgrade.
        File[] files = new File(targetTomcatPath).listFiles();
        for (File file : files) {
            if (file.isFile()) {
                boolean copyFlag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), info.getInstallPath() + File.separator + file.getName());
                if (!copyFlag) {
                    ToolUpgradeLogger.info("验证问题，文件" + file.getAbsolutePath() + "移动失败");
                }
            }
        }
    }

    /**
     * 替换内容
     *
     * @param filePath  ：文件路径
     * @param sourceStr ：被替换内容
     * @param targetStr ：替换后内容
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        // Reads the whole file into memory in 1024-char chunks using the platform default charset,
        // replaces every literal occurrence (String.replace, not a regex) and rewrites the file.
        // Matches inside longer text count too, so "16666" would become "1" followed by the
        // target. A file with no match is rewritten unchanged and still returns true; only an
        // exception returns false.
        try {
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn = fis.read(data)) > 0) {
                sb.append(String.valueOf(data, 0, rn));
            }
            fis.close();
            String str = sb.toString().replace(sourceStr, targetStr);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /***
     * 从原server.xml文件中获取端口参数
     */
    public String parseServerXmlGetPort(String filePath) {
        // Reads server.xml as a single line and tries two patterns in turn. It returns the first
        // port of at least two digits, or "" when none is found; a missing file is reported with
        // code 0 and also returns "".
        File serverXmlFile = new File(filePath);
        if (null == serverXmlFile || !(serverXmlFile.exists()) || !(serverXmlFile.isFile())) {
            this.wsUtil.sendWsMessage("获取不到原server.xml信息:" + filePath, 0);
            return "";
        }
        String contentXml = readFileToString(filePath);
        String port = "";
        //3.1 先匹配带URIEncoding的Connector，取port=后引号内的端口
        try {
            // The first pattern needs a Connector tag with URIEncoding somewhere after its quoted
            // port, and the lazy .*? parts keep each match as short as possible. For example,
            // <Connector port="8080" protocol="HTTP/1.1" URIEncoding="UTF-8" gives group 1 "8080".
            // Because newlines were removed, a match can span what were separate lines.
            Pattern pattern = Pattern.compile("\\<Connector.*?port\\=\\\"([0-9]+)\\\".*?URIEncoding");
            Matcher m = pattern.matcher(contentXml);
            while (m.find()) {
                String sourceStr = m.group();
                if (null != sourceStr && sourceStr.contains("port=")) {
                    int index = sourceStr.indexOf("port=");
                    // The match must reach more than 12 characters past "port="; this always holds
                    // when URIEncoding follows the quoted port, since that word alone adds 11
                    // characters.
                    if (sourceStr.length() > index + 12) {
                        port = m.group(1);
                        // One-digit ports are rejected, and the loop moves on to the next match.
                        if (port.length() > 1) {
                            return port;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("获取原服务的server.xml端口抛出异常:" + e.toString());
        }
        if (port.length() < 1) {
            //3.2 匹配不到时，取Connector中port=之后的全部内容
            Pattern pattern = Pattern.compile("\\<Connector.*?port\\=\\\"([0-9]+)\\\"");
            try {
                Matcher m = pattern.matcher(contentXml);
                while (m.find()) {
                    String sourceStr = m.group();
                    if (null != sourceStr && sourceStr.contains("port=")) {
                        int index = sourceStr.indexOf("port=");
                        if (sourceStr.length() > index + 5) {
                            port = sourceStr.substring(index + 5, sourceStr.length()).replaceAll("\"", "").replaceAll(" ", "");
                            if (port.length() > 1) {
                                return port;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 读取文件内容为字符串（不保留换行）
     */
    public static String readFileToString(String fileName) {
        // Concatenates lines with no separator, so "a\nb" yields "ab". It uses the platform
        // default charset and returns "" for a missing file. It also stops early when only
        // whitespace remains, because hasNext looks for a token rather than a line.
        StringBuilder sb = new StringBuilder();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File(fileName));
            while (scanner.hasNext()) {
                sb.append(scanner.nextLine());
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns the last line that starts exactly with "export JAVA_HOME", so an indented one is
     * ignored; returns "" when there is none or reading fails.
     */
    public static String getExportConfig(String fileName) {
        // 读取文件
        BufferedReader reader = null;
        String line;
        String export = "";
        try {
            reader = new BufferedReader(new FileReader(fileName));
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("export JAVA_HOME")) {
                    export = line;
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return export;
    }

    public static String getJavaOptConfig(String fileName) {
        // 读取文件
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fileName));
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                index++;
                if (index > 220 && index < 260) {
                    if (line.contains("JAVA_OPTS") && line.contains("Xms") && !line.startsWith("#")) {
                        reader.close();
                        return line;
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Walks every regular file under sourceFolder and copies it to the same relative path under
     * destinationFolder, creating parent folders as needed. Empty source subfolders are not
     * recreated, because only visitFile is overridden.
     */
    public static void copyFolder(Path sourceFolder, Path destinationFolder) throws IOException {
        if (Files.notExists(destinationFolder)) {
            Files.createDirectories(destinationFolder);
        }
        Files.walkFileTree(sourceFolder, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path relativePath = sourceFolder.relativize(file);
                Path targetFile = destinationFolder.resolve(relativePath);
                Files.createDirectories(targetFile.getParent());
                Files.copy(file, targetFile);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * 解压tar类型的压缩包
     *
     * @param tarGzFilePath   :需要解压的文件全路径
     * @param outputDirectory :解压到指定路径
     */
    public void tarZipUnpack(String tarGzFilePath, String outputDirectory) {
        // Streams the .tar.gz through the gzip and tar decoders and writes each entry below
        // outputDirectory. Any exception is only logged, so callers must check the output folder
        // themselves; entries written before a failure stay on disk.
        try {
            Path outputPath = Paths.get(outputDirectory).toAbsolutePath().normalize();
            if (!Files.exists(outputPath)) {
                Files.createDirectories(outputPath);
            }
            try (InputStream inputStream = new FileInputStream(tarGzFilePath);
                 BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                 GZIPInputStream gzipInputStream = new GZIPInputStream(bufferedInputStream);
                 TarInputStream tarInputStream = new TarInputStream(gzipInputStream)) {
                TarEntry entry;
                while ((entry = tarInputStream.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        Files.createDirectories(resolveEntryPath(outputPath, entry.getName()));
                    } else {
                        // A file entry's parent folder is not created here, so it must already
                        // exist, normally from an earlier directory entry in the archive.
                        File outputFile = resolveEntryPath(outputPath, entry.getName()).toFile();
                        try (OutputStream outputStream = new FileOutputStream(outputFile);
                             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
                            byte[] buffer = new byte[1024];
                            int len;
                            // TarInputStream.read returns -1 at the end of the current entry, so
                            // this loop copies exactly one entry's bytes.
                            while ((len = tarInputStream.read(buffer)) != -1) {
                                bufferedOutputStream.write(buffer, 0, len);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("解压tar文件抛出异常:" + e.toString());
        }
    }

    /**
     * Resolves the entry name against the output folder and normalizes it. A name whose result
     * lies outside that folder, such as "../x", throws IOException, which ends the whole unpack.
     */
    private static Path resolveEntryPath(Path outputPath, String entryName) throws IOException {
        Path target = outputPath.resolve(entryName).normalize();
        if (!target.startsWith(outputPath)) {
            throw new IOException("压缩包条目路径超出解压目录: " + entryName);
        }
        return target;
    }

    /**
     * 压缩文件夹下的所有文件
     */
    public static boolean zipFolder(String needZipDir, String zipAfterFileName) {
        // Zips needZipDir recursively, with the folder's own name as the root of every entry. It
        // returns false when compression throws; an error while closing the streams surfaces as a
        // RuntimeException instead.
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(zipAfterFileName);
            zos = new ZipOutputStream(fos);
            File sourceFile = new File(needZipDir);
            compressFolder(sourceFile, sourceFile.getName(), zos);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                zos.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                fos.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A file becomes one entry named folderName, and a folder is recursed into with "/"-joined
     * names. Folders without files produce no entry; for example, unzipPack_X containing
     * bin/catalina.sh yields the single entry "unzipPack_X/bin/catalina.sh".
     */
    private static void compressFolder(File folder, String folderName, ZipOutputStream zos) throws IOException {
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
                    if (file.isFile()) {
                        FileInputStream fis = new FileInputStream(file);
                        ZipEntry zipEntry = new ZipEntry(folderName + "/" + file.getName());
                        zos.putNextEntry(zipEntry);
                        byte[] bytes = new byte[1024];
                        int length;
                        while ((length = fis.read(bytes)) >= 0) {
                            zos.write(bytes, 0, length);
                        }
                        zos.closeEntry();
                        fis.close();
                    } else {
                        compressFolder(file, folderName + "/" + file.getName(), zos);
                    }
                }
            }
        }
    }

    /**
     * 校验选择的Tomcat升级包版本，返回需要升级的服务列表
     */
    public Object chooseTomcatUpgradeNext(String tomcatVersionName) {
        // Accepts a pack name only when every agent is reachable, the environment is Tomcat with a
        // known version, and the pack's version is strictly newer. On success it stores the name
        // for tomcatUpgradeStart and returns status "1" with the affected service names as msg.
        Map<String, Object> data = new HashMap<>();
        boolean robotCheckFlag = EnvCheck.checkRobotStatus();
        if (!robotCheckFlag) {
            data.put("msg", "有代理失联，请先修复代理失联");
            data.put("status", "0");
            return HttpResponse.createInstance(data);
        }
        // The returned message is ignored; only the static fields it sets are checked. Those
        // fields keep values from an earlier detection until tomcatUpgradeStart clears them.
        this.parseInstallPathFroTomcat();
        if (!isTomcatEnv) {
            data.put("msg", "当前非Tomcat环境，不支持继续升级Tomcat");
            data.put("status", "0");
            return HttpResponse.createInstance(data);
        }
        if (tomcatVersion.length() < 1) {
            data.put("msg", "获取不到当前环境Tomcat版本，不支持继续升级");
            data.put("status", "0");
            return HttpResponse.createInstance(data);
        }
        //2.获取需要升级的版本信息
        char[] arr = tomcatVersionName.toCharArray();
        String version = "";
        for (char cha : arr) {
            if (cha > 45 && cha < 58 && cha != 47) {
                version += cha;
            }
        }
        if (version.length() < 1) {
            data.put("msg", "获取不到需要升级的Tomcat版本，不支持继续升级");
            data.put("status", "0");
            return HttpResponse.createInstance(data);
        }
        //3.开始比较版本大小，2个版本一样或者低版本，则不进行Tomcat升级
        int comInt = compareVersion(version, tomcatVersion);
        // compareVersion must return 1, so a pack that is equal to or older than the installed
        // Tomcat is refused.
        if (comInt < 1) {
            data.put("msg", "当前环境Tomcat版本已是高版本，无需升级");
            data.put("status", "0");
            return HttpResponse.createInstance(data);
        }
        //4.获取需要升级的服务信息（E10_MICRO服务，排除serverless，gateway，weaver-im）
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        List<String> serverNameList = new ArrayList<>();
        if (null != serverInfoList && serverInfoList.size() > 0) {
            for (ServerInfo info : serverInfoList) {
                if (info.getServertype().equalsIgnoreCase("E10_MICRO") && !info.getServerName().contains("serverless") && !info.getServerName().contains("gateway") && !info.getServerName().contains("weaver-im")) {
                    serverNameList.add(info.getIpPortServerName());
                }
            }
        }
        // The name is stored only after every check has passed, so a refused pack never reaches
        // tomcatUpgradeStart.
        chooseTomcatName = tomcatVersionName;
        data.put("status", "1");
        data.put("msg", serverNameList);
        return HttpResponse.createInstance(data);
    }

    /**
     * Reads the version from bin/tomcat-juli.jar: it finds the first entry whose name contains
     * MANIFEST.MF and returns its Implementation-Version with spaces removed, so
     * "Implementation-Version: 9.0.85" gives "9.0.85". It returns null when the jar, the manifest
     * or the version line is missing, and wraps I/O errors in RuntimeException.
     */
    public String getTomcatVersion(String tomcatHome) {
        String jarPath = tomcatHome + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        if (!new File(jarPath).exists() || !new File(jarPath).isFile()) {
            ToolUpgradeLogger.info("找不到这个jar，无法获取版本信息:" + jarPath);
            return null;
        }
        String filename = "MANIFEST.MF";
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(jarPath);
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().contains(filename)) {
                    InputStream inputStream = jarFile.getInputStream(entry);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("Implementation-Version:")) {
                            reader.close();
                            jarFile.close();
                            return line.replace("Implementation-Version:", "").replaceAll(" ", "");
                        }
                    }
                    reader.close();
                    inputStream.close();
                    jarFile.close();
                    return null;
                }
            }
            jarFile.close();
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets tomcatVersion and isTomcatEnv from the first matching service that yields a version and
     * returns "success" at that point; a failing service returns its error text instead. Remote
     * services are asked through their agent. Local ones need catalina.sh and version.sh on a
     * non-Windows host; on Windows a local service sets nothing. The final "success" is also
     * returned when nothing was detected, so callers must read isTomcatEnv.
     */
    public String parseInstallPathFroTomcat() {
        //1.全量遍历获取所有的服务类型
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (null != serverInfoList && serverInfoList.size() > 0) {
            for (ServerInfo info : serverInfoList) {
                if (info.getServertype().equalsIgnoreCase("E10_MICRO") && !info.getServerName().contains("serverless") && !info.getServerName().contains("gateway") && !info.getServerName().contains("weaver-im")) {
                    ToolUpgradeLogger.info("开始检测:" + info.getIpPortServerName() + "服务是否是tomcat服务");
                    String catalinaPath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                    String versionSh = info.getInstallPath() + File.separator + "bin" + File.separator + "version.sh";
                    if (!info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                        //远程节点交由代理节点检测
                        Map<String, Object> map = new HashMap<>();
                        map.put("catalinaPath",catalinaPath);
                        map.put("versionSh",versionSh);
                        String respon = HttpClient.doPostSecurity("parseInstallPathFroTomcat","e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
                        ToolUpgradeLogger.info("parseInstallPathFroTomcat调用代理节点返回值:"+respon);
                        if (null != respon && respon.length() > 0) {
                            try {
                                JSONObject jsonObject = JSON.parseObject(respon);
                                String version = jsonObject.getString("data");
                                String msg = jsonObject.getString("msg");
                                // A version counts only when it has more than one character;
                                // otherwise the agent's msg becomes the return value.
                                if (null != version && version.length() > 1) {
                                    tomcatVersion = version;
                                    isTomcatEnv = true;
                                }else{
                                    return msg;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return "未获取到tomcat信息";
                            }
                        } else {
                            return "未获取到Tomcat信息";
                        }
                    }else{
                        if (!SystemUtils.IS_OS_WINDOWS) {
                            if (new File(catalinaPath).exists() && new File(catalinaPath).isFile()) {
                                if (new File(versionSh).exists() && new File(versionSh).isFile()) {
                                    ToolUpgradeLogger.info("检测到catalina.sh和version.sh文件都存在，开始获取Tomcat版本信息");
                                    String version = getTomcatVersion(info.getInstallPath());
                                    if (null != version && version.length() > 0) {
                                        tomcatVersion = version;
                                        isTomcatEnv = true;
                                    } else {
                                        return "获取不到当前环境Tomcat版本";
                                    }
                                } else {
                                    return "当前环境不是Tomcat环境，无法进行Tomcat升级";
                                }
                            } else {
                                return "当前环境不是Tomcat环境，无法进行Tomcat升级";
                            }
                        }
                    }
                    if (isTomcatEnv && tomcatVersion.length() > 1) {
                        return "success";
                    }
                }
            }
        }
        return "success";
    }

    /**
     * 返回当前环境的所有存在的tomcat升级包版本
     * {"msg":"","status":"0"}
     */
    public Object chooseTomcatVersion() {
        // Lists the file names in TOMCAT_UPGRADE_HOME that contain "tomcat" in any case and
        // ".tar.gz", each cut at its last ".tar.gz", in the order listFiles gives. Each name is
        // prefixed with a comma and the first comma is then dropped, so "tomcat-9.0.85.tar.gz" and
        // "Tomcat-10.1.20.tar.gz" give "tomcat-9.0.85,Tomcat-10.1.20". With no match, the result
        // is status "1" and an empty msg.
        Map<String, String> data = new HashMap<>();
        boolean robotCheckFlag = EnvCheck.checkRobotStatus();
        if (!robotCheckFlag) {
            data.put("msg", "有代理失联，请先修复代理失联");
            data.put("status", "0");
            return HttpResponse.createInstance(data);
        }
        //获取升级包目录下存在的tomcat升级包名称
        File tomcatDir = new File(TOMCAT_UPGRADE_HOME);
        if (tomcatDir.exists() && tomcatDir.isDirectory() && tomcatDir.listFiles() != null && tomcatDir.listFiles().length >= 1) {
            File[] tomcatFiles = tomcatDir.listFiles();
            String msg = "";
            for (File file : tomcatFiles) {
                String fileName = file.getName();
                if (fileName.toLowerCase().contains("tomcat") && fileName.contains(".tar.gz")) {
                    String version = fileName.substring(0, fileName.lastIndexOf(".tar.gz"));
                    msg += "," + version;
                }
            }
            data.put("msg", msg.replaceFirst(",", ""));
            data.put("status", "1");
            return HttpResponse.createInstance(data);
        } else {
            data.put("msg", "未获取到可以升级的Tomcat版本");
            data.put("status", "0");
            return HttpResponse.createInstance(data);
        }
    }

    /**
     * Claims the single upgrade slot: it sets a fresh UUID and returns true only when taskId is
     * empty or one character long, and returns false while an upgrade holds it.
     */
    public static boolean tomcatUpgradeCreateTask() {
        if (null == taskId || taskId.length() <= 1) {
            taskId = UUID.randomUUID().toString();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaves wsUtil null, which suits chooseTomcatVersion, chooseTomcatUpgradeNext and the static
     * helpers; tomcatUpgradeStart and parseServerXmlGetPort send messages and need the other
     * constructor.
     */
    public TomcatUpgradeService() {
    }

    public TomcatUpgradeService(MigrationWsUtil util) {
        this.wsUtil = util;
    }

    /*
     * 返回版本对比结果，如果 v1 大于 v2 则返回 1，v1 小于 v2 返回 -1，否则返回 0
     */
    public static int compareVersion(String v1, String v2) {
        // Splits on "." or "_" and compares the parts as numbers from left to right; when one
        // version extends a common prefix, any non-zero extra part decides. "9.0.100" against
        // "9.0.85" gives 1, because 100 - 85 is positive, and "8.5" against "8.5.0" gives 0,
        // because the extra part is zero. A non-numeric part such as "RC1" throws
        // NumberFormatException.
        if (v1.equals(v2)) {
            return 0;
        }
        String[] version1Array = v1.split("[._]");
        String[] version2Array = v2.split("[._]");
        int index = 0;
        // 获取最小长度值
        int minLen = Math.min(version1Array.length, version2Array.length);
        long diff = 0;
        // 循环判断每位的大小
        while (index < minLen
                && (diff = Long.parseLong(version1Array[index])
                - Long.parseLong(version2Array[index])) == 0) {
            index++;
        }
        if (diff == 0) {
            // 如果位数不一致，比较多余位数
            for (int i = index; i < version1Array.length; i++) {
                if (Long.parseLong(version1Array[i]) > 0) {
                    return 1;
                }
            }
            for (int i = index; i < version2Array.length; i++) {
                if (Long.parseLong(version2Array[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

}
