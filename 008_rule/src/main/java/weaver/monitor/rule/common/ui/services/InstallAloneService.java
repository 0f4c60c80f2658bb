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
import java.util.Arrays;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.AroundServerEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.util.CheckUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.util.ExJarUtil;
import weaver.monitor.rule.common.ui.util.InstallUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.TomcatUtil;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.util.ImUtil;
import java.nio.file.Files;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.ui.imservice.service.ImConfigService;
import java.io.IOException;
import java.nio.charset.Charset;
import org.apache.commons.io.FileUtils;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.ui.util.ZipUtil;
import weaver.monitor.util.ZipUtils;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import org.apache.commons.lang3.SystemUtils;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.constant.AlongServerEnum;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.request.MachineInfoDTO;
import java.util.stream.Collectors;
import weaver.monitor.rule.common.ui.bean.ServerInstallDbInfo;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MonitorSettingManager;
import com.alibaba.fastjson.JSON;
import org.springframework.util.CollectionUtils;
import weaver.monitor.model.BaseException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import cn.hutool.http.HttpUtil;
import java.math.BigDecimal;
import javax.servlet.http.HttpServletRequest;
import weaver.monitor.rule.common.ui.services.doc.EmonitorDocService;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.common.SystemSetting;
import cn.hutool.core.date.DateUtil;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.CopyOption;
import java.util.Collections;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.util.WinRegUtil;
import weaver.monitor.vo.input.ServerConfigIptVO;
import java.util.function.Predicate;
import org.apache.commons.collections.map.HashedMap;

