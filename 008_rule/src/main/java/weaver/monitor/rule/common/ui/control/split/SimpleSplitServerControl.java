/*
 * Handles POST operations whose names start with "sss_" for a server-split workflow, and returns
 * null for any other name. doPost first records the call as a task step through saveTaskStep,
 * which saves the step with success 0. It then dispatches on the exact operation name or a prefix
 * to the split service, the highest-priority UI rule, remote robot calls over HttpClient, or
 * direct database writes. Its finally block sets success to 1 when no exception escaped and saves
 * the step again, so each recorded step is persisted with its outcome.
 */
package weaver.monitor.rule.common.ui.control.split;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.fusion.MergeServerVO;
import weaver.monitor.rule.common.entity.split.SplitBeforeServerDbTemp;
import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;
import weaver.monitor.rule.common.mapper.SplitBeforeServerDbTempMapper;
import weaver.monitor.rule.common.split.SplitCommonHelper;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.conf.split.SplitConfigManager;
import weaver.monitor.rule.common.ui.constant.SplitServerConstant;
import weaver.monitor.rule.common.ui.constant.SplitServerStepConstant;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.split.server.SimpleSplitServerService;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

public class SimpleSplitServerControl extends BaseControl {

	private static Logger logger = Logger.getLogger(SimpleSplitServerControl.class);

	/**
	 * 拆分服务
	 */
	private SimpleSplitServerService splitServerService;

	public SimpleSplitServerControl() {
		// The service instance comes from getInstance and is used both to run operations and to
		// save task steps, in saveTaskStep and in doPost's finally block.
		splitServerService = SimpleSplitServerService.getInstance();
	}

