/*
 * Handles the server-split workflow's POST operations, whose names start with "ss_", by sending
 * each to the split, install, database or helper services, or to the robot server on a chosen
 * machine. Before any branch runs, saveTaskStep records the request as a task step with success 0,
 * except when the body is null or the operation creates a task id. In the finally block that same
 * step object is saved again and marked successful only if no exception escaped. Upgrade and
 * install operations go to their own task controls along with the recorded step. An "ss_"
 * operation that matches no branch still has its step saved and returns null.
 */
package weaver.monitor.rule.common.ui.control.split;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.util.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.fusion.MergeServerVO;
import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;
import weaver.monitor.rule.common.split.SplitCommonHelper;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.constant.SplitServerStepConstant;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.split.common.SplitServerHelper;
import weaver.monitor.rule.common.ui.services.split.server.SplitServerDatabaseService;
import weaver.monitor.rule.common.ui.services.split.server.SplitServerInstallService;
import weaver.monitor.rule.common.ui.services.split.server.SplitServerService;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.EncryUtil;
import weaver.monitor.util.ZipUtils;

public class SplitServerControl extends BaseControl {

	private static Logger logger = Logger.getLogger(SplitServerControl.class);
	/**
	 * Each service and helper is fetched once through getInstance when the control is built, and
	 * the control's branches use these fields.
	 */
	private SplitServerService splitServerService = SplitServerService.getInstance();
	private SplitServerInstallService splitServerInstallService = SplitServerInstallService.getInstance();
	private SplitServerDatabaseService splitServerDatabaseService = SplitServerDatabaseService.getInstance();
	private SplitServerHelper splitServerHelper = SplitServerHelper.getInstance();

