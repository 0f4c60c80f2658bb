/*
 * Installs LibreOffice as a Docker container named libreoffice on each machine that runs the
 * weaver-prints-service in around-container mode. For each machine it resolves an install path and
 * skips the machine if soffice --version already answers inside the container. Otherwise it loads
 * the image through the inherited loadImage, picks a free host port starting at 8100, recreates
 * the container with a working directory mounted from the install path, and runs the version check
 * again. Per-machine results are only logged.
 */
package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

/**
 * Libreoffice 镜像安装
 */
public class LibreofficeInstallHelper extends BaseInstallHelper {
    /**
     * Returns false when not in around-container mode, when no service instance is found, or on an
     * exception; otherwise true, whatever each machine returned.
     */
    public boolean install() {
        try {
            boolean aroundContainer = EnvHelper.isAroundContainer();
            if (!aroundContainer) {
                LogUtil.writeLog("dockerInstall", "", "仅支持周边容器化");
                return false;
            }
            String finalServiceName = MicroServerManager.getInstance().getFinalServiceNameWithOutTid("weaver-prints-service");
            List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameWithOutTid(finalServiceName);
            if (list == null || list.size() == 0) {
                LogUtil.writeLog("dockerInstall", "", "没有查到weaver-prints-service服务，不需要安装libeoffice");
                return false;
            }
            Set<String> machineIds = list.stream().map(l -> (String) l.get("machineId")).collect(Collectors.toSet());
            for (String machineId : machineIds) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                String ip = machineInfo.getIp();
                boolean succ = installOneLibreofficeOnly(ip);
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] libreoffice 安装结果 [%s]", ip, succ));
            }
            return true;
        } catch (
        Exception e) {
            LogUtil.writeLog("dockerInstall", "", String.format("libreoffice 安装异常 [%s]", XcUtils.getExceptionString(e)));
            return false;
        }
    }

    /**
     * The order of steps matters: the image must be loaded before docker run, and the old
     * container removed before a new one can take the libreoffice name.
     */
    private boolean installOneLibreofficeOnly(String ip) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfo.getId();
        String installPath = getInstallPath(machineId);
        if (StringUtils.isBlank(installPath)) {
            LogUtil.writeLog("dockerInstall", "", String.format("安装[%s] libreoffice 未查询到安装位置", ip));
            return false;
        }

        LogUtil.writeLog("dockerInstall", "", String.format("开始安装[%s] 位置[%s] libreoffice ", ip, installPath));

        LogUtil.writeLog("dockerInstall", "", String.format("开始检测[%s] 位置[%s] libreoffice ", ip, installPath));
        // Runs the version command inside the libreoffice container; the same command is reused
        // below as the final health check.
        String check = "docker exec libreoffice  /opt/libreoffice5.4/program/soffice --version";
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, check);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] libreoffice 安装检测结果[%s]", ip, installPath, result.getResult()));
        String s = result.getResult();
        // Counts as already installed only if the output mentions LibreOffice and does not contain
        // "No such container".
        if (StringUtils.isNotBlank(s) && s.contains("LibreOffice") && !s.contains("No such container")) {
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] libreoffice 已安装过，跳过安装 ", ip, installPath));
            return true;
        }
        String mkdir = "mkdir -p " + installPath;
        // The mkdir result is logged but does not stop the install.
        result = XcShellUtils.doLinuxShellRemote2(ip, mkdir);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] libreoffice 创建安装位置结果[%s] ", ip, installPath, result.isSuccess()));

        boolean loadResult = loadImage(ip, "libreoffice");
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] libreoffice 加载镜像结果[%s] ", ip, loadResult));
        if (!loadResult) {
            return false;
        }
        // Template whose [installPath], [serverPort], [imageName] and [imageTag] placeholders are
        // filled in below; the chosen host port maps to container port 8100.
        String cmd = "docker run --restart=always --name libreoffice --privileged -v [installPath]/workingdir:/opt/libreoffice5.4/workingdir -p [serverPort]:8100 -itd registry.vendor.example/e10/[imageName]:[imageTag]";
        // ARM 机器使用不带仓库前缀的镜像
        if (MiddlewareContext.isArm(ip)) {
            cmd = "docker run --restart=always --name libreoffice --privileged -v [installPath]/workingdir:/opt/libreoffice5.4/workingdir -p [serverPort]:8100 -itd [imageName]:[imageTag]";
        }

        Map<String, String> imageInfo = getImageInfo("libreoffice", machineId);

        String imageName = imageInfo.get("imageName");
        String imageTag = imageInfo.get("imageTag");

        // Asks for a free port starting from 8100; a result of 0 falls back to 8100 itself.
        int serverPort = LinuxOP.getAvailablePort(ip, 8100);
        if (serverPort == 0) {
            serverPort = 8100;
        }
        // For example, install path /opt/e10/libreoffice, port 8101 and tag 1.0 give "-v
        // /opt/e10/libreoffice/workingdir:/opt/libreoffice5.4/workingdir -p 8101:8100" and an
        // image ending in ":1.0".
        cmd = cmd.replace("[installPath]", installPath)
                .replace("[serverPort]", serverPort + "")
                .replace("[imageName]", imageName)
                .replace("[imageTag]", imageTag);

        writeLog("dockerInstall", "", "开始执行命令：" + cmd);

        // Creates the host directory that is mounted as workingdir and sets it to 755 before the
        // container starts.
        String mkdirResult = doLinux(machineId, "mkdir -p " + installPath + "/workingdir", "");
        mkdirResult += doLinux(machineId, "chmod -R 755 " + installPath + "/workingdir", "");
        LogUtil.writeLog("dockerInstall", "", String.format("创建安装路径[%s] libreoffice结果[%s]  ", ip, mkdirResult));

        // Force-removes any existing libreoffice container so that the fixed --name in the run
        // command does not clash.
        String delResult = doLinux(machineId, "docker rm -f libreoffice", "");
        LogUtil.writeLog("dockerInstall", "", String.format("删除[%s] libreoffice结果[%s]  ", ip, delResult));

        String runResult = doLinux(machineId, cmd, "");
        LogUtil.writeLog("dockerInstall", "", String.format("启动[%s] libreoffice结果[%s]  ", ip, runResult));

        // Verified with the same rule as the skip check; the docker run output itself is not
        // inspected.
        String checkResult = doLinux(machineId, check, "");
        LogUtil.writeLog("dockerInstall", "", String.format("检测[%s] libreoffice结果[%s]  ", ip, checkResult));
        if (StringUtils.isNotBlank(checkResult) && checkResult.contains("LibreOffice") && !checkResult.contains("No such container")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves the path in order: the libreoffice_install_path config; else e10_install_path from
     * config or from the install properties file, plus "libreoffice"; else the monitor path's
     * parent plus "libreoffice". For example, an e10 path of /opt/e10 gives /opt/e10/libreoffice,
     * and a monitor path of /data/monitor gives /data/libreoffice.
     */
    private String getInstallPath(String machineId) {
        String libreofficePath = InstallConfigUtil.getConfig("libreoffice_install_path");
        if (StringUtils.isBlank(libreofficePath)) {
            String path = InstallConfigUtil.getConfig("e10_install_path");
            if (StringUtils.isBlank(path)) {
                path = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");

            }
            if (StringUtils.isNotBlank(path)) {
                libreofficePath = path + File.separator + "libreoffice";
            } else {
                String monitorPath = getMonitorPath(machineId);
                libreofficePath = new File(monitorPath).getParentFile().getAbsolutePath() + File.separator + "libreoffice";
            }

        }
        return libreofficePath;
    }

}
