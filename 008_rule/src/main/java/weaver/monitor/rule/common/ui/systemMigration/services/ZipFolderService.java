/*
 * Packs a whole deployment for migration. startAllSystemServiceByIp walks resumable steps tracked
 * in the static MigrationService.pack_Step: environment checks, a per-run folder under
 * MIGRATION_DIR, Nacos and MongoDB backups, then packing every service either machine by machine
 * or through TransferUtils. Services on the fixed machine id that the code handles locally (its
 * comments call it the master node) are zipped by compressFolder, while other machines' services
 * are zipped by HTTP calls to that machine's agent and downloaded back. Worker threads share the
 * static latch, the static alreadyPackServer set and serverPackFlag, and the main thread awaits
 * the latch before collecting IM, JDK, nginx and auth data and building the final zip or writing
 * packing scripts.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationServerMessage;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationTask;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.TransferUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

/**
 * Holds the state of one packing run: wsUtil for progress messages, serverPackFlag for the
 * workers' verdict and a mapper for the migration record table. Most instance methods send
 * websocket messages, so they need an instance built with the one-argument constructor. The static
 * members are shared by every instance and every worker thread.
 */
public class ZipFolderService {


    /**
     * Target of every showMsg call and of many direct sendWsMessage calls; it stays null with the
     * no-argument constructor. Its target page is also what TransferUtils.doGenerateAllServerWar
     * receives in the non-Tomcat branch.
     */
    public MigrationWsUtil wsUtil;//ws消息推送工具类

    public ZipFolderService() {
    }

    public ZipFolderService(MigrationWsUtil wsUtil) {
        this.wsUtil = wsUtil;
    }


    /**
     * Root of all migration output, built once at class load. EnvCheck.emonitorRootPath is joined
     * with no separator here and in the IM paths below, so that root path carries its own trailing
     * separator. Each run writes into a child folder named by the run's migration_uuid.
     */
    public static String MIGRATION_DIR = EnvCheck.emonitorRootPath + "migration";
    public static String BAK_DB_IP_BAK = ZipFolderService.MIGRATION_DIR + File.separator + "BakDBSouce";
    /**
     * Written by saveServerNameDbidMap. It sits directly in MIGRATION_DIR rather than in a run
     * folder, so each run replaces the previous run's file.
     */
    public static String SERVERNAME_DBID_MAP = ZipFolderService.MIGRATION_DIR + "/servernameDbidMap.info";
    public static String REGISTER_MODE = ZipFolderService.MIGRATION_DIR + "/RegisterMode.info";


