/*
 * Tracks which installed services run their eb part standalone and which deployment group each
 * belongs to, then uses that group to adjust startup options, install paths and pushed
 * configuration. Group membership is stored as detail rows through a MicroServerDetailService; the
 * services and flags it is checked against come from the server-machine, micro-server and
 * merge-module managers. saveOldEBDetail first prunes stale rows, repairs rows with blank ids and
 * seeds group 0 from services already installed, while saveDetail(taskId) adds a new batch under
 * the next group number. setEBOpts, setEBOptsXc, getEbInstallPath, updateServiceMapping and
 * saveEBInfo read those group rows back, and checkEbData verifies that rows and include_eb flags
 * agree. The class keeps no fields of its own; every method creates its own detail service, so all
 * shared state lives in the database.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.ui.util.InstallUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.PropUtil;

/**
 * 安装eb服务service
 */
public class InstallEbuilderService extends InstallBaseService {


    /**
     * 为当前批次中eb独立部署的服务生成分组明细
     *
     * @param taskId
     */
    public void saveDetail(String taskId) {
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        // The new batch goes into the group after the last one stored: no stored group gives 0, a
        // last group of "1" gives 2; a non-numeric value makes parseInt throw.
        String group = detailService.queryLastGroup();
        Integer groupInt = null;
        // 当前是第几个分组
        if (StringUtils.isEmpty(group)) {
            groupInt = 0;
        } else {
            groupInt = Integer.parseInt(group) + 1;
        }
        // 遍历当前批次的服务，然后挨个判断下当前服务是不是eb独立部署
        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        for (Map<String, Object> map : serverMachineList) {
            String serverName = (String) map.get("server_name");
            // Only services whose micro record has is_eb_alone equal to 1 get a detail row; every
            // other service in the batch is skipped.
            Map<String, Object> microMap = MicroServerManager.getInstance().queryMicroByServerName(serverName);
            Integer includeEb = (Integer) microMap.get("is_eb_alone");
            if (includeEb != null && includeEb == 1) {
                // 生成数据存到micro_detail里边
                MicroServerDetail microServerDetail = new MicroServerDetail();
                microServerDetail.setServerId((String) map.get("id"));
                microServerDetail.setGroupName(String.valueOf(groupInt));
                microServerDetail.setServerName(serverName);

                Integer isMerge = (Integer) microMap.get("is_merge");
                // For server "foo" in group 2 this yields "foo-runtime2.properties"; joining a
                // single element leaves it unchanged.
                String dataId = serverName + "-runtime" + groupInt + ".properties";
                microServerDetail.setDataId(String.join(",", dataId));
                // 合并服务取主数据库
                if (isMerge != null && isMerge == 1) {
                    // A merged service keeps the main_db stored on its micro record, with no group
                    // suffix.
                    String mainDb = (String) microMap.get("main_db");
                    microServerDetail.setMainDb(mainDb);
                } else {
                    // 非合并服务取主库名称+分组后缀
                    Map<String, ServerRelation> serverRelationMap = InstallUtil.parseServer();
                    ServerRelation serverRelation = serverRelationMap.get(serverName);
                    if (serverRelation != null) {
                        // Takes the first main database name of the parsed relation and appends
                        // the group, so "ecology" in group 2 becomes "ecology_group2"; when no
                        // relation exists for the server, mainDb stays unset but the row is still
                        // saved.
                        String mainDb = serverRelation.getMainDBName().get(0) + "_group" + groupInt;
                        microServerDetail.setMainDb(mainDb);
                    }
                }

                // No id is set on this row, unlike the group-0 helper below; updateIdIsNull later
                // gives an id to any row whose id is blank.
                detailService.saveDetail(microServerDetail);
            }
        }
    }

