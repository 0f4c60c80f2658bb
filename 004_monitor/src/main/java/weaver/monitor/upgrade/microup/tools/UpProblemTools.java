/*
 * Builds a readable diagnostic summary of a named service's upgrade base data across four tables
 * (micro_server, server_machine, merge_module, server_install_task), adds whether database SSL is
 * enabled, and wraps it with UpHelper as a success or failure result. Every table is read through
 * queryForList, which turns a query error into an empty list, so the error reads the same as "no
 * records". For each table the rows are counted, and distinct task_id and status values are
 * collected in sets to flag mixed data. Rows in an active state are serialized as the valid
 * subset. The full row lists only go to the log; the caller receives the message string.
 */
package weaver.monitor.upgrade.microup.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.lang.Nullable;

import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * 微服务升级问题处理工具类
 * @Title UpProblemTools
 * @Description: 微服务升级问题处理工具类
 */
public class UpProblemTools {
    /**
     * Resolved once when the class is first initialized, so every call shares the same template.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static Logger logger = LogManager.getLogger(UpProblemTools.class);

    /**
     * 根据服务名检查基础数据
     */
    public static JSONObject checkBaseDataByServerName(String serverName){
        try {
            logger.info("###### 开始根据服务名："+serverName+"检查基础数据 ######");
            JSONObject resObj = new JSONObject();
            // Ordering newest update_time first only affects the order of entries in the
            // valid-data JSON below.
            List<Map<String,Object>> microServerList = queryForList("select * from micro_server where server_name=? order by update_time desc",serverName);
            String microServerMsg = "";
            if (microServerList.size()==0){
                microServerMsg = "micro_server表中无该服务的数据记录";
            }else {
                microServerMsg = "micro_server表中有"+microServerList.size()+"条记录";
                Set<String> taskIdList = new HashSet<>();
                Set<String> deletedList = new HashSet<>();
                JSONArray microServerUsefulList = new JSONArray(); // 有效的
                for (Map<String, Object> microServer : microServerList) {
                    // A null task_id becomes the literal "null", so rows missing an id still count
                    // as a distinct value in the consistency set.
                    String taskId = Util.null2String(microServer.get("task_id"),"null");
                    String deleted = Util.null2String(microServer.get("deleted"));
                    taskIdList.add(taskId);
                    deletedList.add(deleted);
                    // Only deleted equal to "0" counts as valid; any other value, including an
                    // empty one, is excluded.
                    if (deleted.equals("0")){
                        JSONObject json = new JSONObject();
                        json.put("taskId",taskId);
                        json.put("deleted",deleted);
                        microServerUsefulList.add(json);
                    }
                }
                // More than one distinct id flags inconsistency; for example, ids a, a, b give the
                // set {a, b} of size 2. Rows that all share one id, even if all are deleted, raise
                // no flag.
                if (taskIdList.size()>1){
                    microServerMsg = microServerMsg + "，存在task_id不一致的数据，";
                }
                // A mixed set such as {"0", "1"} flags invalid rows. If every row is deleted the
                // set has size 1, so no flag appears, but the valid count reads 0.
                if (deletedList.size()>1){
                    microServerMsg = microServerMsg + "，存在无效的数据，";
                }
                microServerMsg = microServerMsg + "，"+microServerUsefulList.size()+"条有效数据。数据为："+microServerUsefulList.toJSONString();
            }

            List<Map<String,Object>> serverMachineList = queryForList("select * from server_machine where server_name=?",serverName);
            String serverMachineMsg = "";
            if (serverMachineList.size()==0){
                serverMachineMsg = "server_machine表中无该服务的数据记录";
            }else {
                serverMachineMsg = "server_machine表中有"+serverMachineList.size()+"条记录";
                Set<String> taskIdList = new HashSet<>();
                Set<String> aviailableList = new HashSet<>();
                JSONArray serverMachineUsefulList = new JSONArray(); // 有效的
                for (Map<String, Object> serverMachine : serverMachineList) {
                    // Unlike the micro_server loop, these columns use toString() directly. A null
                    // task_id, enable or deleted therefore throws NullPointerException, and the
                    // outer catch turns it into a failed result.
                    String taskId = serverMachine.get("task_id").toString();
                    String enable = serverMachine.get("enable").toString();
                    String deleted = serverMachine.get("deleted").toString();
                    taskIdList.add(taskId);
                    // enable and deleted are combined into one key, so rows "1_0" and "0_0" give
                    // two keys and flag invalid data.
                    aviailableList.add(enable+"_"+deleted);
                    // A row is valid only when it is both enabled ("1") and not deleted ("0").
                    if (enable.equals("1") && deleted.equals("0")){
                        JSONObject json = new JSONObject();
                        json.put("taskId",taskId);
                        json.put("enable",enable);
                        json.put("deleted",deleted);
                        serverMachineUsefulList.add(json);
                    }
                }
                if (taskIdList.size()>1){
                    serverMachineMsg = serverMachineMsg + "，存在task_id不一致的数据，";
                }
                if (aviailableList.size()>1){
                    serverMachineMsg = serverMachineMsg + "，存在无效的数据，";
                }
                serverMachineMsg = serverMachineMsg + "，"+serverMachineUsefulList.size()+"条有效数据。数据为："+serverMachineUsefulList.toJSONString();
            }

            // Matches rows where the service is the module's own name or is listed in
            // service_include. The name is passed twice to fill both placeholders.
            List<Map<String,Object>> mergeModuleList = queryForList("select * from merge_module where  service_include=? or service_name=?",serverName,serverName);
            String mergeModuleMsg = "";
            if (mergeModuleList.size()==0){
                mergeModuleMsg = "merge_module表中无该服务的数据记录";
            }else {
                mergeModuleMsg = "merge_module表中有"+mergeModuleList.size()+"条记录";
                Set<String> taskIdList = new HashSet<>();
                Set<String> deletedList = new HashSet<>();
                JSONArray mergeModuleUsefulList = new JSONArray(); // 有效的
                for (Map<String, Object> mergeModule : mergeModuleList) {
                    String taskId = mergeModule.get("task_id").toString();
                    String deleted = mergeModule.get("deleted").toString();
                    taskIdList.add(taskId);
                    deletedList.add(deleted);
                    if (deleted.equals("0")){
                        JSONObject json = new JSONObject();
                        json.put("taskId",taskId);
                        json.put("deleted",deleted);
                        mergeModuleUsefulList.add(json);
                    }
                }
                if (taskIdList.size()>1){
                    mergeModuleMsg = mergeModuleMsg + "，存在task_id不一致的数据，";
                }
                if (deletedList.size()>1){
                    mergeModuleMsg = mergeModuleMsg + "，存在无效的数据。";
                }
                mergeModuleMsg = mergeModuleMsg + "，"+mergeModuleUsefulList.size()+"条有效数据。数据为："+mergeModuleUsefulList.toJSONString();
            }

            // Not filtered by server name, so the whole table is read. deleted ascending puts "0"
            // rows first, newest first within each group. Unlike the other tables, no task_id or
            // deleted consistency flags are built here.
            List<Map<String,Object>> serverInstallTaskList = queryForList("select * from server_install_task order by deleted asc, create_time desc ");
            String serverInstallTaskMsg = "";
            if (serverInstallTaskList.size()==0){
                serverInstallTaskMsg = "server_install_task表中无数据记录";
            }else {
                serverInstallTaskMsg = "server_install_task表中有"+serverInstallTaskList.size()+"条记录";
                Set<String> taskIdList = new HashSet<>();
                Set<String> deletedList = new HashSet<>();
                JSONArray serverInstallTaskUsefulList = new JSONArray(); // 有效的
                for (Map<String, Object> serverInstallTask : serverInstallTaskList) {
                    String taskId = serverInstallTask.get("task_id").toString();
                    String deleted = serverInstallTask.get("deleted").toString();
                    String installType = serverInstallTask.get("install_type").toString();
                    String createTime = serverInstallTask.get("create_time").toString();
                    taskIdList.add(taskId);
                    deletedList.add(deleted);
                    if (deleted.equals("0")){
                        JSONObject json = new JSONObject();
                        json.put("taskId",taskId);
                        json.put("deleted",deleted);
                        json.put("installType",installType);
                        json.put("createTime",createTime);
                        serverInstallTaskUsefulList.add(json);
                    }
                }
                serverInstallTaskMsg = serverInstallTaskMsg + "，"+serverInstallTaskUsefulList.size()+"条有效数据。数据为："+serverInstallTaskUsefulList.toJSONString();
            }

            // These raw lists go into resObj only for the pretty-printed log line; resObj itself
            // is not returned.
            resObj.put("microServerList",microServerList);
            resObj.put("serverMachineList",serverMachineList);
            resObj.put("mergeModuleList",mergeModuleList);
            resObj.put("serverInstallTaskList",serverInstallTaskList);

            logger.info("基础数据详情："+ JSONObject.toJSONString(resObj,true));
            logger.info("###### 结束根据服务名："+serverName+"检查基础数据 ######");
            // Each table's message is wrapped in 【】 after a >>table label, in a fixed order, and
            // the pieces are joined with "；".
            String resMsg = "  辅助信息（可参考的基础信息）：>>micro_server【" + microServerMsg
                    + "】；" +
                    ">>server_machine【" + serverMachineMsg
                    + "】；" +
                    ">>merge_module【" + mergeModuleMsg
                    + "】；" +
                    ">>server_install_task【" + serverInstallTaskMsg
                    + "】";
            // Kept in its own try so a failure while checking SSL only drops the SSL note and does
            // not fail the whole result.
            try {
                resMsg = resMsg + (JdbcUtil.isOpenDbSSL() ? " >>已开启openDbSsl" : " >>未开启openDbSsl");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return UpHelper.successed(resMsg);
        }catch (Exception e){
            e.printStackTrace();
            return UpHelper.failed(" 辅助信息（可参考的基础信息）检查基础数据出错："+e.getMessage());
        }
    }

    /**
     * Logs any query exception at info level and returns an empty list, so callers see a broken
     * query as a table with no matching rows. The args are passed straight to JdbcTemplate as
     * positional "?" parameters.
     */
    private static List<Map<String,Object>> queryForList(String sql, @Nullable Object... args) {
        try {
            List<Map<String,Object>> result = jdbcTemplate.queryForList(sql,args);
            return result;
        }catch (Exception e){
            logger.info("查询sql:"+sql+"出错："+ e.getMessage());
            return new ArrayList<>();
        }
    }
}
