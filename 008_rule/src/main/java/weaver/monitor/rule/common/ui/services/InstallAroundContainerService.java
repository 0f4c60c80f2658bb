package weaver.monitor.rule.common.ui.services;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.util.HashMap;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import java.security.SecureRandom;
import java.util.Base64;
import org.bson.Document;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.util.MongodbUtil;
import org.apache.commons.lang.SystemUtils;
import cn.hutool.http.HttpUtil;
import java.nio.file.Paths;
import java.util.UUID;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import java.util.concurrent.atomic.AtomicBoolean;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * 容器化安装
 *
 * Installs MongoDB and Kafka as Docker containers on remote machines through shell commands, and
 * sets up Mongo users and replica sets.
 */
public class InstallAroundContainerService extends InstallBaseService {

	/**
	 * 通过容器安装
	 * 
	 * @param taskId
	 * @param serverName
	 * @return
	 */
	public JsonResponse installByContainer(String taskId, String serverName) {

		List<Map<String, Object>> mapList = null;

		// Services listed in InstallELKService.elkServer take the ELK path, where only that one
		// service's E10_ELK rows are installed. Any other name, including an unknown one, falls to
		// the else branch and installs every around_server row of the task, so serverName does not
		// narrow that set.
		boolean installElk = Arrays.stream(InstallELKService.elkServer).anyMatch(s -> s.equals(serverName));

		if (installElk) {
			mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, "E10_ELK");
			// Keeps only rows whose server_name equals the requested service. Filebeat rows are
			// dropped even when filebeat is the name asked for, which leaves an empty list and
			// ends at the early return below.
			mapList = mapList.stream().filter(
					m -> m.get("server_name") != null && !"filebeat".equals(m.get("server_name")) && StringUtils.equals(serverName, (String) m.get("server_name")))
					.collect(Collectors.toList());
		}

