package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.ScriptConstant;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.config.MigrationConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rsa.Charsets;
import weaver.monitor.rsa.FileUtils;
import weaver.monitor.rule.common.base.scan.manager.MonitorInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MigrationTargetServicesEntity;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Runs migration steps and reports progress to the page through WebSocket. Every message reuses
 * the single body field, so each send carries whatever content was set last.
 */
public class MigrationMicroservice extends RcBaseService {
    private static final Logger logger = Logger.getLogger(MigrationMicroservice.class);
    WebSocketBody body = new WebSocketBody();


    /**
     * 进行目标服务器基础配置
     */
    public boolean targetConfig(String confMachines, String confServers, String targetPage, String dataType, String taskId) {
        boolean success = true;
        try {
            body.setContent("开始进行基础配置...");
            new WebSocketSender().send(this.body, targetPage);

            //目标服务器及对应的要迁移到的文件夹
            String[] confMachineArr = confMachines.split(",");
            String[] confServerArr = confServers.split(",");
            Map<String, String> targetMachineMap = new HashMap<String, String>();
            for (int i = 0; i < confMachineArr.length; i++) {
                String confMachine = confMachineArr[i];
                // Each confMachines entry is "machineId<sep>targetPath". String.split treats the
                // separator as a regex. An entry without it throws here, is caught below, and the
                // method returns false.
                String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
                String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
                // If a machine id appears twice, the later path wins.
                targetMachineMap.put(targetMachineId, targetPath);
            }
            //源服务器及对应的各服务信息（name和port）
            MigrationTargetServicesEntity sourceEntity = (MigrationTargetServicesEntity) MigrationTargetServicesEntity.migrationServiceMap.get(taskId);
            sourceEntity.getMigrationMap();
            int len = confServerArr.length;
            for (int i = 0; i < len; i++) {
                String confServer = confServerArr[i];
                // Each confServers entry is "targetMachineId<sep>sourceServerId<sep>targetPort".
                // Fewer parts throw and end in false.
                String confMachineId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
                String serverId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
                String targetPort = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[2];
                ToolUpgradeLogger.info("sourceServerId:"+serverId);
                // An unknown server id gives an empty list, and get(0) throws.
                ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
                String targetPath = targetMachineMap.get(confMachineId);

                boolean sourceIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                boolean targetIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(confMachineId);
                MachineInfo targetMachineInfo = MachineInfoManager.getInstance().getMachineInfoById(confMachineId);
                success = transferUnzip(sourceIsMonitorMaster, targetIsMonitorMaster, serverInfo.getMachineInfo(), targetMachineInfo, targetPage, dataType);
                ToolUpgradeLogger.info("传输脚本是否成功:" + success);
                // The first failed transfer returns at once, without the failure or success
                // message.
                if (!success) {
                    return false;
                }
            }

            // Second pass: for each target machine, collect its servers into an install.conf body
            // of "serverName<sep>port" items joined by commas.
            int len1 = confMachineArr.length;
            for (int i = 0; i < len1; i++) {
                String confMachine = confMachineArr[i];
                String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
                String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
                //修改install.conf后传输到目标机器
                StringBuffer confServerTxt = new StringBuffer();
                int confLen = confServerArr.length;
                for (int j = 0; j < confLen; j++) {
                    String confServer = confServerArr[j];
                    String confMachineId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
                    if (targetMachineId.equals(confMachineId)) {
                        //源服务器的服务id
                        String serverId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
                        String serverName = ((ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0)).getServerName();
                        body.setContent("正在生成服务[" + serverName + "]的配置...");
                        new WebSocketSender().send(this.body, targetPage);
                        String serverPort = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[2];
                        // Example: entries m1<sep>s1<sep>8080 and m1<sep>s2<sep>8081 give
                        // "name1<sep>8080,name2<sep>8081," before the trailing comma is cut.
                        confServerTxt.append(serverName).append(ScriptConstant.MIGRATION_CONF_SEPARATOR).append(serverPort).append(",");
                    }
                }
                // A machine with no server assigned gets no install.conf.
                if (!"".equals(confServerTxt.toString())) {
                    String finalConfServer = confServerTxt.toString().substring(0, confServerTxt.toString().length() - 1);
                    //将install.conf写到本地
                    //生成目标机器配置文件，保存到本地
                    String tmpInstallConf = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "tmpfile" + File.separator + "install.conf";
                    // The same temp path is used for every machine. It is overwritten each
                    // iteration, so it must be copied or uploaded before the loop moves on.
                    FileUtils.writeStringToFile(new File(tmpInstallConf), finalConfServer, Charsets.UTF_8);
                    boolean targetIsMonitorMaster = MonitorInfoManager.getInstance().isMonitorMaster(targetMachineId);
                    // A master target takes the file as a local copy in destscript. Any other
                    // target gets it uploaded to the remote destscript directory.
                    if (targetIsMonitorMaster) {
                        String installConf = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "destscript" + File.separator + "install.conf";
                        FileUtil.copyFileUsingFileChannels(tmpInstallConf, installConf);
                    }
                    if (!targetIsMonitorMaster) {
                        List<String> files = new ArrayList<String>();
                        files.add(tmpInstallConf);
                        String resp = HttpClient.postUpdateSecurity(machineInfo.getIp(), false, MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript", files);
                        if (!parseRs(resp)) {
                            body.setContent("文件传输到目标服务器失败...");
                            new WebSocketSender().send(this.body, targetPage);
                            return false;
                        }
                    }
                }

            }
        } catch (Exception e) {
            body.setContent("目标基础配置失败...");
            new WebSocketSender().send(this.body, targetPage);
            success = false;
            logger.error("error:", e);
        }
        // Reached with success still true only when both passes finished without an early return.
        if (success) {
            body.setContent("目标基础配置成功...");
            new WebSocketSender().send(this.body, targetPage);
        }
        return success;
    }

    /**
     * 环境检测的脚本所依赖的install.conf的构造
     */
    public static boolean buidConfigForCheckEnv(String targetPath, String serverName, String targetPort, String destPackagePath) {
        List<String> targetInstallConfig = new ArrayList<>();
        String javahome = "/usr/weaver/jdk";
        targetInstallConfig.add("# 基础配置");
        targetInstallConfig.add("## 安装目录");
        targetInstallConfig.add("INSTALL_DIR=" + targetPath);

        targetInstallConfig.add("## Service 端口");
        //获取 源的InstallDir
        ServerInfo info = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
        String path = getInstallDirName(info.getInstallPath());
        if (path.length() < 1) {
            path = serverName;
        }

        // Value is "name<sep>port<sep>destPackagePath". An empty destPackagePath leaves a trailing
        // separator.
        targetInstallConfig.add("SVC_Port=\"" + serverName + ScriptConstant.MIGRATION_CONF_SEPARATOR + targetPort + ScriptConstant.MIGRATION_CONF_SEPARATOR + destPackagePath + "\"");
        targetInstallConfig.add("# JAVA_HOME");
        // JAVA_HOME here is fixed. The javaHome argument of serverEnvcheck only reaches remote
        // machines.
        targetInstallConfig.add("JAVA_HOME=\"" + javahome + "\"");
        String DEST_SCRIPTION = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator + "e10migrate";
        // This is the same file parseInstallConf reads.
        File file = new File(DEST_SCRIPTION + File.separator + "destscript" + File.separator + "install.conf");
        try {
            org.apache.commons.io.FileUtils.writeLines(file, targetInstallConfig);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /**
     * 解析destscript 下的 install.conf 文件内容
     */
    public static List<Map<String, String>> parseInstallConf() {
        List<Map<String, String>> list = new ArrayList<>();
        String DEST_SCRIPTION = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator + "e10migrate";
        String install_conf_path = DEST_SCRIPTION + File.separator + "destscript";
        File installConfFile = new File(install_conf_path);
        // Only the directory is checked. A missing file reads as "" and yields null.
        if (installConfFile.exists()) {
            String installConfString = readTxtFileContent(install_conf_path + File.separator + "install.conf");
            // Content of one character or less is treated as empty.
            if (null != installConfString && installConfString.length() > 1) {
                String[] arrServer = installConfString.split(",");
                if (null != arrServer && arrServer.length > 0) {
                    for (String serverStr : arrServer) {
                        if (null != serverStr && serverStr.contains(ScriptConstant.MIGRATION_CONF_SEPARATOR)) {
                            String[] arr = serverStr.split(ScriptConstant.MIGRATION_CONF_SEPARATOR);
                            // Only exact two-part items are kept. A three-part item, such as the
                            // SVC_Port value written by buidConfigForCheckEnv, is dropped.
                            if (null != arr && arr.length == 2) {
                                String serverName = arr[0];
                                String serverPort = arr[1];
                                Map<String, String> serverMap = new HashMap<>();
                                serverMap.put("serverName", serverName);
                                serverMap.put("serverPort", serverPort);
                                list.add(serverMap);
                            }
                        }
                    }
                }
            }
        }
        if (null != list && list.size() > 0) {
            return list;
        } else {
            return null;
        }
    }

    /**
     * Returns all lines trimmed and joined with no separator, so "a,\nb" becomes "a,b". A missing
     * file gives "". A read error is printed, and whatever was read so far is returned. FileReader
     * uses the platform default charset.
     */
    public static String readTxtFileContent(String txtFilePath) {
        StringBuffer sb = new StringBuffer("");
        File f = new File(txtFilePath);
        FileReader fileinput = null;
        BufferedReader reader = null;
        if (f.exists()) {
            try {
                fileinput = new FileReader(f);
                reader = new BufferedReader(fileinput);
                String tempString = null;
                while ((tempString = reader.readLine()) != null) {
                    tempString = tempString.trim();
                    sb.append(tempString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (null != reader) {
                        reader.close();
                    }
                    if (null != fileinput) {
                        fileinput.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * 环境检测
     */
    public boolean serverEnvcheck(String confMachines, String targetPage, String dataType, String javaHome) {
        body.setContent("开始进行目标服务器环境检查...");
        new WebSocketSender().send(this.body, targetPage);
        //目标服务器及对应的要迁移到的文件夹
        String[] confMachineArr = confMachines.split(",");
        // 1800000 ms, that is 30 minutes, per script run.
        long overTime = 1800000;
        String mark = "serverEnvcheck";

        int len = confMachineArr.length;
        for (int i = 0; i < len; i++) {
            String confMachine = confMachineArr[i];
            String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
            String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
            boolean targetIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
            String targetMachineIp = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId).getIp();
            body.setContent("正在检查服务器[" + targetMachineIp + "]环境...");
            new WebSocketSender().send(this.body, targetPage);
            if (targetIsMonitorMaster) {
                //进行环境检测
                List<Map<String, String>> listMap = parseInstallConf();
                if (null != listMap && listMap.size() > 0) {

                    for (int k = 0; k < listMap.size(); k++) {
                        Map<String, String> map = listMap.get(k);
                        String serverName = map.get("serverName");
                        String serverPort = map.get("serverPort");
                        if (serverName != null && serverName.length() > 0 && serverPort != null && serverPort.length() > 0) {
                            // Builds the config that the following pre_check.sh run reads. The
                            // order of these two steps must stay.
                            buidConfigForCheckEnv(targetPath, serverName, serverPort, "");
                            String cmd = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "destscript" + File.separator + "pre_check.sh";
                            String response = UtilShell.getInstance().doLinuxShellScroll(cmd, null, overTime, mark, targetPage, dataType);
                            boolean success = checkResp(response, targetPage, dataType);
                            if (!success) {
                                body.setContent("目标服务器环境不通过!");
                                new WebSocketSender().send(this.body, targetPage);
                                return false;
                            }
                        }
                    }
                }
                // Also sent when install.conf gave no entries and no check ran.
                body.setContent("目标服务器环境正常");
                new WebSocketSender().send(this.body, targetPage);
            } else {
                MonitorAgentManager.getInstance().getClientIdByMachineId(targetMachineId);
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("shellPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript" + File.separator + "pre_check.sh");
                paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript");
                paramMap.put("overTime", overTime);
                paramMap.put("mark", mark);
                paramMap.put("targetPath", targetPath);
                paramMap.put("javaHome", javaHome);
                paramMap.put("targetPage", targetPage);
                paramMap.put("dataType", dataType);
                MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
                String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_PRECHECK", "e-monitor-robot-server", targetMachine.getIp(), paramMap, 6000000, 5000);
                JSONObject jsonObject = JSON.parseObject(response);
                // A response without a data field makes equals throw. That exception is not caught
                // in this method.
                String data = jsonObject.getString("data");
                if (data.equals("true")) {
                    // The body still holds the "正在检查服务器..." text, so that message is sent again.
                    new WebSocketSender().send(this.body, targetPage);
                } else {
                    boolean success = false;
                    try {
                        // Any data other than "true" is judged by checkResp. An exception there
                        // counts as failure.
                        success = checkResp(data, targetPage, dataType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!success) {
                        body.setContent("目标服务器环境不通过!");
                        new WebSocketSender().send(this.body, targetPage);
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
