package weaver.monitor.rule.common.ui.services;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.doc.EmonitorDocService;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.ZipUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.ProgressUtils;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.RuleUtil;

/**
 * Install-flow service for the standalone install. It checks whether the E10 servers have started,
 * builds the post-install info dialog and its document bundle, and reports install status to a
 * configured URL.
 */
public class InstallAloneService extends InstallBaseService {

    /**
     * 检查是否存在安装任务
     */
    public boolean exsitsInstallTask() {
        return ServerInstallTaskManager.getInstance().checkExsitInstallTask();
    }

    /**
     * 判断所有服务是否已经启动成功
     */
    public boolean checkAllServerStart() {
        // The "serverStartAll" config caches the outcome. "1" means everything has started and
        // short-circuits the check. "5" is not short-circuited, so a later run can overwrite it
        // with "1".
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        String serverStartAll = InstallConfigUtil.getConfig(successTaskId, "serverStartAll");
        if ("1".equals(serverStartAll)) {
            return true;
        }

        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(successTaskId);
        if (ObjectUtils.isEmpty(serverMachineList)) {
            writeLog("serverStatus", "", "未查到安装服务信息");
            return false;
        }
        boolean startStatus = true;
        for (Map<String, Object> map : serverMachineList) {
            String id = (String) map.get("id");
            String serverName = (String) map.get("server_name");
            // Only servers named "E10" are checked. A list with no E10 entry therefore yields true
            // and stores "1".
            if (!"E10".equals(serverName)) {
                continue;
            }

            String machineId = (String) map.get("machine_id");
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            String installPath = (String) map.get("install_path");
            String statusPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver-app-stats.properties";
            // The master monitor machine reads the stats file from its local disk. Other machines
            // are read through RemoteFileUtil by their IP.
            if (masterMonitor) {
                File file = new File(statusPath);
                if (file.exists()) {
                    String properties = PropUtil.getProperties(statusPath, "weaver.framework.stats.app.state");
                    writeLog("serverStatus", "", "weaver-app-stats.properties中获取的状态为" + properties);
                    // An app state of "3" fails the whole check at once and stores "5", which
                    // getOtherStepNew reports as a start failure. Any other state, or a missing
                    // file, falls through to the ServerAction status check.
                    if ("3".equals(properties)) {
                        startStatus = false;
                        InstallConfigUtil.updateConfig(successTaskId, "serverStartAll", "5");
                        return false;
                    }
                } else {
                    writeLog("serverStatus", "", statusPath + "文件不存在");
                }
            } else {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                boolean exists = RemoteFileUtil.exists(statusPath, machineInfoById.getIp());
                if (exists) {
                    String stats = RemoteFileUtil.getPropValue(statusPath, "weaver.framework.stats.app.state", machineInfoById.getIp());
                    writeLog("serverStatus", "", "weaver-app-stats.properties中获取的状态为" + stats);
                    if ("3".equals(stats)) {
                        startStatus = false;
                        InstallConfigUtil.updateConfig(successTaskId, "serverStartAll", "5");
                        return false;
                    }
                } else {
                    writeLog("serverStatus", "", statusPath + "文件不存在");
                }
            }

            // A null status or any value other than 6 counts as not started. The loop keeps going
            // so every E10 server still gets logged.
            ServerInfo status = ServerAction.getInstance().getStatus(id);
            if (status.getServerstatus() == null) {
                startStatus = false;
                writeLog("serverStatus", "", "未获取到服务状态，服务名：" + serverName);
            } else {
                writeLog("serverStatus", "", "服务名：" + serverName + ",服务状态为" + status.getServerstatus());
                if (status.getServerstatus() != 6) {
                    startStatus = false;
                }
            }
        }
        // "1" is stored only when every E10 server passed. A false result without state "3" stores
        // nothing, so the next call checks again.
        if (startStatus) {
            writeLog("serverStatus", "", "检测到所有服务均启动完成");
            InstallConfigUtil.updateConfig(successTaskId, "serverStartAll", "1");
        }
        return startStatus;
    }

