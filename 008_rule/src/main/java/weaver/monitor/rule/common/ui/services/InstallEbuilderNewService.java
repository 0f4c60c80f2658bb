/*
 * Installs the independently deployed ebuilder runtime services for one install task. autoInstall
 * first renames each ebuilder row to its per-group name, then prepares the JDK and builds the
 * Nacos configuration. It then hands database init, package install, version update, service start
 * and image packaging to InstallMicroService and InstallContainerService, stopping at the first
 * step that reports a problem. updateEBConfig builds one datasource property map per group and
 * writes change and target files under PACKAGE_PATH/nacos/<taskId>. It passes the collected
 * groupMap to updatePublishConfig for the shared publish file, then enables sync in the other
 * ebuilder configs. updateEBConfig looks up micro server records by the names that
 * updateEbMicroServerName saves, so the rename step runs first.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.PropUtil;

/**
 * Relies on InstallBaseService for logging, response building, step skip and success tracking, and
 * the pushConfig, getUserName and getPassWordByDB helpers.
 */
public class InstallEbuilderNewService extends InstallBaseService {

    /**
     * Two failure styles are used: boolean steps are turned into a failed response here, while
     * response-returning steps signal trouble with a non-null JsonResponse that is passed back
     * unchanged. Success is returned only after image packaging also returns null.
     */
    public JsonResponse autoInstall(String taskId) {
        try {
            writeLog("开始安装eb服务");
            if (!updateEbMicroServerName(taskId)) {
                writeLog("updateEbMicroServerName处理失败");
                return failed("eb服务名处理失败");
            }
            // A null result means the JDK step went through and installation continues.
            JsonResponse jdkByTid = createJdkByTid(taskId);
            if (jdkByTid != null) {
                return jdkByTid;
            }

            boolean b =  updateEBConfig(taskId);
            if (!b) {
                writeLog("updateEBConfig处理失败");
                return failed("配置处理失败");
            }
            InstallMicroService installMicroService = new InstallMicroService();
            JsonResponse initDBResult = installMicroService.incrementInitDB(taskId);
            if(initDBResult != null){
                return initDBResult;
            }

            JsonResponse microResult = installMicroService.incrementInstallMicroServer(taskId);
            if(microResult != null){
                return microResult;
            }


            JsonResponse versionResult = installMicroService.updateInstallVersion(taskId);
            if(versionResult != null){
                // Only the version step also sends an install message before returning its failure
                // response.
                SendInstallMsg.sendInstallMsg("EC10补充安装 [-/-] 更新服务版本信息失败");
                return versionResult;
            }

            JsonResponse jsonResponse = installMicroService.incrementStartServer(taskId);
            if(jsonResponse != null){
                return jsonResponse;
            }

            // 打包镜像
            JsonResponse imagesResult = new InstallContainerService().makingImages(taskId);
            // A non-null result from image packaging ends the install with that response, even
            // though services are already started.
            if (imagesResult != null) {
                return imagesResult;
            }

        } catch (Exception e) {
            // Any exception thrown by any step, including the delegated services, ends up here as
            // a generic failed response.
            writeErrorLog("补充安装eb服务发生异常，原因：",e);
            return failed("补充安装eb服务发生异常");
        }

        writeLog("eb服务安装完成");
        return successed(true);
    }

    /**
     * The lazy group captures the text between "weaver-ebuilder-runtime-" and the next "-service".
     * For example, "weaver-ebuilder-runtime-crm-service" gives "crm" and
     * "weaver-ebuilder-runtime-ebapps1-service" gives "ebapps1". For
     * "weaver-ebuilder-runtime-service" nothing follows "runtime-" except "service", so there is
     * no match and "" is returned.
     */
    public String getGroup(String input) {

        // 正则表达式匹配
        Pattern pattern = Pattern.compile("weaver-ebuilder-runtime-(.+?)-service");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            String extracted = matcher.group(1);
            return extracted;
        }