	/**
	 * Checks exact names before the prefix checks, so an operation matching both (for example
	 * "ss_split.json") takes the exact branch. Most branches wrap their result in HttpResponse; a
	 * few return the service result as it is.
	 */
	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
                         Map<String, Object> requestBody) throws Exception {

		// Operations outside the "ss_" namespace return null before any step is recorded or saved.
		if (!operation.startsWith("ss_")) {
			return null;
		}
		// 记录步骤
		SplitServerTaskStep splitServerTask = saveTaskStep(operation, request, requestBody);
		// Set only in the catch block; the finally block reads it so that a failed call keeps the
		// step's success value at 0.
		boolean hasError = false;
		try {
			if ("ss_createTaskId.json".equals(operation)) {
				// A missing isNew or any value other than 1 creates a task in the non-new mode;
				// {"isNew":1} gives true. A non-Integer value such as "1" throws
				// ClassCastException.
				Integer isNew = (Integer) requestBody.get("isNew");
				return HttpResponse.createInstance(splitServerService.createTaskId(isNew != null && isNew == 1));
			} else if ("ss_getAllServer.json".equals(operation)) {
				// The archive is unpacked only when the ecology directory is absent, so an
				// existing directory is never overwritten here.
				if (!new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "ecology").exists()) {
					ZipUtils.unzip(new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "ecology.zip"), RuntimeUtil.E_MONITOR_ROOT_PATH);
				}
                return HttpResponse.createInstance(splitServerService.getAllServer());
            } else if ("ss_perCheck.json".equals(operation)) {
                return splitServerService.perCheck(requestBody, splitServerTask);
            } else if ("ss_exportVersion.json".equals(operation)) {
                return splitServerService.exportVersion(requestBody, splitServerTask);
            } else if (operation.startsWith("ss_upgrade_")) {
                // Every "ss_upgrade_" operation not caught by an earlier exact match goes to the
                // upgrade control, which receives the recorded step.
                return new SplitUpgradeTaskControl().doPost(operation, request, response, requestBody, splitServerTask);
            } else if ("ss_getServerAndInclude.json".equals(operation)) { // 获取拆分服务器配置文件
                return HttpResponse.createInstance(splitServerHelper.getBeforeSplitServerAndInclude(splitServerTask, null));
            } else if ("ss_verifyServerName.json".equals(operation)) { // 拆分时校验合并端server.server
                try {
					// Saves the install task for this task id before the server name is verified;
					// an exception is printed and rethrown, so the step stays unsuccessful.
					new InstallMicroService().saveSplitInstallTask(splitServerTask.getTaskId());
					String serverName = (String) requestBody.get("serverName");
					return splitServerInstallService.verifyServerName(request, response, splitServerTask, serverName);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}

            } else if ("ss_saveServerAndInclude.json".equals(operation)) { // 1  保存所有选中的服务器
				new InstallMicroService().saveSplitInstallTask(splitServerTask.getTaskId());

				// The raw list of maps is turned into JSON and parsed back to convert it into
				// typed MergeServerVO objects.
				List<Map<String, Object>> rq = (List<Map<String,Object>>) requestBody.get("servers");
				List<MergeServerVO> servers = JSONObject.parseArray(JSON.toJSONString(rq), MergeServerVO.class);
				// 筛选出带有子服务的服务器
				List<MergeServerVO> mergeServerVOS = new ArrayList<>();
				for (MergeServerVO mergeServerVO : servers) {
					// Keeps only servers whose childServer list is non-null and non-empty; the
					// full list and this filtered list both go to the save call.
					if (mergeServerVO.getChildServer() != null && mergeServerVO.getChildServer().size() != 0) {
						mergeServerVOS.add(mergeServerVO);
					}
				}
				// 重新加载
				splitServerHelper.realoadMicroServerData();

				// 拆分库只校验
				if (DBUtil.isSplitDB(splitServerTask.getTaskId())) { // 微服务模式 拆分库校验
					// The split-set check runs only for tasks in split-database mode, after the
					// micro-server data reload and before anything is saved.
					splitServerService.splitSetCheck(servers, mergeServerVOS); // servers 服务器配置 modules/E9_CLUSTER1_IP...子节点配置
				}

				return HttpResponse.createInstance(splitServerInstallService.saveServerAndInclude(request, response, splitServerTask, servers, mergeServerVOS));
			} else if (operation.equals("ss_getWsUrl.json")) { // 安装任务获取ws参数
                List<String> rs = new ArrayList<>();
                // Builds the WebSocket channel names: the local intranet machine comes first, then
                // each machine of the task, each as "parallel_" plus its machine id. Local id a
                // and task machines b, c give ["parallel_a","parallel_b","parallel_c"]. Duplicates
                // are not removed.
                String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
                String machineIdByIp = MachineInfoManager.getInstance().getMachineIdByIp(ip);
                rs.add("parallel_" + machineIdByIp);
                List<String> machineIds = splitServerInstallService.getMachineIds(splitServerTask.getTaskId());
                if (machineIds != null) {
                    for (String machineId : machineIds) {
                        rs.add("parallel_" + machineId);
                    }
                }
                return HttpResponse.createInstance(rs);
            }
			else if ("ss_perSplitCheck.json".equals(operation)) { // 4  拆分前环境监测
				return splitServerService.perSplitCheck();
			} else if (operation.startsWith("ss_install_")) {
                return new SplitInstallTaskControl().doPost(operation, request, response, requestBody, splitServerTask);
            }else if (operation.equals("ss_startSplit.json")) { // 3 开始拆分服务器
                return splitServerService.startSplit((String)requestBody.get("targetPage"), splitServerTask);
            }else if (operation.equals("ss_split.json")) {
                return HttpResponse.createInstance(splitServerService.split((String)requestBody.get("targetPage"), splitServerTask));
            }
			else if (operation.startsWith("ss_testCheckJar")){
				// Reads jarNames and libPath from the body and returns the jar upgrade check
				// result.
				List<String> jarnames = (List<String>) requestBody.get("jarNames");
				String libPath = (String)requestBody.get("libPath");
				return HttpResponse.createInstance(SplitCommonHelper.checkJarUpgrade(jarnames,libPath));
			}else if (operation.startsWith("ss_testWriteVersionToDb")){
				splitServerService.writeVersionToDb(splitServerTask);
				return HttpResponse.createInstance(true);
			}else if (operation.startsWith("ss_testGenerateScript")){
				splitServerDatabaseService.generateScriptFile(splitServerTask);
				return HttpResponse.createInstance(true);
			}else if (operation.startsWith("ss_robotTools")){
				// The requested ip passes through requireKnownMachine before it is used as the
				// target of the robot tools setup.
				String ip = SplitCommonHelper.requireKnownMachine((String)requestBody.get("ip"));
				return HttpResponse.createInstance(SplitCommonHelper.initRobotTools(ip));
			}else if (operation.startsWith("ss_robotCheckJar")){
				String ip = SplitCommonHelper.requireKnownMachine((String)requestBody.get("ip"));
				// Forwards the whole request body to the robot server at that ip and returns the
				// raw response text.
				String unzipResponse = HttpClient.doPostSecurity("split_test", "e-monitor-robot-server", ip, requestBody);
				return HttpResponse.createInstance(unzipResponse);
			}else if (operation.startsWith("ss_robotSDKInstall")){
				String ip = SplitCommonHelper.requireKnownMachine((String)requestBody.get("ip"));
				String unzipResponse = HttpClient.doPostSecurity("split_sdk_install", "e-monitor-robot-server", ip, requestBody);
				return HttpResponse.createInstance(unzipResponse);
			}else if (operation.startsWith("ss_moveDir")){
				// Uses the first ServerInfo returned for the id; an empty result throws
				// IndexOutOfBoundsException.
				ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) requestBody.get("id")).get(0);
				File srcServerDir = new File(serverInfo.getServerDir());
				Map<String, Object> resultChmodMap = new HashMap<>();
                resultChmodMap.put("srcPath",srcServerDir.getAbsolutePath());
                // The ${monitor.home} placeholder is sent as written. The server name plus current
                // milliseconds makes each backup zip name distinct, e.g. "srv_1700000000000.zip".
                resultChmodMap.put("zipPath",
                        "${monitor.home}/splitServer/package/backup/"+serverInfo.getServerName()+"_"+System.currentTimeMillis()+".zip");
				resultChmodMap.put("targetPath","${monitor.home}/splitServer/package/backup");
                String respon= HttpClient.doPostSecurity("COPY_DIR", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(),resultChmodMap);
			    return HttpResponse.createInstance(respon);
            }else if (operation.startsWith("ss_testSplitDB")){
				return HttpResponse.createInstance(splitServerDatabaseService.splitDatabase(splitServerTask));
			}else if (operation.startsWith("ss_testUnzipWES")){
				String srcPath = (String)requestBody.get("src");
				String targetPath = (String)requestBody.get("target");
				// Both paths must resolve under the monitor root, checked before anything is
				// decrypted; otherwise IllegalArgumentException ends the call and the step stays
				// unsuccessful.
				if (!isUnderMonitorRoot(srcPath) || !isUnderMonitorRoot(targetPath)) {
					throw new IllegalArgumentException("path is outside the monitor root");
				}
				EncryUtil encryUtil = new EncryUtil();
				boolean b = encryUtil.decryptPackage(srcPath,  targetPath);
                File targetFile = new File(targetPath);
                // The old directory is replaced only when decryption reports true and the target
                // file exists; otherwise the method returns null, yet the finally block still
                // marks the step successful.
                if(b && targetFile.exists()){
                    // 备份原ecology目录(对ecology目录进行重命名)
                    try {
                        // The backup name is "ecology" followed by a yyyyMMddHHmmss timestamp, so
                        // repeated runs in different seconds keep separate backups.
                        String newPath = "ecology" + DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
                        String targetPath1 = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + newPath;
                        Files.move(Paths.get(InstallConstant.ECOLOGY_PATH), Paths.get(targetPath1), StandardCopyOption.REPLACE_EXISTING); // REPLACE_EXISTING 替换目标位置可能存在的同名文件
                    } catch (IOException e) {
                        LogUtil.writeErrorLog("移动ecology失败，原因：", e);
                        // A failed move is only logged if ecology is gone anyway (for example it
                        // never existed). If the directory is still there the error is rethrown,
                        // so the new package is never unzipped over the old files.
                        if (Files.exists(Paths.get(InstallConstant.ECOLOGY_PATH))) {
                            throw e;
                        }
                    }
                    // Unzips the decrypted package into the monitor root, then runs the database
                    // split on the new contents.
                    ZipUtils.unzip(targetFile, AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator);

                    return HttpResponse.createInstance(splitServerDatabaseService.splitDatabase(splitServerTask));
                }else{
                    return null;
                }

            }else if (operation.startsWith("ss_testLastModifyBaseData")){
				// Passes null as the first argument and returns "1" once the call completes
				// without an exception.
				splitServerService.lastModifyBaseData(null, splitServerTask);
				return HttpResponse.createInstance("1");
			}else if (operation.startsWith("ss_testLastModifyUpgradeFileAndData")){
				splitServerService.lastModifyUpgradeFileAndData(null, splitServerTask);
				return HttpResponse.createInstance("1");
			}else if (operation.startsWith("ss_testSetBeforeServerDB")){
				splitServerHelper.setBeforeServerDB(splitServerTask);
				return HttpResponse.createInstance("1");
			}
		}catch (Exception ex) {
			hasError = true;
			throw ex;
		}
		finally {
			// Runs after any return in the try block, so each handled "ss_" operation saves its
			// step a second time. The success flag is set to 1 only when nothing was thrown.
			if (splitServerTask != null) {
				if (!hasError) {
					splitServerTask.setSuccess(1);
				}
				splitServerService.saveSplitTask(splitServerTask);
			}
		}
		return null;
	}

	/**
	 * Returns false for null. Both sides are made canonical, which resolves ".." and symbolic
	 * links. A separator is appended to the root, so with root /opt/em, "/opt/em2/a" and
	 * "/opt/em/../x" fail, "/opt/em/a" passes, and "/opt/em" itself fails.
	 */
	private static boolean isUnderMonitorRoot(String path) throws IOException {
		if (path == null) {
			return false;
		}
		String root = new File(Objects.toString(AnsibleConfig.E_MONITOR_ROOT_PATH)).getCanonicalPath() + File.separator;
		return new File(path).getCanonicalPath().startsWith(root);
	}

	/**
	 * Returns null when the body is null or the operation is task-id creation, and then the
	 * caller's finally block saves nothing. Otherwise it writes a general step record and a
	 * split-task step.
	 */
	public SplitServerTaskStep saveTaskStep(String operation, HttpServletRequest request, Map<String, Object> requestBody) {
		SplitServerTaskStep splitServerTask=null;
		String operationName = "";
		if (requestBody != null) {
			String taskId = (String) requestBody.get("taskId");
			String stepName = (String) requestBody.get("stepName");
			if (operation.equals(SplitServerStepConstant.CREATE_TASK_ID.getOperation()))	// 创建任务id，不记录
				return null;

			// 记录所有的步骤
			RcBaseService rcBaseService = new RcBaseService();
			String remoteIP = getRemoteIP(request);
			// 步骤的状态
			boolean notEmpty = StringUtils.hasText(stepName);
			// The step name from the body is used when it has text, otherwise the operation name.
			// Whether a step name was given is passed as the last argument to saveStepTask.
			if (notEmpty) {
				operationName = stepName;
			}else {
				operationName = operation;
			}
			// The whole request body, serialized to JSON, is stored as the step's parameters in
			// both records.
			String params = JSON.toJSONString(requestBody);
			rcBaseService.saveStepTask(operationName, taskId, params, "", "splitServer", remoteIP, notEmpty);
			splitServerTask = new SplitServerTaskStep(stepName, operation, taskId, params);
			splitServerTask.setSuccess(0);
			splitServerTask.setEnable(1);
			// Keeps the object returned by saveSplitTask, which is the instance doPost later
			// updates and saves again.
			splitServerTask = splitServerService.saveSplitTask(splitServerTask);
		}
		return splitServerTask;
	}

}
