/*
 * Holds the cloud-upgrade working paths as static strings, built once when the class is loaded.
 * Each path is built from the formatted e-monitor root followed by a "cloudversionupgrade"
 * subfolder. The cleanup rule reads the download, unziptemp, commondb and historypackage paths.
 * Some values end with a separator and others don't, so callers that append a name must know which
 * kind they have.
 */
package weaver.monitor.rule.common.clearCloudUpgrade;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * The fields are public and not final, so code can reassign them at runtime. Reassigning
 * configRootPath does not change upSqlRuleConfigPath, which was already built from the original
 * value.
 */
public class CloudConstant {
    /**
     * The download and unziptemp paths end without a separator.
     */
    public static String CLOUD_UPGRADE_DOWNLOAD_PATH = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar) + "cloudversionupgrade"+File.separator+"download";
    public static String CLOUD_UPGRADE_UNZIP_PATH = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar)  + "cloudversionupgrade"+File.separator+"unziptemp" ;

    //commondb执行根路径
    public static String commondbExecuteRootPath = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar) + "cloudversionupgrade"+File.separatorChar+"commondb";

    /*****上传txt文件--根路径*******/
    public static String CLOUD_UPLOAD_TXT = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar)+ "cloudversionupgrade"+File.separatorChar+"uploadtxt";

    //备份包路径
    public static String historyPackagePath = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar)+"cloudversionupgrade"+ File.separatorChar + "historypackage" +File.separator;

    //e10 备份路径
    public static String e10frontBakPath = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar)+ "cloudversionupgrade"+ File.separatorChar+"bak_cloud" + File.separator;

    public static String sqlExecuteRootPath = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar) + "cloudversionupgrade"+File.separatorChar+"sqlexecute";

    //执行日志归档路径
    public static String sysupgradeLogRootPath = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar) + "cloudversionupgrade"+File.separatorChar+"sysupgradelog" + File.separator;

    /**配置文件路径**/
    public static String configRootPath = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar) + "cloudversionupgrade"+File.separatorChar+"config"+File.separatorChar;

    /*****升级SQL配置文件路径******/
    public static String upSqlRuleConfigPath = configRootPath+  "config"+ File.separator +"upSqlRuleConfig.properties";


}
