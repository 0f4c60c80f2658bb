package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

/**
 * 容器化安装
 */
public class InstallAroundContainerService extends InstallBaseService {

    public Boolean installRabbitmqCluster(String taskId, String serverName, List<Map<String, Object>> listmap) {
        JsonResponse jsonResponse = new JsonResponse();
        int i=0;
        for (Map<String, Object> map : listmap) {
            i++;
            String id = (String)map.get("id");
            String sName = (String)map.get("server_name");
            if(StringUtils.isNotBlank(serverName) && !sName.equals(serverName)) {
                continue;
            }
            Integer status = (Integer)map.get("status");
            if(status != null && status==4) {
                writeLog(sName + "已安装过，跳过");
                continue;
            }

            String installPath = (String)map.get("install_path");
            String serverPort = (String)map.get("server_port");
            String machineId = (String)map.get("machine_id");

            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();

            //安装docker
            boolean b = new InstallIdeService().installDocker(taskId,machineId,ip);
            if (!b) {
                return false;
            }

            Map<String, String> imageInfo = getImageInfo(sName, machineId);
            String imagePackage = imageInfo.get("imagePackage");
            String imageName = imageInfo.get("imageName");
            String imageTag = imageInfo.get("imageTag");


            jsonResponse = loadImages(taskId, machineId, imagePackage);
            if (jsonResponse != null) {
                return false;
            }

            String hosts = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/hosts");
            String host = "dockermq"+ip.replace(".","");
            String cmd = "";
            String s = "";
            String mainhost = "";
            for (int j = 0; j < listmap.size(); j++) {
                String machineid1 = (String) listmap.get(j).get("machine_id");
                MachineInfo machine1 = MachineInfoManager.getInstance().getMachineInfoById(machineid1);
                String ip1 = machine1.getIp();
                String machinehost = "dockermq"+ip1.replace(".","");
                if(j==0){
                    mainhost=machinehost;
                }
                if(!hosts.contains(machinehost))
                {
                    cmd="echo '' >> /etc/hosts";
                    s = XcShellUtils.doLinuxShellRemote(ip, cmd);
                    writeLog("dockerInstall","", ip+"开始执行命令："+cmd+s);
                    cmd="echo \"" + ip1 + " " + machinehost + "\" >> /etc/hosts";
                    s = XcShellUtils.doLinuxShellRemote(ip, cmd);
                    writeLog("dockerInstall","", ip+"开始执行命令："+cmd+s);
                }
            }
            String quotedInstallPath = shellQuote(installPath);
            String mkdir = "mkdir -p " + quotedInstallPath + "/log";
            String mkdirResult = doLinux(machineId, mkdir, "");

            String source = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "10-defaults.conf";
            Integer xmx = new InstallAloneService().getMemForFixed("rabbitmq");
            PropUtil.putSafeProperties(source, "listeners.tcp.default", serverPort);
            PropUtil.putSafeProperties(source, "vm_memory_high_watermark.absolute", xmx+"m");
            PropUtil.putSafeProperties(source, "log.console", "true");
            if (isIpv6(ip)) {
                PropUtil.putSafeProperties(source, "management.tcp.ip", "::");
            }
            if(listmap.size()>1) {
                PropUtil.putSafeProperties(source, "cluster_partition_handling", "autoheal");
            }

            XcShellUtils.sendFileRemote(ip, source, installPath);

            File erlang = new File(installPath + "/.erlang.cookie");
            if (!erlang.exists()) {
                try {
                    erlang.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cmd = "cat >" + quotedInstallPath + "/.erlang.cookie <<EOF \n<ERLANG_COOKIE>EOF";
            mkdirResult = XcShellUtils.doLinuxShellRemote(ip, cmd, "");

            mkdirResult = doLinux(machineId, "chmod 600 " + quotedInstallPath + "/.erlang.cookie", "");

            String passWordByType = getPassWordByType("rabbitmq");


            cmd = "docker run -e TZ=Asia/Shanghai  --restart=always --name rabbitmq --net host --hostname "+host+"  --log-opt max-size=100m --log-opt max-file=10 -d  --privileged=true -e RABBITMQ_DEFAULT_USER=admin -e RABBITMQ_DEFAULT_PASS=[password]  -e RABBITMQ_DEFAULT_VHOST=/  -v [installPath]/.erlang.cookie:/var/lib/rabbitmq/.erlang.cookie -v [installPath]/10-defaults.conf:/etc/rabbitmq/conf.d/10-defaults.conf -v [installPath]:/var/lib/rabbitmq  -v  [installPath]/log:/var/log/rabbitmq  reg.vendor.example/e10/[imageName]:[imageTag]";

            if(SystemUtil.isArm(machineId)) {
                cmd = cmd.replace("reg.vendor.example/e10/","");
                imageName = imageName.replace("e10-","");
            }

            cmd = cmd.replace("[installPath]", quotedInstallPath).replace("[serverPort]", serverPort).replace("[password]", passWordByType).replace("[imageName]", imageName).replace("[imageTag]", imageTag);
            s = XcShellUtils.doLinuxShellRemote(ip, "docker rm -f rabbitmq", "");
            writeLog("dockerInstall", "", ip+" docker rm -f rabbitmq 删除结果："+s);
            // 日志中不输出密码
            writeLog("dockerInstall","", ip+"开始执行命令："+cmd.replace("RABBITMQ_DEFAULT_PASS=" + passWordByType, "RABBITMQ_DEFAULT_PASS=******"));
            saveRunScript("rabbitmq", ip, cmd, installPath);
            s = XcShellUtils.doLinuxShellRemote(ip,cmd,"");
            writeLog("dockerInstall","", "结果："+s);
            Boolean suc = XcUtils.startServerSuccess(
                    () -> XcUtils.isPortUsing(ip, Integer.valueOf(serverPort)), "rabbitmq", machineId);
            writeLog("dockerInstall","", ip+"rabbitmq端口访问成功");

            jsonResponse = successed(suc);

            if(i>1)
            {
                cmd="docker exec -i rabbitmq /bin/bash -c 'rabbitmqctl stop_app && rabbitmqctl join_cluster rabbit@"+mainhost+" && rabbitmqctl start_app'";
                writeLog("dockerInstall","", ip+"开始执行命令："+cmd);
                XcShellResult rs = XcShellUtils.doLinuxShellRemote2(ip, cmd, "");
                writeLog("dockerInstall","", "结果："+rs.getResult());
                if (!rs.isSuccess()){
                    jsonResponse = successed(false);
                }
            }else{
                cmd="docker exec -i rabbitmq /bin/bash -c 'rabbitmqctl set_policy -p /  ha-all \"^\"  '\\''{\"ha-mode\":\"all\"}'\\'' --apply-to all'";
                writeLog("dockerInstall","", ip+"开始执行命令："+cmd);
                XcShellResult rs = XcShellUtils.doLinuxShellRemote2(ip, cmd, "");
                writeLog("dockerInstall","", "结果："+rs.getResult());
                if (!rs.isSuccess()){
                    jsonResponse = successed(false);
                }
            }

            if(jsonResponse!=null && jsonResponse.getCode()==0) {
                if (StringUtils.isNotBlank(id)) {
                    MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());
                }
                updateSuccessStep(sName+"_dockerRun", taskId, machineId);
                writeLog(sName+"-"+ip+"安装完成，结果：成功");
            }else {
                if (StringUtils.isNotBlank(id)) {
                    MicroServerManager.getInstance().updateStatus(id, InstallStatus.FAIL.getStatus());
                }
                updateFailStep(sName+"_dockerRun", taskId, machineId);
                writeLog(sName+"-"+ip+"安装完成，结果：失败");
            }

        }

        return true;
    }

    public Boolean installNginxCluster(String taskId, String serverName, List<Map<String, Object>> installPlan) {
        boolean isCluster = installPlan.size() != 1;

        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        writeLog("开始安装nginx:"+installPlan.stream().map(m-> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(MachineInfo::getIp).collect(Collectors.joining(",")));
        HashMap<String, Boolean> installResult = new HashMap<>();
        for (Map<String, Object> map : installPlan) {
            executorService.submit(() -> {
                boolean su = false;
                String ip = "";
                try {
                    String sName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String installPath = (String) map.get("install_path");
                    String serverPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    ip = machineInfo.getIp();
                    if (status != null && status == 4) {
                        writeLog(sName + "已安装过，跳过");
                        su = true;
                        return;
                    }
                    JsonResponse jsonResponse = installNginx(taskId, installPath, serverPort, machineId, imageName, imageTag, imagePackage);
                    su = jsonResponse.isSuccess();
                }catch (Exception e1){
                    writeLog("nginx安装出现异常"+XcUtils.getExceptionString(e1));
                }
                finally {
                    installResult.put(ip,su);
                    latch.countDown();
                }
            });
        }
        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        return !installResult.containsValue(false);
    }

    public JsonResponse installNginx(String taskId, String installPath, String serverPort, String machineId, String imageName, String imageTag, String imagePackage) {

        // 创建nginx的配置文件
        boolean nginxConfig = createNginxConfig(taskId, machineId, serverPort, installPath);

            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfo.getIp();
            if (!nginxConfig) {
                return failed("nginx代理配置生成失败");
            }


            JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
            if (jsonResponse != null) {
                writeLog("dockerInstall", "", "加载nginx基础镜像失败" + jsonResponse);
                return failed("加载nginx基础镜像失败");
            }

        String source = InstallConstant.ECOLOGY_PROJECT + File.separator + "build.zip";

        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid("e10-front", taskId);

        String buildPath = "";
        if (ObjectUtils.isNotEmpty(mapList)) {
            buildPath = (String) mapList.get(0).get("installPath") + File.separator + "nginx";
        } else {
            buildPath = installPath;
        }

        String mkdir = "mkdir -p " + shellQuote(installPath)+"/logs";
        XcShellUtils.doLinuxShellRemote(ip,mkdir);

        boolean b = unZipPackage(InstallConstant.ECOLOGY_PROJECT + File.separator, "build.zip", buildPath, machineId, machineId);
        writeLog("dockerInstall", "", "build文件发送结果：" + b);
            if (!b) {
                return failed("build文件发送失败");
            }

            String nfsPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nfsPath");
            if (StrUtil.isBlank(nfsPath)) {
                nfsPath = "/nfs/data";
            }

        String cmd = "";

        if (MiddlewareContext.isArm(ip)) {
            cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name nginx --network=host --privileged -v [installPath]/logs:/opt/nginx/logs  -v [installPath]/conf.d:/opt/weaver/slb/conf.d  -v [installPath]/ssl_file:[installPath]/ssl_file -v [buildPath]/build:/opt/weapp/release/build -v [nfsPath]:/nfs/data reg.vendor.example/e10/[imageName]:[imageTag]";
        } else {
            cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name nginx --network=host --privileged -v [installPath]/logs:/opt/weaver/slb/logs  -v [installPath]/conf.d:/opt/weaver/slb/conf.d  -v [installPath]/ssl_file:[installPath]/ssl_file -v [buildPath]/build:/opt/weapp/release/build -v [nfsPath]:/nfs/data reg.vendor.example/e10/[imageName]:[imageTag]";
        }

        if(SystemUtil.isArm(machineId)) {
            cmd = cmd.replace("build:/opt/weapp/release/build","build:/opt/nginx/build");
            cmd = cmd.replace("/opt/weaver/slb/conf.d","/opt/nginx/conf.d");
            cmd = cmd.replace("reg.vendor.example/e10/","");
        }

        cmd = cmd.replace("[installPath]", shellQuote(installPath)).replace("[serverPort]", serverPort).replace("[imageName]", imageName).replace("[imageTag]", imageTag).replace("[buildPath]", shellQuote(buildPath)).replace("[nfsPath]", shellQuote(nfsPath));

        writeLog("dockerInstall", "", "开始执行命令：" + cmd);
        saveRunScript("nginx", ip, cmd, installPath);
        String start = doLinux(machineId,cmd, "");
        writeLog("dockerInstall", "", "结果：" + start);

        Boolean suc = XcUtils.startServerSuccess(
                () -> XcUtils.isPortUsing(ip, Integer.valueOf(serverPort)), "nginx", machineId, 30);

        writeLog("dockerInstall", "", ip + " nginx启动结果：" + start+"  "+suc);


        return successed(true);
    }

    public boolean createNginxConfig(String taskId, String machineId, String serverPort, String installPath) {

        // nginx
        Map<String, Object> nginxMap =  new HashMap<>();
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        nginxMap.put("ip", machineInfoById.getIp());
        nginxMap.put("install_path", installPath);
        nginxMap.put("server_port", serverPort);
        nginxMap.put("machineId", machineId);
        InstallAroundService installAroundService = new InstallAroundService();
        boolean nginxResult = installAroundService.setAllConfig(nginxMap, taskId, "nginx");
        writeLog("nginx配置文件完成,结果：" + nginxResult);
        if (!nginxResult) {
            return nginxResult;
        }

        String aroundNginxConfig = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "nginx";

        File file = new File(aroundNginxConfig);
        String[] list = file.list();
        if (list == null) {
            writeLog(aroundNginxConfig + "目录下没有nginx的配置文件，阻断安装");
            return false;
        }
        for (String s : list) {
            String source = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "nginx" + File.separator + s;

            if(SystemUtil.isArm(machineId)) {
                try {
                    if (!new File(source).isDirectory()) {
                        String text = XcUtils.readContent2String(source);
                        text = text.replace("/opt/weapp/release","/opt/nginx");
                        XcUtils.writeContent2File(source, text);
                    }
                }catch (IOException e){
                    writeLog(source+"，nginx配置处理出错："+ XcUtils.getExceptionString(e));
                }
            }

        }

        //根据配置文件生成nginx总配置文件
        boolean b = installAroundService.setNginxConfigByJava(machineId);
        writeLog("生成nginx代理配置结果：" + b);
        if (!b) {
            return b;
        }

        //推送nginx总配置文件
        boolean pushResult = installAroundService.pushNginxConfAndReload(taskId, machineId);
        writeLog("推送生成nginx代理配置结果：" + pushResult);
        if (!pushResult) {
            return pushResult;
        }

        return true;
    }

    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

}
