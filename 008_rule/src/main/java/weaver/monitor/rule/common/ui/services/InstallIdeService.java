/*
 * Installs three Docker-run services on the machines that an install task records for them.
 * install walks dockerServer in order, and installByServiceName runs the per-machine pipeline for
 * each one: unzip the deployment package, make sure Docker is present, build and run the image,
 * push Nacos properties where the service needs them, and store the resulting status and install
 * path. Each step is named and checked with checkSkip before it runs. It then records success or
 * failure through the inherited updateSuccessStep/updateFailStep, keyed by step name, task id and,
 * for per-machine steps, machine id. Remote commands go through XcShellUtils when
 * PlatformConfigHelper.isXC() is true, and through the inherited exShellByStrings/doLinux helpers
 * otherwise.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.clearCloudUpgrade.FileUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.InstallDockerConstant;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.helper.DockerInstallHelper;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.InstallUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.DockerUtils;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Relies on InstallBaseService for step bookkeeping, logging, shell execution, package unzipping,
 * port probing and the master machine id.
 */
public class InstallIdeService extends InstallBaseService{

    /**
     * install processes these names in exactly this order. installByServiceName's switch has a
     * branch for each of the three, so adding a name here also needs a branch there, or the
     * default case fails the service.
     */
    public static final String[] dockerServer = {"weaver-serverless","weaver-dw-ai","weaver-rule-engine"};

