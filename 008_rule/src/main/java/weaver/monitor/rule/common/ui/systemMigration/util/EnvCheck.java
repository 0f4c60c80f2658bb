/*
 * Runs the checks and repairs that gate a full-system migration. Static helpers query the
 * monitoring database through one shared Spring JdbcTemplate, read the machine and server
 * registries, call agents on other machines over HTTP, and read switch values from
 * manualEnv.properties in the external config directory. Boolean checks return false on the first
 * failing item and, in most methods, on any exception, after logging the reason through
 * SystemMigrationLogger; string checks return "success" or a message to show. Shared mutable
 * statics are flagCopyNodeFs, read by checkTaskFromMigration, and updateConnectionDbSql, which
 * fixServerMachineDbid overwrites before confirming its repair through checkServerMachineDbId.
 */
package weaver.monitor.rule.common.ui.systemMigration.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.StartMigrationService;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.DiskUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.UtilShell;

/**
 * Holds only static members and no instance state, so every caller shares the same JdbcTemplate,
 * SQL strings and flags.
 */
public class EnvCheck {

    /**
     * Install root with a trailing separator. The paths below are built by plain concatenation
     * onto it, so appending "migration" gives <root>/migration with no extra separator needed.
     */
    public static final String emonitorRootPath = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator);
    /**
     * Resolved once, when the class is first loaded. Every query in this class runs through this
     * single instance.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 校验是否是单体单机
     */
    public static boolean checkSingleStandMethod() {

        // Standalone is decided in two steps: first by the installer's recorded success task, then
        // by the machine count.
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        SystemMigrationLogger.info("利用查到的successTaskId查询：" + taskId);
        if (ServiceUtil.isQuickSingleAlone(taskId)) {
            SystemMigrationLogger.info("ServiceUtil.isQuickSingleAlone返回是单体单机");
            return true;
        }
        // Any registry with exactly one machine counts as standalone. The machine's address itself
        // is not examined, whatever the log text says.
        List<MachineInfo> info = MachineInfoManager.getInstance().getAllMachinInfo();
        if (info.size() == 1) {
            SystemMigrationLogger.info("只有一个节点且是127.0.0.1，是单体单机");
            return true;
        }
        return false;
    }

    /**
     * 校验所有服务器的磁盘空间是否足够
     *
     * @param minSpace 最小空间
     * @return 磁盘空间是否充足
     */
    public static boolean checkAllServerInfo(Double minSpace, List<ServerInfo> infoList) {

        // Stays true. Each failure returns early, so reaching the end means every checked server
        // passed.
        boolean flag = true;

        for (ServerInfo info : infoList) {
            // Servers whose type contains "elk", or equals "around_server", are skipped and can
            // never fail this check.
            if (info.getServertype().contains("elk") || info.getServertype().equals("around_server")) {
                SystemMigrationLogger.info("ELK和周边目录不做检测");
                continue;
            }

            //主节点磁盘空间提高25G
            if (MachineInfoManager.getInstance().isMasterMonitor(info.getMachineInfo().getId())) {
                if (!checkServerInfoDisk(minSpace + 25, info)) {
                    SystemMigrationLogger.info("主节点服务磁盘检测不通过:" + info.getIpPortServerName());
                    return false;
                }
                continue;
            }

            // All other servers are checked against minSpace unchanged. The first failure ends the
            // loop.
            if (!checkServerInfoDisk(minSpace, info)) {
                SystemMigrationLogger.info("服务磁盘检测不通过:" + info.getIpPortServerName());
                return false;
            }
        }
        return flag;
    }

    /**
     * 获取源环境保存的connection_db中的ip信息
     */
    public static List<String> getConnectionDbIp() {
        String sql = "select ip from connection_db";
        // Reads every row's ip column as a String, so the list can contain duplicates if the table
        // does.
        List<String> ipList = jdbcTemplate.queryForList(sql, String.class);
        // An empty result comes back as null rather than an empty list, so callers must
        // null-check.
        if (null != ipList && ipList.size() > 0) {
            return ipList;
        }
        return null;
    }

    /**
     * nacos节点存在异常的，不允许执行全系统迁移
     */
    public static boolean checkNacosStatus() {
        try {

            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER)
                    .getServerInfosByServerName("nacos");

            // An environment with no nacos servers registered passes.
            if (null == infoList || infoList.size() <= 0) {
                return true;
            }

            for (ServerInfo info : infoList) {
                // Each node is queried live. Only a status code of exactly 6 is accepted, and the
                // first node with any other code fails the whole check.
                int status = ServerAction.getInstance().getStatus(info).getServerstatus();
                if (status != 6) {
                    SystemMigrationLogger.info("nacos状态异常，请恢复nacos至正常可用状态后再进行全系统迁移导出:" + info.getIpPortServerName());
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取nacos状态抛出异常" + e.toString());
            return false;
        }
        return true;
    }


    /**
     * Nginx节点数不为1个，则返回false
     */
    public static boolean checkNginxNodeStatus() {
        try {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER)
                    .getServerInfosByServerName("nginx");

            // Passes only with exactly one nginx server. Zero, two or more, or a null list all
            // return false.
            if (null == infoList || infoList.size() != 1) {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取Nginx节点数异常:" + e.toString());
            return false;
        }
        return true;
    }

    /**
     * 容器环境补充安装周边目录前的检测，非容器环境直接通过
     */
    public static boolean dockerInstallAroundData() {
        // Outside a container deployment the check always passes, without touching the database.
        if (!ContainerUtil.isContainerDeploy()) {
            SystemMigrationLogger.info("非容器环境，不检测，用于补充安装周边");
            return true;
        }

        //检测下server_machine中周边目录是否存在数据
        String sql = "select count(1) as totalNum from server_machine where server_type  = 'around_server'";

        // count(1) always yields one row. Any nonzero count of around_server rows in
        // server_machine blocks the supplementary install.
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql);

        if (null != mapList && mapList.size() > 0) {
            String totalNum = mapList.get(0).get("totalNum").toString();
            if (Integer.parseInt(totalNum) > 0) {
                return false;
            }
        }

        //检测下around_server中周边目录是否存在数据
        sql = "select count(1) as totalNum from around_server ";

        // The second table is checked only if the first count was zero. Either table holding data
        // returns false.
        List<Map<String, Object>> mapListAround = jdbcTemplate.queryForList(sql);

        if (null != mapListAround && mapListAround.size() > 0) {
            String totalNum = mapListAround.get(0).get("totalNum").toString();
            if (Integer.parseInt(totalNum) > 0) {
                return false;
            }
        }

        return true;
    }


    /**
     * Counts server_machine rows with status 4 and deleted 0 whose micro_server entry names a
     * main_db but whose db_id is null, empty or the literal text 'null'.
     */
    private static String checkServerMachineSql = " select count(1) as totalNum from server_machine s left join micro_server m on s.server_name = m.server_name " +
            "where s.server_name = m.server_name  and s.status = 4   and s.deleted = 0  and m.main_db is not null  and m.main_db != ''" +
            " and (db_id is null or db_id ='' or db_id ='null') ";

    /**
     * 检测是否存在有的业务服务没有database_id的信息
     */
    public static boolean checkServerMachineDbId() {
        try {

            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkServerMachineSql);

            // A missing result row is treated as a failure, not as zero rows.
            if (null == mapList || mapList.size() <= 0) {
                return false;
            }

            String totalNum = mapList.get(0).get("totalNum").toString();

            SystemMigrationLogger.info("检测出来的server_machine表中db_id为空的业务服务有:"+totalNum);

            // Even one service still lacking a db_id fails the check. Only a count of 0 reaches
            // the success log.
            if (Integer.parseInt(totalNum) >= 1) {
                return false;
            }
            SystemMigrationLogger.info("db_id信息检测通过");

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移前检测server_machine中的db_id信息抛出远程" + e.toString());
            return false;
        }
        return true;
    }


    /**
     * Counts connection_db rows; fixServerMachineDbid uses this to choose its repair strategy.
     */
    private static String connectionCountSql = "select count(1) as totalNum from connection_db  ";

    private static String getCoonectionId = "select id from connection_db";


    /**
     * Not final. fixServerMachineDbid replaces this text with a parameterless statement before it
     * runs any update with it.
     */
    private static String updateConnectionDbSql = "update server_machine set db_id = ? " +
            "where server_name in (select ms.server_name from micro_server ms where ms.main_db != '' and ms.main_db is not null ) " +
            "and deleted = 0 and status =4";


    /**
     * Uses the same filter as checkServerMachineSql but returns each affected row's server_name,
     * so the loop in fixServerMachineDbid can repair the rows one by one.
     */
    private static String queryDbIdNullSql = " select s.server_name, s.db_id, m.main_db from server_machine s " +
            " left join micro_server m on s.server_name = m.server_name " +
            "where s.server_name = m.server_name   and s.status = 4   and s.deleted = 0   and m.main_db is not null " +
            "  and m.main_db != '' and (db_id is null or db_id ='' or db_id ='null')";

    /**
     * Takes one bind parameter, the server name. Rows whose db_id is empty, null or the text
     * 'null' are excluded, so any row returned holds a usable id.
     */
    private static String queryDbIdFromServerName = " select db_id from server_machine_migration where db_id !=''  and db_id is not null" +
            " and db_id !='null' and server_name =?";


    /**
     * Public and mutable. While true, checkTaskFromMigration accepts any task id.
     */
    public static boolean flagCopyNodeFs = false;

    /**
     * serviceName的连接库的id是空的，去查询下有的server_machine_migration表中有没有该条连接库信息
     * 从server_machine_migration中采用servicrName关联，去获取db_id信息
     */
    public static boolean fixServerMachineDbid() {
        try {

            // Two strategies follow. With exactly one connection_db row, every matching service
            // gets that row's id; otherwise ids are copied one by one from
            // server_machine_migration.
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(connectionCountSql);
            boolean connectionDbAlone = false;
            String db_id = null;
            if (null != mapList && mapList.size() > 0) {
                String totalNum = mapList.get(0).get("totalNum").toString();
                SystemMigrationLogger.info("connection_db中的记录有:" + totalNum + "条");
                // Counts of 0 or of 2 or more skip this branch and fall through to the per-service
                // copy below.
                if (Integer.parseInt(totalNum) == 1) {

                    List<Map<String, Object>> mapListDbId = jdbcTemplate.queryForList(getCoonectionId);
                    if (null != mapListDbId && mapListDbId.size() > 0) {
                        db_id = mapListDbId.get(0).get("id").toString();

                    }
                    // A single row whose id reads as empty aborts the repair and does not try the
                    // per-service path.
                    if (null == db_id || db_id.length() <= 0) {
                        SystemMigrationLogger.info("获取db_id失败");
                        return false;
                    }
                    connectionDbAlone = true;
                }
            }

            if (connectionDbAlone) {
                // max(id) over a one-row table is that row's id. The update covers every E10_MICRO
                // row with deleted 0 and status 4; db_id is read here only for the log.
                updateConnectionDbSql = "update server_machine set db_id = (select max(id) from connection_db) " +
                        "where server_type='E10_MICRO' and deleted = 0 and status = 4";
                SystemMigrationLogger.info("connection_db中只有一条记录，更新server_machine中的db_id为该值updateConnectionDbSql:" + updateConnectionDbSql
                        + "//db_id:" + db_id);
                jdbcTemplate.update(updateConnectionDbSql);
                // Re-runs the count with the shared check query. True only if no service with a
                // main_db is left without a db_id.
                if (checkServerMachineDbId()) {
                    SystemMigrationLogger.info("更新connection_db成功，源环境server_machine表中db_id都有值了");
                    return true;
                } else {
                    SystemMigrationLogger.info("更新connection_db失败，server_machine表数据仍存在空值:"
                            + updateConnectionDbSql + "//params:" + db_id);
                }
                // Returns false when the recheck still finds empty db_id values.
                return false;
            }

            // Reached only when connection_db does not hold exactly one row. If no service lacks a
            // db_id, there is nothing to repair and the method succeeds.
            List<Map<String, Object>> nullDbIdList = jdbcTemplate.queryForList(queryDbIdNullSql);

            if (null == nullDbIdList || nullDbIdList.size() <= 0) {
                return true;
            }


            String serverName = "";

            // Services with no usable match in server_machine_migration are skipped silently. The
            // final recheck is what reports them.
            for (Map<String, Object> map : nullDbIdList) {
                serverName = map.get("server_name").toString();

                List<Map<String, Object>> dbIdList = jdbcTemplate.queryForList(queryDbIdFromServerName, new Object[]{serverName});

                if (null == dbIdList || dbIdList.size() <= 0) {
                    continue;
                }

                // When several migration rows match, only the first returned row's db_id is used.
                db_id = dbIdList.get(0).get("db_id").toString();

                String updateServerNameDbIdSql = " update server_machine set db_id=? where server_name =?";

                SystemMigrationLogger.info("更新server_machine值:" + updateServerNameDbIdSql + "//db_id:" + db_id + "//server_name:" + serverName);

                // Matches on server_name alone. Every server_machine row with that name gets the
                // id, whatever its status or deleted flag.
                jdbcTemplate.update(updateServerNameDbIdSql, db_id, serverName);
            }

            // True only if the recount finds zero services still missing a db_id. Otherwise the
            // log asks for manual repair and false is returned.
            if (checkServerMachineDbId()) {
                return true;
            }
            SystemMigrationLogger.info("更新server_machine里db_id为空的数据失败,需要管理员介入修复");
        } catch (Exception e) {
            SystemMigrationLogger.info("修复源环境的server_machine中db_id值失败:" + e.toString());
            e.printStackTrace();
            // Any exception returns false, the same value as a failed repair.
            return false;
        }
        return false;

    }


    /**
     * 检测该taskId是否来自迁移任务
     */
    public static boolean checkTaskFromMigration(String taskId) {

        //迁移创建的taskId
        if (null != MigrationService.migrationMap && MigrationService.migrationMap.size() > 0
                && MigrationService.migrationMap.get("taskId").contains(taskId)) {
            // Passes when migrationMap is non-empty and its taskId entry contains the given id.
            // The checks run in order, and the first one that holds returns true.
            SystemMigrationLogger.info("传入的taskId是迁移创建的taskId:" + taskId);
            return true;
        }

        // Set elsewhere during node copy or migration. While true, every task id is accepted.
        if (flagCopyNodeFs) {
            SystemMigrationLogger.info("节点复制，节点迁移功能安装liboffice wkh时需要");
            return true;
        }

        //迁移安装周边目录
        if (StartMigrationService.migrationInstallArund) {
            // While the migration's around-directory install flag is set, every task id is
            // accepted.
            SystemMigrationLogger.info("StartMigrationService.migrationInstallArund:true");
            return true;
        }

        SystemMigrationLogger.info("该taskId不是迁移任务创建的:" + taskId);

        // The last fallback: on the day matching migratonDate in manualEnv.properties, every task
        // id is accepted.
        if (EnvCheck.migrationFlag()) {
            return true;
        }

        return false;
    }

    private static String countAroundMigrationSql = "select count(1) as totalNum from around_server_migration";

    private static String countServerMachineMigrationSql = "select count(1) as totalNum from server_machine_migration";

    /**
     * 判断around_server_migration 和server_machine_migration表是否存在数据
     */
    public static boolean checkMigrationTableData() {

        try {

            // count(1) returns one row. If none came back, the around_server_migration check is
            // skipped rather than failed.
            List<Map<String, Object>> aroundMigrationList = jdbcTemplate.queryForList(countAroundMigrationSql);

            if (null != aroundMigrationList && aroundMigrationList.size() > 0) {
                String totalNum = aroundMigrationList.get(0).get("totalNum").toString();

                SystemMigrationLogger.info("检测出来的around_server_migration表数据有:" + totalNum);

                // Zero rows in around_server_migration means the packaging step left no data, so
                // migration is refused.
                if (Integer.parseInt(totalNum) < 1) {
                    SystemMigrationLogger.info("around_server_migration表数据为空，迁移打包过程异常，禁止迁移");
                    return false;
                }
            }


            List<Map<String, Object>> serverMachineMigrationList = jdbcTemplate.queryForList(countServerMachineMigrationSql);

            // A missing count row counts as a pass for server_machine_migration.
            if (null == serverMachineMigrationList || serverMachineMigrationList.size() <= 0) {
                return true;
            }
            String totalNum = serverMachineMigrationList.get(0).get("totalNum").toString();

            SystemMigrationLogger.info("检测出来的server_machine_migration表数据有:" + totalNum);

            // One or more rows passes. A count of 0 falls through to the final false.
            if (Integer.parseInt(totalNum) >= 1) {
                return true;
            }

            SystemMigrationLogger.info("server_machine_migration表数据为空，迁移打包过程异常，禁止迁移");

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移前检查around_server_migration和server_machine_migration表数据异常:" + e.toString());
            return false;
        }

        return false;


    }

    /**
     * manualEnv.properties中的dontCheckEnvFlag参数值为dontCheckEnvFlag时返回true
     */
    public static boolean checkEnvSwitch() {
        try {
            //判断manualEnv.properties文件是否存在
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            // No manualEnv.properties file means the switch is off.
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String checkEnvFlag = properties.getProperty("dontCheckEnvFlag");
            SystemMigrationLogger.info("dontCheckEnvFlag:" + checkEnvFlag);
            // The value must equal the literal text "dontCheckEnvFlag". A missing key gives null,
            // and calling equals on it throws NullPointerException, which the catch below turns
            // into false.
            if (!checkEnvFlag.equals("dontCheckEnvFlag")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("获取migratonData环境异常:" + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * manualEnv.properties文件是否存在dockerAroundInstall=true字段，存在，则直接不检测就向后执行，就行补充安装周边目录
     */
    public static boolean checkIndependAroundFlag() {
        try {
            //判断manualEnv.properties文件是否存在
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String dockerAroundInstall = properties.getProperty("dockerAroundInstall");
            SystemMigrationLogger.info("dockerAroundInstall:" + dockerAroundInstall);
            // Only the exact text "true" enables this switch. A missing key ends in the catch and
            // returns false, as above.
            if (!dockerAroundInstall.equals("true")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("获取migratonData环境异常:" + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 不检测数据库连接信息是否存在，适用于源环境连接信息丢失或没有提前配置的情况
     */
    public static boolean dontCheckNacosDB() {
        try {
            //判断manualEnv.properties文件是否存在
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            // Checking the key first avoids calling equals on null for an absent setting.
            if (!properties.containsKey("nacosDontCheck")) {
                return false;
            }

            String nacosDontCheck = properties.getProperty("nacosDontCheck");
            SystemMigrationLogger.info("nacosDontCheck:" + nacosDontCheck);
            // Case-sensitive: "TRUE" or "yes" leaves this switch off.
            if (!nacosDontCheck.equals("true")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * manualEnv.properties中的aroundFlag参数为true时返回true
     */
    public static boolean continueWhenAroundFaildFlag() {
        try {
            //判断manualEnv.properties文件是否存在
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);

            // Absent key means off, the same as a missing file or any value other than exactly
            // "true".
            if (!properties.containsKey("aroundFlag")) {
                return false;
            }

            String aroundFlag = properties.getProperty("aroundFlag");
            SystemMigrationLogger.info("aroundFlag:" + aroundFlag);
            if (!aroundFlag.equals("true")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * manualEnv.properties中的dontFrontWatchFlag参数为true时返回true
     * True则跳过检测目标环境与源环境看板版本是否一致
     */
    public static boolean checkFrontVersionWatchFlag() {
        try {
            //判断manualEnv.properties文件是否存在
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);

            if (!properties.containsKey("dontFrontWatchFlag")) {
                return false;
            }

            // When true, the caller skips comparing dashboard versions between the target and
            // source environments.
            String aroundFlag = properties.getProperty("dontFrontWatchFlag");
            SystemMigrationLogger.info("dontFrontWatchFlag:" + aroundFlag);
            if (!aroundFlag.equals("true")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * E-monitor运维人员手动配置nameSpace，用于不重新打包镜像程序包的直接覆盖更新操作
     */
    public static String getManualEnvNameSpace() {
        // Returns "" when the file is missing or reading fails. If the file exists without a
        // nameSpace key, getProperty returns null and so does this method.
        String nameSpace = "";
        try {
            //判断manualEnv.properties文件是否存在
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (manualEnvFile.exists()) {
                Properties properties = PropUtil.getProperties(manualEnvFile);
                nameSpace = properties.getProperty("nameSpace");
                SystemMigrationLogger.info("nameSpace:" + nameSpace);
            }
        } catch (Exception e) {
            e.printStackTrace();

            SystemMigrationLogger.info("获取nameSpace异常:" + e.toString());
        }
        return nameSpace;
    }

    /**
     * Same contract as getManualEnvNameSpace, but reads ConfigPath.PARAM_PATH: "" for a missing
     * file or an error, null for a present file without the key.
     */
    public static String getParamConfigNameSpace() {
        String filePath = ConfigPath.PARAM_PATH;
        String nameSpace = "";
        try {
            //判断param文件是否存在
            File manualEnvFile = new File(filePath);
            if (manualEnvFile.exists()) {
                Properties properties = PropUtil.getProperties(manualEnvFile);
                nameSpace = properties.getProperty("nameSpace");
                SystemMigrationLogger.info("nameSpace:" + nameSpace);
            } else {
                SystemMigrationLogger.info("该文件不存在:" + filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取nameSpace异常:" + e.toString());
        }
        return nameSpace;
    }


    /**
     * manualEnv.properties中的stopFlag为stop时返回true
     */
    public static boolean getStopOrStartMigration() {

        try {
            //判断manualEnv.properties文件是否存在
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String stopFlag = properties.getProperty("stopFlag");
            SystemMigrationLogger.info("stopFlag:" + stopFlag);
            // The match ignores case, so "stop", "STOP" and "Stop" all return true. A missing or
            // empty value returns false.
            if (null != stopFlag && stopFlag.length() > 0) {
                if (stopFlag.equalsIgnoreCase("stop")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;


    }


    /**
     * manualEnv.properties中配置了dontJdkCheck时返回true
     */
    public static boolean migrationJDK17DontCheck() {

        try {
            //判断manualEnv.properties文件是否存在
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String dontJdkCheck = properties.getProperty("dontJdkCheck");
            SystemMigrationLogger.info("dontJdkCheck:" + dontJdkCheck);
            // Only presence matters. Any non-empty value, even "false", turns the JDK check off.
            if (null != dontJdkCheck && dontJdkCheck.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * manualEnv.properties中的migratonDate为当天日期(yyyyMMdd)时返回true
     */
    public static boolean migrationFlag() {

        try {
            //判断manualEnv.properties文件是否存在
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            // The key is read exactly as spelled here, migratonDate.
            String migratonData = properties.getProperty("migratonDate");
            SystemMigrationLogger.info("migratonData:" + migratonData);
            if (null == migratonData || migratonData.length() <= 0) {
                return false;
            }
            // Compares today's date, formatted yyyyMMdd, to the configured text exactly. A value
            // in that form passes only on that calendar day, and any other format never matches.
            String dataStr = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMdd");
            if (!dataStr.equals(migratonData)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


    }


    /**
     * 判断是否跳过切换IP检测
     */
    public static boolean checkSwitchFlag() {
        try {
            //判断manualEnv.properties文件是否存在
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String changeIpServerFlag = properties.getProperty("changeIpServerFlag");
            SystemMigrationLogger.info("changeIpServerFlag:" + changeIpServerFlag);
            // Only the exact lower-case text "true" enables the skip. Other non-empty values leave
            // it off.
            if (null != changeIpServerFlag && changeIpServerFlag.length() > 0) {
                if ("true".equals(changeIpServerFlag)) {
                    return true;
                }
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("获取checkSwitchFlag环境异常:" + e.toString());
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 判断源环境接下的manualEnv.properties文件中是否存在配置，存在该字段，则不跳转页面，直接让管理员手动修改server_machine中的db_id值
     */
    public static boolean DontJumpToDbModifyPage() {

        try {
            //判断manualEnv.properties文件是否存在
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String dontJumpToDBModifyPage = properties.getProperty("dontJumpToDBModifyPage");
            SystemMigrationLogger.info("dontJumpToDBModifyPage:" + dontJumpToDBModifyPage);
            // Only the exact text "true" returns true. When it does, the caller leaves the db_id
            // fix to an administrator instead of redirecting to the page.
            if (null != dontJumpToDBModifyPage && dontJumpToDBModifyPage.length() > 0) {
                if (dontJumpToDBModifyPage.equals("true")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }


    /**
     * 将字符串持久化到本地目录中
     *
     * @param myidStr  写入的内容
     * @param fileName 目标文件
     */
    public static void writerStringToFile(String myidStr, File fileName) {
        // FileWriter replaces any existing content of the file and encodes with the platform
        // default charset.
        try (FileWriter fw = new FileWriter(fileName);
             BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(myidStr);
            bw.close();
            SystemMigrationLogger.info("myid数据写入：" + myidStr + "//fileName：" + fileName.getAbsolutePath() + "成功");
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are logged and swallowed. The method returns normally either way, so
            // callers cannot tell whether the write happened.
            SystemMigrationLogger.info("持久化migration_uuid到" + fileName + "文件失败：" + e.toString());
        }


    }


    /**
     * 判断IP是否符合ipv4规则
     *
     * @param ip IP地址
     * @return 是否
     */
    public static boolean isValidIP(String ip) {
        // Null or empty input is rejected before splitting.
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        // The pattern is an escaped dot, because split takes a regular expression and a bare "."
        // would match every character.
        String[] parts = ip.split("\\.");
        // Exactly four parts are required. "10.0.0" fails here.
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            try {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) {
                    return false;
                }

            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lists weaver-im instances with status 4 and deleted 0, together with their machine IP,
     * ordered by that IP. Only the first row is used.
     */
    private static String queryMulityWeaverImSql = " select sm.machine_id, sm.server_name, sm.server_port, mi.ip from server_machine sm, machine_info mi where sm.machine_id = mi.id  " +
            " and sm.server_name = 'weaver-im' and sm.status=4 and sm.deleted=0 order by mi.ip ";


    /**
     * 获取weaver-im的ServerInfo，取按IP排序的第一个节点
     */
    public static ServerInfo getWeaverImInfo() {
        // Every weaver-im entry must be known to the registry first. The database query then only
        // chooses among these entries.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("获取不到weaver-im对应的serverInfo");
            return null;
        }

        String firstIp = "";

        try {

            // The first row of the IP-ordered query decides which node is packaged. A missing or
            // null ip leaves firstIp empty.
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(queryMulityWeaverImSql);

            if (null != mapList && mapList.size() > 0) {

                Map<String, Object> map = mapList.get(0);

                if (null != map && null != map.get("ip")) {
                    firstIp = map.get("ip").toString();
                }
            }


        } catch (Exception e) {
            // A query error is logged, and firstIp stays empty, so the method ends up returning
            // null.
            e.printStackTrace();
            SystemMigrationLogger.info("存在多个weaver-im的情况，打包第一个，按Ip排序，李华给的方案");
        }


        SystemMigrationLogger.info("获取到的IP为:" + firstIp);

        // The registry entry whose machine IP equals the chosen IP is returned. If several entries
        // share that IP, the first in registry order wins.
        if (firstIp.length() > 1) {
            for (ServerInfo info : infoList) {
                if (info.getMachineInfo().getIp().equals(firstIp)) {
                    SystemMigrationLogger.info("获取的ServerInfo信息为:" + info.getIpPortServerName());
                    return info;
                }
            }

        }
        // Reached when no IP was found or no registry entry matched it. Callers must handle null.
        SystemMigrationLogger.info("多节点IM的情况获取serverinfo信息失败");
        return null;
    }


    /**
     * 存在多机情况，兼容下
     */
    public static boolean checkImConfigTxt(ServerInfo serverInfo) {

        /**
         * 判断weaver-im是否可以迁移
         * 1、该节点下有配置
         * 2、该节点下没有，则注意取其该节点的env的路径下的importantConfig文件的定义配置即可，直接做个命令调用
         */

        String machineId = serverInfo.getMachineInfo().getId();

        // Any machine other than this fixed id is checked remotely. The agent at its IP is asked
        // through checkImMigrationMethod, and the call passes only on status "1".
        if (!machineId.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {

            Map<String, Object> map = new HashMap<>();

            String respon = HttpClient.doPostSecurity("checkImMigrationMethod", "e-monitor-robot-e10",
                    serverInfo.getMachineInfo().getIp(), map, 6 * 3600000, 15000);

            SystemMigrationLogger.info("检测IM是否可以迁移返回值:" + respon);

            // A null parse result makes getString throw inside the try below. That case, like any
            // status other than "1", returns false.
            JSONObject jsonObject = JSON.parseObject(respon);

            try {
                String status = jsonObject.getString("status");
                SystemMigrationLogger.info("status:" + status);
                if (!"1".equals(status)) {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("检测IM是否可以迁移返回值:" + e.toString());
                return false;
            }


            return true;
        }


        // For the fixed machine both files are checked on the local disk. Each one is looked for
        // in app/importantConfig first.
        String imconfigPath = emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
        String fileConfigPath = emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties";

        if (!new File(fileConfigPath).exists()) {
            // Each file falls back on its own to package/weaver-im-install/config, so the two can
            // be found in different directories.
            fileConfigPath = emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties";
        }

        if (!new File(imconfigPath).exists()) {
            imconfigPath = emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt";
        }

        // Passes only when both files exist, wherever each was found.
        if (new File(imconfigPath).exists() && new File(fileConfigPath).exists()) {
            return true;
        }

        return false;
    }


    public static boolean clearLastMigrationRecord() {
        // 父文件夹路径
        String migrationFileDir = emonitorRootPath + "migration";

        File parentFileDir = new File(migrationFileDir);
        // A missing path, or a path that is a plain file, ends the cleanup with false.
        if (!parentFileDir.exists() || !parentFileDir.isDirectory()) {
            SystemMigrationLogger.info("该路径不是一个文件夹，无法清理上次迁移文件:" + migrationFileDir);
            return false;
        }
        // 获取当天日期
        String todayStr = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMdd");
        SystemMigrationLogger.info("todayStr:" + todayStr);

        // 获取父文件夹下的所有文件和文件夹
        File[] files = parentFileDir.listFiles();
        // An empty migration directory also returns false, even though nothing needed removing.
        if (null == files || files.length <= 0) {
            return false;
        }

        // 遍历所有文件和文件夹
        for (File file : files) {
            // 如果是文件夹且不是当天日期
            if (file.isDirectory() && !file.getName().contains(todayStr)) {
                SystemMigrationLogger.info("该文件夹不是今天创建的，属于历史迁移文件夹，删除:" + file.getAbsolutePath());
                deleteFolder(file); // 删除文件夹及其子文件夹
                SystemMigrationLogger.info("删除该文件夹下内容完成");
            }
        }

        // True means the scan ran; it does not confirm that each delete succeeded.
        return true;


    }

    /**
     * Removes the whole tree depth-first. Children go before their parent because File.delete
     * cannot remove a non-empty directory; its return values are ignored.
     */
    public static void deleteFolder(File folder) {
        if (folder.exists()) {
            // 如果文件夹不为空，递归删除其内容
            if (folder.isDirectory()) {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        deleteFolder(file);
                    }
                }
            }
            // 删除空文件夹或文件
            folder.delete();
        }
    }


    /**
     * 检测所有的robot状态，若存在异常，则停止全系统迁移，需要单独排查
     */
    public static boolean checkRobotStatus(){
        boolean flag = true;
        // Only enabled machines are checked. A null or empty list returns true.
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
        if(null !=machineInfos && machineInfos.size()>0){
            for(MachineInfo info : machineInfos){
                String ip = info.getIp();
                //主机跳过
                if(MachineInfoManager.getInstance().isMasterMonitor(info.getId())){
                    SystemMigrationLogger.info("主节点不测试联通性");
                    continue;
                }
                Map<String, Object> params = new HashMap<>();
                // Asks each non-master agent for its status through cloudCheckRobotStatus on the
                // upgrade agent.
                String resp = HttpClient.doPostSecurity("cloudCheckRobotStatus", "e-monitor-robot-upgrade", ip, params,
                        889032704, 24 * 3600000);

                // A blank response stops the check. Any parseable reply passes, and
                // uploadPackagePath only decides whether the success line is logged.
                if (!Util.isBlank(resp)) {
                    JSONObject json = null;
                    try {
                        json = JSON.parseObject(resp);
                        String uploadPackagePath = json.getString("uploadPackagePath");
                        if(!Util.isBlank(uploadPackagePath)){
                            SystemMigrationLogger.info("联通性检测通过:" + ip);
                        }

                    } catch (Exception e) {
                        // A reply that is not valid JSON counts as an unreachable agent and stops
                        // the whole migration.
                        SystemMigrationLogger.info("代理节点:" + ip + "联通新检测不通过，停止全系统迁移");
                        return false;
                    }
                }else{
                    SystemMigrationLogger.info("代理节点:" + ip + "联通新检测不通过，停止全系统迁移");
                    return false;
                }

            }

        }

        return flag;
    }


    /**
     * 检测所有节点的ssh命令是否能执行
     */
    public static String checkSshCommond() {

        // Covers every machine, including the master. A null or empty list returns an error
        // message instead of "success".
        List<MachineInfo> listMachine = MachineInfoManager.getInstance().getAllMachinInfo();

        try {

            if (null == listMachine || listMachine.size() <= 0) {
                return "无法获取MachineInfo，检测ssh失败";
            }

            for (MachineInfo info : listMachine) {
                String ip = info.getIp();
                // Runs a plain "ssh <ip>" through the shell helper and inspects the text it
                // returns.
                String commondSsh = "ssh " + ip;
                String response = UtilShell.getInstance().doLinuxShellByJava(commondSsh, 0L, null, null);
                SystemMigrationLogger.info("检测ssh命令" + commondSsh + "返回值:" + response);
                // Only output containing "Connection reset by peer" counts as a failure, and the
                // message names the first such IP. Other ssh errors still pass.
                if (response.contains("Connection reset by peer")) {
                    return "该服务器" + ip + "，无法使用ssh命令，请修复";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a null response reaching contains, becomes a message
            // carrying the exception text.
            return "检测ssh不通过，报错信息为:" + e.toString();
        }

        return "success";
    }

    /**
     * 周边安装目录数据检测，当前直接返回success
     */
    public static String checkAroudClear(String aroundInstallPath,String machineId){


        return "success";
    }


    /**
     * 检测安装目录所在的磁盘空间是否大于50G
     */
    public static String checkInstallPathDiskSpace(String installPath,String machineId){

        SystemMigrationLogger.info("开始检测周边服务安装路径下磁盘是否充足:"+installPath+"//machineId:"+machineId);

        // Both a machine id missing from the registry and an empty IP are reported as a message
        // rather than thrown.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);

        if (null == machineInfo || machineInfo.getIp().length() < 1) {
            return "根据入参的machineId找不到对应的服务器";
        }

        try {
            // For this fixed machine id the path is created locally if absent, so its disk can be
            // measured.
            if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
                File folderFile = new File(installPath);
                if(!folderFile.exists()){
                    folderFile.mkdirs();
                }
            }else{
                Map<String, Object> map = new HashMap<>();
                map.put("ip", machineInfo.getIp());
                map.put("installPath", installPath);
                // Other machines get the request through their agent. The response is only logged
                // and does not decide the result.
                String respon = HttpClient.doPostSecurity("checkInstallPathDiskSpace", "e-monitor-robot-e10",
                        machineInfo.getIp(), map, 6 * 3600000, 15000);
                SystemMigrationLogger.info("调用文件打包返回值:" + respon);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测安装目录磁盘是否充裕抛出异常:" + e.getMessage());
            return "检测安装目录磁盘是否充裕抛出异常" + e.getMessage();
        }

        try {
            // The size is divided with integer division, so 51200 passes and 51199 does not (51199
            // / 1024 = 49).
            Long size = RemoteFileUtil.getDiskSpace(machineId, installPath);
            //转换为G
            if ((size / 1024) >= 50) {
                return "success";
            }
            return "设置的安装目录" + installPath + "该路径下磁盘空间不足50G，请确保安装目录大于50G";

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("调用李华获取磁盘目录方法出现异常:" + e.toString());
            // An error while reading the size lets the check pass with "success".
            return "success";
        }
    }



    /**
     * Gives a 14-digit local timestamp in yyyyMMddHHmmss form.
     */
    public static String getCurrentTimeString() {
        String timestrformart = "yyyyMMddHHmmss";
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // is not thread-safe.
        SimpleDateFormat SDF = new SimpleDateFormat(timestrformart);
        Calendar calendar = Calendar.getInstance();
        return SDF.format(calendar.getTime());
    }


    public static String checkPathDisk(Double minDiskSpace, String machineId, String path){

        //查询磁盘剩余空间
        Double freeDisk = null;
        // machineId must resolve to a registered machine. Otherwise getIp is called on null and
        // throws before any check runs.
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();

        // On the master monitor the path is created if needed and measured locally. Other machines
        // are measured by their agent.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            if(!new File(path).exists()){
                new File(path).mkdirs();
            }
            freeDisk = DiskUtil.getFreeDiskSpace(path);
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("path", path);

            // A blank agent response leaves freeDisk null, and the check then passes.
            String resp = HttpClient.doPostSecurity("getFreeDiskSpace", "e-monitor-robot-upgrade", ip, params,
                    889032704, 24 * 3600000);

            if (!Util.isBlank(resp)) {
                JSONObject json = null;
                try {
                    json = JSON.parseObject(resp);
                    // fastjson's getDoubleValue returns 0 for a missing key, and 0 is below any
                    // positive minimum, so such a reply fails here.
                    freeDisk = json.getDoubleValue("freeDiskSpace");
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info(e.toString());
                    return "检测" + ip + "磁盘抛出异常，请联系管理员检查";
                }
            }
        }

        // For example, minDiskSpace 50 and a reported 49.5 return the error message. Exactly 50
        // passes.
        if (freeDisk != null && freeDisk < minDiskSpace) {

            // The message is both logged and returned, so the caller can show it directly.
            String errorMsg = "请检查服务器[" + ip + "], 所在路径：" + path + " 磁盘空间是否充足，检测到剩余空间为:" + freeDisk + "G，确保剩余空间大于" + minDiskSpace + "G !";
            SystemMigrationLogger.info(errorMsg);
            return errorMsg;

        }

        return "success";


    }

    /*
      检测serverInfo信息中的磁盘空间是否充足
     */
    public static boolean checkServerInfoDisk(Double minDiskSpace, ServerInfo serverInfo) {

        // Becomes false if either of the two paths is short of space. Both are always evaluated.
        boolean flag = true;
        String ip = serverInfo.getMachineInfo().getIp();
        //查询磁盘剩余空间
        Double freeDisk = null;

        Double freeDiskSpace_emonitor = null;
        String path_emonitor = "";

        // Two locations are checked: the service's own directory and the monitoring platform's
        // root on the same machine.
        String path = serverInfo.getServerDir();

        // On the master both sizes are measured locally, and path_emonitor is the local install
        // root.
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
            path_emonitor = EnvCheck.emonitorRootPath;
            freeDisk = DiskUtil.getFreeDiskSpace(path);
            freeDiskSpace_emonitor = DiskUtil.getFreeDiskSpace(path_emonitor);
        } else {
            // Only the service path is sent. The agent reports that path's free space plus its own
            // root's free space and path.
            Map<String, Object> params = new HashMap<>();
            params.put("path", path);

            String resp = HttpClient.doPostSecurity("getFreeDiskSpace", "e-monitor-robot-upgrade", ip, params,
                    889032704, 24 * 3600000);

            if (!Util.isBlank(resp)) {
                JSONObject json = null;
                try {
                    json = JSON.parseObject(resp);
                    freeDisk = json.getDoubleValue("freeDiskSpace");
                    freeDiskSpace_emonitor = json.getDoubleValue("freeDiskSpace_emonitor");
                    path_emonitor = Util.null2String(json.getString("path_emonitor"));
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info(e.toString());
                }
            }
        }

        // The > 0 guard treats a reported 0, such as a missing key, as unknown and lets it pass.
        // With a minimum of 30, a free space of 20 fails while 0 passes.
        if (freeDisk != null && freeDisk < minDiskSpace && freeDisk > 0) {

            String errorMsg = "请检查服务器[" + serverInfo.getMachineInfo().getIp() + "]服务:"
                    + serverInfo.getServerName() + "] 所在路径：" + serverInfo.getServerDir() + " 磁盘空间是否充足，检测到剩余空间为:" + freeDisk + "G，确保剩余空间大于" + minDiskSpace + "G !";
            SystemMigrationLogger.info(errorMsg);

            flag = false;

        }

        // Checked independently of the service path, so both failures can be logged before false
        // is returned.
        if (freeDiskSpace_emonitor != null && freeDiskSpace_emonitor < minDiskSpace && freeDiskSpace_emonitor > 0) {

            String errorMsg = "请检查服务器[" + serverInfo.getMachineInfo().getIp() + "]运维平台路径:" + path_emonitor
                    + " 磁盘空间是否充足，检测到剩余空间为:" + freeDiskSpace_emonitor + "G，确保剩余空间大于" + minDiskSpace + "G !";
            SystemMigrationLogger.info(errorMsg);

            flag = false;

        }

        return flag;

    }


}
