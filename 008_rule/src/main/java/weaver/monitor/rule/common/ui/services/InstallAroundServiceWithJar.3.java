package weaver.monitor.rule.common.ui.services;
import com.google.common.base.Charsets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;

public class InstallAroundServiceWithJar extends InstallAroundService{
	private static final String separator = File.separator;

	public static class HostInfo {
		public List<MachineInfo> listIps = new ArrayList<>();
		public boolean isCluster = false;
		public MachineInfo master = new MachineInfo();
	}

	public static boolean InstallZookeeper(String master, int index,
						 String installPath, HostsConfig hostsConfig,
						 HashMap<String, Object> zkDefaultConfigDefault) {
		HashMap<String, Object> zkDefaultConfig = new HashMap<>();
		zkDefaultConfig.putAll(zkDefaultConfigDefault);
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(master);
		String machineId = machineInfo.getId();
		String java_home = (String) zkDefaultConfig.get("JAVA_HOME");
		String xmx = zkDefaultConfig.get("XMX").toString();

		String INSTALL_PORT = zkDefaultConfig.get("INSTALL_PORT").toString();
		boolean isCluster = hostsConfig.isCluster();
		String userName = createUser(master, "zookeeper", "zookeeper", "zookeeper");
		zkDefaultConfig.put("zookeeper_user", userName);
		zkDefaultConfig.put("zookeeper_group", userName);
		stopService(master,installPath);

		List<String> list = new ArrayList<>();
		list.add(installPath + separator + "stop.sh");
		list.add("sleep 3");
		list.add("tar -zxvf " + installPath + separator + getPackageName("zookeeper") + " --strip-components 1 -C " + installPath);
		String zookeeper_data_dir = zkDefaultConfig.get("zookeeper_data_dir").toString();
		list.add("mkdir -p " + zookeeper_data_dir);
		String zookeeper_data_log_dir = zkDefaultConfig.get("zookeeper_data_log_dir").toString();
		list.add("mkdir -p " + zookeeper_data_log_dir);
		String zookeeper_log_dir = zkDefaultConfig.get("zookeeper_log_dir").toString();
		list.add("mkdir -p " + zookeeper_log_dir);

		list.add("chmod -R 777 "+installPath);

		//开始执行
		boolean success = XcShellUtils.doLinuxShellBatch(master,list,"zookeeper");
		if(!success){
			LogUtil.writeLog("zookeeper",machineId,"自动安装zookeeper，远程命令执行失败");
			return false;
		}

		String configDir = InstallConstant.PACKAGE_PATH + "ansible-zookeeper" + separator + "weaver.zookeeper" + separator + "zookeeper" + master;
		File file = new File(configDir);
		// 删除整个目录
		weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.deleteFile(configDir);
		file.mkdirs();

		//从远程主机获取zkEnv.sh文件到本地，修改环境变量
		String zkPackageName = getPackageName("zookeeper");
		String packagePath = InstallConstant.PACKAGE_PATH + "ansible-zookeeper" + separator + "weaver.zookeeper" + separator + "files" + separator + zkPackageName;
		XcShellUtils.getFileFromRemote(master, installPath + "/bin/zkEnv.sh", configDir);
		XcShellUtils.getFileFromRemote(master, installPath + "/conf/log4j.properties", configDir);
		//设置环境变量
		String zkEnvPath = configDir + separator + "zkEnv.sh";
		XcUtils.setTextAtSpecifiedRow(zkEnvPath, 1, "export SERVER_JVMFLAGS=\"-Xms" + xmx + "m $SERVER_JVMFLAGS\"");
		XcUtils.setTextAtSpecifiedRow(zkEnvPath, 1, "export ZK_SERVER_HEAP=" + xmx);
		XcUtils.setTextAtSpecifiedRow(zkEnvPath, 1, "export JAVA_HOME=" + java_home);

		LogUtil.writeLog("zookeeper",machineId,"export SERVER_JVMFLAGS=\"-Xms" + xmx + "m $SERVER_JVMFLAGS\"");
		LogUtil.writeLog("zookeeper",machineId,"export ZK_SERVER_HEAP=" + xmx);
		LogUtil.writeLog("zookeeper",machineId,"export JAVA_HOME=" + java_home);

		String zooPath = InstallConstant.PACKAGE_PATH + "ansible-zookeeper" + separator + "weaver.zookeeper" + separator + "templates" + separator + "zoo.cfg.j2";
		String zooTargetPath = configDir + separator + "zoo.cfg";
		String template = "";
		try {
			template = new String(Files.readAllBytes(Paths.get(zooPath)), Charsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
		template = template.replace("hostvars[host]", "host");
		try {
			String result = configTemplateWithJava(template, zkDefaultConfig);
			XcUtils.writeContent2File(zooTargetPath,result);
			//版本号取前三位，如 3.4.14 取 3.4，去掉点后比较
			String zookeeper_version = zkDefaultConfig.get("zookeeper_version").toString();
			Integer version = Integer.valueOf(zookeeper_version.substring(0, 3).replace(".", ""));
			List<String> params = new ArrayList<>();
			if (version >= 35) {
				params.add("admin.enableServer=" + zkDefaultConfig.get("zookeeper_enable_server").toString());
				params.add("admin.serverAddress=" + zkDefaultConfig.get("zookeeper_server_address").toString());
				params.add("admin.serverPort=" + zkDefaultConfig.get("zookeeper_server_port").toString());
				params.add("admin.idleTimeout="+zkDefaultConfig.get("zookeeper_idle_timeout").toString());
				params.add("admin.commandURL="+zkDefaultConfig.get("zookeeper_command_url").toString());
			}
			XcUtils.addText(zooTargetPath, params);
		} catch (IOException e) {
			LogUtil.writeLog("zookeeper",machineId,"自动安装zookeeper，配置zoo.cfg时出错:"+XcUtils.getExceptionString(e));
			e.printStackTrace();
		}

		List<String> tempList = Arrays.asList("start.sh.j2", "stop.sh.j2", "restart.sh.j2", "uninstall.sh.j2", "myid.j2", "default.j2", "zookeeper.service.j2");
		for(String temp : tempList){
			try {
				String shellTemplate = XcUtils.readContent2String(InstallConstant.PACKAGE_PATH + "ansible-zookeeper" + separator + "weaver.zookeeper" + separator + "templates" + separator + temp);
				XcUtils.writeContent2File(configDir + separator + temp.replace(".j2",""), configTemplateWithJava(shellTemplate,zkDefaultConfig));

			} catch (IOException e) {
				LogUtil.writeLog("zookeeper",machineId,"自动安装zookeeper，配置模板"+temp+"时出错:"+XcUtils.getExceptionString(e));
				e.printStackTrace();
			}
		}
		//重命名zookeeper文件
		new File(configDir+ separator+"default").renameTo(new File(configDir+ separator+"zookeeper"));

		String zookeeperWithPortName = "zookeeper_"+INSTALL_PORT+".service";
		new File(configDir + separator +"zookeeper.service").renameTo(new File(configDir + separator + zookeeperWithPortName));

		//修改service文件的EnvironmentFile路径，并去掉Restart属性
		String cmd = "sed -i  's/EnvironmentFile=\\/etc\\/default\\/zookeeper/EnvironmentFile=" + installPath.replace("/","\\/") + "\\/conf\\/zookeeper/' " + configDir + separator + zookeeperWithPortName;
		XcShellUtils.doLinuxShellLocal(cmd,"zookeeper");
		cmd =  "sed -i '/Restart/d' " + configDir + separator + zookeeperWithPortName;
		XcShellUtils.doLinuxShellLocal(cmd,"zookeeper");
		//编辑服务信息
		editServiceConf(configDir + separator+zookeeperWithPortName);
		MiddlewareContext.SaveServiceFile(configDir + separator+zookeeperWithPortName,machineInfo,zookeeperWithPortName);
		try {
			String log4jTemplate = XcUtils.readContent2String(configDir + separator+"log4j.properties");
			XcUtils.writeContent2File(configDir + separator+"log4j.properties",log4jTemplate.replace("#log4j.appender.ROLLINGFILE.MaxBackupIndex","log4j.appender.ROLLINGFILE.MaxBackupIndex"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		//发送文件到远程主机
		HashMap<String,String> needToSendFiles = new HashMap<String,String>(){
			{
				put(configDir + separator + "zkEnv.sh", installPath + separator + "bin");
				put(configDir + separator + "start.sh", installPath);
				put(configDir + separator + "stop.sh", installPath);
				put(configDir + separator + "restart.sh", installPath);
				put(configDir + separator + "uninstall.sh", installPath);
				put(configDir + separator + "myid", zookeeper_data_dir);
				put(configDir + separator + "zookeeper", installPath+"/conf");
				put(configDir + separator + "zoo.cfg", installPath + separator + "conf");
				put(configDir + separator + "log4j.properties", installPath + separator + "conf");
			}
		};
		for(Map.Entry<String, String> entry : needToSendFiles.entrySet()){
			String value = entry.getValue();
			XcShellUtils.sendFileRemote(master, entry.getKey(), entry.getValue(),
					"zookeeper");
		}

		list.clear();
		SetZKsh(installPath, list);

		list.add("chmod -R 777 "+installPath);

		if(isCluster) {
			list.add("echo " + index + " > " + zookeeper_data_dir + "/myid");
		}

		list.add(installPath+separator+"start.sh");
		XcShellUtils.chownDir(master,installPath,userName, userName);
		XcShellUtils.doLinuxShellBatch(master,list,"zookeeper");

		//判断zookeeper是否启动成功
		Boolean suc = XcUtils.startServerSuccess(() -> {
			return XcUtils.isPortUsing(master,Integer.valueOf(INSTALL_PORT));
		}, "zookeeper",machineId,30);
		LogUtil.writeLog("zookeeper",machineId,"启动zookeeper" + (suc ? "成功" : "失败"));
		return suc;

	}

	public static void SetZKsh(String installPath, List<String> list){
		String cmd = "cat >"+installPath +"/start.sh<<EOF  \n" +
				"#!/bin/bash\n" +
				installPath+"/bin/zkServer.sh start\nEOF";
		list.add(cmd);
		cmd = "cat >"+installPath +"/stop.sh<<EOF  \n" +
				"#!/bin/bash\n" +
				installPath+"/bin/zkServer.sh stop\nEOF";
		list.add(cmd);
		cmd = "cat >"+installPath +"/restart.sh<<EOF  \n" +
				"#!/bin/bash\n" +
				installPath+"/bin/zkServer.sh stop\n" +
				installPath+"/bin/zkServer.sh start\nEOF";
		list.add(cmd);
	}

	public static boolean InstallKafka(String server, Map<String, Object> map){
		//集群的节点信息
		HostInfo info = getHostsInfo(server);

		String installPath = (String) map.get("install_path");

		HashMap<String, Object> defaultConfig = getDefaultConfig("kafka");

		Map aroundConfig = aroundConfig("kafka");

		String group = (String) defaultConfig.get("kafka_group");
		String user = (String) defaultConfig.get("kafka_user");
		String XMX = String.valueOf(defaultConfig.get("XMX"));
		String JAVA_HOME = (String) aroundConfig.get("JAVA_HOME");
		String INSTALL_PORT = String.valueOf(aroundConfig.get("INSTALL_PORT"));
		String pakeage = "kafka_"+defaultConfig.get("kafka_scala_version")+"-"+defaultConfig.get("kafka_version")+".tgz";

		boolean result = false;
		int brokerid = 1;
		for(MachineInfo machineInfo : info.listIps) {
			String ip = machineInfo.getIp();

			String userName = createUser(ip, "kafka", "kafka", "kafka");
			group = userName;
			user = userName;

			List<String> list = new ArrayList<String>();
			String cmd = "tar -zxvf  " + installPath + "/"+pakeage+" --strip-components 1    -C  " + installPath;
			XcShellUtils.doLinuxShellRemote2(ip, cmd, "kafka");
			cmd = "mkdir -p "+installPath+"/log/kafka";
			list.add(cmd);
			cmd = "mkdir -p "+installPath+"/logs";
			list.add(cmd);

			//设置kafka-server-start.sh的JVM参数
			cmd = "sed -i \"1a  export  KAFKA_JVM_PERFORMANCE_OPTS= \\\"-server  -XX:+UnlockExperimentalVMOptions  -XX:+UseG1GC -XX:MaxGCPauseMillis=20 -XX:InitiatingHeapOccupancyPercent=35 -XX:+ExplicitGCInvokesConcurrent -XX:MaxInlineLevel=15 -Djava.awt.headless=true\\\"  \" " + installPath + "/bin/kafka-server-start.sh";
			list.add(cmd);

			//设置JAVA_HOME
			cmd = "sed -i \"1a  export JAVA_HOME="+JAVA_HOME+"\" " + installPath + "/bin/kafka-server-start.sh";
			list.add(cmd);

			cmd = "sed -i \"1a  export JAVA_HOME="+JAVA_HOME+"\" " + installPath + "/bin/kafka-topics.sh";
			list.add(cmd);

			cmd = "sed -i \"1a  export JAVA_HOME="+JAVA_HOME+"\" " + installPath + "/bin/kafka-server-stop.sh";
			list.add(cmd);

			//设置kafka-server-start.sh的堆内存 KAFKA_HEAP_OPTS
			cmd = "sed -i \"1a  export  KAFKA_HEAP_OPTS=\\\"-Xmx"+XMX+"M -Xms"+XMX+"M\\\"\" " + installPath + "/bin/kafka-server-start.sh";
			list.add(cmd);
			defaultConfig.putAll(aroundConfig);
			defaultConfig.put("kafka_user",userName);
			defaultConfig.put("kafka_group",userName);
			String temppath = InstallConstant.PACKAGE_PATH + "ansible-kafka" + separator + "weaver.kafka" + separator + "templates";
			String configDir =  InstallConstant.PACKAGE_PATH + "ansible-kafka" + separator + "weaver.kafka" + separator + "kafka" + ip;
			try {
				//处理配置文件模板
				//server.properties 里面的brokerid
				configMap(defaultConfig);
				//kafka_listeners:"PLAINTEXT://{{ ansible_host }}:{{ INSTALL_PORT }}"
				defaultConfig.put("kafka_listeners","PLAINTEXT://{{ ansible_host }}:{{ INSTALL_PORT }}");
				defaultConfig.put("kafka_broker_id",brokerid);
				defaultConfig.put("ansible_host",ip);
				defaultConfig.put("ansible_managed","Ansible managed");
				//删除目录
				File file = new File(configDir);
				file.delete();
				//生成目录
				file.mkdirs();
				configMap(defaultConfig);
				List<String> tempList = Arrays.asList("server.properties.j2", "start.sh.j2", "stop.sh.j2", "restart.sh.j2", "uninstall.sh.j2", "connect-distributed.properties.j2", "connect-standalone.properties.j2",
						"consumer.properties.j2","kafka.initd.j2","kafka.service.j2","producer.properties.j2","zookeeper.properties.j2");
				String kafkaservice = configDir + separator + "kafka_"+INSTALL_PORT+".service";
				String kafkainit = configDir + separator + "kafka";
				for(String temp : tempList) {
					try {
						String shellTemplate = XcUtils.readContent2String(temppath + separator + temp);
						//替换ansible {{}}
						String filename = configDir + separator + temp.replace(".j2","");
						if(temp.equalsIgnoreCase("kafka.service.j2")){
							filename = kafkaservice;
						}else if(temp.equalsIgnoreCase("kafka.initd.j2")){
							filename = kafkainit;
						}
						XcUtils.writeContent2File(filename, configTemplateWithJava(shellTemplate, defaultConfig));
					} catch (IOException e) {
						LogUtil.writeLog("xc","","自动安装kafka，配置模板"+temp+"时出错:"+e.getMessage());
						e.printStackTrace();
					}
				}

				//发送文件到远程主机
				HashMap<String,String> needToSendFiles = new HashMap<String,String>(){
					{
						put(configDir + separator + "start.sh", installPath);
						put(configDir + separator + "stop.sh", installPath);
						put(configDir + separator + "restart.sh", installPath);
						put(configDir + separator + "uninstall.sh", installPath);
						put(configDir + separator + "server.properties", installPath + separator + "config");
						put(configDir + separator + "zookeeper.properties", installPath + separator + "config");
						put(configDir + separator + "connect-standalone.properties", installPath + separator + "config");
						put(configDir + separator + "connect-distributed.properties", installPath + separator + "config");
						put(configDir + separator + "producer.properties", installPath + separator + "config");
						put(configDir + separator + "consumer.properties", installPath + separator + "config");
						put(configDir + separator + "connect-standalone.properties", installPath + separator + "config");
						put(configDir + separator + "connect-distributed.properties", installPath + separator + "config");
						put(kafkainit, "/etc/init.d/");
					}
				};
				for(Map.Entry<String, String> entry : needToSendFiles.entrySet()){
					XcShellUtils.sendFileRemote(ip, entry.getKey(), entry.getValue());
				}
				editServiceConf(kafkaservice);
				MiddlewareContext.SaveServiceFile(kafkaservice,machineInfo,"kafka_"+INSTALL_PORT+".service");


			} catch (Exception e) {
				e.printStackTrace();
			}

			//修改log4j.properties中的日志目录
			String kafkalog = String.valueOf(defaultConfig.get("kafka_log_dir"));
			cmd = "sed -i  's/${kafka.logs.dir}/" + kafkalog.replace("/", "\\/") + "/g' " + installPath + "/config/log4j.properties";
			list.add(cmd);
			//去掉server.properties中的方括号
			cmd = "sed -i  \"s/\\]//\" " + installPath + "/config/server.properties";
			list.add(cmd);
			cmd = "sed -i  \"s/\\[//\" " + installPath + "/config/server.properties";
			list.add(cmd);

			//修改zookeeper超时时长
			cmd = "sed -i  's/zookeeper.connection.timeout.ms=6000/zookeeper.connection.timeout.ms=60000/' "+installPath +"/config/server.properties";
			list.add(cmd);


			cmd = "chown -R "+group+":"+user+" "+installPath;
			list.add(cmd);

			setKafkash(installPath, list);

			cmd = "chmod -R 755  " + installPath;
			list.add(cmd);

			cmd = installPath +"/start.sh";
			list.add(cmd);
			XcShellUtils.doLinuxShellBatch(ip, list,"kafka");
			result = ServerStartResult(machineInfo.getId(),ip, INSTALL_PORT, "kafka");
			LogUtil.writeLog("",ip + "kafka启动结果：" + result);
			LogUtil.writeLogForIp("kafka", ip,"kafka启动结果：" + result);
			brokerid ++;
		}
		return result;
	}

	public static void setKafkash(String installPath, List<String> list){
		String cmd = "cat >"+installPath +"/start.sh<<EOF\n" +
				"#!/bin/bash\n" +
				"nohup >/dev/null 2>&1 "+installPath+"/bin/kafka-server-start.sh "+installPath+"/config/server.properties &\n" +
				"EOF";
		list.add(cmd);
		cmd = "cat >"+installPath +"/stop.sh<<EOF  \n" +
				"#!/bin/bash\n" +
				installPath+"/bin/kafka-server-stop.sh\nEOF";
		list.add(cmd);
		cmd = "cat >"+installPath +"/restart.sh<<EOF\n" +
				"#!/bin/bash\n" +
				installPath+"/bin/kafka-server-stop.sh\n "+
				installPath+"/bin/kafka-server-start.sh "+installPath+"/config/server.properties\nEOF";
		list.add(cmd);
	}
}
