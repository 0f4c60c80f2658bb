package weaver.monitor.rule.common.ui.services;
import cn.hutool.http.HttpUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class InstallAroundContainerService extends InstallBaseService {





    /**
     * 安装zookeeper
     */
    public Boolean installZookeeper(String taskId,Integer index,
            String installPath, String serverPort, String ip, String machineId,
            String imageName, String imageTag, String imagePackage, Boolean isCluster ,List<Map<String, Object>> installPlan) {

          //install
            String mkdir = "mkdir -p " + installPath;
            doLinux(machineId, mkdir, "");
            String chmod = "chmod -R 777 " + installPath;
            doLinux(machineId, chmod, "");
            //无论单机还是集群都要把基础镜像加载出来
            JsonResponse jsonResponse = loadImages(taskId,machineId, imagePackage);
            if (jsonResponse != null) {
                writeLog("dockerInstall", "", "加载Zookeeper基础镜像失败" + jsonResponse);
                return false;
            }

            String del = doLinux(machineId, "docker rm -f zookeeper", "");

            writeLog("dockerInstall", "", ip + " docker rm -f zookeeper 删除结果：" + del);

            String cmd = "";
            if (!isCluster) {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name zookeeper  -p [serverPort]:2181 --privileged=true -e ZOO_HEAP_SIZE=1024 -e ZOO_ENABLE_AUTH=no -e ALLOW_ANONYMOUS_LOGIN=yes -e ZOO_SERVER_ID=1 -v [installPath]:/bitnami/zookeeper  [imageName]:[imageTag]";
            }
            cmd = cmd.replace("[installPath]", installPath).replace("[serverPort]", serverPort).replace("[imageName]", imageName).replace("[imageTag]", imageTag);
            writeLog("dockerInstall", "", ip + "开始执行命令：" + cmd);
            saveRunScript("zookeeper",ip,cmd,installPath);
            String start = doLinux(machineId, cmd, "");
            Boolean suc = XcUtils.startServerSuccess(() -> {
                return XcUtils.isPortUsing(ip, Integer.parseInt(serverPort));
            }, "zookeeper", machineId, 30);
            writeLog("dockerInstall", "", ip + " zookeeper启动结果：" + start + "  " + suc);
            return suc;
    }

    /**
     * 设置libreoffice安装map
     *
     */
    public void setLibreofficeMap(String taskId ,Map<String, List<Map<String, Object>>> mapList) {
        writeLog("开始安装libreoffice......");
        if(isContainer(taskId)){
            writeLog("容器化部署，跳过安装libreoffice");
            return;
        }
        String finalServiceName="";
        if(EnvCheck.checkTaskFromMigration(taskId)){
          String successTaskId=ServerInstallTaskManager.getInstance().getSuccessTaskId();
            writeLog("taskId="+taskId+",本次任务是迁移任务，使用successTaskId="+successTaskId);
            if(isContainer(successTaskId)){
                writeLog("容器化部署，跳过安装libreoffice");
                return;
            }
            finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-prints-service", successTaskId);
        }else{
            finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-prints-service", taskId);
        }

        List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameAndTid(finalServiceName, taskId);
        if (list == null || list.size() == 0) {
            writeLog("没有查到weaver-prints-service服务，不需要安装libeoffice");
            return;
        }
        List<Map<String, Object>> listmap = new ArrayList<>();
        for (Map<String, Object> map : list) {
            Map<String, Object> newMap = new HashMap<>();
            String machineId = (String) map.get("machineId");
            newMap.put("machine_id", machineId);
            newMap.put("server_name", "libreoffice");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                writeLog("dockerInstall", "", "machineId=" + machineId + "，未查到服务器的相关信息");
                return;
            }
            int availablePort = LinuxOP.getAvailablePort(machineInfoById.getIp(), 8100);
            if (availablePort == 0) availablePort = 8100;
            newMap.put("server_port", String.valueOf(availablePort));
            //安装路径
            String libreofficePath = InstallConfigUtil.getConfig(taskId, "libreoffice_install_path");
            if (StringUtils.isBlank(libreofficePath)) {
                String path = InstallConfigUtil.getConfig(taskId, "e10_install_path");
                if (StringUtils.isBlank(path)) {
                    path = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");
                }
                if (StringUtils.isNotBlank(path)) {
                    libreofficePath = path + File.separator + "libreoffice";
                } else {
                    String monitorPath = getMonitorPath(machineId);
                    libreofficePath = new File(monitorPath).getParentFile().getAbsolutePath() + File.separator + "libreoffice";
                }
                InstallConfigUtil.updateConfig(taskId, "libreoffice_install_path", libreofficePath);
            }
            newMap.put("install_path", libreofficePath);
            newMap.put("status", 0);
            listmap.add(newMap);
        }
        mapList.put("libreoffice", listmap);

    }

    /**
     * 安装libreoffice
     */
    private JsonResponse installLibreoffice(String installPath, String serverPort, String machineId, String imageName, String imageTag) {
        writeLog("dockerInstall", "", "开始检测是否安装过libreoffice，machineId=" + machineId);
        // check
        String check = "docker exec libreoffice  /opt/libreoffice5.4/program/soffice --version";
        writeLog("dockerInstall", "", "执行检测命令：" + check);
        String s = doLinux(machineId, check, "");
        writeLog("dockerInstall", "", "结果:" + s);
        if (StringUtils.isNotBlank(s) && s.contains("LibreOffice") && !s.contains("No such container")) {
            writeLog("libreoffice已安装过，跳过安装");
            return successed(true);
        }

        String mkdir = "mkdir -p " + installPath;
        doLinux(machineId, mkdir, "");

        String cmd = "docker run --restart=always --name libreoffice --privileged -v [installPath]/workingdir:/opt/libreoffice5.4/workingdir -p [serverPort]:8100 -itd reg.e-cology.cn/e10/[imageName]:[imageTag]";
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfo.getIp();
        // arm环境去掉镜像仓库前缀
        if(MiddlewareContext.isArm(ip)){
            cmd = "docker run --restart=always --name libreoffice --privileged -v [installPath]/workingdir:/opt/libreoffice5.4/workingdir -p [serverPort]:8100 -itd [imageName]:[imageTag]";
        }
        cmd = cmd.replace("[installPath]", installPath).replace("[serverPort]", serverPort).replace("[imageName]", imageName).replace("[imageTag]", imageTag);
        writeLog("dockerInstall", "", "开始执行命令：" + cmd);
        String result = doLinux(machineId, cmd, "");
        writeLog("dockerInstall", "", "结果：" + result);
        writeLog("dockerInstall", "", "执行检测命令：" + check);
        String checkResult = doLinux(machineId, check, "");
        writeLog("dockerInstall", "", "结果:" + checkResult);
        if (StringUtils.isNotBlank(checkResult) && checkResult.contains("LibreOffice") && !checkResult.contains("No such container")) {
            return successed(true);
        } else {
            return failed("libreoffice安装失败");
        }
    }

    /**
     * 设置Wkhtmltopdf安装map
     *
     */
    public void setWkhtmltopdfMap(String taskId ,Map<String, List<Map<String, Object>>> mapList) {
        writeLog("开始安装Wkhtmltopdf......");
        String finalServiceName="";
        if(isContainer(taskId)){
            writeLog("容器化部署，跳过安装Wkhtmltopdf");
            return;
        }
        if(EnvCheck.checkTaskFromMigration(taskId)){
            String successTaskId=ServerInstallTaskManager.getInstance().getSuccessTaskId();
            writeLog("taskId="+taskId+",本次任务是迁移任务，使用successTaskId="+successTaskId);
            if(isContainer(successTaskId)){
                writeLog("容器化部署，跳过安装libreoffice");
                return;
            }
            finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-convert-topdf-service", successTaskId);
        }else{
            finalServiceName=MicroServerManager.getInstance().getFinalServiceName("weaver-convert-topdf-service",taskId);
        }

        List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameAndTid(finalServiceName, taskId);
        if (list == null || list.size() == 0) {
            writeLog("没有查到weaver-convert-topdf-service服务，不需要安装Wkhtmltopdf");
            return;
        }
        List<Map<String, Object>> listmap = new ArrayList<>();
        for (Map<String, Object> map : list) {
            Map<String, Object> newMap = new HashMap<>();
            String machineId = (String) map.get("machineId");
            newMap.put("machine_id", machineId);
            newMap.put("server_name", "wkhtmltopdf");
            newMap.put("onlyLoad", "1");
            newMap.put("status", 0);
            listmap.add(newMap);
        }
        mapList.put("wkhtmltopdf", listmap);
    }
    /**
     * 设置gogle-chrome安装map
     *
     */
    public void setGogleChromeMap(String taskId ,Map<String, List<Map<String, Object>>> mapList) {
        writeLog("开始安装google-chrome......");
        if(isContainer(taskId)){
            writeLog("容器化部署，跳过安装google-chrome");
            return;
        }
        String finalServiceName="";
        if(EnvCheck.checkTaskFromMigration(taskId)){
            String successTaskId=ServerInstallTaskManager.getInstance().getSuccessTaskId();
            writeLog("taskId="+taskId+",本次任务是迁移任务，使用successTaskId="+successTaskId);
            if(isContainer(successTaskId)){
                writeLog("容器化部署，跳过安装libreoffice");
                return;
            }
            finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-ebatch-service", successTaskId);
        }else{
            finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-ebatch-service", taskId);
        }
        List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameAndTid(finalServiceName, taskId);
        if (list == null || list.size() == 0) {
            writeLog("没有查到weaver-ebatch-service服务，不需要安装google-chrome");
            return;
        }
        List<Map<String, Object>> listmap = new ArrayList<>();
        for (Map<String, Object> map : list) {
            Map<String, Object> newMap = new HashMap<>();
            String machineId = (String) map.get("machineId");
            newMap.put("machine_id", machineId);
            newMap.put("server_name", "google-chrome");
            newMap.put("onlyLoad", "1");//只加载镜像
            newMap.put("status", 0);
            listmap.add(newMap);
        }
        mapList.put("google-chrome", listmap);
    }


    /**
     * 安装nacos
     *
     * @param taskId      安装流程Id
     * @param installPath 安装路径
     * @param serverPort  服务端口
     * @param machineId   服务器Id
     * @param imageName   镜像名称
     * @param imageTag    镜像版本
     */
    public JsonResponse installNacos(String taskId, String installPath, String serverPort, String machineId, String imageName, String imageTag) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfo.getIp();
        String mkdir = "mkdir -p " + installPath + "/logs";
        doLinux(machineId, mkdir, "");
        //数据库配置
        ConnectionDb connectionDb = InstallAroundServiceWithJar.InitNacosSql(taskId, "2.3.0");
        //拷贝默认的配置文件
        String source = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "application.properties";
        String confDir = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "nacos_" + ip.replace(".", "_");
        //拷贝文件
        String target = confDir + File.separator + "application.properties";
        new File(confDir).mkdirs();
        FileUtil.copyFileUsingFileChannels(source, target);
        //修改配置文件，密钥改为base64
        long milles = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString();
        String base64 = Base64.getEncoder().encodeToString((milles + uuid).toString().getBytes());
        //token密钥，客户端和服务器端保持一致
        PropUtil.writeProperties(target, "nacos.core.auth.default.token.secret.key", base64);
        PropUtil.writeProperties(target, "nacos.core.auth.plugin.nacos.token.secret.key", base64);
        //授权服务器，生成资格的密钥和值
        PropUtil.writeProperties(target, "nacos.core.auth.server.identity.key", "Weavernacos" + String.valueOf(milles));
        PropUtil.writeProperties(target, "nacos.core.auth.server.identity.value", "Weavernacos" + String.valueOf(milles));
        PropUtil.writeProperties(target, "server.port", serverPort);
        //开启服务鉴权
        PropUtil.writeProperties(target, "nacos.core.auth.enabled", "true");
        //修改sql配置
        InstallAroundServiceWithJar.configNacos("2.3.0", connectionDb, target);
        //发送文件到远程服务器
        XcShellUtils.sendFileRemote(ip, target, installPath + File.separator + "conf");

        String cmd = "docker run -itd --name nacos --privileged -p [serverPort]:[serverPort] -e MODE=standalone -v [installPath]/logs:/home/nacos/logs -v [confPath]/application.properties:/home/nacos/conf/application.properties --restart=always [imageName]:[imageTag] bash";
        cmd = cmd.replace("[confPath]", Paths.get(installPath + File.separator + "conf").toString()).replace("[installPath]", installPath).replace("[serverPort]", serverPort).replace("[imageName]", imageName).replace("[imageTag]", imageTag);
        writeLog("dockerInstall", "", "开始执行命令：" + cmd);
        String s1 = doLinux(machineId, cmd, "");
        writeLog("dockerInstall", "", "nacos安装结果：" + s1);
        boolean succ = XcUtils.startServerSuccess(() -> {
            //开始访问nacos 判断是否启动成功
            String nacosUrl = "http://ip:serverPort/nacos/"
                    .replace("ip", ip).replace("serverPort", serverPort);
            if (HttpUtil.get(nacosUrl).contains("html")) {
                return true;
            } else {
                return false;
            }
        }, "nacos", "", 30);
        writeLog("dockerInstall", "", "nacos启动结果：" + succ);
        return succ ? successed(succ) : failed(succ);
    }

    /**
     * 安装nacos集群
     *
     */
    private boolean installNacosCluster(String taskId, String serverName, List<Map<String, Object>> listmap) {
        Boolean succ=true;
        long milles = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString();
        String base64 = Base64.getEncoder().encodeToString((milles + uuid).toString().getBytes());
        boolean cluster = listmap.size() != 1;
        ConnectionDb connectionDb = InstallAroundServiceWithJar.InitNacosSql(taskId, "2.3.0");
        if (connectionDb == null) {
            return false;
        }
        //各节点并发安装
        ExecutorService executorService = Executors.newFixedThreadPool(listmap.size());
        CountDownLatch latch = new CountDownLatch(listmap.size());
        List<Boolean> installResult = Collections.synchronizedList(new ArrayList<>());
        Integer nacostatus = 4;
        for (Map<String, Object> map : listmap) {
            nacostatus = (Integer) map.get("status");
            if (nacostatus != null && nacostatus == 4) {
                writeLog(serverName + "已安装过，跳过");
                return succ;
            }
            executorService.submit(() -> {
                boolean succnacos = nacosSubthread(taskId, map, listmap, base64, milles, connectionDb, cluster);
                installResult.add(succnacos);
                latch.countDown();
            });
        }
        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        if(installResult.contains(false)){
            succ=false;
        }

        return succ;
    }



}
