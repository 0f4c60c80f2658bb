package weaver.monitor.rule.common.ui.services;
import cn.hutool.http.HttpUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class InstallAroundContainerService extends InstallBaseService {


    /**
     * 安装nacos
     *
     * @param map              nacos
     * @param listmap          nacos集群
     * @param base64           nacos需未其设置secret.key
     * @param milles           nacos需未其设置server.identity
     * @param connectionDb     nacos使用的数据库连接信息
     * @param cluster          是否以集群模式安装
     */
    private boolean nacosSubthread(String taskId, Map<String, Object> map, List<Map<String, Object>> listmap, String base64, long milles, ConnectionDb connectionDb, boolean cluster) {

        String id = (String) map.get("id");
        String sName = (String) map.get("server_name");
        Integer status = (Integer) map.get("status");

        // Status 4 marks an instance that is already installed, so it is skipped and reported as
        // success.
        if (status != null && status == 4) {
            writeLog(sName + "已安装过，跳过");
            return true;
        }

        String installPath = (String) map.get("install_path");
        String serverPort = (String) map.get("server_port");
        String machineId = (String) map.get("machine_id");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();

        boolean b = new InstallIdeService().installDocker(taskId, machineId, ip);
        if (!b) {
            return false;
        }
        Map<String, String> imageInfo = getImageInfo(sName, machineId);
        String imagePackage = imageInfo.get("imagePackage");
        String imageName = imageInfo.get("imageName");
        String imageTag = imageInfo.get("imageTag");


        // A non-null response from loadImages means the image could not be loaded.
        JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
        if (jsonResponse != null) {
            return false;
        }


        String mkdir = "mkdir -p " + shellQuote(installPath + "/conf");
        String mkdirResult = doLinux(machineId, mkdir, "");
        mkdir = "mkdir -p " + shellQuote(installPath + "/logs");
        mkdirResult = doLinux(machineId, mkdir, "");

        String source = InstallConstant.PACKAGE_PATH + File.separator + "around_config"
                + File.separator + "application.properties";
        String confDir = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "nacos_" + ip.replace(".", "_");
        String target = confDir + File.separator + "application.properties";

        new File(confDir).mkdirs();
        FileUtil.copyFileUsingFileChannels(source, target);

        // Every node of one cluster gets the same base64 and milles from the caller, so all
        // members share one token secret and server identity. Both secret keys receive the same
        // value.
        PropUtil.writeProperties(target, "nacos.core.auth.default.token.secret.key", base64);
        PropUtil.writeProperties(target, "nacos.core.auth.plugin.nacos.token.secret.key", base64);
        PropUtil.writeProperties(target, "nacos.core.auth.server.identity.key", "Weavernacos" + milles);
        PropUtil.writeProperties(target, "nacos.core.auth.server.identity.value", "Weavernacos" + milles);
        PropUtil.writeProperties(target, "server.port", serverPort);
        PropUtil.writeProperties(target, "nacos.core.auth.enabled", "true");

        InstallAroundServiceWithJar.configNacos("2.3.0", connectionDb, target);
        XcShellUtils.sendFileRemote(ip, target, installPath + File.separator + "conf");

        Integer xmx = new InstallAloneService().getMemForFixed("nacos");
        String cmd = "";
        if (cluster) {
            String clusterinfo = "";
            for (int j = 0; j < listmap.size(); j++) {
                String machineid1 = (String) listmap.get(j).get("machine_id");
                String serverPort1 = (String) listmap.get(j).get("server_port");
                MachineInfo machine1 = MachineInfoManager.getInstance().getMachineInfoById(machineid1);
                clusterinfo = clusterinfo + machine1.getIp() + ":" + serverPort1 + " ";
            }
            cmd = "docker run -e TZ=Asia/Shanghai --restart=always -itd --name nacos --privileged  --net host -e PREFER_HOST_MODE=[ip] -p [serverPort]:[serverPort]  -p [serverPort1]:[serverPort1] -p [serverPort2]:[serverPort2] -p [serverPort3]:[serverPort3] -e MODE=cluster -e JVM_XMS=" + xmx +
                    "m -e JVM_XMX=" + xmx + "m -e NACOS_SERVERS=[clusterinfo] -e NACOS_SERVER_IP=[ip] -v [installPath]/logs:/home/nacos/logs -v [confPath]/application.properties:/home/nacos/conf/application.properties  [imageName]:[imageTag] bash";
            // The three extra mapped ports are derived from serverPort, so a port of 8848 also
            // maps 9848, 7848 and 9849. serverPort must be numeric or Integer.valueOf throws.
            // Derived numbers need no quoting.
            cmd = cmd.replace("[confPath]", shellQuote(Paths.get(installPath + File.separator + "conf").toString()))
                    .replace("[serverPort]", shellQuote(serverPort))
                    .replace("[serverPort1]", String.valueOf(Integer.valueOf(serverPort) + 1000))
                    .replace("[serverPort2]", String.valueOf(Integer.valueOf(serverPort) - 1000))
                    .replace("[serverPort3]", String.valueOf(Integer.valueOf(serverPort) + 1001))
                    .replace("[imageName]", shellQuote(imageName))
                    .replace("[ip]", shellQuote(ip)).replace("[installPath]", shellQuote(installPath)).replace("[clusterinfo]", shellQuote(clusterinfo))
                    .replace("[imageTag]", shellQuote(imageTag));
        } else {
            cmd = "docker run -e TZ=Asia/Shanghai --restart=always -itd --name nacos --privileged --net host -e PREFER_HOST_MODE=[ip] -p [serverPort]:[serverPort] -e MODE=standalone -e JVM_XMS=" + xmx +
                    "m -e JVM_XMX=" + xmx + "m  -v [installPath]/logs:/home/nacos/logs -v [confPath]/application.properties:/home/nacos/conf/application.properties  [imageName]:[imageTag] bash";
            cmd = cmd.replace("[confPath]", shellQuote(Paths.get(installPath + File.separator + "conf").toString()))
                    .replace("[serverPort]", shellQuote(serverPort))
                    .replace("[imageName]", shellQuote(imageName)).replace("[installPath]", shellQuote(installPath)).replace("[ip]", shellQuote(ip)).replace("[imageTag]", shellQuote(imageTag));
        }

        // Removes any earlier container first, because docker run with --name nacos fails if the
        // name is taken. The result is only logged, so a missing container is not an error.
        String s1 = doLinux(machineId, "docker rm -f nacos", "");
        writeLog("dockerInstall", "", ip + " docker rm -f nacos 删除结果：" + s1);

        writeLog("dockerInstall", "", ip + "开始执行命令：" + cmd);
        s1 = XcShellUtils.doLinuxShellRemote(ip, cmd);
        saveRunScript("nacos", ip, cmd, installPath);
        writeLog("dockerInstall", "", ip + "nacos安装结果：" + s1);

        // Startup counts as successful once the nacos page body contains "html".
        boolean succnacos = XcUtils.startServerSuccess(() -> {
            String nacosUrl = "http://ip:serverPort/nacos/".replace("ip", ip).replace("serverPort", serverPort);
            return HttpUtil.get(nacosUrl).contains("html");
        }, "nacos", "", 30);

        writeLog("dockerInstall", "", ip + "nacos启动结果：" + succnacos);

        if (succnacos) {
            // The stored status changes only when the row has an id. The step result is recorded
            // either way.
            if (StringUtils.isNotBlank(id)) {
                MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());
            }
            updateSuccessStep(sName + "_dockerRun", taskId, machineId);
            writeLog(ip + sName + "安装完成，结果：成功");
        } else {
            if (StringUtils.isNotBlank(id)) {
                MicroServerManager.getInstance().updateStatus(id, InstallStatus.FAIL.getStatus());
            }
            updateFailStep(sName + "_dockerRun", taskId, machineId);
            writeLog(ip + sName + "安装完成，结果：失败");
        }
        return succnacos;
    }

    public boolean updateAroundServer(String taskId) {
        writeLog("开始处理around_server的数据");
        // around_server rows are written only for a full container install with an externally
        // installed nginx.
        if (!isContainer(taskId)) {
            writeLog("非全容器化安装，无需处理around_server的数据");
            return true;
        }

        if (!isServerHadInstall("nginx")) {
            writeLog("nginx非外部安装，无需处理around_server的数据");
            return true;
        }

        String[] services = {"rabbitmq", "mongodb", "nacos"};

        for (String service : services) {
            writeLog("开始处理around_server的" + service + "服务数据");
            if (isServerHadInstall(service)) {
                writeLog(service + "是外部安装，无需处理");
                continue;
            }
            List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "around_server", service);
            if (ObjectUtils.isEmpty(mapList)) {
                writeLog(service + "没有查到相关安装信息，无需处理");
                continue;
            }
            // Only the first matching row of each service is used. A missing machine stops the
            // loop with false, and services already saved stay saved.
            Map<String, Object> map = mapList.get(0);
            String serverPort = (String) map.get("server_port");
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                writeLog("machineId=" + machineId + ",未查到服务器相关信息");
                return false;
            }
            saveAroundServer(service, machineInfoById.getIp(), machineId, serverPort, "", taskId);
            writeLog("around_server的" + service + "服务数据处理完成");
        }

        return true;
    }

    private boolean cleanAroundServer(List<Map<String, Object>> mapList) {
        // Uses one thread per entry. An empty list gives a pool size of zero, which throws
        // IllegalArgumentException before the try.
        ExecutorService executorService = Executors.newFixedThreadPool(mapList.size());
        AtomicBoolean finalResult = new AtomicBoolean(true);
        try {
            for (Map<String, Object> map : mapList) {
                executorService.submit(() -> {
                    String serverName = (String) map.get("server_name");
                    String installPath = (String) map.get("install_path");
                    String machineId = (String) map.get("machine_id");
                    boolean b = cleanInstallPath(serverName, machineId, installPath);
                    if (!b) {
                        finalResult.set(false);
                    }
                    // The container is removed even when directory cleanup failed. Either failure
                    // turns the overall result false.
                    boolean removeResult = removeAround(serverName, machineId);
                    if (!removeResult) {
                        finalResult.set(false);
                    }

                });
            }
            executorService.shutdown();
            // Tasks still running after 60 minutes are interrupted, and the whole cleanup reports
            // failure.
            if (!executorService.awaitTermination(60L, TimeUnit.MINUTES)) {
                writeLog("dockerInstall", "", "线程池中的线程60分钟还未执行完毕，强制关闭线程池");
                executorService.shutdownNow();
                return false;
            }
        } catch (Exception e) {
            finalResult.set(false);
            writeErrorLog("dockerInstall", "清理安装目录发生异常，原因：", e);
        }
        return finalResult.get();
    }

    private boolean cleanInstallPath(String serverName, String machineId, String installPath) {
        writeLog("dockerInstall", "", "开始清理服务" + serverName + "的安装目录" + installPath);
        boolean b = RemoteFileUtil.existsForMachineId(installPath, machineId);
        // A missing install directory counts as already cleaned.
        if (!b) {
            writeLog("dockerInstall", "", "安装目录" + installPath + "不存在，无需处理");
            return true;
        }
        boolean deleteResult = RemoteFileUtil.deleteFileForMachineId(installPath, machineId);
        writeLog("dockerInstall", "", "服务" + serverName + "的安装目录" + installPath + "清理完成，结果：" + deleteResult);
        return deleteResult;
    }

    private boolean removeAround(String serverName, String machineId) {
        try {
            writeLog("dockerInstall", "", "开始删除旧的容器，serverName=" + serverName);
            // Output is only logged, so the method returns false only when the call throws.
            String s = doLinux(machineId, "docker rm -f " + shellQuote(serverName), "");
            writeLog("dockerInstall", "", "删除完成，结果：" + s);
            return true;
        } catch (Exception e) {
            writeErrorLog("dockerInstall", "删除容器发生异常，原因：", e);
            return false;
        }
    }

    /**
     * Wraps the value in single quotes so the shell takes it as one literal word. Each embedded
     * quote becomes '"'"', which closes the quote, adds a double-quoted quote and reopens, so a'b
     * turns into 'a'"'"'b'. Null becomes the empty word ''.
     */
    private static String shellQuote(String value) {
        String v = value == null ? "" : value;
        return "'" + v.replace("'", "'\"'\"'") + "'";
    }
}
