/*
 * Injects configured HTML snippets into each front-end module's index.html and undoes those edits
 * from backups, across every front-end node. Per-module rows and one 'global' row in
 * module_ele_config hold the snippets; triggerHtmlInsert places them, and startMultiPathReplace
 * rewrites paths when global_config enables multi-path or multi-domain. A node whose ip equals the
 * main-node ip in machine_info (isMonitor) is edited on local disk; every other node gets a named
 * action posted by asyncRequest on the thread pool. Progress per task and node is kept in
 * module_ele_task, where state "0" means started, "1" done and "2" failed. Every saved config
 * change is recorded in module_ele_log.
 */
package weaver.monitor.rule.common.ui.services.frontEle;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.weaver.common.distribution.genid.IdGenerator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.services.multipath.constant.OperateType;
import weaver.monitor.rule.common.ui.services.multipath.util.FileSplitActionNew;
import weaver.monitor.rule.common.ui.services.multipath.util.FileUtil;
import weaver.monitor.rule.common.ui.util.DateUtils;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * @description:前端元素
 **/
public class FrontEleService {
    /**
     * Ten-thread pool owned by each instance; asyncRequest queues all remote posts here, so a
     * caller returns before any remote node has answered.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(10);
    private static FrontEleLogger logger = FrontEleLogger.getInstance();
    /**
     * Taken from the Spring context when the class loads; the static block below runs SQL through
     * it straight away.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public static final String INDEXHTML = "index.html";
    /**
     * Fallback parent for backups in moduleBack when the build path has no grandparent directory.
     */
    public static final String SYS_TEM_DIR = System.getProperty("java.io.tmpdir") + "/";//备份路径

