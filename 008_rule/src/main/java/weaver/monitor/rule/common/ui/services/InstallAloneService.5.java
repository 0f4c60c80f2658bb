package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.util.ImUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 单体安装
 */
public class InstallAloneService extends InstallBaseService {

    /**
     * Services in this list must have a target machine chosen in checkAroundSelect. Names are
     * matched exactly, so "Nacos" or "nacos " would skip the check.
     */
    public static String[] clusterNeedNginx = {"nacos", "mongodb", "e10-front", "rabbitmq"};
    private static MonitorAgentService server = new MonitorAgentService();

    /**
     * windows下，准备tomcat安装脚本的配置
     */
    public void setConfigWin(String targetMachineId, String installDir, String port, String taskId, String deploy, String productName) {
        // Every file path in this class is built from getPackagePath(targetMachineId). The install
        // script and its config are expected in the windows-tomcat folder there.
        String configStr = getPackagePath(targetMachineId) + "windows-tomcat" + File.separator + "install_conf.ps1";
        Map<String, Object> propertyMap = new HashMap<>();
        // The Java literal "\\\\" is two backslashes, so each doubled backslash in installDir
        // collapses to one. The value is then wrapped in double quotes so the ps1 file sees a
        // single quoted path.
        propertyMap.put("$INSTALL_DIR", "\"" + installDir.replace("\\\\", "\\") + "\"");
        propertyMap.put("$INSTALL_PORT", port);
        propertyMap.put("$JAVA_HOME", "\"" + this.getJDKHost() + "\"");
        propertyMap.put("$ServiceName", "\"weaver_" + productName + "\"");
        // The row must exist. A null map fails at the get calls below.
        Map<String, Object> map = MicroServerManager.getInstance().queryByTidAndPName(taskId, productName);

        // init_xmx must be stored as a Long, or the cast throws. $XMS starts equal to $XMX.
        Long initXMX = (Long) map.get("init_xmx");
        Long initXMS = initXMX;

        // E10 ignores init_xmx. $XMX is fixed at 8550, and $XMS is 6550 when getTotalMem() is
        // below 24, otherwise 8550. For example, a total of 16 gives 6550/8550 and a total of 32
        // gives 8550/8550.
        if ("E10".equals(productName)) {
            initXMX = 8550L;
            if (this.getTotalMem() < 24) {
                initXMS = 6550L;
            } else {
                initXMS = 8550L;
            }
        }
        propertyMap.put("$XMS", initXMS);
        propertyMap.put("$XMX", initXMX);
        // Only the first nacos row is used. With no rows, the Nacos keys are never put into
        // propertyMap.
        List<Map<String, Object>> aroundServerList = AroundServerManager.getInstance().queryByType("nacos");
        if (aroundServerList != null && aroundServerList.size() != 0){
            Map<String, Object> nacos = aroundServerList.get(0);
            String ip = (String)nacos.get("ip");
            propertyMap.put("$Nacos_ADDRESS", ip);
            String port1 = (String)nacos.get("port");
            propertyMap.put("$Nacos_Port", port1);
        }
        String packageName = (String) map.get("package_name");
        if (StringUtils.isNotBlank(packageName)) {
            // Removes every ".war" occurrence, not only a trailing one. For example, "e10.war"
            // becomes "e10".
            packageName = packageName.replace(".war", "");
        }
        String projectName = (String) map.get("server_name");
        InstallMicroService installMicroService = new InstallMicroService();
        // Runs before putProperties, so any entries it adds to propertyMap are written into the
        // ps1 too.
        installMicroService.setOtherArgs(targetMachineId, deploy, propertyMap, taskId, projectName, packageName);
        // 执行修改ps1文件
        this.putProperties(targetMachineId, configStr, propertyMap);
    }

    /**
     * windows下执行tomcat安装脚本
     *
     * @param targetMachineId
     * @return
     */
    public boolean installByShellWin(String targetMachineId) {
        String shellName = "TomcatInstall.ps1";
        String shellPath = getPackagePath(targetMachineId) + "windows-tomcat" + File.separator + shellName;
        boolean b = this.excutePowerShell(targetMachineId, shellPath, targetMachineId);
        if (!b) {
            return false;
        }
        return true;
    }


