package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.ObjectUtils;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.request.CheckModelReq;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.common.util.ProgressUtils;
import weaver.monitor.util.PropUtil;

/**
 * Entry points for installing the single-machine (all-in-one) deployment,
 * both on Linux and on Windows, along with the config push and WAR merge
 * steps they share.
 */
public class InstallAloneService extends InstallBaseService {


    /**
     * nginx and e10-front appear in both this list and noRequireAround.
     */
    public static String[] requireAround = {
            "rabbitmq", "redis", "nginx", "e10-front"
    };
    public static String[] noRequireAround = {
            "nginx", "e10-front"
    };
    public static String[] clusterNeedNginx = {
            "nacos", "mongodb", "e10-front", "rabbitmq"
    };

    public static String[] needMongo = {
            "weaver-inc-book-service", "weaver-inc-biz-service", "weaver-inc-log-service",
            "weaver-inc-mail-service", "weaver-inc-file-service", "weaver-inc-third-service",
            "weaver-im"
    };
    public static String[] needKafka = {
            "weaver-data-model-service"
    };
    public static String[] needEs = {
            "weaver-esearch-data-service"
    };

    /**
     * 需要配置用户名的中间件
     */
    private final String[] needUser = {"nacos", "mongodb", "rabbitmq", "elasticsearch"};

    /**
     * 需要配置密码的中间件
     */
    private final String[] needPassword = {"nacos", "mongodb", "rabbitmq", "redis", "elasticsearch"};

    private final String mergeToolPath = InstallConstant.PACKAGE_PATH + File.separatorChar + "e10-allinone-tools-1.0.0";
    private final String mergePath = mergeToolPath + "merge" + File.separator;
    private final String[] useDBName = {DBTypeEnum.ORACLE.orgindbType(), DBTypeEnum.DM.orgindbType(), DBTypeEnum.PG.orgindbType(), DBTypeEnum.ST.orgindbType(), DBTypeEnum.OBORACLE.orgindbType()};

    /**
     * The static fields below are shared by every instance and every task in the JVM.
     */
    public static List<String> machineIdList = null;

    private static MonitorAgentService server = new MonitorAgentService();
    private static Map<String, String> StartErrorMap = new HashMap<String, String>();

    public static CheckModelReq checkModel;

    public static LinkedHashMap<String, String> serverInfoMessage = new LinkedHashMap<>();


    /**
     * Runs the whole all-in-one install for one task and picks the Linux or Windows flow. Any
     * failure is reported to the progress channel before returning, whether it comes back as a
     * response or is thrown.
     */
    public JsonResponse autoInstall(String taskId, Integer isClearAround, Integer isClearE10) {
        LogUtil.writeLog("进入autoInstall");
        InstallConfigUtil.updateConfig(taskId, "autoInstall", "1");
        // A SQL-only install returns here, before any extra IPs are set, any counters are pushed
        // or machine status is reset.
        if (onlySql()) {
            return onlySqlInstall(taskId);
        }
        setMoreIp(taskId);
        JsonResponse result = null;
        // Every failure message points the user at logs/install.log under the package path.
        String errorMsg = "，详情见" + InstallConstant.PACKAGE_PATH + File.separator + "logs" + File.separator + "install.log";
        try {
            // Stage "1" is reported to two count endpoints. Later stages use the same stage codes,
            // "2" to "4".
            pushInstall(taskId, "1", "http://203.0.113.10:20600/papi/secondev/cm/installCount");
            pushInstall(taskId, "1", "https://www.vendor.example/papi/secondev/cm/installCount");
            ServerMachineManager.getInstance().updateStatus(0);
            if (isWindows()) {
                result = autoInstallWin(taskId, isClearAround, isClearE10);
            } else {
                result = autoInstallLinux(taskId, isClearAround, isClearE10);
            }
            // Only sends the generic failure message when the progress bar is not already
            // highlighted. This keeps a more specific error, sent by a step that failed earlier,
            // from being overwritten.
            if (!result.isSuccess() && !ProgressUtils.nowPercent.getHighlight()) {
                ProgressUtils.sendProgressMessage("installLoadingProgress", "安装失败" + errorMsg, true);
                ProgressUtils.stopProgress();
            }
            return result;
        } catch (Exception e) {
            writeErrorLog("安装失败，原因：", e);
            ProgressUtils.sendProgressMessage("installLoadingProgress", "安装异常" + errorMsg, true);
            ProgressUtils.stopProgress();
            // The thread name carries the outcome: "-5" after an exception here or in either flow,
            // "-4" after a finished run.
            Thread.currentThread().setName("ServerInstallTaskManager-5");

            return failed("安装发生异常");
        }
    }

