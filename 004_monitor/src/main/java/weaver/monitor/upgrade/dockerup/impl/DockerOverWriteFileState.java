/*
 * Runs the file-overwrite stage of a Docker upgrade task as a shared singleton state, and answers
 * every other stage action with a state-mismatch failure. overwriteFile walks the task's selected
 * servers from the task's current index. The master node is overwritten in-process by
 * overwriteMasterFile, and other nodes are handled by posting the same job to their agent over
 * HTTP. Each success is followed by a front-version refresh, discard-jar and duplicate-jar
 * handling, a saved jar list and a background file scan. overwriteMasterFile copies the unpacked
 * patch over the install path, fills jars from jarList files, deletes del_his-listed files and
 * cleans SQL files. Progress and position live on the UpTask, so continueExecute can resume at the
 * server that failed.
 */
package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.split.SplitCommonHelper;
import weaver.monitor.rule.common.ui.fileMonitor.services.FileMonitorService;
import weaver.monitor.rule.common.ui.util.ImUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.upgrade.util.UpLinuxFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.domain.JarVersionInfo;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.common.UpgradeUtil;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeReportMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.SqlFileUtils;
import weaver.monitor.util.Util;
import weaver.monitor.util.UtilShell;

public class DockerOverWriteFileState extends DockerState {

    /**
     * Private so that the static instance below is the only object of this state; callers reach it
     * through getInstance.
     */
    private DockerOverWriteFileState(){}

    /**
     * A single shared instance serves every task, so per-task data is kept on the UpTask found
     * through taskManager rather than in fields here.
     */
    private static final DockerOverWriteFileState instance = new DockerOverWriteFileState();