	/**
	 * The step from saveTaskStep is null when the body is null or for the create-task operation,
	 * so branches that read the upgrade task id throw code 80013 when it is missing. Prefixed
	 * names that match no branch also return null.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
						 Map<String, Object> requestBody) throws Exception {
		// Non-split operations return before any step is recorded, which leaves them to other
		// handlers.
		if (!operation.startsWith("sss_")) {
			return null;
		}
		// 分拆操作，优先记录task (非创建)
		SplitServerTaskStep splitServerTask = saveTaskStep(operation, request, requestBody);
		// Set only by the catch block; the finally block reads it to decide whether the step is
		// marked successful.
		boolean hasError = false;

		try {
			if ("sss_createTaskId.json".equals(operation)) {
				// 新建包
				Integer isNew = (Integer) requestBody.get("isNew");
				// A missing isNew, or any value other than 1, requests a non-new task id.
				return HttpResponse.createInstance(splitServerService.createTaskId(isNew != null && isNew == 1));

			} else if ("sss_getAllServer.json".equals(operation)) {
				return HttpResponse.createInstance(splitServerService.getAllServer());
			} else if ("sss_exportVersion.json".equals(operation)) {
				// 获取待导出的版本信息
				return splitServerService.exportVersion(request, response, requestBody, splitServerTask);
			} else if ("sss_upgrade_updatePackage.json".equals(operation)) {
				// 上传升级包
				// 开关，默认关闭
				if (SplitConfigManager.getProp("split-enable", "0").equals("1")) {
					// This branch stores nothing. It reports success only when the property equals
					// "1", so the default "0" for an unset property leads to the 500 error.
					return HttpResponse.createInstance("成功");
				} else {
					throw new BaseException("500", "拆分包校验失败");
				}
			} else if ("sss_upgrade_verifyPackage.json".equals(operation)) {
				// 校验升级包
				String packageMd5 = (String) requestBody.get("packageMd5");
				String checkCode = (String) requestBody.get("checkCode");
				return HttpResponse.createInstance(
						splitServerService.verifyPackage(request, response, packageMd5, checkCode, splitServerTask));
			} else if ("sss_upgrade_serverList.json".equals(operation)) {
				// 检查可用的服务列表
				if (splitServerTask == null) {
					// The serverList and later upgrade branches need the upgrade task id held by
					// the recorded step.
					throw new BaseException("80013", "未找到拆分任务");
				}
				return HttpResponse.createInstance(splitServerService.serverList(request, response, splitServerTask.getUpgradeTaskId()));
			} else if ("sss_upgrade_chooseServer.json".equals(operation)) {
				// 选择需要服务
				if (splitServerTask == null) {
					throw new BaseException("80013", "未找到拆分任务");
				}
				String selectServerIds = (String) requestBody.get("selectServerIds");
				return HttpResponse.createInstance(
						splitServerService.chooseServer(request, response, splitServerTask.getUpgradeTaskId(), selectServerIds));
			} else if ("sss_upgrade_checkDB.json".equals(operation)) {
				// 检查数据库
				if (splitServerTask == null) {
					throw new BaseException("80013", "未找到拆分任务");
				}
				// checkDB receives null as its last argument in this path.
				return HttpResponse.createInstance(
						splitServerService.checkDB(request, response, splitServerTask.getUpgradeTaskId(), null));
			} else if ("sss_upgrade_dbBakVerify.json".equals(operation)) {
				// 备份库检测
				if (splitServerTask == null) {
					throw new BaseException("80013", "未找到拆分任务");
				}
				// Concatenating with "" turns a missing verifyType into the string "null" instead
				// of a null reference.
				String verifyType = requestBody.get("verifyType") + "";
				return HttpResponse
						.createInstance(splitServerService.dbBakVerify(request, response, splitServerTask.getUpgradeTaskId(), verifyType));
			} else if ("sss_upgrade_autoUpgrade.json".equals(operation)) {
				// 一键升级
				if (splitServerTask == null) {
					throw new BaseException("80013", "未找到拆分任务");
				}
				String targetPage = (String) requestBody.get("targetPage");
				return HttpResponse.createInstance(splitServerService.autoUpgrade(request, response, splitServerTask.getUpgradeTaskId(), targetPage));
			} else if ("sss_getServerAndInclude.json".equals(operation)) {
				// 获取服务基本信息和包含机器
				return HttpResponse.createInstance(splitServerService.getServerAndInclude(splitServerTask));
			} else if ("sss_verifyServerName.json".equals(operation)) {
				// 校验服务名称
				try {
					// 初始化安装任务
					new InstallMicroService().saveSplitInstallTask(splitServerTask.getTaskId());

					// The service result is returned as is, not wrapped in HttpResponse like most
					// other branches.
					String serverName = (String) requestBody.get("serverName");
					return splitServerService.verifyServerName(request, response, splitServerTask, serverName);
				} catch (Exception e) {
					// The exception is printed and rethrown, so the outer catch still sets
					// hasError and the step stays unsuccessful.
					e.printStackTrace();
					throw e;
				}
			} else if ("sss_saveServerAndInclude.json".equals(operation)) {
				// 保存服务名称和包含服务配置信息
				try {
					// 初始化安装任务
					new InstallMicroService().saveSplitInstallTask(splitServerTask.getTaskId());

					// The servers arrive as plain maps; serializing them to a JSON string and
					// parsing that string again converts them into MergeServerVO objects.
					List<Map<String, Object>> rq = (List<Map<String, Object>>) requestBody.get("servers");
					// 转化成json字符串后解析为服务列表
					List<MergeServerVO> servers = com.alibaba.fastjson.JSONObject.parseArray(JSON.toJSONString(rq), MergeServerVO.class);

					//取出不为空的服务
					List<MergeServerVO> mergeServerVOS = new ArrayList<>();
					// Only servers with at least one child server are kept. For example, given A
					// with two children and B with none, mergeServerVOS holds only A, while the
					// full list with both is also passed to the service.
					for (MergeServerVO mergeServerVO : servers) {
						if (mergeServerVO.getChildServer() != null && mergeServerVO.getChildServer().size() != 0) {
							mergeServerVOS.add(mergeServerVO);
						}
					}
					return HttpResponse
							.createInstance(splitServerService.saveServerAndInclude(request, response, splitServerTask, servers, mergeServerVOS));
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}

			} else if (operation.startsWith("sss_install_")) {
				// 安装微服务规则 安装包ID = task_id

				UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
				// The install id is set equal to the task id so that auto_install below can pass
				// it to splitInstall.
				if (splitServerTask != null) {
					// 标记安装包ID
					splitServerTask.setInstallTaskId(splitServerTask.getTaskId());
				}
				// Strips the prefix, e.g. "sss_install_auto_install.json" becomes
				// "auto_install.json".
				String installOption = operation.replace("sss_install_", "");
				if (installOption.equals("set_db_info.json")) {
					// 设置新的数据库 查询库信息
					// 初始化安装任务
					new InstallMicroService().saveSplitInstallTask(splitServerTask.getTaskId());
					Map<String, Object> rq = new HashMap<>();
					rq.put("taskId", splitServerTask.getTaskId());
					// Three UI-rule calls run in order: download creation, database query, and
					// current-database check. The first reply whose success flag is false is
					// returned unchanged and ends the chain.
					JSONObject createDbDownload = (JSONObject) JSON.toJSON(uiRule.customPost("create_db_download.json", request, response, rq));
					if (!createDbDownload.getBoolean("success")) {
						return createDbDownload;
					}
					JSONObject queryDbInfo = (JSONObject) JSON.toJSON(uiRule.customPost("query_db_info.json", request, response, rq));
					if (!queryDbInfo.getBoolean("success")) {
						return queryDbInfo;
					}
					JSONArray data = queryDbInfo.getJSONArray("data");
					data.get(0);

					JSONObject checkNeedCurrentDb = (JSONObject) JSON.toJSON(uiRule.customPost("check_needCurrentDb.json", request, response, rq));
					if (!checkNeedCurrentDb.getBoolean("success")) {
						return checkNeedCurrentDb;
					}
					// After all checks pass, the queried rows are added to the request body, and
					// the code falls through to the final customPost, which forwards
					// set_db_info.json with this enriched body.
					requestBody.put("dbInfo", data);

				} else if (installOption.equals("auto_install.json")) {

					// The ids come back as a JSON-like array string, e.g. ["a","b"], and stripping
					// brackets and quotes leaves "a,b" for splitting.
					String ids = splitServerService.getSplitServerIds(splitServerTask);
					ids = ids.replace("[", "");
					ids = ids.replace("]", "");
					ids = ids.replace("\"", "");
					// Every listed server is stopped before any directory is copied or moved, so
					// no backup is taken of a running server.
					for (String id : ids.split(",")) {

						Map<String, Object> stopRq = new HashMap<>();
						stopRq.put("id", id);
						ServerAction.getInstance().stopServer(stopRq);
					}

					//先复制再安装
					for (String id : ids.split(",")) {
						// Only the first ServerInfo found for each id is used.
						ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0);
						//源目录
						File srcServerDir = new File(serverInfo.getServerDir());
						// On the master monitor machine the directory is zipped into the task's
						// backup path and then moved there by rename, and a failed rename aborts
						// the install. On other machines the remote robot copies it, using
						// ${monitor.home} placeholder paths.
						if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
							ZipUtils.packDir(srcServerDir,
									new File(SplitServerConstant.getBackupPathForTask(splitServerTask.getTaskId()), serverInfo.getServerName() + "_" + System.currentTimeMillis() + ".zip"));
							boolean mv = srcServerDir.renameTo(new File(SplitServerConstant.getBackupPathForTask(splitServerTask.getTaskId()), srcServerDir.getName()));
							if (!mv) {
								throw new Exception("move file error");
							}
						} else {
							Map<String, Object> resultChmodMap = new HashMap<>();
							resultChmodMap.put("srcPath", srcServerDir.getAbsolutePath());
							resultChmodMap.put("zipPath", "${monitor.home}/splitServer/package/backup/" + serverInfo.getServerName() + "_" + System.currentTimeMillis() + ".zip");
							resultChmodMap.put("targetPath", "${monitor.home}/splitServer/package/backup");
							HttpClient.doPostSecurity("COPY_DIR", "e-monitor-robot-server",
									serverInfo.getMachineInfo().getIp(), resultChmodMap);
						}
					}

					// The install runs only after all stops and backups finished without throwing.
					Object rs = new InstallMicroService().splitInstall(splitServerTask.getInstallTaskId());
					//删除关联表
					for (String id : ids.split(",")) {
						// Each original server_machine row is marked deleted only after
						// splitInstall returned, so an install failure leaves the rows untouched.
						SpringContextUtil.getBean(JdbcTemplate.class)
								.update("update server_machine set deleted=1 where id=?", new Object[]{id});
					}
					return rs;
				}
				// Install options without a dedicated branch, and set_db_info.json after its
				// checks, are passed to the UI rule by their stripped name.
				return JSON.toJSON(uiRule.customPost(installOption, request, response, requestBody));

			} else if (operation.startsWith("sss_testCheckJar")) {
				List<String> jarnames = (List<String>) requestBody.get("jarNames");
				String libPath = (String) requestBody.get("libPath");
				return HttpResponse.createInstance(SplitCommonHelper.checkJarUpgrade(jarnames, libPath));
			} else if (operation.startsWith("sss_testReadConfig")) {
				String path = (String) requestBody.get("path");
				String ip = (String) requestBody.get("ip");

				// A LinkedHashMap keeps the parameters in insertion order for the remote call.
				Map<String, Object> paramMap = new LinkedHashMap<>();
				// 配置匹配的key
				paramMap.put("configMatch", "spring.datasource.url");
				// 配置文件路径
				paramMap.put("filePath", path);
				// 1读取yml，2读取xml
				paramMap.put("fileType", 1);

				// The two extra arguments evaluate to 1,800,000 and 15,000. The robot's raw
				// response string is returned without HttpResponse wrapping.
				String respon = HttpClient.doPostSecurity("getConfigValue", "e-monitor-robot-server",
						ip, paramMap, 30 * 60 * 1000, 15 * 1000);
				return respon;
			} else if (operation.startsWith("sss_robotTools")) {
				// 初始化工具包
				String ip = SplitCommonHelper.requireKnownMachine((String) requestBody.get("ip"));

				// The ip is passed through requireKnownMachine before the tools are initialised on
				// that machine.
				return HttpResponse.createInstance(SplitCommonHelper.initRobotTools(ip));
			} else if (operation.startsWith("sss_robotCheckJar")) {
				// 机器拆分校验工具
				String ip = SplitCommonHelper.requireKnownMachine((String) requestBody.get("ip"));

				// The whole request body is forwarded to the robot, not just the ip.
				String unzipResponse = HttpClient.doPostSecurity("split_test", "e-monitor-robot-server", ip,
						requestBody);
				return HttpResponse.createInstance(unzipResponse);
			} else if (operation.startsWith("sss_robotSDKInstall")) {
				// 机器替换SDK包
				String ip = SplitCommonHelper.requireKnownMachine((String) requestBody.get("ip"));

				String unzipResponse = HttpClient.doPostSecurity("split_sdk_install", "e-monitor-robot-server", ip,
						requestBody);
				return HttpResponse.createInstance(unzipResponse);
			} else if (operation.startsWith("sss_moveDir")) {
				// 复制服务目录到备份目录
				ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) requestBody.get("id")).get(0);
				//源目录
				File srcServerDir = new File(serverInfo.getServerDir());
				// The same COPY_DIR payload as the remote case of auto_install is sent here, but
				// it goes to the server's machine regardless of whether that machine is the master
				// monitor.
				Map<String, Object> resultChmodMap = new HashMap<>();
				resultChmodMap.put("srcPath", srcServerDir.getAbsolutePath());
				resultChmodMap.put("zipPath", "${monitor.home}/splitServer/package/backup/" + serverInfo.getServerName() + "_" + System.currentTimeMillis() + ".zip");
				resultChmodMap.put("targetPath", "${monitor.home}/splitServer/package/backup");
				String respons = HttpClient.doPostSecurity("COPY_DIR", "e-monitor-robot-server",
						serverInfo.getMachineInfo().getIp(), resultChmodMap);
				return HttpResponse.createInstance(respons);
			} else if (operation.startsWith("sss_testSplitDB")) {
				// 拆分数据库
				return HttpResponse.createInstance(splitServerService.splitDatabase(request, response, splitServerTask));
			} else if (operation.startsWith("sss_testSplitBefore")) {
				// 保存拆分前服务的数据库信息
				String ids = (String) requestBody.get("ids");
				// 获取拆分前的服务信息
				List<MergeServerVO> beforeMergeServers = (List) splitServerService.getBeforeSplitServerAndInclude(toQuotedIdList(ids));

				// The database info is keyed by server name, and each key becomes one row of the
				// temporary table for this task.
				Map<String, DataSourceInfo> serverDb = splitServerService.getSimpleServerDB(beforeMergeServers);
				// 写入拆分前数据库临时表
				SplitBeforeServerDbTempMapper splitBeforeServerDbTempMapper = SpringContextUtil.getBean(SplitBeforeServerDbTempMapper.class);

				// Each server name is an upsert: the row matching task id and server name is
				// updated if one exists, otherwise a new row is inserted.
				for (String serverName : serverDb.keySet()) {
					DataSourceInfo dataSourceInfo = serverDb.get(serverName);
					// 判断是否存在，存在则修改
					boolean haveOld = splitBeforeServerDbTempMapper.selectCount(new LambdaQueryWrapper<SplitBeforeServerDbTemp>()
							.eq(SplitBeforeServerDbTemp::getTaskId, splitServerTask.getTaskId()).eq(SplitBeforeServerDbTemp::getServerName, serverName)) > 0;

					// Each entity gets a fresh id: a random UUID in lower case with its dashes
					// removed, 32 characters long.
					SplitBeforeServerDbTemp splitBeforeServerDbTemp = new SplitBeforeServerDbTemp(UUID.randomUUID().toString().toLowerCase().replace("-", ""),
							serverName, dataSourceInfo.getDriver(), dataSourceInfo.getUrl(), dataSourceInfo.getUsername(),
							dataSourceInfo.getPassword(), dataSourceInfo.getDatasourceName(), splitServerTask.getTaskId());
					if (haveOld) {
						int count = splitBeforeServerDbTempMapper.update(splitBeforeServerDbTemp,
								new LambdaUpdateWrapper<SplitBeforeServerDbTemp>().eq(SplitBeforeServerDbTemp::getTaskId, splitServerTask.getTaskId())
										.eq(SplitBeforeServerDbTemp::getServerName, serverName));
						// Zero affected rows on either path is treated as a failure with code
						// 91002, which also leaves the step unsuccessful.
						if (count < 1) {
							throw new BaseException("91002", "insert split before db error");
						}

					} else {
						int count = splitBeforeServerDbTempMapper.insert(splitBeforeServerDbTemp);
						if (count < 1) {
							throw new BaseException("91002", "insert split before db error");
						}
					}
				}
				// "1" is returned only after every server's row has been written.
				return HttpResponse.createInstance("1");
			}
			// Prefixed operations that match no branch end here, and their step is still marked
			// successful in finally.
			return null;
		} catch (Exception e) {
			// The exception propagates unchanged; the flag only keeps the finally block from
			// setting success to 1.
			hasError = true;
			throw e;
		} finally {
			if (splitServerTask != null) {
				if (!hasError) {
					splitServerTask.setSuccess(1);
				}
				// The step is saved after both successful and failed runs, so the stored success
				// flag reflects the outcome.
				splitServerService.saveSplitTask(splitServerTask);
			}
		}
	}

	/**
	 * 将逗号分隔的编号转为带引号的列表
	 *
	 * @param ids
	 */
	private static String toQuotedIdList(String ids) throws BaseException {
		// Builds a quoted SQL-style list, e.g. "a,b" becomes "'a','b'". Any id containing a single
		// quote or a backslash is rejected with code 500 before it can reach the query text. An
		// empty input yields "''".
		List<String> quoted = new ArrayList<>();
		for (String id : ids.split(",")) {
			if (id.indexOf('\'') >= 0 || id.indexOf('\\') >= 0) {
				throw new BaseException("500", "invalid id");
			}
			quoted.add("'" + id + "'");
		}
		return String.join(",", quoted);
	}

