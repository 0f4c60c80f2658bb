/*
 * Defines the split server's folder layout, property key names and numeric codes, with base paths
 * built from RuntimeUtil roots once at class load. The per-task helpers return absolute paths
 * under the script, backup or tmp folders, and only getServerTmpPathForTask creates its folder on
 * disk. SplitConfigManager reads and writes the properties file named here.
 */
package weaver.monitor.rule.common.ui.constant;

import cn.hutool.core.io.FileUtil;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

public class SplitServerConstant {
    public static final String SPLIT_SERVER_PATH = RuntimeUtil.getWebAppRootPath() + "/splitServer";

    public static final String SPLIT_SERVER_CONFIG = RuntimeUtil.getWebAppRootPath() + "/config";

    /**
     * Shares the config folder with the fusion-server properties file; SplitConfigManager passes
     * this path to PropUtil.
     */
    public static final String SPLIT_SERVER_CONFIG_SPLIT_CONFIG = RuntimeUtil.getWebAppRootPath() + "/config/split-server.properties";

    public static final String SPLIT_SERVER_PACKAGE_PATH = SPLIT_SERVER_PATH + "/package";

    public static final String SPLIT_SERVER_TMP_PATH = SPLIT_SERVER_PATH + "/tmp";

    /**
     * Backup sits inside the package folder, so getBackupPathForTask gives
     * splitServer/package/backup/<taskId>.
     */
    public static final String SPLIT_SERVER_PACKAGE_BACKUP_PATH = SPLIT_SERVER_PACKAGE_PATH + "/backup";

    /**
     * 升级包表拆分规则文件路径
     */
    public static final String ECOLOGY_SPLIT_RULE_PATH = RuntimeUtil.getMonitorPath() + "/ecology/splitRule/dbUniqueTable.json";

    public static final String SPLIT_SERVER_BASE_PATH = SPLIT_SERVER_PATH + "/" + "base";

    public static final String SPLIT_SERVER_SCRIPT_PATH = SPLIT_SERVER_PATH + "/" + "script";

    public static final String SPLIT_SERVER_PROP_MAPPING = "split.server.prop.mapping.";

    public static final String SPLIT_SERVER_MAPPING = "split.server.mapping.";

    public static final String SPLIT_DB_ACTION = "split.db.action";

    /**
     * Action codes 0 and 1; the db type codes below reuse the same numbers, so a bare 0 or 1 does
     * not tell which setting it came from.
     */
    public static final int SPLIT_DB_ACTION_SCRIPT = 0;

    public static final int SPLIT_DB_ACTION_AUTO = 1;

    public static final String SPLIT_SERVER_SPLIT_SETTING = "split.server.setting.";

    public static final String SPLIT_DB_TYPE = "split.db.type";

    public static final int SPLIT_DB_TYPE_SPLIT_TABLE = 0;

    public static final int SPLIT_DB_TYPE_COPY_TABLE = 1;

    /**
     * 复制
     */
    public static final int SPLIT_SERVER_DATABASE_SPLIT_TYPE_ALL_COPY = 1;

    /**
     * 根据字段去拆分
     */
    public static final int SPLIT_SERVER_DATABASE_SPLIT_TYPE_FIELD = 2;

    /**
     * 根据关联字段去拆分
     */
    public static final int SPLIT_SERVER_DATABASE_SPLIT_TYPE_LINK_FIELD = 3;

    /**
     * 根据自定义sql
     */
    public static final int SPLIT_SERVER_DATABASE_SPLIT_TYPE_CUSTOM_SQL = 4;

    /**
     * 独有表
     */
    public static final int SPLIT_SERVER_DATABASE_TABLE_TYPE_UNIQUE_TABLE = 1;

    /**
     * 公共表
     */
    public static final int SPLIT_SERVER_DATABASE_TABLE_TYPE_COMMON_TABLE = 2;


    /**
     * 其他表
     */
    public static final int SPLIT_SERVER_DATABASE_TABLE_TYPE_REMAINING_TABLE = 3;



    /**
     * Same key shapes as the fusion.* names in FusionServerConstant, with split. in place of
     * fusion.
     */
    public static final String SPLIT_SERVER_PRE_CHECK_TABLE_COUNT = "split.pre.check.table-count";

    public static final String SPLIT_SERVER_STORAGE_MODULE_TABLE = "split.storage.module.table";

    public static final String SPLIT_SERVER_STORAGE_REMAINING_TABLE = "split.storage.remaining.table";

    public static final String SPLIT_SERVER_DB_PARALLEL = "split.db.parallel";

    public static final String SPLIT_SERVER_DB_PARALLEL_THREADS_NUM = "split.db.parallel.threads.num";

    public static final String SPLIT_SERVER_DB_COMMON_KEYWORDS = "split.db.common.keywords";

    /**
     * Creates nothing; e.g. task 7 gives the absolute form of <root>/splitServer/script/7.
     */
    public static String getScriptPathForTask(String taskId) {
        return new File(SPLIT_SERVER_SCRIPT_PATH + File.separator + taskId).getAbsolutePath();
    }

    public static String getBackupPathForTask(String taskId) {
        return new File(SPLIT_SERVER_PACKAGE_BACKUP_PATH + File.separator + taskId).getAbsolutePath();
    }

    /**
     * Builds splitServer/tmp/<taskId>/<serverName>, creates it and any missing parents through
     * hutool FileUtil.mkdir if absent, then returns its absolute path; task 7 and server hrm give
     * <root>/splitServer/tmp/7/hrm.
     */
    public static String getServerTmpPathForTask(String taskId, String serverName) {
        File rs = new File(SPLIT_SERVER_TMP_PATH + File.separator + taskId + File.separator + serverName);
        // exists() is also true for a plain file of that name, in which case nothing is created.
        if (rs.exists() == false) {
            FileUtil.mkdir(rs);
        }
        return rs.getAbsolutePath();
    }
}
