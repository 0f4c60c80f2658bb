/*
 * Runs the unzip step of an upgrade task as a state object, where the shared UpTask held by
 * taskManager carries progress, per-server step markers and a once-only extraction flag.
 * unzipPackage groups the running servers by IP and submits one UnzipTask per IP to a thread pool,
 * then polls the futures and cancels the unfinished ones after the first failure. Each UnzipTask
 * handles its servers one after another: a server on the monitor master is unzipped locally
 * through unzipPackageMaster, and any other server is handled by posting its parameters to the
 * agent at its IP. Once every worker succeeds, extractAllPackageSqlsNew copies public config, SQL,
 * commondb, language pack, mongodb and change-info files from the unpacked temp trees into the SQL
 * execution root. continueExecute re-enters unzipPackage, restartServer returns null, and the
 * other operations return a state-mismatch failure.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.Zip4jUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.upgrade.util.UpLinuxFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.VersionOverview;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

/**
 * 解压升级包状态
 *
 */
public class UnzipPackageState extends State {

	/**
	 * Private so that the only instance is the one held in the static field.
	 */
	private UnzipPackageState() {
	}

	/**
	 * Created eagerly when the class loads; because unzipPackage and extractAllPackageSqlsNew are
	 * synchronized instance methods on this one object, no two calls to them run at the same time,
	 * even for different tasks.
	 */
	private static UnzipPackageState instance = new UnzipPackageState();

	public static UnzipPackageState getInstance() {
		return instance;
	}

	private static Logger logger = LogManager.getLogger(UnzipPackageState.class);


