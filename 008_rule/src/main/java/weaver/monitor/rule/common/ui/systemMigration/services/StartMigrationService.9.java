package weaver.monitor.rule.common.ui.systemMigration.services;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallContainerService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class StartMigrationService {

    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    public MigrationWsUtil wsUtil = null;

    public static List<String> bakTableList = new ArrayList<>();

    private static boolean flag;

    private static String appProperties;

    private static String check_migration_table_sql;

    public boolean closeNacosAuth(){
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
        if(infoList.size()>0) {
            // only the first nacos instance is handled
            for (ServerInfo info : infoList) {
                String machineId = info.getMachineInfo().getId();
                String appProFilePath = info.getInstallPath() + File.separator + "conf" + File.separator + "application.properties";
                // Only the machine with this fixed id has its nacos file edited in place; any
                // other machine is asked to make the change through the agent call below.
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                    File file = new File(appProFilePath);
                    // A missing file aborts before anything is written, and nacos is not
                    // restarted.
                    if(!file.exists()){
                        SystemMigrationLogger.info("nacos配置文件不存在，无法关闭nacos的鉴权");
                        return false;
                    }
                    Properties properties = PropUtil.getProperties(file);
                    properties.setProperty("nacos.core.auth.caching.enabled","false");
                    properties.setProperty("nacos.core.auth.enabled","false");
                    // The file is written before the stop/start below, so the restarted nacos
                    // process starts with the changed settings.
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(properties));
                    boolean closeFlag = closeServer(info);
                    if(closeFlag){
                        SystemMigrationLogger.info("停止nacos服务成功，开始启动nacos服务");
                        boolean flag = new ZipFolderService().startServer(info);
                        if(flag){
                            SystemMigrationLogger.info("启动nacos服务成功");
                            return true;
                        }else{
                            SystemMigrationLogger.info("启动nacos服务失败，请联系管理员处理");
                            // wsUtil stays null until a caller assigns it, and this failure path
                            // dereferences it.
                            wsUtil.sendWsMessage("启动nacos服务失败，请联系管理员处理" ,0);
                        };
                        SystemMigrationLogger.info("关闭nacos的鉴权成功");
                    }else{
                        SystemMigrationLogger.info("停止nacos服务失败，请联系管理员处理");
                        wsUtil.sendWsMessage("停止nacos服务失败，请联系管理员处理" ,0);
                    }
                    // Once the settings are changed, this returns true even if the stop or start
                    // failed; those failures are reported only through the log and the websocket
                    // message.
                    return true;
                }else{
                    Map<String, Object> map = new HashMap<>();
                    map.put("appProFilePath", appProFilePath);
                    // The two timeouts are 1000*60*60*6 = 21,600,000 ms (6 h) and 1000*15 = 15,000
                    // ms (15 s).
                    String respon = HttpClient.doPostSecurity("closeNacosAuthByMigration", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 1000 * 60 *60 * 6, 1000 * 15);
                    SystemMigrationLogger.info("调用代理节点关闭鉴权返回值:" + respon);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    // Only status "1" counts as success; a null parse result or any other status
                    // leaves nacos untouched and returns false.
                    if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                        SystemMigrationLogger.info("关闭nacos的鉴权成功，开始重启nacos服务");
                        boolean closeFlag = closeServer(info);
                        if(closeFlag){
                            SystemMigrationLogger.info("停止nacos服务成功，开始启动nacos服务");
                            boolean flag = new ZipFolderService().startServer(info);
                            if(flag){
                                SystemMigrationLogger.info("启动nacos服务成功");
                                return true;
                            }else{
                                SystemMigrationLogger.info("启动nacos服务失败，请联系管理员处理");
                                wsUtil.sendWsMessage("启动nacos服务失败，请联系管理员处理" ,0);
                            };
                            SystemMigrationLogger.info("关闭nacos的鉴权成功");
                        }else{
                            SystemMigrationLogger.info("停止nacos服务失败，请联系管理员处理");
                            wsUtil.sendWsMessage("停止nacos服务失败，请联系管理员处理" ,0);
                        }
                        return true;
                    }else{
                        SystemMigrationLogger.info("关闭nacos的鉴权失败，原因:"+(null == jsonObject ? null : jsonObject.getString("message")));
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any exception from stopServer is logged and reported as false, so callers cannot tell a
     * thrown error from a refused stop.
     */
    public boolean closeServer(ServerInfo info){
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("id", info.getId());
        boolean restartRes = false;
        try{
            restartRes = ServerAction.getInstance().stopServer(requestBody);

        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("迁移停服抛出异常:"+e.toString());
        }
        return restartRes;
    }

    /**
     * Returns false when the map file is absent. Machines whose server name has no entry keep
     * their current db_id. Only IOException is caught here.
     */
    private boolean serverNameDBidHandler() {
        if (!new File(ZipFolderService.SERVERNAME_DBID_MAP).exists()) {
            return false;
        }
        JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
        try {
            String s = XcUtils.readContent2String(ZipFolderService.SERVERNAME_DBID_MAP);
            HashMap serverNameDbidMap = (HashMap) JSONUtil.toBean(s, HashMap.class);
            List<ServerMachine> allInUse = ServerMachineManager.getInstance().getAllInUse();
            for (ServerMachine serverMachine : allInUse) {
                String serverName = serverMachine.getServerName();
                Object dbid = serverNameDbidMap.get(serverName);
                if (dbid == null) {
                    continue;
                }
                jdbcTemplate.update("update server_machine set db_id = ? where id = ?", dbid, serverMachine.getId());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation", "", "db_id替换异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * The first unfinished step decides the message, checked in this order: around services,
     * microservices, then nacos config.
     */
    public String getMigrationStatus(){
        MigrationResult result = MigrationResult.get();

        if (!result.isSuccess()) {
            if (!result.getAround()) {
                String taskId = result.getTaskId();
                // Status 4 counts as finished, matching the rule in installAroundSucc.
                String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
                List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
                List<Object> server_machine = maps.stream().map(m -> m.get("server_name")).collect(Collectors.toList());
                return "继续安装周边服务" + server_machine;
            }else if (!result.getServer()){
                return "微服务迁移失败，继续迁移安装";
            }else  if (!result.getConfig()){
                return  "nacos配置导入失败，继续导入";
            }
        }
        return "迁移成功";
    }

    private boolean fixDbConfig(String taskId) {
        // Platforms other than XC skip this step and count it as success.
        if (PlatformConfigHelper.isNotXC()) {
            return true;
        }
        try {
            showMsg("开始处理数据库连接串信息");
            InstallMicroService installMicroService = new InstallMicroService();
            boolean updatenacos = installMicroService.updatenacos(taskId);
            if (!updatenacos) {
                return true;
            }
            showMsg("迁移数据库配置失败");
            return false;
        } catch (Exception e) {
            showMsg("跳过 迁移数据库配置失败" + e.getMessage());
            return false;
        } finally {
            showMsg("处理数据库连接串信息结束");
        }
    }

    private boolean fixBuild() {
        try {
            // Runs only for XC around-container deployments that are not Tomcat-based. Every other
            // case returns false, so false means either skipped or failed.
            if (!EnvHelper.isAroundContainer() || !PlatformConfigHelper.isXC() || PlatformConfigHelper.isServicesTomcat()) {
                return false;
            }
            showMsg("开始恢复容器周边nginx的build文件");
            Map<String, Object> serverMapByName = ServerMachineManager.getInstance().getByServerName("nginx");
            if (serverMapByName == null) {
                showMsg("未查询到容器周边nginx");
                return false;
            }
            String installPath = (String) serverMapByName.get("installPath");
            String machineIdByName = (String) serverMapByName.get("machineId");
            String ip = (String)serverMapByName.get("ip");
            if (StringUtils.isBlank(installPath)) {
                showMsg("容器周边nginx安装目录为空");
                return false;
            }
            File[] files = new File(InstallConstant.TRANSFER_DIR).listFiles((f) -> f.getName().contains("build_for_migration_only"));
            if (files == null || files.length == 0) {
                showMsg(InstallConstant.TRANSFER_DIR + "未找到build文件");
                return false;
            }
            // Only the first matching file is used. File.listFiles gives no order, so with several
            // build files the choice is not fixed.
            File build = files[0];
            String zipName = build.getName();
            String remoteFilePath = installPath + "/" + zipName;
            // The zip is copied into installPath so the unzip below can run in that directory with
            // the bare file name.
            XcShellUtils.sendFileRemote(ip, build.getAbsolutePath(), installPath);
            // unzip -o overwrites existing files without prompting.
            XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + ";unzip -o " +zipName);
            showMsg("容器周边nginx解压build文件结果" + result.isSuccess());
            return result.isSuccess();
        } catch (Exception e) {
            LogUtil.writeLog("xcMigation", "", XcUtils.getExceptionString(e));
            showMsg("fixBuild 异常 " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns false when the environment is not all-container, the same value it returns when the
     * install fails.
     */
    private boolean makeImages(String taskId) {
        boolean succ = false;
        try {
            if (EnvHelper.isAllContainer()) {
                // The task is marked container=1 before the docker install, so the mark stays even
                // if the install fails.
                updatecontainer(taskId);
                showMsg("开始安装docker");
                succ = new InstallContainerService().installDocker(taskId);
                showMsg("安装docker结果" + succ);
            }
        } catch (Exception e) {
            showMsg("执行makeImages异常" + XcUtils.getExceptionString(e));
        }
        return succ;
    }

    public void updatecontainer(String taskId){
        String sql = "update server_install_task  set container=1  where deleted = 0 and task_id = ?";
        jdbcTemplate.update(sql,taskId);
    }

    /**
     * True when no undeleted around_server row for the task has a status other than 4, including
     * when the task has no rows at all.
     */
    private boolean installAroundSucc(String taskId) {
        String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
        return CollectionUtils.isEmpty(maps);
    }


    /**
     * Only the first nacos row is checked. Alive means its port is in use at that ip, and a null
     * port throws here.
     */
    private boolean isNacosAlive() {
        List<Map<String, Object>> list = AroundServerManager.getInstance().queryByType("nacos");
        if (CollectionUtils.isEmpty(list)) {
            showMsg("around_server表中未查询到数据");
            return false;
        }
        Map<String, Object> dataMap = list.get(0);
        Object ip = dataMap.get("ip");
        Object port = dataMap.get("port");
        return  XcUtils.isPortUsing((String) ip, Integer.parseInt(port.toString()));
    }
    public static boolean checkHaveMigrationTable(){
        try {
            List<Map<String,Object>> list = jdbcTemplate.queryForList(check_migration_table_sql);
            if(null!=list && list.size()>0){
                int totalNum = Integer.parseInt(""+list.get(0).get("totalNum"));
                if(totalNum<0){
                    return false;
                }
                return true;
            }
            return false;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A table counts as present when the count query runs. Any exception, a missing table
     * included, yields false. tableName goes into the SQL text as is, so it must be a plain table
     * identifier.
     */
    public static boolean checkHastabl(String tableName){
        try {
            String checkSql = "select count(1) as totalNum from "+tableName;
            List<Map<String,Object>> list = jdbcTemplate.queryForList(checkSql);
            if(null!=list && list.size()>0){
                int totalNum = Integer.parseInt(""+list.get(0).get("totalNum"));
                if(totalNum<0){
                    return false;
                }
                return true;
            }
            return false;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Moves existing backups aside so the next bakBasicData creates fresh ones instead of skipping
     * them. For example, t_migration becomes t_migration_<uuid>. An exception stops the remaining
     * tables.
     */
    public static void renameMigrationTable(String migrationUuid){
        try {
            for(String table : bakTableList){
                String bakTableName = table+"_migration";
                if(checkHastabl(bakTableName)){
                    SystemMigrationLogger.info("已有该表，重命名"+bakTableName);
                    String renmaeSql = "rename table "+bakTableName+" to "+bakTableName+"_"+migrationUuid;
                    jdbcTemplate.execute(renmaeSql);
                    SystemMigrationLogger.info("重命名语句执行成功:"+renmaeSql);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("迁移打包服务renameMigrationTable抛出异常:"+e.toString());
        }
    }

    /**
     * Rows are deleted only when the backup reports success. With an empty bakTableList nothing is
     * deleted, but the preInstall and deploy-type updates below still run.
     */
    public synchronized void bakAndClearBasicData(){
        if(bakBasicData()){
            SystemMigrationLogger.info("数据表备份成功，开始清理基础数据");
            for(String table : bakTableList){
                String deleteSql = " delete from "+table+" where 1=1";
                try {
                    jdbcTemplate.execute(deleteSql);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("删除基础表语句抛出异常:"+e.toString());
                }
            }
            // These four deletes share one try, so a failure skips the rest; the logged sql shows
            // which one failed.
            String sql = " delete from server_install where server_name = 'weaver-serverless' ";
            try{
                jdbcTemplate.execute(sql);
                sql = "delete from server_log_length where 1=1 ";
                jdbcTemplate.execute(sql);
                sql = " delete from warning_message where 1=1";
                jdbcTemplate.execute(sql);
                sql = " delete from event_info where 1=1 ";
                jdbcTemplate.execute(sql);
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("删除基础表语句抛出异常:"+e.toString()+"?/sql:"+sql);
            }
        }

        // This reset runs whether or not the backup and cleanup took place.
        String preInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "preInstall");
        if (StringUtils.equals(preInstall,"1")) {
            PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "preInstall", "0");
        }

        // The file and the in-memory flag are both set, so the new deploy type applies right away
        // in this process and persists in app.properties.
        if (PlatformConfigHelper.isXC() && !PlatformConfigHelper.isNewDeployType()) {
            String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
            PropUtil.putSafeProperties(appProperties, "newDeployType", "true");
            PlatformConfigHelper.newDeployType = true;
        }
    }
    /**
     * An existing _migration table is kept, not replaced, so a rerun keeps the first snapshot. An
     * empty list returns false, which also blocks the cleanup in bakAndClearBasicData.
     */
    public synchronized boolean bakBasicData() {
        if (bakTableList.size() > 0) {
            boolean bakFlag = true ;
            for (String table : bakTableList) {
                String bakTableName = table + "_migration";
                String bakSql = "";
                if (checkHastabl(bakTableName)) {
                    SystemMigrationLogger.info("已有该表，不重复命名" + bakTableName);
                    continue;
                } else {
                    // H2 needs AS in CREATE TABLE ... SELECT; the other branch uses the form
                    // without AS.
                    if (JdbcTemplateUtil.DataBaseName.isH2()) {
                        bakSql = "create table " + bakTableName + " AS select * from " + table;
                    } else {
                        bakSql = "create table " + bakTableName + " select * from " + table;
                    }
                }

                try {
                    jdbcTemplate.execute(bakSql);
                    SystemMigrationLogger.info("备份表" + table + "成功");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed create may leave a partial table, so it is dropped and the create
                    // retried once. A second failure makes the overall result false, but the loop
                    // goes on to the remaining tables.
                    SystemMigrationLogger.info("备份基础数据出现异常:" + e.toString() + "//尝试删除表重试备份");
                    String dropSql = " drop table " + bakTableName;
                    try {
                        jdbcTemplate.execute(dropSql);
                        jdbcTemplate.execute(bakSql);
                        SystemMigrationLogger.info("重试备份表成功:" + table);
                    } catch (Exception es) {
                        es.printStackTrace();
                        SystemMigrationLogger.info("二次尝试备份表失败:" + es.toString());
                        bakFlag = false;
                    }
                }
            }
            SystemMigrationLogger.info("备份表动作结束");
            return bakFlag;
        }
        return false;
    }

}