    /**
     * 推送对应的war包
     *
     * @param productName
     * @param targetMachineId
     */
    public void sendWar(String productName, String targetMachineId, String dir) {
        // A null or "" product list sends nothing.
        if (org.apache.commons.lang.StringUtils.isEmpty(productName)) {
            return;
        }
        // The master monitor copies the package locally. Any other machine receives it over HTTP
        // at machineInfo's IP.
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
        // Names are comma separated and trimmed. A name with no micro-server row is skipped.
        String[] split = productName.split(",");
        List<String> files = new ArrayList<>();
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
        for (String str : split) {
            String server = str.trim();
            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByProductName(server);
            if (map == null) {
                continue;
            }
            String packageName = (String) map.get("package_name");
            Integer isMerge = (Integer) map.get("is_merge");
            String ifMerge = (String) map.get("if_merge");
            // The source path depends on the package name and on both merge flags from the same
            // row.
            String source = this.getPackgeSource(packageName, ifMerge, isMerge);
            String target = dir + File.separator + packageName;
            SendWsProcessor.getInstance().sendWebsocketHavePage(targetMachineId, "正在准备安装包：" + packageName);
            if (isMaster) {
                FileUtil.copyFileUsingFileChannels(source, target);
            } else {
                files.add(source);
                HttpClient.postUpdateSecurity(machineInfo.getIp(), false, dir, files);
            }
        }
    }

    /**
     * 通过url获取ip和端口
     */
    public String getHostIpAndPort(String service) {
        String ipAndPort = "";
        int i = service.indexOf("//") + 2;
        int end = StringUtils.ordinalIndexOf(service, "/", 3);
        if (end == -1) {
            ipAndPort = service.substring(i);
        } else {
            ipAndPort = service.substring(i, end);
        }
        return ipAndPort;
    }

    /**
     * 校验周边服务的选择：服务名不能为空，需要nginx的集群服务必须选择服务器
     *
     * @param requestBody
     * @return
     */
    public JsonResponse checkAroundSelect(Map<String, Object> requestBody) {
        // aroundServerList must be present in the body, or the loop throws.
        List<Map<String, Object>> aroundServerList = (List<Map<String, Object>>) requestBody.get("aroundServerList");
        List<String> serverNameList = new ArrayList<>();
        // All names are validated first, so an empty serverName is reported before any missing
        // machine.
        for (Map<String, Object> map : aroundServerList) {
            String serverName = (String) map.get("serverName");
            if (StringUtils.isEmpty(serverName)) {
                return failed("serverName不能为空");
            }
            serverNameList.add(serverName);
        }
        for (Map<String, Object> map : aroundServerList) {
            String serverName = (String) map.get("serverName");
            // Only services in clusterNeedNginx need targetMachineId.
            if (!Arrays.asList(clusterNeedNginx).contains(serverName)) {
                continue;
            }
            String machineIds = (String) map.get("targetMachineId");
            if (StringUtils.isEmpty(machineIds)) {
                return failed(serverName + "未选择服务器");
            }

            String[] split = machineIds.split(",");
            if (split.length == 1) {
            }
        }
        // A null result means the selection passed. A non-null result carries the failure.
        return null;
    }

    /**
     * 将服务更新成单点服务，并将非专项服务合并到E10
     */
    public JsonResponse updateAloneServers(List<String> aroundList, String taskId) {
        List<Object[]> batchArgs = new ArrayList<>();
        for (String around : aroundList) {
            // Row values are 0, taskId and service name, in the order updateInstallBatch binds
            // them.
            batchArgs.add(new Object[]{0, taskId, around});
        }
        // Skips the batch call when aroundList is empty.
        if (batchArgs.size() != 0) {
            ServerInstallManager.getInstance().updateInstallBatch(batchArgs);
        }
        List<Map<String, Object>> mergeMicroInfoByTid = ServerInstallManager.getInstance().getMergeMicroInfoByTid(taskId);
        List<MergeModule> mergeList = new ArrayList<>();
        List<Object[]> setUpdate = new ArrayList<>();
        for (Map<String, Object> map : mergeMicroInfoByTid) {
            String server_name = (String) map.get("server_name");
            // Special services keep their own install and are not merged into E10.
            if (ServiceUtil.isSpecial(server_name)) {
                continue;
            }
            MergeModule merge = new MergeModule();
            merge.setMergeStatus(1);
            merge.setModuleName("E10");
            merge.setModuleInclude((String) map.get("module"));
            merge.setServiceName("E10");
            merge.setServiceInclude((String) map.get("server_name"));
            String mainDB = (String) map.get("main_db");
            // Only "eteams" keeps its own db name. Every other main_db, including null, is grouped
            // under "ecology", while dbInclude keeps the raw value.
            if ("eteams".equals(mainDB)) {
                merge.setDbName("eteams");
            } else {
                merge.setDbName("ecology");
            }
            merge.setDbInclude(mainDB);
            mergeList.add(merge);
            setUpdate.add(new Object[]{1, "E10", taskId, (String) map.get("server_name")});
        }
        // Old merge rows are deleted before saving, so running this again for the same task
        // replaces the rows instead of duplicating them.
        MergeModuleManager.getInstance().deleteByTid(taskId);

        MergeModuleManager.getInstance().saveBatch(mergeList, taskId);
        ServerInstallManager.getInstance().updateInstallModuleBatch(setUpdate);
        InstallMergeService installMergeService = new InstallMergeService();
        // The outcome of confirm2 becomes the outcome of this method.
        JsonResponse confirm = installMergeService.confirm2(taskId);
        return confirm;
    }

