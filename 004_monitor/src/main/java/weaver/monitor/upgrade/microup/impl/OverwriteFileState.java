/*
 * Runs the file-overwrite step of an upgrade task as one of the State implementations. Every
 * handler except overwriteFile and continueExecute answers with a state-mismatch failure.
 * overwriteFile groups the task's selected servers by IP and runs one OverwriteTask per group on a
 * thread pool. It waits on a completion service and stops at the first failed group or when the
 * task leaves taskManager. Each OverwriteTask overwrites files locally through overwriteMasterFile
 * for the monitor master, or posts the step to an agent at the server's IP, then handles discarded
 * and duplicate jars and marks the step done on the server's UpProcess. overwriteMasterFile copies
 * the unpacked package over the install path and applies jarList and del_his lists through
 * fillJarFileHandle and deleteFileListHandle.
 */
package weaver.monitor.upgrade.microup.impl;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.split.SplitCommonHelper;
import weaver.monitor.rule.common.ui.fileMonitor.services.FileMonitorService;
import weaver.monitor.rule.common.ui.util.ImUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.upgrade.util.UpLinuxFileUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.domain.JarVersionInfo;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.common.UpgradeUtil;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeReportMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.SqlFileUtils;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;
import weaver.monitor.util.UtilShell;

public class OverwriteFileState extends State {
	private OverwriteFileState() {
	}

	/**
	 * The single shared instance, handed out by getInstance; the private constructor keeps it the
	 * only one, so instance fields such as currentOperation are shared by every caller and every
	 * worker thread.
	 */
	private static OverwriteFileState instance = new OverwriteFileState();

	public static OverwriteFileState getInstance() {
		return instance;
	}
	private static Logger logger = LogManager.getLogger(OverwriteFileState.class);

