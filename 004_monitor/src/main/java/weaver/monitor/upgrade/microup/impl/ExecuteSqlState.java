/*
 * Runs the script-execution step of an upgrade task, as one shared singleton state. Every handler
 * except executeSql, continueExecute and stopUpgrade returns a state-mismatch failure. executeSql
 * resumes at the task's current server index and runs each server's scripts on a worker thread
 * that it joins. It then runs the public MySQL scripts line by line through executeOne and runs
 * MongoDB scripts once for weaver-im. After that it grants standalone rights, uninstalls the
 * services listed in serverChange files and updates IM properties; on the last batch it writes
 * script statistics. The static worker-thread field is shared with stopUpgrade, which stops that
 * thread and removes the task so executeSql reports cancellation.
 */
package weaver.monitor.upgrade.microup.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.bus.complexOpe.ImServerAction;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.services.OperatorService;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileLogInfoRepositoryImpl;
import weaver.monitor.upgrade.domain.SqlFileLogInfo;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.SqlFileLogInfoRepository;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.common.UpgradeUtil;
import weaver.monitor.upgrade.infrastructure.mapper.MicroserviceVersionMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpSqlExcludeMapper;
import weaver.monitor.upgrade.microup.ExecuteMongodb;
import weaver.monitor.upgrade.microup.ExecuteSqlBatch;
import weaver.monitor.upgrade.microup.ExecuteSqlNew;
import weaver.monitor.upgrade.microup.FileManage;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.SqlUpgradeStatus;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.UpTablesInit;
import weaver.monitor.upgrade.microup.UpgradeAfterInstall;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * Callers reach the single shared object through getInstance. Every step that does not belong to
 * this state builds the same failure text: class name, the current method's name and a
 * state-mismatch note.
 */
public class ExecuteSqlState extends State {
    private static Logger logger = LogManager.getLogger(ExecuteSqlState.class);
    /**
     * Holds the worker that executeSql started most recently; stopUpgrade reads it from another
     * request thread. It is null until the first worker starts, and it is volatile so a new
     * reference written by executeSql is visible to stopUpgrade.
     */
    private static volatile Thread executesqlThread = null;

    /**
     * executeOne uses this repository to ask whether a public script is already logged under
     * destination "EM" for a server, and to add a log entry after a script succeeds.
     */
    private SqlFileLogInfoRepository sqlFileLogInfoRepo = new SqlFileLogInfoRepositoryImpl();

    private OperatorService operatorService = new OperatorService();

    /**
     * executeOne compares each trimmed script line with these three values, ignoring case; a line
     * equal to any of them ends the current statement and sends it to the database.
     */
    final String linepara1 = "GO";
    final String linepara2 = "/";
    final String linepara3 = ";";

    private Map<String, String> initTableMap  = new HashMap<>();

    /**
     * The private constructor keeps other classes from creating instances, so all callers share
     * the object held in instance.
     */
    private ExecuteSqlState() {

    }

    /**
     * Created when the class loads; getInstance returns whatever this field holds at the time of
     * the call.
     */
    private static ExecuteSqlState instance = new ExecuteSqlState();

    public static ExecuteSqlState getInstance() {
        return instance;
    }

    /**
     * Replaces the shared object, so later getInstance calls get a fresh state with new repository
     * and operator service objects.
     */
    private void resetInstance() {
        instance = new ExecuteSqlState();
    }

    /**
     * getStackTrace()[1] is normally the frame of the running method, because index 0 is
     * getStackTrace itself, so the message names "createTask"; every rejecting handler below uses
     * the same pattern.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    /**
     * Repeats stop() until the worker is no longer alive, then removes the task. executeSql sees
     * the missing task after join and returns a cancellation failure. If no worker was ever
     * started, the NullPointerException is caught and logged here, and the task is still removed.
     */
    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        try { //停止执行脚本线程
            while (executesqlThread.isAlive()) { // 连带停止多线程执行sql脚本的线程
                executesqlThread.stop();
            }
        } catch (Exception e) {
            logger.error("", e);
        }