	/**
	 * 保存taskStep
	 *
	 * @param operation
	 * @param request
	 * @param requestBody
	 */
	public SplitServerTaskStep saveTaskStep(String operation, HttpServletRequest request, Map<String, Object> requestBody) {
		// A null body gives a null step, so doPost neither records nor saves anything for that
		// call.
		if (requestBody != null) {
			String operationName = "";
			String taskId = (String) requestBody.get("taskId");
			String stepName = (String) requestBody.get("stepName");

			// 创建任务时不记录
			if (operation.equals(SplitServerStepConstant.CREATE_TASK_ID.getOperation())) {
				// The create-task operation is never recorded, because its task id is only
				// produced by that call.
				return null;
			}
			RcBaseService rcBaseService = new RcBaseService();
			String remoteIP = getRemoteIP(request);
			// 标识操作的方式
			boolean notEmpty = StringUtils.hasText(stepName);

			// A non-blank stepName names the step; otherwise the operation name is used. The same
			// flag is passed to saveStepTask to mark which case applied.
			if (notEmpty) {
				operationName = stepName;
			} else {
				// 使用url地址标记任务名称
				operationName = operation;
			}
			String params = JSON.toJSONString(requestBody);
			// The step record is written through RcBaseService with the body serialized as JSON,
			// an empty string argument and the category "splitServer", before the split-specific
			// step is saved.
			rcBaseService.saveStepTask(operationName, taskId, params, "", "splitServer", remoteIP, notEmpty);

			SplitServerTaskStep splitServerTask = new SplitServerTaskStep(stepName, operation, taskId, params);
			// A new step starts unsuccessful and enabled; only doPost's finally block sets success
			// to 1 once the operation returns normally.
			splitServerTask.setSuccess(0);
			splitServerTask.setEnable(1);
			// 保存入库
			splitServerTask = splitServerService.saveSplitTask(splitServerTask);

			// The object returned is the one given back by saveSplitTask, not the instance built
			// above, and doPost later updates and saves it.
			return splitServerTask;
		} else {
			return null;
		}
	}

}
