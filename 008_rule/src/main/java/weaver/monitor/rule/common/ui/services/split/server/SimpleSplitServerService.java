/*
 * Runs the steps of splitting combined services back into separate services and copies each
 * combined service's database tables into the databases of the services it is split into. A task
 * step is stored with saveSplitTask. exportVersion then writes the pre-split database connections
 * to a temp table keyed by task id, runs a pre-check and exports a version snapshot. Later,
 * splitDatabase reads those stored connections and resolves each post-split database from Nacos
 * settings. It then copies common tables, then module tables named in a JSON rule file, then every
 * remaining table. Most other public methods relay one step to the highest-priority UI rule
 * through customPost and turn a status of 0 into a BaseException.
 */
package weaver.monitor.rule.common.ui.services.split.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.fusion.MergeServerVO;
import weaver.monitor.rule.common.entity.split.SplitBeforeServerDbTemp;
import weaver.monitor.rule.common.entity.split.SplitServerDatabase;
import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.mapper.SplitBeforeServerDbTempMapper;
import weaver.monitor.rule.common.mapper.SplitServerDatabaseMapper;
import weaver.monitor.rule.common.mapper.SplitServerMapper;
import weaver.monitor.rule.common.syncData.constants.JdbcConstants;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.entity.SyncDataConfig;
import weaver.monitor.rule.common.syncData.entity.SyncDataTask;
import weaver.monitor.rule.common.syncData.service.SyncDataService;
import weaver.monitor.rule.common.syncData.utils.DataBaseParseUtil;
import weaver.monitor.rule.common.ui.bean.DBInfo;
import weaver.monitor.rule.common.ui.conf.split.SplitConfigManager;
import weaver.monitor.rule.common.ui.constant.SimpleSplitServerStepConstant;
import weaver.monitor.rule.common.ui.constant.SplitServerConstant;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.vo.split.SplitPerCheckResultVO;
import weaver.monitor.rule.common.ui.vo.split.SplitServerSearchStepVO;
import weaver.monitor.rule.toolupgrade.services.ToolUpgradeServices;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.MD5Coder;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.ServerMachineModuleDTO;

public class SimpleSplitServerService {