        TaskManager.getInstance().removeUpTask(request);
        return successed("取消升级成功!");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    /**
     * The method is synchronized on the singleton, so one call, or one continueExecute that
     * delegates here, runs at a time; a second request waits until the first returns.
     */
    @Override
    synchronized public JSONObject executeSql(HttpServletRequest request) { // 同一时间只能有一个服务器端实例执行Sql脚本
        UpTablesInit upTablesInit = new UpTablesInit();
        MergeModuleManager mmm = new MergeModuleManager();
        UpSqlExcludeMapper upSqlExcludeMapper = new UpSqlExcludeMapper();

        // The task id comes from a request attribute, not a request parameter, so a caller must
        // set it before this state is invoked.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }

        String closeUnzipCountCheck = UpSettingEnum.CLOSE_UNZIP_COUNT_CHECK.encryptEquals("1") ? "1" : "0"; // 启停升级设置-基于解压检查-关闭脚本列数验证
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        // 加载参数
        String operationType = Util.null2String(request.getAttribute("operationType"));
        WebSocketUtil webSocket = upTask.webSocket;
        String dontExecuteSql = upTask.getDontExecuteSql();
        List<String> selectedServerIds = new LinkedList<>(upTask.getRunningSelectServerIds());
        int total = selectedServerIds.size();
        // index is 1-based. A blank operationType starts at the first server. Otherwise the saved
        // currentIndex is reused, so after a failure on server 2 of 3 a retry starts the loop at i
        // = 1.
        int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex();
        upTask.setCurrentIndex(index);
        // A null setting becomes "", and any non-empty value turns script execution off for every
        // server and for MongoDB below.
        String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"), "");

        try {
            // Common tables are initialised before the keyword check and any per-server work; a
            // failure here ends in the outer catch with a generic failure.
            upTablesInit.initTablesInCommondb(); // 初始化公共表

            boolean result = upSqlExcludeMapper.verifyKeyword();    // 数据库Sql关键词校验
            if (!result) {
                return failed("校验数据库Sql关键词失败！");
            }

            // This setting chooses between ExecuteSqlBatch and ExecuteSqlNew as the worker, and
            // the label shown in progress messages.
            boolean openExecutesqlbatch = UpSettingEnum.OPEN_EXECUTESQLBATCH.encryptEquals("1");   // 启停升级设置-执行设置-执行脚本批量启动
            String currentOperation = openExecutesqlbatch ? "执行脚本(支持批量)" : "执行脚本";
            upTask.setCurrentOperation(currentOperation);

            //首先执行每台服务器对应的批量脚本
            for (int i = index - 1; i < total; i++) {
                String serverId = selectedServerIds.get(i);
                UpProcess upProcess = upTask.getUpProcessById(serverId);
                UpServerInfo serverInfo = upProcess.getUpServerInfo();
                // The message is built before percent is recomputed on the next lines, so the
                // early skip message below carries the previous server's percentage.
                WSMsgBody wsMsgBody = buildWsMsg(serverInfo).change(currentOperation, "开始执行脚本", percent, index, total);
                String dbname = serverInfo.getMainDb();
                // A server missing either its main database name or its data id has nothing to
                // run; the loop moves to the next server without touching files.
                if (Util.isBlank(dbname) || Util.isBlank(serverInfo.getDataId())) {
                    //操作服务如果没有数据库，也没有数据id的直接跳过
                    if(index != total){
                        index = index + 1;
                        upTask.setCurrentIndex(index);
                    }
                    webSocket.send(wsMsgBody.change(currentOperation, "基础信息中，该服务不连接数据库，无需执行脚本"
                            + serverInfo.getMainInfoMsg(), percent, index, total), UpTask.targetPage, 2);
                    continue;
                }
                // Progress scales this server's position into the task's share. With total 4,
                // percentBase 40, base percent 10 and index 2, the result is 0.25 * 40 * 2 + 10 =
                // 30.
                percent = (MathUtil.floatDivide(1, total) * upTask.getPercentBase()) * index + upTask.getPercent();
                // When scripts are turned off for the task or by setting, the server's scripts are
                // moved into data without being run, so they count as handled later.
                if ("1".equals(dontExecuteSql) || StrUtil.isNotEmpty(disableExecuteSql)) {
                    //替换本次所有服务的脚本
                    removeSqlfilesToData(upProcess);
                    webSocket.send(wsMsgBody.change(currentOperation, "已设置不执行脚本，自动跳过所有脚本", percent, index, total), UpTask.targetPage, 2);
                    if(index != total){
                        index = index + 1;
                        upTask.setCurrentIndex(index);
                    }
                    continue;
                }

                webSocket.send(wsMsgBody.change(currentOperation, "开始执行脚本", percent, index, total), UpTask.targetPage, 2);
                // Only the first package decides the type. For SDK_UP, index and currentIndex move
                // on to the next server.
                UpPackageFile upPackageFile = upTask.getUpgradePackages().get(0);
                if(PackageTypeEnum.SDK_UP == upPackageFile.getPgType()){
                    //若sdk jar包升级，无需执行脚本
                    webSocket.send(wsMsgBody.change(currentOperation, "JAR包升级，无需执行脚本", percent, index, total), UpTask.targetPage, 2);
                    if(index != total){
                        index = index + 1;
                        upTask.setCurrentIndex(index);
                    }
                    continue;
                }
                try {
                    webSocket.send(wsMsgBody.change(currentOperation, "开始初始化升级工具相关表", percent, index, total), UpTask.targetPage, 2);
                    // The tool tables are created in the server's own database first; the server
                    // info is then reloaded to make sure that setup left a main database name.
                    upTablesInit.initTablesInEc(serverId);
                    List<UpServerInfo> serverInfoList = upServerInfoManager.getServerInfosByID(serverId);
                    if(Util.isEmpty(serverInfoList.get(0).getMainDb())){
                        throw new Exception("初始化升级工具相关表后，服务的库名为空，请检查基础数据！");
                    }
                    webSocket.send(wsMsgBody.change(currentOperation, "初始化升级工具相关表完成", percent, index, total), UpTask.targetPage, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed(serverInfo.getMainInfoMsg() + "初始化升级工具相关表失败！" + e.getMessage());
                }

                // The worker runnable takes all of its context from this map; index and percent
                // are the values for this server at this point.
                Map<String, Object> params = new HashMap<>();
                params.put("taskId", taskId);
                params.put("serverId", serverId);
                params.put("targetPage", UpTask.targetPage);
                params.put("operationType", operationType);
                params.put("currentOperation", currentOperation);
                params.put("percent", percent);
                params.put("index", index);
                params.put("total", total);

                try {
                    if(Util.isBlank(upProcess.getUpServerInfo().getMainDb())) {
                        return failed(serverInfo.getMainInfoMsg() + "服务的库名为空，请检查基础数据！");
                    }
                    // The worker runs on its own thread, but join makes this call wait for it. The
                    // reference is kept in executesqlThread so stopUpgrade can stop the worker
                    // mid-run.
                    if(openExecutesqlbatch) {
                        ExecuteSqlBatch executesql = new ExecuteSqlBatch(params);
                        executesqlThread = new Thread(executesql);
                        executesqlThread.start();
                        executesqlThread.join();    // 主线程join子线程 需要当子线程执行完成之后 主线程再执行
                    } else {
                        ExecuteSqlNew executeSqlNew = new ExecuteSqlNew(params);
                        executesqlThread = new Thread(executeSqlNew);
                        executesqlThread.start();
                        executesqlThread.join();
                    }

                    // A missing task after join means stopUpgrade removed it. dontNeedRetryBtn
                    // tells the page not to offer a retry for a cancelled task.
                    if(taskManager.getUpTaskByTaskId(taskId) == null) {
                        JSONObject obj = failed("当前任务:" + taskId + "已经被取消！");
                        obj.put("dontNeedRetryBtn", 1);
                        return obj;
                    }

                    // 写入Sql执行时间到文件
                    upTask.getSqlExecTimeTracker().writeToFile();
                    // 单个升级结束
                    if(upProcess.getSqlUpgradeStatus().getUpgradeFinished()){
                        // 替换本次所有服务的脚本
                        removeSqlfilesToData(upProcess);
                        webSocket.send(wsMsgBody.change(currentOperation, " 执行服务对应脚本已完成"), UpTask.targetPage, 20);

                        if(index != total){
                            index = index + 1;
                            upTask.setCurrentIndex(index);
                        }
                    } else {
                        webSocket.send(wsMsgBody.change(currentOperation, " 脚本执行报错，请处理！", percent, index, total), UpTask.targetPage, 20);
                        // 将异常信息加入Map缓存
                        JSONObject json = failed(serverInfo.getMainInfoMsg() + "执行脚本报错，请处理！");
                        String errorSqlMsg = Util.null2String(upProcess.getSqlUpgradeStatus().getErrorbuffer());
                        String aiResult = "";
                        // The error text is sent for analysis on a pool thread, and the call waits
                        // at most 5 seconds. A timeout or any exception falls back to a fixed
                        // text, which is non-blank and so is also appended.
                        try {
                            CompletableFuture<String> aiFuture = CompletableFuture.supplyAsync(() -> operatorService.upgradeAIResult(errorSqlMsg));
                            aiResult = aiFuture.get(5, TimeUnit.SECONDS); // 超时时间5s
                        } catch (Exception e) {
                            uplogger.info("AI分析超时，使用默认处理方案");
                            aiResult = "请联系李明处理";
                        }
                        if (!Util.isBlank(aiResult)) {
                            json.put("errorSqlMsg", new StringBuffer(upProcess.getSqlUpgradeStatus().getErrorbuffer()).append("<br/>AI分析结果：").append(aiResult));
                        } else {
                            json.put("errorSqlMsg", errorSqlMsg);
                        }
                        return json;
                    }
                } catch(Exception e) {
                    logger.error("", e);
                    return failed(serverInfo.getMainInfoMsg() + "执行脚本出现异常！" + e.getMessage());
                } finally {
                    try{
                        while (executesqlThread.isAlive()) { // 等待执行sql脚本的线程结束
                            Thread.sleep(500);
                            logger.info("executesqlThread isAlive waiting 500ms");
                        }
                        executesqlThread.stop(); // 可能导致资源无法释放
                    } catch (Exception e) {
                        logger.error("", e);
                        e.printStackTrace();
                    }
                }
            }
            // 初始执行需要的服务数据补全
            try {
                // Install data is completed only after every selected server's scripts are done,
                // so public scripts below see complete service data.
                UpgradeUtil.complementInstallDataProcess(upTask);
            } catch (Exception e) {
                return failed(e.getMessage());
            }

            //未执行过公共脚本，或不是默认升级策略时，执行public脚本
            if(!upTask.getExecutedPublicSql().get() || upTask.getUpPolicy() != UpPolicyEnum.DEFAULT){
                for(String serverId : selectedServerIds){

                    // Both settings are read again for each server. They decide whether an
                    // existing copy in data, or an EM log entry, makes executeOne skip a script.
                    boolean dontCheckData = UpSettingEnum.DONT_CHECK_DATA.encryptEquals("1");  //启停升级设置-执行设置-执行跳过检查data目录执行public脚本
                    boolean dontCheckSqlData = UpSettingEnum.DONT_CHECK_SQL_DATA.encryptEquals("1"); //启停升级设置-执行设置-执行跳过检查数据库sqldata记录执行public脚本

                    UpProcess upProcess = upTask.getUpProcessById(serverId);
                    UpServerInfo serverInfo = upProcess.getUpServerInfo();
                    // Only the Mysql subfolder of public/sqlupgrade is scanned; other database
                    // types are moved away by removeOtherDBFiles just below.
                    String sqlupgrade_v = UpFileUtil.formatLinuxPath(GCONSTUClient.sqlExecuteRootPath
                            + File.separator + "public"
                            + File.separator + "sqlupgrade"
                            + File.separator + "Mysql"
                            + File.separator);
                    String sqldata_v = GCONSTUClient.sqlExecuteRootPath
                            + File.separator + "public"
                            + File.separator + "data"
                            + File.separator + "Mysql"
                            + File.separator;

                    //删除非当前数据库类型的脚本目录
                    removeOtherDBFiles(new File(GCONSTUClient.sqlExecuteRootPath
                            + File.separator + "public"
                            + File.separator + "sqlupgrade"));

                    File versionSqlDir = new File(sqlupgrade_v);
                    List<String> sqlList = new ArrayList<>();
                    if (versionSqlDir.exists()) {
                        sqlList = UpFileUtil.getAllFilePath(sqlupgrade_v, ".sql", true, false);
                    }

                    // 按名称排序
                    Collections.sort(sqlList, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            String p1 = o1.substring(UpFileUtil.formatLinuxPath(o1).lastIndexOf("/"));
                            String p2 = o2.substring(UpFileUtil.formatLinuxPath(o2).lastIndexOf("/"));
                            return p1.compareTo(p2);
                        }
                    });

                    String serverName = serverInfo.getServerName();

                    // serviceInclude lists the services merged into this server; with includeEb
                    // set to 1, the parent server name is added so that parent's scripts also
                    // match.
                    List<String> serviceInclude = mmm.queryServiceIncludeByServerName(serverName);

                    // 包含eb时，将父服务名也放在list中
                    if (serverInfo.getIncludeEb() == 1) {
                        if(Util.isEmpty(serviceInclude)){
                            serviceInclude = new ArrayList<>();
                        }
                        serviceInclude.add(serverInfo.getServerNameParent());
                    }

                    WSMsgBody wsMsgBody = buildWsMsg(serverInfo).change(currentOperation, "开始执行public脚本," +
                            "当前" + (dontCheckData ? "不" : "") + "检查data目录记录，" + (dontCheckSqlData ? "不" : "") + "检查emonitor数据库记录", percent, index, total);

                    // A script runs for this server if the service name taken from its file name
                    // is in serviceInclude, or the file name contains serverName. For "e10-front",
                    // every file starting "upgrade_weapp-" also runs. Any other script is skipped
                    // for this server.
                    for (String sql : sqlList) {
                        String sql_serverName = Util.pickUpServerNameInSqlfilename(sql);
                        String sqlfilename = new File(sql).getName();
                        if ((Util.isEmpty(serviceInclude) || Util.isBlank(sql_serverName) || !serviceInclude.contains(sql_serverName))
                                && !sqlfilename.contains(serverName)
                                && ! ("e10-front".equals(serverName) && sqlfilename.startsWith("upgrade_weapp-") )) {
                            continue;
                        }
                        // With operationType "continue", the failing script is moved to data and
                        // skipped. operationType is then cleared, so only the first failure in
                        // this call is skipped and a later failure returns an error.
                        try{
                            executeOne(sql, serverId, taskId, dontCheckData, dontCheckSqlData, wsMsgBody);
                        }catch(Exception e){
                            e.printStackTrace();
                            webSocket.send(wsMsgBody.change(currentOperation, "执行public脚本" + sql +"失败！", percent, index, total), UpTask.targetPage, 20);
                            if("continue".equalsIgnoreCase(operationType)) {
                                uplogger.info("执行public脚本" + sql +"失败！已点击跳过按钮，继续执行下一个脚本！错误信息：" + e.getMessage());
                                try {
                                    FileManage.moveFileTo(sql, sql.replace("sqlupgrade", "data"));
                                } catch (Exception exception){
                                    exception.printStackTrace();
                                }
                                operationType = "";
                                continue;
                            } else {
                                JSONObject json = failed(serverInfo.getMainInfoMsg() + "执行public脚本" + sql +"失败！");
                                json.put("errorSqlMsg", e.getMessage());
                                return json;
                            }
                        }
                    }
                }
            }
            // The flag is set only after every server's public scripts succeeded or were skipped;
            // a returned failure above leaves it false so a retry runs them again.
            upTask.getExecutedPublicSql().set(true);

            // 是否是安装后升级，处理安装后升级信息
            try {
                // The first package counts as an after-install upgrade when its flag is 1 or its
                // pgCode equals the configured hotfix pgCode. The task id and package details are
                // then written to the after-install file. Errors are logged and do not stop the
                // upgrade.
                UpPackageFile upg = upTask.getUpgradePackages().get(0);
                if(upg.getUpgradeAfterInstall() == 1
                        || (!Util.isBlank(upg.getPgCode()) && upg.getPgCode().equals(PropUtil.getProperties(GCONSTUClient.hotfixUpgradeAfterInstallConfig, "pgCode")))){
                    UpgradeAfterInstall uai = UpgradeAfterInstall.getInstance();
                    UpgradeAfterInstall.UpgradeAfterInstallJson upgradeAfterInstallJson = uai.loadUpgradeAfterInstallJson();
                    upgradeAfterInstallJson.setTaskId(taskId);
                    upgradeAfterInstallJson.setPgCode(upg.getPgCode());
                    upgradeAfterInstallJson.setPgFileName(upg.getPgFileName());
                    uai.writeFile(upgradeAfterInstallJson);
                }
            } catch (Exception e){
                uplogger.info("判断是否为安装后升级，出现异常：" + e.getMessage());
                e.printStackTrace();
            }

            // MongoDB scripts run at most once per task, and only when weaver-im is among the
            // selected servers; a setting or disableExecuteSql turns them off.
            if(upTask.getExecutedMongodb().get() || UpSettingEnum.DONT_EXECUTE_MONGODB.encryptEquals("1") || StrUtil.isNotEmpty(disableExecuteSql)){
                //一个批次，只执行一次mongodb脚本
                //已执行或启停升级设置-执行设置-不执行MONGODB脚本
            } else {
                UpServerInfo serverInfoIm = null;
                for(String serverId : selectedServerIds){
                    UpProcess upProcess = upTask.getUpProcessById(serverId);
                    if(upProcess.getUpServerInfo().getServerName().equals("weaver-im")){
                        serverInfoIm = upProcess.getUpServerInfo();
                        break;
                    }
                }
                if(serverInfoIm != null){
                    WSMsgBody wsMsgBody = buildWsMsg(serverInfoIm).change(currentOperation, "\n开始执行mongodb脚本", percent, index, total);
                    webSocket.sendMongodbExecMsg(wsMsgBody.getCurrentContent() + "(" + taskId + ")", UpTask.targetPage, wsMsgBody);
                    Map<String, Object> params = new HashMap<>();
                    params.put("taskId", taskId);
                    params.put("serverId", serverInfoIm.getServerId());
                    params.put("operationType", operationType);
                    params.put("currentOperation", currentOperation);
                    params.put("percent", percent);
                    params.put("index", index);
                    params.put("total", total);
                    try{
                        ExecuteMongodb executeMongodb = new ExecuteMongodb();
                        JSONObject execMongodbRes = executeMongodb.executeMongodb(params);
                        // Status 1 marks the MongoDB run as done; status 0 returns the executor's
                        // result as is; any other value is treated as an unreadable result and
                        // turned into a failure.
                        if(execMongodbRes.getIntValue("status") != 1){
                            //执行失败处理
                            if(execMongodbRes.getIntValue("status") == 0){
                                //状态为0，直接返回执行结果
                                wsMsgBody.change(currentOperation, execMongodbRes.getString("message"));
                                webSocket.sendMongodbExecMsg(wsMsgBody.getCurrentContent() + "(" + taskId + ")", UpTask.targetPage, wsMsgBody);
                                return execMongodbRes;
                            } else {
                                //执行结果无法解析
                                String errorMsg = "执行mongodb脚本结果，系统无法解析！返回结果：" + execMongodbRes.toJSONString();
                                wsMsgBody.change(currentOperation, errorMsg, percent, index, total);
                                webSocket.sendMongodbExecMsg(wsMsgBody.getCurrentContent() + "(" + taskId + ")", UpTask.targetPage, wsMsgBody);
                                return failed(errorMsg);
                            }
                        } else {
                            upTask.getExecutedMongodb().set(true);
                            wsMsgBody.change(currentOperation, "执行mongodb脚本已完成");
                            webSocket.sendMongodbExecMsg(wsMsgBody.getCurrentContent() + "(" + taskId + ")", UpTask.targetPage, wsMsgBody);
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                        logger.error("", e);
                        return failed(serverInfoIm.getMainInfoMsg() + "执行脚本出现异常！" + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("", e);
            return failed("脚本执行异常" + e.getMessage());
        }

        try {
            // A null response counts as success; only a non-null response with isSuccess false
            // fails the step and returns its data as the message.
            JsonResponse jsonResponse = DBUtil.runStandAloneRightSql(); // 常规升级-执行脚本成功后运行单机版授权
            if(jsonResponse != null && !jsonResponse.isSuccess()) {
                    return failed("执行脚本后赋权失败,错误信息：" + jsonResponse.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("执行脚本后赋权异常,错误信息：" + e.getMessage());
        }

        // Each JSON file in public/serverChange lists services to delete. A file with a
        // counterpart under serverChanged is skipped as already handled; otherwise each
        // serviceName is deleted and the file is moved there. The serverChange folder is then
        // deleted.
        try { // 判断是否有需要卸载的服务
            String unInstallServerFileDir = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "serverChange";
            List<String> unInstallServerFileList = UpFileUtil.getAllFilePath(unInstallServerFileDir, null);
            if (!Util.isEmpty(unInstallServerFileList)) {
                uplogger.info("检测到需要卸载服务，开始处理...");
                for (String unInstallJsonFile : unInstallServerFileList) {
                    File waitHandleFile = new File(unInstallJsonFile);
                    File handledFile = new File(unInstallJsonFile.replace("serverChange", "serverChanged"));
                    if (handledFile.exists()) {
                        uplogger.info("卸载服务文件" + unInstallJsonFile + "已处理过，不再次处理", true);
                        continue;
                    }

                    uplogger.info("开始处理卸载服务文件" + unInstallJsonFile);
                    String jsonStr = UpFileUtil.readJsonFile(waitHandleFile);
                    if (Util.isBlank(jsonStr)) {
                        uplogger.info("卸载服务文件" + unInstallJsonFile + "内容为空，不做处理", true);
                        continue;
                    }
                    // The file must hold a JSON array of objects; an element that is not a
                    // JSONObject throws ClassCastException and ends the step with a failure.
                    JSONArray jsonArray = JSONArray.parseArray(jsonStr);
                    if (jsonArray.isEmpty()) {
                        uplogger.info("卸载服务文件" + unInstallJsonFile + "内容为空，不做处理", true);
                        continue;
                    }

                    for (Object obj : jsonArray) {
                        JSONObject jsonObject = (JSONObject) obj;
                        String singleServiceName = jsonObject.getString("serviceName");
                        uplogger.info("开始删除服务" + singleServiceName);
                        JSONObject resJson = helper.deleteOneServer(singleServiceName);
                        uplogger.info(resJson.getString("message"), true);
                    }

                    UpFileUtil.moveFile(waitHandleFile, handledFile);
                }
                UpFileUtil.deleteFileWithForce(unInstallServerFileDir, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("删除服务出现异常：" + e.getMessage());
        }

        // Unless the setting turns it off, IM properties are updated with the package's system
        // version. A non-baseline package without one uses the version from the reloaded
        // environment.
        try { // 重启前更新IM配置
            boolean dontUpdateImProp = UpSettingEnum.DONT_UPDATE_IMPROP_AFTER_UPGRADE.encryptEquals("1");
            if (!dontUpdateImProp) {
                ImServerAction im = ImServerAction.getInstance();
                UpPackageFile upg = upTask.getUpgradePackages().get(0);
                String sysVersion = upg.getSysVersion();
                // A baseline package with a blank version keeps the blank value and goes to the
                // else branch.
                if (Util.isBlank(sysVersion) && !PackageTypeEnum.BASE_LINE.equals(upg.getPgType())) {
                    taskManager.reloadEnvInfo();
                    sysVersion = taskManager.envInfo.getSysVersion();
                    uplogger.info("未获取到升级包：" + upg.getPgFileName() + "中的系统版本号，该升级包为非基线升级，使用当前环境中的系统版本号：" + sysVersion);
                } else {
                    uplogger.info("获取到升级包：" + upg.getPgFileName() + "中的系统版本号：" + sysVersion);
                }

                ImServerAction.UpdateImPropResult result = im.updateImPropAfterUpgrade(sysVersion);
                if (!result.isSuccess()) {
                    return failed("重启前更新IM配置失败：" + result.getMsg());
                } else {
                    uplogger.info("重启前更新IM配置成功：" + result.getMsg());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("重启前更新IM配置出现异常：" + e.getMessage());
        }

        // Statistics are written only when the number of selected-server batches equals the
        // current batch number, that is, on the last batch; a failure here is logged and still
        // reports success.
        if(upTask.getSelectedServerIdsList().size() == upTask.getCurrentBatch()){
            // 当前批次服务若是最后批次，则统计本次所有脚本信息，并保存文件落库
            try {
                uplogger.info("开始统计升级脚本信息", true);
                countSqlFileLogInfo4AllDb(taskId);
            } catch (Exception e){
                uplogger.info("统计升级脚本信息异常" + e.getMessage(), true);
                e.printStackTrace();
            }
        }

        return successed("脚本执行已完成");
    }

    /**
     * Builds a JSON record of the script log summary, creation time and task id. It writes this
     * record over a fixed sqlfileloginfoMsg.json, then copies it to a history file named by the
     * current date and the task id. Any exception is logged and not rethrown.
     */
    public static void countSqlFileLogInfo4AllDb(String taskId){
        try{
            JSONObject sqlfileloginfoMsg = UpHelper.getSqlfileloginfoMsgInEc2(null);
            JSONObject resJson = new JSONObject();
            resJson.put("sqlfileloginfoMsg", sqlfileloginfoMsg);
            resJson.put("createTime", Util.getCurrentTimeString());
            resJson.put("taskId", taskId);
            String pretty = JSONObject.toJSONString(resJson, true);
            String sqlfileloginfoMsgPath = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "sqlfileloginfoChange" + File.separator + "sqlfileloginfoMsg.json";
            FileUtils.write(new File(sqlfileloginfoMsgPath), pretty, "UTF-8");
            // 保存历史本次执行的脚本的统计信息
            String sqlfileloginfoMsgPathHistory = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "sqlfileloginfoChangeHis" + File.separator + "sqlfileloginfoMsg_" + Util.getCurrentDateString() + "_" + taskId + ".json";
            UpFileUtil.copyFile(new File(sqlfileloginfoMsgPath), new File(sqlfileloginfoMsgPathHistory));
        } catch (Exception e){
            e.printStackTrace();
            logger.error("", e);
        }
    }

    /**
     * Moves a server's database-specific script folders from WEB-INF/classes/sqlupgrade into
     * WEB-INF/classes/data so they count as executed. A server with inMonitorMaster 1 is moved
     * locally, 0 through an HTTP call to the robot service, and any other value is not moved.
     */
    public void removeSqlfilesToData(UpProcess upProcess) {
        int isMonitorMaster = upProcess.getInMonitorMaster();
        UpServerInfo serverInfo = upProcess.getUpServerInfo();

        //数据库类型与脚本目录名的映射
        LinkedHashMap<String, String> map = DBTypeEnum.getDbTypeEnumMap();

        //查询出需要替换的目录(public/sqlupgrade目录下存在的数据库类型目录)
        List<String> needRemoveDir = new ArrayList<>();
        // Folder names under public/sqlupgrade are lowercased and kept only if they are keys of
        // the database-type map; an error while listing is logged and leaves the list empty.
        try {
            File sqlupgrade_dir = new File(UpFileUtil.formatLinuxPath(GCONSTUClient.sqlExecuteRootPath
                    + File.separator + "public"
                    + File.separator + "sqlupgrade"));
            if(sqlupgrade_dir.exists()){
                File[] files = sqlupgrade_dir.listFiles();
                for (File f : files) {
                    String sqldir = f.getName().toLowerCase();
                    if (map.containsKey(sqldir)) {
                        needRemoveDir.add(sqldir);
                    }
                }
            }
        } catch (Exception e){
            logger.error("", e);
        }

        // If no known database folder was found, every mapped type is moved, so a server with no
        // public scripts still has all of its folders cleared.
        if (Util.isEmpty(needRemoveDir)) {
            needRemoveDir = new ArrayList<>(map.keySet());
        }

        String sqlBaseDir = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator;

        for (String key : needRemoveDir) {
            String dbtype = map.get(key);
            String fromDirPath = UpFileUtil.formatLinuxPath(sqlBaseDir + "sqlupgrade" + File.separator + dbtype);
            String toDirPath = UpFileUtil.formatLinuxPath(sqlBaseDir + "data");
            try{
                if(isMonitorMaster == 1){
                    File fromDir = new File(fromDirPath);
                    if(fromDir.exists()){
                        UpFileUtil.moveDirectoryToDirectory(fromDir, new File(toDirPath), true);
                    }
                }else if(isMonitorMaster == 0){
                    Map<String, Object> requestParam = new HashMap<>();
                    requestParam.put("fromDirectory", fromDirPath);
                    requestParam.put("toDirectory", toDirPath);
                    // The remote move asks the robot at the server's machine IP to move the
                    // folder, with a timeout of 24 * 60 * 60 * 1000 = 86,400,000 ms; the parsed
                    // response is only printed.
                    String resp = HttpClient.doPostSecurity("moveDirectoryToDirectory", "e-monitor-robot-upgrade", serverInfo.getMachineInfo().getIp(), requestParam, 889032704, 24*60*60*1000);
                    System.out.println(JSON.parseObject(resp));
                }
            } catch (IOException e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Each child of the given folder not named mysql, ignoring case, is moved into the folder
     * given by replacing "sqlupgrade" with "data" in its parent path. public/sqlupgrade/Oracle
     * goes into public/data. The first failed move is rethrown wrapped and stops the remaining
     * moves.
     */
    public static void removeOtherDBFiles(File sqlexecuteDir) throws Exception {
        if(!sqlexecuteDir.exists()){
            return;
        }
        File[] files = sqlexecuteDir.listFiles();
        for (int k = 0; k < files.length; k++) {
            try {
                File f = files[k];
                if (! f.getName().equalsIgnoreCase("mysql")) {
                    String targetDir = f.getParent().replace("sqlupgrade", "data");
                    UpFileUtil.moveDirectoryToDirectory(f, new File(targetDir), true);
                }
            } catch (Exception e) {
                logger.error("", e);
                throw new Exception(e);
            }

        }
    }

    /**
     * Runs one public script against the platform's own database through the Spring JdbcTemplate.
     * It then moves the file to data and logs it in EM. A statement error that cannot be skipped
     * throws; the file then stays in sqlupgrade and no log entry is written. The caller ignores
     * the return value.
     */
    private boolean executeOne(String sqlfile, String serverId, String taskId, boolean dontCheckData, boolean dontCheckSqlData, WSMsgBody wsMsgBody) throws Exception {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        WebSocketUtil webSocket = upTask.webSocket;

        String pgcode = upTask.getUpgradePackages().get(0).getPgCode();

        File fin = new File(sqlfile);

        MicroserviceVersionMapper mvm = new MicroserviceVersionMapper();

        String sqlFileName = fin.getName();

        // The data path comes from the normalised absolute path with "/sqlupgrade/" replaced by
        // "/data/"; a file already there counts as executed.
        boolean dataExsit = new File(UpFileUtil.formatLinuxPath(fin.getAbsolutePath()).replace("/sqlupgrade/", "/data/")).exists();
        boolean sqlDataExsit = sqlFileLogInfoRepo.existInEm(serverId, new File(sqlfile).getName(), "EM");

        // A script already in data (unless dontCheckData) or logged in EM (unless
        // dontCheckSqlData) is not run again; it is only moved into data.
        if((dataExsit && !dontCheckData) || (sqlDataExsit && !dontCheckSqlData)) {
            webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), new File(sqlfile).getName() + "已在运维平台中执行过"), UpTask.targetPage, 20);
            try{
                FileManage.moveFileTo(sqlfile, sqlfile.replace("sqlupgrade", "data"));
            } catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }

        long startTime = System.currentTimeMillis(); // 记录每个脚本的本地时间
        boolean excuteRes = true;
        {
            webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "正在执行运维平台public脚本：" + new File(sqlfile).getName()), UpTask.targetPage, 20);

            // The server's name is read before the script runs and stored in the log entry as the
            // merged service name.
            UpServerInfo upServerInfo = upServerInfoManager.getServerInfosByID(serverId).get(0);
            try (BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(fin), StandardCharsets.UTF_8))) {
                StringBuilder sqlstr = new StringBuilder();
                String readline = "";

                // Lines are joined with a line break and sent when a terminator line arrives or
                // the file ends. "UPDATE t SET a=1;" on one line waits for a later terminator line.
                boolean eof = false;
                // At end of file readline becomes ";", which flushes any statement left without a
                // trailing terminator; for example, a file ending in "INSERT ...)" with no "GO"
                // still runs it.
                while (!eof) {
                    readline = is.readLine();
                    eof = readline == null;
                    readline = eof ? linepara3 : readline.trim();
                    if (readline.equalsIgnoreCase(linepara1) ||
                            readline.equalsIgnoreCase(linepara2) ||
                            readline.equalsIgnoreCase(linepara3)) { // GO / ; 都算行末

                        if (!sqlstr.toString().trim().equals("")) {
                            try {
                                jdbcTemplate.update(sqlstr.toString().trim());
                            } catch (Exception e) {
                                // checkCanSkipError decides from the exception text and the
                                // statement whether to go on. A skippable error moves to the next
                                // line, and the finally block still clears the buffer so the
                                // failed statement is not joined to the next.
                                boolean canSkip = SqlUpgradeStatus.checkCanSkipError(e.toString(),sqlstr.toString().trim());
                                if (canSkip) {//可忽略
                                    webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "执行public脚本" + sqlFileName +"失败，已跳过该脚本！错误信息：" + e.getMessage()), UpTask.targetPage, 20);
                                    continue;
                                } else {
                                    throw e;
                                }
                            } finally {
                                sqlstr.setLength(0); // 清空已执行的语句
                            }
                            // For files named upgrade_*_ver.sql, the package code is written to EM
                            // after every successful statement, not once per file.
                            if (sqlFileName.startsWith("upgrade_") && sqlFileName.endsWith("_ver.sql")) { //如果是upgrade_开头的升级脚本，执行成功尝试更新pgcode
                                mvm.updatePgcodeInEm(pgcode);
                            }
                        }
                    } else {
                        sqlstr.append("\n").append(readline);
                    }

                }

            } catch (Exception e) {
                logger.error("Error executing SQL script: {}", e);
                throw e;
            }
            long endTime = System.currentTimeMillis();
            // Integer division records whole seconds, so a script that took 2,500 ms is logged
            // with expendTime 2.
            long expendTime = (endTime - startTime)/1000;
            // The file is moved before the log entry is added, so if adding the entry fails the
            // script sits in data without a log row and is still skipped next time unless
            // dontCheckData is set.
            FileManage.moveFileTo(sqlfile , sqlfile.replace("sqlupgrade", "data"));

            SqlFileLogInfo sfli = SqlFileLogInfo.Builder()
                    .serverId(serverId).taskId(taskId).pgcode(pgcode)
                    .mergeServiceName(upServerInfo.getServerName())
                    .sqlFileName(sqlFileName)
                    .execTime(TimeUtil.getCurrentTimeString()).expendTime(expendTime).destLocation("EM")
                    .build();
            sqlFileLogInfoRepo.addOne2Em(sfli);
        }
        return excuteRes;
    }

    /**
     * Continuing reuses executeSql; the request's operationType decides whether it resumes at the
     * saved index and whether one failed public script is skipped.
     */
    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return executeSql(request);
    }

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return failed(getClass().getName() + "执行"
                + Thread.currentThread().getStackTrace()[1].getMethodName()
                + "方法失败，状态不匹配！");
    }

}
