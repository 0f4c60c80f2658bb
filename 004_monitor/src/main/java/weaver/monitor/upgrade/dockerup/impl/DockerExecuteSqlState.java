/*
 * Runs the SQL-script stage of a container upgrade; every other handler here returns a
 * state-mismatch failure, except stopUpgrade, continueExecute and productImage. executeSql walks
 * the task's selected servers from the task's current index, running each server's scripts on a
 * worker thread that it joins. It then runs the shared public MySQL scripts through executeOne,
 * runs mongodb scripts for the weaver-im server, grants rights, uninstalls listed services,
 * updates IM config and writes script statistics. The UpTask from the task manager carries the
 * shared progress: the current index, the once-per-task flags for public and mongodb scripts, and
 * the websocket used for progress messages. Scripts that run, or are skipped, move from a
 * sqlupgrade directory to its sibling data directory, and later runs check that directory to avoid
 * executing them again.
 */
package weaver.monitor.upgrade.dockerup.impl;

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
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileLogInfoRepositoryImpl;
import weaver.monitor.upgrade.domain.SqlFileLogInfo;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.SqlFileLogInfoRepository;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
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
 * State object for the execute-sql step. executeSql is synchronized, so overlapping calls on one
 * instance run one after another. The worker-thread field is shared with stopUpgrade, which can
 * stop that worker from another request.
 */
public class DockerExecuteSqlState extends DockerState {
    /**
     * Class-wide log4j logger; progress meant for the upgrade log goes through uplogger instead.
     */
    private static Logger logger = LogManager.getLogger(DockerExecuteSqlState.class);
    /**
     * 执行脚本的线程
     */
    private volatile Thread executesqlThread = null;

    // SqlFileLogInfo仓库，用于记录每个数据库中已经执行了哪些sql补丁文件
    private SqlFileLogInfoRepository sqlFileLogInfoRepo = new SqlFileLogInfoRepositoryImpl();

    /**
     * AI算法集成
     */
    private OperatorService operatorService = new OperatorService();

    /**
     * The three separator lines executeOne recognizes; a trimmed line is compared to each ignoring
     * case, so "go" and "GO" both end a statement.
     */
    final String linepara1 = "GO";
    final String linepara2 = "/";
    final String linepara3 = ";";