    /*
    首次执行的话，遍历所有服务，检查下有没有eb独立部署，是的话就存到micro_detail表
    已经存在分组0的话，不需要再处理
     */
    public void saveOldEBDetail() {
        //先清理一下过期的detail
        cleanOldDetail();
        //处理下现在detail表里边id是null的数据
        updateIdIsNull();
        // Cleanup and id repair above run on every call, even when the group-0 check below ends
        // the method early.
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        // 查分组是0的eb是不是已经存了，如果已经存在直接返回
        List<MicroServerDetail> microServerDetails = detailService.selectByGroup("0");
        // Any existing group-0 row means seeding has already happened, so the method is safe to
        // call again.
        if (ObjectUtils.isNotEmpty(microServerDetails)) {
            writeLog("ebuilder", "", "已经存在0分组的eb，无需再处理");
            return;
        }
        // Names of services deployed as eb standalone; with none, nothing can qualify for group 0.
        List<String> ebService = ServiceUtil.getEBService();
        if (ObjectUtils.isEmpty(ebService)) {
            writeLog("ebuilder", "", "没有获取到eb独立部署的服务");
            return;
        }
        // Every installed service is considered, not only one task's, because group 0 describes
        // the layout that existed before grouping began.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryAllService();
        if (ObjectUtils.isEmpty(mapList)) {
            return;
        }

        // 遍历所有的服务
        for (Map<String, Object> map : mapList) {
            String serverName = (String) map.get("server_name");
            String taskId = (String) map.get("task_id");
            String id = (String) map.get("id");
            //套件制品跳过处理
            if (isStandAlone(taskId)) {
                continue;
            }
            // Unlike saveDetail(taskId), the main database and data id are copied as stored on the
            // micro record rather than built from a group number.
            Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serverName);
            Integer isMerge = (Integer) micro.get("is_merge");
            String mainDb = (String) micro.get("main_db");
            String dataId = (String) micro.get("data_id");
            //如果这个服务是合并服务，则遍历下所有的合并服务，如果存在一个在eb服务列表里边，就将本服务加到detail表，因为肯定有一个eb模块
            if (isMerge == 1) {
                List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(taskId, serverName);
                if (ObjectUtils.isEmpty(mergeModuleList)) {
                    continue;
                }
                for (MergeModule mergeModule : mergeModuleList) {
                    if (ebService.contains(mergeModule.getServiceInclude())) {
                        saveDetail(detailService, serverName, id, mainDb, dataId);
                        break;
                    }
                }
            } else {
                // A non-merged service qualifies only when its own name is in the eb service list.
                if (ebService.contains(serverName)) {
                    saveDetail(detailService, serverName, id, mainDb, dataId);
                }
            }
        }
    }

    /**
     * Gives every detail row with a blank id a new 32-character hex id (a UUID without dashes) and
     * stamps the update time; rows that already have an id are left untouched.
     */
    public void updateIdIsNull() {
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        List<MicroServerDetail> microServerDetails = detailService.selectAll();
        for (MicroServerDetail microServerDetail : microServerDetails) {
            if (StringUtils.isNotBlank(microServerDetail.getId())){
                continue;
            }
            String detailId = UUID.randomUUID().toString().replace("-", "");
            microServerDetail.setId(detailId);
            microServerDetail.setUpdateTime(new Date());
            detailService.updateDetailId(microServerDetail);
        }
    }

    /**
     * Writes a group-0 row with a fresh id, then reads it back by server id and sets the
     * micro-server's eb flag only when the row is found, so the flag is never set without a stored
     * row.
     */
    private void saveDetail(MicroServerDetailService detailService, String serverName, String id, String mainDb, String dataId) {
        MicroServerDetail microServerDetail = new MicroServerDetail();
        String detaiId = UUID.randomUUID().toString().replace("-", "");
        microServerDetail.setId(detaiId);
        microServerDetail.setServerId(id);
        microServerDetail.setGroupName("0");
        microServerDetail.setServerName(serverName);
        microServerDetail.setMainDb(mainDb);
        microServerDetail.setDataId(dataId);
        detailService.saveDetail(microServerDetail);
        MicroServerDetail detail = detailService.selectByServerId(id);
        if (ObjectUtils.isNotEmpty(detail)) {
            MicroServerManager.getInstance().updateEB(serverName);
        }
    }

    /**
     * 历次安装中，如果有的机器没有安装成功，总控主机会保留该数据，该数据可能早已失去作用，需要清理。
     * 条件是1.服务在machine表中找不到，2.服务在machine表中的状态不是成功
     */
    public void cleanOldDetail() {
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        // 查询当前detail表里边的所有数据
        List<MicroServerDetail> microServerDetails = detailService.selectAll();
        if (ObjectUtils.isEmpty(microServerDetails)) {
            return;
        }

        // 遍历所有的服务
        for (MicroServerDetail microServerDetail : microServerDetails) {
            // The detail row points at a server-machine record by server id; if that record is
            // gone, every row for that server id is removed.
            Map<String, Object> byServerId = ServerMachineManager.getInstance().getByServerId(microServerDetail.getServerId());
            if (ObjectUtils.isEmpty(byServerId)) {
                detailService.deltedByServerId(microServerDetail.getServerId());
                continue;
            }
            Integer status = (Integer) byServerId.get("status");
            // Any status other than 4, including a missing record filtered above, removes the
            // rows.
            if (status != 4) {
                detailService.deltedByServerId(microServerDetail.getServerId());
            }
        }

        // 从micro里边再查下，若一个服务include_eb=1,但是detail表里边没有数据的话，取消其eb标记
        List<Map<String, Object>> includeEbServiceList = MicroServerManager.getInstance().getIncludeEbServiceList();
        if (ObjectUtils.isEmpty(includeEbServiceList)) {
            return;
        }
        for (Map<String, Object> map : includeEbServiceList) {
            String serverName = (String) map.get("server_name");
            List<MicroServerDetail> selectByServerName = detailService.selectByServerName(serverName);
            if (ObjectUtils.isEmpty(selectByServerName)) {
                MicroServerManager.getInstance().cancelEB(serverName);
            }
        }
    }

    /**
     * 修改jvm参数
     *
     * @param taskId
     */
    public void updateJavaOpts(String taskId) {
        // Only E10_MICRO services of the task are adjusted.
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryAllByTaskIdAndType(taskId, "E10_MICRO");
        for (Map<String, Object> map : mapList) {
            String serverName = (String) map.get("server_name");
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");
            // The install path is joined without a separator, so "/opt/e10/foo/" gives
            // "/opt/e10/foo/bin/catalina.sh".
            String shellPath = installPath + "bin/catalina.sh";
            String id = (String) map.get("id");
            // On the XC platform options live in a middleware JVM config changed through generated
            // shell commands; elsewhere catalina.sh is edited in place.
            if (PlatformConfigHelper.isXC()) {
                setEBOptsXc(id, installPath, machineId);
            } else {
                // 获取其分组查detail
                setEBOpts(id, shellPath, machineId);
            }
        }
    }

    /**
     * Services with no detail row or a blank group name are left as they are. The check for the
     * group marker makes the change idempotent, so rerunning after success does nothing.
     */
    private void setEBOptsXc(String id, String installPath, String machineId) {
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        MicroServerDetail detail = detailService.selectByServerId(id);
        if (detail == null) {
            return;
        }
        String groupName = detail.getGroupName();
        if (StringUtils.isBlank(groupName)) {
            return;
        }
        String source = "-Dspring.profiles.active=txproduction";
        // For group 2 this becomes
        // "-Dspring.profiles.active=runtime2,-Dweaver.publishkit.group=2", comma-separated as the
        // create script expects.
        String target = "-Dspring.profiles.active=runtime" + groupName + ",-Dweaver.publishkit.group=" + groupName;
        String check = "-Dweaver.publishkit.group";
        String jvmConfPath = MiddlewareContext.getJvmConfPath(installPath);
        // On the master monitor the config is read from local disk; for any other machine it is
        // read line by line over the remote channel using the machine's ip.
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if (masterMonitor) {
            String contend = FileUtil.getContend(new File(jvmConfPath), "utf-8");
            if (StringUtils.isBlank(contend)) {
                writeLog("ebuilder", "", "没有获取到配置文件的内容，路径：" + jvmConfPath);
                return;
            }
            if (contend.contains(check)) {
                writeLog("ebuilder", "", "已有group相关配置，无需修改");
                return;
            }
        } else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            List<String> lineContend = RemoteFileUtil.getLineContend(jvmConfPath, machineInfoById.getIp());
            if (ObjectUtils.isEmpty(lineContend)) {
                writeLog("ebuilder", "", "没有获取到配置文件的内容，路径：" + jvmConfPath + ",ip:" + machineInfoById.getIp());
                return;
            }
            for (String s : lineContend) {
                if (s.contains(check)) {
                    writeLog("ebuilder", "", "已有group相关配置，无需修改");
                    return;
                }
            }
        }

        // Takes the last path element as the server name, so "/opt/e10/foo" gives "foo".
        String serverName = Paths.get(installPath).getFileName().toString();
        String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(installPath);
        // The txproduction option is deleted before the group options are created, so the old
        // profile does not remain beside the new one.
        String delShell = MiddlewareContext.getServerDelJvmSh(e10ServerInstallPath, serverName, source);
        String updateShell = MiddlewareContext.getServerCreateJvmSh(e10ServerInstallPath, serverName, target);
        String delResult = "";
        String updateResult = "";

        // Both commands run even if the first one fails; their output is only logged and never
        // decides a return value.
        if (masterMonitor) {
            delResult = XcShellUtils.doLinuxShellLocal(delShell, "ebuilder");
            updateResult = XcShellUtils.doLinuxShellLocal(updateShell, "ebuilder");
        } else {
            delResult = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, delShell, "ebuilder");
            updateResult = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, updateShell, "ebuilder");
        }

        writeLog("ebuilder", "", serverName + "删除命令执行完毕" + delResult);
        writeLog("ebuilder", "", serverName + "更新命令执行完毕" + updateResult);

    }

    /**
     * Uses the same group lookup and idempotency check as the XC variant, but edits catalina.sh,
     * where the two options are separated by a space instead of a comma.
     */
    private void setEBOpts(String id, String shellPath, String machineId) {
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        MicroServerDetail detail = detailService.selectByServerId(id);
        if (detail==null){
            return;
        }
        String groupName = detail.getGroupName();
        if (StringUtils.isBlank(groupName)) {
            return;
        }
        String source = "-Dspring.profiles.active=txproduction";
        String target = "-Dspring.profiles.active=runtime" + groupName + " -Dweaver.publishkit.group=" + groupName;
        String check = "-Dweaver.publishkit.group";

        if (isWindows()) {
            // On Windows the whole replacement is delegated to RemoteFileUtil.updateFile, with the
            // marker given without its leading dash.
            RemoteFileUtil.updateFile(shellPath, source, target, "Dweaver.publishkit.group", machineId);
        } else {
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                String contend = FileUtil.getContend(new File(shellPath), "utf-8");
                if (StringUtils.isBlank(contend)) {
                    writeLog("ebuilder", "", "没有获取到脚本的内容，路径：" + shellPath);
                    return;
                }
                if (contend.contains(check)) {
                    writeLog("ebuilder", "", "已有group相关配置，无需修改");
                    return;
                }
            } else {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                List<String> lineContend = RemoteFileUtil.getLineContend(shellPath, machineInfoById.getIp());
                if (ObjectUtils.isEmpty(lineContend)) {
                    writeLog("ebuilder", "", "没有获取到脚本的内容，路径：" + shellPath + ",ip:" + machineInfoById.getIp());
                    return;
                }
                for (String s : lineContend) {
                    if (s.contains(check)) {
                        writeLog("ebuilder", "", "已有group相关配置，无需修改");
                        return;
                    }
                }
            }

            // For group 1 this produces sed -i
            // 's/-Dspring.profiles.active=txproduction/-Dspring.profiles.active=runtime1
            // -Dweaver.publishkit.group=1/g' followed by the script path; the rollback swaps the
            // two patterns.
            String update = "sed -i 's/" + source + "/" + target + "/g' " + shellPath + " ";
            String rollback = "sed -i 's/" + target + "/" + source + "/g' " + shellPath + " ";
            writeLog("ebuilder", "", "更新命令：" + update);
            writeLog("ebuilder", "", "回滚命令：" + rollback);

            //生成更新和回滚脚本
            String updateShell = shellPath.replace(".sh", "_update.sh");
            String rollbackShell = shellPath.replace(".sh", "_rollback.sh");
            boolean b = RemoteFileUtil.writeToFile(updateShell, update, machineId);
            if (!b) {
                writeLog("ebuilder", "", "生成更新脚本失败，路径：" + updateShell);
                return;
            }

            // Both scripts must be written before anything runs, so a rollback script exists on
            // the machine whenever the update has been executed.
            boolean rollbackWritten = RemoteFileUtil.writeToFile(rollbackShell, rollback, machineId);
            if (!rollbackWritten) {
                writeLog("ebuilder", "", "生成回滚脚本失败，路径：" + rollbackShell);
                return;
            }
            // Only the update script is executed; the rollback script is left on disk to be run by
            // hand.
            String cmd = "sh " + updateShell;
            exShellByStrings(machineId, machineId, "", cmd, "", "");
            writeLog("ebuilder", "", "命令执行完毕");
        }


    }


    /**
     * 设置数据源相关的配置项
     *
     * @return 是否获取到连接信息
     */
    public boolean setDBProp(String dataId, String dbId, String dbName, String taskId, Map<String, Object> propMap) {
        //取连接信息
        Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
        // A missing or empty connection record returns false and leaves propMap untouched.
        if (connInfoById == null || connInfoById.size() == 0) {
            LogUtil.writeLog("db_util", "", "dataId=" + dataId + ",dbId=" + dbId + ",没有获取到连接信息");
            return false;
        }
        //写入数据源信息
        String ip = (String) connInfoById.get("ip");
        Integer port = (Integer) connInfoById.get("port");
        String driver = (String) connInfoById.get("driver");
        String dbType = (String) connInfoById.get("db_type");
        String dbInstance = (String) connInfoById.get("db_instance");

        // URL, driver and type string are built from the stored database type, host, port, the
        // requested database name and the instance.
        Map<String, String> urlAndDriver = DBTypeEnum.getUrlAndDriver(dbType, ip, String.valueOf(port), dbName, dbInstance);
        propMap.put("spring.datasource.dbType", urlAndDriver.get("dbtype"));
        propMap.put("spring.datasource.url", urlAndDriver.get("url"));
        propMap.put("spring.datasource.driver-class-name", urlAndDriver.get("driver"));
        // Credentials come from base-class helpers keyed by database name and task; propMap is
        // filled in place for the caller.
        propMap.put("spring.datasource.username", getUserName(dbName, taskId, dbType, true));
        propMap.put("spring.datasource.password", getPassWordByDB(dbName, taskId));
        return true;
    }

    /**
     * Builds the eb-to-host service mapping and pushes it as weaver-publish-api.properties. It
     * returns true without pushing when the last group is not "1" or the task has no merged
     * modules.
     */
    public boolean updateServiceMapping(String taskId) {
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        String s = detailService.queryLastGroup();
        // 只有分组为1时才需要处理
        if (!"1".equals(s)) {
            writeLog("ebuilder", "", "本次的分组是" + s + ",无需生成服务映射关系");
            return true;
        }

        // 合并服务独立部署的处理
        Map<String, Object> propMap = new HashMap<>();
        // 获取合并服务，合并服务生成对应的文件
        List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByTid(taskId);
        if (ObjectUtils.isEmpty(mergeModuleList)) {
            writeLog("ebuilder", "", "没有获取到合并服务信息");
            return true;
        }

        Set<String> mergeEbServices = new HashSet<>();
        List<String> ebServices = ServiceUtil.getEBService();
        // Each eb service maps to itself unless a merged module of this task includes it; for
        // example eb service "a" inside merged "m" gives serverMapping[a]=m and adds "m" to the
        // all-in-one set.
        for (String ebService : ebServices) {
            List<Map<String, Object>> mapList = MergeModuleManager.getInstance().queryByServiceInludeAndTid(ebService, taskId);
            String mergeService = "";
            if (ObjectUtils.isEmpty(mapList)) {
                mergeService = ebService;
            } else {
                mergeService = (String) mapList.get(0).get("service_name");
                mergeEbServices.add(mergeService);
            }
            propMap.put("weaver.publishkit.serverMapping[" + ebService + "]", mergeService);
        }
        if (ObjectUtils.isNotEmpty(mergeEbServices)) {
            // The set removes duplicate hosts, and the joined order follows HashSet iteration, so
            // it is not fixed.
            propMap.put("weaver.publishkit.allinoneservers", String.join(",", mergeEbServices));
        }

        // The working directory is NACOS_FILE_PATH plus the task id and a trailing separator;
        // pushConfig appends source, change and target to it.
        String path = InstallConstant.NACOS_FILE_PATH + taskId + File.separator;
        boolean b = pushConfig(path, "weaver-publish-api.properties", propMap);
        return b;
    }

    /**
     * Downloads the current dataId from Nacos into path+"source", copies it to target/dataId, and
     * writes propMap both into that copy and into change/dataId as a record of what was changed.
     * Only the target copy is pushed. A failed download, a missing file or a failed copy returns
     * false before anything is pushed.
     */
    @Override
    public boolean pushConfig(String path, String dataId, Map<String, Object> propMap) {
        String source = path + "source";
        String change = path + "change" + File.separator + dataId;
        String target = path + "target" + File.separator + dataId;
        //获取要推送的源文件
        try {
            NacosUtil.getPropFile(dataId, source);
        } catch (Exception e) {
            writeErrorLog("获取配置文件" + dataId + "发生异常，原因：", e);
            return false;
        }

        String sourcePath = source + File.separator + dataId;
        File sourceFile = new File(sourcePath);
        // The download can end without an exception yet leave no file, so the file's presence is
        // checked separately.
        if (!sourceFile.exists()) {
            writeLog("nacos_push", "", dataId + "文件没获取到");
            return false;
        }
        try {
            weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.copyFile(sourceFile, new File(target));
        } catch (Exception e) {
            writeErrorLog("nacos_push", "配置文件复制失败，原因：", e);
            return false;
        }

        //拼接配置到属性文件
        // 设置属性
        PropUtil.putSafeObjectProperties(target, propMap);
        // 拼接到变更的日志
        PropUtil.putSafeObjectProperties(change, propMap);

        // 推送拼接完的数据
        boolean nacosPushResult = NacosUtil.push(dataId, target);
        if (!nacosPushResult) {
            LogUtil.writeLog("nacos_push", "", "文件路径：" + target + "推送失败");
            return nacosPushResult;
        }
        return true;
    }

    public JsonResponse saveEBInfo(String taskId) {
        // 先判断下当前套件是否涉及eb独立部署
        if (!isAddEbuilder(taskId)) {
            writeLog("ebuilder", "", "没有涉及到eb独立部署，taskId=" + taskId);
            return null;
        }

        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        // 检查下 第一个分组下面有没有服务
        List<MicroServerDetail> microServerDetails = detailService.selectByGroup("1");
        if (ObjectUtils.isEmpty(microServerDetails)) {
            // 第一个分组没有服务，无需理会
            return null;
        }
        writeLog("ebuilder", "", "eb独立部署且不是第一个分组，需要跟第一个分组组合方式保持一致");
        // 存储合并的模块信息
        List<Map<String, Object>> mergeServiceList = new ArrayList<>();
        for (MicroServerDetail microServerDetail : microServerDetails) {
            String serverName = microServerDetail.getServerName();
            // 去查下这个套件跟这个服务，还有机器信息
            Map<String, Object> byServerId = ServerMachineManager.getInstance().getByServerId(microServerDetail.getServerId());
            if (ObjectUtils.isEmpty(byServerId)) {
                writeLog("ebuilder", "", "没有查到服务" + microServerDetail.getServerName() + "的相关信息");
                // One group-1 row without a server-machine record aborts the whole copy with a
                // failed response.
                return failed("EB信息保存失败");
            }
            String ebTaskId = (String) byServerId.get("task_id");

            Map<String, Object> ebMap = MicroServerManager.getInstance().queryByTidAndSName(ebTaskId, serverName);
            Integer isMerge = (Integer) ebMap.get("is_merge");
            // Non-merged group-1 services have no module layout to copy and are skipped.
            if (isMerge == 0) {
                continue;
            }
            // 去查下库中模块信息
            List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(ebTaskId, serverName);
            // Collects the names of the modules included in the merged service, which becomes its
            // "services" entry below.
            List<String> serviceList = mergeModuleList.stream().map(MergeModule::getServiceInclude).collect(Collectors.toList());

            Map<String, Object> map = new HashMap<>();
            map.put("server_name", serverName);
            // module_name and module both carry the same value from the micro record.
            map.put("module_name", ebMap.get("module"));
            map.put("module", ebMap.get("module"));
            map.put("services", serviceList);
            mergeServiceList.add(map);
        }
        if (ObjectUtils.isNotEmpty(mergeServiceList)) {
            Map<String, Object> mergeModuleMap = new HashMap<>();
            mergeModuleMap.put("taskId", taskId);
            mergeModuleMap.put("mergeServiceList", mergeServiceList);
            // The collected layout is saved under the new task id, so its merged services match
            // group 1's.
            JsonResponse jsonResponse = new InstallMergeService().saveMergeInfo(mergeModuleMap);
            return jsonResponse;
        }

        return null;
    }


    /**
     * 获取eb模块的安装路径
     *
     * @param taskId
     * @param installPath
     * @param packageName
     * @return 安装路径，涉及eb独立部署时加上分组目录
     */
    public String getEbInstallPath(String taskId, String installPath, String packageName) {
        // Tasks without eb keep their path unchanged.
        if (!isAddEbuilder(taskId)) {
            return installPath;
        }

        // The group is taken from the first detail row of the task, so all services in one task
        // share a single group directory.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryDetailByTid(taskId);
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("ebuilder", "", "没有查到eb相关的服务信息");
            return installPath;
        }
        if (StringUtils.isBlank(packageName)) {
            // With no package name the group directory is appended, so "/opt/e10" in group 2
            // becomes "/opt/e10/group2".
            installPath = installPath + File.separator + "group" + mapList.get(0).get("group_name");
        } else {
            if (PlatformConfigHelper.isTomcat()) {
                // Inserts the group directory before the package name, so "/opt/e10/foo" with
                // package "foo" becomes "/opt/e10/group2/foo"; replace acts on every occurrence of
                // the name.
                installPath = installPath.replace(packageName, "group" + mapList.get(0).get("group_name") + File.separator + packageName);
            } else {
                String domainDirFragment = MiddlewareContext.getDomainDirFragment();
                // Inserts the group directory before the domain fragment; Paths.get folds the
                // doubled separators that the concatenation introduces.
                installPath = Paths.get(installPath.replace(domainDirFragment, File.separator + "group" + mapList.get(0).get("group_name") + File.separator + domainDirFragment + File.separator)).toString();
            }
        }

        writeLog("eb独立部署安装路径修改为" + installPath);


        return installPath;
    }

    /**
     * 检测eb相关的数据是否一致
     *
     * @return 检测结果
     */
    public JsonResponse checkEbData() {
        // Checks both directions and stops at the first mismatch with a failed response. For each
        // successfully installed service, a detail row must exist exactly when include_eb is 1;
        // then every include_eb=1 service must have rows under its name.
        List<Map<String, Object>> allSuccess = ServerMachineManager.getInstance().getAllSuccess();
        if (ObjectUtils.isEmpty(allSuccess)) {
            writeLog("ebuilder", "", "没有安装成功的服务，无需检测eb相关的数据");
            return successed("没有安装成功的服务，无需检测eb相关的数据");
        }

        writeLog("ebuilder", "", "开始检测includ_eb=1的服务是否在micro_detail里边都有数据");
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        for (Map<String, Object> success : allSuccess) {
            String id = (String) success.get("id");
            String serverName = (String) success.get("server_name");
            // An empty log line separates the entries for each service.
            writeLog("ebuilder", "", "");
            writeLog("ebuilder", "", "服务名：" + serverName + ",serverId=" + id);

            Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serverName);
            if (ObjectUtils.isEmpty(micro)) {
                writeLog("ebuilder", "", serverName + "在micro_server表中未找到");
                return failed(serverName + "在micro_server表中未找到");
            }
            Integer includeEb = (Integer) micro.get("include_eb");
            MicroServerDetail detail = detailService.selectByServerId(id);
            // The check uses include_eb, while saveDetail(taskId) selects services by is_eb_alone.
            if (detail == null && includeEb == 1) {
                writeLog("ebuilder", "", "server_name=" + serverName + ",serverId=" + id + "在micro_server_detail中未查到,但是include_eb=1");
                return failed("server_name=" + serverName + ",serverId=" + id + "在micro_server_detail中未查到，但是include_eb=1");
            } else if (detail != null && includeEb == 0) {
                writeLog("ebuilder", "", "server_name=" + serverName + ",serverId=" + id + "在micro_server_detail中可以查到,但是include_eb=0");
                return failed("server_name=" + serverName + ",serverId=" + id + "在micro_server_detail中可以查到，但是include_eb=0");
            }
            writeLog("ebuilder", "", serverName + "在micro_server_detail中查到了数据,且include_eb=" + includeEb);
        }

        // This pass checks by name and also catches flagged services that are not among the
        // successful installs checked above.
        List<Map<String, Object>> includeEbServiceList = MicroServerManager.getInstance().getIncludeEbServiceList();
        if (ObjectUtils.isEmpty(includeEbServiceList)) {
            return successed("没有查到include_eb=1的服务");
        }
        for (Map<String, Object> map : includeEbServiceList) {
            String serverName = (String) map.get("server_name");
            List<MicroServerDetail> microServerDetails = detailService.selectByServerName(serverName);
            if (ObjectUtils.isEmpty(microServerDetails)) {
                return failed("服务名：" + serverName + ",include_eb=1,micro_server_detail中没有数据");
            }
        }
        return successed("检测通过");
    }

}
