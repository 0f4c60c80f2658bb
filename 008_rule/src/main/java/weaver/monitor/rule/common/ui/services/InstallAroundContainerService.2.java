package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.PropUtil;

public class InstallAroundContainerService extends InstallBaseService {

    /**
     * Builds a RocketMQ slave broker config with brokerId 1 and role SLAVE. Arguments are inserted
     * as they are, so a newline in one would add extra lines. The fixed listenPort allows only one
     * such broker per host.
     */
    public String getslavebroker(String brokername,String brokerIP1,String namesrvAddr){
        String broker = "#集群名称\n" +
                "brokerClusterName=rocketmq-cluster\n" +
                "#broker名称\n" +
                "brokerName="+brokername+"\n" +
                "#brokerId master用0 slave用其他\n" +
                "brokerId=1\n" +
                "#清理时机\n" +
                "deleteWhen=4\n" +
                "#文件保留时长 48小时\n" +
                "fileReservedTime=48\n" +
                "#broker角色 -ASYNC_MASTER异步复制 -SYNC_MASTER同步双写 -SLAVE\n" +
                "brokerRole=SLAVE\n" +
                "#刷盘策略 - ASYNC_FLUSH 异步刷盘 - SYNC_FLUSH 同步刷盘\n" +
                "flushDiskType=ASYNC_FLUSH\n" +
                "#主机ip\n" +
                "brokerIP1="+brokerIP1+"\n" +
                "#对外服务的监听接口，同一台机器上部署多个broker,端口号要不相同\n" +
                "listenPort=11911\n" +
                "#haService中使用  默认值为：listenPort + 1\n" +
                "#haListenPort=11912\n" +
                "#主要用于slave同步master  listenPort - 2\n" +
                "#fastListenPort=11909\n" +
                "#是否能够自动创建topic\n" +
                "autoCreateTopicEnable=true\n" +
                "# 内网的(阿里云有内网IP和外网IP)\n" +
                "namesrvAddr="+namesrvAddr+"\n";
        return broker;
    }

    private boolean installDocker(String taskId, List<Map<String, Object>> mapList, Map<String, List<Map<String, Object>>> serverMap) {
        // A set makes each machine get docker once, even when it hosts several services.
        Set<String> machineIds = mapList.stream().map(m -> (String) m.get("machine_id")).collect(Collectors.toSet());

        for (List<Map<String, Object>> value : serverMap.values()) {
            for (Map<String, Object> map : value) {
                if (map.get("machine_id") != null) {
                    String machineId = (String) map.get("machine_id");
                    machineIds.add(machineId);
                }
            }
        }
        for (String machineId : machineIds) {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();
            boolean succ = new InstallIdeService().installDocker(taskId, machineId, ip);
            writeLog(ip + " 安装docker结果:" + succ);
            // The return value is inverted: true means a machine failed and installation should
            // stop. Later machines are not tried.
            if (!succ) {
                return true;
            }
        }
        return false;
    }