    /**
     * 将任务中的服务更新为单体安装方式
     */
    public void updateAloneInstall(String taskId) {
        // Steps run in this order: first the task-wide alone update, then non-merged services are
        // flagged 2, and last the merge into E10.
        ServerInstallManager.getInstance().updateAloneInstall(taskId);

        List<String> serviceList = ServerInstallManager.getInstance().queryNotMergeService(taskId);
        List<Object[]> batchArgs = new ArrayList<>();
        for (String service : serviceList) {
            batchArgs.add(new Object[]{2, taskId, service});
        }
        if (batchArgs.size() != 0) {
            ServerInstallManager.getInstance().updateInstallBatch(batchArgs);
        }
        List<String> aloneList = new ArrayList<>();
        // The list is empty, so no service is flagged 0 and only the merge step has an effect. The
        // returned response is ignored.
        updateAloneServers(aloneList, taskId);
    }

    /**
     * 获取所有的要安装的服务
     *
     * @return
     */
    public List<Map<String, Object>> queryAllInstallServer(String taskId) {
        // Both paging arguments are null, and only the page content is returned.
        PageInfo<Map<String, Object>> queryForPage = ServerInstallManager.getInstance().queryServerInstallForPage(taskId, null, null);
        return queryForPage.getContent();
    }

