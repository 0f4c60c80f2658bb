/*
 * Builds, migrates and distributes the configuration of the weaver-im service and its separate
 * weaver-im-leveldb nodes. Install records come from MicroServerManager (camel-case keys such as
 * installPath, scoped to a task) or from ServerMachineManager (snake-case keys such as
 * install_path, across tasks). Each target machine is handled on the local disk when
 * isMasterMonitor is true and through RemoteFileUtil by ip or machineId otherwise. On the install
 * path, setImConfigAndPush and updateImProp fill one propMap through the set and init helpers,
 * write it to a file and hand that file to ImUtil for pushing. On the upgrade path,
 * upgradeImConfig chains steps that first copy imConfig.txt into each machine's
 * app/importantConfig directory and then read that copy. Several steps are guarded by
 * checkSkip/updateSuccessStep markers or an InstallConfigUtil flag, so a rerun skips work already
 * done.
 */
package weaver.monitor.rule.common.ui.imservice.service;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.imservice.common.constant.ImServerIdEnum;
import weaver.monitor.rule.common.ui.imservice.common.util.FileUtils;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.util.ImUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

/**
 * The no-arg constructor leaves both name fields null. None of the upgrade methods reached from
 * upgradeImConfig read those fields, so that constructor suits those calls.
 */
public class ImConfigService extends AbstractFileService {

    private Logger logger = Logger.getLogger(ImConfigService.class);

    /**
     * Joined with fileConfigType as fileConfigName + "." + fileConfigType to name the file that
     * setImConfigAndPush and updateImProp write; for example, imConfig and txt give imConfig.txt.
     */
    private String fileConfigName; /*配置文件名称*/

    private String fileConfigType; /*配置文件类型*/

    public ImConfigService() {
    }

    public ImConfigService(String fileConfigName, String fileConfigType) {
        this.fileConfigName = fileConfigName;
        this.fileConfigType = fileConfigType;
    }

