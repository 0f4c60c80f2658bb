/*
 * Merges each properties file of an upgrade package into the configuration that is live in Nacos,
 * then writes and pushes the merged file. For each .properties file in the package's configFile
 * directory, nacosSynUpgrade downloads the live copy and parses both copies into key/value entries
 * with readJsonFile. It then edits the live list in place: rule-driven value replacement, an
 * optional gateway route merge, comment markers taken from the package, new keys, and rule-driven
 * deletions. The replacement and delete rules come from customConfigRule.json and are matched as
 * configKey-dataId. The markers say whether a key may be edited and, for services merged into
 * another server, in which file an edit takes effect. Each step writes a MonitorLog row under one
 * random task id, which also names the temporary directories for downloaded and rewritten files,
 * and getNewNacosConfigPush sends each result to the Nacos server or, in standalone mode, to each
 * matching server's config-center directory.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weaver.configmerge.gateway.MergeProcess;
import com.weaver.e10.allinone.api.configparser.ConfigCommentParser;
import com.weaver.e10.allinone.api.configparser.model.AppConfig;
import com.weaver.e10.allinone.api.configparser.model.ConfigInfo;
import com.weaver.e10.allinone.api.configparser.model.ConfigInfoComment;
import com.weaver.e10.allinone.api.configparser.model.ConfigInfoContent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.MonitorLog;
import weaver.monitor.rule.common.entity.NacosDTO;
import weaver.monitor.rule.common.entity.NacosValueDTO;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.MonitorLogMapper;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.mapper.UpMicroServerMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * All members are static, so the two mappers below are shared by every run and every caller.
 */
public class CheckNacosPropertiesUtils {

    /**
     * Looked up once from the Spring context when the class is initialised; every log row of every
     * run goes through this instance.
     */
    private static MonitorLogMapper monitorLogMapper = SpringContextUtil.getBean(MonitorLogMapper.class);
    /**
     * Created directly rather than taken from the Spring context; used only to find which
     * microservice owns a given dataId.
     */
    private static UpMicroServerMapper upMicroServerMapper  = new UpMicroServerMapper();

