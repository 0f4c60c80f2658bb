/*
 * Holds the file locations, property keys and SQL used by the server-remerge feature. The
 * directory constants are computed once when the class loads, from the web app root and monitor
 * paths supplied by RuntimeUtil. The per-task helpers append a task id to them, giving each task
 * its own folder or file.
 */
package weaver.monitor.rule.common.ui.constant.remerge;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

public class RemergeServerConstant {
    //拆分模式文件夹（目录）
    public static final String REMERGE_SERVER_PATH = RuntimeUtil.getWebAppRootPath() + "/remergeServer";
    /**
     * This is the web app's own config folder, distinct from REMERGE_SERVER_TMP_PATH below, which
     * is the config folder inside remergeServer.
     */
    public static final String REMERGE_SERVER_CONFIG =RuntimeUtil.getWebAppRootPath() + "/config";
    public static final String REMERGE_SERVER_CONFIG_REMERGE_CONFIG = RuntimeUtil.getWebAppRootPath() + "/config/remerge-server.properties";
    public static final String REMERGE_SERVER_PACKAGE_PATH = REMERGE_SERVER_PATH + "/package";
    public static final String REMERGE_SERVER_PACKAGE_PRECHECK = REMERGE_SERVER_PATH + "/precheck";
    public static final String REMERGE_SERVER_PACKAGE_BACKUP_PATH = REMERGE_SERVER_PACKAGE_PATH + "/backup";
    public static final String REMERGE_SERVER_BASE_PATH = REMERGE_SERVER_PATH + "/base";
    public static final String REMERGE_SERVER_TMP_PATH = REMERGE_SERVER_PATH + "/config";
    public static final String REMERGE_SERVER_SCRIPT_PATH = REMERGE_SERVER_PATH + "/script";



    //企业库共表拆分逻辑
    public static final String ECOLOGY_SPLIT_RULE_PATH = RuntimeUtil.getMonitorPath() + "/ecology/splitRule/E10公共表拆分逻辑记录.xlsx";
    //企业库新增拆分json
    public static final String ECOLOGY_SPLIT_UT_RULE_PATH = RuntimeUtil.getMonitorPath() + "/ecology/splitRule/dbUniqueTable.json";

    /**
     * For task id abc this gives <root>/remergeServer/config/abc/remerge_server.properties.
     */
    public static String getRemergeFilePath(String taskId) {
        return REMERGE_SERVER_TMP_PATH + "/" + taskId + "/remerge_server.properties";
    }

    /**
     * Places the task's zip in the app download directory, e.g. remerge_abc.zip for task abc.
     */
    public static String getExZipPath(String taskId) {
        return RuntimeUtil.getAppDownLoadPath() + "/remerge_" + taskId + ".zip";
    }

    /**
     * Absolute form of remergeServer/package/backup/<taskId>; a relative web app root is resolved
     * against the process working directory.
     */
    public static String getBackupPathForTask(String taskId) {
        return new File(REMERGE_SERVER_PACKAGE_BACKUP_PATH + File.separator + taskId).getAbsolutePath();
    }

    public static String getPreCheckPathForTask(String taskId) {
        return new File(REMERGE_SERVER_PACKAGE_PRECHECK + File.separator + taskId).getAbsolutePath();
    }
    /**
     * Resolves script as a child of the task's precheck folder, so it may be a plain file name or
     * a relative sub-path.
     */
    public static String getPreCheckScriptPathForTask(String taskId,String script) {
        return new File(REMERGE_SERVER_PACKAGE_PRECHECK + File.separator + taskId,script).getAbsolutePath();
    }
    public static String getScriptPathForTask(String taskId) {
        return new File(REMERGE_SERVER_SCRIPT_PATH + File.separator + taskId).getAbsolutePath();
    }
    public static final String REMERGE_DB_PRECHECK_TABLECOUNT = "remerge.db.precheck.tableCount";

    public static final String REMERGE_DB_PRECHECK_TABLESTUCTURE = "remerge.db.precheck.tableStructure";

    public static final String REMERGE_SERVER_BLANK_LIST = "remerge.server.black.list";
    public static final String REMERGE_TABLE_TYPE = "remerge.table.type";
    /**
     * Stored values for the remerge.table.type key.
     */
    public static final int REMERGE_TABLE_TYPE_NO = 0;
    public static final int REMERGE_TABLE_TYPE_YES = 1;

    public static final String REMERGE_DB_ACTION = "remerge.db.action";
    /**
     * Stored values for the remerge.db.action key.
     */
    public static final int REMERGE_DB_ACTION_SCRIPT = 0;
    public static final int REMERGE_DB_ACTION_AUTO = 1;
    public static final int REMERGE_DB_ACTION_MIX = 2;
    public static final String REMERGE_BACKUP_OLD_SERVER = "remerge.backup.server";

    /**
     * The %s must be filled, e.g. with String.format, by a comma-separated list of server_machine
     * ids. The inner query keeps undeleted machines and their undeleted merge_module rows. The
     * outer join adds chinese_name from unmerged micro_server rows that match either the included
     * service or the machine's own server name. Grouping by service_include, chinese_name and mmId
     * collapses duplicate matches.
     */
    public static final String SERVER_AND_INCLUDE_SQL = "SELECT smmm.*,ms.chinese_name " +
            "FROM" +
            "(SELECT" +
                " sm.id smId,sm.server_name,sm.task_id,mm.id mmId,mm.module_name,mm.service_include " +
                "FROM" +
                " server_machine sm" +
                " LEFT JOIN merge_module mm ON sm.server_name = mm.service_name WHERE sm.id in (%s) and sm.deleted=0 and (mm.deleted is null or  mm.deleted=0 )) AS smmm " +
            "LEFT JOIN ( SELECT" +
                    " server_name," +
                    " chinese_name" +
                        " FROM" +
                        " micro_server" +
                        " where is_merge=0" +
                    " GROUP BY" +
                    " server_name," +
                    " chinese_name ) ms  ON (smmm.service_include = ms.server_name or smmm.server_name = ms.server_name) "+
                    " GROUP BY" +
                    " service_include," +
                    "chinese_name,mmId";

}
