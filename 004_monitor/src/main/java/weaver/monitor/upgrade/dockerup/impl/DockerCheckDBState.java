/*
 * Runs the database-check step of a container upgrade task. checkDB walks the servers selected in
 * the task and tests each one's database by opening and closing a JDBC connection. It pushes
 * progress messages over the task's websocket and stores the overall outcome in the task's
 * db-check flag. customerVerifyDbBak later reads that flag before it accepts the user's backup
 * choice. checkDB also attaches the HTML summary from beforeUpgradeConfirmMsg and, when a
 * table-list CSV is produced, a download link. Every other step operation in this class returns
 * null.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.monitorSecondDir.mapper.MonitorSecondPathMapper;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.ErrorEnum;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.ParseUpTableList2CSV;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * 容器升级中的数据库检查步骤
 */
public class DockerCheckDBState extends DockerState {


    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = LogManager.getLogger(this.getClass());




    /**
     * This operation belongs to another upgrade step, so this state returns null, as do the other
     * null-returning overrides below.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }



    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }



    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }


    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }





    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }



    @Override
    public JSONObject getAllServers(HttpServletRequest request){
        return null;
    }


    @Override
    public JSONObject selectServers(HttpServletRequest request){
        return null;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }





    /**
     * 检查每个已选服务对应的数据库连接状态
     * @param request
     * @return
     */
    @Override
    public JSONObject checkDB(HttpServletRequest request){

        UpMicroServerManager upMicroServerManager = new UpMicroServerManager();
        // Set once any server fails its check; after the loop it chooses between the failed and
        // successed result and the value stored in the task's db-check flag.
        boolean hasCheckDBFail = false;
        // The task id is read from a request attribute, not a request parameter.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)){
            return failed("\u672a\u627e\u5230\u8981\u5347\u7ea7\u7684\u4efb\u52a1!");
        }

        // taskManager is not declared here, so it comes from DockerState.
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if(upTask == null){
            return failed("\u540e\u53f0\u672a\u627e\u5230\u672c\u6b21\u5347\u7ea7\u7684\u8fdb\u7a0b,\u8bf7\u91cd\u65b0\u5347\u7ea7!");
        }

        // UpTask.targetPage is static and shared by all tasks; when it is blank no progress
        // message has a destination, so the step stops before any server is checked.
        if(Util.isBlank(UpTask.targetPage)){
            return failed("\u65e0\u6cd5\u83b7\u53d6websocket\u76ee\u6807\u6807\u8bc6");
        }

        WebSocketUtil webSocket = upTask.webSocket;
        // The selected ids are copied into a new list, so the loop runs over a snapshot of the
        // task's selection.
        List<String> serverIds = new ArrayList<>(upTask.getAllSelectServerIds());


