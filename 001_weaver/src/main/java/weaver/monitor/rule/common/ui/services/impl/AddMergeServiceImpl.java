/*
 * Adds the services listed in an upgrade package's public/install/mergeInfo.json to merge services
 * that are already installed, after checking that they may be added. checkMergeAdd validates the
 * package first. It refreshes micro_server rows from serverinstall.json, builds the map from merge
 * service to added services through getAddServiceMap, and runs checkService, which calls
 * checkDbInclude for each added service. addServiceToMerge then saves merge rows, points each
 * added service's main_db at its merge service's database, and writes the weaver.services mapping
 * through NacosService; updateXmx separately raises the heap of each installed instance by 150 MB
 * per added service. Each stage records its outcome per pgId as a step status ("1" done, "5"
 * failed, absent read as "0"), and checkSkip makes a stage return early once it is "1", so a rerun
 * resumes after the last completed step.
 */
package weaver.monitor.rule.common.ui.services.impl;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.constant.InstallStepConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.AddMergeService;
import weaver.monitor.rule.common.ui.services.ConfigManageService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.InstallUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.PropUtil;

/**
 * Holds no fields; all state lives in the database managers and the step properties, so every call
 * works from what those return.
 */
public class AddMergeServiceImpl implements AddMergeService {

    @Override
    public boolean addServiceToMerge(String path, String pgId) {
        // The whole stage is skipped only when an earlier run marked addServiceToMerge as "1";
        // after a partial run it is "5", and each inner step decides from its own flag what to
        // redo.
        boolean ifSkip = this.checkSkip("addServiceToMerge",pgId);
        if(ifSkip){
            return true;
        }
        LogUtil.writeLog("开始处理往组合里边添加新服务,path="+path+",pgId="+pgId);
        //result数据格式：Map<servername,List<servername>>原数据：{E10_MISCELLANY=[E10_MISCELLANY], E10_BIZHUB=[E10_BIZHUB, E10_EWORKFLOW], E10_EHR=[E10_EHR]}
        Map<String, List<String>> addServiceIncludeMap = this.getAddServiceMap(path);
        // A null map means mergeInfo.json is missing or empty, or names a project with no
        // micro_server row; an empty map means the file only listed e10-front.
        if(ObjectUtils.isEmpty(addServiceIncludeMap)){
            LogUtil.writeLog("没有获取到addServiceIncludeMap");
            return false;
        }
        //往组合信息表中添加新服务，存在于include已经存在的组合服务中，使用原来组合服务的微服务信息
        boolean success = addMergeModule(addServiceIncludeMap, pgId);
        if(!success){
            this.updateFailStep("addServiceToMerge",pgId);
            return  false;
        }
        //更新micro的main_db
        boolean mainDbResult = this.updateMainDB(addServiceIncludeMap);
        if(!mainDbResult){
            this.updateFailStep("addServiceToMerge",pgId);
            return  false;
        }
        //处理配置
        boolean configResult = this.updateConfig(addServiceIncludeMap,pgId);
        if(!configResult){
            // A config failure is recorded under increament_config, the step name updateConfig
            // itself uses, not under addServiceToMerge.
            this.updateFailStep("increament_config",pgId);
            return  false;
        }
        // Once the stage is marked done, any later call returns true at the first check.
        this.updateSuccessStep("addServiceToMerge",pgId);
        return true;
    }

    /**
     * Collects one {newDb, server_name} pair per added service, where newDb is the merge service's
     * own main_db, and applies them all in one batch update. For example, E10_BIZHUB with main_db
     * X and added services A and B yields [{newDb=X, server_name=A}, {newDb=X, server_name=B}]. If
     * any merge service has no micro_server row, the call fails before anything is written.
     */
    private boolean updateMainDB(Map<String, List<String>> addServiceIncludeMap) {
        // The lambda cannot assign a local boolean, so failure is recorded in an AtomicBoolean.
        AtomicBoolean updateRes = new AtomicBoolean(true);
        List<Map<String,String>> updateMainDb = new ArrayList<>();
        addServiceIncludeMap.forEach((k,v)->{
            boolean updateResult = this.updateMicroMainDb(k, v,updateMainDb);
            if(!updateResult){
                updateRes.set(false);
                // This return only ends the current lambda call; the remaining entries are still
                // processed, and the flag is read after the loop.
                return;
            }
        });
        if(!updateRes.get()){
            return false;
        }
        // An empty batch counts as failure, so an empty map never reports success here.
        if (ObjectUtils.isEmpty(updateMainDb)){
            return false;
        }
        boolean updateResult = MicroServerManager.getInstance().updateMainDBBatch(updateMainDb);
        if(!updateResult){
            LogUtil.writeLog("组合服务新增服务maindb更新失败");
            return false;
        }
        return true;
    }

