/*
 * Manages how an install task's microservices are combined into merged services, and turns those
 * combinations into deployable packages. Merge choices come from the UI, from an uploaded or
 * bundled merge.xlsx through quickMerge, or from direct calls. They are stored as MergeModule rows
 * through MergeModuleManager, and the matching ServerInstallManager rows are flagged as merged.
 * The confirm methods then rebuild the task's micro-server records as ServerRelation objects,
 * carrying the merged memory, main database and nacos data ids. Packaging must call initMergeTool
 * first, because it sets the static tool paths that mergeWar and mergeWar2 use to unpack each
 * member war, build config-center, run the external merge tool and copy the result into the
 * project merge folder.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.io.FileUtil;

import com.alibaba.excel.write.handler.CellWriteHandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.ui.bean.DBInfo;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.ExJarUtil;
import weaver.monitor.rule.common.ui.util.ExcelUtils;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.ZipUtil;
import weaver.monitor.rule.common.ui.util.excel.AnyMatchColumnWidthStyleStrategy;
import weaver.monitor.rule.common.ui.util.excel.ExcelFillCellMergeStrategy;
import weaver.monitor.rule.common.ui.vo.MergeServerVerify;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Services for the merge pages and the merge packaging step; failed, successed, writeLog, isAdd
 * and the other task-mode checks come from InstallBaseService.
 */
public class InstallMergeService extends InstallBaseService {
    /**
     * Root folder of the unpacked merge tool. It is static, so every instance shares it, and it
     * stays empty until initMergeTool sets it to PACKAGE_PATH plus the tool zip name without
     * ".zip".
     */
    private static String mergeToolPath = "";
    /**
     * Working folder for merges, set by initMergeTool to mergeToolPath/merge/. mergeWar builds
     * each basePath from it as mergePath + taskId + separator + serviceName.
     */
    private static String mergePath = "";

    /**
     * Sets the merge status of each id in the comma-separated list. When the new status is 0, it
     * also breaks up combined rows: a row whose moduleInclude names more than one module has each
     * of those modules recovered for the current task, and the combined row is then deleted. A row
     * that holds a single module is left in place. For example, ids "5,7" where id 5 includes
     * "a,b" recovers a and b and deletes row 5.
     */
    public JsonResponse updateMergeStatus(Integer mergeStatus,String ids){
        boolean b = MergeModuleManager.getInstance().updateStatus(mergeStatus,ids);
        if(mergeStatus==0){
            String[] split = ids.split(",");
            for (String id : split){
                MergeModule mergeModule = MergeModuleManager.getInstance().queryById(Integer.parseInt(id));
                if(mergeModule!=null){
                    String moduleInclude = mergeModule.getModuleInclude();
                    String[] modules = moduleInclude.split(",");
                    if(modules.length==1){
                        continue;
                    }else{
                        // The task id comes from MicroServerManager's current task, not from a
                        // parameter, so recovery always targets whichever task that manager
                        // reports.
                        String currentTaskId = MicroServerManager.getInstance().getCurrentTaskId();
                        for(String module:modules){
                            MergeModuleManager.getInstance().recovery(module,currentTaskId);
                        }
                        MergeModuleManager.getInstance().deleteById(id);
                    }
                }
            }
        }
        // The returned flag reflects only the status update, not the recovery or delete steps that
        // follow it.
        return successed(b);
    }

    /**
     * Combines the selected ids into one merged module. The single MergeModule returned for the id
     * list is marked merged (status 1) and has its name, service, database and memory filled in by
     * setMergeModule. It is saved as a new row, and only after that save succeeds are the old rows
     * removed, so a failed save leaves the original rows untouched.
     */
    public JsonResponse mergeModule(String ids,String taskId){
        MergeModule mergeModule = MergeModuleManager.getInstance().queryByIds(ids);
        List<MergeModule> mergeModuleList = new ArrayList<>();
        mergeModule.setMergeStatus(1);
        setMergeModule(mergeModule,taskId);
        mergeModuleList.add(mergeModule);
        boolean b = MergeModuleManager.getInstance().saveBatch(mergeModuleList,taskId);
        if(!b){
            return failed("合并模块失败");
        }
        b = MergeModuleManager.getInstance().deleteByIds(ids);
        if(!b){
            return failed("合并模块，删除旧模块失败");
        }
        return successed(true);
    }

    /**
     * Lists the task's merge modules for display, skipping those with merge status 2. Memory
     * values are formatted as "<n>M", and mergeMemory is an empty string when it has not been
     * computed yet.
     */
    public JsonResponse queryInstallModule(String taskId){
        List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByTid(taskId);
        List<Map<String,Object>> result = new ArrayList<>();
        for(MergeModule mergeModule:mergeModuleList){
            if(mergeModule.getMergeStatus()==2){
                continue;
            }
            Map<String,Object> map = new LinkedHashMap<>();
            map.put("id",mergeModule.getId());
            map.put("moduleName",mergeModule.getModuleName());
            map.put("serviceCount",mergeModule.getServiceCount());
            Integer mergeMemory = mergeModule.getMergeMemory();
            if(mergeMemory!=null){
                map.put("mergeMemory",mergeModule.getMergeMemory()+"M");
            }else{
                map.put("mergeMemory","");
            }
            map.put("memory",mergeModule.getMemory()+"M");
            map.put("serviceName",mergeModule.getServiceName());
            map.put("mergeStatus",mergeModule.getMergeStatus());
            map.put("moduleInclude",mergeModule.getModuleInclude());
            map.put("serviceInclude",mergeModule.getServiceInclude());
            result.add(map);
        }
        return successed(result);
    }

    /**
     * Finds the modules that may be merged with the given one. A module whose dbInclude contains
     * "eteams" alongside other databases is refused outright. A module whose only database is
     * eteams is offered eteams modules, which are marked status 3. Any other module is offered
     * non-eteams modules, which are marked status 0.
     */
    public JsonResponse queryCanMergeModule(Integer id,String taskId,String keyword){
        MergeModule mergeModule = MergeModuleManager.getInstance().queryById(id);
        if(mergeModule==null){
            return failed("操作的模块不存在，请刷新页面后重新操作");
        }
        String dbName = mergeModule.getDbInclude();
        String[] dbs = dbName.split(",");
        boolean isEteams=false;
        for(String db:dbs){
            if("eteams".equals(db)){
                if(dbs.length>1){
                    return failed(mergeModule.getModuleName()+"不参与合并，请重新选择");
                }
                isEteams=true;
            }
        }
        String moduleInclude = mergeModule.getModuleInclude();
        List<MergeModule> mergeModuleList ;
        if(isEteams){
            mergeModuleList = MergeModuleManager.getInstance().queryEteamsModule(taskId,id,keyword);
            for(MergeModule module:mergeModuleList){
                module.setMergeStatus(3);
            }
        }else{
            mergeModuleList = MergeModuleManager.getInstance().queryNoEteamsModule(taskId,id,keyword);
            for(MergeModule module:mergeModuleList){
                module.setMergeStatus(0);
            }
        }
        List<Map<String,Object>> resultList = new ArrayList<>();
        for(MergeModule module:mergeModuleList){
            Map<String,Object> map  = new HashMap<>();
            map.put("id",module.getId());
            map.put("moduleName",module.getModuleName());
            map.put("mergeStatus",module.getMergeStatus());
            resultList.add(map);
        }
        // An empty result counts as an error only when no keyword was given; when a keyword
        // filtered everything out, an empty list is returned as success.
        if(resultList.size()==0&&StringUtils.isBlank(keyword)){
            return failed("该模块没有可以跟它合并的模块了");
        }
        return successed(resultList);
    }

    /**
     * Builds the service-to-machine binding list for the task. Services that belong to a merge are
     * replaced by their merged service name, and micro-server rows no longer in that list are
     * deleted first. The names are then sorted, because getInstallServices returns them in HashSet
     * order.
     */
    public PageInfo<Map<String, Object>> getAllBindList(String taskId) {
        List<String> serviceNames = getInstallServices(taskId);
        cleanServerMachine(taskId,serviceNames);
        Collections.sort(serviceNames);
        List<Map<String, Object>> serverMachineList = new ArrayList<>();
        for (String serverName : serviceNames) {
            Map<String, Object> machineMap = new LinkedHashMap<>();
            // Special services, as judged by ServiceUtil.isSpecial, get no binding entry at all.
            if (ServiceUtil.isSpecial(serverName)) {
                continue;
            }
            machineMap.put("serverName", serverName);
            MergeModule mergeModule = MergeModuleManager.getInstance().queryMergeModule(taskId,serverName);
            if(mergeModule!=null){
                machineMap.put("module_name",mergeModule.getModuleName());
            }else{
                // Without a merge row, the module name falls back to the micro-server record's
                // "module" column.
                machineMap.put("module_name", MicroServerManager.getInstance().queryMicroByServerName(serverName).get("module"));
            }
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryIpAndPort(serverName,taskId);
            // Only these two services can run in several groups, so each of their instances is
            // annotated with the group name stored in its MicroServerDetail, looked up by the
            // instance id.
            if("weaver-ebuilder-runtime-service".equals(serverName)||"weaver-secondev-service".equals(serverName)){
                for (Map<String, Object> map : maps) {
                    String serverId = (String) map.get("id");
                    MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
                    MicroServerDetail detail = detailService.selectByServerId(serverId);
                    if(detail!=null){
                        map.put("groupName",detail.getGroupName());
                    }
                }
            }
            machineMap.put("machineList", maps);
            serverMachineList.add(machineMap);
        }
        PageInfo<Map<String, Object>> result = new PageInfo<>();
        result.setContent(serverMachineList);
        return result;
    }

    /**
     * Removes every E10_MICRO micro-server row of the task whose server_name is not in
     * serviceNames. It does nothing when the query returns null.
     */
    public void cleanServerMachine(String taskId,List<String> serviceNames){
        List<Map<String,Object>> mapList = MicroServerManager.getInstance().queryAllByTaskIdAndType(taskId, "E10_MICRO");
        if(mapList==null){
            return;
        }
        for(Map<String,Object> map:mapList){
            String serverName = (String) map.get("server_name");
            if(serviceNames.contains(serverName)){
                continue;
            }
            MicroServerManager.getInstance().deleteByServerNameAndTid(taskId,serverName);
        }
    }

    /**
     * 获取该次安装的所有服务名称，去除合并模块中的服务
     *
     * @param isMerge
     * @param taskId
     * @return
     */
    private List<String> getInstallServices(String taskId,Integer isMerge) {
        PageInfo<Map<String, Object>> mapPageInfo = ServerInstallManager.getInstance().queryServerInstallForPage(taskId, null, null);
        List<Map<String, Object>> mapList = mapPageInfo.getContent();
        Set<String> serverNameSet = new HashSet<>();
        for (Map<String, Object> map : mapList) {
            String serverName = (String) map.get("server_name");
            if(isMerge==1){
                MergeModule mergeModule = MergeModuleManager.getInstance().queryBySname(taskId,serverName);
                if(mergeModule!=null){
                    serverName = mergeModule.getServiceName();
                }
            }
            serverNameSet.add(serverName);
        }
        List<String> serviceNames = new ArrayList<>(serverNameSet);
        return serviceNames;
    }

    /**
     * 获取该次安装的所有服务名称，去除合并模块中的服务
     * @param taskId
     * @return
     */
    private List<String> getInstallServices(String taskId){
        return getInstallServices(taskId,1);
    }

