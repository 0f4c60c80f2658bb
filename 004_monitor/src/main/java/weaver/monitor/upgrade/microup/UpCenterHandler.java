/*
 * Serves the upgrade center's pages and actions: paged task history, duplicate-jar scans, file
 * change chains, version cross-checks, SQL run history, backup records and restores, config
 * downloads and front-end maintenance. Each public method reads its inputs from request attributes
 * and returns a JSONObject built by UpHelper.successed or UpHelper.failed, with extra keys added
 * for the page. Work for the master monitor machine runs locally on the file system, while work
 * for other machines is sent with HttpClient.doPostSecurity to "e-monitor-robot-upgrade" under an
 * action name. Backups tie several methods together: bakFile writes snapshots under bakRecordPath,
 * refreshBakupRecord rescans them into the backup table, returnBakupRecord lists them, and
 * restoreBakupFile copies one back.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.base.frontend.biz.E10FrontVCacheBiz;
import weaver.monitor.rule.common.ClearBakRecord;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.LogType;
import weaver.monitor.rule.common.entity.ExecuteSqlDetailVO;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.bean.PageResult;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.upgrade.util.UpLinuxFileUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl;
import weaver.monitor.upgrade.domain.BackupRecordInfo;
import weaver.monitor.upgrade.domain.FileChangeChainInfo;
import weaver.monitor.upgrade.domain.FileChangeChainInfoVO;
import weaver.monitor.upgrade.domain.JarVersionInfo;
import weaver.monitor.upgrade.domain.SqlExecuteLog;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpPackageFileDetail;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpServerJarsInfoVO;
import weaver.monitor.upgrade.domain.UpServerVer;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.UpTaskHistoryVO;
import weaver.monitor.upgrade.domain.UpVersionCrossCheckVO;
import weaver.monitor.upgrade.domain.VersionOverview;
import weaver.monitor.upgrade.domain.repository.UpTaskRepository;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.convert.ConfigVOConvert;
import weaver.monitor.upgrade.infrastructure.dataobject.ConfigVO;
import weaver.monitor.upgrade.infrastructure.dataobject.UpProcessDo;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.BackupRecordMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlExecuteLogMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileDetailMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpProcessMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Handler holding per-instance helpers: UpServerInfoManager, the hutool FileUtil instance and
 * BackupRecordMapper are created with each handler, while TaskManager, MachineInfoManager and
 * UpgradeAfterInstall are taken from their getInstance singletons, so any state those keep is
 * shared by every handler instance.
 */
public class UpCenterHandler {
    private static final Logger logger = LogManager.getLogger(UpCenterHandler.class);
    /**
     * Used for reconnect-code downloads and for looking up a task in installJump; the set of
     * running task ids is read through the static TaskManager.getAllTaskId instead.
     */
    public TaskManager taskManager = TaskManager.getInstance();
    public UpHelper helper = new UpHelper();

    UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
    MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();

    UpgradeAfterInstall upgradeAfterInstall = UpgradeAfterInstall.getInstance();

    /**
     * Copied from GCONSTUClient.bakRecordPath when the handler is built; the backup methods below
     * read GCONSTUClient.bakRecordPath directly rather than this field.
     */
    String bakFilePath = GCONSTUClient.bakRecordPath;
    /**
     * hutool FileUtil exposes static helpers (clean, copy, copyContent, loopFiles, writeLines,
     * readUtf8String); this instance is only a receiver for those static calls.
     */
    FileUtil HtFileUtil = new FileUtil();

    /**
     * Backup-table mapper shared by deleteBackupFiles, refreshBakupRecord, returnBakupRecord and
     * restoreBakupFile; assembleData builds its own instead of using this one.
     */
    private final BackupRecordMapper backupRecordMapper = new BackupRecordMapper();

    /**
     * 获取所有升级记录
     */
    public JSONObject getAllTaskInfo(HttpServletRequest request) {
        UpTaskMapper upTaskMapper = new UpTaskMapper();
        UpPackageFileMapper upgMapper = new UpPackageFileMapper();
        UpTaskRepository upTaskRepository = new UpTaskRepositoryImpl();
        JSONArray jsonArray = new JSONArray();
        // Page number and size default to 1 and 100 when the attribute is absent; a non-numeric
        // value throws NumberFormatException here, before the try block, so it is not turned into
        // a failed JSON reply.
        int currentPage = Integer.parseInt(Util.null2String(request.getAttribute("currentPage"), "1"));
        int pageSize = Integer.parseInt(Util.null2String(request.getAttribute("pageSize"), "100"));
        // start and end bound a 1-based row counter: page 2 with size 100 gives start 100 and end
        // 200, and the loop below converts rows 101 through 200 of the filtered list.
        int start = (currentPage - 1) * pageSize;
        int end = currentPage * pageSize;
        int total = 0;
        String serverName = Util.null2String(request.getAttribute("serverName"));
        String taskId = Util.null2String(request.getAttribute("taskId"));

        // 未对系统做出更改的状态，处于这些状态的记录允许删除
        List<Status> excludeStatus = new ArrayList<>(Arrays.asList(Status.CREATE_TASK,
                Status.START_UPGRADE,
                Status.UPLOAD_PACKAGE,
                Status.VERIFY_CHECKCODE,
                Status.SELECT_SERVERS,
                Status.TRANSFER_PACKAGE));


        try {
            // All tasks are loaded and filtered in memory; tasks still at START_UPGRADE and tasks
            // whose isPreUpgrade is not 0 are never shown on this list.
            List<UpTaskDo> upTaskDos = upTaskMapper.getAllInEm();
            // 搜索条件过滤任务记录
            upTaskDos = upTaskDos.stream()
                    .filter(obj -> (!Status.START_UPGRADE.getKey().equals(obj.getStatus()) && obj.getIsPreUpgrade() == 0))
                    .collect(Collectors.toList());
            // A server-name filter keeps tasks whose id exactly matches one returned by
            // getListByServerNameInEm; the taskId filter below is a substring match, so "12" keeps
            // every id containing 12.
            if (!Util.isBlank(serverName)) {
                List<UpTask> upTaskDosTmp = upTaskRepository.getListByServerNameInEm(serverName);
                upTaskDos = upTaskDos.stream().filter(obj -> {
                    return upTaskDosTmp.stream().anyMatch(t -> t.getTaskId().equals(obj.getTaskId()));
                }).collect(Collectors.toList());
            }
            if (!Util.isBlank(taskId)) {
                upTaskDos = upTaskDos.stream().filter(obj -> obj.getTaskId().contains(taskId)).collect(Collectors.toList());
            }

            int i = 0;
            // total is taken after every filter but before paging, so it is the count the client
            // pages through.
            total = upTaskDos.size();

            // Both setting flags are read once per request and reused for every row.
            boolean showClearBakRecordBtn = UpSettingEnum.SHOW_CLEAR_BAK_RECORD_BTN.encryptEquals("1");
            boolean showFrontOperationBtn = UpSettingEnum.SHOW_FRONT_OPERATION_BTN.encryptEquals("1");

            for (UpTaskDo utd : upTaskDos) {
                // i advances for every task, including those outside the page, so it counts rows
                // across all pages; only rows in the range (start, end] are converted to view
                // objects.
                if (++i > start && i <= end) {
                    UpTaskHistoryVO upTaskHistoryVO = new UpTaskHistoryVO();
                    // Running task ids are fetched again for each row, so the status and buttons
                    // of a row reflect the task list at the moment that row is built.
                    List<String> upgradingTasks = TaskManager.getAllTaskId();
                    String taskIdTmp = utd.getTaskId();
                    String pgCodes = utd.getPgCodes();
                    String currentStep = Util.null2String(utd.getStatus());
                    String createTime = utd.getCreateTime();
                    int canceled = utd.getCanceled();
                    String pgNames = "";
                    String pgLables = "";
                    String pgTypes = "";

                    // 获取升级包相关信息
                    if (!Util.isBlank(pgCodes)) {
                        // pgCodes is a comma list; each code found in the package table adds
                        // ",name", ",label" and ",type" to the three strings and TrimComma strips
                        // the comma, e.g. codes "a,b" with only "a" found give just a's values.
                        String[] pgCodeArr = pgCodes.split(",");
                        for (String pgCode : pgCodeArr) {
                            UpPackageFile pg = upgMapper.getByPgCodeInEm(pgCode);
                            if (pg != null) {
                                pgNames += "," + pg.getPgFileName();
                                pgLables += "," + Util.null2String(pg.getLable());
                                pgTypes += "," + (pg.getPgType() == null ? "" : pg.getPgType().getInfo());
                            }
                        }
                    }
                    upTaskHistoryVO.setTaskId(taskIdTmp);
                    // Status.keyOf turns the stored status key into the enum whose name is shown
                    // as the current step.
                    upTaskHistoryVO.setCurrentStepDesc(Status.keyOf(currentStep).getName());
                    upTaskHistoryVO.setPgLables(Util.TrimComma(pgLables));
                    upTaskHistoryVO.setPgNames(Util.TrimComma(pgNames));
                    upTaskHistoryVO.setPgTypes(Util.TrimComma(pgTypes));
                    upTaskHistoryVO.setContainerType(Util.null2String(utd.getUpgradeType()));
                    upTaskHistoryVO.setUpgradeToolVersion(Util.null2String(utd.getUpgradeToolVersion()));
                    // Batch info is shown as current over total, e.g. current batch 2 of 3 becomes
                    // "2/3".
                    upTaskHistoryVO.setBatchInfo(utd.getCurrentBatch() + "/" + utd.getTotalBatch());
                    upTaskHistoryVO.setCreateTime(createTime);

                    // 增加任务状态判断逻辑
                    UpTaskHistoryVO.TaskStatusEnum taskStatus;
                    // Precedence decides the state: canceled wins first, then UPGRADE_SUCCESS,
                    // then being in the running list, and anything else is CLOSED; a canceled task
                    // that also reached success still shows CANCELED.
                    if (canceled == 1) {
                        taskStatus = UpTaskHistoryVO.TaskStatusEnum.CANCELED;
                    } else if (Status.keyOf(currentStep) == Status.UPGRADE_SUCCESS) {
                        taskStatus = UpTaskHistoryVO.TaskStatusEnum.FINISH;
                    } else if (upgradingTasks.contains(taskIdTmp)) {
                        taskStatus = UpTaskHistoryVO.TaskStatusEnum.UPGRADEING;
                    } else {
                        taskStatus = UpTaskHistoryVO.TaskStatusEnum.CLOSED;
                    }

                    upTaskHistoryVO.setTaskStatus(taskStatus.getInfo());

                    String upPolicy = utd.getUpPolicy();
                    if (!Util.isBlank(upPolicy)) {
                        upTaskHistoryVO.setUpPolicy(UpPolicyEnum.keyOf(upPolicy).getName());
                    }
                    upTaskHistoryVO.setEmonitorVersion(utd.getEmonitorVersion());

                    List<UpTaskHistoryVO.UpProcessVO> upProcessVOList = new ArrayList<>();
                    // 操作记录
                    List<UpTaskHistoryVO.UpTaskBtn> buttons = new ArrayList<>();

                    // 升级服务信息
                    UpProcessMapper upm = new UpProcessMapper();
                    List<UpProcessDo> upProcessList = upm.getUpProcessByTaskId(taskIdTmp);

                    boolean containFrontUpgrade = false;

                    if (!Util.isEmpty(upProcessList)) {
                        for (UpProcessDo upd : upProcessList) {
                            UpTaskHistoryVO.UpProcessVO upv = new UpTaskHistoryVO.UpProcessVO();
                            upv.setIp(upd.getIp());
                            upv.setTaskId(taskIdTmp);
                            upv.setServerName(upd.getServerName());
                            upv.setServerId(upd.getServerId());

                            UpProcess.ProcessStatusEnum processStatus = UpProcess.ProcessStatusEnum.parse(upd.getProcessStatus());

                            // A server process left in UPGRADEING under a canceled or closed task
                            // is displayed as UPGRADE_FAILED; only the view object changes, the
                            // stored process row is untouched.
                            if (UpProcess.ProcessStatusEnum.UPGRADEING == processStatus) {
                                if (taskStatus == UpTaskHistoryVO.TaskStatusEnum.CANCELED
                                        || taskStatus == UpTaskHistoryVO.TaskStatusEnum.CLOSED) {
                                    processStatus = UpProcess.ProcessStatusEnum.UPGRADE_FAILED;
                                }
                            }

                            upv.setProcessStatus(processStatus.getInfo());
                            upProcessVOList.add(upv);

                            if (!containFrontUpgrade && upd.getServerName().equals("e10-front")) {
                                containFrontUpgrade = true;
                            }
                        }
                    }

                    upTaskHistoryVO.setUpProcessVoDetail(upProcessVOList);
                    upTaskHistoryVO.setUpProcessVoDetailColoums(UpTaskHistoryVO.UpProcessVO.getColoums());


                    // 中止、取消升级按钮
                    if (upgradingTasks.contains(taskIdTmp)) {
                        UpTaskHistoryVO.UpTaskBtn killTaskBtn = new UpTaskHistoryVO.UpTaskBtn();
                        killTaskBtn.setTitle("取消任务");
                        // 提示内容
                        if (Status.keyOf(currentStep).getValue() >= 10 && Status.keyOf(currentStep).getValue() <= 16) {
                            killTaskBtn.setMessage("严重警告：当前升级已修改核心文件，此时取消升级可能会导致系统不可用等严重后果！" +
                                    "确认是否要取消升级（实在需要取消升级，也请尽快再次升级）？");
                        } else {
                            killTaskBtn.setMessage("取消任务，正在升级的任务将会被中断，导致升级失败！");
                        }
                        // 操作地址
                        killTaskBtn.setUrl("/cp/emonitorUp_forceClearUpTask");
                        buttons.add(killTaskBtn);

                        // 下载接回码按钮
                        UpTaskHistoryVO.UpTaskBtn downReconnectCodeBtn = new UpTaskHistoryVO.UpTaskBtn();
                        downReconnectCodeBtn.setTitle("下载接回码");
                        downReconnectCodeBtn.setMessage("说明：接回码仅在操作升级动作的电脑上有下载按钮，每次升级将生成唯一的接回码，用于其他电脑做接回升级使用。");
                        downReconnectCodeBtn.setUrl("/cp/emonitorUp_upcenter_downloadReconnectUpgradeCode");
                        downReconnectCodeBtn.setDownFlag(true);
                        buttons.add(downReconnectCodeBtn);
                    }

                    // 下载日志按钮
                    UpTaskHistoryVO.UpTaskBtn downTaskLogBtn = new UpTaskHistoryVO.UpTaskBtn();
                    downTaskLogBtn.setTitle("下载日志");
                    downTaskLogBtn.setMessage("是否确定下载日志");
                    // 操作地址
                    downTaskLogBtn.setUrl("/cp/emonitorUp_upcenter_downloadTaskLog");
                    downTaskLogBtn.setDownFlag(true);
                    buttons.add(downTaskLogBtn);

                    // 删除记录按钮（仅未对系统做更改且不在升级中的任务可删除）
                    if (excludeStatus.contains(Status.keyOf(currentStep)) && !upgradingTasks.contains(taskIdTmp)) {
                        UpTaskHistoryVO.UpTaskBtn deleteRecordBtn = new UpTaskHistoryVO.UpTaskBtn();
                        deleteRecordBtn.setTitle("删除");
                        deleteRecordBtn.setMessage("该条记录未对系统做任何更改，允许删除，是否确定删除记录");
                        deleteRecordBtn.setUrl("/cp/emonitorUp_upcenter_deleteUpgradeRecord");
                        buttons.add(deleteRecordBtn);
                    }

                    // jsonArray is empty only while the first row of this page is being built, so
                    // the front-end buttons appear once per page, on its first row.
                    if (jsonArray.size() == 0 && showFrontOperationBtn) {
                        // 刷新当前前端版本文件
                        UpTaskHistoryVO.UpTaskBtn refreshFrontVersionBtn = new UpTaskHistoryVO.UpTaskBtn();
                        refreshFrontVersionBtn.setTitle("刷新前端版本");
                        refreshFrontVersionBtn.setMessage("是否刷新前端版本");
                        refreshFrontVersionBtn.setUrl("/cp/emonitorUp_upcenter_refreshFrontVersion");
                        buttons.add(refreshFrontVersionBtn);

                        // 删除前端上的zip文件
                        UpTaskHistoryVO.UpTaskBtn deleteFrontSpecialFileBtn = new UpTaskHistoryVO.UpTaskBtn();
                        deleteFrontSpecialFileBtn.setTitle("删除前端zip文件");
                        deleteFrontSpecialFileBtn.setMessage("是否删除前端中的zip文件");
                        deleteFrontSpecialFileBtn.setUrl("/cp/emonitorUp_upcenter_deleteFrontSpecialFile");
                        buttons.add(deleteFrontSpecialFileBtn);
                    }

                    /*
                     * 清理过期备份：
                     * - 仅在最新一次的记录里进行显示
                     * - 升级在进行中时也不能显示
                     * */
                    if (jsonArray.size() == 0 && !upgradingTasks.contains(taskIdTmp) && showClearBakRecordBtn) {
                        // 清理过期备份按钮
                        UpTaskHistoryVO.UpTaskBtn clearBakRecordBtn = new UpTaskHistoryVO.UpTaskBtn();
                        // The retained-backup count comes from CLEAR_BAKRECORD_RESERVED_QUANTITY
                        // with default "10" and is used here only to fill the confirmation text.
                        int reservedQuantity = Integer.parseInt(UpSettingEnum.CLEAR_BAKRECORD_RESERVED_QUANTITY.getPropVal("10"));
                        clearBakRecordBtn.setTitle("清理过期备份");
                        clearBakRecordBtn.setMessage("自动清理所有服务历史备份记录，保留最近" + reservedQuantity + "次备份记录，是否确定清理？");
                        clearBakRecordBtn.setUrl("/cp/emonitorUp_upcenter_clearBakRecord");
                        buttons.add(clearBakRecordBtn);
                    }

                    if (buttons.size() > 0) {
                        upTaskHistoryVO.setOperation(buttons);
                    }

                    jsonArray.add(upTaskHistoryVO);
                }


            }
        } catch (Exception e) {
            // Any exception while building rows discards everything built so far and returns a
            // failure instead of a partial page.
            e.printStackTrace();
            logger.error("", e);
            return UpHelper.failed("获取列表异常");
        }

        // Besides the rows and their column definitions, the reply echoes the paging values and
        // total so the client can render page controls.
        JSONObject resJson = UpHelper.successed("获取成功！");
        resJson.put("taskList", jsonArray);
        resJson.put("taskListColoums", UpTaskHistoryVO.getColoums());

        resJson.put("currentPage", currentPage);
        resJson.put("pageSize", pageSize);
        resJson.put("start", start);
        resJson.put("end", end);
        resJson.put("total", total);
        return resJson;
    }

