/*
 * Turns JNotify file-system events into change records. Each callback builds a File from the
 * watched root and the event name; for create, modify and rename it acts only when that path is an
 * existing regular file. insertData then filters by suffix, upgrade state, path pattern and
 * whitelist, and fills a WatchFileChangeEntity with this listener's server id, name and ip. It
 * passes the entity to handlerInsertData, which writes it through the one mapper shared by every
 * listener, unless an identical record already exists.
 */
package weaver.monitor.rule.common.ui.fileMonitor.services;

import java.io.File;

import net.contentobjects.jnotify.JNotifyListener;

import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.fileMonitor.entity.WatchFileChangeEntity;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.WatchFileChangeMapper;
import weaver.monitor.rule.common.ui.fileMonitor.util.CheckUpgradeUtil;
import weaver.monitor.rule.common.ui.fileMonitor.util.WhiteListUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

public class FileChangeListener implements JNotifyListener {

	//当前机器的id
	private String serverId;
	
	//当前机器的名称
	private String serverName;
	
	//当前机器的ip
	private String ip;
	
	public FileChangeListener() {
		super();
	}
	
	public FileChangeListener(String serverId, String serverName, String ip) {
		super();
		this.serverId = serverId;
		this.serverName = serverName;
		this.ip = ip;
	}

	/* (non-Javadoc)
	 * @see net.contentobjects.jnotify.JNotifyListener#fileCreated(int, java.lang.String, java.lang.String)
	 */
	public void fileCreated(int wd, String rootPath, String name) {
		// The event only gives a name relative to the watched root, so the full path is rebuilt by
		// joining the two with the platform separator.
		File file = new File(rootPath + File.separator + name);
		if (file.exists() && file.isFile()) {
			insertData(file, "3");
		}
	}

	/* (non-Javadoc)
	 * @see net.contentobjects.jnotify.JNotifyListener#fileDeleted(int, java.lang.String, java.lang.String)
	 */
	public void fileDeleted(int wd, String rootPath, String name) {
		File file = new File(rootPath + File.separator + name);
		//被删除的文件已不存在，不能再要求其存在
		if (!file.exists() || file.isFile()) {
			insertData(file, "2");
		}
	}

	/* (non-Javadoc)
	 * @see net.contentobjects.jnotify.JNotifyListener#fileModified(int, java.lang.String, java.lang.String)
	 */
	public void fileModified(int wd, String rootPath, String name) {
		File file = new File(rootPath + File.separator + name);
		if (file.exists() && file.isFile()) {
			insertData(file, "1");
		}
	}

	/* (non-Javadoc)
	 * @see net.contentobjects.jnotify.JNotifyListener#fileRenamed(int, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
		// Only the new name is checked and recorded; the old name plays no part in the entity.
		File file = new File(rootPath + File.separator + newName);
		if (file.exists() && file.isFile()) {
			insertData(file, "4");
		}
	}
	
	/**
	 * Static, so all listener instances write through the same mapper object.
	 */
	private static WatchFileChangeMapper mapper = new WatchFileChangeMapper();
	
	/**
	 * 插入记录
	 * @param file 对应文件
	 * @param type  1-Modify  2-delete  3-create  4-rename
	 */
	public void insertData(File file, String type) {
		//所有.log结尾的文件不做处理
		if (file.getName().endsWith(".log")) {
			ToolUpgradeLogger.info(".log结尾文件不做监控");
			return;
		}
		
		String absPath = file.getAbsolutePath();
		
		//仅仅打印日志时用到的标志
		boolean warringFlag = false;
		
		//判断当前升级状态---true标识升级中，过程中不进行文件变动
		boolean upgradeingFlag = CheckUpgradeUtil.getUpgradingTask();
		//判断文件路径是否为ngnix下的version文件，是则进行插入文件变动（视为前端文件）
		if ((absPath.contains("front") || absPath.contains("nginx") || absPath.contains("slb"))
				&& absPath.contains("build") && absPath.contains("version")) {
			warringFlag = true;
			if(upgradeingFlag) {
				//升级中，不进行处理
				return;
			}
			ToolUpgradeLogger.info("此时升级已结束，但检测到前端文件发生了变动，入库处理:" + file.getAbsolutePath());
		} else {
			// The .properties exclusion applies only outside the front-end branch.
			if(file.getName().endsWith(".properties")) {
				ToolUpgradeLogger.info(".log,properties结尾文件不做监控");
				return;
			}
			/**
			 * 除前端版本文件外的文件变动，需要检测是否处于升级中；
			 * 需要屏蔽升级过程中的文件变动，不进行文件变动的入库更新；
			 *  gateway特殊处理：允许升级过程中产生的文件变动入库处理。
			 */
			if (upgradeingFlag && !file.getAbsolutePath().contains("gateway")) {
				return;
			}
			//普通文件处理:先判断是否存在于当前白名单列表，如果是则不进行插入变动表
			boolean whiteListFlag = WhiteListUtil.whiteListFilter(serverName, file.getAbsolutePath());
			if (whiteListFlag) {
				ToolUpgradeLogger.info("白名单文件，不进行文件变动入库");
				return;
			}

		}
		
		//文件变动入库
		WatchFileChangeEntity entity = new WatchFileChangeEntity();
		entity.setBakField("");
		entity.setIp(ip);
		// changeDate is the time the event was handled, not the file's own modification time.
		entity.setChangeDate(TimeUtil.getCurrentTimeString());
		entity.setType(type);
		entity.setFilePath(file.getAbsolutePath());
		entity.setFileName(file.getName());
		entity.setServerId(serverId);
		entity.setServerName(serverName);
		if(warringFlag) {
			ToolUpgradeLogger.info("--------1111111111111TEST");
		}
		handlerInsertData(entity);
	}
	
	/**
	 * 相同的文件发生变动：已有记录时不再插入变动
	 * @param entity
	 */
	public static void handlerInsertData(WatchFileChangeEntity entity) {
		// checkRecordExist decides what counts as the same record; when it returns true the event
		// is dropped without writing to the database.
		boolean existCommonRecord =	 WatchFileChangeMapper.checkRecordExist(entity);
		if (existCommonRecord) {
			//记录已经存在
			return;
		}
		
		//插入新的文件记录
		mapper.insertFileChange(entity);
	}
}
