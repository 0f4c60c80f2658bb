/*
 * Collects the fusion server's folder layout, property key names, file names and numeric codes.
 * The base paths are built from RuntimeUtil.getWebAppRootPath() when the class loads and stay
 * fixed afterwards. Each per-task helper appends a task id and fixed subfolders to the package or
 * script root and returns the absolute path without creating anything on disk. FusionConfigManager
 * uses the properties file path defined here for all of its reads and writes.
 */
package weaver.monitor.rule.common.ui.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

public class FusionServerConstant {

    /**
     * Joined with a literal '/', whereas the per-task helpers join with File.separator; a root of
     * /opt/app gives /opt/app/fusionServer.
     */
    public static final String FUSION_SERVER_PATH = RuntimeUtil.getWebAppRootPath() + "/" + "fusionServer";

    /**
     * Same folder string as SplitServerConstant.SPLIT_SERVER_CONFIG, so the fusion and split
     * properties files sit side by side.
     */
    public static final String FUSION_SERVER_CONFIG = RuntimeUtil.getWebAppRootPath() + "/config";

    public static final String FUSION_SERVER_CONFIG_FUSION_CONFIG = RuntimeUtil.getWebAppRootPath() + "/config/fusion-server.properties";

    public static final String FUSION_SERVER_PACKAGE_PATH = FUSION_SERVER_PATH + "/" + "package";

    public static final String FUSION_SERVER_BASE_PATH = FUSION_SERVER_PATH + "/" + "base";

    public static final String FUSION_SERVER_SCRIPT_PATH = FUSION_SERVER_PATH + "/" + "script";

    /**
     * 复制
     */
    public static final int FUSION_SERVER_DATABASE_FUSION_TYPE_ALL_COPY = 1;


    /**
     * 独有表
     */
    public static final int FUSION_SERVER_DATABASE_TABLE_TYPE_UNIQUE_TABLE = 1;

    /**
     * 公共表
     */
    public static final int FUSION_SERVER_DATABASE_TABLE_TYPE_COMMON_TABLE = 2;


    /**
     * 其他表
     */
    public static final int FUSION_SERVER_DATABASE_TABLE_TYPE_REMAINING_TABLE = 3;


    /**
     * No folder is created; e.g. root /opt/app and task 42 give /opt/app/fusionServer/package/42
     * on a system whose separator is '/'.
     */
    public static String getPackageECPathForTask(String taskId) {
        return new File(FUSION_SERVER_PACKAGE_PATH + File.separator + taskId).getAbsolutePath();
    }

    /**
     * The sdk, sql and repeatJar helpers below each add one more level under this backup folder.
     */
    public static String getPackageBackupForTask(String taskId) {
        return new File(FUSION_SERVER_PACKAGE_PATH + File.separator + taskId + File.separator + "backup").getAbsolutePath();
    }

    public static String getPackageBackupSDKForTask(String taskId) {
        return new File(FUSION_SERVER_PACKAGE_PATH + File.separator + taskId + File.separator + "backup" + File.separator + "sdk").getAbsolutePath();
    }

    public static String getPackageBackupSQLForTask(String taskId) {
        return new File(FUSION_SERVER_PACKAGE_PATH + File.separator + taskId + File.separator + "backup" + File.separator + "sql").getAbsolutePath();
    }

    public static String getPackageBackupRepeatJarForTask(String taskId) {
        return new File(FUSION_SERVER_PACKAGE_PATH + File.separator + taskId + File.separator + "backup" + File.separator + "repeatJar").getAbsolutePath();
    }

    /**
     * Under the task's ecology folder, next to sdk_upgrade from getSdkPackagePathForTask, not
     * under backup.
     */
    public static String getPackageInstallPackageForTask(String taskId) {
        return new File(FUSION_SERVER_PACKAGE_PATH + File.separator + taskId + File.separator + "ecology" + File.separator + "install_package").getAbsolutePath();
    }

