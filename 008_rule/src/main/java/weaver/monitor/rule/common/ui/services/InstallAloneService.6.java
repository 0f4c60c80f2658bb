package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.imservice.service.ImConfigService;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * Install steps whose public methods return null on success and a failure JsonResponse otherwise,
 * so a caller can stop at the first non-null result.
 */
public class InstallAloneService extends InstallBaseService {

    /*
     * 更新im域名
     */
    private JsonResponse updateImUrl(String taskId) {
        writeLog("weaver-im", "", "windows环境下，开始处理weaver.properties中im的配置");
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-im");
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("weaver-im", "", "没有查到im的相关信息，taskId="+taskId);
            return failed("没有查到im的相关信息");
        }
        String imPort = (String) mapList.get(0).get("server_port");
        String machineId = (String) mapList.get(0).get("machine_id");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (ObjectUtils.isEmpty(machineInfoById)) {
            writeLog("weaver-im", "", "没有查到im的服务器相关信息，machineId="+machineId);
            return failed("没有查到im的服务器相关信息");
        }
        String imIP = machineInfoById.getIp();
        String imUrl = "http://" + imIP + ":" + imPort;
        String dataId = "weaver.properties";

        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source" + File.separator;
        String propPath = source + dataId;
        try {
            writeLog("weaver-im", "", "开始获取" + dataId);
            NacosUtil.getPropFile(dataId, source);
            if (Files.size(Paths.get(propPath)) == 0) {
                writeLog("weaver-im", "", "获取到的文件是空的");
                return failed("获取到的文件是空的");
            }
        } catch (Exception e) {
            writeErrorLog("weaver-im", "获取配置发生异常，path=" + propPath + ",原因：", e);
            return failed("获取配置发生异常");
        }

        Map<String, Object> propMap = new HashMap<>();
        String properties = PropUtil.getProperties(propPath, "weaver.dataMap[im.domain]");
        // The key is set only when getProperties returns non-null for it. Otherwise propMap stays
        // empty and the fetched file is pushed unchanged.
        if (properties != null) {
            propMap.put("weaver.dataMap[im.domain]", imUrl);
        }
        String changePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "change" + File.separator + dataId;
        PropUtil.putSafeObjectProperties(changePath, propMap);