    public static DockerOverWriteFileState getInstance(){
        return instance;
    }
    /**
     * Local logger for stack traces; user-facing upgrade progress goes through the inherited
     * uplogger and the task's web socket instead.
     */
    private static Logger logger = LogManager.getLogger(DockerOverWriteFileState.class);
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        // Element 1 of the current thread's stack trace is this method itself (element 0 is
        // getStackTrace), so the failure text names the class and the refused action. The text
        // means roughly "executing this method failed, state does not match". The same pattern is
        // used by every other refused action in this class.
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }


    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }


    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }


    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }



    /**
     * Stage label sent with every progress message. fillJarFileHandle and deleteFileListHandle
     * read this field, while overwriteMasterFile reads the label back from the task into a local
     * of the same name. Both hold this value because overwriteFile stores it on the task first.
     */
    public String currentOperation = "覆盖升级包文件";

    /**
     * Synchronized on the singleton, so only one overwrite pass runs at a time across all tasks.
     * That also keeps the inherited percent field it writes from interleaving between callers. The
     * result is the helper's success or failure JSON. A per-server failure adds continue and retry
     * prompts and leaves the task's current index on that server, so a later call resumes there.
     */
    @Override
    public synchronized JSONObject overwriteFile(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        // A blank operationType marks a fresh start at server 1. Any other value, as on a
        // continue, resumes from the index stored on the task.
        String operationType = Util.null2String(request.getAttribute("operationType"));
        // Read once with default "1" and handed unchanged to both the master overwrite and every
        // agent request.
        String refreshFrontVersion = UpSettingEnum.REFRESH_FRONT_VERSION.getPropVal("1");
        // Used only after a successful server, to persist the jar list found after the upgrade.
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
        // A blank task id fails before any lookup, and a task that is no longer registered fails
        // just below. Neither case touches progress.
        if(Util.isBlank(taskId)){
            return this.failed("未找到要升级的任务!");
        }
        //---------- 获取本次升级任务
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if(upTask==null){
            //保持失败状态
            return this.failed("后台未找到本次升级的进程,请重新升级!");
        }


        //配置了跳过覆盖文件时，直接设置本阶段进度并返回
        String continueOverwriteFile = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "continueOverwriteFile"),"0");
        // Setting from the Docker config file, treated as "0" when absent. With "1", progress
        // jumps to the stage's base percent and no server is touched. This return comes before
        // setCurrentOperation, so the task keeps its previous label.
        if("1".equals(continueOverwriteFile)){
            upTask.setPercent(upTask.getPercentBase());
            return this.successed("跳过覆盖文件");
        }

        upTask.setCurrentOperation(currentOperation);
        WebSocketUtil webSocket = upTask.webSocket;
        // Copied into a new list so the loop indexes a fixed snapshot even if the task's running
        // list changes meanwhile.
        LinkedList<String> selectedServerIds = new LinkedList<String>(upTask.getRunningSelectServerIds());
        JSONObject obj=null;
        int total = selectedServerIds.size();
        // index is 1-based into the snapshot. For example, resuming with a stored index of 3 out
        // of 5 servers starts the loop at i = 2, the third server.
        int index = Util.isBlank(operationType)?1:upTask.getCurrentIndex();
        // Only a fresh start writes the index back. A resume keeps the stored value, which the
        // original comment ties to avoiding a jumping progress bar when the page is reopened from
        // the log.
        if(index==1){//忽略不是初次执行情况下的进度值,避免从日志重新打开界面时进度条抖动
            upTask.setCurrentIndex(index);
        }

        //---------- 【优化点】：这里可以考虑修改外包工具包代码，将外包工具包更新操作分离出来，目前放在这里操作
        //----------如果未要求禁止更新e10-allinone-tools-latest工具， 优先更新e10-allinone-tools-latest工具！
        if(!UpSettingEnum.DONT_UPDATE_E10_ALLINONE_TOOLS.encryptEquals("1")){
            // The tools update runs once per call, before any server is overwritten.
            JSONObject updateE10AllinoneToolsRes = this.helper.updateE10AllinoneTools(GCONSTUClient.allinoneToolsPath);
            if(updateE10AllinoneToolsRes!=null){
                uplogger.info("更新e10-allinone-tools-latest工具结果："+updateE10AllinoneToolsRes.getString("message"));
            }else{
                uplogger.info("更新e10-allinone-tools-latest工具失败！");
            }
        }

        //遍历更新（进入循环覆盖包文件）
        for(int i=index-1;i<total;i++){
        	
            // i and index move together: both advance by one after each successful server, so
            // index stays equal to i + 1. The exception is the last server, where index stays at
            // total.
            String serverId = selectedServerIds.get(i);
            // The process object supplies server info, master flag, restart need, database type
            // and the jar list saved later.
            UpProcess upProcess = upTask.getUpProcessById(serverId);    //根据serverId获取本次升级的操作对象
            UpServerInfo upServerInfo = upProcess.getUpServerInfo();    //根据upProcess获得upServerInfo
            int isMonitorMaster = upProcess.getInMonitorMaster();       //是否为主服务器
            // Agent address for non-master nodes, also written into the duplicate-jar report.
            String ip = upServerInfo.getMachineInfo().getIp();  //拿到ip后 httpClient请求代理服务器返回信息进行相应处理（判断代理是否正常）
            // The stage's base percent is spread evenly over the servers and added to the task's
            // running percent. If floatDivide(1, 4) gives 0.25, with a base of 20, a task percent
            // of 40 and index 2, the value is 0.25*20*2+40 = 50.
            percent = (float) MathUtil.floatDivide(1, total)*upTask.getPercentBase()*index+upTask.getPercent(); //此步骤当前的整体占比进度值
            WSMsgBody wsMsgBody = buildWsMsg(upServerInfo).change(currentOperation, "开始进入覆盖相关处理阶段...", percent, index, total);
            // Announces the start of this server's overwrite. The same message body is reused for
            // every later progress message about the server.
            webSocket.send(wsMsgBody, UpTask.targetPage, 2L);
            // Duplicate jars are deleted automatically only for a server that needs a restart, and
            // only while the setting is not "0". A "0" setting forces "0" for every server.
            String autoDeleteDuplicateJar = upProcess.getNeedRestartServer() ? "1" : "0";
            if(UpSettingEnum.AUTO_DELETE_DUPLICATE_JAR.getPropVal("1").equals("0")){
                autoDeleteDuplicateJar = "0";
            }
            try{
                //【IM重复配置文件】 ：weaver-im-config.xml 需在覆盖之前更新
                if("weaver-im".equalsIgnoreCase(upServerInfo.getServerName())){
                    try{
                        boolean upgradeRes = ImUtil.upgradeIMConfig(request, null);
                        uplogger.info("更新weaver-im配置文件完成，返回结果为："+upgradeRes, true);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // dbtype may stay null. It is filled from the common database config, or, after an
                // exception, from the process's database type when a main database is configured.
                // Null is then passed on as is.
                String dbtype=null;
                try {
                    UpDBUtils dBUtils = new UpDBUtils();
                    dbtype = dBUtils.getCommondbOrgindbtype().toLowerCase();
                } catch (Exception e) {
                    e.printStackTrace();
                    uplogger.info("获取数据库类型失败，异常信息："+e+"，尝试通过其他方式重新获取", true);
                    //如果从配置文件中为空，直接读取dbtype属性
                    if(Util.isBlank(dbtype) && !Util.isBlank(upServerInfo.getMainDb())){
                        DBTypeEnum dbTypeEnum = upProcess.getDbtype();
                        if(dbTypeEnum!=null){
                            dbtype = dbTypeEnum.orgindbType().toLowerCase();
                        }
                    }
                }
                //如果是主节点,优先进行覆盖
                if(1==isMonitorMaster){
                    request.setAttribute("total",total);
                    request.setAttribute("index",index);
                    request.setAttribute("percent",percent);
                    request.setAttribute("refreshFrontVersion",refreshFrontVersion);
                    request.setAttribute("autoDeleteDuplicateJar",autoDeleteDuplicateJar);
                    request.setAttribute("dbtype",dbtype);
                    obj = this.overwriteMasterFile(request,serverId);
                }else{
                    // Other nodes get the same inputs as a parameter map posted to their agent,
                    // plus batch position, serialized server info and the stage label.
                    Map<String,Object> params = new HashMap<>();
                    params.put("taskId",taskId);
                    params.put("serverId",serverId);
                    params.put("targetPage", UpTask.targetPage);
                    params.put("total",total);
                    params.put("index",index);
                    params.put("percent",percent);
                    params.put("currentBatch",upTask.getCurrentBatch());
                    params.put("totalBatch",upTask.getSelectedServerIdsList().size());
                    params.put("refreshFrontVersion",refreshFrontVersion);
                    params.put("autoDeleteDuplicateJar",autoDeleteDuplicateJar);
                    params.put("upServerInfo",upServerInfo.toJSONObject());
                    params.put("currentOperation", currentOperation);
                    params.put("useThreadTypeUpgrade", "0");
                    params.put("dbtype",dbtype);
                    // The last argument computes to 86,400,000, one day in milliseconds.
                    String resp = HttpClient.doPostSecurity(Status.OVERWRITE_FILE.getKey(), "e-monitor-robot-upgrade", ip, params, 889032704, 24 * 60 * 60 * 1000);
                    // An empty agent response counts as a failed overwrite and names the agent IP
                    // to check.
                    if(Util.isBlank(resp)){
                        obj = this.failed("未获取到代理覆盖文件结果，覆盖文件失败,请检查代理"+ip+"是否正常！");
                    }else{
                        obj = JSON.parseObject(resp);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                obj = this.failed("覆盖升级包文件步骤出错!"+e.getMessage());
                logger.error("",e);
            }
            //加上强制终止退出功能时，强制终止直接删除任务,当删除任务后，此时当前升级线程已不存在，直接退出升级。
            if(taskManager.getUpTaskByTaskId(taskId)==null){
                obj = this.failed("当前任务:"+taskId+"已经被取消！");
                obj.put("dontNeedRetryBtn",1);
                return obj;
            }

            //相应返回结果处理，
            if(obj.getIntValue("status")==1){
                //更新前端版本
                if("e10-front".equalsIgnoreCase(upServerInfo.getServerName())){
                    try{
                        UpgradeUtil.frontendVersionRefresh(upTask, serverId);
                    }catch (Exception e){
                        e.printStackTrace();
                        return this.failed("刷新前端版本号失败："+e.getMessage());
                    }
                }

                try{
                    //【处理discardJarList.txt文件，根据文件删除本次升级指定jar文件】
                    webSocket.send(wsMsgBody.change(currentOperation, "开始根据discardJarList.txt删除本次升级指定jar文件"), UpTask.targetPage, 200L);
                    // Deletes the jars listed for this server in discardJarList.txt. A non-1
                    // status or an exception aborts the whole stage at this server.
                    JSONObject handleDiscardJars = JarHandler.handleOneServerDiscardJars(taskId, serverId);
                    if(handleDiscardJars.getIntValue("status")!=1){
                        return this.helper.failed(handleDiscardJars.getString("message"));
                    }
                    webSocket.send(wsMsgBody.change(currentOperation, "根据discardJarList.txt删除本次升级指定jar文件成功！"), UpTask.targetPage, 200L);
                }catch(Exception e){
                    e.printStackTrace();
                    String msg = upServerInfo.getMainInfoMsg() + "处理discardJarList.txt文件出现异常：" + e.getMessage();
                    uplogger.info(msg, true);
                    webSocket.send(wsMsgBody.change(currentOperation, msg), UpTask.targetPage, 0L);
                    return this.helper.failed(msg);
                }

                //【处理重复jar包】
                try {
                    // The boolean decides whether found duplicates are also removed. The dupJars
                    // entry is cast unchecked to a list of JarVersionInfo.
                    JSONObject dupJarsJson = JarHandler.handleOneServerDuplicateJars(serverId, autoDeleteDuplicateJar.equals("1"));
                    List<JarVersionInfo> dupJars = (List<JarVersionInfo>) dupJarsJson.get("dupJars");   //获取重复jar包
                    List<String> duplicateJars = null;
                    if (!Util.isEmpty(dupJars)) {
                        //转换格式，有重复jar包则发送通知
                        duplicateJars = dupJars.stream().map(o->o.getJarName()).collect(Collectors.toList());
                        // The text says whether the SDK check (useSdkCheck == 1) or the fallback
                        // jar logic was used, and whether duplicates were auto-handled.
                        webSocket.send(wsMsgBody.change(currentOperation, (JarHandler.useSdkCheck==1?"【使用SDK工具】":"【使用Jar包兜底逻辑】")
                                +"检测到可能存在jar包冲突"+(autoDeleteDuplicateJar.equals("1")?"【已自动处理】":"【未处理】")+"："+Util.null2String(dupJarsJson.getString("message")), percent, index, total), UpTask.targetPage, 100L);
                    } else {
                        //无重复jar包
                        webSocket.send(wsMsgBody.change(currentOperation, "未检测到Jar包冲突", percent, index, total), UpTask.targetPage, 100L);
                    }

                    //保存 重复jar包报告
                    UpgradeReportMapper upgradeReportMapper = new UpgradeReportMapper();
                    // A report is saved only when duplicates exist. Its title carries the count,
                    // for example 3 names gives a total of 3. The detail holds every duplicate
                    // name.
                    if (!Util.isEmpty(duplicateJars)) {//有重复jar包时才生成报告
                        JSONObject detailJson = new JSONObject();
                        detailJson.put("duplicateJars", duplicateJars);//会返回所有的重复jar包，后续如需要区分可通过包名进行区分
                        int count = duplicateJars.size();
                        UpgradeReport upReport = new UpgradeReport();
                        upReport.setServerId(serverId);
                        upReport.setServerName(upServerInfo.getServerName());
                        upReport.setTaskId(upTask.getTaskId());
                        upReport.setReportType(UpgradeReport.ReportEnum.JAR_DUPLICATE);
                        upReport.setDetail(detailJson.toJSONString());
                        upReport.setIp(ip);
                        upReport.setTitle((JarHandler.useSdkCheck==1?"【使用SDK工具】":"【使用Jar包兜底逻辑】")+"检测到可能存在jar包冲突,共计" + count + "个"+(autoDeleteDuplicateJar.equals("1")?"【已自动处理】":"【未处理】"));
                        upgradeReportMapper.saveOrUpgrade2Em(upReport);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = upServerInfo.getMainInfoMsg() + "处理重复jar包出现异常："+e.getMessage();
                    uplogger.info(msg, true);
                    webSocket.send(wsMsgBody.change(currentOperation, msg, percent, index, total), UpTask.targetPage, 0L);
                    return this.helper.failed(msg);
                }

                //保存升级后的jar包列表作为targetJars
                try{
                    // Records the post-upgrade jar list on the process and in the store when
                    // non-empty. A failure here is only reported and logged, so the stage still
                    // continues.
                    List<String> targetJars = JarHandler.getOneServerJars(serverId, true);
                    if(!Util.isEmpty(targetJars)){
                        upProcess.setTargetJars(targetJars);
                        upProcessRepository.insertOrUpdateInEm(upProcess);
                    }
                    webSocket.send(wsMsgBody.change(currentOperation, "保存升级后jar包列表成功！"), UpTask.targetPage, 0L,true);
                }catch (Exception e){
                    webSocket.send(wsMsgBody.change(currentOperation, "保存升级后jar包列表失败！"), UpTask.targetPage, 0L,true);
                    e.printStackTrace();
                    uplogger.info("保存升级后jar包列表失败："+e, true);
                }

                //如果成功,进入下一个机器
                if(index!=total){
                    index++;
                    upTask.setCurrentIndex(index);
                }

                // Starts the file-change scan for this server on its own thread, so the loop does
                // not wait for it.
                this.doCheckFileChangeScan(serverId);
            } else{
                // A failed server stops the loop and returns. A new failure object replaces the
                // returned one, keeping only its message, prefixed with the server's info, and
                // adding the continue and retry prompts for the user.
                logger.error("覆盖文件失败,失败返回信息："+obj.toJSONString());
                //覆盖失败，返回continue/retry选项等待用户处理
                webSocket.send(wsMsgBody.change(currentOperation, "覆盖升级包文件失败！", percent, index, total), UpTask.targetPage, 0L, true);
                obj = this.failed(Util.null2String(obj.getString("message")));
                obj.put("continue", "选择继续,系统将尝试再次覆盖剩余文件!");
                obj.put("retry", "选择重试,系统将尝试重新覆盖所有文件");
                obj.put("message",upServerInfo.getMainInfoMsg() + Util.null2String(obj.getString("message")));
                //websocket异常通知
                webSocket.send(wsMsgBody.change(currentOperation, obj.getString("message"), percent, index, total), UpTask.targetPage, 2L);
                return obj;//返回失败状态，等待用户设置
            }
        }
        //全部覆盖完成后处理
        UpgradeUtil.secondaryPathUpdate(upTask);

        return this.successed("覆盖成功！");
    }

    //进入文件扫描服务线程， 在次线程进行文件扫描，
    public void doCheckFileChangeScan(String serverId){
        Thread thread = new Thread(()->{
            try {
                FileMonitorService fileMonitorService = new FileMonitorService();
                fileMonitorService.upgradeEndHandler(serverId);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("",e);
            }
        });
        thread.start();
    }

    /**
     * Expects the taskId, index, total, percent and dbtype request attributes set by
     * overwriteFile; a missing index, total or percent fails on unboxing. Most failures come back
     * as a failed JSON. Exceptions after the main try, such as from the SQL cleanup, reach the
     * caller, where overwriteFile turns them into a failure.
     */
    public JSONObject overwriteMasterFile(HttpServletRequest request,String serverId){
        String taskId = (String) request.getAttribute("taskId");
        String refreshFrontVersion = (String) request.getAttribute("refreshFrontVersion");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        UpProcess upProcess = upTask.getUpProcessById(serverId);
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        WebSocketUtil webSocket = upTask.webSocket;
        String currentOperation = upTask.getCurrentOperation();
        int index, total;
        float percent;
        index = (Integer)request.getAttribute("index");
        total = (Integer)request.getAttribute("total");
        percent = (Float)request.getAttribute("percent");
        String dbtype = (String)request.getAttribute("dbtype");

        WSMsgBody wsMsgBody = new WSMsgBody(upServerInfo);
        String unzipTempPath;
        String jarDir = "";
        try{
            webSocket.send(wsMsgBody.change(currentOperation, "开始覆盖升级包文件...", percent,index,total), UpTask.targetPage, 200L);
            // The patch for this server is expected at the unzip temp path plus ecology, the
            // project name and a trailing separator. The trailing separator lets later code append
            // names such as upflag or change-info directly.
            unzipTempPath = GCONSTUClient.getUnzipTempPath(serverId)+"ecology"+ File.separator+upServerInfo.getProjectName()+File.separator;
            if(!new File(unzipTempPath).exists()){
                return this.failed("无法覆盖文件,升级包中未找到对应服务目录"+upServerInfo.getProjectName()+"!请检查补丁包是否正确!");
            }
            // Install path in Linux form, the base for every target path built below.
            String installPath = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath());

            //【覆盖build包的问题】  覆盖build目录中的每个项目
            if(upServerInfo.getProjectName().equalsIgnoreCase("build")){
                File[] unzipWebProjectDirs = new File(unzipTempPath).listFiles();
                for (int i = 0; i < unzipWebProjectDirs.length; i++) {
                    File unzipWebProjectDir = unzipWebProjectDirs[i];
                    //--------------- 1.1如果是单个文件，则复制覆盖
                    if(!unzipWebProjectDir.isDirectory()){
                        upProcess.getFileOperation().copyFile(unzipWebProjectDir , new File(UpFileUtil.formatLinuxPath(installPath + File.separator + unzipWebProjectDir.getName())), webSocket, UpTask.targetPage);
                    }else{
                        //--------------- 1.2如果是 web项目 webroot目录下的文件夹（需要特殊处理） 如： web/Formdesinger
                        String webProjectName = unzipWebProjectDir.getName();
                        String targetServerDir = UpFileUtil.formatLinuxPath(installPath + File.separator + webProjectName);
                        upProcess.getFileOperation().copyDirectory(unzipWebProjectDir.getAbsolutePath() , targetServerDir, webSocket, UpTask.targetPage);
                    }
                }
            }else{
                //【IM使用rsync覆盖，其他服务使用java覆盖】
                if("weaver-im".equalsIgnoreCase(upServerInfo.getServerName())
                        || "weaver-im-leveldb".equalsIgnoreCase(upServerInfo.getServerName())){
                    //补丁包中有upflag目录文件
                    boolean hasUpDisplaceFile = false;
                    // A full-replacement request is any file in the patch's upflag directory whose
                    // name ends with up_displace.txt. A missing upflag directory gives null and
                    // means no request.
                    File[] sourceDirs = new File(unzipTempPath + "upflag").listFiles();
                    if(sourceDirs!=null){
                        for (int i = 0; i < sourceDirs.length; i++) {
                            File sourceDir = sourceDirs[i];
                            if(sourceDir.getName().endsWith("up_displace.txt")){
                                hasUpDisplaceFile = true;
                                break;
                            }
                        }
                    }
                    // Full replacement empties the IM install root before copying. Only the
                    // versionupgrade entry (exact name) and the leveldb directory (name compared
                    // ignoring case) are kept.
                    if(hasUpDisplaceFile){
                        webSocket.send(wsMsgBody.change(currentOperation, "检测到weaver-im全量替换标识，进行全量替换！", percent,index,total), UpTask.targetPage, 100L);
                        String imRootDir = UpFileUtil.formatLinuxPath(installPath);
                        File[] imFiles = new File(imRootDir).listFiles();
                        //直接删除除versionupgrade目录之外的所有文件，加快覆盖文件时间
                        for (File imfile:imFiles) {
                            if(!imfile.getName().equals("versionupgrade") && !imfile.getName().equalsIgnoreCase("weaver-im-leveldb")){
                                UpFileUtil.deleteFileWithForce(imfile.getAbsolutePath(),true);
                            }
                        }
                    }

                    //转换IM文件
                    try{
                        webSocket.send(wsMsgBody.change(currentOperation, "开始转换IM文件:" + unzipTempPath, percent,index,total), UpTask.targetPage, 100L);
                        // Conversion works on the unzipped patch in place, before it is copied. A
                        // failure returns before any copy.
                        ImUtil.covertFile(unzipTempPath);
                        webSocket.send(wsMsgBody.change(currentOperation, "转换IM文件完成", percent,index,total), UpTask.targetPage, 100L);
                    }catch (Exception e){
                        e.printStackTrace();
                        return this.failed("转换IM文件出现异常!" + e.getMessage());
                    }

                    try{
                        // The rsync-style copy applies only to the main IM service, on a
                        // non-Windows host, with the oracle database type. Other IM cases take the
                        // plain Java copy further down.
                        if("weaver-im".equalsIgnoreCase(upServerInfo.getServerName()) && !Util.isWin() && "oracle".equals(dbtype)){
                            if(UpSettingEnum.USE_JAVA_UNZIP.encryptEquals("1")){
                                // This throw lands in the catch below, so with the setting on this
                                // branch returns a failure instead of copying.
                                throw new Exception("配置文件强制要求使用非命令来解压");
                            }
                            File centosDirInUpg = new File(unzipTempPath + "bin" + File.separator + "oracle" + File.separator + "centos");
                            File centosDirInTarget = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + "bin" + File.separator + "oracle" + File.separator + "centos"));
                            // The target's centos directory is removed only when the patch brings
                            // a non-empty one, so the target's copy is replaced rather than
                            // merged. The next message reports success by checking whether the
                            // directory is gone.
                            if(centosDirInUpg.exists() && centosDirInUpg.isDirectory() && centosDirInUpg.list().length > 0){
                                webSocket.send(wsMsgBody.change(currentOperation, "检测到weaver-im使用oracle数据库，开始删除目录：" + centosDirInTarget.getAbsolutePath(), percent,index,total), UpTask.targetPage, 100L);
                                UpFileUtil.deleteFileWithForce(centosDirInTarget.getAbsolutePath(),true);
                                webSocket.send(wsMsgBody.change(currentOperation, "删除目录：" + centosDirInTarget.getAbsolutePath() + (centosDirInTarget.exists() ? "失败" : "成功"), percent,index,total), UpTask.targetPage, 100L);
                            }
                            //优先使用rsync覆盖，失败时转为java覆盖
                            try{
                                // Any exception from the command-based copy falls back to the Java
                                // copy of the same tree.
                                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzipTempPath, installPath, null);
                            }catch (Exception e){
                                uplogger.info("weaver-im覆盖文件失败，检查到服务器（" + upServerInfo.getMachineInfo().getIp() + "）缺失rsync命令，自动转为使用java覆盖文件！" + e.getMessage(), true);
                                upProcess.getFileOperation().copyDirectory(unzipTempPath, installPath, webSocket, UpTask.targetPage);
                            }
                        }else if("weaver-im-leveldb".equalsIgnoreCase(upServerInfo.getServerName())
                                && UpFileUtil.formatLinuxPath(installPath).endsWith("/weaver-im/weaver-im-leveldb")){
                            uplogger.info("检测到weaver-im-leveldb服务，以/weaver-im/weaver-im-leveldb结尾，开始覆盖文件");
                            upProcess.getFileOperation().copyDirectory(unzipTempPath, Paths.get(installPath).getParent().toString(), webSocket, UpTask.targetPage);
                        }else{
                            upProcess.getFileOperation().copyDirectory(unzipTempPath, installPath, webSocket, UpTask.targetPage);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        return this.failed(upServerInfo.getMainInfoMsg() + "覆盖文件失败!" + e.getMessage());
                    }

                    //为bin目录赋权
                    try{
                        // Gives the IM bin directory mode 775 recursively after the copy. A
                        // failure is only reported and does not fail the overwrite.
                        String command = "chmod -R 775 " + UpFileUtil.formatLinuxPath(installPath) + File.separator + "bin";
                        UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);
                    }catch (Exception e){
                        e.printStackTrace();
                        webSocket.send(wsMsgBody.change(currentOperation, "weaver-im赋权失败！失败信息：" + e.getMessage(), percent,index,total), UpTask.targetPage, 100L);
                    }
                }else{
                    //补丁包中有upflag目录文件
                    boolean hasUpDisplaceFile = false;
                    File[] sourceDirs = new File(unzipTempPath + "upflag").listFiles();
                    if(sourceDirs!=null){
                        for (int i = 0; i < sourceDirs.length; i++) {
                            File sourceDir = sourceDirs[i];
                            if(sourceDir.getName().endsWith("up_displace.txt")){
                                hasUpDisplaceFile = true;
                                break;
                            }
                        }
                    }
                    // For other services a full replacement deletes the whole webapps directory
                    // under the install path before copying.
                    if(hasUpDisplaceFile){
                        webSocket.send(wsMsgBody.change(currentOperation, "检测到全量替换标识，进行全量替换！", percent,index,total), UpTask.targetPage, 100L);
                        String webappsDir = UpFileUtil.formatLinuxPath(installPath + File.separator + "webapps");
                        UpFileUtil.deleteFileWithForce(webappsDir,true);
                    }else{
                        // A selective replacement needs a file ending with
                        // displace_special_flag.txt in the patch's upConfig directory, plus at
                        // least one of the inherited displaceDirs present in the patch.
                        boolean hasDisplaceSpecialFlag = false;
                        File displace_special_dir = new File(unzipTempPath + "upConfig");
                        if(displace_special_dir.exists()){
                            File[] displaceFlags = displace_special_dir.listFiles();
                            if(displaceFlags!=null){
                                for (int i = 0; i < displaceFlags.length; i++) {
                                    File displaceFlag = displaceFlags[i];
                                    if(displaceFlag.getName().endsWith("displace_special_flag.txt")){
                                        //查询是否存在替换文件夹
                                        for(String displaceDir : displaceDirs){
                                            File fullDisplaceDir = new File(unzipTempPath + displaceDir);
                                            if(fullDisplaceDir.exists()){
                                                hasDisplaceSpecialFlag = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        if(hasDisplaceSpecialFlag){
                            //存在替换标识且补丁包中存在需要替换的目录，先删除目标目录
                            for(String displaceDir : displaceDirs){
                                File fullDisplaceDir = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + displaceDir));
                                if(fullDisplaceDir.exists()){
                                    UpFileUtil.deleteFileWithForce(fullDisplaceDir.getAbsolutePath(),true);
                                }
                            }
                        }

                    }

                    uplogger.info("覆盖补丁包文件到 : " + upServerInfo.getInstallPath() + ",进行文件升级");
                    // The main overwrite copies the whole unzipped project tree onto the install
                    // path.
                    upProcess.getFileOperation().copyDirectory(unzipTempPath, installPath, webSocket , UpTask.targetPage);
                    //根据jarList.txt 复制指定jar包
                    jarDir = UpFileUtil.formatLinuxPath(installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib");
                    //遍历根据jarList.txt复制升级目录下指定jar包
                    List<String> jarListFiles = UpFileUtil.getAllFilePath(jarDir,"/jarList",true,false);
                    for(String jarListTxt : jarListFiles){
                        JSONObject fillRes = fillJarFileHandle(jarListTxt,upServerInfo,wsMsgBody,webSocket);
                        // The first list that fails stops the loop, and its failure is returned as
                        // is. Jar lists not yet processed stay in place.
                        if("0".equals(fillRes.getString("status"))){
                            //填充jar包失败
                            return fillRes;
                        }
                        //填充完后删除jarList文件
                        UpFileUtil.deleteFileWithForce(jarListTxt,false);
                        webSocket.send(wsMsgBody.change(currentOperation, "根据文件" + jarListTxt + "填充jar包完成", percent,index,total), UpTask.targetPage, 100L);
                    }
                }
            }
        }catch(Exception e){
            logger.error("",e);
            e.printStackTrace();
            webSocket.send(wsMsgBody.change(currentOperation, "主节点覆盖文件出现异常！"+e.getMessage(), percent,index,total), UpTask.targetPage, 0L);
            return this.failed("主节点覆盖文件出现异常！"+e.getMessage());
        }

        //清理del_his-
        List<String> deleteHisList = getAllDelHisFiles(unzipTempPath + "change-info");
        if(!Util.isEmpty(deleteHisList)){
            webSocket.send(wsMsgBody.change(currentOperation, "开始删除本次升级冲突文件(del_his)", percent,index,total), UpTask.targetPage, 200L);
            //windows文件的问题  deletedFileList.txt 与  newAddFileList.txt  存在大小写 不一致的问题
            List<String> ignoreFiles = null;
            //window环境下，去查询deletedFileList、newAddFileList是否存在大小写问题，并保存起来，在后续删除操作时忽略删除文件
            if(Util.isWin()){
                // Only on Windows are files found in both the deleted and added lists collected.
                // Deleting one of them can remove the newly copied file on a case-insensitive file
                // system, so those entries are restored.
                ignoreFiles = getDelIgnoreFiles(unzipTempPath + "change-info", upServerInfo);
            }
            for (String delhisTxt_path:deleteHisList) {
                JSONObject js = deleteFileListHandle(delhisTxt_path, ignoreFiles, upServerInfo, wsMsgBody, webSocket);
                // The first list that fails to process ends the overwrite with that failure, and
                // the lists after it are not processed.
                if("0".equals(js.getString("status"))){
                    //删除文件失败
                    return js;
                }
            }
        }else{
            //变更目录下不存在删除文件指定清单
            webSocket.send(wsMsgBody.change(currentOperation, "无升级冲突文件(del_his)", percent,index,total), UpTask.targetPage, 200L);
        }

        webSocket.send(wsMsgBody.change(currentOperation, "清理" + upServerInfo.getMainInfoMsg() + "服务中脚本文件开始，该过程可能需要数分钟时间，请耐心等待！", percent,index,total), UpTask.targetPage, 20L);
        // Runs outside the main try, so an exception here leaves this method and is caught by
        // overwriteFile as a step error.
        new SqlFileUtils().cleanupSqlFilesForServer(upServerInfo);
        webSocket.send(wsMsgBody.change(currentOperation, "清理" + upServerInfo.getMainInfoMsg() + "服务中脚本文件完成！", percent,index,total), UpTask.targetPage, 20L);

        webSocket.send(wsMsgBody.change(currentOperation, "覆盖" + upServerInfo.getMainInfoMsg() + "升级包文件成功！", percent,index,total), UpTask.targetPage, 200L);
        // Reached only after copying, jar filling, del_his deletion and SQL cleanup have all
        // finished.
        JSONObject resJson = this.successed("当前步骤：覆盖文件成功!");

        return resJson;
    }

    /**
     * 根据jarList.txt文件，复制指定jar包
     * @param jarListTxt
     * @param upServerInfo
     * @param wsMsgBody
     * @param webSocket
     * @return
     */
    public JSONObject fillJarFileHandle(String jarListTxt, UpServerInfo upServerInfo, WSMsgBody wsMsgBody, WebSocketUtil webSocket) {
        // Handles one jarList file. Jars come from the shared jar store under sqlExecuteRootPath
        // and go to the server's WEB-INF lib. A missing source jar or a copy error fails the call,
        // while other cases are reported and skipped.
        try {
            File f = new File(jarListTxt);
            // Only an existing file whose name ends in .txt is processed. Anything else just sends
            // a notice and still returns success.
            if(f.exists() && f.getName().endsWith(".txt")){
                webSocket.send(wsMsgBody.change(currentOperation, "开始根据" + jarListTxt + "填充jar包"), webSocket.getTargetPage(), 5L);
                List<String> jarList = UpFileUtil.readTxtFileContent(jarListTxt,true);
                // An empty list is reported and counts as success.
                if(jarList.size()==0){
                    //文件中未发现需要填充的jar包记录
                    webSocket.send(wsMsgBody.change(currentOperation, "文件" + jarListTxt + "中未发现需要填充的jar包记录"), webSocket.getTargetPage(), 20L);
                }else{
                    //获取补丁包的jar包
                    String jarCenter = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "jarinfo" + File.separator + "jar" + File.separator;
                    //将补丁包的jar包复制到搭建服务的lib下
                    String jarDir = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()) + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;
                    // Counts entries only for lists of 50 or more. For example, with 120 entries,
                    // entries 50 and 100 are pushed in full.
                    int index = 0;
                    // justLog is true only for lists of 50 or more entries, and then for every
                    // entry except each 50th, whose message is pushed in full. Only the success
                    // message below carries this flag.
                    boolean justLog = jarList.size()>=50;
                    for ( String jarName : jarList) {
                        if(jarList.size()>=50){
                            index++;
                            justLog = index % 50 != 0;
                        }
                        //查看源jar包目录中是否存在此jar包
                        File jarFile = new File(UpFileUtil.formatLinuxPath(jarCenter + jarName));
                        if(!jarFile.exists()){
                            if(new File(jarDir,jarName).exists()){
                                webSocket.send(wsMsgBody.change(currentOperation, "jar包" + jarName + "在环境中已存在，无需填充"), webSocket.getTargetPage(), 5L);
                                continue;
                            }
                            String errorInfo = "填充jar包出现异常，找不到源jar包：" + jarFile.getAbsolutePath() + "！";
                            webSocket.send(wsMsgBody.change(currentOperation, errorInfo), webSocket.getTargetPage(), 5L);
                            return this.failed(errorInfo);
                        }
                        try{

                            //处理jar包-如果补丁包和jar包版本相同，提示无需覆盖处理
                            boolean JarCheckRes = true;
                            // An exception in the check leaves JarCheckRes true, so the jar is
                            // still copied. Only an explicit false skips it.
                            try {
                                JarCheckRes = SplitCommonHelper.checkJarUpgrade(jarName,jarCenter);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            if(!JarCheckRes){
                                webSocket.send(wsMsgBody.change(currentOperation, "jar包检查工具检查：" + jarDir + File.separator + jarName + "--无需覆盖，已跳过"), webSocket.getTargetPage(), 5L);
                                continue;
                            }
                            // Any copy exception fails the whole list at this jar, and later
                            // entries are not processed.
                            UpFileUtil.copyFile(jarFile,new File(jarDir, jarName));
                        }catch (Exception e){
                            e.printStackTrace();
                            logger.error("",e);
                            String errorInfo = "填充jar包出现异常，复制源jar包"+jarFile.getAbsolutePath()+"到"+jarDir+"出现异常！";
                            webSocket.send(wsMsgBody.change(currentOperation, errorInfo), webSocket.getTargetPage(), 5L);
                            return this.failed(errorInfo);
                        }

                        //复制过去的jar包
                        File movedFile =  new File(jarDir,jarName);
                        if(movedFile.exists()){
                            webSocket.send(wsMsgBody.change(currentOperation, "填充" + jarDir + File.separator + jarName + "成功"), webSocket.getTargetPage(), 5L,justLog);
                        }else{
                            String errorInfo = "填充jar包："+jarName+"失败，填充完成后"+jarDir+"中仍未发现对应jar包！";
                            webSocket.send(wsMsgBody.change(currentOperation, errorInfo), webSocket.getTargetPage(), 5L);
                        }

                    }
                }
            }else{
                webSocket.send(wsMsgBody.change(currentOperation, "未发现冲突文件删除列表，无需删除"), webSocket.getTargetPage(), 20L);
            }
        } catch (Exception e) {
            String errorInfo = "根据文件：" + jarListTxt + "填充jar包出现异常！";
            logger.error(errorInfo,e);
            webSocket.send(wsMsgBody.change(currentOperation, errorInfo), webSocket.getTargetPage(), 20L);
            return this.failed(errorInfo);
        }
        return this.successed("根据文件：" + jarListTxt + "填充jar包完成！");
    }

    /**
     * 删除升级机器人生成的冲突文件清单中列出的文件
     * 程序会自主读取change-info目录下文件清单
     * @param deleteFileListTxt_path: 存放待删除文件清单txt文件的路径
     * @param upServerInfo: 升级服务
     * @return JSONObject
     */
    public JSONObject deleteFileListHandle(String deleteFileListTxt_path, List<String> ignoreFiles, UpServerInfo upServerInfo, WSMsgBody wsMsgBody, WebSocketUtil webSocket) {
        //根据文件列表删除文件 install_path + webapps下ROOT目录
        try {
            // Processes one del_his list. Each entry is a path relative to the server's
            // webapps/ROOT and is deleted there. Entries in ignoreFiles are then restored from the
            // patch under their real-case names.
            File f = new File(deleteFileListTxt_path);
            if(f.exists()){
                webSocket.send(wsMsgBody.change(currentOperation, "开始根据文件" + f.getName() + "删除本次升级冲突文件"), webSocket.getTargetPage(), 20L);
                List<String> deleteFileList = UpFileUtil.readTxtFileContent(deleteFileListTxt_path,true);
                // An empty list only sends a notice and counts as success.
                if(Util.isEmpty(deleteFileList)){
                    //删除列表中未指定待删除文件
                    webSocket.send(wsMsgBody.change(currentOperation, "删除列表" + deleteFileListTxt_path + "中未指定待删除文件"), webSocket.getTargetPage(), 20L);
                }else{
                    String deleteRootPath = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()) + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
                    int index = 0;
                    // Same every-50th throttling as in jar filling: on long lists most success
                    // messages are only logged.
                    boolean justLog = deleteFileList.size()>=50;
                    for(String fp : deleteFileList){
                        if(deleteFileList.size()>=50){
                            index++;
                            justLog = index % 50 != 0;
                        }
                        // Anything from the first colon on is dropped. For example, the entry
                        // a/b.jsp:12 becomes a/b.jsp.
                        fp = fp.contains(":")?fp.substring(0,fp.indexOf(":")):fp;
                        File jarFile = new File(UpFileUtil.formatLinuxPath(deleteRootPath + fp));
                        // A listed file that is already absent is only reported. It counts neither
                        // as success nor as failure.
                        if(!jarFile.exists()){
                            webSocket.send(wsMsgBody.change(currentOperation, "未发现文件：" + jarFile.getAbsolutePath() + "，无需删除！"), webSocket.getTargetPage(), 5L,true);
                            continue;
                        }
                        // The file is deleted before the ignore check, so an ignored entry is
                        // always gone first and then recreated from the patch below.
                        UpFileUtil.deleteFileWithForce(jarFile.getAbsolutePath(),false);

                        //处理特殊问题：大小写不一致问题
                        if(!Util.isEmpty(ignoreFiles) && ignoreFiles.contains(jarFile.getAbsolutePath().toLowerCase())){
                            //从源文件夹复制覆盖
                            String unzipTempPath = Util.null2String(GCONSTUClient.getUnzipTempPath(upServerInfo.getServerId())) + "ecology" + File.separator + upServerInfo.getProjectName();
                            // Maps the target path to the patch by swapping the install path
                            // prefix for the unzip temp path. For example,
                            // /opt/s/webapps/ROOT/x.jsp becomes the temp path plus ecology,
                            // project, webapps/ROOT/x.jsp.
                            String sourceDir = UpFileUtil.formatLinuxPath(jarFile.getAbsolutePath()).replace(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()), UpFileUtil.formatLinuxPath(unzipTempPath));
                            File sourceFile = new File(sourceDir);
                            if(sourceFile.exists()){
                                //注意文件名称大小写一致性问题
                                File sourceParentDir =  new File(sourceFile.getParent());
                                // The first file in the source directory whose name matches
                                // ignoring case is copied, so the target takes the patch's exact
                                // spelling.
                                List<File> sourcefiles = Arrays.asList(sourceParentDir.listFiles());
                                for(File subF : sourcefiles){
                                    if(subF.getName().equalsIgnoreCase(sourceFile.getName())){
                                        File targertFile = new File(jarFile.getParent() + File.separator + subF.getName());
                                        UpFileUtil.copyFile(subF, targertFile);
                                        webSocket.send(wsMsgBody.change(currentOperation, "文件：" + jarFile.getAbsolutePath() + "检测到大小写问题，已做特殊处理！"), webSocket.getTargetPage(), 5L,justLog);
                                        break;
                                    }
                                }
                            }else{
                                webSocket.send(wsMsgBody.change(currentOperation, "文件：" + jarFile.getAbsolutePath() + "检测到大小写问题，但源文件不存在，无法处理！"), webSocket.getTargetPage(), 5L,justLog);
                            }
                            // Ignored entries skip the deletion check below, because they were
                            // just restored on purpose.
                            continue;
                        }


                        // A file still present after the delete is reported as failed, but the
                        // loop continues and the call still returns success.
                        if(jarFile.exists()){
                            webSocket.send(wsMsgBody.change(currentOperation, "删除文件：" + jarFile.getAbsolutePath() + "失败！"), webSocket.getTargetPage(), 5L);
                        }else{
                            webSocket.send(wsMsgBody.change(currentOperation, "文件：" + jarFile.getAbsolutePath() + "删除成功！"), webSocket.getTargetPage(), 5L,justLog);
                        }
                    }
                }
            }else{
                //未发现冲突文件删除列表，无需删除
                webSocket.send(wsMsgBody.change(currentOperation, "未发现冲突文件删除列表，无需删除"), webSocket.getTargetPage(), 20L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("",e);
            webSocket.send(wsMsgBody.change(currentOperation, "删除本次升级冲突文件出现异常：" + e.getMessage()), webSocket.getTargetPage(), 20L);
            return this.failed("删除本次升级冲突文件出现异常："+e.getMessage());
        }
        return this.successed("删除本次升级冲突文件成功");
    }


    /**
     * Returns Linux-form absolute paths of regular files directly in fromDir whose names contain
     * del_his-. Subdirectories are not searched. A missing, non-directory or empty fromDir gives
     * an empty list, never null.
     */
    public List<String> getAllDelHisFiles(String fromDir) {
        List<String> list = new ArrayList<String>();
        File dirfile =  new File(fromDir);
        if(!dirfile.exists() || !dirfile.isDirectory()){
            return list;
        }
        File[] files = dirfile.listFiles();
        if(files==null || files.length==0){
            return list;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if(file.isFile() && file.getName().contains("del_his-")){
                list.add(UpFileUtil.formatLinuxPath(file.getAbsolutePath()));
            }
        }
        return list;

    }

    /**
     * 获取同时出现在deletedFileList.txt和newAddFileList.txt中的文件（忽略大小写），删除时忽略这些文件
     * @return 忽略文件的小写绝对路径列表，无则返回null
     */
    public List<String> getDelIgnoreFiles(String fromDir,UpServerInfo upServerInfo) {
        // Gathers every deletedFileList.txt and newAddFileList.txt found from fromDir. Their
        // entries are lower-cased so that the comparison below ignores case.
        List<String> deleteFileList = UpFileUtil.getAllFilePath(fromDir,"deletedFileList.txt");
        List<String> newAddFileList = UpFileUtil.getAllFilePath(fromDir,"newAddFileList.txt");
        List<String> dfList = new ArrayList<>();
        for(String df : deleteFileList){
            List<String> list = UpFileUtil.readTxtFileContent(df,true);
            if(Util.isEmpty(list)){
                continue;
            }
            for(String l : list){
                dfList.add(l.toLowerCase());
            }
        }
        List<String> naList = new ArrayList<>();
        for(String na : newAddFileList){
            List<String> list = UpFileUtil.readTxtFileContent(na,true);
            if(Util.isEmpty(list)){
                continue;
            }
            for(String l : list){
                naList.add(l.toLowerCase());
            }
        }

        // Keeps the deleted entries that also appear among added ones. For example, Web/A.jsp
        // deleted and web/a.jsp added both become web/a.jsp and survive. Duplicates in the deleted
        // lists stay duplicated.
        dfList.retainAll(naList);
        if(dfList.size()>0){
            // Survivors are resolved under the install path's webapps/ROOT and lower-cased, the
            // same form deleteFileListHandle builds for comparison.
            String deleteRootPath = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()) + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
            List<String> ignoreFilesFix = new ArrayList<>();
            if(!Util.isEmpty(dfList)){
                for( String ignoreFile : dfList){
                    File file = new File( UpFileUtil.formatLinuxPath(deleteRootPath + ignoreFile));
                    ignoreFilesFix.add(file.getAbsolutePath().toLowerCase());
                }
                return ignoreFilesFix;
            }

        }
        // Null rather than an empty list when nothing overlaps. deleteFileListHandle checks with
        // isEmpty, which covers that case.
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request){
        // Continuing simply re-enters overwriteFile with the same request. A non-blank
        // operationType there resumes from the server index stored on the task.
        return overwriteFile(request);
    }

    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");

    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");

    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");

    }
}