    /**
     * Linux flow. Every step returns null on success or a response on failure, and the first
     * non-null response ends the install. The order matters: the JDK and surrounding services come
     * first, then the config push, then the WAR merge and its MD5 file, then the app server, DB
     * init, port and nginx changes, IM, version records, the first start, images and container
     * follow-up.
     */
    public JsonResponse autoInstallLinux(String taskId, Integer isClearAround, Integer isClearE10) {
        InstallMicroService installMicroService = new InstallMicroService();
        installMicroService.updateSyncDataService(taskId);
        MicroServerManager.getInstance().updateEnable(taskId);
        installMicroService.getServersStatus(taskId, 0);
        ServerInstallTaskManager.getInstance().updateTask(taskId, 1);
        Map<String, Object> propMap = new HashMap<>();
        ServerMachineManager.getInstance().updateStatus(0);
        // Writes an empty property map to the install config file before any step runs.
        PropUtil.putSafeObjectProperties(InstallConstant.INSTALL_CONFIG_PATH, propMap);
        try {
            installFontConfig(taskId);
            // A failed IPv6 change stops the install before any service is touched.
            boolean b = disableIPv6(taskId);
            if (!b) {
                writeLog("ipv6处理失败");
                return failed("ipv6处理失败");
            }
            JsonResponse jdkByTid = createJdkByTid(taskId);
            if (jdkByTid != null) {
                return jdkByTid;
            }
            JsonResponse jsonResponse = clearAndStartAroundBar(taskId, isClearAround);
            if (jsonResponse != null) {
                return jsonResponse;
            }

            JsonResponse mysqlResult = new InstallMicroService().installMysql(taskId);
            if (mysqlResult != null) {
                // The MySQL result is wrapped by failed() rather than returned as it is, unlike
                // the other step results.
                return failed(mysqlResult);
            }

            String msg = "安装周边服务中";
            ProgressUtils.sendProgress("installLoadingProgress", 4, msg);
            JsonResponse aroundResult = installMicroService.installAround(taskId);
            if (aroundResult != null) {
                return aroundResult;
            }

            JsonResponse e10Res = clearAndStartE10Bar(taskId, isClearE10);
            if (e10Res != null) {
                return e10Res;
            }

            msg = "修改并推送配置文件中";
            ProgressUtils.sendProgress("installLoadingProgress", 1, msg);
            JsonResponse configResult = pushConfig(taskId);
            if (configResult != null) {
                return configResult;
            }

            msg = "合并war包中";
            JsonResponse mergePackage = getMergePackage(taskId);
            if (mergePackage != null) {
                return mergePackage;
            }

            JsonResponse mergeMD5Json = createMergeMD5Json(taskId);
            if (mergeMD5Json != null) {
                return mergeMD5Json;
            }
            msg = "安装单体服务中";
            JsonResponse appServerResult = installMicroService.installAppServer(taskId);
            if (appServerResult != null) {
                return appServerResult;
            }

            sendFront(taskId);
            updateE10Config(taskId);
            updateDeploymentConfig(taskId);


            msg = "初始化数据库中";
            // On a DB init failure the server status is set to 3 before returning. The finally
            // block then still calls getServersStatus with 2.
            JsonResponse initResult = installMicroService.initDB(taskId);
            if (initResult != null) {
                getServersStatus(taskId, 3);
                return initResult;
            }

            // Adding web port 20600 is required. Its failure blocks the install, as does the nginx
            // allow change after it.
            JsonResponse result = updateE10WebPort(taskId, "20600");
            if (result != null) {
                writeLog("添加20600端口失败，阻断安装");
                return result;
            }
            JsonResponse updateNginxAllow = updateNginxAllow(taskId);

            if (updateNginxAllow != null) {
                writeLog("添加nginx的allow失败，阻断安装");
                return updateNginxAllow;
            }

            // Server ids are synced only after DB init and the port changes have succeeded.
            installMicroService.syncServerId(taskId);

            msg = "安装IM中";
            ProgressUtils.sendProgress("installLoadingProgress", 4, msg);
            JsonResponse imServerResult = installMicroService.installIMServer(taskId);
            if (imServerResult != null) {
                return imServerResult;
            }
            JsonResponse specialResult = new InstallMicroService().installSpecial(taskId);
            if (specialResult != null) {
                return specialResult;
            }
            JsonResponse saveInstallVersionResponse = installMicroService.saveInstallVersion(taskId);
            if (saveInstallVersionResponse != null) {
                return saveInstallVersionResponse;
            }
            JsonResponse saveE10Version = saveE10Vserion(taskId);
            if (saveE10Version != null) {
                LogUtil.writeLog("保存E10的安装包基线版本失败，停止安装");
                return saveE10Version;
            }
            installMicroService.saveInstallInfo(taskId);
            installMicroService.getServersStatus(taskId, 2);
            // Stage "2" is pushed once everything is installed and the versions are saved, before
            // the first start of all services.
            pushInstall(taskId, "2", "https://www.vendor.example/papi/secondev/cm/installCount");
            msg = "安装完成，开始首次启动所有服务，根据机器性能，总耗时约15~30分钟，请耐心等待 ......";
            ProgressUtils.sendProgress("installLoadingProgress", null, msg);
            updateSecondev(taskId);
            // The Linux flow also calls startServerWin to start the services.
            JsonResponse startResult = startServerWin(taskId);
            if (startResult != null) {
                return startResult;
            }
            pushInstall(taskId, "3", "https://www.vendor.example/papi/secondev/cm/installCount");
            JsonResponse imagesResult = new InstallContainerService().makingImages(taskId);
            if (imagesResult != null) {
                return imagesResult;
            }
            JsonResponse afterInstall = containerAfterInstall(taskId);
            if (afterInstall != null) return afterInstall;

            Thread.currentThread().setName("ServerInstallTaskManager-4");
            pushInstall(taskId, "4", "http://203.0.113.10:20600/papi/secondev/cm/installCount");
            pushInstall(taskId, "4", "https://www.vendor.example/papi/secondev/cm/installCount");
            return finished(true);
        } catch (Exception e) {
            String msg = "单体安装出现异常";
            Thread.currentThread().setName("ServerInstallTaskManager-5");
            writeErrorLog("单体安装异常，原因：", e);
            return failed("单体安装异常");
        } finally {
            // Runs on every exit: success, an early return or an exception.
            installMicroService.getServersStatus(taskId, 2);
        }
    }