    /**
     * Collects the IM settings for taskId into one propMap, writes it into
     * configPath/fileConfigName.fileConfigType, and then lets ImUtil merge that file with the
     * weaver-im.properties template and push the result for the task. The helpers run in a fixed
     * order because setJdkAndInstallPath returns the install path that initDriver needs. The
     * return value is the result of the file write. Any exception, including the RuntimeException
     * setToken throws, is logged and turns the result into false.
     */
    public boolean setImConfigAndPush(String taskId, String configPath, String path) {
        logger.info("开始替换" + this.fileConfigName + "." + this.fileConfigType + "文件");
        boolean safeProperties = false;

        try {
            //获取IM服务器上信息
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im",
                    taskId);
            // propMap is filled only by the calls below and is written once all of them have
            // finished, so a helper that throws leaves the target file untouched.
            Map<String, Object> propMap = new HashMap<>();
            Map<String, Object> sMap = new HashMap<>();
            // Only a blank path falls back to the first record's installPath; when no record is
            // found this get(0) throws and the catch returns false. A caller-supplied path is
            // passed on unchanged to setJdkAndInstallPath.
            if (StringUtils.isBlank(path)) {
                path = (String) maps.get(0).get("installPath");
            }
            //获取leveldb配置
            setLevelDB(maps, propMap, taskId);
            //端口处理
            setIMPort(
                    configPath + File.separator + this.fileConfigName + "." + this.fileConfigType,
                    maps, propMap, taskId);
            //获取jdk和安装路径
            String installPath = setJdkAndInstallPath(taskId, propMap, path);
            // 设置rabbit
            setRabbit(propMap);
            //获取redis
            setRedis(propMap);
            //初始化数据库并读取数据库驱动
            initDriver(taskId, propMap, installPath);
            //初始化mongoDB
            initIMMongo(taskId, propMap);
            //获取host
            setIMHost(taskId, propMap);
            //安装机器上的ES
            setES(propMap, taskId);
            //设置token
            setToken(propMap, taskId);
            //设置集群部署
            setClusterHost(maps, propMap);

            // The write result becomes the method's result; the ImUtil call below can still throw
            // and reset it to false.
            safeProperties = PropUtil
                    .putSafeObjectProperties(configPath + File.separator + this.fileConfigName + "." + this.fileConfigType,
                            propMap);

            String templateIMFile =
                    AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "ecology/install/service" + File.separator + "weaver-im.properties";
            // The same target path used for setIMPort is rebuilt here. ImUtil reads the template
            // under E_MONITOR_ROOT_PATH/ecology/install/service together with this freshly written
            // file, so the write above must come first.
            String IMConfigFile =
                    configPath + File.separator + this.fileConfigName + "." + this.fileConfigType;
            // 处理 & 推送
            ImUtil.getImConfigAndPushNacos(templateIMFile, IMConfigFile, taskId);
        } catch (Exception e) {
            // A failure in either the file replacement or the push ends here; the caller sees
            // false, never an exception.
            LogUtil.writeErrorLog("weaver-im", "imConfig.txt文件替换异常或推送IM的NACOS操作异常：", e);
            safeProperties = false;
        }
        return safeProperties;
    }


    /**
     * Upgrades an existing IM deployment and takes no arguments: each step looks up its own
     * install records and the latest successful task. Nothing is returned, so a partial failure is
     * visible only in the weaver-im log, where each step's boolean is written between banner
     * lines.
     */
    public void upgradeImConfig() {
        // leveld的升级
        try {
            // Runs the upgrade steps in a fixed order. A step's boolean result is only logged and
            // never stops later steps. An exception from any step skips every step after it:
            // updateLeveldb and createLeveldbImProp declare checked ones, and setToken, reached
            // through createBaseConfig, rethrows as RuntimeException. copyImportantConfig runs
            // before updateLeveldb, syncPropConfig, createFixProp and updateLeveldbInstallPath, which
            // read the copied imConfig.txt. The base file is generated before its nacos credentials are
            // updated.
            LogUtil.writeLog("weaver-im", "", "************************开始复制imConfig.txt***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Copies the IM and leveldb fileConfig.properties and imConfig.txt into each machine's
            // app/importantConfig directory. Files already there are never overwritten, so a rerun
            // keeps the first copy.
            boolean copyConfigResult = copyImportantConfig();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************复制imConfig.txt完成，结果：" + copyConfigResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始处理leveldb的db路径配置***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Rewrites include.sh on the IM machines and moves each leveldb data directory,
            // restarting leveldb on every machine it migrates.
            boolean leveldbResult = updateLeveldb();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************leveldb的db路径配置处理完成,结果：" + leveldbResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始同步imConfig.txt到weaver-im.properties***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Acts only with local configuration, copying imConfig.txt values into each IM node's
            // weaver-im.properties.
            boolean syncPropResult = syncPropConfig();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************同步配置完成，结果：" + syncPropResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始生成weaver-im-base.properties***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Writes weaver-im-base.properties on every IM and leveldb node of the latest
            // successful task, at most once per task.
            boolean baseConfig = createBaseConfig();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置生成完成，结果：" + baseConfig + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始更新weaver-im-base.properties的nacos账号密码***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Acts only when the config center is used, setting the credential keys in the base
            // file written by the previous step.
            boolean nacosConfig = updateBaseNacosConfig();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置更新完成，结果：" + nacosConfig + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始生成weaver-im-fix.properties***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Builds weaver-im-fix.properties from the template and imConfig.txt when the task's
            // target copy is missing, then pushes it.
            boolean fixPropResult = createFixProp();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置生成完成，结果：" + fixPropResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始生成leveldb的installPath配置***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Adds WEAVER_IM_LEVELDB_INSTALL and WEAVER_IM_LEVELDB_LOG to imConfig.txt where they
            // are absent.
            boolean installPathResult = updateLeveldbInstallPath();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置生成完成，结果：" + installPathResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始生成leveldb的weaver-im.properties配置***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Sends weaver-im.properties to leveldb nodes that lack it, with local configuration
            // only.
            boolean createResult = createLeveldbImProp();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置生成完成，结果：" + createResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始生成leveldb的split配置***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Marks each IM machine with leveldbAlone=1 whenever any separate leveldb record
            // exists.
            boolean addSplitImConfig = addSplitImConfig();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置生成完成，结果：" + addSplitImConfig + "***************************");
            LogUtil.writeLog("weaver-im", "", "");
        } catch (Exception e) {
            // An exception from a step is logged with its stack trace and swallowed. Steps already
            // done keep their file changes and step markers.
            writeErrorLog("更新im配置失败，原因：", e);
        }
    }

    /**
     * Writes one key per ImServerIdEnum constant, keyed by getName(), with a value built from
     * getId() and i * 1000; for example, i = 2 gives the offset 2000. Whether the offset is added
     * to the id or appended as text depends on the type getId() returns, because the + operators
     * are evaluated left to right before the final "" turns the value into a String.
     */
    private void setSid(int i, Map<String, Object> propMap) {
        ImServerIdEnum[] values = ImServerIdEnum.values();
        for (ImServerIdEnum value : values) {
            String newSid = value.getId() + (i * 1000) + "";
            propMap.put(value.getName(), newSid);
        }
    }

    /**
     * 获取token
     */
    public void setToken(Map<String, Object> propMap, String taskId) {
        //如果点击了新增、编辑安装部署   获取最新的配置
        if (isAdd(taskId)) {
            // For a task that isAdd reports as new, the token is read under the latest successful
            // task's id instead of the given taskId.
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }
        // With local configuration WEAVER_IM_CENTER_TOKEN is set to an empty string. The key is
        // present in propMap on every path that returns normally.
        if (weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig(taskId)) {
            propMap.put("WEAVER_IM_CENTER_TOKEN", "");
        } else {
            String token = null;
            try {
                String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
                // nacos.push in the install config selects the source. "0" reads the proxy token
                // from the generated file
                // PACKAGE_PATH/nacos/<taskId>/target/weaver-framework-configcenter-proxy-service.properties.
                // Any other value, null included, queries that dataId through NacosUtil.
                if ("0".equals(properties)) {
                    String filePath = InstallConstant.PACKAGE_PATH +
                            "nacos" + File.separator + taskId + File.separator +
                            "target" + File.separator + "weaver-framework-configcenter-proxy-service.properties";

                    token = PropUtil.getProperties(filePath,
                            "weaver.framework.configcenter.proxy.token");
                } else {
                    token = NacosUtil.getSingleConfigByDataId("weaver-framework-configcenter-proxy-service.properties",
                            "weaver.framework.configcenter.proxy.token", taskId);
                }
            } catch (Exception e) {
                // A read failure propagates unchecked and leaves propMap without the token key.
                // setImConfigAndPush and updateImProp catch it; createBaseConfig() does not.
                throw new RuntimeException(e);
            }
            // A blank or missing token becomes an empty string, so the written line is
            // WEAVER_IM_CENTER_TOKEN= with nothing after it.
            if (StringUtils.isBlank(token)) {
                token = "";
            }
            propMap.put("WEAVER_IM_CENTER_TOKEN", token);
        }
    }

    /**
     * Sets WEAVER_IM_ES_ADDR to the elasticsearch hosts of the E10_ELK group as a comma-separated
     * list of single-quoted ip:port entries; for example, records hostA/9200 and hostB/9200 give
     * 'hostA:9200','hostB:9200'. A blank or new task uses the query overload taking 4, and an
     * existing task uses the one scoped to taskId. No records yields an empty string, so the key
     * is always set.
     */
    public void setES(Map<String, Object> propMap, String taskId) {
        List<Map<String, Object>> mapList = new ArrayList<>();
        if (StringUtils.isEmpty(taskId) || isAdd(taskId)) {
            mapList = ServerMachineManager.getInstance().queryHostByTypeAndName("E10_ELK",
                    "elasticsearch", 4);
        } else {
            mapList = ServerMachineManager.getInstance().queryHostByTypeAndName("E10_ELK",
                    "elasticsearch", taskId);
        }
        if (ObjectUtils.isNotEmpty(mapList)) {
            List<String> hosts = new ArrayList<>();
            for (Map<String, Object> map : mapList) {
                String ip = (String) map.get("ip");
                String port = (String) map.get("server_port");
                hosts.add("'" + ip + ":" + port + "'");
            }
            propMap.put("WEAVER_IM_ES_ADDR", String.join(",", hosts));
        } else {
            propMap.put("WEAVER_IM_ES_ADDR", "");
        }
    }


    /**
     * WEAVER_IM_CLUSTER_IPS is set only when there are two or more IM records, as their ips joined
     * by commas in query order. With zero or one record the key is not added to propMap at all.
     */
    public void setClusterHost(List<Map<String, Object>> maps, Map<String, Object> propMap) {
        if (!ObjectUtils.isEmpty(maps) && maps.size() > 1) {
            List<String> ips = new ArrayList<>();
            for (Map<String, Object> map : maps) {
                String ip = (String) map.get("ip");
                ips.add(ip);
            }
            propMap.put("WEAVER_IM_CLUSTER_IPS", String.join(",", ips));
        }
    }


    /**
     * Both copies always run, even when the first fails, and the result is their logical AND.
     * Order matters on a machine hosting both services: both write the same two file names into
     * app/importantConfig and copyConfigFile never overwrites, so the weaver-im copy, made first,
     * is the one kept.
     */
    public boolean copyImportantConfig() {
        LogUtil.writeLog("weaver-im", "", "开始复制weaver-im的配置文件");
        boolean imResult = copyImConfig();
        LogUtil.writeLog("weaver-im", "", "复制weaver-im的配置文件完成，结果:" + imResult);
        LogUtil.writeLog("weaver-im", "", "");

        LogUtil.writeLog("weaver-im", "", "开始复制weaver-im-leveldb的配置文件");
        boolean leveldbResult = copyLeveldbConfig();
        LogUtil.writeLog("weaver-im", "", "复制weaver-im的配置文件完成，结果:" + leveldbResult);

        return imResult && leveldbResult;
    }


    /**
     * 复制im配置文件
     */

    public boolean copyImConfig() {

        // Walks every weaver-im install record across tasks, and no records counts as success. A
        // record whose machine_id has no MachineInfo, or a machine whose copy fails, stops the
        // loop and returns false, leaving later machines uncopied.
        List<Map<String, Object>> imList = ServerMachineManager.getInstance().queryByServerName("weaver-im");
        if (org.springframework.util.ObjectUtils.isEmpty(imList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到weaver-im的安装记录，无需处理");
            return true;
        }
        for (Map<String, Object> map : imList) {
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance()
                    .getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                return false;
            }

            boolean b = copyImConfig(machineId, machineInfoById.getIp());
            if (!b) {
                return false;
            }
        }
        return true;
    }


    /**
     * Copies fileConfig.properties and then imConfig.txt from the IM config directory, packagePath
     * + weaver-im-install/config/, into the monitor's app/importantConfig directory on the same
     * machine. The master monitor works on its local disk under monitorPath. Any other machine is
     * reached through RemoteFileUtil, with the target under the domains path that XcUtils derives
     * from monitorPath. A missing source directory is not an error and returns true; the first
     * failing copy returns false and skips the second.
     */
    public boolean copyImConfig(String machineId, String ip) {
        //获取packagePath下监测中心的路径
        String monitorPath = getMonitorPath(machineId);

        String packagePath = getPackagePath(machineId);
        String weaverImPath = packagePath + "weaver-im-install/config/";
        // The literal uses '/', and this replace turns every '/' in the whole path, packagePath
        // included, into File.separator.
        weaverImPath = weaverImPath.replace("/", File.separator);
        writeLog("weaver-im", "", "获取到的ip为：" + ip);
        writeLog("weaver-im", "", "获取到的im的配置路径为：" + weaverImPath);
        //是否是master监测
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if (masterMonitor) {
            String configPath =
                    monitorPath + File.separator + "app" + File.separator + "importantConfig" + File.separator;
            File configFile = new File(weaverImPath);
            if (!configFile.exists()) {
                LogUtil.writeLog("weaver-im", "", "im的配置文件不存在，路径：" + weaverImPath);
                return true;
            }
            boolean propResult =
                    copyConfigFile(weaverImPath + "fileConfig.properties", configPath + "fileConfig.properties", "");
            if (!propResult) {
                return false;
            }
            boolean txtResult = copyConfigFile(weaverImPath + "imConfig.txt", configPath + "imConfig.txt", "");
            if (!txtResult) {
                return false;
            }
        } else {
            // For a non-master machine the importantConfig directory sits under the domains path
            // rather than under monitorPath itself.
            String domainsPath = XcUtils.transToDomainsPath(monitorPath);
            LogUtil.writeLog("weaver-im", "", "ip=" + ip + ",domainsPath=" + domainsPath);
            String configPath =
                    domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator;

            boolean exists = RemoteFileUtil.exists(weaverImPath, ip);
            if (!exists) {
                LogUtil.writeLog("weaver-im", "", "im的配置文件不存在，路径：" + weaverImPath);
                return true;
            }
            boolean propResult =
                    copyConfigFile(weaverImPath + "fileConfig.properties", configPath + "fileConfig.properties", ip);
            if (!propResult) {
                return false;
            }
            boolean txtResult = copyConfigFile(weaverImPath + "imConfig.txt", configPath + "imConfig.txt", ip);
            if (!txtResult) {
                return false;
            }
        }
        return true;
    }


    /*复制leveldb的配置文件*/
    public boolean copyLeveldbConfig() {
        // Performs the same copy as copyImConfig, but for each weaver-im-leveldb record, with the
        // source directory derived from install_path. Unlike the IM variant, a missing source
        // directory returns true for the whole method at once, so records after it are not
        // visited. A missing MachineInfo or a failed copy returns false.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");

        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到leveldb的安装记录，无需处理");
            return true;
        }

        for (Map<String, Object> map : mapList) {
            String path = (String) map.get("install_path");
            String machineId = (String) map.get("machine_id");

            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                writeLog("weaver-im", "", "machineId=" + machineId + "未查到对应的服务器");
                return false;
            }


            String ip = machineInfoById.getIp();
            writeLog("weaver-im", "", "获取到的ip为：" + ip);
            // Everything before the weaver-im-leveldb-install marker is kept; for example,
            // /opt/weaver-im-leveldb-install/weaver-im-leveldb gives
            // /opt/weaver-im-leveldb-install/config/. A path without the marker is kept whole as
            // split[0], and the marker and config/ are appended to it. A null install_path throws
            // here, which ends upgradeImConfig's chain.
            String[] split = path.split("weaver-im-leveldb-install");
            String leveldbconfigPath = split[0] + "weaver-im-leveldb-install/config/";
            writeLog("weaver-im", "", "获取到的leveldb的配置路径为：" + leveldbconfigPath);

            //获取packagePath下监测中心的路径
            String monitorPath = getMonitorPath(machineId);
            //是否是master监测
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                String configPath =
                        monitorPath + File.separator + "app" + File.separator + "importantConfig" + File.separator;
                File configFile = new File(leveldbconfigPath);
                if (!configFile.exists()) {
                    LogUtil.writeLog("weaver-im", "", "im的配置文件不存在，路径：" + leveldbconfigPath);
                    return true;
                }
                boolean propResult = copyConfigFile(leveldbconfigPath + "fileConfig.properties",
                        configPath + "fileConfig.properties", "");
                if (!propResult) {
                    return false;
                }
                boolean txtResult =
                        copyConfigFile(leveldbconfigPath + "imConfig.txt", configPath + "imConfig.txt", "");
                if (!txtResult) {
                    return false;
                }
            } else {
                String domainsPath = XcUtils.transToDomainsPath(monitorPath);
                LogUtil.writeLog("weaver-im", "", "ip=" + ip + ",domainsPath=" + domainsPath);
                String configPath =
                        domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator;

                boolean exists = RemoteFileUtil.exists(leveldbconfigPath, ip);
                if (!exists) {
                    LogUtil.writeLog("weaver-im", "", "leveldb的配置文件不存在，路径：" + leveldbconfigPath);
                    return true;
                }
                boolean propResult = copyConfigFile(leveldbconfigPath + "fileConfig.properties",
                        configPath + "fileConfig.properties", ip);
                if (!propResult) {
                    return false;
                }
                boolean txtResult =
                        copyConfigFile(leveldbconfigPath + "imConfig.txt", configPath + "imConfig.txt", ip);
                if (!txtResult) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 复制im配置文件
     */
    public boolean copyConfigFile(String sourcePath, String targetPath, String ip) {
        // An empty or null ip means the local disk; any other value means the machine at that ip.
        // In both cases an existing target is left untouched and counts as success, so this method
        // never overwrites. Locally the result is whether the target exists after FileUtils.copy,
        // and an IOException is logged and returned as false. Remotely the result is whatever
        // RemoteFileUtil.copyFile reports.
        LogUtil.writeLog("weaver-im", "", "");
        LogUtil.writeLog("weaver-im", "", "开始复制文件");
        LogUtil.writeLog("weaver-im", "", "source=" + sourcePath);
        LogUtil.writeLog("weaver-im", "", "target=" + targetPath);
        boolean result = true;
        if (StringUtils.isEmpty(ip)) {
            File file = new File(targetPath);
            if (file.exists()) {
                LogUtil.writeLog("weaver-im", "", targetPath + "已存在，无需复制");
                return true;
            }

            try {
                FileUtils.copy(new File(sourcePath), new File(targetPath));
                result = new File(targetPath).exists();
            } catch (IOException e) {
                LogUtil.writeErrorLog("weaver-im", "source:" + sourcePath + ",target:" + targetPath
                        + "复制异常，原因：", e);
                return false;
            }
        } else {
            boolean fileExist = RemoteFileUtil.exists(targetPath, ip);
            if (fileExist) {
                LogUtil.writeLog("weaver-im", "", targetPath + "已存在，无需复制");
                return true;
            }
            result = RemoteFileUtil.copyFile(sourcePath, targetPath, ip);
        }
        LogUtil.writeLog("weaver-im", "", "复制结果：" + result);
        return result;
    }

    /**
     * 设置动态链接库
     */
    public void setAci(Map<String, Object> propMap, String installPath, String machineId) {
        // Builds DBPROXYLDLIBRARYPATH as two entries joined by ':', both rooted at installPath
        // through the two %s slots. When installPath/bin/aci/<arch> exists (checked on the local
        // disk for the master monitor, otherwise on the machine's ip), the aci entry points to
        // that arch subdirectory. When isWindows() is true the client directory is swapped.
        // Example with installPath /opt/im, an existing arch directory x and isWindows() false:
        // /opt/im/bin/oracle/centos/instantclient_19_15:/opt/im/bin/aci/x.
        String libPath = "%s/bin/oracle/centos/instantclient_19_15:%s/bin/aci";
        String arch = SystemUtil.getOs(machineId);
        // Replacing '/' with the separator and then '\\' with '/' leaves only forward slashes on
        // every OS, so the existence check always sees a '/'-separated path.
        String aciPath = (installPath + "/bin/aci/" + arch).replace("/",
                File.separator).replace("\\", "/");

        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        boolean exsits = false;
        if (masterMonitor) {
            exsits = FileUtil.exist(aciPath);
        } else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            exsits = RemoteFileUtil.exists(aciPath, machineInfoById.getIp());
        }
        if (exsits) {
            libPath = libPath.replace("bin/aci", "bin/aci/" + arch);
        }
        // 判断操作系统
        if (isWindows()) {
            libPath = libPath.replace("oracle/centos/instantclient_19_15", "oracle/windows/instantclient_21_9");
        }
        // The slash normalization runs on the template before format() fills it in, so any
        // separators inside installPath itself are inserted as they are.
        propMap.put("DBPROXYLDLIBRARYPATH",
                String.format(libPath.replace("/", File.separator).replace("\\", "/"), installPath,
                        installPath));
    }

    /**
     * 更新include.sh以及leveldb的db路径
     */

    public static boolean updateLeveldb() throws IOException {
        // For each weaver-im-leveldb record, first rewrites include.sh on the IM machines and then
        // migrates that record's db directory, both keyed by the record's task_id. updateInclude
        // loops over every IM record itself, so with several leveldb records it is called
        // repeatedly, and its per-machine step marker stops later calls from redoing the change.
        // Its boolean result is not checked: the method returns true unless an exception escapes
        // from the loop.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");

        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到leveldb的安装记录，无需处理");
            return true;
        }

        for (Map<String, Object> map : mapList) {
            String path = (String) map.get("install_path");
            String machineId = (String) map.get("machine_id");
            String taskId = (String) map.get("task_id");
            //更新include.sh文件
            updateInclude(taskId);

            //更新leveldb的path路径
            updateLeveldbPath(taskId, machineId, path);
        }
        return true;
    }


    //更新leveldb的path路径
    private static void updateLeveldbPath(String taskId, String machineId, String installPath)
            throws IOException {
        // Moves leveldb's data into weaver-im-leveldb-install/db and points WEAVER_IM_LEVELDB_PATH
        // in the machine's importantConfig/imConfig.txt at its leveldb subdirectory. It reads the
        // copy made by copyImportantConfig, so it must run after that step. The checkSkip marker
        // limits it to one run per task and machine. The early returns for a missing file, a blank
        // value or an already migrated path leave the marker unset.
        InstallBaseService installBaseService = new InstallBaseService();
        //获取ip
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();

        boolean updateLeveldbPath = installBaseService.checkSkip("updateLeveldbPath", taskId, machineId);
        if (updateLeveldbPath) {
            LogUtil.writeLog("weaver-im", "", "ip=" + ip + ",已处理过leveldb的db路径，无需处理");
            return;
        }

        //获取packagePath下监测中心的路径
        String monitorPath = installBaseService.getMonitorPath(machineId);
        String domainsPath = XcUtils.transToDomainsPath(monitorPath);

        String configPath = "";
        //是否是master监测
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if (masterMonitor) {
            configPath = monitorPath + File.separator + "app" + File.separator + "importantConfig" + File.separator
                    + "imConfig.txt";

            File file = new File(configPath);
            if (!file.exists()) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return;
            }

            String properties = PropUtil.getProperties(configPath, "WEAVER_IM_LEVELDB_PATH");
            if (StringUtils.isBlank(properties)) {
                LogUtil.writeLog("weaver-im", "", configPath + "中未获取到leveldb的配置，无需处理");
                return;
            }

            LogUtil.writeLog("weaver-im", "", "获取到的leveldb的db路径为：" + properties);

            File dbFile = new File(properties);

            // An absolute path that already contains weaver-im-leveldb-install/db is treated as
            // migrated, and nothing is changed or restarted.
            if (dbFile.getAbsolutePath().contains("weaver-im-leveldb-install/db")) {
                LogUtil.writeLog("weaver-im", "", "leveldb的db路径中不包含weaver-im-leveldb-install/db，无需处理");
                return;
            }
            // The new directory keeps everything before the marker:
            // /data/weaver-im-leveldb-install/weaver-im-leveldb/data/leveldb gives
            // /data/weaver-im-leveldb-install/db. The parent of the configured path,
            // .../weaver-im-leveldb/data, is what gets copied there.
            String[] split = properties.split("weaver-im-leveldb-install");
            String newPath = split[0] + "weaver-im-leveldb-install/db";

            LogUtil.writeLog("weaver-im", "", "处理后的leveldb的db路径为：" + newPath);
            LogUtil.writeLog("weaver-im", "", "将" + dbFile.getParentFile().getAbsolutePath() + "复制到" + newPath);

            if (dbFile.getParentFile().exists()) {
                File newDbFile = new File(newPath);
                // An existing target is first renamed with a yyyyMMddHHmmss suffix appended
                // directly to its name, so its old contents are kept beside the new directory
                // rather than mixed with the copy.
                if (newDbFile.exists()) {
                    LogUtil.writeLog("weaver-im", "", newPath + "已存在，将这个目录备份");
                    Files.move(Paths.get(newPath), Paths.get(newPath + DateFormatUtils.format(new Date(), "yyyyMMddHHmmss")),
                            StandardCopyOption.REPLACE_EXISTING);
                    LogUtil.writeLog("weaver-im", "", newPath + "目录备份完成");
                }
                // copyDirectory copies the old directory's contents into newPath and leaves the
                // source in place.
                org.apache.commons.io.FileUtils.copyDirectory(dbFile.getParentFile(), newDbFile);

                LogUtil.writeLog("weaver-im", "", "复制完成，结果：" + new File(newPath).exists());

            } else {
                LogUtil.writeLog("weaver-im", "", dbFile.getParentFile().getAbsolutePath() + "不存在无需复制");
            }
            // The setting is rewritten to newPath/leveldb even when the old directory did not
            // exist and nothing was copied.
            boolean b =
                    PropUtil.putSafeProperties(configPath, "WEAVER_IM_LEVELDB_PATH", newPath + "/leveldb");
            LogUtil.writeLog("weaver-im", "", "修改leveldb的path路径为" + newPath + "/leveldb，结果：" + b);

        } else {
            // The remote branch repeats the migration through RemoteFileUtil. The value comes from
            // getPropValue by ip, the backup is a moveDirectory to the same timestamped name, and
            // the new value is written with updatePropFileObject.
            configPath = domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator
                    + "imConfig.txt";
            LogUtil.writeLog("weaver-im", "", "配置文件路径：" + configPath + ",ip:" + ip);

            boolean exists = RemoteFileUtil.exists(configPath, ip);
            if (!exists) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return;
            }

            String propValue = RemoteFileUtil.getPropValue(configPath, "WEAVER_IM_LEVELDB_PATH", ip);
            if (StringUtils.isBlank(propValue)) {
                LogUtil.writeLog("weaver-im", "", configPath + "中未获取到leveldb的配置，无需处理");
                return;
            }
            LogUtil.writeLog("weaver-im", "", "获取到的leveldb的db路径为：" + propValue);

            File dbFile = new File(propValue);

            if (dbFile.getAbsolutePath().contains("weaver-im-leveldb-install/db")) {
                LogUtil.writeLog("weaver-im", "", "leveldb的db路径中不包含weaver-im-leveldb-install/db，无需处理");
                return;
            }
            String[] split = propValue.split("weaver-im-leveldb-install");
            String newPath = split[0] + "weaver-im-leveldb-install/db";

            LogUtil.writeLog("weaver-im", "", "处理后的leveldb的db路径为：" + newPath);
            LogUtil.writeLog("weaver-im", "", "将" + dbFile.getParentFile().getAbsolutePath() + "复制到" + newPath);

            if (RemoteFileUtil.exists(dbFile.getParentFile().getAbsolutePath(), ip)) {
                boolean newPathExsits = RemoteFileUtil.exists(newPath, ip);
                if (newPathExsits) {
                    LogUtil.writeLog("weaver-im", "", newPath + "已存在，将这个目录备份");
                    RemoteFileUtil.moveDirectory(newPath, newPath + DateFormatUtils.format(new Date(), "yyyyMMddHHmmss")
                            , ip);
                    LogUtil.writeLog("weaver-im", "", newPath + "目录备份完成");
                }
                RemoteFileUtil.copyDirectory(dbFile.getParentFile().getAbsolutePath(), newPath, ip);
                LogUtil.writeLog("weaver-im", "", "复制完成，结果：" + RemoteFileUtil.exists(newPath, ip));

            } else {
                LogUtil.writeLog("weaver-im", "", dbFile.getParentFile().getAbsolutePath() + "不存在无需复制");
            }

            Map<String, Object> propMap = new HashMap<>();
            propMap.put("WEAVER_IM_LEVELDB_PATH", newPath + "/leveldb");
            boolean b = RemoteFileUtil.updatePropFileObject(configPath, propMap, ip);
            LogUtil.writeLog("weaver-im", "", "修改leveldb的path路径为" + newPath + "/leveldbip=" + ip + "，结果：" + b);
        }

        // The step is marked done before the restart, so a later run returns at the checkSkip test
        // and does not retry a failed stop or start. leveldb is then stopped and started with its
        // own stop.sh and start.sh in the record's install_path.
        installBaseService.updateSuccessStep("updateLeveldbPath", taskId, machineId);
        LogUtil.writeLog("weaver-im", "", "开始停止weaver-im-leveldb");
        new InstallBaseService().exShellByStrings(machineId, machineId, "msg", "sh stop.sh",
                "weaver-im", installPath);
        LogUtil.writeLog("weaver-im", "", "停止weaver-im-leveldb完成");

        LogUtil.writeLog("weaver-im", "", "开始启动weaver-im-leveldb");
        new InstallBaseService().exShellByStrings(machineId, machineId, "msg", "sh start.sh",
                "weaver-im", installPath);
        LogUtil.writeLog("weaver-im", "", "weaver-im-leveldb启动命令执行完成");
    }

    /*同步im的句配置*/
    public boolean syncPropConfig() {
        // Pushes imConfig.txt values into weaver-im.properties on every weaver-im machine, but
        // only when NacosService.useLocalConfig() reports local configuration; with the config
        // center it returns true without change. A failing machine sets the result to false
        // without stopping the loop, so every machine is tried.
        LogUtil.writeLog("weaver-im", "", "开始同步weaver-im.properties的配置");

        boolean useLocalConfig = weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig();
        if (!useLocalConfig) {
            LogUtil.writeLog("weaver-im", "", "使用的不是本地配置，无需处理");
            return true;
        }

        List<Map<String, Object>> imList = ServerMachineManager.getInstance().queryByServerName("weaver-im");
        if (org.springframework.util.ObjectUtils.isEmpty(imList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到weaver-im的安装记录，无需处理");
            return true;
        }
        boolean result = true;
        for (Map<String, Object> map : imList) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");
            String taskId = (String) map.get("task_id");
            boolean b = syncImConfig(machineId, installPath, taskId);
            if (!b) {
                result = false;
            }
        }
        LogUtil.writeLog("weaver-im", "", "weaver-im.properties的配置同步完成，结果：" + result);

        return result;
    }

    /*同步im配置*/
    public boolean syncImConfig(String machineId, String installPath, String taskId) {
        // The syncImConfig marker is checked and set per task and machine, and it is set only
        // after a successful write. Every early return of true (properties file missing,
        // imConfig.txt missing, weaverImProperties already set) leaves it unset, so the checks
        // repeat on the next run. Only an unknown machine or a failed write returns false.
        if (checkSkip("syncImConfig", taskId, machineId)) {
            LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + ",已同步过im配置，无需再处理");
            return true;
        }
        //获取ip
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (ObjectUtils.isEmpty(machineInfoById)) {
            LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + ",未查到对应的服务器信息");
            return false;
        }
        String ip = machineInfoById.getIp();

        // hasUseIMprop reads weaverImProperties from im_comm.yml; a non-blank value ends the sync
        // here with true.
        boolean hasUseprop = hasUseIMprop(installPath, machineId, ip);
        if (hasUseprop) {
            LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + ",检测到im已经在使用weaver-im.properties，无需同步");
            return true;
        }
        LogUtil.writeLog("weaver-im", "", "获取的ip为：" + ip);

        // The target is the config-center weaver-im.properties inside the IM web application,
        // built with '/' on every OS.
        String propPath =
                installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im.properties";
        LogUtil.writeLog("weaver-im", "", "获取到的配置路径为：" + propPath + ",ip=" + ip);

        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        String monitorPath = new InstallBaseService().getMonitorPath(machineId);
        String domainsPath = XcUtils.transToDomainsPath(monitorPath);
        String configPath = "";

        if (masterMonitor) {
            File file = new File(propPath);
            //判断weaver-im.properties是否存在,不存在拒绝处理
            if (!file.exists()) {
                LogUtil.writeLog("weaver-im", "",
                        "weaver-im,properties配置文件不存在，无需处理，ip=" + ip);
                return true;
            }

            configPath = monitorPath + File.separator + "app" + File.separator +
                    "importantConfig" + File.separator +
                    "imConfig.txt";
            LogUtil.writeLog("weaver-im", "", "获取到的imConfig.txt配置路径为：" + configPath + ",ip=" + ip);

            File configFile = new File(configPath);
            if (!configFile.exists()) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return true;
            }

            LogUtil.writeLog("weaver-im", "", "开始解析im的配置");
            Map<String, Object> propMap = new HashMap<>();
            Properties properties = PropUtil.getProperties(configFile);
            // ImUtil.setPushNacosIMConfig maps the imConfig.txt properties into propMap, which is
            // then written to weaver-im.properties.
            ImUtil.setPushNacosIMConfig(propMap, properties);

            LogUtil.writeLog("weaver-im", "", "解析im的配置完成，开始备份原先的weaver-im.properties文件,propPath=" + propPath);
            // The .bak copy is made only when none exists, so reruns never replace the pre-sync
            // original with an already synced file.
            File backFile = new File(propPath + ".bak");
            if (!backFile.exists()) {
                FileUtil.copy(propPath, propPath + ".bak", false);
            }
            LogUtil.writeLog("weaver-im", "", "备份完成，开始更新配置");
            boolean b = PropUtil.putSafeObjectProperties(propPath, propMap);
            LogUtil.writeLog("weaver-im", "", "更新配置结果：" + b);
            if (!b) {
                LogUtil.writeLog("weaver-im", "", "配置文件处理失败");
                return false;
            }
        } else {
            boolean exists = RemoteFileUtil.exists(propPath, ip);
            //判断weaver-im.properties是否存在,不存在拒绝处理
            if (!exists) {
                LogUtil.writeLog("weaver-im", "",
                        "weaver-im,properties配置文件不存在，无需处理，ip=" + ip);
                return true;
            }

            configPath = domainsPath + File.separator + "app" + File.separator +
                    "importantConfig" + File.separator +
                    "imConfig.txt";
            LogUtil.writeLog("weaver-im", "", "配置文件路径：" + configPath + ",ip:" + ip);

            boolean configExsits = RemoteFileUtil.exists(configPath, ip);
            if (!configExsits) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return true;
            }

            LogUtil.writeLog("weaver-im", "", "开始解析im的配置");
            Map<String, Object> propMap = new HashMap<>();
            Map<String, Object> propertiesMap = RemoteFileUtil.getPropAll(configPath, ip);

            Properties properties = new Properties();

            // Remote values arrive as a Map and are copied into a Properties via toString(), so
            // both branches feed the same ImUtil mapping.
            for (Map.Entry<String, Object> entry : propertiesMap.entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue().toString());
            }

            LogUtil.writeLog("weaver-im", "", "解析im的配置完成，开始备份原先的weaver-im.properties文件,propPath=" + propPath);
            boolean backExists = RemoteFileUtil.exists(propPath + ".bak", ip);
            if (!backExists) {
                RemoteFileUtil.copyFile(propPath, propPath + ".bak", ip);
            }

            ImUtil.setPushNacosIMConfig(propMap, properties);
            LogUtil.writeLog("weaver-im", "", "备份完成，开始更新配置");
            boolean b = RemoteFileUtil.updatePropFileObject(propPath, propMap, ip);
            LogUtil.writeLog("weaver-im", "", "更新配置结果：" + b);
            if (!b) {
                LogUtil.writeLog("weaver-im", "", "配置文件处理失败");
                return false;
            }
        }
        updateSuccessStep("syncImConfig", taskId, machineId);
        return true;
    }

    //更新include.sh
    public static boolean updateInclude(String taskId) {
        // Drops weaver-im-leveldb from the service list in each IM machine's bin/include.sh and
        // renames the IM install's own weaver-im-leveldb directory to weaver-im-leveldb.bak. The
        // taskId comes from the leveldb record, and the updateInclude marker is checked and set
        // per taskId and machine. A machine without MachineInfo is skipped. An empty include.sh or
        // a write error returns false at once, leaving later IM machines unprocessed.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im");

        if (ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到im的安装记录，无需处理");
            return true;
        }
        LogUtil.writeLog("weaver-im", "", "开始处理" + "include.sh");

        InstallBaseService installBaseService = new InstallBaseService();
        for (Map<String, Object> map : mapList) {
            String imPath = (String) map.get("install_path");
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + ",未查到对应的服务器信息");
                continue;
            }
            String ip = machineInfoById.getIp();

            boolean deleteLeveldb = installBaseService.checkSkip("updateInclude", taskId, machineId);
            if (deleteLeveldb) {
                LogUtil.writeLog("weaver-im", "", "ip=" + ip + "已处理过" + "include.sh，跳过");
                continue;
            }
            String levedbPath = imPath + File.separator + "weaver-im-leveldb";
            String includeSh = imPath + "/bin/" + "include.sh";
            includeSh = includeSh.replace("/", File.separator);

            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                //修改
                List<String> lineContend =
                        weaver.monitor.rule.common.util.FileUtil.getLineContendByChart(new File(includeSh), "utf-8");
                if (ObjectUtils.isEmpty(lineContend)) {
                    LogUtil.writeLog("weaver-im", "", includeSh + "内如是空的，修改失败");
                    return false;
                }

                // Only lines that equal weaver-im-leveldb after trimming are dropped. '
                // weaver-im-leveldb' goes, while 'weaver-im-leveldb-x' or a line with trailing
                // text stays.
                List<String> collect = lineContend.stream().filter(s -> !s.trim().equals("weaver-im-leveldb"))
                        .collect(Collectors.toList());
                try {
                    File file = new File(levedbPath);
                    // The directory is renamed before include.sh is rewritten; if the write then
                    // fails, the rename stays and the step marker is not set. With override true,
                    // an existing weaver-im-leveldb.bak is replaced.
                    if (file.exists()) {
                        FileUtil.move(new File(levedbPath), new File(levedbPath + ".bak"), true);
                    }
                    weaver.monitor.rule.common.util.FileUtil.writeToFile(includeSh, collect);
                } catch (IOException e) {
                    LogUtil.writeErrorLog("weaver-im", "修改include.sh异常,includeSh=" + includeSh + ",原因：", e);
                    return false;
                }
            } else {
                List<String> lineContend = RemoteFileUtil.getLineContendForMachineId(includeSh,
                        machineId);
                if (ObjectUtils.isEmpty(lineContend)) {
                    LogUtil.writeLog("weaver-im", "", includeSh + "内如是空的，修改失败");
                    return false;
                }

                List<String> collect = lineContend.stream().filter(s -> !s.trim().equals("weaver-im-leveldb"))
                        .collect(Collectors.toList());
                try {
                    if (RemoteFileUtil.exists(levedbPath, ip)) {
                        RemoteFileUtil.moveDirectory(levedbPath, levedbPath + ".bak", ip);
                    }
                    // Remotely the filtered lines are joined with this JVM's line separator, which
                    // is CRLF when this process runs on Windows.
                    RemoteFileUtil.writeToFile(includeSh,
                            String.join(System.lineSeparator(), collect), machineId);
                } catch (Exception e) {
                    LogUtil.writeErrorLog("weaver-im", "修改include.sh异常,includeSh=" + includeSh + ",原因：",
                            e);
                    return false;
                }
            }
            installBaseService.updateSuccessStep("updateInclude", taskId, machineId);
        }
        LogUtil.writeLog("weaver-im", "", "include.sh处理完毕");

        return true;
    }


    /*更新im配置*/
    public boolean updateImProp(String taskId) {
        // Regenerates the IM configuration for taskId at most once, guarded by a task-level
        // updateImProp marker that is set only on full success. It fills propMap like
        // setImConfigAndPush but writes to PACKAGE_PATH/weaver-im-config, ignores the write
        // result, and leaves setIMPort to updateFixProp, which aims it at the fix file. After the
        // push it updates weaver-im-fix.properties and weaver-im-base.properties with the same
        // propMap. A false from either, or any exception, returns false and leaves the marker
        // unset.
        if (checkSkip("updateImProp", taskId)) {
            return true;
        }
        try {
            //获取IM服务器上信息
            List<Map<String, Object>> maps = MicroServerManager.getInstance()
                    .queryByServerNameAndTid("weaver-im", taskId);
            Map<String, Object> propMap = new HashMap<>();
            Map<String, Object> sMap = new HashMap<>();
            // The install path always comes from the first record here; an empty result throws,
            // and the catch below reports false.
            String path = (String) maps.get(0).get("installPath");
            //获取leveldb配置
            setLevelDB(maps, propMap, taskId);
            //获取jdk和安装路径
            String installPath = setJdkAndInstallPath(taskId, propMap, path);
            // 设置rabbit
            setRabbit(propMap);
            //获取redis
            setRedis(propMap);
            //初始化数据库并读取数据库驱动
            initDriver(taskId, propMap, installPath);
            //初始化mongoDB
            initIMMongo(taskId, propMap);
            //获取host
            setIMHost(taskId, propMap);
            //安装机器上的ES
            setES(propMap, taskId);
            //设置token
            setToken(propMap, taskId);
            //设置集群部署
            setClusterHost(maps, propMap);

            String templateIMFile =
                    AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "ecology/install/service" + File.separator + "weaver-im.properties";
            String IMConfigFile = InstallConstant.PACKAGE_PATH + File.separator + "weaver-im-config" + File.separator +
                    this.fileConfigName + "." + this.fileConfigType;

            PropUtil.putSafeObjectProperties(IMConfigFile, propMap);
            // 处理 & 推送
            ImUtil.getImConfigAndPushNacos(templateIMFile, IMConfigFile, taskId);

            boolean b = updateFixProp(taskId, propMap);
            if (!b) {
                return false;
            }

            // If the task's createBaseConfig flag is already "1", this returns true without
            // rewriting the base files.
            boolean baseConfig = createBaseConfig(taskId, propMap);
            if (!baseConfig) {
                return false;
            }

        } catch (Exception e) {
            LogUtil.writeErrorLog("weaver-im", "更新im的配置文件发生异常，原因：", e);
            return false;
        }

        updateSuccessStep("updateImProp", taskId);
        return true;
    }

    //生成weaver-im-base.properties，如果有已有不处理
    public boolean createBaseConfig() {
        // Upgrade entry point that works on the latest successful task. It takes the token from
        // setToken and the address from getE10InnerUrl, and requires both a task id and a
        // non-blank address before delegating. setToken runs first, so a token read failure throws
        // before the address is looked up.
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (StringUtils.isBlank(successTaskId)) {
            writeLog("weaver-im", "", "没有查到安装完成的任务");
            return false;
        }
        Map<String, Object> propMap = new HashMap<>();
        setToken(propMap, successTaskId);
        String webUrl = getE10InnerUrl();
        writeLog("weaver-im", "", "通过im本身配置获取到的E10访问地址为：" + webUrl);
        if (StringUtils.isBlank(webUrl)) {
            writeLog("weaver-im", "", "通过im本身配置没有获取到的E10访问地址");
            return false;
        }
        propMap.put("HTTPS_WEAPP_ENV", webUrl);
        return createBaseConfig(successTaskId, propMap);
    }

    /*生成weaver-im-base.properties，如果有已有不处理*/
    public boolean createBaseConfig(String taskId, Map<String, Object> propMap) {
        // Writes the same weaver-im-base.properties content to every weaver-im and
        // weaver-im-leveldb node of taskId, replacing each file. Only WEAVER_IM_CENTER_TOKEN and
        // HTTPS_WEAPP_ENV are read from propMap, and an absent value is written as the text null.
        // The InstallConfigUtil flag createBaseConfig = "1" makes later calls for the task return
        // true at once; it is set only after every node was written.
        List<Map<String, Object>> maps = MicroServerManager.getInstance()
                .queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到IM的相关信息，taskId=" + taskId);
            return false;
        }

        String createBaseConfig = InstallConfigUtil.getConfig(taskId, "createBaseConfig");
        if ("1".equals(createBaseConfig)) {
            writeLog("weaver-im", "", "查到已执行过createBaseConfig，无需处理");
            return true;
        }

        writeLog("weaver-im", "", "开始生成weaver-im-base.properties文件");

        String token = (String) propMap.get("WEAVER_IM_CENTER_TOKEN");
        writeLog("weaver-im", "", "获取到的token=" + (StringUtils.isBlank(token) ? "" : "******"));
        String webUrl = (String) propMap.get("HTTPS_WEAPP_ENV");
        writeLog("weaver-im", "", "获取到的E10访问地址为" + webUrl);

        // Each value line is preceded by a '# { "type" : "env", ... }' marker line, and the
        // token's marker carries CHANGE_ME_TOKEN. The content is built once in memory and reused
        // for every node.
        List<String> contents = new ArrayList<>();
        contents.add("### e10登录地址");
        contents.add("# { \"type\" : \"env\", \"value\" : \"\"}");
        contents.add("HTTPS_WEAPP_ENV=" + webUrl);
        contents.add("### token验证");
        contents.add("# { \"type\" : \"env\", \"value\" : \"CHANGE_ME_TOKEN\"}");
        contents.add("WEAVER_IM_CENTER_TOKEN=" + token);

        // The weaver.middle.name and weaver.middle.pwd lines from PARAM_PATH are added only when
        // both values are non-blank, each with its own marker line.
        String username = PropUtil.getProperties(ConfigPath.PARAM_PATH, "username");
        String password = PropUtil.getProperties(ConfigPath.PARAM_PATH, "password");

        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            contents.add("# { \"type\" : \"env\", \"value\" : \"\"}");
            contents.add("weaver.middle.name=" + username);
            contents.add("# { \"type\" : \"env\", \"value\" : \"\"}");
            contents.add("weaver.middle.pwd=" + password);
        }

        // leveldb records are appended to the list returned by the IM query, so one loop covers
        // both services.
        List<Map<String, Object>> leveldbMaps = MicroServerManager.getInstance()
                .queryByServerNameAndTid("weaver-im-leveldb", taskId);
        if (ObjectUtils.isNotEmpty(leveldbMaps)) {
            maps.addAll(leveldbMaps);
        }

        for (Map<String, Object> map : maps) {
            String machineId = (String) map.get("machineId");
            String installPath = (String) map.get("installPath");
            String serverName = (String) map.get("serverName");

            // A leveldb record's installPath is mapped to the weaver-im directory inside
            // weaver-im-leveldb-install: /opt/weaver-im-leveldb-install/weaver-im-leveldb becomes
            // /opt/weaver-im-leveldb-install and then /opt/weaver-im-leveldb-install/weaver-im. A
            // path ending in neither form is used unchanged.
            if ("weaver-im-leveldb".equals(serverName)) {
                if (installPath.endsWith("weaver-im-leveldb") || installPath.endsWith(
                        "weaver-im-leveldb" + File.separator)) {
                    installPath = new File(installPath).getParentFile().getAbsolutePath();
                }
                if (installPath.endsWith("weaver-im-leveldb-install") || installPath.endsWith(
                        "weaver-im-leveldb-install/")) {
                    installPath = installPath + File.separator + "weaver-im";
                }
            }

            String configPath = installPath +
                    "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im-base.properties";

            // Nodes written before this return keep the new file, and because the flag stays
            // unset, the next call writes all nodes again.
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                writeLog("weaver-im", "", "machineId=" + machineId + "未查到相关服务器信息");
                return false;
            }

            try {
                writeLog("weaver-im", "", "开始生成weaver-im-base.properties文件，configPath=" + configPath +
                        ",webUrl=" + webUrl);
                // The whole file is replaced on every node. A write returning false, an unknown
                // machine or an exception returns false and leaves the flag unset.
                boolean b = RemoteFileUtil.writeToFile(configPath, String.join(System.lineSeparator(), contents),
                        machineId);
                if (!b) {
                    writeLog("weaver-im", "", "weaver-im-base.properties文件生成失败");
                    return false;
                }
            } catch (Exception e) {
                writeErrorLog("weaver-im", "写入weaver-im-base.properties文件异常，原因：", e);
                return false;
            }
        }
        writeLog("weaver-im", "", "weaver-im-base.properties文件生成完成");
        InstallConfigUtil.updateConfig(taskId, "createBaseConfig", "1");

        return true;
    }

    /*更新weaver-im-base.properties的nacos的账号密码*/
    public boolean updateBaseNacosConfig() {
        // Sets weaver.middle.name and weaver.middle.pwd in the existing weaver-im-base.properties
        // of every IM and leveldb node of the latest successful task. It acts only when the config
        // center is in use, the opposite condition from syncPropConfig, and returns true without
        // change when either credential is blank. A node whose file is missing is skipped. A
        // failed write marks the result false but the loop goes on, while an unknown machine or an
        // exception returns false at once.
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();

        if (weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig(taskId)) {
            writeLog("weaver-im", "", "不使用配置中心，无需处理");
            return true;
        }
        List<Map<String, Object>> maps = MicroServerManager.getInstance()
                .queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到IM的相关信息，taskId=" + taskId);
            return false;
        }
        List<Map<String, Object>> leveldbMaps = MicroServerManager.getInstance()
                .queryByServerNameAndTid("weaver-im-leveldb", taskId);
        if (ObjectUtils.isNotEmpty(leveldbMaps)) {
            maps.addAll(leveldbMaps);
        }

        String username = PropUtil.getProperties(ConfigPath.PARAM_PATH, "username");
        String password = PropUtil.getProperties(ConfigPath.PARAM_PATH, "password");

        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            writeLog("weaver-im", "", "没有获取到nacos的账号密码，不做处理");
            return true;
        }

        Map<String, Object> propMap = new HashMap<>();
        propMap.put("weaver.middle.name", username);
        propMap.put("weaver.middle.pwd", password);
        boolean finalResult = true;

        for (Map<String, Object> map : maps) {
            String machineId = (String) map.get("machineId");
            String installPath = (String) map.get("installPath");
            String serverName = (String) map.get("serverName");
            // Same leveldb path mapping as in createBaseConfig, so both methods address the same
            // file.
            if ("weaver-im-leveldb".equals(serverName)) {
                if (installPath.endsWith("weaver-im-leveldb") || installPath.endsWith(
                        "weaver-im-leveldb" + File.separator)) {
                    installPath = new File(installPath).getParentFile().getAbsolutePath();
                }
                if (installPath.endsWith("weaver-im-leveldb-install") || installPath.endsWith(
                        "weaver-im-leveldb-install/")) {
                    installPath = installPath + File.separator + "weaver-im";
                }
            }

            String configPath = installPath +
                    "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im-base.properties";

            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                writeLog("weaver-im", "", "machineId=" + machineId + "未查到相关服务器信息");
                return false;
            }

            try {
                writeLog("weaver-im", "", "开始更新weaver-im-base.properties文件的nacos账号密码，configPath=" + configPath +
                        ",username=" + username);

                // Existence is checked by machineId in both branches. The write uses PropUtil on
                // the local disk for the master monitor and the machine's ip otherwise.
                boolean exists = RemoteFileUtil.existsForMachineId(configPath, machineId);
                if (!exists) {
                    writeLog("weaver-im", "", configPath + "不存在，无需处理");
                    continue;
                }

                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                boolean result = true;
                if (masterMonitor) {
                    result = PropUtil.putSafeObjectProperties(configPath, propMap);
                } else {
                    result = RemoteFileUtil.updatePropFileObject(configPath, propMap,
                            machineInfoById.getIp());
                }

                if (!result) {
                    writeLog("weaver-im", "", "weaver-im-base.properties文件更新nacos账号密码失败");
                    finalResult = false;
                }
            } catch (Exception e) {
                writeErrorLog("weaver-im", "weaver-im-base.properties文件更新nacos账号密码发生异常，原因：",
                        e);
                return false;
            }
        }

        return finalResult;
    }

    /*更新weaver-im-fix.properties*/
    public boolean updateFixProp(String taskId, Map<String, Object> propMap) {
        // Fills the task's weaver-im-fix.properties under NACOS_FILE_PATH/<taskId>/target with
        // values from propMap and pushes it. Only keys already in the file are considered: a key
        // found in propMap is written with that value, and a key missing from propMap or an extra
        // propMap key is left out. Example: file keys A and B with propMap holding A=1 and C=2
        // write only A=1. The write result is not checked; the push result is returned.
        List<Map<String, Object>> maps = MicroServerManager.getInstance()
                .queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到IM的相关信息，taskId=" + taskId);
            return false;
        }

        String propPath =
                InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator +
                        "weaver-im-fix.properties";

        LogUtil.writeLog("weaver-im", "", "开始处理weaver-im-fix.properties，路径：" + propPath);

        // For a new task the template from ECOLOGY_SERVICE is copied over any existing file first.
        // A file still missing after that means there is nothing to update, and true is returned.
        if (ServiceUtil.isAdd(taskId)) {
            String source = InstallConstant.ECOLOGY_SERVICE + "weaver-im-fix.properties";
            FileUtil.copy(source, propPath, true);
        }

        File file = new File(propPath);
        if (!file.exists()) {
            LogUtil.writeLog("weaver-im", "", propPath + "文件不存在，无需处理");
            return true;
        }

        // setIMPort runs before the key loop, so any value it puts into propMap is visible to the
        // loop below.
        setIMPort(propPath, maps, propMap, taskId);
        Properties properties = PropUtil.getProperties(file);

        Map<String, Object> needMap = new HashMap<>();
        for (Object o : properties.keySet()) {
            String key = (String) o;
            Object value = propMap.get(key);
            if (value == null) {
                LogUtil.writeLog("weaver-im", "", "weaver-im-fix.properties中的key=" + key + "，" +
                        "在propMap中未获取到值");
                continue;
            }
            LogUtil.writeLog("weaver-im", "", "weaver-im-fix.properties中的key=" + key + "，" +
                    "在propMap中获取到值为：" + value);
            needMap.put(key, value);
        }

        // The write result is not checked; the push below sends whatever the file then holds.
        PropUtil.putSafeObjectProperties(propPath, needMap);

        boolean finalResult = pushFixProp(taskId, maps, propPath);

        return finalResult;
    }

    /*推送修改的配置文件*/
    private boolean pushFixProp(String taskId, List<Map<String, Object>> maps, String propPath) {
        // Delivers the fix file either to every node or to the config center. With local
        // configuration it appends the task's leveldb records to maps, which also changes the
        // caller's list, and copies the file into each node's config-center directory. With the
        // config center it pushes the file once as dataId weaver-im-fix.properties through
        // NacosUtil.pushNew and returns that result. A per-node failure sets the result to false
        // without stopping the loop.
        boolean finalResult = true;
        if (weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig(taskId)) {
            LogUtil.writeLog("weaver-im", "", "开始将配置文件推送到目标服务器");
            List<Map<String, Object>> leveldbMaps = MicroServerManager.getInstance()
                    .queryByServerNameAndTid("weaver-im-leveldb", taskId);
            if (ObjectUtils.isNotEmpty(leveldbMaps)) {
                maps.addAll(leveldbMaps);
            }

            for (Map<String, Object> map : maps) {
                String machineId = (String) map.get("machineId");
                String installPath = (String) map.get("installPath");
                String serverName = (String) map.get("serverName");

                // Unlike createBaseConfig, the path mapping here is applied to every record. An IM
                // path ending in neither leveldb form is unaffected.
                if (installPath.endsWith("weaver-im-leveldb") || installPath.endsWith(
                        "weaver-im-leveldb" + File.separator)) {
                    installPath = new File(installPath).getParentFile().getAbsolutePath();
                }
                if (installPath.endsWith("weaver-im-leveldb-install") || installPath.endsWith(
                        "weaver-im-leveldb-install/")) {
                    installPath = installPath + File.separator + "weaver-im";
                }
                String fixPropPath = installPath +
                        "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" +
                        "weaver-im-fix.properties";

                writeLog("weaver-im", "", "serverName=" + serverName + ",machineId=" + machineId + "," +
                        "fixPropPath=" + fixPropPath);

                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                if (org.springframework.util.ObjectUtils.isEmpty(machineInfoById)) {
                    LogUtil.writeLog("weaver-im", "", "machineId=" + machineId +
                            "，没有查到相关服务器信息");
                    finalResult = false;
                    continue;
                }

                boolean result = true;
                if (masterMonitor) {
                    try {
                        // The master monitor copies on its own disk with overwrite on and counts
                        // the copy as successful when the target exists afterwards.
                        FileUtil.copy(propPath, fixPropPath, true);
                        File fixFile = new File(fixPropPath);
                        result = fixFile.exists();
                    } catch (Exception e) {
                        writeErrorLog("weaver-im", "复制文件发生异常，原因：", e);
                        result = false;
                    }
                } else {
                    List<String> sendFiles = new ArrayList<>();
                    sendFiles.add(propPath);
                    // Other machines receive the file through HttpClient.postUpdateSecurity into
                    // the parent directory of fixPropPath; a blank response counts as a failure.
                    String s = HttpClient.postUpdateSecurity(machineInfoById.getIp(), false,
                            new File(fixPropPath).getParentFile().getAbsolutePath(), sendFiles);
                    LogUtil.writeLog("weaver-im", "", "发送文件结果：" + s);
                    if (StringUtils.isBlank(s)) {
                        result = false;
                    }
                }
                LogUtil.writeLog("weaver-im", "", "配置文件推送到目标服务器完成，ip=" + machineInfoById.getIp() +
                        "，结果：" + result);
                if (!result) {
                    finalResult = false;
                }
            }
            LogUtil.writeLog("weaver-im", "", "所有节点的配置文件已推送完成");
        } else {
            LogUtil.writeLog("weaver-im", "", "开始将配置文件推送到配置中心");

            finalResult = NacosUtil.pushNew("weaver-im-fix.properties", propPath);
            LogUtil.writeLog("weaver-im", "", "配置文件推送完成,结果：" + finalResult);
        }
        return finalResult;
    }

    //生成weaver-im-fix.properties，不存在进行处理
    public boolean createFixProp() {
        // Upgrade entry point. If the latest successful task has no weaver-im-fix.properties under
        // NACOS_FILE_PATH yet, it creates one from the first IM record's machine and pushes it; an
        // existing file returns true without pushing. On an exception a partly created file is
        // deleted, so the next run's existence check does not find it and the creation is tried
        // again.
        LogUtil.writeLog("weaver-im", "", "开始处理weaver-im-fix.properties");
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        String fixPropPath =
                InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator +
                        "weaver-im-fix.properties";

        File file = new File(fixPropPath);
        if (file.exists()) {
            LogUtil.writeLog("weaver-im", "", fixPropPath + "已存在，无需处理");
            return true;
        }

        //获取最新保存的安装信息
        List<Map<String, Object>> maps = MicroServerManager.getInstance()
                .queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到IM的相关信息，taskId=" + taskId);
            return false;
        }
        // Only the first IM record supplies the machine whose imConfig.txt is read; the result is
        // then pushed to all nodes.
        String machineId = (String) maps.get(0).get("machineId");
        String installPath = (String) maps.get(0).get("installPath");

        try {
            boolean fixProp = createFixProp(machineId, installPath, taskId, fixPropPath);
            if (!fixProp) {
                LogUtil.writeLog("weaver-im", "", "生成" + fixPropPath + "文件失败");
                return false;
            }
        } catch (Exception e) {
            writeErrorLog("生成weaver-im-fix.properties异常，原因：", e);
            if (file.exists()) {
                writeLog("weaver-im", "", "删除掉" + file.getAbsolutePath());
                file.delete();
            }
            return false;
        }

        boolean b = pushFixProp(taskId, maps, fixPropPath);
        if (!b) {
            LogUtil.writeLog("weaver-im", "", "发送" + "weaver-im-fix.properties" + "文件失败");
            return false;
        }

        LogUtil.writeLog("weaver-im", "", "处理weaver-im-fix.properties完成");
        return true;
    }

    /*生成weaver-im-fix.properties配置文件*/
    public boolean createFixProp(String machineId, String installPath, String taskId, String propPath) throws IOException {
        // Builds propPath from the template PACKAGE_PATH/config/weaver-im-fix.properties, taking
        // each template key's value from the machine's importantConfig/imConfig.txt where that
        // file has one. The task-level createFixProp marker limits this to one run per task and is
        // set only after the values were saved. With the marker set, the method returns true
        // without touching propPath. A missing template, imConfig.txt or MachineInfo returns
        // false.
        boolean b = checkSkip("createFixProp", taskId);
        if (b) {
            LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + "," +
                    "已同创建过" + "weaver-im-fix.properties" + "，无需再处理");
            return true;
        }
        //获取ip
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (ObjectUtils.isEmpty(machineInfoById)) {
            LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + ",未查到对应的服务器信息");
            return false;
        }

        //获取模板文件中的配置
        String weaverFixProp = InstallConstant.PACKAGE_PATH + "config" + File.separator + "weaver-im-fix.properties";

        File fixFile = new File(weaverFixProp);
        if (!fixFile.exists()) {
            LogUtil.writeLog("weaver-im", "", weaverFixProp + "文件不存在，需要确认一下");
            return false;
        }

        String ip = machineInfoById.getIp();
        LogUtil.writeLog("weaver-im", "", "获取的ip为：" + ip);
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        String monitorPath = new InstallBaseService().getMonitorPath(machineId);
        String domainsPath = XcUtils.transToDomainsPath(monitorPath);
        String configPath = "";

        Map<String, Object> configMap = new HashMap<>();
        if (masterMonitor) {
            configPath = monitorPath + File.separator + "app" + File.separator + "importantConfig" + File.separator
                    + "imConfig.txt";

            LogUtil.writeLog("weaver-im", "", "获取到的imConfig.txt配置路径为：" + configPath + ",ip=" + ip);

            File configFile = new File(configPath);
            // A missing imConfig.txt returns false without creating propPath.
            if (!configFile.exists()) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return false;
            }

            LogUtil.writeLog("weaver-im", "", "开始解析im的配置");
            Properties configProp = PropUtil.getProperties(configFile);
            for (String key : configProp.stringPropertyNames()) {
                configMap.put(key, configProp.getProperty(key));
            }
            LogUtil.writeLog("weaver-im", "", "已获取到configMap");
        } else {
            configPath = domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator
                    + "imConfig.txt";
            LogUtil.writeLog("weaver-im", "", "配置文件路径：" + configPath + ",ip:" + ip);
            boolean configExsits = RemoteFileUtil.exists(configPath, ip);
            if (!configExsits) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return false;
            }
            LogUtil.writeLog("weaver-im", "", "开始解析im的配置");
            configMap = RemoteFileUtil.getPropAll(configPath, ip);
            LogUtil.writeLog("weaver-im", "", "已获取到configMap");
        }

        Properties properties = PropUtil.getProperties(fixFile);

        Map<String, Object> needMap = new HashMap<>();
        for (Object o : properties.keySet()) {
            String key = (String) o;
            Object value = configMap.get(key);
            if (value == null) {
                LogUtil.writeLog("weaver-im", "", "weaver-im-fix.properties中的key=" + key + "，" +
                        "在imConfig.txt中未获取到值");
                continue;
            }
            LogUtil.writeLog("weaver-im", "", "weaver-im-fix.properties中的key=" + key + "，" +
                    "在propMap中获取到值为：" + value);
            needMap.put(key, value);
        }

        // The template is copied over propPath first, and the collected values are then written
        // into that copy.
        File file = new File(propPath);
        org.apache.commons.io.FileUtils.copyFile(fixFile, file);
        if (!file.exists()) {
            LogUtil.writeLog("weaver-im", "", "文件复制失败，source=" + fixFile.getAbsolutePath() + ",target=" + file.getAbsolutePath());
            return false;
        }

        boolean saved = PropUtil.putSafeObjectProperties(propPath, needMap);

        LogUtil.writeLog("weaver-im", "", "新增配置结果：" + saved);

        if (!saved) {
            LogUtil.writeLog("weaver-im", "", "配置文件处理失败");
            return false;
        }
        updateSuccessStep("createFixProp", taskId);
        return true;
    }

    //修改配置
    public JsonResponse updateImNginxConfigLinux(String taskId) {
        // Regenerates the IM-related nginx files and adds the /ws location on the nginx machine of
        // the latest successful task. It returns null both on success and when there is nothing to
        // do (no ansible-nginx directory, no nginx record, unknown machine, or weapp.conf already
        // routed), and a failed(...) response otherwise. Only the first nginx record is used, and
        // the taskId argument is passed only to setIMconfig.
        String nginxPath = InstallConstant.PACKAGE_PATH + "ansible-" + "nginx";
        File file = new File(nginxPath);
        if (!file.exists()) {
            writeLog("weaver-im", "", nginxPath + "目录不存在，不做im的nginx配置处理");
            return null;
        }

        String nginxTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> mapList =
                ServerMachineManager.getInstance().queryByTypeAndName(nginxTaskId, "around_server", "nginx");
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("weaver-im", "", "没有查到nginx的信息，无需处理");
            return null;
        }
        String machineId = (String) mapList.get(0).get("machine_id");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfoById == null) {
            writeLog("weaver-im", "", "machineId=" + machineId + "，没有查到对应服务器的信息");
            return null;
        }

        InstallAroundService installAroundService = new InstallAroundService();

        LinkedHashMap<String, Object> propMap = new LinkedHashMap<>();
        // IS_INSTALL_NGINX=false and the IM settings that setIMconfig adds are written into
        // nginx.yml before setNginxConfigByJava generates the files.
        propMap.put("IS_INSTALL_NGINX", false);

        installAroundService.setIMconfig(taskId, machineInfoById.getIp(), propMap);

        String nginxYml = nginxPath + File.separator + "nginx.yml";
        PropUtil.putSafeObjectProperties(nginxYml, propMap);
        writeLog("weaver-im", "", "开始生成nginx的配置");
        boolean b = installAroundService.setNginxConfigByJava(machineId);
        writeLog("weaver-im", "", "nginx的配置生成完成，结果：" + b);

        if (!b) {
            return failed("nginx的配置生成失败");
        }

        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        String installPath = (String) mapList.get(0).get("install_path");
        String confdPath = installPath + File.separator + "conf.d";

        // im.conf, 7070.conf and 5222.streamconf are always sent. The two SSL variants are added
        // only when an ssl_file directory exists under the nginx install path, checked on the
        // nginx machine.
        List<String> fileList = new ArrayList<>();
        fileList.add("im.conf");
        fileList.add("7070.conf");
        fileList.add("5222.streamconf");

        String sslPath = installPath + File.separator + "ssl_file";
        boolean exsitsSSl = RemoteFileUtil.existsForMachineId(sslPath, machineId);
        if (exsitsSSl) {
            fileList.add("5222-ssl.streamconf");
            fileList.add("7070-ssl.conf");
        }

        String resultPath =
                InstallConstant.PACKAGE_PATH + "ansible-nginx" + File.separator + "weaver.nginx" + File.separator + "result" + File.separator + machineId + File.separator;
        boolean sendResult = true;
        for (String s : fileList) {
            // Each generated file is looked up first in
            // ansible-nginx/weaver.nginx/result/<machineId>/. If it is missing there,
            // around_config/nginx/result/<machineId>/ is checked and, when it has the file,
            // becomes the directory for this and all later files. A file missing from both returns
            // a failure before the remaining files are sent.
            File configFile = new File(resultPath + s);
            if (!configFile.exists()) {
                String newResultPath =
                        InstallConstant.PACKAGE_PATH + "/around_config/nginx/result/" + machineId + File.separator;
                File newConfigFile = new File(newResultPath + s);
                if (!newConfigFile.exists()) {
                    return failed("nginx配置文件没有找到");
                }
                resultPath = newResultPath;
            }
            // A failed send is logged and remembered, but the remaining files are still sent
            // before the failure is returned.
            boolean result = sendFile(machineId, s, resultPath, confdPath);
            if (!result) {
                writeLog("weaver-im", "", "nginx配置文件" + s + "发送失败");
                sendResult = false;
            }
        }

        if (!sendResult) {
            return failed("nginx配置文件发送失败");
        }

        // This block is inserted into weapp.conf. It proxies /ws to the emessage7070 upstream as a
        // WebSocket (HTTP/1.1 with Upgrade and Connection headers), with 3600-second (one-hour)
        // read and send timeouts and access logging off.
        String ws = "location /ws {\n" +
                "                root html;\n" +
                "                index index.html index.htm index.jsp;\n" +
                "                proxy_pass http://emessage7070;\n" +
                "                proxy_read_timeout 3600;\n" +
                "                proxy_send_timeout 3600;\n" +
                "                proxy_redirect off;\n" +
                "                proxy_http_version 1.1;\n" +
                "                proxy_set_header Upgrade $http_upgrade;\n" +
                "                proxy_set_header Connection \"upgrade\";\n" +
                "                proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\n" +
                "                proxy_set_header X-Real-IP $remote_addr;\n" +
                "                proxy_set_header Host $http_host;\n" +
                "                access_log off;\n" +
                "        }";

        String weappConf = confdPath + File.separator + "weapp.conf";

        List<String> contend =
                RemoteFileUtil.getLineContendForMachineId(weappConf, machineId);

        // The lines are joined only for searching. Any occurrence of the upstream URL counts as
        // already configured, which keeps repeated calls from inserting the block again.
        if (String.join(",", contend).contains("http://emessage7070")) {
            writeLog("weaver-im", "", "weapp.conf中已包含了http://emessage7070，无需新增");
            return null;
        }

        List<String> newlist = new ArrayList<>();
        // The block is inserted once before each line containing /papi/proxy/sapi/em; a file with
        // no such line is written back unchanged.
        for (int i = 0; i < contend.size(); i++) {
            if (!contend.get(i).contains("/papi/proxy/sapi/em")) {
                newlist.add(contend.get(i));
            } else {
                newlist.add(ws);
                newlist.add(contend.get(i));
            }
        }

        writeLog("weaver-im", "", "开始备份原先的weapp.conf");
        // The original is copied to weapp.conf.imbak first, and the new content is written only
        // after that backup succeeds.
        boolean copyResult = RemoteFileUtil.copyFileForMachineId(weappConf, weappConf + ".imbak", machineId);
        writeLog("weaver-im", "", "备份完成，结果：" + copyResult);

        if (!copyResult) {
            return failed("备份weapp.conf失败");
        }

        writeLog("weaver-im", "", "开始生成新的weapp.conf");
        boolean writeResult =
                RemoteFileUtil.writeToFile(weappConf, String.join(System.lineSeparator(), newlist), machineId);
        writeLog("weaver-im", "", "新的weapp.conf生成完成，结果：" + writeResult);
        if (!writeResult) {
            return failed("新的weapp.conf生成完成失败");
        }
        return null;

    }

    /*使用私有化部署，修改E10的nginx文件*/
    private JsonResponse updateE10ImConfig(String confdPath, String machineId, String taskId) {
        String e10Conf = confdPath + File.separator + "e10.conf";
        List<String> contend =
                RemoteFileUtil.getLineContendForMachineId(e10Conf, machineId);
        if (!String.join(",", contend).contains("10.12.253.57:27000")) {
            writeLog("weaver-im", "", "e10.conf中不包含10.12.253.57:27000，无需处理");
            return null;
        }

        //获取最新保存的安装信息
        List<Map<String, Object>> maps = MicroServerManager.getInstance()
                .queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            return failed("没有查到weaver-im的相关信息，taskId=" + taskId);
        }

        List<String> newlist = new ArrayList<>();

        for (int i = 0; i < contend.size(); i++) {
            if (!contend.get(i).contains("10.12.253.57:27000")) {
                newlist.add(contend.get(i));
            } else {
                for (Map<String, Object> map : maps) {
                    String ip = (String) map.get("ip");
                    newlist.add(ip + ":27000");
                }
            }
        }
        return null;
    }


    /*获取im中配置的e10登录地址*/
    public String getE10InnerUrl() {
        // Reads e10LoginHttp from im_comm.yml under the installPath of the first weaver-im record
        // of the latest successful task: locally on the master monitor, by ip otherwise. As a side
        // effect it copies im_comm.yml to im_comm.yml.bak when no backup exists yet. It returns an
        // empty string when there is no task or record. Otherwise the value is returned as read,
        // with no blank check here; createBaseConfig() rejects a blank one.
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (StringUtils.isBlank(taskId)) {
            writeLog("weaver-im", "", "没有查到安装完成的任务");
            return "";
        }
        List<Map<String, Object>> maps = MicroServerManager.getInstance()
                .queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到IM的相关信息，taskId=" + taskId);
            return "";
        }

        Map<String, Object> map = maps.get(0);
        String path = (String) map.get("installPath");

        String ip = (String) map.get("ip");
        String machineId = (String) map.get("machineId");

        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        String commYml = path + "/config/etc/im_comm.yml";
        String e10Url = "";
        if (masterMonitor) {
            e10Url = PropUtil.getProperties(commYml,
                    "e10LoginHttp");
        } else {
            e10Url = RemoteFileUtil.getPropValue(commYml, "e10LoginHttp", ip);
        }

        boolean exists = RemoteFileUtil.existsForMachineId(commYml + ".bak", machineId);
        if (!exists) {
            writeLog("weaver-im", "", "备份一下" + commYml);
            boolean b = RemoteFileUtil.copyFileForMachineId(commYml, commYml + ".bak", machineId);
            writeLog("weaver-im", "", "备份完成，结果：" + b);
        }

        writeLog("weaver-im", "", "通过im的" + commYml + "配置获取到的E10访问地址为：" + e10Url);

        return e10Url;
    }

    /**
     * True when im_comm.yml under installPath has a non-blank weaverImProperties entry, read
     * locally for the master monitor and through ip otherwise.
     */
    public boolean hasUseIMprop(String installPath, String machineId, String ip) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        String commYml = installPath + "/config/etc/im_comm.yml";
        String weaverImProperties = "";
        if (masterMonitor) {
            weaverImProperties = PropUtil.getProperties(commYml,
                    "weaverImProperties");
        } else {
            weaverImProperties = RemoteFileUtil.getPropValue(commYml, "weaverImProperties", ip);
        }

        writeLog("weaver-im", "", "通过im的" + commYml + "配置获取到的E10访问地址为：" + weaverImProperties);
        return StringUtils.isNotBlank(weaverImProperties);
    }


    //生成leveldb的installPath配置
    public boolean updateLeveldbInstallPath() {

        // Adds WEAVER_IM_LEVELDB_INSTALL and WEAVER_IM_LEVELDB_LOG to each leveldb machine's
        // importantConfig/imConfig.txt, derived from the parent of the record's install_path. For
        // example, /opt/weaver-im-leveldb-install/weaver-im-leveldb gives
        // /opt/weaver-im-leveldb-install and /opt/weaver-im-leveldb-install/log. A missing
        // imConfig.txt or an INSTALL value already present returns true immediately, so records
        // after it are not visited. An unknown machine or a failed write returns false.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");

        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到leveldb的安装记录，无需处理安装路径");
            return true;
        }
        InstallBaseService installBaseService = new InstallBaseService();

        for (Map<String, Object> map : mapList) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");

            String monitorPath = installBaseService.getMonitorPath(machineId);
            String domainsPath = XcUtils.transToDomainsPath(monitorPath);

            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                LogUtil.writeLog("weaver-im", "",
                        "没有查到machineId=" + machineId + "的相关信息");
                return false;
            }
            String ip = machineInfoById.getIp();

            String configPath = "";

            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                configPath = monitorPath + File.separator + "app"
                        + File.separator + "importantConfig" + File.separator
                        + "imConfig.txt";

                File file = new File(configPath);
                if (!file.exists()) {
                    LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                    return true;
                }

                String properties = PropUtil.getProperties(configPath,
                        "WEAVER_IM_LEVELDB_INSTALL");

                LogUtil.writeLog("weaver-im", "", "获取到的leveldb的installPath路径为：" + properties);

                if (StringUtils.isNotBlank(properties)) {
                    LogUtil.writeLog("weaver-im", "", configPath + "中已存在leveldb的installPath配置，无需处理");
                    return true;
                }

                String leveldbInstallPath = new File(installPath).getParentFile().getAbsolutePath();
                Map<String, Object> leveldbMap = new HashMap<>();
                leveldbMap.put("WEAVER_IM_LEVELDB_INSTALL", leveldbInstallPath);
                leveldbMap.put("WEAVER_IM_LEVELDB_LOG", leveldbInstallPath + "/log");

                boolean b = PropUtil.putSafeObjectProperties(configPath,
                        leveldbMap);
                LogUtil.writeLog("weaver-im", "", "新增leveldb的installPath路径为" + leveldbInstallPath + "，结果：" + b);
                if (!b) {
                    return false;
                }
            } else {
                configPath = domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator
                        + "imConfig.txt";
                LogUtil.writeLog("weaver-im", "", "配置文件路径：" + configPath + ",ip:" + ip);

                boolean exists = RemoteFileUtil.exists(configPath, ip);
                if (!exists) {
                    LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                    return true;
                }

                String propValue = RemoteFileUtil.getPropValue(configPath, "WEAVER_IM_LEVELDB_INSTALL", ip);
                LogUtil.writeLog("weaver-im", "", "获取到的leveldb的installPath路径为：" + propValue);
                if (StringUtils.isNotBlank(propValue)) {
                    LogUtil.writeLog("weaver-im", "", configPath + "中已存在leveldb的installPath配置，无需处理");
                    return true;
                }

                String leveldbInstallPath = new File(installPath).getParentFile().getAbsolutePath();
                Map<String, Object> leveldbMap = new HashMap<>();
                leveldbMap.put("WEAVER_IM_LEVELDB_INSTALL", leveldbInstallPath);
                leveldbMap.put("WEAVER_IM_LEVELDB_LOG", leveldbInstallPath + "/log");

                boolean b = RemoteFileUtil.updatePropFileObject(configPath, leveldbMap, ip);
                LogUtil.writeLog("weaver-im", "", "新增leveldb的installPath路径为" + leveldbInstallPath + "，结果：" + b);
                if (!b) {
                    return false;
                }
            }
        }

        return true;
    }

    //需要修改路径 同时增加shell脚本
    public boolean updatePathAndAddInclude() {
        // Repoints leveldb records whose install_path ends in weaver-im-leveldb to the parent
        // directory, after giving that parent a bin directory with helper scripts.
        // createLeveldbShell generates the scripts into PACKAGE_PATH/imShell when that directory
        // is absent, and each file in it is then sent to <parent>/bin unless already present.
        // Records with other paths are skipped. An unknown machine, a script still missing after
        // sending, or a record not found again after the update returns false.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");

        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到leveldb的安装记录，无需处理安装路径");
            return true;
        }

        String imShell = InstallConstant.PACKAGE_PATH + "imShell";

        File file = new File(imShell);
        if (!file.exists()) {
            boolean leveldbShell = createLeveldbShell(imShell);
            if (!leveldbShell) {
                LogUtil.writeLog("weaver-im", "", "imShell下边的文件生成失败，path=" + imShell);
                return false;
            }
        }

        InstallBaseService installBaseService = new InstallBaseService();

        for (Map<String, Object> map : mapList) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");

            File imFile = new File(installPath);
            if (!imFile.getAbsolutePath().endsWith("weaver-im-leveldb")) {
                LogUtil.writeLog("weaver-im", "", "installPath=" + imFile.getAbsolutePath() + ",不是以weaver-im-leveldb" +
                        "结尾，无需处理");
                continue;
            }


            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                LogUtil.writeLog("weaver-im", "",
                        "没有查到machineId=" + machineId + "的相关信息");
                return false;
            }
            String ip = machineInfoById.getIp();


            File leveldbFile = new File(installPath);
            String binPath = leveldbFile.getParentFile().getAbsolutePath() + File.separator + "bin";


            // file.list() returns every name in imShell, so any file placed there is sent, not
            // only the three generated ones. sendFile's own result is ignored, and success is
            // judged by the existence check after it.
            for (String s : file.list()) {
                boolean exists = RemoteFileUtil.existsForMachineId(binPath + File.separator + s, machineId);
                if (exists) {
                    LogUtil.writeLog("weaver-im", "", "文件" + binPath + File.separator + s + "已存在，无需复制");
                } else {
                    sendFile(machineId, s, file.getAbsolutePath(), binPath);
                    boolean b = RemoteFileUtil.existsForMachineId(binPath + File.separator + s, machineId);
                    if (!b) {
                        LogUtil.writeLog("weaver-im", "", "leveldb启动脚本复制失败，source=" + file.getAbsolutePath() + File.separator + s + ",target=" + binPath + File.separator + s);
                        return false;
                    }
                }
            }

            String id = (String) map.get("id");

            LogUtil.writeLog("weaver-im", "", "修改id=" + id + "的leveldb的安装路径为：" +
                    leveldbFile.getParentFile().getAbsolutePath());

            // The stored path becomes the parent, e.g. /opt/weaver-im-leveldb-install. It no
            // longer ends in weaver-im-leveldb, so a later run skips this record.
            MicroServerManager.getInstance().updateInstallPath(id, leveldbFile.getParentFile().getAbsolutePath());


            // The record is read back by the same id only to confirm and log the new path.
            Map<String, Object> byServerId = ServerMachineManager.getInstance().getByServerId(id);
            if (ObjectUtils.isNotEmpty(byServerId)) {
                LogUtil.writeLog("weaver-im", "", "路径修改完成，修改后的路径为：" + byServerId.get("install_path"));
            } else {
                LogUtil.writeLog("weaver-im", "", "id=" + id + ",未查到其相关信息");
                return false;
            }
        }
        return true;
    }

    //生成leveldb的启动脚步
    public boolean createLeveldbShell(String shellPath) {
        // Writes include.sh, start-all.sh and stop-all.sh into shellPath as UTF-8 and checks after
        // each write that the file is not empty, returning false at the first empty one.
        // include.sh sets im_root_path to the parent of the current directory and lists
        // weaver-im-leveldb as its only service. The other two scripts cd into their own directory
        // before sourcing it, so im_root_path becomes the parent of their bin directory.
        // start-all.sh runs rm_old_cfg.sh and stop-all.sh, waits 5 seconds, then runs each
        // service's start.sh; stop-all.sh runs each stop.sh.
        String incluedContent = "#!/bin/bash\n" +
                "\n" +
                "# im服务的根目录路径\n" +
                "pathPwd=$(pwd)\n" +
                "cd ..\n" +
                "im_root_path=$(pwd)\n" +
                "cd $pathPwd\n" +
                "\n" +
                "# 完整的服务名列表\n" +
                "server_list=(\n" +
                "    weaver-im-leveldb\n" +
                ")";

        String includePath = shellPath + File.separator + "include.sh";
        FileUtil.writeString(incluedContent, includePath, "utf-8");

        boolean notEmpty = FileUtil.isNotEmpty(new File(includePath));
        if (!notEmpty) {
            LogUtil.writeLog("weaver-im", "", "include.sh生成失败，内容是空的");
            return false;
        }

        String startShell = "#!/bin/bash\n" +
                "\n" +
                "currDirPath=$(cd $(dirname $0); pwd)\n" +
                "cd $currDirPath\n" +
                "source $currDirPath/include.sh\n" +
                "sh $currDirPath/rm_old_cfg.sh\n" +
                "\n" +
                "echo \"正在停止服务\"\n" +
                "sh $im_root_path/bin/stop-all.sh\n" +
                "echo \"停止服务完成\"\n" +
                "\n" +
                "sleep 5\n" +
                "\n" +
                "for server in ${server_list[@]}\n" +
                "do\n" +
                "  sh $im_root_path/$server/start.sh\n" +
                "  echo \"server is starting : \"$server\n" +
                "done\n" +
                "\n" +
                "echo \"IM服务启动完成\"";
        String startPath = shellPath + File.separator + "start-all.sh";
        FileUtil.writeString(startShell, startPath, "utf-8");
        boolean startNotEmpty = FileUtil.isNotEmpty(new File(startPath));
        if (!startNotEmpty) {
            LogUtil.writeLog("weaver-im", "", "start-all.sh生成失败，内容是空的");
            return false;
        }

        String stopShell = "#!/bin/bash\n" +
                "\n" +
                "currDirPath=$(cd $(dirname $0); pwd)\n" +
                "cd $currDirPath\n" +
                "source $currDirPath/include.sh\n" +
                "\n" +
                "echo \"正在停止IM服务...\"\n" +
                "for server in ${server_list[@]}\n" +
                "do\n" +
                "  sh $im_root_path/$server/stop.sh\n" +
                "  echo \"server is stoping : \"$server\n" +
                "done\n" +
                "\n" +
                "echo \"IM服务已停止\"";
        String stopPath = shellPath + File.separator + "stop-all.sh";
        FileUtil.writeString(stopShell, stopPath, "utf-8");
        boolean stopNotEmpty = FileUtil.isNotEmpty(new File(stopPath));
        if (!stopNotEmpty) {
            LogUtil.writeLog("weaver-im", "", "stop-all.sh生成失败，内容是空的");
            return false;
        }

        return true;
    }

    //生成leveldb下边的weaver-im.properties
    public boolean createLeveldbImProp() throws Exception {
        // Gives each separate leveldb node a copy of weaver-im.properties in its weaver-im web
        // application when it has none. It acts only with local configuration and asks
        // NacosUtil.getPropFile to place weaver-im.properties in PACKAGE_PATH/imConfigTemp. If
        // that file is then absent, it returns true without sending anything. Existing target
        // files are never replaced, and a failed send sets the result to false while the loop
        // continues.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");

        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到leveldb的安装记录，无需处理leveldb下边的weaver-im.properties");
            return true;
        }

        boolean useLocalConfig = weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig();
        if (!useLocalConfig) {
            LogUtil.writeLog("weaver-im", "", "不使用本地配置，无需处理leveldb下边的weaver-im.properties");
            return true;
        }

        String localImPropPath = InstallConstant.PACKAGE_PATH + "imConfigTemp";
        NacosUtil.getPropFile("weaver-im.properties", localImPropPath);

        File file = new File(localImPropPath + File.separator + "weaver-im.properties");
        if (!file.exists()) {
            LogUtil.writeLog("weaver-im", "", "没有获取到weaver-im.properties，无需处理leveldb下边的weaver-im.properties");
            return true;
        }

        boolean finalResult = true;
        for (Map<String, Object> map : mapList) {
            String installPath = (String) map.get("install_path");
            String machineId = (String) map.get("machine_id");

            // Same installPath mapping as createBaseConfig, so the file goes into
            // weaver-im-leveldb-install/weaver-im.
            if (installPath.endsWith("weaver-im-leveldb") || installPath.endsWith(
                    "weaver-im-leveldb" + File.separator)) {
                installPath = new File(installPath).getParentFile().getAbsolutePath();
            }
            if (installPath.endsWith("weaver-im-leveldb-install") || installPath.endsWith(
                    "weaver-im-leveldb-install/")) {
                installPath = installPath + File.separator + "weaver-im";
            }
            String imPropPath =
                    installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" +
                            "weaver-im.properties";

            boolean exists = RemoteFileUtil.existsForMachineId(imPropPath, machineId);
            if (exists) {
                LogUtil.writeLog("weaver-im", "", "leveldb下边的weaver-im.properties已存在，无需处理,路径="
                        + imPropPath);
            } else {
                writeLog("weaver-im", "", "开始复制weaver-im.properties，machineId=" + machineId + ",source=" + localImPropPath + ",target=" + imPropPath);
                boolean b = sendFile(machineId, "weaver-im.properties", localImPropPath, new File(imPropPath).getParent());
                writeLog("weaver-im", "", "weaver-im.properties复制结果：" + b);
                if(!b) {
                    finalResult = false;
                }
            }

        }

        return finalResult;
    }


    /**
     * 给机器添加一个单独的leveldb的配置文件
     *
     * @return true
     */
    public boolean addSplitImConfig() {
        // When at least one weaver-im-leveldb record exists, writes leveldbAlone=1 into
        // package/config/leveldb.conf under the monitor path of every weaver-im machine. The
        // master monitor sets the key with putSafeProperties. Other machines get the file written
        // through RemoteFileUtil.writeToFile with that single line as its whole content. Results
        // are not checked, and the method returns true.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");

        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("weaver-im", "", "没有独立的leveldb，无需处理");
            return true;
        }

        List<Map<String, Object>> imMapList = ServerMachineManager.getInstance().queryByServerName("weaver-im");
        for (Map<String, Object> map : imMapList) {
            String machineId = (String) map.get("machine_id");
            String monitorPath = getMonitorPath(machineId);

            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();

            //是否是master监测
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                String leveldbConfig =
                        monitorPath + File.separator + "package" + File.separator + "config" + File.separator + "leveldb.conf";
                PropUtil.putSafeProperties(leveldbConfig, "leveldbAlone", "1");
            } else {
                String domainsPath = XcUtils.transToDomainsPath(monitorPath);
                LogUtil.writeLog("weaver-im", "", "ip=" + ip + ",domainsPath=" + domainsPath);

                String leveldbConfig =
                        domainsPath + File.separator + "package" + File.separator + "config" + File.separator + "leveldb.conf";

                RemoteFileUtil.writeToFile(leveldbConfig,
                        "leveldbAlone=1", machineId);
            }
        }


        return true;
    }

}
