/*
 * Installs one or more secondev extension services for an install task and connects them to the
 * gateways, nginx, JVM options and a database setting. autoInstall runs the steps in a fixed order
 * and stops at the first step that returns a non-null JsonResponse. Most steps read the task's
 * MicroServerDetail rows, where each row carries a group name and a derived server name. File work
 * happens in a per-task folder under the package path, in its source, target and change
 * subfolders. On the master monitor machine files are edited directly; on other machines they are
 * edited through remote file calls or HTTP uploads.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.WinRegUtil;
import weaver.monitor.util.PropUtil;

/**
 * Step methods that return JsonResponse follow one rule: null means "carry on" and any other value
 * is the failure to hand back. Boolean helpers return true on success. The nginx steps find the
 * nginx row under the last successful task id, not under the task being installed.
 */
public class InstallSecdevService extends InstallBaseService {

    /**
     * Drives the full install for one task id. Any exception thrown by a step is logged and
     * becomes a generic failure, so a JsonResponse is always returned. Success is returned only
     * after every step has returned null and the task's rows have been moved to the success task
     * id.
     */
    public JsonResponse autoInstall(String taskId) {

        try {
            writeLog("开始安装二开扩展服务");

            // A non-null result from the JDK step is returned unchanged, so later steps never run
            // without a JDK.
            JsonResponse response = createJdkByTid(taskId);
            if (response != null) {
                return response;
            }
            // Route and mapping configs are rewritten and pushed before the new services are
            // installed and started. If any of the four config updates fails, install is not
            // attempted.
            boolean result = this.updateConfig(taskId);
            if (!result) {
                writeLog("updateSecdevConfig处理失败");
                return failed("配置处理失败");
            }
            // One InstallMicroService instance is reused for installing, recording the version and
            // starting.
            InstallMicroService installMicroService = new InstallMicroService();
            response = installMicroService.incrementInstallMicroServer(taskId);
            if (response != null) {
                return response;
            }

            // This step does nothing when Nacos-backed config is in use. With local config, it
            // copies per-service config files into each machine's config-center folder before the
            // services start.
            response = this.pushSecondevLocalConfig(taskId);
            if (response != null) {
                return response;
            }

            // 更新安装版本
            response = installMicroService.updateInstallVersion(taskId);
            if (response != null) {
                return response;
            }
            // The services are started before images are built and before the JVM discovery
            // options, MD5 manifest and database setting are written.
            response = installMicroService.incrementStartServer(taskId);
            if (response != null) {
                return response;
            }
            InstallContainerService installContainerService = new InstallContainerService();
            response = installContainerService.makingImages(taskId);
            if (response != null) {
                return response;
            }
            // Only has an effect on a standalone deployment; otherwise it returns null at once.
            response = this.updateJvmOptions(taskId);
            if (response != null) {
                return response;
            }
            response = this.createMD5(taskId);
            if (response != null) {
                return response;
            }
            response = this.updateEcodeSystemConfig(taskId);
            if (response != null) {
                return response;
            }
            // This runs only after every step has succeeded. The task's machine rows and SQL log
            // rows are re-keyed to the success task id and the task record is deleted. Later
            // lookups by the success task id, such as those made by the nginx helpers, then
            // include the new services.
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();

            ServerMachineManager.getInstance().updateTaskId(taskId, successTaskId);
            SqlFileLogInfoManager.getInstance().updateTaskId(taskId, successTaskId);
            ServerInstallTaskManager.getInstance().deleteTask(taskId);
        } catch (Exception ex) {
            // Because all steps share this catch, a failing step leaves the steps before it
            // applied. The task record is kept, since deleteTask was not reached.
            writeErrorLog("扩展二开服务发生异常，原因：", ex);
            return failed("扩展二开服务发生异常");
        }
        writeLog("扩展二开服务安装完成");
        return successed(true);
    }

    /**
     * Rebuilds the detail rows for the secondev service of a task, and is skipped unless the task
     * installs the extension. Old rows are deleted first, then each machine row gets a group name
     * from its position in the query result. Example: three rows give groups extend, extend1 and
     * extend2, with server names where "secondev" becomes "secondev-extend", "secondev-extend1"
     * and "secondev-extend2".
     */
    public void updateSecondevMicroDetail(String taskId) {

        if (!this.isInstallExtendSecdev(taskId)) {
            return;
        }
        deleteMicroDetail("weaver-secondev-service", taskId);
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", "weaver-secondev-service");
        for (int i = 0; i < mapList.size(); i++) {
            // The first row has no numeric suffix, and row i gets suffix i. Group names therefore
            // depend on the order queryByTypeAndName2 returns rows in.
            String groupName = "extend";
            if (i > 0) {
                groupName += i;
            }
            Map<String, Object> map = mapList.get(i);
            String subServiceName = "weaver-secondev-service".replace("secondev", "secondev-" + groupName);
            // The row's id links this detail to its machine row. pushSecondevLocalConfig and the
            // nginx helpers later read it back through selectByServerId.
            saveMicroDetail((String) map.get("id"), "weaver-secondev-service", subServiceName, groupName, taskId);

        }


    }

    /**
     * Each update runs only if the one before it succeeded. A failure leaves the earlier files
     * already changed and the later ones untouched.
     */
    public boolean updateConfig(String taskId) {
        /*
        1.修改weaver.properties，新增二开扩展服务的映射weaver.services[服务名]=服务名
        2.修改weaver-gateway-custom-route.properties，新增二开扩展服务的路由
        3.修改weaver-open-gateway-custom-route.properties，新增二开扩展服务的路由
        4.修改二开扩展服务的配置文件
         */

        writeLog("开始更新weaver.properties新增二开新服务的映射关系");
        boolean updateWeaverPropResult = this.updateWeaverProp(taskId);
        writeLog("weaver.properties新增二开新服务的映射关系更新完成，结果：" + updateWeaverPropResult);
        if (!updateWeaverPropResult) {
            writeLog("weaver.properties更新失败");
            return false;
        }
        writeLog("开始更新weaver-gateway-custom-route.properties");
        boolean updateCustomGatewayResult = this.updateCustomGateway(taskId);
        writeLog("更新weaver-gateway-custom-route.properties完成，结果：" + updateCustomGatewayResult);
        if (!updateCustomGatewayResult) {
            writeLog("weaver-gateway-custom-route.properties更新失败");
            return false;
        }
        writeLog("开始更新weaver-open-gateway-custom-route.properties");
        boolean updateCustomOpenGatewayResult = this.updateCustomOpenGateway(taskId);
        writeLog("更新weaver-open-gateway-custom-route.properties完成，结果：" + updateCustomOpenGatewayResult);
        if (!updateCustomOpenGatewayResult) {
            writeLog("weaver-open-gateway-custom-route.properties更新失败");
            return false;
        }
        writeLog("开始更新扩展服务的配置文件");
        boolean updateSecdevPropResult = this.updateSecdevProp(taskId);
        writeLog("更新扩展服务的配置文件完成，结果：" + updateSecdevPropResult);
        if (!updateSecdevPropResult) {
            writeLog("更新扩展服务的配置文件失败");
            return false;
        }
        return true;
    }

