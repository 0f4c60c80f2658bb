/*
 * Builds the upgrade working paths once, at class load, under E_MONITOR_ROOT_PATH plus a
 * "cloudversionupgrade" folder. Some paths end with a separator and some do not, so callers must
 * know which form they get before appending names. Two methods build per-server temporary paths
 * under the install path looked up by server id.
 */
package weaver.monitor.cloudupgrade.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;

/**
 * 云环境包下载、解压、备份等路径常量配置
 */
public class CloudConstant {

	/**
	 * 云环境升级下载包路径
	 */
	public static String CLOUD_UPGRADE_DOWNLOAD_PATH = UpFileUtil
			.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar) + "cloudversionupgrade"
			+ File.separator + "download";

	/**
	 * 云环境升级下载包解压路径
	 */
	public static String CLOUD_UPGRADE_UNZIP_PATH = UpFileUtil
			.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar) + "cloudversionupgrade"
			+ File.separator + "unziptemp";
	
	/**
	 * Has no trailing separator, unlike historyPackagePath and configRootPath.
	 */
	public static String commondbExecuteRootPath = UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH
			+ File.separatorChar) + "cloudversionupgrade" + File.separatorChar + "commondb";

	/**
	 * 云环境升级文件上传记录路径
	 */
	public static String CLOUD_UPLOAD_TXT = UpFileUtil
			.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar) + "cloudversionupgrade"
			+ File.separatorChar + "uploadtxt";

	/**
	 * 云环境历史包存放路径
	 */
	public static String historyPackagePath = UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar)
			+ "cloudversionupgrade" + File.separatorChar + "historypackage" + File.separator;

	
	/**
	 * 前端备份包路径
	 */
	public static String e10frontBakPath = UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar)
			+ "cloudversionupgrade" + File.separatorChar + "bak_cloud" + File.separator;
	

	/**
	 * sql 升级目标路径，用来放置解压后的sql文件
	 */
	public static String sqlExecuteRootPath= UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar)
			+ "cloudversionupgrade" + File.separatorChar + "sqlexecute";
	
	
	/**
	 * 升级日志路径
	 */
	public static String sysupgradeLogRootPath= UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar)
			+ "cloudversionupgrade" + File.separatorChar + "sysupgradelog"+ File.separator;
	
	/**
	 * 升级时需要生成相关配置文件的路径
	 */
	public static String configRootPath = UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar)
	+ "cloudversionupgrade" + File.separatorChar + "config"+File.separatorChar;
	/**
	 * Must stay below configRootPath because static fields are initialized in textual order; the
	 * result repeats the folder, e.g.
	 * ".../cloudversionupgrade/config/config/upSqlRuleConfig.properties".
	 */
	public static String upSqlRuleConfigPath =  configRootPath+"config"+File.separator+"upSqlRuleConfig.properties";
	
	/**
	 * Has no trailing separator.
	 */
	public static String executed_sql_store=UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar)
	+ "cloudversionupgrade"+File.separator+"executedstore";

	
	/**
	 * Created during class initialization and shared by both lookup methods below.
	 */
	private static UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
	
	//服务安装目录下的解压临时路径
	public static String getUnzipTempPath(String serverId) throws Exception {
		// Takes the first match only; an empty result list makes get(0) throw
		// IndexOutOfBoundsException, which reaches the caller.
		UpServerInfo upFrontInfo = upServerInfoManager.getServerInfosByID(serverId).get(0);
		// The result ends with a separator, as in "<install
		// path>/cloudversionupgrade/cloudunziptemp/" on Linux.
		return UpFileUtil.formatLinuxPath(upFrontInfo.getInstallPath()) + File.separator + "cloudversionupgrade"+ File.separator+ "cloudunziptemp"+ File.separator;
	}
	//服务安装目录下的备份临时路径
	public static String getBakupTempPath(String serverid) throws Exception {
		// Same lookup as getUnzipTempPath, ending in "cloudbakuptemp/" instead, with the same
		// failure on an empty list.
		UpServerInfo upFrontInfo = upServerInfoManager.getServerInfosByID(serverid).get(0);
		return UpFileUtil.formatLinuxPath(upFrontInfo.getInstallPath()) + File.separator + "cloudversionupgrade"+ File.separator+ "cloudbakuptemp"+ File.separator;
	}
	
	

}