    /**
     * 往组合信息表添加要新增的服务
     * @param addServiceIncludeMap 要添加新服务的组合服务，一个组合服务可能有多个新增线，
     *                          格式为  map<组合服务,List<要添加到组合服务的新服务>>,一个组合服务可能需要多个新服务合并进来
     */
    private boolean addMergeModule(Map<String, List<String>> addServiceIncludeMap,String pgId) {
        // Returns true without touching the table once an earlier run saved the rows, which keeps
        // reruns from inserting duplicates.
        boolean skip = this.checkSkip("addMergeModule", pgId);
        if(skip){
            return true;
        }
        //获取要往组合服务中哪个taskId添加新服务
        List<MergeModule> mergeModuleList = new ArrayList<>();
        for ( Map.Entry<String, List<String>> entry : addServiceIncludeMap.entrySet()) {
            String mergeService = entry.getKey();
            List<String> addService = entry.getValue();
            // The taskId comes from the merge service's server_machine record; when NacosService
            // reports that task as standalone, the task returned by queryFinalyTaskId for 4 and
            // the STANDALONE deploy type is used instead.
            String tidBySname = ServerMachineManager.getInstance().getTidBySname(mergeService);
            if(NacosService.isStandAlone(tidBySname)){
                tidBySname =  ServerInstallTaskManager.getInstance().queryFinalyTaskId(4,DeployEnum.STANDALONE.getType());
            }
            if(StringUtils.isBlank(tidBySname)){
                LogUtil.writeLog("没有查到服务"+mergeService+"的taskId");
                return false;
            }
            //获取组合服务的信息，生成要添加的新服务的组合信息
            MergeModule mergeModule = MergeModuleManager.getInstance().queryMergeModule(tidBySname,mergeService);
            if(ObjectUtils.isEmpty(mergeModule)){
                LogUtil.writeLog("没有查到服务"+mergeService+"的组合信息");
                return false;
            }
            //把微服务名转成组合对象,一个新服务变成一个组合模块信息，多个对象放到一个集合中，需要循环添加
            for (String addserviceName : addService) {
                // The added service's micro_server row supplies moduleInclude and its current
                // main_db as dbInclude; checkService refuses a service that has no such row.
                Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(addserviceName);
                MergeModule addMergeModule = new MergeModule();
                addMergeModule.setTaskId(tidBySname);
                addMergeModule.setModuleName(mergeModule.getModuleName());
                addMergeModule.setModuleInclude((String)micro.get("module"));
                addMergeModule.setServiceName(mergeModule.getServiceName());
                addMergeModule.setServiceInclude(addserviceName);
                // Each new row describes exactly one included service, so its count is 1, and its
                // merge status is set to 1.
                addMergeModule.setServiceCount(1L);
                addMergeModule.setDbName(mergeModule.getDbName());
                addMergeModule.setDbInclude((String)micro.get("main_db"));
                addMergeModule.setMergeMemory(mergeModule.getMergeMemory());
                addMergeModule.setMergeStatus(1);
                mergeModuleList.add(addMergeModule);
            }
        }
        // All rows are saved in one batch after the loop, so a lookup failure for any merge
        // service returns before anything is saved; those early returns do not mark addMergeModule
        // as failed, because the caller marks addServiceToMerge instead.
        boolean saved = MergeModuleManager.getInstance().saveBatch(mergeModuleList);
        if(!saved){
            LogUtil.writeLog("组合服务新增服务信息保存失败");
            this.updateFailStep("addMergeModule",pgId);
            return false;
        }
        this.updateSuccessStep("addMergeModule",pgId);
        return true;
    }

    /**
     * 往组合信息表添加要新增的服务
     * @param mergeService 要添加新服务的组合服务
     * @param addserviceNames 要添加到组合服务的新服务
     * @param mergeModuleList 生成的组合信息追加到此集合
     */
    private boolean addServiceInclude(String mergeService, List<String> addserviceNames,List<MergeModule> mergeModuleList) {
        //获取要往组合服务中哪个taskId添加新服务
        String tidBySname = ServerMachineManager.getInstance().getTidBySname(mergeService);
        // Unlike addMergeModule, this uses the taskId exactly as found in server_machine, with no
        // standalone substitution, and saves nothing: rows are only appended to the caller's list.
        if(StringUtils.isBlank(tidBySname)){
            LogUtil.writeLog("没有查到服务"+mergeService+"的taskId");
            return false;
        }
        MergeModule mergeModule = MergeModuleManager.getInstance().queryMergeModule(tidBySname,mergeService);
        if(ObjectUtils.isEmpty(mergeModule)){
            LogUtil.writeLog("没有查到服务"+mergeService+"的组合信息");
            return false;
        }
        //把微服务名转成组合对象,一个新服务变成一个组合模块信息，多个对象放到一个集合中，需要循环添加
        for (String addserviceName : addserviceNames) {
            Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(addserviceName);
            MergeModule addMergeModule = new MergeModule();
            addMergeModule.setTaskId(tidBySname);
            addMergeModule.setModuleName(mergeModule.getModuleName());
            addMergeModule.setModuleInclude((String)micro.get("module"));
            addMergeModule.setServiceName(mergeModule.getServiceName());
            addMergeModule.setServiceInclude(addserviceName);
            addMergeModule.setServiceCount(1L);
            addMergeModule.setDbName(mergeModule.getDbName());
            addMergeModule.setDbInclude((String)micro.get("main_db"));
            addMergeModule.setMergeMemory(mergeModule.getMergeMemory());
            addMergeModule.setMergeStatus(1);
            mergeModuleList.add(addMergeModule);
        }
        return true;
    }

