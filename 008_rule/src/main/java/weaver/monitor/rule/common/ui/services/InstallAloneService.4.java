package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.ExJarUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.InstallUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.TomcatUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class InstallAloneService extends InstallBaseService {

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
        boolean b2 = installMicroService
                .installByShell(machineId, machineId, "msg", microPath, "E10");
        // A failing install script ends the machine with false, and no ports or jars are handled.
        if (!b2) {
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
            excutePowerShell(machineId, "pre_check.ps1", machineId);
            SendWsProcessor.getInstance()
                    .sendWebsocketHavePage(machineId, "\u73af\u5883\u68c0\u6d4b\u901a\u8fc7,\u5f00\u59cb\u5b89\u88c5...");
            //执行安装
            boolean b2 = installByShellWin(machineId);
            if (!b2) {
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

}