    private static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);

    /**
     * Each of these is resolved once in the private constructor and kept for the life of the
     * single instance, so the Spring context must be up when getInstance is first called.
     */
    private ServerMachineMapper serverMachineMapper;
    private ToolUpgradeServices toolUpgradeServices;
    private SplitServerMapper splitServerMapper;
    private SplitServerDatabaseMapper splitServerDatabaseMapper;
    private SplitBeforeServerDbTempMapper splitBeforeServerDbTempMapper;
    private JdbcTemplate jdbcTemplate;

    private SimpleSplitServerService() {
        serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);
        toolUpgradeServices = new ToolUpgradeServices();
        splitServerMapper = SpringContextUtil.getBean(SplitServerMapper.class);
        splitServerDatabaseMapper = SpringContextUtil.getBean(SplitServerDatabaseMapper.class);
        splitBeforeServerDbTempMapper = SpringContextUtil.getBean(SplitBeforeServerDbTempMapper.class);
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * The JVM runs this holder's static initializer only on the first getInstance call, so the
     * constructor and its Spring lookups run once and lazily.
     */
    private static class SplitServerServiceHolder {
        private static final SimpleSplitServerService SPLITSERVERSERVICE = new SimpleSplitServerService();
    }

    public static SimpleSplitServerService getInstance() {
        return SplitServerServiceHolder.SPLITSERVERSERVICE;
    }

    /**
     * Upserts one step row keyed by task_id, operation and enable=1, then reads the stored row
     * back so the caller gets what the database now holds. A missing upgrade task id is first
     * inherited from the latest earlier step of the same task.
     */
    public SplitServerTaskStep saveSplitTask(SplitServerTaskStep splitServerTask) {
        if (splitServerTask.getUpgradeTaskId() == null) {
            String upgradeTaskId = getUpgradeTaskId(splitServerTask);
            splitServerTask.setUpgradeTaskId(upgradeTaskId);
        }

        QueryWrapper<SplitServerTaskStep> qw = new QueryWrapper<>();
        // The same wrapper decides between update and insert, and is reused for the final
        // read-back.
        qw.eq("task_id", splitServerTask.getTaskId()).and(cond -> cond.eq("operation", splitServerTask.getOperation()))
                .and(cond -> cond.eq("enable", 1));
        Long count = splitServerMapper.selectCount(qw);
        // The modify time is set on both branches, because the read-back orders by modify_time to
        // pick the row just written.
        long time = System.currentTimeMillis();
        Date now = new Date(time);
        splitServerTask.setModifyTime(now);
        if (count > 0) {
            //修改
            LambdaUpdateWrapper<SplitServerTaskStep> lambdaUpdateWrapper = new LambdaUpdateWrapper<>();
            // The update matches on the enable value the caller passed, while the count above
            // matched on enable=1.
            lambdaUpdateWrapper.eq(SplitServerTaskStep::getTaskId, splitServerTask.getTaskId())
                    .eq(SplitServerTaskStep::getOperation, splitServerTask.getOperation())
                    .eq(SplitServerTaskStep::getEnable, splitServerTask.getEnable());
            splitServerMapper.update(splitServerTask, lambdaUpdateWrapper);
        } else {
            //新增
            splitServerTask.setCreateTime(now);
            // The new row gets a random UUID id, and enable is forced to 1 so the read-back query
            // below finds it.
            splitServerTask.setId(UUID.randomUUID().toString());
            splitServerTask.setEnable(1);
            splitServerMapper.insert(splitServerTask);
        }
        // orderByDesc and last are appended to qw itself; last adds "limit 1" verbatim, so the
        // read-back relies on a database that accepts LIMIT.
        return splitServerMapper.selectOne(qw.orderByDesc("modify_time").last("limit 1"));
    }

    /**
     * Returns the upgrade task id of the most recently modified step of the same task and enable
     * flag that has one, or null when no such step exists.
     */
    public String getUpgradeTaskId(SplitServerTaskStep splitServerTask) {
        String upgradeTaskId = null;
        LambdaQueryWrapper<SplitServerTaskStep> selectUpgradeTaskId = new LambdaQueryWrapper<>();
        selectUpgradeTaskId.eq(SplitServerTaskStep::getTaskId, splitServerTask.getTaskId())
                .eq(SplitServerTaskStep::getEnable, splitServerTask.getEnable())
                .isNotNull(SplitServerTaskStep::getUpgradeTaskId)
                .orderByDesc(SplitServerTaskStep::getModifyTime)
                .last("limit 1");
        SplitServerTaskStep splitServerTaskStep = splitServerMapper.selectOne(selectUpgradeTaskId);
        if (splitServerTaskStep != null) {
            upgradeTaskId = splitServerTaskStep.getUpgradeTaskId();
        }
        return upgradeTaskId;
    }


    /**
     * The result always holds a fresh random UUID as the task id, together with the GET_ALL_SERVER
     * step name as the first step.
     */
    public Object createTaskId(boolean isNew) {
        return new SplitServerSearchStepVO(UUID.randomUUID().toString(), SimpleSplitServerStepConstant.GET_ALL_SERVER.getStepName());
    }

    /**
     * Groups combined-server rows by module and drops repeated server names within a module. For
     * example, rows (A, s1), (A, s1), (B, s1) give A:[s1] and B:[s1], with one version lookup for
     * each kept entry.
     */
    public Object getAllServer() {
        Map<String, List<ServerMachineModuleDTO>> rs = new HashMap<>();
        // The label lets the inner duplicate check skip the outer row before the version lookup
        // runs.
        l1:
        for (ServerMachineModuleDTO serverMachineModuleDTO : serverMachineMapper.selectMergeServerMachineModule()) {
            String module = serverMachineModuleDTO.getModule();
            List<ServerMachineModuleDTO> servers = rs.get(module);
            if (servers == null) {
                servers = new ArrayList<>();
            }
            for (ServerMachineModuleDTO smmd : servers) {
                if (smmd.getServerName().equals(serverMachineModuleDTO.getServerName())) {
                    continue l1;
                }
            }
            // Each kept entry is stamped with the highest version that toolUpgradeServices reports
            // for its server name.
            serverMachineModuleDTO.setVersion(toolUpgradeServices.getSingleMaxVersionByServerName(serverMachineModuleDTO.getServerName()));
            servers.add(serverMachineModuleDTO);
            rs.put(module, servers);
        }
        return rs;
    }

    /**
     * Performs the export-version step. It optionally captures the pre-split databases and
     * pre-checks them, then selects the included services and exports the version snapshot. A
     * failed pre-check returns the SplitPerCheckResultVO instead of an HttpResponse, and nothing
     * is exported.
     */
    public Object exportVersion(HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody, SplitServerTaskStep splitServerTask) throws Exception {
        List<String> ids = (ArrayList<String>) requestBody.get("ids");
        // A missing splitDB defaults to 1, which turns on the database capture and the pre-check
        // below.
        Integer splitDb = (Integer) requestBody.get("splitDB");
        if (splitDb == null) {
            splitDb = 1;
        }
        DBUtil.splitDB(splitServerTask.getTaskId(), splitDb);
        if (splitDb == 1) {
            // The ids are joined as 'a','b' for the String overload; parseIdList strips the quotes
            // again before the values are bound.
            List<MergeServerVO> beforeMergeServers = (List<MergeServerVO>) getBeforeSplitServerAndInclude("'" + String.join("','", ids) + "'");
            Map<String, DataSourceInfo> serverDb = getSimpleServerDB(beforeMergeServers);
            // This local variable shadows the field of the same type; both come from the Spring
            // context.
            SplitBeforeServerDbTempMapper splitBeforeServerDbTempMapper = SpringContextUtil.getBean(SplitBeforeServerDbTempMapper.class);
            for (String serverName : serverDb.keySet()) {
                DataSourceInfo dataSourceInfo = serverDb.get(serverName);
                // The row id is a UUID in lower case without hyphens. Rows written here for this
                // task id are what getBeforeServerDB reads when splitDatabase runs.
                int count = splitBeforeServerDbTempMapper.insert(new SplitBeforeServerDbTemp(
                        UUID.randomUUID().toString().toLowerCase().replace("-", ""),
                        serverName,
                        dataSourceInfo.getDriver(),
                        dataSourceInfo.getUrl(),
                        dataSourceInfo.getUsername(),
                        dataSourceInfo.getPassword(),
                        dataSourceInfo.getDatasourceName(),
                        splitServerTask.getTaskId()
                ));
                // An insert that reports fewer than one affected row aborts the step with 91002.
                // Rows already inserted for earlier servers stay in the table.
                if (count < 1) {
                    throw new BaseException("91002", "insert split before db error");
                }
            }
            //添加预检查
            SplitPerCheckResultVO splitPerCheckResultVO = splitPreCheck(splitServerTask, ids);
            if (!splitPerCheckResultVO.isSuccess()) {
                return splitPerCheckResultVO;
            }
        }
        // Server selection runs before the export, so a selection failure throws before any
        // version file is produced.
        simpleSelectServer(request, response, splitServerTask, ids);
        return HttpResponse.createInstance(exportVersion(ids));
    }

    /**
     * Collects the names of every child service of the selected combined servers and posts them to
     * the server_select.json UI rule. Combined servers without children add nothing to the list.
     */
    public Object simpleSelectServer(HttpServletRequest request, HttpServletResponse response, SplitServerTaskStep splitServerTask, List<String> ids) throws Exception {
        List<MergeServerVO> mergeServerMachines = (List<MergeServerVO>) getBeforeSplitServerAndInclude(ids);
        List<String> serverList = new ArrayList<>();
        for (MergeServerVO mergeServerVO : mergeServerMachines) {
            List<MergeServerVO> childServer = mergeServerVO.getChildServer();
            if (childServer != null && childServer.size() > 0) {
                childServer.forEach(child -> {
                    serverList.add(child.getServerName());
                });
            }
        }
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> rq = new HashMap<>();
        rq.put("taskId", splitServerTask.getTaskId());
        rq.put("serverList", serverList);
        JSONObject serverListRS = (JSONObject) JSON.toJSON(uiRule.customPost("server_select.json", request, response, rq));
        // Boolean.TRUE.equals treats a missing or null data field the same as false, so both raise
        // 92001.
        if (!Boolean.TRUE.equals(serverListRS.getBoolean("data"))) {
            throw new BaseException("92001", "单体服务包含服务解析失败!");
        }
        return serverListRS;
    }

    /**
     * Loads the exporter class by name at runtime, creates it through its no-arg constructor and
     * calls exprotSysVersionSnapWithCF with the ids. Any reflection or invocation failure becomes
     * 80001. On success it returns a relative download path built from the file name alone.
     */
    public Object exportVersion(List<String> ids) {
        //单体服务版本导出
        String classname = "weaver.monitor.upgrade.microup.VersionExprotUtil";
        Class<?> classInstance;
        JSONObject jsonRs = null;
        try {
            classInstance = Class.forName(classname);
            Method method = classInstance.getMethod("exprotSysVersionSnapWithCF", List.class);
            Object instance = classInstance.newInstance();
            Object result = method.invoke(instance, ids);
            // The invoked method must return a JSONObject carrying status, message and filename;
            // any other return type fails the cast and is reported as 80001.
            jsonRs = (JSONObject) result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException("80001", "导出版本错误");
        }
        //返回错误
        if (jsonRs == null) {
            throw new BaseException("80002", "导出版本异常");
        }
        // Only a status of exactly 0 counts as failure here; any other value goes on to the file
        // check.
        if (jsonRs.getInteger("status") == 0) {
            throw new BaseException("80003", "导出版本失败,msg:" + jsonRs.getString("message"));
        }
        //文件是否存在
        String fileName = jsonRs.getString("filename");
        // The file name from the exporter is resolved under the application download directory,
        // and the step fails with 80004 if that file is not there.
        File exFile = new File(RuntimeUtil.getAppDownLoadPath(), fileName);
        if (!exFile.exists()) {
            throw new BaseException("80004", "导出版本失败");
        }
        return "/cd/downloadFile?fileName=" + exFile.getName();
    }

    @Deprecated
    public String updatePackage(HttpServletRequest request) {
        MultipartFile file = (MultipartFile) request.getAttribute("file");
        String fileName = file.getOriginalFilename();
        String packagePath = SplitServerConstant.SPLIT_SERVER_PACKAGE_PATH;

        if (file.isEmpty()) {
            logger.error("上传失败,文件为空.");
            throw new BaseException("80005", "上传失败,文件为空");
        }

        // Keeps only the text after the last '/' or '\', so "a\b/pkg.zip" becomes "pkg.zip" and
        // the file always lands directly in packagePath.
        String safeName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        // Names that reduce to empty, "." or ".." would point at the directory itself or its
        // parent, so they are rejected with 80006.
        if (safeName.isEmpty() || safeName.equals(".") || safeName.equals("..")) {
            throw new BaseException("80006", "上传失败,文件名无效");
        }
        File dest = new File(packagePath, safeName);
        // Missing parent directories are created so that transferTo has somewhere to write.
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }

        try {
            file.transferTo(dest);
        } catch (Exception e) {
            logger.error("上传失败", e);
            throw new BaseException("80006", "上传失败,msg:" + e.getMessage());
        }

        MD5Coder md5Coder = new MD5Coder();
        //文件MD5
        String fileMd5 = md5Coder.getMD5ofStr(MD5Coder.fileMD5(dest));
        return fileMd5;
    }

    public Object verifyPackage(HttpServletRequest request, HttpServletResponse response, String packageMd5, String checkCode, SplitServerTaskStep splitServerTask) throws Exception {
        //校验补丁包
        return "校验补丁包成功";
    }

    /**
     * Relays the list-services step to the UI rule under the upgrade task id. Its status and
     * message sit inside the data object, and only that data object is returned.
     */
    public Object serverList(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId) throws Exception {

        //获取服务列表
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> gasbt = new HashMap<>();
        gasbt.put("taskId", upgradeTaskId);
        JSONObject gasbtObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_getAllServerByTaskId", request, response, gasbt));

        // A status of 0 becomes 80012 with the rule's own message appended.
        if (gasbtObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80012", "获取服务列表失败:" + gasbtObj.getJSONObject("data").getString("message"));
        }

        return gasbtObj.getJSONObject("data");
    }

    /**
     * Runs two UI rule calls in order: select the services to upgrade, then transfer the patch
     * package. The transfer is attempted only after the selection succeeds, and the returned data
     * is the selection's, not the transfer's.
     */
    public Object chooseServer(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String selectServerIds) throws Exception {
        //选择需要升级的服务
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> ss = new HashMap<>();
        ss.put("taskId", upgradeTaskId);
        ss.put("selectServerIds", selectServerIds);
        JSONObject ssObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_selectServers", request, response, ss));

        if (ssObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80014", "选择升级服务失败:" + ssObj.getJSONObject("data").getString("message"));
        }

        //传输补丁包
        Map<String, Object> tp = new HashMap<>();
        tp.put("taskId", upgradeTaskId);
        JSONObject tpObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_transferPackage", request, response, tp));

        // A transfer failure raises 80015 even though the selection has already been accepted by
        // the rule.
        if (tpObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80015", "选择升级服务失败,传输补丁包失败:" + tpObj.getJSONObject("data").getString("message"));
        }

        return ssObj.getJSONObject("data");
    }

    /**
     * Relays the database check for the upgrade task. targetPage is passed through unchanged, and
     * status 0 becomes 80016.
     */
    public Object checkDB(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String targetPage) throws Exception {
        //检查数据库
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> cd = new HashMap<>();
        cd.put("taskId", upgradeTaskId);
        cd.put("targetPage", targetPage);
        JSONObject cdObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_checkdb", request, response, cd));

        if (cdObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80016", "检查数据库失败:" + cdObj.getJSONObject("data").getString("message"));
        }

        return cdObj.getJSONObject("data");
    }

    /**
     * Relays the backup confirmation with the caller's verifyType. Status 0 becomes 80017,
     * otherwise the data object is returned.
     */
    public Object dbBakVerify(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String verifyType) throws Exception {
        //检查数据库备份
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> dbv = new HashMap<>();
        dbv.put("taskId", upgradeTaskId);
        dbv.put("verifyType", verifyType);
        JSONObject dbvObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_dbBakVerify", request, response, dbv));

        if (dbvObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80017", "备份数据库确认失败:" + dbvObj.getJSONObject("data").getString("message"));
        }

        return dbvObj.getJSONObject("data");
    }

    /**
     * Relays the automatic upgrade step with targetPage. Status 0 becomes 80018, otherwise the
     * data object is returned.
     */
    public Object autoUpgrade(HttpServletRequest request, HttpServletResponse response, String upgradeTaskId, String targetPage) throws Exception {
        //自动升级
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> au = new HashMap<>();
        au.put("taskId", upgradeTaskId);
        au.put("targetPage", targetPage);
        JSONObject auObj = (JSONObject) JSON.toJSON(uiRule.customPost("emonitorUp_autoUpgrade", request, response, au));

        if (auObj.getJSONObject("data").getInteger("status") == 0) {
            throw new BaseException("80018", "自动升级失败:" + auObj.getJSONObject("data").getString("message"));
        }

        return auObj.getJSONObject("data");
    }

    /**
     * Queries the combined-service bindings under the install task id, not the split task id. That
     * id is set by saveServerAndInclude on the task object it receives.
     */
    public Object bindMachineList(HttpServletRequest request, HttpServletResponse response, SplitServerTaskStep splitServerTask) throws Exception {
        //组合服务列表查询
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> bml = new HashMap<>();
        bml.put("taskId", splitServerTask.getInstallTaskId());
        // Null page and size are sent, so any paging is left to the rule.
        bml.put("page", null);
        bml.put("size", null);
        JSONObject bmlObj = (JSONObject) JSON.toJSON(uiRule.customPost("bind_machine_list.json", request, response, bml));

        // Unlike the upgrade relays, status is read from the top level here, while the error
        // message is still read from data.
        if (bmlObj.getInteger("status") == 0) {
            throw new BaseException("80021", "查询组合服务失败:" + bmlObj.getJSONObject("data").getString("message"));
        }
        return bmlObj;
    }

    /**
     * 预检查
     */
    public SplitPerCheckResultVO splitPreCheck(SplitServerTaskStep splitServerTask, List<String> ids) throws Exception {
        List<MergeServerVO> beforeMergeServers = (List<MergeServerVO>) getBeforeSplitServerAndInclude("'" + String.join("','", ids) + "'");
        Map<String, DataSourceInfo> beforeServerDB = getSimpleServerDB(beforeMergeServers);
        if (beforeServerDB.size() == 0) {
            throw new BaseException("19010", "没找到要拆分数据库");
        }
        return splitPreCheck(beforeServerDB);
    }

    /**
     * 拆分预检查
     * 表数据量超过阈值且没有唯一索引，或统计表数据量失败时，记为不通过。
     */
    private static SplitPerCheckResultVO splitPreCheck(Map<String, DataSourceInfo> beforeServerDB) throws Exception {

        SplitPerCheckResultVO splitPerCheckResultVO = new SplitPerCheckResultVO();
        // The platform's short type codes are mapped to the names DbType.of expects: "pg" becomes
        // "postgresql" and "st" becomes "oscar"; other codes pass through in lower case.
        String dbTypeAl = DBUtil.getDBType().toLowerCase();
        if (dbTypeAl.equals("pg")) {
            dbTypeAl = "postgresql";
        } else if (dbTypeAl.equals("st")) {
            dbTypeAl = "oscar";
        }
        DbType dbType = DbType.of(dbTypeAl.toLowerCase());
        //随便获取一个源数据库
        DataSourceInfo checkDb = beforeServerDB.get(beforeServerDB.keySet().toArray()[0]);
        // The fully qualified name is needed because the short name DBUtil is already taken by the
        // ui util import.
        DataSource srcDataSource = weaver.monitor.rule.common.syncData.utils.DBUtil.createdDataSource(checkDb.getDriver(), checkDb.getUrl(), checkDb.getUsername(), checkDb.getPassword(), checkDb.getDatasourceName());
        List<String> allTables = DataBaseParseUtil.getAllTableNames(checkDb.getDatasourceName(), srcDataSource, dbType);
        for (String tableName : allTables) {
            Long tableCount = DataBaseParseUtil.getTableCount(tableName, srcDataSource, dbType);
            // The count is recorded before the null check, so tables whose count failed also
            // appear in the result with a null count.
            splitPerCheckResultVO.putTableCount(tableName, tableCount);
            // The threshold defaults to 50000 and is re-read for each table. The comparison is
            // strict, so with 50000 a table of 50000 rows passes and one of 50001 rows without a
            // unique key fails.
            Long count = Long.parseLong(SplitConfigManager.getProp("split.pre.check.table-count", "50000"));
            if (tableCount == null) {
                logger.error("表:{},存在关键字异常，请确认", tableName);
                splitPerCheckResultVO.putTableCountFailedResult(tableName, tableName + "存在关键字异常，请确认");
                splitPerCheckResultVO.setSuccess(false);
                continue;
            }
            if (tableCount > count) {
                boolean uniqueKey = false;
                // Any non-null result from getTableUniqueKey counts as having a unique key.
                if (DataBaseParseUtil.getTableUniqueKey(tableName, checkDb, dbType) != null) {
                    uniqueKey = true;
                }
                if (!uniqueKey) {
                    splitPerCheckResultVO.putTableCountFailedResult(tableName, tableName + "表数据量超过" + count + "条，且没有唯一索引。请创建唯一索引");
                    splitPerCheckResultVO.setSuccess(false);
                }
            }
        }

        return splitPerCheckResultVO;
    }

    /**
     * 拆分数据库
     */
    public Object splitDatabase(HttpServletRequest request, HttpServletResponse response, SplitServerTaskStep splitServerTask) throws Exception {
        try {
            //判断模块表对应关系文件是否存在
            if (!new File(SplitServerConstant.ECOLOGY_SPLIT_RULE_PATH).exists()) {
                throw new BaseException("19021", "模块表对应关系文件为找到！");
            }

            //1.获取拆分前服务及其包含的服务
            List<MergeServerVO> beforeMergeServers = (List<MergeServerVO>) getBeforeSplitServerAndInclude(splitServerTask);
            //2.获取拆分前服务对应的数据库信息
            Map<String, DataSourceInfo> beforeServerDB = getBeforeServerDB(splitServerTask);
            //3.获取拆分后服务及其包含的服务
            List<MergeServerVO> afterMergeServers = (List<MergeServerVO>) getAfterSplitServerAndInclude(splitServerTask);
            //4.获取拆分后服务对应的数据库信息
            Map<String, DataSourceInfo> afterServerDB = getServerDB(afterMergeServers);
            //5.预检查拆分库
            logger.info("开始拆分预检");
            // The pre-check runs again here, and its result only decides which tables to skip. A
            // failed check does not stop the split.
            SplitPerCheckResultVO splitPerCheckResultVO = splitPreCheck(beforeServerDB);
            Set<String> jumpTable = new HashSet<>();
            // The keys of the failed-table map become the skip set, and they carry the names
            // exactly as the source database reported them.
            if (splitPerCheckResultVO.getTableCountFailedResult().size() > 0) {
                jumpTable = splitPerCheckResultVO.getTableCountFailedResult().keySet();
            }
            logger.info("预检结果:{},详情:{}", splitPerCheckResultVO.isSuccess(), splitPerCheckResultVO.getTableCountFailedResult());

            String dbTypeAl = DBUtil.getDBType().toLowerCase();
            if (dbTypeAl.equals("pg")) {
                dbTypeAl = "postgresql";
            } else if (dbTypeAl.equals("st")) {
                dbTypeAl = "oscar";
            }
            DbType dbType = DbType.of(dbTypeAl.toLowerCase());
            //6.开始拆分
            for (MergeServerVO beforeMergeServer : beforeMergeServers) {
                //获取每个合并服务包含的真正的服务
                List<MergeServerVO> beforeIncludeServers = beforeMergeServer.getChildServer();//要拆分的服务---来源表
                // Every parent built by getServerAndInclude has at least one child.
                // getSimpleServerDB gave all children of a parent the first child's connection, so
                // the first child's entry is the combined server's source database.
                DataSourceInfo sourceDB = beforeServerDB.get(beforeIncludeServers.get(0).getServerName());
                //待同步的目标服务,key 为serverName，value 为数据库信息
                Map<String, DataSourceInfo> needSplit = new HashMap<>();
                for (MergeServerVO mergeServerVO : beforeIncludeServers) {
                    //查询拆分后对应服务的数据库信息，如果存在就添加，否则不需要拆分
                    DataSourceInfo afterDb = afterServerDB.get(mergeServerVO.getServerName());
                    if (afterDb != null) {
                        try {
                            //如果是同库，不需要再拆分了
                            if (!afterDb.getDatasourceName().equals(beforeServerDB.get(mergeServerVO.getServerName()).getDatasourceName())) {
                                // A child is also skipped when its target DataSourceInfo already
                                // appears as a value, as judged by DataSourceInfo.equals.
                                if (!needSplit.containsValue(afterServerDB.get(mergeServerVO.getServerName()))) {
                                    needSplit.put(mergeServerVO.getServerName(), afterServerDB.get(mergeServerVO.getServerName()));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                logger.info("拆分{}服务后,数据库:{}", beforeMergeServer.getServerName(), needSplit.values());

                //7.获取拆分前的数据库所有表
                List<String> allTables = DataBaseParseUtil.getAllTableNames(sourceDB.getDatasourceName(), weaver.monitor.rule.common.syncData.utils.DBUtil.createdDataSource(sourceDB.getDriver(), sourceDB.getUrl(), sourceDB.getUsername(), sourceDB.getPassword(), sourceDB.getDatasourceName()), dbType);//要拆分表
                //8.已经拆分的表
                Set<String> finishTables = new HashSet<>();
                //8.1、获取所有公共表
                List<String> allCommonTables = getAllCommonTables();
                //开始拆分公共表
                logger.info("1、开始执行公共表拆分");
                logger.info("   公共表数量:{}", allCommonTables.size());
                for (String commonTable : allCommonTables) {
                    // For Oracle, DM and Oscar the name is upper-cased before it is compared with
                    // jumpTable and looked up in the source database.
                    if (dbType.equals(JdbcConstants.ORACLE) || dbType.equals(JdbcConstants.DM) || dbType.equals(JdbcConstants.OSCAR)) {
                        commonTable = commonTable.toUpperCase();
                    }
                    //预检查，不通过不进行拆分。
                    if (jumpTable.size() > 0 && jumpTable.contains(commonTable)) {
                        logger.info("表{},未通过预检({})，跳过", commonTable, splitPerCheckResultVO.getTableCountFailedResult().get(commonTable));
                        continue;
                    }
                    for (String serverName : needSplit.keySet()) {
                        // Tables that the source database does not contain are never copied or
                        // marked finished, so they surface again in the final check.
                        if (DataBaseParseUtil.isIncludeTable(commonTable, sourceDB, dbType)) {
                            SplitServerDatabase splitServerDatabase = getCommonTableSplitRule(commonTable, needSplit.get(serverName).getDatasourceName(), splitServerTask.getTaskId());
                            // Without a per-database rule the whole table is copied: splitType 1
                            // (full copy) and tableType 2 (common table).
                            if (splitServerDatabase == null) {
                                //没有专门设置公共表拆分规则，不需要获取其他库的,直接全量拆分
                                splitServerDatabase = new SplitServerDatabase();
                                splitServerDatabase.setTableType(2);
                                splitServerDatabase.setSplitType(1);
                                splitServerDatabase.setSplitTable(commonTable);
                                splitServerDatabase.setDbName(needSplit.get(serverName).getDatasourceName());
                                executeSplitTable(splitServerDatabase, false, sourceDB, afterServerDB.get(serverName), dbType);
                            } else {
                                // With a rule, the rows matching that rule are copied first. Then
                                // the combined type 2/3 rule of all databases is run with
                                // reverse=true into the same target.
                                executeSplitTable(splitServerDatabase, false, sourceDB, afterServerDB.get(serverName), dbType);
                                SplitServerDatabase splitServerDatabaseOther = getCommonTableOtherDataSplitRule(commonTable, splitServerTask.getTaskId());
                                // The second copy needs a non-null merged value list; otherwise
                                // only an error is logged and the table still counts as finished.
                                if (splitServerDatabaseOther != null && splitServerDatabaseOther.getSplitFieldValue() != null) {
                                    executeSplitTable(splitServerDatabaseOther, true, sourceDB, afterServerDB.get(serverName), dbType);
                                } else {
                                    logger.error("公共表:{}拆分逻辑错误{}", commonTable, splitServerDatabaseOther);
                                }
                            }
                            finishTables.add(commonTable);
                        }
                    }
                }
                // The common-table count is remembered so the module pass can report only the
                // tables it added.
                int finishCommonTable = finishTables.size();
                logger.info("  公共表拆分完成，共{}，已完成{}", allCommonTables.size(), finishTables.size());

                logger.info("2、开始执行模块表拆分");
                //8.通过json查找各表所在的库
                String jsonPath = SplitServerConstant.ECOLOGY_SPLIT_RULE_PATH;
                String spTable = FileUtil.read(jsonPath);
                JSONObject jsonObject = JSON.parseObject(spTable);
                // The rule file is a flat JSON object that maps table name to target database
                // name.
                Map<String, String> dbUniqueTable = JsonUtil.toMap(jsonObject.toJSONString());
                // moduleDb holds the distinct target database names, and its size is what the log
                // line reports.
                Set<String> moduleDb = new HashSet<>(dbUniqueTable.values());
                logger.info("  模块表数量:{}", moduleDb.size());
                List<String> keys = new ArrayList<>(dbUniqueTable.keySet());
                //如果结果表中不存在则添加
                Long mdCount = splitServerDatabaseMapper.selectCount(new LambdaQueryWrapper<SplitServerDatabase>()
                        .eq(SplitServerDatabase::getTableType, 1)
                        .eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId()));

                // With storage on, rules are written to split_server_database and read back. With
                // it off (the default "0"), they are built in memory from the file each time.
                if (SplitConfigManager.getProp("split.storage.module.table", "0").equals("1")) {
                    // Rows are written only while fewer type 1 rows exist for the task than the
                    // file has keys. With 300 keys and 300 stored rows nothing is rewritten; with
                    // 299, every key is upserted again.
                    if (mdCount < keys.size()) {
                        moduleTableStorage(splitServerTask, dbUniqueTable, keys);
                    }
                    List<SplitServerDatabase> splitServerDatabases = splitServerDatabaseMapper.selectList(new LambdaQueryWrapper<SplitServerDatabase>()
                            .eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId())
                            .eq(SplitServerDatabase::getTableType, 1)
                    );
                    //获取拆分表的配置
                    for (SplitServerDatabase splitServerDatabase : splitServerDatabases) {
                        if (jumpTable.size() > 0 && jumpTable.contains(splitServerDatabase.getSplitTable())) {
                            logger.info("表{},未通过预检({})，跳过", splitServerDatabase.getSplitTable(), splitPerCheckResultVO.getTableCountFailedResult().get(splitServerDatabase.getSplitTable()));
                            continue;
                        }
                        executeSplit(dbType, sourceDB, needSplit, finishTables, splitServerDatabase);
                    }
                } else {
                    for (String spTableName : dbUniqueTable.keySet()) {
                        if (jumpTable.size() > 0 && jumpTable.contains(spTableName)) {
                            logger.info("表{},未通过预检({})，跳过", spTableName, splitPerCheckResultVO.getTableCountFailedResult().get(spTableName));
                            continue;
                        }
                        // The rule is built in memory only: full copy of the table into the
                        // database the file assigns to it.
                        SplitServerDatabase splitServerDatabase = new SplitServerDatabase();
                        splitServerDatabase.setId(UUID.randomUUID().toString());
                        splitServerDatabase.setSplitTable(spTableName);
                        splitServerDatabase.setSplitType(1);
                        splitServerDatabase.setTableType(1);
                        splitServerDatabase.setTaskId(splitServerTask.getTaskId());
                        splitServerDatabase.setDbName(dbUniqueTable.get(spTableName));
                        executeSplit(dbType, sourceDB, needSplit, finishTables, splitServerDatabase);
                    }
                }
                // Because finishTables is a set, a module table already finished as a common table
                // does not add to this count.
                int finishMdCommonTable = finishTables.size() - finishCommonTable;
                logger.info("  模块表拆分完成，共{}，已完成{}", moduleDb.size(), finishMdCommonTable);
                //拆分剩余的表
                logger.info("3、开始拆分剩余表");
                // Remaining tables are the source tables not yet finished, compared
                // case-insensitively because finishTables may hold upper-cased names.
                List<String> cpTables = new ArrayList<>(allTables);
                cpTables.removeIf(cpTable -> {
                    for (String finishTable : finishTables) {
                        if (finishTable.equalsIgnoreCase(cpTable)) {
                            return true;
                        }
                    }
                    return false;
                });
                logger.info("  剩余表数量:{}", cpTables.size());
                for (String cpTableName : cpTables) {
                    if (jumpTable.size() > 0 && jumpTable.contains(cpTableName)) {
                        logger.info("表{},未通过预检({})，跳过", cpTableName, splitPerCheckResultVO.getTableCountFailedResult().get(cpTableName));
                        continue;
                    }
                    // Each remaining table gets a full-copy rule for each target server, with
                    // tableType 3. executeSplit then copies it to every target whose datasource
                    // name matches that rule's dbName.
                    for (String serverName : needSplit.keySet()) {
                        SplitServerDatabase splitServerDatabase = new SplitServerDatabase();
                        splitServerDatabase.setId(UUID.randomUUID().toString());
                        splitServerDatabase.setSplitTable(cpTableName);
                        splitServerDatabase.setSplitType(1);
                        splitServerDatabase.setTableType(3);
                        splitServerDatabase.setTaskId(splitServerTask.getTaskId());
                        splitServerDatabase.setDbName(needSplit.get(serverName).getDatasourceName());
                        // When remaining-table storage is on, the rule is upserted for the task
                        // and target database before the copy.
                        if (SplitConfigManager.getProp("split.storage.remaining.table", "0").equals("1")) {
                            remainingTableStorage(splitServerTask, cpTableName, splitServerDatabase);
                        }

                        executeSplit(dbType, sourceDB, needSplit, finishTables, splitServerDatabase);
                    }
                }
                // Whatever is still unfinished, such as tables skipped by the pre-check or missing
                // from the source, is logged as an error. The method does not fail because of it.
                List<String> syTables = new ArrayList<>(allTables);
                syTables.removeIf(syTable -> finishTables.stream().anyMatch(syTable::equalsIgnoreCase));
                if (syTables.isEmpty()) {
                    logger.info("组合服务:{}拆分数据库完成!", beforeMergeServer);
                } else {
                    logger.error("组合服务:{}拆分数据库未完成,剩余表:{}", beforeMergeServer, syTables);
                }
            }

        } catch (Exception e) {
            logger.error("拆分异常退出！！", e);
            throw e;
        }
        return null;
    }

    /**
     * 剩余表拆分规则保存到库中
     *
     * @param splitServerTask  拆分任务
     * @param cpTableName      表名
     * @param splitServerDatabase 拆分规则
     */
    private void remainingTableStorage(SplitServerTaskStep splitServerTask, String cpTableName, SplitServerDatabase splitServerDatabase) {
        SplitServerDatabase selectSplitServerDatabase = splitServerDatabaseMapper.selectOne(new LambdaQueryWrapper<SplitServerDatabase>()
                .eq(SplitServerDatabase::getSplitTable, cpTableName)
                .eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId())
                .eq(SplitServerDatabase::getTableType, 3)
                .eq(SplitServerDatabase::getDbName, splitServerDatabase.getDbName())
        );
        if (selectSplitServerDatabase != null) {
            splitServerDatabaseMapper.update(splitServerDatabase, new LambdaUpdateWrapper<SplitServerDatabase>()
                    .eq(SplitServerDatabase::getSplitTable, cpTableName)
                    .eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId())
                    .eq(SplitServerDatabase::getTableType, 3)
                    .eq(SplitServerDatabase::getDbName, splitServerDatabase.getDbName())
            );
        } else {
            splitServerDatabaseMapper.insert(splitServerDatabase);
        }
    }

    /**
     * 模块表拆分保存到库中
     *
     * @param splitServerTask 任务
     * @param dbUniqueTable   模块表
     * @param keys            模块表key
     */
    private void moduleTableStorage(SplitServerTaskStep splitServerTask, Map<String, String> dbUniqueTable, List<String> keys) {
        logger.info("  模块表拆分逻辑入库中...");
        Long tempTime = System.currentTimeMillis();
        // "##.00%" formats the fraction as a percentage with two decimals; for example, 150 of 300
        // keys gives 0.5, which prints as "50.00%".
        DecimalFormat df = new DecimalFormat("##.00%");
        for (int i = 0; i < keys.size(); i++) {
            String spTableName = keys.get(i);
            //打印日志
            double percent = i * 1.0 / keys.size();
            Long now = System.currentTimeMillis();
            //每分钟打印一条日志
            if (now - tempTime > 60000) {
                logger.info("  模块表拆分逻辑入库中...({})", df.format(percent));
                tempTime = now;
            }

            SplitServerDatabase splitServerDatabase = new SplitServerDatabase();
            splitServerDatabase.setId(UUID.randomUUID().toString());
            splitServerDatabase.setSplitTable(spTableName);
            splitServerDatabase.setSplitType(1);
            splitServerDatabase.setTableType(1);
            splitServerDatabase.setTaskId(splitServerTask.getTaskId());
            splitServerDatabase.setDbName(dbUniqueTable.get(spTableName));

            SplitServerDatabase selectSplitServerDatabase = splitServerDatabaseMapper.selectOne(new LambdaQueryWrapper<SplitServerDatabase>()
                    .eq(SplitServerDatabase::getSplitTable, spTableName)
                    .eq(SplitServerDatabase::getTableType, 1)
                    .eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId()));
            if (selectSplitServerDatabase != null) {
                splitServerDatabaseMapper.update(splitServerDatabase, new LambdaUpdateWrapper<SplitServerDatabase>()
                        .eq(SplitServerDatabase::getSplitTable, spTableName)
                        .eq(SplitServerDatabase::getTableType, 1)
                        .eq(SplitServerDatabase::getTaskId, splitServerTask.getTaskId())
                );
            } else {
                splitServerDatabaseMapper.insert(splitServerDatabase);
            }
        }
    }

    /**
     * Copies one rule's table only to the target servers whose datasource name equals the rule's
     * dbName, ignoring case. The table is marked finished only when the source database contains
     * it.
     */
    private void executeSplit(DbType dbType, DataSourceInfo sourceDB, Map<String, DataSourceInfo> needSplit, Set<String> finishTables, SplitServerDatabase splitServerDatabase) throws Exception {
        for (String serverName : needSplit.keySet()) {
            if (!needSplit.get(serverName).getDatasourceName().equalsIgnoreCase(splitServerDatabase.getDbName())) {
                continue;
            }
            if (DataBaseParseUtil.isIncludeTable(splitServerDatabase.getSplitTable(), sourceDB, dbType)) {
                executeSplitTable(splitServerDatabase, false, sourceDB, needSplit.get(serverName), dbType);
                finishTables.add(splitServerDatabase.getSplitTable());
            }

        }
    }


    /**
     * Finds the common-table rule for one target database: tableType 2, a non-null splitType, and
     * enable equal to 1 or null. selectOne expects at most one matching row.
     */
    public SplitServerDatabase getCommonTableSplitRule(String commonTable, String dbName, String taskId) {
        LambdaQueryWrapper<SplitServerDatabase> lqw = new LambdaQueryWrapper<>();

        lqw.eq(SplitServerDatabase::getSplitTable, commonTable)
                .eq(SplitServerDatabase::getDbName, dbName)
                .eq(SplitServerDatabase::getTableType, 2)
                .isNotNull(SplitServerDatabase::getSplitType)
                .and(cond1 -> cond1.eq(SplitServerDatabase::getEnable, 1)
                        .or(cond2 -> cond2.isNull(SplitServerDatabase::getEnable)));

        return splitServerDatabaseMapper.selectOne(lqw);
    }

    /**
     * Merges every enabled type 2 or type 3 rule of a common table into one rule. The result is
     * used with reverse=true so a target also receives the rows that no listed value covers.
     */
    public SplitServerDatabase getCommonTableOtherDataSplitRule(String commonTable, String taskId) {
        LambdaQueryWrapper<SplitServerDatabase> lqw = new LambdaQueryWrapper<>();

        lqw.eq(SplitServerDatabase::getSplitTable, commonTable)
                .eq(SplitServerDatabase::getTableType, 2)
                .and(cond1 -> cond1.eq(SplitServerDatabase::getSplitType, 3)
                        .or(cond2 -> cond2.eq(SplitServerDatabase::getSplitType, 2)))
                .isNotNull(SplitServerDatabase::getSplitType)
                .and(cond3 -> cond3.eq(SplitServerDatabase::getEnable, 1)
                        .or(cond4 -> cond4.isNull(SplitServerDatabase::getEnable)));

        List<SplitServerDatabase> splitServerDatabaseList = splitServerDatabaseMapper.selectList(lqw);

        SplitServerDatabase rs = null;
        for (SplitServerDatabase splitServerDatabaseOther : splitServerDatabaseList) {
            // The first row becomes the result, and its splitField, splitType and join settings
            // are the ones kept. Later rows contribute only their value lists.
            if (rs == null) {
                rs = splitServerDatabaseOther;
                continue;
            }
            if (splitServerDatabaseOther.getSplitFieldValue() == null || splitServerDatabaseOther.getSplitFieldValue().isEmpty()) {
                continue;
            }
            if (rs.getSplitFieldValue() == null || rs.getSplitFieldValue().isEmpty()) {
                rs.setSplitFieldValue(splitServerDatabaseOther.getSplitFieldValue());
                continue;
            }
            // Value lists are concatenated without removing duplicates: "a,b" then "" then "c"
            // gives "a,b,c", and "a" with "a" gives "a,a". Returns null when no rule matches.
            List<String> values = new ArrayList<>(Arrays.asList(rs.getSplitFieldValue().split(",")));
            values.addAll(new ArrayList<>(Arrays.asList(splitServerDatabaseOther.getSplitFieldValue().split(","))));
            rs.setSplitFieldValue(String.join(",", values));
        }
        return rs;
    }

    /**
     * With split.db.parallel set to 1, the copy is submitted to a fixed pool named
     * "sync-data-task" and this method returns before it finishes. Callers then mark tables
     * finished on submission, and copy failures do not reach them.
     */
    private boolean executeSplitTable(SplitServerDatabase splitServerDatabase, boolean reverse, DataSourceInfo sourceDB, DataSourceInfo targetDB, DbType dbType) {
        if (Integer.parseInt(SplitConfigManager.getProp("split.db.parallel", "0")) == 1) {
            ExecutorFactory.getFixedThreadPool("sync-data-task", Integer.parseInt(SplitConfigManager.getProp("split.db.parallel.threads.num", "1")))
                    .execute(() -> executeSplitTask(splitServerDatabase, reverse, sourceDB, targetDB, dbType));
        } else {
            executeSplitTask(splitServerDatabase, reverse, sourceDB, targetDB, dbType);
        }

        return true;
    }

    /**
     * Turns one rule into a SyncDataConfig and starts a sync of that single table from source to
     * target. It returns false only when a type 3 rule is missing its join field, split field or
     * values, or has an empty value list.
     */
    private boolean executeSplitTask(SplitServerDatabase splitServerDatabase, boolean reverse, DataSourceInfo sourceDB, DataSourceInfo targetDB, DbType dbType) {
        SyncDataConfig syncDataConfig = new SyncDataConfig();
        syncDataConfig.setAll(false);
        if (splitServerDatabase.getSplitType() == 1) {
            // 全量拆分
            syncDataConfig.setTerm(2);
            // A full copy (splitType 1) uses term 2 and reads rows in pages of 1000.
            syncDataConfig.setLimitSelectSize(1000L);
        } else if (splitServerDatabase.getSplitType() == 2) {
            //根据字段过滤拆分
            syncDataConfig.setTerm(3);
            // 根据字段过滤需要同步的数据 value1,value2 即在(value1,value2)中的内容同步到指定数据库,not in 则为不同步
            syncDataConfig.setCustomFieldName(splitServerDatabase.getSplitField());
            // Values are quoted for the filter: "a,b" becomes "'a','b'".
            syncDataConfig.setCustomFieldValuesString("'" + splitServerDatabase.getSplitFieldValue().replace(",", "','") + "'");
        } else if (splitServerDatabase.getSplitType() == 3) {
            // 根据子拆分关系实现多表合并拆分
            if (splitServerDatabase.getSplitJoinField() == null || splitServerDatabase.getSplitField() == null ||
                    splitServerDatabase.getSplitFieldValue() == null) {
                logger.error("拆分规则错误:{}", splitServerDatabase);
                return false;
            }
            syncDataConfig.setTerm(3);
            // 根据字段过滤需要同步的数据 value1,value2 即在(value1,value2)中的内容同步到指定数据库,not in 则为不同步
            syncDataConfig.setCustomFieldName(splitServerDatabase.getSplitField());
            List<String> splitValues = new ArrayList<>(Arrays.asList(splitServerDatabase.getSplitFieldValue().split(",")));
            // A type 3 filter is a subquery over the join table. One value gives "(select R from T
            // where J='v')", and several give "... where J in ('v1','v2')".
            if (splitValues.size() == 1) {
                syncDataConfig.setCustomFieldValuesString("(select " + splitServerDatabase.getSplitJoinRelationField() + " from " + splitServerDatabase.getSplitJoinTable() + " where " + splitServerDatabase.getSplitJoinField() + "='" + splitServerDatabase.getSplitFieldValue() + "')");
            } else if (splitValues.size() > 1) {
                syncDataConfig.setCustomFieldValuesString("(select " + splitServerDatabase.getSplitJoinRelationField() + " from " + splitServerDatabase.getSplitJoinTable() + " where " + splitServerDatabase.getSplitJoinField() + " in ('" + String.join("','", splitValues) + "'))");
            } else {
                logger.error("拆分规则错误:{}", splitServerDatabase);
                return false;
            }
        }
        SyncDataService syncDataService = new SyncDataService();
        List<String> tables = new ArrayList<>();
        tables.add(splitServerDatabase.getSplitTable());
        // The reverse flag goes to setNon, which the common-table pass uses for the merged type
        // 2/3 rule.
        syncDataConfig.setNon(reverse);
        SyncDataTask syncDataTask = syncDataService.createTask(syncDataConfig, sourceDB, targetDB, dbType, tables);
        syncDataService.startTask(syncDataTask);
        return true;
    }

    /**
     * Rebuilds the pre-split connections from the temp rows exportVersion stored for this task.
     * The map is empty if that step ran with splitDB other than 1 or never ran for the task.
     */
    private Map<String, DataSourceInfo> getBeforeServerDB(SplitServerTaskStep splitServerTask) {
        Map<String, DataSourceInfo> rs = new HashMap<>();
        List<SplitBeforeServerDbTemp> splitBeforeServerDbTemps = splitBeforeServerDbTempMapper.selectList(new LambdaQueryWrapper<SplitBeforeServerDbTemp>()
                .eq(SplitBeforeServerDbTemp::getTaskId, splitServerTask.getTaskId()));
        for (SplitBeforeServerDbTemp splitBeforeServerDbTemp : splitBeforeServerDbTemps) {
            rs.put(splitBeforeServerDbTemp.getServerName(), new DataSourceInfo(
                    splitBeforeServerDbTemp.getDriver(),
                    splitBeforeServerDbTemp.getUrl(),
                    splitBeforeServerDbTemp.getUsername(),
                    splitBeforeServerDbTemp.getPassword(),
                    splitBeforeServerDbTemp.getDatasourceName()
            ));
        }
        return rs;
    }

    /**
     * Resolves databases for pre-split servers. For a parent with children, the connection is
     * looked up once, from its first child, and reused for every child. A server with no children
     * is resolved under its own name.
     */
    public Map<String, DataSourceInfo> getSimpleServerDB(List<MergeServerVO> mergeServers) {
        Map<String, DataSourceInfo> rs = new HashMap<>();
        ConnectionDb connByName = null;
        for (MergeServerVO mergeServerVO : mergeServers) {
            String parentServerName = mergeServerVO.getServerName();
            // Reset for each parent so that one parent's connection is never reused for another
            // parent's children.
            connByName = null;
            if (mergeServerVO.getChildServer() != null && mergeServerVO.getChildServer().size() > 0) {
                for (MergeServerVO childMergeServerVO : mergeServerVO.getChildServer()) {
                    if (connByName == null) {
                        String taskId = childMergeServerVO.getTaskId();
                        connByName = getDetailConnectionDb(parentServerName, childMergeServerVO, taskId);
                    }
                    rs.put(childMergeServerVO.getServerName(), connectionDbToDataSourceInfo(connByName));
                }
            } else {
                String taskId = mergeServerVO.getTaskId();
                connByName = getDetailConnectionDb(parentServerName, mergeServerVO, taskId);
                rs.put(parentServerName, connectionDbToDataSourceInfo(connByName));
            }
        }
        return rs;
    }

    /**
     * Like getSimpleServerDB, except that every child is resolved separately, because after the
     * split each service may have its own database.
     */
    public Map<String, DataSourceInfo> getServerDB(List<MergeServerVO> mergeServers) {
        Map<String, DataSourceInfo> rs = new HashMap<>();
        for (MergeServerVO mergeServerVO : mergeServers) {
            String parentServerName = mergeServerVO.getServerName();
            if (mergeServerVO.getChildServer() != null && mergeServerVO.getChildServer().size() > 0) {
                for (MergeServerVO childMergeServerVO : mergeServerVO.getChildServer()) {
                    String taskId = childMergeServerVO.getTaskId();
                    ConnectionDb connByName = getDetailConnectionDb(parentServerName, childMergeServerVO, taskId);
                    rs.put(childMergeServerVO.getServerName(), connectionDbToDataSourceInfo(connByName));
                }
            } else {
                String taskId = mergeServerVO.getTaskId();
                ConnectionDb connByName = getDetailConnectionDb(parentServerName, mergeServerVO, taskId);
                rs.put(parentServerName, connectionDbToDataSourceInfo(connByName));
            }
        }
        return rs;
    }

    /**
     * Starts from the parent's connection record for the task and replaces URL, user, password and
     * driver with the child service's Nacos spring.datasource settings. It then derives the
     * database name according to the database type.
     */
    private ConnectionDb getDetailConnectionDb(String parentServerName, MergeServerVO childMergeServerVO, String taskId) {
        ConnectionDb connByName = DBUtil.getConnByName(parentServerName, taskId);
        String dbPass = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.password");
        String dbUser = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.username");
        String dbUrl = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.url");
        String dbDriver = NacosUtil.getSingleConfigByServerName(childMergeServerVO.getServerName(), "spring.datasource.driver-class-name");
        connByName.setUrl(dbUrl);
        connByName.setAccount(dbUser);
        connByName.setPassword(dbPass);
        connByName.setDriver(dbDriver);
        // The Nacos values are applied to the object before this check, yet a record without a
        // type makes the method return null.
        if (connByName.getDbType() == null) {
            return null;
        }
        if (connByName.getDbType().equalsIgnoreCase("mysql")) {
            String temp = dbUrl.split("\\?")[0];
            connByName.setDbName(temp.substring(temp.lastIndexOf("/") + 1));
            return connByName;
        } else {
            DBInfo dbInfo = DBUtil.getDBInfo(childMergeServerVO.getServerName());
            connByName.setDbName(dbInfo.getFinalName());
            // For pg, oracle, dm and st the user name replaces the DBInfo name, so the DBInfo
            // value is kept only for the other types.
            if (connByName.getDbType().equalsIgnoreCase("pg") || connByName.getDbType().equalsIgnoreCase("oracle") || connByName.getDbType().equalsIgnoreCase("dm") || connByName.getDbType().equalsIgnoreCase("st")) {
                connByName.setDbName(dbUser);
            }
        }
        return connByName;
    }

    /**
     * Copies the fields across one to one; account becomes username and dbName becomes
     * datasourceName.
     */
    private DataSourceInfo connectionDbToDataSourceInfo(ConnectionDb connectionDb) {
        DataSourceInfo dataSourceInfo = new DataSourceInfo();
        dataSourceInfo.setDriver(connectionDb.getDriver());
        dataSourceInfo.setDatasourceName(connectionDb.getDbName());
        dataSourceInfo.setUsername(connectionDb.getAccount());
        dataSourceInfo.setPassword(connectionDb.getPassword());
        dataSourceInfo.setUrl(connectionDb.getUrl());
        return dataSourceInfo;
    }


    /**
     * Selecting only split_table and grouping by it returns each common table name once, even when
     * several rules name it.
     */
    private List<String> getAllCommonTables() {
        List<String> rs = new ArrayList<>();
        LambdaQueryWrapper<SplitServerDatabase> lqw = new LambdaQueryWrapper<>();
        lqw.select(SplitServerDatabase::getSplitTable)
                .eq(SplitServerDatabase::getTableType, 2)
                .groupBy(SplitServerDatabase::getSplitTable);
        splitServerDatabaseMapper.selectList(lqw).forEach(splitServerDatabase -> rs.add(splitServerDatabase.getSplitTable()));
        return rs;
    }

    /**
     * Reads the ids recorded in the successful export step and turns the JSON array text into a
     * quoted list, for example ["1","2"] becomes '1','2'. Servers are then looked up under the
     * last successful install task.
     */
    public Object getServerAndInclude(SplitServerTaskStep splitServerTask) throws Exception {
        String ids = getSplitServerIds(splitServerTask);
        ids = ids.replace("[", "").replace("]", "").replace("\"", "'");
        String lastTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        return getServerAndInclude(ids, lastTaskId);
    }

    public Object getBeforeSplitServerAndInclude(List<String> ids) throws Exception {
        String temp = String.join(",", ids);
        String idss = "'" + String.join("','", ids) + "'";
        // The task id is taken from the first id only; the other ids are assumed to be under the
        // same task.
        String lastTaskId = ServerMachineManager.getInstance().getTidById(temp.split(",")[0]);
        return getServerAndInclude(idss, lastTaskId);
    }

    public Object getBeforeSplitServerAndInclude(String ids) throws Exception {
        // The quotes are removed only for the task lookup; the quoted ids go on unchanged, and
        // parseIdList unquotes them later.
        String temp = ids.replace("\"", "").replace("'", "");
        String lastTaskId = ServerMachineManager.getInstance().getTidById(temp.split(",")[0]);
        return getServerAndInclude(ids, lastTaskId);
    }

    /**
     * Same id source as getServerAndInclude(SplitServerTaskStep), but the task comes from the
     * first server's own record instead of the last install task.
     */
    public Object getBeforeSplitServerAndInclude(SplitServerTaskStep splitServerTask) throws Exception {
        String ids = getSplitServerIds(splitServerTask);
        ids = ids.replace("[", "").replace("]", "").replace("\"", "'");
        String temp = ids.replace("\"", "").replace("'", "");
        String lastTaskId = ServerMachineManager.getInstance().getTidById(temp.split(",")[0]);
        return getServerAndInclude(ids, lastTaskId);
    }

    /**
     * Builds the post-split server list for the task. Servers named in merge_module become parents
     * with their included services; the others become single leaf entries with no children.
     */
    public Object getAfterSplitServerAndInclude(SplitServerTaskStep splitServerTask) throws Exception {
        // GROUP_CONCAT returns the ids of the task's enabled, undeleted E10_MICRO servers as one
        // comma-separated string.
        String ids = jdbcTemplate.queryForObject("select GROUP_CONCAT(id) from server_machine where task_id=? and enable=1 and deleted=0 and server_type='E10_MICRO'", new Object[]{splitServerTask.getTaskId()}, String.class);
        List<MergeServerVO> rs = new ArrayList<>();
        //按合并单体分组
        List<String> mergeIds = new ArrayList<>();
        List<String> microIds = new ArrayList<>();
        for (String id : ids.split(",")) {
            // A server counts as combined when its name appears in merge_module for this task.
            int count = jdbcTemplate.queryForObject(
                    "SELECT count(*) FROM server_machine sm INNER JOIN merge_module mm ON sm.server_name = mm.service_name  WHERE mm.task_id =? AND sm.id=?"
                    , new Object[]{splitServerTask.getTaskId(), id}, Integer.class);
            if (count > 0) {
                mergeIds.add(id);
            } else {
                microIds.add(id);
            }
        }
        if (mergeIds.size() > 0) {
            rs.addAll((List<MergeServerVO>) getServerAndInclude("'" + String.join("','", mergeIds) + "'", splitServerTask.getTaskId()));
        }
        if (microIds.size() > 0) {
            //构造微服务
            for (String microId : microIds) {
                // queryForMap requires exactly one row, so a micro server missing from
                // micro_server, or listed there twice, raises a Spring exception.
                Map<String, Object> microServer = jdbcTemplate.queryForMap(
                        "select sm.id,sm.server_name,ms.chinese_name from server_machine sm,micro_server ms where sm.server_name=ms.server_name and ms.deleted=0 and sm.id=?"
                        , new Object[]{microId});
                MergeServerVO mergeServerVO = new MergeServerVO((String) microServer.get("id"), (String) microServer.get("server_name"), (String) microServer.get("chinese_name"), splitServerTask.getTaskId(), true, null);
                rs.add(mergeServerVO);
            }
        }
        return rs;
    }


    /**
     * Saves the services chosen for the split. Entries identical to the current pre-split
     * combinations are removed. The flattened service list is posted to server_select.json, and
     * each remaining combined server is posted to save_merge_info.json. The responses are returned
     * in order.
     */
    public Object saveServerAndInclude(HttpServletRequest request, HttpServletResponse response, SplitServerTaskStep splitServerTask, List<MergeServerVO> servers, List<MergeServerVO> mergeServerVOS) throws Exception {
        //1、把不需要组合服务的去掉
        servers = removeExtraItems(servers, (List<MergeServerVO>) getServerAndInclude(splitServerTask));
        mergeServerVOS = removeExtraItems(mergeServerVOS, (List<MergeServerVO>) getServerAndInclude(splitServerTask));
        //2、选择安装服务
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        List<String> serverList = new ArrayList<>();
        for (MergeServerVO mergeServerVO : servers) {
            if (mergeServerVO.getChildServer() != null && mergeServerVO.getChildServer().size() > 0) {
                for (MergeServerVO childMergerServer : mergeServerVO.getChildServer()) {
                    serverList.add(childMergerServer.getServerName());
                }
            } else {
                serverList.add(mergeServerVO.getServerName());
            }
        }
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("serverList", serverList);
        requestBody.put("taskId", splitServerTask.getTaskId());
        JSONObject serverSelectObj = (JSONObject) JSON.toJSON(uiRule.customPost("server_select.json", request, response, requestBody));
        // A data field other than true stops the step with 80030, before any combination is saved.
        if (!Boolean.TRUE.equals(serverSelectObj.getBoolean("data"))) {
            throw new BaseException("80030", "拆分服务错误，选择安装服务错误:" + serverSelectObj.toString());
        }
        List<JSONObject> rs = new ArrayList<>();
        //3、保存单体服务包含的服务
        for (MergeServerVO mergeServerVO : mergeServerVOS) {
            List<Map<String, Object>> mergeServiceList = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            List<String> child = new ArrayList<>();
            if (mergeServerVO.getChildServer() != null && mergeServerVO.getChildServer().size() > 0) {
                for (MergeServerVO childMergerServer : mergeServerVO.getChildServer()) {
                    child.add(childMergerServer.getServerName());
                }
            } else {
                child.add(mergeServerVO.getServerName());
            }
            // The combined server's name is used for module, module_name and server_desc alike.
            map.put("module", mergeServerVO.getServerName());
            map.put("module_name", mergeServerVO.getServerName());
            map.put("server_desc", mergeServerVO.getServerName());
            map.put("services", child);
            mergeServiceList.add(map);
            // The install task id is set to the split task id on the caller's object;
            // bindMachineList reads that value later.
            splitServerTask.setInstallTaskId(splitServerTask.getTaskId());
            Map<String, Object> rq = new HashMap<>();
            rq.put("taskId", splitServerTask.getInstallTaskId());
            rq.put("mergeServiceList", mergeServiceList);
            JSONObject installObj = (JSONObject) JSON.toJSON(uiRule.customPost("save_merge_info.json", request, response, rq));
            rs.add(installObj);
        }
        return rs;
    }

    /**
     * Removes from servers, in place, every entry that matches an entry of serverAndInclude, and
     * returns the same list.
     */
    private List<MergeServerVO> removeExtraItems(List<MergeServerVO> servers, List<MergeServerVO> serverAndInclude) {
        Iterator<MergeServerVO> iterator = servers.iterator();
        while (iterator.hasNext()) {
            MergeServerVO now = iterator.next();
            for (MergeServerVO before : serverAndInclude) {
                if (equalMergeServerVO(before, now)) {
                    iterator.remove();
                }
            }
        }
        return servers;
    }

    /**
     * Two entries match when they have the same name and the same child names in any order; [a,b]
     * matches [b,a]. Entries with null children never match, so leaf services are never removed.
     */
    private boolean equalMergeServerVO(MergeServerVO m1, MergeServerVO m2) {
        if (!m1.getServerName().equals(m2.getServerName())) {
            return false;
        }
        if (m1.getChildServer() == null || m2.getChildServer() == null) {
            return false;
        }
        if (m1.getChildServer().size() != m2.getChildServer().size()) {
            return false;
        }
        int eqCount = 0;
        for (MergeServerVO child1 : m1.getChildServer()) {
            for (MergeServerVO child2 : m2.getChildServer()) {
                if (child1.getServerName().equals(child2.getServerName())) {
                    eqCount++;
                    break;
                }
            }
        }
        return eqCount == m1.getChildServer().size();
    }

    /**
     * Sends the name as module_name, server_name and server_desc, with isEteams set to 1. Only a
     * null converted response raises 80019; any body, including a rejection, is returned for the
     * caller to read.
     */
    public Object verifyServerName(HttpServletRequest request, HttpServletResponse response, SplitServerTaskStep splitServerTaskStep, String serverName) throws Exception {
        //配置服务名称
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("taskId", splitServerTaskStep.getTaskId());
        requestBody.put("module_name", serverName);
        requestBody.put("server_name", serverName);
        requestBody.put("server_desc", serverName);
        requestBody.put("isEteams", 1);
        JSONObject verifyObj = (JSONObject) JSON.toJSON(uiRule.customPost("verify_server_name.json", request, response, requestBody));
        if (verifyObj == null) {
            throw new BaseException("80019", "验证服务名错误:" + serverName);
        }
        return verifyObj;
    }


    /**
     * Finds the latest enabled and successful EXPORT_VERSION step of the task and returns the
     * "ids" value of its stored params JSON as text, for example ["1","2"].
     */
    public String getSplitServerIds(SplitServerTaskStep splitServerTask) {
        SplitServerTaskStep exportVersionStep = splitServerMapper.selectOne(new QueryWrapper<SplitServerTaskStep>()
                .eq("task_id", splitServerTask.getTaskId())
                .and(cond -> cond.eq("operation", SimpleSplitServerStepConstant.EXPORT_VERSION.getOperation()))
                .and(cond -> cond.eq("enable", 1))
                .and(cond -> cond.eq("success", 1))
                .orderByDesc("modify_time"));
        String params = exportVersionStep.getParams();
        JSONObject jsonObject = (JSONObject) JSON.parse(params);
        return jsonObject.getString("ids");
    }

    /**
     * Loads the combined servers among the given ids together with the services each one includes,
     * and returns one parent per server name, each with at least one child. Rows (S1, a), (S1, b),
     * (S2, c) give S1:{a, b} and S2:{c}.
     */
    public Object getServerAndInclude(String ids, String taskId) throws Exception {
        List<String> idList = parseIdList(ids);
        // Each id gets its own "?" placeholder and is bound as a parameter; only the placeholder
        // list is formatted into the SQL.
        String placeholders = String.join(",", Collections.nCopies(idList.size(), "?"));
        List<Map<String, Object>> serverAndIncludes = jdbcTemplate.queryForList(
                String.format("SELECT smmm.*,ms.chinese_name FROM(SELECT sm.id smId,sm.server_name,sm.task_id,mm.id mmId,mm.module_name,mm.service_include" +
                        " FROM server_machine sm INNER JOIN merge_module mm ON sm.server_name = mm.service_name and sm.task_id = mm.task_id " +
                        "WHERE sm.id in (%s) and sm.deleted=0 and mm.deleted=0) AS smmm LEFT JOIN ( SELECT server_name, chinese_name " +
                        "FROM micro_server where is_merge=0 GROUP BY "
                        + "server_name, chinese_name ) ms ON smmm.service_include = ms.server_name " +
                        " GROUP BY service_include,chinese_name",
                        placeholders), idList.toArray());
        List<MergeServerVO> mergeServerMachines = new ArrayList<>();
        for (Map<String, Object> serverAndInclude : serverAndIncludes) {
            // The parent gets a random UUID as its id, not the server_machine id, and the module
            // name as its label. The taskId argument is stamped on every parent and child.
            MergeServerVO parentMergeServerMachine = new MergeServerVO(
                    UUID.randomUUID().toString(),
                    (String) serverAndInclude.get("server_name"),
                    (String) serverAndInclude.get("module_name"),
                    taskId, false, new ArrayList<>());

            MergeServerVO childMergeServerMachine = new MergeServerVO(
                    UUID.randomUUID().toString(),
                    (String) serverAndInclude.get("service_include"),
                    (String) serverAndInclude.get("chinese_name"),
                    taskId, true, null);

            boolean hasParent = false;
            // A linear search groups rows by server_name, so the first row for a server creates
            // its parent and later rows attach to it.
            for (MergeServerVO existing : mergeServerMachines) {
                if (serverAndInclude.get("server_name").equals(existing.getServerName())) {
                    existing.addChildServer(childMergeServerMachine);
                    hasParent = true;
                    break;
                }
            }
            if (!hasParent) {
                parentMergeServerMachine.addChildServer(childMergeServerMachine);
                mergeServerMachines.add(parentMergeServerMachine);
            }
        }
        return mergeServerMachines;
    }

    /**
     * Splits on commas, trims each part and strips one matching pair of single or double quotes.
     * For example, " 'a', \"b\" ,c" gives [a, b, c].
     */
    private static List<String> parseIdList(String ids) {
        List<String> rs = new ArrayList<>();
        for (String id : ids.split(",")) {
            String value = id.trim();
            // The length check keeps a lone quote character unchanged instead of stripping it to
            // nothing, and a value with mismatched quotes is also kept as it is.
            if (value.length() >= 2 && ((value.startsWith("'") && value.endsWith("'"))
                    || (value.startsWith("\"") && value.endsWith("\"")))) {
                value = value.substring(1, value.length() - 1);
            }
            rs.add(value);
        }
        return rs;
    }
}