/**
 * Entry points for installing the single-machine (all-in-one) deployment,
 * both on Linux and on Windows, along with the config push and WAR merge
 * steps they share.
 *
 * Stand-alone install service: it lists the middleware a task needs, binds microservices to
 * machines with memory and port checks, and reports server and database settings for the install
 * pages.
 *
 * 单体安装
 *
 * Install steps whose public methods return null on success and a failure JsonResponse otherwise,
 * so a caller can stop at the first non-null result.
 *
 * Upgrade steps for a single-instance install: reinstall the E10 war and the front-end build on
 * each machine, and seed the service tables from serverinstall.json. Machines where
 * isMasterMonitor is true are handled with local file calls; all others go through RemoteFileUtil
 * by ip.
 *
 * Install steps for the stand-alone layouts: choosing and checking the install path, selecting
 * modules, and recording the machines for a task. Most methods return null or a success response
 * when a check passes.
 *
 * Single-machine install steps for one task: which services get installed, the database mode and
 * connection details, and memory estimates. Every method works on data keyed by taskId.
 *
 * 单体模式实现类
 *
 * 单独安装
 *
 * Install-flow service for the standalone install. It checks whether the E10 servers have started,
 * builds the post-install info dialog and its document bundle, and reports install status to a
 * configured URL.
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
    /**
     * Services in this list must have a target machine chosen in checkAroundSelect. Names are
     * matched exactly, so "Nacos" or "nacos " would skip the check.
     */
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
    // 需要用户名的中间件
    private final String[] needUser = {"nacos", "mongodb", "rabbitmq", "elasticsearch"};

    /**
     * 需要配置密码的中间件
     */
    // 需要密码的中间件
    private final String[] needPassword = {"nacos", "mongodb", "rabbitmq", "redis", "elasticsearch"};

    private final String mergeToolPath = InstallConstant.PACKAGE_PATH + File.separatorChar + "e10-allinone-tools-1.0.0";
    /**
     * Working root for merged service outputs; updateConfig expects one subdirectory per service
     * under mergePath/<taskId>/.
     */
    private final String mergePath = mergeToolPath + File.separator + "merge" + File.separator;
    /**
     * For these database types, getDbInfoNew leaves out newDbName and setDbInfoNew stores dbUser
     * as newDbName, so the two methods must use the same list.
     */
    /**
     * These are the database types whose new database name is the same as the user name (see
     * createDBScript).
     */
    private final String[] useDBName = {DBTypeEnum.ORACLE.orgindbType(), DBTypeEnum.DM.orgindbType(), DBTypeEnum.PG.orgindbType(), DBTypeEnum.ST.orgindbType(), DBTypeEnum.OBORACLE.orgindbType()};

    /**
     * The static fields below are shared by every instance and every task in the JVM.
     */
    public static List<String> machineIdList = null;

    private static MonitorAgentService server = new MonitorAgentService();
    /**
     * Static, so the messages are shared by every instance of this service.
     */
    private static Map<String, String> StartErrorMap = new ConcurrentHashMap<String, String>();

    /**
     * Holds the last request passed to checkMode. It is static, so every instance and every task
     * shares one value.
     */
    /**
     * Shared by all callers. It must be set before autoAssign runs, because its model value ("1",
     * "2" or "3") selects the branch. Any other value assigns nothing.
     */
    public static CheckModelReq checkModel;

    //服务安装信息
    /**
     * Static and insertion-ordered. Keys are label plus IP, so a repeated call for the same IP
     * overwrites its entry, while entries for other IPs remain.
     */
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


    /**
     * 获取中间件及其绑定机器列表
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> getAroundServiceList(String taskId) {
        List<Map<String, Object>> requireServices = new ArrayList<>();

        List<Map<String, Object>> aroundMap = this.getAroundService(taskId);
        for (Map<String, Object> around : aroundMap) {
            // 中间件名称
            String serverName = (String) around.get("serverName");
            // 如果独立安装的es  只展示es
            if (isInstallElasticsearch(taskId) && !"elasticsearch".equals(serverName)) {
                continue;
            }

            // 绑定机器列表
            List<Map<String, Object>> serviceInfos = MicroServerManager.getInstance().queryByServerNameAndTid(serverName, taskId);
            // 绑定机器
            List<Map<String, Object>> machineList = new ArrayList<>();
            // 是否是独立安装
            String isExternalInstall = PropUtil.getProperties(InstallConstant.AROUND_CONFIG_PATH, serverName);
            // 未配置时视为非独立安装
            if (StringUtils.isBlank(isExternalInstall)) {
                // A blank or missing property counts as not externally installed.
                isExternalInstall = "0";
            }

            // With no bound machines, one default row is built from AroundServerEnum.
            if (serviceInfos == null || serviceInfos.size() == 0) {
                Map<String, Object> machineMap = new HashMap<>();
                // 安装端口
                machineMap.put("port", AroundServerEnum.getport(serverName));
                // 安装目录
                if (isWindows()) {
                    machineMap.put("installPath", AroundServerEnum.getInstallPathWin(serverName));
                } else {
                    machineMap.put("installPath", AroundServerEnum.getInstallPath(serverName));
                }
                // 备注
                machineMap.put("remark", AroundServerEnum.getRemark(serverName));
                // 是否是独立安装
                if ("1".equals(isExternalInstall)) {
                    // For external installs, only the first stored record is used. machineId and
                    // machineName both take its ip value.
                    List<Map<String, Object>> mapList = AroundServerManager.getInstance().getServiceByTid(taskId, serverName);
                    if (ObjectUtils.isEmpty(mapList)) {
                        machineMap.put("port", String.valueOf(AroundServerEnum.getport(serverName)));
                        machineMap.put("installPath", AroundServerEnum.getInstallPath(serverName));
                        // No stored record means the row falls back to internal defaults with
                        // isExternalInstall "0".
                        machineMap.put("isExternalInstall", "0");
                    } else {
                        machineMap.put("ip", (String) mapList.get(0).get("ip"));
                        machineMap.put("machineId", mapList.get(0).get("ip"));
                        machineMap.put("machineName", (String) mapList.get(0).get("ip"));
                        machineMap.put("port", (String) mapList.get(0).get("port"));
                        machineMap.put("isExternalInstall", isExternalInstall);
                    }
                } else {
                    // 安装端口
                    machineMap.put("port", String.valueOf(AroundServerEnum.getport(serverName)));
                    // 安装目录
                    machineMap.put("installPath", AroundServerEnum.getInstallPath(serverName));
                    // 标记为内部服务器
                    machineMap.put("isExternalInstall", "0");
                }

                // 用户名和密码
                if (Arrays.asList(needUser).contains(serverName)) {
                    // Empty values make the credential fields appear only for middleware listed in
                    // needUser and needPassword.
                    machineMap.put("username", "");
                }
                if (Arrays.asList(needPassword).contains(serverName)) {
                    machineMap.put("password", "");
                }
                // 获取Redis-Mode
                if("redis".equals(serverName)){
                    String redisMode = InstallConfigUtil.getConfig(taskId, "redis_mode");
                    machineMap.put("redisMode",redisMode);
                }
                machineList.add(machineMap);
            } else {
                // 存在传入的绑定机器列表
                for (Map<String, Object> info : serviceInfos) {
                    Map<String, Object> machineMap = new HashMap<>();
                    machineMap.put("id", info.get("id"));
                    machineMap.put("ip", info.get("ip"));
                    MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById((String) info.get("machineId"));
                    machineMap.put("machineName", machineInfoById.getMachineName());
                    machineMap.put("machineId", info.get("machineId"));
                    machineMap.put("port", info.get("serverPort"));
                    machineMap.put("installPath", info.get("installPath"));
                    // 备注
                    machineMap.put("remark", AroundServerEnum.getRemark(serverName));
                    machineMap.put("isExternalInstall", isExternalInstall);
                    // 用户名和密码
                    List<Map<String, Object>> serviceByTid = AroundServerManager.getInstance().getServiceByTid(taskId, serverName);
                    if (serviceByTid == null || serviceByTid.size() == 0) {
                        if (Arrays.asList(needUser).contains(serverName)) {
                            machineMap.put("username", "");
                        }
                        if (Arrays.asList(needPassword).contains(serverName)) {
                            machineMap.put("password", "");
                        }
                    } else {
                        Map<String, Object> aroundMapByName = serviceByTid.get(0);
                        if (Arrays.asList(needUser).contains(serverName)) {
                            machineMap.put("username", aroundMapByName.get("username"));
                        }
                        if (Arrays.asList(needPassword).contains(serverName)) {
                            machineMap.put("password", aroundMapByName.get("password"));
                        }
                    }
                    // 获取Redis-Mode
                    if("redis".equals(serverName)){
                        String redisMode = InstallConfigUtil.getConfig(taskId, "redis_mode");
                        machineMap.put("redisMode",redisMode);
                    }
                    machineList.add(machineMap);
                }
            }
            around.put("machineList", machineList);
            requireServices.add(around);
        }
        return requireServices;
    }

    /**
     * 获取需要的中间件
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> getAroundService(String taskId) {
        List<Map<String, Object>> aroundList = new ArrayList<>();

        // 是否只安装e10的服务
        if(!isAddStandAlone(taskId)) {
            for (String s : requireAround) {
                // windows e10-front 不安装
                if (isWindows() && "e10-front".equals(s)) {
                    continue;
                }
                // 容器方式安装 nginx 时不安装 e10-front
                if (ServiceUtil.isContainerServer("nginx") && "e10-front".equals(s)) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("serverName", s);
                map.put("required", 1);
                aroundList.add(map);
            }
        }

        // 判断是否需要该中间件
        if (checkNeedServer(needMongo, taskId, "mongodb")) {
            Map<String, Object> map = new HashMap<>();
            map.put("serverName", "mongodb");
            map.put("required", 1);
            aroundList.add(map);
        }
        // Elasticsearch is needed either by a dependent service or by a separate install.
        if (checkNeedServer(needEs, taskId, "elasticsearch") || isInstallElasticsearch(taskId)) {
            Map<String, Object> map = new HashMap<>();
            map.put("serverName", "elasticsearch");
            map.put("required", 1);
            aroundList.add(map);
        }
        return aroundList;
    }

    /**
     * 返回true 才需要安装
     *
     * @param serviceNames
     * @param taskId
     * @param serverName
     * @return
     */
    private boolean checkNeedServer(String[] serviceNames, String taskId, String serverName) {
        // Migration tasks are checked against the last successful task id. The stand-alone check
        // below also uses that replaced id.
        if (EnvCheck.checkTaskFromMigration(taskId)) {
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }

        // 独立安装 如果已安装 则不需要安装 使用之前的组件
        if(isAddStandAlone(taskId)) {
            boolean exists = ServerMachineManager.getInstance().checkInstalled(serverName);
            if (exists) {
                return false;
            }
        }

        // nacos 按已安装服务数判断，其他中间件按依赖它的服务判断
        if ("nacos".equals(serverName)) {
            List<String> servicelist = ServerInstallManager.getInstance().queryAllInstalledService(taskId);
            if (servicelist != null && servicelist.size() > 1) {
                return true;
            }
        } else {
            for (String serviceName : serviceNames) {
                Integer integer = ServerInstallManager.getInstance().queryServerInstallByServerName(taskId, serviceName);
                if (integer != null && integer.intValue() > 0) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 获取服务器信息
     *
     * @param taskId
     * @return
     */
    public Map<String, Object> getServerInfo(String taskId) {
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndTypeGroupByName(taskId, "E10_MICRO");
        Map<String, Object> serverMap = new HashMap<>();
        // With no E10_MICRO binding, there is no ip, and the default port and path for the OS are
        // returned.
        if (maps == null || maps.size() == 0) {
            // 端口
            serverMap.put("port", PortConstant.STARTPORT);
            // 安装目录
            if (isWindows()) {
                serverMap.put("installPath", "D:\\WEAVER");
            } else {
                serverMap.put("installPath", "/opt/e10");
            }
            return serverMap;
        }
        // Only the first grouped row is reported.
        Map<String, Object> stringObjectMap = maps.get(0);
        serverMap.put("ip",stringObjectMap.get("ip"));
        serverMap.put("port", stringObjectMap.get("server_port"));
        serverMap.put("installPath", stringObjectMap.get("install_path"));
        return serverMap;
    }


    /**
     * 更新服务器的安装根路径
     *
     * @param requestBody
     * @return
     */
    public boolean updateInstallPath(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        String installPath = (String) requestBody.get("path");
        String nfsPath = (String) requestBody.get("nfsPath");
        String jdkPath = (String) requestBody.get("jdkPath");
        // The database row is updated first. If writing the config file then fails, that row
        // update is not undone.
        boolean b = MicroServerManager.getInstance().updataInstallPath(taskId, "E10_MICRO", installPath);

        if (!b) {
            writeLog("更新server_machine的installPath失败");
            return false;
        }

        if (isWindows()) {
            // windows需要转译路径
            jdkPath = jdkPath.replace("\\", "\\\\");
            installPath = installPath.replace("\\", "\\\\");
            nfsPath = nfsPath.replace("\\", "\\\\");
        }
        Map<String, String> propMap = new HashMap<>();
        propMap.put("e10_install_path", installPath);
        propMap.put("nfsPath", nfsPath);
        // jdk_dir is not written when PlatformConfigHelper.isXC() is true.
        if(!PlatformConfigHelper.isXC()) {
            propMap.put("jdk_dir", jdkPath);
        }

        // 安装配置文件INSTALL_CONFIG_PATH
        boolean saved = PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, propMap);
        if (!saved) {
            writeLog("更新INSTALL_CONFIG_PATH的installPath失败");
            return false;
        }

        return true;
    }

    /**
     * 获取绑定机器列表
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> getAllBindList(String taskId) {
        List<String> serverNameList = ServerInstallManager.getInstance().queryServerInstallAlone(taskId);
        List<Map<String, Object>> serverMachineList = new ArrayList<>();
        // "E10" is appended to the list returned by the manager, so it always comes last.
        serverNameList.add("E10");
        for (String serverName : serverNameList) {
            Map<String, Object> machineMap = new HashMap<>();
            //所有的服务名
            machineMap.put("serverName", serverName);

            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serverName);
            if (map != null) {
                machineMap.put("moduleName", map.get("module"));
            }

            // 专项服务
            if (ServiceUtil.isSpecial(serverName)) {
                writeLog(serverName + "是专项服务,绑定列表不展示");
                continue;
            }
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryIpAndPort(serverName, taskId);
            machineMap.put("machineList", maps);
            serverMachineList.add(machineMap);
        }
        return serverMachineList;
    }


    /**
     * 批量分配微服务至服务器
     *
     * @param requesBody
     * @return
     */
    public JsonResponse bindMachine(Map<String, Object> requesBody) {
        // Binds service instances to the chosen machines in three steps: a total memory check,
        // round-robin placement with a per-machine memory check, and then port assignment on each
        // machine.
        List<Map> serverList = (List) requesBody.get("serverList");
        List<String> machineList = (List) requesBody.get("machineIds");
        if (machineList == null || machineList.size() == 0) {
            return failed("请选择服务器");
        }
        Integer totalServers = 0;
        String taskId = (String) requesBody.get("taskId");
        // 需要安装的服务列表 ("e10,e10,e10-front,e10-front  nginx ...其他一些微服务")
        List<String> serverNameList = new ArrayList<>();
        for (Map map : serverList) {
            Integer count = (Integer) map.get("count");
            totalServers += count;
            // 是否平均分配(如果是0则表示需要平均分配)
            Integer split = (Integer) map.get("split");
            String serverName = (String) map.get("serverName");
            // weaver-im-leveldb always gets exactly one instance, whatever count was sent.
            if ("weaver-im-leveldb".equals(serverName)) {
                count = 1;
            }

            //如果im节点数大于服务器数量，无法分配
            if ("weaver-im".equals(serverName) && count > machineList.size()) {
                return failed("weaver-im的节点数大于服务器数量，无法分配");
            }
            //清除原有的数据
            MicroServerManager.getInstance().deleteByServerNameAndTid(taskId, serverName);

            // 尽可能的平均分配放在同一台服务器上
            if (split != null && split.intValue() == 0) {
                String[] serverNames = new String[count];
                for (int i = 0; i < count; i++) {
                    serverNames[i] = serverName;
                }
                serverNameList.add(String.join(",", serverNames));
                continue;
            }

            // Otherwise each instance is its own entry, and the per-entry increment spreads them
            // round-robin across machines.
            for (int i = 0; i < count; i++) {
                serverNameList.add(serverName);
            }

        }
        // 检测机器内存是否够用
        // 获取机器可用内存
        List<String> machineFreeInfo = new ArrayList<>();
        Long machineFreeMem = LinuxOP.getMachineFreeMem(machineList, taskId, machineFreeInfo);
        if (machineFreeMem == null) {
            return failed("子节点服务器内存数据获取为空，请确认防火墙是否处于关闭状态");
        }
        // 需要的总内存
        List<String> serverMemInfo = new ArrayList<>();
        long serverNeedMem = LinuxOP.getServerNeedMem(serverNameList, taskId, serverMemInfo);
        // Memory is counted in MB, with 2048 reserved per machine. For example, 3 machines reserve
        // 6144, shown as 6G.
        long reserveFreeMem = machineList.size() * 2048L;
        // The total check applies only when checkMem allows it. It fails if fewer than the
        // reserved MB would remain free.
        if ((machineFreeMem - serverNeedMem) < reserveFreeMem && checkMem(taskId)) {
            String msg = "内存不足,";
            msg += "总共所需内存为%sG(" + String.join(",", serverMemInfo) + ",服务器本身需要预留内存%sG)," +
                    "所选服务器总共可用内存为%sG(" + String.join(",", machineFreeInfo) + ")," +
                    "请重新选择服务器";
            // Integer division truncates to whole G. For example, 7000 MB is shown as 6G.
            return failed(String.format(msg, (serverNeedMem + reserveFreeMem) / 1024,
                    reserveFreeMem / 1024, machineFreeMem / 1024));
        }
        List<ServerMachine> ServerMachine = new ArrayList<>();
        // 平均轮训分配服务
        int machineIndex = 0;
        for (int i = 0; i < serverNameList.size(); i++) {
            String serverName = serverNameList.get(i);
            String[] split = serverName.split(",");
            int failCount = 0;
            for (int j = 0; j < split.length; j++) {
                String name = split[j];
                ServerMachine serverMachine = new ServerMachine();
                serverMachine.setServerName(name);
                serverMachine.setServerType("E10_MICRO");
                serverMachine.setTaskId(taskId);
                String machineId = "";
                // The modulo wraps the index, so placement cycles through the machines.
                machineId = machineList.get(machineIndex % machineList.size());
                serverMachine.setMachineId(machineId);

                Boolean aBoolean;
                // 检测机器内存是否够用
                if (j == 0 && checkMem(taskId) && !(aBoolean = CheckUtil.memCheck(serverName, machineId, taskId))) {
                    if (failCount >= machineList.size() - 1) {
                        return failed("内存不足,请重新选择分配方式");
                    }
                    failCount++;
                    j--;
                    machineIndex++;
                } else {
                    serverMachine.setId(UUID.randomUUID().toString().replace("-", ""));
                    // E10 直接使用 E10 作为产品名
                    if (serverName.equals("E10")) {
                        serverMachine.setProductName("E10");
                    } else {
                        // 根据名字查询产品名
                        Map<String, Object> resultMap = MicroServerManager.getInstance().queryMicroByName(serverMachine.getServerName());
                        String product_name = (String) resultMap.get("product_name");
                        serverMachine.setProductName(product_name);
                    }
                    ServerMachine.add(serverMachine);
                    MicroServerManager.getInstance().saveServerAndMachine(serverMachine);
                }
            }
            // 平均轮询分配服务
            machineIndex++;
        }
        // 端口从起始端口开始分配
        int lastPort = PortConstant.STARTPORT;
        for (String machineId : machineList) {
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByMachineIdAndTid(taskId, machineId, "E10_MICRO");
            List<Integer> availablePorts = InstallMicroService.getAvailablePorts(lastPort, maps.size(), machineId);
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            // 根据ip来判断
            List<Integer> integers = checkPorts(machineInfoById.getIp(), availablePorts);
            for (int i = 0; i < maps.size(); i++) {
                Map<String, Object> stringObjectMap = maps.get(i);
                String id = (String) stringObjectMap.get("id");
                String serverName = (String) stringObjectMap.get("server_name");
                // im的端口写死
                Integer port = null;
                // weaver-im always gets the fixed port, whatever the available list holds.
                // lastPort then takes that fixed value.
                if (serverName.equals("weaver-im")) {
                    port = PortConstant.IM_SERVER_DEFAULT_PORT;
                }else {
                    port = integers.get(i);
                }
                MicroServerManager.getInstance().updatePortById(port, id);
                // 更新最后一次的port
                lastPort = port;
            }
        }

        return finished(true);
    }


    /**
     * Returns the database settings for the task, or null when there is no E10 binding and no
     * stored dbType.
     */
    public Map<String, Object> getDBInfo(String taskId) {
        Map<String, Object> dbMap = new HashMap<>();
        String useAutoMysql = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "useAutoMysql");
        // The bundled MySQL returns fixed local settings marked readonly, with no password.
        if (StringUtils.isNotBlank(useAutoMysql) && "1".equals(useAutoMysql)) {
            dbMap.put("defaultName", "ecology");
            dbMap.put("newName", "ecology");
            dbMap.put("username", "ecology");
            dbMap.put("ip", "127.0.0.1");
            dbMap.put("port", PortConstant.MYSQL_PORT);
            dbMap.put("dbType", "Mysql");
            dbMap.put("readonly", 1);
            dbMap.put("message", "已使用自带数据库,直接点击下一步");
            return dbMap;
        }
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("E10", taskId);
        // With no E10 binding, only the stored dbType is returned.
        if (maps == null || maps.size() == 0) {
            String value = InstallConfigConstant.getValue(taskId + "_" + "dbType");
            if (StringUtils.isNotBlank(value)) {
                dbMap.put("dbType", value);
                return dbMap;
            }
            return null;
        }
        Map<String, Object> stringObjectMap = maps.get(0);
        String dbId = (String) stringObjectMap.get("dbId");
        // With no linked connection, names and user are derived from "ecology". dbType defaults to
        // Mysql when none is stored.
        if (StringUtils.isEmpty(dbId)) {
            dbMap.put("defaultName", DBUtil.getFinalDB(taskId, "ecology"));
            dbMap.put("newName", DBUtil.getFinalDB(taskId, "ecology"));
            dbMap.put("username", DBUtil.getDbMappingUser("ecology", taskId));
            dbMap.put("password", getPassWordByUser(DBUtil.getDbMappingUser("ecology", taskId), taskId));
            String value = InstallConfigConstant.getValue(taskId + "_" + "dbType");
            if (StringUtils.isNotBlank(value)) {
                dbMap.put("dbType", value);
                return dbMap;
            }
            dbMap.put("dbType", "Mysql");
            return dbMap;
        }
        Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
        dbMap.put("defaultName", connInfoById.get("default_name"));
        dbMap.put("newName", connInfoById.get("db_name"));
        dbMap.put("username", DBUtil.getDbMappingUser("ecology", taskId));
        dbMap.put("password", getPassWordByUser(DBUtil.getDbMappingUser("ecology", taskId), taskId));
        dbMap.put("ip", connInfoById.get("ip"));
        dbMap.put("port", String.valueOf(connInfoById.get("port")));
        dbMap.put("dbType", connInfoById.get("db_type"));
        dbMap.put("dbInstance", connInfoById.get("db_instance"));
        String value = InstallConfigConstant.getValue("needCurrentDb");
        if (StringUtils.isNotBlank(value)) {
            // A value that is not numeric makes Integer.parseInt throw NumberFormatException.
            dbMap.put("needCurrentDb", Integer.parseInt(value));
        }
        return dbMap;
    }

    public JsonResponse saveDBInfo(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        Object needCurrentDb = requestBody.get("needCurrentDb");
        InitNewDBService initNewDBService = new InitNewDBService();
        String useAutoMysql = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "useAutoMysql");
        // With useAutoMysql set to 1, both the connection check and the database parameter check
        // are turned off in the install config before they are read below.
        if (StringUtils.isNotEmpty(useAutoMysql) && "1".equals(useAutoMysql))  {
            InstallConfigConstant.putVaue("checkConn", "0");
            InstallConfigConstant.putVaue("checkDbProp", "0");
        }
        Map<String, Object> map = new HashMap<>();
        Integer currentDB = null;
        if (needCurrentDb != null) {
            currentDB = (Integer) needCurrentDb;
        }

        String ip = (String) requestBody.get("ip");
        String port = (String) requestBody.get("port");
        String dbType = (String) requestBody.get("dbType");
        if (StringUtils.isEmpty(dbType)) {
            dbType = "Mysql";
        }
        String defaultName = "ecology";
        String newName = (String) requestBody.get("newName");
        String username = (String) requestBody.get("username");
        String password = (String) requestBody.get("password");
        String dbInstance = (String) requestBody.get("dbInstance");
        ConnectionDb connectionDb = new ConnectionDb();
        connectionDb.setDbType(dbType);
        connectionDb.setIp(ip);
        // Integer.parseInt throws NumberFormatException when port is missing or not numeric,
        // before any connection is tried.
        connectionDb.setPort(Integer.parseInt(port));
        connectionDb.setDefaultName(defaultName);
        connectionDb.setDbName(newName);
        if (StringUtils.isNotBlank(dbInstance)) {
            connectionDb.setDbInstance(dbInstance);
        }

        connectionDb.setEnable("1");
        String checkConn = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkConn");
        if ("1".equals(checkConn)) {
            List<String> dbNames = DBUtil.getAllDB(taskId);
            // The eteams database is moved to the front, so it is always checked first and any
            // failure there is reported before the other databases.
            dbNames.remove(DBUtil.getFinalDB(taskId, "eteams"));
            List<String> newDbNames = new ArrayList<>();
            newDbNames.add(DBUtil.getFinalDB(taskId, "eteams"));
            newDbNames.addAll(dbNames);
            for (String dbName : newDbNames) {
                connectionDb.setDbName(dbName);
                connectionDb.setAccount(getUserName(dbName, taskId, dbType, true));
                connectionDb.setPassword(getPassWordByDB(dbName, taskId));
                JdbcUtil.initDatasource(connectionDb);
                try (Connection connection = JdbcUtil.getConnection()) {
                    // A null connection stops the whole save at the first database that cannot be
                    // reached.
                    if (connection == null) {
                        return failed("获取连接失败，请确认数据库配置是否正确");
                    }
                    // A non-null response means checkTableRight found a problem, and it is
                    // returned as is.
                    JsonResponse jsonResponse = initNewDBService.checkTableRight(connection, dbName, dbType, taskId);
                    if (jsonResponse != null) {
                        return jsonResponse;
                    }
                    if (currentDB != null && currentDB.intValue() == 1) {
                        //判断用户输入的是否是空的数据库 空的数据库则不进行数据库初始化操作
                        if (!checkDbProp()) {
                            continue;
                        }
                        String schema = null;
                        // Schema naming differs by type: MySQL uses the database name, SQL Server
                        // uses dbo, Oracle and ST use the upper-cased user name, DM upper-cases
                        // and PG lower-cases the database name. Any other type leaves schema null
                        // and skips the emptiness check.
                        switch (connectionDb.getDbType()) {
                            case "Mysql":
                                schema = dbName;
                                break;
                            case "Sqlserver":
                                schema = "dbo";
                                break;
                            case "Oracle":
                                schema = getUserName(dbName, taskId, connectionDb.getDbType(), false).toUpperCase();
                                break;
                            case "DM":
                                schema = dbName.toUpperCase();
                                break;
                            case "PG":
                                schema = dbName.toLowerCase();
                                break;
                            case "ST":
                                schema = getUserName(dbName, taskId, connectionDb.getDbType(), false).toUpperCase();
                                break;
                        }
                        if (StringUtils.isBlank(schema)) {
                            continue;
                        }
                        DatabaseMetaData metaData = connection.getMetaData();
                        // A null table pattern with type TABLE lists every table in the schema,
                        // and one row is enough to prove the database is not empty.
                        ResultSet rs = metaData.getTables(connection.getCatalog(), schema,
                                null, new String[]{"TABLE"});
                        boolean hashNext = rs.next();
                        rs.close();
                        if (hashNext) {
                            // 该数据库存在表
                        } else {
                            // 该数据库是空的
                            return failed(dbName + "是空库，您选择了使用已有数据库，将不进行初始化数据库动作，请确认当前数据库是否存在表数据");
                        }
                    }
                } catch (SQLException e) {
                    writeErrorLog("获取连接异常，原因：", e);
                    return failed("获取连接异常,详情查看install.log");
                }
            }
        }

        //入库
        String id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(ip, Integer.parseInt(port));
        // No record matched this ip and port, so a new one is saved disabled and its generated id
        // is read back by the same key.
        if (StringUtils.isEmpty(id)) {
            //添加
            connectionDb.setEnable("0"); //默认不启用
            ConnectionDbManager.getInstance().saveDBConfig(connectionDb);
            id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(ip, Integer.parseInt(port));
        } else {
            connectionDb.setId(id);
            // For an existing record, only Oracle gets its type and driver rewritten.
            if (dbType.equals("Oracle")) {
                //更新库类型和驱动
                ConnectionDbManager.getInstance().updateTypeAndDriver(connectionDb);
            }
        }
        // The id must be set before getUrl is passed to the micro-service table, so that row
        // points at this record.
        connectionDb.setId(id);
        //修改微服务配置表
        MicroServerManager.getInstance().updateDBByServerType(taskId, "E10_MICRO", id, connectionDb.getUrl());
        if (checkDbProp()) {
            boolean checkResult = initNewDBService.checkDBProp(taskId);
            if (!checkResult) {
                String msg = "数据库参数检测不通过,详情见" + InstallConstant.PACKAGE_PATH + "logs" + File.separator + "checkDbProp.log,如有疑问请联系"
                        + DBTypeEnum.getDirector(dbType);
                return failed(msg);
            }
        }
        return successed(true);
    }

    /**
     * Returns null when the connection works and checkTableRight reports nothing. Otherwise it
     * returns the failure response.
     */
    public JsonResponse checkDB(Map<String, Object> requestBody) {

        String taskId = (String) requestBody.get("taskId");

        String ip = (String) requestBody.get("ip");
        String port = (String) requestBody.get("port");
        String dbType = (String) requestBody.get("dbType");
        if (StringUtils.isEmpty(dbType)) {
            dbType = "Mysql";
        }
        String defaultName = "ecology";
        String newName = (String) requestBody.get("newName");
        String username = (String) requestBody.get("username");
        String password = (String) requestBody.get("password");
        String dbInstance = (String) requestBody.get("dbInstance");
        ConnectionDb connectionDb = new ConnectionDb();
        connectionDb.setDbType(dbType);
        connectionDb.setIp(ip);
        connectionDb.setPort(Integer.parseInt(port));
        connectionDb.setDefaultName(defaultName);
        connectionDb.setDbName(newName);
        if (StringUtils.isNotBlank(dbInstance)) {
            connectionDb.setDbInstance(dbInstance);
        }
        connectionDb.setAccount(getUserName(newName, taskId, dbType, true));
        //连接数据库
        connectionDb.setPassword(getPassWordByDB(newName, taskId));
        connectionDb.setEnable("1");
        JdbcUtil.initDatasource(connectionDb);
        Connection connection = JdbcUtil.getConnection();
        if (connection == null) {
            return failed("获取连接失败，请确认数据库配置是否正确");
        }
        try {
            InitNewDBService initNewDBService = new InitNewDBService();
            JsonResponse jsonResponse = initNewDBService.checkTableRight(connection, newName, dbType, taskId);
            if (jsonResponse != null) {
                return jsonResponse;
            }
            return null;
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                writeErrorLog("关闭连接异常，原因：", e);
            }
        }

    }

    public void updateConfig(String taskId) {
        String basePath = mergePath + taskId + File.separator;
        File mergeFile = new File(basePath);
        String[] list = mergeFile.list();
        // Each entry is treated as a service name and is also used to look up its Nacos dataId.
        for (String s : list) {
            String configPath = basePath + File.separator + s + File.separator + "target" + File.separator + "weaver"
                    + File.separator + "config" + File.separator + "application-merge.properties";
            File file = new File(configPath);
            // A missing config file ends the whole pass, so entries listed after it are not
            // processed.
            if (!file.exists()) {
                return;
            }

            String newConfig = file.getParent() + File.separator + "new" + File.separator +
                    "application-merge.properties";
            // Edits go to a copy under new/, and the original merge output is left unchanged.
            PropUtil.copy(configPath, newConfig);
            // 获取所有的中間件信息
            Map<String, String> aroundPropMap = initAroundPropMap();
            Map<String, String> propertiesMap = new HashMap<>();
            // 只有在这里查到从配置文件中会查到的到配置才会进行替换
            if (aroundPropMap.size() != 0) {
                aroundPropMap.forEach((k, v) -> {
                    String properties = PropUtil.getProperties(newConfig, k);
                    if (properties != null) {
                        propertiesMap.put(k, v);
                    }
                });
            }
            // 修改文件
            setHost(newConfig, propertiesMap, taskId);
            setDBUrlProp(newConfig, propertiesMap, taskId);
            PropUtil.putSafeProperties(newConfig, propertiesMap);
            // 修改nacos的服务配置信息
            List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nacos");
            // Pushing to Nacos only happens when a nacos middleware is registered. A push failure
            // is logged and the next service still runs.
            if (mapList != null && mapList.size() != 0) {
                // 查询当前服务的dataId
                Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(s);
                if (map != null && map.size() != 0) {
                    String dataId = (String) map.get("data_id");
                    try {
                        NacosUtil.pushConfig("DEFAULT_GROUP", dataId, newConfig);
                    } catch (Exception e) {
                        logger.error("{}服务推送配置文件失败，dataId={},filePath={}，原因:", s, dataId, newConfig, e);
                    }
                } else {
                    logger.error("{} 服务没查到dataId", s);
                }
            }
        }
    }

    /**
     * Maps middleware rows to the property keys they override. When two rows have the same type,
     * the later row overwrites the earlier one.
     */
    private Map<String, String> initAroundPropMap() {
        Map<String, String> aroundPropMap = new HashMap<>();
        List<Map<String, Object>> maps = AroundServerManager.getInstance().queryAll();
        for (Map<String, Object> map : maps) {
            String type = (String) map.get("type");
            String ip = (String) map.get("ip");
            String port = (String) map.get("port");
            // Rows without type, ip or port are ignored.
            if (StringUtils.isEmpty(type) || StringUtils.isEmpty(ip) || StringUtils.isEmpty(port)) {
                continue;
            }
            if ("elasticsearch".equals(type)) {
                String clusterHost = getClusterHost(ip, port);
                aroundPropMap.put("weaver.common.esearch.client.elasticsearch.hosts", clusterHost);
            }
            if ("kafka".equals(type)) {
                String clusterHost = getClusterHost(ip, port);
                aroundPropMap.put("spring.kafka.bootstrap-servers", clusterHost);
            }
            if ("redis".equals(type)) {
                aroundPropMap.put("weaver.cache.layering-cache.redis.host", ip);
                aroundPropMap.put("weaver.cache.layering-cache.redis.port", port);
                aroundPropMap.put("redis.host", ip);
                aroundPropMap.put("redis.port", port);
                // A comma in the redis ip marks a cluster, for example "h1,h2" gives cluster and
                // "h1" gives standalone. The host property keeps the raw list.
                String[] split = ip.split(",");
                if (split.length == 1) {
                    aroundPropMap.put("redis.deploy", "standalone");
                } else {
                    aroundPropMap.put("redis.deploy", "cluster");
                }

            }
            if ("mongodb".equals(type)) {
                aroundPropMap.put("spring.data.mongodb.host", ip);
                aroundPropMap.put("spring.data.mongodb.port", port);
            }
            if ("rabbitmq".equals(type)) {
                aroundPropMap.put("spring.rabbitmq.host", ip);
                aroundPropMap.put("spring.rabbitmq.port", port);
            }
            if ("zookeeper".equals(type)) {
                String clusterHost = getClusterHost(ip, port);
                aroundPropMap.put("fs.zookeeperUrl", clusterHost);
            }
        }
        return aroundPropMap;
    }

    /**
     * Pairs every comma-separated ip with the same port, for example ("h1,h2", "9092") gives
     * "h1:9092,h2:9092". A single ip gives "h1:9092".
     */
    public String getClusterHost(String ip, String port) {
        String[] ips = ip.split(",");
        String host = "";
        for (int i = 0; i < ips.length; i++) {
            host += ips[i] + ":" + port;
            if (i != ips.length - 1) {
                //最后一轮不加逗号
                host += ",";
            }
        }
        return host;
    }

    private void setDBUrlProp(String newFileName, Map<String, String> propertiesMap, String taskId) {
        Map<String, String> dbMap = initDbPropMap(taskId);

        // Matches every key that contains .datasource and ends in .url, for any data source name
        // in between.
        Map<String, Object> urlMap = PropUtil.getPropertiesByRegex(newFileName, ".*\\.datasource.*\\.url");
        for (Map.Entry<String, Object> mapEntry : urlMap.entrySet()) {
            String db_url = (String) mapEntry.getValue();
            if (StringUtils.isEmpty(db_url)) {
                continue;
            }
            // 解析出ip或者port
            Map<String, Object> hostMap = getJdbcHost(db_url);
            if (hostMap == null || hostMap.size() == 0) {
                continue;
            }
            String dbName = (String) hostMap.get("dbName");
            if (StringUtils.isEmpty(dbName)) {
                continue;
            }
            // The frontmonitor data source takes the first Mysql middleware of the task. Only the
            // port text is swapped, and String.replace swaps every occurrence of it in the URL.
            if ("frontmonitor".equals(dbName)) {
                List<Map<String, Object>> serviceByTid = AroundServerManager.getInstance().getServiceByTid(taskId, "Mysql");
                if (serviceByTid == null || serviceByTid.size() == 0) {
                    continue;
                }
                Map<String, Object> map = serviceByTid.get(0);
                String port = (String) map.get("port");
                String username = (String) map.get("username");
                String password = (String) map.get("password");
                String oldPort = (String) hostMap.get("port");
                db_url = db_url.replace(oldPort, port);
                propertiesMap.put(mapEntry.getKey(), db_url);
                // Sibling keys come from replacing "url" in the key, for example x.datasource.url
                // gives x.datasource.username.
                propertiesMap.put(mapEntry.getKey().replace("url", "username"), username);
                propertiesMap.put(mapEntry.getKey().replace("url", "password"), password);
                continue;
            }

            String changeDBname = dbName;
            // Every database other than eteams resolves through the ecology default name.
            if (!"eteams".equals(dbName)) {
                changeDBname = "ecology";
            }
            String dbId = dbMap.get(changeDBname);
            if (StringUtils.isEmpty(dbId)) {
                continue;
            }
            Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
            if (connInfoById == null || connInfoById.size() == 0) {
                continue;
            }
            String ip = (String) connInfoById.get("ip");
            Integer port = (Integer) connInfoById.get("port");
            String driver = (String) connInfoById.get("driver");
            String dbType = (String) connInfoById.get("db_type");
            String newDBName = (String) connInfoById.get("db_name");
            String account = (String) connInfoById.get("account");
            String password = (String) connInfoById.get("password");

            // Only MySQL URLs are rewritten. Other types keep their URL but still get the driver,
            // account and password of the stored record.
            if ("Mysql".equals(dbType)) {
                // Host and port are swapped first, then every occurrence of the old database name
                // is replaced with the stored name.
                db_url = db_url.replace(getIpAndPort(db_url),
                        "//" + ip + ":" + port + "/"
                ).replace(dbName, newDBName);
            }
            propertiesMap.put(mapEntry.getKey(), db_url);
            propertiesMap.put(mapEntry.getKey().replace("url", "driver-class-name"), driver);
            propertiesMap.put(mapEntry.getKey().replace("url", "username"), account);
            propertiesMap.put(mapEntry.getKey().replace("url", "password"), password);
        }
    }

    private void setHost(String newFileName, Map<String, String> propertiesMap, String taskId) {
        Properties properties = PropUtil.getProperties(new File(newFileName));
        Collection<Object> values = properties.values();
        // 需要从配置文件中获取但是没有获取到对应的服务则使用原来的服务
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("E10", taskId);
        String apiHost = "";
        // Without an E10 row for this task, no http value is changed.
        if (maps == null || maps.size() == 0) {
            return;
        }
        Map<String, Object> stringObjectMap = maps.get(0);
        String ip = (String) stringObjectMap.get("ip");
        String port = (String) stringObjectMap.get("serverPort");
        // apiHost is the first E10 row's ip and port, as the other E10 lookups here take the first row.
        apiHost = ip + ":" + port;
        for (Object value : values) {
            String valueStr = (String) value;
            // Every value containing "http" is rewritten, and each key that holds that exact value
            // gets the new one.
            if (StringUtils.isEmpty(valueStr) || !valueStr.contains("http")) {
                continue;
            }
            Map<String, Object> keysByValue = PropUtil.getKeysByValue(newFileName, valueStr);
            String hostIpAndPort = getHostIpAndPort(valueStr);
            String newHost = valueStr.replace(hostIpAndPort, apiHost)
                    .replace("https://", "http://"); // 如果是https，全部替换成http
            keysByValue.forEach((key, val) -> {
                propertiesMap.put(key, newHost);
            });
        }
    }

    public String getIpAndPort(String url) {
        // 正则
        Pattern p = Pattern.compile("//(.*?):(.*?)/", Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(url);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    public Map<String, Object> getJdbcHost(String url) {
        Pattern p = Pattern.compile("jdbc:(?<db>\\w+):.*((//)|@)(?<host>.+):(?<port>\\d+)/(?<dbname>[a-zA-Z_-]+)?.*");
        Matcher m = p.matcher(url);
        Map<String, Object> map = new HashMap<>();
        if (m.find()) {
            map.put("host", m.group("host"));
            map.put("port", m.group("port"));
            map.put("dbName", m.group("dbname"));
        }
        return map;
    }

    /**
     * Maps each default_name to its record id, using only the comma-separated dbId of the first
     * E10 row. A repeated default_name keeps the last id.
     */
    private Map<String, String> initDbPropMap(String taskId) {
        Map<String, String> dbMap = new HashMap<>();
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("E10", taskId);
        if (maps == null || maps.size() == 0) {
            return dbMap;
        }
        Map<String, Object> stringObjectMap = maps.get(0);
        String dbId = (String) stringObjectMap.get("dbId");
        String[] dbIds = dbId.split(",");
        for (String id : dbIds) {
            Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(id);
            dbMap.put((String) connInfoById.get("default_name"), id);
        }
        return dbMap;
    }

    /**
     * 安装all-in-one版本 五合一和微服务
     * 每台机器单独安装 启用一个线程池 多线程安装
     *
     * @param taskId taskId
     * @return boolean
     */
    public boolean installAllinoneServer(String taskId) {
        List<String> machineIds = MicroServerManager.getInstance().queryAllMachine(taskId, "E10_MICRO");
        // Nothing to install counts as success.
        if (machineIds == null || machineIds.size() == 0) {
            return true;
        }
        // There is one thread per machine so all machines install in parallel. The empty check
        // above matters, because newFixedThreadPool(0) throws IllegalArgumentException.
        ExecutorService executorService = Executors.newFixedThreadPool(machineIds.size());
        // 多个线程同时写入结果
        Map<String, Object> resultMap = new ConcurrentHashMap<>();
        writeLog("\u5f00\u59cb\u5b89\u88c5\u670d\u52a1......");
        long start = System.currentTimeMillis();
        for (String machineId : machineIds) {
            executorService.submit(() -> {
                boolean b = false;
                // On Windows no install runs, so the machine is recorded as false and the whole
                // run counts as failed.
                if (!isWindows()) {
                    b = excuteInstall(taskId, machineId);
                }
                resultMap.put(machineId, b);
            });
        }
        executorService.shutdown();
        AtomicBoolean success = new AtomicBoolean(true);
        try {
            //30分钟
            while (!executorService.awaitTermination(30, TimeUnit.MINUTES)) {
                // shutdownNow interrupts the running installs. The loop then keeps waiting in
                // 30-minute steps until every task has ended.
                logger.error("\u7ebf\u7a0b\u6c60\u4e2d\u7684\u7ebf\u7a0b30\u5206\u949f\u8fd8\u672a\u6267\u884c\u5b8c\u6bd5\uff0c\u5f3a\u5236\u5173\u95ed\u7ebf\u7a0b\u6c60");
                executorService.shutdownNow();
            }
        } catch (Exception e) {
            logger.error("\u7ebf\u7a0b\u6c60\u5173\u95ed\u5931\u8d25");
        }
        // A single false is enough to make the overall result false. Values are always non-null
        // Booleans, as ConcurrentHashMap requires.
        resultMap.forEach((k, v) -> {
            boolean result = (boolean) v;
            if (!result) {
                success.set(result);
            }
        });
        InstallMicroService installMicroService = new InstallMicroService();
        //只要有一台机器安装失败，发送一个消息
        if (!success.get()) {
            // Once any machine fails, every machine in the map is marked failed and sent a failure
            // message, including machines whose install succeeded.
            resultMap.forEach((k, v) -> {
                //修改数据库
                MicroServerManager.getInstance()
                        .updateStatusByMid(k, "E10", InstallStatus.FAIL.getStatus(),
                                InstallStatus.INTSALL.getStatus(), taskId);
                installMicroService.sendFailMsg(k, "\u5fae\u670d\u52a1\u5b89\u88c5\u5931\u8d25");
                //更新各机器状态
                installMicroService.getServersStatus(taskId, k, 3);
            });
            try {
                // Waits 10 seconds before refreshing the overall status. An interrupt here is
                // swallowed and the interrupt flag is cleared.
                Thread.sleep(10000);
                installMicroService.getServersStatus(taskId, 2);
            } catch (InterruptedException e) {
            }
        }
        writeLog("\u5fae\u670d\u52a1\u5b89\u88c5\u5b8c\u6210,\u603b\u8017\u65f6\uff1a" + (System.currentTimeMillis() - start));
        return success.get();
    }

    /**
     * 启动服务
     *
     * @param taskId taskId
     */
    public void startServer(String taskId) throws InterruptedException {
        List<String> machineIds =
                MicroServerManager.getInstance()
                        .queryAllMachine(taskId, "E10_MICRO", 1);
        if (machineIds == null || machineIds.size() == 0) {
            return;
        }
        ExecutorService executorService = Executors.newFixedThreadPool(machineIds.size());
        for (String machineId : machineIds) {
            executorService.submit(() -> {
                //一台机器部署多个微服务，可能部署在多个路径下
                Set<String> installPaths = new HashSet<>();
                List<Map<String, Object>> maps =
                        MicroServerManager.getInstance()
                                .queryByMachineGroupByName(
                                        taskId, machineId, "E10_MICRO", 1);
                if (maps == null || maps.size() == 0) {
                    return;
                }
                // The set removes duplicate root directories, so start.sh runs once per root even
                // when several services share it.
                for (Map<String, Object> map : maps) {
                    String installPath = (String) map.get("install_path");
                    if (StringUtils.isEmpty(installPath)) {
                        continue;
                    }
                    //根据path获取微服务安装的根目录
                    installPath = getMicroInstallPath(installPath);
                    installPaths.add(installPath);
                }
                //启动
                InstallMicroService installMicroService = new InstallMicroService();
                for (String installPath : installPaths) {
                    installMicroService.exShell(machineId, machineId, "msg", installPath + File.separator +
                            "start.sh", "start");
                }
                //修改状态
                MicroServerManager.getInstance()
                        .updateStatusByMid(machineId, "E10_MICRO", InstallStatus.STARTED.getStatus(),
                                InstallStatus.INTSALL.getStatus(), taskId);
                //启动完成发送一次该机器上各服务的状态
                installMicroService.getServersStatus(taskId, machineId, 3);
            });
        }
        executorService.shutdown();
        // After 30 minutes the remaining starts are interrupted. Machines whose task did not
        // finish keep their old status.
        if (!executorService.awaitTermination(30, TimeUnit.MINUTES)) {
            executorService.shutdownNow();
        }
    }

    /**
     * 执行安装
     *
     * @param taskId
     * @param machineId
     * @return
     */
    public boolean excuteInstall(String taskId, String machineId) {
        //更改安装状态和准备状态
        InstallMicroService installMicroService = new InstallMicroService();
        // These flags make the old-package delete and the unzip run only once per call, on the
        // first product that is not weaver-im. Later products reuse the same unpacked Tomcat.
        Map<String, Integer> isDeleteMap = new HashMap<>();
        List<Map<String, Object>> maps =
                MicroServerManager.getInstance()
                        .queryByMachineGroupByName(taskId, machineId, "E10_MICRO");
        // With no rows the method returns true without touching any status.
        if (maps == null || maps.size() == 0) {
            return true;
        }
        // Moves this machine's services from WAIT to INTSALL and pushes the new state to the page.
        MicroServerManager.getInstance()
                .updateStatusByMid(machineId, "E10_MICRO", InstallStatus.INTSALL.getStatus(),
                        InstallStatus.WAIT.getStatus(), taskId);
        installMicroService.getServersStatus(taskId, machineId, 3);
        // After the loop this holds the install_path of the last row read. setConfig and the
        // per-product paths below are built from that value.
        String installPath = "";
        //判断是否是master
        MachineInfoManager.getInstance().isMasterMonitor(machineId);
        //判断是否需要删除之前的war或jar包
        for (Map<String, Object> map : maps) {
            String productName = (String) map.get("product_name");
            installPath = (String) map.get("install_path");
            //跳过im
            if ("weaver-im".equals(productName)) {
                continue;
            }
            if (StringUtils.isEmpty(installPath)) {
                installPath = "/opt/e10";
            }
            String destPath = getPackagePath(machineId);
            Integer isDeleteWar = isDeleteMap.get("isDeleteWar");
            if (isDeleteWar == null || isDeleteWar != 1) {
                LinuxOP.deleteJarWar(machineId, destPath + File.separator + InstallConstant.TOMCAT);
                isDeleteMap.put("isDeleteWar", 1);
            }
            Integer isUnpackage = isDeleteMap.get("isUnpackage");
            //解压安装包
            if (isUnpackage == null || isUnpackage != 1) {
                boolean b = installMicroService
                        .unZipPackage(InstallConstant.ECOLOGY_TOOLS + File.separator,
                                InstallConstant.TOMCAT, destPath, machineId, machineId);
                // An unzip failure aborts this machine before any configuration is changed.
                if (!b) {
                    SendWsProcessor.getInstance()
                            .sendWebsocketHavePage(machineId, "msg", WebsocetRsStatus.FAILURE,
                                    "\u89e3\u538b\u5b89\u88c5\u5305\u5931\u8d25");
                    return false;
                }
                isDeleteMap.put("isUnpackage", 1);
            }
            //将E10或mid Jar包下发到安装机器上
            String serverName = (String) map.get("server_name");
            getPackageName(serverName);
            destPath = destPath + File.separator + InstallConstant.TOMCAT;
            sendWar(productName, machineId, destPath);

        }
        SendWsProcessor.getInstance()
                .sendWebsocketHavePage(machineId, "\u5b89\u88c5\u5305\u51c6\u5907\u5b8c\u6bd5,\u5f00\u59cb\u4fee\u6539\u76f8\u5173\u914d\u7f6e...");
        //修改配置
        String microPath = InstallConstant.TOMCAT;
        String newInstallPath = installPath;
        setConfig(microPath, machineId, newInstallPath);
        SendWsProcessor.getInstance()
                .sendWebsocketHavePage(machineId, "\u914d\u7f6e\u5b8c\u6210,\u5f00\u59cb\u73af\u5883\u68c0\u6d4b...");
        //环境检测
        installMicroService.excuteShell(machineId, machineId, "msg", microPath, "pre_check.sh", "check");
        SendWsProcessor.getInstance()
                .sendWebsocketHavePage(machineId, "\u73af\u5883\u68c0\u6d4b\u901a\u8fc7,\u5f00\u59cb\u5b89\u88c5...");
        //执行安装
        boolean installed = installMicroService
                .installByShell(machineId, machineId, "msg", microPath, "E10");
        // A failing install script ends the machine with false, and no ports or jars are handled.
        if (!installed) {
            SendWsProcessor.getInstance()
                    .sendWebsocketHavePageFail(machineId, "\u5fae\u670d\u52a1\u811a\u672c\u6267\u884c\u5931\u8d25");
            return false;
        }
        //修改tomcat端口号
        for (Map<String, Object> map : maps) {
            //唯一标识 项目名称
            String productName = (String) map.get("product_name");
            String serverName = (String) map.get("server_name");
            String serverPort = (String) map.get("server_port");
            //跳过数据库没存储的数据
            if (StringUtils.isEmpty(productName)) {
                continue;
            }
            //跳过im
            if ("weaver-im".equals(productName)) {
                continue;
            }
            // 获取包名
            String packageName = getPackageName(serverName);
            // 文件名称为E10.war 修改为 E10
            String replacePackageName = packageName.replace(".war", "");
            String serverinstallPath = "";
            //根据安装路径 和 包名来确认 设置新的安装路径
            if (!installPath.contains(replacePackageName)) {
                if (PlatformConfigHelper.isTomcat()) {
                    serverinstallPath = installPath + File.separator + replacePackageName + File.separator;
                } else {
                    serverinstallPath = installPath + File.separator + MiddlewareContext.getDomainDirFragment() +
                            replacePackageName + File.separator;
                }
            } else {
                serverinstallPath =
                        installPath + File.separator;
            }
            String serverConfigPath = "";
            if (PlatformConfigHelper.isTomcat()) {
                serverConfigPath = serverinstallPath + "conf" + File.separator + "server.xml";
            } else {
                serverConfigPath = MiddlewareContext.getDomainConfPath(serverinstallPath);
            }
            SendWsProcessor.getInstance()
                    .sendWebsocketHavePage(machineId, "\u5f00\u59cb\u4fee\u6539\u9ed8\u8ba4\u7aef\u53e3\u53f7,\u9879\u76ee\u540d\uff1a" + productName + ",\u7aef\u53e3\u53f7\uff1a" + serverPort);
            // An empty server_port leaves the port unchanged. A non-numeric value makes
            // Integer.parseInt throw NumberFormatException, which this method does not catch.
            if (StringUtils.isNotEmpty(serverPort)) {
                boolean b = TomcatUtil
                        .updateTomcatPort(machineId, serverConfigPath, Integer.parseInt(serverPort),
                                replacePackageName);
                if (!b) {
                    logger.error("\u4fee\u6539\u7aef\u53e3\u53f7\u5931\u8d25,machineId={},serverConfigPath={},port={}", machineId, serverConfigPath,
                            serverPort);
                    SendWsProcessor.getInstance()
                            .sendWebsocketHavePageFail(machineId, "\u4fee\u6539\u7aef\u53e3\u53f7\u5931\u8d25");
                    return false;
                }
            }
            setXmx(productName, machineId, serverinstallPath,taskId);
            //获取依赖包
            String filePath = InstallConstant.ECOLOGY_JARINFO_LIST + File.separator + replacePackageName + ".txt";
            String jarDestPath = serverinstallPath + File.separator + InstallConstant.LIB_PATH;
            SendWsProcessor.getInstance()
                    .sendWebsocketHavePage(machineId, "\u7aef\u53e3\u53f7\u4fee\u6539\u5b8c\u6210,\u5f00\u59cb\u83b7\u53d6\u6240\u9700\u7684jar\u5305\u4f9d\u8d56...");
            writeLog(machineId, "\u7aef\u53e3\u53f7\u4fee\u6539\u5b8c\u6210,\u5f00\u59cb\u83b7\u53d6\u6240\u9700\u7684jar\u5305\u4f9d\u8d56...");
            // The API jar is copied into the jar-info directory only when it is absent, before the
            // dependency build uses that directory.
            String s = InstallConstant.ECOLOGY_JARINFO_JAR + File.separator + "weaver-emonitor-api-2.2.14.RELEASE.jar";
            File apiJar = new File(s);
            if(!apiJar.exists()){
                FileUtil.copyFileUsingFileChannels(
                        InstallConstant.WEAVER_EMONITOR_API_PATH,
                        InstallConstant.ECOLOGY_JARINFO_JAR);
            }
            // A dependency build failure stops the remaining products and fails the whole machine.
            boolean b = ExJarUtil.buildExByJar(machineId, jarDestPath, filePath);
            if (!b) {
                writeLog(machineId, "\u83b7\u53d6jar\u5305\u5f02\u5e38\uff0c\u9879\u76ee\u540d\uff1a" + productName);
                SendWsProcessor.getInstance()
                        .sendWebsocketHavePageFail(machineId, "\u83b7\u53d6jar\u5305\u5f02\u5e38\uff0c\u9879\u76ee\u540d\uff1a" + productName);
                return false;
            }
            //更新install_path
            MicroServerManager.getInstance().updateInstallPath(serverinstallPath, machineId, productName, taskId,
                    serverPort);
            // 分发ecology版本
            boolean result = InstallUtil.distributeVersion(InstallConstant.ECOLOGY_VER, machineId,
                                                           serverinstallPath, serverName);
            // A failed version distribution is reported but does not stop the install.
            if (!result) {
                logger.error("\u5206\u53d1\u7248\u672c\u6587\u4ef6\u5931\u8d25\uff0c\u670d\u52a1\u540d: {}", serverName);
                SendWsProcessor.getInstance()
                              .sendWebsocketHavePageFail(machineId, "\u5206\u53d1\u7248\u672c\u6587\u4ef6\u5931\u8d25\uff0c\u9879\u76ee\u540d: " + productName);
            }
            // Only E10 gets the bundled front end, and only when no e10-front around_server is
            // registered for the task.
            if ("E10".equals(serverName)) {
                List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByTaskIdAndTypeGroupByName(taskId, "e10-front", "around_server");
                //如果有前端程序
                if (mapList != null && mapList.size() != 0) {
                    continue;
                }
                String frontPath =serverinstallPath + "webapps" + File.separator + "ROOT" + File.separator;
                sendFrontFile(frontPath, taskId, machineId);
            }
        }
        return true;
    }

    private String getPackageName(String serverName) {
        String packageName = "";
        if ("E10".equals(serverName)) {
            packageName = "E10.war";
        } else {
            Map<String, Object> microByServerName = MicroServerManager.getInstance().queryMicroByServerName(serverName);
            packageName = (String) microByServerName.get("package_name");
        }
        return packageName;
    }

    public boolean excuteInstallWin(String taskId, String machineId, List<Map<String, Object>> maps
                                    ,String deploy) {
        //更改安装状态和准备状态
        InstallMicroService installMicroService = new InstallMicroService();
        MicroServerManager.getInstance()
                .updateStatusByMid(machineId, "E10_MICRO", InstallStatus.INTSALL.getStatus(),
                        InstallStatus.WAIT.getStatus(), taskId);
        installMicroService.getServersStatus(taskId, machineId, 3);
        String installPath = "";
        String installPort = "";
        //判断是否是master
        MachineInfoManager.getInstance().isMasterMonitor(machineId);
        for (Map<String, Object> map : maps) {
            String productName = (String) map.get("product_name");
            String serverName = (String) map.get("server_name");
            //跳过im
            if ("weaver-im".contains(serverName)) {
                continue;
            }
            installPath = (String) map.get("install_path");
            if (StringUtils.isEmpty(installPath)) {
                installPath = "D:\\WEAVER";
            }
            installPort = (String) map.get("server_port");
            String destPath = getPackagePath(machineId);
            // Unlike the Linux path, the delete and unzip run again for every product.
            LinuxOP.deleteJarWar(machineId, destPath + File.separator + "windows-tomcat");
            //解压安装包
            boolean b =
                    installMicroService.unZipPackage(InstallConstant.ECOLOGY_TOOLS + File.separator,
                            "windows-tomcat", destPath + "windows-tomcat" + File.separator, machineId, machineId);
            if (!b) {
                SendWsProcessor.getInstance()
                        .sendWebsocketHavePage(machineId, "msg", WebsocetRsStatus.FAILURE, "\u89e3\u538b\u5b89\u88c5\u5305\u5931\u8d25");
                return false;
            }
            // The package is sent before the non-war check, so non-war products are still sent but
            // are not configured or installed.
            destPath = destPath + File.separator + "windows-tomcat";
            //将E10或mid Jar包下发到安装机器上
            sendWar(productName, machineId, destPath);
            //修改配置
            String packageName = MicroServerManager.getInstance().getPackageNameByProductName(productName);
            //跳过所有非war应用
            if (StringUtils.isEmpty(packageName) || !packageName.endsWith(".war")) {
                writeLog(machineId, productName + "\u975ewar\u5e94\u7528\u8df3\u8fc7");
                continue;
            }
            String replacePackageName = packageName.replace(".war", "");
            // This is the last path element, for example "/opt/E10" gives "E10".
            String dirName = Paths.get(installPath).getFileName().toString();
            String config = InstallConfigUtil.getConfig(taskId, "e10_install_path");
            // For an add task, the base path comes from the last successful task's
            // e10_install_path when that value is set.
            if (isAdd(taskId)) {
                String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                config = InstallConfigUtil.getConfig(successTaskId, "e10_install_path");
                if (StringUtils.isNotBlank(config)) {
                    installPath = config;
                } 
            }
            String serverinstallPath;
            // When installPath equals the configured e10_install_path, the product directory is
            // always appended. Otherwise it is appended only if the last path element does not
            // contain the name. For example, "/data/E10" with "E10.war" is used as is unless it
            // equals the configured value.
            if (installPath.equals(config) || !dirName.contains(replacePackageName)) {
                 serverinstallPath = installPath + File.separator + replacePackageName;
            } else {
                serverinstallPath =
                        installPath;
            }
            SendWsProcessor.getInstance()
                    .sendWebsocketHavePage(machineId, "\u5b89\u88c5\u5305\u51c6\u5907\u5b8c\u6bd5,\u5f00\u59cb\u4fee\u6539\u76f8\u5173\u914d\u7f6e...");
            //修改配置
            String microPath = "windows-tomcat";
            String newInstallPath = serverinstallPath;
            setConfigWin(machineId, newInstallPath,installPort,taskId,deploy,productName);
            SendWsProcessor.getInstance()
                    .sendWebsocketHavePage(machineId, "\u914d\u7f6e\u5b8c\u6210,\u5f00\u59cb\u73af\u5883\u68c0\u6d4b...");
            //环境检测
            boolean preCheck = excutePowerShell(machineId, getPackagePath(machineId) + microPath + File.separator + "pre_check.ps1", machineId);
            if (!preCheck) {
                SendWsProcessor.getInstance()
                        .sendWebsocketHavePageFail(machineId, "环境检测失败");
                return false;
            }
            SendWsProcessor.getInstance()
                    .sendWebsocketHavePage(machineId, "\u73af\u5883\u68c0\u6d4b\u901a\u8fc7,\u5f00\u59cb\u5b89\u88c5...");
            //执行安装
            boolean installed = installByShellWin(machineId);
            if (!installed) {
                SendWsProcessor.getInstance()
                        .sendWebsocketHavePageFail(machineId, "\u5fae\u670d\u52a1\u811a\u672c\u6267\u884c\u5931\u8d25");
                return false;
            }
            //更新install_path
            MicroServerManager.getInstance().updateInstallPath(serverinstallPath, machineId, productName, taskId,
                     installPort);
            installMicroService.sendJar(machineId,productName,taskId);
        }
        return true;
    }

    public void sendFront(String taskId) {
        // Only the standalone deploy type is handled. Any registered e10-front around_server means
        // no front end is sent.
        String deploy = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "deploy");
        if(!DeployEnum.STANDALONE.getType().equals(deploy)){
            //不是五合一不进行处理
            return;
        }  
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByTaskIdAndTypeGroupByName(taskId, "e10-front", "around_server");
        //只要部署过前端就不发送
        if(ObjectUtils.isNotEmpty(mapList)){
            return;
        }     
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId,"E10");
        for(Map<String, Object> map : maps){
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");
            String frontPath =installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
            sendFrontFile(frontPath, taskId, machineId);
        }
        //替换data的前端部署
        List<Map<String, Object>> dataMaps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId,"weaver-data-model-service");
      for(Map<String, Object> map : dataMaps){
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");
            String frontPath =installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
            sendFrontFile(frontPath, taskId, machineId);
        }
    }

    public void sendFrontFile(String frontPath, String taskId, String machineId) {
        List<Map<String, Object>> frontMap = MicroServerManager.getInstance().queryByServerNameAndTid("nginx", taskId);
        // build.zip is unpacked only when the task has no nginx row.
        if (frontMap == null || frontMap.size() == 0) {
            // 解压build.zip 到前端目录
            String source = InstallConstant.ECOLOGY_PROJECT + File.separator;
            unZipPackage(source, "build.zip", frontPath, machineId, machineId);
        }
    }

    public void copyFile(String machineId, boolean masterMonitor, String source, String target, String fileName) {
        List<String> files = new ArrayList<>();
        // On the master the file is copied locally to target plus fileName. Otherwise the source
        // is posted to the target directory on the remote machine's IP.
        if (masterMonitor) {
            PropUtil.copy(source, target + fileName);
        } else {
            files.add(source);
            MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            HttpClient.postUpdateSecurity(targetMachine.getIp(), false, target, files);
        }
    }

    /**
     * 修改配置文件install.conf
     * 包含以下项：
     * INSTALL_DIR
     * Nacos_ADDRESS、Nacos_Port（存在nacos时），否则IS_CONFIG_NACOS=0
     * IS_CONFIG_DUBBO=0
     * JAVA_HOME
     *
     * @param path
     * @param targetMachineId
     * @param installPath
     */
    public void setConfig(String path, String targetMachineId, String installPath) {
        //查询nacos
        List<Map<String, Object>> nacos = AroundServerManager.getInstance().queryByType("nacos");
        Map<String, String> propMap = new HashMap<>();
        propMap.put("INSTALL_DIR", installPath);
        // Only the first nacos row is used, and Nacos_Port is written only when it is non-empty.
        // IS_CONFIG_NACOS=0 is written only when no nacos exists.
        if (nacos != null && nacos.size() != 0) {
            Map<String, Object> stringObjectMap = nacos.get(0);
            String ip = (String) stringObjectMap.get("ip");
            String port = (String) stringObjectMap.get("port");
            propMap.put("Nacos_ADDRESS", ip);
            if (StringUtils.isNotEmpty(port)) {
                propMap.put("Nacos_Port", port);
            }
        } else {
            propMap.put("IS_CONFIG_NACOS", "0");
        }
        // Dubbo configuration is always switched off.
        propMap.put("IS_CONFIG_DUBBO", "0");
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
        String confPath = getPackagePath(targetMachineId) + path + File.separator + "install.conf";
        propMap.put("JAVA_HOME", getJDKHost(targetMachineId));
        // 本机安装，直接修改文件
        if (isMonitorMaster) {
            PropUtil.putSafeProperties(confPath, propMap);
        } else {
            // 远程机器
            MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
            RemoteFileUtil.updatePropFile(confPath, propMap, targetMachine.getIp());
        }

    }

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

    /*
     * 更新im域名
     */
    private JsonResponse updateImUrl(String taskId) {
        writeLog("weaver-im", "", "windows环境下，开始处理weaver.properties中im的配置");
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-im");
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("weaver-im", "", "没有查到im的相关信息，taskId="+taskId);
            return failed("没有查到im的相关信息");
        }
        String imPort = (String) mapList.get(0).get("server_port");
        String machineId = (String) mapList.get(0).get("machine_id");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (ObjectUtils.isEmpty(machineInfoById)) {
            writeLog("weaver-im", "", "没有查到im的服务器相关信息，machineId="+machineId);
            return failed("没有查到im的服务器相关信息");
        }
        String imIP = machineInfoById.getIp();
        String imUrl = "http://" + imIP + ":" + imPort;
        String dataId = "weaver.properties";

        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source" + File.separator;
        String propPath = source + dataId;
        try {
            writeLog("weaver-im", "", "开始获取" + dataId);
            NacosUtil.getPropFile(dataId, source);
            if (Files.size(Paths.get(propPath)) == 0) {
                writeLog("weaver-im", "", "获取到的文件是空的");
                return failed("获取到的文件是空的");
            }
        } catch (Exception e) {
            writeErrorLog("weaver-im", "获取配置发生异常，path=" + propPath + ",原因：", e);
            return failed("获取配置发生异常");
        }

        Map<String, Object> propMap = new HashMap<>();
        String properties = PropUtil.getProperties(propPath, "weaver.dataMap[im.domain]");
        // The key is set only when getProperties returns non-null for it. Otherwise propMap stays
        // empty and the fetched file is pushed unchanged.
        if (properties != null) {
            propMap.put("weaver.dataMap[im.domain]", imUrl);
        }
        String changePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "change" + File.separator + dataId;
        PropUtil.putSafeObjectProperties(changePath, propMap);

        String targetPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;
        File copy = cn.hutool.core.io.FileUtil.copy(propPath, targetPath, true);
        if (copy == null) {
            writeLog("weaver-im", "", "source文件复制失败");
            return failed("source文件复制失败");
        }
        // 新增或修改配置中的参数
        PropUtil.putSafeObjectProperties(targetPath, propMap);
        writeLog("weaver-im", "", "开始推送" + dataId);
        boolean push = NacosUtil.push(dataId, targetPath);
        writeLog("weaver-im", "", "推送完成，结果：" + push);
        if (!push) {
            return failed("配置推送失败");
        }
        writeLog("weaver-im", "", "windows环境下，weaver.properties中im的配置处理完成，imUrl=" + imUrl);
        return null;
    }

    /*
     * 更新im域名
     */
    public JsonResponse updateImDomainUrl(String taskId) {
        writeLog("weaver-im", "", "开始处理weaver.properties中im的配置");
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-im");
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("weaver-im", "", "没有查到im的相关信息，taskId="+taskId);
            return failed("没有查到im的相关信息");
        }

        String imUrl = ServiceUtil.getDomainAddr(taskId, "weaver-im");
        String dataId = "weaver.properties";
        String key = "weaver.dataMap[im.domain]";

        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source" + File.separator;
        String propPath = source + dataId;
        try {
            writeLog("weaver-im", "", "开始获取" + dataId);
            boolean propFile = NacosUtil.getPropFile(dataId, source);
            writeLog("weaver-im", "", dataId + "获取结果：" + propFile);
            if (!propFile){
                return failed("文件获取失败");
            }
        } catch (Exception e) {
            writeErrorLog("weaver-im", "获取配置发生异常，path=" + propPath + ",原因：", e);
            return failed("获取配置发生异常");
        }

        Map<String, Object> propMap = new HashMap<>();
        String properties = PropUtil.getProperties(propPath, key);
        // When isEnvValue holds, the update moves to weaver-env.properties under the key from
        // getEnvKey, and the reference in weaver.properties is left as it is.
        if (NacosUtil.isEnvValue(properties)) { // 是环境变量
            dataId = "weaver-env.properties";
            key = NacosUtil.getEnvKey(properties);

            propPath = source + dataId;
            try {
                writeLog("weaver-im", "", "开始获取" + dataId);
                NacosUtil.getPropFile(dataId, source);
                if (Files.size(Paths.get(propPath)) == 0) {
                    writeLog("weaver-im", "", "获取到的文件是空的");
                    return failed("获取到的文件是空的");
                }
            } catch (Exception e) {
                writeErrorLog("weaver-im", "获取配置发生异常，path=" + propPath + ",原因：", e);
                return failed("获取配置发生异常");
            }
        }

        // A blank address leaves propMap empty, and the file is still copied and pushed without
        // changes.
        if (StringUtils.isNotBlank(imUrl)){
            propMap.put(key, imUrl);
        }
        String changePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "change" + File.separator + dataId;
        // The change file receives only the keys in propMap. The target file below gets the whole
        // source file plus propMap.
        PropUtil.putSafeObjectProperties(changePath, propMap);

        String targetPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;
        // The copy overwrites any target file left by an earlier run for the same taskId, so the
        // update always starts from the freshly fetched source.
        File copy = cn.hutool.core.io.FileUtil.copy(propPath, targetPath, true);
        if (copy == null) {
            writeLog("weaver-im", "", "source文件复制失败");
            return failed("source文件复制失败");
        }
        // 新增或修改配置中的参数
        PropUtil.putSafeObjectProperties(targetPath, propMap);
        writeLog("weaver-im", "", "开始推送" + dataId);
        boolean push = NacosUtil.push(dataId, targetPath);
        writeLog("weaver-im", "", "推送完成，结果：" + push);
        if (!push) {
            return failed("配置推送失败");
        }
        writeLog("weaver-im", "", "weaver.properties中im的配置处理完成，imUrl=" + imUrl);
        return null;
    }

    /*
     * 调整imNginx配置
     */
    public JsonResponse updateImNginxConfig(String taskId) {
        // On Windows the nginx conf files are edited here on the nginx machine. Otherwise
        // ImConfigService does the update.
        boolean windows = isWindows();
        if (windows) { // 如果是windows
            JsonResponse updateResult = updateImNginxConfigWin(taskId);
            if (updateResult != null) {
                return updateResult;
            }
            InstallAroundService installAroundService = new InstallAroundService();
            // The port is saved only after the nginx files were rewritten successfully, because a
            // failure there returns first.
            int count = 35222;
            // 保存im移动端端口
            installAroundService.saveImMobilePortAdd(count, taskId);
        } else { // 非windows环境
            ImConfigService imConfigService = new ImConfigService();
            JsonResponse linuxResult = imConfigService.updateImNginxConfigLinux(taskId);
            if (linuxResult != null) {
                return linuxResult;
            }
        }

        return null;
    }

    private JsonResponse updateImNginxConfigWin(String taskId) {
        List<Map<String, Object>> imList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-im");
        if (ObjectUtils.isEmpty(imList)) {
            writeLog("没有查到im的相关信息，taskId=" + taskId);
            return failed("没有查到im的相关信息");
        }
        Map<String, Object> imMap = imList.get(0);
        String imMachineId = (String) imMap.get("machine_id");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(imMachineId);
        if (machineInfoById == null) {
            writeLog("没有查到im的服务器相关信息，machineId=" + imMachineId);
            return failed("没有查到im的服务器相关信息");
        }
        String imIp = machineInfoById.getIp();

        String[] config = new String[]{"5222.streamconf", "upstream.conf"};

        // Nginx rows are looked up under the task id from getSuccessTaskId, not under the current
        // taskId.
        String nginxTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(nginxTaskId, "around_server", "nginx");
        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            String msg = "没有查询到nginx的相关信息，taskId=" + nginxTaskId;
            writeLog(msg);
            return failed(msg);
        }
        Map<String, Object> map = mapList.get(0);
        String path = (String) map.get("install_path");
        String machineId = (String) map.get("machine_id");
        for (String s : config) {
            String configPath = path + File.separator + "conf.d" + File.separator + s;
            writeLog("开始处理nginx的配置文件，path="+configPath);
            List<String> content = RemoteFileUtil.getLineContendForMachineId(configPath, machineId);
            // A file that can't be read or has no lines is skipped without failing. Only a failed
            // write ends the loop and leaves any remaining files untouched.
            if (ObjectUtils.isEmpty(content)){
                writeLog("没有读取到"+configPath+"的内容，machineId="+machineId);
                continue;
            }
            String collect = String.join(System.lineSeparator(), content);
            // A file without the address is still written back below, with the same lines.
            if (!collect.contains("10.12.253.57")) {
                writeLog("文件中不包含默认配置10.12.253.57，无需处理");
            }
            List<String> newlist = new ArrayList<>();
            for (String line : content) {
                if (line.contains("10.12.253.57")) {
                    line = line.replace("10.12.253.57", imIp).replace("35222", "25222").replace("37070", "27070").replace("39090", "29090");
                    newlist.add(line);
                }else {
                    newlist.add(line);
                }
            }
            // Lines are rejoined with this JVM's line separator, so the written file takes this
            // platform's line endings.
            boolean b = RemoteFileUtil.writeToFile(configPath, String.join(System.lineSeparator(), newlist), machineId);
            writeLog("修改配置文件" +configPath + "完成，结果："+b);
            if (!b) {
                return failed("");
            }
        }
        return null;
    }

    /**
     * 加载生效更新的微服务的配置文件
     *
     * @param taskId 任务id
     */
    public JsonResponse incrementConfig(String taskId) {
        writeLog("【补充安装】开始处理配置文件...");
        if (checkSkip("increament_config", taskId)) {
            return null;
        }
        // When only special services are installed, the step returns without calling
        // updateSuccessStep.
        if (onlySpecial(taskId)) {
            writeLog("本次只安装专项服务，跳过配置");
            return null;
        }
        List<String> serviceList = ServerInstallManager.getInstance().queryAllInstalledService(taskId);
        List<String> allInstalledService = ServiceUtil.getAllInstalledService();
        if (ObjectUtils.isNotEmpty(allInstalledService)){
            // Services already installed earlier are removed from the list, so only those new to
            // this task get their config files processed.
            serviceList.removeAll(allInstalledService);
        }
        List<String> propFileNames = new ArrayList<>();
        for (String serverName : serviceList) {
            Map<String, Object> microMap = MicroServerManager.getInstance().queryMicroByName(serverName);
            String dataId = (String) microMap.get("data_id");
            propFileNames.add(dataId);
        }
        // The instance is created only for its constructor and is not kept.
        new NacosService();
        PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "nacos.push", "0");
        ConfigProcess configProcess = ConfigProcess.getInstance();
        configProcess.configDefinetion(propFileNames, taskId, true);
        writeLog("【补充安装】nacos涉及到的文件：" + String.join(",", propFileNames));
        writeLog("【补充安装】nacos配置推送完成");
        updateSuccessStep("increament_config", taskId);
        return null;
    }

    public JsonResponse increamentInitDb(String taskId) {
        InitNewDBService initDBService = new InitNewDBService();
        // These lookups run before checkSkip, so they happen even when the step is skipped.
        String masterIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(masterIp);
        writeLog("【补充安装】开始进行数据库初始化");
        if (checkSkip("init_db", taskId)) {
            return null;
        }
        boolean b = initDBService.initDBMicro(taskId, machineId, "1");
        writeLog("【补充安装】数据库初始化完成，结果：" + b);
        if (!b) {
            // On failure the task status is set to 5 and init_db is marked failed before the
            // failure is returned.
            ServerInstallTaskManager.getInstance().updateTask(taskId,5);
            updateFailStep("init_db",taskId);
            return failed("【补充安装】数据库初始化失败");
        }
        updateSuccessStep("init_db",taskId);
        return null;
    }

    /**
     * 安装周边程序
     * @param taskId 任务ID
     * @return 成功返回null，失败返回错误信息
     */
    public JsonResponse increamentAround(String taskId) {
        // A failure from clearAndStartAroundBar, or an exception, returns without marking
        // install_around failed. Only a failure from installAround marks it.
        if (checkSkip("install_around", taskId)) {
            return null;
        }
        try {
            // 安装
            JsonResponse jsonResponse = clearAndStartAroundBar(taskId, 0);
            if (jsonResponse != null) {
                return jsonResponse;
            }
            InstallMicroService installMicroService = new InstallMicroService();
            JsonResponse aroundResult = installMicroService.installAround(taskId);
            if (aroundResult != null) {
                updateFailStep("install_around", taskId);
                return aroundResult;
            }
            updateSuccessStep("install_around", taskId);
        } catch (Exception e) {
            writeErrorLog("安装周边服务异常，原因：",e);
            return failed("安装周边服务异常");
        }
        return null;
    }

    /**
     * Returns null when everything succeeded or there was nothing to do. Otherwise returns
     * failed(...) at the first error, and the remaining machines are not processed.
     */
    public JsonResponse increamentMicroServer(String taskId) {
        // 单体升级时，补充安装微服务
        if (onlySpecial(taskId)) {
            return null;
        }
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        // The E10 machines come from the last successful task, not from taskId.
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByTaskIdAndServerName(successTaskId, "E10");
        if (ObjectUtils.isEmpty(mapList)) {
            return null;
        }
        for (Map<String, Object> map : mapList) {
            String id = (String) map.get("id");
            String machineId = (String) map.get("machine_id");
            if (checkSkip("install_micro", taskId, machineId)) {
                continue;
            }

            Map<String, Object> stopPar = new HashMap<>();
            stopPar.put("id", id);
            writeLog("停止E10服务");
            // The same id map is passed to startServer later, so the server that gets restarted is
            // the one stopped here.
            boolean stopped = ServerAction.getInstance().stopServer(stopPar);
            if (!stopped) {
                writeLog("停止E10服务失败");
                updateFailStep("install_micro", taskId, machineId);
                return failed("停止E10服务失败");
            } else {
                writeLog("E10服务停止完成：" + stopped);
            }
            // 备份ROOT目录
            writeLog("开始备份ROOT目录");
            String installPath = (String) map.get("install_path");
            // 先备份配置文件
            String backupXml = backupXml(installPath, taskId, machineId);
            String rootPath = installPath + File.separator + "webapps" + File.separator + "ROOT";
            // Example: installPath /opt/e10/tomcat gives /opt/e10/backup/<taskId>/ROOT.zip, a
            // sibling of the install directory keyed by task.
            String backupPath = new File(installPath).getParent() + File.separator + "backup"
                    + File.separator + taskId + File.separator + "ROOT.zip";
            String ip = (String) map.get("ip");
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            // A zip for this task means an earlier run already backed up ROOT. Zipping again would
            // overwrite it with whatever ROOT holds now, so ROOT is only cleared.
            if (RemoteFileUtil.exists(backupPath, ip)) {
                writeLog("同一个任务已备份过ROOT，无需备份，清理ROOT目录");
                if (masterMonitor) {
                    cn.hutool.core.io.FileUtil.del(rootPath);
                } else {
                    boolean deleteResult = RemoteFileUtil.deleteFile(rootPath, ip);
                    writeLog("ROOT清理结果：" + deleteResult);
                    if (!deleteResult) return failed("ROOT清理失败");
                }
                writeLog("ROOT清理完成");
            } else if (masterMonitor) {
                File file = new File(rootPath);
                if (file.exists()) {
                    try {
                        File parent = new File(backupPath).getParentFile();
                        // packDir writes into backup/<taskId>, which may not exist yet on a first
                        // run.
                        if (!parent.exists()) parent.mkdirs();
                        ZipUtils.packDir(file, new File(backupPath));
                        File zipFile = new File(backupPath);
                        // The presence of the zip is the only success test for the local backup.
                        if (!zipFile.exists()) return failed("备份ROOT失败");
                    } catch (Exception e) {
                        writeErrorLog("备份ROOT失败，原因：", e);
                        return failed("备份ROOT失败");
                    }
                    writeLog("备份ROOT目录完成");
                    // 清理ROOT目录
                    writeLog("开始清理ROOT目录");
                    // ROOT is deleted only after its zip exists, so the old contents can still be
                    // recovered.
                    boolean del = cn.hutool.core.io.FileUtil.del(new File(rootPath));
                    writeLog("清理ROOT目录结果：" + del);
                    if (!del) return failed("清理ROOT目录失败");
                    writeLog("清理ROOT目录完成");
                }
            } else {
                // 判断目录是否存在
                boolean exists = RemoteFileUtil.exists(rootPath, ip);
                if (exists) {
                    boolean zipResult = RemoteFileUtil.zipRemoteFile(machineId, rootPath, backupPath);
                    if (!zipResult) {
                        writeLog("备份ROOT失败，ip=" + ip + ",路径=" + rootPath);
                        updateFailStep("install_micro", taskId, machineId);
                        return failed("备份ROOT失败");
                    }
                    writeLog("备份ROOT目录完成");
                    // 清理ROOT目录
                    writeLog("开始清理ROOT目录");
                    boolean deleteResult = RemoteFileUtil.deleteFile(rootPath, ip);
                    if (!deleteResult) return failed("清理ROOT目录失败");
                    writeLog("ROOT清理结果：" + deleteResult);
                    writeLog("清理ROOT目录完成");
                }
            }
            // 解压war
            String warPath = InstallConstant.ECOLOGY_PROJECT + File.separator + "merge" +
                    File.separator + "E10.war";
            LogUtil.writeLog("【补充安装】解压新的war,ip:" + ip);
            try {
                if (masterMonitor) {
                    ZipUtil.unzip(warPath, rootPath + File.separator);
                } else {
                    unzipPackageRemote(InstallConstant.ECOLOGY_PROJECT + File.separator + "merge" +
                            File.separator, "E10.war", rootPath, machineId, machineId);
                }

                // 还原配置文件
                if (StringUtils.isNotBlank(backupXml)) {
                    // Runs after the unzip so the backed-up web.xml replaces the copy that came in
                    // the new war.
                    revertXml(backupXml, installPath, machineId, taskId);
                }
                // 解压完成
                LogUtil.writeLog("【补充安装】war文件解压完成,ip:" + ip);
            } catch (Exception e) {
                writeErrorLog("war包解压失败，原因：", e);
                updateFailStep("install_micro", taskId, machineId);
                return failed("war包解压失败");
            }

            // 启动服务
            writeLog("开始启动服务");
            boolean startResult = ServerAction.getInstance().startServer(stopPar);
            writeLog("启动服务完成：" + startResult);
            updateSuccessStep("install_micro", taskId, machineId);
        }
        return null;
    }

    /**
     * Copies the server-specific web.xml to backup/<taskId>/<name>. Returns that path, or "" if no
     * file applies, the copy fails or it throws.
     */
    public String backupXml(String installPath, String taskId, String machineId) {
        writeLog("开始备份web.xml文件");
        String webXml = getWebXmlName();
        if (StringUtils.isBlank(webXml)) {
            writeLog("不需要备份web.xml");
            return "";
        }
        String webXmlPath = installPath + "/webapps/ROOT/WEB-INF/" + webXml;
        String backupPath = new File(installPath).getParent() + File.separator + "backup"
                + File.separator + taskId + File.separator + webXml;
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        boolean copyResult = false;
        try {
            if (masterMonitor) {
                FileUtils.copyFile(new File(webXmlPath), new File(backupPath));
                copyResult = new File(backupPath).exists();
            } else {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                copyResult = RemoteFileUtil.copyFile(webXmlPath, backupPath, machineInfoById.getIp());
            }
        } catch (Exception e) {
            writeErrorLog("复制文件失败，原因：", e);
            return "";
        }
        writeLog("备份web.xml结果：" + copyResult);
        if (!copyResult)
            backupPath = "";
        return backupPath;
    }

    /**
     * Returns true without copying when no server-specific web.xml applies.
     */
    public boolean revertXml(String xmlPath, String installPath, String machineId, String taskId) {
        writeLog("开始还原web.xml文件");
        String webXml = getWebXmlName();
        if (StringUtils.isBlank(webXml)) {
            writeLog("不需要还原web.xml");
            return true;
        }
        String webXmlPath = installPath + "/webapps/ROOT/WEB-INF/" + webXml;
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        boolean copyResult = false;
        try {
            if (masterMonitor) {
                FileUtils.copyFile(new File(xmlPath), new File(webXmlPath));
                copyResult = new File(webXmlPath).exists();
            } else {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                copyResult = RemoteFileUtil.copyFile(xmlPath, webXmlPath, machineInfoById.getIp());
            }
        } catch (Exception e) {
            writeErrorLog("还原文件失败，原因：", e);
            return false;
        }
        writeLog("还原web.xml结果：" + copyResult);
        return copyResult;
    }

    /**
     * Returns "" when neither server type is configured. If both checks are true, the apusic name
     * wins because it is checked second.
     */
    public String getWebXmlName() {
        String xml = "";
        if (PlatformConfigHelper.isServicesBes()) {
            xml = "bes-web.xml";
        }
        if (PlatformConfigHelper.isServicesAasV10()) {
            xml = "apusic-web.xml";
        }
        return xml;
    }

    /**
     * Returns null on success or when there is nothing to install, and failed(...) on a local
     * backup error. Machines already marked by checkSkip are passed over.
     */
    public JsonResponse incrementFront(String taskId) {
        // 单体升级时，补充安装前端资源
        if (onlySpecial(taskId)) {
            return null;
        }
        writeLog("【补充安装】开始安装前端");
        String buildPath = InstallConstant.ECOLOGY_PROJECT + File.separator + "build_add.zip";
        File file = new File(buildPath);
        // When build_add.zip is absent there are no new front-end files to install.
        if (!file.exists()) {
            LogUtil.writeLog("【补充安装】没有新增的前端文件，无需补充安装前端");
            return null;
        }
        List<Map<String, Object>> maps = ServerMachineManager.getInstance().getInstalledByServerName("e10-front");
        if (ObjectUtils.isEmpty(maps)) {
            return null;
        }
        for (Map<String, Object> map : maps) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");
            String ip = (String) map.get("ip");
            if (checkSkip("install_front", taskId, machineId)) {
                continue;
            }
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                // 备份build文件
                String source = installPath + File.separator + "nginx" + File.separator + "build";
                String backup = source + ".bak";
                File sourceFile = new File(source);
                File backupFile = new File(backup);
                try {
                    // A leftover build.bak is removed first because copyDirectory merges into an
                    // existing target. That would mix an older backup with the current build.
                    if (sourceFile.exists() && backupFile.exists()) {
                        cn.hutool.core.io.FileUtil.del(backup);
                    }
                    LogUtil.writeLog("【补充安装】开始备份之前的build文件,ip:" + ip);
                    // If nginx/build is missing, copyDirectory throws, and the step is marked
                    // failed.
                    FileUtils.copyDirectory(sourceFile, backupFile);
                    LogUtil.writeLog("【补充安装】build文件备份完成,ip:" + ip);

                } catch (IOException e) {
                    LogUtil.writeErrorLog("【补充安装】备份前端文件失败,ip:" + ip + "，原因：", e);
                    updateFailStep("install_front", taskId, machineId);
                    return failed("【补充安装】备份前端文件失败");
                }

                // 解压新的build包
                LogUtil.writeLog("【补充安装】解压新的build文件,ip:" + ip);
                // The build directory is not cleared first, so files absent from build_add.zip
                // stay in place.
                cn.hutool.core.util.ZipUtil.unzip(buildPath, installPath + File.separator + "nginx" + File.separator,
                        Charset.forName("utf-8"));
                LogUtil.writeLog("【补充安装】build文件解压完成,ip:" + ip);
            } else {
                // 备份build文件
                String source = installPath + File.separator + "nginx" + File.separator + "build";
                String backup = source + ".bak";
                boolean sourceExists = RemoteFileUtil.exists(source, ip);
                boolean backipExists = RemoteFileUtil.exists(backup, ip);
                if (sourceExists && backipExists) RemoteFileUtil.deleteFile(backup, ip);
                LogUtil.writeLog("【补充安装】开始备份之前的build文件,ip:"+ip);
                RemoteFileUtil.copyDirectory(source, backup, ip);
                LogUtil.writeLog("【补充安装】build文件备份完成,ip:"+ip);
                // 解压新的build包
                LogUtil.writeLog("【补充安装】解压新的build文件,ip:"+ip);
                unzipPackageRemote(InstallConstant.ECOLOGY_PROJECT + File.separator, "build_add.zip",
                        installPath + File.separator + "nginx", machineId, machineId);
                LogUtil.writeLog("【补充安装】build文件备份完成,ip:"+ip);
                // 删除压缩包
                RemoteFileUtil.deleteFile(getPackagePath(machineId) + "build_add.zip", ip);
            }
            updateSuccessStep("install_front", taskId, machineId);
        }
        writeLog("【补充安装】前端安装完成");
        return null;
    }

    /**
     * 单体升级插入基础数据逻辑
     */
    public boolean insertAloneAddServiceInfo(String sourceEcologyPath) {
        try {
            String filePath = sourceEcologyPath + "/public/install/serverinstall.json";
            if (!new File(filePath).exists()) {
                LogUtil.writeLog(filePath + ":不存在，无法解析插入基础数据");
                return false;
            }
            Map<String, ServerRelation> map = InstallUtil.parseServer(filePath);
            if (map == null || map.size() == 0) {
                LogUtil.writeLog(filePath + ":内容为空");
                return false;
            }
            LogUtil.writeLog("【单体升级插入基础数据】：插入基础数据开始");
            Set<String> keySet = map.keySet();
            int index = 0;
            // For each service, old rows are tombstoned before inserting, so a rerun does not
            // leave duplicate live rows.
            for (String key : keySet) {
                ServerRelation sr = map.get(key);
                LogUtil.writeLog("【第(" + (++index) + ")个服务：" + key + "】");

                MicroServerManager.getInstance().tombstoneMicroServerByName(key);
                // Wraps the single service in a one-element list for the batch call.
                boolean saved = MicroServerManager.getInstance().saveMicroServerBatch(new ArrayList<ServerRelation>() {
                    {
                        add(sr);
                    }
                });

                LogUtil.writeLog("========单体升级插入基础数据(1/3)：insert into micro_server   [ " + key + " ]：" + saved);
                if (!saved) return false;
                // The lookup runs for each service, so every service gets the task id current at
                // that moment.
                String taskId = MicroServerManager.getInstance().selectAloneTaskIdForUp();
                List<String> mainDBName = sr.getMainDBName();
                // Only an exact first entry "eteams" gives "eteams". For example, ["eteams_x"]
                // gives "ecology". An empty list throws here, and the catch then returns false.
                String dbname = "eteams".equals(sr.getMainDBName().get(0)) ? "eteams" : "ecology";
                // A server_install row is reused when it already exists for this server and task.
                if (!MicroServerManager.getInstance().HashAddServerInstallInfo(sr.getServerName(), taskId)) {
                    // Dashes are stripped, giving a 32-character hex id.
                    String id = UUID.randomUUID().toString().replace("-", "");
                    saved = MicroServerManager.getInstance().saveAddServerInstallInfo(id, sr.getServerName(), taskId);
                    LogUtil.writeLog("========单体升级插入基础数据(2/3)：insert into server_install [ " + key + " ]：" + saved);
                    if (!saved) return false;
                } else {
                    LogUtil.writeLog("========单体升级插入基础数据(2/3)：insert into server_install [ " + key + " ]：记录已存在不执行插入动作");
                }

                // Tombstoning is scoped to this task, so merge_module rows of other tasks are
                // kept.
                MicroServerManager.getInstance().tombstoneMergeModuleByNameAndTaskId(key, taskId);
                saved = MicroServerManager.getInstance().saveAddMergeModule(taskId, sr.getModuleName(), key, dbname, mainDBName.get(0));
                LogUtil.writeLog("========单体升级插入基础数据(3/3)：insert into merge_module   [ " + key + " ]：" + saved);
                if (!saved) return false;
            }
            LogUtil.writeLog("【单体升级插入基础数据】：插入基础数据完成");
            return true;
        } catch (Exception e) {
            LogUtil.writeErrorLog("【单体升级插入基础数据】：开始插入基础数据异常：", e);
            return false;
        }
    }

    /**
     * Checks the path, creates it when absent, saves it in the task config and the properties
     * file, then updates the server machine records. On Windows the stored path has doubled
     * backslashes.
     */
    public JsonResponse setInstallPath(String taskId, String installPath, String type) {
        if (StringUtils.isBlank(installPath)) {
            return failed("安装目录不能为空");
        }

        JsonResponse jsonResponse = checkInstallPath(taskId, installPath);
        if (jsonResponse != null) {
            return jsonResponse;
        }

        if (isWindows()) {
            // 判断当前路径所在磁盘是否存在
            File file = new File(installPath);
            // The drive letter is the first character of the absolute path, e.g. "D" for
            // D:\weaver.
            String drive = file.getAbsolutePath().substring(0, 1);
            File driveFile = new File(drive + ":\\");
            if (!driveFile.exists()) {
                writeLog("安装目录" + installPath + "所在的盘符不存在");
                return failed(drive + "不存在，请重新设置安装目录");
            }
            // 先统一为单个反斜杠，再转义为双反斜杠
            installPath = installPath.replace("\\\\", "\\").replace("\\", "\\\\");

        }

        File file = new File(installPath);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            try {
                // Only an existing directory is canonicalised. A new one keeps the path as given,
                // so the two branches can store different spellings of the same place.
                installPath = file.getCanonicalPath().replace("\\\\", "\\").replace("\\", "\\\\");
            } catch (IOException e) {
                writeErrorLog("setInstallPath发生异常，原因：", e);
                return failed("设置安装目录发生异常，详情查看" + InstallConstant.PACKAGE_PATH + File.separator + "logs"
                    + File.separator + "install.log");
            }
        }
        // Free space is measured on the master machine only.
        Long diskSpace = RemoteFileUtil.getDiskSpace(getMasterMachineId(), installPath);
        if (diskSpace == null) {
            return failed("获取安装目录所在磁盘的磁盘空间失败");
        }
        long needSpace = 30;
        String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "needDiskSpaceMaster");
        if (StringUtils.isNotBlank(properties)) {
            // A non-numeric needDiskSpaceMaster throws NumberFormatException here.
            needSpace = Long.parseLong(properties);
        }
        if ("single".equals(type)) {
            // diskSpace is divided by 1024 before it is compared with a value in G. For example,
            // 30720 gives 30 and passes the default of 30, while 30719 truncates to 29 and fails.
            // Only "single" installs check space.
            if (diskSpace / 1024 < needSpace) {
                return failed("安装目录所在磁盘的可用磁盘空间为" + diskSpace / 1024 + "G,小于" + needSpace + "G，不满足安装需求");
            }
        }
        InstallConfigUtil.updateConfig(taskId, "e10_install_path", installPath);
        // nfsPath is always derived from the install path, e.g. /data/weaver/nfs/data.
        InstallConfigUtil.updateConfig(taskId, "nfsPath", installPath + File.separator + "nfs" + File.separator
            + "data");
        PropUtil.putSafeProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path", installPath);
        PropUtil.putSafeProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nfsPath", installPath + File.separator
            + "nfs" + File.separator + "data");

        if (!PlatformConfigHelper.isXC()) {
            PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir", installPath + "/jdk");
        }
        if ("single".equals(type)) {
            updateServerMachine(taskId);
        } else {
            updateServerMachineFor(taskId);
        }

        return successed(true);
    }

    /**
     * Returns null when the path is acceptable. The master is skipped because setInstallPath
     * already checks its drive locally. The loop stops at the first machine missing the drive, so
     * at most one IP is reported.
     */
    public JsonResponse checkInstallPath(String taskId, String installPath) {
        if (!isWindows()) {
            return null;
        }
        if (isStandAloneSingle(taskId)) {
            return null;
        }
        File file = new File(installPath);
        String drive = file.getAbsolutePath().substring(0, 1);

        List<MachineInfo> allMachinInfo = MachineInfoManager.getInstance().getAllMachinInfo();
        boolean b = true;
        List<String> ipList = new ArrayList<>();
        for (MachineInfo machineInfo : allMachinInfo) {
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
            if (masterMonitor) {
                continue;
            }

            boolean exists = RemoteFileUtil.exists(drive + ":\\", machineInfo.getIp());
            if (!exists) {
                ipList.add(machineInfo.getIp());
                writeLog("安装目录" + installPath + "所在的盘符" + drive + "盘不存在,请创建后再继续操作,ip=" + machineInfo.getIp());
                b = false;
                break;
            }
        }
        if (ObjectUtils.isNotEmpty(ipList)) {
            return failed("服务器【" + String.join(",",ipList) + "】上" + drive + "盘不存在，请创建" + drive + "盘后再继续操作" );
        }

        return null;
    }

    /**
     * If any machine in the task lacks the drive, jdk_dir falls back to the fixed C: path for all
     * of them. The master is checked on the local disk and the others remotely.
     */
    public void setWinJdkPath(String taskId, String installPath) {
        if (!isWindows()) {
            return;
        }
        if (isStandAloneSingle(taskId)) {
            return;
        }
        List<String> allMachine = ServerMachineManager.getInstance().getAllMachine(taskId);
        boolean b = true;
        for (String s : allMachine) {
            // 判断当前路径所在磁盘是否存在
            File file = new File(installPath);
            String drive = file.getAbsolutePath().substring(0, 1);
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(s);
            if (masterMonitor) {
                File driveFile = new File(drive + ":\\");
                if (!driveFile.exists()) {
                    writeLog("安装目录" + installPath + "所在的盘符不存在");
                    b = false;
                    break;
                }
            } else {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(s);
                boolean exists = RemoteFileUtil.exists(drive + ":\\", machineInfoById.getIp());
                if (!exists) {
                    writeLog("安装目录" + installPath + "所在的盘符不存在,ip=" + machineInfoById.getIp());
                    b = false;
                    break;
                }
            }
        }
        String jdkPath = "";
        if (b) {
            jdkPath = installPath + "/jdk";

        } else {
            jdkPath = "C:/weaver/app/jdk";
        }
        PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir", jdkPath);
    }

    public JsonResponse getInstallPath(String taskId) {
        String installPath = InstallConfigUtil.getConfig(taskId, "e10_install_path");
        // Undoes the doubling done by setInstallPath, so callers see single backslashes.
        installPath = StringUtils.replace(installPath, "\\\\", "\\");
        if (StringUtils.isNotBlank(installPath)) {
            return successed(installPath);
        }
        Map<String, Object> maxSpaceDisk = RemoteFileUtil.getMaxSpaceDisk();
        if (ObjectUtils.isEmpty(maxSpaceDisk)) {
            return failed("没有获取到可用的磁盘信息");
        }
        String dir = (String)maxSpaceDisk.get("dir");
        // The root partition is replaced by /data rather than installing directly under /.
        if (dir.equals("/")) {
            dir = "/data";
        }
        long freeSpace = (Long)maxSpaceDisk.get("freeSpace");
        long needSpace = 30;
        String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "needDiskSpaceMaster");
        if (StringUtils.isNotBlank(properties)) {
            needSpace = Long.parseLong(properties);
        }
        // freeSpace is compared here without dividing by 1024, in the G unit that getDiskInfo also
        // reports.
        if (freeSpace < needSpace) {
            return failed(
                "未找到符合要求的磁盘，最大的磁盘目录为" + dir + ",可用磁盘空间为" + freeSpace + ",此次安装至少需要" + needSpace + "G的磁盘空间");
        }
        if (isWindows()) {
            // On Windows dir ends in a separator, e.g. "D:\", giving "D:\WEAVER".
            String path = dir + "WEAVER";
            File file = new File(path);
            if (file.exists()) {
                try {
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                    writeErrorLog("getInstallPath发生异常，原因：", e);
                }
            }
            return successed(path);
        }

        return successed(dir + File.separator + "weaver");
    }

    public JsonResponse getDiskInfo() {
        List<Map<String, Object>> allDiskInfo = RemoteFileUtil.getAllDiskInfo();
        List<String> msgList = new ArrayList<>();
        for (Map<String, Object> map : allDiskInfo) {
            String dir = (String)map.get("dir");
            Long freeSpace = (Long)map.get("freeSpace");
            msgList.add(dir.replace(":\\", "") + "可用空间为" + freeSpace + "G");
        }
        String msg = String.join("，", msgList);
        writeLog(msg);
        return successed(msg);
    }

    public JsonResponse getAllServerNew(String taskId) {
        List<Map<String, Object>> serviceList = new ArrayList<>();
        AlongServerEnum[] values = AlongServerEnum.values();
        for (AlongServerEnum alongServerEnum : values) {
            Map<String, Object> map = new HashMap<>();
            map.put("moduleName", alongServerEnum.getModuleName());
            map.put("moduleDesc", alongServerEnum.getModuleDesc());
            String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
            // && binds tighter than ||, so the E10 entry is selected whatever serverInfo holds.
            // contains is a substring match against the "，"-joined list written by
            // selectServerNew.
            if (StringUtils.isNotBlank(serverInfo) && serverInfo.contains(alongServerEnum.getModuleName())
                || alongServerEnum.getServiceName().equals("E10")) {
                map.put("selected", 1);
            } else {
                map.put("selected", 0);
            }
            serviceList.add(map);
        }
        return successed(serviceList);
    }

    public JsonResponse selectServerNew(List<String> modules, String taskId) {
        // Every check runs before any state changes, so a failed check leaves the task config
        // untouched.
        Long totalMem = getTotalMem();
        writeLog("获取到的服务器总内存为" + totalMem);
        String checkMem = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "checkMem");
        if (totalMem < 16&& !"0".equals(checkMem)) {
            return failed("服务器总内存小于16G，无法安装");
        }
        JsonResponse checkEncodeResult = checkEncode();
        if (checkEncodeResult != null) {
            return checkEncodeResult;
        }
        JsonResponse checkUnzipResult = checkUnzip();
        if (checkUnzipResult != null) {
            return checkUnzipResult;
        }
        JsonResponse checkTarResult = checkTar();
        if (checkTarResult != null) {
            return checkTarResult;
        }
        JsonResponse setHosts = setHostsForStandAlone(taskId);
        if (setHosts != null) {
            return setHosts;
        }

        InstallMicroService installMicroService = new InstallMicroService();
        boolean success = installMicroService.saveAllMicroServers();
        if (!success) {
            writeLog("解析服务详情失败！");
            return failed("解析服务详情失败！");
        }
        // 修改服务的安装状态
        InstallConfigUtil.updateConfig(taskId, "serverInfo", String.join("，", modules));
        // updateServerInstall runs on its own thread, and this method returns without waiting for
        // it.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.submit(() -> {
            updateServerInstall(taskId, modules);
        });
        executorService.shutdown();

        String eMonitorRootPath = AnsibleConfig.E_MONITOR_ROOT_PATH;
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
        // With more than one enabled machine, the first non-master with a monitor dir sets the
        // base path instead of the local monitor root.
        if (machineInfos.size() > 1) {
            for (MachineInfo machineInfo : machineInfos) {
                if (machineInfo.getIsMaster() != null && machineInfo.getIsMaster()) {
                    continue;
                }
                String robotDir = machineInfo.getMonitorDir();
                if (StringUtils.isNotBlank(robotDir)) {
                    eMonitorRootPath = robotDir;
                    break;
                }
            }
        }

        File file = new File(eMonitorRootPath);
        // The install path is the parent of the monitor root. For example, /opt/emonitor gives
        // /opt, then /opt/weaver. A parent already ending in "weaver" is kept as is.
        String installPath = file.getParentFile().getAbsolutePath();
        if (!installPath.endsWith("weaver")) {
            installPath = installPath + File.separator + "weaver";
        }
        writeLog("运维平台所在目录为" + eMonitorRootPath + ",E10安装目录为：" + installPath);
        JsonResponse jsonResponse = setInstallPath(taskId, installPath, "single");
        if (!jsonResponse.isSuccess()) {
            return jsonResponse;
        }
        writeLog("micro_server数据生成完毕");
        return successed(true);
    }

    public JsonResponse selectServerNewForDouble(List<String> modules, String taskId) {
        Long totalMem = getTotalMem();
        writeLog("获取到的服务器总内存为" + totalMem);
        String checkMem = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "checkMem");
        if (totalMem < 15&& !"0".equals(checkMem)) {
            return failed("服务器总内存小于16G，无法安装");
        }
        JsonResponse checkEncodeResult = checkEncode();
        if (checkEncodeResult != null) {
            return checkEncodeResult;
        }
        JsonResponse checkUnzipResult = checkUnzip();
        if (checkUnzipResult != null) {
            return checkUnzipResult;
        }
        JsonResponse checkTarResult = checkTar();
        if (checkTarResult != null) {
            return checkTarResult;
        }
        JsonResponse setHosts = setHostsForStandAlone(taskId);
        if (setHosts != null) {
            return setHosts;
        }

        InstallMicroService installMicroService = new InstallMicroService();
        boolean success = installMicroService.saveAllMicroServers();
        if (!success) {
            writeLog("解析服务详情失败！");
            return failed("解析服务详情失败！");
        }
        // 修改服务的安装状态
        InstallConfigUtil.updateConfig(taskId, "serverInfo", String.join("，", modules));
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.submit(() -> {
            updateServerInstall(taskId, modules);
        });
        executorService.shutdown();

        String eMonitorRootPath = AnsibleConfig.E_MONITOR_ROOT_PATH;

        File file = new File(eMonitorRootPath);
        String installPath = file.getParentFile().getAbsolutePath();
        writeLog("运维平台所在目录为" + eMonitorRootPath + ",E10安装目录为：" + installPath);
        // Unlike the single flow, no "weaver" suffix is added, and type "double" skips the disk
        // space check.
        JsonResponse jsonResponse = setInstallPath(taskId, installPath, "double");
        if (!jsonResponse.isSuccess()) {
            return jsonResponse;
        }
        writeLog("micro_server数据生成完毕");
        return successed(true);
    }

    public Object checkMode(CheckModelReq checkModelReq, String token) {
        Boolean inner = false;
        InstallBaseService installBaseService = new InstallBaseService();
        List<MachineCheckInfo> machineCheckInfos = new ArrayList<>();
        for (MachineInfoDTO machineInfo : checkModelReq.getMachineInfos()) {
            MachineCheckInfo machineCheckInfo = new MachineCheckInfo();
            machineCheckInfo.setIp(machineInfo.getIp());
            machineCheckInfo.setPort(machineInfo.getPort());
            machineCheckInfo.setPassword(machineInfo.getPass());
            machineCheckInfo.setPath(machineInfo.getPath());
            machineCheckInfo.setAccount(machineInfo.getUser());
            // The machine type comes from the OS this process runs on, not from the target
            // machine.
            if (SystemUtils.IS_OS_WINDOWS) {
                machineCheckInfo.setMachineType("windows");
            } else {
                machineCheckInfo.setMachineType("linux");
            }

            machineCheckInfo.setDisplay(machineInfo.getId());
            machineCheckInfos.add(machineCheckInfo);
            // Any machine flagged needDB switches the task to the inner DB mode and passes its IP
            // to setMysqlIp. With no such machine the mode is outer.
            if (machineInfo.getNeedDB()) {
                inner = true;
                new InstallAloneService().setDbMode(checkModelReq.getTaskId(), "inner");
                installBaseService.setMysqlIp(checkModelReq.getTaskId(), machineInfo.getIp());
            }
        }
        if (!inner) {
            new InstallAloneService().setDbMode(checkModelReq.getTaskId(), "outer");
        }
        CreateServerService createServerService = new CreateServerService();
        Object o = createServerService.batchCreateServer(checkModelReq.getTargetPage(), machineCheckInfos, token);
        List<MachineInfoDTO> machineInfos = checkModelReq.getMachineInfos();
        MonitorAgentService server = new MonitorAgentService();
        MonitorInfo masterInfo = server.getMasterInfo();
        // The master is appended after batchCreateServer, so it is not among the created servers.
        // The request's own list is modified, so it must accept add.
        machineInfos.add(MachineInfoDTO.builder().id(1).ip(masterInfo.getIp()).needDB(false).build());
        checkModel = checkModelReq;
        SimplePropertyPreFilter logFilter = new SimplePropertyPreFilter();
        // Excludes the password property from the logged JSON.
        logFilter.getExcludes().add("pass");
        LogUtil.writeLog("install", "", "checkModel:" + JSONObject.toJSONString(checkModel, logFilter));

        return o;
    }

    /**
     * Maps 1 to 3 to Chinese numerals and anything else to "未知". A null number throws
     * NullPointerException when the switch unboxes it.
     */
    public String getString(Integer number) {
        String chineseNumber = "";

        switch (number) {
            case 1:
                chineseNumber = "一";
                break;
            case 2:
                chineseNumber = "二";
                break;
            case 3:
                chineseNumber = "三";
                break;
            default:
                chineseNumber = "未知";
                break;
        }
        return chineseNumber;
    }

    /**
     * 单机安装更新serverInstall表
     */
    public void updateServerInstall(String taskId, List<String> modules) {
        // Rebuilds the serverInstall rows for the task. Old rows are deleted first, so running it
        // again replaces the set instead of adding to it.
        InstallMicroService installMicroService = new InstallMicroService();
        writeLog("处理serverInstall数据,taskId=" + taskId);
        installMicroService.saveInstallTaskNew(taskId);
        List<String> serverNames = new ArrayList<>();
        ServerInstallManager.getInstance().deleteInstall(taskId);
        // The all-in-one services are always included, even when modules is empty.
        List<String> allinoneService = MicroServerManager.getInstance().getAllinoneService();
        serverNames.addAll(allinoneService);
        Set<Object[]> batchArgs = new HashSet<>();
        for (String module : modules) {
            // These checks turn UI module names into the names queryMicroByModuleAndNoMerge
            // expects. E10主服务 adds nothing here. Its services come from the all-in-one list above.
            if("E10主服务".equals(module)){
                continue;
            }
            if("工作消息".equals(module)) {
                module = "聊天消息";
            }
            if("票据服务".equals(module)){
                module = "统一认证中心";
            }
            if("二开服务".equals(module)){
                module = "e-code开发平台";
            }
            List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryMicroByModuleAndNoMerge(module);
            // An unknown module is logged and skipped, so one bad name does not stop the other
            // modules.
            if(ObjectUtils.isEmpty(mapList)) {
                writeLog("module=" + module + "未找到模块下包含的服务");
                continue;
            }
            for (Map<String, Object> map : mapList) {
                serverNames.add((String) map.get("server_name"));
            }
        }
        for (String serverName : serverNames) {
            String id = UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serverName);
            batchArgs.add(new Object[]{id, serverName, taskId, map.get("module")});
        }
        ServerInstallManager.getInstance().saveInstallBatch(new ArrayList<>(batchArgs));
        // Runs after the batch save, so it sees the new rows.
        updateAloneInstall(taskId);
        writeLog("serverInstall数据处理完毕，taskId=" + taskId);
    }

    public JsonResponse getDbMode(String taskId) {
        // Exactly one entry is marked selected = 1 when dbMode is "inner" or "outer". Any other
        // stored value, or none, leaves both at 0.
        String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");
        List<Map<String, Object>> dbModeList = new ArrayList<>();
        Map<String, Object> innerMap = new HashMap<>();
        innerMap.put("dbMode", "inner");
        innerMap.put("dbModeName", "内置");
        if(isWindows()){
            innerMap.put("dbModeDesc", "自动安装数据库（仅支持mysql数据库，安装目录等不可修改 ");
        } else{
            innerMap.put("dbModeDesc", "自动安装数据库（仅支持mysql数据库，且部署在容器中，安装目录等不可修改，<span style=\"color: red;\">仅适用本地Demo，客户环境请勿选择</span>）");
        }
        if("inner".equals(dbMode)) {
            innerMap.put("selected", 1);
        }else {
            innerMap.put("selected", 0);
        }
        dbModeList.add(innerMap);

        Map<String, Object> outerMap = new HashMap<>();
        outerMap.put("dbMode", "outer");
        outerMap.put("dbModeName", "外联");
        outerMap.put("dbModeDesc", "使用自行准备数据库，支持mysql/oracle/sqlserver/神通/达梦/PG等数据库");
        if("outer".equals(dbMode)) {
            outerMap.put("selected", 1);
        }else {
            outerMap.put("selected", 0);
        }
        dbModeList.add(outerMap);
        return successed(dbModeList);
    }


    public JsonResponse setDbMode(String taskId, String dbMode) {
        // The mode is saved first. If the save fails, nothing else is changed.
        boolean dbModeResult = InstallConfigUtil.updateConfig(taskId, "dbMode", dbMode);
        if(!dbModeResult) {
            return failed("数据库模式设置失败");
        }
        if("inner".equals(dbMode)) {
            // Inner mode always means MySQL, so dbType is overwritten whatever was stored before.
            InstallConfigUtil.updateConfig(taskId, "dbType", DBTypeEnum.MYSQL.orgindbType());
            // updateDBBind runs on its own thread, so this returns before the binding is finished.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            executorService.submit(() -> {
                updateDBBind(taskId);
            });
            executorService.shutdown();
        } else {
            // Outer mode drops the stored database rows. getDbInfoNew then falls back to its
            // default list.
            ServerInstallDbInfoManager.getInstance().deleteByTid(taskId);
        }
        return successed(true);
    }


    /**
     * Only acts in inner mode. It replaces the task's database rows with ecology (renamed
     * ecology10, user ecology10), eteams, and db_im only when serverInfo contains 工作消息.
     */
    private void updateDbInfo(String taskId) {
        String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");
        if(!"inner".equals(dbMode)) {
            return;
        }
        ServerInstallDbInfoManager.getInstance().deleteByTid(taskId);
        List<ServerInstallDbInfo> serverInstallDbInfoList = new ArrayList<>();
        ServerInstallDbInfo serverInstallDbInfo = new ServerInstallDbInfo();
        serverInstallDbInfo.setDbName("ecology");
        serverInstallDbInfo.setNewDbName("ecology10");
        serverInstallDbInfo.setDbUser("ecology10");
        serverInstallDbInfo.setDbPassword(getPassWordByDB("ecology", taskId));
        serverInstallDbInfoList.add(serverInstallDbInfo);
        ServerInstallDbInfo eteamsInstallDbInfo = new ServerInstallDbInfo();
        eteamsInstallDbInfo.setDbName("eteams");
        eteamsInstallDbInfo.setNewDbName("eteams");
        eteamsInstallDbInfo.setDbUser("eteams");
        eteamsInstallDbInfo.setDbPassword(getPassWordByDB("eteams", taskId));
        serverInstallDbInfoList.add(eteamsInstallDbInfo);
        String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
        if(serverInfo.contains("工作消息")) {
            ServerInstallDbInfo imInstallDbInfo = new ServerInstallDbInfo();
            imInstallDbInfo.setDbName("db_im");
            imInstallDbInfo.setNewDbName("db_im");
            imInstallDbInfo.setDbUser("imapp");
            imInstallDbInfo.setDbPassword(getPassWordByDB("db_im", taskId));
            serverInstallDbInfoList.add(imInstallDbInfo);
        }
        ServerInstallDbInfoManager.getInstance().saveDbInfoBatch(serverInstallDbInfoList, taskId);
    }

    /**
     * 更新数据库绑定关系
     */
    public void updateDBBind(String taskId) {
        writeLog("开始更新数据库绑定关系");
        String dbIp = getMysqlIp(taskId);
        // Uses MYSQL_PORT_LINUX only on Linux when the platform database is MySQL and isXC() is
        // false. Otherwise it uses MYSQL_PORT.
        String dbPort = SystemUtils.IS_OS_LINUX && JdbcTemplateUtil.DataBaseName.isMysql() && !PlatformConfigHelper.isXC() ? String.valueOf(PortConstant.MYSQL_PORT_LINUX) : String.valueOf(PortConstant.MYSQL_PORT);
        // Connections are matched by ip and port. A new one is saved and then read back, because
        // the id comes from the stored row.
        String id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(dbIp, Integer.parseInt(dbPort));
        if (StringUtils.isBlank(id)) {
            ConnectionDb connectionDb = new ConnectionDb();
            connectionDb.setIp(dbIp);
            connectionDb.setPort(Integer.parseInt(dbPort));
            connectionDb.setDbType(DBTypeEnum.MYSQL.orgindbType());
            connectionDb.setDriver(DBTypeEnum.getDriver(DBTypeEnum.MYSQL.orgindbType()));
            connectionDb.setEnable("1");
            ConnectionDbManager.getInstance().saveConnection(connectionDb);
            id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(dbIp, Integer.parseInt(dbPort));
        }
        // 更新mysql关联
        MicroServerManager.getInstance().updateDBByServerType(taskId, "E10_MICRO", id, "");
        // 更新为null的数据
        List<String> notHaveDB = MicroServerManager.getInstance().getNotHaveDB();
        // Services listed by getNotHaveDB get their database binding set to null.
        for (String s : notHaveDB) {
            MicroServerManager.getInstance().updateDB(taskId, s, null, null);
        }
        writeLog("更新数据库绑定关系完成");
    }

    /**
     * dbType is taken from the argument, then from the stored config, then defaults to MySQL.
     * Stored rows are returned as they are. Without them a default list is built.
     */
    public JsonResponse getDbInfoNew(String taskId, String dbType) {
        LinkedHashMap<String,Object> map = new LinkedHashMap<>();
        if (StringUtils.isBlank(dbType)){
            dbType = InstallConfigUtil.getConfig(taskId, "dbType");
        }
        if(StringUtils.isBlank(dbType)) {
            dbType = DBTypeEnum.MYSQL.orgindbType();
        }
        map.put("dbType", dbType);
        map.put("dbIp", InstallConfigUtil.getConfig(taskId, "dbIp"));
        map.put("dbPort", InstallConfigUtil.getConfig(taskId, "dbPort"));
        if(DBTypeEnum.ORACLE.orgindbType().equals(dbType)) {
            map.put("dbService", InstallConfigUtil.getConfig(taskId, "dbService"));
        }
        List<ServerInstallDbInfo> dbInfoList = ServerInstallDbInfoManager.getInstance().getByTid(taskId);
        List<Map<String, Object>> dbInfoMaps = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(dbInfoList)){
            for (ServerInstallDbInfo serverInstallDbInfo : dbInfoList) {
                Map<String, Object> mapObject = new HashMap<>();
                mapObject.put("dbName", serverInstallDbInfo.getDbName());
                // newDbName is left out for useDBName types. For those, setDbInfoNew derives it
                // from dbUser.
                if (!Arrays.asList(useDBName).contains(dbType)) {
                    mapObject.put("newDbName", serverInstallDbInfo.getNewDbName());
                }
                mapObject.put("dbUser", serverInstallDbInfo.getDbUser());
                mapObject.put("dbPassword", serverInstallDbInfo.getDbPassword());
                mapObject.put("dbDesc", getDBDesc(serverInstallDbInfo.getDbName()));
                dbInfoMaps.add(mapObject);
            }
            map.put("dbInfo", dbInfoMaps);
        }else{

            dbInfoList = new ArrayList<>();
            List<String> dbList = new ArrayList<>();
            dbList.add("eteams");
            dbList.add("ecology");
            String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
            if(serverInfo.contains("工作消息")) {
                dbList.add("db_im");
            }
            for (String s : dbList) {
                Map<String, Object> mapObject = new HashMap<>();
                mapObject.put("dbName", s);
                String newDbName = s;
                if("ecology".equals(s)) {
                    newDbName = "ecology10";
                }
                if (!Arrays.asList(useDBName).contains(dbType)) {
                    mapObject.put("newDbName", newDbName);
                }
                String userName = DBUtil.getUserName(s,taskId,dbType);
                // The ecology entry always uses the user ecology10, whatever DBUtil returns.
                if("ecology10".equals(newDbName)) {
                    userName = "ecology10";
                }
                mapObject.put("dbUser", userName);
                mapObject.put("dbPassword", DBUtil.getPassWordByDB(s, taskId));
                mapObject.put("dbDesc", getDBDesc(s));
                dbInfoMaps.add(mapObject);
            }
            map.put("dbInfo", dbInfoMaps);
        }

        return successed(map);
    }

    private String getDBDesc(String dbName) {
        // Any name not listed gets an empty description.
        String desc = "";
        if("ecology".equals(dbName) || "ecology10".equals(dbName)) {
            desc = "业务库";
        }
        if("eteams".equals(dbName)) {
            desc = "公共库";
        }
        if("db_im".equals(dbName)) {
            desc = "消息库 ";
        }
        return desc;
    }


    /**
     * Checks run in this order: required fields, then a live connection test, then the Oracle
     * service name. Nothing is saved until all of them pass.
     */
    public JsonResponse setDbInfoNew(Map<String, Object> request) {
        String taskId = (String) request.get("taskId");
        // 数据库ip，端口，类型，实例名
        String dbIP = (String) request.get("dbIp");
        if (StringUtils.isBlank(dbIP)) {
            return failed("dbIp不能为空");
        }
        String dbPort = (String)request.get("dbPort");
        if(StringUtils.isBlank(dbPort)) {
            return failed("dbPort不能为空");
        }
        String dbType = (String) request.get("dbType");
        if (StringUtils.isBlank(dbType)) {
            return failed("dbType不能为空");
        }
        JsonResponse jsonResponse = testConn(request);
        if(!jsonResponse.isSuccess()) {
            return jsonResponse;
        }

        String dbInstance = (String) request.get("dbService");
        if (DBTypeEnum.ORACLE.orgindbType().equals(dbType) && StringUtils.isBlank(dbInstance)) {
            return failed("dbService不能为空");
        }
        // Each entry becomes one ServerInstallDbInfo and the batch is saved for the task.
        List<Map<String, Object>> dbInfoMaps = (List<Map<String, Object>>) request.get("dbInfo");
        List<ServerInstallDbInfo> serverInstallDbInfoList = new ArrayList<>();
        for (Map<String, Object> dbInfoMap : dbInfoMaps) {
            ServerInstallDbInfo serverInstallDbInfo = new ServerInstallDbInfo();
            serverInstallDbInfo.setDbName((String)dbInfoMap.get("dbName"));
            // Same rule as useDBName in getDbInfoNew: for these types the user name also becomes
            // newDbName.
            if (Arrays.asList(useDBName).contains(dbType)) {
                serverInstallDbInfo.setNewDbName((String)dbInfoMap.get("dbUser"));
            } else {
                serverInstallDbInfo.setNewDbName((String)dbInfoMap.get("newDbName"));
            }
            serverInstallDbInfo.setDbUser((String)dbInfoMap.get("dbUser"));
            serverInstallDbInfo.setDbPassword((String)dbInfoMap.get("dbPassword"));
            serverInstallDbInfoList.add(serverInstallDbInfo);
        }
        ServerInstallDbInfoManager.getInstance().saveDbInfoBatch(serverInstallDbInfoList, taskId);
        InstallConfigUtil.updateConfig(taskId, "dbService", dbInstance);
        InstallConfigUtil.updateConfig(taskId, "dbIp", dbIP);
        InstallConfigUtil.updateConfig(taskId, "dbPort", dbPort);
        InstallConfigUtil.updateConfig(taskId, "dbType", dbType);
        // The id is looked up before the connection object is built. An existing row only gets its
        // type and driver updated. A new row is saved and read back for its id.
        String id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(dbIP, Integer.parseInt(dbPort));
        // 保存env系统数据库表
        ConnectionDb connectionDb = new ConnectionDb();
        connectionDb.setIp(dbIP);
        connectionDb.setPort(Integer.parseInt(dbPort));
        connectionDb.setDbType(dbType);
        connectionDb.setDriver(DBTypeEnum.getDriver(dbType));
        connectionDb.setEnable("1");
        if (StringUtils.isNotBlank(dbInstance)) {
            connectionDb.setDbInstance(dbInstance);
        }
        if (StringUtils.isBlank(id)) {
            ConnectionDbManager.getInstance().saveConnection(connectionDb);
            id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(dbIP, Integer.parseInt(dbPort));
        } else {
            ConnectionDbManager.getInstance().updateTypeAndDriver(connectionDb);
        }
        // 更新数据库关联
        MicroServerManager.getInstance().updateDBByServerType(taskId, "E10_MICRO", id, "");
        // 更新为null的数据
        List<String> notHaveDB = MicroServerManager.getInstance().getNotHaveDB();
        for (String s : notHaveDB) {
            MicroServerManager.getInstance().updateDB(taskId, s, null, null);
        }
        // In standalone mode the main database names are set for the secondev service, E10 and
        // weaver-im. When isAdd and onlySecondev are both true, getFinalDB gets null instead of
        // taskId.
        if(isStandAlone(taskId)) {
            String ecology = DBUtil.getFinalDB(isAdd(taskId) && NacosService.onlySecondev(taskId)?null:taskId, "ecology");
            MicroServerManager.getInstance().updateMainDBByName(ecology,"weaver-secondev-service");
            MicroServerManager.getInstance().updateMainDBByNameAndTid(ecology,"E10",taskId);
            String dbIm = DBUtil.getFinalDB(taskId, "db_im");
            MicroServerManager.getInstance().updateMainDBByName(dbIm,"weaver-im");
        }
        // This check runs after config and bindings are saved. A failure here returns an error,
        // but those saved changes stay.
        if (checkDbProp()) {
            InitNewDBService initNewDBService = new InitNewDBService();
            JsonResponse checkRightResult = initNewDBService.checkRight(request);
            if (checkRightResult != null) {
                return checkRightResult;
            }
            boolean b = initNewDBService.checkDBProp(taskId);
            if (!b) {
                String msg = "数据库参数检测不通过,详情见" + InstallConstant.PACKAGE_PATH + "logs" + File.separator + "checkDbProp.log,如有疑问请联系" + DBTypeEnum.getDirector(dbType);
                return failed(msg);
            }
        }
        return successed(true);
    }


    /**
     * Duplicate modules are removed first, so the count and the total count each module once. 工作消息
     * counts toward the number of services but adds no memory.
     */
    public JsonResponse queryNeedMem(Map<String, Object> request) {
        List<String> modules = (List<String>) request.get("moduleList");
        String taskId = (String) request.get("taskId");
        modules = modules.stream().distinct().collect(Collectors.toList());
        Integer needMem = 0;
        List<String> msgList = new ArrayList<>();
        for (String module : modules) {
            if(module.equals("工作消息")) {
                msgList.add(module + "无内存限制");
                continue;
            }
            needMem += getMemForG(module, taskId);
            msgList.add(module + getMemForG(module, taskId) + "G");
        }
        // 加上周边服务 单位M
        Integer aroundMem = ((getMem("redis", taskId) + getMem("rabbitmq", taskId) + getMem("mongodb", taskId))/1024);
        needMem += aroundMem;
        String msg = "所选服务" + modules.size() + "个，共需内存" + needMem + "G，其中周边服务" + aroundMem + "G，"  + String.join("，", msgList);
        return successed(msg);

    }

    /**
     * Rounds up to whole G. Example: 9622 MB / 1024 = 9.40, which gives 10 G.
     */
    public Integer getMemForG(String name, String taskId) {
       return  (int)Math.ceil(getMem(name, taskId) / 1024.0);
    }


    /**
     * Returns MB. A value in the memory config file wins over the built-in tables.
     */
    public Integer getMem(String name, String taskId) {
        // The UI name 微搜服务 is looked up as elasticsearch, both in the config file and in the
        // tables.
        if("微搜服务".equals(name)) {
            name = "elasticsearch";
        }
        String properties = PropUtil.getProperties(InstallConfigConstant.SERVER_MEMORY_CONFIG_PATH, name);
        if(StringUtils.isNotBlank(properties)) {
            return Integer.parseInt(properties);
        }
        Integer serverMem = null;
        // The smaller table is used only when getTotalMem() is below 24 and the task is
        // single-node standalone.
        if(getTotalMem() < 24 && isStandAloneSingle(taskId)) {
            switch (name) {
                case "E10主服务":
                    serverMem = 9622;
                    break;
                case "票据服务":
                    serverMem = 5120;
                    break;
                case "二开服务":
                    serverMem = 2048;
                    break;
                case "e10数据库":
                    serverMem = 2048;
                    break;
                case "redis":
                    serverMem = 1024;
                    break;
                case "rabbitmq":
                    serverMem = 512;
                    break;
                case "mongodb":
                    serverMem = 1024;
                    break;
                case "elasticsearch":
                    serverMem = 4096;
                    break;
            }
        }else {
            switch (name) {
                case "E10主服务":
                    serverMem = 13122;
                    break;
                case "票据服务":
                    serverMem = 1536;
                    break;
                case "二开服务":
                    serverMem = 2048;
                    break;
                case "e10数据库":
                    serverMem = 4096;
                    break;
                case "redis":
                    serverMem = 3072;
                    break;
                case "rabbitmq":
                    serverMem = 1024;
                    break;
                case "mongodb":
                    serverMem = 1536;
                    break;
                case "elasticsearch":
                    serverMem = 4096;
                    break;
            }
        }
        return serverMem;
    }

    /**
     * 微搜服务 is aliased first so the properties file and the defaults share the key elasticsearch.
     */
    public Integer getMemForFixed(String name) {
        if ("微搜服务".equals(name)) {
            name = "elasticsearch";
        }
        String properties = PropUtil.getProperties(InstallConfigConstant.SERVER_MEMORY_CONFIG_PATH, name);
        // A configured value overrides the default below. A non-numeric value throws
        // NumberFormatException.
        if (StringUtils.isNotBlank(properties)) {
            return Integer.parseInt(properties);
        }
        Integer serverMem = null;
        switch (name) {
            case "E10主服务":
                serverMem = 13122;
                break;
            case "票据服务":
                serverMem = 1536;
                break;
            case "二开服务":
                serverMem = 2048;
                break;
            case "e10数据库":
                serverMem = 4096;
                break;
            case "redis":
                serverMem = 3072;
                break;
            case "rabbitmq":
                serverMem = 1024;
                break;
            case "mongodb":
                serverMem = 1536;
                break;
            case "elasticsearch":
                serverMem = 4096;
                break;
            case "nacos":
                serverMem = 4096;
                break;
        }
        // Names that are not listed return null.
        return serverMem;
    }


    public JsonResponse getInstallDetail(String taskId, String type) {
        // LinkedHashMap keeps the entries in the order they were added, and that is the order they
        // are shown.
        LinkedHashMap<String, Object> installMap = new LinkedHashMap<>();
        this.updateDbInfo(taskId);
        if ("single".equals(type)) {
            installMap.put("服务", InstallConfigUtil.getConfig(taskId, "serverInfo"));
            // This collapses doubled backslashes. For example, D:\\e10 becomes D:\e10.
            installMap.put("安装目录", InstallConfigUtil.getConfig(taskId, "e10_install_path").replace("\\\\", "\\"));
            String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");
            List<String> dbInfo = new ArrayList<>();
            if ("inner".equals(dbMode)) {
                installMap.put("数据库模式", "内置");
                dbInfo.add("数据库ip：" + getMysqlIp(taskId));
                if (isWindows()) {
                    dbInfo.add("数据库端口号：" + PortConstant.MYSQL_PORT);
                } else {
                    dbInfo.add("数据库端口号：" + PortConstant.MYSQL_PORT_LINUX);
                }
                // 获取是否有工作消息
                String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
                // db_im is listed only when 工作消息 is among the selected services.
                if (serverInfo.contains("工作消息")) {
                    dbInfo.add("数据库库名：ecology10(业务库)，eteams(公共库)，db_im(工作消息库)");
                } else {
                    dbInfo.add("数据库库名：ecology10(业务库)，eteams(公共库)");
                }
                String mysqlPath = InstallConfigUtil.getConfig(taskId, "e10_install_path") + File.separator + "mysql";
                mysqlPath = mysqlPath.replace("\\\\", "\\");
                dbInfo.add("数据库安装目录：" + mysqlPath);
            } else {
                installMap.put("数据库模式", "外联");
                dbInfo.add("数据库ip：" + InstallConfigUtil.getConfig(taskId, "dbIp"));
                dbInfo.add("数据库端口号：" + InstallConfigUtil.getConfig(taskId, "dbPort"));
                InstallConfigUtil.getConfig(taskId, "serverInfo");
                List<String> newDbList = ServerInstallDbInfoManager.getInstance().getNewDbList(taskId);
                dbInfo.add("数据库库名：" + String.join("，", newDbList));
            }

            installMap.put("数据库信息", dbInfo);
        } else {
            getServerInfoDetail(taskId, installMap);
            String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");
            List<String> dbInfo = new ArrayList<>();
            if ("inner".equals(dbMode)) {
                installMap.put("数据库模式", "内置");
                dbInfo.add("数据库ip：" + getMysqlIp(taskId));
                if (isWindows()) {
                    dbInfo.add("数据库端口号：" + PortConstant.MYSQL_PORT);
                } else {
                    dbInfo.add("数据库端口号：" + PortConstant.MYSQL_PORT_LINUX);
                }
                // 获取是否有工作消息
                String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
                if (serverInfo.contains("工作消息")) {
                    dbInfo.add("数据库库名：ecology10(业务库)，eteams(公共库)，db_im(工作消息库)");
                } else {
                    dbInfo.add("数据库库名：ecology10(业务库)，eteams(公共库)");
                }
                String mysqlPath = InstallConfigUtil.getConfig(taskId, "e10_install_path") + File.separator + "mysql";
                mysqlPath = mysqlPath.replace("\\\\", "\\");
                dbInfo.add("数据库安装目录：" + mysqlPath);
            } else {
                installMap.put("数据库模式", "外联");
                dbInfo.add("数据库ip：" + InstallConfigUtil.getConfig(taskId, "dbIp"));
                dbInfo.add("数据库端口号：" + InstallConfigUtil.getConfig(taskId, "dbPort"));
                InstallConfigUtil.getConfig(taskId, "serverInfo");
                List<String> newDbList = ServerInstallDbInfoManager.getInstance().getNewDbList(taskId);
                dbInfo.add("数据库库名：" + String.join("，", newDbList));
            }

            installMap.put("数据库信息", dbInfo);
        }
        return successed(installMap);
    }


    private void getServerInfoDetail(String taskId, Map<String, Object> installMap) {
        List<String> allMachine = ServerMachineManager.getInstance().getAllMachine(taskId);
        for (String s : allMachine) {
            List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineListNew(taskId, s);
            // A machine with no services is skipped, and the machines after it are still added.
            if (ObjectUtils.isEmpty(serverMachineList)) continue;
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(s);
            List<String> serverNames = new ArrayList<>();
            for (Map<String, Object> map : serverMachineList) {
                String serverName = (String) map.get("server_name");
                // Internal service names are mapped to display names, the reverse of
                // updateServerMachine. Names with no mapping are shown as they are.
                if ("E10".equals(serverName)) serverName = "E10主服务";
                if ("weaver-im".equals(serverName)) serverName = "工作消息";
                if ("weaver-secondev-service".equals(serverName)) serverName = "二开服务";
                if ("elasticsearch".equals(serverName)) serverName = "微搜服务";
                if ("nginx".equals(serverName)) serverName = "前端服务(nginx)";
                serverNames.add(serverName);
            }
            // There is one entry per machine IP. A repeated IP overwrites the earlier entry.
            installMap.put("机器【" + machineInfoById.getIp() + "】", String.join("，", serverNames));
        }
    }


    public JsonResponse testConn(Map<String, Object> request) {
        String checkConn = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkConn");
        // When checkConn is "0", every check is skipped and the connection is reported as
        // successful.
        if ("0".equals(checkConn)) {
            return successed(true);
        }
        String taskId = (String) request.get("taskId");
        String dbIP = (String) request.get("dbIp");
        if (StringUtils.isBlank(dbIP)) {
            return failed("dbIp不能为空");
        }
        String dbPort = (String) request.get("dbPort");
        if (StringUtils.isBlank(dbPort)) {
            return failed("dbPort不能为空");
        }
        String dbType = (String) request.get("dbType");
        if (StringUtils.isBlank(dbType)) {
            return failed("dbType不能为空");
        }
        String dbInstance = (String) request.get("dbService");
        // dbService is required only for ORACLE. For other types it is applied only when it is
        // present.
        if (DBTypeEnum.ORACLE.orgindbType().equals(dbType) && StringUtils.isBlank(dbInstance)) {
            return failed("dbService不能为空");
        }
        // A non-numeric dbPort throws NumberFormatException here, because it is not caught.
        boolean portOpen = CheckUtil.isPortOpen(dbIP, Integer.parseInt(dbPort));
        if (!portOpen) {
            return failed("数据库网络不通，请确认【" + dbIP + "】的端口号【" + dbPort + "】是否已开通");
        }
        List<Map<String, Object>> dbInfoMaps = (List<Map<String, Object>>) request.get("dbInfo");
        String dbtenant = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"dbtenant");
        // An empty dbInfo list makes no connections and still returns success. The first failing
        // entry stops the loop.
        for (Map<String, Object> dbInfoMap : dbInfoMaps) {
            ConnectionDb connectionDb = new ConnectionDb();
            connectionDb.setDbType(dbType);
            connectionDb.setDbName((String) dbInfoMap.get("newDbName"));
            connectionDb.setIp(dbIP);
            connectionDb.setPort(Integer.parseInt(dbPort));
            String user = (String) dbInfoMap.get("dbUser");
            //处理多租户连接
            if (dbtenant!=null && (connectionDb.getDbType().equalsIgnoreCase("OB") || connectionDb.getDbType().equalsIgnoreCase("OBORACLE"))){
                user=user+"@"+dbtenant;
            }
            connectionDb.setAccount(user);
            connectionDb.setPassword((String) dbInfoMap.get("dbPassword"));

            //指定dbInstance
            if (StringUtils.isNotBlank(dbInstance)) {
                connectionDb.setDbInstance(dbInstance);
            }
            // getConnection takes no arguments, so it has to come after initDatasource for this
            // entry.
            JdbcUtil.initDatasource(connectionDb);
            String logPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "conn.log";
            // A blank database name falls back to the account for the exception message. The
            // null-connection message still uses getDbName.
            String useDbName = connectionDb.getDbName();
            if (StringUtils.isBlank(useDbName)) {
                useDbName = connectionDb.getAccount();
            }
            // try-with-resources closes the test connection as soon as the check is done.
            try (Connection connection = JdbcUtil.getConnection()) {
                if (connection == null) {
                    return failed(connectionDb.getDbName() + "连接失败，详情看" + logPath);
                }
            } catch (Exception e) {
                return failed(useDbName + "连接异常，详情看" + logPath);
            }
        }

        return successed(true);
    }


    public JsonResponse createDBScript(Map<String, Object> request) {
        String taskId = (String) request.get("taskId");
        String dbType = (String) request.get("dbType");
        List<Map<String,Object>> dbInfoMaps= (List<Map<String, Object>>) request.get("dbInfo");
        List<ServerInstallDbInfo> serverInstallDbInfoList = new ArrayList<>();
        for (Map<String, Object> dbInfoMap : dbInfoMaps) {
            ServerInstallDbInfo serverInstallDbInfo = new ServerInstallDbInfo();
            serverInstallDbInfo.setDbName((String) dbInfoMap.get("dbName"));
            //oracle等数据库的新库名和用户名一样
            if (Arrays.asList(useDBName).contains(dbType)) {
                serverInstallDbInfo.setNewDbName((String) dbInfoMap.get("dbUser"));
            } else {
                serverInstallDbInfo.setNewDbName((String) dbInfoMap.get("newDbName"));
            }

            serverInstallDbInfo.setDbUser((String) dbInfoMap.get("dbUser"));
            serverInstallDbInfo.setDbPassword((String) dbInfoMap.get("dbPassword"));
            serverInstallDbInfoList.add(serverInstallDbInfo);
        }
        InstallConfigUtil.updateConfig(taskId, "dbType", dbType);
        //保存这几个数据库到数据库信息表中
        ServerInstallDbInfoManager.getInstance().saveDbInfoBatch(serverInstallDbInfoList, taskId);
        //生成脚本
        InitNewDBService initNewDBService = new InitNewDBService();
        JsonResponse downloadFile = initNewDBService.createDownloadFile(1, taskId);

        String context=dbType;
        // The label becomes a directory name inside sourcePath. Types with no mapping are used as
        // given, with their case kept.
        if (context.equalsIgnoreCase("OB")){
            context="Oceanbase(mysql租户)";
        }else if (context.equalsIgnoreCase("OBORACLE")){
            context="Oceanbase(oracle租户)";
        }else if (context.equalsIgnoreCase("OG")){
            context="opengauss(pg模式)";
        }else if (context.equalsIgnoreCase("OGORACLE")){
            context="opengauss(oracle模式)";
        }
        String path = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + "数据库建库建用户脚本.sql";
        String sourcePath = InstallConstant.SCRIPT_FILE_PATH + taskId + File.separator + context + File.separator + "init.sql";
        // The taskId and dbType in the request shape sourcePath, so the copy runs only when the
        // path resolves under SCRIPT_FILE_PATH.
        if (!isInsideDir(InstallConstant.SCRIPT_FILE_PATH, sourcePath)) {
            return failed("脚本路径不合法");
        }
        // The copy overwrites any earlier download file. It runs before downloadFile's result is
        // checked.
        cn.hutool.core.io.FileUtil.copy(sourcePath, path, true);
        if (downloadFile.isSuccess()) {
            String uri = "/cd/downloadFile?fileName=数据库建库建用户脚本.sql";
            return successed(uri);
        } else {
            return downloadFile;
        }
    }


    /**
     * Both paths are made canonical first, so ".." segments and symlinks are resolved before the
     * prefix test. For example, base /opt/scripts and path /opt/scripts/t1/../../etc/init.sql
     * resolve to /opt/etc/init.sql, which is rejected. The base directory itself is also rejected,
     * and any IOException counts as outside.
     */
    private boolean isInsideDir(String base, String path) {
        try {
            java.nio.file.Path basePath = new File(base).getCanonicalFile().toPath();
            java.nio.file.Path targetPath = new File(path).getCanonicalFile().toPath();
            return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
        } catch (IOException e) {
            return false;
        }
    }


    public JsonResponse checkAlert(Map<String, Object> request) {
        List<String> modules = (List<String>) request.get("moduleList");
        String taskId = (String) request.get("taskId");
        // Duplicates are removed so a module repeated in the request is not counted twice.
        modules = modules.stream().distinct().collect(Collectors.toList());
        Integer needMem = 0;
        List<String> msgList = new ArrayList<>();
        for (String module : modules) {
            // 工作消息 adds a note but no memory to the total.
            if (module.equals("工作消息")) {
                msgList.add(module + "无内存限制");
                continue;
            }
            needMem = needMem + getMemForG(module, taskId);
            msgList.add(module + getMemForG(module, taskId) + "G");
        }
        // redis, rabbitmq and mongodb are always added, whichever modules were selected.
        Integer aroundMem = getMemForG("redis", taskId) + getMemForG("rabbitmq", taskId)
                + getMemForG("mongodb", taskId);
        needMem = needMem + aroundMem;
        Long freeMem = getFreeMemAll();
       String msg="";
        // The Integer is widened to long for the comparison. When enough memory is free, an empty
        // message is returned.
        if (freeMem < needMem) {
            msg = "所选服务共需" + needMem + "G内存，当前可用内存为" + freeMem + "G，低于所需内存" + needMem + "G，安装完成之后服务可能会起不来";        }
        return successed(msg);
    }

    public void updateServerMachine(String taskId) {
        writeLog("开始生成serverMachine数据");
        List<String> aroundList = new ArrayList<>();
        aroundList.add("nginx");
        aroundList.add("rabbitmq");
        aroundList.add("redis");
        aroundList.add("mongodb");
        String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
        // elasticsearch is added as a supporting service when either 工作消息 or 微搜服务 is selected.
        if (serverInfo.contains("工作消息")||serverInfo.contains("微搜服务")) {
            aroundList.add("elasticsearch");
        }
        String e10InstallPath = InstallConfigUtil.getConfig(taskId, "e10_install_path");
        List<ServerMachine> serverMachineList = new ArrayList<>();
        //处理附属服务
        for (String serverName : aroundList) {
            ServerMachine serverMachine = new ServerMachine();
            // Each row gets a fresh 32-character hex id, because the UUID dashes are removed.
            String id = UUID.randomUUID().toString().replace("-", "");
            serverMachine.setId(id);
            serverMachine.setServerType("around_server");
            serverMachine.setServerName(serverName);
            // All supporting services are placed on the master machine.
            serverMachine.setMachineId(this.getMasterMachineId());
            serverMachine.setServerPort(this.getAroundServerPort(serverName, serverMachine.getMachineId()));
            String installPath = e10InstallPath + File.separator + File.separator + serverName;
            serverMachine.setInstallPath(installPath);
            serverMachine.setTaskId(taskId);
            serverMachineList.add(serverMachine);
        }
        // serverInfo is split on the full-width comma "，", which is the same separator used to
        // join display lists here.
        String[] split = serverInfo.split("，");
        for (String moduleName : split) {
            String serverName = "";
            String serverPort = "";
            // 微搜服务 is skipped here because it is already registered as elasticsearch above.
            if (!moduleName.equals("微搜服务")) {
                if (moduleName.equals("E10主服务")) {
                    serverName = "E10";
                    serverPort = "23000";
                }
                if (moduleName.equals("工作消息")) {
                    serverName = "weaver-im";
                    serverPort = String.valueOf(PortConstant.IM_SERVER_DEFAULT_PORT);
                }
                if (moduleName.equals("票据服务")) {
                    serverName = "weaver-intunifyauth-backserver";
                    serverPort = "23100";
                }
                if (moduleName.equals("二开服务")) {
                    serverName = "weaver-secondev-service";
                    serverPort = "23200";
                }
                setMicroServer(taskId, e10InstallPath, serverMachineList, serverName, serverPort, null);
            }
        }
        // The task's old rows are deleted before the save, so running this again replaces them
        // instead of adding duplicates.
        ServerMachineManager.getInstance().deleteByTid(taskId);
        MicroServerManager.getInstance().saveServerAndMachineBatch(serverMachineList);
        writeLog("serverMachine数据保存完成");
    }


    /**
     * 单体单机windows设置主节点ip
     */
    private void setMoreIp(String taskId) {
        String subMode = InstallConfigUtil.getConfig(taskId, "sub_mode");
        // This applies only to the single sub-mode on Windows. Every other combination leaves the
        // master IP unchanged.
        if ("single".equals(subMode) && isWindows()) {
            writeLog("windows单体单机设置主节点为127.0.0.1");
            boolean b = MonitorSettingManager.getInstance().setLocalIp("127.0.0.1", true);
            writeLog("设置主节点ip结果："+b);
        }
    }
    
    /**
     * 构建serverMachine数据
     */
    public void updateServerMachineFor(String taskId){
        writeLog("开始生成serverMachine数据");
        /**
         * 将所有机器的空闲内存提前算出
         */
        List<String> aroundList = new ArrayList<>();
        aroundList.add("nginx");
        aroundList.add("rabbitmq");
        aroundList.add("redis");
        aroundList.add("mongodb");
        String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
        // Elasticsearch joins the peripheral services only when serverInfo names one of these two
        // services.
        if (serverInfo.contains("工作消息") || serverInfo.contains("微搜服务")) {
            aroundList.add("elasticsearch");
        }
        //安装路径
        String e10InstallPath = InstallConfigUtil.getConfig(taskId, "e10_install_path");
        List<MachineInfo> allMachinInfo = MachineInfoManager.getInstance().getAllMachinInfo();
        List<MachineInfoDTO> machineInfos = checkModel.getMachineInfos();
        LogUtil.writeLog("install", "", "machineInfos:" + JSONObject.toJSONString(machineInfos));
        // Only IPs of machines with needDB false are kept. If none qualify, no filter is applied
        // and every known machine is used.
        List<String> ipList = machineInfos.stream().filter(x -> !x.getNeedDB()).map(MachineInfoDTO::getIp).collect(Collectors.toList());
        LogUtil.writeLog("install", "", "ipList:" + JSONObject.toJSONString(ipList));
        if (!CollectionUtils.isEmpty(ipList)) {
            allMachinInfo = allMachinInfo.stream()
                    .filter(x -> ipList.contains(x.getIp()) || "运维平台主节点".equals(x.getMachineName()))
                    .collect(Collectors.toList());
        }
        List<MachineInfo> machineFree = new ArrayList<>();
        for(MachineInfo serverIn:allMachinInfo){
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverIn.getId());
            // The master's free memory is read locally. Every other machine is asked over HTTP
            // with an empty request body.
            if(masterMonitor){
                //主机
                Long freemem = getFreeMem();
                serverIn.setFreemem(freemem);
                serverIn.setIsMaster(true);
                machineFree.add(serverIn);
            }else{
                //远程调用
                Map<String, Object> req = new HashMap<>();
                String response = HttpClient.doPostSecurityByIp("GETFREEMEM", serverIn.getIp(), req, 6000000, 60000);
                JSONObject jsonObject = JSON.parseObject(response);
                Long freemem = jsonObject.getLong("data");
                serverIn.setFreemem(freemem);
                serverIn.setIsMaster(false);
                machineFree.add(serverIn);
            }
        }

        List<ServerMachine> serverMachineList=new ArrayList<>();
        // Integer division truncates, so a sum of 5000 gives 4.
        Integer aroundMem = (getMemForFixed("redis")+getMemForFixed("rabbitmq")+getMemForFixed("mongodb")+getMemForFixed("elasticsearch"))/1024;
        writeLog("aroundMem"+aroundMem);
        Integer serverMem= (getMemForFixed("E10主服务")+getMemForFixed("二开服务")+getMemForFixed("e10数据库"))/1024;
        writeLog("serverMem"+serverMem);

        autoAssign(taskId, machineFree,serverMem,aroundMem,serverMachineList,aroundList,e10InstallPath,serverInfo);

        // Old rows for this task are deleted only after autoAssign returns. If assignment throws,
        // the previous data stays.
        ServerMachineManager.getInstance().deleteByTid(taskId);
        MicroServerManager.getInstance().saveServerAndMachineBatch(serverMachineList);
        writeLog("serverMachine数据保存完成");
    }
    /**
     * 按部署模式为环绕服务和微服务分配服务器
     */
    public boolean autoAssign(String taskId, List<MachineInfo> machineFree,Integer serverMem, Integer aroundMem,List<ServerMachine> serverMachineList,List<String> aroundList,String e10InstallPath,String serverInfo) {
        // Clearing first keeps entries from a previous task out of this task's message.
        serverInfoMessage.clear();

        MachineInfo e10 = null;
        MachineInfo around = null;
        // Model 1 puts E10 and all around services on the first free machine. Both roles are
        // assigned whenever any DTO does not need a DB.
        if("1".equals(checkModel.getModel())){
            MachineInfo machineInfo0 = machineFree.get(0);
            List<MachineInfoDTO> machineInfos = checkModel.getMachineInfos();
            for (MachineInfoDTO machineInfo : machineInfos) {
                if (!machineInfo.getNeedDB()){
                    e10 = machineInfo0;
                    around = machineInfo0;
                }
            }
            // The remote free space is divided by 1024 and reported in the message as "g". For
            // example, 19456 gives 19.00, which just meets the Windows minimum below.
            double serverMemDisk = RemoteFileUtil.getDiskSpaceByIp(e10.getIp(), e10.getMonitorDir()).longValue() / 1024.0;
            // This tests the OS of the process running this code, not the remote machine. The
            // minimum for one machine holding everything is 19 on Windows and 14 elsewhere.
            if(SystemUtils.IS_OS_WINDOWS){
                if(serverMemDisk < 19){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间19g，请扩充后再试！");
                }
            }else{
                if(serverMemDisk < 14){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间14g，请扩充后再试！");
                }
            }
            // After the loop, this holds the base directory of the last around service, which is
            // what the message builder receives. It stays null if aroundList is empty.
            String arroundPath = null;
            //环绕服务器
            for (String s : aroundList) {
                ServerMachine serverMachine = new ServerMachine();
                // This gives a 32-character hex id, a UUID with the dashes removed.
                final String id = UUID.randomUUID().toString().replace("-", "");
                serverMachine.setId(id);
                serverMachine.setServerType("around_server");
                serverMachine.setServerName(s);
                String installPath = null;
                // The master installs under e10InstallPath. Any other machine installs beside its
                // monitor directory. For example, monitorDir /data/monitor with service redis
                // gives /data/redis. monitorDir must therefore have a parent directory.
                if (around.getIsMaster()) {
                    installPath = e10InstallPath +File.separator+s;
                    arroundPath = e10InstallPath;
                } else {
                    File file = new File(around.getMonitorDir());
                    String parentPath = file.getParentFile().getAbsolutePath();
                    installPath= parentPath +File.separator+s;
                    arroundPath = parentPath;
                }
                serverMachine.setInstallPath(installPath);
                if (!isWindows()) {
                    // On non-Windows, e10-front, and nginx when it runs as a container, are moved
                    // to the E10 machine and its path. On Windows only nginx is moved. Everything
                    // else stays on the around machine.
                    if ("e10-front".equals(s) || ("nginx".equals(s) && ServiceUtil.isContainerServer("nginx"))) {
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    } else {
                        serverMachine.setMachineId(around.getId());
                    }
                } else {
                    if ("nginx".equals(s)) {
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    }else{
                        serverMachine.setMachineId(around.getId());
                    }
                }
                // The port is looked up by machine id, so it must be resolved after setMachineId
                // above. Otherwise it would be looked up with whatever id the new ServerMachine
                // starts with.
                serverMachine.setServerPort(getAroundServerPort(s, serverMachine.getMachineId()));
                serverMachine.setTaskId(taskId);
                serverMachineList.add(serverMachine);
            }
            // After the loop, this holds the path of the last processed service. In models 2 and 3
            // that may be the weaver-im subfolder if 工作消息 comes last.
            String installPath = null;
            // The list is split only on the full-width comma "，", not the ASCII comma. For
            // example, "E10主服务，工作消息" yields two entries, while "E10主服务,工作消息" stays one unmatched
            // entry.
            String[] split = serverInfo.split("，");
            for (String service : split) {
                String serverName = "";
                String serverPort = "";
                // 微搜服务 gets no microservice entry here. Any other name that matches none of the
                // four below still reaches setMicroServer, with an empty server name and port.
                if(!service.equals("微搜服务")){
                    if (service.equals("E10主服务")) {
                        serverName = "E10";
                        serverPort = "23000";
                    }
                    if (service.equals("工作消息")) {
                        serverName = "weaver-im";
                        serverPort = String.valueOf(PortConstant.IM_SERVER_DEFAULT_PORT);
                    }
                    if (service.equals("票据服务")) {
                        serverName = "weaver-intunifyauth-backserver";
                        serverPort = "23100";
                    }
                    if (service.equals("二开服务")) {
                        serverName = "weaver-secondev-service";
                        serverPort = "23200";
                    }
                    if (e10.getIsMaster()) {
                        installPath = e10InstallPath ;
                    } else {
                        File file = new File(e10.getMonitorDir());
                        String parentPath = file.getParentFile().getAbsolutePath();
                        installPath= parentPath ;
                    }
                    setMicroServer(taskId,installPath,serverMachineList,serverName,serverPort,e10.getId());
                }
            }
            serverInfoMessageBuilder(aroundList, serverInfo, e10, around, arroundPath, installPath,checkModel,null);
        }
        if("2".equals(checkModel.getModel())){
            MachineInfo machineInfo0 = machineFree.get(0);
            MachineInfo machineInfo1 = machineFree.get(1);
            List<MachineInfoDTO> machineInfos = checkModel.getMachineInfos();
            for (MachineInfoDTO machineInfo : machineInfos) {
                // e10 is taken as whichever of the first two free machines is master, and around
                // as the other. This only happens when machineFree.get(0) has the IP of a DTO that
                // does not need a DB. If neither is master, both stay unassigned.
                if (!machineInfo.getNeedDB()){
                    if (machineInfo0.getIp().equals(machineInfo.getIp())) {
                        if (machineInfo0.getIsMaster()) {
                            e10 = machineInfo0;
                            around = machineInfo1;
                        } else if(machineInfo1.getIsMaster()){
                            e10 = machineInfo1;
                            around = machineInfo0;
                        }
                    }
                }
            }
            double serverMemDisk = RemoteFileUtil.getDiskSpaceByIp(e10.getIp(), e10.getMonitorDir()).longValue() / 1024.0;
            double aroundMemDisk = RemoteFileUtil.getDiskSpaceByIp(around.getIp(), around.getMonitorDir()).longValue() / 1024.0;

            // With split machines, the E10 machine needs at least 12 on Windows and 8 elsewhere.
            // The around machine needs at least 7 and 6 respectively.
            if(SystemUtils.IS_OS_WINDOWS){
                if(serverMemDisk < 12){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间12g，请扩充后再试！");
                }
                if(aroundMemDisk < 7){
                    throw new BaseException("17010",around.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", aroundMemDisk) + "g，需最小空间7g，请扩充后再试！");
                }
            }else {

                if(serverMemDisk < 8){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间8g，请扩充后再试！");
                }
                if(aroundMemDisk < 6){
                    throw new BaseException("17010",around.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", aroundMemDisk) + "g，需最小空间6g，请扩充后再试！");
                }
            }
            String arroundPath = null;
            //环绕服务器
            for (String s : aroundList) {
                ServerMachine serverMachine = new ServerMachine();
                final String id = UUID.randomUUID().toString().replace("-", "");
                serverMachine.setId(id);
                serverMachine.setServerType("around_server");
                serverMachine.setServerName(s);
                String installPath = null;
                if (around.getIsMaster()) {
                    installPath = e10InstallPath +File.separator+s;
                    arroundPath = e10InstallPath;
                } else {
                    File file = new File(around.getMonitorDir());
                    String parentPath = file.getParentFile().getAbsolutePath();
                    installPath= parentPath +File.separator+s;
                    arroundPath = parentPath;
                }
                serverMachine.setInstallPath(installPath);
                if (!isWindows()) {
                    if ("e10-front".equals(s) || ("nginx".equals(s) && ServiceUtil.isContainerServer("nginx"))) {
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    } else {
                        serverMachine.setMachineId(around.getId());
                    }
                } else {
                    if ("nginx".equals(s)) {
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    } else {
                        serverMachine.setMachineId(around.getId());
                    }
                }
                serverMachine.setServerPort(getAroundServerPort(s, serverMachine.getMachineId()));
                serverMachine.setTaskId(taskId);
                serverMachineList.add(serverMachine);
            }
            String installPath = null;
            String[] split = serverInfo.split("，");
            for (String service : split) {
                String serverName = "";
                String serverPort = "";
                if (!service.equals("微搜服务")) {
                    if (service.equals("E10主服务")) {
                        serverName = "E10";
                        serverPort = "23000";
                    }
                    if (service.equals("工作消息")) {
                        serverName = "weaver-im";
                        serverPort = String.valueOf(PortConstant.IM_SERVER_DEFAULT_PORT);
                    }
                    if (service.equals("票据服务")) {
                        serverName = "weaver-intunifyauth-backserver";
                        serverPort = "23100";
                    }
                    if (service.equals("二开服务")) {
                        serverName = "weaver-secondev-service";
                        serverPort = "23200";
                    }
                    if (e10.getIsMaster()) {
                        installPath = e10InstallPath;
                    } else {
                        File file = new File(e10.getMonitorDir());
                        String parentPath = file.getParentFile().getAbsolutePath();
                        installPath = parentPath;
                    }
                    // In models 2 and 3, weaver-im is placed on a separate machine, under its own
                    // subfolder named after the service. The other microservices share the bare
                    // E10 base directory without a subfolder.
                    if (service.equals("工作消息")) {
                        if (around.getIsMaster()) {
                            installPath = e10InstallPath + File.separator + serverName;
                        } else {
                            File file = new File(around.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            installPath = parentPath + File.separator + serverName;
                        }
                        setMicroServer(taskId, installPath, serverMachineList, serverName, serverPort, around.getId());
                    } else {
                        setMicroServer(taskId, installPath, serverMachineList, serverName, serverPort, e10.getId());
                    }
                }
            }
            serverInfoMessageBuilder(aroundList, serverInfo, e10, around, arroundPath, installPath,checkModel, null);
        }

        // Models are tested with separate ifs rather than else-if. Only one can match, since the
        // model value is a single string.
        if("3".equals(checkModel.getModel())){
            MachineInfo ipEs = null;
            List<MachineInfoDTO> machineInfos = checkModel.getMachineInfos();
            for (MachineInfoDTO machineInfo : machineInfos) {
                // Roles come from the DTO id: 1 picks the first master in machineFree regardless
                // of IP, 2 picks the around machine by IP, and 3 picks the elasticsearch machine
                // by IP. Appending "" lets the check work whatever type getId returns.
                if ("1".equals(machineInfo.getId() + "")) {
                    for (MachineInfo info : machineFree) {
                        if (info.getIsMaster()) {
                            e10 = info;
                            break;
                        }
                    }
                }
                if ("2".equals(machineInfo.getId() + "")) {
                    for (MachineInfo info : machineFree) {
                        if (info.getIp().equals(machineInfo.getIp())) {
                            around = info;
                            break;
                        }
                    }
                }
                if ("3".equals(machineInfo.getId() + "")) {
                    for (MachineInfo info : machineFree) {
                        if (info.getIp().equals(machineInfo.getIp())){
                            ipEs = info;
                            break;
                        }
                    }
                }
            }

            double serverMemDisk = RemoteFileUtil.getDiskSpaceByIp(e10.getIp(), e10.getMonitorDir()).longValue() / 1024.0;
            double aroundMemDisk = RemoteFileUtil.getDiskSpaceByIp(around.getIp(), around.getMonitorDir()).longValue() / 1024.0;

            if(SystemUtils.IS_OS_WINDOWS){
                if(serverMemDisk < 12){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间12g，请扩充后再试！");
                }
                if(aroundMemDisk < 7){
                    throw new BaseException("17010",around.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", aroundMemDisk) + "g，需最小空间7g，请扩充后再试！");
                }
            }else {

                if(serverMemDisk < 8){
                    throw new BaseException("17010",e10.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", serverMemDisk) + "g，需最小空间8g，请扩充后再试！");
                }
                if(aroundMemDisk < 6){
                    throw new BaseException("17010",around.getIp() + "服务器剩余磁盘不足" + String.format("%.2f", aroundMemDisk) + "g，需最小空间6g，请扩充后再试！");
                }
            }
            String arroundPath = null;
            //环绕服务器
            for (String s : aroundList) {
                ServerMachine serverMachine = new ServerMachine();
                final String id = UUID.randomUUID().toString().replace("-", "");
                serverMachine.setId(id);
                serverMachine.setServerType("around_server");
                serverMachine.setServerName(s);
                String installPath = null;
                if (around.getIsMaster()) {
                    installPath = e10InstallPath +File.separator+s;
                    arroundPath = e10InstallPath;
                } else {
                    File file = new File(around.getMonitorDir());
                    String parentPath = file.getParentFile().getAbsolutePath();
                    installPath= parentPath +File.separator+s;
                    arroundPath = parentPath;
                }
                serverMachine.setInstallPath(installPath);
                if (!isWindows()) {
                    if ("e10-front".equals(s) || ("nginx".equals(s) && ServiceUtil.isContainerServer("nginx"))){
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    } else if ("elasticsearch".equals(s)) {
                        serverMachine.setMachineId(ipEs.getId());
                    } else {
                        serverMachine.setMachineId(around.getId());
                    }
                } else {
                    if ("nginx".equals(s)) {
                        if (e10.getIsMaster()) {
                            serverMachine.setInstallPath(e10InstallPath +File.separator+s);
                        } else {
                            File file = new File(e10.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            serverMachine.setInstallPath(parentPath +File.separator+s);
                        }
                        serverMachine.setMachineId(e10.getId());
                    } else {
                        if ("elasticsearch".equals(s)) {
                            serverMachine.setMachineId(ipEs.getId());
                        } else {
                            serverMachine.setMachineId(around.getId());
                        }
                    }
                }
                serverMachine.setServerPort(getAroundServerPort(s, serverMachine.getMachineId()));
                serverMachine.setTaskId(taskId);
                serverMachineList.add(serverMachine);
            }
            String installPath = null;
            String[] split = serverInfo.split("，");
            for (String service : split) {
                String serverName = "";
                String serverPort = "";
                if (!service.equals("微搜服务")) {
                    if (service.equals("E10主服务")) {
                        serverName = "E10";
                        serverPort = "23000";
                    }
                    if (service.equals("工作消息")) {
                        serverName = "weaver-im";
                        serverPort = String.valueOf(PortConstant.IM_SERVER_DEFAULT_PORT);
                    }
                    if (service.equals("票据服务")) {
                        serverName = "weaver-intunifyauth-backserver";
                        serverPort = "23100";
                    }
                    if (service.equals("二开服务")) {
                        serverName = "weaver-secondev-service";
                        serverPort = "23200";
                    }
                    if (e10.getIsMaster()) {
                        installPath = e10InstallPath;
                    } else {
                        File file = new File(e10.getMonitorDir());
                        String parentPath = file.getParentFile().getAbsolutePath();
                        installPath = parentPath;
                    }
                    if (service.equals("工作消息")) {
                        if (around.getIsMaster()) {
                            installPath = e10InstallPath + File.separator + serverName;
                        } else {
                            File file = new File(around.getMonitorDir());
                            String parentPath = file.getParentFile().getAbsolutePath();
                            installPath = parentPath + File.separator + serverName;
                        }
                        // In model 3, weaver-im is registered on the ipEs machine. Its install
                        // path is still built from the around machine's directory.
                        setMicroServer(taskId, installPath, serverMachineList, serverName, serverPort, ipEs.getId());
                    } else {
                        setMicroServer(taskId, installPath, serverMachineList, serverName, serverPort, e10.getId());
                    }
                }
            }
            // Only model 3 passes the elasticsearch machine. Models 1 and 2 pass null.
            serverInfoMessageBuilder(aroundList, serverInfo, e10, around, arroundPath, installPath,checkModel, ipEs);
        }
        // This always returns true. Too little disk space is reported only by the BaseException
        // with code 17010.
        return true;
    }
    /**
     * 按安装模式组装每台机器上要安装的服务信息
     *
     * @param aroundList 周边服务
     * @param serverInfo 服务
     */
    private void  serverInfoMessageBuilder(List<String>aroundList, String serverInfo, MachineInfo e10, MachineInfo around, String arroundPath, String installPath, CheckModelReq checkmodel, MachineInfo ipEs) {

        checkmodel.getMachineInfos();
        List<String> list = aroundList.stream().filter(x -> !x.equals("nginx")).collect(Collectors.toList());
        // Joins the names and strips the outer brackets, e.g. [redis, mysql] becomes "redis,
        // mysql". An empty list gives "".
        String result = list.stream().collect(Collectors.joining(", ", "[", "]")).replaceAll("^\\[|\\]$", "");
        if ("1".equals(checkmodel.getModel())) {
            if (isWindows()) {
                // Mode 1 puts everything on one machine: NGINX on Windows, E10_FRONT elsewhere.
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", " + result + ", NGINX]");
            } else {
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", E10_FRONT]");
            }
        }

        if("2".equals(checkmodel.getModel())) {
            // Mode 2 adds IM to the caller's list itself.
            aroundList.add("IM");
            if (isWindows()) {
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", NGINX]");
                serverInfoMessage.put("机器二【" + around.getIp() + "】", aroundList.stream().filter(x -> !x.equals("nginx")).collect(Collectors.toList()).toString());
            } else {
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", E10_FRONT]");
                serverInfoMessage.put("机器二【" + around.getIp() + "】", aroundList.stream().filter(x -> !x.equals("e10-front")).collect(Collectors.toList()).toString());
            }
        }

        if("3".equals(checkmodel.getModel())) {
            if (isWindows()) {
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", NGINX]");
                serverInfoMessage.put("机器二【" + around.getIp() + "】", aroundList.stream().filter(x -> !x.equals("nginx") && !x.equals("elasticsearch")).collect(Collectors.toList()).toString());
                // Mode 3 moves elasticsearch off machine two onto its own machine with IM.
                serverInfoMessage.put("机器三【" + ipEs.getIp() + "】", "[elasticsearch, IM]");
            } else {
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", E10_FRONT]");
                serverInfoMessage.put("机器二【" + around.getIp() + "】", aroundList.stream().filter(x -> !x.equals("e10-front") && !x.equals("elasticsearch")).collect(Collectors.toList()).toString());
                serverInfoMessage.put("机器三【" + ipEs.getIp() + "】", "[elasticsearch, IM]");
            }
        }
    }

    private void setMicroServer(String taskId, String e10InstallPath, List<ServerMachine> serverMachineList, String serverName, String serverPort, String machineId){
        ServerMachine serverMachine = new ServerMachine();
        String id = UUID.randomUUID().toString().replace("-", "");
        serverMachine.setId(id);
        serverMachine.setServerName(serverName);
        serverMachine.setServerType("E10_MICRO");
        // A null machineId means the master machine.
        if(machineId==null){
            serverMachine.setMachineId(getMasterMachineId());
        }else{
            serverMachine.setMachineId(machineId);
        }
        serverMachine.setTaskId(taskId);

        if("E10".equals(serverName)){
            serverMachine.setProductName("E10");
        }else{
            Map<String, Object> resultMap = MicroServerManager.getInstance().queryMicroByName(serverMachine.getServerName());
            String product_name = (String) resultMap.get("product_name");

            serverMachine.setProductName(product_name);
        }
        // Throws NumberFormatException if serverPort is not a number.
        serverMachine.setServerPort(getServerPort(serverName, Integer.parseInt(serverPort), serverMachine.getMachineId()));
        serverMachine.setInstallPath(e10InstallPath);
        serverMachineList.add(serverMachine);
    }

    public JsonResponse updateE10Config(String taskId) {
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if(ObjectUtils.isEmpty(mapList)){
            String msg = "未查到E10服务的信息";
            writeLog(msg);
            return failed(msg);
        }
        //是否把配置文件都复制成功了
        boolean copyConfig = true;
        writeLog("开始复制配置文件");
        String targetPath = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator + "target";
        //遍历这些每台机器
        for (Map<String, Object> map : mapList) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");
            String serverName = (String) map.get("server_name");
            // IM services are never given config-center files.
            if("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)){
                continue;
            }
            String configCenter = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
            //主机器
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if(masterMonitor){
                File file = new File(configCenter);
                if(!file.exists()){
                    writeLog(configCenter + "路径不存在,无需处理配置");
                    continue;
                }
                String[] list = file.list();
                if(ObjectUtils.isEmpty(list)){
                    writeLog(configCenter + "下边没有文件");
                    continue;
                }
                List<String> newList = new ArrayList<>(Arrays.asList(list));
                // Moving weaver-env.properties to the end makes it the last file copied. It is
                // appended even when the directory did not list it, so a missing source copy fails
                // the step.
                newList.remove("weaver-env.properties");
                newList.add("weaver-env.properties");
                //遍历目标目录下的每个文件
                for (String s : newList) {
                    // On the master machine, weaver-im.properties is never overwritten.
                    if("weaver-im.properties".equals(s)){
                        continue;
                    }
                    String source = targetPath + File.separator + s;
                    File configFile = new File(source);
                    if(!configFile.exists()){
                        writeLog(targetPath + File.separator + s + "文件不存在");
                        copyConfig = false;
                        continue;
                    }
                    if(configFile.isDirectory()){
                        writeLog(targetPath + File.separator + s + "是个目录，不做处理");
                        copyConfig = false;
                        continue;
                    }
                    // Overwrites the existing file in config-center.
                    cn.hutool.core.io.FileUtil.copy(source, configCenter + File.separator + s, true);
                }
            }else {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                if(ObjectUtils.isEmpty(machineInfoById)){
                    writeLog("未查到机器信息,machineId=" + machineId);
                    continue;
                }
                boolean exists = RemoteFileUtil.exists(configCenter, machineInfoById.getIp());
                if(!exists){
                    writeLog(configCenter + "路径不存在,无需处理配置");
                    continue;
                }
                // The existence check above uses the IP, while this listing uses machineId.
                List<String> strings = RemoteFileUtil.fileList(configCenter, machineId);
                if(ObjectUtils.isEmpty(strings)){
                    writeLog(configCenter + "下边没有文件");
                    continue;
                }
                // Same reordering as on the master: weaver-env.properties is always sent last, and
                // is added if the remote listing lacked it.
                strings.remove("weaver-env.properties");
                strings.add("weaver-env.properties");
                //遍历目标目录下的每个文件
                for (String s : strings) {
                    String source = targetPath + File.separator + s;
                    File configFile = new File(source);
                    if(!configFile.exists()){
                        writeLog(targetPath + File.separator + s + "文件不存在");
                        copyConfig = false;
                        continue;
                    }
                    if(configFile.isDirectory()){
                        writeLog(targetPath + File.separator + s + "是个目录，不做处理");
                        copyConfig = false;
                        continue;
                    }
                    List<String> sendFiles = new ArrayList<>();
                    sendFiles.add(source);
                    // Each file goes to the remote machine in its own request.
                    HttpClient.postUpdateSecurity(machineInfoById.getIp(), false, configCenter, sendFiles);
                }
            }
        }

        // A bad file does not stop the loop; every machine and file is still tried before failure
        // is reported.
        if(!copyConfig){
            writeLog("复制配置文件失败");
            return failed("复制配置文件失败");
        }
        return successed(true);
    }

    public JsonResponse updateMaindb(String taskId) {
        List<ServerInstallDbInfo> serverInstallDbInfoList = ServerInstallDbInfoManager.getInstance().getByTid(taskId);
        // With no db rows nothing is synced, including weaver-secondev-service.
        if(ObjectUtils.isEmpty(serverInstallDbInfoList)){
            return successed("");
        }
        writeLog("开始同步micro_server的数据库名称");
        for (ServerInstallDbInfo serverInstallDbInfo : serverInstallDbInfoList) {
            MicroServerManager.getInstance().updateMainDBByTid(serverInstallDbInfo.getNewDbName(), serverInstallDbInfo.getDbName(), taskId);
        }
        String ecology = DBUtil.getFinalDB(taskId, "ecology");
        // Runs after the per-task renames, so weaver-secondev-service ends up on the final ecology
        // db name.
        MicroServerManager.getInstance().updateMainDBByName(ecology, "weaver-secondev-service");
        writeLog("同步micro_server的数据库名称完成");
        return successed("");
    }

    public JsonResponse startE10Server(String taskId, String serverName) {
        String startserver = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "startserver");
        if(startserver!=null && startserver.equalsIgnoreCase("0")){
            writeLog("设置服务不需启动"+serverName);
            return successed(true);
        }
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid(serverName, taskId);
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("没有查到要启动的"+serverName);
            return successed(true);
        }
        ExecutorService executorService = Executors.newFixedThreadPool(mapList.size());
        AtomicBoolean E10start = new AtomicBoolean(true);
        for (Map<String, Object> map : mapList) {
            String serverId = (String) map.get("id");
            writeLog("开始启动"+serverName+",serverId=" + serverId);
            MicroServerManager.getInstance().updateStatus(serverId, 4);
            SyncServerIdService.robotInstallServerSync();

            try {
                // Every row costs at least 30 s here, even when the server turns out to be running
                // already.
                Thread.sleep(30 * 1000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Integer status = checkServerStart(serverId);
            // 6 is the running status; see checkServerStart for how an app status of 2 is mapped
            // onto it.
            if(status!=null && status==6){
                //已经启动了，无需再执行启动
                writeLog("检测到服务"+serverName+"已启动，无需启动");
                continue;
            }
            //启动前先停止服务
            ServerAction.getInstance().stopServer(map);
            writeLog("开始执行启动命令");
            executorService.submit(() -> {
                try {
                    // Clear any earlier error before the script runs; waitServerStart treats a
                    // non-blank entry for this serverId as a start that failed immediately.
                    StartErrorMap.put(serverId, "");
                    boolean result = ServerAction.getInstance().startServer(map);
                    writeLog("startServer,serverId="+serverId + ",调用启动脚本结果：" + result);
                } catch (Exception e) {
                    writeErrorLog("启动发生异常，原因：",e);
                    StartErrorMap.put(serverId, e.getMessage() == null ? "" : e.getMessage());
                }
            });
            writeLog("启动命令已执行,开始检测服务状态...");
            // This thread blocks until this server is up or has failed, so the rows start one
            // after another even though the pool has a thread per row.
            JsonResponse jsonResponse = waitServerStart(serverId, serverName);
            // Any result other than true, including a failed response, marks the whole E10 start
            // as not successful.
            if(!jsonResponse.getData().equals(true)){
                E10start.set(false);
            }
            writeLog(serverName+"服务启动完成,serverId="+serverId+",结果：" + jsonResponse.getData());
        }
        // shutdown does not interrupt start scripts that are still running; it only lets the pool
        // threads end.
        executorService.shutdown();
        //如果有一个没启动成功，就都说E10服务未启动成功
        return successed(E10start.get());
    }

    public JsonResponse createMergeMD5Json(String taskId) {
        //如果这一步执行过，就跳过checkSkip
        if (checkSkip("createMergeMD5Json", taskId)){
            return null;
        }
        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        String msg = "";
        if (ObjectUtils.isEmpty(serverMachineList)){
            msg = "没有查到服务信息，taskId=" + taskId;
            writeLog(msg);
            return failed(msg);
        }
        String sourcePath = InstallConstant.ECOLOGY_PROJECT + File.separator + "md5Indo" + File.separator;
        boolean success = true;
        for (Map<String, Object> map : serverMachineList) {
            String serverName = (String) map.get("server_name");
            Map<String, Object> microMap = MicroServerManager.getInstance().queryAllMicroByServerName(serverName);
            Integer isMerge = (Integer) microMap.get("is_merge");
            // weaver-secondev-service always gets an md5 file, whatever its is_merge value.
            if ((isMerge !=null && isMerge==1) || "weaver-secondev-service".equals(serverName)) {
                String targetPath = InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest/merge/[taskId]/[serverName]/target/[serverName].json";
                writeLog("开始复制"+ serverName +"的md5文件，source=" + (sourcePath + serverName + ".json") + ",target=" + targetPath);
                File sourceFile = new File(sourcePath + serverName + ".json");
                if (!sourceFile.exists()) {
                    msg = sourcePath + serverName + ".json文件不存在,阻断安装";
                    writeLog(msg);
                    //复制源文件不存在，直接return失败
                    return failed(msg);
                }
                targetPath = targetPath.replace("[taskId]", taskId).replace("[serverName]", serverName);
                File file = new File(targetPath);
                // Delete any stale copy so the check after the copy reflects this run only.
                if (file.exists()){
                    file.delete();
                }else if(!file.getParentFile().exists()){
                    file.getParentFile().mkdirs();
                }
                FileUtil.copyFileUsingFileChannels(sourcePath + serverName + ".json", targetPath);
                File targetFile = new File(targetPath);
                if (!targetFile.exists()){
                    success = false;
                }
                writeLog("处理结果："+targetFile.exists());
                // The backup is rebuilt after each merged server, so it ends up holding the tools
                // directory after the last copy.
                File backup = new File(InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest_backup");
                if(backup.exists()){
                    cn.hutool.core.io.FileUtil.del(backup);
                }
                try {
                    FileUtils.copyDirectory(new File(InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest"), backup);
                } catch (IOException e) {
                    writeErrorLog("备份e10-allinone-tools-latest发生异常，原因：",e);
                    success = false;
                }
            } else {
                msg = serverName + "不是组合服务，无需md5文件";
                writeLog(msg);
            }
        }
        writeLog("所有md5文件处理完成，结果："+success);
        if(success){
            // Recorded only when every server succeeded, so a failed run redoes all servers next
            // time.
            updateSuccessStep("createMergeMD5Json", taskId);
            return null;
        }
        return failed("md5文件处理失败");
    }


    public JsonResponse checkInstalled(){
        ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
        boolean installed = false;
        // Any successful install task counts as installed.
        if(successTask!=null){
            return successed(true);
        }
        return successed(false);
    }

    public JsonResponse waitServerStart(String serverId, String serverName) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        AtomicBoolean start = new AtomicBoolean(false);
        try {
            // Gives the start script 10 s to fail fast before any status polling begins.
            Thread.sleep(10 * 1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        String startError = StartErrorMap.get(serverId);
        if(StringUtils.isNotBlank(startError)){
            //启动脚本还没拉起来就执行失败了
            return successed(false);
        }
        int delay = 2 * 60;
        if("E10".equals(serverName)){
            delay = 7 * 60;
        }
        try {
            Runnable task = () -> {
                String s = StartErrorMap.get(serverId);
                //启动脚本没拉起来
                if(StringUtils.isNotBlank(s)){
                    start.set(false);
                    //线程池关闭
                    executor.shutdown();
                }
                Integer status = checkServerStart(serverId);
                if (status !=null){
                    // A status of 6 alone is not enough; checkE10Status must also pass, otherwise
                    // polling continues.
                    if (status == 6) {
                        boolean b = checkE10Status(serverId, serverName);
                        if(b){
                            start.set(true);
                            //线程池关闭
                            executor.shutdown();
                        }
                    }
                    // Status 7 is treated as a failed start and ends polling with false.
                    if(status==7){
                        start.set(false);
                        //线程池关闭
                        executor.shutdown();
                    }
                }
            };
            // The periodic task stops once the executor is shut down, so each shutdown inside the
            // task ends the polling and lets awaitTermination return. First check after 120 s, or
            // 420 s for E10, then every 30 s, with a 60-minute cap.
            executor.scheduleAtFixedRate(task, delay, 30, TimeUnit.SECONDS);
            boolean b = executor.awaitTermination(60, TimeUnit.MINUTES);
            if(!b){
                logger.error("检测服务启动的线程60分钟还未检测到服务启动其起来，强制关闭线程池");
                executor.shutdown();
                // Worst case is about 10 s plus 60 minutes per server before this failure is
                // returned.
                return failed("服务60分钟还未启动成功，请查看服务日志");
            }
        } catch (Exception e) {
            writeErrorLog("检测服务状态发生异常，原因：",e);
            return failed("检测服务状态发生异常");
        }
        return successed(start.get());
    }


    public Integer checkServerStart(String serverId){
        ServerInfo status = ServerAction.getInstance().getStatus(serverId);
        if (ObjectUtils.isEmpty(status)){
            return null;
        }
        writeLog("waitStart", "", "serverId=" + serverId + "serverName=" + status.getServerName() + ",当前的服务状态：" + status.getServerstatus());
        Integer appStatus = status.getServerstatus();
        if(appStatus!=null && appStatus==6){
            return appStatus;
        }
        Integer pid = status.getPid();
        if(pid!=null){
            // The monitor does not report running, so fall back to the app status for this pid: 2
            // maps to running (6) and 3 maps to failed (7). Any other value keeps the monitor's
            // status.
            Integer serverStatus = getAppStatus(serverId, String.valueOf(pid));
            writeLog("waitStart", "", "pid=" + pid + ",serverId=" + serverId + ",serverName=" + status.getServerName() + ",从配置文件获取的服务状态：" + serverStatus);
            if(serverStatus!=null && serverStatus==2){
                writeLog("waitStart", "", "pid=" + pid + "serverId=" +serverId + ",serverName=" + status.getServerName() + ",将状态" + serverStatus + "转化为运维平台监控服务已启动的状态6");
                appStatus = 6;
            }
            if(serverStatus!=null && serverStatus==3){
                appStatus = 7;
            }
        }
        // Returns null only when no ServerInfo exists. Otherwise it is 6, 7 or the raw monitor
        // status.
        return appStatus;
    }

    /**
     * 检查是否存在安装任务
     */
    public boolean exsitsInstallTask() {
        return ServerInstallTaskManager.getInstance().checkExsitInstallTask();
    }

    /**
     * 判断所有服务是否已经启动成功
     */
    public boolean checkAllServerStart() {
        // The "serverStartAll" config caches the outcome. "1" means everything has started and
        // short-circuits the check. "5" is not short-circuited, so a later run can overwrite it
        // with "1".
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        String serverStartAll = InstallConfigUtil.getConfig(successTaskId, "serverStartAll");
        if ("1".equals(serverStartAll)) {
            return true;
        }

        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(successTaskId);
        if (ObjectUtils.isEmpty(serverMachineList)) {
            writeLog("serverStatus", "", "未查到安装服务信息");
            return false;
        }
        boolean startStatus = true;
        for (Map<String, Object> map : serverMachineList) {
            String id = (String) map.get("id");
            String serverName = (String) map.get("server_name");
            // Only servers named "E10" are checked. A list with no E10 entry therefore yields true
            // and stores "1".
            if (!"E10".equals(serverName)) {
                continue;
            }

            String machineId = (String) map.get("machine_id");
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            String installPath = (String) map.get("install_path");
            String statusPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver-app-stats.properties";
            // The master monitor machine reads the stats file from its local disk. Other machines
            // are read through RemoteFileUtil by their IP.
            if (masterMonitor) {
                File file = new File(statusPath);
                if (file.exists()) {
                    String properties = PropUtil.getProperties(statusPath, "weaver.framework.stats.app.state");
                    writeLog("serverStatus", "", "weaver-app-stats.properties中获取的状态为" + properties);
                    // An app state of "3" fails the whole check at once and stores "5", which
                    // getOtherStepNew reports as a start failure. Any other state, or a missing
                    // file, falls through to the ServerAction status check.
                    if ("3".equals(properties)) {
                        startStatus = false;
                        InstallConfigUtil.updateConfig(successTaskId, "serverStartAll", "5");
                        return false;
                    }
                } else {
                    writeLog("serverStatus", "", statusPath + "文件不存在");
                }
            } else {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                boolean exists = RemoteFileUtil.exists(statusPath, machineInfoById.getIp());
                if (exists) {
                    String stats = RemoteFileUtil.getPropValue(statusPath, "weaver.framework.stats.app.state", machineInfoById.getIp());
                    writeLog("serverStatus", "", "weaver-app-stats.properties中获取的状态为" + stats);
                    if ("3".equals(stats)) {
                        startStatus = false;
                        InstallConfigUtil.updateConfig(successTaskId, "serverStartAll", "5");
                        return false;
                    }
                } else {
                    writeLog("serverStatus", "", statusPath + "文件不存在");
                }
            }

            // A null status or any value other than 6 counts as not started. The loop keeps going
            // so every E10 server still gets logged.
            ServerInfo status = ServerAction.getInstance().getStatus(id);
            if (status == null || status.getServerstatus() == null) {
                startStatus = false;
                writeLog("serverStatus", "", "未获取到服务状态，服务名：" + serverName);
            } else {
                writeLog("serverStatus", "", "服务名：" + serverName + ",服务状态为" + status.getServerstatus());
                if (status.getServerstatus() != 6) {
                    startStatus = false;
                }
            }
        }
        // "1" is stored only when every E10 server passed. A false result without state "3" stores
        // nothing, so the next call checks again.
        if (startStatus) {
            writeLog("serverStatus", "", "检测到所有服务均启动完成");
            InstallConfigUtil.updateConfig(successTaskId, "serverStartAll", "1");
        }
        return startStatus;
    }

    /**
     * 获取app的status
     */
    public Integer getAppStatus(String id, String pid) {
        Map<String, Object> map = ServerMachineManager.getInstance().getByServerId(id);
        if (ObjectUtils.isEmpty(map)) {
            return null;
        }
        String machineId = (String) map.get("machine_id");
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String installPath = (String) map.get("install_path");
        String statusPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver-app-stats.properties";
        String stats = "";
        String appPid = "";
        if (masterMonitor) {
            File file = new File(statusPath);
            if (file.exists()) {
                stats = PropUtil.getProperties(statusPath, "weaver.framework.stats.app.state");
                appPid = PropUtil.getProperties(statusPath, "weaver.framework.stats.app.pid");
                writeLog("serverStatus", "", "weaver-app-stats.properties中获取的状态为" + stats + ",pid=" + appPid);
            } else {
                writeLog("serverStatus", "", statusPath + "文件不存在");
            }
        } else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            boolean exists = RemoteFileUtil.exists(statusPath, machineInfoById.getIp());
            if (exists) {
                stats = RemoteFileUtil.getPropValue(statusPath, "weaver.framework.stats.app.state", machineInfoById.getIp());
                appPid = RemoteFileUtil.getPropValue(statusPath, "weaver.framework.stats.app.pid", machineInfoById.getIp());
                writeLog("serverStatus", "", "weaver-app-stats.properties中获取的状态为" + stats);
            } else {
                writeLog("serverStatus", "", statusPath + "文件不存在");
            }
        }
        if (StringUtils.isNotBlank(stats) && StringUtils.isNotBlank(pid)) {
            if (pid.equals(appPid)) {
                // Integer.parseInt throws NumberFormatException if the stored state is not
                // numeric.
                return Integer.parseInt(stats);
            }
            writeLog("serverStatus", "", "pid不一致，不使用app的status，pid=" + pid + ",appPid=" + appPid);
        }
        return null;
    }

    /**
     * 返回其他信息
     */
    public JsonResponse getOtherStepNew(String type, HttpServletRequest request) {
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (ObjectUtils.isEmpty(successTaskId)) {
            return successed("");
        }
        String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "newInstall");
        if (!"1".equals(properties)) {
            return successed("", 300);
        }
        boolean otherStep = checkSkip("otherStep", successTaskId);
        if (otherStep) {
            return successed("", 300);
        }
        String serverStartAll = InstallConfigUtil.getConfig(successTaskId, "serverStartAll");
        // "5" ends the progress bar with the failure message.
        if ("5".equals(serverStartAll)) {
            ProgressUtils.sendProgressMessage("installLoadingProgress",
                    "服务启动失败，在 左侧菜单->系统维护 中查看服务状态，左侧如果没有此菜单，请刷新一次页面", true);
            ProgressUtils.stopProgress();
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            return successed("");
        } else if ("1".equals(serverStartAll)) {
            JsonResponse jsonResponse = new JsonResponse();
            // Without a loaded license, the response carries only the license code with code 200,
            // and progress is forced to 100% (percent 1).
            if (!ServiceUtil.isLoadLicense()) {
                // 未加载license时返回licenseCode
                String licenseCode = waitForGetLicenseCode(request);
                if (StringUtils.isEmpty(licenseCode)) {
                    return successed("");
                }
                jsonResponse.setCode(200);
                jsonResponse.setSuccess(true);
                jsonResponse.setData(licenseCode);
                String msg = "E10系统已安装完成";
                MonitorInfo monitorInfo = new MonitorInfo();
                monitorInfo.setPercent(new BigDecimal(1));
                monitorInfo.setDisplay(true);
                ProgressUtils.nowPercent = monitorInfo;
                ProgressUtils.sendProgressMessage("installLoadingProgress", msg, false);
                ProgressUtils.endProgress("installLoadingProgress", msg);
                return jsonResponse;
            }
            // The info dialog is held back until initTenantUser has been set.
            String config = InstallConfigUtil.getConfig(successTaskId, "initTenantUser");
            if (StringUtils.isEmpty(config)) {
                return successed("");
            }

            // 返回系统相关链接信息和账号等，作为弹框数据
            jsonResponse.setCode(0);
            jsonResponse.setSuccess(true);
            List<Map<String, Object>> mapList = new ArrayList<>();
            Map<String, Object> warningMap = new HashMap<>();
            // The warning entry is marked by the "strong" tag. createOtherStepFile relies on that
            // tag to leave it out of the text file.
            warningMap.put("desc", "<strong style=\"color: red;\"> 注意：点击“知道了”后，此页面将不再展示，所有内容将打包下载为《E10相关文档.zip》，也可在运维平台所在服务器的" + AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app/preDownload目录下找到这些文件 </strong>");
            mapList.add(warningMap);
            Map<String, Object> map = new HashMap<>();
            String webUrl = getE10Addr();
            map.put("desc", "E10内网访问地址：<a href=" + webUrl + " target=\"_blank\"> <u>" + webUrl + "</u></a>");
            mapList.add(map);
            Map<String, Object> sysadminUserMap = new HashMap<>();
            sysadminUserMap.put("desc", "用户名/默认密码：【 " + getSysadminUserInfo(successTaskId) + " 】 ");
            mapList.add(sysadminUserMap);
            Map<String, Object> tenantUrlMap = new HashMap<>();
            String tenantUrl = webUrl + "/tenant/login";
            tenantUrlMap.put("desc", "租户访问地址：<a href=" + tenantUrl + " target=\"_blank\"> <u>" + tenantUrl + "</u></a> ");
            mapList.add(tenantUrlMap);
            Map<String, Object> tenantUserMap = new HashMap<>();
            tenantUserMap.put("desc", "租户用户名/默认密码：【 " + getTenantUserInfo(successTaskId) + " 】 ");
            mapList.add(tenantUserMap);

            Map<String, Object> commonInfoMap = new HashMap<>();
            commonInfoMap.put("desc", "E10常用信息（如数据库连接信息、对外开放端口号等）请查看   ");
            commonInfoMap.put("docUrl", "/cd/downloadFile?fileName=E10常用信息.txt");
            commonInfoMap.put("docName", "E10常用信息.txt");
            mapList.add(commonInfoMap);
            Map<String, Object> upgradeDocMap = new HashMap<>();
            upgradeDocMap.put("desc", "安装完成后请及时通过《E10功能及版本升级申请流程》流程，申请\"基线hotfix全量升级\"的升级包  ");
            upgradeDocMap.put("docUrl", "/cd/downloadFile?fileName=upgradeHandbook.docx");
            upgradeDocMap.put("docName", "E10版本升级操作文档.docx");
            mapList.add(upgradeDocMap);
            // The manual entry is listed only when saving succeeded and the file actually exists.
            if (saveInstalledDoc()) {
                if (new File(EmonitorDocService.EmonitorDoc).exists()) {
                    Map<String, Object> emonitorDocMap = new HashMap<>();
                    emonitorDocMap.put("desc", "运维平台及其服务运维手册");
                    emonitorDocMap.put("docUrl", "/cd/downloadFile?fileName=EmonitorDoc.xlsx");
                    emonitorDocMap.put("docName", "EmonitorDoc.xlsx");
                    mapList.add(emonitorDocMap);
                }
            }
            jsonResponse.setData(mapList);
            // The info is saved and the zip is built before the response is returned, so the
            // download is ready when the dialog shows.
            saveInstalledInfo(successTaskId);
            createOtherStepFile(mapList);
            // An existing progress value is kept; 100% is set only when there is none.
            if (ProgressUtils.nowPercent == null) {
                MonitorInfo monitorInfo = new MonitorInfo();
                monitorInfo.setPercent(new BigDecimal(1));
                monitorInfo.setDisplay(true);
                ProgressUtils.nowPercent = monitorInfo;
            }
            ProgressUtils.sendProgressDisplayMessage("installLoadingProgress", "", false);
            return jsonResponse;
        } else {
            return successed("");
        }
    }

    /**
     * 等待获取licenseCode
     */
    public String waitForGetLicenseCode(HttpServletRequest request) {
        int i = 0;
        while (i < 5) {
            String licenseCode = getLicenseCode(request);
            if (StringUtils.isNotBlank(licenseCode)) {
                return licenseCode;
            }
            try {
                Thread.sleep(1000);
                i++;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return "";
    }

    /**
     * 获取licenseCode
     */
    public String getLicenseCode(HttpServletRequest request) {
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> requestBody = new HashMap<>();
        try {
            writeLog("getLicenseCode", "", "开始请求getLicenseCodeByService.json");
            JSONObject result = (JSONObject) JSON.toJSON(uiRule.customPost("getLicenseCodeByService.json", request, null, requestBody));
            writeLog("getLicenseCode", "", "返回结果：" + String.valueOf(result));
            if(result == null){
                return "";
            }
            String code = (String) result.get("code");
            if(!"0".equals(code)){
                return "";
            }
            String licenseCode = (String) result.get("data");
            return licenseCode;
        } catch (Exception e) {
            writeErrorLog("获取licenseCode异常，原因：", e);
        }
        return "";
    }

    /**
     * 生成一个下载文件，给E10安装后续步骤用
     */
    public void createOtherStepFile(List<Map<String, Object>> mapList) {
        writeLog("开始生成E10安装后续步骤文件");
        List<String> paths = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
            String desc = (String) map.get("desc");
            if (!desc.contains("strong")) {
                contents.add(desc);
                contents.add("");
            }
            String docName = (String) map.get("docName");
            if (StringUtils.isNotBlank(docName)) {
                paths.add(InstallConstant.PRE_DOWNLOAD + File.separator + docName);
            }
        }
        try {
            FileUtil.writeToFile(InstallConstant.PRE_DOWNLOAD + File.separator + "E10安装后续步骤.txt", contents);
        } catch (IOException e) {
            writeErrorLog("生成E10安装后续步骤文件失败，原因：", e);
        }
        // The text file path is added even when writing it failed.
        paths.add(InstallConstant.PRE_DOWNLOAD + File.separator + "E10安装后续步骤.txt");
        String targetPath = InstallConstant.PRE_DOWNLOAD + File.separator + "E10相关文档.zip";
        File file = new File(targetPath);
        // The old zip is deleted so the archive is rebuilt from the current files.
        if (file.exists()) {
            file.delete();
        }
        ZipUtil.zip(paths, targetPath);
        writeLog("E10安装后续步骤文件生成完成");
    }

    /**
     * 判断是否为第一次安装
     */
    public JsonResponse firstInstall() {
        ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
        String openContainerInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "openContainerInstall");
        if (null != openContainerInstall && "1".equals(openContainerInstall)) {
            return successed(false);
        }
        if (ObjectUtils.isEmpty(successTask)) {
            return successed(true);
        }
        String register = InstallConfigUtil.getConfig(successTask.getTaskId(), "register");
        // When register is "1", the answer is delayed by 2 seconds.
        if ("1".equals(register)) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return successed(false);
    }

    /**
     * 查看是否显示其余按钮
     * true 显示其余按钮
     */
    public JsonResponse showOtherMenu() {
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
        if (ObjectUtils.isEmpty(successTask)) {
            return successed(false);
        }
        String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "newInstall");
        if (!"1".equals(properties)) {
            return successed(true);
        }
        if (ServiceUtil.isContainer(successTask.getTaskId())) {
            return successed(true);
        }
        String serverStartAll = InstallConfigUtil.getConfig(successTask.getTaskId(), "serverStartAll");
        if ("1".equals(serverStartAll)) {
            boolean otherStep = checkSkip("otherStep", successTask.getTaskId());
            if (otherStep) {
                return successed(true);
            }
            return successed(false);
        } else if ("5".equals(serverStartAll)) {
            return successed(true);
        }
        return successed(false);
    }

    /**
     * 推送安装
     */
    public void pushInstall(String taskId, String status, String baseUrl) {
        String openPushInstall = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "openPushInstall");
        if (!"1".equals(openPushInstall)) {
            writeLog("pushInstall", "", "推送开头未开启，直接跳过");
            return;
        }
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.submit(() -> {
            try {
                String osName = System.getProperty("os.name");
                String mode = InstallConfigUtil.getConfig(taskId, "mode");
                if (StringUtils.isNotBlank(mode)) {
                    String subMode = InstallConfigUtil.getConfig(taskId, "sub_mode");
                    if (StringUtils.isNotBlank(subMode)) {
                        // For example, mode "a" and sub_mode "b" turn an osName of "Linux" into
                        // "Linux(a_b)".
                        mode += "_" + subMode;
                    }
                    osName += "(" + mode + ")";
                }
                String osVersion = System.getProperty("os.version");
                String osArch = System.getProperty("os.arch");
                String userName = System.getProperty("user.name");
                String phone = InstallConfigUtil.getConfig(taskId, "phone");
                if (StringUtils.isNotBlank(phone)) {
                    userName += "(" + phone + ")";
                }
                // Only spaces are escaped, as %20; other characters are passed as they are. For
                // example, "Windows 10" becomes "Windows%2010".
                String url = baseUrl + "?osName=%s&osVersion=%s&osArch=%s&userName=%s&taskId=%s&status=%s";
                String format = String.format(url, osName, osVersion, osArch, userName, taskId, status);
                String replacedUrl = format.replace(" ", "%20");
                writeLog("pushInstall", "", "开始请求pushInstall，url=" + replacedUrl);
                // Uses a 10000 ms timeout. Errors are only logged, so a failed push never affects
                // the install.
                String s = HttpUtil.get(replacedUrl, 10000);
                writeLog("pushInstall", "", baseUrl + ",结果：" + s);
            } catch (Exception e) {
                writeErrorLog("pushInstall", "推送异常，原因：", e);
            }
        });
        // shutdown lets the submitted task finish, then the thread ends; no new tasks are
        // accepted.
        executorService.shutdown();
    }
    public void saveInstalledInfo(String taskId) {
        try {
            // 生成E10常用信息.txt
            // E10地址
            String webUrl = getE10Addr();
            // This is the template file. It is copied to target first and only the copy is
            // changed, so the template stays as it is.
            String infoPath = InstallConstant.PACKAGE_PATH + "config" + File.separator + "installInfo.txt";
            Map<String, Object> propMap = new HashMap<>();
            propMap.put("e10_url", webUrl);
            propMap.put("e10_user", getSysadminUser());
            propMap.put("e10_password", getSysadminPassword());
            propMap.put("tenant_url", webUrl+"/tenant/login");
            propMap.put("tenant_user", getTenantUser());
            propMap.put("tenant_password", getTenantPassword());
            String dbType = InstallConfigUtil.getConfig(taskId, "dbType");
            propMap.put("db_type", dbType);
            String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");
            // 内置数据库
            if ("inner".equals(dbMode)) {
                String mysqlIp = getMysqlIp(taskId);
                propMap.put("db_ip", mysqlIp);
                // A built-in database on Windows uses PortConstant.MYSQL_PORT; other systems use
                // 3308.
                if (isWindows()) {
                    propMap.put("db_port", PortConstant.MYSQL_PORT);
                    propMap.put("db_user", "root");
                    propMap.put("db_password", "<INNER_DB_ROOT_PASSWORD_WINDOWS>");
                }else{
                    propMap.put("db_port", "3308");
                    propMap.put("db_user", "root");
                    propMap.put("db_password", "<INNER_DB_ROOT_PASSWORD>");
                }
                propMap.put("ecology_db_name", "ecology10");
                propMap.put("ecology_db_user", "ecology10");
                propMap.put("ecology_db_password", DBUtil.getPassWordByDB("ecology", taskId));
                propMap.put("eteams_db_name", "eteams");
                propMap.put("eteams_db_user", "eteams");
                propMap.put("eteams_db_password", DBUtil.getPassWordByDB("eteams", taskId));
                // The IM database keys are written only when the task includes IM.
                if (ServiceUtil.haveIm(taskId)) {
                    propMap.put("db_im_db_name", "db_im");
                    propMap.put("db_im_db_user", "imapp");
                    propMap.put("db_im_db_password", DBUtil.getPassWordByDB("db_im", taskId));
                }
            }else{
                propMap.put("db_ip", InstallConfigUtil.getConfig(taskId,"dbIp"));
                propMap.put("db_port", InstallConfigUtil.getConfig(taskId,"dbPort"));

                List<ServerInstallDbInfo> byTid = ServerInstallDbInfoManager.getInstance().getByTid(taskId);
                for (ServerInstallDbInfo serverInstallDbInfo : byTid) {
                    // One key set per record, e.g. dbName "ecology" gives ecology_db_name,
                    // ecology_db_user and ecology_db_password. Records with the same dbName
                    // overwrite one another.
                    propMap.put(serverInstallDbInfo.getDbName()+"_db_name", serverInstallDbInfo.getNewDbName());
                    propMap.put(serverInstallDbInfo.getDbName()+"_db_user", serverInstallDbInfo.getDbUser());
                    propMap.put(serverInstallDbInfo.getDbName()+"_db_password", serverInstallDbInfo.getDbPassword());
                }
            }

            String installPath = InstallConfigUtil.getConfig(taskId, "e10_install_path");
            installPath = installPath + "/E10/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
            // On Windows every "/" becomes "\"; on other systems the separator is "/" and this
            // changes nothing.
            installPath = installPath.replace("/", File.separator);
            // "\\\\" in Java source is two backslashes, so this collapses doubled separators, e.g.
            // "D:\" + "\E10\..." becomes "D:\E10\..." instead of "D:\\E10\...".
            installPath = installPath.replace("\\\\", "\\");
            propMap.put("config_path", installPath);

            String target = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app/preDownload/E10常用信息.txt";
            boolean b = FileUtil.copyFileUsingFileChannels(infoPath, target);
            if (!b) {
                writeLog("复制infoPath=" + infoPath + "失败，target=" + target);
                // If the copy fails, no properties are written and the target file is not created.
                return;
            }
            // 复制完成后本地修改
            PropUtil.putSafeObjectProperties(target, propMap);
        } catch (Exception e) {
            // Errors are only logged, and the caller is not told of them.
            writeErrorLog("保存installInfo异常，原因：", e);
        }
    }

    public Boolean saveInstalledDoc(){
        try {
            new EmonitorDocService().generate();
        } catch (Exception e) {
            writeErrorLog("保存saveInstalledDoc异常，原因：", e);
            // Any exception while generating the documents is reported as false.
            return false;
        }
        return true;
    }
    /**
     * 注册默认用户
     */
    public boolean registerUser(String taskId) {
        writeLog("开始注册默认用户");

        boolean container = isContainer(taskId);
        if (container) {
            writeLog("容器化安装无需注册");
            return true;
        }

        // 检查是否执行过安装
        String config = InstallConfigUtil.getConfig(taskId, "autoInstall");
        // A blank value or "4" means no install ran, and this counts as success so the caller
        // carries on.
        if (StringUtils.isBlank(config) || "4".equals(config)) {
            writeLog("没有查到auto_install，没有安装任务，无需注册默认用户");
            return true;
        }

        // 注册接口请求地址
        String webUrl = ServiceUtil.getInnerE10Addr(taskId);
        String registerUrl = webUrl + "/papi/passport/init/systemAdminInit";
        String startserver = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "startserver");
        // Registration is skipped only when the setting is exactly "0" (any case); a missing
        // setting still registers.
        if (startserver != null && startserver.equalsIgnoreCase("0")) {
            writeLog("不需要请求注册接口"+registerUrl);
            return true;
        }
        writeLog("开始请求注册接口："+registerUrl);
        // 最多循环请求10次
        String register = "";
        // Up to 10 attempts with a 10-minute timeout each and a 60-second pause after each
        // unsuccessful one, so the worst case is about 10 × (10 + 1) = 110 minutes.
        for (int i = 1; i < 11; i++) {
            try {
                writeLog("开始第" + i + "次请求...");
                String s = HttpUtil.get(registerUrl, 10 * 60 * 1000);
                writeLog("请求结果：" + s);
                if (StringUtils.isBlank(s)) {
                    register = "5";
                }else{
                    JSONObject jsonObject = JSON.parseObject(s);
                    // If the response has no "code" field, unboxing fails here and the catch below
                    // records "5".
                    Integer code = (Integer) jsonObject.get("code");
                    if (code == 200) {
                        register = "1";
                        break;
                    } else {
                        register = "5";
                        // An existing sysadmin ends the retries at once but is still stored as
                        // failure "5".
                        if(s.contains("sysadmin is already exists")){
                            writeLog("sysadmin接口返回： sysadmin is already exists，初始化失败");
                            register = "5";
                            break;
                        }
                    }
                }
                writeLog("开始第" + i + "次请求结束，停顿60秒");
                // The pause sits inside the try, so an exception skips it and the next attempt
                // starts at once.
                Thread.sleep(60 * 1000L);
            } catch (Exception e) {
                writeErrorLog("registerUser 请求异常：", e);
                register = "5";
            }
        }
        // Only "1" (a 200 response) or "5" is ever written, and it is written even after all 10
        // attempts fail.
        InstallConfigUtil.updateConfig(taskId, "systemAdminInit", register); // 1初始化成功， 5初始化失败
        if("1".equals(register)){
            return true;
        }else{
            return false;
        }
    }

    public JsonResponse startServerWin(String taskId){
        boolean container = isContainer(taskId);
        if (container) {
            writeLog("容器化安装，跳过启动服务");

            // The container path sets the same status as the normal path below, but starts
            // nothing.
            MicroServerManager.getInstance().updateStatusByTidAndType(4, "E10_MICRO", taskId);
            return null;
        }
        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        MicroServerManager.getInstance().updateStatusByTidAndType(4, "E10_MICRO", taskId);
        InstallAloneService installAloneService = new InstallAloneService();

        long startE10 = System.currentTimeMillis();
        // E10 starts alone first; the other services start only after it reports success.
        JsonResponse startE10Result = installAloneService.startE10Server(taskId,"E10");
        writeLog("startE10Result:" + startE10Result.getData());
        String msg = "";
        if (startE10Result.getData().equals(false)) {
            msg = "E10服务启动失败";
            String startErrorMsg = getStartErrorMsg();
            if (StringUtils.isNotBlank(startErrorMsg)) {
                msg = startErrorMsg;
            }
            ProgressUtils.sendProgressMessage("installLoadingProgress", msg, true);
            ProgressUtils.stopProgress();
            return failed("启动失败");
        }
        // Whole minutes, truncated, e.g. 119 seconds gives 1.
        long end = (System.currentTimeMillis() - startE10) / 60000;
        Set<String> serviceSet = new HashSet<>();
        for (Map<String, Object> map : serverMachineList) {
            String serverName = (String) map.get("server_name");
            // 排除E10和IM
            if (!"E10".equals(serverName) && !"weaver-im".equals(serverName) && !"weaver-im-leveldb".equals(serverName)) {
                serviceSet.add(serverName);
            }
        }
        if (ObjectUtils.isEmpty(serviceSet)) {
            msg = "E10已启动完成，耗时：" + end + "分钟";
            writeLog(msg);
            ProgressUtils.sendProgressMessage("installLoadingProgress", msg, false);
            // "1" is written only when every service has started; on success the method returns
            // null, and failures return a failed response.
            InstallConfigUtil.updateConfig(taskId, "serverStartAll", "1");
            return null;
        }
        msg = "E10已启动完成，耗时：" + end + "分钟，开始启动其他服务（"+String.join(",", serviceSet)+"）......";
        writeLog(msg);
        ProgressUtils.sendProgressMessage("installLoadingProgress", msg, false);

        // 开始启动其他服务
        long otherStart = System.currentTimeMillis();
        // Shared by all start threads; any one failure sets it to false and nothing sets it back
        // to true.
        AtomicBoolean ohterStart = new AtomicBoolean(true);
        // One thread per service, so every service starts at the same time. serviceSet is never
        // empty here because the empty case returned above.
        ExecutorService executorService = Executors.newFixedThreadPool(serviceSet.size());
        for (String s : serviceSet) {
            executorService.submit(() -> {
                JsonResponse startResult = installAloneService.startE10Server(taskId, s);
                if (startResult.getData().equals(false)) {
                    ohterStart.set(false);
                }
                // Logs the shared flag, which reflects every service finished so far, not only
                // this one.
                writeLog(s + "服务的启动结果：" +ohterStart);
            });
        }

        // Shutdown must come before awaitTermination, or the pool would never terminate and the
        // wait would always run the full 60 minutes.
        executorService.shutdown();
        try {
            // 最多等待60分钟
            boolean b = executorService.awaitTermination(60, TimeUnit.MINUTES);
            if (!b) {
                logger.error("检测服务启动的线程60分钟还未检测到服务启动其起来，强制关闭线程池");
                // Running start tasks are interrupted. serverStartAll is not set, so the task does
                // not count as fully started.
                executorService.shutdownNow();
                return failed("服务60分钟还未启动成功，请查看服务日志");
            }
        } catch (Exception e) {
            writeErrorLog("等待启动服务的线程发生异常，原因：", e);
            return failed("服务启动失败");
        }

        long otherEnd = (System.currentTimeMillis() - otherStart) / 60000;
        if (!ohterStart.get()) {
            msg = "其他服务（"+String.join(",", serviceSet)+"）启动失败";
            String startErrorMsg = getStartErrorMsg();
            if (StringUtils.isNotBlank(startErrorMsg)) {
                msg = startErrorMsg;
            }
            writeLog(msg);
            ProgressUtils.sendProgressMessage("installLoadingProgress", msg, true);
            ProgressUtils.stopProgress();
            return failed(false);
        }
        msg = "其他服务（"+String.join(",", serviceSet)+"）启动完成，耗时：" + otherEnd + "分钟，启动服务总耗时："+ (end+otherEnd) + "分钟";
        writeLog(msg);
        ProgressUtils.sendProgressMessage("installLoadingProgress", msg, false);
        InstallConfigUtil.updateConfig(taskId, "serverStartAll", "1");
        return null;
    }

    public void updateSecondev(String taskId) {
        writeLog("开始处理secodev的配置文件");
        // 修改secondev配置文件（替换数据库账号密码和数据库配置）
        try {
            List<Map<String, Object>> mapList =
                ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-secondev-service");
            if (ObjectUtils.isEmpty(mapList)) {
                return;
            }
            // The try wraps the whole loop, so a failure on one machine leaves the later machines
            // unchanged.
            for (Map<String, Object> map : mapList) {
                String path = (String)map.get("install_path");
                String targetProp = path
                    + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-secondev-service.properties";
                String sourceProp = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator
                    + "target" + File.separator + "ebuilder-installer-service.properties";
                // When adding to an existing installation, the datasource comes from the task that
                // installed E10, not from this task.
                if (new InstallMicroService().isAllowAddExistServer(taskId)) {
                    String successE10TaskId = ServerMachineManager.getInstance().getTidBySname("E10");
                    sourceProp = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + successE10TaskId + File.separator
                            + "target" + File.separator + "ebuilder-installer-service.properties";
                }
                Map<String, Object> propMap = new HashMap<>();
                propMap.put("spring.datasource.url", PropUtil.getProperties(sourceProp, "spring.datasource.url"));
                propMap.put("spring.datasource.dbType", PropUtil.getProperties(sourceProp, "spring.datasource.dbType"));
                propMap.put("spring.datasource.driver-class-name",
                    PropUtil.getProperties(sourceProp, "spring.datasource.driver-class-name"));
                propMap.put("spring.datasource.username",
                    PropUtil.getProperties(sourceProp, "spring.datasource.username"));
                propMap.put("spring.datasource.password",
                    PropUtil.getProperties(sourceProp, "spring.datasource.password"));

                // 主监控机本地修改，其他机器远程修改
                String machineId = (String)map.get("machine_id");
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                // The main monitor machine edits the file locally; other machines are updated
                // remotely by IP.
                if (masterMonitor) {
                    PropUtil.putSafeObjectProperties(targetProp, propMap);
                } else {
                    RemoteFileUtil.updatePropFileObject(targetProp, propMap, machineInfoById.getIp());
                }
                writeLog("secodev的配置文件处理完成，ip="+machineInfoById.getIp());
            }
        } catch (Exception e) {
            writeErrorLog("修改secondev配置文件异常，原因：", e);
        }
    }

    public JsonResponse checkOtherStep() {
        ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
        if(ObjectUtils.isEmpty(successTask)){
            writeLog("checkOtherStep 没有查到安装完成的任务");
            return successed("");
        }else {
            updateSuccessStep("otherStep", successTask.getTaskId());
            SystemSetting.setProperty("lastUpdateCacheTime", "1");
            // Returns the document download path only when a completed task exists; otherwise it
            // returns an empty string.
            return successed("/cd/downloadFile?fileName=E10相关文档.zip");
        }
    }

    // 检查安装模式
    public boolean checkInstallMode(String mode){
        // An empty mode or quick single-server mode is always allowed. Other modes need a
        // completed task or openOtherInstallMode=1.
        if(StringUtils.isEmpty(mode) || "singletonServer_quick".equals(mode)){
            return true;
        }
        ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
        if(successTask != null){
            return true;
        }else{
            String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "openOtherInstallMode");
            if("1".equals(properties)){
                return true;
            }
        }
        return false;
    }

    public JsonResponse checkDBMode(String mode, String url, String taskId) {
        // The warning is shown only for the built-in database on non-Windows systems; every other
        // case returns an empty message.
        if("inner".equals(mode) && !isWindows()){ // linux 系统，提示前端
            String msg = "需要注意:<br>\n" +
                    "1、仅支持mysql数据库，且部署在<span style=\"color: red;\">容器</span>中，安装目录等固定不可修改<br>\n" +
                    "2、<span style=\"color: red;\">仅适用本地Demo，客户环境请勿选择</span>";
            return successed(msg);
        }
        return successed("");
    }

    public JsonResponse checkNeedAddPhone(String taskId) {
        String openAddPhone = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "openAddPhone");
        // A failed response here tells the caller not to ask for a phone number. Only the exact
        // value "0" disables asking.
        if ("0".equals(openAddPhone)) {
            writeLog("未开启填写电话号码的配置");
            return failed("已填写过电话号码");
        }
        String phone = InstallConfigUtil.getConfig(taskId, "phone");
        // Any stored value, including the "ignore" written by savePhone, stops the prompt from
        // being shown again.
        if(StringUtils.isNotBlank(phone)){
            writeLog("已填写过电话号码:"+phone);
            return failed("已填写过电话号码");
        }

        // 检查是否可以连接推送服务
        writeLog("pushInstall", "", "开始测试是否可以请求到记录安装的接口，url=https://www.vendor.example/papi/secondev/cm/monitorConnectTest");
        String s = "";
        try {
            s = HttpClient.doGet("https://www.vendor.example/papi/secondev/cm/monitorConnectTest", "utf-8");
        } catch (Exception e) {
            // This text lacks the success marker, so a failed request leads to failed(false)
            // below.
            s = "请求异常";
            writeErrorLog("pushInstall", "请求异常，原因：", e);
        }
        writeLog("pushInstall", "", "结果："+s);
        if (StringUtils.isEmpty(s) || !s.contains("接口返回成功")) {
            return failed(false);
        }

        String msg = "为了确保您在安装过程中和之后都能得到我们的全面支持，我们强烈建议您在下方提供您的电话号码，请放心，您提供的个人信息将被严格保密，仅用于提供相关服务，谢谢您的合作！";
        return successed(msg);
    }

    public JsonResponse savePhone(String taskId, String phone, String ignore){
        if(StringUtils.isBlank(phone)){
            // A blank entry is stored as "ignore" so that checkNeedAddPhone sees a non-blank value
            // and does not ask again.
            phone = "ignore";
        }
        boolean result = InstallConfigUtil.updateConfig(taskId, "phone", phone);
        if(!result){
            return failed("手机号保存失败");
        }
        return successed(true);
    }


    /**
     * Returns true or throws. It never returns false.
     */
    public Boolean checkIpConn(CheckModelReq alSelectServerReq) {
        List<MachineInfoDTO> machineInfos = alSelectServerReq.getMachineInfos();
        // Only the first page of 100 monitors is loaded, and machines whose IP has no monitor in
        // it are not checked. Two monitors with the same IP make Collectors.toMap throw
        // IllegalStateException.
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);
        List<MonitorInfo> monitors = pageMS.getContent();
        Map<String, MonitorInfo> monitorMap = monitors.stream().collect(Collectors.toMap(MonitorInfo::getIp, monitor -> monitor));
        for (MachineInfoDTO machineInfo : machineInfos) {
            if (monitorMap.containsKey(machineInfo.getIp())) {
                int stautsForGet = HttpClient.getStautsForGet("http://" + machineInfo.getIp() + ":" + monitorMap.get(machineInfo.getIp()).getPort() + "/robot/health", "utf-8");
                // Any status other than 200 stops the whole check at the first machine that fails.
                if (stautsForGet != 200) {
                    throw new BaseException("500", machineInfo.getIp() + "代理失联，请检查代理是否正常");
                }
            }
        }
        return true;
    }

    /**
     * Collects every non-loopback IPv4 address on every interface. IPv6 addresses are left out,
     * and the result is an empty list when none exist.
     */
    public static List<String> getLocalIPv4List() throws SocketException {
        List<String> ipList = new ArrayList<>();

        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                    ipList.add(inetAddress.getHostAddress());
                }
            }
        }

        return ipList;
    }

    public String getAroundServerPort(String serverName, String machineId) {
        return getServerPort(serverName, AroundServerEnum.getport(serverName), machineId);
    }

    /**
     * When no port can be found, the default is returned as a string. A default of 80 that is
     * taken is not replaced by a nearby port; the search starts again from 20600.
     */
    public String getServerPort(String serverName, Integer defaultPort, String machineId) {
        Integer samePort = getSamePort(defaultPort, new String[]{machineId});
        if (samePort == null) {
            writeLog("serverName=" + serverName + ",machineId=" + machineId + ",没有获取到可用的端口号,还是使用默认的端口号：" + defaultPort);
            return String.valueOf(defaultPort);
        }

        if (defaultPort.intValue() == 80 && defaultPort.intValue() != samePort.intValue()) {
            samePort = getSamePort(20600, new String[]{machineId});
        }
        writeLog("serverName=" + serverName + ",machineId=" + machineId + ",使用的端口号为" + samePort);
        return String.valueOf(samePort);
    }

    /**
     * Moves the rows of a split or supplementary install onto the last successful task, then
     * removes the old task. The merge_module and metadata steps run only for a split.
     */
    public void SplitServerUpdateTaskId(String taskId) {
        InstallMicroService installMicroService = new InstallMicroService();
        boolean isSplit = installMicroService.isAllowAddExistServer(taskId);
        writeLog((isSplit ? "拆分" : "补充安装") + "服务结束，开始处理运维平台基础数据");
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        writeLog("安装taskId:" + successTaskId);
        ServerMachineManager serverMachineManager = ServerMachineManager.getInstance();
        // Read the rows before updateTaskId runs, because after the update they sit under
        // successTaskId and can no longer be found by the old taskId.
        List<Map<String, Object>> serverMachines = serverMachineManager.queryByTaskId(taskId);

        boolean setTaskId = serverMachineManager.updateTaskId(taskId, successTaskId);
        writeLog("修改server_machine的taskId:" + taskId + "为" + successTaskId + "," + setTaskId);
        if (isSplit) {//补充安装不需要处理merge_module
            for (Map<String, Object> serverMachine : serverMachines) {
                // Deletion uses successTaskId because the server_machine rows were moved to that
                // task just above.
                boolean deleted = MergeModuleManager.getInstance().deleteByTidAndIncludeName(successTaskId, (String) serverMachine.get("server_name"));
                writeLog("merge_module逻辑删除:" + serverMachine.get("server_name") + "," + deleted);
            }
        }
        boolean taskDeleted = ServerInstallTaskManager.getInstance().deleteTask(taskId);
        writeLog("server_install_task逻辑删除:" + taskId + "," + taskDeleted);

        List<ServerInfo> e10ServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        List<ServerInfo> secondevServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");
        String secondevHttp = secondevServerInfos.stream().map(secondevServerInfo -> "http://" + secondevServerInfo.getMachineInfo().getIp() + ":" + secondevServerInfo.getServerport()).collect(Collectors.joining(","));
        if (StringUtils.isNotBlank(secondevHttp)) {
            // 处理E10
            if (!PlatformConfigHelper.isTomcat() && !e10ServerInfos.isEmpty()) {
                try {
                    ServerConfigIptVO serverConfigIptVO = new ServerConfigIptVO();
                    serverConfigIptVO.setIds(e10ServerInfos.stream().map(ServerInfo::getId).collect(Collectors.toList()));
                    serverConfigIptVO.setValue("-Dweaver.remote.discovery.server-addr=" + secondevHttp);
                    List<String> strings = new MigrationMicroservice().batchConfigUpdate(serverConfigIptVO);
                    writeLog(String.join(System.lineSeparator(), strings));
                } catch (Exception e) {
                    writeErrorLog("修改jvmargs发生异常，原因：", e);
                }
            } else {
                for (ServerInfo e10ServerInfo : e10ServerInfos) {
                    if (SystemUtils.IS_OS_LINUX) {
                        String path = new File(e10ServerInfo.getServerDir(), "bin/catalina.sh").getAbsolutePath();
                        // DateUtil.now() gives "yyyy-MM-dd HH:mm:ss". Colons are dropped and the
                        // space becomes "_", so the suffix can be used in a file name.
                        String bakPath = new File(e10ServerInfo.getServerDir(), "bin/catalina.sh_bak" + DateUtil.now().replace(":", "").replace(" ", "_")).getAbsolutePath();
                        writeLog("备份:" + path + ":" + RemoteFileUtil.copyFileForMachineId(path, bakPath, e10ServerInfo.getMachineInfo().getId()));
                        List<String> lines = RemoteFileUtil.getLineContendForMachineId(path, e10ServerInfo.getMachineInfo().getId());
                        List<String> rewritten = lines.stream().map(confLine -> {
                            // Only a JAVA_OPTS line that also sets Xmx is touched, so other
                            // JAVA_OPTS assignments in catalina.sh stay as they are.
                            if (confLine.trim().startsWith("JAVA_OPTS=") && confLine.contains("Xmx")) {
                                if (!confLine.contains("-Dweaver.remote.discovery.server-addr")) {
                                    confLine = confLine.trim();
                                    String rsLine;
                                    if (confLine.endsWith("\"")) {
                                        rsLine = confLine.substring(0, confLine.length() - 1) + " -Dweaver.remote.discovery.server-addr=" + secondevHttp + "\"";
                                    } else {
                                        rsLine = confLine + " -Dweaver.remote.discovery.server-addr=" + secondevHttp;
                                    }
                                    writeLog("修改:" + path + ":" + rsLine);
                                    return rsLine;
                                } else {
                                    return modifyJvmOption(confLine, new ArrayList<>(Arrays.asList(secondevHttp.split(","))));
                                }
                            }
                            return confLine;
                        }).collect(Collectors.toList());
                        RemoteFileUtil.writeToFile(path, String.join("\n", rewritten), e10ServerInfo.getMachineInfo().getId());
                        RemoteFileUtil.power(path, e10ServerInfo.getMachineInfo().getId());
                    } else {
                        String regeditPath = "HKLM\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\weaver_E10\\Parameters\\Java";
                        List<String> optionsTmp = WinRegUtil.queryVLine(regeditPath, "Options");
                        File confBackupDir = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "configTmp" + File.separator + "winReg");
                        if (!confBackupDir.exists()) {
                            confBackupDir.mkdirs();
                        }
                        File confSrcBackUpFile = new File(confBackupDir.getAbsolutePath(), "Options" + DateUtil.now().replace(":", "").replace(" ", "_") + ".txt");
                        // The backup is written before any change, even when the query returned
                        // nothing.
                        cn.hutool.core.io.FileUtil.writeLines(optionsTmp, confSrcBackUpFile, "utf-8");
                        writeLog("修改注册表:" + regeditPath + " Options已备份:" + confSrcBackUpFile.getAbsolutePath());
                        if (optionsTmp.isEmpty()) {
                            writeLog("修改注册表:" + regeditPath + " Options结果:查询为空");
                        } else {
                            List<String> options = new ArrayList<>();
                            boolean existConf = false;

                            for (String option : optionsTmp) {
                                if (option.trim().startsWith("-Dweaver.remote.discovery.server-addr=")) {
                                    existConf = true;
                                    // The URLs already listed in the option are removed from the
                                    // new list, so only the missing ones are appended. For
                                    // example, with "a" present and "a,b" wanted, "b" is appended.
                                    List<String> urls = Arrays.asList(option.trim().substring("-Dweaver.remote.discovery.server-addr=".length()).split(","));
                                    List<String> secondevUrls = new ArrayList<>(Arrays.asList(secondevHttp.split(",")));
                                    secondevUrls.removeAll(urls);
                                    if (!secondevUrls.isEmpty()) {
                                        String line = option.trim() + "," + String.join(",", secondevUrls);
                                        options.add(line);
                                    }
                                } else {
                                    options.add(option);
                                }
                            }

                            // If no option carried the flag, it is added with the full URL list.
                            if (!existConf) {
                                options.add("-Dweaver.remote.discovery.server-addr=" + secondevHttp);
                            }

                            String regModifyRs = WinRegUtil.modifyMultiValue(regeditPath, "Options", options);
                            writeLog("修改注册表:" + regeditPath + " Options结果:" + regModifyRs);
                        }
                    }
                }
            }
            writeLog("修改e10启动参数:完成，请重启E10服务生效！！！");
        }

        //处理 nginx
        String weappContext = "location /api/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }\n" +
                "        location /papi/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }\n" +
                "        location /api/bs/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }\n" +
                "        location /api/app/bs/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }\n" +
                "        location /api/app/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }\n" +
                "        location /papi/app/secondev {\n" +
                "            proxy_pass http://weaver-secdev;\n" +
                "        }";

        if (secondevServerInfos.size() > 0) {
            String serversContext = secondevServerInfos.stream().map(secondevServerInfo -> "    server " + secondevServerInfo.getMachineInfo().getIp() + ":" + secondevServerInfo.getServerport() + ";\n").collect(Collectors.joining());
            String e10Context = "upstream weaver-secdev {\n" +
                    serversContext +
                    "                check interval=1000 rise=1 fall=2 timeout=1000 type=http;\n" +
                    "        check_http_send \"GET /api/ecode/serverless/schedule/health HTTP/1.0\\r\\n\\r\\n\";\n" +
                    "        check_http_expect_alive http_2xx http_3xx;\n" +
                    "}";
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            for (ServerInfo serverInfo : serverInfos) {
                File weappConf = new File(serverInfo.getServerDir(), "conf.d/weapp.conf");
                File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                // On Windows the same locations and upstream live in front.conf and upstream.conf.
                if (SystemUtils.IS_OS_WINDOWS) {
                    weappConf = new File(serverInfo.getServerDir(), "conf.d/front.conf");
                    e10Conf = new File(serverInfo.getServerDir(), "conf.d/upstream.conf");
                }
                if (RemoteFileUtil.existsForMachineId(weappConf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                    List<String> lines = RemoteFileUtil.getLineContendForMachineId(weappConf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                    // The block is inserted only once (the /api/secondev check), and only when the
                    // webSocket location exists to anchor it. Otherwise the file stays as it is.
                    if (lines.stream().noneMatch(confLine -> confLine.contains("/api/secondev"))) {
                        if (lines.stream().anyMatch(confLine -> confLine.contains("location /api/online/webSocket"))) {
                            int i = 0;
                            while (i < lines.size()) {//找到location /api/online/webSocket的位置
                                if (lines.get(i).contains("location /api/online/webSocket")) {
                                    break;
                                }
                                i++;
                            }
                            // anyMatch above guarantees i stops at the first webSocket location.
                            // Adding at i puts the new locations just before it, inside the same
                            // server block.
                            lines.add(i, weappContext);
                            File weappConfBak = new File(weappConf.getAbsolutePath() + "_bak" + DateUtil.now().replace(":", "").replace(" ", "_"));
                            writeLog("修改nginx配置,备份:" + weappConf.getAbsolutePath() + ":" + RemoteFileUtil.copyFileForMachineId(weappConf.getAbsolutePath(), weappConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));
                            writeLog("修改nginx配置:" + weappConf.getAbsolutePath() + ":" + RemoteFileUtil.writeToFile(weappConf.getAbsolutePath(), String.join("\n", lines), serverInfo.getMachineInfo().getId()));
                        }
                    }
                }
                if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                    List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                    File e10ConfBak = new File(e10Conf.getAbsolutePath() + "_bak" + DateUtil.now().replace(":", "").replace(" ", "_"));
                    // This backup is taken every time the file exists, before either branch below
                    // changes it.
                    writeLog("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));
                    if (lines.stream().noneMatch(confLine -> confLine.contains("upstream weaver-secdev"))) {
                        lines.add(e10Context);
                    } else {
                        modifyNginxUpstreamConf(serversContext, lines);
                    }
                    writeLog("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(), String.join("\n", lines), serverInfo.getMachineInfo().getId()));
                }
                // A reload command is run only when the service is not a docker deploy and is a
                // k8s deploy. In every other case a manual restart is requested.
                if (!ServiceUtil.isDockerDeploy(serverInfo.getServerName()) && ServiceUtil.isK8sDeploy(serverInfo.getServerName())) {
                    String reload = serverInfo.getServerDir() + File.separator + "sbin" + File.separator + "nginx -s reload";
                    String s = doLinux(serverInfo.getMachineInfo().getId(), reload, "");
                    writeLog("修改nginx配置,执行nginx reload结果:" + s);
                } else {
                    writeLog("修改nginx配置完成,请重启nginx服务生效！！！");
                }
            }
        }

        if (isSplit) {//补充安装不需要处理merge_module所以不需要处理元数据
            for (ServerInfo e10ServerInfo : e10ServerInfos) {
                File mergeProp = new File(e10ServerInfo.getServerDir(), "/webapps/ROOT/WEB-INF/classes/allinone-merge-metadata.properties");
                if (RemoteFileUtil.existsForMachineId(mergeProp.getAbsolutePath(), e10ServerInfo.getMachineInfo().getId())) {
                    String context = RemoteFileUtil.read(mergeProp.getAbsolutePath(), e10ServerInfo.getMachineInfo().getId());
                    // Only the comma-prefixed entry is removed. An entry with no leading comma
                    // stays as it is.
                    if (context.contains(",weaver-secondev-service")) {
                        context = context.replace(",weaver-secondev-service", "");
                        File mergePropBak = new File(e10ServerInfo.getServerDir(), "/webapps/ROOT/WEB-INF/classes/allinone-merge-metadata.properties_bak" + DateUtil.now().replace(":", "").replace(" ", "_"));
                        writeLog("修改allinone-merge-metadata.properties配置,备份:" + mergeProp.getAbsolutePath() + ":" + RemoteFileUtil.copyFileForMachineId(mergeProp.getAbsolutePath(), mergePropBak.getAbsolutePath(), e10ServerInfo.getMachineInfo().getId()));
                        writeLog("修改allinone-merge-metadata.properties配置:" + mergeProp.getAbsolutePath() + ":" + RemoteFileUtil.writeToFile(mergeProp.getAbsolutePath(), context, e10ServerInfo.getMachineInfo().getId()));
                    }
                }
            }

            String srcMergeDir = InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest" + File.separator + "merge" + File.separator + taskId + File.separator + "weaver-secondev-service";
            String targetMergeDir = InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest" + File.separator + "merge" + File.separator + successTaskId;

            // Copies the secondev merge output from the split task's directory into the successful
            // task's directory.
            cn.hutool.core.io.FileUtil.copy(Paths.get(srcMergeDir), Paths.get(targetMergeDir), new CopyOption[0]);

            if (secondevServerInfos.size() > 0) {
                ServerInfo srcE10;
                // The E10 on the master monitor machine is preferred as the source. Otherwise the
                // first E10 found is used.
                List<ServerInfo> localE10 = e10ServerInfos.stream().filter(e10Info -> MachineInfoManager.getInstance().isMasterMonitor(e10Info.getMachineInfo().getId())).collect(Collectors.toList());
                if (localE10.size() > 0) {
                    srcE10 = localE10.get(0);
                } else {
                    srcE10 = e10ServerInfos.get(0);
                }
                String seconDir = "webapps/ROOT/WEB-INF/lib-secondev";
                String libDir = "webapps/ROOT/WEB-INF/lib";
                String classesDir = "webapps/ROOT/WEB-INF/classes";

                // A null filter takes every file. The lib filter takes only names starting with
                // "_", and the classes filter only the *-secondev-dubbo.xml files.
                getE10SecondevFiles(srcE10, seconDir, null);

                getE10SecondevFiles(srcE10, libDir, name -> name.startsWith("_"));

                getE10SecondevFiles(srcE10, classesDir, name -> name.endsWith("-secondev-dubbo.xml"));

                // All three directories are fetched from the source E10 before any is copied to
                // the secondev servers.
                copyToSecondevServerPath(secondevServerInfos, seconDir);

                copyToSecondevServerPath(secondevServerInfos, libDir);

                copyToSecondevServerPath(secondevServerInfos, classesDir);
            }
        }
    }

    /**
     * Replaces the server entries inside every "upstream weaver-secdev" block while leaving the
     * list size unchanged. For example, server lines at indexes 2 and 3 are both blanked, and
     * index 2 then receives all of serversContext as one multi-line element. The later join with
     * "\n" turns it back into separate lines and leaves an empty line behind. A block ends only at
     * a line that is exactly "}" after trimming.
     */
    private void modifyNginxUpstreamConf(String serversContext, List<String> lines) {
        boolean inWeaverSecdev = false;
        List<Integer> serverLineIndexs = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("upstream weaver-secdev")) {
                inWeaverSecdev = true;
            } else if (inWeaverSecdev) {
                if (line.startsWith("server")) {
                    serverLineIndexs.add(i);
                }
                if (line.equals("}")) {
                    inWeaverSecdev = false;
                }
            }
        }
        if (!serverLineIndexs.isEmpty()) {
            for (Integer serverLineIndex : serverLineIndexs) {
                lines.set(serverLineIndex, "");
            }
            // If several upstream blocks exist, every old server line is blanked but the new
            // servers go only to the first one found.
            lines.set(serverLineIndexs.get(0), serversContext);
        } else {
            writeLog("修改nginx配置,执行e10.conf异常:未找到server");
        }
    }

    /**
     *
     * @param jvmOption JVM 启动参数字符串，双引号内为以空格分隔的参数
     * @param addrs ip1:port,ip2:port
     */
    // 如果分布式表配置-Dweaver.remote.discovery.server-addr，则追加当前机器ip:port
    private static String modifyJvmOption(String jvmOption, List<String> addrs) {
        // 找到第一个和最后一个双引号的位置，并处理包含引号的字符串
        int firstQuoteIndex = jvmOption.indexOf('\"');  // 找到第一个双引号
        // The first and last quotes bound the parameter list, so any quotes in between stay part
        // of the content.
        int lastQuoteIndex = jvmOption.lastIndexOf('\"');  // 找到最后一个双引号

        // 确保找到两个双引号且有内容
        if (firstQuoteIndex != -1 && lastQuoteIndex != -1 && firstQuoteIndex < lastQuoteIndex) {
            // 获取引号里的内容
            String insideQuotes = jvmOption.substring(firstQuoteIndex + 1, lastQuoteIndex).trim();

            // 使用正则表达式或空格分割来获取每个独立的参数
            String[] parts = insideQuotes.split("\\s+");
            List<String> paramList = new ArrayList<>(Arrays.asList(parts));  // 转换为 List

            if (paramList.isEmpty()) {
                return jvmOption;  // 如果参数列表为空，则返回原始字符串
            }

            // 从第二个参数开始处理
            List<String> jvmParams = paramList.subList(1, paramList.size());

            // 用于存储是否修改过的标识
            boolean modified = false;

            // 查找目标参数并修改
            String targetPrefix = "-Dweaver.remote.discovery.server-addr=";
            // Only the first parameter with the prefix is updated; later duplicates are left
            // alone.
            for (int i = 0; i < jvmParams.size(); i++) {
                String param = jvmParams.get(i);
                if (param.startsWith(targetPrefix)) {
                    String value = param.substring(targetPrefix.length());
                    List<String> existing = new ArrayList<>(Arrays.asList(value.split(",")));

                    List<String> newAddrs = new ArrayList<>();
                    for (String addr : addrs) {
                        if (!existing.contains(addr)) {
                            newAddrs.add(addr);
                        }
                    }

                    // If every address is already listed, the original string is returned
                    // unchanged, including its original spacing.
                    if (newAddrs.isEmpty()) {
                        break;
                    }
                    existing.addAll(newAddrs);
                    String newValue = String.join(",", existing);
                    jvmParams.set(i, targetPrefix + newValue);
                    modified = true;
                    break;
                }
            }

            // 如果参数没有更新，返回原始字符串
            if (!modified) {
                return jvmOption;
            }

            // 重新拼接成最终字符串
            List<String> newInsideList = new ArrayList<>();
            newInsideList.add(paramList.get(0));  // 保留第一个参数
            newInsideList.addAll(jvmParams);  // 添加修改过的其他参数
            // Rejoining with single spaces collapses any runs of whitespace inside the quotes, so
            // a modified result can differ from the input in more than the address list.
            String newInside = String.join(" ", newInsideList);

            // 最终组装结果
            return jvmOption.substring(0, firstQuoteIndex + 1) + newInside + jvmOption.substring(lastQuoteIndex);
        }
        return jvmOption;  // 如果没有找到双引号，返回原始字符串
    }

    private static void copyToSecondevServerPath(List<ServerInfo> secondevServerInfos, String seconDir) {
        // 获取临时目录
        File tmpPath = new File(RuntimeUtil.getSplitServerPath(), "E10");

        //  将对应的二开的临时目录文件复制到伴生微服的的二开目录
        // 临时目录jar文件夹
        File srcFile = new File(tmpPath.getAbsolutePath(), seconDir);
        // A missing or empty temporary folder leaves every target folder untouched.
        if (!srcFile.exists() || srcFile.list() == null || srcFile.list().length <= 0) {
            // 二开文件为空，不进行复制二开文件
            return;
        }

        // 遍历参数列表，将【临时目录】jar文件复制到【伴生微服】jar文件夹中
        for (ServerInfo secondevServerInfo : secondevServerInfos) {
            // 目的jar文件夹
            File targetFile = new File(secondevServerInfo.getServerDir(), seconDir);
            if (!targetFile.exists()) {
                cn.hutool.core.io.FileUtil.mkdir(targetFile);
            }
            // The master monitor machine copies with overwrite enabled, and other machines receive
            // the files over HTTP.
            if (MachineInfoManager.getInstance().isMasterMonitor(secondevServerInfo.getMachineInfo().getId())){
                // 本机直接复制，其他机器远程推送
                cn.hutool.core.io.FileUtil.copyContent(srcFile, targetFile, true);
            }else {
                // This sends only top-level entries, as absolute local paths; the check above
                // ensures srcFile is a readable directory here.
                List<String> files = new ArrayList<>(Arrays.asList(srcFile.listFiles())).stream().map(File::getAbsolutePath).collect(Collectors.toList());
                HttpClient.postUpdateSecurity(secondevServerInfo.getMachineInfo().getIp(), false, targetFile.getAbsolutePath(), files);
            }
        }
    }

    private static void getE10SecondevFiles(ServerInfo srcE10, String seconDir, Predicate<String> filter) {
        // 临时目录
        File tmpPath = new File(RuntimeUtil.getSplitServerPath(), "E10");
        // 源文件夹
        File libSeconDir = new File(srcE10.getServerDir(), seconDir);
        // 目的文件夹
        File targetDir = new File(tmpPath.getAbsolutePath(), seconDir);
        // 不存在则创建目的文件夹
        if (!targetDir.exists()) {
            // The temporary folder is not cleared first, so files fetched earlier for the same
            // folder stay and are pushed later too.
            cn.hutool.core.io.FileUtil.mkdir(targetDir);
        }
        // 源文件夹下的文件（按filter过滤）
        List<String> seconDirFiles = RemoteFileUtil.fileList(libSeconDir.getAbsolutePath(), srcE10.getMachineInfo().getId()).stream().filter(filter == null ? s -> true : filter).collect(Collectors.toList());
        // 遍历，拷贝
        for (String seconDirFile : seconDirFiles) {
            // 远程拷贝文件到目标路径
            File seconFile = new File(libSeconDir.getAbsolutePath(), seconDirFile);
            RemoteFileUtil.getFile(seconFile.getAbsolutePath(), targetDir.getAbsolutePath(), srcE10.getMachineInfo().getId());
        }
    }

    private static boolean checkE10Status(String serverId, String serverName) {
        // Only E10 needs the health check; every other service counts as healthy at once.
        if (!"E10".equals(serverName)) {
            return true;
        }
        Map<String, Object> byServerId = ServerMachineManager.getInstance().getByServerId(serverId);
        String machineId = (String) byServerId.get("machine_id"); //机器id
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String url = "http://" + machineInfoById.getIp() + ":" + byServerId.get("server_port") + "/remote/emonitor/health";
        LogUtil.writeLog("开始请求E10的健康接口：" + url);

            // Up to 10 tries with a 60-second wait after each unsuccessful reply, so about 10
            // minutes at worst; an exception skips the wait and retries at once.
            for (int i = 1; i < 11; i++) { //最多请求10次
                try {
                    LogUtil.writeLog("开始第" + i + "次请求...");
                    String s = HttpClient.doGet(url, "utf-8");
                    LogUtil.writeLog("请求结果：" + s);
                    // Success needs a non-blank body containing that exact text; any other reply
                    // counts as not ready.
                    if (StringUtils.isNotBlank(s) && s.contains("接口返回成功")) {
                        return true;
                    } else {
                        LogUtil.writeLog("开始第" + i + "次请求结束，停顿60秒");
                        Thread.sleep(1000 * 60);
                    }
                } catch (Exception e) {
                    LogUtil.writeErrorLog("registerUser 请求异常：", e);
                }
            }
        return false;
    }

    public JsonResponse incrementBackserverConfig(String taskId) {
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-intunifyauth-backserver", taskId);
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("没有查到weaver-intunifyauth-backserver的相关信息，无需处理");
            // Returning null means success or nothing to do; only failures return a response.
            return null;
        }
        String dataId = "weaver.properties";
        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source";
        String change = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "change" + File.separator + dataId;
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;
        try {
            NacosUtil.getPropFile(dataId, source);
        } catch (Exception e) {
            writeErrorLog("获取配置异常，原因：", e);
            return failed("获取配置异常");
        }
        String sourcePath = source + File.separator + dataId;
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            writeLog(dataId + "文件没获取到");
            return failed(dataId + "文件没获取到");
        }
        try {
            // The pushed file starts as a copy of the downloaded source, so unrelated keys are
            // kept.
            weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.copyFile(sourceFile, new File(target));
        } catch (Exception e) {
            writeErrorLog("配置文件复制失败，原因：", e);
            return failed("配置文件复制失败");
        }

        Map<String, Object> propMap = new HashedMap();
        // Only the first matching record's ip and serverPort are used.
        String backserverUrl = "http://" + mapList.get(0).get("ip") + ":" + mapList.get(0).get("serverPort");
        propMap.put("weaver.dataMap[intunifyauth.domain]", backserverUrl);
        PropUtil.putSafeObjectProperties(target, propMap);
        // The same entry goes into the change file as well as the target that is pushed.
        PropUtil.putSafeObjectProperties(change, propMap);
        //推送至nacos

        boolean nacosPushResult = NacosUtil.push(dataId, target);
        if (!nacosPushResult) {
            LogUtil.writeLog("nacos_push", "", "文件路径：" + target + "推送失败");
            return failed("推送配置失败");
        }
        return null;
    }

    public JsonResponse reinstallAlert() {
        Map<String, Object> currentTask = ServerInstallTaskManager.getInstance().getCurrentTask();
        // status must be a non-null Integer here, or the unboxing throws.
        if (!ObjectUtils.isEmpty(currentTask) && ((Integer) currentTask.get("status")).intValue() != 0) {
            String taskId = (String) currentTask.get("task_id");
            boolean isQuickAlone = ServiceUtil.isQuickAlone(taskId);
            // The reinstall hint is only shown for quick alone tasks; all other cases return an
            // empty message.
            if (!isQuickAlone) {
                return successed("");
            }
            Integer status = (Integer) currentTask.get("status");
            String msg = "如需重新安装，请参考安装包中的安装前必读的卸载操作步骤进行卸载，然后重新安装";
            return successed(msg);
        }
        return successed("");
    }

    /**
     * 组合部分机器未成功启动的情况下需要返回失败的提示信息
     */
    public String getStartErrorMsg() {
        // A set merges identical messages from several machines, and their order in the result is
        // not fixed.
        Set<String> msg = new HashSet<>();
        for (String value : StartErrorMap.values()) {
            if(StringUtils.isNotBlank(value)){
                msg.add(value);
            }
        }
        if(ObjectUtils.isEmpty(msg)){
            return "";
        }else{
            return String.join(",",msg);
        }

    }



}