    /**
     * Stops at the first service that reports failure, so later services in dockerServer are not
     * attempted. A service with no rows for the task counts as success, because
     * installByServiceName returns true when nothing is found.
     */
    public boolean install(String taskId) {

        for (String serviceName : dockerServer) {
            boolean serverlessResult = this.installByServiceName(taskId, serviceName);
            if (!serverlessResult) {
                writeLog("安装weaver-serverless失败");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when no machine rows exist for the service. It returns false at once when
     * Docker installation fails, when serverless gets no Docker port, or when the name is
     * unsupported. Otherwise it returns the AND of every machine's outcome: a failed machine is
     * marked FAIL and the loop moves on to the next one.
     */
    public boolean installByServiceName(String taskId,String serviceName) {

        // A blank task id is replaced by the last successful task id, so every later lookup and
        // step record uses that task.
        if (StringUtils.isBlank(taskId)) {
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }

        // Each row supplies machineId, ip, serverPort and the row id that later status updates are
        // written against.
        List<Map<String, Object>> serverList = MicroServerManager.getInstance().queryByServerNameAndTid(serviceName, taskId);
        // Nothing to install is not an error, so the caller carries on with the next service.
        if (ObjectUtils.isEmpty(serverList)) {
            writeLog("没有查到需要安装的"+serviceName+"，跳过");
            return true;
        }
        // Install root taken from the install config; a blank value falls back to the fixed
        // default directory.
        String installPath = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");
        if (StringUtils.isBlank(installPath)) {
            installPath = "/opt/weaver/dockerInstall";
        }

        boolean finalResult = true;

        // The steps below repeat for every machine row; a failure at unzip, build or run only
        // affects that row's status.
        for (Map<String, Object> map : serverList) {
            String machineId = (String)map.get("machineId");
            String ip = (String)map.get("ip");
            String serverPort = (String)map.get("serverPort");
            //解压部署包
            String targetPath = unzipPackage(serviceName, installPath, machineId, taskId);
            // Unzip failure marks only this row FAIL and continues, so other machines still get
            // installed.
            if (targetPath == null) {
                MicroServerManager.getInstance().updateStatus((String) map.get("id"), InstallStatus.FAIL.getStatus());
                finalResult = false;
                continue;
            }
            //安装docker

            boolean installed = this.installDocker(taskId, machineId, ip);
            // A Docker installation failure aborts the whole service and leaves this row's status
            // unchanged, because no container can run without Docker.
            if (!installed) {
                return false;
            }
            // The inner E10 address is passed to the serverless container as ECODE_URL.
            String webUrl = ServiceUtil.getInnerE10Addr(taskId);

            //获取服务器对应的docker端口
            String dockerPort  = this.getDockerPort(machineId);
            // Only the serverless container needs the daemon's TCP port (for DOCKER_HOST). The
            // other services go on even when getDockerPort returns an empty string.
            if (StringUtils.isBlank(dockerPort) && serviceName.equals("weaver-serverless")) {
                writeLog("未获取到docker的端口号");
                return false;
            }

            // Both flags start true, so rule engine, which has no configuration step, is judged on
            // runResult alone.
            boolean runResult = true;
            boolean configResult = true;
            switch (serviceName) {
                case "weaver-serverless":
                    //运行镜像
                    runResult = this.runServerless(machineId, webUrl, serverPort,targetPath, taskId, dockerPort);
                    // The config exception is caught here so the machine's status is still written
                    // below instead of the exception escaping the loop.
                    try {
                        // Pushes the Nacos properties for the service that uses the scheduler;
                        // this is task-level, so it repeats its skip check for each machine.
                        configResult = this.updateServerlessConfig(taskId);
                    } catch (Exception e) {
                        configResult = false;
                        writeErrorLog("docker_install","处理serverless的配置异常，原因：", e);
                    }
                    if (!configResult) {
                        writeLog("serverless的nacos配置处理失败");
                    }
                    break;
                case "weaver-dw-ai":
                    //执行docker安装
                    runResult =  this.runDwAi(taskId,machineId,targetPath,serverPort);
                    // Same pattern as serverless: the image is built and run first, then the dw-ai
                    // Nacos file is pushed.
                    try {
                        //处理配置文件
                        configResult = this.updateDwaiConfig(taskId);
                    } catch (Exception e) {
                        configResult = false;
                        writeErrorLog("docker_install","处理weaver-dw-ai的配置异常，原因：", e);
                    }
                    if (!configResult) {
                        writeLog("weaver-dw-ai的nacos配置处理失败");
                    }
                    break;
                case "weaver-rule-engine":
                    runResult = this.runRuleEngine(taskId,machineId,targetPath,serverPort);
                    break;
                // Reached only when installByServiceName is called directly with another name; it
                // returns without touching any row status.
                default:
                    writeLog("此服务不支持docker安装，服务名："+serviceName);
                    return false;
            }



            // STARTED and the install path are stored only when both the run and the config step
            // succeeded; any other combination marks FAIL.
            String id = (String) map.get("id");
            if (runResult && configResult) {
                MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());
                MicroServerManager.getInstance().updateInstallPath(id, targetPath);
            } else {
                MicroServerManager.getInstance().updateStatus(id, InstallStatus.FAIL.getStatus());
                finalResult = false;
            }


        }

        // True only if no machine row was marked FAIL during this call.
        return finalResult;

    }

    /**
     * The target directory is the package name without ".war". For example
     * "/opt/weaver/dockerInstall" plus "x.war" gives "/opt/weaver/dockerInstall/x". Null is
     * returned when the unzip fails; the outcome is also kept as the step status.
     */
    private String unzipPackage(String serviceName, String installPath,String machineId,String taskId){
        // The package name is looked up by service name alone, not by task, and must contain
        // package_name with its ".war" suffix for the path built below.
        Map<String, Object> serverMap = MicroServerManager.getInstance().queryMicroByServerName(serviceName);
        String packgeName = (String) serverMap.get("package_name");
        String targetPath = installPath + File.separator + packgeName.replace(".war", "");
        // Step name per service, e.g. "unzip_weaver-dw-ai", so each service's unzip is tracked
        // separately per task and machine.
        String stepName="unzip_"+serviceName;
        // A skipped unzip still returns the computed path, so later steps use the directory
        // extracted on an earlier run.
        if (checkSkip(stepName, taskId, machineId)) {
            return targetPath;
        }
        // Extracts from the ECOLOGY_PROJECT source into the computed target directory on the
        // machine.
        boolean unzipped = unZipPackage(InstallConstant.ECOLOGY_PROJECT, packgeName, targetPath, machineId, machineId);

        if (unzipped) {
            updateSuccessStep(stepName, taskId, machineId);
        } else {
            updateFailStep(stepName, taskId, machineId);
            return null;
        }
        return targetPath;
    }

    /**
     * Returns true if weaver-ecode-service exists for any task with status 4, or for the given
     * task id, which is appended as an extra entry when not empty. It returns false if none match,
     * including when the list is empty.
     */
    public boolean checkEcodeInstalled(String taskId){
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
        if (StringUtils.isNotEmpty(taskId)) {
            ServerInstallTask task = new ServerInstallTask();
            task.setTaskId(taskId);
            serverInstallTasks.add(task);
        }
        for (ServerInstallTask serverInstallTask : serverInstallTasks) {
            boolean exsits = ServerInstallManager.getInstance().isExsits(serverInstallTask.getTaskId(), "weaver-ecode-service");
            if(exsits){
                return true;
            }
        }
        return false;
    }
    /**
     * Writes the dockerIp config value, then skips when the step is already recorded. It treats a
     * working `docker ps -a` as already installed. Otherwise it runs DockerInstallHelper on XC, or
     * on other platforms ships the tools package, writes install.conf and runs the install script.
     * The outcome is recorded under the "installDocker" step.
     */
    public boolean installDocker(String taskId, String machineId, String ip) {
        // dockerIp is written on every call, before the skip check, because
        // ServiceUtil.getDockerIp() feeds the --add-host option of the serverless run command.
        writeLog("设置dockerIp=192.161.250.1");
        InstallConfigUtil.updateConfig("", "dockerIp", "192.161.250.1");
        if (checkSkip("installDocker", taskId, machineId)) {
            return true;
        }
        writeLog("开始安装docker,ip=" + ip);

        // An existing Docker install is recorded as a successful step, so a later run skips even
        // the detection command.
        if(checkDockerInstall(machineId)){
            writeLog("检测到docker已安装过，无需再安装");
            updateSuccessStep("installDocker", taskId, machineId);
            return true;
        }

        boolean result = false;
        // On XC the whole installation is delegated to DockerInstallHelper for the machine's IP.
        if (PlatformConfigHelper.isXC()) {
            result = new DockerInstallHelper().install(ip);
        } else {
            SendWsProcessor.getInstance().sendWebsocketHavePage(machineId, "开始安装docker...");
            writeLog("docker_install",machineId,"开始安装docker,ip:" + ip);
            // packagePath is the base directory on the machine; the installer is extracted into
            // its docker_install subdirectory.
            String packagePath = this.getPackagePath(machineId);
            SendWsProcessor.getInstance().sendWebsocketHavePage(machineId, "发送docker安装包，路径:" + packagePath);
            writeLog("docker_install",machineId,"发送docker安装包，路径:" + packagePath);
            //源安装包路径
            boolean unzipped = this.unZipPackage(InstallConstant.ECOLOGY_TOOLS, "docker",
                    packagePath + "docker_install" + File.separator, machineId, "docker_install");
            // If the installer cannot be extracted, the step fails and no config or script is run.
            if (!unzipped) {
                updateFailStep("installDocker", taskId, machineId);
                writeLog("docker_install",machineId,"docker文件解压失败");
                return false;
            }
            SendWsProcessor.getInstance().sendWebsocketHavePage(machineId, "安装包发送完成，开始修改配置");
            writeLog("docker_install",machineId,"安装包发送完成，开始修改配置");

            //安装配置文件
            String configPath = packagePath + "docker_install" + File.separator + "install.conf";
            // Decides whether install.conf is edited on this host's filesystem or remotely over
            // the machine's IP.
            boolean masterMonitor = MachineInfoManager.getInstance()
                    .isMasterMonitor(machineId);
            Map<String, String> configMap = new HashMap<>();
            String installPath = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");
            if (StringUtils.isBlank(installPath)) {
                installPath = "/opt/weaver/dockerInstall";
            }
            // With the default root this gives INSTALL_DIR=/opt/weaver/dockerInstall/docker.
            configMap.put("INSTALL_DIR", installPath + File.separator + "docker");


            // The daemon port is cached in the Docker config per machine under
            // "<machineId>_dockerPort". The first call takes checkPort(ip, DOCKERPORT) and stores
            // it, so reruns and installDockerKylin reuse the same port.
            String dockerPort  =  PropUtil.getProperties(InstallDockerConstant.DOCKER_CONFIG, machineId+"_dockerPort");
            if (StringUtils.isBlank(dockerPort)) {
                Integer dockerPortInt = checkPort(ip, InstallDockerConstant.DOCKERPORT);
                dockerPort = String.valueOf(dockerPortInt);
                PropUtil.putSafeProperties(InstallDockerConstant.DOCKER_CONFIG, machineId+"_dockerPort",dockerPort);
            }
            configMap.put("INSTALL_PORT", String.valueOf(dockerPort));
            // Master-monitor machines share this host's filesystem, so the property file is
            // written directly.
            if (masterMonitor) {
                PropUtil.putSafeProperties(configPath, configMap);
            } else {
                //在远程修改
                RemoteFileUtil.updatePropFile(configPath,configMap,ip);
            }
            SendWsProcessor.getInstance().sendWebsocketHavePage(machineId, "修改配置完成，开始环境检测...");
            writeLog("docker_install",machineId,"修改配置完成，开始环境检测...");
            SendWsProcessor.getInstance().sendWebsocketHavePage(machineId, "环境检测通过，开始安装...");
            writeLog("docker_install",machineId,"环境检测通过，开始安装...");
            // The real installation happens in the docker_install script run by installByShell;
            // its boolean is the result for this branch.
            result = installByShell(machineId, "docker_install", "msg", "docker_install", "docker_install");
            writeLog("docker_install",machineId,"安装完成，结果：" + result);
        }
        // Both platform branches converge here, so the step is recorded the same way whichever
        // installer ran.
        if (!result) {
            writeLog("docker安装失败,ip:" + ip);
            updateFailStep("installDocker", taskId, machineId);
            return false;
        }
        writeLog("docker安装成功,ip:" + ip);
        updateSuccessStep("installDocker", taskId, machineId);
        return true;
    }

    /**
     * Three checks run in order and stop at the first failure: `docker -v`, then `docker ps`, then
     * loading and running the architecture-matching hello-world image. Suppliers are evaluated one
     * by one, so `docker ps` only runs when `docker -v` succeeded.
     */
    private boolean checkDockerStatus(String ip) {
        List<Supplier<Boolean>> suppliers = new ArrayList<>();
        //检测docker -v，判断docker是否已安装
        suppliers.add(() -> XcShellUtils.doLinuxShellByJava(ip,"docker -v", "docker_install").isSuccess());
        //检测docker ps，判断docker服务是否可用
        suppliers.add(() -> XcShellUtils.doLinuxShellByJava(ip,"docker ps", "docker_install").isSuccess());

        for (Supplier<Boolean> supplier : suppliers) {
            if (!supplier.get()) {
                return false;
            }
        }

        //最后docker run hello-world，检测docker是否已经正常工作
        boolean isArm = MiddlewareContext.isArm(ip);
        // The fragment picks the tar file name, e.g. hello-world-aarch64.tar on ARM and
        // hello-world-x86.tar otherwise, and is reused in the load command.
        String fragment = isArm ? "aarch64" : "x86";
        Path helloTarPath = XcUtils.getPackageName(new File(InstallConstant.XC_TOOLS_XC + "docker/kylin"), new String[]{"hello", fragment, "tar"});
        String packagePath = getPackagePathByIp(ip);
        String dest = packagePath+"docker_install";
        XcShellUtils.sendFileRemote(ip,helloTarPath.toString(), dest);
        XcShellUtils.doLinuxShellRemote_Root(ip,"cd "+dest+";docker load -i hello-world-"+ fragment +".tar", "docker_install");
        // Output is lowercased so the three keywords match whatever their case; all three must
        // appear.
        String output = XcShellUtils.doLinuxShellRemote_Root(ip, "docker run hello-world", "docker_install").toLowerCase();
        if (output.contains("hello") && output.contains("from") && output.contains("docker")) {
            return true;
        }

        return false;
    }

    /**
     * Installs Docker from a bundled RPM archive with fixed remote commands, then verifies it with
     * checkDockerStatus. If that check fails it retries with `yum -y install docker` and the same
     * service-unit edit. The result is recorded under the same "installDocker" step as
     * installDocker.
     */
    private boolean installDockerKylin(String taskId, String machineId, String ip) {
        SendWsProcessor.getInstance().sendWebsocketHavePage(machineId, "开始安装麒麟docker...");
        writeLog("docker_install",machineId,"开始安装docker,ip:" + ip);
        Path dockerPath = null;
        // The zip is chosen from the Kylin tools directory by name fragments, including the
        // machine's architecture.
        dockerPath = XcUtils.getPackageName(
                new File(InstallConstant.XC_TOOLS_XC + "docker/kylin"),
                new String[]{"docker", "zip",  MiddlewareContext.isKylin_arm(ip)?"aarch64":"x86"});

        // Without a package there is nothing to ship, so it returns false before touching the
        // machine or the step status.
        if(dockerPath == null){
            writeLog("docker_install",machineId,"未找到docker安装包");
            return false;
        }

        // Same per-machine port cache as installDocker, so both install paths configure the daemon
        // on the same port.
        String dockerPort  =  PropUtil.getProperties(InstallDockerConstant.DOCKER_CONFIG, machineId+"_dockerPort");
        if (StringUtils.isBlank(dockerPort)) {
            Integer dockerPortInt = checkPort(ip, InstallDockerConstant.DOCKERPORT);
            dockerPort = String.valueOf(dockerPortInt);
            PropUtil.putSafeProperties(InstallDockerConstant.DOCKER_CONFIG, machineId+"_dockerPort",dockerPort);
        }
        String packagePath = this.getPackagePath(machineId);
        SendWsProcessor.getInstance().sendWebsocketHavePage(machineId, "发送docker安装包，路径:" + packagePath);
        writeLog("docker_install",machineId,"发送docker安装包，路径:" + packagePath);
        //源安装包路径

        String sendResult = XcShellUtils.sendFileRemote(ip, dockerPath.toString(), packagePath + "docker_install");
        writeLog("docker_install", machineId,"发送docker安装包结果:" + sendResult);
        //安装docker
        List<String> scriptList = new ArrayList<>();
        //docker创建网卡
        scriptList.add("ip link add name docker0 type bridge");
        //给docker0网卡配ip
        scriptList.add("ip addr add 172.17.0.1/17 dev docker0");
        //启动网卡
        scriptList.add("ip link set docker0 up");
        // The command results in this list are not checked; success is decided only by
        // checkDockerStatus afterwards.
        scriptList.add("yum remove docker-runc");
        // An earlier extracted docker directory is renamed with a yyyyMMddHHmmss suffix, so the
        // unzip below starts from a fresh directory.
        scriptList.add("cd " + packagePath + "docker_install;mv docker docker"+DateUtil.format(new Date(),"yyyyMMddHHmmss"));
        scriptList.add("cd " + packagePath + "docker_install;unzip -o " + dockerPath.getFileName());
        scriptList.add("cd " + packagePath + "docker_install/docker;yum -y install *.rpm");
        scriptList.add("sed -i \"s#^ExecStart=/usr/bin/dockerd.*#ExecStart=/usr/bin/dockerd -H tcp://172.17.0.1:"+dockerPort+" -H unix:///var/run/docker.sock --exec-opt native.cgroupdriver=systemd#g\" /usr/lib/systemd/system/docker.service");
        // daemon-reload must come before start, or systemd would start Docker with the unedited
        // unit.
        scriptList.add("systemctl daemon-reload");
        scriptList.add("systemctl start docker");
        // Creates the docker group and adds the remote login user, so that user's commands can
        // reach the daemon.
        scriptList.add("groupadd docker");
        scriptList.add("gpasswd -a "+ XcShellUtils.whoAmI(ip) +" docker");

        // Every command runs as root on the remote machine, in list order.
        for (String script:scriptList) {
            XcShellUtils.doLinuxShellRemote_Root(ip,script, "docker_install");
        }

        boolean installRe = this.checkDockerStatus(ip);

        writeLog("docker_install",machineId,"安装完成，结果：" + installRe);
        // Fallback to the distribution's own package when the bundled RPMs did not give a working
        // Docker.
        if(!installRe){
            writeLog("docker_install",machineId,"使用yum安装");
            //yum安装docker
            scriptList.clear();
            scriptList.add("yum -y install docker");
            scriptList.add("sed -i \"s#^ExecStart=/usr/bin/dockerd.*#ExecStart=/usr/bin/dockerd -H tcp://172.17.0.1:"+dockerPort+" -H unix:///var/run/docker.sock --exec-opt native.cgroupdriver=systemd#g\" /usr/lib/systemd/system/docker.service");
            scriptList.add("systemctl daemon-reload");
            scriptList.add("systemctl start docker");

            for (String script:scriptList) {
                XcShellUtils.doLinuxShellRemote_Root(ip,script, "docker_install");
            }

            installRe = this.checkDockerStatus(ip);
        }
        // The outcome of whichever attempt ran last decides the recorded step.
        if (!installRe) {
            writeLog("docker安装失败,ip:" + ip);
            updateFailStep("installDocker", taskId, machineId);
            return false;
        }
        writeLog("docker安装成功,ip:" + ip);
        updateSuccessStep("installDocker", taskId, machineId);
        return true;
    }


    /**
     * 登录harbor
     *
     * @param machineId
     * @return
     */
    public boolean loginHarbor(String machineId) {
        // Registry host comes from config with a built-in fallback.
        String host = InstallDockerConstant.getValue("harborUrl");
        if (StringUtils.isBlank(host)) {
            host = "harbor-registry.example";
        }
        String user = InstallDockerConstant.getValue("harborUser");
        String password = InstallDockerConstant.getValue("harborPassword");
        // If either user or password is blank, both are replaced by the built-in pair, so a
        // half-configured login is never used.
        if (StringUtils.isBlank(user) || StringUtils.isBlank(password)) {
            user = "readonly";
            password = "<HARBOR_PASSWORD>";
        }
        String command = "docker login " + host + " -u " + user + " -p " + password;
        // The login command's outcome is not read; the method returns true in every case.
        exShellByStrings(machineId, machineId, "", command, "", "");
        return true;
    }

    /**
     * 加载镜像，构建镜像
     * @param path 解压包的路径
     * @param machineId
     * @param stepName
     * @param taskId
     * @param version
     * @return
     */

    public boolean loadAndBuild(String path,String machineId,String stepName,String taskId,String version){

        // Skip check uses the caller's step name, e.g. "loadServerless" or "loadIde".
        if (checkSkip(stepName, taskId, machineId)) {
            return true;
        }
        // The package directory must exist on the machine; otherwise the step fails before any
        // image work.
        if (!RemoteFileUtil.checkFileExsits(path, machineId)) {
            writeLog("docker_install","",path+"文件不存在或不是一个目录");
            updateFailStep(stepName, taskId, machineId);
            return false;
        }
        // Each entry is normally a subdirectory holding img_*.tar files and a Dockerfile, e.g.
        // "javaActuator" becomes image java-actuator.
        List<String> fileList = RemoteFileUtil.fileList(path, machineId);
        // For the IDE, the package directory itself is the build context: a single empty name
        // makes imgPath the path plus a trailing separator.
        if(stepName.equals("loadIde")){
            fileList = new ArrayList<>();
            fileList.add("");
        }
        // An empty directory fails the step, because there would be nothing to build.
        if (ObjectUtils.isEmpty(fileList)) {
            writeLog("docker_install","",path+"是一个空目录");
            updateFailStep(stepName, taskId, machineId);
            return false;
        }
        for (String fileName : fileList) {
            String imgPath  = path+ File.separator +fileName;
            // Finds the img_*.tar files in this directory; a directory without them is still
            // built.
            List<String> needLoadImage = this.getNeedLoadImage(imgPath, machineId);
            try{
                for (String image : needLoadImage) {
                    this.loadImage(machineId,imgPath,image);
                }

                // The IDE build name comes from the ecode-ide package name without ".war", not
                // from the empty directory entry.
                if(stepName.equals("loadIde")){
                    Map<String, Object> serverMap = MicroServerManager.getInstance().queryMicroByServerName("ecode-ide");
                    String packgeName = (String) serverMap.get("package_name");
                    fileName  = packgeName.replace(".war", "");
                }

                // Mapped by getNeedBuildImage; names outside its four cases give an empty image
                // name.
                String needBuildImage = this.getNeedBuildImage(fileName);

                // E.g. directory javaActuator with version V gives "docker build -t
                // java-actuator:V . ". The clean call before it removes any containers and image
                // with that tag, so the build does not clash with an old one.
                String build = "docker build -t "+needBuildImage+":" +version+" . ";
                //构建之前，先删除同名镜像
                this.clean(needBuildImage+":" +version,machineId);
                //开始构建镜像
                execBuild(machineId, imgPath, needBuildImage, build);
            }catch (Exception e){
                // Any exception from loading, lookup or building fails the whole step at once, and
                // remaining directories are not processed.
                writeErrorLog("docker_install","加载和构建镜像异常，原因：",e);
                updateFailStep(stepName, taskId, machineId);
                return false;
            }
        }
        // Success is recorded only after every directory was loaded and built.
        updateSuccessStep(stepName, taskId, machineId);
        return true;
    }

    /**
     * prepareForArm runs first so that, on XC ARM machines, the Dockerfile's base image is
     * rewritten before docker build reads it. On XC the build runs after cd into imgPath;
     * otherwise imgPath is passed as exShellByStrings' last argument, as in loadImage.
     */
    private void execBuild(String machineId, String imgPath, String needBuildImage, String build) {

        this.prepareForArm(machineId, imgPath);

        writeLog("docker_install","","开始构建镜像"+needBuildImage+",命令："+build);
        if (PlatformConfigHelper.isXC()) {
            String output = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, "cd " + imgPath + ";" + build);
            writeLog("docker_install","","构建镜像"+needBuildImage+"完成"+output);
        } else {
            exShellByStrings(machineId, machineId, "", build, "", imgPath);
            writeLog("docker_install","","构建镜像"+needBuildImage+"完成");
        }

    }

    /**
     * 加载镜像
     * @param machineId
     * @param imgPath
     * @param image
     */
    public void loadImage(String machineId, String imgPath, String image) {
        // image is a file name relative to imgPath, so both branches run the load from that
        // directory.
        String load = "docker load -i " + image;
        writeLog("docker_install","","开始加载镜像"+imgPath+File.separator +image);
        if (PlatformConfigHelper.isXC()) {
            String output = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, "cd " + imgPath + ";" + load);
            writeLog("docker_install","","加载镜像"+imgPath+File.separator +image+"完成"+output);
        } else {
            exShellByStrings(machineId, machineId, "", load, "", imgPath);
            writeLog("docker_install","","加载镜像"+imgPath+File.separator +image+"完成");
        }
    }

