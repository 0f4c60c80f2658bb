/*
 * Repairs configuration items flagged by inspection and records each attempt. Candidates come from
 * ConfigCheckService or from one request body, and fix(List) handles each by its group name and by
 * whether the item is missing. Depending on the case, it appends or replaces text in a server's
 * file through UpdateFileUtil, runs rabbitmqctl through ExecShellUtil, or writes a Nacos property.
 * Log-collection items only collect server ids, and ApplogService updates those tasks after the
 * loop. Outcomes go into a map keyed by ip plus server name, and ConfigFixHistory rows are batch
 * inserted with one shared timestamp.
 */
package weaver.monitor.rule.common.ui.services;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.ConfigCheckService;
import weaver.monitor.rule.common.serviceInspection.dao.CheckResultDao;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigFixHistory;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;
import weaver.monitor.rule.common.serviceInspection.util.UpdateFileUtil;
import weaver.monitor.rule.common.ui.util.NacosSDK;

public class FixConfigService {

    /**
     * 根据巡检结果进行配置修复并保存修复结果
     *
     * @return 配置修复结果
     */
    public Map<String,Object> fixByTime(){
        // Reads candidates through queryForDetailNeedFixList; an empty list returns a single
        // message entry and touches no server.
        Map<String,Object> result = new HashMap<>();
        ConfigCheckService configCheckService = new ConfigCheckService();
        List<ConfigCheckResult> results = configCheckService.queryForDetailNeedFixList();
        if(results.isEmpty()){
            result.put("巡检结果为空","修复失败");
            return result;
        }
        return fix(results);
    }
    /**
     * 根据巡检结果进行配置修复并保存修复结果
     *
     * @return 配置修复结果
     */
    public Map<String,Object> fix(){
        // Same flow as fixByTime, but candidates come from queryForDetailNeedFixList2.
        Map<String,Object> result = new HashMap<>();
        ConfigCheckService configCheckService = new ConfigCheckService();
        List<ConfigCheckResult> results = configCheckService.queryForDetailNeedFixList2();
        if(results.isEmpty()){
            result.put("巡检结果为空","修复失败");
            return result;
        }
        return fix(results);
    }
    /**
     * 根据巡检结果进行配置修复并保存修复结果
     *
     * @return 配置修复结果
     */
    public Map<String,Object> fixHistory(){
        // Unlike fix(), an empty list still goes on to fix(List), which then attempts nothing and
        // returns only the restart reminder.
        Map<String,Object> result = new HashMap<>();
        ConfigCheckService configCheckService = new ConfigCheckService();
        List<ConfigCheckResult> results = configCheckService.queryForDetailNeedFixList2();
        if(results.isEmpty()){
            result.put("巡检结果为空","修复失败");
        }
        return fix(results);
    }

    /**
     * Any exception raised here reaches fix(List), which records it as a fail entry in the result
     * map.
     */
    public static void addOrUpdateConfigCenterConfig(String dataId, Map<String, String> propertyInfoMap) {
        NacosSDK.addOrUpdateConfig(dataId,propertyInfoMap);
    }

    /**
     * 修复请求中给出的单条配置
     *
     * @param requestBody 单条巡检结果
     * @return 配置修复结果
     */
    public Map<String,Object> fix(Map<String, Object> requestBody){
        // Builds one ConfigCheckResult from the request's fields, with empty strings for the last
        // two constructor arguments, and runs it through fix(List). Each field is cast to String,
        // so a non-string value raises ClassCastException.
        Map<String,Object> updateResult = new HashMap<>();

        String group = (String)requestBody.get("group");
        String project = (String)requestBody.get("project");
        String ip = (String)requestBody.get("ip");
        String serverName = (String)requestBody.get("serverName");
        String fileName = (String)requestBody.get("fileName");
        String itemName = (String)requestBody.get("itemName");
        String itemValue = (String)requestBody.get("itemValue");
        String recommendedValue = (String)requestBody.get("recommendedValue");
        String msg = (String)requestBody.get("msg");
        StaticConfig sc = new StaticConfig(ip, serverName, fileName, itemName, itemValue);
        ConfigCheckResult configCheckResult = new ConfigCheckResult(group, project, sc, recommendedValue, msg, "", "");

        List<ConfigCheckResult> cfs = new ArrayList<>();
        cfs.add(configCheckResult);

        if(cfs.isEmpty()){
            updateResult.put("巡检结果为空","修复失败");
        }
        return fix(cfs);
    }

