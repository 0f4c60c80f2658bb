/*
 * Holds the state of one upgrade task for one server. It keeps the task id, the server info,
 * packages keyed by code, the upgrade type, step status, progress counters and backup locations,
 * along with helper objects for file, zip and web socket work. Lombok generates accessors for the
 * annotated fields.
 */
package weaver.monitor.robot.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import weaver.monitor.robot.domain.UpPackageFile;
import weaver.monitor.robot.entity.DBTypeEnum;
import weaver.monitor.robot.entity.Status;
import weaver.monitor.robot.entity.UpgradeTypeEnum;
import weaver.monitor.robot.infracore.websocket.WebSocketUtil;
import weaver.monitor.robot.logger.UpgradeLogger;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.outrefer.manager.UpServerInfoManager;
import weaver.monitor.robot.util.ZipUtil;

public class UpProcess {
	UpgradeLogger logger = new UpgradeLogger();
	@Getter
	@Setter
	private String taskId;// 任务的ID
	@Getter
	@Setter
	private UpServerInfo upServerInfo;
	private DBTypeEnum dbtype;// 数据库类型
	@Getter
	@Setter
	private Map<String, UpPackageFile> upgradePackageMap;// 多补丁包索引表
	@Getter
	@Setter
	private UpgradeTypeEnum upgradeType;// 升级补丁类型
	@Getter
	@Setter
	private Status status;// 升级步骤类
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 日期格式
	@Getter
	@Setter
	private String skipPackage;// 跳过的补丁包
	@Getter
	@Setter
	private HashSet<String> operateRequestIp;// 用户请求地址
	@Getter
	@Setter
	private String backupPath;// 备份路径
	@Getter
	@Setter
	private Double percent;// 进度值，百分比的数据形式
	/**
	 * index and total track progress through the package list.
	 */
	@Getter
	@Setter
	private int index;// 补丁包分布里面当前正在处理的补丁处理的下标
	@Getter
	@Setter
	private int total;// 补丁总数
	@Getter
	@Setter
	private String bakupDirName;// 备份文件夹名称
	private JSONObject webSocketJsonObj = new JSONObject();
	@Getter
	private FileOperation fileOperation;
	private ZipUtil zipUtil = new ZipUtil();
	private Thread executesqlThread = null;
	// 备份文件总数
	public int allbakfilecount = 0;
	// 备份文件数
	public int bakfilecount = 0;
	public UpHelper helper = new UpHelper();
	public WebSocketUtil webSocket = new WebSocketUtil();
	public UpServerInfoManager usim = new UpServerInfoManager();
	
	/**
	 * Looks up the server by id and keeps the first match. The field is still null here, so the
	 * lookup always runs, and if it finds nothing, upServerInfo stays null.
	 */
	public UpProcess(String taskId, String serverId){
		this.taskId = taskId;
		if (upServerInfo == null) {
			List<UpServerInfo> list = usim.getServerInfosByID(serverId);
			if (list.size() > 0) {
				upServerInfo = list.get(0);
			}
		}
		this.upgradePackageMap = new HashMap<String, UpPackageFile>();// 多补丁包索引表
		// Built after the lookup so FileOperation receives the resolved server info, or null if
		// none was found.
		this.fileOperation = new FileOperation(this.upServerInfo);// 文件操作对象，初始化的时候需要传入旧服务的信息
		
	}
	
	public UpProcess(String taskId, UpServerInfo upServerInfo) {
		this.taskId = taskId;
		this.upServerInfo = upServerInfo;
		this.upgradePackageMap = new HashMap<String, UpPackageFile>();
		this.fileOperation = new FileOperation(this.upServerInfo);
	}


}