        return "";
    }



    /**
     * Sets spring.application.name in the deployed application.properties, then reads it back and
     * returns false unless the stored value equals serverName. When ebuilder is not part of the
     * task, nothing is done and true is returned.
     */
    public boolean updateEBServiceName(String serverName,String installPath,String machineId,String taskId) {
        if (!isInstallEb(taskId)) {
            return true;
        }
        // 是否是主监听
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();
        // eb服务路径
        String applicationPath = installPath + "/webapps/ROOT/WEB-INF/classes/application.properties";
        writeLog("ebuilder","","开始处理独立eb的服务名，serverName=" + serverName + ",installPath=" + installPath + ",ip=" + ip);

        // The existence check goes through the machine id, so it covers both the local and the
        // remote case below.
        boolean exists = RemoteFileUtil.existsForMachineId(applicationPath,machineId);


        if(!exists){
            writeLog("ebuilder","","applicationPath=" + applicationPath + ",ip=" + ip + ",不存在，更新服务名失败");
            return false;
        }

        // On the master monitor machine the file is edited with PropUtil directly; on any other
        // machine it is edited remotely by IP.
        if(masterMonitor){
            PropUtil.putSafeProperties(applicationPath,"spring.application.name",serverName);
            String name = PropUtil.getProperties(applicationPath, "spring.application.name");
            if(! serverName.equals(name)){
                return false;
            }
        } else {
            RemoteFileUtil.updatePropFile(applicationPath,"spring.application.name",serverName,ip);
            String name = RemoteFileUtil.getPropValue(applicationPath, "spring.application.name", ip);
            if(! serverName.equals(name)){
                return false;
            }
        }

        writeLog("ebuilder","","服务名处理完成");
        return true;
    }

    /**
     * Runs once per task: checkSkip returns true once updateSuccessStep has recorded this step.
     * Any failure returns false without recording it, so a rerun repeats the whole step. Servers
     * are grouped by their detail group name. The first server seen for a group supplies that
     * group's datasource settings, and later servers in the same group are skipped.
     */
    public boolean updateEBConfig(String taskId){
        // 2. 处理数据同步
        // 读取配置文件信息，并将同步信息写到文件中
        boolean updateEBConfig = checkSkip("updateEBConfig",taskId);
        if(updateEBConfig){
            return true;
        }
        // 查到所有eb服务，获取数据库信息

        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);

        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();

        // 本次涉及到的分组列表
        Map<String,Object> groupMap = new HashMap<>();
        for (Map<String, Object> map : serverMachineList) {
            String id = (String) map.get("id");
            MicroServerDetail detail = detailService.selectByServerId(id);
            // Servers without a micro_server_detail row are ignored here rather than failing the
            // step.
            if(detail == null){
                continue;
            }
            String groupName = detail.getGroupName();
            // 未分组保留
            if("0".equals(groupName)){
                continue;
            }
            // 只处理未处理过
            Object groupObj = groupMap.get(groupName);
            if(groupObj != null){
                continue;
            }

            String dbId = (String) map.get("db_id");
            // 到这里这个分组还没有处理过，继续处理
            Map<String,Object> propMap = new HashMap<>();
            // The boolean result of setDBProp is not read. Failure shows up instead as an empty
            // propMap, because setDBProp returns before adding anything when no connection info is
            // found.
            setDBProp(detail.getDataId(), dbId,detail.getMainDb(),taskId,propMap);
            if(ObjectUtils.isEmpty(propMap)){
                writeLog("nacos_push","","数据库相关信息没有获取到");
                return false;
            }
            // These values are written as literal placeholder text and are not resolved in this
            // class.
            propMap.put("file.storage.host", "${weaver.dataMap[primary.domain]}");
            propMap.put("weaver.batch.module", "${spring.application.name}");
            propMap.put("weaver.publishkit.groupModule", groupName);

            // 拼接文件名
            String nacosPath = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId;
            // 推送文件路径
            String changePath = nacosPath + File.separator + "change" +
                    File.separator + detail.getDataId();

            // 目标文件
            String targetPath = nacosPath + File.separator + "target" +
                    File.separator + detail.getDataId();

            Map<String, Object> microMap = MicroServerManager.getInstance().queryAllMicroByServerName(detail.getServerName());

            // 如果是合并，不需要下面处理
            Integer isMerge = (Integer) microMap.get("is_merge");
            // 未合并需要替换，从ecology中获取
            if(isMerge == null || isMerge == 0){
                try {

                    // 查询父服务名
                    Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(detail.getServerNameParent());
                    // 查询data_id
                    String dataId = (String) micro.get("data_id");

                    // 源文件
                    String sourcePath = nacosPath + File.separator + "source" +
                            File.separator + detail.getDataId();
                    // 先复制原始配置文件
                    String sourceFilePath = InstallConstant.ECOLOGY_SERVICE;
                    sourceFilePath += dataId;

                    // The source copy is kept unchanged, while the target copy is modified below.
                    FileUtils.copyFile(new File(sourceFilePath),new File(sourcePath));
                    FileUtils.copyFile(new File(sourceFilePath),new File(targetPath));

                }catch (Exception e){
                    writeErrorLog("复制文件异常，原因：",e);
                    return false;
                }


            }


            // The same property map goes into both files. Writing happens before serviceName is
            // added, so that key never reaches either file.
            PropUtil.putSafeObjectProperties(changePath,propMap);

            PropUtil.putSafeObjectProperties(targetPath,propMap);
            // serviceName travels only inside groupMap, for updatePublishConfig to use as
            // realServiceName.
            propMap.put("serviceName",detail.getServerName());
            // The group is recorded before the push decision, so a group whose push is skipped
            // still appears in the publish file.
            groupMap.put(groupName,propMap);

            // nacos.push is read on every pass. Only the exact value "0" skips the push; a blank
            // or any other value pushes.
            String push = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
            if (StringUtils.isNotBlank(push)) {

                // nacos.push=0 skips the push for this group.
                if ("0".equals(push)) {
                    LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件到nacos");
                    continue;
                }
            }
            // A failed push aborts the whole step. Configs already pushed for earlier groups stay
            // pushed.
            boolean result =  NacosUtil.pushConfig("DEFAULT_GROUP",detail.getDataId(),targetPath);
            if (!result) {
                LogUtil.writeLog("nacos_push","","文件路径：" + targetPath + "推送失败");
                return result;
            }

        }

        // weaver-publish-runtime-api.properties文件处理
        // 汇总每个eb服务对应的同步信息
        boolean b = updatePublishConfig(groupMap,taskId);
        if (!b) {
            writeLog("weaver-publish-runtime-api.properties文件处理失败");
            return false;
        }

        // 处理其他服务配置,开启同步跳转
        boolean updataSync = updateSyncConfig(taskId);

        if(! updataSync){
            writeLog("updateSyncConfig处理失败");
            return false;
        }

        // 成功后记录步骤
        updateSuccessStep("updateEBConfig", taskId);
        return true;
    }

    /**
     * Builds a properties file with one block per group, each keyed by a fresh random UUID. The
     * keys therefore change on every call. The join and the loop both read the same HashMap's
     * keys, so the group order matches between the list line and the blocks, but that order is not
     * defined. Example: groups crm and fna might give "weaver.publishkit.groupModules=fna,crm"
     * followed by a fna block and then a crm block.
     */
    public boolean updatePublishConfig(Map<String,Object> groupMap,String taskId){
        List<String> propList = new ArrayList<>();
        propList.add("# 1. 当前系统中所有的独立部署分组，多个以逗号隔开，比如crm,project,fna");
        propList.add("weaver.publishkit.groupModules=" + String.join(",",groupMap.keySet()));
        propList.add("");
        propList.add("# 2. 分组列表信息，每个分组有一个uuid的唯一Key，需要写入如下信息");

        for (String groupName : groupMap.keySet()) {
            // Each value is the propMap built in updateEBConfig. A key missing from it is written
            // as the text "null".
            Map<String, Object> propMap = (Map<String, Object>) groupMap.get(groupName);
            String id = UUID.randomUUID().toString();
            String createTime = DateUtil.format(new Date(), "yyyy/MM/dd");
            propList.add("weaver.publishkit.groupList[" + id + "].createTime="+createTime);
            propList.add("# 当前分组含有哪些服务的运行功能");
            // Every group lists the same fixed set of ebuilder service names.
            propList.add("weaver.publishkit.groupList[" + id + "].serverName="+"weaver-ebuilder-designer-service,weaver-ebuilder-coms-service,weaver-ebuilder-page-service,weaver-ebuilder-flow-service,weaver-edcreport-service,weaver-ebuilder-app-service,weaver-ebuilder-task-service,weaver-ebuilder-form-runtime-service");
            propList.add("# 独立部署分组名");
            propList.add("weaver.publishkit.groupList[" + id + "].groupModule="+groupName);
            propList.add("# 实际部署的服务名，比如weaver-ebuilder-runtime-crm-service");

            // 拿到准确服务名
            String serviceName = (String) propMap.get("serviceName");
            propList.add("weaver.publishkit.groupList[" + id + "].realServiceName="+serviceName);
            propList.add("# DB信息用户名");
            propList.add("weaver.publishkit.groupList[" + id + "].username="+propMap.get("spring.datasource.username"));
            propList.add("# DB信息驱动名称");
            propList.add("weaver.publishkit.groupList[" + id + "].driver-class-name="+propMap.get("spring.datasource.driver-class-name"));
            propList.add("# DB密码");
            propList.add("weaver.publishkit.groupList[" + id + "].password="+propMap.get("spring.datasource.password"));
            propList.add("# DB的url链接");
            propList.add("weaver.publishkit.groupList[" + id + "].url="+propMap.get("spring.datasource.url"));
            propList.add("");
        }

        // 文件名
        String dataId = "weaver-publish-runtime-api.properties";
        // The file goes in the same target folder as the per-group configs and is pushed under its
        // file name as the data id.
        String targetPath = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator + "target" + File.separator;
        try {
            FileUtil.writeToFile(targetPath + dataId, propList);
        } catch (IOException e) {
            writeErrorLog("写入文件" + targetPath + dataId + "发生异常，原因：", e);
            return false;
        }

        String push = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
        if (StringUtils.isNotBlank(push)) {

            // As in updateEBConfig, a value of "0" skips the push, but here the skip still counts
            // as success.
            if ("0".equals(push)) {
                LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件到nacos");
                return true;
            }
        }
        boolean result =  NacosUtil.pushConfig("DEFAULT_GROUP",dataId,targetPath + dataId);
        if (!result) {
            LogUtil.writeLog("nacos_push","","文件路径：" + targetPath + dataId + "推送失败");
            return result;
        }


        return true;
    }

    // 更新同步配置
    public boolean updateSyncConfig(String taskId) {
        String[] props = new String[]{
                "weaver-ebuilder-app-service.properties",
                "weaver-ebuilder-designer-service.properties",
                "weaver-ebuilder-page-service.properties",
                "weaver-ebuilder-coms-service.properties",
                "weaver-edcreportd-service.properties"
        };

        String path = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator;

        for (int i = 0; i < props.length; i++) {
            String dataId = props[i];
            Map<String,Object> propMap = new HashMap<>();
            propMap.put("weaver.sync.common.enable","true");
            boolean b = pushConfig(path, dataId, propMap);
            if(! b){
                writeLog("【updateSyncConfig】dataId="+ dataId + "处理失败");
                return false;
            }
        }
        return true;

    }

    /**
     * 根据数据库连接信息设置数据源配置
     * @param dataId
     * @param dbId
     * @return
     */
    @SuppressWarnings(value = {"all"})
    public boolean setDBProp(String dataId, String dbId,String dbName,String taskId,Map<String,Object> propMap) {
        Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
        if(connInfoById == null || connInfoById.size() == 0){
            LogUtil.writeLog("db_util","","dataId=" + dataId + ",dbId=" + dbId + ",没有获取到连接信息");
            return false;
        }

        String ip = (String) connInfoById.get("ip");
        Integer port = (Integer) connInfoById.get("port");
        String driver = (String) connInfoById.get("driver");
        String dbType = (String) connInfoById.get("db_type");
        String dbInstance = (String) connInfoById.get("db_instance");

        Map<String, String> urlAndDriver = DBTypeEnum.getUrlAndDriver(dbType, ip, String.valueOf(port),
                dbName, dbInstance);

        propMap.put("spring.datasource.dbType",urlAndDriver.get("dbtype"));
        propMap.put("spring.datasource.url",urlAndDriver.get("url"));
        propMap.put("spring.datasource.driver-class-name",urlAndDriver.get("driver"));
        propMap.put("spring.datasource.username", getUserName(dbName, taskId, dbType, true));
        propMap.put("spring.datasource.password",getPassWordByDB(dbName,taskId));
        return true;
    }

    /**
     * 更新eb服务的更新到微服务配置中
     */
    public void updateEbMicroDetail(String taskId) {
        if(!isInstallEb(taskId)){
            return;
        }
        deleteMicroDetail("weaver-ebuilder-runtime-service",taskId);
        List<Map<String,Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName2(taskId,"E10_MICRO","weaver-ebuilder-runtime-service");
        // 如果有多个ebuilder，分别命名：ebapps、ebapps1、ebapps2...
        for (int i = 0; i < mapList.size(); i++) {
            String groupName = "ebapps";
            if(i > 0){
                groupName += i;
            }

            Map<String, Object> map = mapList.get(i);
            // Only the first "runtime" is replaced, which places the group name inside the service
            // name; getGroup reverses this.
            String subServiceName = "weaver-ebuilder-runtime-service".replace("runtime", "runtime-"+groupName);
            saveMicroDetail((String)map.get("id"),"weaver-ebuilder-runtime-service",subServiceName,groupName,taskId);
        }

    }

    /**
     * 更新eb内置服务名称为独立的（安装过eb即可）
     */
    public boolean updateEbMicroServerName(String taskId) {
        // Runs before the "ebuilder installed" check, so it is called even when no ebuilder rows
        // exist.
        MicroServerManager.getInstance().updateEBAlone();

        // 查到eb微服务信息
        List<Map<String,Object>> serverMachineList = ServerMachineManager.getInstance().queryByTypeAndName2(taskId,"E10_MICRO","weaver-ebuilder-runtime-service");

        // 如果没有安装eb,直接跳过
        if(ObjectUtils.isEmpty(serverMachineList)){
            writeLog("taskId="+ taskId + "没有查到eb服务信息");
            return true;
        }
        // 查到同步的独立名称信息
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();

        for (Map<String, Object> map : serverMachineList) {
            String id = (String) map.get("id");
            MicroServerDetail detail = detailService.selectByServerId(id);
            // Every ebuilder row needs a detail record. A missing one stops the loop, and rows
            // already handled keep their new names.
            if(ObjectUtils.isEmpty(detail)){
                writeLog("id="+ id +"，在micro_server_detail中未查到数据，阻断安装");
                return false;
            }
            String newName = detail.getServerName();
            // 更新server_machine名称
            ServerMachineManager.getInstance().updateServerName(id,newName);

            // 1. 先删除老的数据
            MicroServerManager.getInstance().deleteByServicName(taskId,newName);

            // 2. 保存
            ServerRelation serverRelation = new ServerRelation();
            serverRelation.setTaskId(taskId);
            serverRelation.setServerName(newName);
            serverRelation.setProjectName(newName);
            // The package name, data id and project name are all taken from the new per-group
            // name. The main database list holds just the detail's main DB.
            serverRelation.setPackageName(newName + ".war");
            serverRelation.setModuleName("");
            serverRelation.setChineseName("");
            serverRelation.setInitXmx(4096l);
            serverRelation.setDesc("");
            serverRelation.setIsEBAlone("1");
            List<String> dbs = new ArrayList<>();
            dbs.add(detail.getMainDb());
            serverRelation.setMainDBName(dbs);
            serverRelation.setIfAllinone("Y");
            serverRelation.setAllinoneInstallationMode("N");
            serverRelation.setFrontModule(new ArrayList<>());
            List<String> dataIds = new ArrayList<>();
            dataIds.add(newName + ".properties");
            serverRelation.setDataId(dataIds);
            serverRelation.setRelianceOnOptionalServices(new ArrayList<>());
            MicroServerManager.getInstance().saveMicroServer(serverRelation,0);

            // 3. 更新标识
            MicroServerManager.getInstance().updateEB(newName);
        }

        return true;
    }
}