    /**
     * 检查新增服务的maindb是否已被其他组合服务中的服务使用
     * @param mainDb 新增服务使用的数据库名称
     * @param addMergeService 需要新增服务的组合服务名称
     * @param addService 需要新增的服务
     */
    private HttpResponse checkDbInclude(String mainDb, String addMergeService, String addService) {
        // Returns null when no conflict is found, and otherwise a 500 response describing the
        // first conflicting row; a service with no main_db is never in conflict.
        String msg = "";
        if(StringUtils.isEmpty(mainDb)){
            return null;
        }
        //查出组合信息中使用相同数据库的服务
        List<Map<String, Object>> queryByDbinclude = MergeModuleManager.getInstance().queryByDbinclude(mainDb);
        // No merge row includes that database yet, so there is nothing to conflict with.
        if(ObjectUtils.isEmpty(queryByDbinclude)){
            return null;
        }
        // The first merge row of the target merge service gives the database name compared below;
        // if the target has no rows at all, that is reported as a failure.
        List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(addMergeService);
        if(ObjectUtils.isEmpty(mergeModuleList)){
            LogUtil.writeLog("micro_server中没有查到服务"+addMergeService);
            return failed("micro_server中没有查到服务"+addMergeService);
        }
        for (Map<String, Object> map : queryByDbinclude) {
            String serviceName = (String)map.get("service_name");
            String dbName = (String)map.get("db_name");
            String serviceInclude = (String)map.get("service_include");
            String taskId = (String)map.get("task_id");
            // Rows for which this micro_server lookup, by taskId, "E10_MICRO", 4 and the row's
            // service name, returns nothing are ignored.
            List<Map<String,Object>> mapList = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId,"E10_MICRO",4,serviceName);
            if(ObjectUtils.isEmpty(mapList)){
                continue;
            }
            //要新增的组合服务本身中包含的其他服务跳过
            if(serviceName.equals(addMergeService)&&!serviceInclude.equals(addService)){
                continue;
            }
            // A row whose merge service uses the same database name as the target is also
            // accepted. For example, added service A has main_db D, and row M2/S has db_include D
            // and db_name Y while the target's db_name is Z; because Y differs from Z, A is
            // refused.
            if(dbName.equals(mergeModuleList.get(0).getDbName())){
                continue;
            }
            msg = serviceName+"中的"+serviceInclude+"使用的数据库跟要添加的服务"+addService+"使用的数据库一样的，都为"+mainDb;
            LogUtil.writeLog(msg );
            return failed(msg);
        }
        return null;
    }

    /**
     * 检查 addservice
     @param addServiceIncludeMap 新增服务中除了e10-front的服务，因为e10-front不参与组合，所以不检测
     */
    private HttpResponse checkService(Map<String, List<String>> addServiceIncludeMap, String pgId){
        // Applies, for each merge service and each service to add, the checks that addMergeModule
        // depends on, and returns the first failure as a 500 response, or null when all pass.
        String msg = "";
        //进度记录中是否已经执行过addMergeModule，执行过就跳过检测
        if(this.checkSkip("addMergeModule", pgId)){
            return null;
        }
        //检测要添加新服务的组合服务是否在该机器的数据库中，存在才能添加
        for (Map.Entry<String, List<String>> entry : addServiceIncludeMap.entrySet()) {
            String mergeService = entry.getKey();
            List<String> addserviceNames = entry.getValue();
            //获取要添加新服务的组合服务的taskId
            String tidBySname = ServerMachineManager.getInstance().getTidBySname(mergeService);
            if(StringUtils.isBlank(tidBySname)){
                msg = "没有查到服务"+mergeService+"的taskId";
                LogUtil.writeLog(msg);
                return failed(msg);
            }
            //通过taskId+组合服务名称，组合信息，在数据库中没查到，肯定有问题
            MergeModule mergeModule = MergeModuleManager.getInstance().queryMergeModule(tidBySname,mergeService);
            if(ObjectUtils.isEmpty(mergeModule)){
                msg = "没有查到服务"+mergeService+"的组合信息";
                LogUtil.writeLog(msg);
                return failed(msg);
            }
            for (String addserviceName : addserviceNames) {
                //检测要添加的服务在原有数据库中是否存在，不存在不能添加
                Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(addserviceName);
                if(ObjectUtils.isEmpty(micro)){
                    msg = "服务"+addserviceName+"在micro_server中没查到";
                    LogUtil.writeLog(msg);
                    return failed(msg);
                }
                //要新增的服务不参与合并(if_merge)时不能添加
                String ifMerge =(String) micro.get("if_merge");
                // Only an exact "Y" passes, so a missing if_merge value is refused too.
                if(!"Y".equals(ifMerge)){
                    msg = "服务"+addserviceName+"属于不参与合并的服务，if_merge="+ifMerge;
                    LogUtil.writeLog(msg);
                    return failed(msg);
                }
                //新增的服务本身如果本身是已经组合过的服务不能新增到组合里边
                Integer isMerge =(Integer) micro.get("is_merge");
                // A null is_merge is treated as not merged.
                if(isMerge!= null && isMerge == 1){
                    msg = "服务"+addserviceName+"本身是个合并后的服务，is_merge="+isMerge;
                    LogUtil.writeLog(msg);
                    return failed(msg);
                }
                //新增的服务需要没有使用过单独安装，已经单独安装过不能在新增到组合中
                String addServiceTid = ServerMachineManager.getInstance().getTidBySname(addserviceName);
                // Any server_machine record for the added service counts as its own installation.
                if(StringUtils.isNotBlank(addServiceTid)){
                    msg = "新增服务"+addserviceName+"已单独安装过，无法添加到目标组合服务中";
                    LogUtil.writeLog(msg);
                    return failed(msg);
                }
                String addMainDb = (String) micro.get("main_db");
                // This rule applies only when the added service's main_db is eteams and the target
                // is not the merge service named E10, which accepts such services whatever its
                // dbName.
                if("eteams".equals(addMainDb)){
                    if(!"E10".equals(mergeService)){
                        //maindb为eteams的新增服务只能合并到dbName为eteams的组合服务中
                        if(!mergeModule.getDbName().equals("eteams")){
                            msg = "新增服务"+addserviceName+"maindb为"+addMainDb+",组合服务"+mergeService+"的dbName为"+mergeModule.getDbName()+",不是eteams，不能合并";
                            LogUtil.writeLog(msg);
                            return failed(msg);
                        }
                    }
                }
                //检测服务在已有的组合服务中是否已经存在
                List<Map<String, Object>> mapList = MergeModuleManager.getInstance().queryByServiceInlude(addserviceName);
                // Memberships in merge services that no longer have a server_machine record are
                // ignored; the first membership in a merge service that is still installed fails
                // the check.
                if(ObjectUtils.isNotEmpty(mapList)){
                    //taskId+serviceName在server_machine查不到，说明这个组合服务已经被卸载过
                    for (Map<String, Object> map : mapList) {
                        String serviceName =(String) map.get("service_name");
                        String taskId =  (String) map.get("task_id");
                        boolean exists = ServerMachineManager.getInstance().isExists(taskId,serviceName);
                        if(!exists){
                            continue;
                        }
                        msg = "服务"+addserviceName+"存在于组合服务"+serviceName+"中";
                        LogUtil.writeLog(msg);
                        return failed(msg);
                    }
                }
                //检测新增服务的maindb是否已被其他组合服务中的服务使用
                String mainDb = (String) micro.get("main_db");
                // A database conflict stops validation at once, so the remaining added services
                // are not checked.
                HttpResponse httpResponse = this.checkDbInclude(mainDb, mergeService, addserviceName);
                if(httpResponse != null){
                    return  httpResponse;
                }
            }
        }
        return null;
    }

    /**
     * 收集要更新的DBName,就是micro表中main_db
     * @param mergeService 要添加新服务的组合服务
     * @param addserviceNames 要添加到组合服务的新服务
     * @param updateMainDB 要更新的main_db信息追加到此集合
     */
    private boolean updateMicroMainDb(String mergeService, List<String> addserviceNames,List<Map<String,String>> updateMainDB) {
        // Looks up the merge service itself, not the added services, so every added service is
        // pointed at the merge service's database. Nothing is written here; updateMainDB applies
        // the pairs in its batch.
        Map<String,Object> micro = MicroServerManager.getInstance().queryMicroByServerName(mergeService);
        if(ObjectUtils.isEmpty(micro)){
            LogUtil.writeLog("没有查到组合服务"+mergeService+"的信息");
            return false;
        }
        String mainDb = (String) micro.get("main_db");
        //更新未组合前新增服务的maindb
        for (String addserviceName : addserviceNames) {
            Map<String,String> map = new HashMap<>();
            map.put("newDb",mainDb);
            map.put("server_name",addserviceName);
            updateMainDB.add(map);
        }
        return true;
    }

    @Override
    public boolean updateConfig(String path,String pgId) {
        // A package without serverinstall.json only supplies front-end content, so it has no
        // services whose mapping needs writing.
        boolean onlyAddFront = this.onlyAddFront(path);
        if(onlyAddFront){
            LogUtil.writeLog(path+"是一个仅补充前端的包，跳过updateAddConfig");
            return true;
        }
        Map<String, List<String>> addServiceIncludeMap = this.getAddServiceMap(path);
        // The inner step flag is increament_config for the same pgId, which addServiceToMerge also
        // uses, so whichever runs first writes the mapping and the other skips it.
        return this.updateConfig(addServiceIncludeMap,pgId);
    }

    private boolean updateConfig(Map<String, List<String>> addServiceIncludeMap ,String pgId) {
        boolean skip = this.checkSkip("increament_config", pgId);
        if(skip){
            return  true;
        }
        List<String> afterMergeServiceNames = new ArrayList<>();
        Map<String,Object> propMap = new HashMap<>();
        // Builds one property per added service, mapping it to its merge service: added services A
        // and B under E10_BIZHUB give weaver.services[A]=E10_BIZHUB and
        // weaver.services[B]=E10_BIZHUB.
        for (Map.Entry<String, List<String>> entry : addServiceIncludeMap.entrySet()) {
            String mergeService = entry.getKey();//组合前的服务名
            List<String> addService = entry.getValue();//所有新增的服务
            for (String serverName : addService) {
                Map<String,Object> microMap = MicroServerManager.getInstance().queryMicroByName(serverName);
                String dataId = (String) microMap.get("data_id");
                /**
                 * 将新增服务信息及对应的组合服务信息追加到weaver.properties中
                 * 举例：新增服务：addMailService，需要写入到组合后的服务E10_MAIL中
                 * 追加：
                 * weaver.services[addMailService] = E10_MAIL
                 */
                propMap.put("weaver.services["+serverName+"]",mergeService);
            }
        }
        NacosService service = new NacosService();
        LogUtil.writeLog("【升级+补充安装】处理weave.properties，将新服务的对应关系更新到weave.properties");
        try {
           // All properties go to this pgId's weaver.properties in one updateFile call; an
           // exception marks increament_config as failed, so a rerun writes them again.
           service.updateFile(pgId,"weaver.properties",propMap);
        } catch (Exception e) {
            LogUtil.writeErrorLog("【升级+补充安装】处理weave.properties配置失败，原因：",e);
            this.updateFailStep("increament_config", pgId);
            return false;
        }
        LogUtil.writeLog("【升级+补充安装】处理weave.properties完成");
        this.updateSuccessStep("increament_config",pgId);
        return true;
    }

    @Override
    public boolean updateXmx(String path, String pgId) {
        //result数据格式：Map<servername,List<servername>>原数据：{E10_MISCELLANY=[E10_MISCELLANY], E10_BIZHUB=[E10_BIZHUB, E10_EWORKFLOW], E10_EHR=[E10_EHR]}
        Map<String, List<String>> addServiceIncludeMap = this.getAddServiceMap(path);
        // The map is rebuilt from mergeInfo.json rather than taken from a stored result, so the
        // package must still be present at path.
        return this.updateXmx(addServiceIncludeMap,pgId);
    }
    /**
     * Raises the heap of every installed instance of each merge service by 150 MB per service
     * added to it. For example, two added services with a current xms of 512m and xmx of 1024m
     * give 812m and 1324m. Each instance has its own step key, serverId + ".updateXmx", so a rerun
     * redoes only instances not yet marked done; a failure returns false without marking any step
     * failed.
     */
    public  boolean updateXmx(Map<String, List<String>> addServiceIncludeMap,String pgId) {
        LogUtil.writeLog("开始更新组合服务的xmx和xms");
        for (Map.Entry<String, List<String>> entry : addServiceIncludeMap.entrySet()) {
            String mergeService = entry.getKey();
            List<String> addService = entry.getValue();
            List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName(mergeService);
            // A merge service with no install record stops the whole update, while instances of
            // merge services handled earlier stay updated.
            if(ObjectUtils.isEmpty(mapList)){
                LogUtil.writeLog("server_machine中未查到服务"+mergeService+"的安装信息");
                return false;
            }
            try {
                for (Map<String, Object> map : mapList) {
                    String installPath =(String) map.get("install_path");
                    String machineId =(String) map.get("machine_id");
                    String serverId =(String) map.get("id");
                    MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    // Tomcat deployments edit catalina.sh in the instance's bin directory through
                    // ConfigManageService; other deployments run a generated script on the machine
                    // through the remote shell.
                    if(PlatformConfigHelper.isTomcat()){
                        boolean result = this.checkSkip(serverId + ".updateXmx", pgId);
                        if(result){
                            continue;
                        }
                        // installPath is joined to "bin" with no separator added, so the stored
                        // path must already end with one.
                        String filePath = installPath + "bin"+File.separator+"catalina.sh";
                        String xms = this.getPropByIdAndKey(serverId, "xms");
                        // A missing xms stops the update before either value of this instance is
                        // changed.
                        if(StringUtils.isBlank(xms)){
                            return  false;
                        }
                        // Each value grows by addService.size() * 150 MB, and xms is written
                        // before xmx.
                        this.updateXmxConfig(serverId,"xms",addService.size()*150,mergeService, filePath,machineInfoById.getIp());
                        this.updateXmxConfig(serverId,"xmx",addService.size()*150,mergeService,filePath,machineInfoById.getIp());
                        this.updateSuccessStep(serverId + ".updateXmx", pgId);
                    }else{
                        boolean result = this.checkSkip(serverId+".updateXmx",pgId);
                        if(result){
                            continue;
                        }
                        String xms = this.getPropByIdAndKey(serverId, "xms");
                        String xmx = this.getPropByIdAndKey(serverId, "xmx");
                        int newXms = addService.size() * 150; // 每个服务增加150MB
                        int newXmx = addService.size() * 150; // 每个服务增加150MB
                        if(StringUtils.isBlank(xmx) ||  StringUtils.isBlank(xms)) {
                            LogUtil.writeLog("updateXmxXms", "", installPath + "未查询到内存信息");
                            return false;
                        }
                        // Every "m" is removed, so "1024m" parses as 1024; any other unit makes
                        // parseInt throw, and the catch below turns that into false.
                        xms = xms.replace("m", "");
                        xmx = xmx.replace("m", "");
                        newXms = Integer.parseInt(xms) + newXms;
                        newXmx = Integer.parseInt(xmx) + newXmx;
                        // packageName is the last segment of installPath, and the script also
                        // receives the E10 install path derived from installPath.
                        String packageName = Paths.get(installPath).getFileName().toString();
                        String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(installPath);
                        String script = MiddlewareContext.getMemUpdateSh(e10ServerInstallPath, newXmx,newXms,packageName);
                        String ip = machineInfoById.getIp();
                        // The script runs on the instance's machine IP, and only a successful
                        // result marks that instance done.
                        XcShellResult shellResult = XcShellUtils.doLinuxShellRemote2(ip, script, "updateXmxXms");
                        if(!shellResult.isSuccess()){
                            return  false;
                        }
                        this.updateSuccessStep(serverId+".updateXmx", pgId);
                    }
                }
            } catch (Exception e) {
                LogUtil.writeErrorLog("更新内存异常，原因：",e);
                return  false;
            }
        }
        LogUtil.writeLog("更新组合服务的xmx和xms完成");
        return true;
    }

    /**
     * Adds addMem megabytes to one config value of an instance and writes it back with an "m"
     * suffix to filePath on ip; for example, xmx "1024m" with addMem 300 becomes "1324m". Returns
     * false without writing when the instance has no value for configName.
     */
    public boolean updateXmxConfig(String serverId, String configName, Integer addMem, String mergeService, String filePath, String ip) {
        String value = this.getPropByIdAndKey(serverId, configName);
        if(StringUtils.isBlank(value)){
            return false;
        }
        LogUtil.writeLog("");
        LogUtil.writeLog(mergeService+"服务,serverId="+serverId+"原"+configName+"="+value);
        value = value.replace("m", "");
        value = Integer.parseInt(value)+addMem+"";
        LogUtil.writeLog(mergeService+"服务修改后"+configName+"="+value+"m");
        ConfigManageService.getInstance().modifyConfigByPath(configName,value+"m",filePath,ip);
        LogUtil.writeLog(mergeService+"服务修改"+configName+"完成");
        LogUtil.writeLog("");
        return true;
    }

    /**
     * Returns the value of the first config entry of the instance whose configName equals key, or
     * an empty string when that entry is blank or no entry matches; callers treat blank as
     * missing.
     */
    private String getPropByIdAndKey(String serverId,String key){
        List<Map<String, String>> valueByServer = ConfigManageService.getInstance().getValueByServer(serverId);
        for (Map<String, String> propMap : valueByServer) {
            String configName = propMap.get("configName");
            if(!key.equals(configName)){
                continue;
            }
            String value = propMap.get("value");
            if(StringUtils.isBlank(value)){
                LogUtil.writeLog("serverId="+serverId+",configName="+configName+",获取到的值为"+value);
                return "";
            }
            return value;
        }
        return "";
    }

    @Override
    public HttpResponse checkMergeAdd(String path){
        // Validates without a progress id, so the step lookups in checkService receive an empty
        // pgId.
        return  this.checkMergeAdd(path,"");
    }
    @Override
    public HttpResponse checkMergeAdd(String path, String pgId){
        // Validates an upgrade package before installation and returns 200 carrying the
        // merge-service map, or 500 with the first problem found.
        LogUtil.writeLog("开始检测mergeAdd,path="+path+",pgId="+pgId);
        // The install directory, serverinstall.json and mergeInfo.json must all exist, and each
        // missing path fails with its own message.
        String installPath = path + File.separator +"public"+File.separator+"install";
        File installFile = new File(installPath);
        if(!installFile.exists()){
            LogUtil.writeLog("路径："+installPath+"不存在");
            return failed("路径："+installPath+"不存在");
        }
        String serverInstallJson = installPath+File.separator+"serverinstall.json";
        File file = new File(serverInstallJson);
        if(!file.exists()){
            LogUtil.writeLog("路径："+serverInstallJson+"不存在");
            return failed("路径："+serverInstallJson+"不存在");
        }
        String mergeInfoJson = installPath + File.separator + "mergeInfo.json";
        File mergeInfoFile = new File(mergeInfoJson);
        if(!mergeInfoFile.exists()){
            LogUtil.writeLog("路径："+mergeInfoJson+"不存在");
            return failed("路径："+mergeInfoJson+"不存在");
        }
        //获取要新增到组合服务中去的服务，
                Map<String, ServerRelation> serverRelationMap = InstallUtil.parseServer(serverInstallJson);
        if(serverRelationMap == null){
            LogUtil.writeLog("serverInstall.json解析失败");
            return failed("serverInstall.json解析失败");
        }
        List<ServerRelation> serverRelations = new ArrayList<>();
        // micro_server rows are replaced by the package's definitions before any check, so the
        // lookups below see the new data; they stay replaced even when a later check fails.
        for (ServerRelation serverRelation : serverRelationMap.values()) {
            //删除旧的微服务信息，再批量重新保存
            MicroServerManager.getInstance().deleteMicroServer(serverRelation.getServerName());
            serverRelations.add(serverRelation);
        }
        MicroServerManager.getInstance().saveMicroServerBatch(serverRelations);
        String read = FileUtil.read(mergeInfoJson);
        // This parse only proves that mergeInfo.json has entries; getAddServiceMap reads and
        // parses the file again to build the map.
        List<Map<String,String>> mergeInfoList = JSONArray.parseObject(read, List.class);
        if(ObjectUtils.isEmpty(mergeInfoList)){
            return failed("mergeInfoJson解析失败");
        }
        //result数据格式：Map<servername,List<servername>>原数据：{E10_MISCELLANY=[E10_MISCELLANY], E10_BIZHUB=[E10_BIZHUB, E10_EWORKFLOW], E10_EHR=[E10_EHR]}
        Map<String, List<String>> addServiceIncludeMap = this.getAddServiceMap(path);
        // An empty map means every entry targeted e10-front, and a null map means a project was
        // missing from micro_server; both get the same message.
        if(ObjectUtils.isEmpty(addServiceIncludeMap)){
            return failed("组合服务中没有查到可以添加的服务");
        }
        for (Map.Entry<String, List<String>> entry : addServiceIncludeMap.entrySet()) {
            String mergeServiceName = entry.getKey();
            List<String> addServices = entry.getValue();

            // Every target merge service must have at least one server_machine install record.
            List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName(mergeServiceName);
            if(ObjectUtils.isEmpty(mapList)){
                LogUtil.writeLog("通过组合服务名"+mergeServiceName+"未找到安装信息");
                return failed("通过组合服务名"+mergeServiceName+"未找到安装信息");
            }
        }
        //检测新增的服务可不可仿合并检测错误组合服务名和新增服务名，检测出来可以直接在新增线接口提示，不需要等到安装中
        HttpResponse httpResponse = checkService(addServiceIncludeMap, pgId);
        if(httpResponse != null){
            return  httpResponse;
        }
        LogUtil.writeLog( "检测mergeAdd完成");
        return HttpResponse.createInstance(addServiceIncludeMap,"200");
    }

    /**
     * 读取 public/install/mergeInfo.json，跳过e10-front，
     * 返回 Map<组合服务名,List<要新增到该组合服务的服务名>>
     */
    private Map<String, List<String>> getAddServiceMap(String path) {
        // Uses the same <path>/public/install layout as checkMergeAdd and onlyAddFront.
        String installPath = path + File.separator+"public"+File.separator+"install";

        String mergeInfoJson = installPath + File.separator + "mergeInfo.json";
        File mergeInfoFile = new File(mergeInfoJson);
        if(!mergeInfoFile.exists()){
            LogUtil.writeLog("路径："+mergeInfoJson+"不存在");
            return null;
        }
        String read = FileUtil.read(mergeInfoJson);
        List<Map<String,String>> mergeInfoList = JSONArray.parseObject(read, List.class);
        if(ObjectUtils.isEmpty(mergeInfoList)){
            return null;
        }
        Map<String,List<String>> addServiceIncludeMap = new HashMap<>();

        for (Map<String, String> map : mergeInfoList) {
            String mergeServiceName = map.get("mergeServiceName");
            // e10-front entries are dropped here, so no later step sees them.
            if("e10-front".equals(mergeServiceName)){
                continue;
            }
            //更新包新增的服务列表
            String projectName = map.get("projectName");
            // One project missing from micro_server discards the whole map, not just that entry.
            Map<String,Object> micro = MicroServerManager.getInstance().queryMicroByProductName(projectName);
            if(ObjectUtils.isEmpty(micro)){
                return null;
            }
            // Entries are grouped by merge service: {E10_BIZHUB, p1}, {E10_BIZHUB, p2} and
            // {e10-front, p3} give {E10_BIZHUB=[server_name of p1, server_name of p2]}.
            List<String> addServices = addServiceIncludeMap.get(mergeServiceName);
            if(addServices == null){
                addServices = new ArrayList<>();
            }
            addServices.add((String)micro.get("server_name"));
            addServiceIncludeMap.put(mergeServiceName,addServices);
        }
        return addServiceIncludeMap;
    }
    /**
     * Wraps msg in a 500 response; the check methods return this on the first failure and null
     * when everything passes.
     */
    public HttpResponse failed(String msg){
        return HttpResponse.createInstance(msg,"500");
    }

    /**
     * Only status "1" skips a step; a failed ("5") or missing step runs again.
     */
    public boolean checkSkip(String stepName, String taskId) {
        return this.checkSkip(stepName,taskId,"");
    }
    public boolean checkSkip(String stepName, String taskId,String machineId) {
        if("1".equals(this.getStepStatus(stepName, taskId,machineId))) {
            LogUtil.writeLog(stepName + "已执行过，跳过此步骤");
            return  true;
        }
        return false;
    }
    /**
     * 获取步骤状态
     */
    public String getStepStatus(String stepName, String taskId) {
        // Reads stepName from the step properties at InstallStepConstant.STEP_PATH plus taskId,
        // where the callers pass pgId as taskId; an empty or missing value reads as "0".
        String properties = PropUtil.getProperties(InstallStepConstant.STEP_PATH + taskId, stepName);
        if(org.apache.commons.lang3.StringUtils.isEmpty(properties)){
            return "0";
        }
        return properties;
    }
    /**
     * 获取步骤状态
     */
    public String getStepStatus(String stepName, String taskId,String machineId) {
        // With a machine id, the key becomes stepName plus "_" and that machine's IP, so one step
        // is tracked separately per machine; updateStepStatus with a machine id builds the key the
        // same way.
        if(org.apache.commons.lang3.StringUtils.isNotBlank(machineId)){
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            stepName = stepName+"_"+machineInfoById.getIp();

        }
        String properties = PropUtil.getProperties(InstallStepConstant.STEP_PATH + taskId, stepName);
        if(org.apache.commons.lang3.StringUtils.isEmpty(properties)){
            return "0";
        }
        return properties;
    }
    /**
     * 更新步骤状态
     */
    public void updateStepStatus(String stepName,String taskId,String status){
        // Writes the status under stepName unchanged, the key that the two-argument lookups read.
        PropUtil.putSafeProperties(InstallStepConstant.STEP_PATH+taskId,stepName,status);
    }
    /**
     * 更新步骤状态
     */
    public void updateStepStatus(String stepName,String taskId,String status,String machineId){
        if(org.apache.commons.lang3.StringUtils.isNotBlank(machineId)){
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            stepName = stepName+"_"+machineInfoById.getIp();
        }
        PropUtil.putSafeProperties(InstallStepConstant.STEP_PATH+taskId,stepName,status);
    }
    public void updateFailStep(String stepName,String taskId){
        // Status "5" marks failure, which checkSkip treats like a step that never ran.
        updateStepStatus(stepName,taskId,"5");
    }
    public void updateFailStep(String stepName,String taskId,String machineId){
        updateStepStatus(stepName,taskId,"5",machineId);
    }
    public void updateSuccessStep(String stepName,String taskId){
        // Passes an empty machine id, so the key stays stepName, the same key that updateFailStep
        // and checkSkip use with two arguments.
        updateStepStatus(stepName,taskId,"1","");
    }
    public void updateSuccessStep(String stepName,String taskId,String machineId){
        updateStepStatus(stepName,taskId,"1",machineId);
    }

    /**
     * 是不是只有补充前端的包，只用补充前端的情况就跳过处理
     * 不存在 public/install/serverinstall.json 时视为仅补充前端的包
     */
    public static boolean onlyAddFront(String path){
        // checkMergeAdd fails for such a package, while updateConfig returns true for it without
        // changing anything.
        String installPath = path + File.separator + "public"+File.separator+"install"+File.separator+"serverinstall.json";
        File installFile = new File(installPath);
        if(!installFile.exists()){
            return  true;
        }
        return false;
    }



}