    /**
     * 获取所有服务相关信息
     */
    public JSONObject getAllServersJarsInfo(HttpServletRequest request) {
        UpServerInfoManager usim = new UpServerInfoManager();
        JSONArray resVo = new JSONArray();
        List<UpServerInfo> serverInfos;
        // With no serverId every registered server is scanned; with one, only the first server
        // returned for that id is used, and an empty result throws inside the try and becomes a
        // failure.
        String serverId_param = Util.null2String(request.getAttribute("serverId"));

        try {
            // 获取当前升级服务列表信息
            if (Util.isBlank(serverId_param)) {
                serverInfos = usim.getAllServerInfos();
            } else {
                serverInfos = Arrays.asList(usim.getServerInfosByID(serverId_param).get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("扫描Jar包信息出现异常，无法获取服务信息！" + e);
        }

        // 服务信息
        for (UpServerInfo serverInfo : serverInfos) {
            try {
                UpServerJarsInfoVO usjiv = new UpServerJarsInfoVO();
                usjiv.setIp(serverInfo.getMachineInfo().getIp());

                // 处理单台服务重复jar
                JSONObject dupJarsJson = JarHandler.handleOneServerDuplicateJars(serverInfo.getServerId(), false);
                List<JarVersionInfo> list = (List<JarVersionInfo>) dupJarsJson.get("dupJars");
                //是否根据SDK快速检查
                usjiv.setUseSdkCheck(JarHandler.useSdkCheck);
                // 没有冲突jar包则扫描下一个服务
                if (Util.isEmpty(list)) {
                    continue;
                }
                usjiv.setServerId(serverInfo.getServerId());
                usjiv.setServerName(serverInfo.getServerName());
                usjiv.setPort(serverInfo.getServerPort());

                // 根据list创建jarInfo列表
                List<JSONObject> jarInfos = new ArrayList<>();

                for (JarVersionInfo jvi : list) {
                    jarInfos.add(jvi.getMainInfo());
                }

                usjiv.setDuplicateJars(jarInfos);
                usjiv.setDuplicateJarsColumn(JarVersionInfo.getColoums());

                // 操作按钮信息
                List<UpServerJarsInfoVO.DeleteJarsBtn> buttons = new ArrayList<>();
                // 删除冲突jar包操作
                if (jarInfos.size() > 0) {
                    UpServerJarsInfoVO.DeleteJarsBtn deleteJarsBtn = new UpServerJarsInfoVO.DeleteJarsBtn();
                    deleteJarsBtn.setTitle("删除冲突jar包");
                    deleteJarsBtn.setMessage("是否确定删除冲突jar包");
                    deleteJarsBtn.setUrl("/cp/emonitorUp_upcenter_deleteDuplicateJars");
                    deleteJarsBtn.setDownFlag(false);
                    buttons.add(deleteJarsBtn);
                }

                usjiv.setOperation(buttons);
                resVo.add(usjiv);
            } catch (Exception e) {
                e.printStackTrace();
                return UpHelper.failed("扫描Jar包信息出现异常！" + e.getMessage());
            }

        }

        JSONObject resJson = UpHelper.successed("扫描Jar包信息完成！");
        resJson.put("jarInfoList", resVo);
        return resJson;
    }

    /**
     * 删除冲突jar包
     */
    public JSONObject deleteDuplicateJars(HttpServletRequest request) {
        String serverId = Util.null2String(request.getAttribute("serverId"));
        // 检查当前服务是否在运行，在运行时需要停止服务，才能删除冲突jar包
        try {
            // 检查当前服务
            UpCheckServerUtil upCheckServerUtil = new UpCheckServerUtil();
            // checkOneServerStatus reports a numeric "serverStatus"; only 1 and 7 let deletion
            // proceed, any other value returns a failure carrying the checker's "message".
            JSONObject checkStatusJson = upCheckServerUtil.checkOneServerStatus(serverId);
            int serverStatus = checkStatusJson.getIntValue("serverStatus");
            // 服务停止 或 服务不正常 才允许处理
            if (serverStatus == 1 || serverStatus == 7) {
                // The JSON produced by JarHandler is returned as is, so its status and message
                // reach the client unchanged.
                return JarHandler.handleOneServerDuplicateJars(serverId, true);
            } else {
                return UpHelper.failed("服务未停止，无法删除！当前服务状态：" + checkStatusJson.get("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("删除jar包出现异常：" + e);
        }
    }

    /**
     * 获取文件变更链信息
     */
    public JSONObject getFileChangeChainInfo(HttpServletRequest request) {
        // Both filters are trimmed; entries are produced only when a jar name is given, so a blank
        // jarName yields an empty list even when tasks exist.
        String queryJarName = Util.null2String(request.getAttribute("jarName")).trim();
        String queryServerName = Util.null2String(request.getAttribute("serverName")).trim();

        List<FileChangeChainInfoVO> fcciVoList = new ArrayList<>();
        List<FileChangeChainInfo> fcciList = new ArrayList<>();
        UpTaskMapper upTaskMapper = new UpTaskMapper();
        UpPackageFileMapper upgMapper = new UpPackageFileMapper();
        UpPackageFileDetailMapper upgDetailMapper = new UpPackageFileDetailMapper();

        try {
            List<UpTaskDo> upTaskDos = upTaskMapper.getAllInEm();
            Set<String> pgcodes = new HashSet<String>();

            for (UpTaskDo d : upTaskDos) {
                String taskId = d.getTaskId();
                String pgcode = d.getPgCodes();
                String currentStep = Util.null2String(d.getStatus());

                // 获取有效数据（传包成功）
                if (Status.keyOf(currentStep).getValue() <= Status.TRANSFER_PACKAGE.getValue()) {
                    continue;
                }

                // The set holds each task's whole pgCodes string, so repeated strings do not grow
                // it; when an eleventh distinct string is added the loop stops before that task's
                // processes are read, leaving at most ten contributing.
                pgcodes.add(pgcode);

                // 超过10个升级包时停止统计
                if (pgcodes.size() > 10) {
                    break;
                }

                // 升级服务信息
                UpProcessMapper upm = new UpProcessMapper();
                // One chain entry is made per server process, and the package lookup uses the
                // process row's own pgCodes rather than the task's.
                List<UpProcessDo> upProcessList = upm.getUpProcessByTaskId(taskId);

                if (!Util.isEmpty(upProcessList)) {
                    for (UpProcessDo upd : upProcessList) {
                        FileChangeChainInfo fcci = new FileChangeChainInfo();
                        fcci.setCreateTime(upd.getCreateTime());
                        fcci.setTaskId(taskId);
                        fcci.setServerId(upd.getServerId());
                        fcci.setServerName(upd.getServerName());
                        fcci.setIp(upd.getIp());
                        fcci.setPort(upd.getServerPort());

                        String pgcode_tmp = upd.getPgCodes();
                        fcci.setPgCode(pgcode_tmp);

                        fcci.setSourceJars(upd.getSourceJars());
                        fcci.setTargetJars(upd.getTargetJars());

                        // 获取升级包相关信息
                        if (!Util.isBlank(pgcode_tmp)) {
                            UpPackageFile pg = upgMapper.getByPgCodeInEm(pgcode_tmp);
                            if (pg != null) {
                                fcci.setPgName(pg.getPgFileName());
                                fcci.setPgLable(pg.getLable());

                                // 从服务升级详情信息获取完整的jar列表信息及历史删除信息
                                UpPackageFileDetail pgDetail = upgDetailMapper.getInEm(pgcode_tmp, upd.getServerName());
                                fcci.setJarList(pgDetail.getJarList());
                                fcci.setDelHis(pgDetail.getDelHis());
                            }
                        }

                        fcciList.add(fcci);
                    }
                }
            }


            // 过滤信息
            for (FileChangeChainInfo fcci : fcciList) {
                List<String> jarList = fcci.getJarList();
                List<String> delHis = fcci.getDelHis();
                List<String> sourceJars = fcci.getSourceJars();
                List<String> targetJars = fcci.getTargetJars();


                // Server names match by prefix, so "e10" matches every server whose name starts
                // with e10; a blank filter matches all.
                if ((Util.isBlank(queryServerName) || fcci.getServerName().startsWith(queryServerName))) {
                    if (!Util.isBlank(queryJarName)) {
                        // 从jarList中截取包含搜索信息的列表，剩下的信息变化也直接加入列表中
                        // 升级包中包含项
                        List<String> jarListFilter = !Util.isEmpty(jarList) ? jarList.stream()
                                .filter(s -> s.contains(queryJarName))
                                .collect(Collectors.toList())
                                : new ArrayList<>();

                        // 历史删除文件包含项
                        List<String> delHisFilter = !Util.isEmpty(delHis) ? delHis.stream()
                                .filter(s -> s.contains(queryJarName))
                                .collect(Collectors.toList())
                                : new ArrayList<>();

                        // 升级前包含项
                        List<String> sourceJarsFilter = !Util.isEmpty(sourceJars) ? sourceJars.stream()
                                .filter(s -> s.contains(queryJarName))
                                .collect(Collectors.toList())
                                : new ArrayList<>();

                        // 升级后包含项
                        List<String> targetJarsFilter = !Util.isEmpty(targetJars) ? targetJars.stream()
                                .filter(s -> s.contains(queryJarName))
                                .collect(Collectors.toList())
                                : new ArrayList<>();

                        // An entry is kept when any of the four filtered lists has a hit; a jar
                        // that appears only in the deletion history is still listed.
                        List<List<String>> infoList = Arrays.asList(jarListFilter, delHisFilter, sourceJarsFilter, targetJarsFilter);

                        if (infoList.stream().anyMatch(list -> !list.isEmpty())) {
                            FileChangeChainInfoVO fcciVo = new FileChangeChainInfoVO();
                            BeanUtils.copyProperties(fcci, fcciVo);
                            fcciVo.setIpPort(fcciVo.getIp() + ":" + fcciVo.getPort());
                            fcciVo.setJarList(Util.isEmpty(jarListFilter) ? "升级包中无此文件" : String.join(" , ", jarListFilter));
                            fcciVo.setDelHis(Util.isEmpty(delHisFilter) ? "升级包未要求删除此文件" : String.join(" , ", delHisFilter));
                            fcciVo.setSourceJars(Util.isEmpty(sourceJarsFilter) ? "升级前服务中不包含相关jar" : String.join(" , ", sourceJarsFilter));

                            // The unfiltered targetJars list is checked, so an upgrade that never
                            // recorded target jars gets its own message, distinct from a finished
                            // upgrade whose target jars simply lack the searched name.
                            if (Util.isEmpty(targetJars)) {
                                fcciVo.setTargetJars("本次升级未完成，未修改服务中的相关jar");
                            } else {
                                fcciVo.setTargetJars(Util.isEmpty(targetJarsFilter) ? "升级后服务中不包含相关jar" : String.join(" , ", targetJarsFilter));
                            }

                            fcciVoList.add(fcciVo);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("获取结果信息失败！");
        }


        JSONObject resJson = UpHelper.successed("扫描Jar包信息完成！");
        resJson.put("fileChangeChainInfoList", fcciVoList);
        return resJson;
    }

    /**
     * 获取版本交叉校验信息
     */
    public JSONObject getUpVersionCrossCheckInfo(HttpServletRequest request) {
        // VersionOverview is a shared instance; loadEcDbVer must run before its maps are read, and
        // a load failure ends the request.
        VersionOverview ovo = VersionOverview.getInstance();
        List<UpVersionCrossCheckVO> uvccVoList = new ArrayList<>();

        int currentPage = Integer.parseInt(Util.null2String(request.getAttribute("currentPage"), "1"));
        int pageSize = Integer.parseInt(Util.null2String(request.getAttribute("pageSize"), "100"));
        // checkVerEcDb defaults to 0 and is only passed on to the column builders that decide
        // which version columns the page shows.
        int checkVerEcDb = Integer.parseInt(Util.null2String(request.getAttribute("checkVerEcDb"), "0"));
        Integer.parseInt(Util.null2String(request.getAttribute("checkVerEcDb"), "0"));
        Integer.parseInt(Util.null2String(request.getAttribute("checkVerEcDb"), "0"));
        int start = (currentPage - 1) * pageSize;
        int end = currentPage * pageSize;
        int total = 0;

        // 获取版本基本信息
        try {
            // 加载服务信息
            ovo.loadEcDbVer();
        } catch (Exception e) {
            return UpHelper.failed("加载应用数据库版本信息异常：" + e);
        }

        // 获取所有服务版本信息
        Map<String, UpServerVer> map = ovo.getUpServerVerMap();
        // The first map holds one version row per server id; the second holds, for merged servers,
        // the per-module rows listed under them.
        Map<String, List<UpServerVer>> subMap = ovo.getSingleServerVerMap();


        // 服务信息
        for (String serverId : map.keySet()) {
            UpVersionCrossCheckVO uvccVo = new UpVersionCrossCheckVO();
            try {
                UpServerVer usv = map.get(serverId);
                BeanUtils.copyProperties(usv, uvccVo);
                uvccVo.setIpPort(usv.getIp() + ":" + usv.getPort());

                boolean checkPassed = true;

                // A merged server passes only when every sub-module's verEcDb equals its verEmDb,
                // stopping at the first mismatch; a plain server compares its own pair with nulls
                // read as "", so null against "" passes.
                if (usv.getIsMerge() == 1) {
                    List<UpServerVer> subVerList = subMap.get(serverId);
                    if (!Util.isEmpty(subVerList)) {
                        for (UpServerVer u : subVerList) {
                            // 非空判断
                            if (!Util.null2String(u.getVerEcDb()).equals(u.getVerEmDb())) {
                                checkPassed = false;
                                break;
                            }
                        }
                        uvccVo.setSubUpServerVer(subVerList);
                    }
                } else {
                    // 非空判断
                    if (!Util.null2String(uvccVo.getVerEcDb()).equals(Util.null2String(uvccVo.getVerEmDb()))) {
                        checkPassed = false;
                    }
                }

                if (checkPassed) {
                    uvccVo.setCheckPassed(true);
                    uvccVo.setCheckResultMsg("检查通过");
                } else {
                    uvccVo.setCheckPassed(false);
                    uvccVo.setCheckResultMsg("版本不完全一致");
                }

                // 子服务显示列表
                uvccVo.setSubUpServerVerColumn(uvccVo.getSubColoums(checkVerEcDb));

                uvccVoList.add(uvccVo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject resJson = UpHelper.successed("获取成功");

        if (uvccVoList != null && uvccVoList.size() > 0) {
            total = uvccVoList.size();
        }

        // Paging happens after the full list is built: with 250 rows and size 100, page 3 slices
        // 200 to 250, page 4 slices 250 to 250 and returns an empty list, and size 0 returns
        // everything.
        if (total <= pageSize || (pageSize == 0)) {
            resJson.put("upVersionCrossCheckInfo", uvccVoList);
        } else {
            if (end > total) {
                resJson.put("upVersionCrossCheckInfo", uvccVoList.subList(Math.min(start, total), total));
            } else {
                resJson.put("upVersionCrossCheckInfo", uvccVoList.subList(start, end));
            }
        }



        resJson.put("upVersionCrossCheckInfoColumn", new UpVersionCrossCheckVO().getMainColoums(checkVerEcDb));

        resJson.put("currentPage", currentPage);
        resJson.put("pageSize", pageSize);
        resJson.put("start", start);
        resJson.put("end", end);
        resJson.put("total", total);

        return resJson;
    }

    /**
     * Deletes the backups named by the comma-separated ids one by one, then returns the refreshed
     * listing; processing stops at the first failure, so backups deleted earlier in the same call
     * stay deleted.
     */
    public JSONObject deleteBackupFiles(HttpServletRequest request) {
        String ids = Util.null2String(request.getAttribute("ids"));
        Map<String, Object> requestParam = new HashMap<>();
        for (String id : ids.split(",")) {
            List<BackupRecordInfo> backupRecordInfos = backupRecordMapper.queryById(id);
            // The first row for the id is used; an id with no row throws here, outside any try
            // block in this method.
            BackupRecordInfo backupRecordInfo = backupRecordInfos.get(0);
            String ip = backupRecordInfo.getIp();
            String bakName = backupRecordInfo.getBakName();
            String installPath = backupRecordInfo.getInstallPath();
            if (Util.isBlank(installPath)) {
                logger.error("获取备份文件 " + bakName + " 路径失败！");
                return UpHelper.failed("获取备份文件 " + bakName + " 路径失败！");
            }

            MachineInfo machineInfo = machineInfoManager.getMachineInfoByIp(ip);
            // Master versus child is decided by the machine that holds the backup; a child
            // receives the clearBackupFiles action and must answer status "1" before the row is
            // marked deleted.
            boolean isMasterMonitor = machineInfoManager.isMasterMonitor(machineInfo.getId());
            if (!isMasterMonitor) {
                // The same parameter map is reused for every id, with installPath overwritten each
                // time.
                requestParam.put("installPath", installPath);
                String resp = HttpClient.doPostSecurity("clearBackupFiles",
                        "e-monitor-robot-upgrade", ip,
                        requestParam, 889032704,
                        86400000);
                if (Util.isBlank(resp)) {
                    logger.error("子节点:" + ip + " 返回信息为空！");
                    return UpHelper.failed("子节点:" + ip + " 返回信息为空！");
                }
                JSONObject jsonObject = JSON.parseObject(resp);
                String status = jsonObject.getString("status");
                if (!"1".equals(status)) {
                    logger.error("删除子节点备份文件失败！");
                    return UpHelper.failed("删除子节点备份文件失败！");
                }
                backupRecordMapper.updateStatusById(id);
            } else {
                // On the master the file is deleted with force only if it exists; when it is
                // already gone the record's status is left as it was.
                File file = new File(installPath);
                if (file.exists()) {
                    try {
                        UpFileUtil.deleteFileWithForce(file.getAbsolutePath(), true);
                    } catch (Exception e) {
                        logger.error("主节点备份文件删除失败", e);
                        return UpHelper.failed("主节点备份文件" + "删除失败!");
                    }
                    backupRecordMapper.updateStatusById(id);
                }
            }
        }
        // The reply comes from returnBakupRecord, which parses currentPage and pageSize with no
        // defaults, so this request must also carry those attributes.
        JSONObject jsonObject = returnBakupRecord(request);
        return jsonObject;
    }

    /**
     * Rebuilds the backup table from disk: the master's backup tree is scanned locally and each
     * child reports its own, and the table is replaced only after every machine has answered.
     */
    public JSONObject refreshBakupRecord(HttpServletRequest request) {
        LoggerUtil.writeBizLog(LogType.RESTORE, "开始刷新备份记录...");
        Map<String, Object> requestParam = new HashMap<>();
        LoggerUtil.writeBizLog(LogType.RESTORE, "正在获取所有可用机器信息...");
        List<MachineInfo> enableMachineInfo = machineInfoManager.getEnableMachineInfo();
        LoggerUtil.writeBizLog(LogType.RESTORE, "获取到" + enableMachineInfo.size() + "台可用机器");

        String bakPath = GCONSTUClient.bakRecordPath;
        LoggerUtil.writeBizLog(LogType.RESTORE, "正在扫描备份目录:" + bakPath);
        File file = new File(bakPath);
        // Top-level entries of the backup root are project folders; any name containing
        // AUTOBAK_COMMON is skipped because that folder holds the shared lib jars, not backups.
        // files is null when the root does not exist.
        File[] files = file.listFiles(pathname -> !pathname.getName().contains("AUTOBAK_COMMON"));
        LoggerUtil.writeBizLog(LogType.RESTORE, "扫描到" + (files == null ? 0 : files.length) + "个备份文件");

        List<BackupRecordInfo> mainInfo = new ArrayList<>();
        List<BackupRecordInfo> subInfo = new ArrayList<>();
        for (MachineInfo machineInfo : enableMachineInfo) {
            // The master's folders are read by getTogetherInfo; each child is asked through the
            // refreshBakupRecord action and returns a "data" JSON array of "name,path" strings.
            boolean masterMonitor = machineInfoManager.isMasterMonitor(machineInfo.getId());
            String ip = machineInfo.getIp();
            LoggerUtil.writeBizLog(LogType.RESTORE, "正在处理机器:" + ip + (masterMonitor ? "(主节点)" : "(子节点)"));

            if (masterMonitor) {
                // A master with no backup folders adds nothing and the loop moves on to the next
                // machine.
                if (ArrayUtil.isEmpty(files)) {
                    LoggerUtil.writeBizLog(LogType.RESTORE, "主节点无备份文件,跳过处理");
                    continue;
                }
                try {
                    LoggerUtil.writeBizLog(LogType.RESTORE, "开始获取主节点备份信息...");
                    mainInfo.addAll(getTogetherInfo(machineInfo.getIp(), files));
                    LoggerUtil.writeBizLog(LogType.RESTORE, "获取主节点备份信息完成,共" + mainInfo.size() + "条记录");
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerUtil.writeErrorLog(e, "主节点聚合信息失败");
                    return UpHelper.failed("主节点聚合信息失败，" + e);
                }
            } else {
                LoggerUtil.writeBizLog(LogType.RESTORE, "开始获取子节点" + ip + "备份信息...");
                String resp = HttpClient.doPostSecurity("refreshBakupRecord",
                        "e-monitor-robot-upgrade",
                        machineInfo.getIp(), requestParam, 889032704,
                        86400000);
                if (Util.isBlank(resp)) {
                    LoggerUtil.writeBizLog(LogType.RESTORE, "子节点:" + machineInfo.getIp() + " 返回结果为空");
                    return UpHelper.failed("子节点:" + machineInfo.getIp() + " 返回结果为空!");
                }
                JSONObject jsonObject = JSON.parseObject(resp);
                String status = jsonObject.getString("status");
                if (!"1".equals(status)) {
                    LoggerUtil.writeBizLog(LogType.RESTORE, "获取子节点" + machineInfo.getIp() + "备份失败");
                    return UpHelper.failed("获取子节点" + machineInfo.getIp() + "备份失败!");
                }
                String data = jsonObject.getString("data");
                if (Util.isBlank(data)) {
                    LoggerUtil.writeBizLog(LogType.RESTORE, "子节点" + ip + "无备份数据");
                    continue;
                }
                List<String> infos = JSON.parseArray(data, String.class);
                LoggerUtil.writeBizLog(LogType.RESTORE, "获取到子节点" + ip + "备份信息" + infos.size() + "条");
                for (String info : infos) {
                    try {
                        // Each child entry splits on commas into name then path; an entry with
                        // fewer than two parts throws and aborts the whole refresh with a failure.
                        String[] split = info.split(",");
                        String name = split[0];
                        String path = split[1];
                        BackupRecordInfo recordInfo = handleBakFileInfos(name, machineInfo.getIp(), path);
                        subInfo.add(recordInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerUtil.writeErrorLog(e, "子节点聚合信息失败");
                        return UpHelper.failed("子节点聚合信息失败，" + e);
                    }
                }
                LoggerUtil.writeBizLog(LogType.RESTORE, "处理子节点" + ip + "备份信息完成");
            }
        }

        // Master records come first, followed by child records in machine order.
        List<BackupRecordInfo> allLocalInfos = new ArrayList<>(mainInfo);
        allLocalInfos.addAll(subInfo);
        LoggerUtil.writeBizLog(LogType.RESTORE, "合并主子节点备份信息完成,共" + allLocalInfos.size() + "条记录");

        try {
            LoggerUtil.writeBizLog(LogType.RESTORE, "开始清空历史备份记录...");
            // Any earlier failure returns before this point, so the existing table is replaced
            // only once every machine has been read.
            backupRecordMapper.clear();
            LoggerUtil.writeBizLog(LogType.RESTORE, "开始插入新的备份记录...");
            for (BackupRecordInfo allSite : allLocalInfos) {
                backupRecordMapper.insertListInEm(allSite);
            }
            LoggerUtil.writeBizLog(LogType.RESTORE, "备份记录刷新完成");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "数据库操作失败");
            return UpHelper.failed("数据库操作失败: " + e.getMessage());
        }
        LoggerUtil.writeBizLog(LogType.RESTORE, "刷新备份记录完成");
        return UpHelper.successed("刷新数据成功！");
    }

    /**
     * Returns the path of the first file in versionJsonPath whose name ends with .txt and contains
     * versionJson, only when AUTO_EXPROT_VERSIONINFO_UPGRADED is not "0"; File.listFiles has no
     * defined order, so with several matches any one may be picked.
     */
    public JSONObject getExportJsonFile(HttpServletRequest request) {
        String isExportVersionJSON = UpSettingEnum.AUTO_EXPROT_VERSIONINFO_UPGRADED.getPropVal("0");
        if ("0".equals(isExportVersionJSON)) {
            return UpHelper.failed("未开启自动导出升级后版本文件功能");
        }
        File versionJsonDir = new File(GCONSTUClient.versionJsonPath);
        if (versionJsonDir.exists()) {
            File[] files = versionJsonDir.listFiles();
            if (null != files && files.length > 0) {
                for (File f : files) {
                    if (f.getName().endsWith(".txt") && f.getName().contains("versionJson")) {
                        JSONObject resJson = UpHelper.successed("获取升级后版本信息文件成功！");
                        resJson.put("fullpath", f.getAbsolutePath());
                        return resJson;
                    }
                }
            }
        }
        return UpHelper.failed("获取升级后自动生成的版本文件失败，请手动获取！");
    }

    /**
     * Walks two levels: each given project folder is listed and each entry inside it becomes one
     * backup record, except names containing change-info or version.
     */
    private List<BackupRecordInfo> getTogetherInfo(String ip, File[] files) throws Exception {
        List<BackupRecordInfo> backupRecordInfos = new ArrayList<>();
        for (File file : files) {
            File[] subFiles = file.listFiles();
            if (!ArrayUtil.isEmpty(subFiles)) {
                for (File subFile : subFiles) {
                    String bakName = subFile.getName();
                    if (bakName.contains("change-info") || bakName.contains("version")) {
                        continue;
                    }
                    String absolutePath = subFile.getAbsolutePath();
                    BackupRecordInfo info = handleBakFileInfos(bakName, ip, absolutePath);
                    backupRecordInfos.add(info);
                }
            }
        }
        return backupRecordInfos;
    }

    /**
     * Builds one backup record from a backup name, its machine ip and its path, reading date,
     * project and task id out of the name in the format bakFile produces, and looking up server
     * and package label from the process, task and package tables.
     */
    private BackupRecordInfo handleBakFileInfos(String bakName, String ip, String absolutePath) throws Exception {
        UpProcessMapper upProcessMapper = new UpProcessMapper();
        UpTaskMapper upTaskMapper = new UpTaskMapper();
        UpPackageFileMapper upPackageFileMapper = new UpPackageFileMapper();

        //通过正则获得日期格式的字符串
        String regex = "\\d{4}(-)?\\d{2}(-)?\\d{2}";
        String regex2 = "^.*?_";
        Pattern compile = Pattern.compile(regex);
        // The date is the first run matching four digits, two digits, two digits with optional
        // hyphens, which fits the yyyy-MM-dd start of bakFile's timestamp; with no match bakDate
        // stays "".
        Matcher matcher = compile.matcher(bakName);
        String bakDate = "";
        if (matcher.find()) {
            bakDate = matcher.group();
        }

        Pattern compile2 = Pattern.compile(regex2);
        Matcher matcher2 = compile2.matcher(bakName);
        // The lazy pattern matches up to the first underscore, so "weaver-im_x_y" gives
        // "weaver-im_" and then project "weaver-im"; a name without an underscore gives "".
        String prefix = "";
        if (matcher2.find()) {
            prefix = matcher2.group();
        }
        // 得到projectName
        String dirName = prefix.replace("_", "");

        //根据项目名和IP查询升级进度记录
        List<UpProcessDo> process = upProcessMapper.getProcessByProjectName(dirName, ip);

        String serverName = null;
        String serverId = null;
        String taskId = null;
        String lable = null;
        //取第一条记录
        if (!CollectionUtils.isEmpty(process)) {
            serverName = process.get(0).getServerName();
            serverId = process.get(0).getServerId();
            // The last 16 characters of the backup name are taken as the task id; this runs only
            // when a process row was found, and a name shorter than 16 characters throws here.
            taskId = bakName.substring(bakName.length() - 16);
            String pagecodes = upTaskMapper.getPagecodeByTaskId(taskId);
            if (!StringUtils.isEmpty(pagecodes)) {
                UpPackageFile unPackageFile = upPackageFileMapper.getByPgCodeInEm(pagecodes);
                if (unPackageFile != null) {
                    lable = unPackageFile.getLable();
                }
            }
        }
        //组装备份记录
        BackupRecordInfo backupRecordInfo = new BackupRecordInfo();
        backupRecordInfo.setServerName(serverName);
        backupRecordInfo.setBakDate(bakDate);
        backupRecordInfo.setBakName(bakName);
        backupRecordInfo.setUpgradePackageNum(lable);
        backupRecordInfo.setServerId(serverId);
        backupRecordInfo.setTaskId(taskId);
        // Every scanned record starts with status "1"; updateStatusById in deleteBackupFiles later
        // changes it.
        backupRecordInfo.setBakfileStatus("1");
        backupRecordInfo.setIp(ip);
        backupRecordInfo.setInstallPath(absolutePath);
        return backupRecordInfo;
    }

    /**
     * 返回备份记录
     */
    public JSONObject returnBakupRecord(HttpServletRequest request) {
        LoggerUtil.writeBizLog(LogType.RESTORE, "开始获取备份记录...");
        UpTaskMapper upTaskMapper = new UpTaskMapper();
        UpPackageFileMapper upPackageFileMapper = new UpPackageFileMapper();

        String taskId = Util.null2String(request.getAttribute("taskId"));
        String startDate = Util.null2String(request.getAttribute("startDate"));
        String endDate = Util.null2String(request.getAttribute("endDate"));
        LoggerUtil.writeBizLog(LogType.RESTORE, "查询参数: taskId=" + taskId + ", startDate=" + startDate + ", endDate=" + endDate);

        // Page and size are parsed with no default, so a missing attribute throws
        // NumberFormatException rather than returning a failure.
        int page = Integer.parseInt(Util.null2String(request.getAttribute("currentPage")));
        int size = Integer.parseInt(Util.null2String(request.getAttribute("pageSize")));
        LoggerUtil.writeBizLog(LogType.RESTORE, "分页参数: page=" + page + ", size=" + size);

        Map<String, Object> objectMap;
        try {
            LoggerUtil.writeBizLog(LogType.RESTORE, "开始查询数据库获取任务ID列表...");
            // Paging is by task id: the mapper returns one page of distinct task ids under "data"
            // and the overall count under "totalSize", and each task then carries all its backup
            // records.
            objectMap = backupRecordMapper.queryAllTaskId(taskId, startDate, endDate, page, size);
            LoggerUtil.writeBizLog(LogType.RESTORE, "成功获取任务ID列表");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "查询备份记录失败");
            LoggerUtil.writeBizLog(LogType.RESTORE, "查询备份记录失败: " + e.getMessage());
            return UpHelper.failed("查询备份记录失败，" + e);
        }

        List<String> taskIds = (List<String>) objectMap.get("data");
        LoggerUtil.writeBizLog(LogType.RESTORE, "获取到 " + (taskIds == null ? 0 : taskIds.size()) + " 条任务ID记录");
        JSONArray data = new JSONArray();

        for (String id : taskIds) {
            LoggerUtil.writeBizLog(LogType.RESTORE, "开始处理任务ID: " + id);
            List<BackupRecordInfo> backupRecordInfos = backupRecordMapper.queryByTaskId(id);
            String pagecodeByTaskId = upTaskMapper.getPagecodeByTaskId(id);

            JSONObject jsonData = new JSONObject();
            jsonData.put("taskId", id);

            // A task with no package code gets null file name and label; a code whose package is
            // gone gets empty strings instead.
            if (Util.isBlank(pagecodeByTaskId)) {
                LoggerUtil.writeBizLog(LogType.RESTORE, "任务 " + id + " 无升级包信息");
                jsonData.put("pgfilename", null);
                jsonData.put("lable", null);
            } else {
                LoggerUtil.writeBizLog(LogType.RESTORE, "开始获取任务 " + id + " 的升级包信息");
                UpPackageFile byPgCodeInEm;
                try {
                    byPgCodeInEm = upPackageFileMapper.getByPgCodeInEm(pagecodeByTaskId);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "查询UpPackageFile数据失败");
                    LoggerUtil.writeBizLog(LogType.RESTORE, "获取升级包信息失败: " + e.getMessage());
                    return UpHelper.failed("查询UpPackageFile数据失败，" + e);
                }

                String pgFileName = "";
                String lable = "";
                if (byPgCodeInEm != null) {
                    pgFileName = byPgCodeInEm.getPgFileName();
                    lable = byPgCodeInEm.getLable();
                    LoggerUtil.writeBizLog(LogType.RESTORE, "获取到升级包信息: pgFileName=" + pgFileName + ", lable=" + lable);
                }

                jsonData.put("pgfilename", pgFileName);
                jsonData.put("lable", lable);
            }

            // The task's date is taken from its first backup record, so every listed task id is
            // expected to have at least one record.
            jsonData.put("bakDate", backupRecordInfos.get(0).getBakDate());

            LoggerUtil.writeBizLog(LogType.RESTORE, "开始组装任务 " + id + " 的详细数据");
            JSONArray assembleData;
            try {
                // assembleData queries the same task's records again and adds per-record buttons,
                // while the buttons here act on the whole task.
                assembleData = assembleData(id);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "组装assemble数据失败");
                return UpHelper.failed("组装assemble数据失败，" + e);
            }
            jsonData.put("assembleData", assembleData);

            JSONArray button = new JSONArray();
            JSONObject deleteTask = new JSONObject();
            deleteTask.put("title", "文件删除");
            deleteTask.put("message", "备份文件删除后将不可恢复，确认继续？");
            deleteTask.put("url", "/cp/emonitorUp_upcenter_clearBakupFiles");
            button.add(deleteTask);

            JSONObject restoreTask = new JSONObject();
            // The restore button depends on the same RESTORE_SERVER setting that restoreBakupFile
            // checks; each button gets a fresh random UUID naming the websocket channel the
            // restore reports to.
            boolean restoreServer = UpSettingEnum.RESTORE_SERVER.encryptEquals("1");
            if (restoreServer) {
                String uuid = IdUtil.randomUUID();
                restoreTask.put("title", "升级还原");
                restoreTask.put("message", "当前服务文件及配置将被还原，确认继续？");
                restoreTask.put("url", "/cp/emonitorUp_upcenter_restoreBakupFile");
                restoreTask.put("websocket", uuid);
                button.add(restoreTask);
            }

            jsonData.put("operation", button);
            data.add(jsonData);
            LoggerUtil.writeBizLog(LogType.RESTORE, "完成任务 " + id + " 的数据处理");
        }

        JSONObject jsonObject = UpHelper.successed("查询备份记录成功");
        jsonObject.put("data", data);
        // pageSize and currentPage are echoed as the raw request attributes and total as the
        // mapper's count of task ids.
        jsonObject.put("pageSize", request.getAttribute("pageSize"));
        jsonObject.put("currentPage", request.getAttribute("currentPage"));
        jsonObject.put("total", objectMap.get("totalSize"));
        LoggerUtil.writeBizLog(LogType.RESTORE, "备份记录查询完成，共返回 " + data.size() + " 条记录");
        return jsonObject;
    }

    /**
     * Turns each backup record of a task into JSON and attaches delete and, when RESTORE_SERVER is
     * on, file-only restore buttons, each restore button with its own websocket UUID.
     */
    private JSONArray assembleData(String id) {
        BackupRecordMapper backupRecordMapper = new BackupRecordMapper();
        List<BackupRecordInfo> backupRecordInfos = backupRecordMapper.queryByTaskId(id);
        JSONArray jsonArray = new JSONArray();
        for (BackupRecordInfo backupRecordInfo : backupRecordInfos) {
            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(backupRecordInfo);
            JSONArray button = new JSONArray();
            JSONObject deleteTask = new JSONObject();
            deleteTask.put("title", "删除文件");
            deleteTask.put("message", "备份文件删除后将不可恢复，确认继续？");
            deleteTask.put("url", "/cp/emonitorUp_upcenter_clearBakupFiles");
            button.add(deleteTask);

            boolean restoreServer = UpSettingEnum.RESTORE_SERVER.encryptEquals("1");

            if (restoreServer) {
                JSONObject restoreTask = new JSONObject();
                String uuid = IdUtil.randomUUID();
                restoreTask.put("title", "仅文件还原");
                restoreTask.put("message", "当前服务文件将被还原，确认继续？");
                restoreTask.put("url", "/cp/emonitorUp_upcenter_restoreBakupFile");
                restoreTask.put("websocket", uuid);
                button.add(restoreTask);
            }
            jsonObject.put("operation", button);
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Pushes one saved config file back: with a standalone Nacos it is copied into the
     * config-center folder of every E10 server's install path, otherwise it is published to Nacos
     * under DEFAULT_GROUP; a blank dataId or missing file does nothing.
     */
    private static void pushConfig(String configPath, String dataId) throws Exception {
        UpServerInfoManager usim = new UpServerInfoManager();
        if (!StrUtil.isBlank(dataId)) {
            if (new File(configPath + dataId).exists()) {
                //独立部署nacos时推送到各微服务的本地配置目录，否则推送到nacos
                if (NacosService.isStandAlone()) {
                    List<UpServerInfo> e10ServerInfoList = usim.getE10ServerInfoList();
                    for (UpServerInfo serverInfo : e10ServerInfoList) {
                        String machineId = serverInfo.getMachineInfo().getId();
                        // Install paths are normalized to "/" to build the target folder and then
                        // converted to the platform separator before pushLocalConfig runs for that
                        // server's machine.
                        String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
                        String propPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                        String replace = propPath.replace("/", File.separator);
                        NacosUtil.pushLocalConfig(machineId, configPath + File.separator + dataId, replace);
                    }
                } else {
                    // 更新nacos上的文件
                    NacosUtil.pushConfig("DEFAULT_GROUP", dataId, configPath + File.separator + dataId);
                }

            }
        }
    }


    /**
     * Only the first row's data_id is used; its current Nacos content is fetched from
     * DEFAULT_GROUP into restorePath, and an empty list or blank id does nothing.
     */
    private static void getProp(String restorePath, List<Map<String, Object>> bakList) throws Exception {
        if (!CollectionUtils.isEmpty(bakList)) {
            String dataId = (String) bakList.get(0).get("data_id");
            if (!StrUtil.isBlank(dataId)) {
                String group = "DEFAULT_GROUP"; //默认为DEFAULT_GROUP
                // 获取nacos上的文件
                NacosUtil.getProp4Upgrade(group, dataId, restorePath);
            }
        }
    }

    /*
     * 还原备份文件
     * */
    public JSONObject restoreBakupFile(HttpServletRequest request) throws Exception {
        // Restore flow per backup id: stop the server, restore files on the master or via the
        // child's restoreBakupFile action, then optionally save and push Nacos config; with
        // RESTORE_SERVER off nothing runs.
        boolean restoreServer = UpSettingEnum.RESTORE_SERVER.encryptEquals("1");
        String targetPage = (String) request.getAttribute("targetPage");
        // pushCount limits the Nacos push to the first record processed, even when several ids are
        // restored.
        int pushCount = 0;
        if (!restoreServer) {
            return UpHelper.failed("未开启还原功能！");
        }

        UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
        UpTaskMapper upTaskMapper = new UpTaskMapper();
        UpPackageFileMapper upPackageFileMapper = new UpPackageFileMapper();
        String ids = Util.null2String(request.getAttribute("ids"));
        String[] split = ids.split(",");
        // Config is restored only when more than one id is given: "a,b" splits into two and
        // enables it, while a single id, or an empty string that splits into one part, restores
        // files only.
        boolean needRestoreConfig = split.length != 1;
        LoggerUtil.writeBizLog(LogType.RESTORE, "---------------------------------------------------------");
        LoggerUtil.writeBizLog(LogType.RESTORE, "开始还原服务，本次还原任务Id为" + ids);
        // One UUID is shared by every id in this call, so all pre-restore snapshots and the saved
        // Nacos configs land under names carrying the same suffix.
        String simpleUUID = Util.getUUID();
        for (String id : split) {
            List<BackupRecordInfo> backupRecordInfos = backupRecordMapper.queryById(id);
            BackupRecordInfo backupRecordInfo = backupRecordInfos.get(0);
            String taskId = backupRecordInfo.getTaskId();
            String serverId = backupRecordInfo.getServerId();

            // 升级包信息
            String pgCode = upTaskMapper.getPagecodeByTaskId(taskId);
            UpPackageFile upPackageFile = Util.isBlank(pgCode) ? null : upPackageFileMapper.getByPgCodeInEm(pgCode);
            if (upPackageFile != null) {
                upPackageFile.getLable();
            }

            String bakName = backupRecordInfo.getBakName();
            // Progress lines go to the websocket page named by targetPage, each prefixed with the
            // current time in brackets, and are mirrored to the restore log.
            SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始还原备份文件" + bakName);
            LoggerUtil.writeBizLog(LogType.RESTORE, "开始还原备份文件" + bakName);
            List<UpServerInfo> upServerInfos;
            try {
                upServerInfos = upServerInfoManager.getServerInfosByID(serverId);
            } catch (Exception e) {
                e.printStackTrace();
                return UpHelper.failed("获取服务信息异常：" + e);
            }
            // The backup's server id picks the target server, and its machine decides whether
            // files are restored locally or by a child.
            UpServerInfo upServerInfo = upServerInfos.get(0);
            boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(upServerInfo.getMachineInfo().getId());


            String bakPath = backupRecordInfo.getInstallPath();
            // 确定还原机器IP
            String ip = upServerInfo.getMachineInfo().getIp();
            // 确定还原路径
            String serverInstallPath = upServerInfo.getInstallPath();
            String projectName = upServerInfo.getProjectName();

            // Merge modules are looked up now so that the config step can fetch the configs of
            // every service a merged server includes.
            List<MergeModule> mergeModules = MergeModuleManager.getInstance().queryByServiceName(upServerInfo.getServerName());
            Map<String, Object> map = new HashMap<>();
            map.put("id", serverId);
            map.put("targetPage", targetPage);
            // Errors while stopping the server are only printed; the file restore goes ahead
            // regardless.
            try {
                ServerAction.getInstance().stopServer(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isMonitorMaster) {
                try {
                    restoreMaster(bakPath, serverInstallPath, targetPage, upServerInfo, simpleUUID);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "主节点还原文件失败");
                    return UpHelper.failed("主节点还原文件失败，原因：" + e);
                }
            } else {
                HashMap<String, Object> requestParam = new HashMap<>();
                requestParam.put("bakPath", bakPath);
                requestParam.put("targetPage", targetPage);
                requestParam.put("serverInstallPath", serverInstallPath);
                requestParam.put("projectName", projectName);
                requestParam.put("simpleUUID", simpleUUID);
                // The child receives the backup path, install path, project name, websocket page
                // and shared UUID, and must answer status "1"; otherwise its message is returned
                // as the failure.
                String resp = HttpClient.doPostSecurity("restoreBakupFile",
                        "e-monitor-robot-upgrade", ip,
                        requestParam, 889032704,
                        86400000);

                if (Util.isBlank(resp)) {
                    logger.info("子节点返回结果为空");
                    return UpHelper.failed("子节点返回结果为空！");
                }
                JSONObject jsonObject = JSON.parseObject(resp);
                String status = jsonObject.getString("status");
                String message = jsonObject.getString("message");
                if (!"1".equals(status)) {
                    logger.error(message);
                    return UpHelper.failed(message);
                }
            }
            if (needRestoreConfig) {
                SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在备份nacos配置文件");
                LoggerUtil.writeBizLog(LogType.RESTORE, "正在备份nacos配置文件");
                // The current Nacos configs are first saved to configed/<UUID>/ so the state
                // before the restore stays on disk.
                String bakConfigPath = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "configed" + File.separator +
                        simpleUUID + File.separator;

                SharedUtility.validateFile(new File(bakConfigPath), false);

                // A server with no merge modules fetches its own config rows; a merged server
                // fetches the rows for each module's included service into the same folder.
                if (CollectionUtils.isEmpty(mergeModules)) {
                    List<Map<String, Object>> bakList = MicroServerManager.getInstance().queryAllByServerName(upServerInfo.getServerName());
                    try {
                        getProp(bakConfigPath, bakList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    for (MergeModule mergeModule : mergeModules) {
                        List<Map<String, Object>> allBakList = MicroServerManager.getInstance().queryAllByServerName(mergeModule.getServiceInclude());
                        try {
                            getProp(bakConfigPath, allBakList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (pushCount == 0) {
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始还原nacos配置文件");
                    LoggerUtil.writeBizLog(LogType.RESTORE, "开始还原nacos配置文件");
                    String upgradePackageNum = backupRecordInfo.getUpgradePackageNum();
                    String restoreConfigPath;
                    // Without a package label the push source is the folder just saved, so current
                    // values are written back; with label L1 it is configed/L1/nacosFile/source/,
                    // the package's pre-upgrade configs.
                    if (StringUtils.isEmpty(upgradePackageNum)) {
                        //还原路径
                        restoreConfigPath = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "configed" + File.separator +
                                simpleUUID + File.separator;
                    } else {
                        restoreConfigPath = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "configed" + File.separator +
                                upgradePackageNum + File.separator + "nacosFile" + File.separator + "source" + File.separator;
                    }

                    File file = new File(bakConfigPath);
                    File[] files = file.listFiles();
                    try {
                        if (!ArrayUtil.isEmpty(files)) {
                            // Only configs saved in the snapshot that also exist in the push
                            // source are pushed, so a config absent from the package source is
                            // left as it is.
                            for (File subFile : files) {
                                String pushPath = restoreConfigPath + subFile.getName();
                                if (new File(pushPath).exists()) {
                                    SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在还原nacos配置文件：" + subFile.getName());
                                    LoggerUtil.writeBizLog(LogType.RESTORE, "正在还原nacos配置文件：" + subFile.getName());
                                    pushConfig(restoreConfigPath, subFile.getName());
                                }
                            }
                        }
                    } catch (Exception e) {
                        UpHelper.failed("还原nacos配置文件失败，原因 " + e.getMessage());
                    }
                    pushCount++;
                }
            }
        }
        LoggerUtil.writeBizLog(LogType.RESTORE, "--------------------还原完成--------------------");
        return UpHelper.successed("还原成功！");
    }

    /**
     * Restores one backup folder onto a server on the master machine, first snapshotting the
     * current files with bakFile so the restore can itself be undone.
     */
    private void restoreMaster(String bakPath, String serverInstallPath, String targetPage, UpServerInfo upServerInfo, String simpleUUID) throws Exception {
        bakFile(upServerInfo, targetPage, simpleUUID);
        File bakFile = new File(bakPath);
        File serverInstallDir = new File(serverInstallPath);
        File changeInfoDir = new File(serverInstallPath + File.separator + "change-info");
        File versionDir = new File(serverInstallPath + File.separator + "version");
        File webappsDir = new File(serverInstallPath + File.separator + "webapps" + File.separator + "ROOT");
        // A missing backup throws before anything is cleaned, though the snapshot from bakFile has
        // already been written.
        if (!bakFile.exists()) {
            logger.error("需要还原的备份文件不存在：" + bakPath);
            throw new RuntimeException("需要还原的备份文件不存在：" + bakPath);
        }
        String projectName = upServerInfo.getProjectName();

        //build、ide、serverless 清空服务目录后直接将备份文件复制到服务目录下
        if ("build".equalsIgnoreCase(projectName) || "ide".equalsIgnoreCase(projectName) || "serverless".equalsIgnoreCase(projectName)) {
            if (new File(serverInstallPath).exists()) {
                HtFileUtil.clean(serverInstallPath);
            }
            HtFileUtil.copyContent(bakFile, serverInstallDir, true);
            if ("build".equalsIgnoreCase(projectName)) {
                E10FrontVCacheBiz.refreshCommonModuleVersion(UpFileUtil.formatLinuxPath(serverInstallPath));
                LoggerUtil.writeBizLog(LogType.RESTORE, "主节点：" + serverInstallPath + " 前端版本刷新成功");
            }
        } else {
            if ("weaver-im".equalsIgnoreCase(projectName)) {
                // For weaver-im only the backup's top-level directories are used, and each
                // replaces its counterpart only when that folder already exists in the install
                // path.
                List<File> fileList = FileUtil.loopFiles(bakFile, 1, File::isDirectory);
                for (File file : fileList) {
                    String name = file.getName();
                    if (FileUtil.exist(UpFileUtil.formatLinuxPath(serverInstallPath) + File.separator + name)) {
                        FileUtil.clean(UpFileUtil.formatLinuxPath(serverInstallPath) + File.separator + name);
                        FileUtil.copyContent(file, new File(UpFileUtil.formatLinuxPath(serverInstallPath) + File.separator + name), true);
                    }
                }
            } else {
                //清空指定目录
                SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在清空目录" + changeInfoDir.getAbsolutePath());
                LoggerUtil.writeBizLog(LogType.RESTORE, "正在清空目录" + changeInfoDir.getAbsolutePath());
                if (changeInfoDir.exists()) {
                    HtFileUtil.clean(changeInfoDir);
                }

                SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在清空目录" + versionDir.getAbsolutePath());
                LoggerUtil.writeBizLog(LogType.RESTORE, "正在清空目录" + versionDir.getAbsolutePath());

                if (versionDir.exists()) {
                    HtFileUtil.clean(versionDir);

                }
                File webInfDir = new File(webappsDir, "WEB-INF");
                // The cleaning list covers everything in webapps/ROOT except WEB-INF, everything
                // in WEB-INF except classes, and everything in classes whose name lacks
                // sqlupgrade, data and commondb, so those data folders survive the restore.
                File[] deleteFiles = ArrayUtil.addAll(
                        webappsDir.listFiles(pathname -> !"WEB-INF".equals(pathname.getName())),
                        webInfDir.listFiles(pathname -> !"classes".equals(pathname.getName())),
                        new File(webInfDir, "classes").listFiles(pathname -> {
                            return !pathname.getName().contains("sqlupgrade") && !pathname.getName().contains("data") && !pathname.getName().contains("commondb");
                        }));
                if (!ArrayUtil.isEmpty(deleteFiles)) {
                    for (File deleteFile : deleteFiles) {
                        HtFileUtil.clean(deleteFile);
                    }
                }
                SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在覆盖文件夹至" + serverInstallDir);
                LoggerUtil.writeBizLog(LogType.RESTORE, "正在覆盖文件夹至" + serverInstallDir);
                // Copying the backup over the install folder brings back change-info, version and
                // ROOT, but not the lib jars, which bakFile stores separately.
                HtFileUtil.copyContent(bakFile, serverInstallDir, true);
                // Any project name containing "gateway" stops after the copy and skips the lib
                // refill.
                if (projectName.contains("gateway")) {
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + projectName + "不需要填充lib");
                    LoggerUtil.writeBizLog(LogType.RESTORE, projectName + "不需要填充lib");
                    return;
                }
                // lib.txt lines look like "/x/lib/a-1.0.jar==1234==<mtime>"; the lazy pattern cuts
                // at the first ".jar", giving "/x/lib/a-1.0.jar", whose name a-1.0.jar is then
                // copied from AUTOBAK_COMMON/lib when present there.
                String regex = "^.*?\\.jar";
                Pattern compile = Pattern.compile(regex);
                // 填充lib文件
                String libDir = webappsDir.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "lib";
                try (BufferedReader br = new BufferedReader(new FileReader(libDir + File.separator + "lib.txt"))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        Matcher matcher = compile.matcher(line);
                        if (matcher.find()) {
                            String jarStr = new File(matcher.group()).getName();
                            String jarPath = GCONSTUClient.bakRecordPath + "AUTOBAK_COMMON" + File.separator + "lib" + File.separator + jarStr;
                            if (new File(jarPath).exists()) {
                                SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在填充jar包" + jarPath);
                                LoggerUtil.writeBizLog(LogType.RESTORE, "正在填充jar包" + jarPath);
                                FileUtils.copyFileToDirectory(new File(jarPath), new File(libDir));
                            }
                        }
                    }
                    // The manifest is deleted once the jars are refilled, so it does not stay in
                    // the restored lib folder.
                    File libTxt = new File(libDir + File.separator + "lib.txt");
                    UpFileUtil.deleteFileWithForce(libTxt.getAbsolutePath(), true);
                } catch (Exception e) {
                    logger.error("主节点jar包填充失败，具体原因：" + e);
                    throw new RuntimeException("主节点jar包填充失败，具体原因：" + e);
                }
            }

        }

    }


    /**
     * Snapshots a server's current files into
     * bakRecordPath/<project>/<project>_<timestamp>_<UUID>, the name shape handleBakFileInfos
     * later parses; the lib jars go into a shared AUTOBAK_COMMON/lib store plus a lib.txt
     * manifest.
     */
    private void bakFile(UpServerInfo upServerInfo, String targetPage, String simpleUUID) throws Exception {

        String upgradeBase = GCONSTUClient.bakRecordPath + "AUTOBAK_COMMON" + File.separator;
        String bakupRoot = GCONSTUClient.bakRecordPath + upServerInfo.getProjectName() + File.separator;


        // The name is project, time as yyyy-MM-dd-HHmmss and the shared UUID joined by
        // underscores, so the date and project can be recovered from the name alone.
        String bakFormat = upServerInfo.getProjectName() + "_" + DateUtil.format(new Date(), "yyyy-MM-dd-HHmmss") + "_" + simpleUUID;
        //如果是前端服务器就只需要复制设定的目录，而且不需要考虑lib。
        if (upServerInfo.getProjectName().equalsIgnoreCase("build")) {
            String webServerDir = upServerInfo.getInstallPath();
            File[] unzipWebProjectDirs = new File(webServerDir).listFiles();
            for (int i = 0; i < unzipWebProjectDirs.length; i++) {
                File unzipWebProjectDir = unzipWebProjectDirs[i];
                if (unzipWebProjectDir.isDirectory()) {
                    String webProjectName = unzipWebProjectDir.getName();
                    File sourceServerDir = new File(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath() + File.separator + webProjectName));
                    if (sourceServerDir.exists()) {
                        try {
                            // The Linux copy helper is tried first and the Java directory copy is
                            // used when it throws.
                            UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(sourceServerDir.getAbsolutePath(),
                                    bakupRoot + bakFormat + File.separator + upServerInfo.getProjectName() + File.separator + webProjectName, null);
                        } catch (Exception e) {
                            UpFileUtil.copyDirectoryToDirectory(sourceServerDir, new File(bakupRoot + bakFormat + File.separator + upServerInfo.getProjectName() + File.separator + webProjectName));
                        }
                    }
                }
            }
        } else {
            //如果是weaver-im就不能复制整个目录，设定需要复制的目录
            if ("weaver-im".equals(upServerInfo.getServerName())) {
                try {
                    UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(upServerInfo.getInstallPath(), bakupRoot + bakFormat, "--exclude=/versionupgrade --exclude=/log --exclude=/db --exclude=/bin ");
                } catch (Exception e) {
                    final File top = new File(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath())).getAbsoluteFile();
                    FileUtils.copyDirectory(new File(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath())), new File(bakupRoot + bakFormat), new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if (!top.equals(pathname.getAbsoluteFile().getParentFile())) return true;
                            String name = pathname.getName();
                            return !name.equals("versionupgrade") && !name.equals("log") && !name.equals("db") && !name.equals("bin");
                        }
                    }, true);
                }
            } else if (upServerInfo.getServerType().equalsIgnoreCase("E10_MICRO")) {
                File changeInfoFile = new File(SharedUtility.formatLinuxPath(upServerInfo.getInstallPath() + File.separator + "change-info"));
                if (changeInfoFile.exists()) {
                    String targetPath = bakupRoot + bakFormat;
                    File targetFile = new File(targetPath);
                    // change-info is copied only while the backup folder does not exist yet, which
                    // holds on this first step of a fresh backup.
                    if (!targetFile.exists()) {
                        SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在备份文件" + changeInfoFile.getAbsolutePath());
                        LoggerUtil.writeBizLog(LogType.RESTORE, "正在备份文件" + changeInfoFile.getAbsolutePath());
                        HtFileUtil.copy(changeInfoFile, new File(targetPath), true);
                    }
                }

                File versionFile = new File(SharedUtility.formatLinuxPath(upServerInfo.getInstallPath() + File.separator + "version"));
                if (versionFile.exists()) {
                    String targetPath = bakupRoot + bakFormat;
                    File targetFile = new File(targetPath + File.separator + "version");
                    if (!targetFile.exists()) {
                        SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在备份文件" + versionFile.getAbsolutePath());
                        LoggerUtil.writeBizLog(LogType.RESTORE, "正在备份文件" + versionFile.getAbsolutePath());
                        HtFileUtil.copy(versionFile, new File(targetPath), true);
                    }
                }

                File libFile = new File(SharedUtility.formatLinuxPath(upServerInfo.getInstallPath() + File.separator
                        + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib"));
                if (libFile.exists()) {
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在生成lib文件快照");
                    LoggerUtil.writeBizLog(LogType.RESTORE, "正在生成lib文件快照");
                    File libFileTxt = new File(bakupRoot + bakFormat + File.separator + "webapps"
                            + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "lib.txt");
                    // Jars are stored once by file name in the shared lib store, so a jar whose
                    // name is already there is not copied again, while the manifest still records
                    // every jar's path, size and modified time.
                    List<File> libFiles = HtFileUtil.loopFiles(libFile);
                    List<String> strlist = new ArrayList<>();
                    for (File file : libFiles) {
                        String targetPath = upgradeBase + "lib" + File.separator + file.getName();
                        File targetFile = new File(targetPath);
                        if (!targetFile.exists()) {
                            HtFileUtil.copy(file, new File(targetPath), true);
                        }
                        // The manifest line is path==length==lastModified; restoreMaster reads
                        // back only the path part up to ".jar".
                        strlist.add(file.getAbsolutePath() + "==" + file.length() + "==" + file.lastModified());
                    }
                    HtFileUtil.writeLines(
                            strlist, libFileTxt, StandardCharsets.UTF_8);
                }

                //备份webapps/ROOT目录（排除lib、脚本、数据及日志文件）
                File MainFile = new File(SharedUtility.formatLinuxPath(
                        SharedUtility.formatLinuxPath(
                                upServerInfo.getInstallPath()) + File.separator + "webapps" + File.separator + "ROOT"));
                if (MainFile.exists()) {
                    String targetPath = bakupRoot + bakFormat + File.separator + "webapps" + File.separator + "ROOT";
                    File targetFile = new File(targetPath);

                    SendWsProcessor.getInstance().sendWebsocket(targetPage, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在备份文件" + MainFile.getAbsolutePath());
                    LoggerUtil.writeBizLog(LogType.RESTORE, "正在备份文件" + MainFile.getAbsolutePath());

                    try {
                        // lib, the SQL data folders and log, out and txt files are excluded from
                        // the ROOT copy; lib.txt, written into the backup's lib folder before this
                        // copy, is not touched by it.
                        String excludeStr = "--exclude=/WEB-INF/lib* --exclude=/WEB-INF/classes/sqlupgrade --exclude=/WEB-INF/classes/data --exclude=/WEB-INF/classes/commondb --exclude=*.log --exclude=*.out --exclude=*.txt";
                        UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(MainFile.getAbsolutePath(), targetFile.getAbsolutePath(), excludeStr);
                    } catch (Exception e) {
                        FileUtils.copyDirectory(MainFile, targetFile, new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());

                                return !((formatPath.contains("webapps/ROOT/WEB-INF/lib/") ||
                                        formatPath.contains("webapps/ROOT/WEB-INF/classes/sqlupgrade/") ||
                                        formatPath.contains("webapps/ROOT/WEB-INF/classes/data/") ||
                                        formatPath.contains("webapps/ROOT/WEB-INF/classes/commondb/") ||
                                        formatPath.contains(".log") ||
                                        formatPath.contains(".out")));
                            }
                        }, true);
                    }
                }
            }
        }

    }

    /**
     * Removes a task row and then its process rows; if the second delete fails the task row is
     * already gone and a failure is returned.
     */
    public JSONObject deleteUpgradeRecord(HttpServletRequest request) {

        UpTaskMapper upTaskMapper = new UpTaskMapper();
        UpProcessMapper upProcessMapper = new UpProcessMapper();
        String id = Util.null2String(request.getAttribute("taskId"));
        try {
            upTaskMapper.deleteTask(id);
            upProcessMapper.deleteProcess(id);
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("删除失败！");
        }
        return UpHelper.successed("删除成功！");
    }

    /**
     * Refuses while any task id is running; otherwise ClearBakRecord runs on a new thread and
     * success is returned immediately, so errors appear only in the log.
     */
    public JSONObject clearBakRecord(HttpServletRequest request) {
        List<String> upgradingTasks = TaskManager.getAllTaskId();
        if (!CollectionUtils.isEmpty(upgradingTasks)) {
            return UpHelper.failed("检测到有升级任务未结束，无法清理备份记录！");
        }

        Thread thread = new Thread(() -> {
            try {
                ClearBakRecord clearBakRecord = new ClearBakRecord();
                clearBakRecord.process();
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        });
        thread.start();
        return UpHelper.successed("自动清理已在后台进行！");
    }

    public JSONObject downloadReconnectUpgradeCode(HttpServletRequest request) {
        return taskManager.downloadReconnectUpgradeCode(request);
    }

    /**
     * Zips a task's logs from its creation day through its last update day into
     * download/uplog_<creation day>.zip, adding the upVersion spreadsheets of its packages.
     */
    public JSONObject downloadTaskLog(HttpServletRequest request) {
        String id = Util.null2String(request.getAttribute("taskId"));
        String uplogPath = GCONSTUClient.upgradeCenterPath + "uplog";
        String sysupgradelogPath = GCONSTUClient.upgradeCenterPath + "sysupgradelog";
        String downloadPath = GCONSTUClient.emonitorRootPath + "app" + File.separator + "download";
        String logPath = GCONSTUClient.emonitorRootPath + "log" + File.separator + "upgrade";

        List<File> filesToAdd = new ArrayList<>();
        List<UpTaskDo> upTask;
        UpTaskMapper upTaskMapper = new UpTaskMapper();
        UpPackageFileMapper upgMapper = new UpPackageFileMapper();
        try {
            upTask = upTaskMapper.getListInEm(id);
        } catch (Exception e) {
            logger.error("获取UpTask失败！", e);
            return UpHelper.failed("获取UpTask失败！");
        }
        String createTime = upTask.get(0).getCreateTime();
        // An empty update time falls back to the creation time, so a task that was never updated
        // collects logs for one day only.
        String updateTime = Util.null2String(upTask.get(0).getUpdateTime(), createTime);
        if (Util.isBlank(createTime)) {
            return UpHelper.failed("获取升级任务创建日期失败！");
        }
        // The date part before the first space is used, so a creation time of "<day> <time>" gives
        // "<day>" for file names.
        String timeStr = createTime.split(" ")[0];
        String updateTimeStr = updateTime.split(" ")[0];

        // 日志压缩包路径
        String zipPath = downloadPath + File.separator + "uplog_" + timeStr + ".zip";

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 当前系统时间
        String dateTime = df.format(System.currentTimeMillis());

        // The range is expected in date order starting with the creation day, since index 0 is
        // treated as the day that must have an upgrade log.
        List<String> allTimeStr = TimeUtil.getDateRange(timeStr, updateTimeStr);

        // 根据时间顺序的时间字符串，添加对应文件名
        for (int i = 0; i < allTimeStr.size(); i++) {
            String time = allTimeStr.get(i);
            // Without the creation day's upgrade_<day>.log the download fails even if later days
            // have logs.
            if (i == 0) {
                // 按任务创建时间
                File uplogFile = new File(uplogPath + File.separator + "upgrade_" + time + ".log");
                if (!uplogFile.exists()) {
                    return UpHelper.failed("upgrade日志不存在!");
                }
            }
            // uplog文件
            addIfExists(filesToAdd, uplogPath + File.separator + "upgrade_" + time + ".log");
            // sysupgradelog文件夹
            addIfExists(filesToAdd, sysupgradelogPath + File.separator + "sql_skip_" + time + ".log");
            addIfExists(filesToAdd, sysupgradelogPath + File.separator + "sql_error_" + time + ".log");
            addIfExists(filesToAdd, sysupgradelogPath + File.separator + "sql_main_" + time + ".log");
            addIfExists(filesToAdd, sysupgradelogPath + File.separator + "sql_exec_time_tracker_" + time + "_" + id + ".log");
            addIfExists(filesToAdd, GCONSTUClient.dockerUrl+ "dockerurl-" + id +".log");
            // mongodb执行日志
            addIfExists(filesToAdd, sysupgradelogPath + File.separator + "mongodb_error_" + time + ".log");
            addIfExists(filesToAdd, sysupgradelogPath + File.separator + "mongodb_main_" + time + ".log");

            // log文件夹
            // 当天更新的升级文件
            File sameDayLogFile = new File(logPath + File.separator + "upgrade.log");
            // 判断当前上传日期是否为今天
            if (dateTime.contains(time) && sameDayLogFile.exists()) {
                filesToAdd.add(sameDayLogFile);
            } else {
                addIfExists(filesToAdd, logPath + File.separator + "upgrade-" + time + ".log.gz");
            }
        }

        // 删除已存在的日志文件
        Path zipFilePath = Paths.get(zipPath);
        try {
            if (Files.exists(zipFilePath)) {
                Files.delete(zipFilePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ZipFile zipFile = new ZipFile(zipFilePath.toFile());
        //日志文件添加升级包中版本配置excel
        String pgCodes = upTask.get(0).getPgCodes();
        // Each package label adds <label>-upVersion.xlsx when that file exists; lookup errors are
        // printed and the zip is still built.
        try {
            if (!Util.isBlank(pgCodes)) {
                String[] pgCodeArr = pgCodes.split(",");
                for (String pgCode : pgCodeArr) {
                    UpPackageFile pg = upgMapper.getByPgCodeInEm(pgCode);
                    if (pg != null) {
                        String lable = Util.null2String(pg.getLable());
                        String upVersionExcel = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "other" + File.separator + "upVersion" + File.separator  + lable + "-upVersion.xlsx";
                        addIfExists(filesToAdd, upVersionExcel);
                    }
                }
            }
        }catch (Exception e){
              e.printStackTrace();
        }


        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipFile.addFiles(filesToAdd, parameters);
        } catch (ZipException e) {
            logger.error("压缩日志文件发生错误！", e);
            return UpHelper.failed("压缩日志文件发生错误！");
        }

        JSONObject resJson = UpHelper.successed("下载日志成功！");
        // The client downloads through /cd/downloadFile with the zip's bare file name.
        resJson.put("filename", "/cd/downloadFile?fileName=" + "uplog_" + timeStr + ".zip");
        return resJson;
    }

    /**
     * Lists SQL runs for a file name with paging; when the upgrade log table returns no rows for
     * the requested page, install-script records are paged instead and their total is reported.
     */
    public JSONObject getExecuteSqlHistory(HttpServletRequest request) {
        String sqlFileName = Util.null2String(request.getAttribute("sqlFileName"));
        int page = Integer.parseInt(Util.null2String(request.getAttribute("currentPage")));
        int size = Integer.parseInt(Util.null2String(request.getAttribute("pageSize")));
        SqlExecuteLogMapper sqlExecuteLogMapper = new SqlExecuteLogMapper();
        PageInfo<SqlExecuteLog> pageInfo = sqlExecuteLogMapper.querySqlRecord(sqlFileName, page, size);
        List<SqlExecuteLog> content = pageInfo.getContent();
        Integer totalSize = pageInfo.getTotalSize();

        List<ExecuteSqlDetailVO> executeSqlDetailList = new ArrayList<>();
        if (CollectionUtils.isEmpty(content)) {
            // 若升级脚本表为空，则走安装脚本分页，返回安装脚本列表
            SqlFileLogInfoManager fileLogInfoManager = SqlFileLogInfoManager.getInstance();
            PageResult pageResult = fileLogInfoManager.queryBySqlFileName(sqlFileName, page, size);
            List<Map<String, Object>> list = pageResult.getList();
            executeSqlDetailList = convertInstallSqlRecord(list);
            totalSize = pageResult.getTotalSize();
        } else {
            // 升级脚本表有数据，按正常流程执行
            for (SqlExecuteLog sqlExecuteLog : content) {
                ExecuteSqlDetailVO executeSqlDetailVO = convertExecuteSqlRecord(sqlExecuteLog);
                executeSqlDetailList.add(executeSqlDetailVO);
            }
        }
        JSONObject resJson = UpHelper.successed("获取成功");
        resJson.put("records", executeSqlDetailList);
        resJson.put("currentPage", page);
        resJson.put("pageSize", size);
        resJson.put("total", totalSize);
        return resJson;
    }

    /**
     * Converts install-script rows into the same view as upgrade runs, with blank server and
     * package names, zero counts and no buttons.
     */
    private List<ExecuteSqlDetailVO> convertInstallSqlRecord(List<Map<String, Object>> list) {
        List<ExecuteSqlDetailVO> executeSqlDetailVOS = new ArrayList<>();
        for (Map<String, Object> map : list) {
            String sqlFileName = (String) map.get("sql_file_name");
            String sqlFilePath = (String) map.get("sql_file_path");
            String taskId = (String) map.get("task_id");
            // 先转 java.sql.Timestamp
            Timestamp timestamp = (Timestamp) map.get("create_time");
            // 再定义格式化器
            String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp.getTime()));
            String dbName = (String) map.get("db_name");

            // Status 1 or 4 marks the script as fully run; status is unboxed here, so a null value
            // throws.
            int status = (int) map.get("status");
            boolean isAllExecute = status == 1 || status == 4;
            List<JSONObject> operation = new ArrayList<>();

            ExecuteSqlDetailVO executeSqlDetailVO = ExecuteSqlDetailVO.builder()
                    .sqlFileName(sqlFileName)
                    .taskId(taskId)
                    .serverName("")
                    .dbName(dbName)
                    .upgNames("")
                    .type("安装")
                    .errorCount(0)
                    .skipCount(0)
                    .execDetail("")
                    .isAllExecute(isAllExecute)
                    .sqlFilePath(sqlFilePath)
                    .execTime(createTime)
                    .operation(operation)
                    .build();
            executeSqlDetailVOS.add(executeSqlDetailVO);
        }

        return executeSqlDetailVOS;
    }

    /**
     * Offers upgradeHandbook.docx from the download folder through /cd/downloadFile, or fails when
     * it is absent.
     */
    public JSONObject downloadUpgradeHandbook(HttpServletRequest request) {
        File file = new File(GCONSTUClient.downloadPath + "upgradeHandbook.docx");
        if (!file.exists()) {
            return UpHelper.failed("升级手册不存在，无法下载");
        }
        JSONObject resJson = UpHelper.successed("升级手册成功！");
        resJson.put("url", "/cd/downloadFile?fileName=" + "upgradeHandbook.docx");
        return resJson;
    }

    /**
     * An upgrade run counts as fully run only when both its error and skip counts are 0, and every
     * row gets a log download button.
     */
    private ExecuteSqlDetailVO convertExecuteSqlRecord(SqlExecuteLog sqlExecuteLog) {
        int errCount = sqlExecuteLog.getErrCount();
        int skipCount = sqlExecuteLog.getSkipCount();
        boolean isAllExecute = errCount == 0 && skipCount == 0;
        List<JSONObject> operation = new ArrayList<>();
        JSONObject downloadSqlLog = new JSONObject();
        downloadSqlLog.put("title", "下载脚本日志");
        downloadSqlLog.put("message", "确认下载脚本日志？");
        downloadSqlLog.put("url", "/cp/emonitorUp_upcenter_downloadTaskLog");
        downloadSqlLog.put("downFlag", true);
        operation.add(downloadSqlLog);
        ExecuteSqlDetailVO executeSqlDetailVO = ExecuteSqlDetailVO.builder()
                .sqlFileName(sqlExecuteLog.getSqlFileName())
                .taskId(sqlExecuteLog.getTaskId())
                .serverName(sqlExecuteLog.getServerName())
                .dbName(sqlExecuteLog.getDbName())
                .upgNames(sqlExecuteLog.getUpgNames())
                .type("升级")
                .errorCount(sqlExecuteLog.getErrCount())
                .skipCount(sqlExecuteLog.getSkipCount())
                .execDetail(sqlExecuteLog.getExecDetail())
                .message(sqlExecuteLog.getMessage())
                .isAllExecute(isAllExecute)
                .sqlFilePath(sqlExecuteLog.getSqlFilePath())
                .execTime(sqlExecuteLog.getExectime())
                .operation(operation)
                .build();
        return executeSqlDetailVO;
    }

    /**
     * Saves an uploaded txt or tar file into the upload folder under the last segment of its
     * original name; the extension check is case-sensitive, so "TXT" is refused.
     */
    public JSONObject fileUpload(HttpServletRequest request) {
        MultipartFile multipartFile = (MultipartFile) request.getAttribute("file");
        if (multipartFile.isEmpty()) {
            return UpHelper.failed("文件上传失败");
        }
        List<String> allowTypeList = Arrays.asList("txt", "tar");
        // 先判断文件类型
        String filename = FileNameUtil.getName(Util.null2String(multipartFile.getOriginalFilename()));
        String type = FileNameUtil.extName(filename);
        if (!allowTypeList.contains(type)) {
            return UpHelper.failed("不允许上传的文件类型");
        }
        try {
            File fileUploadPath = new File(ConfigPath.FILE_UPLOAD_PATH);
            if (!fileUploadPath.exists()) {
                fileUploadPath.mkdirs();
            }
            File uploadFile = new File(ConfigPath.FILE_UPLOAD_PATH + filename);
            // An existing file with the same name is kept, not overwritten, and success is still
            // reported.
            if (!uploadFile.exists()) {
                multipartFile.transferTo(uploadFile);
            }
        } catch (IOException e) {
            return UpHelper.failed("文件上传失败");
        }
        return UpHelper.successed("文件上传成功");
    }

    /**
     * 判断是否进行跳转
     */
    public JSONObject installJump(HttpServletRequest request) {
        // Decides whether the upgrade should jump to the install flow: a mergeInfo.json in the
        // unpacked package means no jump, while a non-empty install/package folder means a jump
        // after parsing the package; the failed reply here only signals "no jump".
        String taskId = (String) request.getAttribute("taskId");
        logger.info("[installJump] start, taskId={}", taskId);
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            logger.error("[installJump] task not found, taskId={}", taskId);
            return UpHelper.failed("任务不存在");
        }
        List<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
        logger.info("[installJump] upgradePackages size={}, detail={}", (CollectionUtils.isEmpty(upgradePackages) ? 0 : upgradePackages.size()), JSON.toJSONString(upgradePackages));
        String fileName = "";
        if (!CollectionUtils.isEmpty(upgradePackages)) {
            for (UpPackageFile upPackageFile : upgradePackages) {
                // Each package overwrites fileName, so only the last package's rootDir_pgCode
                // names the unpacked folder; with no packages it stays "" and the checks use the
                // temp root itself.
                fileName = upPackageFile.getRootDir() + "_" + upPackageFile.getPgCode();
            }
        } else {
            logger.info("[installJump] upgradePackages empty, fallback fileName will be empty");
        }
        logger.info("[installJump] resolved fileName={}, unzipPath={}", fileName, GCONSTUClient.unzipVersionTempPath + fileName);
        // weaver/public/install mergeInfo.json是否存在
        String mergeInfoFile = GCONSTUClient.unzipVersionTempPath + fileName + File.separator + "public" + File.separator + "install" + File.separator + "mergeInfo.json";
        boolean mergeInfoExists = new File(mergeInfoFile).exists();
        logger.info("[installJump] mergeInfoFile={}, exists={}", mergeInfoFile, mergeInfoExists);
        if (mergeInfoExists){
            // The task's addInstallStatu becomes 2 when merge info exists and 1 when install
            // packages exist; the upgrade flow reads it from the task object.
            upTask.setAddInstallStatu(2);
            logger.info("[installJump] merge info present, force set addInstallStatu=2 even if install package exists, no jump needed");
            return UpHelper.failed("不需要跳转升级");
        }
        // weaver/public/install/package下是否存在文件
        String installFilePath = GCONSTUClient.unzipVersionTempPath + fileName + File.separator + "public" + File.separator + "install" + File.separator + "package";
        File installFile = new File(installFilePath);
        File[] files = null;
        if (installFile.exists()) {
            files = installFile.listFiles();
            logger.info("[installJump] install package path exists, path={}, fileCount={}", installFilePath, (ArrayUtil.isEmpty(files) ? 0 : files.length));
        } else {
            logger.info("[installJump] install package path missing, path={}", installFilePath);
        }
        if (!ArrayUtil.isEmpty(files)) {
            upTask.setAddInstallStatu(1);
            logger.info("[installJump] detect install package, set addInstallStatu=1 and parse wes file");
            InstallMicroService installMicroService = new InstallMicroService();
            installMicroService.analysisWesFileFromUpgrade(GCONSTUClient.unzipVersionTempPath + fileName);
            return UpHelper.successed("需要跳转升级");
        }
        logger.info("[installJump] no merge info and no install package, default no jump");
        return UpHelper.failed("不需要跳转升级");
    }

    /**
     * 版本文件比较
     */
    public JSONObject versionFileCompare(HttpServletRequest request) {
        // websocket推送的目标页面
        String targetPage = (String) request.getAttribute("targetPage");
        // 上传的版本文件名
        String importFileName = FileNameUtil.getName((String) request.getAttribute("fileName"));
        // 分割大小
        final int CUT_SIZE = 55296;
        // 上传版本文件
        String importVersionFilePath = ConfigPath.FILE_UPLOAD_PATH + importFileName;
        // 判断版本文件是否存在
        if (!Files.exists(Paths.get(importVersionFilePath))) {
            return UpHelper.failed("未发现上传版本文件，请重新上传");
        }
        // 导出环境版本信息文件
        VersionExprotUtil versionExprotUtil = new VersionExprotUtil();
        // The environment's version snapshot is exported fresh on each call, and the uploaded file
        // is compared against it chunk by chunk over the websocket.
        JSONObject object = versionExprotUtil.exprotSysVersionSnap();
        if (Objects.equals("0", object.getString("status"))) {
            return UpHelper.failed("导出环境版本文件失败");
        }
        String exprotFileName = object.getString("filename");
        // 环境导出版本文件
        String exprotVersionFilePath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + exprotFileName;
        // 判断版本文件是否存在
        if (!Files.exists(Paths.get(exprotVersionFilePath))) {
            return UpHelper.failed("未发现环境导出版本文件，请重新对比");
        }
        File importCut = new File(ConfigPath.FILE_UPLOAD_PATH + "importCut");
        File exprotCut = new File(ConfigPath.FILE_UPLOAD_PATH + "exprotCut");
        // 清空之前的分割信息
        HtFileUtil.clean(importCut);
        HtFileUtil.clean(exprotCut);
        // 分割版本文件
        SharedUtility.cutFile(CUT_SIZE, importVersionFilePath, importCut.getAbsolutePath());
        SharedUtility.cutFile(CUT_SIZE, exprotVersionFilePath, exprotCut.getAbsolutePath());

        // cutFile下的所有文件
        File[] importCutFiles = importCut.listFiles();
        File[] exprotCutFiles = exprotCut.listFiles();
        if (!ArrayUtil.isEmpty(importCutFiles) && !ArrayUtil.isEmpty(exprotCutFiles)) {
            // Pairs are sent up to the longer side, with "" for the missing side: 3 import chunks
            // and 5 export chunks give 5 messages, the last two with an empty left.
            int max = Math.max(importCutFiles.length, exprotCutFiles.length);
            // 循环发送cutFile文件
            for (int i = 0; i < max; i++) {
                Map<String, String> map = new HashMap<>();
                // 当前索引
                String importCutI = ConfigPath.FILE_UPLOAD_PATH + "importCut" + File.separator + "cutFile_" + i + ".txt";
                if (new File(importCutI).exists()) {
                    String utf8String = HtFileUtil.readUtf8String(importCutI);
                    map.put("left", utf8String);
                } else {
                    map.put("left", "");
                }
                // 当前索引
                String exprotCutI = ConfigPath.FILE_UPLOAD_PATH + "exprotCut" + File.separator + "cutFile_" + i + ".txt";
                if (new File(exprotCutI).exists()) {
                    String utf8String = HtFileUtil.readUtf8String(exprotCutI);
                    map.put("right", utf8String);
                } else {
                    map.put("right", "");
                }
                SendWsProcessor.getInstance().sendWebsocket(targetPage, map);
                // 每次发送后等待15秒
                try {
                    // The request thread sleeps 15 seconds after every message, so 5 chunks keep
                    // the call open for about 75 seconds.
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return UpHelper.successed("文件对比完成");
        }
        return UpHelper.failed("分割版本文件失败，请重新上传对比");
    }

    /**
     * 获取环境类型，容器环境 or 非容器环境
     */
    public JSONObject getEnvType(HttpServletRequest request) {
        // A containerType of docker or k8s, compared ignoring case, or the presence of the docker
        // server path marks the environment as a container; otherwise, including a missing
        // setting, it is "no-container".
        String containerType = StrUtil.emptyToDefault(PropUtil.getProperties(ConfigPath.UPGRADE_SETTING, "containerType"), "no-container");
        boolean isContainer = StrUtil.equalsAnyIgnoreCase(containerType, "docker", "k8s");
        JSONObject result = UpHelper.successed("获取成功");
        if (isContainer) {
            result.put("type", "container");
            return result;
        }
        File file = new File(ConfigPath.DOCKER_SERVER_PATH);
        if (file.exists()) {
            result.put("type", "container");
            return result;
        }
        result.put("type", "no-container");
        return result;
    }

    /**
     * Finds a config key across packages of succeeded upgrade tasks; both dataId and key must be
     * given, else an empty list with total 0 is returned. Page values are parsed without defaults.
     */
    public JSONObject queryConfig(HttpServletRequest request) throws Exception {
        String dataId = Util.null2String(request.getAttribute("dataId"));
        String key = Util.null2String(request.getAttribute("key"));
        int currentPage = Integer.parseInt(Util.null2String(request.getAttribute("currentPage")));
        int pageSize = Integer.parseInt(Util.null2String(request.getAttribute("pageSize")));
        List<ConfigVO> data;
        Integer total;
        if (StrUtil.isEmpty(dataId) || StrUtil.isEmpty(key)) {
            data = new ArrayList<>();
            total = 0;
        } else {
            UpTaskMapper upTaskMapper = new UpTaskMapper();
            Map<String, Object> map = upTaskMapper.querySucceedTask(currentPage, pageSize);
            List<UpTaskDo> upTaskDoList = (List<UpTaskDo>) map.get("data");
            total = (Integer) map.get("totalSize");
            data = ConfigVOConvert.convert(upTaskDoList, key, dataId);
        }
        JSONObject jsonObject = UpHelper.successed("查询配置成功");
        jsonObject.put("items", data);
        jsonObject.put("pageSize", request.getAttribute("pageSize"));
        jsonObject.put("currentPage", request.getAttribute("currentPage"));
        jsonObject.put("total", total);
        return jsonObject;
    }

    public JSONObject downloadConfigFile(HttpServletRequest request) {
        String configPath = Util.null2String(request.getAttribute("configPath"));
        if (StrUtil.isEmpty(configPath)) {
            return UpHelper.failed("参数不能为空");
        }
        // 下载目录
        String downPath = GCONSTUClient.emonitorRootPath + "app" + File.separator + "download" + File.separator;
        // 压缩包文件名
        String format = DateUtil.format(new Date(), "yyyy-MM-dd_HH:mm:ss");
        String fileName = "configFile_"+format+".zip";
        String zipPath = downPath + fileName;
        File configFile = new File(configPath);
        // The rule file is two levels above the config: for configed/L1/configFile/d1 it is
        // configed/L1/customConfigRule.json.
        File ruleFile = FileUtil.file(FileUtil.getParent(configFile, 2),"customConfigRule.json");
        // Only the packages' config files (configed/<label>/configFile/<dataId>) and their rule file are offered.
        String configedDir = FileUtil.getCanonicalPath(new File(GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "configed")) + File.separator;
        // Both canonical paths must begin with the configed folder plus a separator, otherwise the
        // request is refused before any file is read.
        if (!FileUtil.getCanonicalPath(configFile).startsWith(configedDir) || !FileUtil.getCanonicalPath(ruleFile).startsWith(configedDir)) {
            return UpHelper.failed("配置文件路径不合法");
        }
        List<File> filesToAdd = new ArrayList<>();
        if (configFile.exists()) {
            filesToAdd.add(configFile);
        }
        if (ruleFile.exists()) {
            filesToAdd.add(ruleFile);
        }
        // Only files that exist are added, and the time-stamped zip name gives each download its
        // own file under app/download.
        try (ZipFile zipFile = new ZipFile(zipPath)){
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipFile.addFiles(filesToAdd, parameters);
        } catch (IOException  e) {
            logger.error("压缩日志文件发生错误！", e);
            return UpHelper.failed("压缩配置文件发生错误！");
        }
        JSONObject resJson = UpHelper.successed("收集配置文件成功！");
        resJson.put("filename", "/cd/downloadFile?fileName=" + fileName);
        return resJson;
    }

    /*
     * 刷新前端版本文件
     * */
    public JSONObject refreshFrontVersion(HttpServletRequest request) {
        try {
            // Only e10-front servers are refreshed: locally on the master, otherwise through the
            // child's refreshFrontVersion action, whose reply is not examined.
            List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
            for (UpServerInfo usi : serverInfos) {
                // 跳过非前端服务
                if (!usi.getServerName().equals("e10-front")) {
                    continue;
                }

                String installPath = usi.getInstallPath();

                logger.info("start "+ usi.getMainInfoMsg() + ">>>刷新前端版本文件开始");
                if (MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId())) {
                    E10FrontVCacheBiz.refreshCommonModuleVersion(installPath);
                } else {
                    Map<String, Object> requestParam = new HashMap<>();
                    requestParam.put("installPath", installPath);
                    HttpClient.doPostSecurity("refreshFrontVersion",
                            "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(),
                            requestParam, 889032704,
                            86400000);
                }

                logger.info("end  "+usi.getMainInfoMsg() + ">>>刷新前端版本文件完成");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("刷新前端版本文件发生错误！");
        }

        return UpHelper.successed("刷新前端版本完成！");
    }

    /*
     * 删除前端服务目录下的前端zip包
     * */
    public JSONObject deleteFrontSpecialFile(HttpServletRequest request) {
        try {
            // Each e10-front server's zip cleanup runs locally on the master or through the
            // child's action; per-node results are only logged and success is returned unless an
            // exception occurs.
            List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
            for (UpServerInfo usi : serverInfos) {
                // 跳过非前端服务
                if (!usi.getServerName().equals("e10-front")) {
                    continue;
                }

                String installPath = usi.getInstallPath();

                logger.info("start "+ usi.getMainInfoMsg() + ">>>删除前端服务目录下的zip包开始");
                JSONObject resJson;
                if (MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId())) {
                    resJson = UpHelper.deleteFrontSpecialFile(installPath);
                } else {
                    HashMap<String, Object> requestParam = new HashMap<>();
                    requestParam.put("installPath", usi.getInstallPath());
                    String resp = HttpClient.doPostSecurity("deleteFrontSpecialFile",
                            "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(),
                            requestParam, 889032704,
                            86400000);

                    if (Util.isBlank(resp)) {
                        resJson = UpHelper.failed("子节点删除前端返回结果为空！");
                    } else {
                        resJson = JSON.parseObject(resp);
                    }
                }

                logger.info("end  "+usi.getMainInfoMsg() + ">>>删除前端服务目录下的zip包，结果为："+resJson.toJSONString());
            }

            return UpHelper.successed("删除前端zip文件成功！");
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("删除前端zip文件失败！");
        }
    }

    public JSONObject importImage(HttpServletRequest request) {
        // The file name is placed into a shell command, so names holding any of the listed
        // characters are refused before the command is built.
        String fileName = Util.null2String(request.getAttribute("fileName"));
        // 文件名会拼入shell命令，拒绝含shell元字符的文件名
        if (StrUtil.containsAny(fileName, ';', '&', '|', '`', '$', '<', '>', '(', ')', '\'', '"', '\\', '\n', '\r')) {
            return UpHelper.failed("导入镜像失败");
        }
        // The command reads the image from the given name, run with the upload folder passed as
        // the second argument to execSystemCommand.
        String loadCmd = StrUtil.format("docker load < {}", fileName);
        try {
            CommandUtil.execSystemCommand(loadCmd, ConfigPath.FILE_UPLOAD_PATH);
        } catch (Exception e) {
            return UpHelper.failed("导入镜像失败");
        }
        return UpHelper.successed("导入镜像成功");
    }

    /**
     * 用于判断文件是否存在后添加进zip
     */

    private static void addIfExists(List<File> filesToAdd, String path) {
        File file = new File(path);
        if (file.exists()) {
            filesToAdd.add(file);
        }
    }

    /**
     * 检查是否需要升级后重新升级
     */
    public JSONObject checkNeedUpgradeAfterInstall(HttpServletRequest request) {
        // This and the four methods below pass the request straight to the shared
        // UpgradeAfterInstall instance and return its JSON unchanged.
        return upgradeAfterInstall.checkNeedUpgradeAfterInstallSilent(request);
    }

    /**
     * 执行升级后补包升级流程
     */
    public JSONObject runUpgradeAfterInstallProcess(HttpServletRequest request) {
        return upgradeAfterInstall.runUpgradeAfterInstallProcess(request);
    }

    public JSONObject getUpgradeAfterInstallStatus(HttpServletRequest request) {
        return upgradeAfterInstall.getUpgradeAfterInstallStatus(request);
    }

    public JSONObject cancelUpgradeAfterInstall(HttpServletRequest request) {
        return upgradeAfterInstall.cancelUpgradeAfterInstall(request);
    }

    public JSONObject upgradeAfterInstallLater(HttpServletRequest request) {
        return upgradeAfterInstall.upgradeAfterInstallLater(request);
    }

}