    /**
     * 停服
     *
     * @param info
     */
    public boolean closeServer(ServerInfo info) {

        //是否执行停服
        if (!EnvCheck.getStopOrStartMigration() && !info.getServerName().equals("weaver-im")) {
            // With the stop-or-start switch off, every service except one named exactly
            // "weaver-im" is reported as stopped without being touched, so packing reads the files
            // of running services. "weaver-im" is stopped in both modes, which is why
            // startWeaverImByMigrationEd starts it again near the end of the run.
            SystemMigrationLogger.info("默认进行不停服打包模式:" + info.getIpPortServerName());
            return true;
        }

        // ServerAction looks the service up by this id alone; the rest of the ServerInfo is only
        // used for logging.
        Map<String, Object> requestBody = new HashMap<String, Object>();
        requestBody.put("id", info.getId());
        boolean restartRes = false;
        try {
            restartRes = ServerAction.getInstance().stopServer(requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移停服抛出异常:" + e.toString());
        }
        // False both when ServerAction refuses and when it throws; every caller treats a failed
        // stop as a warning and keeps packing.
        return restartRes;
    }

    /**
     * 启动后台服务
     *
     * @param info
     * @return
     */
    public boolean startServer(ServerInfo info) {

        // Mirror of closeServer without the mode switch: the service is started by id, and a
        // thrown exception is logged and reported as false.
        boolean restartRes = false;
        try {
            Map<String, Object> requestBody = new HashMap<String, Object>();
            requestBody.put("id", info.getId());
            restartRes = ServerAction.getInstance().startServer(requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("启动服务抛出异常:" + info.getServerName());
        }
        return restartRes;
    }

    /**
     * 启动两个im服务
     */
    public void startWeaverImByMigrationEd() {
        // Starts every "weaver-im-leveldb" instance before any "weaver-im" instance. Results are
        // only logged, so a failed start does not stop the caller, and the caller wraps this call
        // in a try so that an exception only produces a warning message.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im-leveldb");
        if (null != infoList && infoList.size() > 0) {
            for (ServerInfo info : infoList) {
                SystemMigrationLogger.info("启动服务weaver-im-leveldb结果:" + startServer(info));
            }
        }

        // This second pass runs only after every leveldb start call has returned, so the leveldb
        // instances are always asked to start first.
        List<ServerInfo> infoListIM = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im");
        if (null != infoListIM && infoListIM.size() > 0) {
            for (ServerInfo info : infoListIM) {
                SystemMigrationLogger.info("启动服务weaver-im结果:" + startServer(info));
            }
        }
    }

    /**
     * Starts true and is cleared by any pack or download that fails, in a worker thread or in the
     * synchronous master pass. The main thread reads it after latch.await to decide whether the
     * final e-monitor zip is built; nothing here sets it back to true, so a single failure
     * anywhere decides the outcome.
     */
    public boolean serverPackFlag = true;

    /**
     * Writes and logically deletes rows of the migration record table; logicDelete runs at the
     * start of each run and again on each failure path.
     */
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    /**
     * Created in the folder step with one count per machine. masterPackageMethod and
     * robotPackageMethod each count it down exactly once, in a finally block or on the early
     * return, so latch.await in the main thread returns only after every machine's packing has
     * ended. Static, so a new run replaces it.
     */
    public static CountDownLatch latch = null;
    /**
     * Message type 0. Elsewhere type 1 goes with messages that stop the run and type 2 with the
     * completion message.
     */
    private  void showMsg(String msg){
        showMsg( msg,0);
    }
    /**
     * Sends the same text to three sinks: the websocket page, the migration log and the "transfer"
     * log. wsUtil must be set, otherwise the first line throws before anything is logged.
     */
    private  void showMsg(String msg,int type){

        wsUtil.sendWsMessage(msg, type);
        SystemMigrationLogger.info(msg);
        LogUtil.writeLog("transfer","",msg);
    }
    /**
     * Runs the packing sequence as a state machine on MigrationService.pack_Step: each block runs
     * only when the step matches and then advances it, so a later call skips the steps already
     * done. When restoreFlag is true, the service packing step and the final collection steps only
     * report messages. Every early return still passes through the finally below.
     */
    public void startAllSystemServiceByIp( boolean restoreFlag) {
        // Outcome flags read by xcZipSh, which writes scripts only when no value is false. Both
        // start false: "nacos" becomes true when the backup passes or Nacos is standalone,
        // "server" only in the TransferUtils branch, and "sql" is added in that branch as well.
        HashMap<String, Boolean> result = new HashMap<>();
        result.put("nacos", false);
        result.put("server", false);
        // These messages appear before any check, on every call including resumed ones.
        if (PlatformConfigHelper.isXC()) {
            showMsg("新版精简信创打包标识");
            showMsg("若未报错，请不要关闭当前窗口");

        }
        try {
            // Both lists are read once; the size of machineInfos sets the latch count, and the
            // packing loop walks the same list, so counts and workers match.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();

            //第一步:检查环境和程序
            if (MigrationService.pack_Step == 0) {
                // The step advances to 1 before the checks, so when a check below stops the run, a
                // later call with the same in-memory state begins at folder creation and does not
                // repeat the checks or the record cleanup.
                MigrationService.pack_Step = 1;


                //基本信息检测
                if (envCheckMethod(infoList, machineInfos)) {
                    //检查不通过结束程序运行
                    return;
                }
                //单机和集群都需要删除表逻辑数据（重置的时候需要删除MIGRATION_SERVER_MESSAGE表的数据）
                boolean deletFlag = migrationServerMpper.logicDelete();
                // envCheckMethod returns true for failure. logicDelete marks earlier records
                // unusable, so rows written by insertDataPackage in this run are the only live
                // ones; if it fails, the run stops before a task id exists.
                if (!deletFlag) {
                    showMsg("逻辑删除的迁移记录数据失败，停止本次迁移打包操作", 1);
                    return;
                }
                // The task id is kept in MigrationService.migrationMap, where the packing step
                // reads it back; it is passed to every insertDataPackage row of this run.
                String taskId = MigrationTask.createTaskId();
                MigrationService.migrationMap.put("taskId", taskId);

                // On XC platforms a blank id from createTaskId falls back to the
                // MigrationTask.taskId field; the next condition applies the same fallback when a
                // migrationTarget is set.
                if(PlatformConfigHelper.isXC()&& StringUtils.isBlank(taskId)){
                    taskId=MigrationTask.taskId;
                    MigrationService.migrationMap.put("taskId", taskId);
                }
                if(PlatformConfigHelper.isXC()&&   StringUtils.isBlank(taskId) && StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget)){
                    taskId=MigrationTask.taskId;
                    MigrationService.migrationMap.put("taskId", taskId);
                }
                // A null or empty id after the fallbacks stops the run with pack_Step still at 1.
                if (null == taskId || taskId.length() < 1) {
                    showMsg("未获取到taskId,暂停迁移", 1);
                    return;
                }
            }


            //第二步:创建文件夹，持久化migration_uuid
            if (MigrationService.pack_Step == 1) {
                // mkdirMigrationDir returns the new folder name, a time string from EnvCheck,
                // which becomes the migration_uuid in every later path of this run.
                String migration_uuid = mkdirMigrationDir();
                MigrationService.migrationMap.put("migration_uuid", migration_uuid);
                showMsg("开始创建迁移打包文件夹成功");
                MigrationWsUtil.setProcess(1);

                //持久化流水号，开关机自动恢复的时候使用
                writerMigrationIdToFile(migration_uuid);
                // The uuid is also written to uuidFile.txt so it survives a process restart; later
                // steps reread migrationMap and, when that value is missing or unusable, recover
                // it by scanning folders with getMigrationUuid.
                showMsg("迁移信息持久化成功");

                /**
                 * 创建各节点打包的计数锁
                 */
                latch = new CountDownLatch(machineInfos.size());


                // The latch created above must exist before step 5 starts the per-machine work,
                // and its count equals machineInfos.size() because the packing loop starts exactly
                // one worker or synchronous pass per machine.
                MigrationService.pack_Step = 2;
            }


            //第三步：非单体环境下备份nacos
            if (MigrationService.pack_Step == 2) {
                // A standalone Nacos is not exported here; the flag is set to true so it does not
                // block xcZipSh.
                if (NacosService.isStandAlone()) {
                    result.put("nacos", true);
                } else {
                    String migrationUuid = MigrationService.migrationMap.get("migration_uuid");
                    // The stored uuid is used only when it is non-null, at least six characters
                    // long and free of the text "null"; otherwise getMigrationUuid picks the
                    // newest folder of the current month. The same test repeats before later steps
                    // because any step can be the first one run in a call.
                    if (null == migrationUuid || migrationUuid.length() < 6 || migrationUuid.contains("null")) {
                        migrationUuid = getMigrationUuid();
                        SystemMigrationLogger.info("getMigrationUuid-->:" + migrationUuid);
                        //重新存下
                        MigrationService.migrationMap.put("migration_uuid", migrationUuid);
                    }
                    MigrationWsUtil.setProcess(2);
                    // NacosBakup exports into <uuid>/nacosData. A false result stops the run here
                    // with the step still at 2, so a later call retries the export.
                    boolean bakNacos = NacosBakup(migrationUuid);
                    result.put("nacos", bakNacos);
                    if (!bakNacos) {
                        SystemMigrationLogger.info("非单体环境，nacos备份异常直接停止迁移导出");
                        showMsg("nacos备份异常,暂停迁移", 1);
                        return;
                    }
                    //检查一下nacos备份出来的文件夹是否存在，文件数多少个，如果少于某个数，就提示异常。
                    String nacosDataDir = MIGRATION_DIR + File.separator + migrationUuid + File.separator + "nacosData";
                    File file = new File(nacosDataDir);
                    // The export is also checked on disk: a missing folder stops the run, and
                    // fewer than 100 entries in nacosData count as a failed export, so 80 files
                    // stop the run while 100 pass.
                    if (!file.exists() || !file.isDirectory()) {
                        showMsg("nacos备份文件夹不存在，迁移暂停", 1);
                        result.put("nacos", false);
                        return;
                    }
                    final File[] files = file.listFiles();
                    // listFiles returns null only on an I/O error here, since the directory test
                    // passed; a null array skips the count check and the run goes on.
                    if (null != files && files.length < 100) {
                        showMsg("nacos备份文件数量异常，文件数量小于100，请反馈给管理员排查，迁移暂停", 1);
                        result.put("nacos", false);
                        return;
                    }
                    try {
                        // A copy is also placed under TransferUtils.workDir; a failure here only
                        // produces a message, and the step still advances.
                        XcUtils.copyFile(nacosDataDir, TransferUtils.workDir + "nacosData");
                        showMsg("备份nacos打包文件");
                    } catch (Exception e) {
                        showMsg("备份nacos打包文件异常" + e.getMessage());
                    }
                    showMsg("备份nacos数据结束...");

                }
                MigrationService.pack_Step = 3;

            }

            //第四步,备份mongodb数据
            if (MigrationService.pack_Step == 3) {
                // Same uuid recovery as in the Nacos step, repeated because a resumed call can
                // start here.
                String migrationUuid = MigrationService.migrationMap.get("migration_uuid");
                if (null == migrationUuid || migrationUuid.length() < 6 || migrationUuid.contains("null")) {
                    migrationUuid = getMigrationUuid();
                    SystemMigrationLogger.info("getMigrationUuid-->:" + migrationUuid);
                    //重新存下
                    MigrationService.migrationMap.put("migration_uuid", migrationUuid);
                }

                /**
                 * 主节点mongodb容器,需要修改导出路径，这里不直接备份文件
                 */
                if(ServiceUtil.isContainerServer("mongodb")) {
                    // A containerised MongoDB is exported by MongodbService into the run folder
                    // and the returned text is pushed to the page; otherwise MangodbBak runs the
                    // non-container export. Neither result stops the run, and zipForMigration
                    // later skips a non-container MongoDB install path because its data is
                    // exported here.
                    String res = MongodbService.dockerMongoDataHandler(MIGRATION_DIR + File.separator + migrationUuid, migrationUuid, wsUtil);
                    wsUtil.sendWsMessage(res,0);
                }
                else {
                    MongodbService.MangodbBak(migrationUuid, MIGRATION_DIR, wsUtil);
                }

                MigrationService.pack_Step = 4;
            }
            // Runs on every call whatever the step, so a resumed call shows at least 6 before
            // packing.
            MigrationWsUtil.setProcess(6);


            if (MigrationService.pack_Step == 4) {
                // Step 4 has no work of its own and only moves the sequence on to 5.
                MigrationService.pack_Step = 5;

            }


            //第五步,全量迁移,所有服务打包
            if (MigrationService.pack_Step == 5) {
                // With restoreFlag set, no packing is launched and pack_Step stays at 5; work
                // launched by an earlier call is awaited through the latch further down when that
                // latch exists.
                if (restoreFlag) {
                    wsUtil.sendWsMessage("正在打包各个微服务请等待...", 0);
                } else {
                    wsUtil.sendWsMessage("开始打包备份各个微服务...", 0);

                    //全量打包
                    String taskId = MigrationService.migrationMap.get("taskId");
                    // taskId and migration_uuid are read back from migrationMap because the steps
                    // that set them may have run in an earlier call.
                    String migration_uuid = MigrationService.migrationMap.get("migration_uuid");
                    if (null == migration_uuid || migration_uuid.length() < 6 || migration_uuid.contains("null")) {
                        migration_uuid = getMigrationUuid();
                        SystemMigrationLogger.info("getMigrationUuid-->:" + migration_uuid);
                        //重新存下
                        MigrationService.migrationMap.put("migration_uuid", migration_uuid);
                    }
                    // Tomcat-based services with no migrationTarget are packed machine by machine:
                    // the fixed master id is packed locally by masterPackageMethod, every other
                    // machine by robotPackageMethod through its agent. Otherwise TransferUtils
                    // generates every service package and the rest of this step runs inline.
                    if (PlatformConfigHelper.isServicesTomcat() && StringUtils.isEmpty(PlatformConfigHelper.migrationTarget)) {
                        for (MachineInfo machineInfo : machineInfos
                        ) {
                            String ip = machineInfo.getIp();

                            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineInfo.getId())) {
                                //主节点部署
                                masterPackageMethod(migration_uuid, latch, ip, taskId);
                                // Progress grows by 2 per machine while it is below 50, so it
                                // never passes 51; starting from 6 with three machines it becomes
                                // 8, 10 and 12. For machines packed on worker threads these
                                // increments only mark that the work was launched.
                                if (MigrationWsUtil.getProcess() < 50) {
                                    MigrationWsUtil.setProcess(MigrationWsUtil.getProcess() + 2);
                                }
                            } else {
                                //代理节点部署
                                robotPackageMethod(migration_uuid, latch, ip, taskId);
                                if (MigrationWsUtil.getProcess() < 50) {
                                    MigrationWsUtil.setProcess(MigrationWsUtil.getProcess() + 2);
                                }
                            }

                        }
                    } else {
                        // This branch replaces the per-machine workers: doGenerateAllServerWar
                        // packs all services ("all") and the outcomes are read from
                        // TransferUtils.getTransferInfos right after it returns, so the packing is
                        // treated as finished once the call returns.
                        MigrationWsUtil.setProcess(30);

                        //从远程备份目标war
                        TransferUtils.doGenerateAllServerWar("all", null, wsUtil.getTargetPage());


                        ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();

                        MigrationWsUtil.setProcess(80);
                        // Any failed TransferInfo stops the run with "server" still false, which
                        // also keeps xcZipSh from writing scripts. Distinct reasons are joined
                        // with commas, so three failures with reasons A, A and B show as "A,B".
                        List<TransferInfo> failList = transferInfos.stream().filter(t -> !t.isSuccess()).collect(Collectors.toList());
                        if (failList.size() > 0) {
                            String reason = failList.stream().map(t -> t.getReason()).distinct().collect(Collectors.joining(","));
                            showMsg("存在打包失败的节点,暂停打包[" + reason + "]..", 1);
                            result.put("server", false);
                            return;
                        }
                        result.put("server", true);
                        showMsg("打包微服务源码结束，开始打包build");
                        // nginx+vue;
                        boolean bakBuild = false;
                        // When EnvHelper reports container around services, bakBuild zips the
                        // build folder of nginx; otherwise nginxBakUpXc backs up e10-front and
                        // zips the whole nginx or slb install. The result is only reported and
                        // does not stop the run.
                        if (EnvHelper.isAroundContainer()) {
                            //包含前端
                            bakBuild = bakBuild();
                        } else {
                            bakBuild = nginxBakUpXc(MigrationService.migrationMap.get("migration_uuid"));
                        }
                        showMsg("备份nginx build数据结束..." + bakBuild);

                        showMsg("开始保存迁移服务信息...");
                        MigrationWsUtil.setProcess(81);
                        // One record per service name: HashSet.add returns false for a name
                        // already seen, so only the first ServerInfo of each E10_MICRO service
                        // passes the filter. Two instances of one service on different machines
                        // therefore give one record, using the first instance's IP, port and
                        // install path.
                        HashSet<String> serverNameSet = new HashSet<>();
                        List<ServerInfo> e10MicroServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
                        List<ServerInfo> needToRecordList = e10MicroServerInfos.stream().filter(serverInfo -> serverNameSet.add(serverInfo.getServerName())).collect(Collectors.toList());
                        //保存其他修改后的xmx
                        List<ServerRelation> all = MicroServerManager.getInstance().getAll();
                        // Maps service name to its saved initial Xmx; the merge function keeps the
                        // first value when a name appears twice.
                        Map<String, Long> serverNameXmxMap = all.stream().collect(Collectors.toMap(sm -> sm.getServerName(), sm -> sm.getInitXmx(), (s1, s2) -> s1));
                        result.put("sql", true);
                        // saveServerNameDbidMap runs before the records are written; it only
                        // writes on XC platforms, and an IOException from it ends the run in the
                        // outer catch.
                        MigrationWsUtil.setProcess(82);
                        //保存服务器的serverName绑定的Dbid
                        saveServerNameDbidMap();
                        MigrationWsUtil.setProcess(85);
                        for (ServerInfo serverInfo : needToRecordList
                        ) {
                            Long xmx = serverNameXmxMap.get(serverInfo.getServerName());
                            // The ternary mixes a String and a Long, so String.valueOf receives an
                            // Object: a missing Xmx becomes "" and, for example, 2048 becomes
                            // "2048".
                            serverInfo.setXmx(String.valueOf(xmx == null ? "" : xmx));
                            // Each failed insert flips "sql" to false, which blocks xcZipSh, but
                            // the loop still records the remaining services.
                            boolean suc = insertDataPackage(serverInfo, taskId, migration_uuid);
                            if (!suc) {
                                result.put("sql", false);
                                showMsg(String.format("记录生成失败[%s]", serverInfo.getXmx()));
                            }
                        }
                        // The summary shows all flags as JSON. The step then moves to 6 only in
                        // this non-restore path, so a restore call leaves it at 5.
                        showMsg(String.format("整体打包结果:%s", JSONUtil.toJsonStr(result)));
                    }
                    //数据备份结束
                    MigrationService.pack_Step = 6;
                }

            }
            // Read once for all final steps; it recovers from the folder scan when migrationMap
            // has lost the value.
            String migration_uuid = getMigration_uuid();
            // On XC platforms the IM files are gathered right after the services in either packing
            // branch; the waiting branch below gathers them again with collectImConfig after the
            // workers finish.
            if (PlatformConfigHelper.isXC()) {
                //备份微服务完成后收集im信息
                showMsg("开始收集配置");
                collectImConfigXc(migration_uuid);
            }


            try {
                // Waiting is needed only when per-machine work was started: the latch exists,
                // services run on Tomcat and no migrationTarget is set, matching the first branch
                // of step 5. Every other case goes straight to saving the nginx and database
                // configuration.
                Boolean isTomcat = null != latch && PlatformConfigHelper.isServicesTomcat() && (StringUtils.isEmpty(PlatformConfigHelper.migrationTarget));

                if (isTomcat) {
                    SystemMigrationLogger.info("主线程" + Thread.currentThread().getName() + "等待子线程执行完成...");
                    wsUtil.sendWsMessage("正在打包中，请耐心等待...", 0);
                    // Blocks with no timeout until every machine has counted down; a worker that
                    // never finishes keeps the run here.
                    latch.await();


                    if (!restoreFlag) {

                        wsUtil.sendWsMessage("开始检测ES，Nacos是否开启鉴权", 0);
                        // curlEsAuth writes nacos.txt and es.txt into the run folder when
                        // authentication is detected; the short sleep follows before the IM files
                        // are collected.
                        curlEsAuth(migration_uuid);
                        Thread.sleep(2000);
                        //获取IM配置信息
                        collectImConfig(migration_uuid);
                        //打包jdk17
                        String sourcePath = EnvCheck.emonitorRootPath;
                        // Progress is set to 65 outright, whatever the per-machine increments
                        // reached.
                        MigrationWsUtil.setProcess(65);

                        try {
                            // Only the exact string "success" counts; "fail" or an exception
                            // produces a warning and the run continues without the JDK archive.
                            String res = packageJDK17(migration_uuid);
                            if (!"success".equals(res)) {
                                wsUtil.sendWsMessage("JDK打包异常，但不影响迁移，将此问题反馈给管理员即可", 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("打包整个JDK17失败：" + e.toString());
                        }
                        //保存nginx配置和源环境数据库地址
                        saveNginxAndDbConfig(migration_uuid);


                        //全部打包完成，生成服务器压缩包,生成一个e-monitor的压缩包
                        wsUtil.sendWsMessage("开始打包e-monitor.zip文件，最后一步操作，请耐心等待", 0);
                        //拉起IM相关服务
                        try {
                            // The IM services are stopped by closeServer in every mode, so they
                            // are started again here before the final zip; a failure asks the
                            // operator to start them by hand.
                            startWeaverImByMigrationEd();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            wsUtil.sendWsMessage("拉起IM相关服务失败，请打包完成后手动拉起weaver-im相关", 0);
                        }
                        try {
                            //单体环境把当前服务器ip进行持久化
                            if (NacosService.isStandAlone()) {
                                //绿色版本需要收集下服务器IP进行配置
                                List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();
                                if (machineInfoList.size() == 1) {
                                    //当前环境为单机环境，将当前IP可用的ip记录到一个文件中
                                    List<String> list = IPUtil.getInnerIps();
                                    if (list.contains("127.0.0.1")) {
                                        list.remove("127.0.0.1");
                                    }
                                    //拿到当前环境的所有ip
                                    String ips = String.join(",", list);
                                    //将ips进行持久化
                                    String filePath = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceServerIp.txt";
                                    SystemMigrationLogger.info("当前环境是单体单机，收集下服务器IP，写入文件，用作迁移后IP替换,ips:" + ips);
                                    writeStringToFile(ips, filePath);
                                }
                            }
                            //调用代码收集信息
                            boolean flag = new CompareIPDiffEnv().getNowEnvIpConfig();
                            // Exceptions from the address collection and from getNowEnvIpConfig
                            // are only logged, so neither can stop the final zip.
                            SystemMigrationLogger.info("生成EnvIp_ip.txt文件是否成功:" + flag);

                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("汇算当前环境配置文件以及catalina.sh中出现的IP情况抛出异常：" + e.toString());
                            SystemMigrationLogger.info("请检查好CompareIPDiffEnv().getNowEnvIpConfig方法内部异常情况");
                        }

                        //重命名weaver-migration为weaver
                        StartMigrationService.renameMigrationTable(migration_uuid);

                        // 打包迁移包名称
                        String allZipName = new File(sourcePath).getParent() + File.separator + migration_uuid + "_e-monitor.zip";

                        // Before this, renameMigrationTable runs for the uuid, and allZipName is
                        // placed beside the root folder: for a root of /opt/app/e-monitor/,
                        // File.getParent gives /opt/app, so the zip is
                        // /opt/app/<uuid>_e-monitor.zip and never lies inside the folder being
                        // zipped. serverPackFlag cleared by any worker skips the zip and fails the
                        // run.
                        if (serverPackFlag) {
                            SystemMigrationLogger.info("主线程" + Thread.currentThread().getName() + "开始继续执行打包...allZipName：" + allZipName);
                            // installPath equals the root here, so getEmonitorExcludePath leaves
                            // out logs, data, docker, several package folders and similar children
                            // of the root, while the run folders under migration are kept.
                            boolean flag = zipForMigration(sourcePath, allZipName, sourcePath);
                            if (flag) {
                                MigrationWsUtil.setProcess(100);
                                Thread.sleep(2000);
                                SystemMigrationLogger.info("全系统迁移第一步打包完成,打包后的文件:" + allZipName);
                                wsUtil.sendWsMessage("全系统迁移第一步打包完成,打包后的文件:" + allZipName, 2);
                                // Ten seconds pass between the completion message and the reset of
                                // the task id and the packed-service set.
                                Thread.sleep(10000);
                                //takeId销毁,方便重新创建
                                MigrationTask.destoryTakId();
                                // The task id and the set of packed services are cleared on
                                // success and on each failure path, so the next run gets a fresh
                                // id and packs every service again.
                                alreadyPackServer = new HashSet<String>();
                                MigrationWsUtil.isPackageing = false;
                            } else {
                                MigrationWsUtil.isPackageing = false;
                                wsUtil.sendWsMessage("全系统迁移，打包e-monitor.zip失败", 1);
                                SystemMigrationLogger.info("全系统迁移，打包e-monitor.zip失败");
                                //takeId销毁,方便重新创建
                                MigrationTask.destoryTakId();
                                alreadyPackServer = new HashSet<String>();
                                // A failed final zip also invalidates this run's records, as the
                                // other failure paths do.
                                migrationServerMpper.logicDelete();
                                SystemMigrationLogger.info("打包失败，将把MIGRATION_SERVER_MESSAGE表字段置为不可用");
                            }
                        } else {
                            MigrationWsUtil.isPackageing = false;
                            wsUtil.sendWsMessage("服务打包过程异常，不进行e-monitor.zip打包，全系统迁移第一步打包任务失败", 1);
                            SystemMigrationLogger.info("服务打包过程异常，不进行e-monitor.zip打包，全系统迁移第一步打包任务失败");
                            //takeId销毁,方便重新创建
                            MigrationTask.destoryTakId();
                            alreadyPackServer = new HashSet<String>();
                            migrationServerMpper.logicDelete();
                            SystemMigrationLogger.info("打包失败，将把MIGRATION_SERVER_MESSAGE表字段置为不可用");
                        }
                    } else {
                        // A restore call skips the final collection and zip steps and only
                        // reports.
                        wsUtil.sendWsMessage("正在打包e-monitor.zip文件", 0);
                    }

                } else {
                    showMsg("开始收集nginx配置");
                    // Without workers to wait for, only the nginx configuration and the database
                    // address are saved; the IM, JDK and auth collection of the waiting branch
                    // does not run here.
                    saveNginxAndDbConfig(migration_uuid);
                }
                // xcZipSh runs after either branch inside this try, so an exception from it is
                // reported through the catch below; it writes scripts only on XC platforms or with
                // a migrationTarget, and only when every flag in result is true.
                xcZipSh(result);
            } catch (Exception e) {
                // A failure in the final stage reports the exception and invalidates the run's
                // records through logicDelete.
                wsUtil.sendWsMessage("服务打包过程异常:" + e.toString(), 1);
                e.printStackTrace();
                migrationServerMpper.logicDelete();
                SystemMigrationLogger.info("打包失败，将把MIGRATION_SERVER_MESSAGE表字段置为不可用");
            }


        } catch (Exception e) {
            // Any exception from the steps ends the run with a full reset: packaging flag off,
            // task id destroyed, packed-service set emptied and records logically deleted.
            e.printStackTrace();
            MigrationWsUtil.isPackageing = false;
            LogUtil.writeLog("transfer","",XcUtils.getExceptionString(e));
            showMsg("迁移出现异常:" + e.getMessage());
            //takeId销毁,方便重新创建
            MigrationTask.destoryTakId();
            alreadyPackServer = new HashSet<String>();
            wsUtil.sendWsMessage("迁移打包过程结束.....", 1);
            migrationServerMpper.logicDelete();
            SystemMigrationLogger.info("打包失败，将把MIGRATION_SERVER_MESSAGE表字段置为不可用");
        } finally {
            // Runs on every exit, including the early returns of the checks, so closeMutEvent for
            // "migration_createTaskId.json" is called whatever happened.
            MonitorCheckService.closeMutEvent("migration_createTaskId.json");
            SystemMigrationLogger.info("走到了finally");
        }

        return;
    }


    private String getMigration_uuid() {
        // Same rule as the steps: a null value, one shorter than six characters or one containing
        // "null" is replaced by the newest current-month folder name, and the recovered value is
        // stored back so later reads agree.
        String migration_uuid = MigrationService.migrationMap.get("migration_uuid");
        if (null == migration_uuid || migration_uuid.length() < 6 || migration_uuid.contains("null")) {
            migration_uuid = getMigrationUuid();
            SystemMigrationLogger.info("getMigrationUuid-->:" + migration_uuid);
            //重新存下
            MigrationService.migrationMap.put("migration_uuid", migration_uuid);
        }
        return migration_uuid;
    }

    //打包时按ip获取ip和端口
    private static String jdbc_msg_sql = "select ip,port from connection_db where enable =1";
    /**
     * Fetched from the Spring context when the class is first loaded, so the context must be
     * running before any use of this class.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 将nginx打包和密码文件放入改目录
     *
     * @param migration_uuid
     */
    private void saveNginxAndDbConfig(String migration_uuid) {
        // The status string of packageNginxConfigDir is ignored, so a missing nginx never stops
        // the address step.
        try {
            packageNginxConfigDir(migration_uuid);
            Map<String, String> map = MigrationService.getIpMsgMap();
            if (null == map || map.size() < 1) {
                SystemMigrationLogger.info("获取源环境IP地址失败,从connction_db表中读取ip和端口写入");
                if (null == map) {
                    map = new HashMap<>();
                }
                List<Map<String, Object>> dbList = jdbcTemplate.queryForList(jdbc_msg_sql);
                if (null == dbList || dbList.size() < 1) {
                    SystemMigrationLogger.info("从connction_db表中没有找到有效的ip和端口，直接给出127.0.0.1:3306");
                    map.put("ip", "127.0.0.1");
                    map.put("port", "3306");
                } else {
                    Map<String, Object> dbMap = dbList.get(0);
                    String ip = dbMap.get("ip").toString();
                    String port = dbMap.get("port").toString();
                    map.put("ip", ip);
                    map.put("port", port);
                }

            }
            if (map.size() == 2) {
                String ip = map.get("ip").toString();
                String port = map.get("port").toString();
                String messageDb = ip + ":" + port;
                String sourceIpFilePath = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceDatabaseIpMsg.txt";
                writeStringToFile(messageDb, sourceIpFilePath);
            } else {
                SystemMigrationLogger.info("获取源环境IP地址失败，源环境有多个数据库IP");
                wsUtil.sendWsMessage("获取源环境IP地址失败，源环境有多个数据库IP,请联系李明处理", 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("记录源环境的数据库地址信息失败：" + e.toString());
        }


    }

    /**
     * 将字符串持久化到文件
     *
     * @param messageDb
     * @param sourceIpFilePath
     */
    private static void writeStringToFile(String messageDb, String sourceIpFilePath) {
        // Replaces any existing file. The parent folder must already exist, since FileWriter fails
        // otherwise; any failure is only logged, so callers cannot tell whether the write
        // happened.
        if (new File(sourceIpFilePath).exists()) {
            new File(sourceIpFilePath).delete();
        }
        try {
            File file = new File(sourceIpFilePath);
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                bw.write(messageDb);
            }
            SystemMigrationLogger.info("持久化" + messageDb + "成功");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("持久化" + messageDb + "到" + sourceIpFilePath + "文件失败：" + e.toString());
        }
    }


    /**
     * 打包nginx/conf.d文件夹，获取nginx文件夹，打包nginx/conf.d文件夹。
     *
     * @return
     */
    public String packageNginxConfigDir(String migration_uuid) {
        // The machine comes from the first nginx row of AroundServerManager, while the install
        // path comes from the first ServerInfo named "nginx"; that machine's id decides whether
        // conf.d is zipped locally or by the agent. Both ways produce sourceNnginxConfig.zip in
        // the run folder.
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
        if (null == mapList || mapList.size() < 1) {
            SystemMigrationLogger.info("没有找到nginx服务，无法备份nginx/conf.d文件夹");
            return "没有找到nginx服务，无法备份nginx/conf.d文件夹";
        }

        String ip = "";
        for (Map<String, Object> map : mapList) {
            //只取第一个nginx的ip
            ip = map.get("ip").toString();
            break;
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfo.getId();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("没有找到nginx服务，无法备份nginx/con.d文件夹");
            return "没有找到nginx服务，无法备份nginx/conf.d文件夹";
        }
        ServerInfo serverInfo = infoList.get(0);
        String installPath = serverInfo.getInstallPath();
        if (null == installPath || installPath.length() < 1) {
            SystemMigrationLogger.info("没有找到nginx服务installPath，无法备份nginx/conf.d文件夹");
            return "没有找到nginx服务installPath，无法备份nginx/con.d文件夹";
        }
        String nginxConfigDir = installPath + File.separator + "conf.d";
        //主节点，直接压缩这个目录
        if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
            // Local case: conf.d is both source and install path for zipForMigration, so the
            // exclude list is built relative to conf.d.
            if (!new File(nginxConfigDir).exists()) {
                SystemMigrationLogger.info("没有找到nginx/conf.d文件夹，无法备份");
                return "没有找到nginx/conf.d文件夹，无法备份";
            }
            String nginxConfigZipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceNnginxConfig.zip";
            boolean flag = zipForMigration(nginxConfigDir, nginxConfigZipName, nginxConfigDir);
            if (flag) {
                SystemMigrationLogger.info("nginx/conf.d文件夹打包成功，打包后的文件:" + nginxConfigZipName);
                wsUtil.sendWsMessage("nginx/conf.d文件夹打包成功，打包后的文件:" + nginxConfigZipName, 0);
                return "打包nginx/config.d文件夹完成";
            } else {
                SystemMigrationLogger.info("nginx/conf.d文件夹打包失败");
                wsUtil.sendWsMessage("nginx/conf.d文件夹打包失败", 0);
                return "打包nginx/config.d文件夹失败";
            }
        } else {
            try {

                //非主节点需要调用代理节点统一打包。
                Map<String, Object> map = new HashMap<>();
                map.put("migration_uuid", migration_uuid);
                map.put("nginxConfigDir", nginxConfigDir);

                // Remote case: the agent zips conf.d and answers with JSON whose "data" is the
                // archive path on its machine, which is then downloaded. A blank path or a failed
                // download yields "fail", and any exception is caught and also yields "fail".
                String respon = HttpClient.doPostSecurity("packageNginxConfigDir", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                SystemMigrationLogger.info("打包nginx/config.d文件夹返回值:" + respon);
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(respon);
                String dataPath = jsonObject.getString("data");
                SystemMigrationLogger.info("打包nginx/config.d文件夹，路径:" + dataPath);
                if (null == dataPath || dataPath.length() < 1) {
                    wsUtil.sendWsMessage("打包nginx/config.d文件夹失败,请联系李明", 0);
                    return "fail";
                }

                String nginxConfFile = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceNnginxConfig.zip";
                boolean flagBoo = HttpClient.postDownLoadSecurity(ip, dataPath, nginxConfFile, 21600000, 60000);
                if (flagBoo) {
                    SystemMigrationLogger.info("打包nginx/config.d成功，打包后的文件:" + nginxConfFile);
                    return "success";
                }
                wsUtil.sendWsMessage("打包nginx/config.d失败,请联系李明", 0);
                return "fail";
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("获取打包nginx/config.d打包路径失败，请联系李明");
                return "fail";
            }
        }

    }

    public String packageJDK17(String migration_uuid) {
        try {
            // checkJDKVersion fills MigrationJDKVersion.jdk17Flag and jdk17Map; if it throws, the
            // failure is logged and the static values are read as they stand. A false flag means
            // no JDK archive is needed and returns "success".
            MigrationJDKVersion.checkJDKVersion();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理JDK问题失败，" + e.toString());
        }
        if (!MigrationJDKVersion.jdk17Flag) {
            return "success";
        } else {
            SystemMigrationLogger.info("当前环境是jdk17，最初安装的时候是jdk8,开始打包JDK17");
            // 是jdk17，需要包含整个jdk文件夹，
            Map<String, String> jdk17Map = MigrationJDKVersion.jdk17Map;
            String jdk17Path = "";
            String id = "";
            // Only the first entry the map iterates is used: its key is a machine id and its value
            // the JDK folder on that machine.
            if (null != jdk17Map && jdk17Map.size() > 0) {
                Set<String> machineIdSet = jdk17Map.keySet();
                for (String machineId : machineIdSet) {
                    //只取第一个
                    id = machineId;
                    jdk17Path = jdk17Map.get(machineId);
                    break;
                }
            }
            String ip = MachineInfoManager.getInstance().getMachineInfoById(id).getIp();

            // Both the machine id and the path must be non-empty. The fixed master id zips the
            // folder locally into jdk17.zip; any other id asks that machine's agent for
            // "packageJDK17" and downloads the returned path to the same name.
            if (id.length() > 0 && jdk17Path.length() > 0) {
                //id和jdk17path都存在的时候
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(id)) {
                    //主节点，直接压缩这个目录
                    String jdk17ZipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "jdk17.zip";
                    boolean flag = zipForMigration(jdk17Path, jdk17ZipName, jdk17Path);
                    if (flag) {
                        SystemMigrationLogger.info("JDK17打包成功，打包后的文件:" + jdk17ZipName);
                        return "success";
                    } else {
                        return "fail";
                    }
                } else {
                    //非主节点需要调用代理节点统一打包。
                    Map<String, Object> map = new HashMap<>();
                    map.put("migration_uuid", migration_uuid);
                    map.put("jdk17Path", jdk17Path);

                    String respon = HttpClient.doPostSecurity("packageJDK17", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                    SystemMigrationLogger.info("打包jdk17返回值:" + respon);
                    // parseObject sits outside the try, so a malformed answer propagates to the
                    // caller, which logs it; a missing or empty "data" returns "fail".
                    com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(respon);
                    try {
                        String dataPath = jsonObject.getString("data");
                        SystemMigrationLogger.info("获取JDK17打包路径成功，路径:" + dataPath);
                        if (null == dataPath || dataPath.length() < 1) {
                            return "fail";
                        }


                        String jdl17ZipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "jdk17.zip";
                        boolean flagBoo = HttpClient.postDownLoadSecurity(ip, dataPath, jdl17ZipName, 21600000, 60000);
                        if (flagBoo) {
                            SystemMigrationLogger.info("JDK17打包成功，打包后的文件:" + jdl17ZipName);
                            return "success";
                        }
                        return "fail";
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("获取JDK17打包路径失败，请联系李明");
                        return "fail";
                    }
                }


            } else {
                return "fail";
            }
        }
    }

    /**
     * 需要检测nginx中html文件合并了的情况，如果有的情况下，需要格外处理
     */
    public boolean mergeNginxAndFrontFlag() {
        // Returns true only when no "e10-front" service is registered and the nginx build folder
        // holds more than one entry, checked on disk for the fixed master id and by the agent's
        // "status" of "1" elsewhere. The packing loops call it once per service, so each call can
        // repeat the agent request.
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("e10-front");
        if (null != serverInfoList && serverInfoList.size() > 0) {
            //不用处理
        } else {
            //需要检测下
            SystemMigrationLogger.info("找不到e10-front，开始检测nginx路径下是否有build");
            List<ServerInfo> nginxList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if (null != nginxList && nginxList.size() > 0) {
                ServerInfo info = nginxList.get(0);
                if (!"4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                    //非主节点
                    String ip = info.getMachineInfo().getIp();
                    String buildPath = info.getInstallPath() + File.separator + "build";
                    Map<String, Object> map = new HashMap<>();
                    map.put("buildPath", buildPath);
                    String respon = HttpClient.doPostSecurity("mergeNginxAndFrontFlag", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                    SystemMigrationLogger.info("mergeNginxAndFrontFlag--" + ip + "--respon:" + respon);
                    com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(respon);
                    try {
                        String status = jsonObject.getString("status");
                        // A missing status makes equals throw; the catch turns that into false.
                        if (status.equals("1")) {
                            SystemMigrationLogger.info("当前环境nginx和e10-front已合并");
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                } else {
                    //主节点
                    String buildPath = info.getInstallPath() + File.separator + "build";
                    File buildFile = new File(buildPath);
                    // More than one entry is required, so a build folder holding a single file
                    // counts as not merged.
                    if (buildFile.exists() && buildFile.isDirectory() && buildFile.listFiles().length > 1) {
                        SystemMigrationLogger.info("当前环境nginx和e10-front已合并");
                        return true;
                    }
                }
            }
        }
        return false;

    }


    /**
     * Recovers a run folder name from disk: every directory in MIGRATION_DIR whose name contains
     * the current year and month (yyyyMM) is a candidate. One candidate is returned as it is,
     * several are compared as numbers and the largest returned, and none gives "". Plain files
     * such as uuidFile.txt fail the directory test, and a call in a later month than the run finds
     * no candidate.
     */
    public String getMigrationUuid() {
        String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMM");
        File file = new File(MIGRATION_DIR);
        List<String> uuidList = new ArrayList<>();
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File fi : files
            ) {
                if (fi.isDirectory() && fi.getName().contains(dataStr)) {
                    uuidList.add(fi.getName());
                }
            }
        }
        if (null != uuidList && uuidList.size() > 0) {
            if (uuidList.size() == 1) {
                return uuidList.get(0);
            } else {
                //2个值以上的时候取最大的
                Long start = 0l;
                for (String uuid : uuidList
                ) {
                    // Candidates are parsed with Long.parseLong, so they must be plain digits, and
                    // the winner comes back through String.valueOf; names 1200 and 1350 give
                    // "1350".
                    if (Long.parseLong(uuid) > start) {
                        start = Long.parseLong(uuid);
                    }
                }
                SystemMigrationLogger.info("getMigrationUuid:" + start.toString());
                return String.valueOf(start);
            }
        } else {
            return "";
        }

    }

    public void saveServerNameDbidMap() throws IOException {
        // XC only. Each row maps server_name to db_id; rows with a null db_id are skipped and a
        // repeated server_name keeps its last db_id, so rows (a, 1) and (a, 3) give {"a":"3"}.
        // Nothing is written when the list is empty, which leaves any older file in place.
        if (!PlatformConfigHelper.isXC()) {
            return;
        }
        List<Map<String, Object>> serverNameDbidMap = ServerMachineManager.getInstance().getServerNameDbidMap();
        if (!CollectionUtils.isEmpty(serverNameDbidMap)) {
            HashMap<String, String> map = new HashMap<>();
            for (Map<String, Object> stringObjectMap : serverNameDbidMap
            ) {
                Object db_id = stringObjectMap.get("db_id");
                if (db_id == null) {
                    continue;
                }
                map.put(stringObjectMap.get("server_name").toString(), db_id.toString());

            }
            XcUtils.writeContent2File(SERVERNAME_DBID_MAP, JSONUtil.toJsonPrettyStr(map));
        }
    }

    public void saveRegisterMode() {

    }


    /**
     * 收集主节点上E10微服务的config-center配置文件
     *
     * @param migrationUUid
     * @return
     */
    public boolean coolectExceptE10ServerProperties(String migrationUUid) {
        // Copies the top-level files of each E10_MICRO service's config-center folder into
        // <uuid>/<serverName>_config. Only services on the fixed master id are handled; others
        // pass without notice. A missing source folder returns false at once and leaves the
        // remaining services uncopied, while an empty service list returns true.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("当前环境没有服务信息，不需要进行搜集动作coolectExceptE10ServerProperties");
            return true;
        }
        Set<ServerInfo> serverNameSet = new HashSet<>();
        for (ServerInfo info : infoList
        ) {
            // The type is upper-cased first, so "e10_micro" also matches.
            if (info.getServertype().toUpperCase().equals("E10_MICRO")) {
                serverNameSet.add(info);
            }
        }
        for (ServerInfo info : serverNameSet
        ) {
            String machineId = info.getMachineInfo().getId();
            String ip = info.getMachineInfo().getIp();
            String installPath = info.getInstallPath();
            String configPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "config" + File.separator + "config-center";

            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                File dir = new File(configPath);
                if (!dir.exists()) {
                    SystemMigrationLogger.info("搜集异常，找不到该文件:" + configPath);
                    return false;
                }
                String targetDirName = MIGRATION_DIR + File.separator + migrationUUid + File.separator + info.getServerName() + "_config";
                SystemMigrationLogger.info("targetDirName:" + targetDirName);
                File targetDir = new File(targetDirName);
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                //存在则搜集
                File[] sourceFileDir = dir.listFiles();
                if (null != sourceFileDir && sourceFileDir.length > 0) {
                    for (File file : sourceFileDir
                    ) {
                        if (file.isFile()) {
                            // Only plain files at the top of config-center are copied; subfolders
                            // are not.
                            FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), targetDirName + File.separator + file.getName());
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 信创环境收集IM的依赖的配置文件
     */
    public boolean collectImConfigXc(String migrationUuid) {
        // Collects imConfig.txt and fileConfig.properties on XC platforms. The machine of the
        // first "weaver-im" service decides the source: isMasterMonitor selects local copies,
        // anything else pulls files from that machine through XcShellUtils. Each file has an
        // ordered list of candidate paths and the first that exists and transfers wins; a file
        // found nowhere is skipped and the method returns true on every path.
        List<ServerInfo> imInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        if (null != imInfoList && imInfoList.size() < 1) {
            showMsg("当前环境没有IM信息，不需要进行搜集动作");
            return true;
        }

        ServerInfo info = imInfoList.get(0);
        String machineId = info.getMachineInfo().getId();
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            // Local candidates: the app/importantConfig copy first, then the installer's config
            // copy; either lands as imConfig.txt in the run folder.
            String[] IMCONFIG = {
                    EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt",
                    EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt",
            };
            for (String path : IMCONFIG) {
                if (!new File(path).exists()) {
                    continue;
                }
                boolean copyImFlag = FileUtil.copyFileUsingFileChannels(path, MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt");
                if (copyImFlag) {
                    showMsg(path + "搜集完成");
                    break;
                } else {
                    showMsg(path + "搜集失败");
                }
            }
            String[] FILE_CONFIG = {
                    EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties",
                    EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties",
            };
            // Unlike the imConfig loop, a successful copy of fileConfig.properties returns from
            // the method at once; a failed copy moves on to the next candidate.
            for (String path : FILE_CONFIG) {
                if (!new File(path).exists()) {
                    continue;
                }
                boolean copyImFlag = FileUtil.copyFileUsingFileChannels(path, MIGRATION_DIR + File.separator + migrationUuid + File.separator + "fileConfig.properties");
                if (copyImFlag) {
                    showMsg(path + "搜集完成");
                    return true;
                } else {
                    showMsg(path + "搜集失败");
                }
            }
        } else {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfo.getIp();
            String monitorDir = machineInfo.getMonitorDir();
            // The remote lists try the domain form of monitorDir from XcUtils.transToDomainsPath
            // alongside the plain one, for both app/importantConfig and the installer folder,
            // giving four candidates per file.
            String monitorDir_domain = XcUtils.transToDomainsPath(monitorDir);

            List<String> IMCONFIG = Arrays.asList(
                    monitorDir_domain + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt",
                    monitorDir + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt",
                    monitorDir + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt",
                    monitorDir_domain + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt"
            );
            for (String path : IMCONFIG) {
                if (!XcShellUtils.isRemoteFileExist(ip, path)) {
                    continue;
                }

                // The destination is the run folder itself; a failed pull is reported and the next
                // candidate is tried.
                XcShellResult fileFromRemote = XcShellUtils.getFileFromRemote(ip, path, MIGRATION_DIR + File.separator + migrationUuid + File.separator);
                if (fileFromRemote.isSuccess()) {
                    showMsg(path + "搜集完成");
                    break;
                } else {
                    showMsg(path + "搜集失败");
                }
            }
            List<String> FILE_CONFIG = Arrays.asList(
                    monitorDir_domain + File.separator + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties",
                    monitorDir + File.separator + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties",
                    monitorDir + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties",
                    monitorDir_domain + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties"
            );
            for (String path : FILE_CONFIG) {
                if (!XcShellUtils.isRemoteFileExist(ip, path)) {
                    continue;
                }

                XcShellResult fileFromRemote = XcShellUtils.getFileFromRemote(ip, path, MIGRATION_DIR + File.separator + migrationUuid + File.separator);
                if (fileFromRemote.isSuccess()) {
                    showMsg(path + "搜集完成");
                    break;
                } else {
                    showMsg(path + "搜集失败");
                }
            }

        }
        return true;

    }

    public boolean collectImConfig(String migrationUuid) {
        // Counterpart used after the workers finish. For the fixed master id it copies both files
        // locally, preferring app/importantConfig and switching both paths to the installer folder
        // only when imConfig.txt is missing there; only a missing imConfig.txt returns false, and
        // a failed fileConfig copy is just logged. Another machine's agent gathers the files
        // through "collectImConfig" and returns a folder from which both are downloaded.
        List<ServerInfo> imInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        if (null != imInfoList && imInfoList.size() < 1) {
            SystemMigrationLogger.info("当前环境没有IM信息，不需要进行搜集动作");
            return true;
        }
        ServerInfo info = imInfoList.get(0);
        String machineId = info.getMachineInfo().getId();
        if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
            //主节点直接收集
            //新版im绿色包支持
            String imconfigPath = EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            String fileConfigPath = EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties";
            if (!new File(imconfigPath).exists()) {
                imconfigPath = EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt";
                fileConfigPath = EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties";
            }
            //检测该文件是否存在，不存在则返回失败
            File imConfigFile = new File(imconfigPath);
            if (!imConfigFile.exists()) {
                SystemMigrationLogger.info("搜集异常，找不到改文件:" + imconfigPath);
                return false;
            }
            boolean copyImFlag = FileUtil.copyFileUsingFileChannels(imconfigPath, MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt");
            SystemMigrationLogger.info("copyImFlag:" + copyImFlag);

            boolean fileConfigFlag = FileUtil.copyFileUsingFileChannels(fileConfigPath, MIGRATION_DIR + File.separator + migrationUuid + File.separator + "fileConfig.properties");
            SystemMigrationLogger.info("fileConfigFlag:" + fileConfigFlag);

        } else {
            //非主节点，调用代理节点统一打包。
            Map<String, Object> map = new HashMap<>();
            map.put("migration_uuid", migrationUuid);

            String respon = HttpClient.doPostSecurity("collectImConfig", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 21600000, 15000);
            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(respon);
            try {
                String dataPath = jsonObject.getString("data");
                SystemMigrationLogger.info("代理节点收集IM数据信息dataPath值为:" + dataPath);
                // A path longer than one character is required, so "" and "/" are both rejected
                // and nothing is downloaded.
                if (null != dataPath && dataPath.length() > 1) {
                    //取出改目录下两个文件imConfig.txt、fileConfig.properties
                    String imconfigPath = dataPath + File.separator + "imConfig.txt";
                    String destImConfigPath = MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt";

                    String fileConfigPath = dataPath + File.separator + "fileConfig.properties";
                    String destFileConfigPath = MIGRATION_DIR + File.separator + migrationUuid + File.separator + "fileConfig.properties";

                    boolean flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), imconfigPath, destImConfigPath, 21600000, 60000);
                    SystemMigrationLogger.info("下载imconfigPath结束:" + flagBoo + "//imconfigPath:" + imconfigPath + "//destImConfigPath:" + destImConfigPath);
                    flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), fileConfigPath, destFileConfigPath, 21600000, 60000);
                    SystemMigrationLogger.info("下载fileConfigPath结束:" + flagBoo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("解析代理节点收集IM信息抛出异常:" + e.toString());
            }
        }
        return true;
    }

    /**
     * 检测源环境安全服务是否开启nacos鉴权,开启则写入nacos.txt
     */
    public static void nacosAuthSource(String migrationUUid) {
        // Writes "true" to nacos.txt in the run folder when the security service's catalina.sh
        // carries the configcenter username option. LicenseUtil resolves the deployed name of that
        // service and only its first ServerInfo is checked; locally the file is read and searched,
        // elsewhere the agent's "checkNacosAuthMigration" does the check.
        try {
            String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
            if (null != real_security_name && real_security_name.length() > 0) {
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
                if (null != infoList && infoList.size() > 0) {
                    ServerInfo info = infoList.get(0);
                    SystemMigrationLogger.info("开始检测" + info.getIpPortServerName() + "中是否开启nacos鉴权");
                    if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                        //主节点，读取catalina.sh文件，查询是否对nacos鉴权
                        String catalinaShFilePath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                        if (new File(catalinaShFilePath).exists()) {
                            //判定是否包含这个字符串"Dweaver.framework.configcenter.username"
                            String content = NacosBakProperties.readFileToString(catalinaShFilePath);
                            // A plain substring test, so any occurrence in the script counts,
                            // commented-out lines included.
                            if (content.contains("Dweaver.framework.configcenter.username")) {
                                SystemMigrationLogger.info("catalina.sh中存在:Dweaver.framework.configcenter.username鉴权配置");
                                //检测结果持久化
                                String fileName = MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacos.txt";
                                if (new File(fileName).exists()) {
                                    new File(fileName).delete();
                                }
                                try {
                                    File file = new File(fileName);
                                    FileWriter fw = new FileWriter(file);
                                    BufferedWriter bw = new BufferedWriter(fw);
                                    bw.write("true");
                                    bw.close();
                                    SystemMigrationLogger.info("源环境nacos已经开启鉴权持久化文件成功");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SystemMigrationLogger.info("源环境nacos已经开启鉴权持久化" + fileName + "文件失败：" + e.toString());
                                }
                            } else {
                                SystemMigrationLogger.info("源环境nacos未开启鉴权nacosAuthSource");

                            }
                        } else {
                            SystemMigrationLogger.info("不存在这个文件，不开启鉴权模式:" + catalinaShFilePath);
                        }

                    } else {
                        String catalinaShPath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                        //非主节点，调用代理节点检测catalina.sh文件
                        Map<String, Object> map = new HashMap<>();
                        map.put("catalinaFilePath", catalinaShPath);
                        String respon = HttpClient.doPostSecurity("checkNacosAuthMigration", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 21600000, 15000);
                        SystemMigrationLogger.info("代理节点" + info.getIpPortServerName() + "检测结果：" + respon);
                        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(respon);
                        // Only an agent status of exactly "1" means no authentication; a null
                        // answer, a missing status or any other value is treated as enabled and
                        // writes nacos.txt.
                        if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                            SystemMigrationLogger.info("未开启鉴权");
                        } else {
                            SystemMigrationLogger.info("开启了鉴权");
                            //检测结果持久化
                            String fileName = MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacos.txt";
                            //如果存在先删除
                            if (new File(fileName).exists()) {
                                new File(fileName).delete();
                            }
                            try {
                                File file = new File(fileName);
                                FileWriter fw = new FileWriter(file);
                                BufferedWriter bw = new BufferedWriter(fw);
                                bw.write("true");
                                bw.close();
                                SystemMigrationLogger.info("源环境nacos已经开启鉴权持久化文件成功");
                            } catch (Exception e) {
                                e.printStackTrace();
                                SystemMigrationLogger.info("源环境nacos已经开启鉴权持久化" + fileName + "文件失败：" + e.toString());
                            }
                        }

                    }
                } else {
                    SystemMigrationLogger.info("根据:" + real_security_name + "获取不到ServerInfo");
                }
            } else {
                SystemMigrationLogger.info("nacosAuthSource--->未获取到安全服务真是服务名");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测源环境nacos和ES是否开启鉴权
     *
     * @param migrationUUid
     */
    public static void curlEsAuth(String migrationUUid) {
        //先检查nacos
        try {
            // The Nacos check runs first and its failure is only logged, so the Elasticsearch
            // check always follows.
            nacosAuthSource(migrationUUid);
            SystemMigrationLogger.info("nacos鉴权检测处理完成");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测nacos鉴权抛出异常" + e.toString());
        }


        // Only Elasticsearch entries of type "around_server" are probed, and only the first; its
        // machine IP and port form the curl URL.
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER)
                .getServerInfosByServerName("elasticsearch")
                .stream()
                .filter(serverInfo -> serverInfo.getServertype().equals("around_server"))
                .collect(Collectors.toList());
        if (null != serverInfos && serverInfos.size() > 0) {
            String ip = serverInfos.get(0).getMachineInfo().getIp();
            String port = serverInfos.get(0).getServerport();
            if (null != ip && ip.length() > 0 && null != port && port.length() > 0) {
                String curlStr = "curl http://" + ip + ":" + port;
                UtilShell.getInstance();
                String res = UtilShell.doLinuxShellByJava(curlStr, 0L, null, null);
                SystemMigrationLogger.info("探测鉴权返回信息:" + res);
                // The reply counts as authentication only when it contains both "status" and
                // "401", for example an error body with "status":401; an empty reply, an
                // unreachable host or a normal cluster banner all count as no authentication, and
                // then no es.txt is written.
                if (null == res || res.length() < 1 || !res.contains("status") || !res.contains("401")) {
                    SystemMigrationLogger.info("ES未开启鉴权-----");
                } else {
                    SystemMigrationLogger.info("源环境ES已经开启鉴权，产生文件，认为是鉴权存在");

                    //检测结果持久化
                    String fileName = MIGRATION_DIR + File.separator + migrationUUid + File.separator + "es.txt";
                    if (new File(fileName).exists()) {
                        new File(fileName).delete();
                    }
                    try {
                        File file = new File(fileName);
                        FileWriter fw = new FileWriter(file);
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write("true");
                        bw.close();
                        SystemMigrationLogger.info("源环境ES已经开启鉴权持久化文件成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("源环境ES已经开启鉴权持久化" + fileName + "文件失败：" + e.toString());
                    }


                }
            } else {
                SystemMigrationLogger.info("获取不到ES信息，无法探知是否开启鉴权，默认为不开启鉴权");
            }
            SystemMigrationLogger.info("nacos鉴权检测处理完成");
        } else {
            SystemMigrationLogger.info("ES鉴权检测获取不到ES信息");
        }

    }

    /**
     * Sits directly in MIGRATION_DIR, not in a run folder, so it holds the uuid of the latest run
     * only. Local variables named fileName in several methods shadow it and refer to other files.
     */
    private static String fileName = ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt";

    /**
     * 持久化migration_uuid
     *
     * @param migration_uuid
     */
    public void writerMigrationIdToFile(String migration_uuid) {
        // Overwrites uuidFile.txt with the uuid. MIGRATION_DIR exists by then because
        // mkdirMigrationDir ran in the same step; a write failure is logged and the run continues.
        if (new File(fileName).exists()) {
            new File(fileName).delete();
        }
        try {
            File file = new File(fileName);
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(migration_uuid);
            bw.close();
            SystemMigrationLogger.info("持久化migration_uuid成功");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("持久化migration_uuid到" + fileName + "文件失败：" + e.toString());
        }
    }


    private void NginxBakUp(String migration_uuid) {
        // Zips an nginx install whose path contains "slb". For the fixed master id the whole
        // install is zipped into <uuid>/<ipPortServerName>.zip; elsewhere the agent's
        // "nginxPackageLogic" zips it, "checkZipFileExist" confirms the remote file and the
        // archive is downloaded under the same name.
        SystemMigrationLogger.info("nginx文件需要备份");

        List<ServerInfo> infoNginx = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        if (null == infoNginx || infoNginx.size() < 1) {
            wsUtil.sendWsMessage("找不到当前环境的nginx,停止备份ngixn", 0);
            return;
        }

        ServerInfo info = null;
        for (ServerInfo serverInfo : infoNginx
        ) {
            // The loop has no break, so with several matches the last one wins; no match leaves
            // info null and ends the method.
            if (serverInfo.getInstallPath().contains("slb")) {
                info = serverInfo;
            }
        }
        if (null == info || null == info.getInstallPath() || info.getInstallPath().length() < 1) {
            wsUtil.sendWsMessage("获取nginx对应serverInfo信息失败，停止备份nginx数据", 0);
            return;
        }

        String installPath = info.getInstallPath();
        String macineId = info.getMachineInfo().getId();
        String ip = info.getMachineInfo().getIp();
        boolean isMaster = false;
        if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(macineId)) {
            isMaster = true;
        }
        try {
            //主节点直接打包
            if (isMaster) {
                wsUtil.sendWsMessage("nginx文件打包", 0);

                String zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + info.getIpPortServerName() + ".zip";
                zipForMigration(installPath, zipName, installPath);
                wsUtil.sendWsMessage("nginx文件备份:false", 0);
                return;
            } else {
                //调用代理节点统一打包nginx
                wsUtil.sendWsMessage("nginx在代理节点上，调用代理节点备份打包nginx文件", 0);
                String nginxZipName = info.getIpPortServerName() + ".zip";
                wsUtil.sendWsMessage("需要打包的nginx文件nginxZipName：" + nginxZipName, 0);

                Map<String, Object> map = new HashMap<>();
                map.put("migration_uuid", migration_uuid);
                map.put("installPath", installPath);
                map.put("nginxZipName", nginxZipName);
                String respon = HttpClient.doPostSecurity("nginxPackageLogic", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                SystemMigrationLogger.info("调用文件打包返回值:" + respon);
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(respon);
                if (null == jsonObject || null == jsonObject.getString("data")) {
                    return;
                }
                String data = jsonObject.getString("data");
                if (data.length() < 1) {
                    wsUtil.sendWsMessage("打包nginx失败", 0);
                    return;
                }
                Map<String, Object> dataPram = new HashMap<>();
                String fileName = data;
                dataPram.put("fileName", fileName);
                dataPram.put("action", "COLLECTLOAD");
                dataPram.put("pluginId", "e-monitor-robot-e10");
                String filepath = MIGRATION_DIR + File.separator + migration_uuid + File.separator + nginxZipName;

                //先检查代理节点上是否存在这个文件，存在才下载
                Map<String, Object> mapCheck = new HashMap<>();
                mapCheck.put("checkFilePath", fileName);
                String checkRes = HttpClient.doPostSecurity("checkZipFileExist", "e-monitor-robot-e10", ip, mapCheck, 21600000, 15000);
                com.alibaba.fastjson.JSONObject jsonObjectCheck = JSON.parseObject(checkRes);
                if (null == jsonObjectCheck || null == jsonObjectCheck.getString("data") || jsonObjectCheck.getString("data").length() < 1) {
                    SystemMigrationLogger.info("nginx文件备份代理节点不存在这个文件，不做下载处理:" + fileName);
                    wsUtil.sendWsMessage("nginx文件备份代理节点不存在这个文件", 0);
                    return;
                }

                SystemMigrationLogger.info("开始下载fileName文件:" + fileName + "///:" + ip);
                boolean flagBoo = HttpClient.postDownLoadSecurity(ip, fileName, filepath, 21600000, 60000);
                wsUtil.sendWsMessage("nginx文件备份下载:" + flagBoo, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("打包nginx文件抛出异常");
            wsUtil.sendWsMessage("打包nginx文件抛出异常", 0);
        }
    }

    /**
     * Runs e10FrontBakUpXc first and ignores its result, then zips the first around_server named
     * "nginx" or "slb" on its machine and pulls the archive into the run folder. The zip is built
     * from the parent folder so entries start with the install folder's name: /data/slb gives "cd
     * /data;zip -r <name>.zip slb". An archive of the same name already on the machine is reused,
     * so a rerun does not rebuild it.
     */
    private boolean nginxBakUpXc(String migration_uuid) {
        SystemMigrationLogger.info("nginx文件需要备份");

        List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
        Optional<ServerInfo> nginxOrSlb = around_server.stream().filter(s1 -> s1.getServerName().equals("nginx") || s1.getServerName().equals("slb")).findFirst();

        e10FrontBakUpXc(migration_uuid);
        if (!nginxOrSlb.isPresent() || StringUtils.isEmpty(nginxOrSlb.get().getInstallPath())) {
            showMsg("找不到当前环境的nginx,停止备份nginx");
            return false;
        }
        ServerInfo info = nginxOrSlb.get();
        String installPath = info.getInstallPath();
        String workDir = Paths.get(installPath).getParent().toString();
        String ip = info.getMachineInfo().getIp();
        String zipName = info.getIpPortServerName() + ".zip";
        String pathname = MIGRATION_DIR + File.separator + migration_uuid + "/" + zipName;
        if (XcShellUtils.isRemoteFileExist(ip, workDir + "/" + zipName)) {
            showMsg(workDir + "/" + zipName + "已压缩过，这里不重复压缩");
        } else {
            String script = "cd " + workDir + ";zip -r " + zipName + " " + Paths.get(installPath).getFileName().toString();
            showMsg(script + "开始压缩slb");
            XcShellUtils.doLinuxShellRemote(ip, script);
        }
        // The return value is the pull result only; the zip command's own result is not checked,
        // so a failed zip shows up as a failed pull.
        XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, workDir + "/" + zipName, MIGRATION_DIR + File.separator + migration_uuid);
        showMsg(String.format("拉取slb结果:%s", fromRemote.isSuccess()));
        return fromRemote.isSuccess();

    }

    private boolean bakBuild() {
        // The install path and IP come from the "nginx" row of ServerMachineManager. The zip name
        // carries the current day (yyyyMMdd), so a rerun on the same day reuses an existing
        // archive while another day builds a new one. The archive is pulled into
        // InstallConstant.TRANSFER_DIR and removed on the remote side only after a successful
        // pull; any exception is logged and returns false.
        try {
            if (!EnvHelper.isAroundContainer()) {
                return false;
            }
            showMsg("开始备份容器周边nginx");
            Map<String, Object> serverMapByName = ServerMachineManager.getInstance().getByServerName("nginx");
            if (serverMapByName == null) {
                showMsg("未查询到容器周边nginx");
                return false;
            }
            String installPath = (String) serverMapByName.get("installPath");
            String machineIdByName = (String) serverMapByName.get("machineId");
            String ip = (String) serverMapByName.get("ip");
            if (StringUtils.isBlank(installPath)) {
                showMsg("容器周边nginx安装目录为空");
                return false;
            }
            String yyyyMMdd = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String zipName = "build_for_migration_only_" + yyyyMMdd + ".zip";
            String remoteFilePath = installPath + "/" + zipName;
            remoteFilePath= XcUtils.beautyPath(remoteFilePath);
            if (XcShellUtils.isRemoteFileExist(ip, remoteFilePath)) {
                showMsg(remoteFilePath + "已压缩过了，这里不重复压缩");
            } else {
                String script = "cd " + installPath + "/;zip -r " + zipName + " build";
                showMsg(script + "开始压缩" + ip + "容器周边nginx 中build,耗时长耐心等待");
                XcShellUtils.doLinuxShellRemote(ip, script);
            }
            // The existence test is repeated after the remote zip so a missing archive is reported
            // before any pull is tried.
            if (!XcShellUtils.isRemoteFileExist(ip, remoteFilePath)) {
                showMsg(remoteFilePath + "压缩失败");
                return false;
            }
            XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, remoteFilePath, InstallConstant.TRANSFER_DIR);
            showMsg(String.format("拉取nginx 中build结果:%s", fromRemote.isSuccess()));
            if (fromRemote.isSuccess()) {
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip,"rm -f "+remoteFilePath);
                showMsg("删除临时打包文件"+result.isSuccess());
            }
            return fromRemote.isSuccess();
        } catch (Exception e) {
            LogUtil.writeLog("xcMigation","",XcUtils.getExceptionString(e));
            showMsg("备份容器周边nginx build 异常 "+e.getMessage());
        }
        return false;

    }

    /**
     * 备份e10-front的build并拉取回来,没有e10-front时备份nginx中的build
     *
     * @param migration_uuid
     */
    private boolean e10FrontBakUpXc(String migration_uuid) {
        // With an "e10-front" around service, its nginx/build folder becomes
        // <ipPortServerName>.zip inside installPath/nginx; without one, the build folder of the
        // first nginx or slb becomes build.zip inside that install. Either archive is reused when
        // already present and then pulled into the run folder, and the pull result is returned.
        showMsg("开始备份nginx");
        List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
        Optional<ServerInfo> e10Front = around_server.stream().filter(s1 -> s1.getServerName().equals("e10-front")).findFirst();

        if (e10Front.isPresent() && !StringUtils.isEmpty(e10Front.get().getInstallPath())) {
            ServerInfo info = e10Front.get();
            String installPath = info.getInstallPath();
            String ip = info.getMachineInfo().getIp();
            String zipName = info.getIpPortServerName() + ".zip";
            if (XcShellUtils.isRemoteFileExist(ip, installPath + "/nginx/" + zipName)) {
                showMsg(installPath + "/nginx/" + zipName + "已压缩过，这里不重复压缩");
            } else {
                String script = "cd " + installPath + "/nginx/;zip -r " + zipName + " build";
                showMsg(script + "开始压缩front");
                XcShellUtils.doLinuxShellRemote(ip, script);
            }
            XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, installPath + "/nginx/" + zipName, MIGRATION_DIR + File.separator + migration_uuid);
            showMsg(String.format("拉取e10Front结果:%s", fromRemote.isSuccess()));
            return fromRemote.isSuccess();
        }
        showMsg("找不到当前环境的e10Front,停止备份e10Front");


        Optional<ServerInfo> nginxOrSlb = around_server.stream().filter(s1 -> s1.getServerName().equals("nginx") || s1.getServerName().equals("slb")).findFirst();
        if (!nginxOrSlb.isPresent()) {
            showMsg("找不到当前环境的nginx");
            return false;
        }
        e10Front = nginxOrSlb;
        ServerInfo info = e10Front.get();
        String installPath = info.getInstallPath();
        String ip = info.getMachineInfo().getIp();
        String zipName = "build.zip";

        if (XcShellUtils.isRemoteFileExist(ip, installPath + "/" + zipName)) {
            showMsg(installPath + "/" + zipName + "已压缩过了，这里不重复压缩");
        } else {
            String script = "cd " + installPath + "/;zip -r " + zipName + " build";
            showMsg(script + "开始压缩nginx 中build");
            XcShellUtils.doLinuxShellRemote(ip, script);
        }
        XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, installPath + "/" + zipName, MIGRATION_DIR + File.separator + migration_uuid);
        showMsg(String.format("拉取nginx 中build结果:%s", fromRemote.isSuccess()));
        return fromRemote.isSuccess();
    }

    /**
     * 单体环境备份服务的nacos配置文件,代理节点上的服务交给代理节点打包
     *
     * @param migration_uuid
     */
    public boolean standAloneNacosBak(String migration_uuid, ServerInfo serverInfo, String nacosDataDir) {
        // Copies one service's config-center files into nacosDataDir. "weaver-im-leveldb" services
        // need nothing and return true, and "intunifyauth-backserver" contributes only its
        // application.properties. Other services on the fixed master id copy each entry of
        // WEB-INF/classes/weaver/config/config-center, logging failed copies but still returning
        // true; elsewhere the agent zips the folder, the archive is downloaded to nacosDataDir.zip
        // and unpacked into nacosDataDir.
        if (!new File(nacosDataDir).exists()) {
            new File(nacosDataDir).mkdirs();
        }

        if (serverInfo.getServerName().contains("weaver-im-leveldb")) {
            SystemMigrationLogger.info("单体leveledb不需要处理文件");
            return true;
        }

        SystemMigrationLogger.info("nacosDataDir-单体环境备份nacos文件-->" + nacosDataDir);
        String sourceNacosPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
        if (serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            if (serverInfo.getServerName().contains("intunifyauth-backserver")) {
                //intunifyauth-backserver只备份application.properties
                String appliacationProperties = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";
                String destAppliacationProperties = nacosDataDir + File.separator + "application.properties";
                boolean copyFlag = FileUtil.copyFileUsingFileChannels(appliacationProperties, destAppliacationProperties);
                if (copyFlag) {
                    return true;
                } else {
                    SystemMigrationLogger.info(serverInfo.getServerName() + "--->nacos文件打包失败:" + appliacationProperties);
                    return false;
                }
            }
            //主节点直接拷贝该文件夹
            File sourceNacosFileDir = new File(sourceNacosPath);
            if (!sourceNacosFileDir.exists()) {
                SystemMigrationLogger.info("单体环境备份nacos失败，改路径不存在:" + sourceNacosPath);
                return false;
            }
            File[] sourceNacosFiles = sourceNacosFileDir.listFiles();

            if (null != sourceNacosFiles && sourceNacosFiles.length >= 1) {
                for (File fi : sourceNacosFiles
                ) {
                    String fileName = fi.getName();
                    String sourceFilePath = fi.getAbsolutePath();
                    String destFilePath = nacosDataDir + File.separator + fileName;

                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(sourceFilePath, destFilePath);
                    if (!copyFlag) {
                        SystemMigrationLogger.info("nacos文件打包失败:" + fi.getAbsolutePath());
                    }
                }
                return true;
            } else {
                SystemMigrationLogger.info("单体环境备份nacos失败，下面没有文件:" + sourceNacosPath);
                return false;
            }

        } else {
            //非主节点需要调用代理节点统一打包。
            if (serverInfo.getServerName().contains("intunifyauth-backserver")) {
                //intunifyauth-backserver只下载application.properties
                String appliacationProperties = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";
                String destAppliacationProperties = nacosDataDir + File.separator + "application.properties";
                boolean flagBoo = HttpClient.postDownLoadSecurity(serverInfo.getMachineInfo().getIp(), appliacationProperties, destAppliacationProperties, 21600000, 60000);
                SystemMigrationLogger.info("下载代理节点改文件:" + appliacationProperties + "//是否成功:" + flagBoo + "//newFIle(exis):" + new File(destAppliacationProperties).exists());
                if (!flagBoo) {
                    wsUtil.sendWsMessage("单体环境下载intunifyauth-backserver服务nacos文件application.properties异常，请联系管理员处理", 0);
                }
                return flagBoo;
            } else {

                Map<String, Object> map = new HashMap<>();
                map.put("sourceNacosPath", sourceNacosPath);
                map.put("installPath", serverInfo.getInstallPath());
                map.put("migration_uuid", migration_uuid);
                map.put("servername", serverInfo.getServerName());
                SystemMigrationLogger.info("入参servername:" + map.get("servername"));
                String respon = HttpClient.doPostSecurity("migrationStandAloneNacos", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 21600000, 15000);
                SystemMigrationLogger.info("打包单体环境nacos配置文件代理节点返回值:" + respon);
                try {
                    // The agent's "data" must be a path containing "nacosData", otherwise the
                    // method returns false; a null "data" makes toString throw, which the catch
                    // also turns into false.
                    String downloadNacosPath = JSON.parseObject(respon).get("data").toString();
                    SystemMigrationLogger.info("downloadNacosPath:" + downloadNacosPath);
                    if (downloadNacosPath.contains("nacosData")) {
                        String filepath = nacosDataDir + ".zip";
                        SystemMigrationLogger.info("开始下载fileName文件:" + downloadNacosPath + "///:" + serverInfo.getMachineInfo().getId());

                        boolean flagBoo = HttpClient.postDownLoadSecurity(serverInfo.getMachineInfo().getIp(), downloadNacosPath, filepath, 21600000, 60000);
                        if (!flagBoo) {
                            wsUtil.sendWsMessage("单体环境下载服务nacos文件异常，请联系管理员处理", 0);
                        }
                        SystemMigrationLogger.info("下载nacos文件:" + flagBoo);
                        if (flagBoo && new File(filepath).exists() && new File(filepath).isFile()) {
                            SystemMigrationLogger.info("开始解压文件:" + filepath);

                            ZipUtils.unpack(new File(filepath), new File(nacosDataDir));
                            /**
                             * 解压完成后,需要将目录下的config-center文件全部拷贝到外层的目录。
                             */
                            if (null != new File(nacosDataDir).listFiles() && new File(nacosDataDir).listFiles().length > 0) {
                                // Unpacking leaves files under nacosDataDir/config-center; each is
                                // copied up one level and deleted, then the folder removed, so
                                // config-center/a.properties ends as nacosDataDir/a.properties. A
                                // failed copy returns false at once with the rest left in
                                // config-center, and an archive without that folder still returns
                                // true.
                                File configCenterDir = new File(nacosDataDir + File.separator + "config-center");
                                if (null != configCenterDir && configCenterDir.exists() && configCenterDir.isDirectory() && configCenterDir.listFiles().length > 0) {
                                    for (File fi : configCenterDir.listFiles()
                                    ) {
                                        String fileName = fi.getName();
                                        String sourceFilePath = fi.getAbsolutePath();
                                        String destFilePath = nacosDataDir + File.separator + fileName;
                                        boolean copyFlag = FileUtil.copyFileUsingFileChannels(sourceFilePath, destFilePath);
                                        if (!copyFlag) {
                                            SystemMigrationLogger.info("nacos文件拷贝失败:" + fi.getAbsolutePath());
                                            return false;
                                        }
                                        //删除该文件
                                        fi.delete();
                                    }
                                    //删除这个目录
                                    new File(nacosDataDir + File.separator + "config-center").delete();
                                    return true;
                                } else {
                                    return true;
                                }
                            } else {
                                return false;
                            }
                        }
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("调用代理节点打包，解析返回信息报错");
                    return false;
                }
            }

        }

    }


    /**
     * nacos文件备份
     *
     * @param migration_uuid
     */
    public boolean NacosBakup(String migration_uuid) {
        List<ServerInfo> infoNacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
        ServerInfo nacosInfo = null;
        for (ServerInfo info : infoNacos
        ) {
            int status = info.getServerstatus();
            if (status == 6) {
                nacosInfo = info;
            }
        }
        if (null == infoNacos || infoNacos.size() < 1) {
            showMsg("当前环境获取不到naocs信息，无法备份nacos");
            return false;
        }

        if (nacosInfo == null) {
            nacosInfo = infoNacos.get(0);
        }

        String ip = nacosInfo.getMachineInfo().getIp();
        String port = nacosInfo.getServerport();
        String nacosUrl = "http://" + ip + ":" + port;
        String nacosDataDir = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData";
        if (!new File(nacosDataDir).exists()) {
            new File(nacosDataDir).mkdirs();
        }
        boolean bakNacosFlag = NacosBakProperties.DownloadNacosData(nacosUrl, nacosDataDir);
        showMsg("备份nacos数据是否成功:" + bakNacosFlag);
        return bakNacosFlag;

    }


    /**
     * RabbitMQ 数据导出
     *
     * @param migration_uuid
     */
    private static void RabbitMqBak(String migration_uuid) {
        // For every rabbitmq row's credentials, exports data from every rabbitmq ServerInfo on
        // port 15672 into <uuid>/rabbitMQData/<ipPortServerName>_rabbitMq.json. With two rows each
        // server is exported twice and the second export writes the same file. A missing username
        // or password becomes the text "null" through string concatenation, and results are only
        // logged.
        List<Map<String, Object>> rabbitMQMap = AroundServerManager.getInstance().queryByType("rabbitmq");
        if (null == rabbitMQMap || rabbitMQMap.size() <= 0) {
            SystemMigrationLogger.info("当前环境没有RabbitMq，不做RabbitMQ数据备份");
            return;
        }
        for (Map<String, Object> map : rabbitMQMap
        ) {
            String username = map.get("username") + "";
            String password = map.get("password") + "";

            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("rabbitmq");
            for (ServerInfo info : infoList
            ) {
                String ip = info.getMachineInfo().getIp();
                String rabbitMQUrl = "http://" + ip + ":15672";
                String rabbitMQDataDir = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "rabbitMQData";
                if (!new File(rabbitMQDataDir).exists()) {
                    new File(rabbitMQDataDir).mkdirs();
                }
                String fileName = info.getIpPortServerName() + "_rabbitMq.json";
                File rabbitMqJsonFile = new File(rabbitMQDataDir + File.separator + fileName);
                boolean rabbitFlag = RabbitMQService.bakRabbitMQ(rabbitMQUrl, username, password, fileName, rabbitMqJsonFile);
                if (rabbitFlag) {
                    SystemMigrationLogger.info("RabbitMq对应json数据备份成功");
                } else {
                    SystemMigrationLogger.info("RabbitMq对应json数据备份失败");
                }
            }


        }

    }

    /**
     * 单集群模式下,标识下那个节点已经打包完成了
     */
    public static Set<String> alreadyPackServer = new HashSet<String>();

    /**
     * Maintains the static set of packed service names and pushes it to every enabled machine
     * except the fixed master id. A name containing "000" clears the set and sends type "0"; any
     * other name is added and sent with type "1". The set travels as one comma-prefixed string, so
     * {a, b} becomes ",a,b" in HashSet order. Static synchronized, so calls from concurrent
     * workers are serialized; agent answers are ignored.
     */
    public static synchronized void addAlreadyPackServer(String serverName) {
        String type = "1";

        if (serverName.contains("000")) {
            alreadyPackServer = new HashSet<String>();
            type = "0";
        } else {
            alreadyPackServer.add(serverName);
        }

        List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();
        if (null == machineInfoList || machineInfoList.size() <= 0) {
            return;
        }
        String alreadyPackServerStr = "";
        if (alreadyPackServer.size() > 0) {
            for (String name : alreadyPackServer
            ) {
                alreadyPackServerStr += "," + name;
            }
        }
        for (MachineInfo info : machineInfoList
        ) {
            if (!"4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getId())) {
                String ip = info.getIp();
                Map<String, Object> map = new HashMap<>();
                map.put("alreadyPackServer", alreadyPackServerStr);
                map.put("type", type);
                HttpClient.doPostSecurity("alreadyPackServer", "e-monitor-robot-e10", ip, map, 21600000, 15000);
            }
        }
    }

    /**
     * 判断该服务是否已经打包下载
     *
     * @param migrationUuid
     * @param serverName
     * @return
     */
    public static boolean checkDownlaodPackageExists(String migrationUuid, String serverName) {
        // True when the run folder already holds a file whose name ends with "<serverName>.zip",
        // letting the packing loops skip services already archived. The test is a suffix match, so
        // serverName "gateway" also matches a zip for "weaver-gateway"; a missing or empty run
        // folder gives false.
        String migrationPath = MIGRATION_DIR + File.separator + migrationUuid + File.separator;
        File migrationDir = new File(migrationPath);
        if (null == migrationDir || !migrationDir.isDirectory() || migrationDir.listFiles().length <= 0) {
            return false;
        }
        File[] files = migrationDir.listFiles();
        for (File file : files
        ) {
            if (null == file || !file.isFile()) {
                continue;
            }
            if (file.getName().endsWith(serverName + ".zip")) {
                SystemMigrationLogger.info("已存在该服务文件，服务名：" + serverName + "//已有文件名:" + file.getName() + "//不再继续下载");
                return true;
            }
        }
        return false;
    }


    /**
     * Starts one thread for an agent machine. Phase one stops its services, skipping ELK, around
     * services other than front end and nginx, nginx when the front end is not merged,
     * "weaver-serverless" and "ide", and on XC builds a list of service and install-path pairs.
     * Phase two asks the agent's "migrationZipByIp" to zip everything for this IP. Phase three
     * downloads each archive unless alreadyPackServer or the run folder already has it. Exceptions
     * are reported and swallowed so other machines continue.
     */
    private void robotPackageMethod(String migration_uuid, CountDownLatch latch, String ip, String taskId) {

        /**
         * 开启线程调用代理节点打包并下载
         */
        Thread thread = new Thread(() -> {
            try {
                List<ServerInfo> infoListByIp = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
                String xc_robot_serverInstallStr = "";
                Set<String> distinctSet = new HashSet<>();
                for (ServerInfo info : infoListByIp) {
                    String serverType = info.getServertype();
                    if (serverType.equalsIgnoreCase("E10_ELK")) {
                        SystemMigrationLogger.info("elk不参与迁移");
                        continue;
                    }
                    if (serverType.equalsIgnoreCase("around_server")) {
                        //周边服务只打包e10-front和nginx
                        if (!info.getServerName().toLowerCase().contains("e10-front") && !info.getServerName().contains("nginx")) {
                            continue;
                        }
                    }
                    //前端未合并到nginx的话就不用迁移nginx
                    if (!mergeNginxAndFrontFlag() && info.getServerName().equals("nginx")) {
                        continue;
                    }
                    //多个实例只需要打包一次
                    if (distinctSet.size() > 0 && distinctSet.contains(info.getServerName())) {
                        continue;
                    }
                    if (info.getServerName().equals("weaver-serverless")) {
                        continue;
                    }

                    if (info.getServerName().equals("ide")) {
                        continue;
                    }

                    if (!closeServer(info)) {
                        SystemMigrationLogger.info("停服失败:" + info.getIpPortServerName());
                        wsUtil.sendWsMessage("停服失败:" + info.getServerName() + ",不影响迁移，但要反馈给管理员", 0);
                    }

                    if (PlatformConfigHelper.isXC()) {
                        String handleInstall = ServerNameUtil.getE10ServerInstallPath(info.getInstallPath());
                        xc_robot_serverInstallStr += ("," + info.getIpPortServerName() + "&" + handleInstall);
                    }
                }

                // Pairs are added as ",<ipPortServerName>&<installPath>", so two services build
                // ",a&/p1,b&/p2"; removing the first comma gives "a&/p1,b&/p2".
                if (PlatformConfigHelper.isXC() && xc_robot_serverInstallStr.contains(",")) {
                    xc_robot_serverInstallStr = xc_robot_serverInstallStr.replaceFirst(",", "");
                }
                //非主节点需要调用代理节点统一打包。
                Map<String, Object> map = new HashMap<>();
                map.put("migration_uuid", migration_uuid);
                map.put("ip", ip);
                map.put("IMMigraitonFlag", "true");
                map.put("xc_robot_serverInstallStr", xc_robot_serverInstallStr);
                // The agent zips all selected services of this IP in one call, and "data" in its
                // answer is the remote folder holding the archives. A missing answer or "data"
                // clears serverPackFlag, which later skips the final zip.
                String respon = HttpClient.doPostSecurity("migrationZipByIp", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                SystemMigrationLogger.info("调用文件打包返回值:" + respon);
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(respon);
                if (null == jsonObject || null == jsonObject.getString("data")) {
                    SystemMigrationLogger.info("无法获取:" + ip + "节点的打包返回值信息");
                    wsUtil.sendWsMessage("无法获取:" + ip + "节点的打包返回值信息，请联系管理员", 0);
                    serverPackFlag = false;
                } else {
                    // The service list is read again and filtered by the same rules as phase one,
                    // plus alreadyPackServer, so services packed by the master pass or another
                    // worker are not downloaded twice.
                    List<ServerInfo> infoListDownload = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
                    String data = jsonObject.getString("data");
                    for (ServerInfo infoDownload : infoListDownload
                    ) {

                        String serverType = infoDownload.getServertype();
                        if (serverType.equalsIgnoreCase("E10_ELK")) {
                            SystemMigrationLogger.info("elk不参与迁移");
                            continue;
                        }
                        if (serverType.equalsIgnoreCase("around_server")) {
                            if (!infoDownload.getServerName().toLowerCase().contains("e10-front") && !infoDownload.getServerName().contains("nginx")) {
                                //周边服务只下载e10-front和nginx
                                continue;
                            }
                        }
                        //前端未合并到nginx的话就不用迁移nginx
                        if (!mergeNginxAndFrontFlag() && infoDownload.getServerName().equals("nginx")) {
                            continue;
                        }
                        if (infoDownload.getServerName().equals("weaver-serverless")) {
                            continue;
                        }

                        if (infoDownload.getServerName().equals("ide")) {
                            continue;
                        }

                        if (null != alreadyPackServer && alreadyPackServer.contains(infoDownload.getServerName())) {
                            continue;
                        }


                        Map<String, Object> dataPram = new HashMap<>();
                        // Each archive is expected in the agent folder as <ipPortServerName>.zip
                        // and saved under the same name; nginx is the exception, whose build
                        // archive is build.zip on both sides.
                        String fileName = data + File.separator + infoDownload.getIpPortServerName() + ".zip";
                        String filepath = MIGRATION_DIR + File.separator + migration_uuid + File.separator + infoDownload.getIpPortServerName() + ".zip";

                        if (infoDownload.getServerName().equals("nginx")) {
                            fileName = data + File.separator + "build.zip";
                            filepath = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "build.zip";
                        }

                        if (checkDownlaodPackageExists(migration_uuid, infoDownload.getServerName())) {
                            SystemMigrationLogger.info("已有该服务打包文件:" + infoDownload.getServerName());
                            continue;
                        }
                        dataPram.put("fileName", fileName);
                        dataPram.put("action", "COLLECTLOAD");
                        dataPram.put("pluginId", "e-monitor-robot-e10");
                        //先检查代理节点上是否存在这个文件，存在才下载
                        Map<String, Object> mapCheck = new HashMap<>();
                        mapCheck.put("checkFilePath", fileName);
                        // The agent confirms the file before the download; a missing file is only
                        // logged, so a service the agent did not zip is absent without failing the
                        // run.
                        String checkRes = HttpClient.doPostSecurity("checkZipFileExist", "e-monitor-robot-e10", ip, mapCheck, 21600000, 15000);
                        com.alibaba.fastjson.JSONObject jsonObjectCheck = JSON.parseObject(checkRes);

                        if (null == jsonObjectCheck || null == jsonObjectCheck.getString("data") || jsonObjectCheck.getString("data").length() < 1) {
                            SystemMigrationLogger.info("代理节点不存在这个文件，不做下载处理:" + fileName);
                        } else {
                            // The run folder is checked again right before the download because
                            // other worker threads may have saved an archive for the same service
                            // name in the meantime.
                            if (checkDownlaodPackageExists(migration_uuid, infoDownload.getServerName())) {
                                SystemMigrationLogger.info("已存在打包后的该服务，不重复打包");
                            } else {
                                SystemMigrationLogger.info("开始下载fileName文件:" + fileName + "///:" + ip);

                                boolean flagBoo = HttpClient.postDownLoadSecurity(ip, fileName, filepath, 21600000, 60000);
                                // A failed download clears serverPackFlag and the loop goes on
                                // with the next service.
                                if (!flagBoo) {
                                    wsUtil.sendWsMessage("开始下载fileName文件失败,请联系管理员处理", 0);
                                    serverPackFlag = false;
                                } else {
                                    //周边服务和elk不落库
                                    if (!infoDownload.getServerName().equals("e10-front") && (infoDownload.getServertype().equalsIgnoreCase("E10_ELK") || infoDownload.getServertype().equalsIgnoreCase("around_server"))) {
                                        SystemMigrationLogger.info("周边服务和elk数据不做记录");
                                        if (infoDownload.getServerName().contains("e10-front")) {
                                            addAlreadyPackServer(infoDownload.getServerName());
                                        }
                                        continue;
                                    } else {
                                        addAlreadyPackServer(infoDownload.getServerName());
                                        insertDataPackage(infoDownload, taskId, migration_uuid);
                                    }
                                }

                                SystemMigrationLogger.info("打包，并下载打包后的代理节点文件:" + fileName + "///" + ip + "是否成功:" + flagBoo);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                wsUtil.sendWsMessage("代理节点文件打包异常:" + e.toString() + "，请联系管理员", 0);
                SystemMigrationLogger.info("代理节点文件打包:" + e.toString());
                e.printStackTrace();
                //忽略代理节点文件打包异常，不妨碍主节点迁移
            } finally {
                // The countDown in this finally runs even when the agent call throws, so the main
                // thread's await does not wait on a failed machine.
                SystemMigrationLogger.info("完成一个节点的传输动作" + ip);
                //进行多线程控制操作
                latch.countDown();
            }
        });
        thread.start();


    }

    private void masterPackageMethod(String migration_uuid, CountDownLatch latch, String ip, String taskId) {
        // Packs the services of the fixed master machine. A machine with no services counts down
        // at once. On XC platforms without Tomcat the work runs synchronously in the caller,
        // otherwise on a new thread; both paths count the latch down exactly once in a finally.
        List<ServerInfo> infoListIp = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
        if (null == infoListIp || infoListIp.size() < 1) {
            SystemMigrationLogger.info("主节点没有需要备份的服务，减去latch.countDown()");
            latch.countDown();
            return;
        }
        if (PlatformConfigHelper.isXC() && !PlatformConfigHelper.isTomcat()) {
            try {
                // Services are grouped by the install root from
                // ServerNameUtil.getE10ServerInstallPath, and each root is zipped once under the
                // joined names of its services, so services a and b sharing a root give
                // <uuid>/a_b.zip. These archives write no records and do not update
                // alreadyPackServer.
                HashMap<String, String> xcPackageMap = new HashMap<>();
                for (ServerInfo info : infoListIp) {
                    String serverType = info.getServertype();
                    if (serverType.equalsIgnoreCase("E10_ELK")) {
                        SystemMigrationLogger.info("ELK重新装不参与迁移");
                        continue;
                    }
                    //周边服务先不备份
                    if (serverType.equalsIgnoreCase("around_server")) {
                        if (!info.getServerName().toLowerCase().contains("e10-front")) {
                            SystemMigrationLogger.info("周边服务不备份文件（除zookeeper mongodb外），有单独方案备份数据，周边服务重装，数据后续导入:" + info.getServerName());
                            continue;
                        }
                    }
                    if (info.getServerName().equals("weaver-serverless")) {
                        wsUtil.sendWsMessage("weaver-serverless服务不进行迁移...", 0);
                        continue;
                    }
                    if (info.getServerName().equals("ide")) {
                        wsUtil.sendWsMessage("ide服务不进行迁移...", 0);
                        continue;
                    }

                    //先停止，在打包压缩
                    if (!closeServer(info)) {
                        SystemMigrationLogger.info("停服失败,清排查:" + info.getIpPortServerName());
                    }
                    //多节点服务的话只打包一次
                    if (null != alreadyPackServer && alreadyPackServer.contains(info.getServerName())) {
                        wsUtil.sendWsMessage("已经打包该服务某个节点,不重复操作：" + info.getServerName(), 0);
                        continue;
                    }
                    if (checkDownlaodPackageExists(migration_uuid, info.getServerName())) {
                        SystemMigrationLogger.info("已有该服务打包文件:" + info.getServerName());
                        continue;
                    }
                    String handleInstall = ServerNameUtil.getE10ServerInstallPath(info.getInstallPath());
                    if (null != xcPackageMap && xcPackageMap.size() > 0) {
                        if (xcPackageMap.containsKey(handleInstall)) {
                            String value = xcPackageMap.get(handleInstall) + "_" + info.getIpPortServerName();
                            xcPackageMap.put(handleInstall, value);
                        } else {
                            xcPackageMap.put(handleInstall, info.getIpPortServerName());
                        }
                    } else {
                        xcPackageMap.put(handleInstall, info.getIpPortServerName());
                    }

                }
                // With nothing to pack, the return still passes through the finally, so the latch
                // is counted down.
                if (xcPackageMap.size() < 1) {
                    SystemMigrationLogger.info("信创环境主节点获取不到需要打包的服务信息info.size:" + infoListIp.size());
                    return;
                }
                Set<String> installSet = xcPackageMap.keySet();
                for (String installPath : installSet) {
                    String migrationPath = MIGRATION_DIR + File.separator + migration_uuid;
                    String zipName = migrationPath + File.separator + xcPackageMap.get(installPath) + ".zip";
                    //打包操作
                    boolean flag = zipForMigration(installPath, zipName, installPath);
                    // A failed zip clears serverPackFlag and the next root is still zipped.
                    if (!flag) {
                        SystemMigrationLogger.info("打包主节点所在的服务失败:" + xcPackageMap.get(installPath) + "///打包路径：" + installPath);
                        serverPackFlag = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("信创环境主节点打包抛出异常:" + e.toString());
            } finally {
                SystemMigrationLogger.info("完成一个节点的传输动作" + ip);
                //进行多线程控制操作
                latch.countDown();
            }

        } else {


            Thread thread = new Thread(() -> {
                // Services pass the same skip rules as the agent workers plus alreadyPackServer,
                // are stopped, zipped one by one into <uuid>/<ipPortServerName>.zip, size-checked
                // and recorded.
                try {
                    //先停止，在打包压缩
                    for (ServerInfo info : infoListIp) {
                        String serverType = info.getServertype();
                        if (serverType.equalsIgnoreCase("E10_ELK")) {
                            SystemMigrationLogger.info("elk不参与迁移");
                            continue;
                        }
                        if (serverType.equalsIgnoreCase("around_server")) {
                            //周边服务只打包e10-front和nginx
                            if (!info.getServerName().toLowerCase().contains("e10-front") && !info.getServerName().contains("nginx")) {
                                continue;
                            }
                        }

                        //前端未合并到nginx的话就不用迁移nginx
                        if (!mergeNginxAndFrontFlag() && info.getServerName().equals("nginx")) {
                            continue;
                        }
                        if (info.getServerName().equals("weaver-serverless")) {
                            continue;
                        }

                        if (info.getServerName().equals("ide")) {
                            continue;
                        }

                        if (null != alreadyPackServer && alreadyPackServer.size() > 0) {
                            if (alreadyPackServer.contains(info.getServerName())) {
                                continue;
                            }
                        }
                        //进行关闭不需要启动。
                        if (!closeServer(info)) {
                            wsUtil.sendWsMessage(info.getServerName() + "停服失败，不影响迁移，但需反馈给管理员", 0);
                            SystemMigrationLogger.info("停服失败:" + info.getIpPortServerName());
                        }

                        /**
                         * 网关服务把systemd的service文件复制到安装目录一起打包
                         */
                        if (info.getServerName().equals("weaver-gateway")) {
                            // Gateway services also carry their systemd unit file, for example
                            // weaver-gateway_8080.service, copied from /usr/lib/systemd/system
                            // into the install folder before zipping so it ends up in the archive;
                            // a missing unit file is skipped.
                            String port = info.getServerport();
                            String fileName = "weaver-gateway_" + port + ".service";
                            String filePath = "/usr/lib/systemd/system/" + fileName;
                            if (new File(filePath).exists()) {
                                String destFilePath = info.getInstallPath() + File.separator + fileName;
                                boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath, destFilePath);
                                SystemMigrationLogger.info("weaver-gateway服务复制系统文件结束:" + copyFlag);
                            }
                        } else if (info.getServerName().equals("weaver-open-gateway")) {
                            String port = info.getServerport();
                            String fileName = "weaver-open-gateway_" + port + ".service";
                            String filePath = "/usr/lib/systemd/system/" + fileName;
                            if (new File(filePath).exists()) {
                                String destFilePath = info.getInstallPath() + File.separator + fileName;
                                boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath, destFilePath);
                                SystemMigrationLogger.info("weaver-open-gateway服务复制系统文件结束:" + copyFlag);
                            }
                        }


                        //关闭完成，开始打包。

                        String installPath = info.getInstallPath();
                        String zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + info.getIpPortServerName() + ".zip";

                        //如果是nginx的话只打包build。
                        if (info.getServerName().equals("nginx")) {
                            // Only nginx's build folder is zipped, and it goes to build.zip, the
                            // same name the agent workers download.
                            if (installPath.endsWith(File.separator)) {
                                installPath = installPath + "build";
                            } else {
                                installPath = installPath + File.separator + "build";
                            }
                            zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "build.zip";
                        }


                        /**
                         * weaver-im-leveldb只打包weaver-im-leveldb-install目录
                         */
                        if (installPath.contains("weaver-im-leveldb-install")) {
                            // 25 is the length of "weaver-im-leveldb-install", so the path is cut
                            // right after that folder name: /opt/x/weaver-im-leveldb-install/bin
                            // becomes /opt/x/weaver-im-leveldb-install.
                            installPath = installPath.substring(0, installPath.indexOf("weaver-im-leveldb-install") + 25);
                        }


                        // Checked after the path rewrites; an archive already in the run folder
                        // for this service name skips zipping and also skips the record insert.
                        if (checkDownlaodPackageExists(migration_uuid, info.getServerName())) {
                            SystemMigrationLogger.info("已存在打包后的该服务，不重复打包");
                            continue;
                        }


                        SystemMigrationLogger.info("开始打包文件:" + zipName);
                        // zipForMigration also returns true for install paths it skips, such as a
                        // non-master ZooKeeper, Kafka or Redis, so the existence and size checks
                        // below are what catch a missing archive.
                        boolean flag = zipForMigration(installPath, zipName, installPath);

                        /**
                         * 检查压缩包是否存在以及大小
                         */
                        File checkFileSize = new File(zipName);
                        if (!checkFileSize.exists()) {
                            wsUtil.sendWsMessage("打包的文件" + zipName + "找不到，打包失败，请联系管理员", 0);
                            SystemMigrationLogger.info("打包的文件" + zipName + "找不到，打包失败，请联系管理员");
                            flag = false;
                        }
                        // E10_MICRO archives under 10 MiB (10 * 1024 * 1024 = 10,485,760 bytes)
                        // count as failed unless the service name contains "gateway".
                        if (checkFileSize.length() < 10 * 1024 * 1024 && !info.getServerName().contains("gateway") && info.getServertype().toUpperCase().equals("E10_MICRO")) {
                            wsUtil.sendWsMessage("打包的文件" + zipName + "大小低于10M，打包可能失败，请联系管理员", 0);
                            SystemMigrationLogger.info("打包的文件" + zipName + "大小低于10M，打包可能失败，请联系管理员");
                            flag = false;
                        }
                        // A failure clears serverPackFlag and moves to the next service without a
                        // record, so the final zip is skipped but the remaining services are still
                        // packed.
                        if (!flag) {
                            wsUtil.sendWsMessage("打包主节点所在的服务失败:" + info.getIpPortServerName(), 0);
                            SystemMigrationLogger.info("打包主节点所在的服务失败:" + info.getIpPortServerName());
                            serverPackFlag = false;
                            continue;
                        }

                        //数据库表中插入一条数据进行记录.
                        //打包完成直接记录下来
                        if (info.getServertype().equalsIgnoreCase("E10_ELK") || info.getServertype().equalsIgnoreCase("around_server")) {
                            //不需要落库
                            SystemMigrationLogger.info("周边服务和elk数据不做记录");
                            // ELK and around services get no record; front-end and nginx names are
                            // still marked so other workers skip them.
                            if (info.getServerName().contains("e10-front") || info.getServerName().contains("nginx")) {
                                addAlreadyPackServer(info.getServerName());
                            }
                            continue;
                        } else {
                            SystemMigrationLogger.info("主节点文件备份完成，插入基础数据表");
                            // Micro-services are marked first, then recorded with the run's task
                            // id and uuid.
                            addAlreadyPackServer(info.getServerName());
                            insertDataPackage(info, taskId, migration_uuid);
                        }

                    }
                } catch (Exception e1) {
                    wsUtil.sendWsMessage("线程打包服务抛出异常" + e1.toString(), 0);
                    SystemMigrationLogger.info("线程打包服务抛出异常:" + e1.toString());
                } finally {
                    // Logging and countDown in this finally run whether the loop ended normally or
                    // threw.
                    SystemMigrationLogger.info("完成一个节点的传输动作" + ip);
                    //进行多线程控制操作
                    latch.countDown();

                }
            });
            thread.start();
        }
    }

    /**
     * 保存到微服务迁移数据表中,方便查询微服务异常信息状态
     *
     * @param info
     * @param taskId
     */
    public boolean insertDataPackage(ServerInfo info, String taskId, String migration_uuid) {
        // Writes one MIGRATION_SERVER_MESSAGE row marked not deleted, with the service's IP,
        // machine id, install path, port, Xmx, product and the source file name
        // <ipPortServerName>.zip, matching the names used by the threaded master branch and the
        // agent downloads. info must carry a MachineInfo; an empty ipPortServerName returns false
        // before anything is written.
        if (null == info || info.getIpPortServerName().length() < 1) {
            SystemMigrationLogger.info("传入的数据serverinfo为空，插入备份数据表失败");
            return false;
        }
        MigrationServerMessage entity = new MigrationServerMessage();
        entity.setTaskId(taskId);
        entity.setDeleted("0");
        entity.setCreateTime(TimeUtil.getCurrentTimeString());
        entity.setLastIp(info.getMachineInfo().getIp());
        entity.setXmx(info.getXmx());
        entity.setLastMachineId(info.getMachineInfo().getId());
        entity.setLastInstallPath(info.getInstallPath());
        entity.setLastPort(info.getServerport());
        entity.setServerName(info.getServerName());
        entity.setProductName(MicroServerManager.getInstance().getProductByServerName(info.getServerName()));
        entity.setSourceFileName(info.getIpPortServerName() + ".zip");
        entity.setMigration_uuid(migration_uuid);
        entity.setIsMasterNode("");
        boolean suc = migrationServerMpper.insertData(entity);
        return suc;
    }

    /**
     * 环境检查
     *
     * @param infoList
     * @param machineInfos
     * @return
     */
    private boolean envCheckMethod(List<ServerInfo> infoList, List<MachineInfo> machineInfos) {
        // Returns true to stop. Checks run in order and the first failure ends them: Windows,
        // empty service or machine lists, agent connectivity, disk space with the 40.0 threshold
        // passed to EnvCheck.checkAllServerInfo, then Nacos health, which is skipped when
        // EnvCheck.checkEnvSwitch is true. Each failure sends a type 1 message.
        if (SystemUtils.IS_OS_WINDOWS) {
            wsUtil.sendWsMessage("Windows环境迁移请联系赵强，运维平台目前只支持linux环境", 1);
            return true;
        }
        if (null == infoList || infoList.size() < 1) {
            wsUtil.sendWsMessage("退出全系统迁移,获取不到ServerInfo实例", 1);
            SystemMigrationLogger.info("退出全系统迁移,获取不到ServerInfo实例");
            return true;
        }
        if (null == machineInfos || machineInfos.size() < 1) {
            wsUtil.sendWsMessage("退出全系统迁移,获取不到machineInfos实例", 1);
            SystemMigrationLogger.info("退出全系统迁移,获取不到machineInfos实例");
            return true;
        }

        boolean robotFlag = EnvCheck.checkRobotStatus();

        if (!robotFlag) {
            wsUtil.sendWsMessage("代理节点联通性检测不通过，暂停全系统迁移", 1);
            SystemMigrationLogger.info("代理节点联通性检测不通过，暂停全系统迁移");
            return true;
        }

        boolean diskFlag = EnvCheck.checkAllServerInfo(40.0, infoList);
        if (!diskFlag) {
            wsUtil.sendWsMessage("全系统迁移停止--->磁盘检测不通过，代理节点服务器不可低于40G，主节点运维平台服务器不低于100G", 1);
            SystemMigrationLogger.info("全系统迁移停止--->磁盘检测不通过,不可低于40G,实际情况根据e-monitor文件夹大小确定");
            return true;
        }
        if (!EnvCheck.checkEnvSwitch() && !EnvCheck.checkNacosStatus()) {
            wsUtil.sendWsMessage("全系统迁移停止--->检查到nacos状态异常，请恢复nacos后再进行迁移导出", 1);
            SystemMigrationLogger.info("全系统迁移停止--->检查到nacos状态异常，请恢复nacos后再进行迁移导出");
            return true;
        }
        return false;
    }


    /**
     * 获取当前时间加字符串命名迁移文件夹
     */
    public static String mkdirMigrationDir() {
        // The name is EnvCheck's current time string and is returned even when no folder was made;
        // if MIGRATION_DIR exists as a plain file, no run folder is created.
        String systemMigrationId = EnvCheck.getCurrentTimeString();
        if (!new File(MIGRATION_DIR).exists()) {
            new File(MIGRATION_DIR).mkdirs();
            new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
        } else if (new File(MIGRATION_DIR).isDirectory()) {
            new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
        }
        return systemMigrationId;
    }


    public static String[] getE10ServerExcludePath(String installPath) {
        // Used by zipForMigrationByMoveDir; the entries are prefixes tested by contains, so the
        // logs and versionupgrade folders and the two gateway log files of the install are left
        // out.
        String[] arrResult = {installPath + File.separator + "logs", installPath + File.separator + "versionupgrade", installPath + File.separator + "weaver-open-gateway.log", installPath + File.separator + "weaver-gateway.log"};
        return arrResult;
    }

    /**
     * 先定义一部分不需要备份的目录,等着后续处理的时候统一修改
     * webapps_bak\versionupgrade\logs\data\
     *
     * @return
     */
    public String[] getEmonitorExcludePath(String installPath) {
        // One trailing separator is removed first so each entry is the install path plus one
        // child. Entries are prefixes: "data/" with a trailing separator does not match the data
        // folder's own path, so the folder is entered but every file in it is skipped, while
        // "logs" without one also matches a sibling such as "logs2". The list is built relative to
        // whatever installPath zipForMigration receives.
        if (installPath.endsWith(File.separator)) {
            installPath = installPath.substring(0, installPath.length() - 1);
        }
        String[] arrResult = {
                installPath + File.separator + "logs",
                installPath + File.separator + "bin" + File.separator + "runtime" + File.separator,
                installPath + File.separator + "bin" + File.separator + "weaver-editor-service",
                installPath + File.separator + "data" + File.separator,
                installPath + File.separator + "temp" + File.separator,
                installPath + File.separator + "docker",
                installPath + File.separator + "app" + File.separator + "data" + File.separator,
                installPath + File.separator + "mydata",
                installPath + File.separator + "mysql/",
                installPath + File.separator + "mylog",
                installPath + File.separator + "ecology202",
                installPath + File.separator + "ecology",
                installPath + File.separator + "package" + File.separator + "ansible-e10-front",
                installPath + File.separator + "package" + File.separator + "ansible-elasticsearch",
                installPath + File.separator + "package" + File.separator + "ansible-kafka",
                installPath + File.separator + "package" + File.separator + "ansible-kibana",
                installPath + File.separator + "package" + File.separator + "ansible-logstash",
                installPath + File.separator + "package" + File.separator + "ansible-mongodb",
                installPath + File.separator + "package" + File.separator + "ansible-nacos",
                installPath + File.separator + "package" + File.separator + "ansible-nginx",
                installPath + File.separator + "package" + File.separator + "ansible-rabbitmq",
                installPath + File.separator + "package" + File.separator + "ansible-redis",
                installPath + File.separator + "package" + File.separator + "ansible-zookeeper",
                installPath + File.separator + "webapps_bak",
                installPath + File.separator + "versionupgrade",
                installPath + File.separator + "weaver-open-gateway.log",
                installPath + File.separator + "weaver-gateway.log",
                installPath + File.separator + "app" + File.separator + "download",
                installPath + File.separator + "app" + File.separator + "update"
        };
        return arrResult;
    }

    /**
     * 压缩文件，全系统迁移时使用
     *
     * @param sourceFolder 源文件目录
     * @param zipFilePath  压缩成功的文件名，包含路径
     */
    public boolean zipForMigration(String sourceFolder, String zipFilePath, String installPath) {
        //zookeeper和mongodb比较特殊，需要做好数据的导出以及后续的导入操作。
        if (installPath.contains("zookeeper")) {
            // ZooKeeper: only the node ZookeeperService reports as master is packed, and then only
            // its data folder; other nodes return true without an archive.
            if (!ZookeeperService.checkMasterNode(installPath)) {
                SystemMigrationLogger.info("当前zk并非主节点，不做数据备份");
                return true;
            }
            //只打包data目录
            sourceFolder = installPath + File.separator + "data";
        }
        // These tests are substring matches on the install path, and a match returns true with no
        // archive. "rabbitMq" is case-sensitive, so a path containing "rabbitmq" in lower case is
        // zipped normally.
        if (installPath.contains("mongodb")) {
            //非容器mongodb通过shell导出数据
            if (!ServiceUtil.isContainerServer("mongodb")
            ) {
                SystemMigrationLogger.info("mongo数据的导出通过shell名，不直接备份文件");
                return true;
            }

        }
        //rabbitmq
        if (installPath.contains("rabbitMq")) {
            SystemMigrationLogger.info("rabbitMq没有持久化数据，不直接备份文件");
            return true;
        }

        //Kafka没有数据不需要备份
        if (installPath.contains("kafka")) {
            SystemMigrationLogger.info("kafka没有持久化数据，不直接备份文件");
            return true;
        }
        //Redis没有数据不需要备份
        if (installPath.contains("redis")) {
            SystemMigrationLogger.info("kafka没有持久化数据，不直接备份文件");
            return true;
        }

        // An archive name containing "front" switches the source to installPath/nginx/build when
        // that folder exists, and installPath changes with it, so the exclude list is then built
        // relative to the build folder.
        if (zipFilePath.contains("front")) {
            if (new File(installPath + File.separator + "nginx" + File.separator + "build").exists()) {
                installPath = installPath + File.separator + "nginx" + File.separator + "build";
                sourceFolder = installPath;
            }
        }


        SystemMigrationLogger.info("开始备份:" + installPath + "路径下文件");
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            // Entries start with the source folder's own name, so zipping /opt/a/svc gives entries
            // under svc/, and getEmonitorExcludePath(installPath) decides what is left out. Any
            // exception returns false after logging and leaves a partial archive on disk; a
            // failure while closing the streams is rethrown as RuntimeException.
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);
            // 压缩文件夹
            File sourceFile = new File(sourceFolder);
            compressFolder(sourceFile, sourceFile.getName(), zos, getEmonitorExcludePath(installPath));
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("sourceFolder:" + sourceFolder + "//installPath:" + installPath + "e.Exception:" + e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /**
     * 迁移使用的备份压缩包逻辑
     *
     * @param sourceFolder 原文件目录
     * @param zipFilePath  目标备份磁盘
     * @param installPath  安装路径
     * @return
     */
    public boolean zipForMigrationByMoveDir(String sourceFolder, String zipFilePath, String installPath) {
        // Same streaming as zipForMigration without the per-service special cases: the archive's
        // parent folder is created first and the shorter exclude list of getE10ServerExcludePath
        // is used.
        SystemMigrationLogger.info("zipForMigrationByMoveDir开始备份:" + installPath + "路径下文件");

        File absFile = new File(zipFilePath);
        try {
            if (!new File(absFile.getParent()).exists()) {
                new File(absFile.getParent()).mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("需要更换的路径不存在，创建路径抛出异常" + e.toString());
        }


        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);
            // 压缩文件夹
            File sourceFile = new File(sourceFolder);
            SystemMigrationLogger.info("开始打包：" + sourceFolder + "//打包后的文件名:" + zipFilePath);

            compressFolder(sourceFile, sourceFile.getName(), zos, getE10ServerExcludePath(installPath));
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("sourceFolder:" + sourceFolder + "//installPath:" + installPath + "e.Exception:" + e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    public void compressFolder(File folder, String folderName, ZipOutputStream zos, String[] filesToExclude) throws IOException {
        // Recursive zip writer. A file argument becomes one entry named folderName; a folder's
        // files become folderName/<name> entries and its subfolders recurse with the extended
        // name, so empty folders produce no entries. Names containing PreMigrate.tar.gz, ".bin",
        // ".dump", "hprof" or "monitordb." are skipped by substring, so "tool.binary" is skipped
        // too.
        if (folder.isFile()) {
            if (folder.getName().contains("PreMigrate.tar.gz")) {
                return;
            }
            if (folder.getName().contains(".bin")) {
                return;
            }
            if (folder.getName().contains(".dump")) {
                return;
            }
            if (folder.getName().contains("hprof")) {
                return;
            }
            if (folder.getName().contains("monitordb.")) {
                return;
            }

            FileInputStream fis = new FileInputStream(folder);
            ZipEntry zipEntry = new ZipEntry(folderName);
            zos.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop; data is copied in 1 KiB chunks.
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }
            zos.closeEntry();
            fis.close();
        } else {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {

                    // Excluded paths are tested before the file-or-folder split, so a matching
                    // folder is skipped with all its contents.
                    if (contains(filesToExclude, file.getAbsolutePath())) {
                        //如果是需要排除的文件夹就不进行备份
                        continue;
                    }
                    if (file.isFile()) {
                        if (file.getName().contains("PreMigrate.tar.gz")) {
                            continue;
                        }
                        if (file.getName().contains(".bin")) {
                            continue;
                        }
                        if (file.getName().contains(".dump")) {
                            continue;
                        }
                        if (file.getName().contains("hprof")) {
                            continue;
                        }
                        if (file.getName().contains("monitordb.")) {
                            continue;
                        }
                        // An error on one file is logged and the walk continues with the next
                        // file.
                        try (FileInputStream fis = new FileInputStream(file)) {
                            ZipEntry zipEntry = new ZipEntry(folderName + "/" + file.getName());
                            zos.putNextEntry(zipEntry);
                            byte[] bytes = new byte[1024];
                            int length;
                            while ((length = fis.read(bytes)) >= 0) {
                                zos.write(bytes, 0, length);
                            }
                            zos.closeEntry();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("压缩该文件时出现异常:" + file.getAbsolutePath() + "//e.msg:" + e.toString());
                        }
                    } else {
                        compressFolder(file, folderName + "/" + file.getName(), zos, filesToExclude);
                    }
                }
            }
        }
    }


    /**
     * True when the path starts with any exclude entry. Separately, any path ending with
     * "gateway.log" is excluded anywhere in the tree, but only when the list is non-empty, because
     * that test sits inside the loop; /opt/svc/x/weaver-gateway.log is skipped even though no
     * entry names that folder.
     */
    private boolean contains(String[] arr, String str) {
        if (null == arr || arr.length < 1) {
            return false;
        }
        for (String s : arr
        ) {
            if (str.startsWith(s)) {
                return true;
            } else if (str.endsWith("gateway.log")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 信创环境生成迁移打包脚本
     */
    public void xcZipSh(HashMap<String, Boolean> result) throws IOException, InterruptedException {
        // Writes two scripts beside the e-monitor root on XC platforms or when migrationTarget is
        // set, and only when no flag in result is false; in the per-machine Tomcat branch "server"
        // stays false, so nothing is written there. generateMigrationPackage.sh kills processes
        // mentioning e-monitor-Migration.zip, exits with 1 while a java process of the platform
        // other than e10-server0 is running, and otherwise starts backup.sh in the background.
        if (PlatformConfigHelper.isXC() || StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget)) {
            if (!result.containsValue(false)) {
                showMsg("开始生成打包脚本");
                String monitorMidPath = PlatformConfigHelper.monitorMidPath;
                String eMonitorRootPath = AnsibleConfig.E_MONITOR_ROOT_PATH;
                String shPath = Paths.get(eMonitorRootPath).getParent().toString() + "/generateMigrationPackage.sh";
                String backupPath = Paths.get(eMonitorRootPath).getParent().toString() + "/backup.sh";
                // midName is the last part of monitorMidPath and is appended to the tar arguments;
                // it is blanked when migrationTarget is "tomcat", so only the root folder is
                // packed.
                String midName = Paths.get(monitorMidPath).getFileName().toString();
                 if(StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget)&&StringUtils.equals("tomcat",PlatformConfigHelper.migrationTarget)){
                     midName="";
                 }
				// The stop script named in the launcher's message is stop_all.sh on Tomcat and
				// stopMonitor.sh otherwise, both under monitorMidPath.
				String stopScript = PlatformConfigHelper.isTomcat() ? PlatformConfigHelper.monitorMidPath+File.separator+"stop_all.sh" : PlatformConfigHelper.monitorMidPath+File.separator+"stopMonitor.sh";
				stopScript = Paths.get(stopScript).toString();
                List<String> list = Arrays.asList(
                        "cd " + Paths.get(eMonitorRootPath).getParent().toString(),
                        "ps -ef | grep e-monitor-Migration.zip | cut -c 9-16 | xargs kill -9 2>/dev/null",
                        "ps -ef | grep " + Paths.get(eMonitorRootPath).getParent().toString() + " | grep java | grep " + PlatformConfigHelper.monitorMidPath + " | grep -v e10-server0 | grep -q . && echo \"运维平台还未停止,请先在合适时间停止运维平台" + stopScript + "\" && exit 1",
                        "./backup.sh &",
                        "echo \"后台打包中，可以查看当前目录下migra.log日志检查进度\""
                );
                // The archive skips the docker, xc_tools and images folders of e-monitor; the
                // launcher runs from the root's parent folder, so e-monitor is a relative path
                // here, and backup.sh logs start, command, result and size to migra.log.
                String tar = "tar -zcvf e-monitor-Migration.tar.gz --exclude=e-monitor/docker --exclude=e-monitor/package/xc_tools --exclude=e-monitor/package/images $SOURCE_DIR "+midName;
                        String backUp = "#!/bin/bash\n\n" +
                        "BACKUP_NAME=\"e-monitor-Migration.tar.gz\"  # 压缩包名称\n" +
                        "SOURCE_DIR=\"e-monitor\"                   # 要打包的目录\n" +
                        "LOG_FILE=\"migra.log\"                     # 日志文件\n\n" +
                        "echo \"========================================\" > $LOG_FILE\n" +
                        "echo \"打包开始时间：$(date +'%Y-%m-%d %H:%M:%S')\" >> $LOG_FILE\n" +
                        "echo \"打包命令：" + tar + "\" >> $LOG_FILE\n" +
                        "echo \"========================================\" >> $LOG_FILE\n" +
                        "echo \"\" >> $LOG_FILE\n\n" +
                        tar + " >> $LOG_FILE 2>&1\n" +
                        "if [ $? -eq 0 ]; then\n" +
                        "    echo \"\" >> $LOG_FILE\n" +
                        "    echo \"========================================\" >> $LOG_FILE\n" +
                        "    echo \"打包结束时间：$(date +'%Y-%m-%d %H:%M:%S')\" >> $LOG_FILE\n" +
                        "    echo \"✅ 打包成功！\" >> $LOG_FILE\n" +
                        "    echo \"压缩包路径：$(pwd)/$BACKUP_NAME\" >> $LOG_FILE\n" +
                        "    echo \"压缩包大小：$(du -sh $BACKUP_NAME 2>/dev/null || echo '获取大小失败')\" >> $LOG_FILE\n" +
                        "    echo \"========================================\" >> $LOG_FILE\n" +
                        "else\n" +
                        "    echo \"\" >> $LOG_FILE\n" +
                        "    echo \"========================================\" >> $LOG_FILE\n" +
                        "    echo \"打包结束时间：$(date +'%Y-%m-%d %H:%M:%S')\" >> $LOG_FILE\n" +
                        "    echo \"❌ 打包失败！请查看上面日志输出排查问题\" >> $LOG_FILE\n" +
                        "    echo \"========================================\" >> $LOG_FILE\n" +
                        "    exit 1\n" +
                        "fi\n";


                XcUtils.writeContent2File(shPath,list);
                XcUtils.writeContent2File(backupPath,backUp);
                // Both files are made executable with mode 755; progress then goes to 100 and the
                // completion message names the launcher the operator runs later.
                XcShellUtils.doLinuxShellLocal("chmod 755 " + shPath + " " + backupPath);
                MigrationWsUtil.setProcess(100);
                Thread.sleep(2000);
                showMsg("生成打包脚本结束,导出已完成，请在合适时间停止运维平台后执行打包脚本" + shPath, 2);
            }
        }
    }
}