    private JsonResponse onlyLoadImage(String taskId, Map<String, List<Map<String, Object>>> serverMap) {
        // Once allPlugin is recorded, nothing here runs again. A failed load returns early before
        // that step is recorded, so a rerun resumes. Packages that were already loaded are skipped
        // by their own steps.
        if (checkSkip("allPlugin", taskId)) {
            return null;
        }
        List<Map<String, Object>> maps = serverMap.get("wkhtmltopdf");
        if (maps != null) {
            for (Map<String, Object> map : maps) {
                String machineId = (String) map.get("machine_id");
                Map<String, String> imageInfo = getImageInfo("wkhtmltopdf", machineId);
                String imagePackage = imageInfo.get("imagePackage");
                String imageName = imageInfo.get("imageName");
                String imageTag = imageInfo.get("imageTag");
                //加载镜像
                JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
                if (jsonResponse != null) {
                    return jsonResponse;
                }
                // The same config key is written for each machine, so the last machine's image
                // wins.
                InstallConfigUtil.updateConfig(taskId, "wkhtmltopdf_tag", "registry.example/e10/" + imageName + ":" + imageTag);
            }
            writeLog("wkhtmltopdf只需要加载镜像，镜像已加载完成");
        }
        List<Map<String, Object>> maps2 = serverMap.get("google-chrome");
        if (maps2 != null) {
            for (Map<String, Object> map : maps2) {
                String machineId = (String) map.get("machine_id");
                Map<String, String> imageInfo = getImageInfo("google-chrome", machineId);
                String imagePackage = imageInfo.get("imagePackage");
                String imageName = imageInfo.get("imageName");
                String imageTag = imageInfo.get("imageTag");
                //加载镜像
                JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
                if (jsonResponse != null) {
                    return jsonResponse;
                }
                InstallConfigUtil.updateConfig(taskId, "google-chrome_tag", "registry.example/e10/" + imageName + ":" + imageTag);
            }
            writeLog("google-chrome只需要加载镜像，镜像已加载完成");
        }

        List<Map<String, Object>> maps3 = serverMap.get("libreoffice");
        if (maps3 != null) {
            for (Map<String, Object> map : maps3) {
                String installPath = (String) map.get("install_path");
                String serverPort = (String) map.get("server_port");
                String machineId = (String) map.get("machine_id");
                Map<String, String> imageInfo = getImageInfo("libreoffice", machineId);
                String imagePackage = imageInfo.get("imagePackage");
                String imageName = imageInfo.get("imageName");
                String imageTag = imageInfo.get("imageTag");
                //加载镜像
                JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
                if (jsonResponse != null) {
                    return jsonResponse;
                }
                // Unlike the two tools above, libreoffice also gets its container started.
                installLibreoffice(installPath, serverPort, machineId, imageName, imageTag);
                InstallConfigUtil.updateConfig(taskId, "libreoffice", "registry.example/e10/" + imageName + ":" + imageTag);
            }
            writeLog("libreoffice镜像加载安装完成");
        }
        updateSuccessStep("allPlugin", taskId);
        return null;
    }

    private JsonResponse dockerRun(String taskId, String sName, String installPath, String serverPort, String machineId, String imageName, String imageTag) {
        // An already recorded run step reports success without starting anything. Names not listed
        // below return null.
        if (checkSkip(sName + "_dockerRun", taskId, machineId)) {
            return successed(true);
        }
        JsonResponse result = null;
        switch (sName) {
            case "rabbitmq":
                result = installRabbitmq(installPath, serverPort, machineId, imageName, imageTag);
                break;
            case "nginx":
                // nginx starts no container here and only moves e10-front to this machine.
                MicroServerManager.getInstance().updateMachineId(machineId, "e10-front", taskId);
                break;
            case "libreoffice":
                result = installLibreoffice(installPath, serverPort, machineId, imageName, imageTag);
                break;
            case "nacos":
                result = installNacos(taskId, installPath, serverPort, machineId, imageName, imageTag);
                break;
        }
        return result;
    }

    protected String getImageDir(String machineId) {
        // A blank machineId falls back to checking the architecture of the local machine.
        boolean arm = StringUtils.isEmpty(machineId) ? SystemUtil.isArm() : SystemUtil.isArm(machineId);
        if (arm) {
            return InstallConstant.PACKAGE_PATH + "images" + File.separator + "around" + File.separator + "arm" + File.separator;
        }
        return InstallConstant.PACKAGE_PATH + "images" + File.separator + "around" + File.separator + "x86" + File.separator;
    }

