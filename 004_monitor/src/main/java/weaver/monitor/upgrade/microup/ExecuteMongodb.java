/*
 * Runs the MongoDB upgrade scripts for one upgrade task's server and turns the outcome into a
 * success or failure JSON result. executeMongodb reads the task, server and progress values from
 * the params map and finds the project's script directory. It returns early with success if that
 * directory is absent or if the config sets usesql to 1; otherwise it gathers connection values
 * and passes them, with the directory, to runMongodbScript. A status of "1" in the returned map
 * means success, and the script directory is then deleted. Any other status goes through
 * printBatchLog, which appends an error block to a dated log file and puts an HTML copy of it into
 * the failure result.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;
import com.weaver.mongodb.tools.MongodbInit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.Util;

public class ExecuteMongodb {

    private static Logger logger = LogManager.getLogger(ExecuteMongodb.class);

    private static UpgradeLogger uplogger = new UpgradeLogger();

    /**
     * Shared singleton that resolves the UpTask, and with it the web socket, from the taskId.
     */
    public TaskManager taskManager = TaskManager.getInstance();

    /**
     * Builds the success and failure JSON objects returned on every path of executeMongodb.
     */
    private UpHelper helper = new UpHelper();


    public UpServerInfoManager usim = new UpServerInfoManager();


    /**
     * Built once per instance from the date at construction, so every failure logged through one
     * instance goes to the same file, even if the instance outlives that day.
     */
    String mongoExecLogPath = GCONSTUClient.sysupgradeLogRootPath + "mongodb_error_" + TimeUtil.getCurrentDateString() + ".log";

    @SuppressWarnings("unchecked")
    public JSONObject executeMongodb(Map<String, Object> params) throws Exception {
        //获取uptask
        String taskId = Util.null2String(params.get("taskId"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        UpDBUtils dbUtils = new UpDBUtils();//获取连接
        //每部分都不同的params
        String serverId = Util.null2String(params.get("serverId"));
        String currentOperation = Util.null2String(params.get("currentOperation"));
        // These casts unbox directly, so the caller must supply a Float and two Integers; a
        // missing key or another boxed type such as Double throws here.
        float percent = (float) params.get("percent");
        int index = (int) params.get("index");
        int total = (int) params.get("total");
        //每个都相同的
        WebSocketUtil webSocket = upTask.webSocket;
        String targetPage = UpTask.targetPage;

        // Takes the first server matching the id; an empty list throws before any script work
        // starts.
        UpServerInfo serverInfo = usim.getServerInfosByID(serverId).get(0);
        // Scripts live under the execute root in ecology/<project>/nosqldb/sqlupgrade/mongodb, so
        // each project has its own script set.
        String mongoScriptDirPath = GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator +
                serverInfo.getProjectName() + File.separator + "nosqldb" + File.separator + "sqlupgrade" + File.separator + "mongodb";

        // The same progress body is later handed to the runner under the wsMsgBody key.
        WSMsgBody wsMsgBody = new WSMsgBody(serverInfo).change(currentOperation, "开始执行mongodb脚本", percent, index, total);

        File mongoScriptDir = new File(mongoScriptDirPath);
        // A missing directory means there is nothing to run, which counts as success rather than
        // failure, and the client is told why.
        if (!mongoScriptDir.exists()) {
            String message = "mongodb脚本目录不存在,本次无需执行mongodb脚本" + mongoScriptDirPath;
            webSocket.send(wsMsgBody.change(currentOperation, message, percent, index, total), UpTask.targetPage, 10L);
            return helper.successed(message);//成功
        }

        //判断是否在测试环境
        //运行时所需要的参数
        Map<String, Object> runMongodbScriptParams = new HashMap<>();

        String host = "";
        String port = "";
        String user = "";
        String pass = "";
        String database = "";
        String addrs = "";
        String urlParam = "";
        // In test mode fixed connection values are used, and addrs and urlParam stay empty
        // strings.
        if (UpSettingEnum.IS_TEST.encryptEquals("1")) {//测试环境,使用自定义参数
            host = "10.12.105.36";
            port = "27017";
            user = "root";
            pass = "YOUR_PASSWORD";
            database = "lkc_test";
        } else {
            //获取基本配置信息
            boolean testMongoConnectionInLocal = UpSettingEnum.TEST_MONGO_CONNECTION_IN_LOCAL.encryptEquals("1");
            Map<String, String> mongoConfig = dbUtils.getMongoDbConfig(serverId, testMongoConnectionInLocal);//获取mogondb基本信息

            // null2String lets a missing usesql key count as not 1, so only an explicit 1 skips
            // the scripts; unlike the missing-directory case, no socket message is sent.
            if(Util.null2String(mongoConfig.get("usesql")).equals("1")){//usesql=1的时候,不需要执行
                String msg = "已指定不使用mongodb,脚本无需执行";
                uplogger.info(msg);
                return helper.successed(msg);//成功
            }

            // Any key absent from the config leaves its variable null, and that null goes into the
            // runner map.
            host = mongoConfig.get("host");
            port = mongoConfig.get("port");
            user = mongoConfig.get("username");
            pass = mongoConfig.get("password");
            database = mongoConfig.get("database");
            addrs = mongoConfig.get("addrs");
            urlParam = mongoConfig.get("urlParam");
        }
        runMongodbScriptParams.put("host", host);
        runMongodbScriptParams.put("port", port);
        runMongodbScriptParams.put("username", user);
        runMongodbScriptParams.put("password", pass);
        runMongodbScriptParams.put("database", database);
        runMongodbScriptParams.put("addrs", addrs);
        runMongodbScriptParams.put("urlParam", urlParam);
        // Besides the connection values, the runner gets the progress body and target page so it
        // can report per-script progress.
        runMongodbScriptParams.put("wsMsgBody", wsMsgBody);
        runMongodbScriptParams.put("targetPage", targetPage);
        runMongodbScriptParams.put("mongoScriptDirPath", mongoScriptDirPath);

        Map<String, Object> resultMap = runMongodbScript(mongoScriptDirPath, runMongodbScriptParams);//执行mongodb脚本

        // A null or empty map is treated as failure before status is read.
        if (resultMap == null || resultMap.size() == 0) {
            String errormessage = "mongodb脚本执行失败,返回值为空";
            uplogger.info(errormessage);
            return helper.failed(errormessage);
        } else if (resultMap.get("status").equals("1")) {
            //运行成功
            uplogger.info("mongodb脚本执行成功");
            uplogger.info("开始删除mongodb脚本目录" + mongoScriptDirPath);
            // Scripts are removed only after a successful run, so after a failure they stay on
            // disk.
            UpFileUtil.deleteFileWithForce(mongoScriptDirPath, true);//强制删除mongodb脚本
            return helper.successed(Util.null2String(resultMap.get("msg")));
        } else {
            // Each missing field falls back to placeholder text, so the log entry always has all
            // three parts.
            String errormessage = "mongodb脚本执行失败,原因:" + Util.null2String(resultMap.get("msg"),"未返回错误原因");
            String sqlstr = Util.null2String(resultMap.get("mongoScript"),"未返回错误的脚本内容");
            String scriptFilePath = Util.null2String(resultMap.get("scriptFilePath"),"未返回错误的脚本路径");
            //打印错误信息
            StringBuffer errorbuffer = printBatchLog(serverInfo, database, scriptFilePath, sqlstr, errormessage, mongoExecLogPath);
            JSONObject resJson = helper.failed(errormessage);
            // The HTML copy of the error goes to the caller under errorSqlMsg, alongside the
            // failure message.
            resJson.put("errorSqlMsg", errorbuffer.toString());
            return resJson;
        }

    }

    public StringBuffer printBatchLog(UpServerInfo upServerInfo,
                                      String runningDBName,
                                      String scriptFilePath,
                                      String sqlstr,
                                      String errormessage,
                                      String mongoExecLogPath) {
        // Most sections are written twice: as plain lines to the log file and as an HTML fragment
        // with <br> breaks for the returned buffer.
        StringBuffer errorbuffer = new StringBuffer();

        try {
            FileManage.createDir(mongoExecLogPath);
            // Opened in append mode, so repeated failures on the same instance accumulate in one
            // dated log.
            FileOutputStream fileOutputStream = new FileOutputStream(new File(mongoExecLogPath), true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");

            PrintWriter outtext = new PrintWriter(outputStreamWriter, true);


            outtext.println("错误服务信息");
            // Server details go only to the file, not to the HTML buffer.
            outtext.println(upServerInfo.getMainInfoMsg());


            errorbuffer
                    .append("<br>")
                    .append("错误时间")
                    .append("<br>");
            outtext.println("错误时间");
            errorbuffer
                    .append(TimeUtil.getCurrentTimeString().substring(11))
                    .append(Util.isBlank(runningDBName) ? "" : " (库名:" + runningDBName + " )")
                    .append("<br>");
            outtext.println("  " + TimeUtil.getCurrentTimeString().substring(11) + (Util.isBlank(runningDBName) ? "" : " (库名:" + runningDBName + "  )"));
            errorbuffer
                    .append("<span style=\"font-weight:bold;color:#ff4d4d\">")
                    .append("脚本路径")
                    .append("<br>");
            outtext.println("脚本路径");
            errorbuffer
                    .append(scriptFilePath)
                    .append("<br>");
            outtext.println(scriptFilePath);
            errorbuffer
                    .append("错误语句")
                    .append("<br>");
            outtext.println("错误语句");
            errorbuffer
                    .append(sqlstr)
                    .append("<br></span>");
            outtext.println(sqlstr);
            outtext.println("错误原因");
            errorbuffer
                    .append("错误原因")
                    .append("<br>");
            outtext.println("  " + errormessage);
            errorbuffer
                    .append("  " + errormessage.replaceAll("'", "  "))
                    .append("<br><br> ");
            outtext.println("");
            outtext.println("");
            outtext.flush();
            outtext.close();
        } catch (Exception e1) {
            // An I/O failure is only printed, and the buffer is returned with whatever had been
            // appended before it.
            e1.printStackTrace();
        }

        return errorbuffer;
    }


    private Map<String, Object> runMongodbScript(String scriptDir, Map<String, Object> params) {
        // Delegates to the library runner; executeMongodb reads status, msg and, on failure,
        // mongoScript and scriptFilePath from the returned map.
        return MongodbInit.runMongodbScript(scriptDir, params);
    }

    /**
     * Mimics the runner's result map: it walks the script files, pushes progress text through a
     * reflectively found WebSocketUtil method, and returns status "0" at the second-to-last file
     * or status "1" otherwise.
     */
    private Map<String, Object> runMongodbScriptTest(String scriptDir, Map<String, Object> params) {
        Object wsMsgBodyObj = params.get("wsMsgBody");
        String targetPage = (String) params.get("targetPage");//收信息的路径

        //以下参数未使用
        String username = (String) params.get("username");
        String password = (String) params.get("password");
        String url = (String) params.get("url");

        //发送mongodb脚本信息的反射对象
        Method sendMongodbExecMsgMethod = null;
        //实例化的WebSocketUtil对象
        Object webSocketUtilInstance = null;

        try {
            //反射得到WebSocketUtil，并获取sendMongodbExecMsg方法
            String webSocketUtilClassPath = "weaver.monitor.rule.netty.handler.WebSocketUtil";
            Class<?> webSocketUtilClass = Class.forName(webSocketUtilClassPath);
            // The method is looked up with (String, String, Object) parameters, filled with the
            // message text, the target page and the progress body.
            sendMongodbExecMsgMethod = webSocketUtilClass.getDeclaredMethod("sendMongodbExecMsg", String.class, String.class, Object.class);
            webSocketUtilInstance = webSocketUtilClass.getDeclaredConstructor().newInstance();
            //执行前发送信息
            sendMongodbExecMsgMethod.invoke(webSocketUtilInstance, "需要发送的信息", targetPage, wsMsgBodyObj);
        } catch (Exception e) {
            // If reflection fails, the method stays null, so the first invoke in the loop throws
            // and the catch below returns status "0".
            e.printStackTrace();
        }

        try {
            // Collects every file path under the script directory; an empty list skips the loop
            // and falls through to the success result.
            List<String> runfilelist = UpFileUtil.getAllFilePath(scriptDir, null);

            if (!Util.isEmpty(runfilelist)) {
                //遍历执行脚本
                for (int i = 0; i < runfilelist.size(); i++) {
                    //执行开始
                    File scriptFile = new File(runfilelist.get(i));//脚本
                    sendMongodbExecMsgMethod.invoke(webSocketUtilInstance, "正在执行mongodb脚本" + scriptFile.getName() + "，第(" + (i + 1) + "/" + runfilelist.size() + ")个脚本", targetPage, wsMsgBodyObj);//正在执行哪个脚本，第几个
                    String executeResult = "";
                    // Indexes 0, 5, 10 and so on send a simulated failure message, but the loop
                    // continues.
                    if (i % 5 == 0) {//每隔五个脚本模拟一次失败信息
                        executeResult = "执行脚本" + scriptFile.getName() + "失败，失败信息：创建索引失败！";//第几个出错
                        sendMongodbExecMsgMethod.invoke(webSocketUtilInstance, executeResult, targetPage, wsMsgBodyObj);
                    }
                    // With 7 files this fires at i = 5 and returns status "0" for the sixth file;
                    // with a single file size - 2 is -1, so it never fires.
                    if (i == runfilelist.size() - 2) {//到倒数第二个脚本
                        executeResult = "脚本执行失败，无法继续执行！原因：表不存在！";//最后几个失败,执行失败是什么原因
                        sendMongodbExecMsgMethod.invoke(webSocketUtilInstance, executeResult, targetPage, wsMsgBodyObj);

                        //返回错误脚本
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put("status", "0");
                        resultMap.put("msg", executeResult);
                        resultMap.put("mongoScript", "具体执行的脚本内容");
                        resultMap.put("scriptFilePath", scriptFile.getAbsolutePath());
                        return resultMap;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The failure map here carries no mongoScript or scriptFilePath, so executeMongodb
            // falls back to its placeholder texts.
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", "0");
            resultMap.put("msg", e.getMessage());
            return resultMap;
        }

        //返回正确
        Map<String, Object> resultMap = new HashMap<>();
        // Reached only when no file hit the second-to-last check.
        resultMap.put("status", "1");//status=1表示成功
        resultMap.put("msg", "所有脚本执行成功");
        return resultMap;
    }

}
