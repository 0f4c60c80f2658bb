package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.MigationAutoDistributeEntiry;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.WebSocketSender;

public class MigrationMicroservice extends RcBaseService {


    private static final Logger logger = Logger.getLogger(MigrationMicroservice.class);


    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    WebSocketBody body = new WebSocketBody();

    public static String getServerMachineIdFirst(String machineIdStr, String serverName) {

        List<String> machineIds = splitIdList(machineIdStr);
        String sql = "select id, server_name from server_machine where server_name = ? and machine_id in (" + placeholders(machineIds.size()) + ") order by create_time desc ";
        List<Object> params = new ArrayList<>();
        params.add(serverName);
        params.addAll(machineIds);
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, params.toArray());
            if (null == mapList || mapList.size() <= 0) {
                return "";
            }
            Map<String, Object> map = mapList.get(0);
            String id = map.get("id").toString();
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("获取迁移节点的server_mnachine表中该记录的id抛出异常:" + e.toString());
        }
        return "";
    }

    private static List<String> splitIdList(String idStr) {
        List<String> ids = new ArrayList<>();
        if (idStr == null) {
            return ids;
        }
        for (String part : idStr.replace("(", "").replace(")", "").split(",")) {
            String id = part.trim();
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1);
            }
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * 迁移成功后，更新server_machine表中的记录并重启服务
     * @param serverInfo
     * @param entiry
     * @param taskId
     */
    private void updateServerMachineAfterMigate(ServerInfo serverInfo, MigationAutoDistributeEntiry entiry, String taskId, String confMachineId,String type) {

        try {
            ToolUpgradeLogger.info("path:" + entiry.getInstallPath() + "///serverName:" + serverInfo.getServerName());
            String installPath = "";
            if(PlatformConfigHelper.isTomcat()) {
                installPath = entiry.getInstallPath() + File.separator + getInstallDirName(serverInfo.getInstallPath());
            }else{
                installPath = entiry.getInstallPath() + File.separator + ServerNameUtil.getServerNameByIndex(0) + File.separator
                    + MiddlewareContext.getDomainDirFragment() + File.separator + getInstallDirName(serverInfo.getInstallPath());
            }
            installPath = XcUtils.beautyPath(installPath);
            ToolUpgradeLogger.info("ipportserver:" + serverInfo.getIpPortServerName());
            List<ServerMachine> list = entiry.getServerMachineList();
            String machineIdStr = "(";
            List<String> machineIds = new ArrayList<>();

            for (ServerMachine machine : list) {
                machineIdStr += ",'" + machine.getMachineId() + "'";
                machineIds.add(String.valueOf(machine.getMachineId()));
            }

            machineIdStr = machineIdStr.replaceFirst(",", "") + ")";

            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();

            String update_server_machineSql =
                    " update server_machine set status =4 " +
                            ",deleted = 0 " +
                            ",install_path=?" +
                            ",enable=1," +
                            "task_id =?" +
                            " where task_Id in (?,?)" +
                            "  and server_name=? and deleted != 1 and machine_id in (" + placeholders(machineIds.size()) + ")";
            List<Object> params = new ArrayList<>();
            params.add(installPath);
            params.add(successTaskId);
            params.add(taskId);
            params.add(successTaskId);
            params.add(serverInfo.getServerName());
            params.addAll(machineIds);


            String id = getServerMachineIdFirst(machineIdStr, serverInfo.getServerName());


            if (null != id && id.length() > 1) {
                ToolUpgradeLogger.info("正常查询获取到当前服务新增的server_machine表中的iD值:" + id);

                update_server_machineSql =
                        " update server_machine set status =4 " +
                                ",deleted = 0 " +
                                ",install_path=?" +
                                ",enable=1," +
                                "task_id =?" +
                                " where id = ?";
                params = new ArrayList<>();
                params.add(installPath);
                params.add(successTaskId);
                params.add(id);

            }

            ToolUpgradeLogger.info("update_server_machineSql:" + update_server_machineSql);

            jdbcTemplate.update(update_server_machineSql, params.toArray());
            Thread.sleep(2000);


            String serverId = serverInfo.getId();
            if (null != type && type.equals("nodeMigration")) {
                serverId = "nodeMigration";
            }

            migrationRestart(serverInfo.getServerName(), confMachineId,serverId);


        } catch (Exception e) {
            ToolUpgradeLogger.info("迁移成功后，更新serc_migration_autoDistribute_nextrver_machine表信息失败:" + e.toString());
            e.printStackTrace();

        }


    }


    /**
     * 对同一个节点的迁移数据去重
     * @param taskId
     * @param machineIdStr (machineIdStr)
     * @param serverName
     */
    public void handlerMigrationDataDistinct(String taskId, String serverName, String machineIdStr) {

        if (machineIdStr.contains(",")) {
            machineIdStr = machineIdStr.replaceFirst("\\(", "");
            machineIdStr = machineIdStr.replaceFirst("\\)", "");

            List<String> arrMachineId = splitIdList(machineIdStr);
            for (String machineId : arrMachineId) {

                String distinctSql = "select id ,server_name from server_machine where status = 4 and deleted =0 and task_id = ? and server_name = ? and machine_id = ? order by create_time desc ";

                ToolUpgradeLogger.info("distinctSql：" + distinctSql);
                List<Map<String, Object>> mapList = jdbcTemplate.queryForList(distinctSql, taskId, serverName, machineId);

                try {
                    if (null != mapList && mapList.size() > 1) {

                        ToolUpgradeLogger.info("同一台服务器上该服务" + serverName + "在server_machine表中存在多条记录" + mapList.size());

                        List<Object> ids = new ArrayList<>();

                        for (Map<String, Object> map : mapList) {
                            String id = map.get("id").toString();
                            ids.add(id);


                        }

                        ids.remove(0);

                        String updateSql = " update server_machine set deleted = 1 where id in (" + placeholders(ids.size()) + ")";

                        jdbcTemplate.update(updateSql, ids.toArray());

                        ToolUpgradeLogger.info("去掉第一个id,剩下的数据更新成无效updateSql:" + updateSql);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToolUpgradeLogger.info("迁移后对同一台服务器上的迁移服务去重，防止出现历史迁移失败的记录被更新成可用");
                }

            }

        } else {
            List<String> machineIds = splitIdList(machineIdStr);
            String distinctSql = "select id ,server_name from server_machine where status = 4 and deleted =0 and task_id = ? and server_name = ? and machine_id in (" + placeholders(machineIds.size()) + ") order by create_time desc ";
            List<Object> params = new ArrayList<>();
            params.add(taskId);
            params.add(serverName);
            params.addAll(machineIds);

            ToolUpgradeLogger.info("distinctSql：" + distinctSql);
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(distinctSql, params.toArray());

            try {
                if (null != mapList && mapList.size() > 1) {

                    ToolUpgradeLogger.info("同一台服务器上该服务" + serverName + "在server_machine表中存在多条记录" + mapList.size());

                    List<Object> ids = new ArrayList<>();

                    for (Map<String, Object> map : mapList) {
                        String id = map.get("id").toString();
                        ids.add(id);


                    }

                    ids.remove(0);

                    String updateSql = " update server_machine set deleted = 1 where id in (" + placeholders(ids.size()) + ")";

                    jdbcTemplate.update(updateSql, ids.toArray());

                    ToolUpgradeLogger.info("去掉第一个id,剩下的数据更新成无效updateSql:" + updateSql);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("迁移后对同一台服务器上的迁移服务去重，防止出现历史迁移失败的记录被更新成可用");
            }
        }
    }


    /**
     * 修复 registermode
     * @param targetPage
     * @return
     */
    public boolean fixRegisterMode(String targetPage, String ip, String doInstallPath) {
        try {
            new XcUtils().updateToolJarsCur();
            String targetMode = "";
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
            for (ServerInfo serverInfo : serverInfoList) {
                String serverIp = serverInfo.getMachineInfo().getIp();
                String serverName = serverInfo.getServerName();
                String mode = MiddlewareContext.getServerJvm(serverIp, serverName, "-Dweaver.framework.registrycenter.registermode");
                if (!mode.contains("=") || !mode.contains("weaver.framework.registrycenter.registermode")) {
                    continue;
                }
                String[] split = mode.split("=");
                if (split.length < 2) {
                    continue;
                }
                mode = split[1].trim();
                if (StringUtils.isNotBlank(mode)) {
                    targetMode = mode;
                    break;
                }
            }
            if (StringUtils.isBlank(targetMode)) {
                this.showMsg(targetPage, "未获取到历史mode 替换为instance");
                targetMode = "instance";
            } else {
                targetMode = targetMode.replace("]", "").replace("[", "");
                this.showMsg(targetPage, "获取到历史mode：" + targetMode);
            }
            boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);


            HashMap<String, Object> propMap = new HashMap<>();
            String installConfPath = doInstallPath + File.separator + "install.conf";
            if (isMonitorMaster) {
                Properties properties = PropUtil.getProperties(new File(installConfPath));
                if (ObjectUtils.isEmpty(properties)) {
                    this.showMsg(targetPage, "未获取到本地" + installConfPath);
                    return false;
                }
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    propMap.put(entry.getKey() + "", entry.getValue());
                }
            } else {
                JSONObject propAll = RemoteFileUtil.getPropAll(installConfPath, ip);
                if (ObjectUtils.isEmpty(propAll)) {
                    this.showMsg(targetPage, "未获取到" + installConfPath);
                    return false;
                }
                for (Map.Entry<String, Object> entry : propAll.entrySet()) {
                    propMap.put(entry.getKey(), entry.getValue());
                }
            }
            if (ObjectUtils.isEmpty(propMap.get("Other_Args"))) {
                this.showMsg(targetPage, "未获取到Other_Args");
                return false;
            }
            boolean succ = false;
            String otherArgs = propMap.get("Other_Args").toString();
            if (StringUtils.isBlank(otherArgs)) {
                this.showMsg(targetPage, "未获取到Other_Args " + installConfPath);
                return false;
            }

            //修改
            otherArgs = otherArgs.replace("-Dweaver.framework.registrycenter.registermode= ", "-Dweaver.framework.registrycenter.registermode=" + targetMode + " ")
                    .replace("-Dweaver.framework.registrycenter.registermode=null ", "-Dweaver.framework.registrycenter.registermode=" + targetMode + " ");


            propMap.put("Other_Args", otherArgs);

            if (isMonitorMaster) {
                succ = PropUtil.putSafeObjectProperties(installConfPath, propMap);
                return succ;
            } else {
                succ = RemoteFileUtil.updatePropFileObject(installConfPath, propMap, ip);
                return succ;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.showMsg(targetPage, "updateRegisterMode异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    public boolean checkResult(String str) {
        Boolean status = false;
        try {
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(str);
            status = json.getBoolean("status");
        } catch (Exception e) {
            LogUtil.writeLog("transfer", "", XcUtils.getExceptionString(e));
        }
        return Boolean.TRUE.equals(status);
    }


    /**
     * 迁移完成后，重启服务的
     *
     * @param serverName
     * @param confMachineId
     */
    public void migrationRestart(String serverName, String confMachineId,String serverId) {

        ToolUpgradeLogger.info("迁移完成后，重启服务");
        List<ServerInfo> listInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if (null != listInfo && listInfo.size() > 0) {
            for (ServerInfo info : listInfo) {

                if (info.getMachineInfo().getId().equals(confMachineId) || info.getId().equals(serverId)) {
                    ToolUpgradeLogger.info("开始重启服务:" + info.getIpPortServerName());
                    ToolUpgradeLogger.info("SyncServerIdService.syncServerInfo(info):" + SyncServerIdService.syncServerInfo(info));
                    try {
                        Thread thread = new Thread(() -> {
                            try {
                                ServerAction.getInstance().reStartServer(info, 2);
                            } catch (Exception es) {
                                es.printStackTrace();
                                logger.error("", es);
                            }
                        });
                        thread.start();

                    } catch (Exception e) {
                        ToolUpgradeLogger.info("调用王磊reStartServer抛出异常" + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * 服务迁移过后，修改catalina.sh中的源ip为目标ip
     *
     * @param installPath
     * @param sourceIp
     * @param targetIp
     * @param targetPage
     * @param sourceInstallPath
     */
    public boolean modifyServerCatalinaSh(String installPath, String sourceIp, String targetIp, String targetPage, String sourceInstallPath) {

        String jdkPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(targetIp);
        MachineInfo info = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String machineName = info.getMachineName();
        if (machineName.contains("运维平台主节点")) {
            if (installPath.contains("weaver-im")) {
                return false;
            }
            ToolUpgradeLogger.info("修改常规服务启动");
            if (null != new File(installPath) && new File(installPath).isDirectory()) {
                String catalina_sh_path = installPath + File.separator + "bin" + File.separator + "catalina.sh";
                if (null != new File(catalina_sh_path) && new File(catalina_sh_path).isFile()) {
                    boolean exportJavaHomePath = new MigrationE10Service().exportJavaHomePath(jdkPath, catalina_sh_path);
                    ToolUpgradeLogger.info("exportJavaHomePathFlag:" + exportJavaHomePath);

                    //提升权限
                    String command = "chmod -R 775 " + installPath;
                    UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);

                    ToolUpgradeLogger.info("开始替换：" + catalina_sh_path + "//" + "中的源ip为目标ip");
                    replaceFileStr(catalina_sh_path, sourceIp, targetIp, "weaver.escheduler.executor.ip=");
                    return replaceFileStr(catalina_sh_path, sourceIp, targetIp, "dubbo.protocol.host=");
                }
                body.setContent("找不到catalina.sh文件" + catalina_sh_path);
                new WebSocketSender().send(body, targetPage);
                ToolUpgradeLogger.info("找不到catalina.sh文件" + catalina_sh_path);
                return false;
            }
            body.setContent("当前路径不是一个文件夹installPath:" + installPath);
            new WebSocketSender().send(body, targetPage);
            ToolUpgradeLogger.info("当前路径不是一个文件夹installPath:" + installPath);
            return false;
        } else {
            ToolUpgradeLogger.info("代理节点修改服务信息");
            //提升权限
            try {
                String chmodCommond = "chmod -R 775 " + installPath;
                new CreateServerService();
                CreateServerService.remoteExeShell(targetIp, chmodCommond, "chmod");
                ToolUpgradeLogger.info("执行赋权操作成功");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Map<String, Object> map = new HashMap<>();
            map.put("installPath", installPath);
            map.put("sourceIp", sourceIp);
            map.put("jdkPath", jdkPath);
            map.put("targetIp", targetIp);
            map.put("sourceInstallPath", sourceInstallPath);
            ToolUpgradeLogger.info("installPath:" + installPath + "//" + "sourceIp:" + sourceIp + "//" + "targetIp:" + targetIp + "//" + "sourceInstallPath:" + sourceInstallPath);

            String response = HttpClient.doPostSecurityByIp("MODIFY_SERVER", "e-monitor-robot-server", targetIp, map, 6000000, 5000);
             JSONObject httpJson = JSON.parseObject(response);
            String datamsg = httpJson.getString("data");
            ToolUpgradeLogger.info("datamsg:" + datamsg);
            return true;
        }
    }

    /**
     * 替换字符串
     *
     * @param filePath  文件完整路径 例如：C:\Test\Hello.java
     * @param sourceStr 源字符串
     * @param targetStr 目标字符串
     * @return
     */
    public static boolean replaceFileStr(String filePath,
                                         String sourceStr,
                                         String targetStr,
                                         String prefix) {

        sourceStr = prefix + sourceStr;

        targetStr = prefix + targetStr;

        try {

            FileReader fis = new FileReader(filePath);

            char[] data  = new char[1024];

            int rn       = 0;

            StringBuilder sb = new StringBuilder();

            while((rn = fis.read(data)) > 0) {

                String str = String.valueOf(data, 0, rn);

                sb.append(str);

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

}