    /**
     * Like the other unsupported handlers, builds its failure text from the stack: on common JVMs
     * element 0 is getStackTrace itself, so element 1 names this method, giving text ending in
     * "执行createTask方法失败，状态不匹配！".
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    /**
     * Calls Thread.stop repeatedly until the worker is no longer alive. If no worker was ever
     * started the field is null; the resulting exception is caught and logged, and the task is
     * still removed.
     */
    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        try {
            while (executesqlThread.isAlive()) {
                executesqlThread.stop();
            }
        } catch (Exception e) {
            logger.error("", e);
        }
        // Removing the task is what executeSql's post-join check sees; it then answers "cancelled"
        // with dontNeedRetryBtn set instead of continuing.
        TaskManager.getInstance().removeUpTask(request);
        return successed("取消升级成功!");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    /**
     * Returns null rather than a failure JSON, so a caller receives no status object for this
     * step.
     */
    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return null;
    }

    /**
     * Returns the first failure met, or a success after all stages finish. Each stage either
     * returns early or falls through to the next. The order is: per-server scripts, complement
     * data, public scripts, post-install record, mongodb, grants, uninstalls, IM config, then
     * statistics.
     */
    @Override
    public synchronized JSONObject executeSql(HttpServletRequest request) {
        UpTablesInit upTablesInit = new UpTablesInit();
        MergeModuleManager mergeModuleManager = new MergeModuleManager();
        UpSqlExcludeMapper upSqlExcludeMapper = new UpSqlExcludeMapper();

        // The task id travels as a request attribute, not a parameter, so the caller must set it
        // before dispatching here.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        String closeUnzipCountCheck = UpSettingEnum.CLOSE_UNZIP_COUNT_CHECK.encryptEquals("1") ? "1" : "0";

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        // A non-blank operationType marks a retry or continue. The loop then resumes at the task's
        // stored 1-based index instead of server 1. With five servers and a failure on the third,
        // currentIndex is 3 and the loop restarts at i = 2.
        String retry = Util.null2String(request.getAttribute("operationType"));
        WebSocketUtil webSocket = upTask.webSocket;
        String operation = "";
        String dontExecuteSql = upTask.getDontExecuteSql(); //是否执行脚本
        // Works on a copy of the running server ids, so changes to the task's list during the run
        // don't shift positions inside this loop.
        LinkedList<String> selectedServerIdsList = new LinkedList<>(upTask.getRunningSelectServerIds());
        int size = selectedServerIdsList.size();
        int index = 1;
        if (!Util.isBlank(retry)) {
            index = upTask.getCurrentIndex();
        }
        upTask.setCurrentIndex(index);
        // Any non-empty disableExecuteSql setting suppresses both per-server SQL here and the
        // mongodb stage later.
        String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"), "");

        try {

            // Common-db tables are created before any server is touched; an exception here reaches
            // the outer catch and fails the whole call.
            upTablesInit.initTablesInCommondb();

            // A failed keyword check stops before any script runs.
            boolean verifyKeyword = upSqlExcludeMapper.verifyKeyword();
            if (!verifyKeyword) {
                return failed("校验数据库Sql关键词失败！");
            }

            // The setting picks between ExecuteSqlBatch and ExecuteSqlNew as the per-server worker
            // and is reflected in the operation label sent to the page.
            boolean executesqlbatch = UpSettingEnum.OPEN_EXECUTESQLBATCH.encryptEquals("1");
            operation = executesqlbatch ? "执行脚本(支持批量)" : "执行脚本";
            upTask.setCurrentOperation(operation);

            // The loop index i is 0-based while index is 1-based for display and resume. index is
            // advanced only while it is below size, so after the last server it stays equal to
            // size instead of passing it.
            for (int i = index - 1; i < size; i++) {
                String serverId = selectedServerIdsList.get(i);
                UpProcess upProcess = upTask.getUpProcessById(serverId);
                UpServerInfo serverInfo = upProcess.getUpServerInfo();
                WSMsgBody wsMsgBody = buildWsMsg(serverInfo)
                        .change(operation, "开始执行脚本", percent, index, size);

                String dbname = serverInfo.getMainDb(); //数据库名称

                //无数据库信息的服务不做处理， 直接跳过
                if (Util.isBlank(dbname) || Util.isBlank(serverInfo.getDataId())) {
                    if (index != size) {
                        index++;
                        upTask.setCurrentIndex(index);
                    }
                    webSocket.send(wsMsgBody.change(operation, "基础信息中，该服务不连接数据库，无需执行脚本" + serverInfo.getMainInfoMsg(), percent, index, size), UpTask.targetPage, 2L);
                    continue;
                }
                // Progress is the task's base percent plus index shares of percentBase. If
                // floatDivide(1, 4) gives 0.25, percentBase is 40 and the task percent is 20, then
                // server 2 reports 0.25 × 40 × 2 + 20 = 40.
                percent = MathUtil.floatDivide(1, size) * upTask.getPercentBase() * index + upTask.getPercent();

                // When scripts are switched off, the server's scripts are still moved to data as
                // if executed. A later run without the switch therefore will not pick them up.
                if ("1".equals(dontExecuteSql) || StrUtil.isNotEmpty(disableExecuteSql)) {
                    removeSqlfilesToData(upProcess);

                    webSocket.send(wsMsgBody.change(operation, "已设置不执行脚本，自动跳过所有脚本", percent, index, size), UpTask.targetPage, 2L);
                    if (index != size) {
                        index++;
                        upTask.setCurrentIndex(index);
                    }
                    continue;
                }
                webSocket.send(wsMsgBody.change(operation, "开始执行脚本", percent, index, size), UpTask.targetPage, 2L);

                // Only the first upgrade package decides the package type, so the list must hold
                // at least one package; an SDK (jar) package needs no scripts.
                UpPackageFile upg = upTask.getUpgradePackages().get(0);
                if (PackageTypeEnum.SDK_UP == upg.getPgType()) {
                    webSocket.send(wsMsgBody.change(operation, "JAR包升级，无需执行脚本", percent, index, size), UpTask.targetPage, 2L);
                    if (index != size) {
                        index++;
                        upTask.setCurrentIndex(index);
                    }
                    continue;
                }
                //初始化升级工具相关表
                try {
                    // Creates the upgrade tool's tables in this server's database, then re-reads
                    // the server record. The main database must still be set after initialization;
                    // otherwise this server fails with the exception message.
                    webSocket.send(wsMsgBody.change(operation, "开始初始化升级工具相关表", percent, index, size), UpTask.targetPage, 2L);
                    upTablesInit.initTablesInEc(serverId);
                    List<UpServerInfo> upServerInfoList = upServerInfoManager.getServerInfosByID(serverId);
                    UpServerInfo upServerInfo = upServerInfoList.get(0);
                    if (Util.isEmpty(upServerInfo.getMainDb())) {
                        throw new Exception("初始化升级工具相关表后，服务的库名为空，请检查基础数据！");
                    }
                    webSocket.send(wsMsgBody.change(operation, "初始化升级工具相关表完成", percent, index, size), UpTask.targetPage, 2L);
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed(serverInfo.getMainInfoMsg() + "初始化升级工具相关表失败！" + e.getMessage());
                }

                //执行脚本
                Map<String, Object> params = new HashMap<>();
                // These values let the worker find the task and process and report progress in the
                // same position and label as this loop.
                params.put("taskId", taskId);
                params.put("serverId", serverId);
                params.put("targetPage", UpTask.targetPage);
                params.put("operationType", retry);
                params.put("currentOperation", operation);
                params.put("percent", percent);
                params.put("index", index);
                params.put("total", size);
                try {
                    // A blank main database returns a failure before any worker thread is created
                    // for this server.
                    if (Util.isBlank(upProcess.getUpServerInfo().getMainDb())) {
                        return failed(serverInfo.getMainInfoMsg() + "服务的库名为空，请检查基础数据！");
                    }

                    // The worker runs on its own thread but is joined at once, so this method
                    // still blocks per server. The thread is kept in the field so stopUpgrade can
                    // stop it, and join also returns when it is stopped.
                    if (executesqlbatch) {
                        ExecuteSqlBatch executesql = new ExecuteSqlBatch(params);
                        executesqlThread = new Thread(executesql);
                        executesqlThread.start();
                        executesqlThread.join();
                    } else {
                        ExecuteSqlNew executeSqlNew = new ExecuteSqlNew(params);
                        executesqlThread = new Thread(executeSqlNew);
                        executesqlThread.start();
                        executesqlThread.join();
                    }

                    // A missing task after the join means stopUpgrade removed it. The reply then
                    // asks the page not to show a retry button.
                    if (this.taskManager.getUpTaskByTaskId(taskId) == null) {
                        JSONObject obj = failed("当前任务:" + taskId + "已经被取消！");
                        obj.put("dontNeedRetryBtn", 1);
                        return obj;
                    }

                    // Writes the SQL timing tracker after every server, so timings survive a
                    // failure on a later server.
                    upTask.getSqlExecTimeTracker().writeToFile();
                    // The process's SqlUpgradeStatus decides success. On success the scripts move
                    // to data and the index advances; on failure the index stays, so a retry
                    // reruns this server.
                    if (upProcess.getSqlUpgradeStatus().getUpgradeFinished()) {
                        removeSqlfilesToData(upProcess);

                        webSocket.send(wsMsgBody.change(operation, " 执行服务对应脚本已完成"), UpTask.targetPage, 20L);
                        if (index != size) {
                            index++;
                            upTask.setCurrentIndex(index);
                        }
                    } else {
                        // The error buffer from the process's SqlUpgradeStatus is returned as
                        // errorSqlMsg so the page can show which statement failed.
                        webSocket.send(wsMsgBody.change(operation, " 脚本执行报错，请处理！", percent, index, size), UpTask.targetPage, 20L);
                        JSONObject json = failed(serverInfo.getMainInfoMsg() + "执行脚本报错，请处理！");
                        String errorSqlMsg = Util.null2String(upProcess.getSqlUpgradeStatus().getErrorbuffer());
                        String aiResult = "";
                        
                        // AI集成，异步执行并添加超时处理
                        try {
                            // The error text is sent for AI analysis on the common pool, waiting
                            // at most 5 seconds. A timeout or any other failure yields a fixed
                            // fallback text, and the future itself is not cancelled by the
                            // timeout.
                            CompletableFuture<String> aiFuture = CompletableFuture.supplyAsync(() -> {
                                return operatorService.upgradeAIResult(errorSqlMsg);
                            });
                            
                            // 设置5秒超时
                            aiResult = aiFuture.get(5, TimeUnit.SECONDS);
                            
                        } catch (Exception e) {
                            uplogger.info("AI分析超时，使用默认处理方案");
                            aiResult = "请联系李明处理";
                        }
                        
                        // Because the fallback text is non-blank, the plain error branch is
                        // reached only when the analysis returns blank; otherwise the analysis is
                        // appended after a <br/> tag.
                        if (!Util.isBlank(aiResult)) {
                            json.put("errorSqlMsg",
                                    new StringBuffer(upProcess.getSqlUpgradeStatus().getErrorbuffer()).append("<br/>AI分析结果：").append(aiResult));
                        } else {
                            json.put("errorSqlMsg", errorSqlMsg);
                        }
                        return json;
                    }
                } catch (Exception e) {
                    logger.error("", e);

                    JSONObject json = failed(serverInfo.getMainInfoMsg() + "执行脚本出现异常！" + e.getMessage());
                    return json;
                } finally {
                    // Runs after every outcome of this server, including the early returns. It
                    // polls every 500 ms until the worker ends, then calls stop. If the field is
                    // still null, the exception is caught and logged.
                    try {
                        while (executesqlThread.isAlive()) {
                            Thread.sleep(500);
                            logger.info("executesqlThread isAlive waiting 500ms");
                        }
                        executesqlThread.stop();
                    } catch (Exception e) {
                        logger.error("", e);
                        e.printStackTrace();
                    }
                }
            }

            // 补数据处理
            try {
                // Complement-data processing must succeed before public scripts; its exception
                // message becomes the failure text.
                UpgradeUtil.complementInstallDataProcess(upTask);
            } catch (Exception ex) {
                return failed(ex.getMessage());
            }

            //执行public下的脚本
            if (!upTask.getExecutedPublicSql().get() || upTask.getUpPolicy() != UpPolicyEnum.DEFAULT) {
                // Public scripts run once per task under the DEFAULT policy, tracked by the
                // executed-public flag. Any other policy reruns them on every call and lets
                // executeOne's data and log checks skip finished files.
                for (String serverId : selectedServerIdsList) {
                    //基础版本升级包设置-不检查data和sql文件
                    boolean dontCheckData = UpSettingEnum.DONT_CHECK_DATA.encryptEquals("1");
                    // These settings make executeOne ignore, respectively, an existing file under
                    // data and an existing log row when deciding whether a script already ran.
                    boolean dontCheckSqlData = UpSettingEnum.DONT_CHECK_SQL_DATA.encryptEquals("1");

                    UpProcess upProcess = upTask.getUpProcessById(serverId);
                    UpServerInfo serverInfo = upProcess.getUpServerInfo();
                    // Only the Mysql script directory is executed; it is formatted with forward
                    // slashes, so paths below contain "/sqlupgrade/" for executeOne's replacement.
                    String sqlupgrade_v = UpFileUtil.formatLinuxPath(GCONSTUClient.sqlExecuteRootPath + File.separator + "public" + File.separator + "sqlupgrade" + File.separator + "Mysql" + File.separator);
                    String sqldata_v = GCONSTUClient.sqlExecuteRootPath + File.separator + "public" + File.separator + "data" + File.separator + "Mysql" + File.separator;

                    //将sqlupgrade下非Mysql的数据库脚本目录移到data目录
                    removeOtherDBFiles(new File(GCONSTUClient.sqlExecuteRootPath + File.separator + "public" + File.separator + "sqlupgrade"));
                    // Other database directories were just moved into data, so only Mysql scripts
                    // remain under sqlupgrade for listing.
                    File versionSqlDir = new File(sqlupgrade_v);

                    List<String> sqlList = new ArrayList<>();
                    if (versionSqlDir.exists()) {
                        sqlList = UpFileUtil.getAllFilePath(sqlupgrade_v, ".sql", true, false);
                    }
                    // Sorts by the file-name part from the last slash on, ignoring directories.
                    // "/x/upgrade_a_002.sql" therefore runs after "/y/upgrade_a_001.sql" whatever
                    // folder each sits in.
                    Collections.sort(sqlList, new Comparator<String>() {
                        @Override
                        public int compare(String s1, String s2) {
                            String new1 = s1.substring(UpFileUtil.formatLinuxPath(s1).lastIndexOf("/"));
                            String new2 = s2.substring(UpFileUtil.formatLinuxPath(s2).lastIndexOf("/"));
                            return new1.compareTo(new2);
                        }
                    });

                    String serverName = serverInfo.getServerName();
                    //查询该服务包含的子服务
                    List<String> serviceInclude = mergeModuleManager.queryServiceIncludeByServerName(serverName);
                    // For servers flagged includeEb = 1, the parent server name is added to the
                    // included services. The list is created when the query returned none.
                    if (serverInfo.getIncludeEb() == 1) {
                        if (Util.isEmpty(serviceInclude)) {
                            serviceInclude = new ArrayList<>();
                        }
                        serviceInclude.add(serverInfo.getServerNameParent());
                    }

                    WSMsgBody wsMsgBody = buildWsMsg(serverInfo)
                            .change(operation, "开始执行public脚本," +
                                    "当前" + (dontCheckData ? "不" : "") + "检查data目录记录，" +
                                    "" + (dontCheckSqlData ? "不" : "") + "检查emonitor数据库记录", percent, index, size);

                    for (String sql : sqlList) {
                        String sql_serverName = Util.pickUpServerNameInSqlfilename(sql);
                        String sqlfilename = new File(sql).getName();
                        // A script runs for this server if the service name taken from its file
                        // name is in the included list, or its file name contains the server name.
                        // Scripts starting with "upgrade_weapp-" also run for e10-front. For
                        // server "weaver-im", "upgrade_weaver-im_001.sql" matches by name even
                        // with no included services.
                        if ((Util.isEmpty(serviceInclude) || Util.isBlank(sql_serverName) || !serviceInclude.contains(sql_serverName)) && !sqlfilename.contains(serverName)
                                && !("e10-front".equals(serverName) && sqlfilename.startsWith("upgrade_weapp-"))) {
                            continue;
                        }

                        // A failure returns an error unless the request was a continue. In that
                        // case the failing script is moved to data and skipped, and retry is
                        // cleared, so only one failure is skipped per request.
                        try {
                            //执行public脚本
                            executeOne(sql, serverId, taskId, dontCheckData, dontCheckSqlData, wsMsgBody);
                        } catch (Exception e) {
                            e.printStackTrace();
                            webSocket.send(wsMsgBody.change(operation, "执行public脚本" + sql + "失败！", percent, index, size), UpTask.targetPage, 20L);
                            if ("continue".equalsIgnoreCase(retry)) {
                                uplogger.info("执行public脚本" + sql + "失败！已点击跳过按钮，继续执行下一个脚本！错误信息：" + e.getMessage());
                                // 跳过时，文件移至data目录
                                try {
                                    FileManage.moveFileTo(sql, sql.replace("sqlupgrade", "data"));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                retry = "";
                            } else {
                                JSONObject json = failed(serverInfo.getMainInfoMsg() + "执行public脚本" + sql + "失败！");
                                json.put("errorSqlMsg", e.getMessage());
                                return json;
                            }
                        }
                    }
                }
                // Set only after every selected server's public scripts finished or were skipped;
                // an early return leaves it false so the next call runs them again.
                upTask.getExecutedPublicSql().set(true);
            }

            try {
                // Records a post-install upgrade when the package flag is 1 or its pgCode matches
                // the configured hotfix pgCode. The record stores the task, pgCode and package
                // file name; errors here are logged and do not stop the run.
                UpPackageFile upg = upTask.getUpgradePackages().get(0);
                if (upg.getUpgradeAfterInstall() == 1 || (!Util.isBlank(upg.getPgCode())
                        && upg.getPgCode().equals(PropUtil.getProperties(GCONSTUClient.hotfixUpgradeAfterInstallConfig, "pgCode")))) {
                    UpgradeAfterInstall uai = UpgradeAfterInstall.getInstance();
                    UpgradeAfterInstall.UpgradeAfterInstallJson upgradeAfterInstallJson = uai.loadUpgradeAfterInstallJson();
                    upgradeAfterInstallJson.setTaskId(taskId);
                    upgradeAfterInstallJson.setPgCode(upg.getPgCode());
                    upgradeAfterInstallJson.setPgFileName(upg.getPgFileName());
                    uai.writeFile(upgradeAfterInstallJson);
                }
            } catch (Exception e) {
                uplogger.info("判断是否为安装后升级，出现异常：" + e.getMessage());
                e.printStackTrace();
            }

            //执行mongodb脚本
            if (!upTask.getExecutedMongodb().get() && !UpSettingEnum.DONT_EXECUTE_MONGODB.encryptEquals("1") && StrUtil.isEmpty(disableExecuteSql)) {
                //查找weaver-im服务信息
                UpServerInfo serverInfoIm = null;
                // Mongodb scripts run only through the first selected server named weaver-im, once
                // per task, and only when neither setting disables them.
                for (String serverId : selectedServerIdsList) {

                    UpProcess upProcess = upTask.getUpProcessById(serverId);
                    if (upProcess.getUpServerInfo().getServerName().equals("weaver-im")) {
                        serverInfoIm = upProcess.getUpServerInfo();
                        break;
                    }
                }
                if (serverInfoIm != null) {
                    WSMsgBody wsMsgBody = buildWsMsg(serverInfoIm)
                            .change(operation, "\n开始执行mongodb脚本", percent, index, size);
                    webSocket.sendMongodbExecMsg(wsMsgBody.getCurrentContent() + "(" + taskId + ")", UpTask.targetPage, wsMsgBody);

                    Map<String, Object> params = new HashMap<>();
                    params.put("taskId", taskId);
                    params.put("serverId", serverInfoIm.getServerId());
                    params.put("operationType", retry);
                    params.put("currentOperation", operation);
                    params.put("percent", percent);
                    params.put("index", index);
                    params.put("total", size);

                    try {
                        ExecuteMongodb executeMongodb = new ExecuteMongodb();
                        JSONObject execMongodbRes = executeMongodb.executeMongodb(params);
                        // Status 1 marks mongodb done for the task; status 0 is returned to the
                        // caller unchanged; any other status is reported as unparseable.
                        if (execMongodbRes.getIntValue("status") == 1) {
                            upTask.getExecutedMongodb().set(true);

                            wsMsgBody.change(operation, "执行mongodb脚本已完成");
                            webSocket.sendMongodbExecMsg(wsMsgBody.getCurrentContent() + "(" + taskId + ")", UpTask.targetPage, wsMsgBody);
                        } else if (execMongodbRes.getIntValue("status") == 0) {
                            wsMsgBody.change(operation, execMongodbRes.getString("message"));
                            webSocket.sendMongodbExecMsg(wsMsgBody.getCurrentContent() + "(" + taskId + ")", UpTask.targetPage, wsMsgBody);
                            return execMongodbRes;
                        } else {
                            String errorMsg = "执行mongodb脚本结果，系统无法解析！返回结果：" + execMongodbRes.toJSONString();
                            wsMsgBody.change(operation, errorMsg, percent, index, size);
                            webSocket.sendMongodbExecMsg(wsMsgBody.getCurrentContent() + "(" + taskId + ")", UpTask.targetPage, wsMsgBody);
                            return failed(errorMsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("", e);
                        return failed(serverInfoIm.getMainInfoMsg() + "执行脚本出现异常！" + e.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            // Catches exceptions from all stages above, including the per-server loop, and turns
            // them into one failure message.
            logger.error("", e);
            return failed("脚本执行异常" + e.getMessage());
        }

        //执行脚本后赋权
        try {
            // A null response from the rights SQL counts as success; only a non-null, unsuccessful
            // response fails.
            JsonResponse jsonResponse = DBUtil.runStandAloneRightSql();
            if (jsonResponse != null && !jsonResponse.isSuccess()) {
                return failed("执行脚本后赋权失败,错误信息：" + jsonResponse.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("执行脚本后赋权异常,错误信息：" + e.getMessage());
        }
        //处理serverChange目录下需要卸载的服务
        try {
            // Each file here is a JSON array such as [{"serviceName":"x"}], and each serviceName
            // is deleted through the helper. A file already present under the matching
            // serverChanged path is treated as done and skipped.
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
                    // Blank or empty-array files are skipped but stay in place; the whole
                    // directory is deleted at the end anyway.
                    if (Util.isBlank(jsonStr)) {
                        uplogger.info("卸载服务文件" + unInstallJsonFile + "内容为空，不做处理", true);
                        continue;
                    }
                    JSONArray jsonArray = JSONArray.parseArray(jsonStr);
                    if (jsonArray.isEmpty()) {
                        uplogger.info("卸载服务文件" + unInstallJsonFile + "内容为空，不做处理", true);
                        continue;
                    }
                    for (Object obj : jsonArray) {
                        JSONObject jsonObject = (JSONObject) obj;
                        String singleServiceName = jsonObject.getString("serviceName");
                        uplogger.info("开始删除服务" + singleServiceName);
                        // Deletion results are only logged, so a failed delete for one service
                        // does not stop the others or the file move.
                        JSONObject resJson = helper.deleteOneServer(singleServiceName);
                        uplogger.info(resJson.getString("message"), true);
                    }
                    // 处理完的文件移到serverChanged目录
                    UpFileUtil.moveFile(waitHandleFile, handledFile);
                }

                // The serverChange directory is deleted only when it held files; handled copies
                // survive under serverChanged for the duplicate check.
                UpFileUtil.deleteFileWithForce(unInstallServerFileDir, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("删除服务出现异常：" + e.getMessage());
        }

        // 重启前更新im相关配置
        try {
            // Without a system version in the package, non-baseline packages reload the
            // environment and use its current version. A baseline package keeps the blank value it
            // carries.
            if (!UpSettingEnum.DONT_UPDATE_IMPROP_AFTER_UPGRADE.encryptEquals("1")) {
                ImServerAction instance = ImServerAction.getInstance();
                UpPackageFile upg = upTask.getUpgradePackages().get(0);
                String sysVersion = upg.getSysVersion();
                if (Util.isBlank(sysVersion)
                        && !PackageTypeEnum.BASE_LINE.equals(upg.getPgType())) {
                    TaskManager.reloadEnvInfo();
                    sysVersion = taskManager.envInfo.getSysVersion();
                    uplogger.info("未获取到升级包：" + upg.getPgFileName()
                            + "中的系统版本号，该升级包为非基线升级，使用当前环境中的系统版本号：" + sysVersion);
                } else {
                    uplogger.info("获取到升级包：" + upg.getPgFileName()
                            + "中的系统版本号：" + sysVersion);
                }
                ImServerAction.UpdateImPropResult result = instance.updateImPropAfterUpgrade(sysVersion);
                if (result.isSuccess()) {
                    uplogger.info("重启前更新IM配置成功：" + result.getMsg());
                } else {
                    return failed("重启前更新IM配置失败：" + result.getMsg());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("重启前更新IM配置出现异常：" + e.getMessage());
        }

        // 各个服务和对应升级包进行sqlfileloginfo表统计
        int allServerIdsSize = upTask.getSelectedServerIdsList().size();
        int currentBatch = upTask.getCurrentBatch();
        // Statistics run only when the current batch number equals the count of all selected
        // servers, so earlier batches skip them; failures are only logged.
        if (allServerIdsSize == currentBatch) {
            try {
                uplogger.info("开始统计升级脚本信息", true);
                countSqlFileLogInfo4AllDb(taskId);
            } catch (Exception e) {
                uplogger.info("统计升级脚本信息异常" + e.getMessage(), true);
                e.printStackTrace();
            }
        }

        return successed("脚本执行已完成");
    }

    /**
     * 统计所有服务的
     * GCONSTUClient.sqlExecuteRootPath + "public"
     * + File.separator + "sqlfileloginfoChange" 下生成sqlfileloginfoMsg.json文件
     * + File.separator + "sqlfileloginfoChangeHis" 下生成sqlfileloginfoMsg_日期_taskId.json文件
     *
     * @param taskId
     */
    public static void countSqlFileLogInfo4AllDb(String taskId) {
        // Builds one JSON with the message, the creation time and the task id, and overwrites a
        // fixed sqlfileloginfoMsg.json. It then copies that file to a history name carrying the
        // date and task id, so each run keeps its own copy; errors are logged, not thrown.
        try {
            JSONObject sqlfileloginfoMsg = UpHelper.getSqlfileloginfoMsgInEc2(null);

            JSONObject resJson = new JSONObject();
            resJson.put("sqlfileloginfoMsg", sqlfileloginfoMsg);
            resJson.put("createTime", Util.getCurrentTimeString());
            resJson.put("taskId", taskId);
            String pretty = JSONObject.toJSONString(resJson, true);

            String sqlfileloginfoMsgPath = GCONSTUClient.sqlExecuteRootPath + "public"
                    + File.separator + "sqlfileloginfoChange" + File.separator + "sqlfileloginfoMsg.json";
            fileUtils.write(new File(sqlfileloginfoMsgPath), pretty, "UTF-8");
            String sqlfileloginfoMsgPathHistory = GCONSTUClient.sqlExecuteRootPath + "public"
                    + File.separator + "sqlfileloginfoChangeHis" + File.separator + "sqlfileloginfoMsg_" + Util.getCurrentDateString() + "_" + taskId + ".json";

            UpFileUtil.copyFile(new File(sqlfileloginfoMsgPath), new File(sqlfileloginfoMsgPathHistory));
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
        }
    }

    /**
     * 将服务sqlupgrade目录下各数据库类型的脚本目录移动到data目录
     *
     * @param upProcess
     */
    public void removeSqlfilesToData(UpProcess upProcess) {
        // Monitor-master value 1 moves directories on this machine, 0 asks the remote robot over
        // HTTP, and any other value moves nothing.
        int isMonitorMaster = upProcess.getInMonitorMaster();
        UpServerInfo serverInfo = upProcess.getUpServerInfo();
        LinkedHashMap<String, String> map = DBTypeEnum.getDbTypeEnumMap();
        List<String> needRemoveDir = new ArrayList<>();
        try {
            File sqlupgrade_dir = new File(UpFileUtil.formatLinuxPath(GCONSTUClient.sqlExecuteRootPath + File.separator + "public" + File.separator + "sqlupgrade"));
            // Collects the public sqlupgrade subdirectories whose lower-cased names are keys of
            // the database-type map, e.g. "mysql" for a "Mysql" folder.
            if (sqlupgrade_dir.exists()) {
                File[] files = sqlupgrade_dir.listFiles();
                for (File f : files) {
                    String sqldir = f.getName().toLowerCase();
                    if (map.containsKey(sqldir)) {
                        needRemoveDir.add(sqldir);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        }
        // When no known database directory is found, or listing failed, every database type in the
        // map is processed instead.
        if (Util.isEmpty(needRemoveDir)) {
            needRemoveDir = new ArrayList<>(map.keySet());
        }

        // The server's own script root under webapps/ROOT/WEB-INF/classes is where directories
        // move from sqlupgrade/<type> to data.
        String sqlBaseDir = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator;

        for (String key : needRemoveDir) {
            String dbtype = map.get(key);

            // The map's value, not the lower-cased key, names the directory, so the directory's
            // on-disk case comes from DBTypeEnum.
            String fromDirPath = UpFileUtil.formatLinuxPath(sqlBaseDir + "sqlupgrade" + File.separator + dbtype);
            String toDirPath = UpFileUtil.formatLinuxPath(sqlBaseDir + "data");

            try {
                if (isMonitorMaster == 1) {
                    File fromDir = new File(fromDirPath);
                    if (fromDir.exists()) {
                        UpFileUtil.moveDirectoryToDirectory(fromDir, new File(toDirPath), true);
                    }
                } else if (isMonitorMaster == 0) {
                    Map<String, Object> requestParam = new HashMap<>();
                    requestParam.put("fromDirectory", fromDirPath);
                    requestParam.put("toDirectory", toDirPath);
                    // For a remote server the move is requested from the e-monitor-robot-upgrade
                    // service at the server's machine IP; the response is only printed, not
                    // checked.
                    String resp = HttpClient.doPostSecurity("moveDirectoryToDirectory", "e-monitor-robot-upgrade", serverInfo.getMachineInfo().getIp(), requestParam, 889032704, 86400000);
                    System.out.println(JSON.parseObject(resp));
                }
            } catch (IOException e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Moves every child of the given sqlupgrade directory except mysql (any case) into the sibling
     * data directory. For example, .../public/sqlupgrade/Oracle ends up as .../public/data/Oracle.
     * The first failure stops the loop and is rethrown wrapped; a missing directory returns at
     * once.
     */
    public static void removeOtherDBFiles(File sqlexecuteDir) throws Exception {
        if (!sqlexecuteDir.exists()) {
            return;
        }
        File[] files = sqlexecuteDir.listFiles();
        for (int k = 0; k < files.length; k++) {
            try {
                File f = files[k];
                if (f.getName().equalsIgnoreCase("mysql")) { //Mysql目录保留
                    continue;
                }

                String targetDir = f.getParent().replace("sqlupgrade", "data");
                UpFileUtil.moveDirectoryToDirectory(f, new File(targetDir), true);
            } catch (Exception e) {
                logger.error("", e);
                throw new Exception(e);
            }
        }
    }

    /**
     * Runs one public script against the application's own JdbcTemplate, not against the server's
     * database. It returns true both when the script was already run and when it runs now, and
     * throws on the first statement error that cannot be skipped.
     */
    private boolean executeOne(String sqlfile, String serverId, String taskId, boolean dontCheckData, boolean dontCheckSqlData, WSMsgBody wsMsgBody) throws Exception {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        WebSocketUtil webSocket = upTask.webSocket;
        String pgcode = upTask.getUpgradePackages().get(0).getPgCode();
        File fin = new File(sqlfile);
        MicroserviceVersionMapper mvm = new MicroserviceVersionMapper();
        String sqlFileName = fin.getName();

        //检查并判断是否执行过该脚本
        boolean dataExsit = new File(UpFileUtil.formatLinuxPath(fin.getAbsolutePath()).replace("/sqlupgrade/", "/data/")).exists();
        boolean sqlDataExsit =
                sqlFileLogInfoRepo.existInEm(serverId, new File(sqlfile).getName(), "EM");
        // An already-run script is moved to data without executing; a failed move is only printed,
        // so the file may stay under sqlupgrade.
        if ((dataExsit && !dontCheckData) || (sqlDataExsit && !dontCheckSqlData)) {
            webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), new File(sqlfile).getName() + "已在运维平台中执行过"), UpTask.targetPage, 20L);
            //已执行过的脚本移到data目录
            try {
                FileManage.moveFileTo(sqlfile, sqlfile.replace("sqlupgrade", "data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        long startTime = System.currentTimeMillis();
        boolean excuteRes = true;
        webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "正在执行运维平台public脚本：" + new File(sqlfile).getName()), UpTask.targetPage, 20L);

        // Server info is read here only to name the merged service in the log record written after
        // execution.
        List<UpServerInfo> upServerInfoList = upServerInfoManager.getServerInfosByID(serverId);
        UpServerInfo upServerInfo = upServerInfoList.get(0);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(fin), StandardCharsets.UTF_8))) {
            // 逐行读取文件内容，遇到分隔行时执行累积的语句
            String readline;
            StringBuilder sqlstr = new StringBuilder();
            // A statement ends at a line whose trimmed text is exactly GO, / or ; in any
            // case, or at the end of the file. Every other line is appended after a line break, so
            // "insert into t values (1)" followed by a line ";" runs as "insert into t values (1)".
            // A semicolon at the end of a text line does not split.
            boolean eof = false;
            // At end of file the missing line is replaced by the ";" separator, so text left in
            // the buffer is executed once more before the loop ends.
            while (!eof) {
                readline = reader.readLine();
                eof = readline == null;
                readline = eof ? linepara3 : readline.trim();
                if (readline.equalsIgnoreCase(linepara1)
                        || readline.equalsIgnoreCase(linepara2)
                        || readline.equalsIgnoreCase(linepara3)) {
                    if (!sqlstr.toString().trim().equals("")) {
                        //执行累积的语句
                        try {
                            // The buffer is trimmed before execution, so the leading line break
                            // added by the append below does not reach the database.
                            jdbcTemplate.update(sqlstr.toString().trim());
                        } catch (Exception e) {
                            // 跳过自定义此错误
                            boolean canSkip = SqlUpgradeStatus.checkCanSkipError(e.toString(), sqlstr.toString().trim());
                            if (canSkip) {
                                webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "执行public脚本" + sqlFileName + "失败，已跳过该脚本！错误信息：" + e.getMessage()), UpTask.targetPage, 20L);
                                continue;
                            } else {
                                throw e;
                            }
                        } finally {
                            sqlstr.setLength(0);
                        }
                        //版本脚本执行后更新pgcode
                        if (sqlFileName.startsWith("upgrade_") && sqlFileName.endsWith("_ver.sql")) {
                            mvm.updatePgcodeInEm(pgcode);
                        }
                    }
                } else {
                    // Every non-separator line, comments and blank lines included, joins the
                    // current statement after a line break.
                    sqlstr.append("\n").append(readline);
                }
            }
        } catch (Exception e) {
            // 处理读取文件异常
            logger.error("Error executing SQL script: {}", e);
            throw e;
        }

        long endTime = System.currentTimeMillis();
        // Elapsed time is kept in whole seconds by integer division, so 2500 ms is recorded as 2.
        long expendTime = (endTime - startTime) / 1000;
        //将脚本从sqlupgrade移动到data
        FileManage.moveFileTo(sqlfile, sqlfile.replace("sqlupgrade", "data"));


        // The record is stored with destination EM, which is what existInEm checks on later runs
        // to skip this file.
        SqlFileLogInfo sfli = SqlFileLogInfo.Builder().serverId(serverId).
                taskId(taskId).pgcode(pgcode).mergeServiceName(upServerInfo.getServerName())
                .sqlFileName(sqlFileName).execTime(TimeUtil.getCurrentTimeString())
                .expendTime(expendTime).destLocation("EM").build();
        sqlFileLogInfoRepo.addOne2Em(sfli);

        return excuteRes;
    }

    /**
     * Resuming re-enters executeSql with the same request; the request's operationType attribute
     * decides where the loop restarts and whether one public-script failure is skipped.
     */
    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return executeSql(request);
    }

    /**
     * This step does not perform the final work; the request is refused with the state-mismatch
     * failure.
     */
    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

}