    /**
     * 补充安装
     *
     * @param taskId
     * @return
     */
    public JsonResponse incrementInstall(String taskId) {
        // 将原来注册的站点启用
        MicroServerManager.getInstance().updateEnable(taskId);
        // 将录入已完成改为进行中
        ServerInstallTaskManager.getInstance().updateTask(taskId, 1);
        // Branches are tested in this order and the first match wins. The IM, secdev and
        // Elasticsearch branches return directly, so they skip the version update, status 4 and
        // the E10 cleanup below.
        if (this.onlyWeaverIM(taskId)) {
            // 只补充安装IM时走IM的补充安装逻辑
            return this.incrementInstallIM(taskId);
        } else if (this.isInstallExtendSecdev(taskId)) {
            InstallSecdevService secdevService = new InstallSecdevService();
            return secdevService.autoInstall(taskId);
        } else if (this.isInstallElasticsearch(taskId)) {
            InstallAddService addService = new InstallAddService();
            return addService.installElasticsearch(taskId);
        } else if (this.onlyIdeAndServerless(taskId)) {
            ServerInstallTaskManager.getInstance().updateTask(taskId, 1, "serverless", DeployEnum.ADD.getType());
            String msg = "EC10补充安装 [1/2] 本次仅安装serverless或ide";
            SendInstallMsg.sendInstallMsg(msg);
            writeLog("【补充安装】本次仅安装serverless或ide");
            InstallIdeService ideInstallService = new InstallIdeService();
            boolean install = ideInstallService.install(taskId);
            if (!install) {
                msg = "EC10补充安装 [-/-] ide和serverless安装失败";
                SendInstallMsg.sendInstallMsg(msg);
                writeLog("【补充安装】ide和serverless安装失败");
                return failed("ide和serverless安装失败");
            }
            msg = "EC10补充安装 [2/2] 安装 serverless/ide 成功";
            SendInstallMsg.sendInstallMsg(msg);
        } else {
            String msg = "EC10单体补充安装 [1/7] 安装周边服务";
            msg = "EC10单体补充安装 [2/7] 处理配置中";
            SendInstallMsg.sendInstallMsg(msg);
            // Each step returns null on success. Any non-null response stops the run, and the task
            // is left at status 1.
            JsonResponse res = incrementConfig(taskId);
            if (res != null) {
                msg = "EC10单体补充安装 [-/-] 处理配置失败";
                SendInstallMsg.sendInstallMsg(msg);
                return res;
            }
            msg = "EC10单体补充安装 [3/7] 数据库初始化中";
            SendInstallMsg.sendInstallMsg(msg);
            res = increamentInitDb(taskId);
            if (res != null) {
                msg = "EC10单体补充安装 [-/-] 数据库初始化失败";
                SendInstallMsg.sendInstallMsg(msg);
                return res;
            }
            msg = "EC10单体补充安装 [5/7] 补充安装服务中";
            SendInstallMsg.sendInstallMsg(msg);
            InstallMicroService installMicroService = new InstallMicroService();
            boolean b = installMicroService.installMicroServer(taskId);
            if (!b) {
                return failed("补充安装服务失败");
            }
            // 安装专项服务
            res = new InstallMicroService().installSpecial(taskId);
            if (res != null) {
                msg = "EC10单体补充安装 [-/-] 专项服务安装失败";
                SendInstallMsg.sendInstallMsg(msg);
                return res;
            }
            msg = "EC10单体补充安装 [6/7] 补充安装前端中";
            SendInstallMsg.sendInstallMsg(msg);
            res = incrementFront(taskId);
            if (res != null) {
                msg = "EC10单体补充安装 [-/-] 补充安装前端失败";
                SendInstallMsg.sendInstallMsg(msg);
                return res;
            }
            // 启动补充安装的服务
            try {
                // An interrupted start is logged and turned into a failed response instead of
                // being rethrown.
                res = installMicroService.incrementStartServer(taskId);
                if (res != null) {
                    return res;
                }
            } catch (InterruptedException e) {
                writeErrorLog("补充的服务启动失败,原因：", e);
                return failed("补充的服务启动失败");
            }
            res = incrementBackserverConfig(taskId);
            if (res != null) {
                return res;
            }
        }
        String msg = "";
        // Reached only by the serverless/ide branch and the full increment branch.
        JsonResponse updateInstallVersion = new InstallMicroService().updateInstallVersion(taskId);
        if (updateInstallVersion != null) {
            msg = "EC10单体补充安装 [-/-] 更新版本失败";
            SendInstallMsg.sendInstallMsg(msg);
            return updateInstallVersion;
        }
        // Status 4 is set only after the version update succeeds.
        ServerInstallTaskManager.getInstance().updateTask(taskId, 4);
        MergeModule byTid = MergeModuleManager.getInstance().queryMergeModule(taskId, "E10");
        // The cleanup runs only when an E10 merge module exists for the task.
        if (byTid != null) {
            // 存在E10合并节点时，删除E10之外的微服务记录
            MicroServerManager.getInstance().deleteMicroServerOther("E10", taskId);
        }
        msg = "EC10单体补充安装完成";
        SendInstallMsg.sendInstallMsgAndEnd(msg);
        return successed(true);
    }

    /**
     * 单独安装weaver-im服务
     *
     * @param taskId
     * @return
     */
    public JsonResponse incrementInstallIM(String taskId) {
        // 将页面上原有的服务设置为启用
        MicroServerManager.getInstance().updateEnable(taskId);
        InstallMicroService imService = new InstallMicroService();
        // The database is initialised before any IM config is pushed or the service is installed.
        JsonResponse imResponse = this.increamentInitDb(taskId);
        if (imResponse != null) {
            return imResponse;
        }
        // 如果要安装im，但是上次没安装成功，那就从安装im重新开始
        List<Map<String, Object>> list = ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", "weaver-im");
        // With no weaver-im row, the step status is left unchanged.
        if (ObjectUtils.isNotEmpty(list)) {
            Integer status = (Integer) list.get(0).get("status");
            if (status != 4) {
                // 把状态update为0，安装进度重新从安装IM服务开始展示
                this.updateStepStatus("install_im", taskId, "0");
            }
        }
        // Each step returns null on success. The first non-null response stops the install.
        JsonResponse pushImConfig = pushImConfig(taskId);
        if (pushImConfig != null) {
            return pushImConfig;
        }
        JsonResponse jsonResponse = imService.installIMServer(taskId);
        if (jsonResponse != null) {
            return jsonResponse;
        }
        JsonResponse updateInstallVersion = new InstallMicroService().updateInstallVersion(taskId);
        if (updateInstallVersion != null) {
            return updateInstallVersion;
        }
        // 重新保存切换im的配置文件
        JsonResponse imNginxConfig = updateImNginxConfig(taskId);
        if (imNginxConfig != null) {
            return imNginxConfig;
        }
        JsonResponse imDomainUrl = updateImDomainUrl(taskId);
        if (imDomainUrl != null) {
            return imDomainUrl;
        }
        // 将im部分的安装服务更新到原来成功的服务列表里面
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        ServerMachineManager.getInstance().updateTaskId(taskId, successTaskId);
        SqlFileLogInfoManager.getInstance().updateTaskId(taskId, successTaskId);
        ServerInstallTaskManager.getInstance().deleteTask(taskId);

        return successed("补充IM完成");
    }

