/*
 * Makes sure a service's Docker image is loaded on a remote machine and reports success as a
 * boolean. It first checks that the machine answers "docker ps" and then scans "docker images" for
 * a row with the configured name and tag, skipping the load if one is found. Otherwise it builds a
 * "docker load -i" command. For a machine that is not the master monitor, the image package is
 * first sent to that machine's images directory. Every failure, exception included, is logged and
 * returns false.
 */
package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.io.File;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.services.InstallAroundContainerService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;

public class BaseInstallHelper extends InstallAroundContainerService {


    /**
     * Returns true when the image is already present or the load output contains "Loaded image".
     */
    public boolean loadImage(String ip, String serverName) {
        try {
            // Any exception thrown here or later is caught below and turns into a false result.
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
            String machineId = machineInfo.getId();
            Map<String, String> imageInfo = getImageInfo(serverName, machineId);
            if (imageInfo == null) {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 加载镜像[%s] 失败，请查看install.log", ip, serverName));
                return false;
            }


            String checkDockerResult = XcShellUtils.doLinuxShellRemote(ip, "docker ps");
            // The header of "docker ps" contains a COMMAND column, so output without that word is
            // treated as Docker being unavailable.
            if (!checkDockerResult.contains("COMMAND")) {
                LogUtil.writeLog("dockerInstall", "", ip + "未安装docker");
                return false;
            }
            String imagePackage = imageInfo.get("imagePackage");
            String imageName = imageInfo.get("imageName");
            String imageTag = imageInfo.get("imageTag");
            String checkResult = XcShellUtils.doLinuxShellRemote(ip, "docker images");

            // Name and tag must appear together on the same row of the listing. The repository may
            // carry a registry prefix, as in registry.example/e10/<name>.
            boolean imageLoaded = false;
            for (String row : checkResult.split("\\r?\\n")) {
                String[] cols = row.trim().split("\\s+");
                // Example: the row "registry.example/e10/app 1.0 abc123" matches imageName "app"
                // with imageTag "1.0", because cols[0] ends with "/app" and cols[1] is "1.0".
                // Blank rows split to one column and fail the length check.
                if (cols.length > 1 && (cols[0].equals(imageName) || cols[0].endsWith("/" + imageName)) && cols[1].equals(imageTag)) {
                    imageLoaded = true;
                    break;
                }
            }
            if (imageLoaded) {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] [%s] 已加载过镜像，跳过镜像加载", ip, serverName));
                return true;
            }
            String imageDir = getImageDir(machineId);
            // The directory is joined to the package name without a separator, so getImageDir must
            // return a path ending in one.
            String imagePath = imageDir + imagePackage;
            LogUtil.writeLog("dockerInstall", "", String.format("[%s]开始加载镜像[%s]", ip, imagePath));
            boolean b = MachineInfoManager.getInstance().isMasterMonitor(machineId);

            // 非主监控机需先把镜像包发送到目标机器
            String load = "";
            // On the master monitor, the package is loaded straight from the image directory.
            // Elsewhere, sendFile runs before doLinux, so the copy is already in place when the
            // load command executes.
            if (b) {
                load = "docker load -i " + imagePath;
            } else {
                String dest = getPackagePath(machineId) + "images";
                load = "docker load -i " + dest + File.separator + imagePackage;
                sendFile(machineId, imagePackage, imageDir, dest);
            }
            writeLog("dockerInstall", "", ip + "开始执行命令：" + load);

            String result = doLinux(machineId, load, "");

            // Success is judged only by the output text: a blank result or one without "Loaded
            // image" counts as a failed load.
            if (!StringUtils.isBlank(result) && result.contains("Loaded image")) {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 执行结果 [%s]", ip, result));
            } else {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 加载镜像 [%s]失败", ip, imagePackage));
                return false;
            }

        } catch (Exception e) {
            writeErrorLog("dockerInstall", "加载镜像发生异常，原因：", e);
            return false;
        }
        return true;
    }


}
