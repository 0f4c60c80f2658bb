/*
 * Runs the database-check step of a microservice upgrade and records its verdict for the
 * backup-confirmation step that follows. checkDB looks up the task by the request's taskId and,
 * for each selected server, tests whether its database can be reached. It pushes progress over the
 * task's websocket before and after each server and stores an overall pass or fail flag on the
 * task. customerVerifyDbBak later reads that flag, so checkDB must run first for the same task.
 * The checkDB response also carries an HTML summary of upgrade settings and, when one can be
 * built, a download link for the list of affected tables.
 */
package weaver.monitor.upgrade.microup.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.monitorSecondDir.mapper.MonitorSecondPathMapper;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ErrorEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.ParseUpTableList2CSV;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public class CheckDBState extends State {
	private final Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * In this state, every step other than checkDB and customerVerifyDbBak answers null.
	 */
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
		new UpMicroServerManager();
		boolean hasCheckDBFail = false;
		String taskId = (String) request.getAttribute("taskId");
		if (Util.isBlank(taskId)) {
			return failed("未找到要升级的任务!");
		}
		UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		if (null == upTask) {
			return failed("后台未找到本次升级的进程,请重新升级!");
		}

		// targetPage is read from the class, not from this task, and every websocket send below
		// uses it.
		if (Util.isBlank(UpTask.targetPage)) {
			return failed("无法获取websocket目标标识");
		}
		WebSocketUtil webSocket = upTask.webSocket;
		// The loop walks a copy of the selected server ids, and total is that copy's size.
		List<String> serverIds = new ArrayList<>(upTask.getAllSelectServerIds());
		JSONArray jsonArray = new JSONArray();
		String info;
		int index = 0;
		for (String serverId : serverIds) {
			UpProcess upProcess = upTask.getUpProcessById(serverId);
			// The flag starts true, so the three branches that skip the check count as passes.
			boolean checkdb_flag = true;
			info = "";
			JSONObject jsonSub = helper.getServerInfoParam(upProcess);
			UpServerInfo serverInfo = upProcess.getUpServerInfo();
			index++;
			int total = serverIds.size();
			// This grows with index, so each server reports the progress so far. For example, with
			// 4 servers, a base of 10 and a current percent of 40, the second server gives 2/4 * 10
			// + 40 = 45.
			Float percent = MathUtil.floatDivide(index, total) * upTask.getPercentBase() + upTask.getPercent();
			WSMsgBody wsMsgBody = buildWsMsg(serverInfo).change("检查数据库",
					"检查待升级服务对应数据库状态", percent, index, total);
			webSocket.send(wsMsgBody, UpTask.targetPage, 20);
			try {
				// Only the exact value "1" turns off database access, and a missing setting
				// becomes "" so the check runs.
				String disableExecuteSql = StrUtil
						.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"), "");
				if ("1".equals(disableExecuteSql)) {
					info = "运维平台禁止连接数据库，无需检测";
					jsonSub.put("checkStatus", 1);
					jsonSub.put("info", info);
				} else if (Util.isBlank(serverInfo.getMainDb())) {
					info = "服务不需要连接数据库，无需检测";
					jsonSub.put("checkStatus", 1);
					jsonSub.put("info", info);
				} else if ("weaver-im".equals(serverInfo.getServerName())
						&& Util.isBlank(serverInfo.getDataId())) {
					info = "服务不需要连接数据库，无需检测";
					jsonSub.put("checkStatus", 1);
					jsonSub.put("info", info);
				} else {
					UpDBUtils dbUtils = new UpDBUtils();
					// The connection is opened only to prove the database is reachable and is
					// closed at once. A reachable database still fails if its original type cannot
					// be resolved.
					Connection jdbc_conn = dbUtils.getConnection(serverId);
					if (null != jdbc_conn) {
						jdbc_conn.close();
						if (Util.isBlank(UpDBUtils.getOrgindbtype(serverId))) {
							checkdb_flag = false;
							info = "无法获取数据库类型";
						}
					} else {
						checkdb_flag = false;
						info = ErrorEnum.CONNECT_DB_ERROR.getInfo();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
				checkdb_flag = false;
				info = ErrorEnum.CONNECT_DB_ERROR.getInfo();
			}
			// For a skipped server the "no check needed" info put above is overwritten by the pass
			// text here. The local info keeps the skip reason for the websocket message.
			if (checkdb_flag) {
				jsonSub.put("checkStatus", 1);
				jsonSub.put("info", "数据库检查通过!");
			} else {
				// One failed server is enough for the whole step to fail, but every remaining
				// server is still checked and reported.
				hasCheckDBFail = true;
				jsonSub.put("checkStatus", 0);
				jsonSub.put("info", info);
			}
			jsonSub.put("dbname", serverInfo.getMainDb());

			// 没有配置数据库的服务不在前台展示
			if (!Util.isBlank(serverInfo.getMainDb())) {
				jsonArray.add(jsonSub);
			}
			info = Util.isBlank(info) ? "数据库检查通过" : info;
			webSocket.send(wsMsgBody.change("检查数据库", info, percent, index, total), UpTask.targetPage, 20);
		}
		JSONObject resJson;
		// customerVerifyDbBak refuses any backup confirmation while this task flag is false.
		if (hasCheckDBFail) {
			resJson = failed("检查数据库未通过！");
			upTask.getDbCheckPassed().set(false);
		} else {
			resJson = successed("数据库检查通过！");
			upTask.getDbCheckPassed().set(true);
		}

		// 在这一步返回之前 将beforeUpgradeConfirmMsg内容传给前台 让管理员查看内容并确认升级
		JSONObject beforeUpgradeConfirmMsgJson = beforeUpgradeConfirmMsg(upTask);
		// If building the summary fails, the response simply has no beforeUpgradeConfirmMsg field.
		if (beforeUpgradeConfirmMsgJson.getIntValue("status") == 1) {
			resJson.put("beforeUpgradeConfirmMsg", beforeUpgradeConfirmMsgJson.get("beforeUpgradeConfirmMsg"));
		}

		// 详细的检查数据库结果 在此先传给前台 展示在前台
		resJson.put("result", jsonArray);

		ParseUpTableList2CSV ParseUpTableList2CSV = new ParseUpTableList2CSV();
		JSONObject parseUpTableList2CSVJson = ParseUpTableList2CSV.parse(upTask);
		int parseUpTableList2CSVstatus = parseUpTableList2CSVJson.getIntValue("status");
		// Only status 1 adds the table list and its link. Any other status leaves the response as
		// it is and only logs the parser's message.
		if (parseUpTableList2CSVstatus == 1) {
			resJson.put("upTableList2CSV", parseUpTableList2CSVJson);
			String tableChangeName = parseUpTableList2CSVJson.getString("filename");
			JSONObject secondPathJson = new MonitorSecondPathMapper().acquireEnableSecondPath();
			String secondPath = Util.null2String(secondPathJson.getString("secondPath"));
			if (!Util.isBlank(tableChangeName)) {
				String token = request.getHeader("token");
				String tableChangeList = "";
				// With a second path "app" the link becomes
				// /app/cd/downloadFile?fileName=...&token=..., and without one it starts at /cd.
				// The caller's token header travels in the query string.
				if (!Util.isBlank(secondPath)) {
					// secondPath以/开头
					secondPath = UpFileUtil.formatLinuxPath("/" + secondPath);
					tableChangeList = secondPath + "/cd/downloadFile?fileName=" + tableChangeName + "&token=" + token;
				} else {
					tableChangeList = "/cd/downloadFile?fileName=" + tableChangeName + "&token=" + token;
				}
				String downloadMessage = "本次升级涉及到的表清单，参考 <a href=" + tableChangeList + " download=\""
						+ tableChangeName + "\">" + tableChangeName + "</a>";
				String message = Util.null2String(resJson.getString("message"));
				// The link is appended to whatever message successed or failed already set.
				resJson.put("message", message + downloadMessage);
			}
		} else {
			uplogger.info(Util.null2String(parseUpTableList2CSVJson.getString("message")));
		}

		return resJson;
	}

	@Override
	public JSONObject customerVerifyDbBak(HttpServletRequest request) {
		// Rejects in this order: a missing taskId, a missing task, a blank verifyType, then a
		// failed database check. Only after these is the verifyType value examined.
		String taskId = (String) request.getAttribute("taskId");
		if (Util.isBlank(taskId)) {
			return failed("未找到要升级的任务!");
		}
		UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		if (null == upTask) {
			return failed("后台未找到本次升级的进程,请重新升级!");
		}
		String verifyType = Util.null2String(request.getAttribute("verifyType"));
		if (Util.isBlank(verifyType)) {
			return failed("未获取到确认动作,请重新确认!");
		} else {
			try {
				if (!upTask.getDbCheckPassed().get()) {
					return failed("数据库检查未通过,请先检查数据库是否正常！修复后重新升级！当前步骤可直接取消升级，对系统无影响！");
				}
			} catch (Exception e) {
				logger.error("", e);
				return failed("未获取到确认动作,确认数据库备份异常!");
			}
			// "1" means the user confirmed a backup and "2" means none is needed. Both succeed and
			// are logged, and any other value fails.
			if (verifyType.equals("1")) {
				uplogger.info("已选择“确认已备份”,系统已记录!");
				return successed("已选择“确认已备份”,系统已记录!");
			} else if (verifyType.equals("2")) {
				uplogger.info("已选择“无需备份”,系统已记录!");
				return successed("已选择“无需备份”,系统已记录!");
			} else {
				return failed("未获取到确认动作,请重新确认!");
			}
		}
	}

	/**
	 * Builds the HTML confirmation text shown before upgrading. It returns a status-1 object
	 * holding the text, or a failure that carries the exception text.
	 */
	public JSONObject beforeUpgradeConfirmMsg(UpTask uptask) {
		StringBuilder sb = new StringBuilder();// 需要返回给前台展示的内容
		try {
			// Only the first upgrade package is named. If the list is empty, get(0) throws and the
			// catch below returns a failure.
			UpPackageFile upg = uptask.getUpgradePackages().get(0);
			sb.append("<p><b>升级包名称：</b> " + upg.getPgFileName() + "</p>");
			sb.append("<p><b>升级方式：</b>" + uptask.getContainerType().getName() + " </p>");
			sb.append("<p><b>升级策略：</b> " + uptask.getUpPolicy().getName() + " </p>");

			String autoDeleteDuplicateJar = UpSettingEnum.AUTO_DELETE_DUPLICATE_JAR.getPropVal("1");
			// The jar-conflict switch defaults to "1", so only an explicit "0" reports it as off.
			// The handling method is shown only when the switch is on.
			if (autoDeleteDuplicateJar.equals("0")) {
				sb.append("<p><b>是否开启jar包冲突自动处理开关：</b> 未开启jar包冲突自动处理开关 </p>");
			} else {
				sb.append("<p><b>是否开启jar包冲突自动处理开关：</b> 已开启jar包冲突自动处理开关 </p>");
				// 开关开启时 同时展示默认的处理方式（是否使用SDK检测）
				String useSDKCheckStr = JarHandler.useSdkCheck == 1 ? "采用SDK方式处理" : "采用兜底方案处理";
				sb.append("<p><b>jar包冲突自动处理方式：</b>" + useSDKCheckStr + " </p>");
			}

			String bakFilesExclude = UpSettingEnum.BAKFILESEXCLUDE.getPropVal("");
			// A blank exclude list is shown as "every service is backed up".
			if (Util.isBlank(bakFilesExclude)) {
				sb.append("<p><b>升级不会自动备份文件的服务：</b> 所有服务升级前都会自动备份 </p>");
			} else {
				sb.append("<p><b>升级不会自动备份文件的服务：</b> " + bakFilesExclude + "(其他服务正常自动备份文件)</p>");
			}

			String nacosPush = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nacos.push");
			// Only the exact value "0" means no push. A missing property reports automatic push.
			String autoPush = "0".equals(nacosPush) ? "不会推送" : "自动推送";
			sb.append("<p><b>自动配置nacos配置文件后是否推送到nacos：</b> " + autoPush + " </p>");

			// The restart wait time is shown only for policies other than DEFAULT. A blank value
			// is shown as waiting until the service starts.
			if (uptask.getUpPolicy() != UpPolicyEnum.DEFAULT) {
				String maxWaitTime = UpSettingEnum.AUTO_SKIP_RESTART_ERROR_SERVER_MINUTE_TIME.getPropVal("");
				if (Util.isBlank(maxWaitTime)) {
					sb.append("<p><b>最大重启等待时间：</b> 永久等待，直到服务启动成功 </p>");
				} else {
					sb.append("<p><b>最大重启等待时间：</b> 等待" + maxWaitTime
							+ "分钟后，将自动回滚升级失败的服务版本,并忽略失败的服务，继续升级 </p>");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return helper.failed("获取升级前信息汇总确认信息出现异常" + e);
		}

		JSONObject resJson = helper.successed("获取升级前信息汇总确认信息完成");
		resJson.put("beforeUpgradeConfirmMsg", sb.toString());
		return resJson;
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
	public JSONObject restartServer(HttpServletRequest request) {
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
	public JSONObject lastWork(HttpServletRequest request) {
		return null;
	}

	@Override
	public JSONObject upgradeSuccess(HttpServletRequest request) {
		return null;
	}
}