    /**
     * 补充安装IM的时候，如果依赖云桌面就需要推送配置
     */
    public JsonResponse pushImConfig(String taskId) {
        // 如果不使用云桌面的配置，立即返回null
        if (!ImUtil.useEnvProp()) {
            return null;
        }
        // weaver-env and weaver-cache must be fetched before the db and env values are written
        // into weaver-im.properties.
        JsonResponse imConfigResponse = getImConfig(taskId);
        if (imConfigResponse != null) {
            return imConfigResponse;
        }
        EnvConfigService envConfigService = new EnvConfigService();
        boolean envProp = envConfigService.updateEnvDbProp(taskId, "weaver-im", "weaver-im.properties");
        if (!envProp) {
            writeLog("weaver-im", "", "修改im相关的db配置失败");
            return failed("修改im相关的db配置失败");
        }
        boolean envImProp = envConfigService.updateIMConfig(taskId);
        if (!envImProp) {
            writeLog("weaver-im", "", "修改im相关的env配置失败");
            return failed("修改im相关的env配置失败");
        }
        return null;
    }

    /**
     * 补充安装IM时获取原来的配置，并准备weaver-im.properties
     */
    private JsonResponse getImConfig(String taskId) {
        // 先从nacos获取配置文件
        boolean propByTid = getPropByTid(taskId, "weaver-env.properties");
        if (!propByTid) {
            return failed("weaver-env.properties获取失败");
        }
        boolean getCache = getPropByTid(taskId, "weaver-cache.properties");
        if (!getCache) {
            return failed("weaver-cache.properties获取失败");
        }
        // The template from ECOLOGY_SERVICE overwrites any existing weaver-im.properties in the
        // task's target folder.
        String path = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-im.properties";
        File copyFile = cn.hutool.core.io.FileUtil.copy(InstallConstant.ECOLOGY_SERVICE + "weaver-im.properties", path, true);
        if (copyFile == null) {
            writeLog("weaver-im", "", "source文件复制失败");
            return failed("source文件复制失败");
        }
        path = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-im.properties";
        copyFile = cn.hutool.core.io.FileUtil.copy(InstallConstant.ECOLOGY_SERVICE + "weaver-im.properties", path, true);
        if (copyFile == null) {
            writeLog("weaver-im", "", "source文件复制失败");
            return failed("source文件复制失败");
        }
        return null;
    }

    /**
     * 获取相应的配置文件
     */
    private boolean getPropByTid(String taskId, String proName) {
        // Fetched files go to NACOS_FILE_PATH/taskId/source/, and copies go to the matching
        // target/ folder.
        String path = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source" + File.separator;
        String result = path + proName;
        try {
            writeLog("weaver-im", "", "开始获取" + proName);
            boolean propFile = NacosUtil.getPropFile(proName, path);
            writeLog("weaver-im", "", proName + "获取结果：" + propFile);
            if (!propFile) {
                return false;
            }
        } catch (Exception e) {
            // Any exception from the Nacos fetch is logged and reported as false.
            writeErrorLog("weaver-im", "获取配置发生异常，path=" + result + ",原因：", e);
            return false;
        }
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + proName;
        // 将source下的文件复制到target中，类似于备份
        File copyFile = cn.hutool.core.io.FileUtil.copy(result, target, true);
        if (copyFile == null) {
            writeLog("weaver-im", "", "source文件复制失败");
            return false;
        }
        return true;
    }
}