        JSONArray jsonArray = new JSONArray();
        int index = 0;
        for (String serverId:serverIds){
            UpProcess upProcess = upTask.getUpProcessById(serverId);
            // Starts true; only a failed connection, a missing database type or an exception
            // clears it, so every skip branch below counts as a pass.
            boolean checkdb_flag = true;
            JSONObject jsonSub = UpHelper.getServerInfoParam(upProcess);
            UpServerInfo serverInfo = upProcess.getUpServerInfo();
            String info = "";
            // index is incremented before the percent is computed, so the first server uses
            // 1/total and the last reaches total/total.
            index++;
            int total = serverIds.size();
            // The percent grows with index, so each server's messages show the progress so far.
            // For example, if floatDivide returns index/total, with 4 servers, a base of 10 and
            // a current percent of 50, the second server's messages carry 0.5 * 10 + 50 = 55.
            Float percent = MathUtil.floatDivide(index, total) * upTask.getPercentBase() + upTask.getPercent();

            // The first message for each server announces its check; a second one with the outcome
            // follows at the end of the iteration, using the same percent.
            WSMsgBody wsMsgBody = this.buildWsMsg(serverInfo).change("\u68c0\u67e5\u6570\u636e\u5e93", "\u68c0\u67e5\u5f85\u5347\u7ea7\u670d\u52a1\u5bf9\u5e94\u6570\u636e\u5e93\u72b6\u6001", percent, index, total);
            webSocket.send(wsMsgBody,UpTask.targetPage ,20L);

            try {
                // The setting is read again for every server; emptyToDefault turns a null or empty
                // value into "", and only "1" skips all connection attempts.
                String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH,"disableExecuteSql"),"");
                if("1".equals(disableExecuteSql)){
                    info = "\u8fd0\u7ef4\u5e73\u53f0\u7981\u6b62\u8fde\u63a5\u6570\u636e\u5e93\uff0c\u65e0\u9700\u68c0\u6d4b";
                    // checkStatus and info set in the skip branches are replaced below because
                    // checkdb_flag stays true; the local info text still reaches the outcome
                    // message.
                    jsonSub.put("checkStatus", 1);
                    jsonSub.put("info", info);
                } else if(Util.isBlank(serverInfo.getMainDb())){
                    info = "\u670d\u52a1\u4e0d\u9700\u8981\u8fde\u63a5\u6570\u636e\u5e93\uff0c\u65e0\u9700\u68c0\u6d4b";
                    jsonSub.put("checkStatus", 1);
                    jsonSub.put("info", info);
                } else if("weaver-im".equals(serverInfo.getServerName()) && Util.isBlank(serverInfo.getDataId())){
                    info = "\u670d\u52a1\u4e0d\u9700\u8981\u8fde\u63a5\u6570\u636e\u5e93\uff0c\u65e0\u9700\u68c0\u6d4b";
                    jsonSub.put("checkStatus", 1);
                    jsonSub.put("info", info);
                } else{
                    UpDBUtils dbUtils = new UpDBUtils();
                    // The connection only proves the database can be reached and is closed at
                    // once; an exception from close is handled by the catch below as a connection
                    // error.
                    Connection jdbc_conn = dbUtils.getConnection(serverId);
                    if(jdbc_conn != null){
                        jdbc_conn.close();
                        // Even with a working connection, a blank database type from
                        // getOrgindbtype fails this server.
                        if(Util.isBlank(UpDBUtils.getOrgindbtype(serverId))){
                            checkdb_flag = false;
                            info = "\u65e0\u6cd5\u83b7\u53d6\u6570\u636e\u5e93\u7c7b\u578b";
                        }
                    } else{
                        checkdb_flag = false;
                        info = ErrorEnum.CONNECT_DB_ERROR.getInfo();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("",e);
                checkdb_flag = false;
                info = ErrorEnum.CONNECT_DB_ERROR.getInfo();
            }
            // A pass always overwrites info in the JSON with the fixed pass text; a failure keeps
            // the reason gathered above.
            if(checkdb_flag){
                jsonSub.put("checkStatus", 1);
                jsonSub.put("info", "\u6570\u636e\u5e93\u68c0\u67e5\u901a\u8fc7\uff01");
            } else{
                hasCheckDBFail = true;
                jsonSub.put("checkStatus", 0);
                jsonSub.put("info", info);
            }
            jsonSub.put("dbname", serverInfo.getMainDb());
            // Servers with a main database are added even when the setting skipped their check, so
            // they appear with checkStatus 1.
            if(!Util.isBlank(serverInfo.getMainDb())){
                jsonArray.add(jsonSub);
            }


            // info is blank only when the connection check passed with no skip reason; the pass
            // text is then used for the outcome message.
            info = Util.isBlank(info) ? "\u6570\u636e\u5e93\u68c0\u67e5\u901a\u8fc7":info;
            WSMsgBody newMsgBody = wsMsgBody.change("\u68c0\u67e5\u6570\u636e\u5e93",info, percent, index, total);
            webSocket.send(newMsgBody, UpTask.targetPage, 20L);
        }
        JSONObject resJson;
        // A single failing server fails the whole step, and the flag stored here is what
        // customerVerifyDbBak checks.
        if(hasCheckDBFail){
            resJson =  failed("\u68c0\u67e5\u6570\u636e\u5e93\u672a\u901a\u8fc7\uff01");
            upTask.getDbCheckPassed().set(false);
        }else{
            resJson = successed("\u6570\u636e\u5e93\u68c0\u67e5\u901a\u8fc7!");
            upTask.getDbCheckPassed().set(true);
        }

