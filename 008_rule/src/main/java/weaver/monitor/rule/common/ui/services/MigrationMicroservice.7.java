package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.config.MigrationConfig;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.clearCloudUpgrade.CloudUpgradeLogger;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.OperationTaskResult;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.operationLog.api.OperationTaskUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationTask;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.WebSocketSender;

public class MigrationMicroservice extends RcBaseService {

    WebSocketBody body = new WebSocketBody();

    /**
     * 运维迁移微服务迁移逻辑
     *
     * @param targetMachineId
     * @return flag
     */
    public boolean serverMigration(String targetMachineId, String targetPage, String dataType,
                                   String targetPort, String targetPath, String serverName, ServerInfo serverInfo) {
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
        long overTime = 30 * 60 * 1000;
        String mark = "serverMigration";
        //拷贝JDK
        InstallMicroService installMicroService = new InstallMicroService();
        try {
            boolean flag = installMicroService.createJdk(targetMachineId);
            ToolUpgradeLogger.info("拷贝jdk:"+flag);
            if (!flag) {
                body.setContent("拷贝JDK失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("拷贝JDK出现异常");
            return false;
        }
        //如果目标机器就是主控机器
        if (isMonitorMaster) {
            // 执行安装命令
            String cmd = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "destscript" + File.separator + "install.sh";
            String response = UtilShell.getInstance().doLinuxShellScroll(cmd, null, overTime, mark, targetPage, dataType);
            // 校验返回的数据
            boolean success = checkResp(response,targetPage,dataType);
            if (!success) {
                body.setContent("迁移脚本执行失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }

            //自动替换相关文件信息
            if(serverName.contains("weaver-gateway")){
                String NowinstallPath = targetPath+ File.separator+serverName;
                File[] files = new File(NowinstallPath).listFiles();
                boolean newFlag = false;
                String newServicePath = "";
                for (File fi : files) {
                    if (fi.isFile() && fi.getName().contains("weaver-gateway_")) {
                        newServicePath = "/usr/lib/systemd/system"+File.separator+"weaver-gateway_" + targetPort +".service";
                        newFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(),newServicePath);
                        body.setContent("复制"+newServicePath+":"+newFlag);
                        new WebSocketSender().send(body,targetPage);
                    }
                }
               String register_sh = NowinstallPath+File.separator+"regist.sh";
               if (newFlag){
                   // 替换register.sh中的路径信息、端口信息、dubboIP、esIp
                   String lastPath = serverInfo.getInstallPath();
                   if (lastPath.endsWith(File.separator)) {
                       lastPath = lastPath.substring(0, lastPath.length() - 1);
                   }
                   boolean flag_register = replaceFileStr(register_sh, lastPath, NowinstallPath, "");
                   body.setContent("替换register.sh中的路径信息flag_register："+flag_register);
                   boolean flag_register_port = replaceFileStr(register_sh, serverInfo.getServerport(), targetPort, "");
                   body.setContent("替换register.sh中的路径信息flag_register_port："+flag_register_port);
                   new WebSocketSender().send(body,targetPage);

                   //替换gateway_Port.service中的路径信息
                   boolean flag_service = replaceFileStr(newServicePath, lastPath, NowinstallPath, "");
                   body.setContent("替换weaver-gateway_"+targetPort+".service中的路径信息："+flag_service);
                   new WebSocketSender().send(body,targetPage);

                   // 替换 start.sh stop.sh 相关端口信息
                   String start_sh = new File(register_sh).getParent() + File.separator + "start.sh";
                   String stop_sh = new File(register_sh).getParent() + File.separator + "stop.sh";
                   boolean port_startFlag = replaceFileStr(start_sh, serverInfo.getServerport(), targetPort, "");
                   body.setContent("替换start.sh中的端口信息："+port_startFlag);
                   new WebSocketSender().send(body,targetPage);
                   boolean port_stopFlag = replaceFileStr(stop_sh, serverInfo.getServerport(), targetPort, "");
                   body.setContent("替换stop.sh中的端口信息："+port_stopFlag);
                   new WebSocketSender().send(body,targetPage);
                  // 替换dubboIP
                   String lastDubboIp = "dubbo.protocol.host="+serverInfo.getMachineInfo().getIp();
                   String nowDubboIp = "dubbo.protocol.host="+MachineInfoManager.getInstance().getMachineInfoById(targetMachineId).getIp();
                   boolean dubboFlag = replaceFileStr(register_sh, lastDubboIp, nowDubboIp, "");
                   body.setContent("替换register.sh中的dubboIP信息："+dubboFlag);
                   new WebSocketSender().send(body,targetPage);

                   // 替换esFlag
                   String lastEschedulePrefix = "weaver.escheduler.executor.ip="+serverInfo.getMachineInfo().getIp();
                   String nowEschedulePrefix = "weaver.escheduler.executor.ip="+MachineInfoManager.getInstance().getMachineInfoById(targetMachineId).getIp();
                   boolean esFlag = replaceFileStr(register_sh, lastEschedulePrefix, nowEschedulePrefix, "");
                   body.setContent("替换register.sh中的esFlag信息："+esFlag);
                   new WebSocketSender().send(body,targetPage);

                   //赋权
                   String command ="chmod -R 775 "+NowinstallPath;
                   UtilShell.getInstance().doLinuxShellByJava(command, 0L, null, null);

                   //重新加载systemd配置
                   String systemctlShell = "systemctl  daemon-reload";
                   UtilShell.getInstance().doLinuxShellByJava(systemctlShell, 0L, null, null);
                   body.setContent("执行systemctl  daemon-reload结束");
                   new WebSocketSender().send(body,targetPage);
               }

            }

            if(serverName.contains("weaver-open-gateway")){

                String NowinstallPath = targetPath + File.separator + serverName;
                String installPath = targetPath + File.separator + serverName;
                File[] files = new File(installPath).listFiles();
                String newServicePath = "";
                boolean newFlag = false;
                for (File fi : files) {
                    if (fi.isFile() && fi.getName().contains("weaver-open-gateway_")) {
                        newServicePath = "/usr/lib/systemd/system"+File.separator+"weaver-open-gateway_" + targetPort +".service";
                        newFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(),newServicePath);
                        body.setContent("复制"+newServicePath+":"+newFlag);
                        new WebSocketSender().send(body,targetPage);
                    }
                }
                String register_sh = NowinstallPath+File.separator+"regist.sh";
                if (newFlag){
                    // 替换register.sh中的路径信息、端口信息、dubboIP、esIp
                    String lastPath = serverInfo.getInstallPath();
                    if (lastPath.endsWith(File.separator)) {
                        lastPath = lastPath.substring(0, lastPath.length() - 1);
                    }
                    boolean flag_register= replaceFileStr(register_sh, lastPath, NowinstallPath, "");
                    body.setContent("替换register.sh中的路径信息："+flag_register);
                    new WebSocketSender().send(body,targetPage);

                    boolean flag_register_port = replaceFileStr(register_sh, "server.port="+ serverInfo.getServerport(), "server.port="+targetPort,"");
                    body.setContent("替换register.sh中的路径信息flag_register_port："+flag_register_port);
                    //替换gateway_Port.service中的路径信息
                    boolean flag_service = replaceFileStr(newServicePath, lastPath, NowinstallPath, "");
                    body.setContent("替换weaver-gateway_"+targetPort+".service中的路径信息："+flag_service);
                    new WebSocketSender().send(body,targetPage);

                    // 替换 start.sh stop.sh 相关端口信息
                    String start_sh = new File(register_sh).getParent() + File.separator + "start.sh";
                    String stop_sh = new File(register_sh).getParent() + File.separator + "stop.sh";
                    boolean port_startFlag = replaceFileStr(start_sh, serverInfo.getServerport(), targetPort, "");
                    body.setContent("替换start.sh中的端口信息："+port_startFlag);
                    new WebSocketSender().send(body,targetPage);
                    boolean port_stopFlag = replaceFileStr(stop_sh, serverInfo.getServerport(), targetPort, "");
                    body.setContent("替换stop.sh中的端口信息："+port_stopFlag);
                    new WebSocketSender().send(body,targetPage);
                    // 替换dubboIP
                    String lastDubboIp = "dubbo.protocol.host="+serverInfo.getMachineInfo().getIp();
                    String nowDubboIp = "dubbo.protocol.host="+MachineInfoManager.getInstance().getMachineInfoById(targetMachineId).getIp();
                    boolean dubboFlag = replaceFileStr(register_sh, lastDubboIp, nowDubboIp, "");
                    body.setContent("替换register.sh中的dubboIP信息："+dubboFlag);
                    new WebSocketSender().send(body,targetPage);

                    // 替换esFlag
                    String lastEschedulePrefix = "weaver.escheduler.executor.ip="+serverInfo.getMachineInfo().getIp();
                    String nowEschedulePrefix = "weaver.escheduler.executor.ip="+MachineInfoManager.getInstance().getMachineInfoById(targetMachineId).getIp();
                    boolean esFlag = replaceFileStr(register_sh, lastEschedulePrefix, nowEschedulePrefix, "");
                    body.setContent("替换register.sh中的esFlag信息："+esFlag);
                    new WebSocketSender().send(body,targetPage);

                    //赋权
                    String command ="chmod -R 775 "+NowinstallPath;
                    UtilShell.getInstance().doLinuxShellByJava(command, 0L, null, null);

                    //重新加载systemd配置
                    String systemctlShell = "systemctl  daemon-reload";
                    UtilShell.getInstance().doLinuxShellByJava(systemctlShell, 0L, null, null);
                    body.setContent("执行systemctl  daemon-reload结束");
                    new WebSocketSender().send(body,targetPage);
                }

            }



            return true;
        }
        // 如果目标机器不是主控机器，则先转发。
        MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("shellPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript" + File.separator + "install.sh");
        paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript");
        paramMap.put("overTime", overTime);
        paramMap.put("mark", mark);
        paramMap.put("targetPort",targetPort);
        paramMap.put("targetPath",targetPath);
        paramMap.put("lastIp",serverInfo.getMachineInfo().getIp());
        paramMap.put("newIp",targetMachine.getIp());
        paramMap.put("lastPort",serverInfo.getServerport());
        paramMap.put("lastPath",serverInfo.getInstallPath());
        paramMap.put("serverName",serverName);

        paramMap.put("targetPage",targetPage);
        paramMap.put("dataType",dataType);

        String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_INSTALL", "e-monitor-robot-server", targetMachine.getIp(), paramMap, 100 * 10 * 6000, 5000);
        JSONObject jsonObject = JSON.parseObject(response);
        String data = jsonObject.getString("data");
        boolean success = checkResp(data,targetPage,dataType);
        if (!success) {
            body.setContent("迁移脚本执行失败!");
            new WebSocketSender().send(body,targetPage);
            return false;
        }
        body.setContent("迁移脚本执行成功!");
        new WebSocketSender().send(body,targetPage);
        return true;
    }


    /**
     * 将操作任务标记为成功完成
     */
    public boolean success(String taskId){
        OperationTask operationTask = new OperationTask();
        operationTask.setTaskId(taskId);
        operationTask.setEndTime(new Timestamp(System.currentTimeMillis()));
        operationTask.setResult(OperationTaskResult.SUCCESS.getName());
        OperationTaskUtil.getInstance().updateFinishTask(operationTask);
        return true;
    }


    /**
     * 传输迁移包并解压
     *
     * @param sourceIsMonitorMaster
     * @param targetIsMonitorMaster
     * @param sourceMachineInfo
     */
    private boolean transferUnzip(boolean sourceIsMonitorMaster, boolean targetIsMonitorMaster, MachineInfo sourceMachineInfo,MachineInfo targetMachineInfo, String targetPage, String dataType) {
        MonitorAgentManager.getInstance().getClientIdByMachineId(targetMachineInfo.getId());
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMachineInfo.getId());
        MonitorAgentManager.getInstance().getClientIdByMachineId(sourceMachineInfo.getId());
        MachineInfo srcMachineInfo = MachineInfoManager.getInstance().getMachineInfoById(sourceMachineInfo.getId());
        boolean exChmod = checkSourceShellAndChmod();
        if (!exChmod){
            CloudUpgradeLogger.info("主节点，script/migration/e10migrate下文件赋权或者解压异常");
        }
        //源机器不是主控机器
        if (!sourceIsMonitorMaster) {
            // 传输文件
            body.setContent("正在传输迁移压缩文件...");
            new WebSocketSender().send(body,targetPage);
            List<String> files = new ArrayList<>();
            files.add(MigrationConfig.SERVER_MIGRATION_LOCAL_ZIP_PATH);
            ToolUpgradeLogger.info("sourceIsMonitorMaster:-->传输文件"+MigrationConfig.SERVER_MIGRATION_LOCAL_ZIP_PATH+"//srcMachineInfo.getIp():"+srcMachineInfo.getIp());
            String resp = HttpClient.postUpdateSecurity(srcMachineInfo.getIp(), false,MigrationConfig.SERVER_MIGRATION_REMOTE_PATH, files);
            ToolUpgradeLogger.info("sourceIsMonitorMaster--->resp:"+resp);
            boolean success = parseRs(resp);
            if (!success) {
                body.setContent("迁移压缩文件传输失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
            body.setContent("正在解压文件...");
            new WebSocketSender().send(body,targetPage);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("overTime", 5 * 60 * 1000L);
            paramMap.put("mark", "unzipMigration");
            paramMap.put("srcPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + MigrationConfig.e10migrateZip);
            paramMap.put("dest", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("targetPage",targetPage);
            paramMap.put("dataType",dataType);
            String unzipResponse = HttpClient.doPostSecurityByIp("UNZIP", "e-monitor-robot-server", sourceMachineInfo.getIp(), paramMap, 100 * 10 * 6000, 5000);
            JSONObject jsonObject = JSON.parseObject(unzipResponse);
            Integer status = jsonObject.getInteger("status");
            if (status == 0){
                body.setContent("解压文件失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
            body.setContent("正在赋权...");
            new WebSocketSender().send(body,targetPage);
            paramMap = new HashMap<>();
            paramMap.put("shellPath", "chmod -R +x " + MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("overTime", 15 * 1000);
            paramMap.put("mark", "chmodMigration");
            paramMap.put("targetPage",targetPage);
            paramMap.put("dataType",dataType);
            HttpClient.doPostSecurityByIp("EXEC_SCRIPT", "e-monitor-robot-server", sourceMachineInfo.getIp(), paramMap, 100 * 10 * 6000, 5000);
            jsonObject = JSON.parseObject(unzipResponse);
            status = jsonObject.getInteger("status");
            if (status == 0){
                body.setContent("赋权失败！");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
        }
        //目标机器不是主控机器
        if (!targetIsMonitorMaster) {
            // 传输文件
            body.setContent("正在传输迁移压缩文件....");
            new WebSocketSender().send(body,targetPage);
            List<String> files = new ArrayList<>();
            files.add(MigrationConfig.SERVER_MIGRATION_LOCAL_ZIP_PATH);
            ToolUpgradeLogger.info("传输的文件:"+MigrationConfig.SERVER_MIGRATION_LOCAL_ZIP_PATH+"//machineInfo.getIp():"+machineInfo.getIp());
            String resp = HttpClient.postUpdateSecurity(machineInfo.getIp(), false, MigrationConfig.SERVER_MIGRATION_REMOTE_PATH, files);
            ToolUpgradeLogger.info("传输文件:"+resp);
            boolean success = parseRs(resp);
            if (!success) {
                body.setContent("迁移压缩文件传输失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
            body.setContent("正在解压文件...");
            new WebSocketSender().send(body, targetPage);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("overTime", 5 * 60 * 1000L);
            paramMap.put("mark", "unzipMigration");
            paramMap.put("srcPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + MigrationConfig.e10migrateZip);
            paramMap.put("dest", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("targetPage", targetPage);
            paramMap.put("dataType", dataType);
            String unzipResponse = HttpClient.doPostSecurityByIp("UNZIP", "e-monitor-robot-server", targetMachineInfo.getIp(), paramMap, 100 * 10 * 6000, 5000);
            JSONObject jsonObject = JSON.parseObject(unzipResponse);
            Integer status = jsonObject.getInteger("status");
            if (status == 0) {
                body.setContent("解压文件失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
            body.setContent("正在赋权...");
            new WebSocketSender().send(body,targetPage);
            paramMap = new HashMap<>();
            paramMap.put("shellPath", "chmod -R +x " + MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("overTime", 15 * 1000);
            paramMap.put("mark", "chmodMigration");
            paramMap.put("targetPage",targetPage);
            paramMap.put("dataType",dataType);
            HttpClient.doPostSecurityByIp("EXEC_SCRIPT", "e-monitor-robot-server", targetMachineInfo.getIp(), paramMap, 100 * 10 * 6000, 5000);

            jsonObject = JSON.parseObject(unzipResponse);
            status = jsonObject.getInteger("status");
            if (status == 0){
                body.setContent("赋权失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
        }
        return true;
    }

}