    /**
     * Returns true once every package file has been processed; any failure ends in a thrown
     * BaseException, so false is never returned. initMemo selects comment-only mode, where rule
     * replacement, additions and deletions are skipped, and gateway enables the gateway route
     * merge.
     */
    public static Boolean nacosSynUpgrade(String upgradePath, Boolean initMemo, Boolean gateway) {
        //记录本次任务唯一id
        String taskId = UUID.randomUUID().toString();
        // 读取的更新nacos路径
        String upgradeConfigRulePath = upgradePath + "/" + "configFile";
        // 自定义配置规则文件路径
        String upgradeNacosFilePath = upgradePath + "/" + "customConfigRule.json";

        // In comment-only mode the rule maps stay empty, so no value is replaced and no key is
        // deleted.
        Map<String, NacosDTO> canUpdateKeyForConfig = new HashMap<>();
        if (!initMemo) {
            // 得到需要被替换掉的内容
            canUpdateKeyForConfig = getCanUpdateKeyForConfigMap(getManager(upgradeNacosFilePath));
        }
        // Delete rules share the configKey-relConfigFile key form, so removeNacosValue can find
        // them with configKey-dataId.
        Map<String, NacosDTO> deleteManagerMap = new HashMap<>();
        if (!initMemo) {
            // 得到需要删除的内容
            deleteManagerMap = getCanUpdateKeyForConfigMap(getDeleteManager(upgradeNacosFilePath));
        }
        // 获取升级包中可操作文件路径
        List<String> propertyFiles = findPropertyFiles(upgradeConfigRulePath);
        //获取微服务服务器信息
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByType("E10_MICRO");
        // Maps each service named in a server's merge_metadata_services to that hosting server; if
        // two servers list the same service, the later one in serverInfos wins.
        Map<String, String> comServerList = new HashMap<>();
        // Per hosting server, the keys from its merge_metadata_configitem_rule_custom setting;
        // these keys get the note that an edit only takes effect in the hosting server's own file.
        Map<String, List<String>> comServerKeyList = new HashMap<>();
        List<String> serverInfoName = new ArrayList<>();
        Map<String, String> mergeServiceForkeyList3 = new HashMap<>();
        // Filled only in standalone mode, where pushes go to files on each server; several
        // instances with one server name share one entry.
        Map<String, List<ServerInfo>> serverNameMapForMachineId = new HashMap<>();
        if (NacosService.isStandAlone()) {
            serverNameMapForMachineId = serverInfos.stream().collect(Collectors.groupingBy(ServerInfo::getServerName));
        }

        for (ServerInfo serverInfo : serverInfos) {
            serverInfoName.add(serverInfo.getServerName());
            String mergeService = ServiceUtil.getMergeServiceForkey(serverInfo.getServerName(), "merge_metadata_services");
            // A server without merged services is skipped entirely, so its custom key list is
            // never read.
            if (StringUtils.isEmpty(mergeService)) {
                continue;
            }
            // The split does not trim, e.g. "a,b" on server "s" yields a->s and b->s, while "a, b"
            // yields the key " b".
            String[] split = mergeService.split(",");
            for (String s : split) {
                comServerList.put(s, serverInfo.getServerName());
            }
            String updateKey = ServiceUtil.getMergeServiceForkey(serverInfo.getServerName(), "merge_metadata_configitem_rule_custom");
            if (StringUtils.isEmpty(updateKey)) {
                continue;
            }
            // Arrays.asList gives a fixed-size list; it is only read with contains later on.
            comServerKeyList.put(serverInfo.getServerName(), Arrays.asList(updateKey.split(",")));
        }
        // 处理每个 .properties 文件
        for (String dataId : propertyFiles) {
            try {
                Boolean upMicroIsEmpty = false;
                // The records for this dataId decide which service owns the file and, through it,
                // which hosting server's notes apply.
                List<UpMicroServer> upMicroServers = upMicroServerMapper.queryByDataId(dataId);
                if(CollectionUtils.isEmpty(upMicroServers)){
                    upMicroIsEmpty = true;
                }
                String upMicroServerName = null;
                String comServerName = null;
                List<String> keyList = new ArrayList<>();
                if(!upMicroIsEmpty){
                    // With several owners, the first one that is also an installed E10_MICRO
                    // server is taken; if none is, the name stays null, the lookup below yields
                    // null and keyList stays empty.
                    if (upMicroServers.size() > 1) {
                        for (UpMicroServer upMicroServer : upMicroServers) {
                            if(serverInfoName.contains(upMicroServer.getServerName())){
                                upMicroServerName = upMicroServer.getServerName();
                                break;
                            }
                        }
                    }else{
                        upMicroServerName = upMicroServers.get(0).getServerName();
                    }
                    // comServerName is set only when the owning service is merged into another
                    // server.
                    comServerName = comServerList.get(upMicroServerName);
                    if (!StringUtils.isEmpty(comServerName)) {
                        // keyList becomes null when the hosting server had no custom key list;
                        // every method that receives it as updateKey checks for null.
                        keyList = comServerKeyList.get(comServerName);
                    }
                }
                //开始获取本地对应的nacos配置文件
                File file = getLocalNacosFile(taskId,dataId);
                // Null here means the config is absent or its fetched copy could not be read.
                List<NacosValueDTO> loclaNacosValueDTOS = readJsonFile(file.getAbsolutePath());
                // A second list holding the same entry objects, taken before any step adds or
                // removes entries; the comment-only check at the end looks keys up in the map
                // built from it.
                List<NacosValueDTO> loclaNacosBack = new ArrayList<>();
                Map<String, NacosValueDTO> localNacosBackMap = new HashMap<>();
                if(!CollectionUtils.isEmpty(loclaNacosValueDTOS)){
                    loclaNacosBack.addAll(loclaNacosValueDTOS);
                    try {
                        // Collectors.toMap throws on a repeated key, so a live file with a
                        // duplicate key lands in the catch below.
                        localNacosBackMap = getNacosValueDTOMap(taskId, dataId, loclaNacosBack);
                    }catch (Exception e){
                        monitorLogMapper.insert(MonitorLog.builder()
                                .taskId(taskId)
                                .type("nacosSynUpgrade")
                                .message("dataId: "+dataId+"key重复过滤")
                                .memo("过滤")
                                .build());
                        // For the two gateway files the exception is rethrown; the outer catch
                        // logs it and ends the whole run with a BaseException.
                        if("weaver-gateway.properties".equals(dataId) || "weaver-open-gateway.properties".equals(dataId)){
                            throw e;
                        }else{
                            // Any other file with duplicate keys is left untouched in Nacos and
                            // nothing is pushed for it.
                            continue;
                        }
                    }
                }

                //本地配置按key建立映射
                Map<String, NacosValueDTO> localNacosValueMap = getNacosValueDTOMap(taskId, dataId, loclaNacosValueDTOS);
                //读取升级包中对应的配置文件
                List<NacosValueDTO> upgradeNacosValueDTOS = readJsonFile(upgradeConfigRulePath + "/" + dataId);
                // A null upgrade list, from a missing or unreadable package file, yields an empty
                // map here rather than an error.
                Map<String, NacosValueDTO> upgradeNacosValueMap = new HashMap<>();
                try {
                    upgradeNacosValueMap = getUpdradeNacosValueDTOMap(taskId, dataId, upgradeNacosValueDTOS);
                }catch (Exception e){
                    monitorLogMapper.insert(MonitorLog.builder()
                            .taskId(taskId)
                            .type("nacosSynUpgrade")
                            .message("dataId: "+dataId+"key重复过滤")
                            .memo("过滤")
                            .build());
                    // Same handling as for the live file: gateway files stop the run, others are
                    // skipped.
                    if("weaver-gateway.properties".equals(dataId) || "weaver-open-gateway.properties".equals(dataId)){
                        throw e;
                    }else{
                        continue;
                    }
                }
                // Keys that the package file marks editable through an env-typed comment; the list
                // is logged as JSON under this task.
                List<String> canUpdateKey = getCanUpdateForJSON(upgradeConfigRulePath, dataId);
                monitorLogMapper.insert(MonitorLog.builder()
                        .taskId(taskId)
                        .type("nacosSynUpgrade")
                        .message("dataId: "+dataId + "升级包json获取可修改的配置"+ JSONObject.toJSONString(canUpdateKey))
                        .memo("过滤")
                        .build());
                //本地不存在该配置文件时，补全注释后直接推送升级包中的配置
                if(loclaNacosValueDTOS == null){
                    // In comment-only mode a file missing from the live config is only logged,
                    // never created.
                    if(initMemo){
                        monitorLogMapper.insert(MonitorLog.builder()
                                .taskId(taskId)
                                .type("nacosSynUpgrade")
                                .message("dataId: "+dataId + "本地未找到")
                                .memo("过滤")
                                .build());
                    }else{
                        // An unreadable or empty package file leaves nothing to push for this
                        // dataId.
                        if(CollectionUtils.isEmpty(upgradeNacosValueDTOS)){
                            continue;
                        }
                        // With no live values to preserve, the package entries are annotated and
                        // pushed as they are, after rule deletions.
                        addUpgradeNacosJsonForMemo(taskId, dataId, upgradeNacosValueDTOS, canUpdateKey,keyList,comServerName);
                        if(!initMemo){
                            //删除map中配置项
                            removeNacosValue(deleteManagerMap, dataId, upgradeNacosValueDTOS);
                        }
                        // 直接全量推送到环境中
                        getNewNacosConfigPush(taskId,dataId,upgradeNacosValueDTOS,"推送升级包nacos数据",serverNameMapForMachineId);
                    }
                    // Skips all merging steps, which need a live list.
                    continue;
                }
                //替换客户环境自定义配置
                if(!initMemo){
                    // Runs before the gateway merge and the comment step, so the merge and the
                    // pushed file both see the replaced values.
                    updateLocalNacosValue(canUpdateKeyForConfig, dataId, loclaNacosValueDTOS, upgradeNacosValueMap);
                }
                //特殊处理网关配置
                String closeGatewayConfig = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "closeGatewayConfig"), "0");
                // The merge runs only when the caller asks for it and the closeGatewayConfig
                // setting is not "1"; an empty setting counts as "0".
                if (gateway && !closeGatewayConfig.equals("1")) {
                    updateLocalNacosValueForGateWay(taskId,dataId,loclaNacosValueDTOS,upgradeNacosValueDTOS);
                }
                //补全本地nacos json字段到memo中
                updatelocalNacosMemo(taskId, dataId, loclaNacosValueDTOS, upgradeNacosValueMap,canUpdateKey,keyList,comServerName);
                // Adding keys comes after the comment step: addForLocalNacosValue appends markers
                // to the package entry's own memo list, and running updatelocalNacosMemo
                // afterwards would mark those keys a second time.
                if(!initMemo){
                    //添加本地nacos新增值
                    addForLocalNacosValue(taskId, dataId, localNacosValueMap, loclaNacosValueDTOS, upgradeNacosValueMap,canUpdateKey,keyList,comServerName);
                }
                // Deletion runs after replacement and addition, so a key the rules delete is
                // dropped even if an earlier step changed or added it.
                if(!initMemo){
                    //删除map中配置项
                    removeNacosValue(deleteManagerMap, dataId, loclaNacosValueDTOS);
                }
                // 仅补全注释时，校验本地配置的值未被改动
                if (!gateway && initMemo) {
                    // Any key in the final list that was not present before processing aborts the
                    // run before this dataId is pushed.
                    for (NacosValueDTO loclaNacosValueDTO : loclaNacosValueDTOS) {
                        if (localNacosBackMap.containsKey(loclaNacosValueDTO.getConfigKey())) {
                            NacosValueDTO nacosValueDTO = localNacosBackMap.get(loclaNacosValueDTO.getConfigKey());
                            if(!nacosValueDTO.getConfigValue().equals(loclaNacosValueDTO.getConfigValue())){
                                throw new BaseException("500", "taskId:" + taskId + ",dataId:" + dataId +"的"+nacosValueDTO.getConfigKey()+ "值已被修改" + nacosValueDTO.getConfigValue());
                            }
                        } else {
                            throw new BaseException("500", "taskId:" + taskId + ",dataId:" + dataId +"新增项" + loclaNacosValueDTO.getConfigKey());
                        }
                    }
                }

                // 推送配置文件到指定环境
                getNewNacosConfigPush(taskId,dataId,loclaNacosValueDTOS,"推送本地nacos数据",serverNameMapForMachineId);
            }catch (Exception e){
                // BaseException passes through unchanged to keep its message; anything else is
                // logged and wrapped. Either way the loop stops, later dataIds are not processed,
                // and files already pushed stay pushed.
                if(e instanceof BaseException){
                    throw e;
                }
                monitorLogMapper.insert(MonitorLog.builder()
                        .taskId(taskId)
                        .type("nacosSynUpgrade")
                        .message("taskId:" + taskId + "dataId:" + dataId + "报错")
                        .memo("报错")
                        .build());
                e.printStackTrace();
                throw new BaseException("500", "taskId:" + taskId + ",dataId:" + dataId +"报错");
            }
        }

        // Reached only when every dataId was pushed, skipped or logged without an exception.
        return true;
    }


    /**
     * Indexes package entries by key; null or empty input gives an empty map. A repeated key makes
     * Collectors.toMap throw IllegalStateException, which the caller turns into skipping the file
     * or, for gateway files, ending the run.
     */
    private static Map<String, NacosValueDTO> getUpdradeNacosValueDTOMap(String taskId, String dataId, List<NacosValueDTO> upgradeNacosValueDTOS) {
        Map<String, NacosValueDTO> upgradeNacosValueMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(upgradeNacosValueDTOS)) {
            upgradeNacosValueMap = upgradeNacosValueDTOS.stream()
                    .collect(Collectors.toMap(
                            NacosValueDTO::getConfigKey,
                            account -> {
                                return account;
                            }));
        }
        return upgradeNacosValueMap;
    }

    /**
     * Indexes live entries by key, with the same duplicate-key behaviour; also used inside the
     * gateway merge to record which keys existed before it.
     */
    private static Map<String, NacosValueDTO> getNacosValueDTOMap(String taskId,String dataId, List<NacosValueDTO> loclaNacosValueDTOS) {
        Map<String, NacosValueDTO> localNacosValueMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(loclaNacosValueDTOS)) {
            localNacosValueMap = loclaNacosValueDTOS.stream()
                    .collect(Collectors.toMap(
                            NacosValueDTO::getConfigKey,
                            account -> {
                                return account;
                            }));
        }
        return localNacosValueMap;
    }



    /**
     * Each entry gets exactly one of the editable or locked markers appended to its memo list,
     * which readJsonFile sets on every entry it returns. The list is changed in place, and setMemo
     * stores the same list back.
     */
    private static void addUpgradeNacosJsonForMemo(String taskId ,String dataId, List<NacosValueDTO> upgradeNacosValueDTOS,List<String> canUpdateKey,List<String> updateKey,String comServer) {
        for (NacosValueDTO upgradeNacosValueDTO : upgradeNacosValueDTOS) {
            if(canUpdateKey.contains(upgradeNacosValueDTO.getConfigKey())){
                List<String> memo = upgradeNacosValueDTO.getMemo();
                memo.add("#该配置可修改");
                upgradeNacosValueDTO.setMemo(memo);
                monitorLogMapper.insert(MonitorLog.builder()
                        .taskId(taskId)
                        .type("nacosSynUpgrade")
                        .message("dataId: "+dataId + "key："+upgradeNacosValueDTO.getConfigKey() + "新增注释#该配置可修改")
                        .memo("新增")
                        .build());
            }else{
                List<String> memo = upgradeNacosValueDTO.getMemo();
                memo.add("#该配置禁止修改");
                monitorLogMapper.insert(MonitorLog.builder()
                        .taskId(taskId)
                        .type("nacosSynUpgrade")
                        .message("dataId: "+dataId + "key："+upgradeNacosValueDTO.getConfigKey() + "新增注释#该配置禁止修改")
                        .memo("新增")
                        .build());
                upgradeNacosValueDTO.setMemo(memo);
            }
            // keyList is empty unless comServerName was found, so the note always names a real
            // hosting server; e.g. comServer "s" adds a line ending in "s.properties修改才可生效".
            if(updateKey != null && updateKey.contains(upgradeNacosValueDTO.getConfigKey())){
                List<String> memo = upgradeNacosValueDTO.getMemo();
                memo.add("#该配置在"+comServer+".properties修改才可生效");
                monitorLogMapper.insert(MonitorLog.builder()
                        .taskId(taskId)
                        .type("nacosSynUpgrade")
                        .message("dataId: "+dataId + "key："+upgradeNacosValueDTO.getConfigKey() + "新增注释#该配置在"+comServer+".properties修改才可生效")
                        .memo("新增")
                        .build());
                upgradeNacosValueDTO.setMemo(memo);
            }
        }
    }

    /**
     * Removes entries whose configKey-dataId matches a delete rule; a rule for "a.b" with
     * relConfigFile "x.properties" removes "a.b" only from x.properties. Iterator.remove avoids a
     * ConcurrentModificationException on the list being walked.
     */
    private static void removeNacosValue(Map<String, NacosDTO> deleteManagerMap, String dataId, List<NacosValueDTO> loclaNacosValueDTOS) {
        Iterator<NacosValueDTO> iterator = loclaNacosValueDTOS.iterator();
        while(iterator.hasNext()){
            NacosValueDTO localNacosValueDTO = iterator.next();
            if(deleteManagerMap.containsKey(localNacosValueDTO.getConfigKey()+"-"+dataId)){
                iterator.remove();
            }
        }
    }

    /**
     * Adds upgrade keys that are missing both from the local map built before the gateway merge
     * and from the current local list. They get the same markers as existing keys.
     */
    private static void addForLocalNacosValue(String taskId, String dataId, Map<String, NacosValueDTO> localNacosValueMap, List<NacosValueDTO> loclaNacosValueDTOS, Map<String, NacosValueDTO> upgradeNacosValueMap,List<String> canUpdateKey,List<String> updateKey,String comServer) {
        upgradeNacosValueMap.forEach((key, value) -> {
            if (localNacosValueMap.get(key) == null && loclaNacosValueDTOS.stream().noneMatch(d -> key.equals(d.getConfigKey()))) {
                // This is the package entry's own list, so the markers are appended to it directly
                // and the new local entry shares it.
                List<String> memo = value.getMemo();
                if(canUpdateKey.contains(key)){
                    memo.add("#该配置可修改");
                    monitorLogMapper.insert(MonitorLog.builder()
                            .taskId(taskId)
                            .type("nacosSynUpgrade")
                            .message("dataId: "+dataId + "key："+key + "新增注释#该配置可修改")
                            .memo("新增")
                            .build());
                }else{
                    memo.add("#该配置禁止修改");
                    monitorLogMapper.insert(MonitorLog.builder()
                            .taskId(taskId)
                            .type("nacosSynUpgrade")
                            .message("dataId: "+dataId + "key："+key + "新增注释#该配置禁止修改")
                            .memo("新增")
                            .build());
                }
                if(updateKey != null && updateKey.contains(key)){

                    memo.add("#该配置在"+comServer+".properties修改才可生效");
                    monitorLogMapper.insert(MonitorLog.builder()
                            .taskId(taskId)
                            .type("nacosSynUpgrade")
                            .message("dataId: "+dataId + "key："+key + "新增#该配置在"+comServer+".properties修改才可生效")
                            .memo("新增")
                            .build());
                }
                // Only key, value and both comment fields are copied; keepOld and line stay unset,
                // so the pushed file always writes these entries as key=value.
                loclaNacosValueDTOS.add(NacosValueDTO.builder()
                        .configKey(value.getConfigKey())
                        .configValue(value.getConfigValue())
                        .JsonMemo(value.getJsonMemo())
                        .Memo(memo)
                        .build());
            }
        });
    }

    /**
     * For keys also in the package, the local comment lines and JSON comment are replaced by the
     * package's, with the editable or locked marker appended to the package entry's memo list,
     * which the local entry then shares. Keys absent from the package keep their own comments and
     * get no marker. The hosting-server note goes on any key in updateKey, whether or not the
     * package has it.
     */
    private static void updatelocalNacosMemo(String taskId, String dataId, List<NacosValueDTO> loclaNacosValueDTOS, Map<String, NacosValueDTO> upgradeNacosValueMap,List<String> canUpdateKey,List<String> updateKey,String comServer) {
        for (NacosValueDTO nacosValueDTO : loclaNacosValueDTOS) {
            if (upgradeNacosValueMap.get(nacosValueDTO.getConfigKey()) != null) {
                //设置jsonMemo
                nacosValueDTO.setJsonMemo(upgradeNacosValueMap.get(nacosValueDTO.getConfigKey()).getJsonMemo());
                //设置Memo
                List<String> memo = upgradeNacosValueMap.get(nacosValueDTO.getConfigKey()).getMemo();
                if(canUpdateKey.contains(nacosValueDTO.getConfigKey())){
                    memo.add("#该配置可修改");
                    monitorLogMapper.insert(MonitorLog.builder()
                            .taskId(taskId)
                            .type("nacosSynUpgrade")
                            .message("dataId: "+dataId + "key："+nacosValueDTO.getConfigKey() + "新增注释#该配置可修改")
                            .memo("新增")
                            .build());
                }else{
                    memo.add("#该配置禁止修改");
                    monitorLogMapper.insert(MonitorLog.builder()
                            .taskId(taskId)
                            .type("nacosSynUpgrade")
                            .message("dataId: "+dataId + "key："+nacosValueDTO.getConfigKey() + "新增注释#该配置禁止修改")
                            .memo("新增")
                            .build());
                }
                nacosValueDTO.setMemo(memo);
            }
            if(updateKey != null){
                if(updateKey.contains(nacosValueDTO.getConfigKey())){
                    // At this point the list is either the package list set above or the entry's
                    // own list from readJsonFile.
                    List<String> memo = nacosValueDTO.getMemo();
                    memo.add("#该配置在"+comServer+".properties修改才可生效");
                    monitorLogMapper.insert(MonitorLog.builder()
                            .taskId(taskId)
                            .type("nacosSynUpgrade")
                            .message("dataId: "+dataId + "key："+nacosValueDTO.getConfigKey() + "新增#该配置在"+comServer+".properties修改才可生效")
                            .memo("新增")
                            .build());
                    nacosValueDTO.setMemo(memo);
                }
            }
        }
    }

    /**
     * Replacement keys have the form "configKey-dataId", e.g.
     * "server.port-weaver-gateway.properties". A match takes the upgrade file's value for that
     * key; a key missing from upgradeNacosValueMap keeps its local value.
     */
    private static void updateLocalNacosValue(Map<String, NacosDTO> canUpdateKeyForConfig, String dataId, List<NacosValueDTO> loclaNacosValueDTOS, Map<String, NacosValueDTO> upgradeNacosValueMap) {
        //loclaNacosValue值修改，查看这个文件是否是自定义修改
        for (NacosValueDTO nacosValueDTO : loclaNacosValueDTOS) {
            // Keys of the type that getManager filters out never match here, so their local values
            // survive the upgrade.
            if (canUpdateKeyForConfig.containsKey(nacosValueDTO.getConfigKey() + "-" + dataId)
                    && upgradeNacosValueMap.get(nacosValueDTO.getConfigKey()) != null) {
                nacosValueDTO.setConfigValue(upgradeNacosValueMap.get(nacosValueDTO.getConfigKey()).getConfigValue());
            }
        }
    }

    /**
     * Only weaver-gateway.properties and weaver-open-gateway.properties are merged; other dataIds
     * return unchanged. Both lists are flattened to key=value lines, merged by
     * MergeProcess.mergeList, parsed back and applied to the live list: changed values are
     * overwritten, new keys appended and route keys missing from the result removed.
     */
    private static void updateLocalNacosValueForGateWay(String taskId ,String dataId,List<NacosValueDTO> loclaNacosValueDTOS, List<NacosValueDTO> upgradeNacosValue) {

        if("weaver-gateway.properties".equals(dataId) || "weaver-open-gateway.properties".equals(dataId)){
            //gateway
            List<String> old = new ArrayList<>();
            for (NacosValueDTO nacosValueDTO : loclaNacosValueDTOS) {
                String configKey = nacosValueDTO.getConfigKey();
                String configValue = nacosValueDTO.getConfigValue();
                // E.g. key "spring.cloud.gateway.routes[0].id" with value "x" becomes
                // "spring.cloud.gateway.routes[0].id=x"; an entry read with an empty value carries
                // the placeholder " ", so it becomes "key= ".
                old.add(configKey + "=" + configValue);
            }
            List<String> upgrade = new ArrayList<>();
            for (NacosValueDTO nacosValueDTO : upgradeNacosValue) {
                String configKey = nacosValueDTO.getConfigKey();
                String configValue = nacosValueDTO.getConfigValue();
                upgrade.add(configKey + "=" + configValue);
            }

            monitorLogMapper.insert(MonitorLog.builder()
                    .taskId(taskId)
                    .type("nacosSynUpgrade")
                    .message("dataId: "+dataId + "gateway合并前old"+ JSONObject.toJSONString(old))
                    .memo("日志")
                    .build());
            monitorLogMapper.insert(MonitorLog.builder()
                    .taskId(taskId)
                    .type("nacosSynUpgrade")
                    .message("dataId: "+dataId + "gateway合并前upgrade"+ JSONObject.toJSONString(upgrade))
                    .memo("日志")
                    .build());
            // A null or empty result is treated as a failed merge and stops the run with a
            // BaseException.
            List<String> newValues = MergeProcess.mergeList(old, upgrade);
            if(CollectionUtils.isEmpty(newValues)){
                throw new BaseException("500","合并报错请联系管理员");
            }
            monitorLogMapper.insert(MonitorLog.builder()
                    .taskId(taskId)
                    .type("nacosSynUpgrade")
                    .message("dataId: "+dataId + "gateway合并返回结果"+ JSONObject.toJSONString(newValues))
                    .memo("过滤")
                    .build());

            List<NacosValueDTO> newdtoNacosValue = new ArrayList<>();

            for (String newValue : newValues) {
                // Limit 2 keeps any '=' inside the value, e.g. "a=b=c" gives key "a" and value
                // "b=c"; a line without '=' makes split[1] throw, and the run ends through the
                // caller's catch.
                String[] split = newValue.split("=",2);
                NacosValueDTO nacosValueDTO = new NacosValueDTO();
                nacosValueDTO.setConfigKey(split[0]);
                nacosValueDTO.setConfigValue(split[1]);
                newdtoNacosValue.add(nacosValueDTO);
            }

            Map<String, NacosValueDTO> newDtoNacosValueMap= new HashMap<>();
            if (!CollectionUtils.isEmpty(newdtoNacosValue)) {
                // A key repeated in the merge result makes toMap throw, ending the run the same
                // way.
                newDtoNacosValueMap = newdtoNacosValue.stream()
                        .collect(Collectors.toMap(
                                NacosValueDTO::getConfigKey,
                                account -> {
                                    return account;
                                }));
            }
            //覆盖网关数据
            List<NacosValueDTO> addNacosValueDTO = new ArrayList<>();
            // Built before new keys are appended, so it tells which merged keys were already
            // present.
            Map<String, NacosValueDTO> loclaNacosValueDTOSMap = getNacosValueDTOMap(taskId, dataId, loclaNacosValueDTOS);
            for (NacosValueDTO loclaNacosValueDTO : loclaNacosValueDTOS) {
                if(newDtoNacosValueMap.containsKey(loclaNacosValueDTO.getConfigKey())){
                    NacosValueDTO nacosValueDTO = newDtoNacosValueMap.get(loclaNacosValueDTO.getConfigKey());
                    // Only values that actually differ are replaced and logged.
                    if(!loclaNacosValueDTO.getConfigValue().equals(nacosValueDTO.getConfigValue())){
                        loclaNacosValueDTO.setConfigValue(nacosValueDTO.getConfigValue());
                        monitorLogMapper.insert(MonitorLog.builder()
                                .taskId(taskId)
                                .type("nacosSynUpgrade")
                                .message("dataId: "+dataId + "gateway key："+loclaNacosValueDTO.getConfigKey() + "值被修改为"+nacosValueDTO.getConfigValue())
                                .memo("修改")
                                .build());
                    }
                }
            }

            //添加新值
            for (NacosValueDTO newNacosValue : newdtoNacosValue) {
                if(!loclaNacosValueDTOSMap.containsKey(newNacosValue.getConfigKey())){
                    monitorLogMapper.insert(MonitorLog.builder()
                            .taskId(taskId)
                            .type("nacosSynUpgrade")
                            .message("dataId: "+dataId + "gateway key："+newNacosValue.getConfigKey() + "值为"+newNacosValue.getConfigValue())
                            .memo("新增")
                            .build());
                    // Added entries carry no comment lines or JSON comment; updatelocalNacosMemo
                    // later copies them from the package when the package has that key.
                    addNacosValueDTO.add(newNacosValue);
                }
            }
            if(!CollectionUtils.isEmpty(addNacosValueDTO)){
                loclaNacosValueDTOS.addAll(addNacosValueDTO);
            }

            //删除旧值
            Iterator<NacosValueDTO> iterator = loclaNacosValueDTOS.iterator();
            while (iterator.hasNext()) {
                NacosValueDTO loclaNacosValueDTO = iterator.next();
               // Only route keys are pruned; any other live key that the merge result lacks stays
               // in the file.
               if(loclaNacosValueDTO.getConfigKey().startsWith("spring.cloud.gateway.routes[")){
                    // E.g. "spring.cloud.gateway.routes[3].uri" is removed when the merge result
                    // has no such key.
                    if(!newDtoNacosValueMap.containsKey(loclaNacosValueDTO.getConfigKey())){
                        monitorLogMapper.insert(MonitorLog.builder()
                                .taskId(taskId)
                                .type("nacosSynUpgrade")
                                .message("dataId: "+dataId + "gateway key："+loclaNacosValueDTO.getConfigKey() + "值为"+loclaNacosValueDTO.getConfigValue())
                                .memo("删除")
                                .build());
                        iterator.remove();
                    }
                }
            }
        }
    }


    /**
     * 从配置注释中找到类型为env的可修改配置
     */
    private static List<String> getCanUpdateForJSON(String upgradeConfigRulePath, String dataId) {
        List<String> canUpdateKey = new ArrayList<>();
        // Reads the raw package file as UTF-8 lines, because the comment parser needs the comments
        // that readJsonFile folds into memo lists.
        List<String> lines = cn.hutool.core.io.FileUtil.readUtf8Lines(upgradeConfigRulePath + File.separator + dataId);
        if (!CollectionUtils.isEmpty(lines)) {
            AppConfig appConfig = ConfigCommentParser.getAppConfig(dataId, lines);
            List<ConfigInfo> configInfos = appConfig.getConfigInfos();
            for (ConfigInfo configInfo : configInfos) {
                ConfigInfoComment configInfoComment = configInfo.getConfigInfoComment();
                // Entries without a parsed comment cannot be typed, so they never count as
                // editable.
                if (configInfoComment == null) {
                    continue;
                }
                ConfigInfoContent configInfoContent = configInfo.getConfigInfoContent();
                //type
                String type = configInfoComment.getType();
                //key
                String key = configInfoContent.getKey();
                // Objects.equals lets a null type simply fail the test instead of throwing.
                if (Objects.equals(type, "env")) {
                    canUpdateKey.add(key);
                }
            }
        }
        return canUpdateKey;
    }

    /**
     * @Description:获取可修改key
     */
    private static Map<String, NacosDTO> getCanUpdateKeyForConfigMap(List<NacosDTO> managerList) {
        List<NacosDTO> manager = managerList;
        //key为配置项key和所属配置文件的组合
        Map<String, NacosDTO> canUpdateKeyForConfig = new HashMap<>();
        if (!CollectionUtils.isEmpty(manager)) {
            // Keys combine configKey and relConfigFile, e.g. "a.b" in "x.properties" gives
            // "a.b-x.properties"; when two rules share a key the first one is kept, and null or
            // empty input gives an empty map.
            canUpdateKeyForConfig = manager.stream()
                    .collect(Collectors.toMap(
                            x -> x.getConfigKey()+"-"+x.getRelConfigFile(),
                            account -> {
                                return account;
                            },(existing, duplicate) -> existing));
        }
        return canUpdateKeyForConfig;
    }

    /**
     * @Description:生成新的配置文件并推送
     */
    public static void getNewNacosConfigPush(String taskId ,String dataId, List<NacosValueDTO> nacosValueDTOS,String message, Map<String, List<ServerInfo>> serverNameMapForMachineId) {
        //推送文件
        monitorLogMapper.insert(MonitorLog.builder()
                .taskId(taskId)
                .type("nacosSynUpgrade")
                .message("正在推送")
                .memo(dataId + message)
                .build());

        //将文件保存到本地，然后推送
        String nacosFilePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "new" + File.separator + dataId;
        // mkdirs also makes the taskId directory, which is missing when the first dataId of the
        // run is absent from the live config (getLocalNacosFile then leaves no file).
        File newNacos = new File(nacosFilePath);
        // getParentFile is the "new" directory under this task's directory.
        if (!newNacos.getParentFile().exists()) {
            newNacos.getParentFile().mkdirs();
        }
        BufferedWriter writer = null;
        try {
            // FileWriter overwrites any earlier file of this name. Each entry is written as its
            // plain comment lines, then its JSON comment, then one key=value line, so a JSON
            // comment that sat above plain comments in the source now follows them.
            writer = new BufferedWriter(new FileWriter(nacosFilePath));
            for (NacosValueDTO loclaNacosValueDTO : nacosValueDTOS) {
                List<String> memo = loclaNacosValueDTO.getMemo();
                if(!CollectionUtils.isEmpty(memo)){
                    for (String s : memo) {
                        writer.write(s);
                        writer.newLine();
                    }
                }
                if(loclaNacosValueDTO.getJsonMemo() != null){
                    writer.write(loclaNacosValueDTO.getJsonMemo());
                    writer.newLine();
                }
                // keepOld entries whose value is still the placeholder are written as their
                // original line, so "key=" stays "key=" rather than becoming "key= ".
                if(loclaNacosValueDTO.getKeepOld() != null && loclaNacosValueDTO.getKeepOld() && " ".equals(loclaNacosValueDTO.getConfigValue())){
                    writer.write(loclaNacosValueDTO.getLine());
                }else{
                    writer.write(loclaNacosValueDTO.getConfigKey()+"="+loclaNacosValueDTO.getConfigValue());
                }
                writer.newLine();
            }
        } catch (IOException e) {
            // A write failure aborts the run with a BaseException; a failing close in finally
            // reports the same message.
            throw new BaseException("500", "生成newNacos文件失败,请扩充磁盘空间后重新推送");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    System.out.println("An error occurred while closing the file: " + e.getMessage());
                    throw new BaseException("500", "生成newNacos文件失败,请扩充磁盘空间后重新推送");
                }
            }
        }
        //开始推送
        if (NacosService.isStandAlone()) {
            // 查询dataId对应的服务，默认E10
            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByDataId(dataId);
            // Default target when the dataId has no microservice record.
            String serverName = "E10";
            if(ObjectUtils.isNotEmpty(map)){
                serverName = (String)map.get("server_name");
                // The record's server name is resolved through getFinalServiceName before matching
                // servers.
                serverName = MicroServerManager.getInstance().getFinalServiceName(serverName);
            }
            // nacosSynUpgrade always passes a map, so the name-pattern lookup below serves callers
            // that pass null.
            if(serverNameMapForMachineId == null){
                List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosLikeServerName(serverName);
                for (ServerInfo serverInfo : serverInfoList) {
                    // Each server receives the file in the config-center directory under its
                    // install path, with separators converted for the local platform.
                    String propPath = serverInfo.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                    String replace = propPath.replace("/", File.separator);
                    NacosUtil.pushLocalConfig(serverInfo.getMachineInfo().getId(), nacosFilePath, replace);
                }
            }else{
                // With a map, only servers whose name equals serverName exactly receive the file;
                // with no match nothing is pushed and no error is raised.
                if(serverNameMapForMachineId.containsKey(serverName)){
                    List<ServerInfo> serverInfoList = serverNameMapForMachineId.get(serverName);
                    for (ServerInfo serverInfo : serverInfoList) {
                        String propPath = serverInfo.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                        String replace = propPath.replace("/", File.separator);
                        NacosUtil.pushLocalConfig(serverInfo.getMachineInfo().getId(), nacosFilePath, replace);
                    }
                }
            }

        } else {
            // Outside standalone mode the file goes to the Nacos server under DEFAULT_GROUP.
            NacosUtil.pushConfig("DEFAULT_GROUP", dataId, nacosFilePath);
        }
    }


    /**
     * @Description:获取现有的nacos数据保存到本地
     */
    public static File getLocalNacosFile(String taskId , String dataId) {
        // Same task directory as getNewNacosConfigPush, under "source" instead of "new", so a
        // run's downloaded and rewritten copies sit side by side.
        String nacosFilePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source" + File.separator + dataId;
        File file = new File(nacosFilePath);
        try {
            // getProp receives only the target directory; the returned File is where the
            // downloaded copy is expected, whether or not one was written.
            NacosUtil.getProp("DEFAULT_GROUP",dataId , file.getParentFile().getPath());
            // Logged only after a fetch that did not throw.
            monitorLogMapper.insert(MonitorLog.builder()
                    .taskId(taskId)
                    .type("nacosSynUpgrade")
                    .message(nacosFilePath)
                    .memo(dataId + "获取本地nacos数据路径")
                    .build());
        } catch (Exception e) {
            // A failed fetch is thrown, so it is not taken for an absent config and nothing is
            // pushed over the live one. An absent config leaves no file and is not an error:
            // readJsonFile then yields null, which the caller handles as a dataId absent locally.
            e.printStackTrace();//获取nacos配置报错
            throw new BaseException("500", "获取nacos配置" + dataId + "失败", e);
        }
        return file;
    }




    /**
     * Parses properties-style text into entries despite the name. Returns null on any exception, a
     * missing file included, which nacosSynUpgrade reads as a config absent from the live
     * environment. Comment lines after the last entry are dropped.
     */
    public static List<NacosValueDTO> readJsonFile(String fileName) {
        System.out.println("readJsonFile:" + fileName);
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            StringBuilder jsonString = new StringBuilder();
            String line = null;
            // keepOld starts false only on the first entry; later entries leave it null, which
            // getNewNacosConfigPush treats like false.
            NacosValueDTO nacosValueDTO = new NacosValueDTO();
            nacosValueDTO.setKeepOld(false);
            List<NacosValueDTO> result = new ArrayList<>();
            //用来记录注释
            List<String> memo = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                // A comment line holding a brace pair, e.g. "#{"type":"env"}", becomes the JSON
                // comment of the next entry; if several precede one entry, the last one wins.
                if (matchingToString(line, "^#.*\\{.*\\}\\s*$")) {
                    nacosValueDTO.setJsonMemo(line);
                } else if (matchingToString(line, "^\\s*$")) {
                    // 如果line 为空 跳过这次循环
                    continue;
                } else if (line.startsWith("#")) {
                    // Other comment lines accumulate until the next entry claims them.
                    memo.add(line);
                } else {
                    // Each entry takes the comments gathered since the previous entry, and a fresh
                    // list is started after it.
                    nacosValueDTO.setMemo(memo);
                    // Split at the first '=' only, so "url=jdbc:x?a=b" gives key "url" and value
                    // "jdbc:x?a=b".
                    String[] split = line.split("=", 2);
                    nacosValueDTO.setConfigKey(split[0]);
                    try {
                        // "a=" splits into ["a", ""] and "a" into ["a"]; both get the placeholder
                        // value " " and keep the original line, the second through the exception
                        // from split[1].
                        if(StringUtils.isEmpty(split[1])) {
                            nacosValueDTO.setConfigValue(" ");
                            nacosValueDTO.setKeepOld(true);
                            nacosValueDTO.setLine(line);
                        }else{
                            nacosValueDTO.setConfigValue(split[1]);
                        }
                    }catch (Exception e){
                        nacosValueDTO.setConfigValue(" ");
                        nacosValueDTO.setKeepOld(true);
                        nacosValueDTO.setLine(line);
                    }
                    memo = new ArrayList<>();
                    result.add(nacosValueDTO);
                    nacosValueDTO = new NacosValueDTO();
                }
            }
            reader.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("修改失败：" + e.getMessage());
        }
        return null;
    }


    /**
     * Returns every raw line, blanks and comments included, or null when the file cannot be read.
     */
    public static List<String> readNacosForList(String fileName) {
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            StringBuilder jsonString = new StringBuilder();
            String line = null;
            NacosValueDTO nacosValueDTO = new NacosValueDTO();
            List<String> result = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
            reader.close();
            return result;

        } catch (IOException e) {
            System.out.println("修改失败：" + e.getMessage());
        }
        return null;

    }

    /**
     * Compiles the pattern on each call; the patterns used here begin with ^ and end with $, so
     * find tests the whole line.
     */
    private static Boolean matchingToString(String toBeMatched, String verifyRegular) {
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        if (!m.find()) {
            return false;
        }
        return true;

    }

    /**
     * 从指定路径读取 NacosDTO 对象列表，排除依客户环境替换的配置项
     *
     * @param path 要读取的 JSON 文件的路径
     * @return NacosDTO 对象列表
     */
    public static List<NacosDTO> getManager(String path) {
        ObjectMapper objectMapper = new ObjectMapper();
        List<NacosDTO> result = new ArrayList<>();
        try {
            // A missing or malformed rule file is caught as IOException, which Jackson's parse
            // errors extend, leaving an empty list so no replacement rule applies.
            List<NacosDTO> nacosDTOList = objectMapper.readValue(new File(path), new TypeReference<List<NacosDTO>>() {
            });
            for (NacosDTO nacosDTO : nacosDTOList) {
                // Every type except "依客户环境替换" is kept, delete-type entries included; those keys
                // are still dropped, because removeNacosValue runs after updateLocalNacosValue.
                if(!"依客户环境替换".equals(nacosDTO.getCustomModifyType())){
                    result.add(nacosDTO);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 从指定路径读取需要删除的 NacosDTO 对象列表
     *
     * @param path 要读取的 JSON 文件的路径
     * @return NacosDTO 对象列表
     */
    public static List<NacosDTO> getDeleteManager(String path) {
        ObjectMapper objectMapper = new ObjectMapper();
        List<NacosDTO> result = new ArrayList<>();
        try {
            // Same error handling as getManager: a missing file yields no delete rules.
            List<NacosDTO> nacosDTOList = objectMapper.readValue(new File(path), new TypeReference<List<NacosDTO>>() {
            });
            for (NacosDTO nacosDTO : nacosDTOList) {
                // Only entries typed "删除" become delete rules.
                if("删除".equals(nacosDTO.getCustomModifyType())){
                    result.add(nacosDTO);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 查找指定目录下所有标准 Java .properties 文件的名称。
     *
     * @param directoryPath 要搜索的目录的路径。
     * @return 一个包含在指定目录中找到的所有标准 Java .properties 文件名称的列表。
     */
    public static List<String> findPropertyFiles(String directoryPath) {
        // Collects bare file names, not paths, from the top level only; these names serve as the
        // Nacos dataIds. A missing directory yields an empty list, so nacosSynUpgrade returns true
        // having done nothing.
        List<String> propertyFiles = new ArrayList<>();
        File directory = new File(directoryPath);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".properties")) {
                        propertyFiles.add(file.getName());
                    }
                }
            }
        } else {
            System.out.println("指定的目录不存在或不是一个目录： " + directoryPath);
        }
        return propertyFiles;
    }
}