    static {
        // Each DDL statement has its own try, so one failure, such as the table already existing
        // on a later start, does not skip the statements after it.
        try {
            jdbcTemplate.execute("CREATE TABLE module_ele_config (" +
                    "  id int(11) NOT NULL AUTO_INCREMENT," +
                    "  module varchar(200) NOT NULL," +
                    "  type varchar(50) NOT NULL," +
                    "  titlebefore mediumtext," +
                    "  noscriptbefore mediumtext," +
                    "  scriptafter mediumtext," +
                    "  uibefore mediumtext," +
                    "  codedel mediumtext," +
                    "  PRIMARY KEY (id)" +
                    ") ");
        } catch (Exception e) {
            logger.info("执行sql失败");
        }
        try {
            jdbcTemplate.execute("CREATE TABLE module_ele_log (" +
                    "  id int(11) NOT NULL AUTO_INCREMENT," +
                    "  create_time varchar(200) NOT NULL," +
                    "  node_ip varchar(200) NOT NULL," +
                    "  type varchar(50) DEFAULT NULL," +
                    "  update_before mediumtext," +
                    "  module varchar(200) default null," +
                    "  update_after mediumtext," +
                    "  PRIMARY KEY (id)" +
                    ") ");
        } catch (Exception e) {
            logger.info("执行sql失败");
        }
        try {
            jdbcTemplate.execute("CREATE TABLE module_ele_task (" +
                    "  id bigint NOT NULL ," +
                    "  create_time varchar(200) NOT NULL," +
                    "  node_ip varchar(200) NOT NULL," +
                    "  state varchar(50) DEFAULT NULL," +
                    "  taskid varchar(50) DEFAULT NULL," +
                    "  PRIMARY KEY (id)" +
                    ") ");
        } catch (Exception e) {
            logger.info("执行sql失败");
        }
        try {
            // Adds the module column that addTaskInfo and taskState rely on; once the column
            // exists this fails on every start and is only logged.
            String sql = "alter table module_ele_task add column module varchar(100) DEFAULT NULL";
            jdbcTemplate.execute(sql);
        } catch (Exception e) {
            logger.info("执行sql失败");
        }
        try {
            // Seeds module_ele_config with the module directories found at class load; any failure
            // is printed and the class still loads.
            frontEleConfigInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 模块扫描与初始化
     */
    public static Object frontEleConfigInit() {//初始化显示模块目录结构（监控与E10）
        // status is never set to true in this method; msg is filled only when there is no
        // front-end info or the first node's build path is empty.
        JSONObject result = new JSONObject();
        result.put("status", false);
        String basePath;
        List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
        if (frontInfoList != null && frontInfoList.size() > 0) {
            // Only the first front-end node's build path is scanned; the other nodes are assumed
            // to share its module layout.
            basePath = frontInfoList.get(0).getBuildPath();
            if (StringUtils.isEmpty(basePath)) {
                logger.info(">>>>>>>>getBasePath is null");
                result.put("msg", "getBasePath is null");
                return result;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("basePath", basePath);
            FrontInfo frontInfo = frontInfoList.get(0);
            String sqlstr = "select module from module_ele_config ";
            // Module names already stored; directories in this list are skipped, so reruns add
            // only new modules.
            List<String> list = jdbcTemplate.queryForList(sqlstr, String.class);
            //本地监控
            boolean sqlInsert;
            String sql;
            if (isMonitor(frontInfo.getIp())) {
                File projectFile = new File(basePath);
                if (projectFile.exists()) {
                    sqlInsert = false;
                    sql = "insert into module_ele_config (module,type) values";
                    // An empty table also gets the 'global' row (type '0'), but the statement is
                    // executed only when at least one new directory is found.
                    if (list.size() <= 0) {
                        sql = sql + "('global','0') ";
                    }
                    for (File file : projectFile.listFiles()) {
                        if (file.isDirectory()) {//目录
                            if (!list.contains(file.getName())) {
                                // The comma goes in when a row was already appended or the
                                // 'global' row opens the list. Empty table with directories a and
                                // b gives values('global','0') ,('a','1'),('b','1'); a table
                                // already holding a, with new b and c, gives
                                // values('b','1'),('c','1').
                                sql += (sqlInsert || list.size() <= 0 ? "," : "") + "('" + file.getName() + "','1')";//插入新的模块目录
                                sqlInsert = true;
                            }
                        }
                    }
                    if (sqlInsert)
                        jdbcTemplate.execute(sql);
                }
            } else {
                // The remote node lists its own directories under basePath; the wait is capped at
                // ten minutes (10 * 60000 ms).
                String string = HttpClient.doPostSecurityByIp("triggerEleDirList", "e-monitor-robot-e10", frontInfo.getIp(), params, 10 * 60000, 5000);
                logger.info(">>>>>triggerEleDirList " + string);
                JSONObject jsonObject = JSONObject.parseObject(string);
                if (Objects.nonNull(jsonObject)) {
                    sqlInsert = false;
                    sql = "insert into module_ele_config (module,type) values";
                    if (list.size() <= 0) {
                        sql = sql + " ('global','0') ";
                    }
                    // The reply's "data" array holds directory names, which are merged with the
                    // same comma rule as the local branch.
                    List<String> data = jsonObject.getObject("data", List.class);
                    for (String str : data) {
                        if (!list.contains(str)) {//查看是否存在
                            sql += ((sqlInsert || list.size() <= 0 ? "," : "") + "('" + str + "','1')");
                            sqlInsert = true;
                        }
                    }
                    if (sqlInsert) {
                        jdbcTemplate.execute(sql);
                    }
                }
            }
        } else {
            logger.info(">>>>>>>>frontInfoList is null");
            result.put("msg", "frontInfoList is null");
            return result;
        }
        return result;
    }

    /**
     * Returns a fixed status true and touches neither the database nor any file.
     */
    public JSONObject frontTest() {
        JSONObject result = new JSONObject();
        result.put("status", true);
        return result;
    }

    /**
     * 模块列表
     */
    public Object frontEleConfigList(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            // Sorting by type puts the 'global' row (type '0') ahead of the module rows (type
            // '1').
            List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from module_ele_config order by type asc");
            result.put("status", true);
            result.put("data", list);
            // taskState adds, per module, the latest task state on each node, so the list can show
            // how far the last apply got.
            result.put("taskData", taskState());
        } catch (Exception e) {
            logger.info(">>>>>>>>>>frontEleConfigList error " + e.getMessage());
            result.put("msg", "出现异常");
        }

        return result;
    }

    /**
     * 模块配置修改
     */
    public Object updateFrontEleConfig(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        // Created before the try so the catch can mark every task row with this id as failed
        // ("2").
        String taskId = String.valueOf(IdGenerator.generate());
        try {
            String module = nullToString(params.get("module"));
            String type = nullToString(params.get("type"));
            String titlebefore = nullToString(params.get("titlebefore"));
            String noscriptbefore = nullToString(params.get("noscriptbefore"));
            String scriptafter = nullToString(params.get("scriptafter"));
            String uibefore = nullToString(params.get("uibefore"));
            String codeddel = nullToString(params.get("codedel"));
            String sql = "";
            Object[] sqlArgs;
            String operateType = "update";
            Map<String, Object> oldParams = new HashMap<>();
            if (StringUtils.isEmpty(module)) {
                result.put("msg", "module不能为空");
                return result;
            } else if (!isModuleName(module)) {
                result.put("msg", "module不合法");
                return result;
            } else {
                // The type sent by the client is ignored; it is always worked out from the module
                // name, '0' for "global" and '1' for anything else.
                type = "1";
                if ("global".equals(module)) {
                    type = "0";
                }
            }
            // With eid an existing row is updated by id, and module and type stay unchanged;
            // without it a new row is inserted. If eid matches no row, queryForMap throws and the
            // catch returns that message.
            if (params.containsKey("eid")) {
                // The row as it was before the change, kept for the operation log; on insert this
                // stays an empty map.
                oldParams = jdbcTemplate.queryForMap("select * from module_ele_config where id = ?", params.get("eid"));
                sql = "update module_ele_config set titlebefore = ?,noscriptbefore = ?,uibefore = ?,scriptafter = ?,codedel = ? where id = ?";
                sqlArgs = new Object[]{titlebefore, noscriptbefore, uibefore, scriptafter, codeddel, params.get("eid")};
            } else {
                operateType = "add";
                sql = "insert into module_ele_config (module,type,titlebefore,noscriptbefore,scriptafter,uibefore,codedel) values (?,?,?,?,?,?,?)";
                sqlArgs = new Object[]{module, type, titlebefore, noscriptbefore, scriptafter, uibefore, codeddel};
            }
            logger.info(">>>>>>>>>>updateFrontEleConfig {}" + sql);
            jdbcTemplate.update(sql, sqlArgs);
            //写入文件中去
            triggerInsert(type, taskId, module);

            //添加操作日志
            addOperateLog(module, operateType, oldParams, params);
            // The task id goes back to the client, which can poll eleTaskList with it for per-node
            // progress.
            result.put("data", taskId);
            result.put("status", true);
        } catch (Exception e) {
            updateTaskInfo(taskId, "2");
            e.printStackTrace();
            logger.info(">>>>>>>>>updateFrontEleConfig exception " + e.getMessage());
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * Copies the module's live index.html into install path/weapp_frontele_back/module,
     * overwriting any earlier copy there. Paths come from the first node, and each other node is
     * asked to do the same copy through triggerEleBackFileByModule.
     */
    public void htmlBack(String module) {
        try {
            // isModuleName keeps the module to a single path segment, so the built paths cannot
            // leave the build or backup directories.
            if (!isModuleName(module)) {
                logger.info(">>>>>>htmlBack module invalid " + module);
                return;
            }
            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            if (Objects.nonNull(frontInfoList) && frontInfoList.size() > 0) {
                for (int i = 0; i < frontInfoList.size(); i++) {
                    FrontInfo frontInfo = frontInfoList.get(i);
                    boolean monitor = isMonitor(frontInfo.getIp());
                    String path = getBuildPath();
                    path = path + File.separator + module + File.separator + INDEXHTML;
                    String tarDir = getInstallPath() + File.separator + "weapp_frontele_back" + File.separator + module;
                    if (monitor) {
                        if (StringUtils.isNotEmpty(path)) {
                            File file = new File(path);
                            if (file.exists()) {
                                File targetDir = new File(tarDir);
                                if (!targetDir.exists()) {
                                    targetDir.mkdirs();
                                }
                                FileUtils.copyFileToDirectory(file, targetDir);
                            }
                        }
                    } else {
                        Map<String, Object> params1 = new HashMap<>();
                        params1.put("srcPath", path);
                        params1.put("tarDir", tarDir);
                        asyncRequest("triggerEleBackFileByModule", frontInfo.getIp(), params1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Type "1" applies one module on every node and any other type applies the global config. Each
     * node first gets a task row with state "0"; local nodes are then set to "1" or "2" from the
     * result of triggerHtmlByModule.
     */
    public void triggerInsert(String type, String taskId, String module) {
        try {
            boolean multiPathFlag;
            // Read once per call and passed down, so every node in this run uses the same
            // multi-path decision.
            multiPathFlag = isMultiPath();
            if ("1".equals(type)) {//单模块修改
                List<FrontInfo> frontInfoList1 = ServiceUtil.getFrontInfoList();
                if (Objects.nonNull(frontInfoList1) && frontInfoList1.size() > 0) {
                    for (int i = 0; i < frontInfoList1.size(); i++) {
                        FrontInfo frontInfo = frontInfoList1.get(i);
                        logger.info(">>>> ServerInfo " + JSONObject.toJSONString(frontInfo));
                        boolean monitor = isMonitor(frontInfo.getIp());
                        // An empty state inserts the node's task row with state "0"; the later
                        // calls with "1" or "2" update that row.
                        addTaskInfo(taskId, frontInfo.getIp(), "", module);
                        if (monitor) {
                            String basePath = "";
                            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
                            if (frontInfoList != null && frontInfoList.size() > 0) {
                                basePath = frontInfoList.get(0).getBuildPath();
                                // Local edits use the first node's build path, not a path of their
                                // own.
                                boolean b = triggerHtmlByModule(basePath, module, multiPathFlag);
                                if (!b) {
                                    addTaskInfo(taskId, frontInfo.getIp(), "2", module);
                                } else {
                                    addTaskInfo(taskId, frontInfo.getIp(), "1", module);
                                }
                            } else {
                                logger.info(">>>>triggerInsert frontInfoList is null");
                            }
                        } else {
                            // getParams adds the module's stored row (or the global row as
                            // fallback) as moduleData, so the remote node needs no database
                            // access.
                            Map<String, Object> params1 = getParams(module, multiPathFlag);
                            params1.put("nodeip", frontInfo.getIp());
                            params1.put("taskid", taskId);
                            asyncRequest("triggerEleByModule", frontInfo.getIp(), params1);
                        }
                    }
                }
            } else {
                // Global config applies to every module directory that has no active config of its
                // own.
                triggerHtmlByGlobal(multiPathFlag, taskId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void addOperateLog(String module, String type, Map<String, Object> oldParams, Map<String, Object> newParams) {
        String sql;
        try {
            // node_ip is written as the constant '0'. Before and after states are saved as JSON,
            // and an error here is only logged, so the config change itself still succeeds.
            sql = "insert into module_ele_log (module,type,update_before,update_after,create_time,node_ip) values (?,?,?,?,?,'0')";
            jdbcTemplate.update(sql, module, type, JSONObject.toJSONString(oldParams), JSONObject.toJSONString(newParams), getNowDate());
        } catch (Exception e) {
            e.printStackTrace();
            logger.info(">>>>>>>>>>>addOperateLog {}" + e.getMessage());
        }
    }

    public String getNowDate() {
        // A new SimpleDateFormat per call means no formatter instance is shared between threads;
        // the output has 19 characters.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Re-applies elements from the server dir of the ServerInfoManager entries, not from the
     * FrontInfo build path used elsewhere. Each local module is backed up with moduleBack before
     * it is rewritten.
     */
    public void triggerHtml(String module) {
        String basePath = getBasePath();//前端路径
        if (StringUtils.isEmpty(basePath)) {
            logger.info(">>>>>>>>getBasePath is null");
            return;
        }
        boolean multiPathFlag = isMultiPath();
        // Built once with no module, so moduleData holds every active row; the same map goes to
        // every remote node.
        Map<String, Object> params = getParams("", multiPathFlag);
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("e10-front");//获取前端信息
        if (Objects.nonNull(serverInfoList) && serverInfoList.size() > 0) {
            for (int i = 0; i < serverInfoList.size(); i++) {
                ServerInfo serverInfo = serverInfoList.get(i);
                boolean monitor = isMonitor(serverInfo.getMachineInfo().getIp());
                if (monitor) {//服务器本地执行
                    if (StringUtils.isNotEmpty(module)) {
                        moduleBack(basePath, module);//备份
                        triggerHtmlByModule(basePath, module, multiPathFlag);
                    } else {
                        File projectFile = new File(basePath);
                        if (projectFile.exists()) {
                            // An empty module argument means every subdirectory of the build path
                            // is backed up and rewritten.
                            for (File file : projectFile.listFiles()) {
                                if (file.isDirectory()) {
                                    moduleBack(basePath, file.getName());
                                    triggerHtmlByModule(basePath, file.getName(), multiPathFlag);
                                }
                            }
                        }
                    }
                } else {
                    // Set on the shared params map before each remote post, so every queued
                    // request sees upgradeFlag "y".
                    params.put("upgradeFlag", "y");
                    asyncRequest("triggerEleHtml", serverInfo.getMachineInfo().getIp(), params);
                }
            }
        }
    }

    public void triggerHtmlByGlobal(boolean multiPathFlag, String taskId) {//更新所有模块的前端元素
        File projectFile;
        // Modules with their own active config; the global config skips them, and they keep their
        // own elements.
        List<String> list = jdbcTemplate.queryForList("SELECT module FROM module_ele_config where (titlebefore != '' or noscriptbefore != '' or scriptafter != '' or uibefore != '' or codedel != '' ) and type = 1", String.class);
        List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
        logger.info(">>>>>triggerHtmlByGlobal :" + JSONObject.toJSONString(frontInfoList));
        if (Objects.nonNull(frontInfoList) && frontInfoList.size() > 0) {
            for (FrontInfo frontInfo : frontInfoList) {
                try {
                    boolean monitor = isMonitor(frontInfo.getIp());
                    // Marked "0" before work starts; local processing sets "1" or "2", and remote
                    // nodes get the task id for their own update.
                    addTaskInfo(taskId, frontInfo.getIp(), "", "global");
                    if (!monitor) {
                        String ip = frontInfo.getIp();
                        Map<String, Object> params = getParams("", multiPathFlag);
                        // The remote node receives the skip list as a JSON array string.
                        params.put("moduleList", JSONObject.toJSONString(list));
                        logger.info(">>>>>>> ip " + ip);
                        params.put("nodeip", ip);
                        params.put("taskid", taskId);
                        asyncRequest("triggerEleByGlobal", ip, params);
                    } else {
                        String basePath = getBuildPath();
                        if (StringUtils.isEmpty(basePath)) {
                            logger.info(">>>>>>>>getBasePath is null");
                            addTaskInfo(taskId, frontInfo.getIp(), "2", "global");
                            continue;
                        }
                        projectFile = new File(basePath);
                        if (projectFile.exists()) {
                            // triggerHtmlByModule also falls back to the global row, so each
                            // directory not in the list gets the global elements.
                            for (File file : projectFile.listFiles()) {
                                if (file.isDirectory()) {
                                    String name = file.getName();
                                    if (!list.contains(name)) {
                                        triggerHtmlByModule(basePath, name, multiPathFlag);
                                    }
                                }
                            }
                        }
                        // Marked done after the loop even if some directories returned false; only
                        // a thrown exception sets "2".
                        addTaskInfo(taskId, frontInfo.getIp(), "1", "global");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    addTaskInfo(taskId, frontInfo.getIp(), "2", "global");
                }
            }
        }
    }

    /**
     * Builds the build directory from the first server's dir. In multi-path mode the
     * public_urlstatic segments are joined with the platform separator and empty segments dropped:
     * dir X with url "/a/b/" gives X/nginx/weapp_multipath_second/a/b/build, otherwise
     * X/nginx/build. No server dir gives "".
     */
    public static String getBasePath() {
        String path = "";
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("e10-front");
        if (Objects.nonNull(serverInfoList) && serverInfoList.size() > 0) {
            ServerInfo serverInfo = serverInfoList.get(0);
            path = serverInfo.getServerDir();
            logger.info("<<<<<< front path : " + path);
        }
        boolean multiPathFlag = isMultiPath();
        if (StringUtils.isNotEmpty(path)) {
            if (multiPathFlag) {//多级的路径转换
                String secondevUrl = getSecondevUrl();//获取全路径
                logger.info(">>>>>secondevUrl " + secondevUrl);
                String secondePath = "";
                if (StringUtils.isNotEmpty(secondevUrl)) {
                    String[] split = secondevUrl.split("/");
                    for (String s : split) {
                        if (StringUtils.isNotEmpty(s)) {
                            secondePath += (File.separator + s);
                        }
                    }
                }
                return path + File.separator + "nginx" + File.separator + "weapp_multipath_second" + secondePath + File.separator + "build";
            } else {
                String basePath = path + File.separator + "nginx" + File.separator + "build";
                return basePath;
            }
        } else {
            return "";
        }
    }

    /**
     * Rewrites one module's index.html and returns true on success. Elements come from the
     * module's active row or else the global row. Content is read from a backup copy, not the live
     * file, so repeated runs start from the same base and do not stack inserts.
     */
    public boolean triggerHtmlByModule(String path, String module, boolean multiPathFlag) {
        try {
            // An empty build path ends here with false, before any query.
            if (!StringUtils.isNotEmpty(path)) {
                return false;
            }
            if (!isModuleName(module)) {
                logger.info(">>>>>>>triggerHtmlByModule module invalid " + module);
                return false;
            }
            String sql = "select * from module_ele_config where module = ? and (titlebefore != '' or noscriptbefore != '' or scriptafter != '' or uibefore != '' or codedel != '')";
            String globalSql = "select * from module_ele_config where module = 'global' and (titlebefore != '' or noscriptbefore != '' or scriptafter != '' or uibefore != '' or codedel != '' ) ";
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, module);
            // A module without its own active elements inherits the global row.
            if (Objects.isNull(maps) || maps.size() == 0) {//如果是空的话，查询全局的设置
                maps = jdbcTemplate.queryForList(globalSql);
            }
            if (Objects.isNull(maps) || maps.size() == 0) {
                logger.info(">>>>>>>triggerHtmlByModule未查询到配置" + module);
                // With no config at all the module's original page is restored from backup, so
                // elements removed from the config also disappear from the file.
                reventFileByModule(module);//还原之前的操作
                return false;
            }
            Map<String, Object> map = maps.get(0);
            String modulePath = path + File.separator + module;
            String htmlFilePath = modulePath + File.separator + INDEXHTML;
            File htmlFile = new File(htmlFilePath);
            logger.info(">>>>>>htmlFilePath " + htmlFilePath);
            // No live index.html means the module is skipped without creating a backup.
            if (!htmlFile.exists()) {
                logger.info(">>>>>>>triggerHtmlByModule未查询到htmlFile");
                return false;
            }

            String installPath = getInstallPath();
            File backUpDir;
            File targetFile = null;
            // Multi-path and multi-domain read from buildPath/../../weapp_multipath_backup/module;
            // if that directory is missing, targetFile stays null and the read below throws, so
            // the catch returns false.
            if (multiPathFlag) {//多级路径，需要去备份找文件
                String buildPath = getBuildPath();
                File buildDir = new File(buildPath);
                File parentFile = buildDir.getParentFile().getParentFile();
                String multiBackModuleDir = parentFile.getAbsolutePath() + File.separator + "weapp_multipath_backup" + File.separator + module;
                File multiBackDir = new File(multiBackModuleDir);
                if (multiBackDir.exists()) {
                    targetFile = new File(multiBackModuleDir + File.separator + INDEXHTML);
                } else {
                    logger.info(">>>> 存在多级路径，但是未找到备份目录" + multiBackModuleDir);
                }
            } else if (isMultiDomain()) {
                String buildPath = getBuildPath();
                File buildDir = new File(buildPath);
                File parentFile = buildDir.getParentFile().getParentFile();
                String multiBackModuleDir = parentFile.getAbsolutePath() + File.separator + "weapp_multipath_backup" + File.separator + module;
                File multiBackDir = new File(multiBackModuleDir);
                if (multiBackDir.exists()) {
                    targetFile = new File(multiBackModuleDir + File.separator + INDEXHTML);
                } else {
                    logger.info(">>>> 存在多级域名，但是未找到备份目录" + multiBackModuleDir);
                }
            } else {
                // Plain mode keeps its backup under the install path. The live file is copied only
                // when no backup exists, so the first run captures the page before any injection.
                backUpDir = new File(installPath + File.separator + "weapp_frontele_back");
                if (!backUpDir.exists()) {//如果备份目录不存在，新建备份目录
                    FileUtils.forceMkdir(backUpDir);
                }
                String backUpDirAbsolutePath = backUpDir.getAbsolutePath();
                String targetFilePath = backUpDirAbsolutePath + File.separator + module + File.separator + INDEXHTML;
                targetFile = new File(targetFilePath);
                if (!targetFile.exists()) {
                    FileUtils.copyFile(htmlFile, targetFile);
                }
            }
            // The page is always read from the backup, and from here on the live file is only
            // written to.
            String currentContent = FileUtils.readFileToString(targetFile);
            // map.getOrDefault only covers absent keys; a SQL NULL column becomes the text "null"
            // through String.valueOf.
            String targetCodeContent = triggerHtmlInsert(currentContent, String.valueOf(map.getOrDefault("titlebefore", "")),
                    String.valueOf(map.getOrDefault("noscriptbefore", "")), String.valueOf(map.getOrDefault("scriptafter", "")), String.valueOf(map.getOrDefault("codedel", "")), String.valueOf(map.getOrDefault("uibefore", "")), multiPathFlag);
            if (multiPathFlag) {
                // Multi-path output goes beside the build tree: for path X/nginx/build and url
                // "/a" the file is X/nginx/weapp_multipath_second/a/build/module/index.html, and
                // the live htmlFile is left as it is.
                File parentFile = new File(path).getParentFile();
                String secondevDir = parentFile.getAbsolutePath() + File.separator + "weapp_multipath_second" + getSecondevUrl() + "/build";
                String secondevFilePath = secondevDir + File.separator + module + File.separator + INDEXHTML;
                logger.info(">>>>>secondevFilePath " + secondevFilePath);
                FileUtils.writeStringToFile(new File(secondevFilePath), targetCodeContent);
            } else {
                FileUtils.writeStringToFile(htmlFile, targetCodeContent);
            }
        } catch (Exception e) {
            logger.info(">>>>>>>triggerHtmlByModule异常 路径：{}, module:{}" + path + module);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Applies the five element kinds in a fixed order, each at the first match of its anchor in
     * the text as modified by the earlier steps. Deletions run last, so they can also remove text
     * that was just inserted. On any exception the original content is returned.
     */
    public String triggerHtmlInsert(String currentContent, String titlebefore, String noscriptbefore, String scriptafter,
                                    String codedel, String uiBefore, boolean multiPathFlag) {
        try {
            int index;
            int noscriptindex;
            int bodyindex;
            String targetCodeContent = currentContent;
            if (StringUtils.isNotBlank(targetCodeContent) && (index = targetCodeContent.indexOf("<title>")) > -1) {
                if (StringUtils.isNotEmpty(titlebefore)) {
                    // Inserts before the tag, so "<head><title>T" with titlebefore "<meta x>"
                    // becomes "<head><meta x><title>T".
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(index, titlebefore).toString();
                }
            }
            if (StringUtils.isNotBlank(targetCodeContent) && (noscriptindex = targetCodeContent.indexOf("<noscript>")) > -1) {
                if (StringUtils.isNotEmpty(noscriptbefore)) {
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(noscriptindex, noscriptbefore).toString();
                }
            }
            if (StringUtils.isNotBlank(targetCodeContent) && (bodyindex = targetCodeContent.indexOf("</body>")) > -1) {
                if (StringUtils.isNotEmpty(scriptafter)) {
                    // The script goes in just before the closing body tag, that is, inside the
                    // body.
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(bodyindex, scriptafter).toString();
                }
            }
            int uiIndex;
            if (StringUtils.isNotBlank(targetCodeContent) && (uiIndex = targetCodeContent.indexOf("/build/ui/static/js/lib")) > -1) {
                if (StringUtils.isNotEmpty(uiBefore)) {
                    // Steps back from the first "/build/ui/static/js/lib" to the start of the
                    // script tag that holds it, so uiBefore lands before that whole tag.
                    uiIndex = targetCodeContent.substring(0, uiIndex).lastIndexOf("<script");
                    if (uiIndex > -1) {
                        targetCodeContent = new StringBuilder(targetCodeContent).insert(uiIndex, uiBefore).toString();
                    }
                }
            }
            if (StringUtils.isNotEmpty(codedel)) {
                // Comma-separated literal strings; each one is removed everywhere with
                // String.replace, not as a regex. Trailing empty pieces are dropped by split, and
                // an empty piece in the middle changes nothing.
                String[] split = codedel.split(",");
                for (String str : split) {
                    targetCodeContent = targetCodeContent.replace(str, "");
                }
            }
            // Path rewriting happens after injection, so it also rewrites URLs inside the injected
            // snippets.
            if (multiPathFlag || isMultiDomain()) {//将index中的多级路径/域名转换
                targetCodeContent = startMultiPathReplace(targetCodeContent);
            }
            return targetCodeContent;
        } catch (Exception e) {
            logger.info(">>>>>>>>triggerHtmlInsert {}" + e.getMessage());
            e.printStackTrace();
            return currentContent;
        }
    }

    /**
     * Builds a preview of the page with the request's unsaved elements, as old and new content;
     * the page on the nodes is not changed. It reads from the first node, preferring its backup so
     * the preview starts from the page without injections. Multi-path rewriting is not applied
     * here.
     */
    public Object truggerHtmlPre(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            String module = nullToString(params.get("module"));
            String type = nullToString(params.get("type"));
            String titlebefore = nullToString(params.get("titlebefore"));
            String noscriptbefore = nullToString(params.get("noscriptbefore"));
            String scriptafter = nullToString(params.get("scriptafter"));
            String uiBefore = nullToString(params.get("uibefore"));
            String codeddel = nullToString(params.get("codedel"));
            int index;
            int noscriptindex;
            int bodyindex;
            int uiIndex;
            String buildPath = "";
            String installPath = "";
            String ip = "";
            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();//获取前端信息
            if (Objects.nonNull(frontInfoList) && frontInfoList.size() > 0) {
                FrontInfo frontInfo = frontInfoList.get(0);
                buildPath = frontInfo.getBuildPath();//前端地址
                installPath = frontInfo.getInstallPath();//监控地址
                logger.info("<<<<<< front path : " + installPath + " " + buildPath);
                ip = frontInfo.getIp();
            }
            String currentContent = "";
            if (StringUtils.isNotEmpty(buildPath)) {
                if ("global".equals(module)) {
                    // The global row has no page of its own, so the layout module's page stands in
                    // for its preview.
                    module = "layout";//默认寻找layout的可用文件
                }
                if (!isModuleName(module)) {
                    result.put("msg", "module不合法");
                    return result;
                }
                String modulePath = buildPath + File.separator + module;
                String htmlFilePath = modulePath + File.separator + INDEXHTML;
                File htmlFile;
                File backUpDir = new File(installPath + File.separator + "weapp_frontele_back");
                String backTargetFilePath = installPath + File.separator + "weapp_frontele_back" + File.separator + module + File.separator + INDEXHTML;
                // For a remote node the page is downloaded into the local web root, backup first
                // and the live file if that download fails; each try waits up to three minutes.
                if (!isMonitor(ip)) {
                    boolean copyFlag;
                    String targetFilePath = RuntimeUtil.getWebAppRootPath() + File.separator + "frontele_back" + File.separator + INDEXHTML;
                    copyFlag = HttpClient.postDownLoadSecurity(ip, backTargetFilePath, targetFilePath, 3 * 60 * 1000, 5000);
                    if (!copyFlag) {//下载备份的失败
                        copyFlag = HttpClient.postDownLoadSecurity(ip, htmlFilePath, targetFilePath, 3 * 60 * 1000, 5000);
                    }
                    if (copyFlag) {
                        logger.info(">>>>>> htmlFilePath " + htmlFilePath + " targetFilePath " + targetFilePath);
                        File file = new File(targetFilePath);
                        if (file.exists()) {
                            currentContent = FileUtils.readFileToString(new File(targetFilePath));
                        }
                    } else {
                        // Both downloads failed: msg is set, but status still ends true with both
                        // contents empty.
                        result.put("msg", "无法获取预览内容");
                    }
                } else {
                    htmlFile = new File(htmlFilePath);
                    // Creates the backup directory even though preview only reads.
                    if (!backUpDir.exists()) {//如果备份目录不存在，新建备份目录
                        FileUtils.forceMkdir(backUpDir);
                    }
                    if (new File(backTargetFilePath).exists()) {
                        currentContent = FileUtils.readFileToString(new File(backTargetFilePath));
                    } else {
                        currentContent = FileUtils.readFileToString(htmlFile);
                    }
                }
                //3、调用页面的元素
                String targetCodeContent = currentContent;
                if (StringUtils.isNotBlank(targetCodeContent) && (index = targetCodeContent.indexOf("<title>")) > -1) {//判断是否存在title
                    if (StringUtils.isNotEmpty(titlebefore)) {
                        targetCodeContent = new StringBuilder(targetCodeContent).insert(index, titlebefore).toString();
                    }
                }

                if (StringUtils.isNotBlank(targetCodeContent) && (noscriptindex = targetCodeContent.indexOf("<noscript>")) > -1) {
                    if (StringUtils.isNotEmpty(noscriptbefore)) {
                        targetCodeContent = new StringBuilder(targetCodeContent).insert(noscriptindex, noscriptbefore).toString();
                    }
                }

                if (StringUtils.isNotBlank(targetCodeContent) && (bodyindex = targetCodeContent.indexOf("</body>")) > -1) {
                    if (StringUtils.isNotEmpty(scriptafter)) {
                        targetCodeContent = new StringBuilder(targetCodeContent).insert(bodyindex, scriptafter).toString();
                    }
                }
                if (StringUtils.isNotBlank(targetCodeContent) && (uiIndex = targetCodeContent.indexOf("/build/ui/static/js/lib")) > -1) {
                    if (StringUtils.isNotEmpty(uiBefore)) {
                        uiIndex = targetCodeContent.substring(0, uiIndex).lastIndexOf("<script");//ui引用的第一个lib
                        if (uiIndex > -1) {
                            targetCodeContent = new StringBuilder(targetCodeContent).insert(uiIndex, uiBefore).toString();
                        }
                    }
                }
                if (StringUtils.isNotEmpty(codeddel)) {
                    String[] split = codeddel.split(",");
                    for (String str : split) {
                        targetCodeContent = targetCodeContent.replace(str, "");
                    }
                }
                // If the build path was empty none of these keys are set, yet status is still
                // true.
                result.put("newContent", targetCodeContent);
                result.put("oldContent", currentContent);
            }
            result.put("status", true);
        } catch (Exception e) {
            e.printStackTrace();
            logger.info(">>>>>>>>>truggerHtmlPre {}" + e.getMessage());
            result.put("msg", "出现异常");
        }

        return result;
    }

    public String nullToString(Object param) {
        // Null becomes ""; anything else uses its String.valueOf form.
        String paramStr = Objects.isNull(param) ? "" : String.valueOf(param);
        return paramStr;
    }

    /**
     * Accepts only a bare name with no path separator: "a/b" has getName "b" and is rejected, and
     * "." and ".." are rejected. The empty string passes, so callers that need a value check it
     * separately.
     */
    private static boolean isModuleName(String module) {
        return module != null && !".".equals(module) && !"..".equals(module)
                && module.equals(new File(module).getName());
    }

    /**
     * Replaces the module's backup with the current live index.html under the build path's
     * grandparent/weapp_frontele_back; for X/nginx/build that is X/weapp_frontele_back/module.
     * Failures are only logged.
     */
    public void moduleBack(String basePath, String moduleDirName) {
        File backUpDir;
        try {
            if (!isModuleName(moduleDirName)) {
                logger.info(">>>>>>>>>>> 备份失败 module invalid " + moduleDirName);
                return;
            }
            //创建备份目录
            File projectBasePath = new File(basePath);
            // With no parent or grandparent, SYS_TEM_DIR is used as the backup root.
            File parentFile = projectBasePath.getParentFile() == null ? null : projectBasePath.getParentFile().getParentFile();
            if (parentFile == null) {//没有上级目录时使用临时目录
                parentFile = new File(SYS_TEM_DIR);
            }
            backUpDir = new File(parentFile, "weapp_frontele_back");
            if (!backUpDir.exists()) {//如果备份目录不存在，新建备份目录
                FileUtils.forceMkdir(backUpDir);
            }
            String backUpDirAbsolutePath = backUpDir.getAbsolutePath();//备份路径
            String sourceDirPath = basePath + File.separator + moduleDirName + File.separator + INDEXHTML;
            File targetDir = new File(backUpDir, moduleDirName);

            // The old module backup is deleted first, so no stale files from an earlier backup
            // remain next to the new copy.
            if (targetDir.exists()) {
                FileUtils.deleteDirectory(targetDir);
                logger.info("已存在备份文件，删除。");
            }
            FileUtils.forceMkdir(new File(backUpDirAbsolutePath));
            logger.info("全量拷贝文件：{} 到 {}" + sourceDirPath + backUpDirAbsolutePath);
            FileUtil.copy(sourceDirPath, targetDir.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            logger.info(">>>>>>>>>>> 备份失败{}" + e.getMessage());
        }
    }

    public Object queryLog(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            // Defaults are page 1 and 10 rows; text that is not a number throws, and the catch
            // returns status false.
            String num = params.getOrDefault("pageNum", "1").toString();
            String size = params.getOrDefault("pageSize", "10").toString();
            int pageNum = Integer.valueOf(num);
            int pageSize = Integer.valueOf(size);
            String sql = "select * from module_ele_log limit ?,?";
            String countSql = "select count(*) from module_ele_log";
            // MySQL-style offset: page 3 with size 10 gives limit 20,10. There is no ORDER BY, so
            // row order is whatever the database returns.
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, (pageNum - 1) * pageSize, pageSize);
            Integer i = jdbcTemplate.queryForObject(countSql, Integer.class);
            result.put("data", maps);
            result.put("count", i);
            result.put("status", true);
        } catch (Exception e) {
            e.printStackTrace();
            logger.info(">>>>>>>queryLog {}" + e.getMessage());
            result.put("msg", "出现异常");
        }
        return result;
    }

    public Object rollbackEleConfig() {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            // Pages are restored from backup before the config columns are emptied; reventFile
            // handles its own errors, so cleanConfig always runs.
            reventFile();
            //清空配置
            cleanConfig();
            result.put("status", true);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("msg", "error");
        }
        return result;
    }

    public JSONObject eleTaskList(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", true);
        // A missing taskId becomes the text "null", which matches no row.
        String taskId = String.valueOf(params.get("taskId"));
        // One row per node that took part in the task, each with its own state.
        String sql = "select * from module_ele_task where taskid = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
        result.put("data", maps);
        return result;
    }

    public void cleanConfig() {
        // Clears the element columns of every row, global included; the rows and module names
        // stay.
        String sql = "update module_ele_config set titlebefore = '', noscriptbefore = '',scriptafter = '', uibefore = '', codedel = ''";
        jdbcTemplate.execute(sql);
    }

    public static void delEleConfig(Object id) {
        // Deletes only the config row; pages already rewritten are not restored.
        String sql = "delete from module_ele_config where id = ?";
        jdbcTemplate.update(sql, id);
    }

    /**
     * Restores every module's index.html from backup on each node, using the first node's paths.
     * Plain mode copies from install/weapp_frontele_back; multi-path and multi-domain take
     * weapp_multipath_backup and run the path rewrite again before writing.
     */
    public void reventFile() {//还原之前的文件
        try {
            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            if (Objects.nonNull(frontInfoList) && frontInfoList.size() > 0) {
                for (FrontInfo frontInfo : frontInfoList) {
                    String ip = frontInfo.getIp();
                    boolean monitor = isMonitor(ip);
                    File backDir;
                    boolean multiPath = isMultiPath();
                    boolean multiDomain = isMultiDomain();
                    File tarDir = null;
                    String installPath = getInstallPath();
                    if (!multiPath && !multiDomain) {
                        backDir = new File(installPath + File.separator + "weapp_frontele_back");
                    } else {
                        File parentFile = new File(getBuildPath()).getParentFile().getParentFile();
                        backDir = new File(parentFile.getAbsolutePath() + File.separator + "weapp_multipath_backup");
                    }
                    // Multi-path writes into the second-level build tree; multi-domain and plain
                    // mode write into the normal build path.
                    if (isMultiPath()) {
                        File parentFile = new File(getBuildPath()).getParentFile();
                        tarDir = new File(parentFile.getAbsolutePath() + File.separator + "weapp_multipath_second" + getSecondevUrl() + "/build");
                    } else {
                        tarDir = new File(getBuildPath());
                    }
                    logger.info("reventFile，backDir to target" + backDir.getPath() + " " + tarDir.getPath());
                    if (monitor) {
                        // A local node with no backup directory has nothing to restore and is
                        // skipped.
                        if (Objects.isNull(backDir) || !backDir.exists()) {
                            continue;
                        }
                        if (backDir.exists()) {
                            for (File file : backDir.listFiles()) {
                                if (file.isDirectory()) {
                                    String tarFilePath = tarDir.getAbsolutePath() + File.separator + file.getName() + File.separator + INDEXHTML;
                                    String backIndex = file.getAbsolutePath() + File.separator + INDEXHTML;
                                    File file1 = new File(backIndex);
                                    if (file1.exists()) {
                                        if (isMultiPath()) {//多级转换
                                            String content = FileUtils.readFileToString(file1);
                                            String string = startMultiPathReplace(content);
                                            FileUtils.writeStringToFile(new File(tarFilePath), string);
                                        } else if (isMultiDomain()) {
                                            String content = FileUtils.readFileToString(file1);
                                            String string = startMultiPathReplace(content);
                                            FileUtils.writeStringToFile(new File(tarFilePath), string);
                                        } else {
                                            // After the overwrite the backup is renamed to index
                                            // plus a yyyyMMddHHmmss timestamp, so the next
                                            // triggerHtmlByModule finds no backup and takes a new
                                            // one from the restored live page.
                                            cn.hutool.core.io.FileUtil.copy(file1, new File(tarFilePath), true);//覆盖
                                            file1.renameTo(new File(file.getAbsolutePath() + File.separator + "index" + DateUtils.getFormatDateTime(new Date(), "yyyyMMddHHmmss") + ".html"));//备份文件需要重命名,根据时间戳改变
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // The remote rollback also receives the config params built for the layout
                        // module, plus the two directories.
                        Map<String, Object> params = getParams("layout", isMultiPath());
                        params.put("backDir", backDir.getAbsolutePath());
                        params.put("tarDir", tarDir.getAbsolutePath());
                        asyncRequest("triggerElerollback", frontInfo.getIp(), params);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-module version of reventFile with the same directory rules, both scoped to this
     * module. triggerHtmlByModule calls it when neither the module nor global has active elements.
     */
    public void reventFileByModule(String module) {//还原之前的文件
        try {
            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            if (Objects.nonNull(frontInfoList) && frontInfoList.size() > 0) {
                for (FrontInfo frontInfo : frontInfoList) {
                    String ip = frontInfo.getIp();
                    boolean monitor = isMonitor(ip);
                    File backDir;
                    File tarDir = null;
                    boolean multiPath = isMultiPath();
                    boolean multiDomain = isMultiDomain();
                    String installPath = getInstallPath();
                    if (!multiPath && !multiDomain) {
                        backDir = new File(installPath + File.separator + "weapp_frontele_back" + File.separator + module);
                    } else {
                        File parentFile = new File(getBuildPath()).getParentFile().getParentFile();
                        backDir = new File(parentFile.getAbsolutePath() + File.separator + "weapp_multipath_backup" + File.separator + module);
                    }
                    if (isMultiPath()) {
                        File parentFile = new File(getBuildPath()).getParentFile();
                        tarDir = new File(parentFile.getAbsolutePath() + File.separator + "weapp_multipath_second" + getSecondevUrl() + "/build" + File.separator + module);
                    } else {
                        tarDir = new File(getBuildPath() + File.separator + module);
                    }
                    logger.info("reventFileByModule，backDir to target" + backDir.getPath() + " " + tarDir.getPath());
                    if (monitor) {
                        if (Objects.isNull(backDir) || !backDir.exists()) {
                            continue;
                        }
                        if (backDir.exists()) {
                            String tarFilePath = tarDir.getAbsolutePath() + File.separator + INDEXHTML;
                            String backIndex = backDir + File.separator + INDEXHTML;
                            File file1 = new File(backIndex);
                            // A module that was never backed up is left as it is.
                            if (!file1.exists()) {
                                continue;
                            }
                            logger.info("backdir file : " + backIndex);
                            if (isMultiPath()) {
                                String content = FileUtils.readFileToString(file1);
                                String string = startMultiPathReplace(content);
                                FileUtils.writeStringToFile(new File(tarFilePath), string);
                            } else if (isMultiDomain()) {
                                String content = FileUtils.readFileToString(file1);
                                String string = startMultiPathReplace(content);
                                FileUtils.writeStringToFile(new File(tarFilePath), string);
                            } else {
                                cn.hutool.core.io.FileUtil.copy(file1, new File(tarFilePath), true);//覆盖
                                file1.renameTo(new File(backDir + File.separator + "index" + DateUtils.getFormatDateTime(new Date(), "yyyyMMddHHmmss") + ".html"));//备份文件需要重命名,根据时间戳改变
                            }
                        }
                    } else {
                        Map<String, Object> params = getParams("layout", isMultiPath());
                        params.put("backDir", backDir.getAbsolutePath());
                        params.put("tarDir", tarDir.getAbsolutePath());
                        asyncRequest("triggerElerollback", ip, params);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 功能: 判断是否本机
     */

    public static boolean isMonitor(String ip) {
        // Looks up the ip of the first machine_info row with a fixed machine_name on every call.
        // The given ip must not be null when a row exists, or equals throws; with no row, every ip
        // counts as remote.
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select ip from machine_info where machine_name = ?", new Object[]{"运维平台主节点"});
        if (Objects.nonNull(list) && list.size() > 0) {
            Map<String, Object> objectMap = list.get(0);
            String mIp = String.valueOf(objectMap.get("ip"));
            logger.info("isMonitor check " + ip + " " + mIp);
            if (ip.equals(mIp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the first global_config row into camelCase keys; SQL NULLs become "" except id and
     * enableWx. It returns null when base_project_path is null, and an empty object when the table
     * has no rows.
     */
    public JSONObject getMultiPathParam() {
        JSONObject params = new JSONObject();
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from global_config");
        if (Objects.nonNull(list) && list.size() > 0) {
            Map<String, Object> objectMap = list.get(0);
            Object baseProjectPath = objectMap.get("base_project_path");
            if (Objects.isNull(baseProjectPath)) {
                return null;
            }
            String fileTypes = nullToString(objectMap.get("file_types"));
            String name = nullToString(objectMap.get("name"));
            String publicUrlstatic = nullToString(objectMap.get("public_urlstatic"));
            String systemVerseion = nullToString(objectMap.get("system_verseion"));
            String publicUrlapi = nullToString(objectMap.get("public_urlapi"));
            String publicUrlfileSource = nullToString(objectMap.get("public_urlfile_source"));
            String title = nullToString(objectMap.get("title"));
            String publicDomainapi = nullToString(objectMap.get("public_domainapi"));
            String publicDomainstatic = nullToString(objectMap.get("public_domainstatic"));
            String isMultipath = nullToString(objectMap.get("is_multipath"));
            String isMultidomain = nullToString(objectMap.get("is_multidomain"));
            String wxScript = nullToString(objectMap.get("wx_script"));
            String wxScriptOld = nullToString(objectMap.get("wx_script_old"));
            String publicDomainfileEcode = nullToString(objectMap.get("public_domainfile_ecode"));
            String publicDomainfileLocale = nullToString(objectMap.get("public_domainfile_locale"));
            String publicDomainfileSource = nullToString(objectMap.get("public_domainfile_source"));
            // basePath is the configured project path plus /nginx/build, a copy of getBasePath's
            // plain-mode rule.
            params.put("basePath", baseProjectPath + File.separator + "nginx" + File.separator + "build");
            params.put("fileTypes", fileTypes);
            params.put("name", name);
            params.put("publicUrlstatic", publicUrlstatic);
            params.put("systemVerseion", systemVerseion);
            params.put("publicUrlfileSource", publicUrlfileSource);
            params.put("publicUrlapi", publicUrlapi);
            params.put("title", title);
            params.put("id", objectMap.get("id"));
            params.put("enableWx", objectMap.get("enable_wx"));
            params.put("publicDomainstatic", publicDomainstatic);
            params.put("publicDomainapi", publicDomainapi);
            params.put("isMultiPath", isMultipath);
            params.put("isMultiDomain", isMultidomain);
            params.put("wxScript", wxScript);//微信脚本
            params.put("wxScriptOld", wxScriptOld);//微信脚本
            params.put("publicDomainfileEcode", publicDomainfileEcode);
            params.put("publicDomainfileLocale", publicDomainfileLocale);
            params.put("publicDomainfileSource", publicDomainfileSource);
        }
        return params;
    }

    /**
     * Builds the request body for remote nodes. In multi-path mode it returns null when
     * base_project_path is null, the same rule as getMultiPathParam. buildPath, installPath and
     * multiPathFlag are always set.
     */
    public Map<String, Object> getParams(String module, boolean multiPathFlag) {
        Map<String, Object> params = new HashMap<>();
        if (multiPathFlag) {
            List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from global_config");
            if (Objects.nonNull(list) && list.size() > 0) {
                Map<String, Object> objectMap = list.get(0);
                Object baseProjectPath = objectMap.get("base_project_path");
                if (Objects.isNull(baseProjectPath)) {
                    return null;
                }
                String fileTypes = nullToString(objectMap.get("file_types"));
                String name = nullToString(objectMap.get("name"));
                String publicUrlstatic = nullToString(objectMap.get("public_urlstatic"));
                String systemVerseion = nullToString(objectMap.get("system_verseion"));
                String publicUrlapi = nullToString(objectMap.get("public_urlapi"));
                String publicUrlfileSource = nullToString(objectMap.get("public_urlfile_source"));
                String title = nullToString(objectMap.get("title"));
                String publicDomainapi = nullToString(objectMap.get("public_domainapi"));
                String publicDomainstatic = nullToString(objectMap.get("public_domainstatic"));
                String isMultipath = nullToString(objectMap.get("is_multipath"));
                String isMultidomain = nullToString(objectMap.get("is_multidomain"));
                String wxScript = nullToString(objectMap.get("wx_script"));
                String wxScriptOld = nullToString(objectMap.get("wx_script_old"));
                String publicDomainfileEcode = nullToString(objectMap.get("public_domainfile_ecode"));
                String publicDomainfileLocale = nullToString(objectMap.get("public_domainfile_locale"));
                String publicDomainfileSource = nullToString(objectMap.get("public_domainfile_source"));
                params.put("fileTypes", fileTypes);
                params.put("name", name);
                params.put("publicUrlstatic", publicUrlstatic);
                params.put("systemVerseion", systemVerseion);
                params.put("publicUrlfileSource", publicUrlfileSource);
                params.put("publicUrlapi", publicUrlapi);
                params.put("title", title);
                params.put("id", objectMap.get("id"));
                params.put("enableWx", objectMap.get("enable_wx"));
                params.put("publicDomainstatic", publicDomainstatic);
                params.put("publicDomainapi", publicDomainapi);
                params.put("isMultiPath", isMultipath);
                params.put("isMultiDomain", isMultidomain);
                params.put("wxScript", wxScript);//微信脚本
                params.put("wxScriptOld", wxScriptOld);//微信脚本
                params.put("publicDomainfileEcode", publicDomainfileEcode);
                params.put("publicDomainfileLocale", publicDomainfileLocale);
                params.put("publicDomainfileSource", publicDomainfileSource);
            }
        } else {
            // Without multi-path only the two domain values are passed on, and only when they are
            // non-empty.
            String multiDOmain = getMultiDOmain();
            if (StringUtils.isNotEmpty(multiDOmain)) {
                params.put("publicDomainstatic", multiDOmain);
            }
            String publicDomainfileEcode = getMultiEcodeDomain();
            if (StringUtils.isNotEmpty(publicDomainfileEcode)) {
                params.put("publicDomainfileEcode", publicDomainfileEcode);
            }
        }
        params.put("buildPath", getBuildPath());
        params.put("installPath", getInstallPath());
        params.put("multiPathFlag", multiPathFlag);
        // A named module gets its own active row as moduleData or, failing that, the global row
        // labelled "global"; with neither, both keys are left out.
        if (StringUtils.isNotEmpty(module)) {
            String sql = "select * from module_ele_config where module = ? and (titlebefore != '' or noscriptbefore != '' or scriptafter != '' or uibefore != '' or codedel != '' ) ";
            List<Map<String, Object>> map = jdbcTemplate.queryForList(sql, module);
            if (CollectionUtil.isNotEmpty(map)) {
                logger.info(">>>>>> " + sql);
                params.put("module", module);
                params.put("moduleData", JSONObject.toJSONString(map));
            } else {
                module = "global";
                List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, module);
                if (CollectionUtil.isNotEmpty(maps)) {
                    logger.info(">>>>>> " + sql);
                    params.put("module", module);
                    params.put("moduleData", JSONObject.toJSONString(maps));
                }
            }
        } else {
            // With no module, every active row, global and per-module, goes out together under
            // module "global".
            String sql = "select * from module_ele_config where (titlebefore != '' or noscriptbefore != '' or scriptafter != '' or uibefore != '' or codedel != '' )";
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
            if (CollectionUtil.isNotEmpty(maps)) {
                params.put("module", "global");
                params.put("moduleData", JSONObject.toJSONString(maps));
            }

        }
        return params;
    }

    /**
     * Runs the post on the pool and returns at once. The worker checks isMonitor again and posts
     * nothing for the local node. Each post may wait up to ten minutes.
     */
    public void asyncRequest(String action, String ip, Map<String, Object> newParams) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                logger.info("<<<<<<< asyncRequest : " + action + JSONObject.toJSONString(newParams));
                boolean monitor = isMonitor(ip);
                if (!monitor) {
                    try {
                        HttpClient.doPostSecurityByIp(action, "e-monitor-robot-e10", ip, newParams, 10 * 60 * 1000, 5000);
                    } catch (Exception e) {
                        // Only the two apply actions carry a taskid, and a failure marks every row
                        // of that task "2", not just this node's.
                        if (action.equals("triggerEleByModule") || action.equals("triggerEleByGlobal")) {
                            updateTaskInfo(newParams.get("taskid").toString(), "2");
                        }
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * True when any global_config row has a non-empty public_urlstatic; a query error counts as
     * false.
     */
    public static boolean isMultiPath() {
        try {
            List<Map<String, Object>> list = jdbcTemplate.queryForList("select public_urlstatic from global_config where public_urlstatic != ''");
            if (Objects.nonNull(list) && list.size() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the module's own row or the global row has any element set; errors count as false.
     */
    public static boolean isFrontEle(String module) {
        try {
            String sql = "select * from module_ele_config where (titlebefore != '' or noscriptbefore != '' or scriptafter != '' or uibefore != '' or codedel != '' ) and module in ('global',?)";
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, module);
            if (maps == null || maps.size() <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same rule as isMultiPath, but on public_domainstatic.
     */
    public static boolean isMultiDomain() {
        try {
            List<Map<String, Object>> list = jdbcTemplate.queryForList("select public_domainstatic from global_config where public_domainstatic != ''");
            if (Objects.nonNull(list) && list.size() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first row's public_urlstatic without filtering empty values, or "" when there
     * are no rows or the query fails. Callers append it directly to a path.
     */
    public static String getSecondevUrl() {
        try {
            List<String> list = jdbcTemplate.queryForList("select public_urlstatic from global_config", String.class);
            if (Objects.nonNull(list) && list.size() > 0) {
                return list.get(0);
            }
            return "";
        } catch (Exception e) {
            logger.info(">>>>>>getSecondevUrlerror");
            return "";
        }
    }

    /**
     * First row's public_domainstatic, or "" when there is no row or the query fails; getParams
     * passes it on only if it is non-empty.
     */
    public static String getMultiDOmain() {
        try {
            List<String> list = jdbcTemplate.queryForList("select public_domainstatic from global_config", String.class);
            if (Objects.nonNull(list) && list.size() > 0) {
                return list.get(0);
            }
            return "";
        } catch (Exception e) {
            logger.info(">>>>>>>getMultiDOmain error");
            return "";
        }
    }

    /**
     * Same lookup for public_domainfile_ecode; on error it logs the same text as getMultiDOmain.
     */
    public static String getMultiEcodeDomain() {
        try {
            List<String> list = jdbcTemplate.queryForList("select public_domainfile_ecode from global_config", String.class);
            if (Objects.nonNull(list) && list.size() > 0) {
                return list.get(0);
            }
            return "";
        } catch (Exception e) {
            logger.info(">>>>>>>getMultiDOmain error");
            return "";
        }
    }

    //新增任务记录，state不为空时更新任务状态
    public void addTaskInfo(String taskId, String ip, String state, String module) {
        // Insert with a generated id and state "0"; with a state given, every row for this node
        // and task is updated instead.
        if (StringUtils.isEmpty(state)) {
            long generate = IdGenerator.generate();
            String addSql = "insert into module_ele_task (id,node_ip,taskid,state,create_time,module) values(?,?,?,?,?,?)";
            jdbcTemplate.update(addSql, generate, ip, taskId, "0", weaver.monitor.util.DateUtils.getFormatDateTime(new Date()), module);
        } else {
            String updateSql = "update module_ele_task set state = ? where node_ip = ? and taskid = ?";
            jdbcTemplate.update(updateSql, state, ip, taskId);
        }
    }

    public void updateTaskInfo(String taskId, String state) {
        // Sets every node's row for the task to the same state.
        String updateSql = "update module_ele_task set state = ? where taskid = ?";
        jdbcTemplate.update(updateSql, state, taskId);
    }

    /**
     * Rewrites a page for multi-path or multi-domain from the current global_config. The window.*
     * script from replaceMetaString is passed in so it can be placed before </head>. If the config
     * is null, startReplaceEle's catch returns the content unchanged.
     */
    public String startMultiPathReplace(String content) {
        //获取全局配置
        JSONObject configJson = getMultiPathParam();
        Map<String, String> configMap = config2map(configJson);
        String scriptString = replaceMetaString(configMap);
        // OperateType.groupOperate combines flags 1, 2, 4 and 8; startReplaceEle tests the result
        // with isDomain, isSecondUrl, isTitle and isWx.
        int operate = OperateType.groupOperate(1, 2, 4, 8);
        String string = startReplaceEle(content, configJson, scriptString, operate);
        return string;
    }

    // 开始替换元素
    public String startReplaceEle(String currentCodeContent, JSONObject configJson, String scriptString, int operateType) {
        String fileType = "html";//类型，只处理html
        String targetCodeContent;
        //1、判断内容是否为空
        try {
            // Null or empty content is returned as given.
            if (!StringUtils.isNotEmpty(currentCodeContent)) {
                logger.info("内容为空");
                return currentCodeContent;
            }
            targetCodeContent = currentCodeContent;
            if (OperateType.isDomain(operateType) || OperateType.isSecondUrl(operateType)) {
                targetCodeContent = replaceDomainAndUrl(currentCodeContent, fileType, configJson, scriptString, operateType);
            }
            if (OperateType.isTitle(operateType)) { //修改title
                // Replaces every single-line <title>…</title> with the configured title.
                // quoteReplacement makes "$" or "\" in the title literal, not group references.
                if (StringUtils.isNotBlank(configJson.getString("title"))) targetCodeContent = targetCodeContent
                        .replaceAll("<title>(.*?)</title>", "<title>" + Matcher.quoteReplacement(configJson.getString("title")) + "</title>");
            }
            //3、处理资源地址中的版本
            Pattern M2 = Pattern.compile("((src|href)=\"(.*?)\")|(url\\((.*?)\\))", Pattern.DOTALL);
            targetCodeContent = FileSplitActionNew.transformUrlVersion(targetCodeContent, M2);
            if (OperateType.isWx(operateType)) {

                // 清理微信相关js引用
                if (String.valueOf(0).equals(configJson.getString("enableWx"))) {
                    // enableWx "0" removes every tag matched by cleanWxJS.
                    targetCodeContent = cleanWxJS(targetCodeContent);
                }

                if (String.valueOf(1).equals(configJson.getString("enableWx"))) {
                    String wxScript = configJson.getString("wxScript");
                    String wxScriptOld = configJson.getString("wxScriptOld");
                    String wxScriptString = "<script src=\"https://res.wx.qq.com/open/js/jweixin-1.0.0.js\" defer=\"defer\" referrerpolicy=\"origin\"></script><script src=\"https://open.work.weixin.qq.com/wwopen/js/jwxwork-1.0.0.js\" defer=\"defer\" referrerpolicy=\"origin\"></script>";
                    // The default tags and the old configured script are removed before inserting,
                    // so repeated runs do not leave several copies.
                    targetCodeContent = targetCodeContent.replace(wxScriptString, "");
                    if (StringUtils.isNotEmpty(wxScriptOld)) {
                        targetCodeContent = targetCodeContent.replace(wxScriptOld, "");
                    }
                    if (StringUtils.isNotEmpty(wxScript)) {
                        // A configured wxScript replaces the default pair of tags, and it goes
                        // before </head>.
                        wxScriptString = wxScript;
                    }
                    //4、插入</head>前面
                    int index;
                    if (StringUtils.isNotBlank(targetCodeContent) && (index = targetCodeContent.indexOf("</head>")) > -1) {
                        targetCodeContent = new StringBuilder(targetCodeContent).insert(index, wxScriptString).toString();
                    }
                }
            }
        } catch (Exception e) {
            logger.info("error" + e.getMessage());
            return currentCodeContent;
        }
        return targetCodeContent;
    }

    /**
     * 将静态文件的路径替换为二级域名地址
     *
     * @param currentCodeContent 文件内容
     * @param fileType           文件类型
     * @param configJson         配置
     * @param scriptString       脚本内容
     */
    public String replaceDomainAndUrl(String currentCodeContent, String fileType, JSONObject configJson, String scriptString, int operateType) {
        String targetCodeContent;//1、将/api地址或相对路径JS文件的路径替换为二级域名地址
        // Both src/href values and CSS url(...) references go to transformGlobal.
        Pattern M2 = Pattern.compile("((src|href)=\"(.*?)\")|(url\\((.*?)\\))", Pattern.DOTALL);
        String globalNeedReplacePath = "";
        // The prefix is the static domain followed by the static URL when both flags are set: "D"
        // and "/p" give "D/p". With neither it is "".
        if (OperateType.isDomain(operateType)) {
            globalNeedReplacePath += FileUtil.null2String(configJson.getString("publicDomainstatic")).trim();
        }
        if (OperateType.isSecondUrl(operateType)) {
            globalNeedReplacePath += FileUtil.null2String(configJson.getString("publicUrlstatic")).trim();
        }
        targetCodeContent = FileSplitActionNew.transformGlobal(currentCodeContent, M2, globalNeedReplacePath);
        //2、判断文件格式
        if ("htm".equalsIgnoreCase(fileType) || "html".equalsIgnoreCase(fileType)) {
            //2.1去掉html中已有的window.public脚本标签
            targetCodeContent = targetCodeContent.replaceFirst("<script typescript=\"javascript\">window.public(.*?)\";</script>", "");
            int index;
            // Inserted only when non-blank and not already present, and only if the page has a
            // </head>.
            if (StringUtils.isNotBlank(scriptString) && StringUtils.isNotBlank(targetCodeContent) && !targetCodeContent.contains(scriptString)) {
                //3、插入</head>前面
                if ((index = targetCodeContent.indexOf("</head>")) > -1) {
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(index, scriptString).toString();
                }
            }
        }
        return targetCodeContent;
    }

    public String cleanWxJS(String content) {
        try {
            // Each pattern runs from the opening script src up to the shared defer/referrerpolicy
            // closing part, so any version between them matches.
            String wxPattern = "(<script src=\"https://res.wx.qq.com/open/js/jweixin)(.*?)(defer=\"defer\" referrerpolicy=\"origin\"></script>)";
            String wxwPattern = "(<script src=\"https://open.work.weixin.qq.com/wwopen/js/jwxwork)(.*?)(defer=\"defer\" referrerpolicy=\"origin\"></script>)";
            Pattern wxp = Pattern.compile(wxPattern);
            Matcher wxMatcher = wxp.matcher(content);
            // The matcher walks the string as it was when matcher() was called; each matched text
            // is removed everywhere from the updated copy.
            while (wxMatcher.find()) {
                String text = wxMatcher.group();
                content = content.replace(text, "");
            }
            Pattern wwp = Pattern.compile(wxwPattern);
            Matcher wxwMatchers = wwp.matcher(content);
            while (wxwMatchers.find()) {
                String text = wxwMatchers.group();
                content = content.replace(text, "");
            }
        } catch (Exception e) {
            logger.info("cleanWxJS error" + e.getMessage());
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Turns the map into one script tag of window assignments: {window.publicUrlstatic: "/a"}
     * gives <script typescript="javascript">window.publicUrlstatic="/a";</script>. An empty map
     * gives "", and HashMap decides the order of the assignments.
     */
    public String replaceMetaString(Map<String, String> metaMap) {
        StringBuilder script = new StringBuilder();
        if (CollectionUtil.isNotEmpty(metaMap)) {
            script.append("<script typescript=\"javascript\">");
            for (Map.Entry<String, String> entry : metaMap.entrySet()) {
                script.append(entry.getKey()).append("=\"").append(entry.getValue()).append("\";");
            }
            script.append("</script>");
        }
        return script.toString();
    }

    // 获取插入元素
    public Map<String, String> config2map(JSONObject configJson) {
        Map<String, String> map = new HashMap<>();
        if (configJson != null) {
            addMapIfNotEmpty(map, "window.publicDomainstatic", configJson.getString("publicDomainstatic"));
            addMapIfNotEmpty(map, "window.publicUrlstatic", configJson.getString("publicUrlstatic"));
            addMapIfNotEmpty(map, "window.publicDomainfileLocale", configJson.getString("publicDomainfileLocale"));
            addMapIfNotEmpty(map, "window.publicDomainfileSource", configJson.getString("publicDomainfileSource"));
            addMapIfNotEmpty(map, "window.publicDomainfileEcode", configJson.getString("publicDomainfileEcode"));
            addMapIfNotEmpty(map, "window.publicDomainapi", configJson.getString("publicDomainapi"));
            addMapIfNotEmpty(map, "window.publicUrlapi", configJson.getString("publicUrlapi"));
            addMapIfNotEmpty(map, "window.publicUrl", configJson.getString("publicUrl"));
            addMapIfNotEmpty(map, "window.publicUrlfileSource", configJson.getString("publicUrlfileSource"));
            addMapIfNotEmpty(map, "window.publicUrllinkOrigin", configJson.getString("publicUrllinkOrigin"));
        }
        return map;
    }

    public void addMapIfNotEmpty(Map<String, String> map, String key, String value) {
        if (StringUtils.isNotEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * Returns module to {node ip → state} for the newest task row of each module on each node,
     * going by the largest create_time string. If there is no front-end info, the loop throws and
     * an empty map is returned.
     */
    public Map<String, Map> taskState() {
        Map<String, Map> maps = new HashMap<>();
        try {
            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            for (FrontInfo frontInfo : frontInfoList) {
                String ip = frontInfo.getIp();
                String sql = "SELECT t1.* FROM module_ele_task t1 INNER JOIN (    SELECT module, MAX(create_time) AS max_create_time     FROM module_ele_task where node_ip = '" + ip + "'    GROUP BY module) t2 ON t1.module = t2.module AND t1.create_time = t2.max_create_time";
                List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
                if (list != null && list.size() > 0) {
                    // Rows for the same module from different nodes are merged into one inner map;
                    // a tie on create_time for one node keeps the last row read.
                    for (Map map1 : list) {
                        String module = map1.get("module").toString();
                        if (maps.containsKey(module)) {
                            Map map = maps.get(module);
                            map.put(map1.get("node_ip"), map1.get("state"));
                            maps.put(module, map);
                        } else {
                            Map map = new HashMap();
                            map.put(map1.get("node_ip"), map1.get("state"));
                            maps.put(module, map);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return maps;
    }

    /**
     * First node's install path, or "" when there are no nodes; every node is treated as having
     * this path.
     */
    public static String getInstallPath() {
        String basePath = "";
        List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
        if (frontInfoList != null && frontInfoList.size() > 0) {
            basePath = frontInfoList.get(0).getInstallPath();
        }
        return basePath;
    }

    /**
     * First node's build path, or "" when there are no nodes; used for every node in the local and
     * remote paths.
     */
    public static String getBuildPath() {
        String basePath = "";
        List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
        if (frontInfoList != null && frontInfoList.size() > 0) {
            basePath = frontInfoList.get(0).getBuildPath();
        }
        return basePath;
    }

    /**
     * Re-applies every module that has active config of its own, each with a fresh task id. type
     * starts at "1" and changes to "0" only when a module named "global" comes up, and it stays
     * "0" for the modules after it.
     */
    public void triggerFontAll() {
        String type = "1";
        List<String> list = jdbcTemplate.queryForList("SELECT module FROM module_ele_config where (titlebefore != '' or noscriptbefore != '' or scriptafter != '' or uibefore != '' or codedel != '' ) and type = 1", String.class);
        if (Objects.nonNull(list)) {
            for (String module : list) {
                if ("global".equals(module)) {
                    type = "0";
                }
                String taskId = String.valueOf(IdGenerator.generate());
                triggerInsert(type, taskId, module);
            }
        }
    }
}