    /**
     * 设置合并模块信息
     *
     * @param mergeModule
     * @param taskId
     */
    private void setMergeModule(MergeModule mergeModule, String taskId) {
        // 设置合并模块名称
        String moduleInclude = mergeModule.getModuleInclude();
        if (StringUtil.isNotEmpty(moduleInclude)) {
            String[] modules = moduleInclude.split(",");
            if (modules.length == 1) {
                mergeModule.setModuleName(moduleInclude);
            } else {
                // For several modules the name is "组合模块" followed by a counter, one above the
                // suffix of the last stored merge name. For example, a last name of "组合模块3" yields
                // "组合模块4". When there is no earlier name, or it does not split into exactly two
                // parts, the counter is 0.
                int index = 0;
                String s = MergeModuleManager.getInstance().queryLastMerge(taskId);
                if (StringUtil.isNotEmpty(s)) {
                    String[] arry = s.split("组合模块");
                    if (arry.length == 2) {
                        index = Integer.parseInt(arry[1]) + 1;
                    }
                }
                String moduleName = "组合模块" + index;
                mergeModule.setModuleName(moduleName);
            }
        }
        // 设置合并服务名称
        String serviceInclude = mergeModule.getServiceInclude();
        if (StringUtil.isNotEmpty(serviceInclude)) {
            String[] services = serviceInclude.split(",");
            if (services.length == 1) {
                mergeModule.setServiceName(serviceInclude);
            } else {
                String mergeServiceName = getMergeServiceName(Arrays.asList(services));
                mergeModule.setServiceName(mergeServiceName);
            }
        }
        // 设置合并数据库
        String dbInclude = mergeModule.getDbInclude();
        if (StringUtil.isNotEmpty(dbInclude)) {
            String[] dbs = dbInclude.split(",");
            if (dbs.length == 1) {
                mergeModule.setDbName(dbInclude);
            }
            // The database always ends up as the first dbInclude entry; for a single entry that is
            // the same value as the line above.
            mergeModule.setDbName(dbs[0]);
        }
        // 设置合并内存：单个服务用该服务的内存，多个服务按服务数计算
        if (mergeModule.getServiceCount() == 1) {
            mergeModule.setMergeMemory(mergeModule.getMemory());
        } else {
            int round = getMergeMemory(mergeModule.getServiceCount(),taskId);
            mergeModule.setMergeMemory(round);
        }
    }

    /**
     * Derives the merged service name from the first service only. The part after the last "-" is
     * dropped and "e10-allinoe-" is prefixed, so "weaver-hr-service" becomes
     * "e10-allinoe-weaver-hr". A name with no dash is prefixed whole.
     */
    private String getMergeServiceName(List<String> service) {
        String name = service.get(0);
        if (name.contains("-")) {
            return "e10-allinoe-" + name.substring(0, StringUtils.lastIndexOf(name, "-"));
        }
        return "e10-allinoe-" + name;
    }

