package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.constant.AlongServerEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.request.CheckModelReq;
import weaver.monitor.rule.common.request.MachineInfoDTO;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * Install steps for the stand-alone layouts: choosing and checking the install path, selecting
 * modules, and recording the machines for a task. Most methods return null or a success response
 * when a check passes.
 */
public class InstallAloneService extends InstallBaseService {
    /**
     * Holds the last request passed to checkMode. It is static, so every instance and every task
     * shares one value.
     */
    public static CheckModelReq checkModel;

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
}