        String targetPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;
        File copy = cn.hutool.core.io.FileUtil.copy(propPath, targetPath, true);
        if (copy == null) {
            writeLog("weaver-im", "", "source文件复制失败");
            return failed("source文件复制失败");
        }
        // 新增或修改配置中的参数
        PropUtil.putSafeObjectProperties(targetPath, propMap);
        writeLog("weaver-im", "", "开始推送" + dataId);
        boolean push = NacosUtil.push(dataId, targetPath);
        writeLog("weaver-im", "", "推送完成，结果：" + push);
        if (!push) {
            return failed("配置推送失败");
        }
        writeLog("weaver-im", "", "windows环境下，weaver.properties中im的配置处理完成，imUrl=" + imUrl);
        return null;
    }

    /*
     * 更新im域名
     */
    public JsonResponse updateImDomainUrl(String taskId) {
        writeLog("weaver-im", "", "开始处理weaver.properties中im的配置");
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-im");
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("weaver-im", "", "没有查到im的相关信息，taskId="+taskId);
            return failed("没有查到im的相关信息");
        }

        String imUrl = ServiceUtil.getDomainAddr(taskId, "weaver-im");
        String dataId = "weaver.properties";
        String key = "weaver.dataMap[im.domain]";

        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source" + File.separator;
        String propPath = source + dataId;
        try {
            writeLog("weaver-im", "", "开始获取" + dataId);
            boolean propFile = NacosUtil.getPropFile(dataId, source);
            writeLog("weaver-im", "", dataId + "获取结果：" + propFile);
            if (!propFile){
                return failed("文件获取失败");
            }
        } catch (Exception e) {
            writeErrorLog("weaver-im", "获取配置发生异常，path=" + propPath + ",原因：", e);
            return failed("获取配置发生异常");
        }

        Map<String, Object> propMap = new HashMap<>();
        String properties = PropUtil.getProperties(propPath, key);
        // When isEnvValue holds, the update moves to weaver-env.properties under the key from
        // getEnvKey, and the reference in weaver.properties is left as it is.
        if (NacosUtil.isEnvValue(properties)) { // 是环境变量
            dataId = "weaver-env.properties";
            key = NacosUtil.getEnvKey(properties);

            propPath = source + dataId;
            try {
                writeLog("weaver-im", "", "开始获取" + dataId);
                NacosUtil.getPropFile(dataId, source);
                if (Files.size(Paths.get(propPath)) == 0) {
                    writeLog("weaver-im", "", "获取到的文件是空的");
                    return failed("获取到的文件是空的");
                }
            } catch (Exception e) {
                writeErrorLog("weaver-im", "获取配置发生异常，path=" + propPath + ",原因：", e);
                return failed("获取配置发生异常");
            }
        }

        // A blank address leaves propMap empty, and the file is still copied and pushed without
        // changes.
        if (StringUtils.isNotBlank(imUrl)){
            propMap.put(key, imUrl);
        }
        String changePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "change" + File.separator + dataId;
        // The change file receives only the keys in propMap. The target file below gets the whole
        // source file plus propMap.
        PropUtil.putSafeObjectProperties(changePath, propMap);

        String targetPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;
        // The copy overwrites any target file left by an earlier run for the same taskId, so the
        // update always starts from the freshly fetched source.
        File copy = cn.hutool.core.io.FileUtil.copy(propPath, targetPath, true);
        if (copy == null) {
            writeLog("weaver-im", "", "source文件复制失败");
            return failed("source文件复制失败");
        }
        // 新增或修改配置中的参数
        PropUtil.putSafeObjectProperties(targetPath, propMap);
        writeLog("weaver-im", "", "开始推送" + dataId);
        boolean push = NacosUtil.push(dataId, targetPath);
        writeLog("weaver-im", "", "推送完成，结果：" + push);
        if (!push) {
            return failed("配置推送失败");
        }
        writeLog("weaver-im", "", "weaver.properties中im的配置处理完成，imUrl=" + imUrl);
        return null;
    }

    /*
     * 调整imNginx配置
     */
    public JsonResponse updateImNginxConfig(String taskId) {
        // On Windows the nginx conf files are edited here on the nginx machine. Otherwise
        // ImConfigService does the update.
        boolean windows = isWindows();
        if (windows) { // 如果是windows
            JsonResponse updateResult = updateImNginxConfigWin(taskId);
            if (updateResult != null) {
                return updateResult;
            }
            InstallAroundService installAroundService = new InstallAroundService();
            // The port is saved only after the nginx files were rewritten successfully, because a
            // failure there returns first.
            int count = 35222;
            // 保存im移动端端口
            installAroundService.saveImMobilePortAdd(count, taskId);
        } else { // 非windows环境
            ImConfigService imConfigService = new ImConfigService();
            JsonResponse linuxResult = imConfigService.updateImNginxConfigLinux(taskId);
            if (linuxResult != null) {
                return linuxResult;
            }
        }

        return null;
    }

    private JsonResponse updateImNginxConfigWin(String taskId) {
        List<Map<String, Object>> imList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-im");
        if (ObjectUtils.isEmpty(imList)) {
            writeLog("没有查到im的相关信息，taskId=" + taskId);
            return failed("没有查到im的相关信息");
        }
        Map<String, Object> imMap = imList.get(0);
        String imMachineId = (String) imMap.get("machine_id");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(imMachineId);
        if (machineInfoById == null) {
            writeLog("没有查到im的服务器相关信息，machineId=" + imMachineId);
            return failed("没有查到im的服务器相关信息");
        }
        String imIp = machineInfoById.getIp();

        String[] config = new String[]{"5222.streamconf", "upstream.conf"};

        // Nginx rows are looked up under the task id from getSuccessTaskId, not under the current
        // taskId.
        String nginxTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(nginxTaskId, "around_server", "nginx");
        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            String msg = "没有查询到nginx的相关信息，taskId=" + nginxTaskId;
            writeLog(msg);
            return failed(msg);
        }
        Map<String, Object> map = mapList.get(0);
        String path = (String) map.get("install_path");
        String machineId = (String) map.get("machine_id");
        for (String s : config) {
            String configPath = path + File.separator + "conf.d" + File.separator + s;
            writeLog("开始处理nginx的配置文件，path="+configPath);
            List<String> content = RemoteFileUtil.getLineContendForMachineId(configPath, machineId);
            // A file that can't be read or has no lines is skipped without failing. Only a failed
            // write ends the loop and leaves any remaining files untouched.
            if (ObjectUtils.isEmpty(content)){
                writeLog("没有读取到"+configPath+"的内容，machineId="+machineId);
                continue;
            }
            String collect = String.join(System.lineSeparator(), content);
            // A file without the address is still written back below, with the same lines.
            if (!collect.contains("10.12.253.57")) {
                writeLog("文件中不包含默认配置10.12.253.57，无需处理");
            }
            List<String> newlist = new ArrayList<>();
            for (String line : content) {
                if (line.contains("10.12.253.57")) {
                    line = line.replace("10.12.253.57", imIp).replace("35222", "25222").replace("37070", "27070").replace("39090", "29090");
                    newlist.add(line);
                }else {
                    newlist.add(line);
                }
            }
            // Lines are rejoined with this JVM's line separator, so the written file takes this
            // platform's line endings.
            boolean b = RemoteFileUtil.writeToFile(configPath, String.join(System.lineSeparator(), newlist), machineId);
            writeLog("修改配置文件" +configPath + "完成，结果："+b);
            if (!b) {
                return failed("");
            }
        }
        return null;
    }

    /**
     * 加载生效更新的微服务的配置文件
     *
     * @param taskId 任务id
     */
    public JsonResponse incrementConfig(String taskId) {
        writeLog("【补充安装】开始处理配置文件...");
        if (checkSkip("increament_config", taskId)) {
            return null;
        }
        // When only special services are installed, the step returns without calling
        // updateSuccessStep.
        if (onlySpecial(taskId)) {
            writeLog("本次只安装专项服务，跳过配置");
            return null;
        }
        List<String> serviceList = ServerInstallManager.getInstance().queryAllInstalledService(taskId);
        List<String> allInstalledService = ServiceUtil.getAllInstalledService();
        if (ObjectUtils.isNotEmpty(allInstalledService)){
            // Services already installed earlier are removed from the list, so only those new to
            // this task get their config files processed.
            serviceList.removeAll(allInstalledService);
        }
        List<String> propFileNames = new ArrayList<>();
        for (String serverName : serviceList) {
            Map<String, Object> microMap = MicroServerManager.getInstance().queryMicroByName(serverName);
            String dataId = (String) microMap.get("data_id");
            propFileNames.add(dataId);
        }
        // The instance is created only for its constructor and is not kept.
        new NacosService();
        PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "nacos.push", "0");
        ConfigProcess configProcess = ConfigProcess.getInstance();
        configProcess.configDefinetion(propFileNames, taskId, true);
        writeLog("【补充安装】nacos涉及到的文件：" + String.join(",", propFileNames));
        writeLog("【补充安装】nacos配置推送完成");
        updateSuccessStep("increament_config", taskId);
        return null;
    }

    public JsonResponse increamentInitDb(String taskId) {
        InitNewDBService initDBService = new InitNewDBService();
        // These lookups run before checkSkip, so they happen even when the step is skipped.
        String masterIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(masterIp);
        writeLog("【补充安装】开始进行数据库初始化");
        if (checkSkip("init_db", taskId)) {
            return null;
        }
        boolean b = initDBService.initDBMicro(taskId, machineId, "1");
        writeLog("【补充安装】数据库初始化完成，结果：" + b);
        if (!b) {
            // On failure the task status is set to 5 and init_db is marked failed before the
            // failure is returned.
            ServerInstallTaskManager.getInstance().updateTask(taskId,5);
            updateFailStep("init_db",taskId);
            return failed("【补充安装】数据库初始化失败");
        }
        updateSuccessStep("init_db",taskId);
        return null;
    }

    /**
     * 安装周边程序
     * @param taskId 任务ID
     * @return 成功返回null，失败返回错误信息
     */
    public JsonResponse increamentAround(String taskId) {
        // A failure from clearAndStartAroundBar, or an exception, returns without marking
        // install_around failed. Only a failure from installAround marks it.
        if (checkSkip("install_around", taskId)) {
            return null;
        }
        try {
            // 安装
            JsonResponse jsonResponse = clearAndStartAroundBar(taskId, 0);
            if (jsonResponse != null) {
                return jsonResponse;
            }
            InstallMicroService installMicroService = new InstallMicroService();
            JsonResponse aroundResult = installMicroService.installAround(taskId);
            if (aroundResult != null) {
                updateFailStep("install_around", taskId);
                return aroundResult;
            }
            updateSuccessStep("install_around", taskId);
        } catch (Exception e) {
            writeErrorLog("安装周边服务异常，原因：",e);
            return failed("安装周边服务异常");
        }
        return null;
    }
}