    public JsonResponse loadImages(String taskId, String machineId, String imagePackage) {
        // The step key is the package name per machine. A package already loaded on that machine
        // is skipped on rerun, and null means success or skip.
        if (checkSkip(imagePackage, taskId, machineId)) {
            return null;
        }
        try {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfo.getIp();
            String imageDir = getImageDir(machineId);
            String imagePath = imageDir + imagePackage; //镜像路径
            writeLog("dockerInstall", "", ip + "开始加载镜像：" + imagePath);
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            String load = "";
            // The master monitor loads straight from the local image directory. Other machines
            // first receive the package under their package path and load it there.
            if (masterMonitor) {
                load = "docker load -i " + imagePath;
            } else {
                String dest = getPackagePath(machineId) + "images";
                load = "docker load -i " + dest + File.separator + imagePackage;
                sendFile(machineId, imagePackage, imageDir, dest);
            }
            writeLog("dockerInstall", "", ip + "开始执行命令：" + load);
            String result = doLinux(machineId, load, "");
            // Success is judged only by the "Loaded image" text in the docker load output.
            if (StringUtils.isBlank(result) || !result.contains("Loaded image")) {
                writeLog("dockerInstall", "", ip + "加载镜像" + imagePackage + "失败");
                return failed("加载镜像失败");
            }
            writeLog("dockerInstall", "", ip + "执行结果：" + result);
            updateSuccessStep(imagePackage, taskId, machineId);
            return null;
        } catch (Exception e) {
            writeErrorLog("dockerInstall", "加载镜像发生异常，原因：", e);
            return failed("加载镜像异常");
        }

    }

    /**
     * 获取docker执行命令
     */
    public String generateRunCommands(String serverName, String ip) {
        // Stays empty when the machine or service is unknown and for every service except nginx.
        String cmd = "";
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (ObjectUtils.isEmpty(machineInfo)) {
            LogUtil.writeLog("dockerRunCmd", "", "未查询到ip" + ip + "服务器信息");
            return cmd;
        }
        Map<String, Object> serverMachine = ServerMachineManager.getInstance().getByServerName(serverName);
        if (ObjectUtils.isEmpty(serverMachine)) {
            LogUtil.writeLog("dockerRunCmd", "", "未查询到serverName " + serverName + "信息");
            return cmd;
        }
        String installPath = (String) serverMachine.get("installPath");
        String serverPort = (String) serverMachine.get("serverPort");
        boolean isarm = false;
        String machineId = machineInfo.getId();
        Map<String, String> imageInfo = getImageInfo(serverName, machineId);
        String imagePackage = imageInfo.get("imagePackage");
        String imageName = imageInfo.get("imageName");
        String imageTag = imageInfo.get("imageTag");
        // The middleware check is preferred. The machine-based check is used only when it throws.
        try {
            isarm = MiddlewareContext.isArm(ip);
        } catch (Exception e) {
            isarm = SystemUtil.isArm(machineId);
        }
        if ("nginx".equals(serverName)) {
            // The arm image is referenced by bare name, while x86 pulls it from the registry
            // prefix. The container paths also differ.
            if (isarm) {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name nginx --privileged --network=host -v [installPath]/logs:/opt/nginx/logs -v [installPath]/conf.d:/opt/nginx/conf.d -v [installPath]/ssl_file:[installPath]/ssl_file -v [buildPath]/build:/opt/nginx/build -v [nfsPath]:/nfs/data [imageName]:[imageTag]";
            } else {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name nginx --privileged --network=host -v [installPath]/logs:/opt/weaver/slb/logs -v [installPath]/conf.d:/opt/weaver/slb/conf.d -v [installPath]/ssl_file:[installPath]/ssl_file -v [buildPath]/build:/opt/weapp/release/build -v [nfsPath]:/nfs/data registry.example/e10/[imageName]:[imageTag]";
            }

            String nfsPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nfsPath");
            if (StrUtil.isBlank(nfsPath)) {
                nfsPath = "/nfs/data";
            }
            Map<String, Object> E10_FRONT = ServerMachineManager.getInstance().getByServerName("e10-front");
            String buildPath = "";
            if (ObjectUtils.isNotEmpty(E10_FRONT)) {
                // The build files come from e10-front's install path plus nginx, or from nginx's
                // own install path when e10-front is not registered.
                buildPath = E10_FRONT.get("installPath") + File.separator + "nginx";
            } else {
                buildPath = installPath;
            }
            // String.replace throws on null, so installPath, serverPort, imageName and imageTag
            // must all be present. The template has no [serverPort], so that replacement changes
            // nothing.
            cmd = cmd.replace("[installPath]", installPath).replace("[serverPort]", serverPort).replace("[imageName]", imageName).replace("[imageTag]", imageTag).replace("[buildPath]", buildPath).replace("[nfsPath]", nfsPath);
        }
        LogUtil.writeLog("dockerRunCmd","","服务类型 " + serverName + "服务器 " + ip + " 命令：" + cmd);
        return cmd;
    }

