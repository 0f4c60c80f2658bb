/*
 * Defines the upgrade settings kept as key/value pairs in the properties file at
 * GCONSTUClient.upgradeSettingPath, each constant pairing a property key, a description and an
 * EncryptType. getPropVal reads a setting and putPropVal writes one, while encryptEquals tests
 * whether a setting holds a given value. For EncryptType.NO, or when isCloseEncryptConfig reports
 * encryption switched off, that test is a prefix match on the read value. Otherwise the stored
 * text must equal SecurityHelper.encryptUpKey built from the customer id and a salt chosen by the
 * type. clearUnknowProp removes file entries whose key matches no constant.
 */
package weaver.monitor.upgrade.entity;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public enum UpSettingEnum {
	/**
	 * Each constant passes its property key first, then its description, then its EncryptType; the
	 * key is what appears in the settings file, and the EncryptType decides which salt
	 * encryptEquals uses or whether it compares plainly.
	 */
	DONT_CHECK_FILELIST("dontCheckFileList","文件列表检查开关（检查升级包中的pre_md5.txt文件与当前oa中的文件差异，目前只检查jar）",EncryptType.TASK_ID),
	DONT_CHECK_FILECHANGE("dontCheckFileChange","文件变动开关（检查上次升级与这次升级之间，文件是否发生过变动）",EncryptType.TASK_ID),
	CLOSE_VERIFY_CHECKCODE("closeVerifyCheckCode","补丁包校验码开关（上传文件后，校验补丁包校验码，关闭后输入任意值都将会通过）",EncryptType.TASK_ID),
	OPEN_SELECT_ALL("openSelectAll","选择服务全选开关，默认为0，改为1后，允许自行选择升级的服务，而不是默认的全选",EncryptType.TASK_ID),
	RESTORE_SERVER("restoreServer","还原按钮展示开关",EncryptType.DATE),
	CLOSE_PUBLIC_CHECK("closePublicCheck","公共检测开关（升级前做公共检测，主要是数据库的参数检测）",EncryptType.TASK_ID),
	CLOSE_NACOS_CHECK("closeNacosCheck","nacos检测开关（升级前做nacos检测运维平台中记录的nacos和E10服务实际使用的nacos是否一致）",EncryptType.NO),
	CLOSE_UNZIP_COUNT_CHECK("closeUnzipCountCheck","解压后文件数量检测开关",EncryptType.TASK_ID),
	DONT_CHECK_DB_RESTORE("dontCheckDbRestore","数据库还原检测开关",EncryptType.TASK_ID),
	DONT_EXECUTE_MONGODB("dontExecuteMongodb","当前升级任务自动跳过weaver-im中的mongodb脚本执行，",EncryptType.TASK_ID),
	DONT_CHECK_DISKSPACE("dontCheckDiskSpace","磁盘空间检测开关",EncryptType.TASK_ID),
	DONT_CHECK_GENDIR_DISK_SPACE("dontCheckGenDirDiskSpace","不检测磁盘根目录空间，默认检测，阈值是checkGendirSpaceGtIntGb配置的值，默认3G",EncryptType.TASK_ID),
	CLOSE_UPPOLICY_LIMIT("closeUpPolicyLimit","关闭升级策略限制，即使是基线包，也允许选择半量升级等",EncryptType.CUSTOMERID),
	DONT_CHECK_INCOMPLETE_TASK("dontCheckIncompleteTask","跳过未完成的任务检测",EncryptType.TASK_ID),
	DBTEST_TOOLS_AVAILABLE("dbtestToolsAvailable","数据库测试工具开关",EncryptType.DATE),
	SHADING_MANAGER_TOOLS_AVAILABLE("shardingManagerToolsAvailable","分库信息注册维护开关",EncryptType.DATE),
	DONT_CHECK_SHADING_INFO("dontCheckShadingInfo","跳过分库信息检测",EncryptType.TASK_ID),
	OPEN_REPEATED_UPGRADE("openRepeatedUpgrade","开启重复升级功能",EncryptType.TASK_ID),
	DONT_SCAN_MERGESERVICEMD5("dontScanMergeServiceMD5","扫描合并服务的MD5开关，默认为0：扫描安装MD5,2：扫描实时MD5,1：不扫描安装MD5",EncryptType.NO),
	SKIP_IMAGE_PRODUCTION_ONCE("skipImageProductionOnce","容器化升级时，跳过做镜像的步骤",EncryptType.TASK_ID),
	OPEN_UP_MAINTENANCE_TOOLS("openUpMaintenanceTools","开启维护工具",EncryptType.CUSTOMERID),
	OPEN_DOWNLOAD_UP_TABLE_LIST("openDownloadUpTableList","开启备份数据库步骤下载升级涉及到的表名清单",EncryptType.NO),
	OPEN_HALF_UP_MANUAL_CONFIRM("openHalfUpManualConfirm","开启半量升级，第二批需要手动继续的功能（客户定制配置）",EncryptType.NO),
	TEST_MONGO_CONNECTION_IN_LOCAL("testMongoConnectionInLocal","使用本地方法测试mongo连接",EncryptType.TASK_ID),
	DONT_CHECK_DATA("dontCheckData","当前升级任务执行脚本时，不检查运维平台中已执行过的sql脚本文件，仅对当前任务生效",EncryptType.TASK_ID),
	DONT_CHECK_SQL_DATA("dontCheckSqlData","当前升级任务执行脚本时，不检查e10数据库中已执行过的sql脚本记录，仅对当前任务生效",EncryptType.TASK_ID),
	AUTO_IGNORE_ERRORSERVER("autoIgnoreErrorServer","自动忽略升级包中错误的服务，例如：包中有某个服务但升级环境中没有该服务，则自动忽略该服务",EncryptType.TASK_ID),
	DONT_CHECK_VERSION_SNAPSHOT("dontCheckVersionSnapshot","交叉校验开关（检查升级包中带的版本文件与当前系统中所有服务的安装形态是否一致）",EncryptType.TASK_ID),
	USE_JAVA_UNZIP("useJavaUnzip","强制使用java解压开关",EncryptType.TASK_ID),
	DONT_CHECK_LABEL("dontCheckLabel","跳包检查开关（升级包编号必须大于或者等于历史升级的最大包号）",EncryptType.TASK_ID),
	ALLOW_ZIPPACKAGEUPGRADE("allowZipPackageUpgrade","允许升级zip包，仅测试时使用，客户环境严禁使用改配置！！！",EncryptType.NO),
	DONT_BAK_FILES("dontBakFiles","升级前不备份e10服务文件，生效后，以后得升级都将永远不会备份，请勿乱用！",EncryptType.CUSTOMERID),
	DONT_BAK_FILES_ONCE("dontBakFilesOnce","升级前不备份e10服务文件，仅对当前任务生效",EncryptType.TASK_ID),
	DONT_CHECK_ZIPFILE_SAMECASE("dontCheckZipFileSameCase","zip中同名大小写同步检测开关",EncryptType.TASK_ID),
	DONT_UPDATE_E10_ALLINONE_TOOLS("dontUpdateE10AllinoneTools","不更新王磊那边的SDK工具包",EncryptType.TASK_ID),
	CLOSE_UPGRADEAFTERINSTALL("closeUpgradeAfterInstall","关闭安装后升级hotfix功能",EncryptType.NO),
	/**
	 * Holds a policy name rather than 0 or 1; because its type is NO, getPropVal returns the whole
	 * trimmed text whenever the part before an underscore is not numeric.
	 */
	ALLOW_UPPOLICY("allowUpPolicy","允许的升级策略类型（value不是0、1，是：default,half...）",EncryptType.NO),
	OPEN_FRONT_WITH_HALF("openFrontWithHalf","允许前端半量升级，在半量升级时会自动重启前端",EncryptType.NO),
	AUTO_DELETE_DUPLICATE_JAR("autoDeleteDuplicateJar","自动根据sdk工具删除高低版本jar包，默认为1",EncryptType.NO),
	SUPPORT_SHARDING("supportSharding","支持分库分表的开关，默认为1，即支持分库分表",EncryptType.NO),
	CLOSE_AUTO_SKIP_ERRORSQL("closeAutoSkipErrorSql","关闭自动跳过错误sql脚本的开关，默认为0，即不关闭，自动跳过错误sql脚本的数量为CONTINUOUT_ERRORSQL_WARNING_NUM配置的值，默认跳过10次",EncryptType.NO),
	PUBLIC_CHECK_EXCLUDE("publicCheckExclude","公共检测排除的错误类型（逗号分隔），值不是0,1",EncryptType.TASK_ID),
	CHECK_TABLES_SIZE_GT_NGB("checkTableSizeGtNgb","大表检测的阈值GB，超过阈值，将会被检测并提示到前端",EncryptType.NO),
	CHECK_GENDIR_SPACE_GT_INT_GB("checkGendirSpaceGtIntGb","磁盘根目录检测的阈值GB，超过阈值，将会被检测并提示到前端",EncryptType.NO),
	KEEP_HISTORY_UPGRADE_PACKAGE_NUM("keepHistoryUpgradePackageNum","保留历史升级包的个数",EncryptType.NO),
	CLOSE_BIG_TABLE_CHECK("closeBigTableCheck","关闭大表检测，一次更改，永久生效！",EncryptType.NO),
	CLOSE_SERVER_ENCODING_CHECK("closeServerEncodingCheck","关闭服务器编码检测",EncryptType.TASK_ID),
	CLEAR_BAKRECORD_RESERVED_QUANTITY("clearBakRecordReservedQuantity","自动清理备份保留的数量",EncryptType.NO),
	MANUAL_SKIP_RESTART_SERVER("manualSkipRestartServer","服务重启时间过长，希望跳过这个服务的重启，不再等待重启完成，单次生效，后续升级该服务不会自动跳过重启，仍然会等待重启完成。注意：配置值不是0和1，是具体的服务名。",EncryptType.NO),
	SLOW_SQL_TIME_THRESHOLD_MS("slowSqlTimeThresholdMs","设置慢sql的阈值，单位ms，默认1000ms",EncryptType.NO),
	DONT_CHECK_UP_CLUSTER("dontCheckUpCluster","不检测集群信息，即使有集群节点之间版本不一致的情况，也会跳过",EncryptType.TASK_ID),
	DONT_CHECK_DATA_ID_CHANGE("dontCheckDataId","不检测dataId是否发生变化，即使dataId发生变化的情况，也会跳过",EncryptType.TASK_ID),
	DONT_BLOCK_E10_SYSTEM_CHECK("dontBlockE10SystemCheck","对E10系统检查结果进行阻断的开关",EncryptType.NO),
	SHOW_CLEAR_BAK_RECORD_BTN("showClearBakRecordBtn","展示清理备份记录按钮",EncryptType.DATE),
	SHOW_FRONT_OPERATION_BTN("showFrontOperationBtn","展示前端操作按钮",EncryptType.DATE),
	DONT_CHECK_VERSION("dontCheckVersion","微服务版本检查开关（检查服务历史版本与当前升级版本是否连续）",EncryptType.TASK_ID),
	DONT_UPDATE_IMPROP_AFTER_UPGRADE("dontUpdateImPropAfterUpgrade","不做升级后更新IM配置的操作",EncryptType.TASK_ID),
	AUTO_SKIP_RESTART_ERROR_SERVER_MINUTE_TIME("autoSkipRestartErrorServerMinuteTime","autoSkipRestartErrorServerMinuteTime",EncryptType.NO),
	CONTINUOUT_ERRORSQL_WARNING_NUM("continuousErrorsqlWarningNum","continuousErrorsqlWarningNum",EncryptType.NO),
	USE_SDK_CHECK("useSdkCheck","useSdkCheck",EncryptType.DATE),
	USE_SDK_CHECK_FORCE("useSdkCheckForce","useSdkCheckForce",EncryptType.NO),
	SINGLE_SERVER_WITHOUT_EXPORT_MD5("singleServerWithoutExportMD5","singleServerWithoutExportMD5",EncryptType.NO),
	CHECK_INITSQL_DIR("checkInitsqlDir","checkInitsqlDir",EncryptType.NO),
	AUTO_REPAIRE_INSTALL_MD5("autoRepaireInstallMd5","autoRepaireInstallMd5",EncryptType.NO),
	OPEN_EXECUTESQLBATCH("openExecuteSqlBatch","openExecuteSqlBatch",EncryptType.TASK_ID),
	SCAN_REALTIME_FILE_EXCLUDE("scanRealTimeFileExclude","scanRealTimeFileExclude",EncryptType.NO),
	SCAN_REALTIME_FILE_NOT_CLEAR_HISTORY("scanRealTimeFileNotClearHistory","scanRealTimeFileNotClearHistory",EncryptType.NO),
	OPEN_AUTO_ADD_NGINX_CONFIG("openAutoAddNginxConfig","openAutoAddNginxConfig",EncryptType.NO),
	BAKFILESEXCLUDE("bakFilesExclude","bakFilesExclude",EncryptType.NO),
	AUTO_EXPROT_VERSIONINFO_UPGRADED("autoExprotSysVersionInfoUpgraded","autoExprotSysVersionInfoUpgraded",EncryptType.NO),
	IS_ECIM("isEcim","isEcim",EncryptType.NO),
    DONT_CHECK_FILECHANGE_4_ECIM("dontCheckFileChange4Ecim","dontCheckFileChange4Ecim",EncryptType.NO),
    DONT_SHOW_FILECHANGE("dontShowFileChange","dontShowFileChange",EncryptType.NO),
    CONTAINER_TYPE("containerType","containerType",EncryptType.NO),
    REFRESH_FRONT_VERSION("refreshFrontVersion","refreshFrontVersion",EncryptType.NO),
	IS_TEST("isTest","isTest",EncryptType.IP),
	/**
	 * CLOSE_ENCRYPT_CONFIGTEMP is salted with the current date and CLOSE_ENCRYPT_CONFIG with the
	 * local IP, matching the salts isCloseEncryptConfig uses when it checks them.
	 */
	CLOSE_ENCRYPT_CONFIGTEMP("closeEncryptConfigTemp","closeEncryptConfigTemp",EncryptType.DATE),
	CLOSE_ENCRYPT_CONFIG("closeEncryptConfig","closeEncryptConfig",EncryptType.IP)
	;

	/**
	 * Description text only; nothing in this enum reads it except getName.
	 */
	private String name; // 注释
	/**
	 * Property key looked up in the settings file by getPropVal, putPropVal and keyOf.
	 */
	private String key; // 配置key
	/**
	 * Selects the comparison branch in encryptEquals and whether getPropVal strips an underscore
	 * suffix.
	 */
	private EncryptType encryptType;// 配置值是否加密
	private String defaultValue;// 默认值

	/**
	 * The first argument is stored as the key and the second as the name, the reverse of the field
	 * declaration order.
	 */
	UpSettingEnum(String key, String name, EncryptType encryptType) {
		this.key = key;
		this.name = name;
		this.encryptType = encryptType;
	}

	/**
	 * Returns true if either switch holds the encrypted form of "1"; it builds the expected values
	 * itself rather than calling encryptEquals, which calls this method for every non-NO setting
	 * and would recurse.
	 */
	public static boolean isCloseEncryptConfig() {
		String closeEncryptConfigPropValue = CLOSE_ENCRYPT_CONFIG.getPropVal("");
		String closeEncryptConfigPropValueTemp = CLOSE_ENCRYPT_CONFIGTEMP.getPropVal("");
		// The date-salted temporary switch is checked first, so it takes effect without the
		// IP-bound one; values of two characters or fewer are rejected before any encryption is
		// computed.
		if(closeEncryptConfigPropValueTemp.length()>2 && SecurityHelper.encryptUpKey(CLOSE_ENCRYPT_CONFIGTEMP, "1", TaskManager.envInfo.getCustomerId(),TimeUtil.getCurrentDateString()).equals(closeEncryptConfigPropValueTemp)){
		    return true;
        }else if(closeEncryptConfigPropValue.length()>2 && SecurityHelper.encryptUpKey(CLOSE_ENCRYPT_CONFIG, "1", TaskManager.envInfo.getCustomerId(),MachineInfoManager.getInstance().getLocalMachine().getIp()).equals(closeEncryptConfigPropValue)){
            return true;
        }
		return false;
	}

	/**
	 * Synchronized on the constant, so concurrent checks of the same setting run one at a time;
	 * every exception, including one from isCloseEncryptConfig, is rethrown as a RuntimeException
	 * naming the key.
	 */
	public synchronized boolean encryptEquals(String value){
		try {
			// 获取配置值
			String propValue = getPropVal("0");
			// 是否关闭加密配置，或者配置的加密方式是否不加密
			if(getEncryptType()==EncryptType.NO || isCloseEncryptConfig()){
				// Example: a stored "1_reason" is reduced by getPropVal to "1", so
				// encryptEquals("1") returns true; encryptEquals("") is always true here because
				// every string starts with the empty string.
				return propValue.startsWith(value);
			}else{
				// A short plain value such as "1" in an encrypted setting cannot match a computed
				// key, so it is rejected.
				if (propValue.length()<2){
					return false;
				}
			}
			// 获取加密后的配置值
			String v = "";
			// 如果加密方式是日期加密
			if(getEncryptType()==EncryptType.DATE){
				v = SecurityHelper.encryptUpKey(this, value, TaskManager.envInfo.getCustomerId(),TimeUtil.getCurrentDateString());
			}else if(getEncryptType()==EncryptType.IP){
				v = SecurityHelper.encryptUpKey(this, value, TaskManager.envInfo.getCustomerId(),MachineInfoManager.getInstance().getLocalMachine().getIp());
			}else if(getEncryptType()==EncryptType.CUSTOMERID){
				// The customer id serves both as identifier and as salt, so the stored value stays
				// valid across dates, machines and tasks.
				v = SecurityHelper.encryptUpKey(this, value, TaskManager.envInfo.getCustomerId(),TaskManager.envInfo.getCustomerId());
			}else{
				// 加密方式是任务号加密
				List<String> taskIdList = TaskManager.getAllTaskId();
				// With no upgrade task there is no salt for TASK_ID settings, so the check fails
				// with an exception instead of returning false.
				if(taskIdList.isEmpty()){
					throw new Exception("当前没有升级任务，无法处理加密配置！");
				}
				// Only the first id from TaskManager.getAllTaskId is used, so a value encrypted
				// for another task does not match.
				v = SecurityHelper.encryptUpKey(this, value, TaskManager.envInfo.getCustomerId(),taskIdList.get(0));
			}
			// Exact comparison of the computed key with the whole trimmed stored value.
			return v.equals(propValue);
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("处理加密配置"+this.getKey()+"异常："+e.getMessage());
		}
	}



	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	// 根据key获取枚举
	public static UpSettingEnum keyOf(String key) {
		// Matches either the constant name or the property key, ignoring case, so
		// "DONT_CHECK_FILELIST" and "dontchecklist"-style spellings of the key both resolve;
		// returns null when nothing matches.
		UpSettingEnum[] enumList = values();
		for (UpSettingEnum enumInstance : enumList) {
			if (enumInstance.toString().equalsIgnoreCase(key)
					|| enumInstance.getKey().equalsIgnoreCase(key)) {
				return enumInstance;
			}
		}
		return null;
	}

	// 获取该状态值，例如1_xxx, 其中1是有效值, 例如1, default,half
	public String getPropVal(String defaultValue) {
		// Passes the given default to Util.null2String for an absent property, then trims the
		// result.
		String value = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeSettingPath, getKey()), defaultValue).trim();
		// Encrypted settings are returned as stored, since an underscore split would break the
		// comparison in encryptEquals.
		if(encryptType != EncryptType.NO){
			return value;
		}
		// Example: "1_note" gives "1", "2" stays "2", while "default_x" has a non-numeric head and
		// is returned whole.
		String valueTemp = value.contains("_")?value.split("_")[0]:value;
		return Util.isNumeric(valueTemp)?valueTemp:value;
	}

	// 更新对应的状态
	public void putPropVal(String value) {
		// Writes the raw value; nothing here encrypts it, so an encrypted setting needs a value
		// already built with SecurityHelper.encryptUpKey.
		PropUtil.writeProperties(GCONSTUClient.upgradeSettingPath, getKey(), value);
	}

	public EncryptType getEncryptType() {
		return encryptType;
	}

	/**
	 * state numbers the types from 0 to 4 and info holds a label; encryptEquals compares the
	 * constants themselves, not these numbers.
	 */
	public enum EncryptType{
		NO("不加密",0),
		TASK_ID("任务号加密", 1),
		DATE("日期加密", 2),
		IP("IP", 3),
		CUSTOMERID("客户ID", 4);
		private int state;
		private String info;
		private EncryptType(String info,int state) {
			this.state = state;
			this.info = info;
		}
		public int getState() {
			return state;
		}

		public String getInfo() {
			return info;
		}
	}


	/**
	 * Removes every settings-file key that keyOf cannot resolve, comparing case-insensitively, so
	 * keys differing from a constant only in case survive.
	 */
	public static void clearUnknowProp() {
		File upgradeSettingFile = new File(GCONSTUClient.upgradeSettingPath);
		// A missing settings file means there is nothing to clean.
		if(!upgradeSettingFile.exists()){
			return;
		}
		try {
			// Reads the key set once and then removes entries one by one through PropUtil.remove,
			// each call addressing the file by path.
			Properties properties = PropUtil.getProperties(upgradeSettingFile);
			Set<String> keys = properties.stringPropertyNames();
			for (String key : keys) {
				if(keyOf(key)==null){
					PropUtil.remove(GCONSTUClient.upgradeSettingPath, key);
				}
			}
		}catch (Exception e){
			// Failures are printed and swallowed, so a cleanup error never stops the caller;
			// removals done before the failure remain.
			e.printStackTrace();
		}
	}
}