    /**
     * Adds one mapping key per distinct server name, where the key wraps the name in services[...]
     * and the value is the name itself. All keys go into a single pushConfig call for the task's
     * nacos folder. An empty detail list still calls pushConfig, with an empty map.
     */
    public boolean updateWeaverProp(String taskId) {
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        MicroServerDetail detail = new MicroServerDetail();
        detail.setTaskId(taskId);
        List<MicroServerDetail> microServerDetails = detailService.selectByCondition(detail);
        Map<String, Object> propMap = new HashMap<>();
        for (MicroServerDetail microServerDetail : microServerDetails) {

            // Since each value equals its own server name, a repeated name would only rewrite the
            // same entry. The check simply skips the repeat.
            Object existVal = propMap.get("weaver.services[" + microServerDetail.getServerName() + "]");
            if ((microServerDetail.getServerName()).equals(existVal)) {
                continue;
            }
            propMap.put("weaver.services[" + microServerDetail.getServerName() + "]", microServerDetail.getServerName());
        }
        boolean pushConfigResult = this.pushConfig(InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator, "weaver.properties", propMap);

        if (!pushConfigResult) {
            writeLog("weaver.properties更新二开服务的映射关系，更新失败");
            return false;
        }
        return true;
    }

    /**
     * Appends one Spring Cloud Gateway route per group to the gateway custom route file and pushes
     * the result to Nacos under DEFAULT_GROUP. Numbering continues after routes already in the
     * fetched file. Groups whose server name is already a route id are skipped, so running it
     * again adds nothing new.
     */
    public boolean updateCustomGateway(String taskId) {
        // With local config there is no Nacos route file to edit. Returning true lets updateConfig
        // continue to the next file.
        if (NacosService.useLocalConfig()) {
            return true;
        }
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        MicroServerDetail detail = new MicroServerDetail();
        detail.setTaskId(taskId);
        Map<String, Object> groupMap = new HashMap<>();
        String dataId = "weaver-gateway-custom-route.properties";
        List<MicroServerDetail> microServerDetails = detailService.selectByCondition(detail);
        String path = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId;
        String sourceFolder = path + File.separator + "source";
        String targetFile = path + File.separator + "target" + File.separator + dataId;
        // These are the starting values for a file with no routes: the first appended route gets
        // index 0 and order -10.
        int index = -1;
        int order = 0;
        String sourcePathAll = sourceFolder + File.separator + dataId;
        try {
            // The file is first fetched from Nacos into the task's source folder. If nothing
            // arrives, the bundled copy under ECOLOGY_SERVICE is used and also copied into source.
            // Index and order are read from the file only when the Nacos copy exists.
            NacosUtil.getPropFile(dataId, sourceFolder);
            File sourceFile = new File(sourcePathAll);
            if (!sourceFile.exists()) {
                sourcePathAll = InstallConstant.ECOLOGY_SERVICE + dataId;
                FileUtils.copyFile(new File(sourcePathAll), new File(sourceFolder + File.separator + dataId));
            } else {
                index = getLastIndex(sourcePathAll);
                order = getLastOrder(sourcePathAll);
            }
            // FileUtils.copyFile creates the target folder if needed. FileUtil.write then replaces
            // the file's contents with the merged lines.
            FileUtils.copyFile(new File(sourcePathAll), new File(targetFile));
        } catch (Exception ex) {
            writeErrorLog("复制文件异常，原因：", ex);
            return false;
        }
        // The merged output is the source file's lines followed by the appended blocks. Existing
        // routes are kept as they were.
        List<String> content = FileUtil.getLineContendByChart(new File(sourcePathAll), "utf-8");
        for (int i = 0; i < microServerDetails.size(); i++) {
            String groupName = microServerDetails.get(i).getGroupName();
            String serverName = microServerDetails.get(i).getServerName();
            // groupMap is used only as a set of groups already handled in this run. Several detail
            // rows with the same group produce a single route, taken from the first such row.
            Object existVal = groupMap.get(groupName);
            if (existVal != null) {
                continue;
            }
            // A route counts as existing when some routes[n].id value equals the server name
            // exactly.
            boolean exsits = isExsits(serverName, sourcePathAll);

            if (exsits) {
                continue;
            }
            List<String> addConfigs = new ArrayList<>();


            // Each new route takes the next index and an order 10 lower. Example: with a highest
            // index of 3 and a lowest order of -20, two new groups get index 4 with order -30 and
            // index 5 with order -40. In Spring Cloud Gateway a lower order is matched first, so
            // the new routes take precedence over the existing ones.
            index += 1;
            order -= 10;
            // Each property line is preceded by the same marker comment line, which the file
            // format uses as written here.
            addConfigs.add("#{\"type\" : \"env\"}");
            addConfigs.add("spring.cloud.gateway.custom.routes[" + index + "].id=" + serverName);
            addConfigs.add("#{\"type\" : \"env\"}");
            addConfigs.add("spring.cloud.gateway.custom.routes[" + index + "].uri=lb://${weaver.services[" + serverName + "]:" + serverName + "}");

            addConfigs.add("#{\"type\" : \"env\"}");
            addConfigs.add("spring.cloud.gateway.custom.routes[" + index + "].predicates[0]=Path=/api/secondev/" + groupName + "/**,/papi/secondev/" + groupName + "/**");
            addConfigs.add("#{\"type\" : \"env\"}");
            addConfigs.add("spring.cloud.gateway.custom.routes[" + index + "].filters[0]=StripPrefix=0");
            addConfigs.add("#{\"type\" : \"env\"}");
            addConfigs.add("spring.cloud.gateway.custom.routes[" + index + "].order=" + order);
            // The two blank lines separate this route block from the next.
            addConfigs.add("");
            addConfigs.add("");
            content.addAll(addConfigs);
            groupMap.put(groupName, "");
        }
        // Lines are joined with the platform line separator, so the written file uses the local
        // line endings.
        boolean write = FileUtil.write(targetFile, String.join(System.lineSeparator(), content));
        if (!write) {
            return false;
        }
        // Setting nacos.push=0 in the install config keeps the merged file local and still reports
        // success.
        String push = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
        if (StringUtils.isNotBlank(push) && ("0").equals(push)) {
            LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件到nacos");
            return true;
        }
        boolean result = NacosUtil.pushConfig("DEFAULT_GROUP", dataId, targetFile);
        if (!result) {
            LogUtil.writeLog("nacos_push", "", "文件路径：" + targetFile + "推送失败");
            return result;
        }

        return true;
    }