    /**
     * Picks the first file in the arm or x86 image directory named <prefix>__<tag>.tar. For
     * example, redis__7.0.tar gives imageName redis and imageTag 7.0. Returns null when the
     * directory is empty or cannot be listed, or when a matching name does not split into exactly
     * two parts. With no match at all, the map holds empty strings.
     */
    public Map<String, String> getImageInfo(String serverName, String machineid) {
        String imagePath = getImageDir(machineid);
        File file = new File(imagePath);
        String[] list = file.list();
        String imagePackage = "";
        String imageName = "";
        String imageTag = "";
        if (ObjectUtils.isEmpty(list)) {
            writeLog(imagePath + "目录下是空的，无法获取服务镜像");
            return null;
        }
        // These services use a different package prefix. Any other name is used as the prefix
        // unchanged.
        switch (serverName){
            case "redis":
                serverName="redis";
                break;
            case "mongodb":
                serverName="e10-mongo";
                break;
            case "nginx":
                serverName="weaver-e10-front";
                break;
            case "wkhtmltopdf":
                serverName="e10-base-new";
                break;

        }
        for (String s : list) {
            if (s.startsWith(serverName + "__")) {
                String[] split = s.split("__");
                if (split.length != 2) {
                    writeLog(s + "镜像名称格式有问题");
                    return null;
                }
                imagePackage = s;
                imageName = split[0];
                // Every ".tar" in the tag part is removed, not only the suffix.
                imageTag = split[1].replace(".tar", "");
                break;
            }
        }
        Map<String, String> map = new HashMap<>();
        map.put("imagePackage", imagePackage);
        map.put("imageName", imageName);
        map.put("imageTag", imageTag);
        return map;
    }