    /**
     * Built on the script root, so a task's scripts live apart from its package tree.
     */
    public static String getScriptPathForTask(String taskId) {
        return new File(FUSION_SERVER_SCRIPT_PATH + File.separator + taskId).getAbsolutePath();
    }

    public static String getSdkPackagePathForTask(String taskId) {
        return new File(FUSION_SERVER_PACKAGE_PATH + File.separator + taskId + File.separator + "ecology" + File.separator + "sdk_upgrade").getAbsolutePath();
    }

    /**
     * From here the String fields are dotted names or bare .json file names rather than paths.
     */
    public static final String FUSION_SERVER_BLANK_LIST = "fusion.server.blank.list";

    public static final String FUSION_DB_TYPE = "fusion.db.type";

    /**
     * Codes 0 and 1, the same numbers SplitServerConstant uses for its split.db.type codes.
     */
    public static final int FUSION_DB_TYPE_IMPORT = 0;

    public static final int FUSION_DB_TYPE_SCRIPT = 1;

    public static final String FUSION_SERVER_PRE_CHECK_TABLE_COUNT = "fusion.pre.check.table-count";

    public static final String FUSION_SERVER_STORAGE_MODULE_TABLE = "fusion.storage.module.table";

    public static final String FUSION_SERVER_STORAGE_REMAINING_TABLE = "fusion.storage.remaining.table";

    public static final String FUSION_SERVER_DB_PARALLEL = "fusion.db.parallel";

    public static final String FUSION_SERVER_DB_PARALLEL_THREADS_NUM = "fusion.db.parallel.threads.num";

    public static final String FUSION_SERVER_DB_COMMON_KEYWORDS = "fusion.db.common.keywords";

    public static final String FUSION_SERVER_EB_ALONE = "fusion.server.eb.alone";

    /**
     * Ends in a dot, as do several names below, so it is a prefix that needs more text appended to
     * form a full name.
     */
    public static final String FUSION_SERVER_FUSION_SETTING = "fusion.server.setting.";

    public static final String FUSION_SERVER_UPGRADE_SDK_OTHER = "fusion.server.upgrade.sdk.other.";

    public static final String FUSION_SERVER_ENV = "fusion.env";

    public static final String FUSION_SKIP_UPGRADE = "fusion.upgrade.skip";

    public static final String FUSION_SKIP_PRECHAECK = "fusion.precheck.skip";

    /**
     * The two scheme names below start with this same text, so a search for fusion.splitDbCheck.
     * also finds them.
     */
    public static final String FUSION_SERVER_SPLIT_DB_CHECK = "fusion.splitDbCheck.";

    public static final String FUSION_SERVER_SPLIT_DB_FUSION_SCHEME_SCRIPT = "fusion.splitDbCheck.scheme.script.";

    public static final String FUSION_SERVER_SPLIT_DB_FUSION_SCHEME_EXPORT = "fusion.splitDbCheck.scheme.export.";

    public static final String FUSION_SERVER_FUSION_DB_MAPPINGS = "fusion.server.db.mappings.";

    public static final String FUSION_OLD_SERVER_PROCESSING = "fusion.oldServer.processing";

    public static final String FUSION_PER_CHECK_SUCCESS = "fusion.per.check.success.";

    public static final String FUSION_SDK_UPGRADE = "fusion.sdk.upgrade";

    /**
     * These codes start at 1, while the db type codes above start at 0.
     */
    public static final int FUSION_OLD_SERVER_PROCESSING_COMPRESS = 1;

    public static final int FUSION_OLD_SERVER_PROCESSING_RETAIN = 2;

    /**
     * File names with no folder part; a caller must join them to a directory before use.
     */
    public static final String FUSION_SDK_FILE_PROJECT_SDK_LIST = "projectSdkDepVOList.json";

    public static final String FUSION_SDK_INSIDE = "sdkInside.json";

    public static final String FUSION_SDK_SQL_PATH = "sdkSQLPath.json";
}
