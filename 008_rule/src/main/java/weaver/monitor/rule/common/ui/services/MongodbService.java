/*
 * Prepares and runs the MongoDB upgrade scripts for the weaver-im service during an install task.
 * getMongoDbScript copies the script folder from the unpacked package to
 * InstallConstant.PACKAGE_PATH plus "mongodbScript". initMongoScript(taskId) then gets connection
 * settings through getMongodbConfig and checks that an im machine record exists. It adds that
 * copied folder as the script path and runs the scripts, with up to three attempts. Settings come
 * either from the task's im properties file or from the registered mongodb server record. A null
 * JsonResponse means success or a skipped step; failures return failed(...) with a message.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.io.FileUtil;

import com.weaver.mongodb.tools.MongodbInit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.ObjectUtils;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public class MongodbService extends InstallBaseService {


    public JsonResponse initMongoScript(String taskId) {
        writeLog("weaver-im","","开始执行mongodb脚本");
        // Null is returned both when the step is skipped and when the scripts succeed; only
        // success calls updateSuccessStep.
        if (checkSkip("initMongoScript",taskId)) {
            return null;
        }
        Map<String, Object> mongodbConfig = getMongodbConfig(taskId);
        if (mongodbConfig == null) {
            writeLog("weaver-im","","mongodb参数获取失败");
            return failed("mongodb参数获取失败");
        }
        // The machine list is only checked for presence; its contents are not used further.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-im");
        if (ObjectUtils.isEmpty(mapList)) {
            String msg = "没有查到im的安装信息，taskId=" + taskId;
            writeLog("weaver-im","",msg);
            return failed(msg);
        }

        // The script folder is added to the connection map, so one map carries both the settings
        // and the script location into MongodbInit.runMongodbScript.
        mongodbConfig.put("path",InstallConstant.PACKAGE_PATH+"mongodbScript");

        JsonResponse jsonResponse = this.initMongoScript(mongodbConfig,0);
        if (jsonResponse == null){
            updateSuccessStep("initMongoScript", taskId);
        }
        return jsonResponse;
    }

    /**
     * 执行mongodb脚本
     */
    public JsonResponse initMongoScript(Map<String, Object> request,int count) {
        String path = (String) request.get("path");
        try {
            Map<String, Object> resultMap = MongodbInit.runMongodbScript(path, request);
            if (ObjectUtils.isEmpty(resultMap)) {
                String msg = "mongodb脚本执行失败,返回值为空";
                writeLog("weaver-im","",msg);
                return failed(msg);
            }
            // status must equal the string "1". If the status key is missing, get returns null and
            // the equals call throws NullPointerException, which the catch below turns into the
            // exception failure without a retry.
            if (resultMap.get("status").equals("1")) {
                String msg = "mongodb脚本执行成功,返回结果为" + resultMap.get("msg");
                writeLog("weaver-im","",msg);
                return null;
            } else {
                String errormessage = "mongodb脚本执行失败,原因:" + Util.null2String(resultMap.get("msg"), "未返回错误原因");
                String sqlstr = Util.null2String(resultMap.get("mongoScript"), "未返回错误的脚本内容");
                String scriptFilePath = Util.null2String(resultMap.get("scriptFilePath"), "未返回错误的脚本路径");
                writeLog("weaver-im","","mongoScript="+sqlstr+",scriptFilePath="+scriptFilePath);
                writeLog("weaver-im","",errormessage);
                // The caller passes 0, so retries happen at counts 1 and 2: three runs in all.
                // After that a general failure message is returned instead of the last reason,
                // which is only logged.
                count++;
                if (count < 3){
                    writeLog("weaver-im","","开始进行重试");
                    return this.initMongoScript(request,count);
                }
                return failed("mongodb脚本执行失败");
            }
        } catch (Exception e) {
            writeErrorLog("执行mongo脚本异常，原因：", e);
            return failed("执行mongo脚本异常");
        }
    }

    /**
     * 获取mongodb配置
     */
    public Map<String, Object> getMongodbConfig(String taskId) {
        // The task's own im properties file is used only when isNormal(taskId) holds and no
        // successful task id is recorded; otherwise the registered mongodb server record is used.
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        //获取im配置文件
        if (isNormal(taskId) && !StringUtils.isNotBlank(successTaskId)) {
            String configPath = InstallConstant.NACOS_FILE_PATH + taskId + "-im" + File.separator + "weaver-im.properties";
            try {
                //mongodb配置
                String ip = getEnvProp(configPath, "weaver.im.mongodb.ip",taskId);
                String port = getEnvProp(configPath, "weaver.im.mongodb.port",taskId);
                String user = getEnvProp(configPath, "weaver.im.mongodb.user",taskId);
                String password = getEnvProp(configPath, "weaver.im.mongodb.pwd",taskId);
                String dbName = getEnvProp(configPath, "weaver.im.mongodb.name",taskId);
                String addrs = getEnvProp(configPath, "weaver.im.mongodb.addrs",taskId);
                String urlParam = getEnvProp(configPath, "weaver.im.mongodb.urlParam",taskId);
                // When the im file has no urlParam, the value from the shared DB config file is
                // used instead.
                if (StringUtils.isBlank(urlParam)){
                    urlParam = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH,"mongodb.urlParam");
                }
                String msg = "获取到的mongodb的参数为：ip=" + ip + ",port=" + port + ",user=" + user + ",dbName=" + dbName+",addrs="+addrs+",urlParam="+urlParam;
                writeLog(msg);
                // Only user, password and database name are required; ip, port and addrs may be
                // blank. urlParam is added only when it is not blank.
                if (!StringUtils.isAnyBlank(user,password,dbName)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("username", user);
                    map.put("password", password);
                    map.put("host", ip);
                    map.put("port", port);
                    map.put("database", dbName);
                    map.put("addrs", addrs);
                    if (StringUtils.isNotBlank(urlParam)){
                        map.put("urlParam",urlParam);
                    }
                    return map;
                }else {
                    writeLog("weaver-im","","获取的mongodb参数有误");
                    return null;
                }
            } catch (Exception e) {
                writeErrorLog("weaver-im", "获取mongodb配置异常，原因：", e);
                return null;

            }
        } else {
           return this.getMongodbInfo();
        }
    }

    public  Map<String, Object> getMongodbInfo(){
        // Only the first mongodb record is used. Its ip field may hold several hosts separated by
        // commas, and each is paired with the single port: ip "hostA,hostB" with port "27017"
        // gives addrs "hostA:27017,hostB:27017".
        List<Map<String, Object>> mongoResult = AroundServerManager.getInstance().queryByType("mongodb");
        if (ObjectUtils.isEmpty(mongoResult)){
            return null;
        }
        String mongoIp = (String) mongoResult.get(0).get("ip");
        String mongoPort = (String) mongoResult.get(0).get("port");
        String username = (String) mongoResult.get(0).get("username");
        String password = (String) mongoResult.get(0).get("password");
        String[] split = mongoIp.split(",");

        List<String> mongodbHosts = new ArrayList<>();
        for (String s : split) {
            mongodbHosts.add(s+":"+mongoPort);
        }
        String addrs = String.join(",", mongodbHosts);
        String msg = "获取到的mongodb的参数为：user=" +username+ ",addrs=" +addrs;
        writeLog(msg);
        if (!StringUtils.isAnyBlank(username,password,addrs)) {
            Map<String, Object> map = new HashMap<>();
            // The username and database in the result are fixed to "imserver"; the record's
            // username only has to be non-blank. host and port stay empty because addrs carries
            // them.
            map.put("username", "imserver");
            map.put("password", password);
            map.put("host", "");
            map.put("port", "");
            map.put("database", "imserver");
            map.put("addrs", addrs);
            return map;
        }else {
            writeLog("weaver-im","","获取的mongodb参数有误");
            return null;
        }
    }

    /**
     * 获取mongodb脚本文件
     */
    public boolean getMongoDbScript(String path) {
        //拼出脚本目录的路径
        String scriptPath = path + "/weaver-im/package/weaver-im/update/webapps/ROOT/WEB-INF/classes/nosqldb/sqlupgrade";
        // Returns true when the package has no script folder, so callers treat that as nothing to
        // do. An existing target folder is deleted first, so scripts from an earlier package do
        // not remain alongside the new ones. Returns false when copying throws IOException.
        File file = new File(scriptPath);
        if (!file.exists()) {
            writeLog("mongodb脚本文件不存在，路径：" + scriptPath + ",无需处理");
            return true;
        }
        String targetPath = InstallConstant.PACKAGE_PATH + "mongodbScript";
        try {
            File targetFile = new File(targetPath);
            if (targetFile.exists()) {
                FileUtil.del(targetFile);
            }
            FileUtils.copyDirectory(file, targetFile);
            return true;
        } catch (IOException e) {
            writeErrorLog("weaver-im", "复制目录发生异常，原因：", e);
            return false;
        }
    }
}
