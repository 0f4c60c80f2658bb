/*
 * Holds the state of one upgrade task on one server. The constructor looks up the server record by
 * id and builds the file and SQL helpers for it. It also works out whether the machine hosts the
 * monitor master and which database type the service uses, and it names the backup directory. Most
 * other members are plain accessors for status flags, messages and version data that callers fill
 * in as the upgrade runs. A per-status step map records progress for each step and reads as 0
 * until a step is stored.
 */
package weaver.monitor.upgrade.domain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.outrefer.infrastructure.dataobject.SelectServerVerVO;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMachineInfoManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.microup.FileOperation;
import weaver.monitor.upgrade.microup.SqlUpgradeStatus;
import weaver.monitor.util.Util;

public class UpProcess {

	
	/**
	 * 升级过程中的 系统表verion配置是否解析过 如果解析过 但又需要修改 这个标志设置为false
	 */
	public boolean alreadyParseSql;
	
	/**
	 * Returns the public field directly, so callers may read or write the flag either way.
	 */
	public boolean getAlreadyParseSql() {
		return alreadyParseSql;
	}

	public void setAlreadyParseSql(boolean alreadyParseSql) {
		this.alreadyParseSql = alreadyParseSql;
	}

	/** 升级任务ID **/
	private String taskId;
	/** 升级的服务 **/
	private UpServerInfo upServerInfo;

	/**
	 * 服务器上是否部署了监控master
	 */
	private int inMonitorMaster;

	/**
	 * 数据库类型
	 */
	private DBTypeEnum dbtype;

	/**
	 * Null until a caller sets it, because the constructor does not assign a starting status.
	 */
	private ProcessStatusEnum processStatus;

	/**
	 * 上传文件存放的目录
	 */
	private String uploadDirPath;

	private Set<String> pgCodes;

	private String createTime;

	/**
	 * Built once in the constructor from the project name, a timestamp and the task id, and
	 * replaceable through its setter.
	 */
	private String bakupDirName;

	// 连接可用性
	private int connectAvailable;
	
	private String connectAvailableMsg;

	/**
	 * Both jar lists stay null until their setters are called, so readers must allow for null.
	 */
	private List<String> sourceJars ;
	private List<String> targetJars ;

	// 文件变化判断状态
	private int checkFileChangeStatus = 0;
	// 状态描述
	private String checkFileChangeStatusMsg;

	// 文件变化检查的次数
	private int checkFileChangeCount = 0;
	// 数据库连接可用性
	private int dbAvailable;
	private String dbAvailableMsg;

	private int versionStatus;
	private String versionStatusMsg;
	/**
	 * 业务系统维护的系统版本列表
	 */
	private List<SelectServerVerVO> selectServerVerVOList = new ArrayList<>();
	/**
	 * 拉取到的最大系统版本
	 */
	private String nowMaxUpLable;
	/**
	 * 文件的当前系统版本号
	 */
	private String nowSysVer;
	/**
	 * 拉取到的系统版本 用;拼接
	 */
	private String upLables;

	/**
	 * Defaults to 0 when never set.
	 */
	private int upSort;
	public int getUpSort() {
		return upSort;
	}

	public void setUpSort(int upSort) {
		this.upSort = upSort;
	}

	/**
	 * Maps each status to a stored integer code: -1 failed, 0 not upgraded, 1 upgrading, 2
	 * finished, 3 rehearsal finished.
	 */
	public enum ProcessStatusEnum {
		UPGRADE_FAILED("升级失败", -1),
		NOT_UPGRADE("未升级", 0),
		UPGRADEING("升级中", 1),
		FINISH("已升级", 2),
		PRE_FINISH("升级预演完成", 3);

		private String info;
		private int code;

		public int getCode() {
			return code;
		}

		public String getInfo() {
			return info;
		}

		ProcessStatusEnum(String info, int code) {
			this.code = code;
			this.info = info;
		}

		/**
		 * Scans the constants in declaration order and returns the first whose code matches, for
		 * example parse(3) gives PRE_FINISH. Any code outside -1..3, such as 5, returns null, so
		 * callers must check the result.
		 */
		public static ProcessStatusEnum parse(int code) {
			for (ProcessStatusEnum enumInstance : ProcessStatusEnum.values()) {
				if (enumInstance.getCode() == code) {
					return enumInstance;
				}
			}
			return null;
		}

	}