    /**
     * Windows flow. It differs from Linux in these ways: surrounding services are never cleared
     * (the flag is passed as 0 and isClearAround is ignored), E10 is cleared after the WAR merge,
     * DB init runs before the app server, and images are built before the first start.
     */
    public JsonResponse autoInstallWin(String taskId, Integer isClearAround, Integer isClearE10) {
        String msg = "开始安装，准备环境中...";

        InstallMicroService installMicroService = new InstallMicroService();
        ServerInstallTaskManager.getInstance().updateTask(taskId, 1);
        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        // If the machine list is empty it is rebuilt once. The flow then goes on without checking
        // the list again.
        if (ObjectUtils.isEmpty(serverMachineList)) {
            writeLog("serverMachine缺少数据，补偿一次");
            updateServerMachine(taskId);
            writeLog("serverMachine补偿完成");
        }
        saveInstalledInfo(taskId);
        MicroServerManager.getInstance().updateEnable(taskId);
        installMicroService.getServersStatus(taskId, 0);
        try {

            JsonResponse jdkByTid = createJdkByTid(taskId);
            if (jdkByTid != null) {
                return jdkByTid;
            }

            JsonResponse jsonResponse = clearAndStartAroundBar(taskId, 0);
            if (jsonResponse != null) {
                return jsonResponse;
            }
            JsonResponse mysqlResult = new InstallMicroService().installMysql(taskId);
            if (mysqlResult != null) {
                return failed(mysqlResult);
            }

            msg = "安装周边服务中";
            ProgressUtils.sendProgress("installLoadingProgress", 4, msg);
            SendInstallMsg.sendInstallMsg(msg);
            InstallAroundWinService installAroundWinService = new InstallAroundWinService();
            boolean b = installAroundWinService.autoInstall(taskId);
            if (!b) {
                getServersStatus(taskId, 3);
                return failed("周边服务安装失败");
            }
            msg = "修改配置文件中";
            ProgressUtils.sendProgress("installLoadingProgress", null, msg);
            JsonResponse configResult = pushConfig(taskId);
            if (configResult != null) {
                return configResult;
            }

            msg = "合并war包中";
            JsonResponse mergePackage = getMergePackage(taskId);
            if (mergePackage != null) {
                return mergePackage;
            }
            JsonResponse mergeMD5Json = createMergeMD5Json(taskId);
            if (mergeMD5Json != null) {
                return mergeMD5Json;
            }
            // isClearE10 is ignored here as well. 0 is always passed.
            JsonResponse e10Res = clearAndStartE10Bar(taskId, 0);
            if (e10Res != null) {
                return e10Res;
            }

            JsonResponse initResult = installMicroService.initDB(taskId);
            if (initResult != null) {
                return initResult;
            }
            JsonResponse result = updateE10WebPort(taskId, "20600");
            if (result != null) {
                writeLog("添加20600端口失败，阻断安装");
                return result;
            }
            msg = "安装单体服务中";
            ProgressUtils.sendProgress("installLoadingProgress", null, msg);
            JsonResponse appServerResult = installMicroService.installAppServer(taskId);
            if (appServerResult != null) {
                return appServerResult;
            }
            sendFront(taskId);
            updateE10Config(taskId);

            installMicroService.syncServerId(taskId);

            msg = "安装IM中";
            ProgressUtils.sendProgress("installLoadingProgress", null, msg);
            JsonResponse imServerResponse = installMicroService.installIMServer(taskId);
            if (imServerResponse != null) {
                return imServerResponse;
            }
            JsonResponse saveInstallVersionResponse = installMicroService.saveInstallVersion(taskId);
            if (saveInstallVersionResponse != null) {
                return saveInstallVersionResponse;
            }
            JsonResponse imagesResult = new InstallContainerService().makingImages(taskId);
            if (imagesResult != null) {
                return imagesResult;
            }
            installMicroService.saveInstallInfo(taskId);
            JsonResponse saveE10Version = saveE10Vserion(taskId);
            if (saveE10Version != null) {
                LogUtil.writeLog("保存E10的安装包基线版本失败，停止安装");
                return saveE10Version;
            }
            installMicroService.getServersStatus(taskId, 2);
            // The outer E10 address is logged and returned as the success payload.
            String webUrl = ServiceUtil.getOuterE10Addr(taskId);
            writeLog("安装完成,E10的访问地址为：" + webUrl);
            msg = "安装完成，开始首次启动所有服务，根据机器性能，总耗时约15~30分钟，请耐心等待 ......";
            SendInstallMsg.sendInstallMsgAndEnd(msg);
            pushInstall(taskId, "2", "https://www.vendor.example/papi/secondev/cm/installCount");
            ProgressUtils.sendProgress("installLoadingProgress", null, msg);
            updateSecondev(taskId);
            JsonResponse startResult = startServerWin(taskId);
            if (startResult != null) {
                return startResult;
            }
            pushInstall(taskId, "3", "https://www.vendor.example/papi/secondev/cm/installCount");

            Thread.currentThread().setName("ServerInstallTaskManager-4");
            pushInstall(taskId, "4", "http://203.0.113.10:20600/papi/secondev/cm/installCount");
            pushInstall(taskId, "4", "https://www.vendor.example/papi/secondev/cm/installCount");
            return successed(webUrl);
        } catch (Exception e) {
            Thread.currentThread().setName("ServerInstallTaskManager-5");
            LogUtil.writeErrorLog("安装单体异常，原因：", e);
            return failed("安装单体异常");
        }

    }


