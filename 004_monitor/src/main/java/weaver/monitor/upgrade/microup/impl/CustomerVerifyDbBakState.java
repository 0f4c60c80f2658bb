/*
 * Handles the customer's database-backup confirmation for an upgrade task. Only
 * customerVerifyDbBak does work, and every other override returns null. It checks that the task
 * exists and accepts the confirmation codes "1" and "2", but it neither consults the task's
 * database-check result nor writes to the upgrade log.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.util.Util;

public class CustomerVerifyDbBakState extends State {
	private final Logger logger = LogManager.getLogger(this.getClass());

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
		return null;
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
		String taskId = (String) request.getAttribute("taskId");
		if (Util.isBlank(taskId)) {
			return failed("未找到要升级的任务!");
		}
		UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		if (null == upTask) {
			return failed("后台未找到本次升级的进程,请重新升级!");
		}
		// A missing attribute becomes "" and fails as blank. Only "1" (backup confirmed) or "2"
		// (no backup needed) succeed, and any other value fails with the same message as a blank
		// one.
		String verifyType = Util.null2String(request.getAttribute("verifyType"));

		if (Util.isBlank(verifyType)) {
			return failed("未获取到确认动作,请重新确认!");
		} else {
			if (verifyType.equals("1")) {
				return successed("已选择“确认已备份”,系统已记录!");
			} else if (verifyType.equals("2")) {
				return successed("已选择“无需备份”,系统已记录!");
			} else {
				return failed("未获取到确认动作,请重新确认!");
			}
		}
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

	@Override
	public JSONObject upgradeSuccess(HttpServletRequest request) {
		return null;
	}
}
