package weaver.monitor.robot.infracore.websocket;

import java.text.SimpleDateFormat;
import java.util.Date;

import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.util.Util;

public class WSMsgBody {

    // 进度百分比
	private Double percent;
	// 当前操作（ 准备更新、数据库备份、解压文件）
	private String currentUpgradeProcess;
    // 当前操作的内容/结果 （1%......）
    private String currentContent;
    // 当前升级任务的id
    private String taskId;
    
    // 当前升级的服务id
	private String serverId;
	private String serverName;
	private String ip;
	private String port;
	
	private int index;
	private int total;

	private int currentBatch;
	private int totalBatch;
	
	// 目标页面
	private String targetPage;

	//服务器实时日志信息
	private String mainInfoMsg;
	
	//是否只是记录日志
	private boolean justLog;

	private String currentOperation;

	/**
	 * A null serverInfo leaves every server field null; otherwise getMachineInfo() must not return
	 * null.
	 */
	public WSMsgBody(UpServerInfo serverInfo){
		if(serverInfo != null) {
			this.serverId = serverInfo.getServerId();
			this.serverName = Util.null2String(serverInfo.getServerName());
			this.ip=Util.null2String(serverInfo.getMachineInfo().getIp());
			this.port=Util.null2String(serverInfo.getServerPort());
			this.mainInfoMsg = Util.null2String(serverInfo.getMainInfoMsg());
		}
	}

	/**
	 * Changes this instance and returns it for chaining, so anything already holding it sees the
	 * new state. Content gets a time prefix, for example "14:03:07 045 app1> copying", or
	 * "14:03:07 045> copying" when there is no server name. A null percent becomes 0.0, and a null
	 * index or total becomes -1.
	 */
	public synchronized WSMsgBody change(String currentOperation, String currentContent, Double percent, Integer index, Integer total){
		// A new formatter is made on each call, because SimpleDateFormat instances are not
		// thread-safe.
		String timeStamp = new SimpleDateFormat("HH:mm:ss SSS").format(new Date());
		// The operation text goes into currentUpgradeProcess; the currentOperation field is set
		// only through its setter.
		this.currentUpgradeProcess = currentOperation;
		if(Util.isBlank(serverName)) {
			this.currentContent = timeStamp + "> " + currentContent;
		} else {
			this.currentContent = timeStamp + " " + serverName + "> " + currentContent;
		}
		this.percent = percent == null ? 0.0 : percent;
		this.index = index == null ? -1 : index;
		this.total = total == null ? -1 : total;
		return this;
	}

	/**
	 * Leaves percent, index and total as the previous call set them.
	 */
	public synchronized WSMsgBody change(String currentOperation, String currentContent) {
		String timeStamp = new SimpleDateFormat("HH:mm:ss SSS").format(new Date());
		this.currentUpgradeProcess = currentOperation;
		if(Util.isBlank(serverName)) {
			this.currentContent = timeStamp + "> " + currentContent;
		} else {
			this.currentContent = timeStamp + " " + serverName + "> " + currentContent;
		}
		return this;
	}

    public synchronized WSMsgBody addTaskId(String taskId){
        this.taskId = taskId;
        return this;
    }

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getCurrentBatch() {
		return currentBatch;
	}

	public void setCurrentBatch(int currentBatch) {
		this.currentBatch = currentBatch;
	}

	public int getTotalBatch() {
		return totalBatch;
	}

	public void setTotalBatch(int totalBatch) {
		this.totalBatch = totalBatch;
	}

	public String getCurrentUpgradeProcess() {
		return currentUpgradeProcess;
	}

	public void setCurrentUpgradeProcess(String currentUpgradeProcess) {
		this.currentUpgradeProcess = currentUpgradeProcess;
	}

	public String getCurrentContent() {
		return currentContent;
	}

	public void setCurrentContent(String currentContent) {
		this.currentContent = currentContent;
	}

	public Double getPercent() {
		return percent;
	}

	public void setPercent(Double percent) {
		this.percent = percent;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getTargetPage() {
		return targetPage;
	}

	public void setTargetPage(String targetPage) {
		this.targetPage = targetPage;
	}

	public String getMainInfoMsg() {
		return mainInfoMsg;
	}

	public void setMainInfoMsg(String mainInfoMsg) {
		this.mainInfoMsg = mainInfoMsg;
	}
	
	public boolean getJustLog() {
		return justLog;
	}

	public void setJustLog(boolean justLog) {
		this.justLog = justLog;
	}

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

	public String getCurrentOperation() {
		return currentOperation;
	}

	public void setCurrentOperation(String currentOperation) {
		this.currentOperation = currentOperation;
	}
}