    /**
     * Chooses the main database for a new merge. If any member's main_db already maps to a merge
     * database for this task, that mapping is returned at once. Otherwise the distinct main
     * databases are gathered: one database is used unchanged, and several give "e10_" plus
     * whichever comes first in HashSet order. With no usable main_db at all, the else branch reads
     * index 0 of an empty list, which throws IndexOutOfBoundsException.
     */
    private String getMergeDBName(List<String> serviceList,String taskId) {
        String mergeDbName = "";
        Set<String> dbNames = new HashSet<>();
        for (String serviceName : serviceList) {
            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serviceName);
            if (map == null) {
                continue;
            }
            String mainDb = (String) map.get("main_db");
            if(StringUtil.isEmpty(mainDb)){
                continue;
            }
            String mergeDB = MergeModuleManager.getInstance().queryMergeDBByOldDB(taskId,mainDb);
            if(StringUtils.isNotEmpty(mergeDB)){
                return mergeDB;
            }
            dbNames.add(mainDb);
        }
        List<String> dbList = new ArrayList<>(dbNames);
        if (dbList.size() == 1) {
            mergeDbName = dbList.get(0);
        } else {
            mergeDbName = "e10_" + dbList.get(0);
        }
        return mergeDbName;
    }

    /**
     * Computes the heap in MB for a merged service. Normal installs always get 6144. Otherwise the
     * value is 2048 plus 150 for each service beyond the first, capped at 8550. For example, 5
     * services give 2048 + 4 * 150 = 2648, and 45 or more services reach the cap. A numeric minMem
     * setting lowers the result further whenever the result is larger.
     */
    private int getMergeMemory(long serviceCount,String taskId) {
        //常规安装方式固定给6g内存
        if(isNormal(taskId)){
            return 6144;
        }
        // The arithmetic is done in long and then rounded through Math.round's float overload,
        // which returns an int.
        int round = Math.round(2048 + (serviceCount - 1) * 150);
        if (round > 8550) {
            round = 8550;
        }
        String minMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "minMem");
        if (StringUtil.isNotEmpty(minMem) && round > Integer.parseInt(minMem)) {
            round = Integer.parseInt(minMem);
        }
        return round;
    }

    /**
     * 通过合并情况，生产最短路径表(确定服务合并，确定模块合并)
     *
     * @param taskId
     * @return
     */
    public JsonResponse confirm(String taskId) {
        // 获取所有待确认的合并模块
        List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryConfirmModule(taskId);
        List<ServerRelation> serverRelationList = new ArrayList<>();
        for (MergeModule mergeModule : mergeModuleList) {
            ServerRelation serverRelation = new ServerRelation();
            serverRelation.setTaskId(taskId);
            serverRelation.setServerName(mergeModule.getServiceName());
            serverRelation.setProjectName(mergeModule.getServiceName());
            serverRelation.setPackageName(mergeModule.getServiceName() + ".war");
            serverRelation.setModuleName(mergeModule.getModuleName());
            serverRelation.setChineseName(mergeModule.getModuleName());
            serverRelation.setInitXmx(getMergeMemory(mergeModule.getServiceCount(),taskId));
            List<String> dbs = new ArrayList<>();
            dbs.add(mergeModule.getDbName());
            serverRelation.setMainDBName(dbs);
            serverRelation.setIfAllinone("N");
            serverRelation.setAllinoneInstallationMode("N");
            //前置模块
            serverRelation.setFrontModule(new ArrayList<>());
            //nacos dataId列表
            List<String> dataIds = new ArrayList<>();
            // getDataId picks a member's data id from the datasource settings; when that finds
            // nothing, getDataId2 tries the service's other merge rows as a fallback.
            getDataId(mergeModule,dataIds,taskId);
            if(ObjectUtils.isEmpty(dataIds)){
                getDataId2(mergeModule.getServiceName(),dataIds,taskId);
            }
            if(isAddEbuilder(taskId)){
                serverRelation.setIsEBAlone("1");
            }
            serverRelation.setDataId(dataIds);
            //可选路由列表
            serverRelation.setRelianceOnOptionalServices(new ArrayList<>());
            serverRelationList.add(serverRelation);
            // The task's micro-server rows are deleted inside the loop, once per module, before
            // the whole batch is saved. With no modules nothing is deleted and an empty batch is
            // saved.
            MicroServerManager.getInstance().deleteByTid(taskId);
        }
        boolean b = MicroServerManager.getInstance().saveMicroServerBatch(serverRelationList,1);
        // The cache is reloaded so later lookups through MicroServerManager see the newly saved
        // records.
        MicroServerManager.getInstance().initCache();
        return successed(b);
    }

    /**
     * 通过合并情况，生产最短路径表(确定服务合并，确定模块合并)
     *
     * @param taskId
     * @return
     */
    public JsonResponse confirm2(String taskId) {
        // 获取所有合并服务名称
        List<String> service = MergeModuleManager.getInstance().queryAllMergeServiceByTid(taskId);
        List<ServerRelation> serverRelationList = new ArrayList<>();
        for (String serviceName : service) {
            List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(taskId,serviceName);
            // Assumes every name returned by queryAllMergeServiceByTid has at least one merge row;
            // get(0) on an empty list would throw.
            MergeModule mergeModule = mergeModuleList.get(0);
            ServerRelation serverRelation = new ServerRelation();
            serverRelation.setTaskId(taskId);
            serverRelation.setServerName(mergeModule.getServiceName());
            serverRelation.setProjectName(mergeModule.getServiceName());
            serverRelation.setPackageName(mergeModule.getServiceName() + ".war");
            serverRelation.setModuleName(mergeModule.getModuleName());
            serverRelation.setChineseName(mergeModule.getModuleName());
            serverRelation.setInitXmx(getMergeMemory(mergeModuleList.size(),taskId));
            List<String> dbs = new ArrayList<>();
            String mainDb = "";
            //单体部署方式用ecology的数据库
            if(isStandAlone(taskId)){
                mainDb = "ecology";
            }else{
                mainDb = mergeModule.getDbName();
            }
            dbs.add(mainDb);
            serverRelation.setMainDBName(dbs);
            serverRelation.setIfAllinone("N");
            serverRelation.setAllinoneInstallationMode("N");
            //前置模块
            serverRelation.setFrontModule(new ArrayList<>());
            //nacos dataId列表
            List<String> dataIds = new ArrayList<>();
            getDataId(mergeModule,dataIds,taskId);
            if(ObjectUtils.isEmpty(dataIds)){
                getDataId2(mergeModule.getServiceName(),dataIds,taskId);
            }
            serverRelation.setDataId(dataIds);
            //可选路由列表
            serverRelation.setRelianceOnOptionalServices(new ArrayList<>());
            serverRelationList.add(serverRelation);
            MicroServerManager.getInstance().deleteByTid(taskId);
        }
        boolean b = MicroServerManager.getInstance().saveMicroServerBatch(serverRelationList,1);
        MicroServerManager.getInstance().initCache();
        return successed(b);
    }

    /**
     * 通过合并情况，生产最短路径表(确定服务合并，确定模块合并)
     *
     * @param taskId
     * @return
     */
    public JsonResponse confirm(String taskId, Map<String,String> name_desc) {
        // 获取所有待确认的合并模块
        List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryConfirmModule(taskId);
        List<ServerRelation> serverRelationList = new ArrayList<>();
        for (MergeModule mergeModule : mergeModuleList) {
            ServerRelation serverRelation = new ServerRelation();
            serverRelation.setTaskId(taskId);
            serverRelation.setServerName(mergeModule.getServiceName());
            serverRelation.setProjectName(mergeModule.getServiceName());
            serverRelation.setPackageName(mergeModule.getServiceName() + ".war");
            serverRelation.setModuleName(mergeModule.getModuleName());
            serverRelation.setChineseName(mergeModule.getModuleName());
            serverRelation.setInitXmx(getMergeMemory(mergeModule.getServiceCount(),taskId));
            serverRelation.setDesc(name_desc.get(mergeModule.getServiceName()));
            List<String> dbs = new ArrayList<>();
            dbs.add(mergeModule.getDbName());
            serverRelation.setMainDBName(dbs);
            serverRelation.setIfAllinone("N");
            serverRelation.setAllinoneInstallationMode("N");
            //前置模块
            serverRelation.setFrontModule(new ArrayList<>());
            //nacos dataId列表
            List<String> dataIds = new ArrayList<>();
            getDataId(mergeModule,dataIds,taskId);
            serverRelation.setDataId(dataIds);
            //可选路由列表
            serverRelation.setRelianceOnOptionalServices(new ArrayList<>());
            if(isAddEbuilder(taskId)){
                serverRelation.setIsEBAlone("是");
            }
            serverRelationList.add(serverRelation);
            MicroServerManager.getInstance().deleteMicroServerByTid(serverRelation.getServerName(),taskId);
        }
        boolean b = MicroServerManager.getInstance().saveMicroServerBatch(serverRelationList,1);
        MicroServerManager.getInstance().initCache();
        return successed(b);
    }

    /**
     * Adds at most one nacos data id for a merge row. For ebuilder-add tasks it is simply
     * "<service>.properties". Otherwise each member micro record is tried in turn: its properties
     * file under ECOLOGY_SERVICE must hold a spring.datasource.url, whose database name (raw, or
     * mapped through DBUtil.getFinalDB) must equal the record's main_db. The first match is added
     * and the method returns, so dataIds gains zero or one entry.
     */
    private void getDataId(MergeModule mergeModule,List<String> dataIds,String taskId){
        if(isAddEbuilder(taskId)){
            dataIds.add(mergeModule.getServiceName()+".properties");
            return;
        }
        List<Map<String, Object>> microByNames = MicroServerManager.getInstance().getMicroByNames(mergeModule.getServiceInclude());
        if(microByNames==null||microByNames.size()==0){
            return;
        }
        for(Map<String,Object> microByName:microByNames){
            String dataId = (String) microByName.get("data_id");
            String mainDb = (String) microByName.get("main_db");
            if(StringUtil.isEmpty(dataId)||StringUtil.isEmpty(mainDb)){
                continue;
            }
            //单体部署方式跳过eteams库
            if(isStandAlone(taskId)&&mainDb.equals("eteams")){
                continue;
            }
            String path = InstallConstant.ECOLOGY_SERVICE + dataId;
            String url = PropUtil.getProperties(path, "spring.datasource.url");
            if (StringUtil.isEmpty(url)) {
                continue;
            }
            Map<String, Object> jdbcHost = getJdbcHost(url);
            String dbName = (String)jdbcHost.get("dbName");
            String finalDB = DBUtil.getFinalDB(taskId,dbName);
            if(StringUtil.isEmpty(finalDB)){
                continue;
            }
            if(mainDb.equals(finalDB)||mainDb.equals(dbName)){
                dataIds.add(dataId);
                return;
            }
        }
    }

    /**
     * Fallback lookup for a merged service. It walks every merge row of the service and adds the
     * data_id of the first member that has a data id, a main database (other than eteams in
     * standalone mode) and a datasource URL in its properties file. Unlike getDataId, the URL's
     * database is not compared with main_db.
     */
    private void getDataId2(String serviceName,List<String> dataIds,String taskId){
        if(isAddEbuilder(taskId)){
            dataIds.add(serviceName+".properties");
            return;
        }
        List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(taskId,serviceName);
        for(MergeModule mergeModule:mergeModuleList){
            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(mergeModule.getServiceInclude());
            String dataId = (String) map.get("data_id");
            String mainDb = (String) map.get("main_db");
            if(StringUtil.isEmpty(dataId)||StringUtil.isEmpty(mainDb)){
                continue;
            }
            if(isStandAlone(taskId)&&mainDb.equals("eteams")){
                continue;
            }
            String path = InstallConstant.ECOLOGY_SERVICE + dataId;
            String url = PropUtil.getProperties(path, "spring.datasource.url");
            if (StringUtil.isEmpty(url)) {
                continue;
            }
            dataIds.add(dataId);
            return;

        }
    }

    /**
     * 单独合并服务包
     * @param taskId
     * @return
     */
    public boolean getMergePackage(String taskId) {
        //先解压缩合并安装工具，使用里面的接口进行合并war包
        initMergeTool();
        writeLog("开始合并war包...");
        List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryConfirmModule(taskId);
        if (mergeModuleList == null || mergeModuleList.size() == 0) {
            writeLog("没有合并的模块，不需要合并war包...");
            return true;
        }
        for (MergeModule mergeModule : mergeModuleList) {
            List<Map<String, Object>> microByNames = MicroServerManager.getInstance().getMicroByNames(mergeModule.getServiceInclude());
            writeLog("开始合并" + mergeModule.getServiceName() + "服务的war包...");
            boolean result = mergeWar(taskId,microByNames,mergeModule.getServiceName());
            writeLog(mergeModule.getServiceName() + "服务的war包合并完成，结果：" + result);
            String ignoreMergeError = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "ignoreMergeError");
            if (StringUtil.isEmpty(ignoreMergeError)) {
                ignoreMergeError = "0";
            }
            if (!result && "0".equals(ignoreMergeError)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 单独合并服务包
     *
     * @param taskId
     * @return
     */
    public boolean getMergePackage2(String taskId) {
        // Merges every merge service of the task, with no name filter.
        return getMergePackage2(taskId,"");
    }


    /**
     * 单独合并服务包2
     *
     * @param taskId
     * @param name
     * @return
     */
    public boolean getMergePackage2(String taskId,String name) {
        //先解压缩合并安装工具，使用里面的接口进行合并war包
        initMergeTool();
        writeLog("开始合并war包...");
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineIdByIp = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        List<String> services = MergeModuleManager.getInstance().queryAllMergeServiceByTid(taskId);
        List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryConfirmModule(taskId);
        if (ObjectUtils.isEmpty(services)) {
            writeLog("没有合并的模块，不需要合并war包...");
            return true;
        }
        for (String module : services) {
            List<MergeModule> mergeModules = MergeModuleManager.getInstance().queryByServiceName(taskId,module);
            List<String> serviceIncludes = new ArrayList<>();
            String serviceName = mergeModules.get(0).getServiceName();
            if(StringUtil.isNotEmpty(name)&&!name.equals(serviceName)){
                continue;
            }
            for (MergeModule mergeModule : mergeModules) {
                serviceIncludes.add(mergeModule.getServiceInclude());
            }
            List<Map<String, Object>> microByNames = MicroServerManager.getInstance().getMicroByNames(String.join(",", serviceIncludes));
            writeLog("开始合并" + serviceName + "服务的war包...");
            SendWsProcessor.getInstance().sendWebsocketHavePage(machineIdByIp, "开始合并" + serviceName + "服务的war包...");
            boolean result = mergeWar(taskId, microByNames, serviceName);
            writeLog(serviceName + "服务的war包合并完成，结果：" + result);
            SendWsProcessor.getInstance().sendWebsocketHavePage(machineIdByIp, serviceName + "服务的war包合并完成，结果：" + result);
            String ignoreMergeError = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "ignoreMergeError");
            if (StringUtil.isEmpty(ignoreMergeError)) {
                ignoreMergeError = "0";
            }
            if (!result && "0".equals(ignoreMergeError)) {
                return false;
            }
        }
        return true;
    }


    /**
     * 合并war包，并将合并包复制到e10目录下
     *
     * @param taskId
     * @param microInfoByTid
     * @param serviceName
     * @return
     */

    public boolean mergeWar(String taskId, List<Map<String, Object>> microInfoByTid, String serviceName) {
        String mergeWarname = getPackageName(serviceName);
        //判断下本机的项目包中是否已经存在这个包了，如果存在就不用合并了，直接用本机的
        File projectWar = new File(InstallConstant.ECOLOGY_PROJECT + File.separator + "merge" + File.separator + mergeWarname);
        String skipMerge = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "skipMerge");
        if (projectWar.exists()) {
            writeLog(mergeWarname + "已存在，且设置了skipMerge=1,本次合并跳过");
            return true;
        }
        // The local mergePath declared below shadows the static field, so the class name is used
        // here to reach the tool's merge folder; if initMergeTool has not run, this is a relative
        // path.
        String basePath = InstallMergeService.mergePath + taskId + File.separator + serviceName;
        //最好每次合并的时候都初始化一下目录
        FileUtil.del(basePath);
        String mergePath = basePath + File.separator + "src";
        String warPath = InstallConstant.ECOLOGY_PROJECT + File.separator;
        List<String> projectNames = new ArrayList<>();
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineIdByIp = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        for (Map<String, Object> map : microInfoByTid) {
            String packageName = (String) map.get("package_name");
            // Only members packaged as .war take part; other package types are left out of
            // projectNames and so are not passed to the merge tool.
            if (!packageName.endsWith(".war")) {
                continue ;
            }
            String productName = (String) map.get("product_name");
            projectNames.add(productName);
            File file = new File(mergePath+File.separator+productName);
            FileUtil.del(file);
            //解压war包
            String unzipWarName = unzipWar(packageName, warPath, mergePath, productName);
            if (StringUtils.isEmpty(unzipWarName)) {
                return false;
            }
            //发送jar包
            String filePath = InstallConstant.ECOLOGY_JARINFO_LIST + File.separator + packageName.replace(".war", ".txt");
            String jarDestPath = mergePath + File.separator + unzipWarName + File.separator + "WEB-INF" + File.separator + "lib";
            // When the emonitor API jar is not yet in the jar store, it is copied there from
            // WEAVER_EMONITOR_API_PATH so that ExJarUtil can find it while filling WEB-INF/lib
            // from the member's jar list file.
            String s = InstallConstant.ECOLOGY_JARINFO_JAR + File.separator + "weaver-emonitor-api-2.2.14.RELEASE.jar";
            File apiJar = new File(s);
            if (!apiJar.exists()) {
                weaver.monitor.rule.common.util.FileUtil.copyFileUsingFileChannels(InstallConstant.WEAVER_EMONITOR_API_PATH, InstallConstant.ECOLOGY_JARINFO_JAR);
            }
            boolean b = ExJarUtil.buildExByJar(machineIdByIp, jarDestPath, filePath);
            if (!b) {
                return b;
            }

            String classesPath = mergePath + File.separator + unzipWarName + File.separator + "WEB-INF" + File.separator + "classes";
            String propName = (String) map.get("data_id");
            //复制service文件
            weaver.monitor.rule.common.util.FileUtil.copyFileUsingFileChannels(InstallConstant.ECOLOGY_SERVICE + taskId + File.separator + propName, classesPath);

        }
        //配置文件个性化
        String configPath = mergePath + File.separator + "config-center" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "config";
        File configFile = new File(configPath);
        // config-center's config folder is filled only when it is missing. For add tasks the base
        // service folder and the last successful task's nacos output are copied first. Then this
        // task's nacos target is copied, or the base service folder when that target does not
        // exist. Copy failures are logged but do not stop the merge.
        if (!configFile.exists()) {
            //复制service文件
            if (isAdd(taskId)) {
                File nacosFile = new File(InstallConstant.ECOLOGY_SERVICE);
                try {
                    FileUtils.copyDirectory(nacosFile, configFile);
                } catch (IOException e) {
                    writeErrorLog("复制service文件失败", e);
                }
                String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                File successFile = new File(InstallConstant.NACOS_FILE_PATH + successTaskId + File.separator + "target");
                try {
                    FileUtils.copyDirectory(successFile, configFile);
                } catch (IOException e) {
                    writeErrorLog("复制service文件失败", e);
                }
            }
            File nacosFile = new File(InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target");
            if (!nacosFile.exists()) {
                nacosFile = new File(InstallConstant.ECOLOGY_SERVICE);
            }
            try {
                FileUtils.copyDirectory(nacosFile, configFile);
            } catch (IOException e) {
                writeErrorLog("复制service文件失败", e);
            }
        }
        //新增e10-allinone-boot-starter.war
        String allinone = "e10-allinone-boot-starter.war";
        File customFile = new File(mergePath + File.separator + "e10-allinone-boot-starter");
        // The boot starter war is required; if it cannot be unpacked, the merge fails.
        if (!customFile.exists()) {
            String s = unzipWar(allinone, warPath, mergePath, "e10-allinone-boot-starter");
            if (StringUtils.isEmpty(s)) {
                return false;
            }
        }
        //存在weaver-allinone-optimizer.war时一并解压
        String allinone_optimizer = "weaver-allinone-optimizer.war";
        File customFile_optimizer = new File(mergePath + File.separator + "weaver-allinone-optimizer");
        if (!customFile_optimizer.exists()) {
            // The optimizer war is optional and is unpacked only when it exists in the project
            // folder.
            if (new File(warPath + allinone_optimizer).exists()) {
                String s = unzipWar(allinone_optimizer, warPath, mergePath, "weaver-allinone-optimizer");
                if (StringUtils.isEmpty(s)) {
                    return false;
                }
            }
        }
        boolean success;
        if (isWindows()) {
            setJaveHomeWin();
            success = mergeForWindows(basePath, projectNames, mergeWarname, serviceName, taskId);
        } else {
            setJaveHome();
            success = mergeForLinux(basePath, projectNames, mergeWarname,serviceName, taskId);
        }
        //清理文件
        if (success) {
            String clearMerge = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "isClearMerge");
            // Unless isClearMerge is set to something other than "1", the unpacked src tree and
            // the built war under target are removed after a successful merge, leaving the copy in
            // ECOLOGY_PROJECT/merge.
            if (StringUtil.isEmpty(clearMerge) || "1".equals(clearMerge)) {
                FileUtil.del(new File(mergePath));
                FileUtil.del(new File(basePath + File.separator + "target" + File.separator + mergeWarname));
            }
        }
        return success;
    }

    /**
     * 合并war包，并将合并包复制到e10目录下
     *
     * @param taskId
     * @param microInfoByTid
     * @param serviceName
     * @return
     */
    public boolean mergeWar2(String taskId, List<Map<String, Object>> microInfoByTid, String serviceName) {
        String mergeWarname = getPackageName(serviceName);
        //判断下本机的项目包中是否已经存在这个包了，如果存在就不用合并了，直接用本机的
        File projectWar = new File(InstallConstant.ECOLOGY_PROJECT + File.separator + "merge" + File.separator + mergeWarname);
        if (projectWar.exists()) {
            writeLog(mergeWarname + "已存在,本次合并跳过");
            return true;
        }
        String basePath = mergePath + taskId + File.separator + serviceName;
        List<String> projectNames = new ArrayList<>();
        boolean mergeSrc = createMergeSrc(taskId,basePath,microInfoByTid,projectNames);
        if(!mergeSrc){
            writeLog("");
            return false;
        }
        boolean success;
        if (isWindows()) {
            setJaveHomeWin();
            success = mergeForWindows(basePath, projectNames, mergeWarname,serviceName, taskId);
        } else {
            setJaveHome();
            success = mergeForLinux(basePath, projectNames, mergeWarname,serviceName, taskId);
        }
        //清理文件
        if (success) {
            String clearMerge = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "isClearMerge");
            if (StringUtil.isEmpty(clearMerge) || "1".equals(clearMerge)) {
                FileUtil.del(new File(basePath + File.separator + "src" + File.separator));
                FileUtil.del(new File(basePath + File.separator+"target" + File.separator + mergeWarname));
            }
        }
        return success;
    }

    /**
     * Prepares basePath/src for the merge tool and appends every .war member's product name to
     * projectNames, which the caller then passes on. mergeSource records the folders that must
     * exist afterwards, and checkMergeSrc compares it against the directory listing at the end.
     * Any failed unpack, jar build, config-center step or missing folder returns false.
     */
    public boolean createMergeSrc(String taskId, String basePath,List<Map<String, Object>> microInfoByTid,List<String> projectNames){
        String clearMerge = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "isClearMerge");
        String mergePath = basePath+ File.separator+"src";
        String warPath = InstallConstant.ECOLOGY_PROJECT + File.separator;
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineIdByIp = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        List<String> mergeSource = new ArrayList<>();
        for (Map<String, Object> map : microInfoByTid) {
            String productName = (String) map.get("product_name");
            writeLog("merge","","开始解压"+productName+"的war包");
            String packageName = (String) map.get("package_name");
            if (!packageName.endsWith(".war")) {
                writeLog("merge","",productName+"的安装包不是war结尾的，无需处理");
                continue ;
            }
            projectNames.add(productName);
            File file = new File(mergePath+File.separator+productName);
            // Members whose folder already exists are reused as they are: they are not unpacked
            // again, do not get jars or properties again, and are not added to mergeSource.
            if(file.exists()){
                writeLog("merge","",productName+"的war包已解压过不再解压");
                continue;
            }
            //解压war包
            String unzipWarName = unzipWar(packageName, warPath, mergePath, productName);
            if (StringUtils.isEmpty(unzipWarName)) {
                return false;
            }
            writeLog("merge","",productName+"的war包解压完毕");
            mergeSource.add(unzipWarName);
            //发送jar包
            String filePath = InstallConstant.ECOLOGY_JARINFO_LIST + File.separator + packageName.replace(".war", ".txt");
            String jarDestPath = mergePath + File.separator + unzipWarName + File.separator + "WEB-INF" + File.separator + "lib";
            String s = InstallConstant.ECOLOGY_JARINFO_JAR + File.separator + "weaver-emonitor-api-2.2.14.RELEASE.jar";
            File apiJar = new File(s);
            writeLog("merge","","开始发送"+productName+"需要的jar包");
            if (!apiJar.exists()) {
                weaver.monitor.rule.common.util.FileUtil.copyFileUsingFileChannels(InstallConstant.WEAVER_EMONITOR_API_PATH, InstallConstant.ECOLOGY_JARINFO_JAR);
            }
            boolean b = ExJarUtil.buildExByJar(machineIdByIp, jarDestPath, filePath);
            writeLog("merge","",productName+"需要的jar包准备完毕");
            if (!b) {
                writeLog("jar包发送失败，jarDestPath="+jarDestPath);
                return b;
            }

            String classesPath = mergePath + File.separator + unzipWarName + File.separator + "WEB-INF" + File.separator + "classes";
            String propName = (String) map.get("data_id");
            //复制service文件
            weaver.monitor.rule.common.util.FileUtil.copyFileUsingFileChannels(InstallConstant.ECOLOGY_SERVICE + taskId + File.separator + propName, classesPath);
        }
        //配置文件个性化
        String configPath = mergePath + File.separator + "config-center" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "config";
        //准备config-center的配置文件
        mergeSource.add("config-center");
        // getConfigCenter returns true only when fetching the remote config-center fails, so true
        // here means abort.
        if(getConfigCenter(taskId,configPath)){
            return false;
        }
        //新增e10-allinone-boot-starter.war
        String allinone = "e10-allinone-boot-starter.war";
        File customFile = new File(mergePath + File.separator + "e10-allinone-boot-starter");
        if (!customFile.exists()) {
            String s = unzipWar(allinone, warPath, mergePath, "e10-allinone-boot-starter");
            if (StringUtils.isEmpty(s)) {
                return false;
            }
        }
        mergeSource.add("e10-allinone-boot-starter");
        //存在weaver-allinone-optimizer.war时一并解压
        String allinone_optimizer = "weaver-allinone-optimizer.war";
        File customFile_optimizer = new File(mergePath + File.separator + "weaver-allinone-optimizer");
        if (!customFile_optimizer.exists()) {
            if (new File(warPath + allinone_optimizer).exists()) {
                String s = unzipWar(allinone_optimizer, warPath, mergePath, "weaver-allinone-optimizer");
                if (StringUtils.isEmpty(s)) {
                    return false;
                }
                // The optimizer is expected only when it was freshly unpacked in this call.
                mergeSource.add("weaver-allinone-optimizer");
            }
        }
        if(!checkMergeSrc(mergeSource,mergePath)){
            return false;
        }
        return true;
    }


    /**
     * Checks that each expected folder name is present directly under mergePath. The names found
     * are removed from mergeSrc, which changes the caller's list. For example, expecting [a,
     * config-center] when the folder holds only [a] leaves [config-center], which is logged and
     * gives false. A missing mergePath also gives false.
     */
    public boolean checkMergeSrc(List<String> mergeSrc,String mergePath){
        File file = new File(mergePath);
        if(!file.exists()){
            return false;
        }
        String[] list = file.list();
        List<String> fileList = Arrays.asList(list);
        mergeSrc.removeAll(fileList);
        if(mergeSrc.size()>0){
            writeLog("src下缺少目录："+String.join(",",mergeSrc));
            return false;
        }
        return true;
    }

    /**
     * Fills the config-center config folder if it is absent and reports failure as true. For add
     * tasks the base service folder is copied first. For standalone add tasks the files are then
     * fetched from the deployed E10 machine, and a failed fetch returns true at once. For other
     * add tasks the last successful task's nacos output is copied instead. Last, this task's nacos
     * target (or the base service folder) is copied over, and files with the same name are
     * overwritten by that copy.
     */
    public boolean getConfigCenter(String taskId,String configPath){
        File configFile = new File(configPath);
        if (!configFile.exists()) {

            //复制service文件
            if (isAdd(taskId)) {
                File nacosFile = new File(InstallConstant.ECOLOGY_SERVICE);
                try {
                    FileUtils.copyDirectory(nacosFile, configFile);
                } catch (IOException e) {
                    writeErrorLog("复制service文件失败", e);
                }
                //单独新增nacos 修改配置，配置中心取单独部署后的E10机器
                if(isAddStandAlone(taskId)){
                    boolean localConfigCenter = getLocalConfigCenter(configPath);
                    if(!localConfigCenter){
                        writeLog("获取本地configCenter失败");
                        return true;
                    }
                }else{
                    String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                    File successFile = new File(InstallConstant.NACOS_FILE_PATH + successTaskId + File.separator + "target");
                    try {
                        FileUtils.copyDirectory(successFile, configFile);
                    } catch (IOException e) {
                        writeErrorLog("复制service文件失败", e);
                    }
                }
            }
            File nacosFile = new File(InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target");
            if (!nacosFile.exists()) {
                nacosFile = new File(InstallConstant.ECOLOGY_SERVICE);
            }
            try {
                FileUtils.copyDirectory(nacosFile, configFile);
            } catch (IOException e) {
                writeErrorLog("复制service文件失败", e);
            }
        }
        // Copy errors above are only logged, so every path that gets this far reports success as
        // false.
        return false;
    }

    public boolean packageWar(String derector,String filePath){
        List<String> cmds = new ArrayList<>();
        cmds.add(getJDKHost()+File.separator+"bin"+File.separator+"jar");
        cmds.add("-cvf");
        cmds.add(filePath);
        cmds.add("./");
        UtilShell.getInstance().doLinuxShellScroll(cmds,new File(derector),1800000, "", "utf-8", "", "");
        File file = new File(filePath);
        return file.exists();
    }


    /**
     * 获取合并后的包名
     * @param serverName
     * @return
     */
    private String getPackageName(String serverName) {
        String packageName = "";
        if ("E10".equals(serverName)) {
            packageName = "E10.war";
        } else {
            Map<String, Object> microByServerName = MicroServerManager.getInstance().queryMicroByServerName(serverName);
            packageName = (String) microByServerName.get("package_name");
        }
        return packageName;
    }

    public Map<String, Object> getJdbcHost(String url) {
        Pattern p = Pattern.compile("jdbc:(?<db>\\w+):.*((//)|@)(?<host>.+):(?<port>\\d+)/(?<dbname>[a-zA-Z_-]+)?.*");
        Matcher m = p.matcher(url);
        Map<String, Object> map = new HashMap<>();
        if (m.find()) {
            map.put("host", m.group("host"));
            map.put("port", m.group("port"));
            map.put("dbName", m.group("dbname"));
        }
        return map;
    }

    /**
     * Runs the merge tool's startup.sh with the JDK path as its first argument. It passes the
     * member projects to both scan and merge, uses basePath as the global base, disables
     * validation, and asks for a war named warName. The timeout is 10800000 ms (3 hours).
     * Afterwards the war at basePath/target/<warName> is copied into ECOLOGY_PROJECT/merge, which
     * is created when needed. The return value is whether that copy exists.
     */
    private boolean mergeForLinux(String basePath, List<String> projectNames, String warName,String serviceName, String taskId) {
        List<String> cmds = new ArrayList<>();
        cmds.add("sh");
        cmds.add("startup.sh");
        cmds.add(getJDKHost());
        cmds.add("-clean");
        cmds.add("-scan");
        cmds.add("-scanProjects");
        cmds.add(String.join(",", projectNames));
        cmds.add("-globalBase");
        cmds.add(basePath);
        cmds.add("-merge");
        cmds.add("-mergeProjects");
        cmds.add(String.join(",", projectNames));
        cmds.add("-mergeValidate");
        cmds.add("false");
        String targetPath = basePath + File.separator + "target" + File.separator + serviceName;
        // The merged output goes to basePath/target/<serviceName>, and these options are added
        // only for a non-empty service name.
        if (StringUtil.isNotEmpty(serviceName)) {
            cmds.add("-mergeServiceName");
            cmds.add(serviceName);
            cmds.add("-mergeTarget");
            cmds.add(targetPath);
        }
        cmds.add("-package");
        cmds.add("-packageWarName");
        cmds.add(warName);
        String techUpgradeOptions = ServiceUtil.getTechUpgradeOptions(taskId);
        if (StringUtils.isNotBlank(techUpgradeOptions)) {
            // Tech-upgrade options need the framework repository unpacked into the user's home
            // first; the result of that unpack is not checked.
            unZipFramework();
            cmds.add("-pluginsTechUpgradeOptions");
            cmds.add(techUpgradeOptions);
        }

        String derector = mergeToolPath + File.separator + "bin";
        UtilShell.getInstance().doLinuxShellScroll(cmds, new File(derector), 10800000, "", "utf-8", "", "");
        StringBuffer stringBuffer = new StringBuffer();
        for(String cmd:cmds){
            stringBuffer.append(cmd).append(" ");
        }
        writeLog("合并"+warName+",执行命令："+ System.lineSeparator()+stringBuffer);
        String targetWar = basePath + File.separator + "target" + File.separator + warName;
        File file = new File(targetWar);
        String targetFile = InstallConstant.ECOLOGY_PROJECT + File.separator + "merge" + File.separator;
        File targetDir = new File(targetFile);
        if(!targetDir.exists()){
            targetDir.mkdirs();
        }
        weaver.monitor.rule.common.util.FileUtil.copyFileUsingFileChannels(targetWar, targetFile + warName);
        File projectWar = new File(targetFile + warName);
        return projectWar.exists();
    }


    public void setJaveHome() {
        String derector = mergeToolPath + File.separator + "bin";
        String startup = derector + File.separator + "startup.sh";
        String tool = mergeToolPath + "/plugins/e10-allinone-techupgrade-tools-latest/bin/tools.sh";
        String[] shells = {startup, tool};
        for (String shell : shells) {
            String setJava = "sed -i '2i\\export JAVA_HOME=" + getJDKHost() + "' " + shell;
            String read = weaver.monitor.rule.common.util.FileUtil.read(shell);
            if (read.contains(PlatformConfigHelper.jdkPath)) {
                continue;
            }
            weaver.monitor.rule.common.util.FileUtil.write(derector + File.separator + "setJava.sh", setJava);
            List<String> cmds = new ArrayList<>();
            cmds.add("sh");
            cmds.add("setJava.sh");
            UtilShell.getInstance().doLinuxShellScroll(cmds, new File(derector), 1800000, "", "utf-8", "", "");
        }
    }

    /**
     * Windows counterpart of setJaveHome. It prepends "set JAVA_HOME=<jdk>" to startup.cmd and
     * tools.cmd, skipping any file whose first line already contains "JAVA_HOME=". A write failure
     * is only logged.
     */
    public void setJaveHomeWin() {
        String startupCmd = mergeToolPath + File.separator + "bin" + File.separator + "startup.cmd";
        String toolsCmd = mergeToolPath + "\\plugins\\e10-allinone-techupgrade-tools-latest\\bin\\tools.cmd";
        String[] cmds = {startupCmd, toolsCmd};
        for (String cmd : cmds) {
            String setJava = "set JAVA_HOME=" + getJDKHost();
            List<String> lineContend = weaver.monitor.rule.common.util.FileUtil.getLineContend(new File(cmd), "utf-8");
            List<String> newFileContents = new ArrayList<>();
            String s = lineContend.get(0);
            if (s.contains("JAVA_HOME=")) {
                continue;
            }
            newFileContents.add(setJava);
            newFileContents.addAll(lineContend);
            try {
                weaver.monitor.rule.common.util.FileUtil.writeToFile(cmd, newFileContents);

            } catch (IOException e) {
                LogUtil.writeErrorLog("合并工具设置JAVA_HOME失败，原因：", e);
            }
        }
    }

    /**
     * Runs startup.cmd with the same merge options as the Linux path, except that no JDK argument
     * is passed, because setJaveHomeWin has already put JAVA_HOME into the script. The timeout is
     * 360 * 60000 = 21600000 ms (6 hours), and copyWar then moves the result into place.
     */
    private boolean mergeForWindows(String basePath, List<String> projectNames, String warName,String serviceName, String taskId) {
        List<String> cmds = new ArrayList<>();
        String derector = mergeToolPath + File.separator + "bin" + File.separator;
        // Backslashes in the tool's bin path are doubled before the path is used as the command
        // and as the working folder.
        derector = derector.replace("\\", "\\\\");
        //windows 使用环境变量的方式
        cmds.add(derector + "startup.cmd");
        cmds.add("-clean");
        cmds.add("-scan");
        cmds.add("-scanProjects");
        cmds.add(String.join(",", projectNames));
        cmds.add("-globalBase");
        cmds.add(basePath);
        cmds.add("-merge");
        cmds.add("-mergeValidate");
        cmds.add("false");
        String targetPath = basePath + File.separator + "target" + File.separator + serviceName;
        if (StringUtil.isNotEmpty(serviceName)) {
            cmds.add("-mergeServiceName");
            cmds.add(serviceName);
            cmds.add("-mergeTarget");
            cmds.add(targetPath);
        }
        cmds.add("-package");
        cmds.add("-packageWarName");
        cmds.add(warName);

        String techUpgradeOptions = ServiceUtil.getTechUpgradeOptions(taskId);
        if (StringUtils.isNotBlank(techUpgradeOptions)) {
            unZipFramework();
            cmds.add("-pluginsTechUpgradeOptions");
            cmds.add(techUpgradeOptions);
        }

        StringBuffer stringBuffer = new StringBuffer();
        for(String cmd:cmds){
            stringBuffer.append(cmd).append(" ");
        }
        writeLog("合并"+warName+",执行命令："+ System.lineSeparator()+stringBuffer);
        UtilShell.getInstance().doLinuxShellScroll(cmds, new File(derector), 360 * 60000, "", "utf-8", "", "");
        return copyWar(basePath, warName);
    }

    /**
     * Copies basePath/target/<warName> into ECOLOGY_PROJECT/merge. It returns false, with a log
     * entry, when the built war is missing or the copy fails.
     */
    public boolean copyWar(String basePath,String warName){
        String targetWar = basePath + File.separator + "target" + File.separator + warName;
        File file = new File(targetWar);

        if(!file.exists()){
            writeLog("合并后的war包："+targetWar+"不存在");
            return false;
        }
        String targetFile = InstallConstant.ECOLOGY_PROJECT + File.separator + "merge" + File.separator;
        try {
            FileUtils.copyFile(file, new File(targetFile + warName));
        } catch (IOException e) {
            writeLog("复制war包失败，source="+targetWar+",target="+targetFile);
            return false;
        }
        File projectWar = new File(targetFile + warName);
        return projectWar.exists();
    }


    /**
     * @param packageName war包名
     * @param warPath     warbao保存的目录路径
     * @param mergePath   解压后的war包的保存路径
     * @param projectName 项目名称
     * @return
     */
    public String unzipWar(String packageName, String warPath, String mergePath, String projectName) {
        packageName = warPath + packageName;
        String mergeWarPath = mergePath + File.separator + projectName + File.separator;
        writeLog("unzip","","开始解压"+packageName);
        ZipUtil.unzip(packageName, mergeWarPath);
        File file = new File(mergeWarPath);
        writeLog("unzip","",packageName + "，解压完成，结果："+file.exists());
        if (!file.exists()) {
            return "";
        }
        return projectName;
    }


    //通过安装包，将工具解压缩到PACKAGE_PATH路径下备用
    public void initMergeTool() {
        // The static paths are assigned before the zip is checked, so mergeWar has working paths
        // even when no tool zip is present and nothing is unpacked.
        String fileName = getFileName("e10-allinone-tools");
        mergeToolPath = InstallConstant.PACKAGE_PATH  + fileName.replace(".zip", "");
        mergePath = mergeToolPath + File.separator + "merge" + File.separator;
        File toolPath = new File(mergeToolPath);
        String mergePackage = InstallConstant.ECOLOGY_TOOLS + fileName;
        File packageFile = new File(mergePackage);
        if (!packageFile.exists()) {
            return;
        }
        ZipUtils.unzip(packageFile, InstallConstant.PACKAGE_PATH);
    }

    /**
     * Runs a SQL file as one script through MyBatis ScriptRunner, stopping on the first error and
     * with logging turned off. On any failure it rolls the connection back and rethrows the error
     * as a RuntimeException naming the file. The runner's connection is closed in the finally
     * block in every case.
     */
    public void runsqlFile(Connection conn, String sqlfile) {
        ScriptRunner runner = new ScriptRunner(conn);
        try {
            // Resources.setCharset is a static MyBatis setting, so it changes the charset for
            // every later Resources read in the process.
            Resources.setCharset(StandardCharsets.UTF_8);//设置字符编码
            runner.setSendFullScript(true);//设置是否发送完整脚本
            runner.setStopOnError(true);//设置遇到sql错误即退出
            runner.setLogWriter(null);
            try (Reader read = new FileReader(sqlfile)) {
                runner.runScript(read);
            }
            runner.closeConnection();

        } catch (Exception e) {
            e.printStackTrace();
            try {
                conn.rollback();
            } catch (Exception e2) {
                e2.printStackTrace();

            }
            throw new RuntimeException("执行sql脚本失败：" + sqlfile, e);
        } finally {
            runner.closeConnection();
        }

    }

    /**
     * Validates one row from an uploaded merge sheet. The new service name must consist only of
     * letters, digits and "-", and must be at most 50 characters. A description is optional but
     * must also be at most 50 characters.
     */
    private MergeServerVerify MergeModuleCheckFromXlsx(MergeModule mm) {
        String newServiceName = mm.getServiceName();
        String serviceNewDesc = mm.getServiceNewDesc();
        if (!Pattern.compile("[a-zA-Z0-9-]+$").matcher(newServiceName).matches() || newServiceName.length() > 50) {
            return new MergeServerVerify(false, "新组合服务 " + newServiceName + " 仅英文字母、数字、横杠(-)组成，且长度需要小于50");
        }
        //判断描述是否合法
        if (!StringUtils.isBlank(serviceNewDesc) && serviceNewDesc.length() > 50) {
            return new MergeServerVerify(false, "新组合服务：" + newServiceName + " 的描述长度需在50个字符以下");
        }
        return new MergeServerVerify(true, "组合服务规则校验通过");
    }

    /**
     * Applies a merge template to the task and replaces every earlier merge choice. Type -1 reads
     * the uploaded merge.xlsx; any other type reads the bundled merge<type>.xlsx. A missing file
     * counts as success. Rows are kept only when their serviceInclude exists as a micro server,
     * and uploaded sheets must also pass validation and contain no repeated serviceInclude.
     */
    public MergeServerVerify quickMerge(String taskId,Integer type) {
        String fileName;
        if(type==-1){
            fileName = InstallConstant.MERGE_UPDOWN_PATH + "merge.xlsx";
        }else{
            fileName = InstallConstant.MERGE_PATH  +"merge"+ type + ".xlsx";
        }
        File file = new File(fileName);
        if (!file.exists()) {
            return new MergeServerVerify(true, "无模版文件，直接跳过");
        }
        // Every sheet of the workbook is read into MergeModule objects, with 2 passed to the
        // reader.
        List<MergeModule> mergeModuleList = ExcelUtils.MergeReadFromAllSheetToList(file, MergeModule.class, 2);
        if (type == -1) {
            mergeModuleList = mergeModuleList.stream().filter(mergeModule -> {
                //去除填充行
                if (StringUtils.isBlank(mergeModule.getServiceName()) || StringUtils.isBlank(mergeModule.getServiceInclude()))
                    return false;
                return true;
            }).collect(Collectors.toList());
            for (MergeModule mm : mergeModuleList) {
                MergeServerVerify msv = MergeModuleCheckFromXlsx(mm);
                if (!msv.getStatus()) {
                    return msv;
                }
            }
        }
        List<MergeModule> needMergeList = mergeModuleList.stream().filter(mergeModule -> {
            boolean exsits = MicroServerManager.getInstance().isExsits(mergeModule.getServiceInclude());
            if (exsits) {
                return true;
            } else {
                writeLog("模板中的" + mergeModule.getServiceInclude() + "在微服务列表中为找到");
                return false;
            }
        }).collect(Collectors.toList());

        if (type == -1) {
            HashSet<String> set = new HashSet<>();
            if (needMergeList.size() == 0) {
                return new MergeServerVerify(false, "不存在需要进行组合的服务");
            }
            for (MergeModule mm : needMergeList) {
                if (!set.add(mm.getServiceInclude())) {
                    return new MergeServerVerify(false, mm.getServiceInclude() + "：存在重复数据，原始服务数据不允许修改");
                }
            }
        }

        List<Object[]> args = new ArrayList<>();
        Set<String> serviceSet = new HashSet<>();
        Map<String, String> defaultDbName = new HashMap<>();
        List<MergeModule> noDefaultDbName = new ArrayList<>();
        Map<String, String> defaultServiceDesc = new HashMap<>();
        for (MergeModule mergeModule : needMergeList) {
            mergeModule.setMergeStatus(1);
            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(mergeModule.getServiceInclude());
            if (map == null) {
                writeLog("模板中的" + mergeModule.getServiceInclude() + "不存在");
                continue;
            }
            String mainDb = (String) map.get("main_db");
            DBInfo dbInfo = DBUtil.getDBInfo(mergeModule.getServiceInclude());
            mergeModule.setDbInclude(dbInfo.getOldName());
            String serviceName = mergeModule.getServiceName();
            //求出该组合服务的数据库名,用于给该组合服务下的所有服务赋值
            if(!serviceSet.contains(serviceName)){
                if("".equals(mainDb)){
                    // Rows read before their service's database is known are collected here and
                    // patched in the loop below; they are left null when no row of that service
                    // has a main database.
                    noDefaultDbName.add(mergeModule);
                }else{
                    serviceSet.add(serviceName);
                    String mergeDb = "";
                    if("e10-base".equals(serviceName)){
                        mergeDb = "eteams";
                    }else{
                        mergeDb = serviceName.replace("-", "_");
                    }
                    defaultDbName.put(serviceName,mergeDb);
                    defaultServiceDesc.put(serviceName,mergeModule.getServiceNewDesc());
                }

            }
            mergeModule.setDbName(defaultDbName.get(serviceName) != "" ? defaultDbName.get(serviceName) : "");
            // Template merges use the new service name as the module name, and each row is queued
            // to flag its original service as merged (status 1) under that module.
            mergeModule.setModuleName(serviceName);
            args.add(new Object[]{1, mergeModule.getModuleName(), taskId, mergeModule.getServiceInclude()});

        }
        for(MergeModule mm:noDefaultDbName){
            mm.setDbName("".equals(defaultDbName.get(mm.getServiceName())) ? "" : defaultDbName.get(mm.getServiceName()));
        }
        //恢复合并数据到未合并之前
        MergeModuleManager.getInstance().deleteByTid(taskId);
        ServerInstallManager.getInstance().resetInstallMergeStatus(taskId);
        ServerInstallManager.getInstance().deleteMicServiceByTaskId(taskId);
        //处理merge.xlsx数据
        MergeModuleManager.getInstance().saveBatch(needMergeList, taskId);
        ServerInstallManager.getInstance().updateInstallModuleBatch(args);
        confirm(taskId,defaultServiceDesc);

        return new MergeServerVerify(true, "组合更新完成");
    }



    /**
     * When a template type greater than 0 is given, that bundled template is applied first; a
     * failure is only logged. The merge view is then returned, always built with isEteams set to
     * null.
     */
    public JsonResponse queryMergeInfoByTaskId(String taskId,Integer type,Integer isEteams,String keyword){
        if(type!=null&&type>0) {
            if (!quickMerge(taskId,type).getStatus()) {
                logger.error("本地标准快速模板异常：" + InstallConstant.MERGE_PATH + type + ".xlsx");
            }
        }
        return successed(queryMergeInfoToMapByTaskId(taskId,null,keyword));
    }

    /**
     * Builds the merge page model. "serveiceList" holds, for each unmerged module (status 0), its
     * services that can still be merged. "mergeServiceList" holds each merged service (status 1)
     * with its member services. Modules left without services after filtering are omitted.
     */
    private Map<String,Object> queryMergeInfoToMapByTaskId(String taskId,Integer isEteams,String keyword){
        Map<String,Object> result = new HashMap<>();
        List<String> modules = ServerInstallManager.getInstance().queryServerInstallModule(taskId, 0,isEteams);
        //先把原始模块的服务返回去
        List<Map<String, Object>> serverList = new ArrayList<>();
        if(modules!=null&&modules.size()!=0){
            for (String module : modules) {
                List<Map<String, Object>> mapList = ServerInstallManager.getInstance().queryByModule(taskId, module, 0,isEteams);
                if (mapList == null || mapList.size() == 0) {
                    continue;
                }

                mapList = mapList.stream().filter(map1->{
                    String chineseName = (String) map1.get("chinese_name");
                    String serverName = (String)map1.get("server_name");
                    //判断是否已经参与过合并
                    List<Map<String, Object>> merge = MergeModuleManager.getInstance().queryByServiceInludeAndTid(serverName, taskId);
                    if(ObjectUtils.isNotEmpty(merge)){
                        return false;
                    }
                    String mainDb = (String)map1.get("main_db");
                    String finalDB = DBUtil.getFinalDB(taskId, mainDb);
                    String dbIdByDBName = DBUtil.getDBIdByDBName(finalDB);
                    // In add tasks other than ebuilder adds, a service whose final database
                    // already has a registered id was created by an earlier install and is hidden
                    // from merging.
                    if(StringUtils.isNotBlank(dbIdByDBName)&&isAdd(taskId)&&!isAddEbuilder(taskId)){
                        writeLog("服务"+serverName+"的数据库为"+mainDb+",在之前的安装过程中已有该数据库，不支持服务合并");
                        return false;
                    }
                    if(StringUtils.isNotBlank(keyword)){
                        // A keyword keeps a service when it appears in any one of the module name,
                        // Chinese name or server name.
                        if(module.contains(keyword)||chineseName.contains(keyword)||serverName.contains(keyword)){
                            return true;
                        }else{
                            return false;
                        }
                    }
                    return true;
                }).collect(Collectors.toList());
                Map<String,Object> map = new HashMap<>();
                if(ObjectUtils.isNotEmpty(mapList)){
                    map.put("module",module);
                    map.put("services",mapList);
                    serverList.add(map);
                }

            }
        }

        result.put("serveiceList",serverList);
        //返回已经合并好的信息
        List<String> services = ServerInstallManager.getInstance().queryMergeService(taskId, 1,isEteams);
        List<Map<String, Object>> mergeServiceList = new ArrayList<>();
        if(services!=null&&services.size()!=0){
            for (String serverName : services) {
                List<Map<String, Object>> mapList = ServerInstallManager.getInstance().queryServiceIncludeInfo(taskId, serverName,isEteams);
                Map<String, Object> map = new HashMap<>();
                map.put("module", "");
                map.put("server_name", serverName);
                map.put("desc", "");
                map.put("services", mapList);
                mergeServiceList.add(map);
            }
        }

        result.put("mergeServiceList",mergeServiceList);
        return result;
    }

    /**
     * Flattens the merge state into rows for the merge sheet. Rows for already merged services
     * come first, carrying the merged service name and its description. Rows for unmerged services
     * follow, with only the module, old description and service filled in. Unlike the page model,
     * a non-blank keyword here must appear in all three of module, Chinese name and server name.
     */
    private ArrayList<MergeModule> queryMergeInfoToMapByTaskIdToList(String taskId,Integer isEteams,String keyword){
        ArrayList<MergeModule> list = new ArrayList<>();
        List<String> mergeModules = ServerInstallManager.getInstance().queryMergeModule2(taskId, 1,isEteams);
        if(mergeModules!=null&&mergeModules.size()!=0){
            for (String module : mergeModules) {
                List<Map<String, Object>> mapList = ServerInstallManager.getInstance().queryByMergeModule(taskId, module, 1,isEteams);
                String server_name = MicroServerManager.getInstance().getServerNameByModule(module, true,taskId);
                String desc = MicroServerManager.getInstance().getServerDescByServerName(server_name, true,taskId);
                for(Map<String,Object> map:mapList){
                    MergeModule mergeModule = new MergeModule();
                    mergeModule.setModuleInclude((String)map.get("module"));
                    mergeModule.setServiceOldDesc((String)map.get("desc"));
                    mergeModule.setServiceInclude((String)map.get("server_name"));
                    mergeModule.setServiceName(server_name);
                    mergeModule.setServiceNewDesc(desc);
                    list.add(mergeModule);
                }

            }
        }
        List<String> modules = ServerInstallManager.getInstance().queryServerInstallModule(taskId, 0,isEteams);
        //先把原始模块的服务返回去
        if(modules!=null&&modules.size()!=0){
            for (String module : modules) {
                List<Map<String, Object>> mapList = ServerInstallManager.getInstance().queryByModule(taskId, module, 0,isEteams);
                if (mapList == null || mapList.size() == 0) {
                    continue;
                }

                mapList = mapList.stream().filter(map1->{
                    String chineseName = (String) map1.get("chinese_name");
                    String serverName = (String)map1.get("server_name");
                    String mainDb = (String)map1.get("main_db");
                    String finalDB = DBUtil.getFinalDB(taskId, mainDb);
                    String dbIdByDBName = DBUtil.getDBIdByDBName(finalDB);
                    // In add tasks, services whose final database already has a registered id are
                    // left out of the sheet, ebuilder adds included.
                    if(StringUtils.isNotBlank(dbIdByDBName)&&isAdd(taskId)){
                        writeLog("服务"+serverName+"的数据库为"+mainDb+",在之前的安装过程中已有该数据库，不支持服务合并");
                        return false;
                    }
                    if(StringUtils.isNotBlank(keyword)&&!module.contains(keyword)){
                        return false;
                    }
                    if(StringUtils.isNotBlank(keyword)&&!chineseName.contains(keyword)){
                        return false;
                    }
                    if(StringUtils.isNotBlank(keyword)&&!serverName.contains(keyword)){
                        return false;
                    }

                    return true;
                }).collect(Collectors.toList());
                if(ObjectUtils.isNotEmpty(mapList)){
                    for (Map<String, Object> map : mapList) {
                        MergeModule mergeModule = new MergeModule();
                        mergeModule.setModuleInclude(module);
                        mergeModule.setServiceOldDesc((String)map.get("desc"));
                        mergeModule.setServiceInclude((String)map.get("server_name"));
                        list.add(mergeModule);
                    }
                }


            }
        }
        return list;
    }

    /**
     * Writes the merge sheet that users download, edit and upload again for quickMerge(-1). It has
     * an "ETEAMS" sheet for isEteams 1 and an "APPLICATION" sheet for isEteams 0, and it
     * overwrites MERGE_UPDOWN_PATH/merge.xlsx. The cell-merge strategy is given columns 3 and 4,
     * and five column widths are set.
     */
    public void createMergeInfoExcel(String taskId){
        ArrayList<MergeModule> eteamsList = queryMergeInfoToMapByTaskIdToList(taskId, 1,"");
        ArrayList<MergeModule> applicationList = queryMergeInfoToMapByTaskIdToList(taskId, 0,"");
        Map<String,List<MergeModule>> map = new LinkedHashMap<>();
        map.put("ETEAMS",eteamsList);
        map.put("APPLICATION",applicationList);
        String fileName = InstallConstant.MERGE_UPDOWN_PATH + "merge.xlsx";

        int[] mergeColumeIndex = {3, 4};
        ExcelFillCellMergeStrategy strategy1 = new ExcelFillCellMergeStrategy(2, mergeColumeIndex);
        AnyMatchColumnWidthStyleStrategy strategy2 = new AnyMatchColumnWidthStyleStrategy(new int[]{22, 45, 45, 27, 47});
        ExcelUtils.createExcelData(new File(fileName), MergeModule.class, map, Arrays.<CellWriteHandler>asList(strategy1, strategy2));
    }


    /**
     * Saves the uploaded multipart "file" request attribute as MERGE_UPDOWN_PATH/merge.xlsx,
     * replacing any earlier upload and creating the folder when needed. It returns a plain message
     * string rather than a JsonResponse.
     */
    public Object getUploadMergeFile(HttpServletRequest request){
        MultipartFile file = (MultipartFile) request.getAttribute("file");
        if (!file.isEmpty()) {
            // 设置上传文件的保存路径
            File dest = new File(InstallConstant.MERGE_UPDOWN_PATH + "merge.xlsx");
            if(!dest.getParentFile().exists()){
                dest.getParentFile().mkdirs();
            }
            try {
                // 将上传的文件保存到目标路径
                file.transferTo(dest);
                return "上传成功";
            } catch (Exception e) {
                return "上传失败 => " + e.getMessage();
            }
        } else {
            return "上传失败,文件为空.";
        }
    }


    /**
     * Saves merge choices from the UI. Each mergeServiceList entry's "module" value is looked up
     * as a micro-server name, and only entries whose record has is_merge 1 are kept. More than one
     * kept entry is rejected. For the kept entry, its listed services that exist and are not
     * already merged in this task become MergeModule rows, and confirm then rebuilds the routes.
     */
    public JsonResponse saveMergeInfo(Map<String, Object> requestBody){
        List<Map<String, Object>> mergeServiceList = (List<Map<String, Object>>)requestBody.get("mergeServiceList");
        if(ObjectUtils.isEmpty(mergeServiceList)){
            return failed("mergeServiceList不能为空");
        }
        List<Map<String, Object>> filterService = mergeServiceList.stream().filter(s -> {
            String module = (String) s.get("module");
            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(module);
            if (ObjectUtils.isNotEmpty(map)) {
                Integer isMerge = (Integer) map.get("is_merge");
                if (isMerge == 1) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
        if(filterService.size()>1){
            return failed("只能指定一个新服务，请重新选择");
        }
        String taskId = (String) requestBody.get("taskId");
        // For split or fusion tasks the main databases are synced first. When the databases are
        // split, each installed service's main DB is restored to the db_include recorded on its
        // first merge row.
        if(isSplit(taskId)||isFusion(taskId)){
            DBUtil.syncMainDB();
            if(DBUtil.isSplitDB(taskId)){
                List<String> serviceList = ServerInstallManager.getInstance().queryAllInstalledService(taskId);
                for(String service:serviceList){
                    List<Map<String,Object>> maps = MergeModuleManager.getInstance().queryByServiceInlude(service);
                    if(ObjectUtils.isNotEmpty(maps)){
                        String dbInclude = (String)maps.get(0).get("db_include");
                        MicroServerManager.getInstance().updateMainDBByName(dbInclude,service);
                    }
                }
            }
        }
        List<MergeModule> mergeModuleList = new ArrayList<>();
        List<Object[]> args = new ArrayList<>();
        Map<String,String> name_desc = new HashMap<>();
        for(Map<String,Object> map:filterService){
            String module = (String)map.get("module");
            Map<String, Object> microByModule = MicroServerManager.getInstance().queryMicroByServerName(module);
            String moduleName = (String) microByModule.get("module");
            String server_name = (String) microByModule.get("server_name");
            String server_desc = (String) microByModule.get("desc");
            name_desc.put(server_name,server_desc);
            List<String> serviceList = (List<String>) map.get("services");
            //剔除掉已经合并过的服务
            List<String> collect = serviceList.stream().filter(s -> {
                Map<String, Object> result = MicroServerManager.getInstance().queryMicroByServerName(s);
                if (result==null||result.size() == 0) {
                    return false;
                }
                MergeModule mergeModule = MergeModuleManager.getInstance().queryBySname(taskId, s);
                if (mergeModule != null) {
                    return false;
                }

                return true;
            }).collect(Collectors.toList());
            List<MergeModule> mergeModules =new ArrayList<>();
            // Split tasks look for an earlier merge of this service under the last successful
            // task; other tasks look under the current task.
            if(isSplit(taskId)){
                String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                mergeModules = MergeModuleManager.getInstance().queryByServer(successTaskId,server_name);
            }else{
                mergeModules = MergeModuleManager.getInstance().queryByServer(taskId, server_name);
            }


            //如果已经合并过，则使用之前的服务名和数据库名,可能存在前面是单客户的，后面又添加客户
            String mergeServiceName = "";
            String mergeDBName = "";
            if(mergeModules == null || mergeModules.size() == 0){
                //如果还没有合并过就需要去找
                mergeServiceName = server_name;
                mergeDBName = getMergeDBName(collect,taskId);
                //如果是ebuilder的添加，单独安装ebuilder不允许用上面的获取数据库的方式
                if(isAddEbuilder(taskId)){
                    mergeDBName = getEbMainDb(mergeServiceName);
                }
            }else{
                mergeServiceName = mergeModules.get(0).getServiceName();
                mergeDBName = mergeModules.get(0).getDbName();
            }
            //往这些服务的中间表中插入
            for(String s:collect){
                Map<String,Object> microMap = MicroServerManager.getInstance().queryMicroByServerName(s);
                MergeModule mergeModule = new MergeModule();
                mergeModule.setMergeStatus(1);
                mergeModule.setModuleName(moduleName);
                mergeModule.setModuleInclude((String) microMap.get("module"));
                mergeModule.setServiceName(mergeServiceName);
                mergeModule.setServiceInclude(s);
                mergeModule.setDbName(mergeDBName);
                DBInfo dbInfo = DBUtil.getDBInfo(s);
                mergeModule.setDbInclude(dbInfo.getOldName());
                mergeModuleList.add(mergeModule);
                // Each row queues the update that flags the original service as merged under the
                // module name.
                args.add(new Object[]{1,moduleName,taskId,s});
            }

        }
        MergeModuleManager.getInstance().saveBatch(mergeModuleList,taskId);
        ServerInstallManager.getInstance().updateInstallModuleBatch(args);
        //更新最短依赖关系
        try {
            // A failure while rebuilding routes is printed and reported as a failure.
            confirm(taskId,name_desc);
        } catch (Exception e) {
            e.printStackTrace();
            return failed("更新最短依赖关系失败");
        }

        return successed(true);
    }

    //易微办的合并服务，数据源需创建一个并从0开始，若已经存在，则在最大的一个编号+1
    private String getEbMainDb(String mergeServiceName) {
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        String group = detailService.queryLastGroup();
        Integer groupInt = null;
        if(StringUtils.isEmpty(group)){
            groupInt = 0;
        }else{
            groupInt = Integer.parseInt(group)+1;
        }
        String mergeDBName = "ec_"+mergeServiceName.replace("-", "_")+"_group"+groupInt;
        return mergeDBName;
    }

    /**
     * Un-merges the listed services. Every service is queued to reset its install merge flag to 0,
     * even when it has no merge row. Merge rows are deleted only for services that have one, and
     * the flag updates run in one batch at the end.
     */
    public JsonResponse cancelMerge(Map<String, Object> requestBody){
        String taskId = (String)requestBody.get("taskId");
        List<String> serviceList = (List<String>) requestBody.get("services");
        List<Object[]> args = new ArrayList<>();
        for(String s:serviceList){
            args.add(new Object[]{0,taskId,s});
            MergeModule mergeModule = MergeModuleManager.getInstance().queryBySname(taskId,s);
            if(mergeModule==null){
                continue;
            }
            MergeModuleManager.getInstance().deleteByServicName(taskId,s);
        }
        ServerInstallManager.getInstance().updateInstallBatch(args);

        return successed(true);
    }

    /**
     * Deletes a whole merged service. The name is read from "server_name", falling back to
     * "services". The service's module is read from its micro-server record before that record is
     * deleted, because afterwards it is used to reset every install row of that module to unmerged
     * (0).
     */
    public JsonResponse deleteMerge(Map<String, Object> requestBody){
        String taskId = (String)requestBody.get("taskId");
        String serverName = (String)requestBody.get("server_name");
        if(StringUtil.isEmpty(serverName)){
            serverName = (String)requestBody.get("services");
        }
        Map<String, Object> map = MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName);
        String module = (String) map.get("module");
        MicroServerManager.getInstance().deleteByServicName(taskId,serverName);
        MergeModuleManager.getInstance().deleteByName(taskId, serverName);
        ServerInstallManager.getInstance().updateByModule(taskId, module, 0);
        return successed(true);
    }

    /**
     * Collects service names for each unmerged module, passing serviceName to both queries as the
     * main-database argument.
     */
    public JsonResponse selectMergeService(String taskId,String serviceName){
        List<String> modules = ServerInstallManager.getInstance().queryModuleByMainDB(taskId, 0, serviceName);
        List<String> serviceList = new ArrayList<>();
        for(String module:modules){
            List<String> mapList = ServerInstallManager.getInstance().queryByMainDBAndModule(taskId,0,serviceName,module);
            serviceList.addAll(mapList);
        }
        return successed(serviceList);
    }

    //获取可以合并的服务列表
    public JsonResponse selectMergeServiceList(String taskId,String serviceName){
        //根据serviceName 获取到数据库，如果是eteams
        String dbByServiceName = getDBByServiceName(serviceName, taskId);
        if(dbByServiceName==null){
            return successed(true);
        }
        // The task may map eteams to another database name, so the comparison uses the mapped
        // name.
        String eteams = getMappingDB("eteams", taskId);
        List<String> unalbeList;//用来保存不允许被选择的服务
        if(dbByServiceName.equals(eteams)){
            //如果是eteams
            unalbeList = ServerInstallManager.getInstance().queryNoEteams(taskId,serviceName,eteams);
        }else{
            unalbeList = ServerInstallManager.getInstance().queryAllEteams(taskId,serviceName,eteams);
        }
        //查询所有模块，进行遍历
        List<String> modules = ServerInstallManager.getInstance().queryServerInstallModule(taskId, 0);
        if(modules==null||modules.size()==0){
            return failed("");
        }
        //先把原始模块的服务返回去
        List<Map<String,Object>> serverList = new ArrayList<>();
        for(String module:modules){
            Map<String,Object> map = new HashMap<>();
            List<Map<String, Object>> mapList = ServerInstallManager.getInstance().queryByModule(taskId, module, 0);
            if(mapList==null||mapList.size()==0){
                continue;
            }
            map.put("module",module);
            int count = 0;
            //遍历该模块中
            for(Map<String,Object> serviceMap:mapList){
                String serverName = (String)serviceMap.get("server_name");
                boolean contains = unalbeList.contains(serverName);
                if(contains){
                    serviceMap.put("serviceDisable",1);
                    count++;
                    continue;
                }
                serviceMap.put("serviceDisable",0);

            }
            if(count!=0&&count==mapList.size()){
                map.put("moduleDisable",1);
            }else{
                map.put("moduleDisable",0);
            }
            map.put("services",mapList);

            serverList.add(map);
        }
        return successed(serverList);

    }


    /**
     * Reports memory in two ways: the sum of init_xmx over original services, and the sum after
     * merged members are replaced by their merged service, so each merge counts once with its own
     * heap.
     */
    public JsonResponse queryNeedMemory(String taskId){
        Map<String,Object> map = new HashMap<>();
        map.put("totalMemory",countMemory(taskId,0));
        map.put("totalMergeMemory",countMemory(taskId,1));
        return successed(map);
    }

    /**
     * Sums init_xmx over the task's service names; names whose init_xmx is null add nothing. For
     * example, with a and b merged into m and c left alone, isMerge 0 gives xmx(a) + xmx(b) +
     * xmx(c), while isMerge 1 gives xmx(m) + xmx(c).
     */
    public Integer countMemory(String taskId,Integer isMerge){
        List<String> services = getInstallServices(taskId,isMerge);
        int count = 0;
        for(String service:services){
            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(service);
            Integer init_xmx = (Integer)map.get("init_xmx");
            if(init_xmx!=null){
                count+=init_xmx ;
            }

        }
        return count;
    }

    /**
     * Brings micro-server main databases in line with the merge choices; ebuilder-add tasks are
     * left unchanged. For each dbInclude group that lists several databases, every database, the
     * first included, is renamed to the first one in both tables; for example, "a,b,c" renames a,
     * b and c to a. Each merge row then points the main DB of its original database at the merged
     * one.
     */
    public void updateDB(String taskId) {
        if(isAddEbuilder(taskId)){
            return;
        }
        List<Map<String, Object>> mapList = MergeModuleManager.getInstance().queryGroupByDBInclude(taskId);
        if(mapList!=null&&mapList.size()!=0){
            for(Map<String,Object> objectMap:mapList){
                String dbs = (String)objectMap.get("dbs");
                if(StringUtils.isEmpty(dbs)){
                    continue;
                }
                String[] split = dbs.split(",");
                if(split.length<=1){
                    continue;
                }
                String newName = split[0];
                for (String s:split){
                    MergeModuleManager.getInstance().updateDB(newName,s,taskId);
                    MicroServerManager.getInstance().updateMainDB(newName,s);
                }
            }
        }
        List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByTid(taskId);
        for(MergeModule mergeModule:mergeModuleList){
            MicroServerManager.getInstance().updateMainDB(mergeModule.getDbName(),mergeModule.getDbInclude());
        }
        //单体部署方式，更新ecology和im的数据库
        if(isStandAlone(taskId)){
            // For add tasks that only add secondev, null is passed instead of the task id when
            // resolving the final ecology database.
            String ecology = DBUtil.getFinalDB(isAdd(taskId)&&NacosService.onlySecondev(taskId)?null:taskId,"ecology");
            //更新weaver-secondev-service数据库
            MicroServerManager.getInstance().updateMainDBByName(ecology,"weaver-secondev-service");
            //更新E10数据库
            MicroServerManager.getInstance().updateMainDBByNameAndTid(ecology,"E10",taskId);
            //更新IM数据库
            String dbIm = DBUtil.getFinalDB("db_im");
            MicroServerManager.getInstance().updateMainDBByNameAndTid(dbIm,"weaver-im",taskId);
        }
    }

    /**
     * Validates a new merged service before it is stored. The name must be non-empty, unused in
     * current and historical records, made only of letters, digits and "-", and at most 50
     * characters. The module name must be non-empty, not already mapped to a server, and at most
     * 50 characters. A description must be at most 50 characters. The first failure is returned;
     * on success, saveTmp stores a placeholder record.
     */
    public Object verifyServerName(String taskId, String module_name, String server_name, String server_desc, Integer isEteams) {
        MergeServerVerify mergeServerVerify = new MergeServerVerify(true, "1");
        //判断该服务名是否已经存在
        if(server_name==null||server_name.equals("")){
            mergeServerVerify = new MergeServerVerify(false, "服务名不能为空，请重新输入!");
            return mergeServerVerify;
        }
        if(MicroServerManager.getInstance().verifyExist(server_name,taskId)||
                MicroServerManager.getInstance().verifyExistServerName(server_name,taskId)||
                MicroServerManager.getInstance().verifyExistHistoryProductName(server_name)||
                MicroServerManager.getInstance().verifyExistHistoryServerName(server_name)){
            mergeServerVerify = new MergeServerVerify(false, "服务名已存在，请重新输入!");
            return mergeServerVerify;
        }
        //判断服务名的合法性
        String regx = "[a-zA-Z0-9-]+$";
        Pattern p=Pattern.compile(regx);
        Matcher m=p.matcher(server_name);
        if (!m.matches()) {
            mergeServerVerify = new MergeServerVerify(false,"服务名仅英文字母、数字、横杠(-)组成，请重新输入!");
            return mergeServerVerify;
        }
        if(server_name.length()>50){
            mergeServerVerify = new MergeServerVerify(false, "服务名需在50个字符以下，请重新输入!");
            return mergeServerVerify;
        }
        if(module_name==null||module_name.equals("")){
            mergeServerVerify = new MergeServerVerify(false, "模块名不能为空，请重新输入!");
            return mergeServerVerify;
        }
        //先找到该模块名对应的服务名，如果存在且不是用一个就不允许
        String serverName = MicroServerManager.getInstance().getServerNameByModule(module_name, false,taskId);
        if(serverName!=null){
            mergeServerVerify = new MergeServerVerify(false, "模块名重复,请重新输入!");
            return mergeServerVerify;
        }
        if (module_name.length()>50){
            mergeServerVerify = new MergeServerVerify(false, "模块名需在50个字符以下，请重新输入!");
            return mergeServerVerify;
        }
        if(server_desc!=null&&server_desc.length()>50){
            mergeServerVerify = new MergeServerVerify(false, "服务描述需在50个字符以下，请重新输入!");
            return mergeServerVerify;
        }

        saveTmp(module_name,server_name,server_desc,taskId,isEteams);
        return mergeServerVerify;
    }

    /**
     * 暂存主数据库的新服务信息
     * @param module_name
     * @param server_name
     * @param server_desc
     * @param taskId
     */
    private void saveTmp(String module_name,String server_name,String server_desc,String taskId,Integer isEteams){
        ServerRelation serverRelation = new ServerRelation();
        serverRelation.setTaskId(taskId);
        serverRelation.setServerName(server_name);
        serverRelation.setProjectName(server_name);
        serverRelation.setPackageName(server_name + ".war");
        serverRelation.setModuleName(module_name);
        serverRelation.setChineseName(module_name);
        serverRelation.setInitXmx(0L);
        serverRelation.setDesc(server_desc);
        List<String> dbs = new ArrayList<>();
        if(isEteams!=null&&isEteams==1) {
            dbs.add("eteams");
        }else{
            dbs.add("");
        }
        serverRelation.setMainDBName(dbs);
        serverRelation.setIfAllinone("N");
        serverRelation.setAllinoneInstallationMode("Y");
        //前置模块
        serverRelation.setFrontModule(new ArrayList<>());
        //nacos dataId列表
        List<String> dataIds = new ArrayList<>();
        serverRelation.setDataId(dataIds);
        //可选路由列表
        serverRelation.setRelianceOnOptionalServices(new ArrayList<>());
        MicroServerManager.getInstance().saveMicroServer(serverRelation, 1);
    }

    /**
     * 获取本地configCenter
     * @param configCenterPath
     * @return
     */
    public boolean getLocalConfigCenter(String configCenterPath){
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String,Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("E10",taskId);
        if(ObjectUtils.isEmpty(maps)){
            return false;
        }
        Map<String, Object> serverMap = maps.get(0);
        String installPath = (String)serverMap.get("installPath");
        String ip = (String)serverMap.get("ip");
        String machineId = (String)serverMap.get("machineId");
        String configPath = installPath+"webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
        configPath.replace("/",File.separator);
        List<String> fileList = RemoteFileUtil.fileList(configPath, machineId);
        for(String s:fileList){
            boolean getFileResult = RemoteFileUtil.getFile(configPath+s, configCenterPath + File.separator + s, machineId);
            if(!getFileResult){
                return false;
            }
        }
        return true;
    }

    /**
     * Adds services to an existing merged service. The task id is found from the merged service's
     * machine binding, and the earlier merge row supplies the module name, service name, database
     * and merge memory for the new rows. Nothing is saved unless every service checks out.
     * Services already in this merge are skipped, while a service bound in a different merge that
     * is on a machine fails the whole call.
     */
    public boolean addServiceInclude(String mergeService,List<String> addserviceNames){
        //换成tid
        String tidBySname = ServerMachineManager.getInstance().getTidBySname(mergeService);
        if(StringUtils.isBlank(tidBySname)){
            writeLog("没有查到服务"+mergeService+"的taskId");
            return false;
        }
        //获取之前的组合模块
        MergeModule mergeModule = MergeModuleManager.getInstance().queryMergeModule(tidBySname, mergeService);
        if(ObjectUtils.isEmpty(mergeModule)){
            writeLog("没有查到服务"+mergeService+"的组合信息");
            return false;
        }
        List<MergeModule> mergeModuleList = new ArrayList<>();
        for (String addserviceName:addserviceNames){
            Map<String, Object> micro =  MicroServerManager.getInstance().queryMicroByServerName(addserviceName);
            if(ObjectUtils.isEmpty(micro)){
                writeLog("服务"+addserviceName+"在micro_server中没查到");
                return false;
            }
            //判断需要添加的服务是否已经在合并服务中，如果存在且就是该合并服务则跳过，不存在则添加
            List<Map<String,Object>> mapList = MergeModuleManager.getInstance().queryByServiceInlude(addserviceName);
            boolean  isadded = false;
            if(ObjectUtils.isNotEmpty(mapList)){
                for (Map<String,Object> map:mapList){
                    String serviceName = (String) map.get("service_name");
                    String taskId = (String) map.get("task_id");
                    // Merge rows whose task and service no longer have a machine binding are
                    // ignored when checking for conflicts.
                    boolean exists = ServerMachineManager.getInstance().isExists(taskId, serviceName);
                    if (!exists) {
                        continue;
                    }else{
                        if(mergeService.equals(serviceName)){
                            //如果组合服务已经存在该服务
                            isadded = true;
                            continue;
                        }else{
                            writeLog("服务"+addserviceName+"存在于组合服务"+serviceName+"中，跟本次要添加的组合服务"+mergeService+"不一致");
                            return false;
                        }
                    }
                }
            }
            if(isadded){
                writeLog(addserviceName+"已经添加过到组合服务"+mergeService+"中");
                continue;
            }

            MergeModule addMergeModule = new MergeModule();
            addMergeModule.setModuleName(mergeModule.getModuleName());
            addMergeModule.setModuleInclude((String) micro.get("module"));
            addMergeModule.setServiceName(mergeModule.getServiceName());
            addMergeModule.setServiceInclude(addserviceName);
            addMergeModule.setServiceCount(1L);
            //合并的数据库用原来的
            addMergeModule.setDbName(mergeModule.getDbName());
            addMergeModule.setDbInclude((String) micro.get("main_db"));
            addMergeModule.setMemory((Integer) micro.get("init_xmx"));
            addMergeModule.setMergeMemory(mergeModule.getMergeMemory());
            addMergeModule.setMergeStatus(1);
            mergeModuleList.add(addMergeModule);
        }
        //遍历完需要添加的服务之后，如果某个服务已经在合并里面，则直接跳过（不需要重新计算内存等）
        if(ObjectUtils.isEmpty(mergeModuleList)){
            return true;
        }
        boolean b = MergeModuleManager.getInstance().saveBatch(mergeModuleList, tidBySname);
        if(!b){
            writeLog("组合服务新增服务信息保存失败");
            return false;
        }
        return true;
    }

    //将新增服务的主数据库更新为组合服务的主数据库
    public boolean updateMicroMainDb(String mergeService,List<String> addserviceNames){
        Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(mergeService);
        if(ObjectUtils.isEmpty(micro)){
            writeLog("没有查到组合服务"+mergeService+"的信息");
            return false;
        }
        String mainDb = (String)micro.get("main_db");
        for (String addserviceName:addserviceNames) {
            MicroServerManager.getInstance().updateMainDBByName(mainDb, addserviceName);
        }
        return true;

    }

    /**
     * Unpacks the tech-upgrade repository zip from the project folder into the user's home folder
     * and reports whether the expected e10-allinone-techupgrade-tools-repo folder exists
     * afterwards.
     */
    public boolean unZipFramework() {
        String path = InstallConstant.ECOLOGY_PROJECT + File.separator +"e10-allinone-techupgrade-tools-repo"+".zip";
        String userHome = System.getProperty("user.home");
        writeLog("开始解压技术框架的包，source="+path+",target="+userHome);
        ZipUtil.unzip(path, userHome);
        //校验下HOME目录是否有e10-allinone-techupgrade-tools-repo这个目录
        File file = new File(userHome+File.separator+"e10-allinone-techupgrade-tools-repo");
        writeLog("解压结果："+file.exists());
        return file.exists();
    }


}