        //获取升级前的信息汇总确认信息
        JSONObject beforeUpgradeConfirmMsgJson = beforeUpgradeConfirmMsg(upTask);
        // If the summary cannot be built (status not 1), it is omitted and the check result is
        // still returned.
        if(beforeUpgradeConfirmMsgJson.getIntValue("status")==1){
            resJson.put("beforeUpgradeConfirmMsg",  beforeUpgradeConfirmMsgJson.get("beforeUpgradeConfirmMsg"));
        }

        resJson.put("result",jsonArray);
        ParseUpTableList2CSV parseUpTableList2CSV = new ParseUpTableList2CSV();
        // A status of 1 means a table-list CSV was produced; its file name is read from the
        // "filename" key.
        JSONObject parseUpTableList2CSVJson = ParseUpTableList2CSV.parse(upTask);
        if(parseUpTableList2CSVJson.getIntValue("status")==1){
            resJson.put("upTableList2CSV",parseUpTableList2CSVJson);

            String tableChangeName = parseUpTableList2CSVJson.getString("filename");
            // When an enabled second path exists, the download link is prefixed with it. For
            // example, a second path of "ops" that formatLinuxPath leaves as "/ops" gives
            // "/ops/cd/downloadFile?fileName=t.csv&token=...".
            JSONObject secondPathJson = new MonitorSecondPathMapper().acquireEnableSecondPath();
            String secondPath = Util.null2String(secondPathJson.getString("secondPath"));
            if(!Util.isBlank(tableChangeName)){
                // The caller's token header is copied into the link's query string for the
                // download request.
                String token = request.getHeader("token");
                String tableChangeList = "";
                if(!Util.isBlank(secondPath)){
                    secondPath=UpFileUtil.formatLinuxPath("/"+secondPath);
                    tableChangeList = secondPath + "/cd/downloadFile?fileName="+tableChangeName+"&token="+token;
                } else{
                    tableChangeList = "/cd/downloadFile?fileName="+tableChangeName+"&token="+token;
                }
                // The HTML anchor is appended to the existing result message, so the text reads as
                // the pass or fail message followed by the link.
                String downloadMessage = "\u672c\u6b21\u5347\u7ea7\u6d89\u53ca\u5230\u7684\u8868\u6e05\u5355\uff0c\u53c2\u8003 <a href="+tableChangeList+" download=\""+tableChangeName+"\">"+tableChangeName+"</a>";
                String message  =  Util.null2String(resJson.getString("message"));
                resJson.put("message",message+downloadMessage);
            }
        }else{
            // A CSV failure is only written to uplogger, which comes from DockerState; it does not
            // change the step's result.
            uplogger.info(Util.null2String(parseUpTableList2CSVJson.getString("message")));
        }
        return resJson;
    }



    /**
     * 记录用户对数据库备份的确认动作
     * @param request
     * @return
     */
    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        // The task is looked up the same way as in checkDB, with the same failure messages.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)){
            return failed("\u672a\u627e\u5230\u8981\u5347\u7ea7\u7684\u4efb\u52a1!");
        }

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("\u540e\u53f0\u672a\u627e\u5230\u672c\u6b21\u5347\u7ea7\u7684\u8fdb\u7a0b,\u8bf7\u91cd\u65b0\u5347\u7ea7!");
        }

        // null2String turns a missing attribute into a blank value, which fails here.
        String verifyType = Util.null2String(request.getAttribute("verifyType"));
        if(Util.isBlank(verifyType)){
           return failed("\u672a\u83b7\u53d6\u5230\u786e\u8ba4\u52a8\u4f5c,\u8bf7\u91cd\u65b0\u786e\u8ba4!");
        }
        try {
            // This refuses the confirmation when the last checkDB run stored false. The catch also
            // covers get() throwing, for example when the flag object is null.
            if(!upTask.getDbCheckPassed().get()){
                return failed("\u6570\u636e\u5e93\u68c0\u67e5\u672a\u901a\u8fc7,\u8bf7\u5148\u68c0\u67e5\u6570\u636e\u5e93\u662f\u5426\u6b63\u5e38\uff01\u4fee\u590d\u540e\u91cd\u65b0\u5347\u7ea7\uff01\u5f53\u524d\u6b65\u9aa4\u53ef\u76f4\u63a5\u53d6\u6d88\u5347\u7ea7\uff0c\u5bf9\u7cfb\u7edf\u65e0\u5f71\u54cd\uff01");
            }
        } catch (Exception e){
            logger.error("",e);
            return failed("\u672a\u83b7\u53d6\u5230\u786e\u8ba4\u52a8\u4f5c,\u786e\u8ba4\u6570\u636e\u5e93\u5907\u4efd\u5f02\u5e38!");
        }

        // "1" and "2" are the only accepted choices. Each is written to uplogger and returned as
        // success, and nothing is stored on the task; any other value fails.
        if(verifyType.equals("1")){
            uplogger.info("\u5df2\u9009\u62e9\u201c\u786e\u8ba4\u5df2\u5907\u4efd\u201d,\u7cfb\u7edf\u5df2\u8bb0\u5f55!");
           return  successed("\u5df2\u9009\u62e9\u201c\u786e\u8ba4\u5df2\u5907\u4efd\u201d,\u7cfb\u7edf\u5df2\u8bb0\u5f55!");
        }else if(verifyType.equals("2")){
            uplogger.info("\u5df2\u9009\u62e9\u201c\u65e0\u9700\u5907\u4efd\u201d,\u7cfb\u7edf\u5df2\u8bb0\u5f55!");
            return successed("\u5df2\u9009\u62e9\u201c\u65e0\u9700\u5907\u4efd\u201d,\u7cfb\u7edf\u5df2\u8bb0\u5f55!");
        }else{
            return failed("\u672a\u83b7\u53d6\u5230\u786e\u8ba4\u52a8\u4f5c,\u8bf7\u91cd\u65b0\u786e\u8ba4!");
        }

    }


    /**
     * 获取数据库检查通过后的升级消息确认
     * @param uptask
     * @return
     */
    public JSONObject beforeUpgradeConfirmMsg(UpTask uptask) {
        // Each line of the summary is an HTML paragraph with a bold label followed by its value.
        StringBuilder sb = new StringBuilder();
        try {
            // Only the first upgrade package is reported; an empty package list throws here and
            // makes the method return failed, so checkDB omits the summary.
            UpPackageFile upg = uptask.getUpgradePackages().get(0);
            sb.append("<p><b>\u5347\u7ea7\u5305\u540d\u79f0\uff1a</b> " + upg.getPgFileName() + "</p>");
            sb.append("<p><b>\u5347\u7ea7\u65b9\u5f0f\uff1a</b>" + uptask.getContainerType().getName() + " </p>");
            sb.append("<p><b>\u5347\u7ea7\u7b56\u7565\uff1a</b> " + uptask.getUpPolicy().getName() + " </p>");

            // Only a value of "0" takes the first branch; every other value reports the switch as
            // on and adds a paragraph on how conflicts are handled.
            if (UpSettingEnum.AUTO_DELETE_DUPLICATE_JAR.getPropVal("1").equals("0")) {
                sb.append("<p><b>\u662f\u5426\u5f00\u542fjar\u5305\u51b2\u7a81\u81ea\u52a8\u5904\u7406\u5f00\u5173\uff1a</b> \u672a\u5f00\u542fjar\u5305\u51b2\u7a81\u81ea\u52a8\u5904\u7406\u5f00\u5173 </p>");
            } else {
                sb.append("<p><b>\u662f\u5426\u5f00\u542fjar\u5305\u51b2\u7a81\u81ea\u52a8\u5904\u7406\u5f00\u5173\uff1a</b> \u5df2\u5f00\u542fjar\u5305\u51b2\u7a81\u81ea\u52a8\u5904\u7406\u5f00\u5173 </p>");
                // JarHandler.useSdkCheck is static; 1 picks the first text and any other value the
                // second.
                String useSDKCheckStr = JarHandler.useSdkCheck == 1 ? "\u91c7\u7528SDK\u65b9\u5f0f\u5904\u7406" : "\u91c7\u7528\u515c\u5e95\u65b9\u6848\u5904\u7406";
                sb.append("<p><b>jar\u5305\u51b2\u7a81\u81ea\u52a8\u5904\u7406\u65b9\u5f0f\uff1a</b>" + useSDKCheckStr + " </p>");
            }

            // A blank exclusion setting gives one fixed text; otherwise the configured value is
            // shown as-is, followed by a note.
            String bakFilesExclude = UpSettingEnum.BAKFILESEXCLUDE.getPropVal("");
            if (Util.isBlank(bakFilesExclude)) {
                sb.append("<p><b>\u5347\u7ea7\u4e0d\u4f1a\u81ea\u52a8\u5907\u4efd\u6587\u4ef6\u7684\u670d\u52a1\uff1a</b> " + "\u6240\u6709\u670d\u52a1\u5347\u7ea7\u524d\u90fd\u4f1a\u81ea\u52a8\u5907\u4efd" + " </p>");
            } else {
                sb.append("<p><b>\u5347\u7ea7\u4e0d\u4f1a\u81ea\u52a8\u5907\u4efd\u6587\u4ef6\u7684\u670d\u52a1\uff1a</b> " + bakFilesExclude + "(\u5176\u4ed6\u670d\u52a1\u6b63\u5e38\u81ea\u52a8\u5907\u4efd\u6587\u4ef6)</p>");
            }

            // Only a nacos.push value of "0" in the install config selects the first text; a
            // missing or different value selects the second.
            String autoPush = "0".equals(PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"nacos.push")) ? "\u4e0d\u4f1a\u63a8\u9001" : "\u81ea\u52a8\u63a8\u9001";
            sb.append("<p><b>\u81ea\u52a8\u914d\u7f6enacos\u914d\u7f6e\u6587\u4ef6\u540e\u662f\u5426\u63a8\u9001\u5230nacos\uff1a</b> " + autoPush + " </p>");

            // The wait-time paragraph appears only for policies other than DEFAULT; a blank
            // setting gives a fixed text, otherwise the configured value is embedded in the
            // message.
            if(uptask.getUpPolicy() != UpPolicyEnum.DEFAULT){
                String maxWaitTime = UpSettingEnum.AUTO_SKIP_RESTART_ERROR_SERVER_MINUTE_TIME.getPropVal("");
                if (Util.isBlank(maxWaitTime)) {
                    sb.append("<p><b>\u6700\u5927\u91cd\u542f\u7b49\u5f85\u65f6\u95f4\uff1a</b> " + "\u6c38\u4e45\u7b49\u5f85\uff0c\u76f4\u5230\u670d\u52a1\u542f\u52a8\u6210\u529f"  + " </p>");
                } else {
                    sb.append("<p><b>\u6700\u5927\u91cd\u542f\u7b49\u5f85\u65f6\u95f4\uff1a</b> " + "\u7b49\u5f85" + maxWaitTime +"\u5206\u949f\u540e\uff0c\u5c06\u81ea\u52a8\u56de\u6eda\u5347\u7ea7\u5931\u8d25\u7684\u670d\u52a1\u7248\u672c," +
                            "\u5e76\u5ffd\u7565\u5931\u8d25\u7684\u670d\u52a1\uff0c\u7ee7\u7eed\u5347\u7ea7" + " </p>");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is joined to the message through its toString.
            return UpHelper.failed("\u83b7\u53d6\u5347\u7ea7\u524d\u4fe1\u606f\u6c47\u603b\u786e\u8ba4\u4fe1\u606f\u51fa\u73b0\u5f02\u5e38" + e);
        }
        // The HTML is returned under the "beforeUpgradeConfirmMsg" key, which checkDB copies into
        // its response when the status is 1.
        JSONObject resJson = UpHelper.successed("\u83b7\u53d6\u5347\u7ea7\u524d\u4fe1\u606f\u6c47\u603b\u786e\u8ba4\u4fe1\u606f\u5b8c\u6210");
        resJson.put("beforeUpgradeConfirmMsg", sb.toString());
        return resJson;
    }

    /**
     * Unpacking happens in another step, so this state returns null.
     */
    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }


    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }




    /**
     * Backing up the database is not part of this step; customerVerifyDbBak only records the
     * user's backup choice.
     */
    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }





    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }



    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return null;
    }



    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }





    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }









    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }






    /**
     * Like the other operations outside the database check, this returns null in this state.
     */
    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