    public boolean updateCustomOpenGateway(String taskId) {
        if (NacosService.useLocalConfig()) {
            return true;
        }
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        MicroServerDetail detail = new MicroServerDetail();
        detail.setTaskId(taskId);
        Map<String, Object> groupMap = new HashMap<>();
        String dataId = "weaver-open-gateway-custom-route.properties";
        List<MicroServerDetail> microServerDetails = detailService.selectByCondition(detail);
        String path = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId;
        String sourceFolder = path + File.separator + "source";
        String targetFile = path + File.separator + "target" + File.separator + dataId;
        // Same default numbering as the other gateway file: the first new route gets index 0 and
        // order -10 when the file has none.
        int index = -1;
        int order = 0;
        String sourcePathAll = sourceFolder + File.separator + dataId;
        try {
            NacosUtil.getPropFile(dataId, sourceFolder);
            File sourceFile = new File(sourcePathAll);
            if (!sourceFile.exists()) {
                sourcePathAll = InstallConstant.ECOLOGY_SERVICE + dataId;
                FileUtils.copyFile(new File(sourcePathAll), new File(sourceFolder + File.separator + dataId));
            } else {
                index = getLastIndex(sourcePathAll);
                order = getLastOrder(sourcePathAll);
            }
            FileUtils.copyFile(new File(sourcePathAll), new File(targetFile));
        } catch (Exception ex) {
            writeErrorLog("复制文件异常，原因：", ex);
            return false;
        }
        List<String> content = FileUtil.getLineContendByChart(new File(sourcePathAll), "utf-8");
        for (int i = 0; i < microServerDetails.size(); i++) {
            String groupName = microServerDetails.get(i).getGroupName();
            String serverName = microServerDetails.get(i).getServerName();
            Object existVal = groupMap.get(groupName);
            if (existVal != null) {
                continue;
            }
            boolean exsits = isExsits(serverName, sourcePathAll);

            if (exsits) {
                continue;
            }
            List<String> addConfigs = new ArrayList<>();


            index += 1;
            order -= 10;
            addConfigs.add("#{\"type\" : \"env\"}");
            addConfigs.add("spring.cloud.gateway.custom.routes[" + index + "].id=" + serverName);
            addConfigs.add("#{\"type\" : \"env\"}");
            addConfigs.add("spring.cloud.gateway.custom.routes[" + index + "].uri=lb://${weaver.services[" + serverName + "]:" + serverName + "}");

            addConfigs.add("#{\"type\" : \"env\"}");
            // Only the sapi prefix is routed here. The api and papi prefixes go through the other
            // gateway file.
            addConfigs.add("spring.cloud.gateway.custom.routes[" + index + "].predicates[0]=Path=/sapi/secondev/" + groupName + "/**");
            addConfigs.add("#{\"type\" : \"env\"}");
            addConfigs.add("spring.cloud.gateway.custom.routes[" + index + "].filters[0]=StripPrefix=0");
            addConfigs.add("#{\"type\" : \"env\"}");
            addConfigs.add("spring.cloud.gateway.custom.routes[" + index + "].order=" + order);
            addConfigs.add("");
            addConfigs.add("");
            content.addAll(addConfigs);
            groupMap.put(groupName, "");
        }
        boolean write = FileUtil.write(targetFile, String.join(System.lineSeparator(), content));
        if (!write) {
            return false;
        }
        String push = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
        if (StringUtils.isNotBlank(push) && ("0").equals(push)) {
            LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件到nacos");
            return true;
        }
        boolean result = NacosUtil.pushConfig("DEFAULT_GROUP", dataId, targetFile);
        if (!result) {
            LogUtil.writeLog("nacos_push", "", "文件路径：" + targetFile + "推送失败");
            return result;
        }

        return true;
    }

    /**
     * For each group, builds that group's config file (the detail's data id) from the parent
     * service's config. It adds two permission-exclude paths for /api/secondev/<group> and pushes
     * the target copy to Nacos. The first exception or failed push returns false, and groups not
     * yet handled are then skipped.
     */
    public boolean updateSecdevProp(String taskId) {
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        MicroServerDetail detail = new MicroServerDetail();
        detail.setTaskId(taskId);
        Map<String, Object> groupMap = new HashMap<>();
        List<MicroServerDetail> microServerDetails = detailService.selectByCondition(detail);
        for (MicroServerDetail microServerDetail : microServerDetails) {
            String groupName = microServerDetail.getGroupName();
            Object existVal = groupMap.get(groupName);
            if (existVal != null) {
                continue;
            }
            Map<String, Object> propMap = new HashMap<>();
            propMap.put("weaver.permission.path.exclude[0]", "/api/secondev/" + groupName);
            propMap.put("weaver.permission.path.exclude[1]", "/api/secondev/" + groupName + "/**");
            String path = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId;
            String targetPropFile = path + File.separator + "change" + File.separator + microServerDetail.getDataId();
            String securityConfig = path + File.separator + "target" + File.separator + microServerDetail.getDataId();
            try {
                // The parent service's micro record supplies the data id to fetch. Every group
                // starts from that shared parent config and is then saved under its own data id.
                Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(microServerDetail.getServerNameParent());
                String dataId = (String) micro.get("data_id");
                String sourcePropFolder = path + File.separator + "source" + File.separator;
                NacosUtil.getPropFile(dataId, sourcePropFolder);
                String sourcePropFile = path + File.separator + "source" + File.separator + dataId;
                File sourceFile = new File(sourcePropFile);
                // When Nacos returned no file, the bundled copy of the parent config is used
                // instead.
                if (!sourceFile.exists()) {
                    sourcePropFile = InstallConstant.ECOLOGY_SERVICE + dataId;
                }
                // The parent config is copied into source under the group's data id and into
                // target, where it will be edited and pushed.
                FileUtils.copyFile(new File(sourcePropFile), new File(sourcePropFolder + File.separator + microServerDetail.getDataId()));
                FileUtils.copyFile(new File(sourcePropFile), new File(securityConfig));
            } catch (Exception ex) {
                writeErrorLog("复制文件异常，原因：", ex);
                return false;
            }

            // The same keys are written into the change copy and the target copy. Only the target
            // copy is pushed.
            PropUtil.putSafeObjectProperties(targetPropFile, propMap);
            PropUtil.putSafeObjectProperties(securityConfig, propMap);
            // The group is marked as handled only after both writes, so a later detail row with
            // the same group is skipped.
            groupMap.put(groupName, propMap);
            String push = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
            // With nacos.push=0 this moves on to the next group rather than returning. Every
            // group's files are still written locally.
            if (StringUtils.isNotBlank(push) && ("0").equals(push)) {
                LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件到nacos");
                continue;
            }
            boolean result = NacosUtil.pushConfig("DEFAULT_GROUP", microServerDetail.getDataId(), securityConfig);
            if (!result) {
                LogUtil.writeLog("nacos_push", "", "文件路径：" + securityConfig + "推送失败");
                return result;
            }
        }

        return true;
    }