		else
			mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, "around_server");

		// Drops rows with no status and rows whose status is 4, the value the installers below log
		// as already installed. Every row that survives therefore has a status, and the status-4
		// checks inside the installers never fire for rows coming from here.
		mapList = mapList.stream().filter(m -> ObjectUtils.isNotEmpty(m.get("status")) && (int) m.get("status") != 4)
				.collect(Collectors.toList());

		// Nothing to install returns null, the same value returned when all services succeed, and
		// no cleanup or Docker work is done.
		if (ObjectUtils.isEmpty(mapList)) {
			writeLog("没有查到需要安装的周边服务");
			return null;
		}

		// Builds one plan list per service name: two mongodb rows and one nginx row give the keys
		// mongodb and nginx. groupingBy makes no promise about order, so services are installed in
		// no fixed order and none may rely on another having run first.
		Map<String, List<Map<String, Object>>> serverMap = mapList.stream()
				.collect(Collectors.groupingBy(map -> (String) map.get("server_name"), Collectors.toList()));

		writeLog("开始清理周边服务的安装目录");
		// Cleanup runs for every surviving row before any install. Each row's install directory is
		// deleted on its machine and the container named after the service is removed. A single
		// failure aborts the whole call before Docker is touched.
		boolean cleanResult = cleanAroundServer(mapList);
		if (!cleanResult) {
			writeLog("清理周边服务安装目录失败");
			return failed("清理安装目录失败");
		}

		writeLog("清理周边服务的安装目录完成");

		// Only a failed service clears this. The loop keeps installing the remaining services
		// after a failure, so the final result reports whether all of them worked.
		boolean allSuccess = true;

		// These three calls add synthetic plan lists for libreoffice, wkhtmltopdf and
		// google-chrome to serverMap after cleanup, so their directories are not cleaned. Each
		// call adds nothing in container mode or when no dependent service is planned.
		setLibreofficeMap(taskId, serverMap);
		setWkhtmltopdfMap(taskId, serverMap);
		setGogleChromeMap(taskId, serverMap);

		// installDocker returns true when some machine failed, so true here means abort. It covers
		// the machines of mapList and also those of the synthetic lists added just above.
		if (installDocker(taskId, mapList, serverMap))
			return failed("docker安装失败");

		// This is non-null only when a plugin image failed to load. That failure response is
		// returned as it is, and no service below is installed.
		JsonResponse jsonResponse = onlyLoadImage(taskId, serverMap);
		if (jsonResponse != null)
			return jsonResponse;

		for (Map.Entry<String, List<Map<String, Object>>> entry : serverMap.entrySet()) {
			String keyName = entry.getKey();
			List<Map<String, Object>> installPlan = entry.getValue();

			// Maps each row id to its machine_id, and if two rows share an id the first machine
			// wins. Synthetic plugin rows carry no id, which gives a null key; the status updates
			// below skip it as blank, but its step is still recorded per machine.
			Map<String, String> ids = installPlan.stream().collect(Collectors.toMap(m -> (String) m.get("id"), m -> (String) m.get("machine_id"), (m1, m2) -> m1));

			// A service that the inherited isServerHadInstall reports as installed elsewhere
			// (logged as an external install) gets no container. Its rows are only marked STARTED.
			if (isServerHadInstall(keyName)) {
				writeLog(keyName + "选择了外部安装，无需处理");
				// For an external nginx, around_server is filled for the rabbitmq, mongodb and
				// nacos installed here, and the IM mobile port constant is saved. A failed
				// around_server update ends the whole call with a failure.
				if ("nginx".equals(keyName)) {
					// 更新around_server表
					boolean b = updateAroundServer(taskId);
					if (!b)
						return failed("around_server数据处理失败");
					new InstallAroundService().saveImMobilePort(PortConstant.IM_MOBILE_PORT_VAL);

				}

				// The front end is still configured in container mode even when the service itself
				// was installed elsewhere.
				if (keyName.equals("e10-front") && ServiceUtil.isContainer(taskId)) {
					new InstallAroundService().containerFront(taskId);
				}
				Set<String> idList = ids.keySet();

				for (String id : idList) {
					MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());
				}

				continue;
			}

			// Outside the ELK path, Redis and Elasticsearch first get a shared around config
			// written from the IPs of all their nodes, before their cluster installer runs.
			String[] list = new String[] { "redis", "elasticsearch" };
			if (Arrays.asList(list).contains(keyName) && !installElk) {
				List<String> ips = new ArrayList<>();
				for (Map<String, Object> map : installPlan) {
					String machineId = (String) map.get("machine_id");
					MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
					ips.add(machineInfoById.getIp());
				}

				// The first row's install path and port stand for the whole service in that
				// config, so all nodes are expected to share them.
				String installPath = (String) installPlan.get(0).get("install_path");
				String serverPort = (String) installPlan.get(0).get("server_port");

				new InstallAroundService().setAroundConfig(taskId, ips, keyName, serverPort, installPath);
			}

			// e10-front never gets its own container here. In container mode containerFront runs,
			// and on the XC platform only the nginx config is generated from the first row. An
			// exception there is only logged, and the rows are still marked STARTED.
			if (keyName.equals("e10-front")) {
				if (ServiceUtil.isContainer(taskId)) {
					new InstallAroundService().containerFront(taskId);
					if (PlatformConfigHelper.isXC()) {
						try {
							writeLog("全量容器，仅生成nginx配置");
							// 生成nginx配置
							Map<String, Object> map = installPlan.get(0);
							String installPath = (String) map.get("install_path");
							String serverPort = (String) map.get("server_port");
							String machineId = (String) map.get("machine_id");

							createNginxConfig(taskId, machineId, serverPort, installPath);
						} catch (Exception e) {
							LogUtil.writeLog("xcContainerFront", "", "生成异常" + XcUtils.getExceptionString(e));

						}
					}
				}
				Set<String> idList = ids.keySet();

				for (String id : idList) {
					MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());
				}

				continue;
			}

			boolean success = true;

			// Names not listed fall to default with success still true. This includes the
			// synthetic wkhtmltopdf, google-chrome and libreoffice entries already handled by
			// onlyLoadImage, so their _dockerRun step is recorded as successful.
			switch (keyName) {
			case "redis":
				success = installRedisCluster(taskId, keyName, installPlan);
				break;
			case "mongodb":
				success = installMongoCluster(taskId, keyName, installPlan);
				break;
			case "elasticsearch":
				success = installElasticsearchCluster(taskId, keyName, installPlan);
				break;
			case "nginx":
				success = installNginxCluster(taskId, keyName, installPlan);
				break;
			case "kafka":
				success = installKafkaCluster(taskId, keyName, installPlan);
				break;
			case "zookeeper":
				success = installZookeeperCluster(taskId, keyName, installPlan);
				break;
			case "nacos":
				success = installNacosCluster(taskId, keyName, installPlan);
				break;
			case "logstash":
				success = installLogstashCluster(taskId, keyName, installPlan);
				break;
			case "rabbitmq":
				// The mq type comes from the install config file. rocketmq in any letter case
				// selects RocketMQ; a missing or different value installs RabbitMQ from the same
				// rabbitmq rows.
				String mqtype = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "mqtype");
				if (mqtype != null && mqtype.equalsIgnoreCase("rocketmq")) {//根据配置文件，确定mq选型
					success = installRocketmqCluster(taskId, keyName, installPlan);
				} else {
					success = installRabbitmqCluster(taskId, keyName, installPlan);

				}
				break;
			default:
				break;
			}
			if (!success) {
				allSuccess = false;
			}
			if (success) {
				// On success every row with a non-blank id is set to STARTED. The
				// <service>_dockerRun step is recorded for each machine, so a rerun's checkSkip
				// can see it.
				for (Map.Entry<String, String> e : ids.entrySet()) {
					String id = e.getKey();
					String machineId = e.getValue();
					if (StringUtils.isNotBlank(id)) {
						MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());
					}
					updateSuccessStep(keyName + "_dockerRun", taskId, machineId);

				}
				writeLog(keyName + "安装完成，结果：成功");
			} else {
				success = false;
				// On failure the same rows are set to FAIL, and the step is recorded as failed for
				// each machine.
				for (Map.Entry<String, String> e : ids.entrySet()) {
					String id = e.getKey();
					String machineId = e.getValue();
					if (StringUtils.isNotBlank(id))
						MicroServerManager.getInstance().updateStatus(id, InstallStatus.FAIL.getStatus());
					updateFailStep(keyName + "_dockerRun", taskId, machineId);
				}
				writeLog(keyName + "安装完成，结果：失败");

			}
		}

		getServersStatus(taskId, 3);

		// Null means every service succeeded. If any service failed, the result is failed with an
		// empty message, returned only after all services have been tried.
		if (allSuccess) {
			return null;
		}

		return failed("");
	}

	/**
	 * 安装rocketmq
	 *
	 * @param taskId
	 * @param keyName
	 * @param installPlan
	 * @return
	 */

	private boolean installRocketmqCluster(String taskId, String keyName, List<Map<String, Object>> installPlan) {
		// Installs RocketMQ on every planned node in parallel, one pool thread per node. Each node
		// runs a name server, a master broker and a slave broker for the next node's broker group;
		// the first node also runs the console. The result is false when any node reported false.
		Boolean succ = true;
		String serverName = "rocketmq";
		String namesrvAddr = installPlan.stream().map(
				p -> MachineInfoManager.getInstance().getMachineInfoById(String.valueOf(p.get("machine_id"))).getIp() + ":" + p.get("server_port"))
				.collect(Collectors.joining(";"));// 服务器ip及端口集合，使用英文分号分隔

		ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
		CountDownLatch latch = new CountDownLatch(installPlan.size());

		List<Boolean> installResult = Collections.synchronizedList(new ArrayList<>());

		// The counter starts at 1, so curr is the node's 1-based position, used for the broker
		// names broker1, broker2 and so on.
		for (int i = 1; i < installPlan.size() + 1; i++) {
			Map<String, Object> map = installPlan.get(i - 1);
			Integer redistatus = (Integer) map.get("status");
			// A status-4 row returns success at once, without waiting for nodes already submitted.
			// Rows from installByContainer never have status 4.
			if (redistatus != null && redistatus == 4) {
				writeLog(serverName + " 已安装过，跳过");
				return succ;
			}
			int curr = i;
			executorService.submit(() -> {
				// Each task first adds true so the list is never empty. Only an explicit false,
				// from a failed node or an exception, makes the service fail.
				installResult.add(true);
				try {
					String sName = (String) map.get("server_name");
					Integer status = (Integer) map.get("status");
					// Node work runs only when there are at least two rows. With a single row
					// nothing is installed, and the node counts as a success.
					if (status != null && status == 4) {
						writeLog(sName + "已安装过，跳过");
					} else if (installPlan.size() != 1) {// 仅多节点时安装
						// A null response means the node installed without error.
						JsonResponse nodeResult = installRocketmqCluster(taskId, map, namesrvAddr, curr, installPlan.size());
						installResult.add(nodeResult == null || nodeResult.isSuccess());
					}
				} catch (Exception e) {
					installResult.add(false);
					writeLog("rocketmq安装出现异常：" + XcUtils.getExceptionString(e));
				} finally {
					latch.countDown();
				}
			});
		}

		try {
			// The result of await is ignored. A node still running after 10 minutes has only its
			// initial true in the list, so it counts as a success.
			latch.await(10, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// shutdown lets running tasks finish and only stops new submissions.
		executorService.shutdown();
		if (installResult.contains(false)) {
			succ = false;
		}
		return succ;
	}

	/**
	 * Installs RocketMQ on one node. It loads the image, creates directories and writes the master
	 * and slave broker.conf files, then starts the name server and both brokers, plus the console
	 * when curr is 1. curr is this node's 1-based position and installsize is the node count.
	 */
	private JsonResponse installRocketmqCluster(String taskId, Map<String, Object> map, String namesrvAddr, int curr, int installsize) {
		String serverName = "rocketmq";
		String serverPort = (String) map.get("server_port");
		String machineId = (String) map.get("machine_id");
		String installPath = (String) map.get("install_path");

		// getImageInfo matches a package file named <service>__<tag>.tar in the architecture's
		// image directory and splits that name into an image name and a tag.
		Map<String, String> imageInfo = getImageInfo(serverName, machineId);
		String imagePackage = imageInfo.get("imagePackage");
		String imageName = imageInfo.get("imageName");
		String imageTag = imageInfo.get("imageTag");
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
		// 加载镜像
		JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
		// Null from loadImages means the image is loaded now or its step was already done. Any
		// other response ends this node with that response.
		if (jsonResponse != null)
			return jsonResponse;
		// The path is quoted once and reused, so a path with spaces or quotes reaches each remote
		// command as one word.
		String quotedInstallPath = shellQuote(installPath);
		// The mkdir results are overwritten and never checked; the later steps assume these
		// directories exist.
		String result = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), "mkdir -p " + quotedInstallPath + "/mqnamesrv/logs");
		result = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), "mkdir -p " + quotedInstallPath + "/console-ng/data");
		result = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), "mkdir -p " + quotedInstallPath + "/master/conf");
		result = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), "mkdir -p " + quotedInstallPath + "/master/store");
		result = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), "mkdir -p " + quotedInstallPath + "/master/logs");

		result = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), "mkdir -p " + quotedInstallPath + "/slave/conf");
		result = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), "mkdir -p " + quotedInstallPath + "/slave/store");
		result = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), "mkdir -p " + quotedInstallPath + "/slave/logs");

		// 配置集群
		String masterbroker = getmasterbroker("broker" + curr, machineInfo.getIp(), namesrvAddr);
		// Pairs each node with the next node's broker group and wraps at the end. With three
		// nodes, node 1 runs master broker1 and slave broker2, node 2 runs master broker2 and
		// slave broker3, and node 3 runs master broker3 and slave broker1. A master and its slave
		// thus sit on different machines.
		int slave = (curr + 1);
		if (curr == installsize) { // 最后一个节点
			slave = 1;
		}
		String slavebroker = getslavebroker("broker" + slave, machineInfo.getIp(), namesrvAddr);

		// printf '%s' with the config as one single-quoted argument writes the text verbatim, with
		// no format or backslash handling.
		String cmd = "printf '%s' " + shellQuote(masterbroker) + " > " + quotedInstallPath + "/master/conf/broker.conf";
		String s = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
		writeLog("dockerInstall", "", machineInfo.getIp() + s + "开始创建master的broker.conf：" + cmd);
		cmd = "printf '%s' " + shellQuote(slavebroker) + " > " + quotedInstallPath + "/slave/conf/broker.conf";
		s = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
		writeLog("dockerInstall", "", machineInfo.getIp() + s + "开始创建slave的broker.conf：" + cmd);
		// 启动mqnamesrv
		cmd = "docker run -d --name mqnamesrv -p [serverPort]:9876  -e \"JAVA_OPT_EXT=-Duser.home=/home/rocketmq/logs "
				+ " -Xms256m -Xmx256m -Xmn128m -XX:MetaspaceSize=128m -XX:MaxMetaspaceSize=320m\" reg.e-cology.cn/e10/[imageName]:[imageTag] "
				+ " sh mqnamesrv";
		
		// The name server publishes serverPort to container port 9876. Its template has no
		// [installPath], so that replacement changes nothing. serverPort is shell-quoted, while
		// the image name and tag go in as they are.
		cmd = cmd.replace("[installPath]", quotedInstallPath)
				.replace("[serverPort]", shellQuote(serverPort))
				.replace("[imageName]", imageName)
				.replace("[imageTag]", imageTag);
		writeLog("dockerInstall", "", machineInfo.getIp() + "开始执行启动命令：" + cmd);

		// Only the name server command is saved as the rocketmq run script, and it is saved before
		// it runs. The broker and console commands are not saved.
		saveRunScript(serverName, machineInfo.getIp(), cmd, installPath);
		s = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);

		writeLog("dockerInstall", "", machineInfo.getIp() + " rocketmq mqnamesrv启动结果：" + s);
		// 启动mqbroker1
		cmd = "docker run -d  --name mqbroker1  --network host -v [installPath]/master/conf/broker.conf:/home/rocketmq/conf/broker.conf "
				+ " -e NAMESRV_ADDR=\"mqnamesrv:9876\"  -e JAVA_OPTS=\" -Duser.home=/opt\""
				+ " -e JAVA_OPT_EXT=\"-server -Xms256m -Xmx256m -Xmn128m -XX:MetaspaceSize=128m -XX:MaxMetaspaceSize=320m\""
				+ "   reg.e-cology.cn/e10/[imageName]:[imageTag]  sh mqbroker -c /home/rocketmq/conf/broker.conf";
		
		// Both brokers use host networking, each with its own mounted broker.conf. The generated
		// files put the master on port 10911 and the slave on 11911, so the two containers on one
		// machine do not clash.
		cmd = cmd.replace("[installPath]", quotedInstallPath).replace("[imageName]", imageName)
				.replace("[imageTag]", imageTag);

		writeLog("dockerInstall", "", machineInfo.getIp() + "mqbroker1开始执行启动命令：" + cmd);
		s = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
		writeLog("dockerInstall", "", machineInfo.getIp() + " rocketmq mqbroker1启动结果：" + s);
		// 启动mqbroker2
		cmd = "docker run -d  --name mqbroker2  --network host -v [installPath]/slave/conf/broker.conf:/home/rocketmq/conf/broker.conf "
				+ " -e NAMESRV_ADDR=\"mqnamesrv:9876\"  -e JAVA_OPTS=\" -Duser.home=/opt\""
				+ " -e JAVA_OPT_EXT=\"-server -Xms256m -Xmx256m -Xmn128m -XX:MetaspaceSize=128m -XX:MaxMetaspaceSize=320m\""
				+ "   reg.e-cology.cn/e10/[imageName]:[imageTag]  sh mqbroker -c /home/rocketmq/conf/broker.conf";
		
		cmd = cmd.replace("[installPath]", quotedInstallPath).replace("[imageName]", imageName)
				.replace("[imageTag]", imageTag);

		writeLog("dockerInstall", "", machineInfo.getIp() + "mqbroker2开始执行启动命令：" + cmd);
		s = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
		writeLog("dockerInstall", "", machineInfo.getIp() + " rocketmq mqbroker2启动结果：" + s);

		// The console runs only on the node whose curr is 1. It needs its own image, loaded here,
		// and a load failure is returned.
		if (curr == 1) {
			// 启动mqconsole,只在第一个节点上部署
			Map<String, String> imageInfo1 = getImageInfo("rocketmq-console", machineId);
			jsonResponse = loadImages(taskId, machineId, imageInfo1.get("imagePackage"));
			if (jsonResponse != null)
				return jsonResponse;
			imageName = imageInfo1.get("imageName");
			imageTag = imageInfo1.get("imageTag");
			// Runs the console on host networking, serving on port 15672 and pointed at the full
			// name server list.
			cmd = "docker run -d --name mqconsole --net host  "
					+ "  -v  [installPath]/console-ng/data:/tmp/rocketmq-console/data  "
					+ " -e JAVA_OPTS=-Drocketmq.namesrv.addr=[namesrvAddr]\" -Dserver.port=15672 "
					+ " -Dcom.rocketmq.sendMessageWithVIPChannel=false\" " + "reg.e-cology.cn/e10/[imageName]:[imageTag]";
			
			cmd = cmd.replace("[installPath]", quotedInstallPath).replace("[namesrvAddr]", shellQuote(namesrvAddr))
					.replace("[imageName]", imageName).replace("[imageTag]", imageTag);

			writeLog("dockerInstall", "", machineInfo.getIp() + "mqconsole开始执行启动命令：" + cmd);
			s = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
			writeLog("dockerInstall", "", machineInfo.getIp() + " rocketmq mqconsole启动结果：" + s);

		}
		// Returns null unless an image load failed. The output of the mkdir, printf and docker run
		// commands is only logged, never checked.
		return jsonResponse;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '"'"' (close, a
	 * double-quoted quote, reopen), so the shell sees one literal word. For example, it's becomes
	 * 'it'"'"'s'. A null value becomes the text null.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
	}

	/**
	 * Builds the master broker.conf text with brokerId 0, the SYNC_MASTER role, listen port 10911,
	 * this machine's IP as brokerIP1 and the full name server list. Lines starting with # are
	 * comments in the file.
	 */
	public String getmasterbroker(String brokername, String brokerIP1, String namesrvAddr) {
		String broker = "#集群名称\n" + "brokerClusterName=rocketmq-cluster\n" + "#broker名称\n" + "brokerName=" + brokername + "\n"
				+ "#brokerId master用0 slave用其他\n" + "brokerId=0\n" + "#清理时机\n" + "deleteWhen=4\n" + "#文件保留时长 48小时" + "\n"
				+ "fileReservedTime=48\n" + "#broker角色 -ASYNC_MASTER异步复制 -SYNC_MASTER同步双写 -SLAVE\n" + "brokerRole=SYNC_MASTER\n"
				+ "#刷盘策略 - ASYNC_FLUSH 异步刷盘 - SYNC_FLUSH 同步刷盘\n" + "flushDiskType=ASYNC_FLUSH\n" + "#主机ip\n" + "brokerIP1=" + brokerIP1
				+ "\n" + "#对外服务的监听接口，同一台机器上部署多个broker,端口号要不相同\n" + "listenPort=10911\n" + "#haService中使用  默认值为：listenPort + 1\n"
				+ "#haListenPort=11912\n" + "#主要用于slave同步master  listenPort - 2\n" + "#fastListenPort=11909\n" + "#是否能够自动创建topic\n"
				+ "autoCreateTopicEnable=true\n" + "# 内网的(阿里云有内网IP和外网IP)\n" + "namesrvAddr=" + namesrvAddr + "\n";

		return broker;
	}

    /**
     * Builds the slave counterpart of getmasterbroker, with brokerId 1, the SLAVE role and listen
     * port 11911. brokerName must equal the paired master's name for the slave to replicate it.
     */
    public String getslavebroker(String brokername,String brokerIP1,String namesrvAddr){
        String broker = "#集群名称\n" +
                "brokerClusterName=rocketmq-cluster\n" +
                "#broker名称\n" +
                "brokerName="+brokername+"\n" +
                "#brokerId master用0 slave用其他\n" +
                "brokerId=1\n" +
                "#清理时机\n" +
                "deleteWhen=4\n" +
                "#文件保留时长 48小时\n" +
                "fileReservedTime=48\n" +
                "#broker角色 -ASYNC_MASTER异步复制 -SYNC_MASTER同步双写 -SLAVE\n" +
                "brokerRole=SLAVE\n" +
                "#刷盘策略 - ASYNC_FLUSH 异步刷盘 - SYNC_FLUSH 同步刷盘\n" +
                "flushDiskType=ASYNC_FLUSH\n" +
                "#主机ip\n" +
                "brokerIP1="+brokerIP1+"\n" +
                "#对外服务的监听接口，同一台机器上部署多个broker,端口号要不相同\n" +
                "listenPort=11911\n" +
                "#haService中使用  默认值为：listenPort + 1\n" +
                "#haListenPort=11912\n" +
                "#主要用于slave同步master  listenPort - 2\n" +
                "#fastListenPort=11909\n" +
                "#是否能够自动创建topic\n" +
                "autoCreateTopicEnable=true\n" +
                "# 内网的(阿里云有内网IP和外网IP)\n" +
                "namesrvAddr="+namesrvAddr+"\n";
        return broker;
    }

    /**
     * Ensures Docker on each distinct machine in the plan, including machines added only by the
     * synthetic plugin lists. The return value is inverted: true means a machine failed, and the
     * loop stops there without trying the rest; false means every machine succeeded.
     */
    private boolean installDocker(String taskId, List<Map<String, Object>> mapList, Map<String, List<Map<String, Object>>> serverMap) {
        Set<String> machineIds = mapList.stream().map(m -> (String) m.get("machine_id")).collect(Collectors.toSet());

        for (List<Map<String, Object>> value : serverMap.values()) {
            for (Map<String, Object> map : value) {
                if (map.get("machine_id") != null) {
                    String machineId = (String) map.get("machine_id");
                    machineIds.add(machineId);
                }
            }
        }
        for (String machineId : machineIds) {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();
            boolean succ = new InstallIdeService().installDocker(taskId, machineId, ip);
            writeLog(ip + " 安装docker结果:" + succ);
            if (!succ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the wkhtmltopdf and google-chrome images and starts libreoffice on their machines.
     * Returns null on success or when the allPlugin step is already recorded. Otherwise it returns
     * the failing loadImages response without recording the step, so a rerun retries while
     * loadImages skips packages already loaded.
     */
    private JsonResponse onlyLoadImage(String taskId, Map<String, List<Map<String, Object>>> serverMap) {
        if (checkSkip("allPlugin", taskId)) {
            return null;
        }
        List<Map<String, Object>> maps = serverMap.get("wkhtmltopdf");
        if (maps != null) {
            for (Map<String, Object> map : maps) {
                String machineId = (String) map.get("machine_id");
                Map<String, String> imageInfo = getImageInfo("wkhtmltopdf", machineId);
                String imagePackage = imageInfo.get("imagePackage");
                String imageName = imageInfo.get("imageName");
                String imageTag = imageInfo.get("imageTag");
                //加载镜像
                JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
                if (jsonResponse != null) {
                    return jsonResponse;
                }
                // Records the full image reference in the task's install config under
                // wkhtmltopdf_tag. With several machines, the value written last remains.
                InstallConfigUtil.updateConfig(taskId, "wkhtmltopdf_tag", "registry.example/e10/" + imageName + ":" + imageTag);
            }
            writeLog("wkhtmltopdf只需要加载镜像，镜像已加载完成");
        }
        List<Map<String, Object>> maps2 = serverMap.get("google-chrome");
        if (maps2 != null) {
            for (Map<String, Object> map : maps2) {
                String machineId = (String) map.get("machine_id");
                Map<String, String> imageInfo = getImageInfo("google-chrome", machineId);
                String imagePackage = imageInfo.get("imagePackage");
                String imageName = imageInfo.get("imageName");
                String imageTag = imageInfo.get("imageTag");
                //加载镜像
                JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
                if (jsonResponse != null) {
                    return jsonResponse;
                }
                InstallConfigUtil.updateConfig(taskId, "google-chrome_tag", "registry.example/e10/" + imageName + ":" + imageTag);
            }
            writeLog("google-chrome只需要加载镜像，镜像已加载完成");
        }

        List<Map<String, Object>> maps3 = serverMap.get("libreoffice");
        if (maps3 != null) {
            for (Map<String, Object> map : maps3) {
                String installPath = (String) map.get("install_path");
                String serverPort = (String) map.get("server_port");
                String machineId = (String) map.get("machine_id");
                Map<String, String> imageInfo = getImageInfo("libreoffice", machineId);
                String imagePackage = imageInfo.get("imagePackage");
                String imageName = imageInfo.get("imageName");
                String imageTag = imageInfo.get("imageTag");
                //加载镜像
                JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
                if (jsonResponse != null) {
                    return jsonResponse;
                }
                // Starts the libreoffice container. Its result is not checked; only the image load
                // is.
                installLibreoffice(installPath, serverPort, machineId, imageName, imageTag);
                InstallConfigUtil.updateConfig(taskId, "libreoffice", "registry.example/e10/" + imageName + ":" + imageTag);
            }
            writeLog("libreoffice镜像加载安装完成");
        }
        // Recorded only after all three plugin groups have loaded, so a later call returns at
        // checkSkip.
        updateSuccessStep("allPlugin", taskId);
        return null;
    }

    private JsonResponse dockerRun(String taskId, String sName, String installPath, String serverPort, String machineId, String imageName, String imageTag) {
        if (checkSkip(sName + "_dockerRun", taskId, machineId)) {
            return successed(true);
        }
        JsonResponse result = null;
        switch (sName) {
            case "rabbitmq":
                result = installRabbitmq(installPath, serverPort, machineId, imageName, imageTag);
                break;
            case "nginx":
                MicroServerManager.getInstance().updateMachineId(machineId, "e10-front", taskId);
                break;
            case "libreoffice":
                result = installLibreoffice(installPath, serverPort, machineId, imageName, imageTag);
                break;
            case "nacos":
                result = installNacos(taskId, installPath, serverPort, machineId, imageName, imageTag);
                break;
        }
        return result;
    }

    /**
     * Chooses the arm or x86 subfolder of images/around under the package path. A blank machine id
     * checks the local machine's architecture instead of a target's.
     */
    protected String getImageDir(String machineId) {
        boolean arm = StringUtils.isEmpty(machineId) ? SystemUtil.isArm() : SystemUtil.isArm(machineId);
        if (arm) {
            return InstallConstant.PACKAGE_PATH + "images" + File.separator + "around" + File.separator + "arm" + File.separator;
        }
        return InstallConstant.PACKAGE_PATH + "images" + File.separator + "around" + File.separator + "x86" + File.separator;
    }

    /**
     * Loads an image package on a machine with docker load. Null means the package was loaded now
     * or was already recorded for this machine. A failed response means the output lacked Loaded
     * image or an exception occurred.
     */
    public JsonResponse loadImages(String taskId, String machineId, String imagePackage) {
        if (checkSkip(imagePackage, taskId, machineId)) {
            return null;
        }
        try {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfo.getIp();
            String imageDir = getImageDir(machineId);
            String imagePath = imageDir + imagePackage; //镜像路径
            writeLog("dockerInstall", "", ip + "开始加载镜像：" + imagePath);
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            String load = "";
            // On the master monitor machine the package is loaded straight from the local image
            // directory. On any other machine it is first copied to that machine's package path
            // under images and loaded from there.
            if (masterMonitor) {
                load = "docker load -i " + imagePath;
            } else {
                String dest = getPackagePath(machineId) + "images";
                load = "docker load -i " + dest + File.separator + imagePackage;
                sendFile(machineId, imagePackage, imageDir, dest);
            }
            writeLog("dockerInstall", "", ip + "开始执行命令：" + load);
            String result = doLinux(machineId, load, "");
            // Success is read from the text that docker load prints, not from an exit code.
            if (StringUtils.isBlank(result) || !result.contains("Loaded image")) {
                writeLog("dockerInstall", "", ip + "加载镜像" + imagePackage + "失败");
                return failed("加载镜像失败");
            }
            writeLog("dockerInstall", "", ip + "执行结果：" + result);
            // The step key is the package file name per machine, so each package is loaded only
            // once per machine and task, even when several services use it.
            updateSuccessStep(imagePackage, taskId, machineId);
            return null;
        } catch (Exception e) {
            writeErrorLog("dockerInstall", "加载镜像发生异常，原因：", e);
            return failed("加载镜像异常");
        }

    }

    /**
     * 获取docker执行命令
     */
    public String generateRunCommands(String serverName, String ip) {
        // Rebuilds the docker run command for a service on the machine with this IP. Only nginx
        // produces a command; any other name, or a missing machine or server row, gives an empty
        // string. Row values come from ServerMachineManager with camelCase keys, unlike the
        // snake_case plan rows.
        String cmd = "";
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (ObjectUtils.isEmpty(machineInfo)) {
            LogUtil.writeLog("dockerRunCmd", "", "未查询到ip" + ip + "服务器信息");
            return cmd;
        }
        Map<String, Object> serverMachine = ServerMachineManager.getInstance().getByServerName(serverName);
        if (ObjectUtils.isEmpty(serverMachine)) {
            LogUtil.writeLog("dockerRunCmd", "", "未查询到serverName " + serverName + "信息");
            return cmd;
        }
        String installPath = (String) serverMachine.get("installPath");
        String serverPort = (String) serverMachine.get("serverPort");
        boolean isarm = false;
        String machineId = machineInfo.getId();
        Map<String, String> imageInfo = getImageInfo(serverName, machineId);
        String imagePackage = imageInfo.get("imagePackage");
        String imageName = imageInfo.get("imageName");
        String imageTag = imageInfo.get("imageTag");
        try {
            // The architecture comes from MiddlewareContext, and from SystemUtil by machine id if
            // that call throws.
            isarm = MiddlewareContext.isArm(ip);
        } catch (Exception e) {
            isarm = SystemUtil.isArm(machineId);
        }
        if ("nginx".equals(serverName)) {
            // The ARM template has no registry prefix and mounts logs, conf.d and the build under
            // /opt/nginx. The x86 template uses other container paths and the registry prefix.
            if (isarm) {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name nginx --privileged --network=host -v [installPath]/logs:/opt/nginx/logs -v [installPath]/conf.d:/opt/nginx/conf.d -v [installPath]/ssl_file:[installPath]/ssl_file -v [buildPath]/build:/opt/nginx/build -v [nfsPath]:/nfs/data [imageName]:[imageTag]";
            } else {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name nginx --privileged --network=host -v [installPath]/logs:/opt/weaver/slb/logs -v [installPath]/conf.d:/opt/weaver/slb/conf.d -v [installPath]/ssl_file:[installPath]/ssl_file -v [buildPath]/build:/opt/weapp/release/build -v [nfsPath]:/nfs/data registry.example/e10/[imageName]:[imageTag]";
            }

            // The NFS host path defaults to /nfs/data when the config file leaves it blank.
            String nfsPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nfsPath");
            if (StrUtil.isBlank(nfsPath)) {
                nfsPath = "/nfs/data";
            }
            Map<String, Object> E10_FRONT = ServerMachineManager.getInstance().getByServerName("e10-front");
            // The build directory is e10-front's install path plus nginx when e10-front is
            // planned, otherwise nginx's own install path. All values are inserted unquoted here.
            String buildPath = "";
            if (ObjectUtils.isNotEmpty(E10_FRONT)) {
                buildPath = E10_FRONT.get("installPath") + File.separator + "nginx";
            } else {
                buildPath = installPath;
            }
            cmd = cmd.replace("[installPath]", installPath).replace("[serverPort]", serverPort).replace("[imageName]", imageName).replace("[imageTag]", imageTag).replace("[buildPath]", buildPath).replace("[nfsPath]", nfsPath);
        }
        LogUtil.writeLog("dockerRunCmd","","服务类型 " + serverName + "服务器 " + ip + " 命令：" + cmd);
        return cmd;
    }

    /**
     * Finds a service's image package in the architecture's image directory. Four names map to
     * file prefixes and the rest are used as they are. The first listed file starting with
     * <prefix>__ is split on __, so redis__7.2.tar gives name redis and tag 7.2. Returns null for
     * an empty directory or for a match that does not split into exactly two parts, and empty
     * strings when nothing matches.
     */
    public Map<String, String> getImageInfo(String serverName, String machineid) {
        String imagePath = getImageDir(machineid);
        File file = new File(imagePath);
        String[] list = file.list();
        String imagePackage = "";
        String imageName = "";
        String imageTag = "";
        if (ObjectUtils.isEmpty(list)) {
            writeLog(imagePath + "目录下是空的，无法获取服务镜像");
            return null;
        }
        switch (serverName){
            case "redis":
                serverName="redis";
                break;
            case "mongodb":
                serverName="e10-mongo";
                break;
            case "nginx":
                serverName="weaver-e10-front";
                break;
            case "wkhtmltopdf":
                serverName="e10-base-new";
                break;

        }
        // File.list gives no order, so when several packages share the prefix, which one is chosen
        // is not fixed.
        for (String s : list) {
            if (s.startsWith(serverName + "__")) {
                String[] split = s.split("__");
                if (split.length != 2) {
                    writeLog(s + "镜像名称格式有问题");
                    return null;
                }
                imagePackage = s;
                imageName = split[0];
                imageTag = split[1].replace(".tar", "");
                break;
            }
        }
        Map<String, String> map = new HashMap<>();
        map.put("imagePackage", imagePackage);
        map.put("imageName", imageName);
        map.put("imageTag", imageTag);
        return map;
    }

    /**
     * Installs Redis on every planned node in parallel. The first row's machine is the main
     * machine that every other node replicates from, and more than one row makes installRedis add
     * sentinels. When every node succeeds and the config mode is cluster, a Redis Cluster is then
     * created across them. Returns false when any node failed.
     */
    public Boolean installRedisCluster(String taskId, String serverName, List<Map<String, Object>> installPlan) {
        Boolean succ = true;
        boolean isCluster=installPlan.size()!=1;
        String Id = (String) installPlan.get(0).get("machine_id");
        MachineInfo Mainmachine = MachineInfoManager.getInstance().getMachineInfoById(Id);
        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        // filled concurrently by the pool threads
        List<Boolean> installResult = Collections.synchronizedList(new ArrayList<>());
        Integer redistatus=4;
        for (Map<String, Object> map : installPlan) {
            redistatus = (Integer) map.get("status");
            // A status-4 row returns success at once. Rows from installByContainer never have
            // status 4.
            if (redistatus != null && redistatus == 4) {
                writeLog(serverName + "已安装过，跳过");
                return succ;
            }
            executorService.submit(() -> {
                // The initial true keeps the list non-empty; only an explicit false fails the
                // service.
                installResult.add(true);
                try {
                    String sName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String serverPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    String installPath = (String) map.get("install_path");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");
                    // Reads redis_mode from the task config. A blank value means standalone for
                    // one node and sentinel for more.
                    String redistype1 = InstallConfigUtil.getConfig(taskId, "redis_mode");
                    if(redistype1==null || redistype1.equalsIgnoreCase("")) {
                        if (installPlan.size() == 1) {
                            redistype1 = "standalone";
                        } else {
                            redistype1 = "sentinel";
                        }
                    }
                    // 安装单机版本
                    if (status != null && status == 4) {
                        writeLog(sName + "已安装过，跳过");
                    } else if (redistype1.equalsIgnoreCase("standalone")  ) {
                        // standalone and sentinel make the same call: whether sentinels are added
                        // depends on the node count passed as isCluster, not on the mode. A mode
                        // other than these three installs nothing and counts as a success.
                        installResult.add(installRedis(taskId, installPath, serverPort, machineId, imagePackage, imageName, imageTag, isCluster, Mainmachine).isSuccess());
                    } else if (redistype1.equalsIgnoreCase("sentinel")) { //安装哨兵
                        installResult.add(installRedis(taskId, installPath, serverPort, machineId, imagePackage, imageName, imageTag, isCluster, Mainmachine).isSuccess());
                    } else if(redistype1.equalsIgnoreCase("cluster")) { //安装 cluster集群版本
                        // Cluster mode runs two instances per machine through installRediscluster.
                        installResult.add(installRediscluster(taskId, installPath, serverPort, machineId, imagePackage, imageName, imageTag,Mainmachine).isSuccess());
                    }
                } catch (Exception e) {
                    installResult.add(false);
                    writeLog("redis安装出现异常：" + XcUtils.getExceptionString(e));
                } finally {
                    latch.countDown();
                }
            });
        }

        try {
            // A timed-out await is ignored; unfinished nodes have only their initial true in the
            // list.
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        if (!installResult.contains(false)) { //安装完成后再配置
            // The mode is read again with a default for null only. A blank value does not equal
            // cluster either, so the outcome matches the threads' default.
            String redistype=InstallConfigUtil.getConfig(taskId, "redis_mode");
            if(redistype==null) {
                if (installPlan.size() == 1) {
                    redistype = "standalone";
                } else {
                    redistype = "sentinel";
                }
            }
            // Builds redis-cli --cluster create from both instances of every machine, on port and
            // port+1, with one replica per master. Rows on A and B with port 7000 give A:7000
            // A:7001 B:7000 B:7001. redis-cli needs at least three masters, so with one replica
            // each this requires three or more machines.
            if (redistype.equalsIgnoreCase("cluster") ) {
                Map aroundConfig0 = installPlan.get(0);
                String server_port = String.valueOf(aroundConfig0.get("server_port"));
                String machineId = (String) aroundConfig0.get("machine_id");
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                String passWordByType =getPassWordByType("redis");
                // echo yes answers redis-cli's confirmation prompt.
                String innerCmd = "echo yes|redis-cli -a " + shellQuote(passWordByType) + " -p " + shellQuote(server_port) + " --cluster create ";
                for (Map<String, Object> map : installPlan) {
                    String serverPort = (String) map.get("server_port");
                    String machineId1 = (String) map.get("machine_id");
                    MachineInfo machineInfo1 = MachineInfoManager.getInstance().getMachineInfoById(machineId1);
                    innerCmd = innerCmd + " " + shellQuote(machineInfo1.getIp() + ":" + serverPort) + " " + shellQuote(machineInfo1.getIp() + ":" + (Integer.valueOf(serverPort) + 1));
                }
                innerCmd = innerCmd + " --cluster-replicas 1";
                // The whole inner command is single-quoted as one sh -c argument. It runs in the
                // redis container on the first row's machine, and locally when that machine is the
                // master monitor.
                String cmd = "docker exec -i redis " + " /bin/sh -c " + shellQuote(innerCmd);
                writeLog("dockerInstall", "", "redis cluster集群配置  " + cmd);
                boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                XcShellResult xcShellResult;
                if (isMonitorMaster) {
                    xcShellResult = XcShellUtils.doLinuxShell(cmd);
                } else {
                    xcShellResult = XcShellUtils.doLinuxShellRemote2(machineInfo.getIp(), cmd);
                }
                writeLog("dockerInstall", "", "redis cluster集群配置  结果：" + xcShellResult.getResult());
                // Only the shell result's success flag decides the outcome; the output is only
                // logged.
                if (!xcShellResult.isSuccess()) {
                    succ = false;
                }
            }
        } else {
            succ = false;
        }
        return succ;
    }

    /**
     * 生成redis配置文件内容
     */
    private String redisconf(String password, String port,String slave,String iscluster) {
        // Builds the redis.conf text. The password fills both requirepass and masterauth, so
        // replicas can authenticate to the master. A slaveof line is added only when slave is
        // non-null, in the form ip port. save "" and appendonly no turn off both kinds of
        // persistence. flushdb, flushall, keys, debug and shutdown are renamed to an empty name,
        // which disables them.
        String redisconf= "# General\n" +
                "daemonize no\n" +
                "pidfile \"/data/"+port+".pid\"\n" +
                "dir \"/data\"\n" +
                "port "+port+"\n" +
                "bind 0.0.0.0\n" +
                "timeout 720\n" +
                "tcp-keepalive 0\n" +
                "tcp-backlog 1024\n" +
                "loglevel notice\n" +
                "logfile \"/data/redis.log\"\n" +
                "syslog-enabled yes\n" +
                "syslog-ident \"redis_6379\"\n" +
                "syslog-facility user\n" +
                "databases 16\n" +
                "\n" +
                "# Snapshotting\n" +
                "# # save 900 1\n" +
                "# # save 300 10\n" +
                "# # save 60 10000\n" +
                " save \"\"\n" +
                "stop-writes-on-bgsave-error yes\n" +
                "rdbcompression yes\n" +
                "rdbchecksum yes\n" +
                "dbfilename \"dump.rdb\"\n" +
                "\n" +
                "# Replication\n" +
                "replica-serve-stale-data yes\n" +
                "replica-read-only yes\n" +
                "repl-disable-tcp-nodelay no\n" +
                "replica-priority 100\n" +
                "min-replicas-max-lag 10\n" +
                "masterauth \""+password+"\"\n" +
                "# Cluster\n" +
                "cluster-enabled "+iscluster+"\n" +
                "# Security\n" +
                "requirepass \""+password+"\"\n"+
                "rename-command flushdb ''\n" +
                "rename-command flushall ''\n" +
                "rename-command keys ''\n" +
                "rename-command debug ''\n" +
                "rename-command shutdown ''\n" +
                "# Limits\n" +
                "maxclients 30000\n" +
                "maxmemory 4gb\n" +
                "maxmemory-policy allkeys-lru\n" +
                "\n"+
                (slave!=null?"slaveof "+slave:"")
                        +"\n"+
                "# Append Only Mode\n" +
                "appendonly no\n" +
                "appendfilename \"appendonly.aof\"\n" +
                "appendfsync everysec\n" +
                "no-appendfsync-on-rewrite no\n" +
                "auto-aof-rewrite-percentage 100\n" +
                "auto-aof-rewrite-min-size 64mb\n" +
                "aof-load-truncated yes\n" +
                "aof-use-rdb-preamble no\n" +
                "# Lua\n" +
                "lua-time-limit 5000\n" +
                "\n" +
                "# Slow Log\n" +
                "slowlog-log-slower-than 10000\n" +
                "slowlog-max-len 128\n" +
                "\n" +
                "# Event Notification\n" +
                "notify-keyspace-events \"xeE\"\n" +
                "\n" +
                "# Advanced\n" +
                "hash-max-ziplist-entries 512\n" +
                "hash-max-ziplist-value 64\n" +
                "list-max-ziplist-entries 512\n" +
                "list-max-ziplist-value 64\n" +
                "set-max-intset-entries 512\n" +
                "zset-max-ziplist-entries 128\n" +
                "zset-max-ziplist-value 64\n" +
                "activerehashing yes\n" +
                "\n" +
                "client-output-buffer-limit normal 0 0 0\n" +
                "client-output-buffer-limit replica 256mb 64mb 60\n" +
                "client-output-buffer-limit pubsub 32mb 8mb 60\n" +
                "hz 10\n" +
                "aof-rewrite-incremental-fsync yes\n" +
                "# Generated by CONFIG REWRITE\n" +
                "" ;
        return redisconf;
    }

    /**
     * Builds sentinel.conf. The sentinel listens on sentinelport and watches mymaster at slave,
     * given as ip port, with a quorum of 2, so two sentinels must agree before a failover.
     */
    private String redissentinelconf(String password, String sentinelport,String slave) {
        String redisconf = "port "+sentinelport+"\n" +
                "dir /data\n" +
                "sentinel monitor mymaster "+slave+" 2\n" +
                "sentinel auth-pass mymaster "+password+"\n" +
                "sentinel down-after-milliseconds mymaster 5000\n" +
                "sentinel parallel-syncs mymaster 1\n" +
                "sentinel failover-timeout mymaster 180000\n" +
                "sentinel deny-scripts-reconfig yes\n";
        return redisconf;
}

    /**
     * 安装Redis
     */
    public JsonResponse installRedis(String taskId,String installPath, String serverPort,String machineId, String imagePackage, String imageName, String imageTag,boolean isCluster,MachineInfo Mainmachine) {
        // Installs one Redis node and, in cluster mode, a sentinel beside it. In cluster mode
        // redis-server moves to serverPort+20000 and the sentinel takes serverPort, so 6379 gives
        // redis on 26379 and the sentinel on 6379. The main machine's node has no slaveof line;
        // every other node replicates mainIp and mainport.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String mkdir="mkdir -p " + shellQuote(installPath +"/redisdata");
        doLinux(machineId,mkdir,"");
        JsonResponse jsonResponse=loadImages(taskId,machineId,imagePackage);
        if (jsonResponse!=null){
            return jsonResponse;
        }
        String mainport=serverPort;
        if (isCluster){
            mainport=String.valueOf(Integer.valueOf(serverPort)+20000);
        }
        String passwordByType = getPassWordByType("redis");
        String redisconf="";
        String slaveof=Mainmachine.getIp()+" "+mainport;
        if (machineId.equals(Mainmachine.getId())){
            slaveof=null;
        }
        redisconf=redisconf(passwordByType,mainport,slaveof,"no");
        // An IPv6 address adds :: to the bind line, and an ARM machine appends ignore-warnings
        // ARM64-COW-BUG.
        if (isIpv6(machineInfo.getIp())){
            redisconf=redisconf.replace("bind 0.0.0.0","bind 0.0.0.0 ::");
        }
        if (SystemUtil.isArm(machineId)){
            redisconf+="ignore-warnings ARM64-COW-BUG\n";
        }

        // 通过cat命令生成redis配置文件
        String cmd = "cat >" + shellQuote(installPath + "/redis.conf") + "<<EOF\n" + redisconf + "EOF";
        // The here-document delimiter EOF is unquoted, so the remote shell expands $ and
        // backquotes inside the config text, including inside the password.
        String output = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
        //记录模块执行日志（配置内容含密码，不写入日志）
        writeLog("dockerInstall", "", machineInfo.getIp()+"执行命令："+ "cat >" + installPath + "/redis.conf");
        writeLog("dockerInstall", "", "结果："+ output);
        // chmod 666 lets the container's user read the mounted file.
        cmd = "chmod 666 " + shellQuote(installPath + "/redis.conf");
        output = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);

        String saveCmd="";
        String dockerRun="docker run -e TZ=Asia/Shanghai --restart=always -d --name redis  --net host --privileged=true -v [installPath]/redis.conf:/data/redis.conf   -v [installPath]/redisdata:/data  registry.example/e10/[imageName]:[imageTag]  redis-server /data/redis.conf";
        String dockerRunsentinel="docker run -e TZ=Asia/Shanghai --restart=always -d --name redis-sentinel --net host --privileged=true -v [installPath]/sentinel.conf:/data/sentinel.conf registry.example/e10/[imageName]:[imageTag] redis-sentinel /data/sentinel.conf";
        // On ARM the registry prefix is dropped from the commands and e10- is dropped from the
        // image name.
        if (SystemUtil.isArm(machineId)){
            dockerRun=dockerRun.replace("registry.example/e10/","");
            dockerRunsentinel=dockerRunsentinel.replace("registry.example/e10/","");
            imageName=imageName.replace("e10-","");
        }
        // The template has no [serverPort]. With host networking, the port comes from the port
        // line in redis.conf.
        cmd = dockerRun
                .replace("[installPath]", shellQuote(installPath))
                .replace("[serverPort]", mainport)
                .replace("[imageName]", shellQuote(imageName))
                .replace("[imageTag]", shellQuote(imageTag));

        // Any old redis container is removed first, so the name is free for docker run.
        output =doLinux(machineId,"docker rm -f redis","");
        writeLog("dockerInstall", "", machineInfo.getIp()+" docker rm -f redis 删除结果："+ output);
        saveCmd+=cmd;
        writeLog("dockerInstall", "", machineInfo.getIp()+"开始执行命令："+ cmd);
        output =doLinux(machineId,cmd,"");
        writeLog("dockerInstall", "", machineInfo.getIp()+"执行结果："+ output);
        String servername="redis";
        // Cluster mode adds a sentinel. Brackets are stripped from the main IP, so an address
        // written as [addr] reaches sentinel.conf bare.
        if (isCluster){
            servername="redis_redis-sentinel";
            String sentinelport=serverPort;
            slaveof=Mainmachine.getIp().replace("[","").replace("]","")+" "+mainport;
            String redissentinelconf=redissentinelconf(passwordByType,sentinelport,slaveof);
            cmd = "cat >" + shellQuote(installPath + "/sentinel.conf") + "<<EOF\n" + redissentinelconf + "EOF";
            output = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
            //记录模块执行日志（配置内容含密码，不写入日志）
            writeLog("dockerInstall", "", machineInfo.getIp()+"执行命令："+ "cat >" + installPath + "/sentinel.conf");
            writeLog("dockerInstall", "", "结果："+ output);
            cmd = "chmod 666 " + shellQuote(installPath + "/sentinel.conf");
            output = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);

            cmd = dockerRunsentinel
                    .replace("[installPath]", shellQuote(installPath))
                    .replace("[sentinelport]", sentinelport)
                    .replace("[imageName]", shellQuote(imageName))
                    .replace("[imageTag]", shellQuote(imageTag));
            output =doLinux(machineId,"docker rm -f redis-sentinel","");
            writeLog("dockerInstall", "", machineInfo.getIp()+" docker rm -f redis-sentinel 删除结果："+ output);
            writeLog("dockerInstall", "", machineInfo.getIp()+"开始执行命令："+ cmd);
            // Commands are joined with ; for the saved run script.
            saveCmd+=";";
            saveCmd+=cmd;
            output =doLinux(machineId,cmd,"");
            writeLog("dockerInstall", "", "结果："+ output);
        }


        try {
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            // The name redis_redis-sentinel becomes redis redis-sentinel inside saveRunScript, so
            // the generated start, stop and restart scripts act on both containers in one docker
            // command.
            saveRunScript(servername, ip, saveCmd, installPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Once the image has loaded, the method reports success; the docker output and container
        // startup are not checked.
        return successed(true);
    }

    /**
     * 安装RedisCluster
     */
    public JsonResponse installRediscluster(String taskId,String installPath, String serverPort,String machineId, String imagePackage, String imageName, String imageTag,MachineInfo Mainmachine) {
        // Runs two cluster-enabled Redis instances on one machine, on serverPort and serverPort+1.
        // Each has its own directory redis<port> mounted as /data, so 7000 gives redis7000 and
        // redis7001, in containers named redis and rediscluster. No slaveof is set; roles are
        // assigned later by redis-cli --cluster create.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String mkdir="mkdir -p " + shellQuote(installPath +"/redis"+serverPort);
        String serverPort1=String.valueOf(Integer.valueOf(serverPort)+1);
        doLinux(machineId,mkdir,"");
        mkdir="mkdir -p " + shellQuote(installPath +"/redis"+serverPort1);
        doLinux(machineId,mkdir,"");
        JsonResponse jsonResponse=loadImages(taskId,machineId,imagePackage);
        if (jsonResponse!=null){
            return jsonResponse;
        }
        String passwordByType = getPassWordByType("redis");
        String redisconf="";

        // The first instance's config has cluster-enabled yes and no slaveof line.
        redisconf=redisconf(passwordByType,serverPort,null,"yes");
        if (isIpv6(machineInfo.getIp())){
            redisconf=redisconf.replace("bind 0.0.0.0","bind 0.0.0.0 ::");
        }
        if (SystemUtil.isArm(machineId)){
            redisconf+="ignore-warnings ARM64-COW-BUG\n";
        }

        // 通过cat命令生成redis配置文件
        String cmd = "cat >" + shellQuote(installPath + "/redis"+serverPort+"/redis.conf") + "<<EOF\n" + redisconf + "EOF";
        String output = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
        //记录模块执行日志（配置内容含密码，不写入日志）
        writeLog("dockerInstall", "", machineInfo.getIp()+"执行命令："+ "cat >" + installPath + "/redis"+serverPort+"/redis.conf");
        writeLog("dockerInstall", "", "结果："+ output);

        // The second instance gets its own config for serverPort+1, with the same IPv6 and ARM
        // adjustments.
        redisconf=redisconf(passwordByType,serverPort1,null,"yes");
        if (isIpv6(machineInfo.getIp())){
            redisconf=redisconf.replace("bind 0.0.0.0","bind 0.0.0.0 ::");
        }

        if (SystemUtil.isArm(machineId)){
            redisconf+="ignore-warnings ARM64-COW-BUG\n";
        }

        // 通过cat命令生成redis配置文件
        cmd = "cat >" + shellQuote(installPath + "/redis"+serverPort1+"/redis.conf") + "<<EOF\n" + redisconf + "EOF";
        output = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
        //记录模块执行日志（配置内容含密码，不写入日志）
        writeLog("dockerInstall", "", machineInfo.getIp()+"执行命令："+ "cat >" + installPath + "/redis"+serverPort1+"/redis.conf");
        writeLog("dockerInstall", "", "结果："+ output);

        cmd = "chmod 666 " + shellQuote(installPath + "/redis"+serverPort+"/redis.conf");
        output = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
        cmd = "chmod 666 " + shellQuote(installPath + "/redis"+serverPort1+"/redis.conf");
        output = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);
        String saveCmd="";
        // One template serves both containers; [redis] becomes the container name.
        String dockerRun="docker run -e TZ=Asia/Shanghai --restart=always -d --name [redis]  --net host --privileged=true -v [installPath]:/data   registry.example/e10/[imageName]:[imageTag]  redis-server /data/redis.conf";
        if (SystemUtil.isArm(machineId)){
            dockerRun=dockerRun.replace("registry.example/e10/","");
            imageName=imageName.replace("e10-","");
        }
        cmd = dockerRun
                .replace("[installPath]", shellQuote(installPath+"/redis"+serverPort))
                .replace("[serverPort]", serverPort)
                .replace("[imageName]", shellQuote(imageName))
                .replace("[imageTag]", shellQuote(imageTag))
                .replace("[redis]", "redis");

        // Each container name is freed just before its run.
        output =doLinux(machineId,"docker rm -f redis","");
        writeLog("dockerInstall", "", machineInfo.getIp()+" docker rm -f redis 删除结果："+ output);
        writeLog("dockerInstall", "", machineInfo.getIp()+"开始执行命令："+ cmd);
        output =doLinux(machineId,cmd,"");
        writeLog("dockerInstall", "", machineInfo.getIp()+"执行结果："+ output);
        saveCmd+=cmd;


        cmd = dockerRun
                .replace("[installPath]", shellQuote(installPath+"/redis"+serverPort1))
                .replace("[serverPort]", serverPort1)
                .replace("[imageName]", shellQuote(imageName))
                .replace("[imageTag]", shellQuote(imageTag))
                .replace("[redis]", "rediscluster");

        output =doLinux(machineId,"docker rm -f rediscluster","");
        writeLog("dockerInstall", "", machineInfo.getIp()+" docker rm -f rediscluster 删除结果："+ output);
        writeLog("dockerInstall", "", machineInfo.getIp()+"开始执行命令："+ cmd);
        output =doLinux(machineId,cmd, "");
        writeLog("dockerInstall", "", machineInfo.getIp()+"执行结果："+ output);

        // The two commands are joined with ; and a newline for the saved run script.
        saveCmd+=";\n";
        saveCmd+=cmd;

        // Both instances must answer PING, and checkredis waits up to about 45 seconds for each
        // one.
        boolean redisstart = checkredis("redis",machineInfo.getIp(), serverPort, passwordByType);
        boolean redisclusterstart = checkredis("rediscluster",machineInfo.getIp(), serverPort1, passwordByType);
        try {
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            saveRunScript("redis_rediscluster", ip, saveCmd, installPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (redisstart&&redisclusterstart){
            return successed(true);
        }
        // Reports successed(false) rather than failed when an instance did not answer.
        return successed(false);
    }

    /**
     * Polls redis-cli ping inside the named container up to 3 times, sleeping 15 seconds before
     * each try. It returns true on the first reply containing PONG. A PONG on the second try
     * leaves i at 2 and returns true; three misses bring i to 0 and return false.
     */
    private boolean checkredis(String servername,String ip,String port,String password) {
        //判断服务是否启动成功
        int i = 3;
        // The password sits inside the single-quoted sh -c text without any quoting of its own.
        String cmd = "docker exec -i "+servername+"  /bin/sh -c 'redis-cli -a "+password+" -p " + port + " ping'";
        XcShellResult rs;
        do {
            writeLog("dockerInstall", "", ip+"等待"+servername+"启动成功...");
            try {
                TimeUnit.SECONDS.sleep(15);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rs = XcShellUtils.doLinuxShellRemote2(ip, cmd);
            if (rs.getResult().contains("PONG")) {
                break;
            }
            i--;
        } while (i > 0);

        if (i == 0){
            writeLog("dockerInstall", "", ip+"等待"+servername+"启动失败...");
            return false;
        }
        return true;
    }

    /**
     * Saves the run command and generated start, stop and restart scripts under
     * around_config/script/<serverType>/<ip>/ locally. It then copies them into installPath on the
     * target and makes the scripts executable. Blank arguments are only logged, not rejected, and
     * any exception is logged and swallowed, so a failure here never stops an install.
     */
    public void saveRunScript(String serverType, String ip,String script, String installPath) {
        try{
            LogUtil.writeLog("saveRunScript", "", "保存运行脚本 " + serverType);
            if(StringUtils.isBlank(serverType)){
                LogUtil.writeLog("saveRunScript", "", "serverType为空");
            }
            if(StringUtils.isBlank(ip)){
                LogUtil.writeLog("saveRunScript", "", "ip为空");
            }
            if(StringUtils.isBlank(script)){
                LogUtil.writeLog("saveRunScript", "", "script为空");
            }
            String savePath=InstallConstant.PACKAGE_PATH+"around_config"+File.separator+"script"+File.separator+serverType+File.separator+ip+File.separator+"run.txt";
            String startPath=InstallConstant.PACKAGE_PATH+"around_config"+File.separator+"script"+File.separator+serverType+File.separator+ip+File.separator+"start.sh";
            String stopPath=InstallConstant.PACKAGE_PATH+"around_config"+File.separator+"script"+File.separator+serverType+File.separator+ip+File.separator+"stop.sh";
            String restartPath=InstallConstant.PACKAGE_PATH+"around_config"+File.separator+"script"+File.separator+serverType+File.separator+ip+File.separator+"restart.sh";
            // Underscores become spaces, so one script can act on several containers, as with
            // redis_redis-sentinel.
            String servername=serverType.replace("_"," ");

            XcUtils.writeContent2File(savePath,script);
            LogUtil.writeLog("saveRunScript", "", savePath+ "保存运行脚本" + script);
            // The template checks the user. Run as root while another user is configured, it
            // re-runs itself through sudo as that user; otherwise only the configured user may run
            // it.
            String scriptTemplate = "#!/bin/bash\n" +
                    "\n" +
                    "ALLOWED_USER=\"your_username\"\n" +
                    "\n" +
                    "CURRENT_USER=$(whoami)\n" +
                    "\n" +
                    "if [ \"$ALLOWED_USER\" != \"root\" ] && [ \"$CURRENT_USER\" = \"root\" ]; then\n" +
                    "    echo \"Switching to configured user: $ALLOWED_USER\"\n" +
                    "    exec sudo -u \"$ALLOWED_USER\" \"$0\" \"$@\"  \n" +
                    "\n" +
                    "elif [ \"$ALLOWED_USER\" = \"root\" ] && [ \"$CURRENT_USER\" != \"root\" ]; then\n" +
                    "    echo \"Error: This script is configured to be run only by the root user!\"\n" +
                    "    exit 1\n" +
                    "\n" +
                    "elif [ \"$CURRENT_USER\" != \"$ALLOWED_USER\" ]; then\n" +
                    "    echo \"Error: Only user '$ALLOWED_USER' is permitted to execute this script!\"\n" +
                    "    exit 1\n" +
                    "fi\n" +
                    "\n" +
                    "echo \"Starting elasticsearch container...\"\n" +
                    "docker start elasticsearch\n" +
                    "\n" +
                    "if [ $? -eq 0 ]; then\n" +
                    "    echo \"elasticsearch container started successfully!\"\n" +
                    "else\n" +
                    "    echo \"Failed to start elasticsearch container. Please check...\"\n" +
                    "    exit 1\n" +
                    "fi\n";

            //修改user
            String user=XcShellUtils.whoAmI(ip);
            // In the template, the word elasticsearch is the placeholder for the container names,
            // and your_username is the placeholder for the remote whoami result.
            scriptTemplate=scriptTemplate.replace("elasticsearch",servername).replace("your_username",user);
            // start.sh is the template unchanged, since each replacement here swaps a phrase for
            // itself. stop.sh and restart.sh swap the verb and the messages to stop and restart.
            XcUtils.writeContent2File(startPath, scriptTemplate.replace("Starting","Starting").replace("docker start","docker start").replace("to start","to start").replace("container started","container started"));
            XcUtils.writeContent2File(stopPath, scriptTemplate.replace("Starting","Stopping").replace("docker start","docker stop").replace("to start","to stop").replace("container started","container stopped"));
            XcUtils.writeContent2File(restartPath, scriptTemplate.replace("Starting","Restarting").replace("docker start","docker restart").replace("to start","to restart").replace("container started","container restarted"));
            // Copies run.txt and the three scripts into installPath on the target.
            XcShellUtils.sendFileRemote(ip, savePath, installPath);
            XcShellUtils.sendFileRemote(ip, startPath, installPath);
            XcShellUtils.sendFileRemote(ip, stopPath, installPath);
            XcShellUtils.sendFileRemote(ip, restartPath, installPath);
            // chmod runs inside installPath, where the three scripts were just copied.
            XcShellUtils.doLinuxShellRemote(ip, "cd "+ shellQuote(installPath)+";chmod +x start.sh stop.sh restart.sh");
        }catch (Exception e){
            LogUtil.writeLog("saveRunScript", "", "保存运行脚本失败" + XcUtils.getExceptionString(e));
        }
    }

    /**
     * Installs Elasticsearch on every planned node in parallel, then pushes indexes through the
     * first node. Each node gets a 1-based number, used as es-node-N. Returns false when any node
     * failed or the index push failed.
     */
    public Boolean installElasticsearchCluster(String taskId,String serverName,List<Map<String,Object>> installPlan) {
        Boolean succ = false;
        boolean isCluster =  installPlan.size()!=1;
        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        writeLog("开始安装elasticsearch:"+installPlan.stream().map(m-> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(MachineInfo::getIp).collect(Collectors.joining(",")));
        // Results are keyed by node IP, under a lock on the map. Two rows on one IP share one
        // entry, and the last writer wins.
        HashMap<String, Boolean> installResult = new HashMap<>();
        Integer index = 0;
        for (Map<String,Object> map : installPlan){
            Integer currentIndex = index;
            index+=1;
            // finalIndex is this row's 1-based position, captured for its task.
            Integer finalIndex = index;
            executorService.submit(()->{
                boolean success = false;
                String itemIp = "";
                try {
                    String itemServerName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String itemInstallPath = (String) map.get("install_path");
                    String itemServerPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    itemIp = machineInfo.getIp();
                    if (status!=null&&status==4){
                        writeLog(itemServerName+"已安装过，跳过");
                        success = true;
                    }else {
                        success = installElasticsearch(taskId,finalIndex,itemInstallPath,itemServerPort, itemIp,machineId, imageName, imageTag,imagePackage, isCluster, installPlan);
                    }
                } catch (Exception ex) {
                    writeLog("Elasticsearch安装出现异常："+XcUtils.getExceptionString(ex));
                }finally {
                    // record the result before releasing the latch so the waiting thread sees it
                    synchronized (installResult) {
                        installResult.put(itemIp,success);
                    }
                    latch.countDown();
                }
            });
        }
        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            writeLog("Elasticsearch安装时间过长，退出");
            e.printStackTrace();
        }
        executorService.shutdown();
        // A node that had not finished when the wait ended has no entry, so it does not count as a
        // failure.
        synchronized (installResult) {
            succ =  !installResult.containsValue(false);
        }
        Map<String, Object> map = installPlan.get(0);
        String serverPort = (String) map.get("server_port");
        String installPath = (String) map.get("install_path");
        String ip = MachineInfoManager.getInstance().getMachineInfoById((String) map.get("machine_id")).getIp();
        // For a cluster, the first node's _cluster/health output is only logged; it does not
        // change the result.
        if (succ&&isCluster){
            try {
                String passWordByType = getPassWordByType("elasticsearch");
                writeLog("dockerInstall","","es集群安装结果："+XcShellUtils.doLinuxShellRemote(ip,"curl -u elastic:"+passWordByType+"  http://{ip}:{port}/_cluster/health?pretty".replace("{ip}",ip).replace("{port}",shellQuote(serverPort))));
            } catch (Exception e) {
                writeLog("dockerInstall","","es集群安装结果："+XcUtils.getExceptionString(e));
            }
        }
        if (succ){
            try {
                String passWordByType = getPassWordByType("elasticsearch");
                // pushEsIndex decides the final result once all nodes are up. A RuntimeException
                // there returns false.
                succ = pushEsIndex(ip,serverPort,installPath,"elastic",passWordByType);
                LogUtil.writeLog("dockerInstall","","elasticsearch索引创建结果"+succ);
            } catch (RuntimeException e) {
                LogUtil.writeLog("dockerInstall","","elasticsearch索引创建失败"+XcUtils.getExceptionString(e));
                return false;
            }
        }
        return succ;
    }


    /**
     * Installs one Elasticsearch node. An old container is removed, and any existing certs, config
     * and data are moved into a bak<yyyyMMddHHmmss> folder, so the node starts with empty data. A
     * per-node my_elasticsearch.yml is built locally from the around_config template for single or
     * cluster mode and sent with log4j.properties and every cert. The container is then started
     * and its port polled.
     */
    public Boolean installElasticsearch(String taskId,Integer index,String installPath, String serverPort, String ip, String machineId,String imageName,String tag,String package_,Boolean isCluster,List<Map<String, Object>> installPlan) {
        if (StringUtils.isBlank(installPath)) {
            writeLog("dockerInstall","","es安装地址不能为空"+installPath);
            return false;
        }
        String del = doLinux(machineId, "docker rm -f elasticsearch", "");
        writeLog("dockerInstall","",ip+" docker rm -f elasticsearch 删除结果："+del);
        // The backup folder name carries the current time to the second, so reruns do not collide.
        String bakDir = "bak"+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        doLinux(machineId, "mkdir -p " + shellQuote(installPath + File.separator+bakDir), "");
        doLinux(machineId, "mkdir -p " + shellQuote(installPath + File.separator+"/logs"), "");
        doLinux(machineId, "mv " + String.join(" ", shellQuote(installPath + File.separator+ "certs"), shellQuote(installPath + File.separator+ "config"), shellQuote(installPath + File.separator+ "data")) + " " + shellQuote(installPath + File.separator+bakDir) , "");
        String confPath = InstallConstant.PACKAGE_PATH + File.separator + "around_config";
        JsonResponse jsonResponse1 = loadImages(taskId, machineId, package_);
        if (jsonResponse1!=null) {
            writeLog("dockerInstall","","加载es基础镜像失败"+jsonResponse1);
            return false;
        }
        // Both modes build the yml from the same template; they differ in which keys are added.
        if (isCluster){
            Map<String, Object> map = installPlan.get(0);
            String masterServerPort = (String) map.get("server_port");
            String masterMachineId = (String) map.get("machine_id");
            String serverType = (String) map.get("server_type");
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(masterMachineId);
            String masterIp = machineInfo.getIp();
            // 集群安装
            String ips = "[" + installPlan.stream().map(m-> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(i->{
                return  ("\"" + i.getIp() + "\"");
            }).collect(Collectors.joining(","))+"]";
            String dir = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "elasticsearch" + File.separator + "elasticsearch" + ip.replace(".", "");
            String yml = dir + File.separator + "my_elasticsearch.yml";
            new File(dir).mkdirs();
            XcUtils.copyFile(confPath + File.separator + "my_elasticsearch.yml", dir);
            ArrayList<String> listByLine = XcUtils.getListByLine(yml);
            ArrayList<String> clusterConfigList = new ArrayList<>();
            // 集群节点共享的配置
            clusterConfigList.add("cluster.name: es-cluster");
            // These eight settings are placed at the top of the file. The first row's IP is the
            // initial master node.
            clusterConfigList.add("node.name: es-node-"+index);
            clusterConfigList.add("node.master: true");
            clusterConfigList.add("node.data: true");
            clusterConfigList.add("discovery.type: zen");
            clusterConfigList.add("cluster.initial_master_nodes: "+ masterIp );
            clusterConfigList.add("discovery.zen.ping.unicast.hosts: "+ips);
            clusterConfigList.add("ingest.geoip.downloader.enabled: false");
            listByLine.addAll(0,clusterConfigList);
            Boolean hasPort = false;
            Boolean hasXpack = false;
            Boolean transport = false;
            // Existing http.port, xpack.ml.enabled and transport.host lines are replaced in place.
            // For around_server rows, action.auto_create_index is opened to all index names.
            for (int i = 0; i < listByLine.size(); i++) {
                if (listByLine.get(i).contains("http.port")) {
                    listByLine.set(i, "http.port: " + serverPort);
                    hasPort = true;
                }
                if (listByLine.get(i).contains("xpack.ml.enabled")) {
                    listByLine.set(i, "xpack.ml.enabled: false");
                    hasXpack= true;
                }
                if (listByLine.get(i).contains("transport.host")) {
                    listByLine.set(i, "transport.host: "+ip);
                    transport= true;
                }
                if (listByLine.get(i).contains("action.auto_create_index") && "around_server".equals(serverType)) {
                    listByLine.set(i, "action.auto_create_index: \".*\"");
                }
            }
            // Missing keys are inserted at positions 3, 4 and 5, which lie inside the block placed
            // at the top above.
            if (!hasPort) {
                listByLine.add(3, "http.port: " + serverPort);
            }
            if (!hasXpack) {
                listByLine.add(4, "xpack.ml.enabled: false");
            }
            if (!transport) {
                listByLine.add(5, "transport.host: "+ip);
            }
            try {
                XcUtils.writeContent2File(yml, listByLine);
            } catch (IOException e) {
                e.printStackTrace();
                writeLog("dockerInstall", "", "写出" + yml + "失败" + XcUtils.getExceptionString(e));
                return false;
            }
            sendFile(machineId, "my_elasticsearch.yml", dir, installPath + File.separator + "config");
        }else {
            // Single mode adds no cluster or transport settings; server_type still comes from the
            // first row.
            Map<String, Object> map = installPlan.get(0);
            String serverType = (String) map.get("server_type");
            writeLog("dockerInstall","",ip+"es单机设置");
            // 单机配置
            String dir = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "elasticsearch" + File.separator + "elasticsearch" + ip.replace(".", "");
            String yml = dir + File.separator + "my_elasticsearch.yml";
            new File(dir).mkdirs();
            XcUtils.copyFile(confPath + File.separator + "my_elasticsearch.yml", dir);
            ArrayList<String> listByLine = XcUtils.getListByLine(yml);
            Boolean hasXpack = false;
            Boolean hasPort = false;
            for (int i = 0; i < listByLine.size(); i++) {
                if (listByLine.get(i).contains("xpack.ml.enabled")) {
                    listByLine.set(i, "xpack.ml.enabled: false");
                    hasXpack= true;
                }
                if (listByLine.get(i).contains("http.port")) {
                    listByLine.set(i, "http.port: " + serverPort);
                    hasPort= true;
                }

                if (listByLine.get(i).contains("action.auto_create_index") && "around_server".equals(serverType)) {
                    listByLine.set(i, "action.auto_create_index: \".*\"");
                }
            }
            // xpack is inserted before the port: inserting at 4 and then at 3 leaves http.port at
            // index 3 and xpack.ml.enabled at index 5. The template needs at least 4 lines for
            // these inserts.
            if (!hasXpack){
               listByLine.add(4,"xpack.ml.enabled: false");
            }
            if (!hasPort){
                listByLine.add(3,"http.port: " + serverPort);
            }
            try {
                XcUtils.writeContent2File(yml, listByLine);
            } catch (IOException e) {
                e.printStackTrace();
                writeLog("dockerInstall", "", "写出" + yml + "失败" + XcUtils.getExceptionString(e));
                return false;
            }
            sendFile(machineId, "my_elasticsearch.yml", dir, installPath + File.separator + "config");
        }


        // log4j.properties and every file in the local certs folder go to the node. The certs
        // folder must exist, because File.list returns null for a missing directory.
        sendFile(machineId, "log4j.properties", confPath, installPath + File.separator + "config");
        String cma = confPath + File.separator + "certs";
        File file = new File(cma);
        for (String s : file.list()) {
            sendFile(machineId, s, cma, installPath + File.separator + "certs");
        }
        String cmd = "";
        // Heap size in megabytes, from getMemForFixed.
        int xmx = new InstallAloneService().getMemForFixed("elasticsearch");
        if (isCluster){
            // The cluster command sets no port, so each node takes http.port and transport.host
            // from its yml. The single-node command also passes the port through
            // ELASTICSEARCH_PORT_NUMBER.
            cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d  --privileged --name elasticsearch --network=host " +
                    "-e ELASTICSEARCH_HEAP_SIZE='"+xmx+"m' -e ELASTICSEARCH_PASSWORD=\"[password]\" " +
                    "-e ELASTICSEARCH_ENABLE_SECURITY=\"true\" -e ELASTICSEARCH_ENABLE_REST_TLS=false " +
                    "-e ELASTICSEARCH_SKIP_TRANSPORT_TLS=\"true\" -e ELASTICSEARCH_TLS_VERIFICATION_MODE=\"certificate\" " +
                    "-e ELASTICSEARCH_TLS_USE_PEM='true' " +
                    "-e ELASTICSEARCH_NODE_CERT_LOCATION='/opt/bitnami/elasticsearch/config/certs/za-test.crt' " +
                    "-e ELASTICSEARCH_NODE_KEY_LOCATION='/opt/bitnami/elasticsearch/config/certs/za-test.key' " +
                    "-e ELASTICSEARCH_CA_CERT_LOCATION='/opt/bitnami/elasticsearch/config/certs/ca.crt' "+
                    "-v [installPath]/data:/bitnami/elasticsearch/data " +
                    "-v [installPath]/logs:/opt/bitnami/elasticsearch/logs " +
                    "-v [installPath]/config/my_elasticsearch.yml:/opt/bitnami/elasticsearch/config/my_elasticsearch.yml " +
                    "-v [installPath]/certs:/opt/bitnami/elasticsearch/config/certs " +
                    "-v [installPath]/config/log4j.properties:/opt/bitnami/elasticsearch/config/log4j2.properties " +
                    "-v [installPath]/tmp:/tmp " +
                    "registry.example/e10/[imageName]:[imageTag]";
        }else {
            cmd =  "docker run -e TZ=Asia/Shanghai --restart=always -d  --privileged --name elasticsearch  --network=host -p [serverPort]:[serverPort]  " +
                    " -e ELASTICSEARCH_PORT_NUMBER=[serverPort]  " +
                    "-e ELASTICSEARCH_HEAP_SIZE='"+xmx+"m'  -e ELASTICSEARCH_PASSWORD=\"[password]\" " +
                    "  -e ELASTICSEARCH_ENABLE_SECURITY=\"true\"  " +
                    " -e ELASTICSEARCH_ENABLE_REST_TLS=false  " +
                    " -e ELASTICSEARCH_SKIP_TRANSPORT_TLS=\"true\"  " +
                    " -e ELASTICSEARCH_TLS_VERIFICATION_MODE=\"certificate\"  " +
                    " -e ELASTICSEARCH_TLS_USE_PEM='true'  " +
                    " -e ELASTICSEARCH_NODE_CERT_LOCATION='/opt/bitnami/elasticsearch/config/certs/za-test.crt' " +
                    " -e ELASTICSEARCH_NODE_KEY_LOCATION='/opt/bitnami/elasticsearch/config/certs/za-test.key' " +
                    " -e ELASTICSEARCH_CA_CERT_LOCATION='/opt/bitnami/elasticsearch/config/certs/ca.crt' " +
                    " -v [installPath]/data:/bitnami/elasticsearch/data   " +
                    " -v [installPath]/logs:/opt/bitnami/elasticsearch/logs " +
                    "-v [installPath]/config/my_elasticsearch.yml:/opt/bitnami/elasticsearch/config/my_elasticsearch.yml   " +
                    "  -v [installPath]/certs:/opt/bitnami/elasticsearch/config/certs " +
                    "    -v [installPath]/config/log4j.properties:/opt/bitnami/elasticsearch/config/log4j2.properties " +
                    "    -v [installPath]/tmp:/tmp " +
                    "    registry.example/e10/[imageName]:[imageTag]";
        }
        if (SystemUtil.isArm(machineId)){
            // On ARM the registry prefix is dropped from the command and e10- is dropped from the
            // image name.
            cmd = cmd.replace("registry.example/e10/", "");
            imageName = imageName.replace("e10-", "");
        }
        String passWordByType = getPassWordByType("elasticsearch");
        // The password is also stored in the task config as elk_es_password.
        InstallConfigUtil.updateConfig(taskId,"elk_es_password",passWordByType);
        // Each folder is created and opened with chmod 777. The install path is then owned by the
        // user that whoami reports on the target.
        for (String path : Arrays.asList(installPath, installPath + File.separator+ "data", installPath + File.separator+ "config", installPath + File.separator+ "logs", installPath + File.separator+ "tmp")) {
            doLinux(machineId, "mkdir -p " + shellQuote(path), "");
            doLinux(machineId, "chmod -R 777 " + shellQuote(path), "");
        }
        String user = XcShellUtils.whoAmI(ip);
        doLinux(machineId,"chown -R "+user+":"+user+" "+shellQuote(installPath),"");


        // The password goes between double quotes without shellQuote; the other values are quoted.
        cmd = cmd.replace("[installPath]", shellQuote(installPath)).replace("[serverPort]", shellQuote(serverPort)).replace("[imageName]", shellQuote(imageName)).replace("[imageTag]", shellQuote(tag)).replace("[password]", passWordByType);
        // the password is masked in the log
        writeLog("dockerInstall", "", ip + "开始执行命令：" + (passWordByType.isEmpty() ? cmd : cmd.replace(passWordByType, "******")));
        // The run script is saved before the container runs.
        saveRunScript("elasticsearch",ip,cmd,installPath);
        String start = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, cmd);
        // Success means the port accepts connections within startServerSuccess's wait; 45 is
        // passed here.
        Boolean suc = XcUtils.startServerSuccess(() -> XcUtils.isPortUsing(ip, Integer.valueOf(serverPort)), "elasticsearch", machineId, 45);
        writeLog("dockerInstall", "", ip + " elasticsearch启动结果：" + start + "  " + suc);
        return suc;
    }

    /**
     * Starts a single RabbitMQ container that publishes serverPort to 5672 and 15672 to itself,
     * with admin as the default user and the typed password. It reports success without checking
     * the docker output.
     */
    public JsonResponse installRabbitmq(String installPath,String serverPort,String machineId,String imageName,String imageTag) {
        String mkdir = "mkdir -p " + shellQuote(installPath);
        doLinux(machineId, mkdir, "");
        String passWordByType = getPassWordByType("rabbitmq");
        String cmd =  "docker run --restart=always -d --name rabbitmq --privileged=true -p [serverPort]:5672 -p 15672:15672 -e RABBITMQ_DEFAULT_USER=admin -e RABBITMQ_DEFAULT_PASS=[password]  -e RABBITMQ_DEFAULT_VHOST=/  -v [installPath]:/var/lib/rabbitmq registry.example/e10/[imageName]:[imageTag]";
        if (SystemUtil.isArm(machineId)){
            cmd = cmd.replace("registry.example/e10/", "");
            imageName = imageName.replace("e10-", "");
        }
        cmd = cmd.replace("[installPath]", shellQuote(installPath)).replace("[serverPort]", shellQuote(serverPort))
                .replace("[password]",passWordByType).replace("[imageName]",shellQuote(imageName)).replace("[imageTag]",shellQuote(imageTag));
        // the password is masked in the log
        writeLog("dockerInstall", "", "开始执行命令：" + (passWordByType.isEmpty() ? cmd : cmd.replace(passWordByType, "******")));
        String result = doLinux(machineId, cmd, "");
        writeLog("dockerInstall", "", "结果：" + result);
        return successed(true);
    }

    /**
     * Installs RabbitMQ node by node in list order, not in parallel, and the first row's machine
     * hosts the node the others join. Each node gets /etc/hosts entries for every node, a config,
     * an Erlang cookie and a host-network container with a hostname derived from its IP. Later
     * nodes join the first, and the first sets a mirror-all policy. Status and steps are recorded
     * per node; the result is false when a node failed, and false is returned early on a Docker or
     * image failure.
     */
    public Boolean installRabbitmqCluster(String taskId, String serverName, List<Map<String, Object>> listmap) {
        JsonResponse jsonResponse = new JsonResponse();
        int i=0;
        boolean allSucc = true;
        for (Map<String, Object> map : listmap) {
            // i counts every row, skipped ones included, so any row that is not first in the list
            // is treated as a joining node.
            i++;
            String id = (String)map.get("id");
            String sName = (String)map.get("server_name");
            // A non-blank serverName restricts the loop to rows with that name.
            if(StringUtils.isNotBlank(serverName) && !sName.equals(serverName)) {
                continue;
            }
            Integer status = (Integer)map.get("status");
            if(status != null && status==4) {
                writeLog(sName + "已安装过，跳过");
                continue;
            }

            String installPath = (String)map.get("install_path");
            String serverPort = (String)map.get("server_port");
            String machineId = (String)map.get("machine_id");

            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();

            //安装docker
            boolean b = new InstallIdeService().installDocker(taskId,machineId,ip);
            if (!b) {
                return false;
            }

            Map<String, String> imageInfo = getImageInfo(sName, machineId);
            String imagePackage = imageInfo.get("imagePackage");
            String imageName = imageInfo.get("imageName");
            String imageTag = imageInfo.get("imageTag");


            jsonResponse = loadImages(taskId, machineId, imagePackage);
            if (jsonResponse != null) {
                return false;
            }

            // The hosts file is read once per node, before any lines are added.
            String hosts = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/hosts");
            String host = "dockermq"+ip.replace(".","");
            String cmd = "";
            String s = "";
            String mainhost = "";
            // Adds an /etc/hosts line for each node hostname the file does not already contain, so
            // every node can resolve every other node by name. A blank line is appended before
            // each new entry.
            for (int j = 0; j < listmap.size(); j++) {
                String machineid1 = (String) listmap.get(j).get("machine_id");
                MachineInfo machine1 = MachineInfoManager.getInstance().getMachineInfoById(machineid1);
                String ip1 = machine1.getIp();
                String machinehost = "dockermq"+ip1.replace(".","");
                if(j==0){
                    mainhost=machinehost;
                }
                if(!hosts.contains(machinehost))
                {
                    cmd="echo '' >> /etc/hosts";
                    s = XcShellUtils.doLinuxShellRemote(ip, cmd);
                    writeLog("dockerInstall","", ip+"开始执行命令："+cmd+s);
                    cmd="echo \"" + ip1 + " " + machinehost + "\" >> /etc/hosts";
                    s = XcShellUtils.doLinuxShellRemote(ip, cmd);
                    writeLog("dockerInstall","", ip+"开始执行命令："+cmd+s);
                }
            }
            String quotedInstallPath = shellQuote(installPath);
            String mkdir = "mkdir -p " + quotedInstallPath + "/log";
            String mkdirResult = doLinux(machineId, mkdir, "");

            // The same local 10-defaults.conf is edited for each node and then sent. A key set for
            // one node, such as the IPv6 management address, therefore stays in the file for the
            // nodes after it.
            String source = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "10-defaults.conf";
            Integer xmx = new InstallAloneService().getMemForFixed("rabbitmq");
            // The client listener takes serverPort, and the memory watermark takes the fixed size
            // in MB from getMemForFixed.
            PropUtil.putSafeProperties(source, "listeners.tcp.default", serverPort);
            PropUtil.putSafeProperties(source, "vm_memory_high_watermark.absolute", xmx+"m");
            PropUtil.putSafeProperties(source, "log.console", "true");
            if (isIpv6(ip)) {
                PropUtil.putSafeProperties(source, "management.tcp.ip", "::");
            }
            // autoheal is set only when more than one node is planned.
            if(listmap.size()>1) {
                PropUtil.putSafeProperties(source, "cluster_partition_handling", "autoheal");
            }

            // The file is sent into installPath, which the container mounts as
            // conf.d/10-defaults.conf.
            XcShellUtils.sendFileRemote(ip, source, installPath);

            // This File check and create act on the local filesystem at installPath, not on the
            // target. The target's cookie is written by the heredoc below.
            File erlang = new File(installPath + "/.erlang.cookie");
            if (!erlang.exists()) {
                try {
                    erlang.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Every node writes the same cookie text, and RabbitMQ nodes can cluster only when
            // their cookies are equal.
            cmd = "cat >" + quotedInstallPath + "/.erlang.cookie <<EOF \n<ERLANG_COOKIE>EOF";
            mkdirResult = XcShellUtils.doLinuxShellRemote(ip, cmd, "");

            // The Erlang runtime refuses a cookie file that anyone but its owner can read.
            mkdirResult = doLinux(machineId, "chmod 600 " + quotedInstallPath + "/.erlang.cookie", "");

            String passWordByType = getPassWordByType("rabbitmq");


            // Runs on host networking with the IP-derived hostname; container logs rotate at 100
            // MB, keeping ten files.
            cmd = "docker run -e TZ=Asia/Shanghai  --restart=always --name rabbitmq --net host --hostname "+host+"  --log-opt max-size=100m --log-opt max-file=10 -d  --privileged=true -e RABBITMQ_DEFAULT_USER=admin -e RABBITMQ_DEFAULT_PASS=[password]  -e RABBITMQ_DEFAULT_VHOST=/  -v [installPath]/.erlang.cookie:/var/lib/rabbitmq/.erlang.cookie -v [installPath]/10-defaults.conf:/etc/rabbitmq/conf.d/10-defaults.conf -v [installPath]:/var/lib/rabbitmq  -v  [installPath]/log:/var/log/rabbitmq  reg.vendor.example/e10/[imageName]:[imageTag]";

            if(SystemUtil.isArm(machineId)) {
                cmd = cmd.replace("reg.vendor.example/e10/","");
                imageName = imageName.replace("e10-","");
            }

            // The path is quoted, while the password, image name and tag go in as they are.
            cmd = cmd.replace("[installPath]", quotedInstallPath).replace("[serverPort]", serverPort).replace("[password]", passWordByType).replace("[imageName]", imageName).replace("[imageTag]", imageTag);
            // The old container is removed so the name is free.
            s = XcShellUtils.doLinuxShellRemote(ip, "docker rm -f rabbitmq", "");
            writeLog("dockerInstall", "", ip+" docker rm -f rabbitmq 删除结果："+s);
            // 日志中不输出密码
            writeLog("dockerInstall","", ip+"开始执行命令："+cmd.replace("RABBITMQ_DEFAULT_PASS=" + passWordByType, "RABBITMQ_DEFAULT_PASS=******"));
            saveRunScript("rabbitmq", ip, cmd, installPath);
            s = XcShellUtils.doLinuxShellRemote(ip,cmd,"");
            writeLog("dockerInstall","", "结果："+s);
            // Whether the start worked is judged by the port accepting connections.
            Boolean suc = XcUtils.startServerSuccess(
                    () -> XcUtils.isPortUsing(ip, Integer.valueOf(serverPort)), "rabbitmq", machineId);
            writeLog("dockerInstall","", ip+"rabbitmq端口访问成功");

            jsonResponse = successed(suc);

            // Each non-first node stops the app, joins the first node's cluster and starts again,
            // all inside one bash -c. A failed exit marks this node as failed.
            if(i>1)
            {
                cmd="docker exec -i rabbitmq /bin/bash -c 'rabbitmqctl stop_app && rabbitmqctl join_cluster rabbit@"+mainhost+" && rabbitmqctl start_app'";
                writeLog("dockerInstall","", ip+"开始执行命令："+cmd);
                XcShellResult rs = XcShellUtils.doLinuxShellRemote2(ip, cmd, "");
                writeLog("dockerInstall","", "结果："+rs.getResult());
                if (!rs.isSuccess()){
                    jsonResponse = successed(false);
                }
            }else{
                // The first node sets policy ha-all matching every name, which mirrors queues
                // across all nodes. The JSON is spliced into the outer single quotes with '\''
                // sequences.
                cmd="docker exec -i rabbitmq /bin/bash -c 'rabbitmqctl set_policy -p /  ha-all \"^\"  '\\''{\"ha-mode\":\"all\"}'\\'' --apply-to all'";
                writeLog("dockerInstall","", ip+"开始执行命令："+cmd);
                XcShellResult rs = XcShellUtils.doLinuxShellRemote2(ip, cmd, "");
                writeLog("dockerInstall","", "结果："+rs.getResult());
                if (!rs.isSuccess()){
                    jsonResponse = successed(false);
                }
            }

            // A node counts as a success only when the response has code 0 and data true.
            if(jsonResponse!=null && jsonResponse.getCode()==0 && Boolean.TRUE.equals(jsonResponse.getData())) {
                if (StringUtils.isNotBlank(id)) {
                    MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());
                }
                updateSuccessStep(sName+"_dockerRun", taskId, machineId);
                writeLog(sName+"-"+ip+"安装完成，结果：成功");
            }else {
                if (StringUtils.isNotBlank(id)) {
                    MicroServerManager.getInstance().updateStatus(id, InstallStatus.FAIL.getStatus());
                }
                updateFailStep(sName+"_dockerRun", taskId, machineId);
                writeLog(sName+"-"+ip+"安装完成，结果：失败");
                allSucc = false;
            }

        }

        return allSucc;
    }

    /**
     * Installs nginx on every planned node in parallel and returns false when any recorded result
     * is false. Results are keyed by IP, so rows on one machine share an entry. A node unfinished
     * when the 10-minute wait ends records nothing and does not count as a failure.
     */
    public Boolean installNginxCluster(String taskId, String serverName, List<Map<String, Object>> installPlan) {
        boolean isCluster = installPlan.size() != 1;

        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        writeLog("开始安装nginx:"+installPlan.stream().map(m-> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(MachineInfo::getIp).collect(Collectors.joining(",")));
        Map<String, Boolean> installResult = Collections.synchronizedMap(new HashMap<>());
        for (Map<String, Object> map : installPlan) {
            executorService.submit(() -> {
                boolean su = false;
                String ip = "";
                try {
                    String sName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String installPath = (String) map.get("install_path");
                    String serverPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    ip = machineInfo.getIp();
                    // A status-4 row returns from the task, and finally still records true for it.
                    if (status != null && status == 4) {
                        writeLog(sName + "已安装过，跳过");
                        su = true;
                        return;
                    }
                    // installNginx returns failed or successed and never null, so isSuccess can be
                    // read directly.
                    JsonResponse jsonResponse = installNginx(taskId, installPath, serverPort, machineId, imageName, imageTag, imagePackage);
                    su = jsonResponse.isSuccess();
                }catch (Exception e1){
                    writeLog("nginx安装出现异常"+XcUtils.getExceptionString(e1));
                }
                finally {
                    installResult.put(ip,su);
                    latch.countDown();
                }
            });
        }
        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        return !installResult.containsValue(false);
    }

    /**
     * Installs nginx on one node. The proxy config is generated and pushed first, then the image
     * is loaded, build.zip is unpacked into the build folder and the container is started on host
     * networking. Success means the port accepts connections.
     */
    public JsonResponse installNginx(String taskId, String installPath, String serverPort, String machineId, String imageName, String imageTag, String imagePackage) {

        // 创建nginx的配置文件
        boolean nginxConfig = createNginxConfig(taskId, machineId, serverPort, installPath);

            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfo.getIp();
            if (!nginxConfig) {
                return failed("nginx代理配置生成失败");
            }


            JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
            if (jsonResponse != null) {
                writeLog("dockerInstall", "", "加载nginx基础镜像失败" + jsonResponse);
                return failed("加载nginx基础镜像失败");
            }

        String source = InstallConstant.ECOLOGY_PROJECT + File.separator + "build.zip";

        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid("e10-front", taskId);

        String buildPath = "";
        if (ObjectUtils.isNotEmpty(mapList)) {
            // The build folder is e10-front's install path plus nginx when e10-front is planned,
            // otherwise nginx's own path, as in generateRunCommands.
            buildPath = (String) mapList.get(0).get("installPath") + File.separator + "nginx";
        } else {
            buildPath = installPath;
        }

        String mkdir = "mkdir -p " + shellQuote(installPath)+"/logs";
        XcShellUtils.doLinuxShellRemote(ip,mkdir);

        // A false result from unpacking build.zip ends with a failure before any container runs.
        boolean b = unZipPackage(InstallConstant.ECOLOGY_PROJECT + File.separator, "build.zip", buildPath, machineId, machineId);
        writeLog("dockerInstall", "", "build文件发送结果：" + b);
            if (!b) {
                return failed("build文件发送失败");
            }

            // The NFS host path defaults to /nfs/data.
            String nfsPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nfsPath");
            if (StrUtil.isBlank(nfsPath)) {
                nfsPath = "/nfs/data";
            }

        String cmd = "";

        // Two architecture checks shape the command. MiddlewareContext chooses the log mount;
        // SystemUtil, by machine id, rewrites the build and conf.d mounts to /opt/nginx and drops
        // the registry prefix.
        if (MiddlewareContext.isArm(ip)) {
            cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name nginx --network=host --privileged -v [installPath]/logs:/opt/nginx/logs  -v [installPath]/conf.d:/opt/weaver/slb/conf.d  -v [installPath]/ssl_file:[installPath]/ssl_file -v [buildPath]/build:/opt/weapp/release/build -v [nfsPath]:/nfs/data reg.vendor.example/e10/[imageName]:[imageTag]";
        } else {
            cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name nginx --network=host --privileged -v [installPath]/logs:/opt/weaver/slb/logs  -v [installPath]/conf.d:/opt/weaver/slb/conf.d  -v [installPath]/ssl_file:[installPath]/ssl_file -v [buildPath]/build:/opt/weapp/release/build -v [nfsPath]:/nfs/data reg.vendor.example/e10/[imageName]:[imageTag]";
        }

        if(SystemUtil.isArm(machineId)) {
            cmd = cmd.replace("build:/opt/weapp/release/build","build:/opt/nginx/build");
            cmd = cmd.replace("/opt/weaver/slb/conf.d","/opt/nginx/conf.d");
            cmd = cmd.replace("reg.vendor.example/e10/","");
        }

        // Paths are quoted; the image name and tag are not.
        cmd = cmd.replace("[installPath]", shellQuote(installPath)).replace("[serverPort]", serverPort).replace("[imageName]", imageName).replace("[imageTag]", imageTag).replace("[buildPath]", shellQuote(buildPath)).replace("[nfsPath]", shellQuote(nfsPath));

        writeLog("dockerInstall", "", "开始执行命令：" + cmd);
        saveRunScript("nginx", ip, cmd, installPath);
        String start = doLinux(machineId,cmd, "");
        writeLog("dockerInstall", "", "结果：" + start);

        // Polls the port within startServerSuccess's wait; 30 is passed here.
        Boolean suc = XcUtils.startServerSuccess(
                () -> XcUtils.isPortUsing(ip, Integer.valueOf(serverPort)), "nginx", machineId, 30);

        writeLog("dockerInstall", "", ip + " nginx启动结果：" + start+"  "+suc);


        return Boolean.TRUE.equals(suc) ? successed(true) : failed("nginx启动失败");
    }

    /**
     * Generates the nginx proxy config for one machine and pushes it. setAllConfig writes the
     * per-service files, and on ARM each file in around_config/nginx is rewritten to the
     * /opt/nginx paths. setNginxConfigByJava then builds the main config, and
     * pushNginxConfAndReload sends it and reloads. Returns false at the first failing step, or
     * when the folder cannot be listed.
     */
    public boolean createNginxConfig(String taskId, String machineId, String serverPort, String installPath) {

        // nginx
        Map<String, Object> nginxMap =  new HashMap<>();
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        nginxMap.put("ip", machineInfoById.getIp());
        nginxMap.put("install_path", installPath);
        nginxMap.put("server_port", serverPort);
        nginxMap.put("machineId", machineId);
        InstallAroundService installAroundService = new InstallAroundService();
        boolean nginxResult = installAroundService.setAllConfig(nginxMap, taskId, "nginx");
        writeLog("nginx配置文件完成,结果：" + nginxResult);
        if (!nginxResult) {
            return nginxResult;
        }

        String aroundNginxConfig = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "nginx";

        File file = new File(aroundNginxConfig);
        String[] list = file.list();
        if (list == null) {
            writeLog(aroundNginxConfig + "目录下没有nginx的配置文件，阻断安装");
            return false;
        }
        for (String s : list) {
            String source = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "nginx" + File.separator + s;

            if(SystemUtil.isArm(machineId)) {
                try {
                    // Files are rewritten in place on disk, so the shared local copies keep the
                    // ARM paths for later runs. Folders are skipped, and a read or write error is
                    // only logged.
                    if (!new File(source).isDirectory()) {
                        String text = XcUtils.readContent2String(source);
                        text = text.replace("/opt/weapp/release","/opt/nginx");
                        XcUtils.writeContent2File(source, text);
                    }
                }catch (IOException e){
                    writeLog(source+"，nginx配置处理出错："+ XcUtils.getExceptionString(e));
                }
            }

        }

        //根据配置文件生成nginx总配置文件
        boolean b = installAroundService.setNginxConfigByJava(machineId);
        writeLog("生成nginx代理配置结果：" + b);
        if (!b) {
            return b;
        }

        //推送nginx总配置文件
        boolean pushResult = installAroundService.pushNginxConfAndReload(taskId, machineId);
        writeLog("推送生成nginx代理配置结果：" + pushResult);
        if (!pushResult) {
            return pushResult;
        }

        return true;
    }
    /**
     * 安装Mongo
     */
    public JsonResponse installMongo(String taskId, String installPath, String serverPort,
                                     String machineId, String imagePackage,
                                     String imageName, String imageTag,
                                     boolean isCluster, String base64String) {
        // Installs one MongoDB node. A cluster node writes the shared key to conf/auth.key and
        // starts with --replSet weaver and --keyFile. A single node starts without either, so it
        // never joins a replica set. admin is the root user, with the mongodb password. Success
        // means the port accepts connections.
        String quotedPath = shellQuote(installPath);
        String mkdir = "mkdir -p " + quotedPath + "/conf";
        String mkdirResult = doLinux(machineId, mkdir, "");
        mkdir = "mkdir -p " + quotedPath + "/data";
        mkdirResult = doLinux(machineId, mkdir, "");
        mkdir = "mkdir -p " + quotedPath + "/logs";
        mkdirResult = doLinux(machineId, mkdir, "");
        mkdir = "mkdir -p " + quotedPath + "/tmp";
        mkdirResult = doLinux(machineId, mkdir, "");
        // tmp is made writable for every user.
        doLinux(machineId, "chmod -R 777 " + quotedPath + "/tmp", "");

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);

        String passWordByType = getPassWordByType("mongodb");

        JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
        if (jsonResponse != null) {
            return jsonResponse;
        }

        String cmd = "";

        XcShellResult result;

        if (isCluster) {
            cmd = "cat >" + quotedPath + "/conf/auth.key<<EOF\n" + base64String + "\nEOF";
            writeLog("dockerInstall", "", machineInfo.getIp() + "开始执行命令：" + cmd);
            result = XcShellUtils.doLinuxShellRemote2(machineInfo.getIp(), cmd);
            writeLog("dockerInstall", "", "执行命令结果：" + result.getResult());

            // mongod refuses a key file that others can read, hence chmod 600.
            cmd = "chmod 600 " + quotedPath + "/conf/auth.key";
            result = XcShellUtils.doLinuxShellRemote2(machineInfo.getIp(), cmd);
            writeLog("dockerInstall", "", "执行命令结果：" + result.getResult());

            cmd = "docker  run -e TZ=Asia/Shanghai -d --restart=always  --name mongodb  --net host   -e MONGO_INITDB_ROOT_USERNAME=admin  -e MONGO_INITDB_ROOT_PASSWORD=[password] -e MONGO_INITDB_DATABASE=weaver  -d --privileged=true -v [installPath]/data:/data/db -v [installPath]/conf/auth.key:/data/configdb/auth.key reg.e-cology.cn/e10/[imageName]:[imageTag] --port [serverPort] --replSet weaver --keyFile /data/configdb/auth.key --wiredTigerCacheSizeGB 1.5";
        } else {
            cmd = "docker run -e TZ=Asia/Shanghai -d --restart=always --name mongodb  --net host   -e MONGO_INITDB_ROOT_USERNAME=admin -e MONGO_INITDB_ROOT_PASSWORD=[password] -e MONGO_INITDB_DATABASE=weaver -v [installPath]/data:/data/db -d --privileged=true   reg.e-cology.cn/e10/[imageName]:[imageTag] --port [serverPort] --wiredTigerCacheSizeGB 1.5";
        }

        // IPv6 machines add --bind_ip_all --ipv6.
        if (isIpv6(machineInfo.getIp())) {
            cmd = cmd + " --bind_ip_all --ipv6";
        }

        if (SystemUtil.isArm(machineId)) {
            cmd = cmd.replace("reg.e-cology.cn/e10/", "");
            imageName = imageName.replace("e10-", "");
        }

        // The password is inserted unquoted; the path, port, image name and tag are quoted.
        cmd = cmd.replace("[installPath]", quotedPath)
                .replace("[serverPort]", shellQuote(serverPort))
                .replace("[ip]", machineInfo.getIp())
                .replace("[password]", passWordByType)
                .replace("[imageName]", shellQuote(imageName))
                .replace("[imageTag]", shellQuote(imageTag));

        String runResult = doLinux(machineId, "docker rm -f mongodb", "");
        writeLog("dockerInstall", "", machineInfo.getIp() + " docker rm -f mongodb 删除结果：" + runResult);

        // The log masks the password. An empty password would make replace match between every
        // character, hence the isEmpty check.
        writeLog("dockerInstall", "", machineInfo.getIp() + "开始执行命令：" + (passWordByType.isEmpty() ? cmd : cmd.replace(passWordByType, "******")));
        runResult = doLinux(machineId, cmd, "");
        try {
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            // Here the run script is saved after the container starts.
            saveRunScript("mongodb", ip, cmd, installPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        writeLog("dockerInstall", "", "结果：" + runResult);
        Boolean suc = XcUtils.startServerSuccess(() ->
                XcUtils.isPortUsing(machineInfo.getIp(), Integer.valueOf(serverPort)), "mongodb", machineId);

        writeLog("dockerInstall", "", machineInfo.getIp() + "mongodb 访问端口结果：" + suc);
        return successed(suc);
    }

    /**
     * 安装Mongo并初始化集群
     */
    public Boolean installMongoCluster(String taskId, String serverName,
                                       List<Map<String, Object>> installPlan) {
        // Installs MongoDB on every planned node in parallel with one shared replica-set key, then
        // creates the replica set and the users through createMongoUsers. Returns false when any
        // node failed or user creation failed.
        Boolean succ = true;
        boolean isCluster = installPlan.size() == 1 ? false : true;

        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        List<Boolean> installResult = Collections.synchronizedList(new ArrayList<>());

        Integer mongostatus = 4;

        // 756 random bytes encode to 1008 Base64 characters (756 / 3 * 4), with no padding. That
        // is within MongoDB's 1024-character key file limit and uses only characters it accepts.
        // All nodes get the same key, which replica-set members need in order to authenticate to
        // each other.
        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[756];
        random.nextBytes(randomBytes);
        String base64String = Base64.getEncoder().encodeToString(randomBytes);

        for (Map<String, Object> map : installPlan) {
            mongostatus = (Integer) map.get("status");
            // A status-4 row returns success at once. Rows from installByContainer never have
            // status 4.
            if (mongostatus != null && mongostatus.intValue() == 4) {
                writeLog(serverName + "已安装过，跳过");
                return succ;
            }
            executorService.submit(() -> {
                // The initial true keeps the list non-empty; only an explicit false fails the
                // service.
                installResult.add(true);
                try {
                    String sName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String serverPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    String installPath = (String) map.get("install_path");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");
                    // The isSuccess value of installMongo's response is this node's result.
                    installResult.add(installMongo(taskId, installPath, serverPort, machineId, imagePackage, imageName, imageTag, isCluster, base64String).isSuccess());
                } catch (Exception e) {
                    installResult.add(false);
                    writeLog("mongodb安装出现异常：" + XcUtils.getExceptionString(e));
                } finally {
                    latch.countDown();
                }
            });
        }

        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();

        // User creation runs only after every node reported success.
        if (installResult.contains(false)) {
            succ = false;
        } else {
            JsonResponse mongoUsers = createMongoUsers(taskId);
            if (!mongoUsers.isSuccess()) {
                succ = false;
            }
        }

        return succ;
    }


    /**
     * Sets up MongoDB for the task. With several nodes it initiates replica set weaver from the
     * first node and waits for that node to become primary. It then creates user imserver in
     * database imserver and user weaver in weaver_inc. Returns null when no mongodb rows exist,
     * failed on a user error or an exception, and successed otherwise.
     */
    public JsonResponse createMongoUsers(String taskId) {
        // Rows come from MicroServerManager with the camelCase keys ip, serverPort and machineId.
        List<Map<String, Object>> mongoMaps = MicroServerManager.getInstance().queryByServerNameAndTid("mongodb", taskId);
        if (ObjectUtils.isEmpty(mongoMaps)) {
            return null;
        }

        String passWordByType = getPassWordByType("mongodb");

        List<Document> documents = new ArrayList<>();
        int i = 0;
        for (Map<String, Object> mongoMap : mongoMaps) {
            Document document = new Document();
            String ip = (String) mongoMap.get("ip");
            String serverPort = (String) mongoMap.get("serverPort");

            // Member priority falls by 5 per row, giving 100, 95 and 90 for three rows, so the
            // first row is preferred as primary.
            document.append("_id", i).append("host", ip + ":" + serverPort)
                    .append("priority", 100 - i * 5);

            documents.add(document);
            i++;
        }

        try {
            // The first row's node runs rs.initiate and the user creation.
            String ip = (String) mongoMaps.get(0).get("ip");
            String serverPort = (String) mongoMaps.get(0).get("serverPort");
            String machineId = (String) mongoMaps.get(0).get("machineId");
            if (mongoMaps.size() > 1) {
                // A 5-second pause comes before connecting to the freshly started nodes.
                Thread.sleep(5000);
                // The driver connection to the first node is used only for the isMaster polls, and
                // try-with-resources closes it.
                try (MongoClient mongoClient = MongodbUtil.getConn(ip, serverPort, "admin", passWordByType)) {
                MongoDatabase adminDb = mongoClient.getDatabase("admin");
                Document config = new Document("_id", "weaver").append("members", documents);

                // rs.initiate runs through the mongo shell inside the first node's container. The
                // config JSON is single-quoted as one --eval argument, while the password follows
                // -p unquoted.
                String cmd = "docker exec -i " + " mongodb mongo --port " + shellQuote(serverPort) + " -u admin -p " +
                        passWordByType + " --authenticationDatabase admin " +
                        "  --eval " + shellQuote("rs.initiate(" + config.toJson().toString() + ")");

                writeLog("dockerInstall", "", ip + "开始执行命令：" + (passWordByType.isEmpty() ? cmd : cmd.replace(passWordByType, "******")));
                XcShellResult shellResult = XcShellUtils.doLinuxShellRemote2(ip, cmd);
                writeLog("dockerInstall", "", "结果：" + shellResult.getResult());

                // Polls isMaster up to 10 times, 5 seconds apart, for about 50 seconds in all. If
                // the node never becomes primary, the loop just ends and user creation is tried
                // anyway.
                for (int time = 10; time > 0; time--) {
                    writeLog("dockerInstall", "", ip + "等待mongodb切换成主节点");
                    Thread.sleep(5000);
                    Document commandResult = adminDb.runCommand(new Document("isMaster", 1));
                    boolean isMaster = commandResult.getBoolean("ismaster");
                    if (isMaster) {
                        writeLog("dockerInstall", "", ip + "mongodb切换成主节点成功");
                        break;
                    }
                }

                }
            }

            // Users are created on the first row's node only, logging in as admin, and each gets
            // the mongodb password as its own.
            boolean mongoUser = createMongoUser(ip, serverPort, passWordByType, "imserver", "imserver");
            boolean mongoUser1 = createMongoUser(ip, serverPort, passWordByType, "weaver", "weaver_inc");

            if (!mongoUser || !mongoUser1) {
                writeLog("dockerInstall", "", "创建用户失败");
                return failed("创建用户失败");
            }
        } catch (Exception e) {
            writeLog("dockerInstall", "", "mongo 初始化集群异常" + e.getMessage());
            return failed("mongo 初始化集群异常");
        }

        return successed("创建用户成功");
    }


    /**
     * Logs in as admin.
     */
    public boolean createMongoUser(String ip, String serverPort, String passWordByType, String createUser, String dbName) {
        return createMongoUser(ip, "admin", serverPort, passWordByType, createUser, dbName);
    }


    /**
     * Runs createUser in dbName with the roles readWrite and dbAdmin, using the login password as
     * the new user's password, then checks a login as that user. An error message containing
     * already exists counts as success, so reruns pass.
     */
    public boolean createMongoUser(String ip, String username, String serverPort, String passWordByType, String createUser, String dbName) {
        try (MongoClient mongoClient = MongodbUtil.getConn(ip, serverPort, username, passWordByType)) {
            MongoDatabase imdatabase = mongoClient.getDatabase(dbName);
            writeLog("dockerInstall", "", "开始创建用户" + createUser);
            Document imDocument = new Document("createUser", createUser)
                    .append("pwd", passWordByType)
                    .append("roles", Arrays.asList("readWrite", "dbAdmin"));
            imdatabase.runCommand(imDocument);
            writeLog("dockerInstall", "", createUser + "创建完成");

            writeLog("dockerInstall", "", "开始检测" + createUser);
            boolean result = checkMongoUser(ip, serverPort, createUser, passWordByType, dbName);

            writeLog("dockerInstall", "", "检测" + createUser + "结果:" + result);
            return result;
        } catch (Exception e) {
            if (e.getMessage().contains("already exists")) {
                return true;
            }
            writeErrorLog("创建mongo用户异常，原因：", e);
        }
        return false;
    }

    /**
     * Returns true when getConn and getDatabase complete without an exception; getDatabase by
     * itself sends no command to the server.
     */
    public boolean checkMongoUser(String ip, String port, String userName, String password, String dbName) {
        try (MongoClient mongoClient = MongodbUtil.getConn(ip, port, userName, password)) {
            MongoDatabase database = mongoClient.getDatabase(dbName);
            writeLog("dockerInstall", "", "结果：" + ObjectUtils.isNotEmpty(database));
            return true;
        } catch (Exception e) {
            writeErrorLog("检测mongo用户异常，原因：", e);
        }
        return false;
    }



    /**
     * Creates the two application users on a MongoDB installed elsewhere, using its first
     * around_server row. It logs in with the stored username, or admin when none is stored. Null
     * means the users were made now or earlier under the mongodbUser step, or that no row was
     * found.
     */
    public JsonResponse createOuterMongoUser(String taskId) {
        if (checkSkip("mongodbUser", taskId)) {
            return null;
        }

        List<Map<String, Object>> serviceByTid = AroundServerManager.getInstance().getServiceByTid(taskId, "mongodb");

        if (ObjectUtils.isEmpty(serviceByTid)) {
            writeLog("around_server中没有获取到mongodb的相关信息，taskId=" + taskId);
            return null;
        }
        Map<String, Object> map = serviceByTid.get(0);
        String ip = (String) map.get("ip");
        String serverPort = (String) map.get("port");
        String username = (String) map.get("username");
        String password = (String) map.get("password");

        // The stored password is used both to log in with the stored username (admin when none is
        // recorded) and as the new users' password.
        String loginUser = StringUtils.isBlank(username) ? "admin" : username;
        boolean mongoUser = createMongoUser(ip, loginUser, serverPort, password, "imserver", "imserver");
        boolean mongoUser1 = createMongoUser(ip, loginUser, serverPort, password, "weaver", "weaver_inc");

        if (mongoUser && mongoUser1) {
            // The step is recorded only when both users exist.
            updateSuccessStep("mongodbUser", taskId);
            return null;
        } else {
            writeLog("dockerInstall", "", "创建用户失败");
            return failed("创建用户失败");
        }
    }



    /**
     * Installs Kafka in KRaft mode on every planned node in parallel, and each node's 1-based
     * position is its node id. Returns false when any recorded result is false. shutdownNow after
     * the wait interrupts nodes still running, and a node with no recorded result by then does not
     * count as a failure.
     */
    public Boolean installKafkaCluster(String taskId, String serverName,
                                       List<Map<String, Object>> installPlan) {
        boolean isCluster = installPlan.size() == 1 ? false : true;
        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());

        writeLog("开始安装Kafka:" + installPlan.stream().map(m -> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(MachineInfo::getIp).collect(Collectors.joining(",")));

        Map<String, Boolean> installResult = Collections.synchronizedMap(new HashMap<>());

        Integer index = 0;
        for (Map<String, Object> map : installPlan) {
            // The pre-increment gives 1 for the first row.
            Integer finalIndex = ++index;
            executorService.submit(() -> {
                boolean su = false;
                String ip = "";
                try {
                    String sName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String installPath = (String) map.get("install_path");
                    String serverPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);

                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");

                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    ip = machineInfo.getIp();

                    // A status-4 row returns from the task, and finally still records true for it.
                    if (status != null && status.intValue() == 4) {
                        writeLog(sName + "已安装过，跳过");
                        su = true;
                        return;
                    }

                    su = installKafka(taskId, finalIndex, installPath, serverPort, ip, machineId, imageName, imageTag, imagePackage, isCluster, installPlan);
                } catch (Exception ex) {
                    writeLog("Kafka安装出现异常：" + XcUtils.getExceptionString(ex));
                } finally {
                    installResult.put(ip, su);
                    latch.countDown();
                }
            });
        }

        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            executorService.shutdownNow();
        }
        return !installResult.containsValue(false);
    }

    /**
     * Installs one Kafka node with combined broker and controller roles. Controllers talk on 9093,
     * and the non-ARM image also listens on 9094 as EXTERNAL. The container runs as
     * SystemUtils.USER_NAME, the user of the JVM running this code. Success means the client port
     * accepts connections.
     */
    public Boolean installKafka(String taskId, Integer index, String installPath, String serverPort, String ip, String machineId, String imageName, String imageTag, String imagePackage, Boolean isCluster, List<Map<String, Object>> installPlan) {

        String mkdir = "mkdir -p " + shellQuote(installPath);
        doLinux(machineId, mkdir, "");
        String chmod = "chmod -R 777 " + shellQuote(installPath);
        doLinux(machineId, chmod, "");
        JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
        if (jsonResponse != null) {
            writeLog("dockerInstall", "", "加载Kafka基础镜像失败" + jsonResponse);
            return false;
        }
        // The old kafka container is removed before the new one is started.
        String del = doLinux(machineId, "docker rm -f kafka", "");
        writeLog("dockerInstall", "", ip + " docker rm -f kafka 删除结果：" + del);
        int nodeNum = installPlan.size();
        String cmd = "";
        if (isCluster) {
            String KAFKA_CONTROLLER_QUORUM_VOTERS = "";
            // Lists every node as id@ip:9093, where the ids are 1-based positions that must match
            // each node's NODE_ID. A and B give 1@A:9093,2@B:9093 once the trailing comma is cut.
            for (int i = 0; i < installPlan.size(); i++) {
                Map<String, Object> map = installPlan.get(i);
                String mid = (String) map.get("machine_id");
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(mid);
                String ip01 = machineInfo.getIp();
                KAFKA_CONTROLLER_QUORUM_VOTERS += (i + 1) + "@" + ip01 + ":9093,";
            }
            KAFKA_CONTROLLER_QUORUM_VOTERS = KAFKA_CONTROLLER_QUORUM_VOTERS.substring(0, KAFKA_CONTROLLER_QUORUM_VOTERS.length() - 1);
            // The replication factor is a majority, nodeNum / 2 + 1, and the minimum in-sync
            // replicas is nodeNum - 1. Three nodes give 2 and 2; two nodes give 2 and 1.
            if (MiddlewareContext.isArm(ip)) {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name kafka " +
                        "--user " + SystemUtils.USER_NAME + "  " +
                        "--network=host --privileged=true -v [installPath]/data:/tmp/kafka-logs  " +
                        "  -e KAFKA_LOG_RETENTION_HOURS=24 -e KAFKA_NODE_ID=" + index + " -e KAFKA_PROCESS_ROLES=broker,controller   " +
                        "-e KAFKA_LISTENERS=PLAINTEXT://:[serverPort],CONTROLLER://:9093 " +
                        "-e KAFKA_ADVERTISED_LISTENERS=PLAINTEXT://" + ip + ":[serverPort] " +
                        "-e KAFKA_LOG_RETENTION_HOURS=24 " +
                        "-e KAFKA_CONTROLLER_LISTENER_NAMES=CONTROLLER   " +
                        "-e KAFKA_LISTENER_SECURITY_PROTOCOL_MAP=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT   " +
                        "-e KAFKA_CONTROLLER_QUORUM_VOTERS=" + KAFKA_CONTROLLER_QUORUM_VOTERS +
                        " -e KAFKA_OFFSETS_TOPIC_REPLICATION_FACTOR=" + (nodeNum / 2 + 1) +
                        " -e KAFKA_TRANSACTION_STATE_LOG_REPLICATION_FACTOR=" + (nodeNum / 2 + 1) +
                        " -e KAFKA_TRANSACTION_STATE_LOG_MIN_ISR=" + (nodeNum - 1) +
                        " -e KAFKA_CFG_CONTROLLER_LISTENER_NAMES=CONTROLLER -e KAFKA_GROUP_INITIAL_REBALANCE_DELAY_MS=0  " +
                        " -e KAFKA_NUM_PARTITIONS=3   " +
                        "[imageName]:[imageTag]";
            } else {
                // The non-ARM cluster command uses KAFKA_CFG_ settings and the fixed cluster id
                // kafka-cluster. It carries no --restart option, while the ARM command does.
                cmd = "docker run -e TZ=Asia/Shanghai -d --name kafka --user " + SystemUtils.USER_NAME + " " +
                        "--net host --privileged=true  " +
                        "-v [installPath]:/bitnami/kafka  " +
                        " -e KAFKA_LOG_RETENTION_HOURS=24 " +
                        " -e KAFKA_CFG_NODE_ID=" + index + "  " +
                        "-e KAFKA_CFG_PROCESS_ROLES=controller,broker " +
                        "-e  KAFKA_LOG_RETENTION_HOURS=24 " +
                        " -e KAFKA_CFG_LISTENERS=PLAINTEXT://:[serverPort],CONTROLLER://:9093,EXTERNAL://:9094 " +
                        " -e KAFKA_CFG_ADVERTISED_LISTENERS=PLAINTEXT://" + ip + ":[serverPort],EXTERNAL://" + ip + ":9094 " +
                        " -e KAFKA_CFG_LISTENER_SECURITY_PROTOCOL_MAP=CONTROLLER:PLAINTEXT,EXTERNAL:PLAINTEXT,PLAINTEXT:PLAINTEXT " +
                        " -e KAFKA_CFG_CONTROLLER_QUORUM_VOTERS=" + KAFKA_CONTROLLER_QUORUM_VOTERS +
                        "  -e KAFKA_CFG_OFFSETS_TOPIC_REPLICATION_FACTOR=" + (nodeNum / 2 + 1) +
                        "  -e KAFKA_CFG_TRANSACTION_STATE_LOG_REPLICATION_FACTOR=" + (nodeNum / 2 + 1) +
                        "  -e KAFKA_CFG_TRANSACTION_STATE_LOG_MIN_ISR=" + (nodeNum - 1) + "  " +
                        "-e KAFKA_CFG_GROUP_INITIAL_REBALANCE_DELAY_MS=0  " +
                        "-e KAFKA_CFG_CONTROLLER_LISTENER_NAMES=CONTROLLER " +
                        " -e KAFKA_CFG_AUTO_CREATE_TOPICS_ENABLE=true  " +
                        "-e KAFKA_KRAFT_CLUSTER_ID=kafka-cluster " +
                        "  [imageName]:[imageTag]";
            }

        } else {
            // A single node votes only for itself, as index@ip:9093 with index 1, and the ARM
            // variant uses replication factor 1.
            if (MiddlewareContext.isArm(ip)) {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name kafka --network=host " +
                        " --privileged=true -v [installPath]/data:/tmp/kafka-logs  " +
                        " -e KAFKA_NODE_ID=" + index + "  -e KAFKA_LOG_RETENTION_HOURS=24 " +
                        "-e KAFKA_PROCESS_ROLES=broker,controller   " +
                        "-e KAFKA_LISTENERS=PLAINTEXT://:[serverPort],CONTROLLER://:9093 " +
                        "-e KAFKA_ADVERTISED_LISTENERS=PLAINTEXT://" + ip + ":[serverPort] " +
                        "-e KAFKA_CONTROLLER_LISTENER_NAMES=CONTROLLER   " +
                        "-e KAFKA_LISTENER_SECURITY_PROTOCOL_MAP=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT   " +
                        "-e KAFKA_CONTROLLER_QUORUM_VOTERS=" + index + "@" + ip + ":9093 " +
                        "-e KAFKA_OFFSETS_TOPIC_REPLICATION_FACTOR=1   " +
                        "-e KAFKA_TRANSACTION_STATE_LOG_REPLICATION_FACTOR=1   " +
                        "-e KAFKA_CFG_CONTROLLER_LISTENER_NAMES=CONTROLLER -e KAFKA_TRANSACTION_STATE_LOG_MIN_ISR=1   " +
                        "-e KAFKA_GROUP_INITIAL_REBALANCE_DELAY_MS=0   " +
                        "-e KAFKA_NUM_PARTITIONS=3   " +
                        "[imageName]:[imageTag]";
            } else {
                cmd = "docker run -e TZ=Asia/Shanghai -d --name kafka  --net host --privileged=true " +
                        "    " +
                        "-v [installPath]:/bitnami/kafka  " +
                        "    " +
                        "-e KAFKA_LOG_RETENTION_HOURS=24 " +
                        "    " +
                        "-e KAFKA_CFG_NODE_ID=" + index + "  " +
                        "   " +
                        "-e KAFKA_CFG_PROCESS_ROLES=controller,broker " +
                        "    " +
                        "-e KAFKA_CFG_LISTENERS=PLAINTEXT://:[serverPort],CONTROLLER://:9093,EXTERNAL://:9094 " +
                        "    " +
                        "-e KAFKA_CFG_ADVERTISED_LISTENERS=PLAINTEXT://" + ip + ":[serverPort],EXTERNAL://" + ip + ":9094 " +
                        "    " +
                        "-e KAFKA_CFG_LISTENER_SECURITY_PROTOCOL_MAP=CONTROLLER:PLAINTEXT,EXTERNAL:PLAINTEXT,PLAINTEXT:PLAINTEXT " +
                        "    " +
                        "-e KAFKA_CFG_CONTROLLER_QUORUM_VOTERS=" + index + "@" + ip + ":9093 " +
                        "    " +
                        "-e KAFKA_CFG_CONTROLLER_LISTENER_NAMES=CONTROLLER " +
                        "    " +
                        "-e KAFKA_CFG_AUTO_CREATE_TOPICS_ENABLE=true  " +
                        "    " +
                        "-e  KAFKA_KRAFT_CLUSTER_ID=kafka-cluster " +
                        "   " +
                        "[imageName]:[imageTag]";
            }

        }
        cmd = cmd.replace("[installPath]", shellQuote(installPath))
                .replace("[serverPort]", shellQuote(serverPort))
                .replace("[imageName]", shellQuote(imageName))
                .replace("[imageTag]", shellQuote(imageTag));
        writeLog("dockerInstall", "", ip + "开始执行启动命令：" + cmd);
        saveRunScript("kafka",ip,cmd,installPath);
        String start = doLinux(machineId, cmd, "");
        // Polls the port within startServerSuccess's wait; 30 is passed here.
        Boolean suc = XcUtils.startServerSuccess(() -> XcUtils.isPortUsing(ip, Integer.parseInt(serverPort)), "kafka", machineId,30);
        writeLog("dockerInstall", "", ip + " kafka启动结果：" + start + "  " + suc);
        return suc;
    }

    /**
     * Installs Logstash on every planned node in parallel, following the pattern of the Kafka
     * installer: results keyed by IP, a 10-minute wait, shutdownNow, and false only when a
     * recorded result is false.
     */
    public Boolean installLogstashCluster(String taskId, String serverName, List<Map<String, Object>> installPlan) {
        boolean isCluster = installPlan.size() != 1;
        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        writeLog("开始安装Logstash:" + installPlan.stream().map(m -> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(MachineInfo::getIp).collect(Collectors.joining(",")));
        Map<String, Boolean> installResult = Collections.synchronizedMap(new HashMap<>());
        Integer index = 0;
        for (Map<String, Object> map : installPlan) {
            Integer integer = index;
            index++;
            Integer finalIndex = index;
            executorService.submit(() -> {
                boolean su = false;
                String ip = "";
                try {
                    String sName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String installPath = (String) map.get("install_path");
                    String serverPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    ip = machineInfo.getIp();
                    if (status != null && status == 4) {
                        writeLog(sName + "已安装过，跳过");
                        su = true;
                        return;
                    }
                    su = installLogstash(taskId, finalIndex, installPath, serverPort, ip, machineId, imageName, imageTag, imagePackage, isCluster, installPlan);
                } catch (Exception e) {
                    writeLog("Logstash安装出现异常：" + XcUtils.getExceptionString(e));
                } finally {
                    // record the result before releasing the latch so the caller sees it
                    installResult.put(ip, su);
                    latch.countDown();
                }
            });
        }
        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            executorService.shutdownNow();
        }

        return !installResult.containsValue(false);

    }

    /**
     * Installs one Logstash node. It fills logstash.conf from the template with the task's ELK
     * Kafka and Elasticsearch addresses and the Elasticsearch password, then sends it. It then
     * loads the image, replaces the container and waits until docker ps lists it.
     */
    public Boolean installLogstash(String taskId, Integer index, String installPath, String serverPort, String ip, String machineId, String imageName, String imageTag, String imagePackage, Boolean isCluster, List<Map<String, Object>> installPlan) {
        mkdir(installPath, machineId);
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, "E10_ELK");
        // Kafka addresses are ip:port joined by commas. Elasticsearch addresses are quoted
        // "ip:port" entries for a Logstash array, for example "A:9200","B:9200".
        String kafkaIpPort = mapList.stream().filter(m -> StringUtils.equals((String) m.get("server_name"), "kafka")).map(m -> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id")).getIp() + ":" + m.get("server_port")).collect(Collectors.joining(","));
        String esIpPort = mapList.stream().filter(m -> StringUtils.equals((String) m.get("server_name"), "elasticsearch")).map(m -> "\"" + MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id")).getIp() + ":" + m.get("server_port") + "\"").collect(Collectors.joining(","));
        String confPath = InstallConstant.PACKAGE_PATH + File.separator + "around_config";
        String logstash_conf = confPath + File.separator + "logstash.conf";
        // Each node has its own local copy under logstash<ip without dots>.
        String dir = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "logstash" + File.separator + "logstash" + ip.replace(".", "");
        String conf = dir + File.separator + "logstash.conf";
        String text = "";
        try {
            String passWordByType = getPassWordByType("elasticsearch");
            text = XcUtils.readContent2String(logstash_conf);
            // The template placeholders [kafkaIpPort], [esPass] and [esIpPort] are replaced. An
            // IOException while reading or writing ends this node with false.
            text = text.replace("[kafkaIpPort]", kafkaIpPort)
                    .replace("[esPass]", passWordByType)
                    .replace("[esIpPort]", esIpPort);
            XcUtils.writeContent2File(conf, text);
            sendFile(machineId, "logstash.conf", dir, installPath);
        } catch (IOException e) {
            writeLog("dockerInstall", "", "配置" + logstash_conf + "配置失败:" + XcUtils.getExceptionString(e));
            return false;
        }
        JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
        if (jsonResponse != null) {
            writeLog("dockerInstall", "", "加载Logstash基础镜像失败" + jsonResponse);
            return false;
        }
        String del = doLinux(machineId, "docker rm -f logstash", "");
        writeLog("dockerInstall", "", ip + " docker rm -f logstash 删除结果：" + del);
        String cmd = "";
        // Logstash nodes run independently, so every node gets the same command.
            if (MiddlewareContext.isArm(ip)) {
                // The ARM image also gets logstash.yml and publishes serverPort to its API port
                // 9600. The other image sets its API port itself to serverPort.
                sendFile(machineId, "logstash.yml", confPath, installPath);
                cmd = "docker run -e TZ=Asia/Shanghai  --restart=always -d --name logstash -p  " +
                        "[serverPort]:9600 --privileged=true -v [installPath]/logstash.yml:/usr/share/logstash/config/logstash.yml  -v [installPath]/logstash.conf:/usr/share/logstash/pipeline/logstash.conf " +
                        "[imageName]:[imageTag]   -f /usr/share/logstash/pipeline/logstash.conf";
            } else {
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name logstash -p [serverPort]:[serverPort] --privileged=true  " +
                        "-e LOGSTASH_HEAP_SIZE=1024m " +
                        " -e LOGSTASH_EXPOSE_API=yes " +
                        " -e LOGSTASH_API_PORT_NUMBER=[serverPort] " +
                        "-v [installPath]/logstash.conf:/bitnami/logstash/pipeline/logstash.conf " +
                        "[imageName]:[imageTag]  ";
            }
        // The install path is opened to all users once the config and image are in place.
        doLinux(machineId, "chmod -R 777 " + shellQuote(installPath), "");
        cmd = cmd.replace("[installPath]", shellQuote(installPath))
                .replace("[serverPort]", shellQuote(serverPort))
                .replace("[imageName]", shellQuote(imageName))
                .replace("[imageTag]", shellQuote(imageTag));
        writeLog("dockerInstall", "", ip + "开始执行命令：" + cmd);
        String start = doLinux(machineId, cmd, "");
        // Here the run script is saved after the container starts.
        saveRunScript("logstash",ip,cmd,installPath);
        // The container counts as started when the docker ps output contains logstash anywhere,
        // which any container with that text in its line also satisfies.
        Boolean suc = XcUtils.startServerSuccess(() -> {
            String s = doLinux(machineId, "docker ps", "");
            return s.contains("logstash");
        }, "logstash", machineId);
        writeLog("dockerInstall", "", ip + " logstash启动结果：" + start + "  " + suc);
        return suc;
    }

    /**
     * Creates the folder and opens it with chmod -R 777.
     */
    private void mkdir(String installPath, String machineId) {
        String mkdir = "mkdir -p " + shellQuote(installPath);
        doLinux(machineId, mkdir, "");
        String chmod = "chmod -R 777 " + shellQuote(installPath);
        doLinux(machineId, chmod, "");
    }

    /**
     * Installs Zookeeper on every planned node in parallel. index is the node's 1-based position
     * and is used as ZOO_SERVER_ID. The result rules are the same as for the Kafka installer.
     */
    public Boolean installZookeeperCluster(String taskId, String serverName, List<Map<String, Object>> installPlan) {
        boolean isCluster = installPlan.size() != 1;
        ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
        CountDownLatch latch = new CountDownLatch(installPlan.size());
        writeLog("开始安装Zookeeper:" + installPlan.stream().map(m -> MachineInfoManager.getInstance().getMachineInfoById(m.get("machine_id"))).map(MachineInfo::getIp).collect(Collectors.joining(",")));
        Map<String, Boolean> installResult = Collections.synchronizedMap(new HashMap<>());
        Integer index = 0;
        for (Map<String, Object> map : installPlan) {
            Integer integer = index;
            index++;
            Integer finalIndex = index;
            executorService.submit(() -> {
                boolean su = false;
                String ip = "";
                try {
                    String sName = (String) map.get("server_name");
                    Integer status = (Integer) map.get("status");
                    String installPath = (String) map.get("install_path");
                    String serverPort = (String) map.get("server_port");
                    String machineId = (String) map.get("machine_id");
                    Map<String, String> imageInfo = getImageInfo(serverName, machineId);
                    String imagePackage = imageInfo.get("imagePackage");
                    String imageName = imageInfo.get("imageName");
                    String imageTag = imageInfo.get("imageTag");
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    ip = machineInfo.getIp();
                    if (status != null && status == 4) {
                        writeLog(sName + "已安装过，跳过");
                        su = true;
                        return;
                    }
                    su = installZookeeper(taskId, finalIndex, installPath, serverPort, ip, machineId, imageName, imageTag, imagePackage, isCluster, installPlan);

                } catch (Exception e) {
                    writeLog("Zookeeper安装出现异常：" + XcUtils.getExceptionString(e));
                } finally {
                    // record the result before releasing the latch so the caller sees it
                    installResult.put(ip, su);
                    latch.countDown();
                }
            });
        }
        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            executorService.shutdownNow();
        }

        return !installResult.containsValue(false);

    }





    /**
     * 安装zookeeper
     */
    public Boolean installZookeeper(String taskId,Integer index,
            String installPath, String serverPort, String ip, String machineId,
            String imageName, String imageTag, String imagePackage, Boolean isCluster ,List<Map<String, Object>> installPlan) {

          //install
            String mkdir = "mkdir -p " + installPath;
            // The path goes into mkdir, chmod and docker run without shellQuote, so it must not
            // contain spaces or shell metacharacters. The same holds for the port, image name and
            // tag below.
            doLinux(machineId, mkdir, "");
            String chmod = "chmod -R 777 " + installPath;
            doLinux(machineId, chmod, "");
            //无论单机还是集群都要把基础镜像加载出来
            JsonResponse jsonResponse = loadImages(taskId,machineId, imagePackage);
            if (jsonResponse != null) {
                writeLog("dockerInstall", "", "加载Zookeeper基础镜像失败" + jsonResponse);
                return false;
            }

            String del = doLinux(machineId, "docker rm -f zookeeper", "");

            writeLog("dockerInstall", "", ip + " docker rm -f zookeeper 删除结果：" + del);

            String cmd = "";
            if (!isCluster) {
                // A single node uses server id 1 and publishes only the client port.
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name zookeeper  -p [serverPort]:2181 --privileged=true -e ZOO_HEAP_SIZE=1024 -e ZOO_ENABLE_AUTH=no -e ALLOW_ANONYMOUS_LOGIN=yes -e ZOO_SERVER_ID=1 -v [installPath]:/bitnami/zookeeper  [imageName]:[imageTag]";
            } else {
                // Server ids are the 1-based positions in installPlan, as index is, and this node's
                // own entry listens on 0.0.0.0 in its container: with two machines the first gets
                // "0.0.0.0:2888:3888,ipB:2888:3888".
                String ZOO_SERVERS = "";
                for (int i = 0; i < installPlan.size(); i++) {
                    String ip01 = i + 1 == index ? "0.0.0.0" : MachineInfoManager.getInstance().getMachineInfoById(installPlan.get(i).get("machine_id")).getIp();
                    ZOO_SERVERS += (i == 0 ? "" : ",") + ip01 + ":2888:3888";
                }
                // Cluster nodes also publish 2888 and 3888, for follower and leader-election
                // traffic.
                cmd = "docker run -e TZ=Asia/Shanghai --restart=always -d --name zookeeper  -p [serverPort]:2181 -p 2888:2888 -p 3888:3888 --privileged=true -e ZOO_HEAP_SIZE=1024 -e ZOO_ENABLE_AUTH=no -e ALLOW_ANONYMOUS_LOGIN=yes -e ZOO_SERVER_ID=" + index + " -e ZOO_SERVERS=" + ZOO_SERVERS + " -v [installPath]:/bitnami/zookeeper  [imageName]:[imageTag]";
            }
            cmd = cmd.replace("[installPath]", installPath).replace("[serverPort]", serverPort).replace("[imageName]", imageName).replace("[imageTag]", imageTag);
            writeLog("dockerInstall", "", ip + "开始执行命令：" + cmd);
            saveRunScript("zookeeper",ip,cmd,installPath);
            // The run script is saved before the run.
            String start = doLinux(machineId, cmd, "");
            Boolean suc = XcUtils.startServerSuccess(() -> {
                return XcUtils.isPortUsing(ip, Integer.parseInt(serverPort));
            }, "zookeeper", machineId, 30);
            writeLog("dockerInstall", "", ip + " zookeeper启动结果：" + start + "  " + suc);
            return suc;
    }

    /**
     * 设置libreoffice安装map
     *
     */
    public void setLibreofficeMap(String taskId ,Map<String, List<Map<String, Object>>> mapList) {
        // Adds a libreoffice plan list to mapList, one row per machine that runs
        // weaver-prints-service. Nothing is added in container mode. A migration task resolves the
        // service name with the last successful task, but rows are still queried under this task.
        // Nothing is added if no such service is found or if any machine is unknown.
        writeLog("开始安装libreoffice......");
        if(isContainer(taskId)){
            writeLog("容器化部署，跳过安装libreoffice");
            return;
        }
        String finalServiceName="";
        if(EnvCheck.checkTaskFromMigration(taskId)){
          String successTaskId=ServerInstallTaskManager.getInstance().getSuccessTaskId();
            writeLog("taskId="+taskId+",本次任务是迁移任务，使用successTaskId="+successTaskId);
            if(isContainer(successTaskId)){
                writeLog("容器化部署，跳过安装libreoffice");
                return;
            }
            // The final service name may differ from the base name, and rows are looked up by the
            // final name.
            finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-prints-service", successTaskId);
        }else{
            finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-prints-service", taskId);
        }

        List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameAndTid(finalServiceName, taskId);
        if (list == null || list.size() == 0) {
            writeLog("没有查到weaver-prints-service服务，不需要安装libeoffice");
            return;
        }
        List<Map<String, Object>> listmap = new ArrayList<>();
        for (Map<String, Object> map : list) {
            Map<String, Object> newMap = new HashMap<>();
            String machineId = (String) map.get("machineId");
            newMap.put("machine_id", machineId);
            newMap.put("server_name", "libreoffice");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                writeLog("dockerInstall", "", "machineId=" + machineId + "，未查到服务器的相关信息");
                return;
            }
            // The port is the first free one from 8100 upward; 0 means none was found and falls
            // back to 8100.
            int availablePort = LinuxOP.getAvailablePort(machineInfoById.getIp(), 8100);
            if (availablePort == 0) availablePort = 8100;
            newMap.put("server_port", String.valueOf(availablePort));
            //安装路径
            String libreofficePath = InstallConfigUtil.getConfig(taskId, "libreoffice_install_path");
            // Install path order: the task's libreoffice_install_path; then e10_install_path, from
            // the task or else the install config file, plus /libreoffice; then the monitor path's
            // parent plus /libreoffice. The result is saved to the task, so later machines and
            // runs reuse it.
            if (StringUtils.isBlank(libreofficePath)) {
                String path = InstallConfigUtil.getConfig(taskId, "e10_install_path");
                if (StringUtils.isBlank(path)) {
                    path = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");
                }
                if (StringUtils.isNotBlank(path)) {
                    libreofficePath = path + File.separator + "libreoffice";
                } else {
                    String monitorPath = getMonitorPath(machineId);
                    libreofficePath = new File(monitorPath).getParentFile().getAbsolutePath() + File.separator + "libreoffice";
                }
                InstallConfigUtil.updateConfig(taskId, "libreoffice_install_path", libreofficePath);
            }
            newMap.put("install_path", libreofficePath);
            // status 0 marks the row as still to install.
            newMap.put("status", 0);
            listmap.add(newMap);
        }
        // Replaces any libreoffice entry already in mapList.
        mapList.put("libreoffice", listmap);

    }

    /**
     * 安装libreoffice
     */
    private JsonResponse installLibreoffice(String installPath, String serverPort, String machineId, String imageName, String imageTag) {
        // Starts libreoffice on one machine unless a working container already exists. Both the
        // check and the final result read the output of soffice --version inside the container,
        // which must contain LibreOffice and not No such container.
        writeLog("dockerInstall", "", "开始检测是否安装过libreoffice，machineId=" + machineId);
        // check
        String check = "docker exec libreoffice  /opt/libreoffice5.4/program/soffice --version";
        writeLog("dockerInstall", "", "执行检测命令：" + check);
        String s = doLinux(machineId, check, "");
        writeLog("dockerInstall", "", "结果:" + s);
        // An existing working container means no new one is started.
        if (StringUtils.isNotBlank(s) && s.contains("LibreOffice") && !s.contains("No such container")) {
            writeLog("libreoffice已安装过，跳过安装");
            return successed(true);
        }

        String mkdir = "mkdir -p " + installPath;
        doLinux(machineId, mkdir, "");

        // Container port 8100 is published on serverPort, and the values go in unquoted.
        String cmd = "docker run --restart=always --name libreoffice --privileged -v [installPath]/workingdir:/opt/libreoffice5.4/workingdir -p [serverPort]:8100 -itd reg.e-cology.cn/e10/[imageName]:[imageTag]";
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfo.getIp();
        // arm环境去掉镜像仓库前缀
        if(MiddlewareContext.isArm(ip)){
            cmd = "docker run --restart=always --name libreoffice --privileged -v [installPath]/workingdir:/opt/libreoffice5.4/workingdir -p [serverPort]:8100 -itd [imageName]:[imageTag]";
        }
        cmd = cmd.replace("[installPath]", installPath).replace("[serverPort]", serverPort).replace("[imageName]", imageName).replace("[imageTag]", imageTag);
        writeLog("dockerInstall", "", "开始执行命令：" + cmd);
        String result = doLinux(machineId, cmd, "");
        writeLog("dockerInstall", "", "结果：" + result);
        writeLog("dockerInstall", "", "执行检测命令：" + check);
        // The check runs right after docker run returns.
        String checkResult = doLinux(machineId, check, "");
        writeLog("dockerInstall", "", "结果:" + checkResult);
        if (StringUtils.isNotBlank(checkResult) && checkResult.contains("LibreOffice") && !checkResult.contains("No such container")) {
            return successed(true);
        } else {
            return failed("libreoffice安装失败");
        }
    }

    /**
     * 设置Wkhtmltopdf安装map
     *
     */
    public void setWkhtmltopdfMap(String taskId ,Map<String, List<Map<String, Object>>> mapList) {
        // Adds a wkhtmltopdf list with one row per machine running weaver-convert-topdf-service.
        // The rows have onlyLoad set and no port or path, because onlyLoadImage only loads this
        // image. Nothing is added in container mode, and migration tasks resolve the service name
        // with the last successful task.
        writeLog("开始安装Wkhtmltopdf......");
        String finalServiceName="";
        if(isContainer(taskId)){
            writeLog("容器化部署，跳过安装Wkhtmltopdf");
            return;
        }
        if(EnvCheck.checkTaskFromMigration(taskId)){
            String successTaskId=ServerInstallTaskManager.getInstance().getSuccessTaskId();
            writeLog("taskId="+taskId+",本次任务是迁移任务，使用successTaskId="+successTaskId);
            if(isContainer(successTaskId)){
                writeLog("容器化部署，跳过安装libreoffice");
                return;
            }
            finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-convert-topdf-service", successTaskId);
        }else{
            finalServiceName=MicroServerManager.getInstance().getFinalServiceName("weaver-convert-topdf-service",taskId);
        }

        List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameAndTid(finalServiceName, taskId);
        if (list == null || list.size() == 0) {
            writeLog("没有查到weaver-convert-topdf-service服务，不需要安装Wkhtmltopdf");
            return;
        }
        List<Map<String, Object>> listmap = new ArrayList<>();
        for (Map<String, Object> map : list) {
            Map<String, Object> newMap = new HashMap<>();
            String machineId = (String) map.get("machineId");
            newMap.put("machine_id", machineId);
            newMap.put("server_name", "wkhtmltopdf");
            newMap.put("onlyLoad", "1");
            newMap.put("status", 0);
            listmap.add(newMap);
        }
        mapList.put("wkhtmltopdf", listmap);
    }
    /**
     * 设置gogle-chrome安装map
     *
     */
    public void setGogleChromeMap(String taskId ,Map<String, List<Map<String, Object>>> mapList) {
        // Works like setWkhtmltopdfMap, but for google-chrome on machines running
        // weaver-ebatch-service.
        writeLog("开始安装google-chrome......");
        if(isContainer(taskId)){
            writeLog("容器化部署，跳过安装google-chrome");
            return;
        }
        String finalServiceName="";
        if(EnvCheck.checkTaskFromMigration(taskId)){
            String successTaskId=ServerInstallTaskManager.getInstance().getSuccessTaskId();
            writeLog("taskId="+taskId+",本次任务是迁移任务，使用successTaskId="+successTaskId);
            if(isContainer(successTaskId)){
                writeLog("容器化部署，跳过安装libreoffice");
                return;
            }
            finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-ebatch-service", successTaskId);
        }else{
            finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-ebatch-service", taskId);
        }
        List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameAndTid(finalServiceName, taskId);
        if (list == null || list.size() == 0) {
            writeLog("没有查到weaver-ebatch-service服务，不需要安装google-chrome");
            return;
        }
        List<Map<String, Object>> listmap = new ArrayList<>();
        for (Map<String, Object> map : list) {
            Map<String, Object> newMap = new HashMap<>();
            String machineId = (String) map.get("machineId");
            newMap.put("machine_id", machineId);
            newMap.put("server_name", "google-chrome");
            newMap.put("onlyLoad", "1");//只加载镜像
            newMap.put("status", 0);
            listmap.add(newMap);
        }
        mapList.put("google-chrome", listmap);
    }


    /**
     * 安装nacos
     *
     * @param taskId      安装流程Id
     * @param installPath 安装路径
     * @param serverPort  服务端口
     * @param machineId   服务器Id
     * @param imageName   镜像名称
     * @param imageTag    镜像版本
     */
    public JsonResponse installNacos(String taskId, String installPath, String serverPort, String machineId, String imageName, String imageTag) {
        // Starts a standalone Nacos on one machine, against the database prepared by InitNacosSql.
        // application.properties is copied locally per IP and filled with a token secret, an
        // identity key and value, the port and auth turned on, then sent to installPath/conf.
        // Success means the console page returns text containing html.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfo.getIp();
        String mkdir = "mkdir -p " + installPath + "/logs";
        doLinux(machineId, mkdir, "");
        //数据库配置
        ConnectionDb connectionDb = InstallAroundServiceWithJar.InitNacosSql(taskId, "2.3.0");
        //拷贝默认的配置文件
        String source = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "application.properties";
        String confDir = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "nacos_" + ip.replace(".", "_");
        //拷贝文件
        String target = confDir + File.separator + "application.properties";
        new File(confDir).mkdirs();
        FileUtil.copyFileUsingFileChannels(source, target);
        //修改配置文件，密钥改为base64
        long milles = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString();
        // The token secret is the Base64 of the current millis followed by a random UUID.
        String base64 = Base64.getEncoder().encodeToString((milles + uuid).toString().getBytes());
        //token密钥，客户端和服务器端保持一致
        PropUtil.writeProperties(target, "nacos.core.auth.default.token.secret.key", base64);
        PropUtil.writeProperties(target, "nacos.core.auth.plugin.nacos.token.secret.key", base64);
        //授权服务器，生成资格的密钥和值
        PropUtil.writeProperties(target, "nacos.core.auth.server.identity.key", "Weavernacos" + String.valueOf(milles));
        PropUtil.writeProperties(target, "nacos.core.auth.server.identity.value", "Weavernacos" + String.valueOf(milles));
        PropUtil.writeProperties(target, "server.port", serverPort);
        //开启服务鉴权
        PropUtil.writeProperties(target, "nacos.core.auth.enabled", "true");
        //修改sql配置
        InstallAroundServiceWithJar.configNacos("2.3.0", connectionDb, target);
        //发送文件到远程服务器
        XcShellUtils.sendFileRemote(ip, target, installPath + File.separator + "conf");

        // Runs in standalone mode, with the port published as itself and logs and config mounted;
        // the values go in unquoted.
        String cmd = "docker run -itd --name nacos --privileged -p [serverPort]:[serverPort] -e MODE=standalone -v [installPath]/logs:/home/nacos/logs -v [confPath]/application.properties:/home/nacos/conf/application.properties --restart=always [imageName]:[imageTag] bash";
        cmd = cmd.replace("[confPath]", Paths.get(installPath + File.separator + "conf").toString()).replace("[installPath]", installPath).replace("[serverPort]", serverPort).replace("[imageName]", imageName).replace("[imageTag]", imageTag);
        writeLog("dockerInstall", "", "开始执行命令：" + cmd);
        String output = doLinux(machineId, cmd, "");
        writeLog("dockerInstall", "", "nacos安装结果：" + output);
        boolean succ = XcUtils.startServerSuccess(() -> {
            //开始访问nacos 判断是否启动成功
            String nacosUrl = "http://ip:serverPort/nacos/"
                    .replace("ip", ip).replace("serverPort", serverPort);
            if (HttpUtil.get(nacosUrl).contains("html")) {
                return true;
            } else {
                return false;
            }
        }, "nacos", "", 30);
        writeLog("dockerInstall", "", "nacos启动结果：" + succ);
        return succ ? successed(succ) : failed(succ);
    }

    /**
     * 安装nacos集群
     *
     */
    private boolean installNacosCluster(String taskId, String serverName, List<Map<String, Object>> listmap) {
        // Installs Nacos on every planned node in parallel. One token secret and one millis value
        // are made here and shared, so every node signs and checks tokens the same way. The
        // database is initialised once, and a null database aborts with false.
        Boolean succ=true;
        long milles = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString();
        String base64 = Base64.getEncoder().encodeToString((milles + uuid).toString().getBytes());
        boolean cluster = listmap.size() != 1;
        ConnectionDb connectionDb = InstallAroundServiceWithJar.InitNacosSql(taskId, "2.3.0");
        if (connectionDb == null) {
            return false;
        }
        //各节点并发安装
        ExecutorService executorService = Executors.newFixedThreadPool(listmap.size());
        CountDownLatch latch = new CountDownLatch(listmap.size());
        List<Boolean> installResult = Collections.synchronizedList(new ArrayList<>());
        Integer nacostatus = 4;
        for (Map<String, Object> map : listmap) {
            nacostatus = (Integer) map.get("status");
            if (nacostatus != null && nacostatus == 4) {
                writeLog(serverName + "已安装过，跳过");
                // A status-4 row returns success at once. Rows from installByContainer never have
                // status 4.
                return succ;
            }
            executorService.submit(() -> {
                // nacosSubthread records each node's status itself; only its boolean is collected
                // here.
                boolean succnacos = nacosSubthread(taskId, map, listmap, base64, milles, connectionDb, cluster);
                installResult.add(succnacos);
                latch.countDown();
            });
        }
        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        if(installResult.contains(false)){
            succ=false;
        }

        return succ;
    }


    /**
     * 安装nacos
     *
     * @param map              nacos
     * @param listmap          nacos集群
     * @param base64           nacos需未其设置secret.key
     * @param milles           nacos需未其设置server.identity
     * @param connectionDb     nacos使用的数据库连接信息
     * @param cluster          是否以集群模式安装
     */
    private boolean nacosSubthread(String taskId, Map<String, Object> map, List<Map<String, Object>> listmap, String base64, long milles, ConnectionDb connectionDb, boolean cluster) {

        // Installs one Nacos node and records its status and _dockerRun step itself. It makes sure
        // Docker is present and loads the image. It then builds the per-IP application.properties
        // with the shared secret and identity, and starts the container on host networking.
        String id = (String) map.get("id");
        String sName = (String) map.get("server_name");
        Integer status = (Integer) map.get("status");

        if (status != null && status == 4) {
            writeLog(sName + "已安装过，跳过");
            return true;
        }

        String installPath = (String) map.get("install_path");
        String serverPort = (String) map.get("server_port");
        String machineId = (String) map.get("machine_id");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();

        // Docker is checked again for each node. A failure returns false without recording a step.
        boolean b = new InstallIdeService().installDocker(taskId, machineId, ip);
        if (!b) {
            return false;
        }
        Map<String, String> imageInfo = getImageInfo(sName, machineId);
        String imagePackage = imageInfo.get("imagePackage");
        String imageName = imageInfo.get("imageName");
        String imageTag = imageInfo.get("imageTag");


        JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
        if (jsonResponse != null) {
            return false;
        }


        String mkdir = "mkdir -p " + shellQuote(installPath + "/conf");
        String mkdirResult = doLinux(machineId, mkdir, "");
        mkdir = "mkdir -p " + shellQuote(installPath + "/logs");
        mkdirResult = doLinux(machineId, mkdir, "");

        String source = InstallConstant.PACKAGE_PATH + File.separator + "around_config"
                + File.separator + "application.properties";
        String confDir = InstallConstant.PACKAGE_PATH + File.separator + "around_config" + File.separator + "nacos_" + ip.replace(".", "_");
        String target = confDir + File.separator + "application.properties";

        new File(confDir).mkdirs();
        FileUtil.copyFileUsingFileChannels(source, target);

        PropUtil.writeProperties(target, "nacos.core.auth.default.token.secret.key", base64);
        PropUtil.writeProperties(target, "nacos.core.auth.plugin.nacos.token.secret.key", base64);
        PropUtil.writeProperties(target, "nacos.core.auth.server.identity.key", "Weavernacos" + milles);
        PropUtil.writeProperties(target, "nacos.core.auth.server.identity.value", "Weavernacos" + milles);
        PropUtil.writeProperties(target, "server.port", serverPort);
        PropUtil.writeProperties(target, "nacos.core.auth.enabled", "true");

        InstallAroundServiceWithJar.configNacos("2.3.0", connectionDb, target);
        XcShellUtils.sendFileRemote(ip, target, installPath + File.separator + "conf");

        Integer xmx = new InstallAloneService().getMemForFixed("nacos");
        String cmd = "";
        // Cluster mode lists every node as ip:port separated by spaces, for example A:8848 B:8848
        // with a trailing space, passed quoted as NACOS_SERVERS.
        if (cluster) {
            String clusterinfo = "";
            for (int j = 0; j < listmap.size(); j++) {
                String machineid1 = (String) listmap.get(j).get("machine_id");
                String serverPort1 = (String) listmap.get(j).get("server_port");
                MachineInfo machine1 = MachineInfoManager.getInstance().getMachineInfoById(machineid1);
                clusterinfo = clusterinfo + machine1.getIp() + ":" + serverPort1 + " ";
            }
            cmd = "docker run -e TZ=Asia/Shanghai --restart=always -itd --name nacos --privileged  --net host -e PREFER_HOST_MODE=[ip] -p [serverPort]:[serverPort]  -p [serverPort1]:[serverPort1] -p [serverPort2]:[serverPort2] -p [serverPort3]:[serverPort3] -e MODE=cluster -e JVM_XMS=" + xmx +
                    "m -e JVM_XMX=" + xmx + "m -e NACOS_SERVERS=[clusterinfo] -e NACOS_SERVER_IP=[ip] -v [installPath]/logs:/home/nacos/logs -v [confPath]/application.properties:/home/nacos/conf/application.properties  [imageName]:[imageTag] bash";
            // The extra ports are derived from serverPort: 8848 gives 9848, 7848 and 9849.
            // [serverPort] is replaced first and leaves [serverPort1] intact, because in
            // [serverPort1] the name is followed by 1 rather than the closing bracket.
            cmd = cmd.replace("[confPath]", shellQuote(Paths.get(installPath + File.separator + "conf").toString()))
                    .replace("[serverPort]", shellQuote(serverPort))
                    .replace("[serverPort1]", String.valueOf(Integer.valueOf(serverPort) + 1000))
                    .replace("[serverPort2]", String.valueOf(Integer.valueOf(serverPort) - 1000))
                    .replace("[serverPort3]", String.valueOf(Integer.valueOf(serverPort) + 1001))
                    .replace("[imageName]", shellQuote(imageName))
                    .replace("[ip]", shellQuote(ip)).replace("[installPath]", shellQuote(installPath)).replace("[clusterinfo]", shellQuote(clusterinfo))
                    .replace("[imageTag]", shellQuote(imageTag));
        } else {
            cmd = "docker run -e TZ=Asia/Shanghai --restart=always -itd --name nacos --privileged --net host -e PREFER_HOST_MODE=[ip] -p [serverPort]:[serverPort] -e MODE=standalone -e JVM_XMS=" + xmx +
                    "m -e JVM_XMX=" + xmx + "m  -v [installPath]/logs:/home/nacos/logs -v [confPath]/application.properties:/home/nacos/conf/application.properties  [imageName]:[imageTag] bash";
            cmd = cmd.replace("[confPath]", shellQuote(Paths.get(installPath + File.separator + "conf").toString()))
                    .replace("[serverPort]", shellQuote(serverPort))
                    .replace("[imageName]", shellQuote(imageName)).replace("[installPath]", shellQuote(installPath)).replace("[ip]", shellQuote(ip)).replace("[imageTag]", shellQuote(imageTag));
        }

        // The old nacos container is removed first.
        String output = doLinux(machineId, "docker rm -f nacos", "");
        writeLog("dockerInstall", "", ip + " docker rm -f nacos 删除结果：" + output);

        writeLog("dockerInstall", "", ip + "开始执行命令：" + cmd);
        output = XcShellUtils.doLinuxShellRemote(ip, cmd);
        // The run script is saved after the run.
        saveRunScript("nacos", ip, cmd, installPath);
        writeLog("dockerInstall", "", ip + "nacos安装结果：" + output);

        // The node counts as started when the console page at /nacos/ returns text containing
        // html.
        boolean succnacos = XcUtils.startServerSuccess(() -> {
            String nacosUrl = "http://ip:serverPort/nacos/".replace("ip", ip).replace("serverPort", serverPort);
            return HttpUtil.get(nacosUrl).contains("html");
        }, "nacos", "", 30);

        writeLog("dockerInstall", "", ip + "nacos启动结果：" + succnacos);

        if (succnacos) {
            if (StringUtils.isNotBlank(id)) {
                MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());
            }
            updateSuccessStep(sName + "_dockerRun", taskId, machineId);
            writeLog(ip + sName + "安装完成，结果：成功");
        } else {
            if (StringUtils.isNotBlank(id)) {
                MicroServerManager.getInstance().updateStatus(id, InstallStatus.FAIL.getStatus());
            }
            updateFailStep(sName + "_dockerRun", taskId, machineId);
            writeLog(ip + sName + "安装完成，结果：失败");
        }
        return succnacos;
    }

    /**
     * For full-container installs with nginx installed elsewhere, writes an around_server record
     * from the first planned row of each of rabbitmq, mongodb and nacos installed here. Returns
     * true when nothing needs doing. Returns false only when a row's machine is unknown, which
     * also stops the remaining services.
     */
    public boolean updateAroundServer(String taskId) {
        writeLog("开始处理around_server的数据");
        if (!isContainer(taskId)) {
            writeLog("非全容器化安装，无需处理around_server的数据");
            return true;
        }

        if (!isServerHadInstall("nginx")) {
            writeLog("nginx非外部安装，无需处理around_server的数据");
            return true;
        }

        String[] services = {"rabbitmq", "mongodb", "nacos"};

        for (String service : services) {
            writeLog("开始处理around_server的" + service + "服务数据");
            if (isServerHadInstall(service)) {
                writeLog(service + "是外部安装，无需处理");
                continue;
            }
            // queryByTypeAndName2 gives this service's around_server rows, and only the first is
            // used.
            List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "around_server", service);
            if (ObjectUtils.isEmpty(mapList)) {
                writeLog(service + "没有查到相关安装信息，无需处理");
                continue;
            }
            Map<String, Object> map = mapList.get(0);
            String serverPort = (String) map.get("server_port");
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                writeLog("machineId=" + machineId + ",未查到服务器相关信息");
                return false;
            }
            saveAroundServer(service, machineInfoById.getIp(), machineId, serverPort, "", taskId);
            writeLog("around_server的" + service + "服务数据处理完成");
        }

        return true;
    }

    /**
     * Cleans every row's install folder and container in parallel, one thread per row, and any
     * failure turns the result false. mapList must be non-empty, because a pool of size 0 throws
     * before the try.
     */
    private boolean cleanAroundServer(List<Map<String, Object>> mapList) {
        ExecutorService executorService = Executors.newFixedThreadPool(mapList.size());
        AtomicBoolean finalResult = new AtomicBoolean(true);
        try {
            for (Map<String, Object> map : mapList) {
                executorService.submit(() -> {
                    String serverName = (String) map.get("server_name");
                    String installPath = (String) map.get("install_path");
                    String machineId = (String) map.get("machine_id");
                    // Each task reads only its own row. The flag is shared, and tasks only ever
                    // set it to false.
                    boolean b = cleanInstallPath(serverName, machineId, installPath);
                    if (!b) {
                        finalResult.set(false);
                    }
                    boolean removeResult = removeAround(serverName, machineId);
                    if (!removeResult) {
                        finalResult.set(false);
                    }

                });
            }
            executorService.shutdown();
            // awaitTermination waits up to 60 minutes. Past that, running tasks are interrupted
            // and the result is false.
            if (!executorService.awaitTermination(60L, TimeUnit.MINUTES)) {
                writeLog("dockerInstall", "", "线程池中的线程60分钟还未执行完毕，强制关闭线程池");
                executorService.shutdownNow();
                return false;
            }
        } catch (Exception e) {
            finalResult.set(false);
            writeErrorLog("dockerInstall", "清理安装目录发生异常，原因：", e);
        }
        return finalResult.get();
    }

    /**
     * A missing folder counts as already clean.
     */
    private boolean cleanInstallPath(String serverName, String machineId, String installPath) {
        writeLog("dockerInstall", "", "开始清理服务" + serverName + "的安装目录" + installPath);
        // RemoteFileUtil checks for the folder on the machine itself.
        boolean b = RemoteFileUtil.existsForMachineId(installPath, machineId);
        if (!b) {
            writeLog("dockerInstall", "", "安装目录" + installPath + "不存在，无需处理");
            return true;
        }
        boolean deleteResult = RemoteFileUtil.deleteFileForMachineId(installPath, machineId);
        writeLog("dockerInstall", "", "服务" + serverName + "的安装目录" + installPath + "清理完成，结果：" + deleteResult);
        return deleteResult;
    }

    /**
     * Removes the container named after server_name. The docker output is not checked; only an
     * exception gives false.
     */
    private boolean removeAround(String serverName, String machineId) {
        try {
            writeLog("dockerInstall", "", "开始删除旧的容器，serverName=" + serverName);
            // The container name is shell-quoted.
            String s = doLinux(machineId, "docker rm -f " + shellQuote(serverName), "");
            writeLog("dockerInstall", "", "删除完成，结果：" + s);
            return true;
        } catch (Exception e) {
            writeErrorLog("dockerInstall", "删除容器发生异常，原因：", e);
            return false;
        }
    }

}
