/*
 * Runs the container-deployment steps of an install task: it saves image registry settings, logs
 * Docker into the registry, loads base images, builds service images, and runs tag, push and rmi
 * commands on a given machine. Registry settings live in the Docker config Setting file.
 * setHarborInfo writes that file, and getHarbofInfo and the one-argument loginHarbor read it, so
 * settings must be saved before a parameterless login. makingImages and loadBaseImages check
 * checkSkip first and call updateSuccessStep on success, so a repeated run skips steps that
 * already finished. On the XC platform, image building goes through makeXcImages, and tag and push
 * run through XcShellUtils instead of exShellByStrings.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.io.FileUtil;
import cn.hutool.setting.Setting;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.ZipUtil;
import weaver.monitor.rule.common.util.DockerUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.ContainerUtil;

public class InstallContainerService extends InstallBaseService {

    public JsonResponse setHarborInfo(String host, String user, String password, String projectName, String taskId, String namespace,
                                      String storageclass, String pvc) {
        // The task is flagged as container-based before the login attempt, so the flag and the
        // container task update stay in place even when this method later returns a failure.
        InstallConfigUtil.updateConfig(taskId,"isContainer","1");
        ServerInstallTaskManager.getInstance().updateContainerTask(taskId);
        // 首先登录下，无法登录提示用户无法登录
        if (!loginHarbor(host,user,password,taskId)) {
            return failed("镜像仓库信息登录失败");
        }
        boolean succ = DockerUtils.updateDockerConfig(host, projectName, user, password);
        if (!succ) {
            return  failed("信创镜像仓库信息更新失败");
        }
        // 入库
        String repostitory = (host.replace("https://", "").replace("http://", "") + "/" + projectName).replace("//", "/");
        Setting dockerConfigSetting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
        dockerConfigSetting.set("imageRepository", repostitory);
        dockerConfigSetting.set("imageName", projectName);
        dockerConfigSetting.set("user", user);
        dockerConfigSetting.set("password", password);
        // A null storageclass or pvc leaves the value already stored in the file unchanged instead
        // of clearing it.
        if (storageclass != null) {
            dockerConfigSetting.set("storageclass", storageclass);
        }
        if (pvc != null) {
            dockerConfigSetting.set("pvc", pvc);
        }

        dockerConfigSetting.store(ConfigPath.DOCKER_CONFIG_PATH);
        ContainerUtil.setK8sNamespace(namespace);
        return successed("保存镜像仓库信息成功");
    }

    public JsonResponse getHarbofInfo(){
        Setting dockerConfigSetting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
        Map<String,Object> map = new HashMap<>();
        // The "host" returned here is the combined repository path written by setHarborInfo (host
        // plus project), not the raw host the caller entered.
        map.put("host",dockerConfigSetting.get("imageRepository"));
        map.put("user",dockerConfigSetting.get("user"));
        map.put("password",dockerConfigSetting.get("password"));
        map.put("projectName",dockerConfigSetting.get("imageName"));
        return successed(map);
    }

    /**
     * 登录docker仓库
     */
    public boolean loginHarbor(String taskId) {
        Setting dockerConfigSetting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
        String host = dockerConfigSetting.get("imageRepository");
        String user = dockerConfigSetting.get("user");
        String password = dockerConfigSetting.get("password");
        // The stored repository path, including the project segment, is passed as the login host.
        return loginHarbor(getMasterMachineId(),host,user,password,taskId);
    }

    /**
     * 登录docker仓库
     */
    public boolean loginHarbor(String host,String user,String password,String taskId) {
        return loginHarbor(getMasterMachineId(),host,user,password,taskId);
    }

    /**
     * 登录docker仓库
     */
    public boolean loginHarbor(String machineId,String host,String user,String password,String taskId) {
        // 先安装docker
        installDocker(taskId);
        // Each argument is single-quoted so that spaces or shell metacharacters in the host, user
        // or password are not interpreted by the shell.
        String command = "docker login " + shellQuote(host) + " -u " + shellQuote(user) + " -p " + shellQuote(password);
        String output = exShellByStrings(machineId, machineId, "", command, "", "");
        // Success is judged only by the text "Login Succeeded" in the command output; null output
        // counts as failure.
        return output != null && output.contains("Login Succeeded");
    }

    /**
     * 将参数包裹为单引号形式的shell参数
     */
    private static String shellQuote(String value) {
        // An embedded quote closes the string, adds a double-quoted quote and reopens it, e.g.
        // it's becomes 'it'"'"'s'. A null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }

    /**
     * 制作镜像
     */
    public JsonResponse makingImages(String taskId) {
        // When the task is not a container deployment, or the step was already done, this returns
        // null rather than a response object.
        if (!ServiceUtil.isContainer(taskId)) {
            writeLog("不是容器化部署，无需制作镜像");
            return null;
        }

        if (checkSkip("makingImages", taskId)) {
            return null;
        }

        // The XC branch returns before the application servers are queried. makeXcImages repeats
        // the container and skip checks itself.
        if (PlatformConfigHelper.isXC()) {
            return makeXcImages(taskId);
        }

        // The servers to build are the E10_MICRO servers of the task plus any around_server
        // entries named e10-front.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, "E10_MICRO");
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("taskId=" + taskId + ",没有查到安装的应用服务" );
            return failed("未查到安装的应用服务");
        }
        List<Map<String,Object>> frontList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "around_server", "e10-front");
        if (ObjectUtils.isNotEmpty(frontList)) {
            mapList.addAll(frontList);
        }

        writeLog("开始制作镜像");
        try {
            // 删除启动脚本
            deleteStartShell();

            // 登录docker仓库
            loginHarbor(taskId);

            // 加载基础镜像
            if (!loadBaseImages(taskId)) {
                return failed("基础镜像加载失败");
            }

            List<String> serverIds = new ArrayList<>();
            for (Map<String, Object> map : mapList) {
                // Each id is cast to String; a non-string id throws ClassCastException, which the
                // catch below turns into a failure response.
                String id = (String) map.get("id");
                serverIds.add(id);
            }
            // The fully qualified name is needed because the imported ContainerUtil is a different
            // class from weaver.monitor.util.
            weaver.monitor.rule.common.util.ContainerUtil.makingImages(serverIds);
        } catch (Exception e) {
            writeErrorLog("制作镜像发生异常，原因：", e);
            return failed("制作镜像失败");
        }
        // The step is recorded only when the build finished without an exception, so a failed
        // build runs again next time.
        updateSuccessStep("makingImages", taskId);
        writeLog("镜像制作完成");
        return successed("");
    }

    /**
     * 制作镜像
     */
    public JsonResponse makeXcImages(String taskId) {
        if (!ServiceUtil.isContainer(taskId)) {
            writeLog("不是容器化部署，无需制作镜像");
            return null;
        }

        if (checkSkip("makingImages", taskId)) {
            return null;
        }

        writeLog("xc开始制作镜像");
        try {
            // 登录docker仓库
            loginHarbor(taskId);
            // Image generation on XC is handled wholly by DockerUtils and reports only a boolean
            // result.
            boolean succ = new DockerUtils().doGenerateDockerImage();
            writeLog("xc制作镜像结果" + succ);
            if (!succ) {
                return  failed("制作镜像过程中失败");
            }
        } catch (Exception e) {
            writeErrorLog("制作镜像发生异常，原因：", e);
            return failed("制作镜像发生异常失败");
        }
        updateSuccessStep("makingImages", taskId);
        writeLog("镜像制作完成");

        return successed("");
    }

    public boolean installDocker(String taskId) {
        InstallIdeService installIdeService = new InstallIdeService();
        // Docker is installed on the machine registered under the local intranet IP of this node.
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        return installIdeService.installDocker(taskId,machineInfoByIp.getId(),ip);
    }

    /**
     * 加载基础镜像，已执行过则直接跳过
     */
    public boolean loadBaseImages(String taskId) {

        if (checkSkip("loadBaseImages", taskId)) {
            return true;
        }

        // Both paths sit under the install package directory: images/base holds the base images
        // and dockerfile holds the build files.
        String imagePath = InstallConstant.PACKAGE_PATH + "images" + File.separator + "base";
        String dockerFilePath = InstallConstant.PACKAGE_PATH + "dockerfile";
        File file = new File(imagePath);
        if (!file.exists()) {
            writeLog("基础镜像目录不存在");
            return false;
        }

        try {
            weaver.monitor.rule.common.util.ContainerUtil.loadBaseImage(imagePath, dockerFilePath);
        } catch (Exception e) {
            writeErrorLog("基础镜像加载失败，原因：", e);
            return false;
        }

        writeLog("基础镜像加载完成");
        updateSuccessStep("loadBaseImages", taskId);
        return true;
    }

    /**
     * 更新镜像标签
     */
    public void tagImage(String oldTag, String newTag, String machineId) {

        Setting dockerConfigSetting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);

        // Unlike the login command, the tags are not quoted, so they are passed to the shell
        // exactly as given.
        String tag = "docker tag " + oldTag + " " + newTag;
        writeLog("docker_install", "", "执行tag命令：" + tag);
        // On XC the remote shell result is logged. Otherwise exShellByStrings output is discarded
        // and only completion is logged.
        if (PlatformConfigHelper.isXC()) {
            String result = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, tag);
            writeLog("docker_install", "", "tag执行完成，结果：" + result);
        } else {
            exShellByStrings(machineId, machineId, "", tag, "", "");
            writeLog("docker_install", "", "tag执行完成");
        }

    }

    public void pushImage(String machineId, String image) {
        // The image name is appended unquoted, as in tagImage.
        String push = "docker push " + image;
        writeLog("docker_install", "", "开始推送镜像" + image + ",命令：" + push);
        if (PlatformConfigHelper.isXC()) {
            String result = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, push);
            writeLog("docker_install", "", "推送镜像" + image + "完成，" + result);
        } else {
            exShellByStrings(machineId, machineId, "", push, "", "");
            writeLog("docker_install", "", "推送镜像" + image + "完成");
        }
    }

    /**
     * 删除服务器上镜像
     */
    public void removeImage(String imageName, String machineId) {
        // The command's output is not checked, so the completion log is written even if rmi fails.
        String cmd = "docker rmi " + imageName;
        writeLog("开始清理镜像，执行命令：" + cmd);
        exShellByStrings(machineId, machineId, "", cmd, "", "");
        writeLog("镜像清理完成");
    }

    /**
     * 拆包运维版本的镜像包
     1. 判断目录下是否有文件
     2. 有文件拆包然后把镜像挪出来
     */
    public void monitorImages() {
        String path = InstallConstant.PACKAGE_PATH + "images" + File.separator + "monitor";
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        // Only the first entry of the monitor directory is used. File.list gives no ordering
        // guarantee when several archives are present.
        String[] list = file.list();
        if (ObjectUtils.isEmpty(list)) {
            return;
        }
        String fileName = list[0];
        String version = "";
        Pattern pattern = Pattern.compile("V(\\d+\\.\\d+\\.\\d+\\.\\d+)");
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            version = matcher.group(1);
        }
        // path has no trailing separator, so the temp directory is a sibling named "monitortemp",
        // not a subdirectory of monitor.
        String monitorSrc = path + "temp" + File.separator + "e-monitor.tar";
        String monitorTarget = InstallConstant.PACKAGE_PATH + "images" + File.separator + "e-monitor_"+ version +".tar";

        String monitorRobotSrc = path + "temp" + File.separator + "e-monitor-robot.tar";
        String monitorRobotTarget = InstallConstant.PACKAGE_PATH + "images" + File.separator + "e-monitor-robot_"+ version +".tar";
        // Unpacking is skipped only when both versioned tar files already exist. If either is
        // missing, both are extracted and moved again.
        if (FileUtil.exist(monitorTarget) && FileUtil.exist(monitorRobotTarget)) {
            return;
        }
        ZipUtil.unzip(path + File.separator + fileName, path + "temp" + File.separator);
        // The move overwrites an existing target of the same name.
        FileUtil.move(new File(monitorSrc), new File(monitorTarget), true);
        FileUtil.move(new File(monitorRobotSrc), new File(monitorRobotTarget), true);

        // 删除临时目录
        FileUtil.del(path + "temp" + File.separator);
    }

    /**
     * 删除docker目录下各服务的启动脚本
     */
    public void deleteStartShell() {
        writeLog("开始清理启动脚本");
        File file = new File(InstallConstant.DOCKER_ECOLOGY);
        if (!file.exists()) {
            writeLog(InstallConstant.DOCKER_ECOLOGY + "目录不存在");
            return;
        }
        String[] list = file.list();
        if (ObjectUtils.isEmpty(list)) {
            writeLog(InstallConstant.DOCKER_ECOLOGY + "目录是空的");
            return;
        }

        for (String s : list) {
            String startSehll = InstallConstant.DOCKER_ECOLOGY + File.separator + s + File.separator + "bin" + File.separator + "startup.sh";
            File shell = new File(startSehll);
            if (shell.exists()) {
                shell.delete();
            }
            String gatewayStart = InstallConstant.DOCKER_ECOLOGY + File.separator + s + File.separator + "start.sh";
            File gatewayStartShell = new File(gatewayStart);
            if (gatewayStartShell.exists()) {
                gatewayStartShell.delete();
            }
        }
        writeLog("启动脚本清理完毕");
    }


}