    /**
     * 获取app的status
     */
    public Integer getAppStatus(String id, String pid) {
        Map<String, Object> map = ServerMachineManager.getInstance().getByServerId(id);
        if (ObjectUtils.isEmpty(map)) {
            return null;
        }
        String machineId = (String) map.get("machine_id");
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String installPath = (String) map.get("install_path");
        String statusPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver-app-stats.properties";
        String stats = "";
        String appPid = "";
        if (masterMonitor) {
            File file = new File(statusPath);
            if (file.exists()) {
                stats = PropUtil.getProperties(statusPath, "weaver.framework.stats.app.state");
                appPid = PropUtil.getProperties(statusPath, "weaver.framework.stats.app.pid");
                writeLog("serverStatus", "", "weaver-app-stats.properties中获取的状态为" + stats + ",pid=" + appPid);
            } else {
                writeLog("serverStatus", "", statusPath + "文件不存在");
            }
        } else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            boolean exists = RemoteFileUtil.exists(statusPath, machineInfoById.getIp());
            if (exists) {
                stats = RemoteFileUtil.getPropValue(statusPath, "weaver.framework.stats.app.state", machineInfoById.getIp());
                appPid = RemoteFileUtil.getPropValue(statusPath, "weaver.framework.stats.app.pid", machineInfoById.getIp());
                writeLog("serverStatus", "", "weaver-app-stats.properties中获取的状态为" + stats);
            } else {
                writeLog("serverStatus", "", statusPath + "文件不存在");
            }
        }
        if (StringUtils.isNotBlank(stats) && StringUtils.isNotBlank(pid)) {
            if (pid.equals(appPid)) {
                // Integer.parseInt throws NumberFormatException if the stored state is not
                // numeric.
                return Integer.parseInt(stats);
            }
            writeLog("serverStatus", "", "pid不一致，不使用app的status，pid=" + pid + ",appPid=" + appPid);
        }
        return null;
    }

    /**
     * 返回其他信息
     */
    public JsonResponse getOtherStepNew(String type, HttpServletRequest request) {
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (ObjectUtils.isEmpty(successTaskId)) {
            return successed("");
        }
        String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "newInstall");
        if (!"1".equals(properties)) {
            return successed("", 300);
        }
        boolean otherStep = checkSkip("otherStep", successTaskId);
        if (otherStep) {
            return successed("", 300);
        }
        String serverStartAll = InstallConfigUtil.getConfig(successTaskId, "serverStartAll");
        // "5" ends the progress bar with the failure message.
        if ("5".equals(serverStartAll)) {
            ProgressUtils.sendProgressMessage("installLoadingProgress",
                    "服务启动失败，在 左侧菜单->系统维护 中查看服务状态，左侧如果没有此菜单，请刷新一次页面", true);
            ProgressUtils.stopProgress();
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            return successed("");
        } else if ("1".equals(serverStartAll)) {
            JsonResponse jsonResponse = new JsonResponse();
            // Without a loaded license, the response carries only the license code with code 200,
            // and progress is forced to 100% (percent 1).
            if (!ServiceUtil.isLoadLicense()) {
                // 未加载license时返回licenseCode
                String licenseCode = waitForGetLicenseCode(request);
                if (StringUtils.isEmpty(licenseCode)) {
                    return successed("");
                }
                jsonResponse.setCode(200);
                jsonResponse.setSuccess(true);
                jsonResponse.setData(licenseCode);
                String msg = "E10系统已安装完成";
                MonitorInfo monitorInfo = new MonitorInfo();
                monitorInfo.setPercent(new BigDecimal(1));
                monitorInfo.setDisplay(true);
                ProgressUtils.nowPercent = monitorInfo;
                ProgressUtils.sendProgressMessage("installLoadingProgress", msg, false);
                ProgressUtils.endProgress("installLoadingProgress", msg);
                return jsonResponse;
            }
            // The info dialog is held back until initTenantUser has been set.
            String config = InstallConfigUtil.getConfig(successTaskId, "initTenantUser");
            if (StringUtils.isEmpty(config)) {
                return successed("");
            }

            // 返回系统相关链接信息和账号等，作为弹框数据
            jsonResponse.setCode(0);
            jsonResponse.setSuccess(true);
            List<Map<String, Object>> mapList = new ArrayList<>();
            Map<String, Object> map0 = new HashMap<>();
            // The warning entry is marked by the "strong" tag. createOtherStepFile relies on that
            // tag to leave it out of the text file.
            map0.put("desc", "<strong style=\"color: red;\"> 注意：点击“知道了”后，此页面将不再展示，所有内容将打包下载为《E10相关文档.zip》，也可在运维平台所在服务器的" + AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app/preDownload目录下找到这些文件 </strong>");
            mapList.add(map0);
            Map<String, Object> map = new HashMap<>();
            String webUrl = getE10Addr();
            map.put("desc", "E10内网访问地址：<a href=" + webUrl + " target=\"_blank\"> <u>" + webUrl + "</u></a>");
            mapList.add(map);
            Map<String, Object> map1 = new HashMap<>();
            map1.put("desc", "用户名/默认密码：【 " + getSysadminUserInfo(successTaskId) + " 】 ");
            mapList.add(map1);
            Map<String, Object> tenantUrlMap = new HashMap<>();
            String tenantUrl = webUrl + "/tenant/login";
            tenantUrlMap.put("desc", "租户访问地址：<a href=" + tenantUrl + " target=\"_blank\"> <u>" + tenantUrl + "</u></a> ");
            mapList.add(tenantUrlMap);
            Map<String, Object> tenantUserMap = new HashMap<>();
            tenantUserMap.put("desc", "租户用户名/默认密码：【 " + getTenantUserInfo(successTaskId) + " 】 ");
            mapList.add(tenantUserMap);

            Map<String, Object> map2 = new HashMap<>();
            map2.put("desc", "E10常用信息（如数据库连接信息、对外开放端口号等）请查看   ");
            map2.put("docUrl", "/cd/downloadFile?fileName=E10常用信息.txt");
            map2.put("docName", "E10常用信息.txt");
            mapList.add(map2);
            Map<String, Object> map5 = new HashMap<>();
            map5.put("desc", "安装完成后请及时通过《E10功能及版本升级申请流程》流程，申请\"基线hotfix全量升级\"的升级包  ");
            map5.put("docUrl", "/cd/downloadFile?fileName=upgradeHandbook.docx");
            map5.put("docName", "E10版本升级操作文档.docx");
            mapList.add(map5);
            // The manual entry is listed only when saving succeeded and the file actually exists.
            if (saveInstalledDoc()) {
                if (new File(EmonitorDocService.EmonitorDoc).exists()) {
                    Map<String, Object> map6 = new HashMap<>();
                    map6.put("desc", "运维平台及其服务运维手册");
                    map6.put("docUrl", "/cd/downloadFile?fileName=EmonitorDoc.xlsx");
                    map6.put("docName", "EmonitorDoc.xlsx");
                    mapList.add(map6);
                }
            }
            jsonResponse.setData(mapList);
            // The info is saved and the zip is built before the response is returned, so the
            // download is ready when the dialog shows.
            saveInstalledInfo(successTaskId);
            createOtherStepFile(mapList);
            // An existing progress value is kept; 100% is set only when there is none.
            if (ProgressUtils.nowPercent == null) {
                MonitorInfo monitorInfo = new MonitorInfo();
                monitorInfo.setPercent(new BigDecimal(1));
                monitorInfo.setDisplay(true);
                ProgressUtils.nowPercent = monitorInfo;
            }
            ProgressUtils.sendProgressDisplayMessage("installLoadingProgress", "", false);
            return jsonResponse;
        } else {
            return successed("");
        }
    }

    /**
     * 等待获取licenseCode
     */
    public String waitForGetLicenseCode(HttpServletRequest request) {
        int i = 0;
        while (i < 5) {
            String licenseCode = getLicenseCode(request);
            if (StringUtils.isNotBlank(licenseCode)) {
                return licenseCode;
            }
            try {
                Thread.sleep(1000);
                i++;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return "";
    }

    /**
     * 获取licenseCode
     */
    public String getLicenseCode(HttpServletRequest request) {
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> requestBody = new HashMap<>();
        try {
            writeLog("getLicenseCode", "", "开始请求getLicenseCodeByService.json");
            JSONObject result = (JSONObject) JSON.toJSON(uiRule.customPost("getLicenseCodeByService.json", request, null, requestBody));
            writeLog("getLicenseCode", "", "返回结果：" + String.valueOf(result));
            if(result == null){
                return "";
            }
            String code = (String) result.get("code");
            if(!"0".equals(code)){
                return "";
            }
            String licenseCode = (String) result.get("data");
            return licenseCode;
        } catch (Exception e) {
            writeErrorLog("获取licenseCode异常，原因：", e);
        }
        return "";
    }

    /**
     * 生成一个下载文件，给E10安装后续步骤用
     */
    public void createOtherStepFile(List<Map<String, Object>> mapList) {
        writeLog("开始生成E10安装后续步骤文件");
        List<String> paths = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
            String desc = (String) map.get("desc");
            if (!desc.contains("strong")) {
                contents.add(desc);
                contents.add("");
            }
            String docName = (String) map.get("docName");
            if (StringUtils.isNotBlank(docName)) {
                paths.add(InstallConstant.PRE_DOWNLOAD + File.separator + docName);
            }
        }
        try {
            FileUtil.writeToFile(InstallConstant.PRE_DOWNLOAD + File.separator + "E10安装后续步骤.txt", contents);
        } catch (IOException e) {
            writeErrorLog("生成E10安装后续步骤文件失败，原因：", e);
        }
        // The text file path is added even when writing it failed.
        paths.add(InstallConstant.PRE_DOWNLOAD + File.separator + "E10安装后续步骤.txt");
        String targetPath = InstallConstant.PRE_DOWNLOAD + File.separator + "E10相关文档.zip";
        File file = new File(targetPath);
        // The old zip is deleted so the archive is rebuilt from the current files.
        if (file.exists()) {
            file.delete();
        }
        ZipUtil.zip(paths, targetPath);
        writeLog("E10安装后续步骤文件生成完成");
    }

    /**
     * 判断是否为第一次安装
     */
    public JsonResponse firstInstall() {
        ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
        String openContainerInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "openContainerInstall");
        if (null != openContainerInstall && "1".equals(openContainerInstall)) {
            return successed(false);
        }
        if (ObjectUtils.isEmpty(successTask)) {
            return successed(true);
        }
        String register = InstallConfigUtil.getConfig(successTask.getTaskId(), "register");
        // When register is "1", the answer is delayed by 2 seconds.
        if ("1".equals(register)) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return successed(false);
    }

    /**
     * 查看是否显示其余按钮
     * true 显示其余按钮
     */
    public JsonResponse showOtherMenu() {
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
        if (ObjectUtils.isEmpty(successTask)) {
            return successed(false);
        }
        String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "newInstall");
        if (!"1".equals(properties)) {
            return successed(true);
        }
        if (ServiceUtil.isContainer(successTask.getTaskId())) {
            return successed(true);
        }
        String serverStartAll = InstallConfigUtil.getConfig(successTask.getTaskId(), "serverStartAll");
        if ("1".equals(serverStartAll)) {
            boolean otherStep = checkSkip("otherStep", successTask.getTaskId());
            if (otherStep) {
                return successed(true);
            }
            return successed(false);
        } else if ("5".equals(serverStartAll)) {
            return successed(true);
        }
        return successed(false);
    }

    /**
     * 推送安装
     */
    public void pushInstall(String taskId, String status, String baseUrl) {
        String openPushInstall = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "openPushInstall");
        if (!"1".equals(openPushInstall)) {
            writeLog("pushInstall", "", "推送开头未开启，直接跳过");
            return;
        }
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.submit(() -> {
            try {
                String osName = System.getProperty("os.name");
                String mode = InstallConfigUtil.getConfig(taskId, "mode");
                if (StringUtils.isNotBlank(mode)) {
                    String subMode = InstallConfigUtil.getConfig(taskId, "sub_mode");
                    if (StringUtils.isNotBlank(subMode)) {
                        // For example, mode "a" and sub_mode "b" turn an osName of "Linux" into
                        // "Linux(a_b)".
                        mode += "_" + subMode;
                    }
                    osName += "(" + mode + ")";
                }
                String osVersion = System.getProperty("os.version");
                String osArch = System.getProperty("os.arch");
                String userName = System.getProperty("user.name");
                String phone = InstallConfigUtil.getConfig(taskId, "phone");
                if (StringUtils.isNotBlank(phone)) {
                    userName += "(" + phone + ")";
                }
                // Only spaces are escaped, as %20; other characters are passed as they are. For
                // example, "Windows 10" becomes "Windows%2010".
                String url = baseUrl + "?osName=%s&osVersion=%s&osArch=%s&userName=%s&taskId=%s&status=%s";
                String format = String.format(url, osName, osVersion, osArch, userName, taskId, status);
                String replacedUrl = format.replace(" ", "%20");
                writeLog("pushInstall", "", "开始请求pushInstall，url=" + replacedUrl);
                // Uses a 10000 ms timeout. Errors are only logged, so a failed push never affects
                // the install.
                String s = HttpUtil.get(replacedUrl, 10000);
                writeLog("pushInstall", "", baseUrl + ",结果：" + s);
            } catch (Exception e) {
                writeErrorLog("pushInstall", "推送异常，原因：", e);
            }
        });
        // shutdown lets the submitted task finish, then the thread ends; no new tasks are
        // accepted.
        executorService.shutdown();
    }
}