	@Override
	public JSONObject createTask(HttpServletRequest request) {
		// Element [1] of the stack trace is the frame of the method being run, so the failure
		// message names the operation that was called in the wrong state; the other rejecting
		// overrides build their messages the same way.
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject startUpgrade(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject stopUpgrade(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject uploadPackage(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject weaverPackageUpNext(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject verifyCheckCode(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject getAllServers(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject selectServers(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject transferPackage(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject stopServer(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject checkDB(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject customerVerifyDbBak(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public synchronized JSONObject unzipPackage(HttpServletRequest request) {
		// The task is looked up by the taskId request attribute, and the returned UpTask is used
		// without a null check, so the id must name a live task.
		String taskId = (String) request.getAttribute("taskId");
		UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		upTask.setCurrentOperation("多线程解压升级包");
		WebSocketUtil webSocket = upTask.webSocket;
		// A copy of the running server ids; its size becomes the task total, which the workers use
		// as the upper bound for the current index.
		List<String> selectedServerIds = new ArrayList<>(upTask.getRunningSelectServerIds());
		JSONObject obj = new JSONObject();
		int total = selectedServerIds.size();
		upTask.setTotal(total);
		// A blank operationType means a fresh run and restarts the progress index at 0. Retry
		// and continue keep the stored index. This is done once, before the tasks start.
		if (Util.isBlank(Util.null2String(request.getAttribute("operationType")))) {
			upTask.setCurrentIndex(0);
		}
		//解压按ip维度提交,每个ip开一个线程
		Map<String, List<String>> serverIdsMap = upTask.getSelectServerIdsGroupByIp();
		// One thread for each IP group, so every group runs in parallel. With no groups the size
		// is 0, which newFixedThreadPool rejects with IllegalArgumentException; this line sits
		// before the try block, so that exception reaches the caller.
		ExecutorService executorService = Executors.newFixedThreadPool(serverIdsMap.size());
		// 使用CompletionService来管理任务和结果
		CompletionService<JSONObject> completionService = new ExecutorCompletionService<>(executorService);
		// The futures are kept in submission order and polled below rather than read through
		// completionService.take, so the loop can also watch for cancellation of the task.
		List<Future<JSONObject>> unzipTasks = new ArrayList<>();
		try {
			for (String ip : serverIdsMap.keySet()) {
				List<String> serverIds = serverIdsMap.get(ip);
				UnzipTask task = new UnzipTask(request, serverIds);
				unzipTasks.add(completionService.submit(task));
			}
			// doneTask records the string form of each future that has already been read, so no
			// result is read twice across polling passes. resultJson starts as a failure and
			// afterwards always holds the last result that was read.
			AtomicBoolean allTasksCompleted = new AtomicBoolean(false);
			AtomicBoolean stopAllTasks = new AtomicBoolean(false);
			List<String> doneTask =  new ArrayList<>();
			JSONObject resultJson = UpHelper.failed("执行解压任务失败");
			// Polls every 100 ms until the exit test at the end of the loop passes.
			while (!allTasksCompleted.get()) {
				// A task that has been removed from taskManager counts as cancelled, and the
				// method returns at once; the finally block still shuts the pool down, and
				// shutdown lets workers that are already running finish.
				if (taskManager.getUpTaskByTaskId(taskId) == null) {
					obj = failed("当前任务:" + taskId + "已经被取消！");
					obj.put("dontNeedRetryBtn", 1);
					return obj;
				}
				//遍历所有任务，如果已经完成，则检查结果
				for (Future<JSONObject> future : unzipTasks) {
					if (doneTask.contains(future.toString())) {
						continue;
					}
					if (future.isDone()) {
						doneTask.add(future.toString());
						try {
							resultJson = future.get(); // 获取任务结果
							// Each worker's final message is forwarded to the page as soon as its
							// result is read.
							webSocket.send(new WSMsgBody(taskId,resultJson.getString("message")), UpTask.targetPage, 20L);
							// 处理结果，例如更新状态或日志
							if (resultJson.getIntValue("status") == 1) {
								continue;
							}else {
								// 如果某个任务失败，取消其他任务
								stopAllTasks.set(true);
							}
						} catch (InterruptedException | ExecutionException e) {
							// 处理异常
							resultJson = failed("解压任务报错：" + e);
							e.printStackTrace();
							stopAllTasks.set(true);
						}
					} else {
						// While nothing has failed, a future that is still running is simply left
						// for a later pass.
						if(!stopAllTasks.get()) {
							continue;
						}
						uplogger.info("解压任务被终止" + future.toString());
					}
					break;
				}

				if (stopAllTasks.get()) {
					// 如果设置为真，则取消所有任务
					for (Future<JSONObject> future : unzipTasks) {
						if (!future.isDone()) {
							uplogger.info("解压任务被终止" + future.toString(),true);
							future.cancel(true); // 取消任务
						}
					}
				}

				// Example with three IP groups: if the second fails while the third is still
				// running, the third is cancelled, every future reports done, and stopAllTasks is
				// true, so the loop ends with resultJson holding the second group's failure. If
				// all three succeed, the loop ends once doneTask has three entries.
				if (unzipTasks.stream().allMatch(Future::isDone) && (stopAllTasks.get() || doneTask.size() == unzipTasks.size())) {
					allTasksCompleted.set(true);
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A failing worker result is returned to the caller unchanged; only status 1 goes on
			// to script extraction.
			if(resultJson.getIntValue("status")==0){
				return resultJson;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String errorMsg = "解压补丁包出现异常：" + e.getMessage();
			uplogger.info(errorMsg);
			JSONObject resobj = failed(errorMsg);
			resobj.put("continue", "选择继续,系统将尝试再次重新解压升级包");
			resobj.put("retry", "选择重试,系统将尝试再次重新解压升级包");
			return resobj;
		}finally {
			// 确保在所有任务提交后，不再需要executorService时，关闭它
			executorService.shutdown();
		}
		// Scripts are extracted under the DEFAULT policy, or in the first batch under other
		// policies. extractAllPackageSqlsNew also returns early when the task has already done the
		// extraction.
		if (upTask.getUpPolicy() == UpPolicyEnum.DEFAULT || upTask.getCurrentBatch() == 1) {
			try {
				obj = extractAllPackageSqlsNew(request);//抽取数据库脚本
				if (obj.getIntValue("status") != 1) {
					JSONObject resobj = failed("抽取脚本文件失败");
					resobj.put("continue", "选择继续,系统将尝试再次重新解压升级包");
					resobj.put("retry", "选择重试,系统将尝试再次重新解压升级包");
					// The message is replaced with the extraction's own message, prefixed to show
					// that the failure happened on the main monitor node.
					resobj.put("message", "运维平台主节点" + Util.null2String(obj.getString("message")));
					return resobj;
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
				JSONObject resobj = failed("抽取脚本出现异常：" + e);
				resobj.put("continue", "选择继续,系统将尝试再次重新抽取补丁包脚本");
				resobj.put("retry", "选择重试,系统将尝试再次重新抽取补丁包脚本");
				return resobj;
			}
		}

		return successed("解压成功！");
	}

	/**
	 * Worker for one IP group. Every worker shares the same request object, and settings reach
	 * unzipPackageMaster through request attributes that are set just before each call.
	 */
	class UnzipTask implements Callable<JSONObject> {
		private HttpServletRequest request;
		private List<String> serverIds;

		public UnzipTask(HttpServletRequest request, List<String> serverIds) {
			this.request = request;
			this.serverIds = serverIds;
		}

		@Override
		public JSONObject call() throws Exception {
			String taskId = (String) request.getAttribute("taskId");
			String operationType = Util.null2String(request.getAttribute("operationType"));
			UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
			String currentOperation = upTask.getCurrentOperation();
			WebSocketUtil webSocket = upTask.webSocket;
			// The unzip-count-check setting is turned into "1" or "0" once here and then sent to
			// both the local and the agent paths.
			String closeUnzipCountCheck = UpSettingEnum.CLOSE_UNZIP_COUNT_CHECK.encryptEquals("1") ? "1" : "0";
			List<String> allSelectServerIds = new ArrayList<>(upTask.getRunningSelectServerIds());
			JSONObject obj = new JSONObject();
			// Machines this worker has already unzipped. A later server on the same machine is
			// sent needUnzipPublic "0", so the public part is unzipped once per machine within
			// this worker.
			List<String> unzippedMachineIds = new ArrayList<>();
			uplogger.info("开始解压serverIds" + serverIds);
			for (String serverId : serverIds) {
				UpProcess upProcess = upTask.getUpProcessById(serverId);
				UpServerInfo upServerInfo = upProcess.getUpServerInfo();
				String serverName = upServerInfo.getServerName();
				WSMsgBody wsMsgBody = new WSMsgBody(taskId,"").addServerInfo(upServerInfo);
				// A step marker of 1 means an earlier run already unzipped this server, so retry
				// and continue skip it; the progress index is not advanced for a skipped server.
				if (upProcess.getCurrentStep(Status.UNZIP_PACKAGE) == 1) {
					uplogger.info("已解压过，跳过解压" + upServerInfo.getMainInfoMsg(), true);
					continue;
				}
				String ip = upServerInfo.getMachineInfo().getIp();
				String machineId = upServerInfo.getMachineInfo().getId();
				webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), upServerInfo.getMainInfoMsg() + "开始解压文件（" + serverName + "）"), UpTask.targetPage, 2L);
				String needUnzipPublic = "1";
				if (unzippedMachineIds.contains(machineId)) {
					needUnzipPublic = "0";
				}
				String checkNeedRestartServer = "0";
				try {
					// The restart check is asked for only when the version overview knows a
					// weaver-i18n-upgrade-service version for this server; a lookup error leaves
					// it at "0".
					if(VersionOverview.getInstance().getServerVer(serverId,"weaver-i18n-upgrade-service") != null){
						checkNeedRestartServer = "1";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// Servers that run on the monitor master are unzipped in this process; all
					// others are handled by the agent on their IP over HTTP.
					if (1 == upProcess.getInMonitorMaster()) {
						// unzipPackageMaster takes only the request and the server id, so these
						// values are passed as request attributes; it casts index, total and
						// percent to Integer, Integer and Float.
						request.setAttribute("percent", State.percent);
						request.setAttribute("index", upTask.getCurrentIndex());
						request.setAttribute("total", upTask.getTotal());
						request.setAttribute("currentOperation", currentOperation);
						request.setAttribute("closeUnzipCountCheck", closeUnzipCountCheck);
						request.setAttribute("needUnzipPublic", needUnzipPublic);
						request.setAttribute("checkNeedRestartServer", checkNeedRestartServer);
						obj = unzipPackageMaster(request, serverId);
					} else {
						//非主节点,使用代理
						Map<String, Object> params = new HashMap<>();
						params.put("pgCode", Util.join(upProcess.getPgCodes().iterator(), ','));
						// The size and name sent to the agent come from the first package in the
						// task's upgrade list.
						params.put("zipPgSize", new File((upTask.getUpgradePackages().get(0)).getDecryptPgFullPath()).length());
						params.put("zipPgName", new File((upTask.getUpgradePackages().get(0)).getDecryptPgFullPath()).getName());
						params.put("targetPage", Util.null2String(UpTask.targetPage));
						params.put("operationType", Util.null2String(request.getAttribute("operationType")));
						params.put("closeUnzipCountCheck", closeUnzipCountCheck);
						params.put("taskId", taskId);
						params.put("sqlupgradeDir", upProcess.getDbtype() == null ? "" : upProcess.getDbtype().orgindbType());
						params.put("serverId", serverId);
						params.put("currentBatch", upTask.getCurrentBatch());
						// totalBatch is the number of server-id lists in the task's selection.
						params.put("totalBatch", upTask.getSelectedServerIdsList().size());
						params.put("percent", State.percent);
						params.put("needUnzipPublic", needUnzipPublic);
						params.put("checkNeedRestartServer", checkNeedRestartServer);
						params.put("upServerInfo", upServerInfo.toJSONObject());
						params.put("index", upTask.getCurrentIndex());
						params.put("total", upTask.getTotal());
						params.put("currentOperation", currentOperation);
						params.put("useThreadTypeUpgrade", "1");
						// The agent's reply is read as the result JSON; a blank reply is turned
						// into a failure that asks the user to check the agent at that IP.
						String resp = HttpClient.doPostSecurity(Status.UNZIP_PACKAGE.getKey(), "e-monitor-robot-upgrade", ip, params, 889032704, 86400000);
						uplogger.info("resp:" + resp);
						if (Util.isBlank(resp)) {
							obj = failed("未获取到代理解压升级包结果，解压失败,请检查代理" + ip + "是否正常！");
						} else {
							obj = JSON.parseObject(resp);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("", e);
					obj = failed("解压出现异常：" + e);
					obj.put("continue", "选择继续,系统将尝试再次重新解压升级包");
					obj.put("retry", "选择重试,系统将尝试再次重新解压升级包");
					webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), upServerInfo.getMainInfoMsg() + "解压处理发生异常(UnzipPackage):" + e), UpTask.targetPage, 2L);
				}
				try {
					// The task is checked for cancellation after each server, so a cancelled task
					// stops the worker between servers.
					if (taskManager.getUpTaskByTaskId(taskId) == null) {
						JSONObject cancleObj = failed("当前任务:" + taskId + "已经被取消！");
						cancleObj.put("dontNeedRetryBtn", 1);
						return cancleObj;
					}
					if (obj != null && (obj.getIntValue("status") == 1)) {
						// Workers for different IPs advance the shared index at the same time, so
						// the update is made under the task's lock. The index stops at total; for
						// example, with a total of 4 and an index already at 4, it stays at 4.
						synchronized (upTask) {
							if (upTask.getCurrentIndex() != upTask.getTotal()) {
								upTask.setCurrentIndex(upTask.getCurrentIndex()+1);
							}
						}
						// Only an explicit "0" from the unzip clears the restart flag; a reply
						// without the key leaves the process as it was.
						if (Util.null2String(obj.getString("needRestartServer")).equals("0")) {
							upProcess.setNeedRestartServer(false);
						}
						// The step marker is set only after a successful unzip, which is what lets
						// reruns skip this server.
						upProcess.putCurrentStep(Status.UNZIP_PACKAGE, 1);
						unzippedMachineIds.add(machineId);
						webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "解压文件成功（" + serverName + "）"), UpTask.targetPage, 2L);
						} else {
						// The failing reply is embedded as JSON text in a new failure, and its
						// message is then prefixed with the server's info.
						obj = failed("解压处理失败,返回信息：" + obj.toJSONString());
						obj.put("continue", "选择继续,系统将尝试再次重新解压升级包");
						obj.put("retry", "选择重试,系统将尝试再次重新解压升级包");
						obj.put("message", upServerInfo.getMainInfoMsg() + Util.null2String(obj.getString("message")));
						webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), upServerInfo.getMainInfoMsg() + "解压处理失败(UnzipPackage) ..."), UpTask.targetPage, 2L);
						return obj;
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("", e);
					obj = failed(upServerInfo.getMainInfoMsg() + "解压出现异常：" + e);
					obj.put("continue", "选择继续,系统将尝试再次重新解压升级包");
					obj.put("retry", "选择重试,系统将尝试再次重新解压升级包");
					return  obj;
				}
			}
			return UpHelper.successed("解压成功！");
		}
	}

	/**
	 * 抽取整个补丁包的sql脚本文件
	 *
	 */
	public synchronized JSONObject extractAllPackageSqlsNew(HttpServletRequest request) throws Exception {
		// Works on the master node: it clears the old public and commondb script roots, then takes
		// each upgrade package in turn and copies the relevant subtrees from that package's unzip
		// temp directory into sqlExecuteRootPath. Each copy is checked against the zip's entry
		// count, and the first failed check returns straight away.
		String taskId = (String) request.getAttribute("taskId");
		String closeUnzipCountCheck = UpSettingEnum.CLOSE_UNZIP_COUNT_CHECK.encryptEquals("1") ? "1" : "0";
		UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		// The flag is set only at the very end, on success, so any failure or early return leaves
		// it false and the next call extracts everything again.
		if (upTask.getHasExtractAllPackageSqls()) {
			return successed("已经提取过脚本，无需再次提取");
		}
		WebSocketUtil webSocket = upTask.webSocket;
		WSMsgBody wsMsgBody = new WSMsgBody(taskId, "");
		List<UpPackageFile> packages = upTask.getUpgradePackages();
		String dbtypeDir = "";
		// The packages are processed in the order that helper.packageComparator leaves the list
		// in.
		helper.packageComparator(packages,false);
		UpDBUtils dbUtils = new UpDBUtils();
		// dbtypeDir is the directory mapped from the original database type, with a separator
		// added. It stays empty when the type is blank or has no mapping, and all script paths
		// below then point at the sqlupgrade roots themselves.
		String orgindbtype = UpDBUtils.getCommondbOrgindbtype();
		if (!Util.isBlank(orgindbtype)) {
			String filename = DBTypeEnum.getDbTypeEnumMap().get(orgindbtype.toLowerCase());
			if (!Util.isBlank(filename)) {
				dbtypeDir = filename + File.separator;
			}
		}
		//删除老的sqlexe公共脚本根路径
		File oldPublic_sqlupgrade = new File(GCONSTUClient.sqlExecuteRootPath + File.separator + "public" + File.separator + "sqlupgrade");
		File oldPublic_config = new File(GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "config");
		File old_commondb = new File(GCONSTUClient.sqlExecuteRootPath + File.separator + "allecologysql" + File.separator + upTask.getCommondbName() + File.separator + "sqlupgrade");
		if (oldPublic_sqlupgrade.exists()) {
			UpFileUtil.deleteFileWithForce(oldPublic_sqlupgrade.getAbsolutePath(), true);
		}
		if (oldPublic_config.exists()) {
			UpFileUtil.deleteFileWithForce(oldPublic_config.getAbsolutePath(), true);
		}
		if (old_commondb.exists()) {
			UpFileUtil.deleteFileWithForce(old_commondb.getAbsolutePath(), true);
		}
		// Collects the project names and parent server names of every selected server. Only
		// package directories that appear in this set are extracted; an exception stops the
		// collection, but extraction goes on with whatever was gathered.
		List<String> allSelectedServerIds = new ArrayList<>(upTask.getAllSelectServerIds());
		Set<String> updateDirs = new HashSet<>();
        try {
            for (String serverId : allSelectedServerIds) {
                UpServerInfo usi = upServerInfoManager.getServerInfosByID(serverId).get(0);
                updateDirs.add(usi.getProjectName());
                updateDirs.add(usi.getServerNameParent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean hasEbDirectory = false;
		for (UpPackageFile upg : packages) {
			String pgFileName = "";
			try {
				pgFileName = upg.getPgFileName();
				webSocket.send(wsMsgBody.change("抽取脚本文件", "开始抽取补丁包【" + pgFileName + "】中需要升级的脚本文件"), UpTask.targetPage, 0);
				// The zip is opened only so the copied trees can be counted against its entries.
				ZipFile f = new ZipFile(upg.getDecryptPgFullPath());
				String zip_jarinfo = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "jarinfo";
				if(new File(zip_jarinfo).exists()){
					UpFileUtil.deleteFileWithForce(zip_jarinfo,true);
				}
				webSocket.send(wsMsgBody.change("抽取public文件", ("开始抽取public文件")), UpTask.targetPage, 0);
				//public文件拷贝
				String zip_public_dir = upg.getRootDir() + File.separator + "public" + File.separator;
				String unzip_public_dir = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + "public";
				String old_public_dir = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator;
				// Public files are copied from the temp tree with the Linux-specific copy first,
				// and the plain Java copy is used if that throws; the same fallback is used for
				// every copy below.
				if(new File(unzip_public_dir).exists()){
					try {
						UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzip_public_dir,old_public_dir,null);
					} catch (Exception e) {
						e.printStackTrace();
						UpFileUtil.copyDirectoryToDirectory(new File(unzip_public_dir), new File(old_public_dir));
					}
				}
				// checkUnzipCount compares the zip entries under a path with the files that were
				// copied, unless the check is switched off; a status of 0 ends extraction with
				// that result.
				JSONObject countRes = UpHelper.checkUnzipCount(f,zip_public_dir + "config",old_public_dir + "config",closeUnzipCountCheck);
				if (countRes.getIntValue("status") == 0) return countRes;
				webSocket.send(wsMsgBody.change("抽取config配置文件", ("抽取config配置文件结束" + countRes.get("message"))), UpTask.targetPage, 0);
				countRes = UpHelper.checkUnzipCount(f,zip_public_dir + "sqlupgrade",old_public_dir + "sqlupgrade",closeUnzipCountCheck);
				if (countRes.getIntValue("status") == 0) return countRes;
				webSocket.send(wsMsgBody.change("抽取public公共脚本", ("抽取public公共脚本结束" + countRes.get("message"))), UpTask.targetPage, 0);
				// The public SQL files for this database type are listed after the copy, so the
				// per-service loop below can pick out the ones that belong to each service.
				String executeSql_public = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "sqlupgrade" + File.separator + dbtypeDir;
                UpFileUtil.addRChmod(executeSql_public, "775");
				List<String> sqlfiles = UpFileUtil.getAllFilePath(executeSql_public, ".sql", true,false);
				//抽取当前补丁包所有服务的sql文件(包括上述提取过的public中的sql)
				for (String serverDir : upg.getServerDirNames()) {
					// The task manager's general check and a cancellation check run before each
					// service directory, so a stop request takes effect between directories.
					JSONObject checkJsonRes = taskManager.beforeCheck(request,null);
					if(checkJsonRes.getIntValue("status")==0){
						return checkJsonRes;
					}
					if (taskManager.getUpTaskByTaskId(taskId) == null) {
						JSONObject obj = failed("当前任务:" + taskId + "已经被取消！");
						obj.put("dontNeedRetryBtn", 1);
						return obj;
					}
					// This is a substring test on the ebuilder service name, so a directory with
					// exactly that name sets the flag.
					if ("weaver-ebuilder-runtime-service".contains(serverDir)) {
						hasEbDirectory = true;
					}
					String unzip_sqlupgrade = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "sqlupgrade" + File.separator + dbtypeDir;
					// The trailing slash lets the replacement match even when dbtypeDir is empty:
					// for example, ".../classes/sqlupgrade" becomes ".../classes/sqlupgrade/" and
					// then ".../classes/commondb/sqlupgrade/".
					String unzip_commonDB = (UpFileUtil.formatLinuxPath(unzip_sqlupgrade)+"/").replace("/sqlupgrade/", "/commondb/sqlupgrade/");
					String unzip_changeinfo = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + serverDir + File.separator + "change-info" + File.separator;
					String unzip_languagepack = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "languagepack";
					String unzip_mongodb = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "nosqldb" + File.separator + "sqlupgrade" + File.separator + "mongodb";

					// Paths inside the zip, written relative to its "ecology" root, that are used
					// only for the count checks.
					String zip_sqlupgrade = "ecology" + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "sqlupgrade" + File.separator + dbtypeDir;
					String zip_commonDB = (UpFileUtil.formatLinuxPath(zip_sqlupgrade)+"/").replace("/sqlupgrade/", "/commondb/sqlupgrade/");
					String zip_languagepack = "ecology" + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "languagepack";
					String zip_mongodb = "ecology" + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "nosqldb" + File.separator + "sqlupgrade" + File.separator + "mongodb";
					try {
						// Skips public, build, and any directory that is not in updateDirs, and
						// logs that such a directory is outside this upgrade.
						if (!serverDir.equalsIgnoreCase("public") && !"build".equals(serverDir) && updateDirs.contains(serverDir)) {
							// The service's sqlupgrade target is deleted before it is copied, so
							// files from an older run do not survive.
							File old_sqlupgrade = new File(GCONSTUClient.sqlExecuteRootPath + upg.getRootDir() + File.separator + serverDir + File.separator + "sqlupgrade");
							if (old_sqlupgrade.exists()) {
								UpFileUtil.deleteFileWithForce(old_sqlupgrade.getAbsolutePath(), true);
							}
							if (new File(unzip_sqlupgrade).exists()) {
								try {
									UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzip_sqlupgrade,old_sqlupgrade.getAbsolutePath() + File.separator + dbtypeDir,null);
								} catch (Exception e) {
									e.printStackTrace();
									UpFileUtil.copyDirectoryToDirectory(new File(unzip_sqlupgrade), new File(old_sqlupgrade.getAbsolutePath() + File.separator + dbtypeDir));
								}
								countRes = UpHelper.checkUnzipCount(f,zip_sqlupgrade,old_sqlupgrade.getAbsolutePath() + File.separator + dbtypeDir,closeUnzipCountCheck);
								if (countRes.getIntValue("status") == 0) return countRes;
								webSocket.send(wsMsgBody.change("抽取脚本文件", ("抽取目录" + serverDir + "（sqlupgrade）文件结束" + countRes.get("message"))), UpTask.targetPage, 0);
							}
							//commonDB copy
							if(new File(unzip_commonDB).exists()){
								try {
									UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzip_commonDB,old_commondb.getAbsolutePath() + File.separator + dbtypeDir,null);
								} catch (Exception e) {
									e.printStackTrace();
									UpFileUtil.copyDirectoryToDirectory(new File(unzip_commonDB), new File(old_commondb.getAbsolutePath() + File.separator + dbtypeDir));
								}
								// This check compares the zip's commondb entries with the unzipped
								// temp directory.
								countRes = UpHelper.checkUnzipCount(f,zip_commonDB,unzip_commonDB,closeUnzipCountCheck);
								if (countRes.getIntValue("status") == 0) return countRes;
								webSocket.send(wsMsgBody.change("抽取脚本文件", ("抽取目录" + serverDir + "（commondb）文件结束" + countRes.get("message"))), UpTask.targetPage, 0);
							}
							if (new File(unzip_languagepack).exists()) {
								//按语种分别copy到框架中languagepack路径下
								List<String> languagepackSubDir = UpFileUtil.getDirsNameUnderDirectory(unzip_languagepack, false);
								if(!Util.isEmpty(languagepackSubDir)){
									for (String subDir : languagepackSubDir) {
										String subDirName = new File(subDir).getName();
										String subDir_fullpath = subDir + File.separator + dbtypeDir;
										try {
											UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(subDir_fullpath,old_commondb.getAbsolutePath() + File.separator + dbtypeDir + File.separator + "languagepack" + File.separator + subDirName,null);
										} catch (Exception e) {
											UpFileUtil.copyDirectoryToDirectory(new File(subDir_fullpath), new File(old_commondb.getAbsolutePath() + File.separator + dbtypeDir + File.separator + "languagepack"+File.separator + subDirName));
										}
									}
								}
								countRes = UpHelper.checkUnzipCount(f,zip_languagepack,unzip_languagepack,closeUnzipCountCheck);
								if (countRes.getIntValue("status") == 0) return countRes;
								webSocket.send(wsMsgBody.change("抽取脚本文件", ("抽取目录" + serverDir + "（languagepack）文件结束" + countRes.get("message"))), UpTask.targetPage, 0);
							}
							// As with sqlupgrade, the mongodb target is removed before it is
							// refilled.
							File old_mongodb = new File(GCONSTUClient.sqlExecuteRootPath + upg.getRootDir() + File.separator + serverDir + File.separator + "nosqldb" + File.separator + "sqlupgrade" + File.separator + "mongodb");
							if (old_mongodb.exists()) {
								UpFileUtil.deleteFileWithForce(old_mongodb.getAbsolutePath(), true);
							}
							if (new File(unzip_mongodb).exists()) {
								try {
									UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzip_mongodb,old_mongodb.getAbsolutePath(),null);
								} catch (Exception e) {
									e.printStackTrace();
									UpFileUtil.copyDirectoryToDirectory(new File(unzip_mongodb), new File(old_mongodb.getAbsolutePath()));
								}
								countRes = UpHelper.checkUnzipCount(f,zip_mongodb,old_mongodb.getAbsolutePath(),closeUnzipCountCheck);
								if (countRes.getIntValue("status") == 0) return countRes;
								webSocket.send(wsMsgBody.change("抽取脚本文件", ("抽取目录" + serverDir + "（mongodb）文件结束" + countRes.get("message"))), UpTask.targetPage, 0);
							}
							if(new File(unzip_changeinfo).exists()){
								try {
									//copy ecology/weaver-xxx/change-info/xxx到sqlExecute/upgradVersion\ecology\xxx\change-info\xxx
									UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzip_changeinfo,GCONSTUClient.sqlExecuteRootPath + upg.getRootDir() + File.separator + serverDir + File.separator + "change-info",null);
								} catch (Exception e) {
									e.printStackTrace();
									UpFileUtil.copyDirectoryToDirectory(new File(unzip_changeinfo), new File(GCONSTUClient.sqlExecuteRootPath + upg.getRootDir() + File.separator + serverDir + File.separator + "change-info"));
								}
							}

							// A public SQL file belongs to a service when its Linux-form path
							// contains "_<serverDir>_". For example,
							// ".../public/sqlupgrade/<db>/a_weaver-x_1.sql" with serverDir
							// weaver-x is copied to
							// <root>/ecology/weaver-x/sqlupgrade/<db>/a_weaver-x_1.sql. An
							// existing target is never overwritten, so the first package in order
							// to supply a file keeps its copy.
							for (String sqlfileStr : sqlfiles) {
								if (UpFileUtil.formatLinuxPath(sqlfileStr).contains("_" + serverDir + "_")) {
									File sqlfile = new File(sqlfileStr);
									if (sqlfile.exists()) {
										File sqlfile_target = new File(GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator + serverDir + File.separator + sqlfileStr.substring(sqlfileStr.indexOf("sqlupgrade")));//去掉当前升级包目标根路径upg.getRootDir()
										if(!sqlfile_target.exists()) {
											UpFileUtil.copyFile(sqlfile, sqlfile_target);
										}
									}
								}
							}
						} else {
							uplogger.info("抽取脚本文件，目录" + serverDir + "不在本次升级范围内，不做抽取动作", true);
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("", e);
						return failed("补丁包抽取脚本文件失败,请确认补丁包:" + pgFileName + "是否正常!错误信息：" + e);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return failed("解压升级包失败!" + e);
			}
		}
        try {
            // When any package contained the ebuilder runtime directory, its extracted scripts are
            // copied, replacing any earlier ones, into the sqlupgrade folder of each distinct
            // project whose server includes EB.
            if (hasEbDirectory) {
                String ebSqlexecuteDir_source = GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator + "weaver-ebuilder-runtime-service" + File.separator + "sqlupgrade";
                if (new File(ebSqlexecuteDir_source).exists()) {
                    Iterator<UpProcess> iterator = upTask.getUpProcessMap().values().iterator();
                    Set<String> ebProjectNames = new HashSet<>();
                    while (iterator.hasNext()) {
                        UpProcess upProcess = iterator.next();
                        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                        if (upServerInfo.getIncludeEb() == 1) {
                            ebProjectNames.add(upServerInfo.getProjectName());
                        }
                    }
                    if (!Util.isEmpty(ebProjectNames)) {
                        for (String ebProjectName : ebProjectNames) {
                            File ebSqlexecuteDir_target = new File(GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator + ebProjectName + File.separator + "sqlupgrade");
                            if(ebSqlexecuteDir_target.exists()){
                                UpFileUtil.deleteFileWithForce(ebSqlexecuteDir_target.getAbsolutePath(),true);
                            }
                            try {
                                webSocket.send(wsMsgBody.change("抽取脚本文件", ("开始抽取eb服务：" + ebProjectName + "的脚本文件")), UpTask.targetPage, 0);
                                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(ebSqlexecuteDir_source,ebSqlexecuteDir_target.getAbsolutePath(),null);
                                webSocket.send(wsMsgBody.change("抽取脚本文件", ("抽取eb服务：" + ebProjectName + "的脚本文件完成")), UpTask.targetPage, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                UpFileUtil.copyDirectoryToDirectory(new File(ebSqlexecuteDir_source), ebSqlexecuteDir_target);
                            }
                        }
                    }else{
						// The ebuilder scripts exist, but no server in the task includes EB, so
						// nothing is copied and the page is told so.
						webSocket.send(wsMsgBody.change("抽取脚本文件", ("本次升级涉及到eb服务，但没有发现eb服务sql脚本，不进行抽取动作")), UpTask.targetPage, 0);
					}
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("抽取EB服务脚本出现异常：" + e);
        }
		// Reached only when every package and the EB step have succeeded.
		upTask.setHasExtractAllPackageSqls(true);
		return successed("抽取脚本文件成功！");
	}


	/**
	 * 主节点
	 *
	 * @param request
	 * @param serverId
	 * @return
	 */
	public JSONObject unzipPackageMaster(HttpServletRequest request, String serverId) {
		// Reads the settings that UnzipTask stored on the request. If index, total or percent is
		// missing, unboxing throws, and the calling UnzipTask turns that into a failure.
		String taskId = (String) request.getAttribute("taskId");
		UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		UpProcess upProcess = upTask.getUpProcessById(serverId);
		String operationType = Util.null2String(request.getAttribute("operationType"));
		String currentOperation = Util.null2String(request.getAttribute("currentOperation"));
		String closeUnzipCountCheck = Util.null2String(request.getAttribute("closeUnzipCountCheck"));
		String checkNeedRestartServer = Util.null2String(request.getAttribute("checkNeedRestartServer"));
		int index = (Integer) request.getAttribute("index");
		int total = (Integer) request.getAttribute("total");
		float percent = (Float) request.getAttribute("percent");
		WebSocketUtil webSocket = upTask.webSocket;
		UpServerInfo upServerInfo = upProcess.getUpServerInfo();
		WSMsgBody wsMsgBody = new WSMsgBody(taskId,"").addServerInfo(upServerInfo);
		String unzipTempPath;
		try {
			// Each server has its own temp directory, so servers that unzip at the same time do
			// not share output.
			unzipTempPath = GCONSTUClient.getUnzipTempPath(serverId);
			webSocket.send(wsMsgBody.change(currentOperation, upServerInfo.getMainInfoMsg() + "开始校验补丁包"), UpTask.targetPage, 20L);
			// The package is verified before anything is deleted, so a bad package leaves the
			// previous temp files in place.
			JSONObject json = this.helper.verifyPackage(taskId);
			if (json.getIntValue("status") == 0) {
				return failed(json.getString("message"));
			}
			webSocket.send(wsMsgBody.change(currentOperation, upServerInfo.getMainInfoMsg()+"主节点开始检查并清理历史升级临时文件"), UpTask.targetPage, 20L);
			try {
				//清理上次解压出的临时文件
				UpFileUtil.deleteFileWithForce(unzipTempPath, true);
				File unzipTemp = new File(unzipTempPath);
				unzipTemp.mkdirs();
				if (unzipTemp.list().length > 0) {
					return failed("目录" + unzipTemp.getPath() + "下存在无法删除的文件,请检查并手动删除!");
				}
				webSocket.send(wsMsgBody.change(currentOperation, "检查并清理历史升级临时文件完成"), UpTask.targetPage, 20L);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
				return failed("清空临时目录出现异常!" + e.getMessage());
			}
			List<UpPackageFile> packages = upTask.getUpgradePackages();
			helper.packageComparator(packages,false);
			for (UpPackageFile upPackage : packages) {
				// Only packages whose code appears in this server's package codes are unzipped for
				// it.
				if (!upProcess.getPgCodes().contains(upPackage.getPgCode()))
					continue;
				String pgFileName = upPackage.getPgFileName();
				String decryptPackageFullPath = upPackage.getDecryptPgFullPath();
				String projectNameInZip = upServerInfo.getProjectName();
				// A server that includes EB takes its content from the ebuilder runtime directory
				// in the zip; that directory is renamed to the server's project name after the
				// unzip.
				if (upServerInfo.getIncludeEb() == 1) {
					projectNameInZip = "weaver-ebuilder-runtime-service";
				}
				try {
					if (!new File(decryptPackageFullPath).exists()) {
						return failed("文件【" + decryptPackageFullPath + "】不存在，可能传输后文件名乱码无法获取或者传输补丁包失败，请检查！");
					}
					uplogger.info("==解压升级包:" + decryptPackageFullPath);
					if ("retry".equals(operationType)) {
						webSocket.send(wsMsgBody.change(currentOperation, "正在尝试重新解压升级包" + pgFileName), UpTask.targetPage, 20L);
					} else if ("continue".equals(operationType)) {
						webSocket.send(wsMsgBody.change(currentOperation, "文件无法跳过，已自动尝试重新解压升级包" + pgFileName), UpTask.targetPage, 20L);
					} else {
						webSocket.send(wsMsgBody.change(currentOperation, "开始解压升级包" + pgFileName), UpTask.targetPage, 20L);
					}
					//zip文件内容差异包,只解压update文件,操作ecology下要升级的目录
					try {
						// Fails early when the package has no files under
						// rootDir/projectNameInZip, so no empty service tree gets deployed.
						if (Zip4jUtil.getFilesNameUnderDirectory(decryptPackageFullPath, upPackage.getRootDir() + File.separator + projectNameInZip, true).size() == 0) {
							String msg = "升级包:" + upPackage.getPgFileName() + "中,未找到服务:" + upServerInfo.getServerName() + "对应升级内容" + projectNameInZip + ",无法进行解压";
							webSocket.send(wsMsgBody.change(currentOperation, msg), UpTask.targetPage, 20L);
							return failed("解压升级包【" + pgFileName + "】失败!" + msg);
						}
						ZipFile f = new ZipFile(decryptPackageFullPath);
						f.setCharset(Charset.forName("UTF-8"));
						try {
							String fromDir = "ecology/" + projectNameInZip + "/";
							webSocket.send(wsMsgBody.change(currentOperation, "正在解压【" + pgFileName + "】文件：" + fromDir), UpTask.targetPage, 20L);
							try {
								f.extractFile(fromDir, unzipTempPath);
							} catch (Exception e) {
								//默认UTF-8解压若报错，重新用GBK解压一次
								e.printStackTrace();
								ZipFile zipFile_tmp = new ZipFile(decryptPackageFullPath);
								zipFile_tmp.setCharset(Charset.forName("GBK"));
								zipFile_tmp.extractFile(fromDir, unzipTempPath);
							}
							// The count check runs before the EB rename and before the script
							// directories are deleted, so it still sees the full extracted tree.
							JSONObject checkCountRes = UpHelper.checkUnzipCount(f,fromDir,unzipTempPath,closeUnzipCountCheck);
							if (checkCountRes.getIntValue("status") == 0) return checkCountRes;
							if (upServerInfo.getIncludeEb() == 1) {
								UpFileUtil.renameFile(unzipTempPath + "ecology" + File.separator + projectNameInZip, unzipTempPath + "ecology" + File.separator + upServerInfo.getProjectName());
							}
							uplogger.info(checkCountRes.getString("message"));
							//去掉解压后目录下中sqlupgrade，languagepack，commondb
							List<String> unnecessarySqlfileDirs = new ArrayList<>();
							String basePath = UpFileUtil.formatLinuxPath(unzipTempPath + "ecology/" + upServerInfo.getProjectName() + "/webapps/ROOT/WEB-INF/classes/");
							unnecessarySqlfileDirs.add(basePath + "sqlupgrade");
							unnecessarySqlfileDirs.add(basePath + "languagepack");
							unnecessarySqlfileDirs.add(basePath + "commondb");
							for (String dir : unnecessarySqlfileDirs) {
								File fileDir = new File(dir);
								if (fileDir.exists()) {
									UpFileUtil.deleteFileWithForce(dir, true);
								}
							}
                            // A failure to set permissions is logged and ignored, and the unzip
                            // still counts as successful.
                            try {
                                UpFileUtil.addRChmod(unzipTempPath,"775");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("", e);
							return failed("解压升级包【" + pgFileName + "】异常 !"+e.getMessage());
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("", e);
						return failed("解压升级包【" + pgFileName + "】失败!"+e.getMessage());
					}
					uplogger.info(upServerInfo.getMainInfoMsg() + "==解压结束,解压后路径:" + unzipTempPath);
					webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), upServerInfo.getMainInfoMsg() + "解压升级包完成"), UpTask.targetPage, 20L);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("", e);
					return failed("解压升级包【" + pgFileName + "】出现异常，错误信息："+e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
			return failed("解压升级包出现异常，异常信息："+e.getMessage());
		}
		// A cancellation that happened during the unzip is reported without a retry button.
		if (this.taskManager.getUpTaskByTaskId(taskId) == null) {
			JSONObject cancleObj = failed("当前任务:" + taskId + "已经被取消！");
			cancleObj.put("dontNeedRetryBtn", 1);
			return cancleObj;
		}
		JSONObject resJson = successed("解压成功!");
		try {
			// Examples of the decision: any .jar or .class file gives "1". Files that are only
			// x_up.sql, y_ver.sql or names containing "05_" leave the filtered list empty and give
			// "0". An extra readme.txt gives "1" and lists that file. An empty webapps tree also
			// gives "0".
			if("1".equals(checkNeedRestartServer)){
				//----服务是否切流，不管哪种模式，解压后判断是否需要重启----
				//升级文件中存在jar、class结尾文件则需要重启，仅有i18n相关脚本文件则无需重启
				List<String> allfiles = UpFileUtil.getAllFilePath(unzipTempPath+"ecology"+File.separator+upServerInfo.getProjectName()+File.separator+"webapps","");
				if(allfiles.stream().anyMatch(s -> s.endsWith(".jar") || s.endsWith(".class"))){
					resJson.put("needRestartServer","1");//1：切流,0:不需要切流
				} else {
					List<String> filteredList = allfiles.stream()
							.filter(s -> !s.endsWith("_up.sql") && !s.endsWith("_ver.sql")  && !s.endsWith("05.sql")  && !new File(s).getName().contains("05_"))
							.collect(Collectors.toList());

					String msg;
					if (Util.isEmpty(allfiles) || filteredList.size()==0) {
						resJson.put("needRestartServer", "0");
						msg = "当前服务仅包含i18n相关脚本文件，无需重启!";
					} else {
						resJson.put("needRestartServer", "1");
						// 只允许包含up.sql和ver.sql文件，其他文件需要重启,05.sql升级脚本文件除外
						msg = "当前服务除了包含i18n相关脚本文件外，还包含其他" + filteredList.size() + "个文件，需要重启！包含文件：" + (filteredList.size() > 10 ? filteredList.subList(0, 9) + "等..." : filteredList);
					}
					webSocket.send(wsMsgBody.change(currentOperation, msg), UpTask.targetPage, 20L);
				}
			}else {
				// Without the restart check, a restart is always requested.
				resJson.put("needRestartServer","1");//1：切流,0:不需要切流
			}
		} catch (Exception e) {
			// Errors are only printed here; resJson then may have no needRestartServer key, and
			// UnzipTask then leaves the restart flag unchanged.
			e.printStackTrace();
		}
		return resJson;
	}


	@Override
	public JSONObject overwriteFile(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject bakFiles(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject bakDB(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        // Returns null rather than a failure object, unlike the other operations that do not apply
        // in this state.
        return null;
    }

	@Override
	public JSONObject executeSql(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject continueExecute(HttpServletRequest request) {
		// Continue runs the whole unzip again; servers with the unzip step marker are skipped, and
		// the progress index is kept because operationType is not blank.
		return unzipPackage(request);
	}

	@Override
	public JSONObject lastWork(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

	@Override
	public JSONObject upgradeSuccess(HttpServletRequest request) {
		return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
	}

}