    /**
     * Acts only on XC ARM machines. It replaces the Dockerfile's first line with a fixed openEuler
     * ARM base image, and loads the openEuler base tar into Docker when `docker images` does not
     * list it. On other machines it does nothing.
     */
    private void prepareForArm(String machineId, String imgPath) {

        // The machine record must exist, since its IP decides whether this is an ARM host.
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();
        if (PlatformConfigHelper.isXC() && MiddlewareContext.isArm(ip)){
            //将Dockerfile首行的基础镜像改成openeuler-arm-22.03-lts:v1

            writeLog("docker_install","","arm环境准备"+imgPath);
            String script = "sed -i \"1s/.*/FROM openeuler-arm-22.03-lts:v1/\" "+ imgPath + "/Dockerfile";
            XcShellUtils.doLinuxShellRemoteWithMachineId(machineId,script);
            // The same sed runs again inside this log call; replacing the first line with
            // identical text leaves the file unchanged.
            writeLog("docker_install","",script+"  arm修改DockerFile"+XcShellUtils.doLinuxShellRemoteWithMachineId(machineId,script));

            String dockerImgs = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, "docker images");
            // The base image is shipped and loaded only when the image list does not yet mention
            // openEuler, so repeated builds reuse it.
            if(!dockerImgs.contains("openEuler")) {

                //如果不存在openEuler基础镜像，load一下
                XcShellUtils.sendFileRemoteWithMachineId(machineId, DockerUtils.XC_DOCKER + "openEuler-docker.aarch64.tar.xz", imgPath);
                String cmd = "cd " + imgPath + ";docker load -i  openEuler-docker.aarch64.tar.xz";
                writeLog("docker_install","",cmd+"  arm加载基础镜像"+XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, cmd));
            }
        }
    }

    /**
     * 从解压目录下找到需要加载的镜像
     *
     * @param path
     * @param machineId
     * @return
     */
    public List<String> getNeedLoadImage(String path,String machineId) {
        // Returns an empty list rather than failing when the path is missing, so callers simply
        // load nothing.
        List<String> images = new ArrayList<>();
        if(!RemoteFileUtil.checkFileExsits(path,machineId)){
            return images;
        }
        List<String> fileList = RemoteFileUtil.fileList(path,machineId);
        for (String fileName : fileList) {
            // Only files named img_*.tar qualify: e.g. img_base.tar is kept, while base.tar or
            // img_base.tar.gz are not.
            if (fileName.startsWith("img_") && fileName.endsWith(".tar")) {
                images.add(fileName);
            }
        }

        return images;
    }

    /**
     * Maps a build-directory name to an image repository name; any other name, including an empty
     * one, returns "".
     */
    public String getNeedBuildImage(String path) {
        String image = "";
        switch (path) {
            case "whiskScheduler":
                image = "whisk-scheduler";
                break;
            case "javaActuator":
                image = "java-actuator";
                break;
            case "nodeActuator":
                image = "node-actuator";
                break;
            case "ide":
                image = "weapp-ecode-ide";
                break;
            default:
                break;
        }

        return image;
    }

    /**
     * Loads and builds the serverless images through loadAndBuild (step "loadServerless") using
     * the weaver-serverless version. It then starts the whisk-scheduler container, mapping the
     * row's port to container port 8084. The run's output is not checked, so "runServerless" is
     * marked successful once the command was sent.
     */
    private boolean runServerless(String machineId,String host,String port,String serverlessPath,String taskId,String dockerPort) {
        if (checkSkip("runServerless", taskId, machineId)) {
            return true;
        }
        String version = InstallUtil.getVersionByName("weaver-serverless");

        boolean loaded = this.loadAndBuild(serverlessPath, machineId, "loadServerless", taskId, version);

        if (!loaded) {
            updateFailStep("runServerless", taskId, machineId);
            return false;
        }

        // The scheduler reaches the host's Docker daemon over TCP at
        // host.docker.internal:dockerPort. That is why installByServiceName stops when no daemon
        // port is found for serverless.
        String command = "docker run --restart=always -p [port]:8084 --name whisk-scheduler -d" +
                " --add-host host.docker.internal:"+ ServiceUtil.getDockerIp() +
                " -e WHISK_MODULE=docker" +
                " -e DOCKER_LOCALIMAGE=true" +
                " -e WHISK_CONTAINERPOOL_USERMEMORY=10"+
                " -e ECODE_URL=[host]"+
                " -e RUNTIMES_MANIFESTS_NODEJS16_IMAGE=node-actuator:[version]"+
                " -e RUNTIMES_MANIFESTS_JAVA8_IMAGE=java-actuator:[version]"+
                " -e DOCKER_HOST=tcp://host.docker.internal:[dockerPort]"+
                " -v /data/serverless/log:/opt/ws_scheduler"+
                " whisk-scheduler:[version]";
        // String.replace replaces every occurrence, so [version] fills all three image tags; e.g.
        // port 9000 gives "-p 9000:8084".
        command = command.replace("[host]", host).replace("[port]",port).replace("[version]",version).replace("[dockerPort]",dockerPort);

        writeLog("docker_install","","开始运行serverless镜像，命令："+command);
        if (PlatformConfigHelper.isXC()) {
            String output = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, command);
            writeLog("docker_install","","运行serverless镜像结束"+output);
        } else {
            exShellByStrings(machineId, machineId, "", command, "", "");
            writeLog("docker_install","","运行serverless镜像结束");
        }
        // Recorded as successful without inspecting the command's output.
        updateSuccessStep("runServerless", taskId, machineId);
        return true;
    }

    /**
     * Builds the IDE image from its package directory (step "loadIde") and starts ecode_ide with
     * container port 80 published on the given port. Host directories under
     * /opt/eteams/ecode-cloud-ide are mounted for runtime, logs, the Maven repository and .sumi.
     * The result is recorded under "runIde" without checking the command's output.
     */
    private boolean runstallIde(String machineId,String host,String port,String idePath,String taskId,String dockerPort) {

        if (checkSkip("runIde", taskId, machineId)) {
            return true;
        }
        String version = InstallUtil.getVersionByName("ecode-ide");
        boolean loaded = this.loadAndBuild(idePath, machineId, "loadIde", taskId, version);
        if (!loaded) {
            updateFailStep("runIde", taskId, machineId);
            return false;
        }

        String command = "docker run --name=ecode_ide -itd -p [port]:80" +
                " -v /opt/eteams/ecode-cloud-ide/runtime/:/opt/eteams/runtime" +
                " -v /opt/eteams/ecode-cloud-ide/logs:/opt/eteams/logs" +
                " -v /opt/eteams/ecode-cloud-ide/maven/repository:/opt/maven/repository" +
                " -v /opt/eteams/ecode-cloud-ide/sumi:/root/.sumi" +
                " -e ECODE_DOMAIN=[host]"+
                " -e DEPLOY_HOST=[host]/idedeploy" +
                " -e ALLOW_DEPLOY_ALL_SERVICE=y" +
                " weapp-ecode-ide:"+version;

        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);

        // Replaces every placeholder token this command may use, with host filling both
        // ECODE_DOMAIN and DEPLOY_HOST.
        command = command.replace("[host]", host).replace("[ip]",machineInfoById.getIp()).replace("[port]",port).replace("[dockerPort]",dockerPort);

        writeLog("docker_install","","开始运行ide镜像，命令："+command);

        if (PlatformConfigHelper.isXC()) {
            String output = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, command);
            writeLog("docker_install","","运行ide镜像结束"+output);
        } else {
            exShellByStrings(machineId, machineId, "", command, "", "");
            writeLog("docker_install","","运行ide镜像结束");
        }
        updateSuccessStep("runIde", taskId, machineId);
        return true;
    }

    /**
     * 安装完成后，处理nacos中weaver-ecode-service配置
     * @return
     */
    public boolean updateServerlessConfig(String taskId) throws Exception{
        // Task-level step "ideNacos" with no machine id, so it runs at most once per task even
        // though installByServiceName calls it for every machine.
        if (checkSkip("ideNacos", taskId)) {
            return true;
        }
        String host = ServiceUtil.getInnerE10Addr(taskId);

        // Only the first serverless row is used for the scheduler URL, even when several machines
        // run the service.
        List<Map<String, Object>> serverList = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-serverless", taskId);
        if (ObjectUtils.isEmpty(serverList)) {
            writeLog("docker_install","","没有查到服务weaver-serverless");
            return false;
        }
        String ip = (String)serverList.get(0).get("ip");
        String serverPort = (String)serverList.get(0).get("serverPort");

        Map<String, Object> propMap = new HashMap<>();
        // In container mode the scheduler is addressed by its container name and port; otherwise
        // by the first row's ip:serverPort.
        if(this.isContainer(taskId)){
            propMap.put("weaver.ecode.serverless.scheduler-base-url", "whisk-scheduler:8084");
        }else{
            propMap.put("weaver.ecode.serverless.scheduler-base-url", ip+":"+serverPort);
        }

        propMap.put("weaver.ecode.serverless.runFunc-max-timeout", 3600000);
        propMap.put("weaver.ecode.serverless.runFunc-min-timeout", 3000);
        propMap.put("weaver.ecode.system.modules", "react,nodejs-function,java-function");
        propMap.put("weaver.ecode.ide.websocket.url", host.replace("http://","ws://") + "/idewebsocket");
        propMap.put("weaver.ecode.ide.static.url", host + "/idestatic");
        propMap.put("weaver.ecode.ide.java.url", host + "/idedeploy");

        // Three local copies under NACOS_FILE_PATH/<taskId>: source holds the file pulled from
        // Nacos, target is the copy that gets the overrides and is pushed, and change records only
        // the overrides.
        String dataId = "weaver-ecode-service.properties";
        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source";
        String change = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "change" + File.separator + dataId;
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;
        NacosUtil.getPropFile(dataId, source);
        String sourcePath = source + File.separator + dataId;
        File sourceFile = new File(sourcePath);
        // Without the pulled file there is nothing to merge into, so the step fails instead of
        // pushing a file with overrides only.
        if (!sourceFile.exists()) {
            updateFailStep("ideNacos", taskId);
            writeLog("docker_install","", dataId + "文件没获取到");
            return false;
        }
        try {
            FileUtil.copyFile(sourceFile, new File(target));
        } catch (Exception e) {
            writeErrorLog("docker_install","配置文件复制失败，原因：", e);
            updateFailStep("ideNacos", taskId);
            return false;
        }
        // The same overrides go into target, which is pushed, and into change, which keeps just
        // the changed keys.
        PropUtil.putSafeObjectProperties(target,propMap);
        PropUtil.putSafeObjectProperties(change,propMap);
        // A failed push marks the step failed and writes to the nacos_push log.
        boolean nacosPushResult = NacosUtil.push(dataId, target);
        if(!nacosPushResult){
            updateFailStep("ideNacos", taskId);
            LogUtil.writeLog("nacos_push", "", "文件路径：" + target + "推送失败");
            return nacosPushResult;
        }
        updateSuccessStep("ideNacos", taskId);
        return true;
    }

    /**
     * Builds overrides from two keys of the Nacos weaver.properties: primary.domain as aiapihost,
     * and the data model service entry as pythonDatasetServerName. Its source is the file bundled
     * under ECOLOGY_SERVICE, not Nacos's current copy. That file is copied into both the source
     * and target locations, merged with the overrides and pushed under the task-level step
     * "dwaiNacos".
     */
    public boolean updateDwaiConfig(String taskId){
        if(checkSkip("dwaiNacos",taskId)){
            return true;
        }
        Map<String, Object> propMap = new HashMap<>();
        String domain = NacosUtil.getSingleConfigByDataId("weaver.properties", "primary.domain");
        writeLog("获取的domain为"+domain);
        propMap.put("aiapihost",domain);

        String dataModel = NacosUtil.getSingleConfigByDataId("weaver.properties", "weaver.services[weaver-data-model-service]");
        writeLog("获取的dataModel为"+dataModel);
        propMap.put("pythonDatasetServerName",dataModel);

        String dataId = "weaver-dw-ai-service.properties";
        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source";
        String change = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "change" + File.separator + dataId;
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;
        String sourcePath = source + File.separator + dataId;
        String packageConfig = InstallConstant.ECOLOGY_SERVICE + dataId;

        File file = new File(packageConfig);
        // A missing bundled file returns false before any step status is written.
        if (!file.exists()) {
            writeLog(packageConfig + "不存在，处理配置文件失败");
            return false;
        }

        // The bundled file overwrites both the source and target copies, so earlier edits to
        // either are replaced.
        try {
            FileUtil.copyFile(file,new File(sourcePath));
            FileUtil.copyFile(file, new File(target));
        } catch (Exception e) {
            writeErrorLog("docker_install","配置文件复制失败，原因：", e);
            updateFailStep("dwaiNacos", taskId);
            return false;
        }

        PropUtil.putSafeObjectProperties(target,propMap);
        PropUtil.putSafeObjectProperties(change,propMap);
        boolean nacosPushResult = NacosUtil.push(dataId, target);
        if(!nacosPushResult){
            updateFailStep("dwaiNacos", taskId);
            LogUtil.writeLog("nacos_push", "", "文件路径：" + target + "推送失败");
            return nacosPushResult;
        }
        updateSuccessStep("dwaiNacos", taskId);
        // Reached only when the push succeeded, so this returns true.
        return nacosPushResult;

    }

    /**
     * The $(...) list is built by the remote shell from containers whose ancestor is the image.
     * The command's result is not read, so clean continues even when no such container exists.
     */
    public void  stop(String imageName,String machineId) {
        String cmd = "docker stop $(docker ps -q --filter ancestor=<IMAGE_NAME>)";
        cmd =  cmd.replace("<IMAGE_NAME>",imageName);
        exShellByStrings(machineId, machineId, "", cmd, "", "");
    }

    /**
     * -a also matches stopped containers; this runs after stop because docker rm without -f
     * refuses running containers.
     */
    public void  remove(String imageName,String machineId) {
        String cmd =  "docker rm $(docker ps -a -q --filter ancestor=<IMAGE_NAME>)";
        cmd =  cmd.replace("<IMAGE_NAME>",imageName);
        exShellByStrings(machineId, machineId, "", cmd, "", "");
    }

    /**
     * Removes the tag itself; docker rmi refuses while a container still uses the image, hence the
     * order in clean.
     */
    public void removeImage(String imageName,String machineId){
        String cmd = "docker rmi "+imageName;
        exShellByStrings(machineId, machineId, "", cmd, "", "");
    }


    /**
     * Order matters: stop running containers, remove all containers of the image, then remove the
     * image so a fresh build can take its tag.
     */
    public  void clean(String imageName,String machineId){
        //首先停止容器
        this.stop(imageName,machineId);
        //移除容器
        this.remove(imageName,machineId);
        //移除镜像
        this.removeImage(imageName, machineId);
    }


    /**
     * Runs `docker ps -a` on the master machine and treats output containing the "CONTAINER"
     * header as a working install. An error message or blank output lacks that header and gives
     * false.
     */
    public boolean checkDockerInstall(){
        String cmd = "docker ps -a";
        writeLog("docker_install","","检测是否安装过docker，执行命令："+cmd);

        String output = doLinux(this.getMasterMachineId(),cmd, "");
        writeLog("docker_install","","检测结果："+output);

        if(StringUtils.isNotBlank(output) && output.contains("CONTAINER")){
            writeLog("docker_install","","已安装过docker，无需安装");
            return true;
        }
        return false;
    }

    /**
     * Only in container mode, and only when a weaver-serverless row exists for the task. It unzips
     * the serverless package into DOCKER_ECOLOGY on the master machine and stores that path on the
     * first row; no image is built or run here.
     */
    public void installServerlessContainer(String taskId){
        if(!this.isContainer(taskId)){
            return;
        }

        List<Map<String, Object>> serverList = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-serverless", taskId);
        if(ObjectUtils.isEmpty(serverList)){
            writeLog("没有查到weaver-serverless服务的信息");
            return;
        }

        String targetPath = unzipPackage("weaver-serverless", InstallConstant.DOCKER_ECOLOGY, this.getMasterMachineId(), taskId);
        if (targetPath == null) {
            return;
        }

        MicroServerManager.getInstance().updateInstallPath((String) serverList.get(0).get("id"),targetPath);
    }

    /**
     * Same detection as checkDockerInstall() but on the given machine; installDocker uses this to
     * skip machines that already have Docker.
     */
    public boolean checkDockerInstall(String machineId){
        String cmd = "docker ps -a";
        writeLog("docker_install","","检测是否安装过docker，执行命令："+cmd);

        String output = doLinux(machineId,cmd, "");
        writeLog("docker_install","","检测结果："+output);

        if(StringUtils.isNotBlank(output) && output.contains("CONTAINER")){
            writeLog("docker_install","","已安装过docker，无需安装");
            return true;
        }
        return false;
    }
    public String getDockerPort(String machineId){
        String cmd = "ps -ef | grep dockerd";
        writeLog("docker_install","","获取docker进程信息，执行命令："+cmd);
        String output = doLinuxNew(machineId,cmd, "");
        writeLog("docker_install","","返回结果："+output);
        String port = "";
        if(StringUtils.isBlank(output)){
            return port;
        }
        // Only a dotted numeric host matches, so a hostname in the -H option yields no port.
        String regex = "tcp://[0-9.]+:[0-9]+";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(output);

        if (matcher.find()) {
            String result = matcher.group();
            writeLog("docker_install","","提取docker地址的结果："+result);
            String portRegex = "(?<=:)[0-9]+";
            Pattern portPattern = Pattern.compile(portRegex);
            Matcher portMatcher = portPattern.matcher(result);
            if (portMatcher.find()) {
                port = portMatcher.group();
                writeLog("docker_install","","提取docker的端口号结果："+port);
            }

        }
        return port;
    }

    /**
     * Removes any old weaver-dw-ai containers and image, then builds a new image from DockerfileEc
     * in the package directory. It runs the container with a 2048 MB memory limit and the Nacos
     * address, proxy token, Nacos credentials, machine IP and port. The port is published on the
     * same number inside and outside. The outcome is recorded under "runWeaverDwAi".
     */
    public boolean runDwAi(String taskId,String machineId,String targetPath,String installPort){
        if (checkSkip("runWeaverDwAi", taskId, machineId)) {
            return true;
        }
        String version = InstallUtil.getVersionByName("weaver-dw-ai");
        String image = "weaver-dw-ai:"+version;
        String build = "docker build -f DockerfileEc -t " + image + " .";

        // Clean and build happen before the Nacos address and token are checked, so a later
        // failure leaves the new image built but no container running.
        this.clean(image,machineId);
        this.execBuild(machineId,targetPath,"weaver-dw-ai", build);
        //运行
        String command = "docker run -d -m 2048m --name=weaver-dw-ai -e NACOS_HOST=[nacosAddr] -e TOKEN=[token] -e NACOS_NAME=\"[username]\" " +
        "-e NACOS_PASSWORD=\"[password]\" -e SERVICE_IP=[localhost] -e SPORT=[installPort] -p 0.0.0.0:[installPort]:[installPort] "+image;

        String nacosAddr = ServiceUtil.getWebappHost(taskId);
        if(StringUtils.isEmpty(nacosAddr)){
            writeLog("docker_install","","没有获取到nacos的地址");
            updateFailStep("runWeaverDwAi", taskId, machineId);
            return false;
        }
        String token = null;
        try {
             // The proxy token is read from the task's Nacos configuration and passed to the
             // container as TOKEN.
             token= NacosUtil.getSingleConfigByDataId("weaver-framework-configcenter-proxy-service.properties", "weaver.framework.configcenter.proxy.token",taskId);
        } catch (Exception e) {
            writeErrorLog("docker_install","获取token异常，原因：", e);
            return false;
        }

        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if(ObjectUtils.isEmpty(machineInfoById)){
            writeLog("docker_install","","没有获取到machineId="+machineId+"的服务器信息");
            return false;
        }

        // Nacos credentials come from the local parameter file and are quoted in the command.
        String username= PropUtil.getProperties(ConfigPath.PARAM_PATH,"username");
        String password= PropUtil.getProperties(ConfigPath.PARAM_PATH,"password");

        //日志中只输出不含token和密码的命令
        String logCommand = command.replace("[nacosAddr]","http://"+nacosAddr)
        .replace("[installPort]",installPort)
        .replace("[localhost]",machineInfoById.getIp())
        .replace("[username]",username);
        command = logCommand.replace("[token]",token)
        .replace("[password]",password);
        writeLog("docker_install","","开始运行DwAi镜像，命令："+logCommand);
        if (PlatformConfigHelper.isXC()) {
            String output = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, command);
            writeLog("docker_install","","运行DwAi镜像结束"+output);
        } else {
            // Outside XC the run output is captured and logged, but the step is marked successful
            // whatever it contains.
            String output = doLinux(machineId,machineId, "", command, "", "");
            writeLog("docker_install", "", "运行DwAi镜像结束,结果：" + output);
        }
        updateSuccessStep("runWeaverDwAi", taskId, machineId);
        return true;

    }

    /**
     * Same flow as runDwAi but for weaver-rule-engine. It runs the container with no Nacos
     * credentials and adds two mounts: a host log directory onto [installPath]/logs and the host's
     * /etc/hosts. Every early failure here also records "runWeaverRuleEngine" as failed.
     */
    public boolean runRuleEngine(String taskId,String machineId,String targetPath,String installPort){
        if (checkSkip("runWeaverRuleEngine", taskId, machineId)) {
            return true;
        }

        String version = InstallUtil.getVersionByName("weaver-rule-engine");
        String image = "weaver-rule-engine:"+version;
        String build = "docker build -f DockerfileEc -t " + image + " .";

        // Old containers and the image with this tag are removed before the build, so the build
        // can reuse the tag.
        this.clean(image,machineId);
        this.execBuild(machineId,targetPath,"weaver-rule-engine", build);

        String command = "docker run -d -m 2048m --name=weaver-rule-engine -e NACOS_HOST=[nacosAddr] -e TOKEN=[token] -e SERVICE_IP=[localhost]"+
        " -v /Users/builder/rule_docker/logs:[installPath]/logs" +
        " -v /etc/hosts:/etc/hosts" +
        " -e SPORT=[installPort] -p 0.0.0.0:[installPort]:[installPort] "+image;
        String nacosAddr = ServiceUtil.getWebappHost(taskId);
        if(StringUtils.isEmpty(nacosAddr)){
            writeLog("docker_install","","没有获取到nacos的地址");
            updateFailStep("runWeaverRuleEngine", taskId, machineId);
            return false;
        }
        String token = null;
        try {
            token= NacosUtil.getSingleConfigByDataId("weaver-framework-configcenter-proxy-service.properties", "weaver.framework.configcenter.proxy.token",taskId);
        } catch (Exception e) {
            writeErrorLog("docker_install","获取token异常，原因：", e);
            updateFailStep("runWeaverRuleEngine", taskId, machineId);
            return false;
        }

        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if(ObjectUtils.isEmpty(machineInfoById)){
            writeLog("docker_install","","没有获取到machineId="+machineId+"的服务器信息");
            updateFailStep("runWeaverRuleEngine", taskId, machineId);
            return false;
        }

        //日志中只输出不含token的命令
        String logCommand = command.replace("[nacosAddr]","http://"+nacosAddr)
                .replace("[installPort]",installPort)
                .replace("[localhost]",machineInfoById.getIp())
                .replace("[installPath]",targetPath);
        command = logCommand.replace("[token]",token);



        writeLog("docker_install","","开始运行ruleEngine镜像，命令："+logCommand);
        if (PlatformConfigHelper.isXC()) {
            String output = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, command);
            writeLog("docker_install","","运行ruleEngine镜像结束"+output);
        } else {
            // The command output is logged, but success is recorded without inspecting it.
            String output = doLinux(machineId,machineId, "", command, "", "");
            writeLog("docker_install", "", "运行ruleEngine镜像结束，结果：" + output);
        }
        updateSuccessStep("runWeaverRuleEngine", taskId, machineId);
        return true;

    }

}