    /**
     * Pushes the generated config. The step is recorded under "nacos_push": "1" means done, so a
     * rerun skips it, and "5" means failed, so a rerun repeats it.
     */
    public JsonResponse pushConfig(String taskId) {
        String stepStatus = getStepStatus("nacos_push", taskId);
        writeLog("开始推送配置...");
        if ("1".equals(stepStatus)) {
            writeLog("已推送过，直接跳过");
            return null;
        }
        JsonResponse jsonResponse = updateNacosSetting(taskId);
        if (jsonResponse != null) {
            return jsonResponse;
        }
        // The instance is created and discarded. Only its constructor runs.
        new NacosService();
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nacos");
        // nacos.push is "1" only when a nacos surrounding server is registered, and "0" otherwise.
        if (ObjectUtils.isEmpty(mapList)) {
            PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "nacos.push", "0");
        } else {
            PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "nacos.push", "1");
        }
        try {
            ConfigProcess configProcess = ConfigProcess.getInstance();
            // A false return and an exception are both recorded as "5" with the same failure
            // message.
            boolean b = configProcess.install(taskId, "", true);
            if (!b) {
                updateStepStatus("nacos_push", taskId, "5");
                return failed("修改配置文件失败");
            }
            writeLog("配置文件推送完成...");
            updateStepStatus("nacos_push", taskId, "1");
            return null;
        } catch (Exception e) {
            writeErrorLog("配置文件推送异常，原因：", e);
            updateStepStatus("nacos_push", taskId, "5");
            return failed("修改配置文件失败");
        }

    }


    /**
     * Merges the WAR packages and records the result under "merge_war", using the same done/failed
     * codes as the config push. A failure part-way through leaves the WARs already merged in
     * place. A retry reruns the whole step.
     */
    public JsonResponse getMergePackage(String taskId) {

        String stepStatus = getStepStatus("merge_war", taskId);
        if ("1".equals(stepStatus)) {
            writeLog("已执行过合并war包，直接跳过");
            return null;
        }

        InstallMergeService mergeService = new InstallMergeService();

        // The merge tool is set up before the skip check on the service list below, so it runs
        // even when nothing needs merging.
        mergeService.initMergeTool();
        writeLog("开始合并war包...");


        //e10
        List<Map<String, Object>> microInfoByTid = ServerInstallManager.getInstance().getMergeMicroInfoByTid(taskId);
        // With no merge services the step is marked done at once. The independently installed
        // services below are then not merged either.
        if (microInfoByTid == null || microInfoByTid.size() == 0) {
            updateStepStatus("merge_war", taskId, "1");
            writeLog("没有查到要合并war包的服务，taskId=" + taskId + "，直接跳过");
            return null;
        }
        boolean b = mergeService.mergeWar2(taskId, microInfoByTid, "E10");
        writeLog("E10 合并结果：" + b);
        if (!b) {
            updateStepStatus("merge_war", taskId, "5");
            writeLog("合并war包失败");
            return failed("合并war包失败");
        }

        List<Map<String, Object>> aloneInstallList = ServerInstallManager.getInstance().getAloneMicroInfoByTid(taskId);
        if (aloneInstallList != null && aloneInstallList.size() != 0) {
            // Each independently installed service is merged on its own, as a one-element list
            // named by its server_name. The first failure stops the loop.
            for (Map<String, Object> map : aloneInstallList) {

                List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
                mapList.add(map);
                String serverName = (String) map.get("server_name");
                boolean result = mergeService.mergeWar(taskId, mapList, serverName);
                writeLog(serverName + " 合并结果：" + result);
                if (!result) {
                    updateStepStatus("merge_war", taskId, "5");
                    writeLog("合并war包失败");
                    return failed("需要独立安装的服务" + serverName + "合并失败");
                }
            }
        }
        writeLog("合并war包成功");
        updateStepStatus("merge_war", taskId, "1");
        return null;
    }



}
