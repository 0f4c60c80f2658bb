/*
 * Ends an upgrade task through one eagerly created shared instance. upgradeSuccess checks the
 * task, deletes the guardian reconnect code and writes each upgrade process's final status to the
 * repository. It then removes the task through TaskManager. stopUpgrade only removes the task and
 * reports success, and every other state method returns null.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.Util;

public class UpgradeSuccess extends State {
	private static Logger logger = LogManager.getLogger(UpgradeSuccess.class);

	/**
	 * The private constructor and the single static instance mean all callers share one object, so
	 * the synchronized upgradeSuccess runs one call at a time.
	 */
	private UpgradeSuccess(){};
	private static UpgradeSuccess instance = new UpgradeSuccess();

	public static UpgradeSuccess getInstance() {
		return instance;
	}

	@Override
	public JSONObject createTask(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject startUpgrade(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject stopUpgrade(HttpServletRequest request) {
		//移除任务，将其还原！
		TaskManager.getInstance().removeUpTask(request);
		// Reports success without looking at the result of removeUpTask.
		return successed("升级成功!");
	}

	@Override
	public JSONObject uploadPackage(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject weaverPackageUpNext(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject verifyCheckCode(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject getAllServers(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject selectServers(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject transferPackage(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject stopServer(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject checkDB(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject customerVerifyDbBak(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject unzipPackage(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject bakFiles(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject bakDB(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject overwriteFile(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject executeSql(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject continueExecute(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject restartServer(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject lastWork(HttpServletRequest request) {
		return null;
	}

	/**
	 * 更新数据库状态
	 * 后续流程清理工作
	 * @param request
	 * @return
	 */
	@Override
	synchronized public JSONObject upgradeSuccess(HttpServletRequest request) {
		// A blank id or an unknown task returns a failure before any status is written or the
		// reconnect code is deleted.
		String taskId = (String) request.getAttribute("taskId");
		UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
		//校验当前任务对象是否存在
		if(Util.isBlank(taskId)){
			return failed("未找到要升级的任务!");
		}
		UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		if(upTask==null){
			return failed("后台未找到本次升级的进程,请重新升级!");
		}
		//删除守护者重连的码
		taskManager.deleteReconnectUpgradeCode();
		// Visits every process in the task's map, including servers that were never upgraded.
		for (UpProcess upProcess : upTask.getUpProcessMap().values()) {
			try {
				// In a preview run (isPreUpgrade 1), every process is marked PRE_FINISH whatever
				// its current status.
				if(upTask.getIsPreUpgrade()==1){
					uplogger.info("升级预演已完成");
					//更新下进程的状态
					upProcessRepository.updateProcessStatus(upProcess.getUpServerInfo().getServerId(), taskId, UpProcess.ProcessStatusEnum.PRE_FINISH);
				}else{
					// Otherwise, NOT_UPGRADE processes are left untouched, UPGRADE_FAILED is
					// written back as failed, and any other status becomes FINISH.
					if(upProcess.getProcessStatus() == UpProcess.ProcessStatusEnum.NOT_UPGRADE){
						continue;
					}else if(upProcess.getProcessStatus() == UpProcess.ProcessStatusEnum.UPGRADE_FAILED){
						upProcessRepository.updateProcessStatus(upProcess.getUpServerInfo().getServerId(), taskId, UpProcess.ProcessStatusEnum.UPGRADE_FAILED);
					}else{
						//更新下进程的状态
						upProcessRepository.updateProcessStatus(upProcess.getUpServerInfo().getServerId(), taskId, UpProcess.ProcessStatusEnum.FINISH);
					}
				}
			} catch (Exception e) {
				// A failed write for one process is logged, and the loop goes on with the rest.
				e.printStackTrace();
				logger.error("",e);
			}
		}
		// The task is removed only after all statuses are written. A removal status of 1 gives
		// success; anything else returns a failure saying the upgrade succeeded but the process
		// was not removed.
		JSONObject resJson=TaskManager.getInstance().removeUpTask(request);
		if(resJson.getIntValue("status")==1){
			uplogger.info("############################升级进程已关闭"+taskId+"############################");
			return successed("升级成功!");
		}
		return failed("升级成功,升级进程未移除！");
	}
}