    /**
     *
     * @param result 需要修复的巡检结果
     * @return 该函数完成配置修复和配置修复结果入库操作
     */
    public Map<String,Object> fix(List<ConfigCheckResult> result){
        Map<String,Object> updateResult = new HashMap<>();
        // Taken once, so every history row from this call shares the same create time.
        Timestamp create_time = Timestamp.valueOf(LocalDateTime.now());
        List<ConfigFixHistory> resultList = new ArrayList<>();

        //查询所有服务信息
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        // Keys join ip and server name with no separator, the same form used for the lookup below
        // and for result-map keys.
        Map<String, ServerInfo> serverInfoMap = new HashMap<>(serverInfoList.size());
        for (ServerInfo si : serverInfoList) {
            serverInfoMap.put(si.getMachineInfo().getIp() + si.getServerName(), si);
        }

        // Server ids for each log type, gathered in the loop and handed to fixEmonitorLog once at
        // the end.
        Set<String> memory_log_serverIds = new HashSet<>();
        Set<String> thread_log_serverIds = new HashSet<>();
        Set<String> jsatck_log_serverIds = new HashSet<>();

        for(ConfigCheckResult ccr : result){
            StaticConfig sc = ccr.getStaticConfig();
            ServerInfo si = serverInfoMap.get(sc.getIp() + sc.getServerName());
            String fileName = sc.getFileName();
            // Only these groups need a known server; the Nacos, Mysql and hostname groups go on
            // even when no server matches. Result keys depend only on ip and server name, so a
            // later item on the same server overwrites an earlier map entry, while the history
            // list keeps both.
            if(si == null && Arrays.asList("单体本地配置","ES服务Jvm启动参数配置","服务Jvm启动参数配置","RabbitMQ配置","Redis配置","Nginx缓存配置","巡检运维平台日志采集配置").contains(ccr.getGroup())){
                updateResult.put(sc.getIp()+sc.getServerName()+" fail","服务信息不存在");
                resultList.add(new ConfigFixHistory(ccr.getGroup(),ccr.getProject(),sc,ccr.getRecommendedValue(),"fail"));
                continue;
            }

            //配置项不存在则追加
            if(sc.getItemValue().equals("NULL")){
                // Reached only when the item value is "NULL", meaning the item is absent; only the
                // JVM, RabbitMQ and Nginx groups add it, and other groups are skipped with no
                // result or history.
                if(ccr.getGroup().equals("服务Jvm启动参数配置")){
                    //字符串追加操作
                    String prefixItem = "";
                    String newItem = "";
                    // An empty recommended value adds a bare flag; otherwise the entry is
                    // "name=value", e.g. "-XX:MaxMetaspaceSize" and "256m" give
                    // "-XX:MaxMetaspaceSize=256m".
                    if(ccr.getRecommendedValue().equals("")){
                        newItem = sc.getItemName();
                    } else {
                        newItem = sc.getItemName() + "="+ccr.getRecommendedValue();
                    }

                    // The file type picks the anchor text passed to attach and how the entry is
                    // padded: spaces inside catalina.sh's JAVA_OPTS line, separate lines in
                    // external.vmoptions, and a wrapped jvm-options element in domain.xml.
                    if (fileName.contains("catalina.sh")) {
                        prefixItem = "JAVA_OPTS=\"$JAVA_OPTS";
                        newItem = " " +newItem+" " ;
                    } else if(fileName.contains("external.vmoptions")) {
                        prefixItem = "jvm_options";
                        newItem = "\n" + newItem +"\n";
                    } else if(fileName.contains("domain.xml")) {
                        prefixItem = "</jvm-options>";
                        newItem = "\n" +"<jvm-options>"+ newItem +"</jvm-options>"+"\n";
                    }

                    // For any other file, prefixItem stays empty, so nothing is written and no
                    // result or history is recorded.
                    if(!prefixItem.isEmpty() && !newItem.isEmpty()){
                        String re = UpdateFileUtil.attach(si, sc.getFileName(), prefixItem, newItem);
                        if(re.equals("success")){
                            updateResult.put(sc.getIp()+sc.getServerName()+" success","success");
                            resultList.add(new ConfigFixHistory(ccr.getGroup(),ccr.getProject(),sc,ccr.getRecommendedValue(),"success"));
                        }else{
                            updateResult.put(sc.getIp()+sc.getServerName()+" fail",re);
                            resultList.add(new ConfigFixHistory(ccr.getGroup(),ccr.getProject(),sc,ccr.getRecommendedValue(),"fail"));
                        }
                    }
                    continue;
                } else if ((ccr.getGroup().equals("RabbitMQ配置"))){

                    // The value is single-quoted so the remote shell sees it as one argument;
                    // success is judged only by the output containing "Setting memory threshold".
                    String cmd = "rabbitmqctl set_vm_memory_high_watermark absolute "+quoteShellArg(ccr.getRecommendedValue());
                    String mark = "rabbitmqctl";
                    String response = ExecShellUtil.execShell(si, cmd, mark);
                    if(response.contains("Setting memory threshold")){
                        updateResult.put(sc.getIp()+sc.getServerName()+" success","success");
                        resultList.add(new ConfigFixHistory(ccr.getGroup(),ccr.getProject(),sc,ccr.getRecommendedValue(),"success"));
                    } else {
                        updateResult.put(sc.getIp() + sc.getServerName() + " fail", response);
                        resultList.add(new ConfigFixHistory(ccr.getGroup(), ccr.getProject(), sc, ccr.getRecommendedValue(), "fail"));
                    }
                    continue;
                } else if (ccr.getGroup().equals("Nginx缓存配置")) {
                    String newItem = "";
                    // Name and value are joined with no separator, the same form the replace
                    // branch below uses for this group.
                    newItem = sc.getItemName() + ccr.getRecommendedValue();
                    if(!newItem.isEmpty()){
                        String re = UpdateFileUtil.attach(si, sc.getFileName(), newItem);
                        if(re.equals("success")){
                            updateResult.put(sc.getIp()+sc.getServerName()+" success","success");
                            resultList.add(new ConfigFixHistory(ccr.getGroup(),ccr.getProject(),sc,ccr.getRecommendedValue(),"success"));
                        }else{
                            updateResult.put(sc.getIp()+sc.getServerName()+" fail",re);
                            resultList.add(new ConfigFixHistory(ccr.getGroup(),ccr.getProject(),sc,ccr.getRecommendedValue(),"fail"));
                        }
                    }
                    continue;
                } else{
                    continue;
                }
            }

            //修改已存在的配置
            if(!sc.getItemValue().equals("NULL")){
                String oldItem = "";
                String newItem = "";

                // Each group builds the exact old and new text for the replace step. Groups that
                // act directly (Nacos, RabbitMQ, log collection) or do nothing leave oldItem
                // empty, so the replace step is skipped for them.
                if(ccr.getGroup().equals("单体本地配置")){
                    oldItem = sc.getItemName()+"="+sc.getItemValue();
                    newItem = sc.getItemName()+"="+ccr.getRecommendedValue();
                } else if(ccr.getGroup().equals("服务Nacos配置中心配置")){
                    Map<String, String> propertyInfoMap = new HashMap<>();
                    propertyInfoMap.put(sc.getItemName(), ccr.getRecommendedValue());
                    try {
                        addOrUpdateConfigCenterConfig(sc.getFileName(),propertyInfoMap);
                        updateResult.put("服务Nacos配置中心配置"+sc.getFileName()+" success","success");
                    } catch(Exception e) {
                        updateResult.put("服务Nacos配置中心配置"+sc.getFileName()+" fail",e.toString());
                    }
                } else if(ccr.getGroup().equals("ES服务Jvm启动参数配置")){
                    // "Xmx" is tested before "Xms"; e.g. item value "1g" and recommendation "4g"
                    // replace "-Xmx1g" with "-Xmx4g". A name containing neither leaves both
                    // strings empty.
                    if(sc.getItemName().contains("Xmx")) {
                        oldItem = "-Xmx"+sc.getItemValue();
                        newItem = "-Xmx"+ccr.getRecommendedValue();
                    } else if (sc.getItemName().contains("Xms")) {
                        oldItem = "-Xms"+sc.getItemValue();
                        newItem = "-Xms"+ccr.getRecommendedValue();
                    }
                } else if(ccr.getGroup().equals("服务Jvm启动参数配置")){
                    oldItem = sc.getItemName()+"="+sc.getItemValue();
                    newItem = sc.getItemName()+"="+ccr.getRecommendedValue();
                } else if(ccr.getGroup().equals("RabbitMQ配置")){
                    String cmd = "rabbitmqctl set_vm_memory_high_watermark absolute "+quoteShellArg(ccr.getRecommendedValue());
                    String mark = "rabbitmqctl";
                    String response = ExecShellUtil.execShell(si, cmd, mark);
                    if(response.contains("Setting memory threshold")){
                        updateResult.put(sc.getIp()+sc.getServerName()+" success","success");
                        resultList.add(new ConfigFixHistory(ccr.getGroup(),ccr.getProject(),sc,ccr.getRecommendedValue(),"success"));
                    } else {
                        updateResult.put(sc.getIp()+sc.getServerName()+" fail",response);
                        resultList.add(new ConfigFixHistory(ccr.getGroup(),ccr.getProject(),sc,ccr.getRecommendedValue(),"fail"));
                    }
                } else if(ccr.getGroup().equals("Redis配置")){
                    // Redis items are space-separated, so "maxmemory 1gb" becomes "maxmemory 2gb"
                    // for a recommendation of "2gb".
                    oldItem = sc.getItemName()+" "+sc.getItemValue();
                    newItem = sc.getItemName()+" "+ccr.getRecommendedValue();
                } else if (ccr.getGroup().equals("Mysql配置")){
                    //不做处理
                } else if (ccr.getGroup().equals("应用服务hostname配置")){
                    //不做处理
                } else if(ccr.getGroup().equals("Nginx缓存配置")){
                    oldItem = sc.getItemName()+sc.getItemValue();
                    newItem = sc.getItemName()+ccr.getRecommendedValue();
                } else if(ccr.getGroup().equals("巡检运维平台日志采集配置")){
                    // The name is tested for "mem", then "thread", then "jstack", so a name
                    // containing several lands in the first matching set. si is non-null here
                    // because this group is checked for a known server above.
                    if(sc.getItemName().contains("mem")){
                        memory_log_serverIds.add(si.getId());
                    } else if(sc.getItemName().contains("thread")){
                        thread_log_serverIds.add(si.getId());
                    } else if(sc.getItemName().contains("jstack")){
                        jsatck_log_serverIds.add(si.getId());
                    }
                }

                //替换文件中的配置项
                if(!oldItem.isEmpty() && !newItem.isEmpty()){
                    // Replacement is textual, so oldItem must match the file exactly, including
                    // the separator its group chose.
                    String re = UpdateFileUtil.replace(si, fileName, oldItem, newItem);
                    if(re.equals("success")){
                        updateResult.put(sc.getIp()+sc.getServerName()+" success","success");
                        resultList.add(new ConfigFixHistory(ccr.getGroup(),ccr.getProject(),sc,ccr.getRecommendedValue(),"success"));
                    }else{
                        updateResult.put(sc.getIp()+sc.getServerName()+" fail",re);
                        resultList.add(new ConfigFixHistory(ccr.getGroup(),ccr.getProject(),sc,ccr.getRecommendedValue(),"fail"));
                    }
                }
            }
        }

        //修复运维平台日志采集相关配置
        if(!memory_log_serverIds.isEmpty() || !thread_log_serverIds.isEmpty() || !jsatck_log_serverIds.isEmpty()) {
            // Runs only when at least one server id was collected.
            updateResult.putAll(fixEmonitorLog(memory_log_serverIds, thread_log_serverIds, jsatck_log_serverIds));
        }

        //修复记录插入数据库
        CheckResultDao checkResultDao = new CheckResultDao();
        // Inserted even when every item failed, and the list may be empty when nothing was
        // attempted.
        checkResultDao.batchInsertFixHistory(create_time, resultList);
        updateResult.put("提醒:配置调整后需要重启相映服务生效","配置调整后需要重启相映服务生效");

        return updateResult;
    }