    /**
     * Returns the highest n among keys of the form routes[n].id, or -1 when there are none, so the
     * caller's next index starts at 0. Example: keys routes[2].id and routes[11].id give 11,
     * because the numbers are compared as integers, not as text.
     */
    public Integer getLastIndex(String targetFile) {
        Map<String, Object> properties = PropUtil.getPropertiesByRegex(targetFile, "^spring\\.cloud\\.gateway\\.custom\\.routes\\[\\d+\\]\\.id$");
        if (ObjectUtils.isEmpty(properties)) {
            return -1;
        }
        // find() takes the first bracketed number in the key, which is the route index because the
        // key regex allows no bracket before it.
        Pattern pattern = Pattern.compile("\\[(\\d+)\\]");
        Set<String> keySet = properties.keySet();
        int maxIndex = keySet.stream()
                .map(pattern::matcher)
                .filter(Matcher::find)
                .mapToInt(matcher -> Integer.parseInt(matcher.group(1)))
                .max()
                .orElse(-1);
        return maxIndex;
    }

    /**
     * Returns the smallest routes[n].order value, or 0 when there are none. Example: orders 0, -10
     * and -30 give -30, so the next route is placed at -40. Values are trimmed and blank ones are
     * ignored before parsing.
     */
    public Integer getLastOrder(String targetFile) {
        Map<String, Object> properties = PropUtil.getPropertiesByRegex(targetFile, "^spring\\.cloud\\.gateway\\.custom\\.routes\\[\\d+\\]\\.order$");
        if (ObjectUtils.isEmpty(properties)) {
            return 0;
        }
        Collection<Object> values = properties.values();
        List<String> list = new ArrayList<>();
        for (Object value : values) {
            list.add((String) value);
        }
        int minOrder = list.stream()
                .map(String::trim)
                .filter(str -> !str.isEmpty())
                .map(Integer::parseInt)
                .min(Integer::compareTo)
                .get();
        return minOrder;
    }

    /**
     * Reports whether any routes[n].id value equals serverName exactly. A file with no route ids
     * gives false.
     */
    public boolean isExsits(String serverName, String targetFile) {
        Map<String, Object> properties = PropUtil.getPropertiesByRegex(targetFile, "^spring\\.cloud\\.gateway\\.custom\\.routes\\[\\d+\\]\\.id$");
        if (ObjectUtils.isEmpty(properties)) {
            return false;
        }
        Collection<Object> values = properties.values();

        boolean contains = values.contains(serverName);
        return contains;
    }


