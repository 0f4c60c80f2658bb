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

		// The ELK path takes only the row for this server and never filebeat. The other path takes
		// every around_server row of the task.
		boolean installElk = Arrays.stream(InstallELKService.elkServer).anyMatch(s -> s.equals(serverName));

		if (installElk) {
			mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, "E10_ELK");
			mapList = mapList.stream().filter(
					m -> m.get("server_name") != null && !"filebeat".equals(m.get("server_name")) && StringUtils.equals(serverName, (String) m.get("server_name")))
					.collect(Collectors.toList());
		}

		else
			mapList = ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, "around_server");

		// Rows without a status, or with status 4, are left out of cleaning, docker setup and
		// installation.
		mapList = mapList.stream().filter(m -> ObjectUtils.isNotEmpty(m.get("status")) && (int) m.get("status") != 4)
				.collect(Collectors.toList());

		if (ObjectUtils.isEmpty(mapList)) {
			writeLog("没有查到需要安装的周边服务");
			return null;
		}

		// Every remaining row needs a non-null server_name, because groupingBy rejects a null key.
		// Only the ELK path filters nulls out.
		Map<String, List<Map<String, Object>>> serverMap = mapList.stream()
				.collect(Collectors.groupingBy(map -> (String) map.get("server_name"), Collectors.toList()));

		writeLog("开始清理周边服务的安装目录");
		// Install directories are cleaned before docker and image loading. A failed cleanup stops
		// the whole run.
		boolean cleanResult = cleanAroundServer(mapList);
		if (!cleanResult) {
			writeLog("清理周边服务安装目录失败");
			return failed("清理安装目录失败");
		}

		writeLog("清理周边服务的安装目录完成");

		boolean allSuccess = true;

		setLibreofficeMap(taskId, serverMap);
		setWkhtmltopdfMap(taskId, serverMap);
		setGogleChromeMap(taskId, serverMap);

		// A true result here means docker setup failed.
		if (installDocker(taskId, mapList, serverMap))
			return failed("docker安装失败");

		// Any non-null response from image loading ends the install with that response.
		JsonResponse jsonResponse = onlyLoadImage(taskId, serverMap);
		if (jsonResponse != null)
			return jsonResponse;

		for (Map.Entry<String, List<Map<String, Object>>> entry : serverMap.entrySet()) {
			String keyName = entry.getKey();
			List<Map<String, Object>> installPlan = entry.getValue();

			// Maps row id to machine_id. If an id repeats, the first row wins.
			Map<String, String> ids = installPlan.stream().collect(Collectors.toMap(m -> (String) m.get("id"), m -> (String) m.get("machine_id"), (m1, m2) -> m1));

			// Servers marked as installed externally are not installed here. Their rows are still
			// set to STARTED.
			if (isServerHadInstall(keyName)) {
				writeLog(keyName + "选择了外部安装，无需处理");
				// For an external nginx the around_server data and the mobile port are still
				// written, and a failure there aborts the run.
				if ("nginx".equals(keyName)) {
					// 更新around_server表
					boolean b = updateAroundServer(taskId);
					if (!b)
						return failed("around_server数据处理失败");
					new InstallAroundService().saveImMobilePort(PortConstant.IM_MOBILE_PORT_VAL);

				}

				if (keyName.equals("e10-front") && ServiceUtil.isContainer(taskId)) {
					new InstallAroundService().containerFront(taskId);
				}
				Set<String> idList = ids.keySet();

				for (String id : idList) {
					MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());
				}

				continue;
			}

			String[] list = new String[] { "redis", "elasticsearch" };
			// Cluster config for redis and elasticsearch is written only outside the ELK path,
			// from every node's IP.
			if (Arrays.asList(list).contains(keyName) && !installElk) {
				List<String> ips = new ArrayList<>();
				for (Map<String, Object> map : installPlan) {
					String machineId = (String) map.get("machine_id");
					MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
					ips.add(machineInfoById.getIp());
				}

				// The first row's path and port stand for the whole cluster.
				String installPath = (String) installPlan.get(0).get("install_path");
				String serverPort = (String) installPlan.get(0).get("server_port");

				new InstallAroundService().setAroundConfig(taskId, ips, keyName, serverPort, installPath);
			}

			// e10-front is never installed through the switch below. It is always marked STARTED.
			if (keyName.equals("e10-front")) {
				if (ServiceUtil.isContainer(taskId)) {
					new InstallAroundService().containerFront(taskId);
					// On XC only the nginx config is generated. Errors there are logged and do not
					// fail the install.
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
				// The rabbitmq entry installs rocketmq instead when the install config sets mqtype
				// to rocketmq, in any letter case.
				String mqtype = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "mqtype");
				if (mqtype != null && mqtype.equalsIgnoreCase("rocketmq")) {//根据配置文件，确定mq选型
					success = installRocketmqCluster(taskId, keyName, installPlan);
				} else {
					success = installRabbitmqCluster(taskId, keyName, installPlan);

				}
				break;
			// Unknown server names count as success and are marked STARTED.
			default:
				break;
			}
			// One failed server makes the overall result fail, but the remaining servers are still
			// installed.
			if (!success) {
				allSuccess = false;
			}
			if (success) {
				for (Map.Entry<String, String> e : ids.entrySet()) {
					String id = e.getKey();
					String machineId = e.getValue();
					if (StringUtils.isNotBlank(id)) {
						MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());
					}
					// The step is recorded per machine even when the row id is blank.
					updateSuccessStep(keyName + "_dockerRun", taskId, machineId);

				}
				writeLog(keyName + "安装完成，结果：成功");
			} else {
				success = false;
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

		// Statuses are refreshed before the result is returned, whether the install succeeded or
		// failed.
		getServersStatus(taskId, 3);

		// A null return means success.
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
		Boolean succ = true;
		String serverName = "rocketmq";
		String namesrvAddr = installPlan.stream().map(
				p -> MachineInfoManager.getInstance().getMachineInfoById(String.valueOf(p.get("machine_id"))).getIp() + ":" + p.get("server_port"))
				.collect(Collectors.joining(";"));// 服务器ip及端口集合，使用英文分号分隔

		// One thread per node. Callers pass non-empty groups, and newFixedThreadPool rejects a
		// size of 0.
		ExecutorService executorService = Executors.newFixedThreadPool(installPlan.size());
		CountDownLatch latch = new CountDownLatch(installPlan.size());

		List<Boolean> installResult = Collections.synchronizedList(new ArrayList<>());

		// The loop counts from 1 so that curr matches the broker number and the "last node" test
		// below.
		for (int i = 1; i < installPlan.size() + 1; i++) {
			Map<String, Object> map = installPlan.get(i - 1);
			Integer redistatus = (Integer) map.get("status");
			if (redistatus != null && redistatus == 4) {
				writeLog(serverName + " 已安装过，跳过");
				// A row already at status 4 ends the whole method with true, and rows after it are
				// never submitted. The caller drops status-4 rows first, so from there this branch
				// is not reached.
				return succ;
			}
			int curr = i;
			executorService.submit(() -> {
				// Every task first adds true, so the list is never empty. The result turns false
				// only when a node reports failure.
				installResult.add(true);
				String sName = (String) map.get("server_name");
				Integer status = (Integer) map.get("status");
				if (status != null && status == 4) {
					writeLog(sName + "已安装过，跳过");
				} else if (installPlan.size() != 1) {// 仅多节点时安装
					installResult.add(installRocketmqCluster(taskId, map, namesrvAddr, curr, installPlan.size()).isSuccess());
				}
				latch.countDown();
			});
		}

		try {
			latch.await(10, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		executorService.shutdown();
		if (installResult.contains(false)) {
			succ = false;
		}
		return succ;
	}

	private JsonResponse installRocketmqCluster(String taskId, Map<String, Object> map, String namesrvAddr, int curr, int installsize) {
		String serverName = "rocketmq";
		String serverPort = (String) map.get("server_port");
		String machineId = (String) map.get("machine_id");
		String installPath = (String) map.get("install_path");

		Map<String, String> imageInfo = getImageInfo(serverName, machineId);
		String imagePackage = imageInfo.get("imagePackage");
		String imageName = imageInfo.get("imageName");
		String imageTag = imageInfo.get("imageTag");
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
		// 加载镜像
		JsonResponse jsonResponse = loadImages(taskId, machineId, imagePackage);
		if (jsonResponse != null)
			return jsonResponse;
		String quotedInstallPath = shellQuote(installPath);
		// Creates the directories for the namesrv logs, the console data, and the master and slave
		// conf, store and logs.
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
		// Each node's slave belongs to the next node's broker, and the last node wraps to broker1.
		// With 3 nodes: node1 is master broker1 and slave broker2, and node3 is master broker3 and
		// slave broker1.
		int slave = (curr + 1);
		if (curr == installsize) { // 最后一个节点
			slave = 1;
		}
		String slavebroker = getslavebroker("broker" + slave, machineInfo.getIp(), namesrvAddr);

		// printf '%s' writes the quoted config exactly as given, with no escape or % processing,
		// so the multi-line text reaches broker.conf unchanged.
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
		
		// The port is quoted, while the image name and tag are inserted as they are.
		cmd = cmd.replace("[installPath]", quotedInstallPath)
				.replace("[serverPort]", shellQuote(serverPort))
				.replace("[imageName]", imageName)
				.replace("[imageTag]", imageTag);
		writeLog("dockerInstall", "", machineInfo.getIp() + "开始执行启动命令：" + cmd);

		saveRunScript(serverName, machineInfo.getIp(), cmd, installPath);
		s = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), cmd);

		writeLog("dockerInstall", "", machineInfo.getIp() + " rocketmq mqnamesrv启动结果：" + s);
		// 启动mqbroker1
		cmd = "docker run -d  --name mqbroker1  --network host -v [installPath]/master/conf/broker.conf:/home/rocketmq/conf/broker.conf "
				+ " -e NAMESRV_ADDR=\"mqnamesrv:9876\"  -e JAVA_OPTS=\" -Duser.home=/opt\""
				+ " -e JAVA_OPT_EXT=\"-server -Xms256m -Xmx256m -Xmn128m -XX:MetaspaceSize=128m -XX:MaxMetaspaceSize=320m\""
				+ "   reg.e-cology.cn/e10/[imageName]:[imageTag]  sh mqbroker -c /home/rocketmq/conf/broker.conf";
		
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

		// The console is started only on the first node and needs its own image, loaded before
		// docker run.
		if (curr == 1) {
			// 启动mqconsole,只在第一个节点上部署
			Map<String, String> imageInfo1 = getImageInfo("rocketmq-console", machineId);
			jsonResponse = loadImages(taskId, machineId, imageInfo1.get("imagePackage"));
			if (jsonResponse != null)
				return jsonResponse;
			imageName = imageInfo1.get("imageName");
			imageTag = imageInfo1.get("imageTag");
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
		return jsonResponse;
	}

	/**
	 * Wraps the value in single quotes and turns each ' into '"'"', so a'b becomes 'a'"'"'b'. A
	 * null value becomes the text 'null'.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
	}

	public String getmasterbroker(String brokername, String brokerIP1, String namesrvAddr) {
		// Master config: brokerId 0, SYNC_MASTER, listenPort 10911, and topics are created
		// automatically.
		String broker = "#集群名称\n" + "brokerClusterName=rocketmq-cluster\n" + "#broker名称\n" + "brokerName=" + brokername + "\n"
				+ "#brokerId master用0 slave用其他\n" + "brokerId=0\n" + "#清理时机\n" + "deleteWhen=4\n" + "#文件保留时长 48小时" + "\n"
				+ "fileReservedTime=48\n" + "#broker角色 -ASYNC_MASTER异步复制 -SYNC_MASTER同步双写 -SLAVE\n" + "brokerRole=SYNC_MASTER\n"
				+ "#刷盘策略 - ASYNC_FLUSH 异步刷盘 - SYNC_FLUSH 同步刷盘\n" + "flushDiskType=ASYNC_FLUSH\n" + "#主机ip\n" + "brokerIP1=" + brokerIP1
				+ "\n" + "#对外服务的监听接口，同一台机器上部署多个broker,端口号要不相同\n" + "listenPort=10911\n" + "#haService中使用  默认值为：listenPort + 1\n"
				+ "#haListenPort=11912\n" + "#主要用于slave同步master  listenPort - 2\n" + "#fastListenPort=11909\n" + "#是否能够自动创建topic\n"
				+ "autoCreateTopicEnable=true\n" + "# 内网的(阿里云有内网IP和外网IP)\n" + "namesrvAddr=" + namesrvAddr + "\n";

		return broker;
	}

}