    //将参数作为单个shell参数传递
    private static String quoteShellArg(String value) {
        // Each embedded quote becomes '\'', so it's becomes 'it'\''s'; a null value becomes
        // 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    //根据传入的参数，生成用来修改日志采集配置的requestBody
    private Map<String,Object> getRequestBody(int logType, int open, String intervalTime, Set<String> ids){
        // Shapes the map passed to ApplogService.updateTaskSetting; status is always 2, and
        // serverIds is the set passed in.
        Map<String,Object> requestBody = new HashMap<>();
        requestBody.put("logType",logType);
        requestBody.put("open",open);
        requestBody.put("intervalTime",intervalTime);
        requestBody.put("status",2);
        requestBody.put("serverIds",ids);
        return requestBody;
    }

    //修复运维平台日志采集配置
    private Map<String, Object> fixEmonitorLog(Set<String> ids1, Set<String> ids2, Set<String> ids3){
        // An empty set first records a success entry, but its update is still sent, and the reply
        // then adds a success or fail entry.
        Map<String, Object> updateResult = new HashMap<>();
        ApplogService applogService = new ApplogService();

        if(ids2.isEmpty()){
            updateResult.put("巡检运维平台线程日志 success","success");
        }
        if(ids3.isEmpty()){
            updateResult.put("巡检运维平台Jstack日志 success","success");
        }

        //先修改线程日志
        Map<String, Object> threadRequestBody = getRequestBody(2,0,"1000",ids2);
        // Thread logs use type 2, open 0 and interval "1000", and are updated before the jstack
        // task.
        Map threadMap = applogService.updateTaskSetting(threadRequestBody);
        if (threadMap.isEmpty()){
            updateResult.put("巡检运维平台线程日志 success", "success");
        } else {
            updateResult.put("巡检运维平台线程日志 fail", "fail");
        }

        //再修改JStack日志
        Map<String, Object> jstackRequestBody = getRequestBody(3,1,"180",ids3);
        // Jstack logs use type 3, open 1 and interval "180". An empty reply map counts as success;
        // any content counts as failure.
        Map jstackMap = applogService.updateTaskSetting(jstackRequestBody);
        if (jstackMap.isEmpty()){
            updateResult.put("巡检运维平台Jstack日志 success","success");
        } else {
            updateResult.put("巡检运维平台Jstack日志 fail", "fail");
        }

        return updateResult;
    }


}
