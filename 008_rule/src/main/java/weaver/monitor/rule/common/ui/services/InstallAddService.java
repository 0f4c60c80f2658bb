/*
 * Handles the step of an install task that adds one extra component: it lists the components that
 * can be added, records which one the task picked, writes install records for it, and for
 * elasticsearch installs it and rewrites the Nacos configuration of the services that use it.
 * addInstall is the entry point and dispatches to one save method per component. Each save method
 * first upserts an "add" task row through saveAddInstallTask under the same taskId.
 * installElasticsearch installs the search engine when needed and then calls
 * updateElasticsearchProp, which picks one of two config-writing strategies. The config methods
 * return null on success and a failed JsonResponse otherwise.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.constant.InstallAddEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.PropUtil;

public class InstallAddService extends InstallBaseService{

    /**
     * Builds one map per InstallAddEnum constant, in declaration order, with its name, showName
     * and desc, and returns the list as the success payload.
     */
    public JsonResponse getAddList(){
        List<Map<String,String>> addList=new ArrayList<>();
         for(InstallAddEnum value:InstallAddEnum.values()){
            Map<String,String> map=new HashMap<>();
            map.put("name", value.getName());
            map.put("showName", value.getShowName());
            map.put("desc", value.getDesc());
            addList.add(map);
         }
        return successed(addList);
    }

    public JsonResponse addInstall(String serverName,String taskId){
        // When checkSkip returns true for the "addInstall" step, the method returns success at
        // once and none of the steps below run.
        boolean addInstall = checkSkip("addInstall", taskId);
        if(addInstall){
            return successed("");
        }
        // serverName is stored in the task config before dispatch, so a name matching none of the
        // three constants still gets recorded and the step still gets marked successful.
        InstallConfigUtil.updateConfig(taskId,"installServerName",serverName);
        if(InstallAddEnum.ebuilder.getName().equals(serverName)){
            saveEb(taskId);
        }
        if(InstallAddEnum.secondev.getName().equals(serverName)){
            saveSecondev(taskId);
        }
        if(InstallAddEnum.elasticsearch.getName().equals(serverName)){
            saveElasticsearch(taskId);
        }
        // This is reached only after the chosen save method returns normally; an exception thrown
        // there propagates and leaves the step unmarked.
        updateSuccessStep("addInstall",taskId);
       return successed("");
    }

    /**
     * Upserts the task row, saves the full micro-server list, then registers only the ebuilder
     * runtime service as this task's install target, and finally calls updateEBAlone.
     */
    public JsonResponse saveEb(String taskId){
        InstallMicroService installMicroService=new InstallMicroService();
        saveAddInstallTask(taskId);
        installMicroService.saveAllMicroServers();
        List<String> serverList=new ArrayList<>();
        serverList.add("weaver-ebuilder-runtime-service");
        installMicroService.saveInstallServers(serverList, taskId);
        //判断这台机器是否需要EB搭建
        MicroServerManager.getInstance().updateEBAlone();
        return successed("");
    }


    /**
     * Same sequence as saveEb without saveAllMicroServers and without updateEBAlone, registering
     * only the secondev service.
     */
    public JsonResponse saveSecondev(String taskId){
        InstallMicroService installMicroService=new InstallMicroService();
        saveAddInstallTask(taskId);
        List<String> serverList=new ArrayList<>();
        serverList.add("weaver-secondev-service");
        installMicroService.saveInstallServers(serverList, taskId);
        return successed("");
    }

    public JsonResponse saveElasticsearch(String taskId){
        saveAddInstallTask(taskId);
        // A random UUID with its hyphens removed gives a 32-character id for the single install
        // row. The row's values are id, server name, taskId and a second "elasticsearch" value.
        String id = UUID.randomUUID().toString().replace("-","");
        List<Object[]> batchArgs=new ArrayList<>();
        batchArgs.add(new Object[]{id,"elasticsearch",taskId,"elasticsearch"});
        ServerInstallManager.getInstance().saveInstallBatch(batchArgs);
        return successed("");
    }

    /**
     * Upserts the task row for taskId with install type "add", deploy "standalone" and status 0.
     * The container flag is set to 1 when isContainer accepts the id of the last successful task.
     * Returns the manager's result.
     */
    public boolean saveAddInstallTask(String taskId){
        ServerInstallTask serverInstallTask=new ServerInstallTask();
        serverInstallTask.setTaskId(taskId);
        serverInstallTask.setInstallType("add");
        serverInstallTask.setDeploy("standalone");
        serverInstallTask.setStatus(0);
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if(isContainer(successTaskId)){
            serverInstallTask.setContainer(1);
        }
        boolean result;
        ServerInstallTask serverInstallTasks = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        // The update path passes only status, deploy and install type, so the container flag
        // computed above is written only when a new row is inserted.
        if(ObjectUtils.isNotEmpty(serverInstallTasks)){
            result = ServerInstallTaskManager.getInstance().updateTask(taskId,0, serverInstallTask.getDeploy(), serverInstallTask.getInstallType());
        }else{
            result = ServerInstallTaskManager.getInstance().saveTask(serverInstallTask);
        }
        return result;
    }

    /*
     *  新增安装elasticsearch
     */
    public JsonResponse installElasticsearch(String taskId){
        // Elasticsearch is installed only when no machine row exists for it. Otherwise the install
        // is skipped and only the application config is updated. Any exception is logged and
        // turned into a failed response, and success carries true.
        try{
            writeLog("开始补充安装elasticsearch");
            List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerNameNew("elasticsearch");
            JsonResponse installResult=null;
            if(ObjectUtils.isEmpty(mapList)){
                // On Windows a false result from autoInstall becomes a failure response. Elsewhere
                // installAround's response is used directly.
                if(isWindows()){
                    InstallAroundWinService installAroundWinService=new InstallAroundWinService();
                    boolean result = installAroundWinService.autoInstall(taskId, "elasticsearch");
                    if(!result){
                        installResult=failed("elasticsearch安装失败");
                    }
                }else{
                    InstallMicroService installMicroService=new InstallMicroService();
                    installResult = installMicroService.installAround(taskId);
                }
                // A non-null installResult is treated as failure on both branches and returned
                // unchanged, so the config step is not attempted.
                if(installResult!=null){
                    writeLog("安装elasticsearch失败，结果："+installResult.getData());
                    return installResult;
                }

            }
            writeLog("开始处理应用的elasticsearch配置");
            // A null result means the config was written, or that there was no service row to
            // write from.
            JsonResponse jsonResponse = updateElasticsearchProp(taskId);
            if(jsonResponse!=null){
                writeLog("应用的elasticsearch配置处理失败");
                return jsonResponse;
            }
            writeLog("应用的elasticsearch配置处理成功");

        }catch (Exception e){
            writeErrorLog("安装elasticsearch发生异常，原因：",e);
            return failed("安装elasticsearch发生异常");
        }
        return successed(true);
    }

    public JsonResponse updateElasticsearchProp(String taskId){
        // Only the first elasticsearch service row for the task is used. With no rows the method
        // returns null, which the caller treats as success.
        List<Map<String, Object>> serviceByTid = AroundServerManager.getInstance().getServiceByTid(taskId,"elasticsearch");
        if(ObjectUtils.isEmpty(serviceByTid)){
            return null;
        }
        Map<String, Object> map = serviceByTid.get(0);
        String ip=(String)map.get("ip");
        String port=(String)map.get("port");
        String username=(String)map.get("username");
        String password=(String)map.get("password");
        String[] split = ip.split(",");
        String esAddr="";
        List<String> addrs=new ArrayList<>();
        for(String s:split){
            addrs.add(s+":"+port);
        }
        esAddr=String.join(",",addrs);

        boolean useEnv=false;
        String esHosts=NacosUtil.getSingleConfigByDataId("weaver-env.properties","env.weaver.common.esearch.client.elasticsearch.hosts");
        if(StringUtils.isNotBlank(esHosts)&&"127.0.0.1:9200".equals(esHosts)){
            useEnv=true;
        }
        JsonResponse jsonResponse=null;
        if(useEnv){
            jsonResponse=updateEnvEsConfig(taskId, username, password, esAddr);
        }else{
            jsonResponse=updateEsConfig(taskId, username, password, esAddr);
        }
        return jsonResponse;
    }

    /*
    *  修改Env配置ES相关配置项
    */
    public JsonResponse updateEnvEsConfig(String taskId,String username,String password,String esAddr){
        // The env file sits under NACOS_FILE_PATH/taskId/target and is downloaded from Nacos only
        // when it is not already on disk. A download failure aborts before any file is changed.
        String envPath=InstallConstant.NACOS_FILE_PATH+taskId+File.separator+"target"+File.separator+"weaver-env.properties";
        File file=new File(envPath);
        if(!file.exists()){
            try{
                NacosUtil.getPropFile("weaver-env.properties",InstallConstant.NACOS_FILE_PATH+taskId+File.separator+"target"+File.separator);
            }catch (Exception e){
                writeErrorLog("获取env文件失败，原因：",e);
                return failed("获取env文件失败");
            }
        }
        List<String>addList=new ArrayList<>();
        // Each of the account and password entries is preceded by a "type env" marker comment
        // line, matching the format of the env file.
        addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
        addList.add("env.weaver.common.esearch.client.elasticsearch.account="+username);
        addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
        addList.add("env.weaver.common.esearch.client.elasticsearch.password="+password);
        List<String>contend= FileUtil.getLineContendByChart(file,"utf-8");
        List<String>newContend=new ArrayList<>();
        // Each line that starts with the hosts key is replaced by the new hosts value followed by
        // the account and password block. If no such line exists, none of the three values gets
        // written. The lines are joined with the platform line separator.
        for(String s:contend){
            if(s.startsWith("env.weaver.common.esearch.client.elasticsearch.hosts")){
                newContend.add("env.weaver.common.esearch.client.elasticsearch.hosts"+"="+esAddr);
                newContend.addAll(addList);
            }else{
                newContend.add(s);
            }
        }
        FileUtil.write(envPath,String.join(System.lineSeparator(),newContend));
        // The env file is pushed before any service file is touched, so a push failure here leaves
        // the service configs as they were.
        boolean pushResult = NacosUtil.pushNew("weaver-env.properties",envPath);
        if(!pushResult){
            writeLog("env推送失败");
            return failed("env推送失败");
        }
        //修改相关配置
        String[]springEsFile={"weaver-elog-service.properties","weaver-workflow-core-service.properties"};
        // The two spring-based services get placeholders that point at the env keys rather than
        // literal values, so they resolve to whatever the env file holds.
        for(String s:springEsFile){
            String path=InstallConstant.NACOS_FILE_PATH+taskId+File.separator+"target"+File.separator+s;
            Map<String,Object> propMap=new HashMap<>();
            propMap.put("spring.elasticsearch.rest.uris","${env.weaver.common.esearch.client.elasticsearch.hosts}");
            propMap.put("spring.elasticsearch.rest.username","${env.weaver.common.esearch.client.elasticsearch.account}");
            propMap.put("spring.elasticsearch.rest.password","${env.weaver.common.esearch.client.elasticsearch.password}");
            // The local target copy is updated first, then the values are pushed through the
            // package-side nacos folder. The first failed push returns at once; files pushed
            // earlier stay changed and later ones are skipped.
            PropUtil.putSafeObjectProperties(path,propMap);
            boolean b = pushConfig(InstallConstant.PACKAGE_PATH+"nacos"+File.separator+taskId+File.separator, s, propMap);
            writeLog(s+"文件推送结果："+b);
            if(!b){
                writeLog(s+"推送失败");
                return failed(s+"推送失败");
            }
        }

        // The three esearch services get only account and password placeholders here. Their hosts
        // key is left alone, unlike in updateEsConfig.
        String[]esFile={"weaver-esearch-data-service.properties","weaver-esearch-analysis-service.properties","weaver-esearch-search-service.properties"};
        for(String s:esFile){
            String path=InstallConstant.NACOS_FILE_PATH+taskId+File.separator+"target"+File.separator+s;
            Map<String,Object> propMap=new HashMap<>();
            propMap.put("weaver.common.esearch.client.elasticsearch.account","${env.weaver.common.esearch.client.elasticsearch.account}");
            propMap.put("weaver.common.esearch.client.elasticsearch.password","${env.weaver.common.esearch.client.elasticsearch.password}");
            PropUtil.putSafeObjectProperties(path,propMap);
            boolean b = pushConfig(InstallConstant.PACKAGE_PATH+"nacos"+File.separator+taskId+File.separator, s, propMap);
            writeLog(s+"文件推送结果："+b);
            if(!b){
                writeLog(s+"推送失败");
                return failed(s+"推送失败");
            }
        }

        // A null return signals success to updateElasticsearchProp.
        return null;

    }

    /*
     *  修改ES相关配置项
     */
    public JsonResponse updateEsConfig(String taskId,String username,String password,String esAddr){
        //修改相关配置
        String[]springEsFile={"weaver-elog-service.properties","weaver-workflow-core-service.properties"};
        // Writes the same files in the same stop-at-first-failure order as updateEnvEsConfig, but
        // with literal address and credential values instead of env placeholders.
        for(String s:springEsFile){
            String path=InstallConstant.NACOS_FILE_PATH+taskId+File.separator+"target"+File.separator+s;
            Map<String,Object> propMap=new HashMap<>();
            propMap.put("spring.elasticsearch.rest.uris",esAddr);
            propMap.put("spring.elasticsearch.rest.username",username);
            propMap.put("spring.elasticsearch.rest.password",password);
            PropUtil.putSafeObjectProperties(path,propMap);
            boolean b = pushConfig(InstallConstant.PACKAGE_PATH+"nacos"+File.separator+taskId+File.separator, s, propMap);
            writeLog(s+"文件推送结果："+b);
            if(!b){
                writeLog(s+"推送失败");
                return failed(s+"推送失败");
            }
        }

        String[]esFile={"weaver-esearch-data-service.properties","weaver-esearch-analysis-service.properties","weaver-esearch-search-service.properties"};
        for(String s:esFile){
            String path=InstallConstant.NACOS_FILE_PATH+taskId+File.separator+"target"+File.separator+s;
            Map<String,Object> propMap=new HashMap<>();
            // In this mode the esearch services also receive the hosts value directly, because no
            // env key supplies it.
            propMap.put("weaver.common.esearch.client.elasticsearch.hosts",esAddr);
            propMap.put("weaver.common.esearch.client.elasticsearch.account",username);
            propMap.put("weaver.common.esearch.client.elasticsearch.password",password);
            PropUtil.putSafeObjectProperties(path,propMap);
            boolean b = pushConfig(InstallConstant.PACKAGE_PATH+"nacos"+File.separator+taskId+File.separator, s, propMap);
            writeLog(s+"文件推送结果："+b);
            if(!b){
                writeLog(s+"推送失败");
                return failed(s+"推送失败");
            }
        }

        // A null return signals success to updateElasticsearchProp.
        return null;

    }

}