	/** 是否需要重启服务 **/
	private boolean needRestartServer = true;

	/**
	 * Field initializers run before the constructor body, so usim is already built when the
	 * constructor uses it for the server lookup.
	 */
	private UpServerInfoManager usim = new UpServerInfoManager();
	private UpMachineInfoManager machineInfoManager = new UpMachineInfoManager();

	private FileOperation fileOperation;
	private SqlUpgradeStatus sqlUpgradeStatus;
	private Logger logger = LogManager.getLogger(UpProcess.class);

	/**
	 * Keyed by Status enum constants. It is a plain HashMap with no synchronization, so it is
	 * meant for use by one thread at a time.
	 */
	private Map<Enum<Status>, Integer> currentStep = new HashMap<Enum<Status>, Integer>();

	/**
	 * Answers 0 for a status that has no entry, so a stored step of 0 and a status that was never
	 * recorded look the same to callers.
	 */
	public int getCurrentStep(Enum<Status> statusEnum) {
		if (currentStep.containsKey(statusEnum)) {
			return currentStep.get(statusEnum);
		} else {
			return 0;
		}
	}

	/**
	 * Overwrites any earlier step for the same status. The step must not be null, because
	 * getCurrentStep unboxes the stored Integer.
	 */
	public void putCurrentStep(Enum<Status> statusEnum, Integer step) {
		currentStep.put(statusEnum, step);
	}


	
	/**
	 * Takes the first record returned for serverId. The List contract makes get(0) throw
	 * IndexOutOfBoundsException when no record matches. FileOperation is created outside the try
	 * blocks, so a failure there stops construction.
	 */
	public UpProcess(String taskId, String serverId) throws Exception {
		this.taskId = taskId;
		this.upServerInfo = usim.getServerInfosByID(serverId).get(0);
		fileOperation = new FileOperation(serverId);
		
		
		// If either call inside this block throws, inMonitorMaster becomes -1, so it reads 1 for
		// master, 0 for not master and -1 for unknown. If SqlUpgradeStatus itself fails,
		// sqlUpgradeStatus stays null.
		try {
			this.sqlUpgradeStatus = new SqlUpgradeStatus(upServerInfo);
			inMonitorMaster = machineInfoManager.inMasterMonitor(upServerInfo.getMachineInfo().getId()) ? 1 : 0;
		} catch (Exception e) {
			this.inMonitorMaster = -1;
			logger.error("", e);
		}

		// 根据服务连接的数据库 读取origindbtype配置得到数据库类型
		try {
			// When the main database name is blank or the lookup throws, dbtype stays null. The
			// configured type is lowercased before nameOf matches it.
			String dbname = upServerInfo.getMainDb();
			if(!Util.isBlank(dbname)){
				UpDBUtils upDBUtils = new UpDBUtils();
				String orgindbtype = upDBUtils.getOrgindbtype(serverId).toLowerCase();
				this.dbtype = DBTypeEnum.nameOf(orgindbtype);
			}
		} catch (Exception e) {
			logger.error("", e);
		}

		// 后期升级包留档 留档文件名和升级任务+时间戳相关联
		String timeStr = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(Calendar.getInstance().getTime());
		// For example, project "ecology" at 2:05:09 PM on the first of March of year 2000 under
		// task "t1" gives "ecology_2000-03-01-140509_t1".
		bakupDirName = upServerInfo.getProjectName() + "_" + timeStr + "_" + taskId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public DBTypeEnum getDbtype() {
		return dbtype;
	}

	public void setDbtype(DBTypeEnum dbtype) {
		this.dbtype = dbtype;
	}

	public int getInMonitorMaster() {
		return inMonitorMaster;
	}

	public String getUploadDirPath() {
		return uploadDirPath;
	}

	public void setUploadDirPath(String uploadDirPath) {
		this.uploadDirPath = uploadDirPath;
	}

	public FileOperation getFileOperation() {
		return fileOperation;
	}

	public SqlUpgradeStatus getSqlUpgradeStatus() {
		return sqlUpgradeStatus;
	}

	public UpServerInfo getUpServerInfo() {
		return upServerInfo;
	}

	public void setUpServerInfo(UpServerInfo upServerInfo) {
		this.upServerInfo = upServerInfo;
	}

	public ProcessStatusEnum getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(ProcessStatusEnum processStatus) {
		this.processStatus = processStatus;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public Set<String> getPgCodes() {
		return pgCodes;
	}

	public void setPgCodes(Set<String> pgCodes) {
		this.pgCodes = pgCodes;
	}

	public int getConnectAvailable() {
		return connectAvailable;
	}

	public void setConnectAvailable(int connectAvailable) {
		this.connectAvailable = connectAvailable;
	}

	public String getConnectAvailableMsg() {
		return connectAvailableMsg;
	}

	public void setConnectAvailableMsg(String connectAvailableMsg) {
		this.connectAvailableMsg = connectAvailableMsg;
	}

	/**
	 * The list starts empty rather than null, but the setter can replace it with any list,
	 * including null.
	 */
	public List<SelectServerVerVO> getUpServerVersionList() {
		return selectServerVerVOList;
	}

	public void setUpServerVersionList(List<SelectServerVerVO> selectServerVerVOList) {
		this.selectServerVerVOList = selectServerVerVOList;
	}

	public int getVersionStatus() {
		return versionStatus;
	}

	public void setVersionStatus(int versionStatus) {
		this.versionStatus = versionStatus;
	}

	public String getNowMaxUpLable() {
		return nowMaxUpLable;
	}

	public void setNowMaxUpLable(String nowMaxUpLable) {
		this.nowMaxUpLable = nowMaxUpLable;
	}

	public String getNowSysVer() {
		return nowSysVer;
	}

	public void setNowSysVer(String nowSysVer) {
		this.nowSysVer = nowSysVer;
	}

	public String getUpLables() {
		return upLables;
	}

	public void setUpLables(String upLables) {
		this.upLables = upLables;
	}

	public String getBakupDirName() {
		return bakupDirName;
	}

	public void setBakupDirName(String bakupDirName) {
		this.bakupDirName = bakupDirName;
	}

	public int getDbAvailable() {
		return dbAvailable;
	}

	public void setDbAvailable(int dbAvailable) {
		this.dbAvailable = dbAvailable;
	}

	public String getDbAvailableMsg() {
		return dbAvailableMsg;
	}

	public void setDbAvailableMsg(String dbAvailableMsg) {
		this.dbAvailableMsg = dbAvailableMsg;
	}

	public int getCheckFileChangeStatus() {
		return checkFileChangeStatus;
	}

	public void setCheckFileChangeStatus(int checkFileChangeStatus) {
		this.checkFileChangeStatus = checkFileChangeStatus;
	}

	public String getCheckFileChangeStatusMsg() {
		return checkFileChangeStatusMsg;
	}

	public void setCheckFileChangeStatusMsg(String checkFileChangeStatusMsg) {
		this.checkFileChangeStatusMsg = checkFileChangeStatusMsg;
	}

	public List<String> getSourceJars() {
		return sourceJars;
	}

	public void setSourceJars(List<String> sourceJars) {
		this.sourceJars = sourceJars;
	}

	public List<String> getTargetJars() {
		return targetJars;
	}

	public void setTargetJars(List<String> targetJars) {
		this.targetJars = targetJars;
	}

	/**
	 * Defaults to true, so the service is restarted unless a caller turns this off.
	 */
	public boolean getNeedRestartServer() {
		return needRestartServer;
	}

	public void setNeedRestartServer(boolean needRestartServer) {
		this.needRestartServer = needRestartServer;
	}

	/**
	 * Starts at 0 and only changes through the setter. Any counting of check attempts happens in
	 * the caller.
	 */
	public int getCheckFileChangeCount() {
		return checkFileChangeCount;
	}

	public void setCheckFileChangeCount(int checkFileChangeCount) {
		this.checkFileChangeCount = checkFileChangeCount;
	}

	public String getVersionStatusMsg() {
		return versionStatusMsg;
	}

	public void setVersionStatusMsg(String versionStatusMsg) {
		this.versionStatusMsg = versionStatusMsg;
	}


}