    public Boolean installRedisCluster(String taskId, String serverName, List<Map<String, Object>> installPlan) {
        Boolean succ = true;
        // Any plan with more than one entry is passed to installRedis as a cluster. An empty plan
        // fails at get(0) on the next line.
        boolean isCluster=installPlan.size()!=1;
        String Id = (String) installPlan.get(0).get("machine_id");
        MachineInfo Mainmachine = MachineInfoManager.getInstance().getMachineInfoById(Id);
        // There is one thread per plan entry so every node installs in parallel. The latch is
        // sized to the same count.
        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        // filled concurrently by the pool threads
        List<Boolean> installResult = Collections.synchronizedList(new ArrayList<>());
        Integer redistatus=4;
        for (Map<String, Object> map : installPlan) {
            redistatus = (Integer) map.get("status");
            // Status 4 marks an installed entry. The first such entry ends the method with true,
            // and later entries are not submitted.
            if (redistatus != null && redistatus == 4) {
                writeLog(serverName + "已安装过，跳过");
                return succ;
            }
            executorService.submit(() -> {
                // A true is added before any work, so the list gets one entry per task even when
                // the entry is skipped or the mode matches none of the branches. Only an explicit
                // false result stops the cluster configuration.
                installResult.add(true);
                    String sName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String serverPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    String installPath = (String) map.get("install_path");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");
                    String redistype1 = InstallConfigUtil.getConfig(taskId, "redis_mode");
                    // A null or empty redis_mode means standalone for a single entry and sentinel
                    // for several entries.
                    if(redistype1==null || redistype1.equalsIgnoreCase("")) {
                        if (installPlan.size() == 1) {
                            redistype1 = "standalone";
                        } else {
                            redistype1 = "sentinel";
                        }
                    }
                    // 安装单机版本
                    if (status != null && status == 4) {
                        writeLog(sName + "已安装过，跳过");
                    } else if (redistype1.equalsIgnoreCase("standalone")  ) {
                        installResult.add(installRedis(taskId, installPath, serverPort, machineId, imagePackage, imageName, imageTag, isCluster, Mainmachine).isSuccess());
                    } else if (redistype1.equalsIgnoreCase("sentinel")) { //安装哨兵
                        installResult.add(installRedis(taskId, installPath, serverPort, machineId, imagePackage, imageName, imageTag, isCluster, Mainmachine).isSuccess());
                    } else if(redistype1.equalsIgnoreCase("cluster")) { //安装 cluster集群版本
                        installResult.add(installRediscluster(taskId, installPath, serverPort, machineId, imagePackage, imageName, imageTag,Mainmachine).isSuccess());
                    }
                    latch.countDown();
            });
        }

        try {
            // Waits up to 10 minutes for every task to count down. After that, or after an
            // interrupt, the method continues with the results gathered so far.
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        // This check sees only the results added before the wait ended.
        if (!installResult.contains(false)) { //安装完成后再配置
            String redistype=InstallConfigUtil.getConfig(taskId, "redis_mode");
            // Only null is defaulted here. An empty mode does not match "cluster", so cluster
            // setup is just skipped.
            if(redistype==null) {
                if (installPlan.size() == 1) {
                    redistype = "standalone";
                } else {
                    redistype = "sentinel";
                }
            }
            if (redistype.equalsIgnoreCase("cluster") ) {
                Map aroundConfig0 = installPlan.get(0);
                String server_port = String.valueOf(aroundConfig0.get("server_port"));
                String machineId = (String) aroundConfig0.get("machine_id");
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                String passWordByType =getPassWordByType("redis");
                // The piped yes answers the confirmation prompt of redis-cli --cluster create, so
                // the command does not wait for input.
                String innerCmd = "echo yes|redis-cli -a " + shellQuote(passWordByType) + " -p " + shellQuote(server_port) + " --cluster create ";
                for (Map<String, Object> map : installPlan) {
                    String serverPort = (String) map.get("server_port");
                    String machineId1 = (String) map.get("machine_id");
                    MachineInfo machineInfo1 = MachineInfoManager.getInstance().getMachineInfoById(machineId1);
                    // Each node adds two addresses, its port and port+1. For example, 6379 gives
                    // ip:6379 and ip:6380, and --cluster-replicas 1 asks redis-cli to pair each
                    // master with one replica. A port that is not numeric throws
                    // NumberFormatException here.
                    innerCmd = innerCmd + " " + shellQuote(machineInfo1.getIp() + ":" + serverPort) + " " + shellQuote(machineInfo1.getIp() + ":" + (Integer.valueOf(serverPort) + 1));
                }
                innerCmd = innerCmd + " --cluster-replicas 1";
                // The whole inner command is quoted once more for sh -c. Its pieces were already
                // quoted, so their quotes get escaped a second time, and the inner shell then
                // receives the original pieces as single words.
                String cmd = "docker exec -i redis " + " /bin/sh -c " + shellQuote(innerCmd);
                writeLog("dockerInstall", "", "redis cluster集群配置  " + cmd);
                // Runs locally on the master monitor machine, otherwise remotely by IP. The target
                // is the machine of the first plan entry.
                boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                XcShellResult xcShellResult;
                if (isMonitorMaster) {
                    xcShellResult = XcShellUtils.doLinuxShell(cmd);
                } else {
                    xcShellResult = XcShellUtils.doLinuxShellRemote2(machineInfo.getIp(), cmd);
                }
                writeLog("dockerInstall", "", "redis cluster集群配置  结果：" + xcShellResult.getResult());
                if (!xcShellResult.isSuccess()) {
                    succ = false;
                }
            }
        } else {
            succ = false;
        }
        return succ;
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as '\'' so the shell sees
     * one literal word. For example, a'b becomes 'a'\''b'. A null value becomes the text null,
     * because it goes through String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