    /**
     * Runs only with local config. For each server row of the task, it fills the service's
     * config-center folder with config files from the task's target folder. A file missing from
     * target is fetched from Nacos, and if that fails or throws, the method fails at once. A
     * target entry that is a directory does not stop the loop, but the method fails after every
     * machine has been handled.
     */
    public JsonResponse pushSecondevLocalConfig(String taskId) {
        if (!NacosService.useLocalConfig()) {
            return null;
        }
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if (ObjectUtils.isEmpty(mapList)) {
            String msg = "未查到服务的信息";
            writeLog(msg);
            return failed(msg);
        }
        // Stays true unless some config entry turns out to be a directory. It is checked only
        // after the loop.
        boolean copyConfig = true;
        writeLog("开始复制配置文件");
        String targetPath = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator + "target";
        for (Map<String, Object> map : mapList) {
            String id = (String) map.get("id");
            MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
            // The detail for this machine row supplies the group's data id and group name, which
            // are used when the secondev properties file is renamed.
            MicroServerDetail detail = detailService.selectByServerId(id);
            String dataId = detail.getDataId();
            String groupName = detail.getGroupName();
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");
            String serverName = (String) map.get("server_name");
            // IM servers are skipped entirely and keep their config-center folder as it is.
            if ("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)) {
                continue;
            }
            // This folder, under the service's install path, is both the list of files to refresh
            // and the place they are copied to.
            String sourceFile = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
            // master节点直接操作本地配置文件，其他节点通过http接口操作
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                File file = new File(sourceFile);
                if (!file.exists()) {
                    writeLog(sourceFile + "路径不存在,无需处理配置");
                    continue;
                }
                String[] list = file.list();
                if (ObjectUtils.isEmpty(list)) {
                    writeLog(sourceFile + "下边没有文件");
                    continue;
                }
                // Arrays.asList returns a fixed-size list, so the names are copied into an
                // ArrayList before remove and add. The env properties file is moved to the end,
                // and added even if it was not listed. Example: [a, env, b] becomes [a, b, env].
                List<String> newList = new ArrayList<>(Arrays.asList(list));
                // weaver-env.properties放在最后执行
                newList.remove("weaver-env.properties");
                newList.add("weaver-env.properties");

                for (String s : newList) {
                    String target = targetPath + File.separator + s;
                    // Only the master branch skips the IM properties file. The remote branch sends
                    // every listed file.
                    if ("weaver-im.properties".equals(s)) {
                        continue;
                    }
                    File configFile = new File(target);
                    // A missing file is fetched from Nacos straight into targetPath. If it is
                    // still missing afterwards, the whole method fails at once, without looking at
                    // the other files or machines.
                    if (!configFile.exists()) {
                        // 如果本地没有配置，就从nacos上获取
                        try {
                            NacosUtil.getPropFile(s, targetPath);
                            if (!configFile.exists()) {
                                writeLog("获取配置文件" + s + "失败");
                                return failed("获取配置文件失败");
                            }
                        } catch (Exception ex) {
                            writeErrorLog("获取配置文件异常，原因：", ex);
                            return failed("获取配置文件异常");
                        }
                    }
                    if (configFile.isDirectory()) {
                        writeLog(targetPath + File.separator + s + "是个目录，不做处理");
                        copyConfig = false;
                        continue;
                    }
                    // The generic secondev properties file is replaced on the machine by the
                    // group's own file. The target copy is saved under the data id, the two
                    // exclude paths are added, the generic file is deleted from config-center, and
                    // the renamed file is copied in.
                    if (s.equals("weaver-secondev-service.properties")) {
                        cn.hutool.core.io.FileUtil.copy(target, targetPath + File.separator + dataId, true);
                        Map<String, Object> propMap = new HashMap<>();
                        propMap.put("weaver.permission.path.exclude[0]", "/api/secondev/" + groupName);
                        propMap.put("weaver.permission.path.exclude[1]", "/api/secondev/" + groupName + "/**");
                        PropUtil.putSafeObjectProperties(targetPath + File.separator + dataId, propMap);
                        // 删除目标文件
                        cn.hutool.core.io.FileUtil.del(new File(sourceFile + File.separator + s));
                        cn.hutool.core.io.FileUtil.copy(targetPath + File.separator + dataId, sourceFile + File.separator + dataId, true);
                    } else {
                        // Other files overwrite the same-named file in config-center (the true
                        // flag allows overwriting).
                        cn.hutool.core.io.FileUtil.copy(target, sourceFile + File.separator + s, true);
                    }
                }
            } else {
                // Remote machines are reached by IP for the exists check and the HTTP upload, and
                // by machine id for the listing and the delete.
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                if (ObjectUtils.isEmpty(machineInfoById)) {

                }
                boolean exists = RemoteFileUtil.exists(sourceFile, machineInfoById.getIp());
                if (!exists) {
                    writeLog(sourceFile + "路径不存在,无需处理配置");
                    continue;
                }
                List<String> strings = RemoteFileUtil.fileList(sourceFile, machineId);
                if (ObjectUtils.isEmpty(strings)) {
                    writeLog(sourceFile + "下边没有文件");
                    continue;
                }
                // weaver-env.properties放在最后执行
                strings.remove("weaver-env.properties");
                strings.add("weaver-env.properties");
                for (String s : strings) {
                    String target = targetPath + File.separator + s;
                    File configFile = new File(target);
                    if (!configFile.exists()) {
                        try {
                            NacosUtil.getPropFile(s, targetPath);
                            if (!configFile.exists()) {
                                writeLog("获取配置文件" + s + "失败");
                                return failed("获取配置文件失败");
                            }
                        } catch (Exception ex) {
                            writeErrorLog("获取配置文件异常，原因：", ex);
                            return failed("获取配置文件异常");
                        }
                    }
                    if (configFile.isDirectory()) {
                        writeLog(targetPath + File.separator + s + "是个目录，不做处理");
                        copyConfig = false;
                        continue;
                    }
                    if (s.equals("weaver-secondev-service.properties")) {
                        cn.hutool.core.io.FileUtil.copy(target, targetPath + File.separator + dataId, true);
                        Map<String, Object> propMap = new HashMap<>();
                        propMap.put("weaver.permission.path.exclude[0]", "/api/secondev/" + groupName);
                        propMap.put("weaver.permission.path.exclude[1]", "/api/secondev/" + groupName + "/**");
                        PropUtil.putSafeObjectProperties(targetPath + File.separator + dataId, propMap);
                        // The generic file is deleted remotely by machine id. The group file is
                        // then uploaded into the same folder over HTTP.
                        RemoteFileUtil.deleteFileForMachineId(sourceFile + File.separator + s, machineId);
                        List<String> sendFiles = new ArrayList<>();
                        sendFiles.add(targetPath + File.separator + dataId);
                        HttpClient.postUpdateSecurity(machineInfoById.getIp(), false, sourceFile, sendFiles);
                    } else {
                        List<String> sendFiles = new ArrayList<>();
                        sendFiles.add(target);
                        HttpClient.postUpdateSecurity(machineInfoById.getIp(), false, sourceFile, sendFiles);
                    }
                }
            }
        }
        if (!copyConfig) {
            writeLog("复制配置文件失败");
            return failed("复制配置文件失败");
        }
        return null;
    }

    /**
     * Appends the group name of the secondev detail for this task and machine to the given path.
     * Example: /opt/app with group extend1 gives /opt/app/extend1.
     */
    public String getSecondevInstallPath(String taskId, String machineId, String newInstallPath) {
        MicroServerDetail detail = getDetail(taskId, "weaver-secondev-service", machineId);
        String groupName = detail.getGroupName();
        return newInstallPath + File.separator + groupName;
    }

    /**
     * Runs the three nginx edits in order: upstream blocks, location blocks, then the include line
     * that loads the location file. The first non-null response stops the rest.
     */
    public JsonResponse updateNginxConfig(String taskId) {
        JsonResponse response = this.updateSecondevUpstream(taskId);
        if (response != null) {
            return response;
        }
        response = this.updateSecondevLocation(taskId);
        if (response != null) {
            return response;
        }
        response = this.updateWeappConf();
        if (response != null) {
            return response;
        }
        return null;
    }

    /**
     * Appends location blocks for the new services to secdev-extend.location on the first nginx
     * row of the success task. A missing file is treated as empty. An existing file is first
     * backed up to .bak.
     */
    public JsonResponse updateSecondevLocation(String taskId) {
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> nginxMapList = ServerMachineManager.getInstance().queryByTypeAndName(successTaskId, "around_server", "nginx");
        if (ObjectUtils.isEmpty(nginxMapList)) {
            String msg = "没有查询到nginx的相关信息，taskId=" + successTaskId;
            writeLog(msg);
            return failed(msg);
        }
        // When nginx is marked as installed externally, its config is left alone and this counts
        // as success.
        if (isServerHadInstall("nginx")) {
            String msg = "nginx选择了外部安装，无需处理二开的配置";
            writeLog(msg);
            return null;
        }
        // Only the first nginx row is edited, even if the query returns more than one.
        Map<String, Object> nginxMap = nginxMapList.get(0);
        String machineId = (String) nginxMap.get("machine_id");
        String installPath = (String) nginxMap.get("install_path");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();

        // master节点直接修改本地文件，其他节点远程修改
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String s = installPath + File.separator + "conf.d" + File.separator + "secdev-extend.location";

        if (masterMonitor) {
            File file = new File(s);
            List<String> lineContend = new ArrayList<>();
            if (file.exists()) {
                FileUtil.copyFileUsingFileChannels(s, s + ".bak");
                lineContend = FileUtil.getLineContendByChart(file, "utf-8");
            }
            // getSecondevLocation appends to the list it is given and returns that same list.
            lineContend = getSecondevLocation(taskId, lineContend);
            FileUtil.write(s, String.join(System.lineSeparator(), lineContend));
        } else {
            List<String> lineContend = new ArrayList<>();
            if (RemoteFileUtil.existsForMachineId(s, machineId)) {
                RemoteFileUtil.copyFile(s, s + ".bak", ip);
                lineContend = RemoteFileUtil.getLineContend(s, ip);
            }
            lineContend = getSecondevLocation(taskId, lineContend);
            RemoteFileUtil.writeToFile(s, String.join(System.lineSeparator(), lineContend), machineId);
        }
        writeLog("处理二开的upstream完成");
        return null;
    }

    /**
     * Appends upstream blocks for the new services to the nginx conf file on the first nginx row,
     * using upstream.conf on Windows. A missing file is treated as empty. An existing one is
     * backed up to .bak first.
     */
    public JsonResponse updateSecondevUpstream(String taskId) {
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> nginxMapList = ServerMachineManager.getInstance().queryByTypeAndName(successTaskId, "around_server", "nginx");
        if (ObjectUtils.isEmpty(nginxMapList)) {
            String msg = "没有查询到nginx的相关信息，taskId=" + successTaskId;
            writeLog(msg);
            return failed(msg);
        }
        if (isServerHadInstall("nginx")) {
            String msg = "nginx选择了外部安装，无需处理二开的配置";
            writeLog(msg);
            return null;
        }
        Map<String, Object> nginxMap = nginxMapList.get(0);
        String machineId = (String) nginxMap.get("machine_id");
        String installPath = (String) nginxMap.get("install_path");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();

        // master节点直接修改本地文件，其他节点远程修改；windows下upstream写在upstream.conf中
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String s = installPath + File.separator + "conf.d" + File.separator + "e10.conf";
        if (isWindows()) {
            s = installPath + File.separator + "conf.d" + File.separator + "upstream.conf";

        }

        if (masterMonitor) {
            File file = new File(s);
            List<String> lineContend = new ArrayList<>();
            if (file.exists()) {
                FileUtil.copyFileUsingFileChannels(s, s + ".bak");
                lineContend = FileUtil.getLineContendByChart(file, "utf-8");
            }
            // Servers whose name, without "-service", already appears in the file are skipped, so
            // running this again does not add duplicate upstreams.
            lineContend = getSecondevUpstream(taskId, lineContend);
            FileUtil.write(s, String.join(System.lineSeparator(), lineContend));
        } else {
            List<String> lineContend = new ArrayList<>();
            if (RemoteFileUtil.existsForMachineId(s, machineId)) {
                RemoteFileUtil.copyFile(s, s + ".bak", ip);
                lineContend = RemoteFileUtil.getLineContend(s, ip);
            }
            lineContend = getSecondevUpstream(taskId, lineContend);
            RemoteFileUtil.writeToFile(s, String.join(System.lineSeparator(), lineContend), machineId);
        }
        writeLog("处理二开的upstream完成");
        return null;
    }

    /**
     * Adds an include of secdev-extend.location above each line containing "location /error_403"
     * in weapp.conf, or in front.conf on Windows. A missing or empty file is a failure. A file
     * that already mentions secdev-extend.location is left unchanged, which keeps repeated runs
     * from stacking includes.
     */
    public JsonResponse updateWeappConf() {
        writeLog("开始处理二开的weappConf");
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> nginxMapList = ServerMachineManager.getInstance().queryByTypeAndName(successTaskId, "around_server", "nginx");
        if (ObjectUtils.isEmpty(nginxMapList)) {
            String msg = "没有查询到nginx的相关信息，taskId=" + successTaskId;
            writeLog(msg);
            return failed(msg);
        }
        if (isServerHadInstall("nginx")) {
            String msg = "nginx选择了外部安装，无需处理二开的配置";
            writeLog(msg);
            return null;
        }
        Map<String, Object> nginxMap = nginxMapList.get(0);
        String machineId = (String) nginxMap.get("machine_id");
        String installPath = (String) nginxMap.get("install_path");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();

        // master节点直接修改本地文件，其他节点远程修改；windows下修改front.conf
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String s = installPath + File.separator + "conf.d" + File.separator + "weapp.conf";
        if (isWindows()) {
            s = installPath + File.separator + "conf.d" + File.separator + "front.conf";

        }

        if (masterMonitor) {
            File file = new File(s);
            if (!file.exists()) {
                String msg = "nginx的配置文件不存在，path=" + s + ",ip=" + ip;
                writeLog(msg);
                return failed(msg);
            }
            List<String> lineContend = FileUtil.getLineContendByChart(file, "utf-8");
            if (ObjectUtils.isEmpty(lineContend)) {
                String msg = "nginx的配置文件内容为空，path=" + s + ",ip=" + ip;
                writeLog(msg);
                return failed(msg);
            }
            List<String> newlist = new ArrayList<>();
            // Joining the lines lets a single contains check search the whole file for the
            // include.
            if (String.join(",", lineContend).contains("secdev-extend.location")) {
                return null;
            }
            for (String line : lineContend) {
                if (line.contains("location /error_403")) {
                    // On the master machine the include uses the absolute conf.d path. Example:
                    // the line "location /error_403 {" is preceded by "include
                    // <installPath>/conf.d/secdev-extend.location;".
                    newlist.add("include " + installPath + File.separator + "conf.d" + File.separator + "secdev-extend.location;");
                    newlist.add(line);
                } else {
                    newlist.add(line);
                }
            }
            // The backup is written only once a change is certain. The early returns above leave
            // no .bak file.
            FileUtil.copyFileUsingFileChannels(s, s + ".bak");
            FileUtil.write(s, String.join(System.lineSeparator(), newlist));
        } else {
            if (!RemoteFileUtil.exists(s, ip)) {
                String msg = "nginx的配置文件不存在，path=" + s + "，ip=" + ip;
                writeLog(msg);
                return failed(msg);
            }
            List<String> lineContend = RemoteFileUtil.getLineContend(s, ip);
            if (ObjectUtils.isEmpty(lineContend)) {
                String msg = "nginx的配置文件内容为空，path=" + s + ",ip=" + ip;
                writeLog(msg);
                return failed(msg);
            }
            List<String> newlist = new ArrayList<>();
            if (String.join(",", lineContend).contains("secdev-extend.location")) {
                return null;
            }
            for (String line : lineContend) {
                if (line.contains("location /error_403")) {
                    // The remote branch writes the bare file name, so nginx resolves the include
                    // relative to its own configuration directory.
                    newlist.add("include secdev-extend.location;");
                    newlist.add(line);
                } else {
                    newlist.add(line);
                }
            }
            RemoteFileUtil.copyFile(s, s + ".bak", ip);
            RemoteFileUtil.writeToFile(s, String.join(System.lineSeparator(), newlist), machineId);
        }
        writeLog("处理二开的weappConf完成");
        return null;
    }

    public List<String> getSecondevUpstream(String taskId, List<String> lineContend) {
        if (!NacosService.useLocalConfig()) {
            return null;
        }
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if (ObjectUtils.isEmpty(mapList)) {
            String msg = "未查到服务的信息";
            writeLog(msg);
            return null;
        }
        Map<String, String> serverMap = new HashMap<>();
        for (Map<String, Object> map : mapList) {
            String id = (String) map.get("id");
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();
            String serverPort = (String) map.get("server_port");
            MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
            MicroServerDetail detail = detailService.selectByServerId(id);
            String serverName = detail.getServerName();
            // A server is skipped when its shortened name appears anywhere in the existing lines,
            // not only as an upstream name.
            if (String.join(",", lineContend).contains(serverName.replace("-service", ""))) {
                continue;
            }
            String s = serverMap.get(serverName);
            if (StringUtils.isNotBlank(s)) {
                // Further machines of the same server are added to its entry on new lines, each
                // ending in ";".
                s += System.lineSeparator() + ip + ":" + serverPort + ";";
            } else {
                s = ip + ":" + serverPort + ";";
            }
            serverMap.put(serverName, s);
        }
        List<String> upstreamList = new ArrayList<>();
        // HashMap iteration order is not defined, so the order of the blocks can differ from run
        // to run.
        serverMap.forEach((k, v) -> {

            if (isWindows()) {
                upstreamList.add("upstream " + k.replace("-service", "") + " {");
                upstreamList.add("    server  " + v);
                upstreamList.add("}\n");
            } else {
                upstreamList.add("upstream " + k.replace("-service", "") + " {");
                upstreamList.add("        server  " + v);
                upstreamList.add("");
                // The Linux blocks add health-check directives that poll /sapi/framework/health
                // every 1000 ms. One success marks a server up and two failures mark it down. The
                // Windows blocks have no checks.
                upstreamList.add("        check interval=1000 rise=1 fall=2 timeout=1000 type=http;");
                upstreamList.add("        check_http_send \"GET /sapi/framework/health HTTP/1.0\\r\\n\\r\\n\";");
                upstreamList.add("        check_http_expect_alive http_2xx http_3xx;");
                upstreamList.add("}\n");
            }


        });
        lineContend.addAll(upstreamList);
        return lineContend;
    }

    /**
     * Returns the given lines followed by one copy of the bundled secdev-extend.location template
     * per new server name, or null when local config is off or no server rows exist. Each copy is
     * adapted to its group and upstream, and a blank line follows each copy.
     */
    public List<String> getSecondevLocation(String taskId, List<String> lineContend) {
        if (!NacosService.useLocalConfig()) {
            return null;
        }
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if (ObjectUtils.isEmpty(mapList)) {
            String msg = "未查到服务的信息";
            writeLog(msg);
            return null;
        }
        Map<String, String> serverMap = new HashMap<>();
        for (Map<String, Object> map : mapList) {
            String id = (String) map.get("id");
            MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
            MicroServerDetail detail = detailService.selectByServerId(id);
            String serverName = detail.getServerName();
            String groupName = detail.getGroupName();
            if (String.join(",", lineContend).contains(serverName.replace("-service", ""))) {
                continue;
            }
            String s = serverMap.get(serverName);
            // Only the first row of each server name is used, so a server running on several
            // machines gets one location set.
            if (StringUtils.isNotBlank(s)) {
                continue;
            }
            serverMap.put(serverName, "/secondev/" + groupName);
        }
        String resource = InstallConstant.PACKAGE_PATH + "around_config" + File.separator + "secdev-extend.location";
        List<String> defaultContent = FileUtil.getLineContend(new File(resource), "utf-8");
        List<String> locationList = new ArrayList<>();

        serverMap.forEach((k, v) -> {
            String replace;
            for (String s : defaultContent) {
                // Every "/secondev" in the template gains the group suffix, and the template's
                // placeholder upstream name becomes the server name without "-service". Example:
                // with group extend1, "/api/secondev/x" becomes "/api/secondev/extend1/x".
                replace = s.replace("/secondev", v).replace("weaver-secdev", k.replace("-service", ""));
                locationList.add(replace);
            }
            locationList.add("");

        });
        lineContend.addAll(locationList);
        return lineContend;
    }

    public JsonResponse updateJvmOptions(String taskId) {
        if (!isStandAlone()) {
            return null;
        }
        if (isWindows()) {
            return updateWinJvmOptions(taskId);
        }
        // -Dweaver.remote.discovery.server-addr=http://localhost:8088
        String jvmargs = this.getJvmargs("E10", "-Dweaver.remote.discovery.server-addr=");
        writeLog("获取到的discovery地址为：" + jvmargs);
        // If no discovery address is configured, nothing is written and the step still succeeds.
        if (StringUtils.isBlank(jvmargs)) {
            writeLog("没有获取到的discovery地址，不做处理");
            return null;
        }
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if (ObjectUtils.isEmpty(mapList)) {
            String msg = "未查到服务的信息";
            writeLog(msg);
            return null;
        }
        for (Map<String, Object> map : mapList) {
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();
            String serverPort = (String) map.get("server_port");
            String serverName = (String) map.get("server_name");
            // Only rows of the generic secondev service are used. Rows for other server names are
            // skipped.
            if (!"weaver-secondev-service".equals(serverName)) {
                continue;
            }
            String url = "http://" + ip + ":" + serverPort;
            // A URL already in the list is not added again, so running this again leaves the
            // option unchanged.
            if (jvmargs.contains(url)) {
                continue;
            }
            jvmargs += "," + url;
        }
        String value = "-Dweaver.remote.discovery.server-addr=" + jvmargs;
        writeLog("更新E10的jvm参数，value=" + value);
        boolean updated = this.updateJvmargs("E10", value);
        if (!updated) {
            return failed("更新jvmargs失败");
        }
        return null;
    }

    public JsonResponse updateWinJvmOptions(String taskId) {
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if (ObjectUtils.isEmpty(mapList)) {
            String msg = "未查到服务的信息";
            writeLog(msg);
            return null;
        }
        List<String> secondevUrls = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();
            String serverPort = (String) map.get("server_port");
            secondevUrls.add("http://" + ip + ":" + serverPort);
        }

        List<ServerInfo> e10ServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        // HKLM\SOFTWARE\WOW6432Node\Apache Software Foundation\Procrun 2.0\weaver_E10\Parameters\Java\Options
        // -Dweaver.remote.discovery.server-addr=http://localhost:8089
        for (ServerInfo e10ServerInfo : e10ServerInfos) {
            String regeditPath = "HKLM\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\weaver_E10\\Parameters\\Java";
            List<String> optionsTmp = WinRegUtil.queryVLine(regeditPath, "Options");
            // 备份注册表每个节点的旧的java参数
            File confBackupDir = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "configTmp" + File.separator + "winReg");
            if (!confBackupDir.exists()) {
                confBackupDir.mkdirs();
            }
            // Colons are removed and the space is replaced with an underscore in the current time,
            // so the backup name is a valid file name and differs from one backup to the next.
            File confSrcBackUpFile = new File(confBackupDir.getAbsolutePath(), "Options" + DateUtil.now().replace(":", "").replace(" ", "_") + ".txt");
            cn.hutool.core.io.FileUtil.writeLines(optionsTmp, confSrcBackUpFile, "utf-8");
            writeLog("修改注册表:" + regeditPath + " Options" + "已备份:" + confSrcBackUpFile.getAbsolutePath());
            // An empty Options value is only logged. The registry is not written in that case.
            if (optionsTmp.isEmpty()) {
                writeLog("修改注册表:" + regeditPath + " Options结果:查询为空");
            } else {
                List<String> options = new ArrayList<>();
                boolean existConf = false;
                for (String option : optionsTmp) {
                    if (option.trim().startsWith("-Dweaver.remote.discovery.server-addr=")) {
                        existConf = true;
                        List<String> urls = Arrays.asList(option.trim().substring("-Dweaver.remote.discovery.server-addr=".length()).split(","));
                        secondevUrls.removeAll(urls);
                        if (!secondevUrls.isEmpty()) {
                            String line = option.trim() + "," + String.join(",", secondevUrls);
                            options.add(line);
                        } else {
                            // When no candidate is new, the original line is kept as it was,
                            // untrimmed.
                            options.add(option);
                        }
                    } else {
                        options.add(option);
                    }
                }
                // Without a server-addr line, a new one listing every candidate URL is added at
                // the end of Options.
                if (!existConf) {
                    options.add("-Dweaver.remote.discovery.server-addr=" + String.join(",", secondevUrls));
                }
                String regModifyRs = WinRegUtil.modifyMultiValue(regeditPath, "Options", options);
                writeLog("修改注册表:" + regeditPath + " Options结果:" + regModifyRs);
            }
        }
        return null;
    }

    /**
     * Makes sure the merge folder for this task holds the secondev service's md5 JSON file. An
     * existing file is left as it is. Otherwise the bundled copy from the md5Indo folder is copied
     * in. A missing bundled copy, or a file that still does not exist after the copy, fails the
     * install.
     */
    public JsonResponse createMD5(String taskId) {
        writeLog("开始处理md5和taskId");
        String path = InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest/merge/[taskId]/[serverName]/target/[serverName].json";
        path = path.replace("[taskId]", taskId).replace("[serverName]", "weaver-secondev-service");
        File file = new File(path);
        if (file.exists()) {
            return null;
        }
        String sourcePath = InstallConstant.ECOLOGY_PROJECT + File.separator + "md5Indo" + File.separator + "weaver-secondev-service"+".json";
        File sourceFile =new File(sourcePath);
        if(!sourceFile.exists()){
            writeLog(sourcePath+"文件不存在，阻断安装");
            return failed("md5文件不存在");
        }
        // The copy helper is given only a path, so the parent folders are created here first.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileUtil.copyFileUsingFileChannels(InstallConstant.ECOLOGY_PROJECT + File.separator + "md5Indo" + File.separator + "weaver-secondev-service" + ".json", path);
        File targetFile = new File(path);
        writeLog("处理结果：" + targetFile.exists());
        if (!targetFile.exists()) {
            return failed("md5处理失败");
        }
        return null;
    }


    /**
     * Appends this task's distinct secondev server names to the comma-separated value of one row
     * in the system config table, reached through the connection for the given data id. Example:
     * "a,b" with servers x and y becomes "a,b,x,y", or "a,b,y,x", since HashSet order is not
     * fixed. The connection is closed in the finally block on every path.
     */
    public JsonResponse updateEcodeSystemConfig(String taskId) {
        String sql = "SELECT DATA_VALUE FROM ECOD_SYSTEM_CONFIG WHERE DATA_KEY = 'weaver.ecode.secdevjar.deploy.viewservice'";
        String updateSql = "update ecod_system_config set data_value = ? where data_key = 'weaver.ecode.secdevjar.deploy.viewservice'";
        try {
            Connection conn = DBUtil.getConnByDataId("weaver-ecode-service.properties");
            try {
                if (conn == null) {
                    writeLog("获取二开服务的数据库连接失败");
                    return failed("获取二开服务的数据库连接失败");
                }
                ResultSet resultSet = JdbcUtil.excuteQuery(conn, sql);
                if (resultSet == null) {
                    writeLog("没有获取到ECOD_SYSTEM_CONFIG的信息");
                    // A null result set ends the step with a failure that has an empty message,
                    // which also stops autoInstall before it re-keys the task.
                    return failed("");
                }
                String dataValue = "";
                // If several rows match, the last row read wins. The value is read by lowercase
                // column label first, then by uppercase label if the first read came back blank.
                while (resultSet.next()) {
                    dataValue = resultSet.getString("data_value");
                    if (StringUtils.isBlank(dataValue)) {
                        dataValue = resultSet.getString("DATA_VALUE");
                    }
                }
                writeLog("ECOD_SYSTEM_CONFIG中获取到的data_value值为：" + dataValue);
                // A blank stored value is not replaced. The step fails instead, leaving the row
                // unchanged.
                if (StringUtils.isBlank(dataValue)) {
                    writeLog("ECOD_SYSTEM_CONFIG中获取到的data_value为空，先不做更新");
                    return failed("");
                }
                MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
                MicroServerDetail detail = new MicroServerDetail();
                detail.setTaskId(taskId);
                List<MicroServerDetail> microServerDetails = detailService.selectByCondition(detail);
                Set<String> detailSet = new HashSet<>();
                for (MicroServerDetail microServerDetail : microServerDetails) {
                    detailSet.add(microServerDetail.getServerName());
                }
                // With no detail rows for the task there is nothing to append, and the step fails.
                if (ObjectUtils.isEmpty(detailSet)) {
                    writeLog("没有获取到二开扩展服务的服务名，taskId="+taskId);
                    return failed("");
                }
                try (PreparedStatement preparedStatement = conn.prepareStatement(updateSql)) {
                    // The names are joined in HashSet iteration order and added after the existing
                    // value with a comma.
                    dataValue += "," + String.join(",", detailSet);
                    writeLog("更新后的dataValue为：" + dataValue);
                    preparedStatement.setString(1, dataValue);
                    final int i = preparedStatement.executeUpdate();
                    // Zero updated rows is not treated as a failure. Only a positive count is
                    // logged.
                    if (i > 0) {
                        writeLog("updateEcodeSystemConfig更新成功");
                    }
                } catch (Exception ex) {
                    writeErrorLog("执行sql发生异常，原因：", ex);
                    return failed("执行sql发生异常");
                }
            } finally {
                if (conn != null) {
                    conn.close();
                }
            }
        } catch (Exception ex) {
            writeErrorLog("updateEcodeSystemConfig发生异常，原因：", ex);
            return failed("updateEcodeSystemConfig发生异常");
        }

        return null;
    }
}