	/**
	 * Handler that is not valid in this state. Index 1 of the current thread's stack trace is the
	 * running method, because index 0 is getStackTrace itself, so the failure message carries this
	 * method's name next to the class name. The other state-mismatch handlers below work the same
	 * way.
	 */
	@Override
	public JSONObject createTask(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject startUpgrade(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject stopUpgrade(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject uploadPackage(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject weaverPackageUpNext(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject verifyCheckCode(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");

	}

	@Override
	public JSONObject getAllServers(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject selectServers(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject transferPackage(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject stopServer(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject checkDB(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject customerVerifyDbBak(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject unzipPackage(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject bakFiles(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject bakDB(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	/**
	 * Label for this step; overwriteFile stores it on the task, and fillJarFileHandle and
	 * deleteFileListHandle label their progress messages with it directly.
	 */
	String currentOperation = "多线程覆盖升级包文件";

	/**
	 * Synchronized on the singleton, so at most one overwrite step runs at a time across all
	 * tasks. It requires a non-blank taskId request attribute and a task registered in
	 * taskManager, and returns a failure without doing any work if either is missing.
	 */
	@Override
	public synchronized JSONObject overwriteFile(HttpServletRequest request) {

		String taskId = (String) request.getAttribute("taskId");
		String operationType = Util.null2String(request.getAttribute("operationType"));

		if (Util.isBlank(taskId)) {
			return failed("未找到要升级的任务!");
		}
		UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		if (upTask == null) {
			return failed("后台未找到本次升级的进程,请重新升级!");
		}
		upTask.setCurrentOperation(currentOperation);
		WebSocketUtil webSocket = upTask.webSocket;
		// total counts every running selected server, not the IP groups; for example, five servers
		// on two machines give total 5 and two groups.
		LinkedList<String> selectedServerIds = new LinkedList<>(upTask.getRunningSelectServerIds());


		JSONObject obj = null;
		int total = selectedServerIds.size();
		upTask.setTotal(total);
		Map<String, List<String>> serverIdsMap = upTask.getSelectServerIdsGroupByIp();

		// A blank operationType starts counting from 0. Otherwise the stored index is kept so
		// progress carries on. This is done once, before the groups start.
		int index = Util.isBlank(operationType) ? 0 : upTask.getCurrentIndex();
		upTask.setCurrentIndex(index);
		//主节点更新依赖的本版本微服务工具
		if (!UpSettingEnum.DONT_UPDATE_E10_ALLINONE_TOOLS.encryptEquals("1")) {
			JSONObject updateE10AllinoneToolsRes = UpHelper.updateE10AllinoneTools(GCONSTUClient.allinoneToolsPath);
			if (updateE10AllinoneToolsRes != null) {
				uplogger.info("更新e10-allinone-tools-latest工具结果：" + updateE10AllinoneToolsRes.getString("message"));
			} else {
				uplogger.info("更新e10-allinone-tools-latest工具失败！");
			}
		}

		// 创建线程池
		ExecutorService executorService = Executors.newFixedThreadPool(serverIdsMap.size());

		// The pool has one thread per IP group, so machines are handled in parallel while servers
		// sharing an IP run one after another inside a single task. The completion service returns
		// futures in finishing order, so a failed group is seen without waiting for slower ones.
		// The map must hold at least one group: a pool size of zero makes newFixedThreadPool throw
		// IllegalArgumentException before the try, and the exception reaches the caller.
		CompletionService<JSONObject> completionService = new ExecutorCompletionService<>(executorService);
		List<Future<JSONObject>> overwriteTasks = new ArrayList<>();
		try {
			// Every group task receives the same request object and reads taskId and operationType
			// from it.
			for (String ip : serverIdsMap.keySet()) {
				List<String> serverIds = serverIdsMap.get(ip);
				OverwriteTask task = new OverwriteTask(request, serverIds);
				overwriteTasks.add(completionService.submit(task));
			}

			AtomicBoolean allTasksCompleted = new AtomicBoolean(false);
			AtomicBoolean stopAllTasks = new AtomicBoolean(false);
			List<String> doneTask = new ArrayList<>();
			JSONObject resultJson = UpHelper.failed("执行覆盖升级包文件任务失败");
			// Waits in 100 ms polls so that cancellation of the task is noticed between polls.
			while (!allTasksCompleted.get()) {
				//终止时候返回消息
				if (taskManager.getUpTaskByTaskId(taskId) == null) {
					// A task removed from taskManager ends the wait within about one poll. The
					// return still runs the finally block, and dontNeedRetryBtn marks the response
					// as one that offers no retry.
					obj = failed("当前任务:" + taskId + "已经被取消！");
					obj.put("dontNeedRetryBtn", 1);
					return obj;
				}

				Future<JSONObject> future = null;
				try {
					// poll returns null when no group has finished within 100 ms, and the loop
					// simply checks again.
					future = completionService.poll(100, TimeUnit.MILLISECONDS);

					if (future != null) {  // 如果future不为null才进行操作
						// doneTask records each future's toString, so a finished future is
						// processed at most once; its size is later compared with the number of
						// submitted groups to tell that every group has reported.
						if (doneTask.contains(future.toString())) {
							continue;
						}
						doneTask.add(future.toString());
						// get does not block here because the future came from the completion
						// service; it throws ExecutionException if the group's call threw.
						resultJson = future.get();
						webSocket.send(new WSMsgBody(taskId, resultJson.getString("message")), UpTask.targetPage, 20L);
						// The first group result whose status is not 1 ends the wait, and the
						// break leaves that result in resultJson.
						if (resultJson.getIntValue("status") != 1) {
							//出现异常情况
							stopAllTasks.set(true);
							break;
						}
					}
				} catch (InterruptedException | ExecutionException e) {
					// 处理异常情况
					resultJson = failed("覆盖升级包文件任务报错：" + e);
					// An interrupted wait or a group that threw ends the loop with a failure built
					// from the exception text.
					e.printStackTrace();
					stopAllTasks.set(true);
					break;
				}

				if (stopAllTasks.get()) {
					for (Future<JSONObject> task : overwriteTasks) {
						if (!task.isDone()) {
							// 终止尚未完成的任务
							uplogger.info("覆盖升级包文件任务被终止" + task.toString(), true);
							task.cancel(true);
						}
					}
				}

				// The wait finishes normally once every future is done and each one has been taken
				// and recorded in doneTask.
				if (overwriteTasks.stream().allMatch(Future::isDone) && (stopAllTasks.get() || doneTask.size() == overwriteTasks.size())) {
					allTasksCompleted.set(true);
				}

			}
			// resultJson starts as a failure, so the step fails unless the last polled group
			// result had status 1.
			if (resultJson.getIntValue("status") != 1) {
				// Status is forced to 0 so the caller sees a plain failure whatever non-1 value
				// the group returned.
				resultJson.put("status", 0);
				return resultJson;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String errorMsg = "覆盖升级包文件出现异常：" + e.getMessage();
			uplogger.info(errorMsg);
			JSONObject resobj = UpHelper.failed(errorMsg);
			resobj.put("continue", "选择继续,系统将尝试再次重新解压升级包");
			resobj.put("retry", "选择重试,系统将尝试再次重新解压升级包");
			return resobj;
		} finally {

			// shutdown stops new submissions but does not interrupt running groups. After an early
			// return or a failed group, the other groups can keep working to their own end.
			executorService.shutdown();

		}

		//收尾工作:更新副路径相关的配置信息
		UpgradeUtil.secondaryPathUpdate(upTask);

		// Reached only when the wait ended with a status-1 result, after
		// UpgradeUtil.secondaryPathUpdate has run for the task.
		return successed("覆盖成功！");

	}

	/**
	 * One callable per IP group. It handles its servers in list order and returns at the first
	 * failure, cancellation or error, or returns success after the last server.
	 */
	class OverwriteTask implements Callable<JSONObject> {
		private HttpServletRequest request;
		private List<String> serverIds;

		public OverwriteTask(HttpServletRequest request, List<String> serverIds) {
			this.request = request;
			this.serverIds = serverIds;
		}

		@Override
		public JSONObject call() throws Exception {
			// A fresh repository per call, used only to store the post-upgrade jar list of each
			// server.
			UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
			String taskId = (String) request.getAttribute("taskId");
			String operationType = Util.null2String(request.getAttribute("operationType"));
			String refreshFrontVersion = UpSettingEnum.REFRESH_FRONT_VERSION.getPropVal("1");
			// The task is looked up again without a null check. If it was removed before this
			// point, the call throws, and overwriteFile sees that as an ExecutionException.
			UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
			String currentOperation = upTask.getCurrentOperation();
			WebSocketUtil webSocket = upTask.webSocket;

			JSONObject obj = new JSONObject();
			String dbtype = null;
			try {
				// If the common database type cannot be read, the error is only logged and dbtype
				// stays null until the per-server fallback below fills it.
				new UpDBUtils();
				dbtype = UpDBUtils.getCommondbOrgindbtype().toLowerCase();
			} catch (Exception e) {
				uplogger.info("获取数据库类型失败，异常信息：" + e, true);
				e.printStackTrace();
			}
			for (String serverId : serverIds) {
				UpProcess upProcess = upTask.getUpProcessById(serverId);
				UpServerInfo usi = upProcess.getUpServerInfo();
				String serverName = usi.getServerName();
				int isMonitorMaster = upProcess.getInMonitorMaster();
				String ip = usi.getMachineInfo().getIp();
				WSMsgBody wsMsgBody = new WSMsgBody(taskId, "").addServerInfo(usi);
				// Duplicate jars are removed automatically only for servers that need a restart,
				// unless the setting below turns the feature off.
				String autoDeleteDuplicateJar = upProcess.getNeedRestartServer() ? "1" : "0";
				// The fallback takes the first server in the group that has a main database and a
				// known type; once dbtype is set, it stays for the later servers in the group.
				if (Util.isBlank(dbtype) && !Util.isBlank(usi.getMainDb())) {
					DBTypeEnum dbTypeEnum = upProcess.getDbtype();
					if (dbTypeEnum != null) {
						dbtype = dbTypeEnum.orgindbType().toLowerCase();
					}
				}
				// An AUTO_DELETE_DUPLICATE_JAR value of "0" disables automatic removal for every
				// server, whatever the restart flag says.
				if (UpSettingEnum.AUTO_DELETE_DUPLICATE_JAR.getPropVal("1").equals("0")) {
					autoDeleteDuplicateJar = "0";
				}

				// A server already marked done for this step is skipped, so continue and retry
				// only redo the servers that have not finished.
				if (upProcess.getCurrentStep(Status.OVERWRITE_FILE) == 1) {
					uplogger.info("已覆盖过，跳过覆盖" + usi.getMainInfoMsg(), true);
					continue;
				}


				try {
					webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(),
									usi.getMainInfoMsg() + "开始覆盖升级包对应文件（" + serverName + "）"),
							UpTask.targetPage, 2L);

					// Errors while updating the weaver-im configuration are printed but do not
					// stop the overwrite.
					if ("weaver-im".equalsIgnoreCase(usi.getServerName())) {
						//更新weaver-im配置文件
						try {
							boolean upgradeRes = ImUtil.upgradeIMConfig(request, null);
							uplogger.info("更新weaver-im配置文件完成，返回结果为：" + upgradeRes, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}


					// The master server is handled in this process. Values reach
					// overwriteMasterFile as request attributes on the request object that every
					// group task shares.
					if (1 == isMonitorMaster) {
						request.setAttribute("total", upTask.getTotal());
						request.setAttribute("index", upTask.getCurrentIndex());
						request.setAttribute("percent", percent);
						request.setAttribute("taskId", taskId);
						request.setAttribute("refreshFrontVersion", refreshFrontVersion);
						request.setAttribute("autoDeleteDuplicateJar", autoDeleteDuplicateJar);
						request.setAttribute("dbtype", dbtype);
						obj = overwriteMasterFile(request, serverId);
					} else {
						// Servers other than the master receive the same values as post
						// parameters, plus batch counters, the serialized server info and a
						// useThreadTypeUpgrade flag.
						Map<String, Object> params = new HashMap<>();
						params.put("taskId", taskId);
						params.put("serverId", serverId);
						params.put("targetPage", UpTask.targetPage);
						params.put("total", upTask.getTotal());
						params.put("index", upTask.getCurrentIndex());
						params.put("percent", percent);
						params.put("currentBatch", upTask.getCurrentBatch());
						params.put("totalBatch", upTask.getSelectedServerIdsList().size());
						params.put("refreshFrontVersion", refreshFrontVersion);
						params.put("autoDeleteDuplicateJar", autoDeleteDuplicateJar);
						params.put("upServerInfo", usi.toJSONObject());
						params.put("currentOperation", currentOperation);

						params.put("useThreadTypeUpgrade", "1");
						params.put("dbtype", dbtype);
						// The timeout is 24*60*60*1000 = 86,400,000 ms, that is, one day. A blank
						// response is treated as a failed agent and the message names its IP.
						String resp = HttpClient.doPostSecurity(Status.OVERWRITE_FILE.getKey(), "e-monitor-robot-upgrade", ip, params, 889032704, 24 * 60 * 60 * 1000);
						if (Util.isBlank(resp)) {
							obj = failed("未获取到代理覆盖文件结果，覆盖文件失败,请检查代理" + ip + "是否正常！");
						} else {
							obj = JSON.parseObject(resp);
						}
					}

				} catch (Exception e) {
					// Any exception while overwriting becomes a failure object, which then takes
					// the failure branch below.
					e.printStackTrace();
					obj = failed("覆盖升级包文件步骤出错!" + e.getMessage());
					logger.error("", e);
				}
				// Cancellation is checked after each server, so a removed task stops the group
				// before its next server.
				if (taskManager.getUpTaskByTaskId(taskId) == null) {
					obj = failed("当前任务:" + taskId + "已经被取消！");
					obj.put("dontNeedRetryBtn", 1);
					return obj;
				}
				// The follow-up steps run only after a status-1 overwrite. Each one can still end
				// the group with a failure before the server is marked done.
				if (obj != null && obj.getIntValue("status") == 1) {
					// The front-end version refresh applies only to e10-front; if it fails, the
					// step is not marked done, so a retry repeats this server.
					if ("e10-front".equalsIgnoreCase(usi.getServerName())) {
						try {
							UpgradeUtil.frontendVersionRefresh(upTask, serverId);
						} catch (Exception e) {
							e.printStackTrace();
							return failed("刷新前端版本号失败：" + e.getMessage());
						}
					}
					//根据discardJarList.txt删除本次升级指定的jar文件
					try {
						webSocket.send(wsMsgBody.change(currentOperation,
										"开始根据discardJarList.txt删除本次升级指定jar文件"),
								UpTask.targetPage, 200L);
						// A non-1 status from discarded-jar handling stops the group with that
						// message.
						JSONObject handleDiscardJars = JarHandler.handleOneServerDiscardJars(taskId, serverId);
						if (handleDiscardJars.getIntValue("status") != 1) {
							return UpHelper.failed(handleDiscardJars.getString("message"));
						}
						webSocket.send(wsMsgBody.change(currentOperation,
										"根据discardJarList.txt删除本次升级指定jar文件成功！"),
								UpTask.targetPage, 200L);
					} catch (Exception e) {
						e.printStackTrace();
						String msg = usi.getMainInfoMsg() + "处理discardJarList.txt文件出现异常：" + e.getMessage();
						uplogger.info(msg, true);
						webSocket.send(wsMsgBody.change(currentOperation, msg), UpTask.targetPage, 0L);
						return UpHelper.failed(msg);
					}


					//检测是否存在高低版本jar包错误
					try {
						uplogger.info("处理高低版本jar冲突，服务：" + usi.getMainInfoMsg() + "->开始", true);
						// The JSON result is expected to hold the detected jars under dupJars as
						// JarVersionInfo objects; whether they were removed depends on the flag
						// passed in.
						JSONObject dupJarsJson = JarHandler.handleOneServerDuplicateJars(serverId, autoDeleteDuplicateJar.equals("1"));
						uplogger.info("处理高低版本jar冲突，服务：" + usi.getMainInfoMsg() + "->结束", true);
						List<JarVersionInfo> dupJars = (List<JarVersionInfo>) dupJarsJson.get("dupJars");
						List<String> duplicateJars = null;
						if (!Util.isEmpty(dupJars)) {
							duplicateJars = dupJars.stream().map(JarVersionInfo::getJarName).collect(Collectors.toList());
							webSocket.send(wsMsgBody.change(currentOperation,
											(JarHandler.useSdkCheck == 1 ? "【使用SDK工具】" : "【使用Jar包兜底逻辑】") + "检测到可能存在jar包冲突" +
													(autoDeleteDuplicateJar.equals("1") ? "【已自动处理】" : "【未处理】") +
													"：" + Util.null2String(dupJarsJson.getString("message"))),
									UpTask.targetPage, 100L);
						} else {
							webSocket.send(wsMsgBody.change(currentOperation,
											"未检测到Jar包冲突"),
									UpTask.targetPage, 100L);
						}

						// A report row is saved only when at least one possible duplicate jar was
						// found. Its title repeats the count and whether the jars were removed
						// automatically.
						UpgradeReportMapper upgradeReportMapper = new UpgradeReportMapper();
						if (!Util.isEmpty(duplicateJars)) {
							JSONObject detailJson = new JSONObject();
							detailJson.put("duplicateJars", duplicateJars);
							int count = duplicateJars.size();
							UpgradeReport upReport = new UpgradeReport();
							upReport.setServerId(serverId);
							upReport.setServerName(usi.getServerName());
							upReport.setTaskId(upTask.getTaskId());
							upReport.setReportType(UpgradeReport.ReportEnum.JAR_DUPLICATE);
							upReport.setDetail(detailJson.toJSONString());
							upReport.setIp(ip);
							upReport.setTitle((JarHandler.useSdkCheck == 1 ? "【使用SDK工具】" : "【使用Jar包兜底逻辑】") + "检测到可能存在jar包冲突,共计" + count + "个" + (autoDeleteDuplicateJar.equals("1") ? "【已自动处理】" : "【未处理】"));

							upgradeReportMapper.saveOrUpgrade2Em(upReport);
						}
					} catch (Exception e) {
						e.printStackTrace();
						String msg = usi.getMainInfoMsg() + "处理重复jar包出现异常：" + e.getMessage();
						uplogger.info(msg, true);
						webSocket.send(wsMsgBody.change(currentOperation, msg), UpTask.targetPage, 0L);
						return UpHelper.failed(msg);
					}

					//获取升级后的jar包列表，并保存到服务中
					try {
						// A failure to read or store the post-upgrade jar list is only reported
						// and does not fail the server.
						List<String> targetJars = JarHandler.getOneServerJars(serverId, true);
						if (!Util.isEmpty(targetJars)) {
							upProcess.setTargetJars(targetJars);
							upProcessRepository.insertOrUpdateInEm(upProcess);
						}
						webSocket.send(wsMsgBody.change(currentOperation,
										"保存升级后jar包列表成功！"),
								UpTask.targetPage, 0L, true);
					} catch (Exception e) {
						webSocket.send(wsMsgBody.change(currentOperation,
										"保存升级后jar包列表失败！"),
								UpTask.targetPage, 0L, true);
						e.printStackTrace();
						uplogger.info("保存升级后jar包列表失败：" + e, true);
					}
					//异步执行升级后的文件变更扫描
					doCheckFileChangeScan(serverId);

					// Marks the step done for this server; this is the flag the skip check above
					// reads on continue or retry.
					upProcess.putCurrentStep(Status.OVERWRITE_FILE, 1);
					// Several group threads update the same task counter, so the increment holds
					// the task's lock. The counter never goes past total: with total 3 and index
					// already 3, it stays 3.
					synchronized (upTask) {
						if (upTask.getCurrentIndex() != upTask.getTotal()) {
							upTask.setCurrentIndex((upTask.getCurrentIndex() + 1));
						}
					}
					webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(),
									usi.getMainInfoMsg() + "覆盖升级包对应文件成功（" + serverName + "）"),
							UpTask.targetPage, 2L);

				} else {
					// Failure branch. The message is wrapped with continue and retry prompts and
					// prefixed with the server's info, and the return leaves the remaining servers
					// of this group untouched.
					logger.error("", new Object[]{"覆盖文件失败,失败返回信息：" + obj.toJSONString()});
					webSocket.send(
							wsMsgBody.change(currentOperation, "覆盖升级包文件失败！"), UpTask.targetPage, 0L, true);
					obj = failed(Util.null2String(obj.getString("message")));
					obj.put("continue", "选择继续,系统将尝试再次覆盖剩余文件!");
					obj.put("retry", "选择重试,系统将尝试重新覆盖所有文件");
					obj.put("message", usi.getMainInfoMsg() + Util.null2String(obj.getString("message")));
					webSocket.send(wsMsgBody.change(currentOperation, obj.getString("message")), UpTask.targetPage, 2L);
					return obj;
				}
			}
			// Every server in the group was either overwritten and handled or skipped as already
			// done.
			return successed("覆盖成功！");
		}
	}

	/**
	 * 升级结束后执行文件变更扫描
	 */
	public void doCheckFileChangeScan(String serverId) {

		// 在新线程中执行耗时的扫描操作
		Thread thread = new Thread(() -> {
			// Runs on a new thread per call that is neither joined nor tracked, so the overwrite
			// carries on at once. Scan errors are only logged and never reach the upgrade result.
			try {
				new FileMonitorService().upgradeEndHandler(serverId);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
			}
		});

		// 启动线程
		thread.start();
	}

	/**
	 * Overwrites one server's files on this machine. It expects the taskId, index, total, percent,
	 * dbtype and refreshFrontVersion attributes that OverwriteTask sets; index, total and percent
	 * are unboxed outside the try, so a missing one throws to the caller.
	 */
	public JSONObject overwriteMasterFile(HttpServletRequest request, String serverId) {


		String taskId = (String) request.getAttribute("taskId");
		String refreshFrontVersion = (String) request.getAttribute("refreshFrontVersion");
		UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		UpProcess upProcess = upTask.getUpProcessById(serverId);
		UpServerInfo upServerInfo = upProcess.getUpServerInfo();
		WebSocketUtil webSocket = upTask.webSocket;
		String currentOperation = upTask.getCurrentOperation();
		int index = (Integer) request.getAttribute("index");
		int total = (Integer) request.getAttribute("total");
		float percent = (Float) request.getAttribute("percent");
		String dbtype = (String) request.getAttribute("dbtype");
		WSMsgBody wsMsgBody = new WSMsgBody(taskId, "").addServerInfo(upServerInfo);
		String jarDir = "";
		String unzipTempPath;
		try {
			// The package directory for the service is the unzip temp path, then ecology, then the
			// project name. For example, a temp path of /tmp/up/ and project weaver-x give
			// /tmp/up/ecology/weaver-x/.
			unzipTempPath = GCONSTUClient.getUnzipTempPath(serverId) + "ecology"
					+ File.separator + upServerInfo.getProjectName() + File.separator;
			File unzipTempPathFile = new File(unzipTempPath);
			if (!unzipTempPathFile.exists()) {
				return failed("无法覆盖文件,升级包中未找到对应服务目录" + upServerInfo.getProjectName() + "!请检查补丁包是否正确!");
			}
			String installPath = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath());
			// For the build project, each top-level entry of the package is copied on its own into
			// the install path: files with copyFile, directories as a whole with copyDirectory.
			if (upServerInfo.getProjectName().equalsIgnoreCase("build")) {
				File[] unzipWebProjectDirs = new File(unzipTempPath).listFiles();
				for (int i = 0; i < unzipWebProjectDirs.length; i++) {
					File unzipWebProjectDir = unzipWebProjectDirs[i];
					if (!unzipWebProjectDir.isDirectory()) {
						//如果是文件,直接复制到指定安装目录
						upProcess.getFileOperation().copyFile(unzipWebProjectDir, new File(UpFileUtil.formatLinuxPath(installPath + File.separator + unzipWebProjectDir.getName())), webSocket, UpTask.targetPage);
					} else {
						//如果是文件夹,则整体复制
						String webProjectName = unzipWebProjectDir.getName();
						String targetServerDir = UpFileUtil.formatLinuxPath(installPath + File.separator + webProjectName);
						upProcess.getFileOperation().copyDirectory(unzipWebProjectDir.getAbsolutePath(), targetServerDir, webSocket, UpTask.targetPage);
					}
				}
			} else {

				// Services other than the two IM services take the general path: optional
				// deletion, full copy, then the jar lists.
				if (!"weaver-im".equalsIgnoreCase(upServerInfo.getServerName()) &&
						!"weaver-im-leveldb".equalsIgnoreCase(upServerInfo.getServerName())
				) {
					//判断做全量替换的目录：
					File[] sourceDirs = new File(unzipTempPath + "upflag").listFiles();
					// An entry in upflag whose name ends with up_displace.txt asks for a full
					// replacement of webapps.
					boolean hasUpDisplaceFile = false;
					if (sourceDirs != null) {
						for (int i = 0; i < sourceDirs.length; i++) {
							File sourceDir = sourceDirs[i];
							if (sourceDir.getName().endsWith("up_displace.txt")) {
								hasUpDisplaceFile = true;
								break;
							}
						}
					}
					if (hasUpDisplaceFile) {
						//开始删除本地目录下所有webapps内的所有文件,先删除
						webSocket.send(
								wsMsgBody.change(currentOperation, "检测到全量替换标识，进行全量替换！"), UpTask.targetPage, 100L);
						String webappsDir = UpFileUtil.formatLinuxPath(installPath + File.separator + "webapps");
						// The whole webapps directory is removed before the copy, so files the
						// package does not contain do not remain after it.
						UpFileUtil.deleteFileWithForce(webappsDir, true);
					} else {
						//只有配置中有，才执行定向替换
						boolean hasDisplaceSpecialFlag = false;
						// A targeted replacement needs a file ending with
						// displace_special_flag.txt in upConfig and at least one displaceDirs
						// entry present in the package; either alone is not enough.
						File displace_special_dir = new File(unzipTempPath + "upConfig");
						if (displace_special_dir.exists()) {
							File[] displaceFlags = displace_special_dir.listFiles();
							if (displaceFlags != null) {
								for (int i = 0; i < displaceFlags.length; i++) {
									File displaceFlag = displaceFlags[i];
									if (displaceFlag.getName().endsWith("displace_special_flag.txt")) {
										for (String displaceDir : displaceDirs) {
											File fullDisplaceDir = new File(unzipTempPath + displaceDir);
											if (fullDisplaceDir.exists()) {
												hasDisplaceSpecialFlag = true;
												break;
											}
										}
									}
								}
							}
						}
						if (hasDisplaceSpecialFlag) {
							// Every displaceDirs entry that exists in the install path is deleted,
							// including entries the package does not bring.
							for (String displaceDir : displaceDirs) {
								File fullDisplaceDir = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + displaceDir));
								if (fullDisplaceDir.exists()) {
									UpFileUtil.deleteFileWithForce(fullDisplaceDir.getAbsolutePath(), true);
								}
							}
						}
					}
					uplogger.info("覆盖补丁包文件到 : " + upServerInfo.getInstallPath() + ",进行文件升级");
					// The package is copied over the install path only after any deletions above.
					upProcess.getFileOperation().copyDirectory(unzipTempPath, installPath, webSocket, UpTask.targetPage);

					jarDir = UpFileUtil.formatLinuxPath(installPath + File.separator + "webapps"
							+ File.separator + "ROOT"
							+ File.separator + "WEB-INF" + File.separator + "lib");

					// Each jarList file found under the lib directory is applied in turn. The
					// first failing list returns its failure, and a list is deleted only after it
					// was applied.
					List<String> jarListFiles = UpFileUtil.getAllFilePath(jarDir, "/jarList", true, false);
					for (String jarListTxt : jarListFiles) {
						JSONObject fillRes = fillJarFileHandle(jarListTxt, upServerInfo, wsMsgBody, webSocket);
						if ("0".equals(fillRes.getString("status"))) {
							return fillRes;
						}
						UpFileUtil.deleteFileWithForce(jarListTxt, false);
						webSocket.send(
								wsMsgBody.change(currentOperation, "根据文件" + jarListTxt + "填充jar包完成"), UpTask.targetPage, 100L);
					}
				} else {


					//判断做全量替换的目录：
					File[] sourceDirs = new File(unzipTempPath + "upflag").listFiles();
					// Same up_displace.txt check as the general path, but for the IM services the
					// deletion is limited to the install directory's own entries.
					boolean hasUpDisplaceFile = false;
					if (sourceDirs != null) {
						for (int i = 0; i < sourceDirs.length; i++) {
							File sourceDir = sourceDirs[i];
							if (sourceDir.getName().endsWith("up_displace.txt")) {
								hasUpDisplaceFile = true;
								break;
							}
						}
					}
					if (hasUpDisplaceFile) {
						//删除weaver-im安装目录下除versionupgrade和weaver-im-leveldb外的所有文件
						webSocket.send(
								wsMsgBody.change(currentOperation, "检测到weaver-im全量替换标识，进行全量替换！"), UpTask.targetPage, 100L);
						String imRootDir = UpFileUtil.formatLinuxPath(installPath);
						File[] imFiles = new File(imRootDir).listFiles();
						for (File imfile : imFiles) {
							// versionupgrade is kept only with that exact case, while
							// weaver-im-leveldb is kept in any case.
							if (!imfile.getName().equals("versionupgrade") && !imfile.getName().equalsIgnoreCase("weaver-im-leveldb")) {
								UpFileUtil.deleteFileWithForce(imfile.getAbsolutePath(), true);
							}

						}
					}

					//替换im的逻辑
					// 替换weaver-im
					try {
						webSocket.send(wsMsgBody.change(currentOperation, "开始转换IM文件:" + unzipTempPath), UpTask.targetPage, 100L);
						// The IM files in the package are converted before anything is copied; a
						// conversion error stops this server.
						ImUtil.covertFile(unzipTempPath);
						webSocket.send(wsMsgBody.change(currentOperation, "转换IM文件完成"), UpTask.targetPage, 100L);

					} catch (Exception e) {
						e.printStackTrace();
						return failed("转换IM文件出现异常!" + e.getMessage());
					}
					try {
						// weaver-im on a non-Windows host with an oracle database uses a separate
						// copy path that first clears the target's bin/oracle/centos directory.
						if ("weaver-im".equalsIgnoreCase(upServerInfo.getServerName()) && !Util.isWin() && "oracle".equals(dbtype)) {
							if (UpSettingEnum.USE_JAVA_UNZIP.encryptEquals("1")) {
								// With USE_JAVA_UNZIP set to "1", the exception thrown here is
								// caught below, so this server fails instead of being copied.
								throw new Exception("配置文件强制要求使用非命令来解压");
							}
							File centosDirInUpg = new File(unzipTempPath + "bin" + File.separator +
									"oracle" + File.separator + "centos"
							);
							File centosDirInTarget = new File(
									UpFileUtil.formatLinuxPath(installPath + File.separator +
											"bin" + File.separator + "oracle" + File.separator + "centos")
							);
							// The target centos directory is deleted only when the package brings
							// a non-empty one. The result message is based on whether the
							// directory still exists afterwards.
							if (centosDirInUpg.exists() && centosDirInUpg.isDirectory() && centosDirInUpg.list().length > 0) {
								webSocket.send(wsMsgBody.change(currentOperation, "检测到weaver-im使用oracle数据库，开始删除目录：" + centosDirInTarget.getAbsolutePath()), UpTask.targetPage, 100L);
								UpFileUtil.deleteFileWithForce(centosDirInTarget.getAbsolutePath(), true);
								webSocket.send(wsMsgBody.change(currentOperation, "删除目录：" + centosDirInTarget.getAbsolutePath() + (centosDirInTarget.exists() ? "失败" : "成功")), UpTask.targetPage, 100L);
							}
							try {
								// If the Linux copy throws, the same content is copied with the
								// Java file operation instead.
								UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzipTempPath, installPath, null);
							} catch (Exception e) {
								uplogger.info("weaver-im覆盖文件失败，检查到服务器（" + upServerInfo.getMachineInfo().getIp() + "）缺失rsync命令，自动转为使用java覆盖文件！" + e.getMessage(), true);
								upProcess.getFileOperation().copyDirectory(unzipTempPath, installPath, webSocket, UpTask.targetPage);
							}
						} else if ("weaver-im-leveldb".equalsIgnoreCase(upServerInfo.getServerName())) {
							// An install path nested as weaver-im/weaver-im-leveldb receives the
							// package in its parent; for example, /opt/weaver-im/weaver-im-leveldb
							// is copied into /opt/weaver-im.
							if (UpFileUtil.formatLinuxPath(installPath).endsWith("/weaver-im/weaver-im-leveldb")) {
								uplogger.info("检测到weaver-im-leveldb服务，以/weaver-im/weaver-im-leveldb结尾，开始覆盖文件");
								upProcess.getFileOperation().copyDirectory(unzipTempPath, Paths.get(installPath).getParent().toString(), webSocket, UpTask.targetPage);
							} else {
								upProcess.getFileOperation().copyDirectory(unzipTempPath, installPath, webSocket, UpTask.targetPage);
							}
						} else {
							upProcess.getFileOperation().copyDirectory(unzipTempPath, installPath, webSocket, UpTask.targetPage);
						}
					} catch (Exception e) {
						e.printStackTrace();
						return failed(upServerInfo.getMainInfoMsg() + "覆盖文件失败!" + e.getMessage());
					}
					try {
						// A failed chmod on bin is only reported to the page and does not fail the
						// server.
						String command = "chmod -R 775 " + UpFileUtil.formatLinuxPath(installPath) + File.separator + "bin";
						UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);
					} catch (Exception e) {
						e.printStackTrace();
						webSocket.send(
								wsMsgBody.change(currentOperation, "weaver-im赋权失败！失败信息：" + e.getMessage()), UpTask.targetPage, 100L);
					}
				}
			}


		} catch (Exception e) {
			// Any exception during deletion or copying becomes a failure for this server, after a
			// message to the page.
			logger.error("", e);
			e.printStackTrace();
			webSocket.send(
					wsMsgBody.change(currentOperation, "主节点覆盖文件出现异常！" + e.getMessage()), UpTask.targetPage, 0L);
			return failed("主节点覆盖文件出现异常！" + e.getMessage());
		}

		//开始进行删除及覆盖文件操作

		List<String> deleteHisList = getAllDelHisFiles(unzipTempPath + "change-info");
		// del_his lists come from the package's change-info directory and run after the copy, so
		// the files they name are removed from the freshly overwritten tree.
		if (!Util.isEmpty(deleteHisList)) {
			webSocket.send(
					wsMsgBody.change(currentOperation, "开始删除本次升级冲突文件(del_his)"), UpTask.targetPage, 200L);
			List<String> ignoreFiles = null;
			// The case-clash list is built only on Windows; on other systems ignoreFiles stays
			// null and deleteFileListHandle deletes without case handling.
			if (Util.isWin()) {
				ignoreFiles = getDelIgnoreFiles(unzipTempPath + "change-info", upServerInfo);
			}
			for (String delhisTxt_path : deleteHisList) {
				JSONObject js = deleteFileListHandle(delhisTxt_path, ignoreFiles, upServerInfo, wsMsgBody, webSocket);
				// The first list that fails stops this server with that list's result.
				if ("0".equals(js.getString("status"))) {
					return js;
				}
			}
		} else {
			webSocket.send(
					wsMsgBody.change(currentOperation, "无升级冲突文件(del_his)"), UpTask.targetPage, 200L);
		}
		//weaver-serverless与ecode-ide需要加载并制作镜像
		String serverName = upServerInfo.getServerName();
		// These two services also get Docker images built from their install path; the command
		// results are not checked here.
		if ("weaver-serverless".equalsIgnoreCase(serverName)
				|| "ecode-ide".equalsIgnoreCase(serverName)) {
			webSocket.send(wsMsgBody.change(currentOperation, "正在加载并制作" + serverName + "镜像"), UpTask.targetPage, 100L);
			String installPath = upServerInfo.getInstallPath();
			switch (serverName) {
				case "weaver-serverless":
					loadAndBuildServerless(installPath);
					break;
				case "ecode-ide":
					loadAndBuildIde(installPath);
					break;
				default:
					break;
			}
		}

		webSocket.send(
				wsMsgBody.change(currentOperation, "清理" + upServerInfo.getMainInfoMsg() + "服务中脚本文件开始，该过程可能需要数分钟时间，请耐心等待！"), UpTask.targetPage, 20L);
		// The SQL script cleanup runs for every service before success is reported.
		new SqlFileUtils().cleanupSqlFilesForServer(upServerInfo);
		webSocket.send(
				wsMsgBody.change(currentOperation, "清理" + upServerInfo.getMainInfoMsg() + "服务中脚本文件完成！"), UpTask.targetPage, 20L);

		//成功信息
		webSocket.send(wsMsgBody.change(currentOperation,
						"覆盖" + upServerInfo.getMainInfoMsg() + "升级包文件成功！"),
				UpTask.targetPage, 200L);
		JSONObject resJson = successed("当前步骤：覆盖文件成功!");

		return resJson;
	}

	/**
	 * Both commands run with the install path as working directory, so the image tar and build
	 * context must be located there.
	 */
	private void loadAndBuildIde(String installPath) {
		//docker load -i img_ubuntu-amd64.tar
		String loadCmd = "docker load -i img_ubuntu-amd64.tar";
		CommandUtil.execSystemCommand(loadCmd, installPath);
		//docker build -t weapp-ecode-ide:latest .
		String buildCmd = "docker build -t weapp-ecode-ide:latest .";
		CommandUtil.execSystemCommand(buildCmd, installPath);
	}

	private void loadAndBuildServerless(String installPath) {
		// loopFiles searches the install path recursively; the filter only needs the name to end
		// with tar, so a dot is not required.
		List<File> fileList = FileUtil.loopFiles(installPath, pathname -> pathname.getName().endsWith("tar"));
		for (File file : fileList) {
			//docker load -i xxx.tar
			String loadCmd = "docker load -i " + file.getName();
			CommandUtil.execSystemCommand(loadCmd, file.getParentFile().getAbsolutePath());
			/**
			 * 按所在目录名确定构建的镜像名
			 * 		java-actuator
			 * 		node-actuator
			 * 		whisk-scheduler
			 */
			String imageName = file.getParentFile().getName();
			// The image name follows the tar's parent directory. A name containing Actuator and
			// java gives java-actuator, one containing Actuator but not java gives node-actuator,
			// and any other name gives whisk-scheduler, for example javaActuator becomes
			// java-actuator. The contains checks are case-sensitive.
			imageName = imageName.contains("Actuator") ? imageName.contains("java") ? "java-actuator" : "node-actuator" : "whisk-scheduler";
			String buildCmd = "docker build -t " + imageName + ":latest .";
			CommandUtil.execSystemCommand(buildCmd, file.getParentFile().getAbsolutePath());
		}
	}

	/**
	 * 处理jar文件填充操作
	 */
	public JSONObject fillJarFileHandle(String jarListTxt, UpServerInfo upServerInfo, WSMsgBody wsMsgBody, WebSocketUtil webSocket) {
		//根据jarList文件填充jar包
		try {
			// Only an existing file whose name ends with .txt is applied; any other path sends a
			// message and still returns success.
			File f = new File(jarListTxt);  //创建文件对象
			if (f.exists() && f.getName().endsWith(".txt")) {
				webSocket.send(wsMsgBody.change(currentOperation,
										"开始根据" + jarListTxt + "填充jar包"),
								webSocket.getTargetPage(), 5L);

				List<String> jarList = UpFileUtil.readTxtFileContent(jarListTxt, true);
				if (jarList.size() == 0) {
					webSocket.send(wsMsgBody.change(currentOperation,
									"文件" + jarListTxt + "中未发现需要填充的jar包记录"),
							webSocket.getTargetPage(), 20L);
				} else {
					// Source jars come from the public jar store under sqlExecuteRootPath, and
					// targets go to the service's WEB-INF/lib.
					String jarCenter = GCONSTUClient.sqlExecuteRootPath + "public"
							+ File.separator + "jarinfo"
							+ File.separator + "jar" + File.separator
							;
					String jarDir = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()) + File.separator + "webapps"
							+ File.separator + "ROOT"
							+ File.separator + "WEB-INF" + File.separator + "lib"
							+ File.separator
							;
					int index = 0;
					// Worked example: with 120 names, entries 50 and 100 send with justLog false and
					// all others with true.
					boolean justLog = jarList.size() >= 50 ? true : false;
					for (String jarName : jarList) {
						if (jarList.size() >= 50) {
							justLog = (++index % 50 == 0) ? false : true;
						}

						File jarFile = new File(UpFileUtil.formatLinuxPath(jarCenter + jarName));
						// A name must resolve strictly inside both the jar store and the lib
						// directory. For example, ../x.jar normalizes outside both, so the whole
						// list fails at that entry.
						if (!isWithinDir(new File(jarCenter), jarFile) || !isWithinDir(new File(jarDir), new File(jarDir, jarName))) {
							String errorInfo = "填充jar包出现异常，jar包名称不合法：" + jarName + "！";
							webSocket.send(wsMsgBody.change(currentOperation,
											errorInfo),
									webSocket.getTargetPage(), 5L);
							return failed(errorInfo);
						}
						// A missing source is accepted only when the target jar is already in lib,
						// and that entry is skipped; if both are missing, the list fails.
						if (!jarFile.exists()) {
							if (new File(jarDir,jarName).exists()) {
								webSocket.send(wsMsgBody.change(currentOperation,
												"jar包" + jarName + "在环境中已存在，无需填充"),
										webSocket.getTargetPage(), 5L);
								continue;
							} else {
								String errorInfo = "填充jar包出现异常，找不到源jar包：" +  jarFile.getAbsolutePath() + "！";
								webSocket.send(wsMsgBody.change(currentOperation,
												errorInfo),
										webSocket.getTargetPage(), 5L);
								return failed(errorInfo);
							}
						}
						try {
							boolean JarCheckRes = true;
							try {
								// If the check tool throws, JarCheckRes stays true and the jar is
								// copied anyway; only an explicit false skips it.
								JarCheckRes = SplitCommonHelper.checkJarUpgrade(jarName, jarCenter);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (!JarCheckRes) {
								webSocket.send(wsMsgBody.change(currentOperation,
												"jar包检查工具检查：" + jarDir + File.separator + jarName + "--无需覆盖，已跳过"),
										webSocket.getTargetPage(), 5L);
								continue;
							}
							UpFileUtil.copyFile(jarFile, new File(jarDir, jarName));
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("", e);
							String errorInfo = "填充jar包出现异常，复制源jar包" + jarFile.getAbsolutePath() + "到" + jarDir + "出现异常！";
							webSocket.send(wsMsgBody.change(currentOperation,
											errorInfo),
									webSocket.getTargetPage(), 5L);
							return failed(errorInfo);
						}

						// A jar still absent after the copy is reported but does not fail the
						// list.
						if (!new File(jarDir, jarName).exists()) {
							String errorInfo = "填充jar包：" + jarName + "失败，填充完成后" + jarDir + "中仍未发现对应jar包！";
							webSocket.send(wsMsgBody.change(currentOperation,
											errorInfo),
									webSocket.getTargetPage(), 5L);
						} else {

							webSocket.send(wsMsgBody.change(currentOperation,
											"填充" + jarDir + File.separator + jarName + "成功"),
									webSocket.getTargetPage(), 5L,justLog);
						}
					}
				}

			} else {
				webSocket.send(wsMsgBody.change(currentOperation,
								"未发现冲突文件删除列表，无需删除"),
						webSocket.getTargetPage(), 20L);
			}
		} catch (Exception e) {
			// Any unexpected exception while reading or walking the list fails the whole list with
			// the list's path in the message.
			String errorInfo = "根据文件：" + jarListTxt + "填充jar包出现异常！";
			logger.error(errorInfo, e);
			webSocket.send(wsMsgBody.change(currentOperation,
							errorInfo),
					webSocket.getTargetPage(), 20L);
			return failed(errorInfo);
		}

		return successed("根据文件：" + jarListTxt + "填充jar包完成！");
	}

	/**
	 * 输入升级包中的删除列表文件路径,处理该文件
	 */
	public JSONObject deleteFileListHandle(String deleteFileListTxt_path, List<String> ignoreFiles,
										   UpServerInfo upServerInfo,
										   WSMsgBody wsMsgBody,
										   WebSocketUtil webSocket) {
		//处理历史冲突文件列表
		try {
			// A list file that does not exist is reported and treated as success.
			File f = new File(deleteFileListTxt_path);  //创建文件对象
			if (f.exists()) {
				webSocket.send(wsMsgBody.change(currentOperation,
								"开始根据文件" + f.getName() + "删除本次升级冲突文件"),
						webSocket.getTargetPage(), 20L);
				List<String> deleteFileList = UpFileUtil.readTxtFileContent(deleteFileListTxt_path, true);
				if (!Util.isEmpty(deleteFileList)) {
					String deleteRootPath = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()) + File.separator
							+ "webapps" + File.separator + "ROOT"
							+ File.separator;
					int index = 0;
					// Same counter as in fillJarFileHandle: with 50 or more entries, justLog is
					// false for every 50th entry and true for the others.
					boolean justLog = deleteFileList.size() >= 50 ? true : false;
					for (String fp : deleteFileList) {
						if (deleteFileList.size() >= 50) {
							justLog = (++index % 50 == 0) ? false : true;
						}

						// Text from the first colon on is dropped; for example,
						// WEB-INF/lib/a.jar:123 becomes WEB-INF/lib/a.jar.
						fp = fp.contains(":") ? fp.substring(0, fp.indexOf(":")) : fp;

						File jarFile = new File(UpFileUtil.formatLinuxPath(deleteRootPath + fp));
						// Entries that resolve outside webapps/ROOT, or to ROOT itself, are
						// skipped rather than failing the list.
						if (!isWithinDir(new File(deleteRootPath), jarFile)) {
							webSocket.send(wsMsgBody.change(currentOperation,
											"文件：" + jarFile.getAbsolutePath() + "不在服务安装目录内，已跳过！"),
									webSocket.getTargetPage(), 5L);
							continue;
						}
						if (!jarFile.exists()) {
							webSocket.send(wsMsgBody.change(currentOperation,
											"未发现文件：" + jarFile.getAbsolutePath() + "，无需删除！"),
									webSocket.getTargetPage(), 5L,true);
						} else {
							// The file is deleted first. If its lowercased path is on the
							// case-clash list, the package's copy is then written back.
							UpFileUtil.deleteFileWithForce(jarFile.getAbsolutePath(), false);
							if (!Util.isEmpty(ignoreFiles) && ignoreFiles.contains(jarFile.getAbsolutePath().toLowerCase())) {
								String unzipTempPath = Util.null2String(GCONSTUClient.getUnzipTempPath(upServerInfo.getServerId()))
										+ "ecology" + File.separator + upServerInfo.getProjectName();
								//该文件因为大小写问题在删除列表中，开始查找是否存在该文件执行填充操作
								String sourceDir = UpFileUtil.formatLinuxPath(jarFile.getAbsolutePath())
										.replace(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()), UpFileUtil.formatLinuxPath(unzipTempPath));
								// The package path is found by swapping the install path prefix
								// for the package's project directory in the formatted path
								// string.
								File sourceFile = new File(sourceDir);
								if (sourceFile.exists()) {
									File sourceParentDir = new File(sourceFile.getParent());
									// The package directory is searched ignoring case, and the
									// matching file is copied under the package's own name casing,
									// replacing the deleted file.
									List<File> sourcefiles = Arrays.asList(sourceParentDir.listFiles());
									//忽略大小写查找升级包中的同名源文件
									for (File subF : sourcefiles) {
										if (subF.getName().equalsIgnoreCase(sourceFile.getName())) {
											File targertFile = new File(jarFile.getParent() + File.separator + subF.getName());
											//将源文件复制到目标目录,强制做一次替换
											UpFileUtil.copyFile(subF, targertFile);
											webSocket.send(wsMsgBody.change(currentOperation,
															"文件：" + jarFile.getAbsolutePath() + "检测到大小写问题，已做特殊处理！"),
													webSocket.getTargetPage(), 5L,justLog);
											break;
										}
									}
									// Clash entries end here whether or not a match was copied, so
									// the delete-result messages below are not sent for them.
									continue;
								} else {
									webSocket.send(wsMsgBody.change(currentOperation,
													"文件：" + jarFile.getAbsolutePath() + "检测到大小写问题，但源文件不存在，无法处理！"),
											webSocket.getTargetPage(), 5L,justLog);
								}
								continue;
							}

							// Success is judged by whether the file still exists; a failed delete
							// is reported but does not stop the list.
							if (jarFile.exists()) {
								webSocket.send(wsMsgBody.change(currentOperation,
												"删除文件：" + jarFile.getAbsolutePath() + "失败！"),
										webSocket.getTargetPage(), 5L);
							} else {
								webSocket.send(wsMsgBody.change(currentOperation,
												"文件：" + jarFile.getAbsolutePath() + "删除成功！"),
										webSocket.getTargetPage(), 5L,justLog);
							}
						}


					}

				} else {
					webSocket.send(wsMsgBody.change(currentOperation,
									"删除列表" + deleteFileListTxt_path + "中未指定待删除文件"),
							webSocket.getTargetPage(), 20L);
				}

			} else {
				webSocket.send(wsMsgBody.change(currentOperation,
								"未发现冲突文件删除列表，无需删除"),
						webSocket.getTargetPage(), 20L);
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
			webSocket.send(wsMsgBody.change(currentOperation,
							"删除本次升级冲突文件出现异常：" + e.getMessage()),
					webSocket.getTargetPage(), 20L);
			return failed("删除本次升级冲突文件出现异常：" + e.getMessage());
		}
		return successed("删除本次升级冲突文件成功");
	}

	/**
	 * Normalizes both absolute paths and requires the target to lie strictly below the base. For
	 * example, base /a/lib with target /a/lib/../x.jar normalizes to /a/x.jar and fails, and a
	 * target equal to the base also fails.
	 */
	private static boolean isWithinDir(File baseDir, File target) {
		Path base = baseDir.getAbsoluteFile().toPath().normalize();
		Path resolved = target.getAbsoluteFile().toPath().normalize();
		return resolved.startsWith(base) && !resolved.equals(base);
	}

	/**
	 * 获取文件名包含del_his-的所有文件完整路径
	 */
	public List<String> getAllDelHisFiles(String fromDir) {
		// Only direct children are checked, not subdirectories; a missing directory, a
		// non-directory or an empty listing gives an empty list.
		List<String> list = new ArrayList<>();
		File dirfile = new File(fromDir);
		if (!dirfile.exists() || !dirfile.isDirectory()) {
			return list;
		}

		File[] files = dirfile.listFiles();
		if (files == null || files.length == 0) {
			return list;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile() && file.getName().contains("del_his-")) {
				list.add(UpFileUtil.formatLinuxPath(file.getAbsolutePath()));
			}
		}
		return list;
	}

	/**
	 * 获取同时出现在删除列表和新增列表中(忽略大小写)的文件路径，删除这些文件时需做大小写特殊处理。
	 *
	 * @param fromDir      变更信息文件夹变更信息txt文件所在文件夹
	 */
	public List<String> getDelIgnoreFiles(String fromDir, UpServerInfo upServerInfo) {
		// Files named deletedFileList.txt and newAddFileList.txt are read from fromDir, and every
		// entry is lowercased before comparison.
		List<String> deleteFileList = UpFileUtil.getAllFilePath(fromDir, "deletedFileList.txt");
		List<String> newAddFileList = UpFileUtil.getAllFilePath(fromDir, "newAddFileList.txt");
		List<String> dfList = new ArrayList<>();
		for (String df : deleteFileList) {
			List<String> list = UpFileUtil.readTxtFileContent(df, true);
			if (Util.isEmpty(list)) {
				continue;
			}
			for (String l : list) {
				dfList.add(l.toLowerCase());
			}
		}
		List<String> naList = new ArrayList<>();
		for (String na : newAddFileList) {
			List<String> list = UpFileUtil.readTxtFileContent(na, true);
			if (Util.isEmpty(list)) {
				continue;
			}
			for (String l : list) {
				naList.add(l.toLowerCase());
			}
		}
		// Keeps deleted entries that also appear as added ones, ignoring case, including repeated
		// entries; for example, deleted A/B.jsp and added a/b.jsp both become a/b.jsp and stay.
		dfList.retainAll(naList);
		if (dfList.size() > 0) {
			String deleteRootPath = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()) + File.separator
					+ "webapps" + File.separator + "ROOT"
					+ File.separator;
			List<String> ignoreFilesFix = new ArrayList<>();
			if (!Util.isEmpty(dfList)) {
				for (String ignoreFile : dfList) {
					File fixedFile = new File(UpFileUtil.formatLinuxPath(deleteRootPath + ignoreFile));
					// Each clash is turned into the lowercased absolute path under webapps/ROOT,
					// the form deleteFileListHandle compares against.
					ignoreFilesFix.add(fixedFile.getAbsolutePath().toLowerCase());
				}
				return ignoreFilesFix;
			}
		}
		// null, not an empty list, when no entry is in both lists.
		return null;
	}

	@Override
	public JSONObject executeSql(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject continueExecute(HttpServletRequest request) {
		// Continue reruns the whole step. Servers already marked done are skipped, and a non-blank
		// operationType on the request keeps the stored progress index.
		return overwriteFile(request);
	}


	@Override
	public JSONObject restartServer(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject lastWork(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject upgradeSuccess(HttpServletRequest request) {
		return failed(getClass().getName() + "执行"
				+ Thread.currentThread().getStackTrace()[1].getMethodName()
				+ "方法失败，状态不匹配！");
	}

}
