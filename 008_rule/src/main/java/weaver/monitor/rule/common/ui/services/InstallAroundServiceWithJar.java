package weaver.monitor.rule.common.ui.services;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.YamlUtil;

public class InstallAroundServiceWithJar extends InstallAroundService{


	private static final String rabbitmqLogName = "rabbitmq";

	private static final String zookeeperLogName = "zookeeper";

	private static final String elasticsearchLogName = "elasticsearch";

	private static final String mongoLogName = "mongodb";

	private static final String logstashLogName = "logstash";

	private static final String slbLogName = "slb";

	private static final String separator = File.separator;

	private static final String seg = "##################################";


	public static boolean InstallNacos(String machineId, Map<String, Object> map, String taskid) {
		HostInfo info = getHostsInfo(machineId);
		String installPath = (String) map.get("install_path");
		boolean result = false;
		Map NacosConfig = NacosConfig();

		String jdkdir = (String) NacosConfig.get("jdk_dir");
		String nacosname = getPackageName("nacos");
		String xmx = String.valueOf(NacosConfig.get("XMX"));
		String port = (String) NacosConfig.get("nacos_port");

		HashMap<String, Object> defaultConfig = getDefaultConfig("nacos");
		String nacos_version = String.valueOf(defaultConfig.get("nacos_version"));
		String cluster = "";
		for (MachineInfo machineInfo1 : info.listIps) {
			cluster = cluster + machineInfo1.getIp() + ":" + port + "\n";
		}
		/**
		 * 添加数据库配置项
		 */
		ConnectionDb connectionDb = InitNacosSql(taskid, nacos_version);
		long milles = System.currentTimeMillis();
		String uuid = UUID.randomUUID().toString();
		// The key and uuid are made once, before the host loop, so every node's
		// application.properties gets the same token secret and identity pair.
		String base64 = Base64.getEncoder().encodeToString((milles + uuid).toString().getBytes());


		for (MachineInfo machineInfo1 : info.listIps) {
			List<String> list = new ArrayList<>();
			String ip = machineInfo1.getIp();
			//创建nacos用户
			String userName = createUser(ip, "nacos", "nacos", "nacos");
			//解压nacos包
			String cmd = "tar -zxvf  " + shellQuote(installPath + "/" + nacosname) + " --strip-components 1    -C  " + shellQuote(installPath);
			XcShellUtils.doLinuxShellRemote2(ip, cmd, "nacos");
			// Values from nacos.yml override the defaults with the same key.
			defaultConfig.putAll(NacosConfig);
			String temppath = InstallConstant.PACKAGE_PATH + "ansible-nacos"
					+ separator + "weaver.nacos"
					+ separator + "templates";
			String configDir = InstallConstant.PACKAGE_PATH + "ansible-nacos"
					+ separator + "weaver.nacos"
					+ separator + "nacos" + ip;
			try {
				PropUtil.writeProperties(temppath + "/application.properties.j2", "nacos.core.auth.default.token.secret.key", base64);
				PropUtil.writeProperties(temppath + "/application.properties.j2", "nacos.core.auth.plugin.nacos.token.secret.key", base64);
				PropUtil.writeProperties(temppath + "/application.properties.j2", "nacos.core.auth.server.identity.key", "Examplenacos" + uuid);
				PropUtil.writeProperties(temppath + "/application.properties.j2", "nacos.core.auth.server.identity.value", "Examplenacos" + uuid);

				configMap(defaultConfig);
				//生成配置目录
				File file = new File(configDir);
				// File.delete only removes a file or an empty directory, so a non-empty directory
				// from an earlier run stays; the templates below overwrite its files.
				file.delete();
				file.mkdirs();
				List<String> tempList = Arrays.asList("start.sh.j2",
						"stop.sh.j2",
						"restart.sh.j2",
						"uninstall.sh.j2",
						"nacos.service-standalone.j2",
						"nacos.service-cluster.j2",
						"application.properties.j2",
						"startup.sh.j2");
				String nacosservice = configDir + separator + "nacos_" + port + ".service";
				for (String temp : tempList) {
					try {
						String shellTemplate = XcUtils.readContent2String(temppath + separator + temp);
						String filename = configDir + separator + temp.replace(".j2", "");
						// Only the service template matching the mode is written as
						// nacos_<port>.service; the other one keeps its plain name.
						if (info.isCluster) {
							if (temp.equalsIgnoreCase("nacos.service-cluster.j2"))
								filename = nacosservice;

						} else {
							if (temp.equalsIgnoreCase("nacos.service-standalone.j2"))
								filename = nacosservice;

						}
						XcUtils.writeContent2File(filename, configTemplateWithJava(shellTemplate, defaultConfig));
					} catch (IOException e) {
						LogUtil.writeLog("xc", "", "自动安装nacos，配置模板" + temp + "时出错:" + e.getMessage());
						e.printStackTrace();
					}
				}
				//替换nacos中数据库的配置项
				String application = configDir + separator + "application.properties";
				configNacos(nacos_version, connectionDb, application);
				HashMap<String, String> needToSendFiles = new HashMap<String, String>() {
					{
						put(configDir + separator + "start.sh", installPath);
						put(configDir + separator + "stop.sh", installPath);
						put(configDir + separator + "restart.sh", installPath);
						put(configDir + separator + "uninstall.sh", installPath);
						put(configDir + separator + "startup.sh", installPath + separator + "bin");
						put(configDir + separator + "application.properties", installPath + separator + "conf");
					}
				};
				cmd = "sed -i  's/LimitNOFILE=infinity/LimitNOFILE=65535/' " + nacosservice;
				XcShellUtils.doLinuxShell(cmd, "nacos");
				cmd = "sed -i  '12i User=" + userName + "\\\n" +
						"Group=" + userName + "' " + nacosservice;
				XcShellUtils.doLinuxShell(cmd, "nacos");
				// Runs after both sed edits and replaces the start, stop and restart scripts
				// rendered from templates with ones built from the service file's ExecStart,
				// ExecStop and ExecReload lines.
				resetStartscript(configDir, "nacos_" + port + ".service");
				// save service file
				MiddlewareContext.SaveServiceFile(nacosservice, machineInfo1, "nacos_" + port + ".service");

				for (Map.Entry<String, String> entry : needToSendFiles.entrySet()) {
					if (StringUtils.equals(nacosservice, entry.getKey()))
						XcShellUtils.sendFileToRemoteRootDir(ip, entry.getKey(), entry.getValue());
					else
						XcShellUtils.sendFileRemote(ip, entry.getKey(), entry.getValue());  //send middleware configuration file to remote host
				}

				// These edits run on the remote host after the tar extraction and file upload, all
				// in one batch; "2i" puts the export right after the shebang.
				cmd = "sed -i \"2i\\export JAVA_HOME=" + jdkdir + "\" " + shellQuote(installPath + "/bin/startup.sh") + " ";
				list.add(cmd);
				// Global replacement of every "2g" and "512m" in startup.sh with the configured
				// heap, e.g. XMX 1024 gives "1024m".
				cmd = "sed -i \"s/2g/" + xmx + "m/g\" " + shellQuote(installPath + "/bin/startup.sh");
				list.add(cmd);
				cmd = "sed -i \"s/512m/" + xmx + "m/g\" " + shellQuote(installPath + "/bin/startup.sh");
				list.add(cmd);
				cmd = "sed -i \"2i\\export JAVA_HOME=" + jdkdir + "\" " + shellQuote(installPath + "/bin/shutdown.sh") + " ";
				list.add(cmd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the try block above failed, the list may be partial, but cluster.conf, chmod and
			// start are still sent.
			if (info.isCluster) {
				cmd = "cat >" + shellQuote(installPath + "/conf/cluster.conf") + "<<EOF\n" + cluster + "EOF";
				list.add(cmd);
			}
			cmd = "chmod -R 755  " + shellQuote(installPath);
			list.add(cmd);
			cmd = "sh   " + shellQuote(installPath + "/start.sh");
			list.add(cmd);


			XcShellUtils.doLinuxShellBatch(ip, list, "nacos");
			result = ServerStartResult(machineInfo1.getId(), ip, port, "nacos");
			LogUtil.writeLog("", machineInfo1.getIp() + "nacos启动结果：" + result);
			LogUtil.writeLogForIp("nacos", ip, " nacos启动结果：" + result);

		}
		// Overwritten on every host, so the return value is only the last host's start result;
		// with no hosts it stays false.
		return result;
	}

	/**
	 * Wraps the value in single quotes so the remote shell takes it literally; each embedded quote
	 * becomes '\'' (close, escaped quote, reopen), e.g. a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public static void configNacos(String nacos_version, ConnectionDb connectionDb, String application) {
		//清空配置
		PropUtil.remove(application, "spring.datasource.platform");
		PropUtil.remove(application, "db.num");
		PropUtil.remove(application, "db.url.0");
		PropUtil.remove(application, "db.user.0");
		PropUtil.remove(application, "db.password.0");
		PropUtil.remove(application, "db.user");
		PropUtil.remove(application, "db.password");
		PropUtil.remove(application, "db.testQuery");

		PropUtil.writeProperties(application, "spring.datasource.platform", platform(connectionDb.getDbType()));
		PropUtil.writeProperties(application, "db.num", "1");
		PropUtil.writeProperties(application, "db.url.0", connectionDb.getUrl());
		PropUtil.writeProperties(application, "db.user.0", connectionDb.getAccount());
		PropUtil.writeProperties(application, "db.password.0", connectionDb.getPassword());
		// The driver class is written only for these two versions.
		if (nacos_version.equalsIgnoreCase("2.2.0") || nacos_version.equalsIgnoreCase("2.3.0"))
			PropUtil.writeProperties(application, "db.pool.config.driver-class-name", connectionDb.getDriver());
		PropUtil.writeProperties(application, "db.testQuery", "");
	}

	public static void resetStartscript(String configDir, String service) {

		// The unit file is read as key=value lines; a missing Exec key puts the text "null" into
		// that script.
		Properties props = new Properties();
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(configDir + File.separator + service))) {
			props.load(bis);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String start = props.getProperty("ExecStart");
		String stop = props.getProperty("ExecStop");
		String restart = props.getProperty("ExecReload");

		createFile(configDir + "/start.sh", "#!/bin/bash" + "\n" + start);
		createFile(configDir + "/stop.sh", "#!/bin/bash" + "\n" + stop);
		createFile(configDir + "/restart.sh", "#!/bin/bash" + "\n" + restart);
	}

	/**
	 * Any existing file is deleted, then recreated executable and filled with the UTF-8 script;
	 * errors are only printed.
	 */
	public static void createFile(String File1, String script) {
		try {
			File path = new File(File1);
			if (path.exists()) {
				path.delete();
			}
			path.createNewFile();
			path.setExecutable(true);
			FileOutputStream out = new FileOutputStream(File1, true);
			byte[] style = script.getBytes("utf-8");
			out.write(style);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Map NacosConfig() {
		//读取nacos.yml里的配置
		String ymlpath = InstallConstant.PACKAGE_PATH + "/ansible-nacos/nacos.yml";
		Object yaml = YamlUtil.getObject(new File(ymlpath));
		Map nacosparam = new HashMap<>();
		// The YAML top level must be a list with at least two entries; the "vars" of the second
		// are merged, and later maps win on duplicate keys.
		List<Map> list = (ArrayList) yaml;
		Map nacosmap = list.get(1);
		List<Map> param = (ArrayList) nacosmap.get("vars");
		for (Map map : param) {
			nacosparam.putAll(map);
		}

		return nacosparam;
	}

	/**
	 * The first matching branch wins; an unmatched type gives an empty platform.
	 */
	public static String platform(String dbtype) {
		String platform = "";
		if (dbtype.equalsIgnoreCase(DBTypeEnum.OGORACLE.orgindbType())) {// opengauss
			platform = "oracle";
		} else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.PG.dbtype())) {//postgresql
			platform = "pg";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.ST.orgindbType())) {//ShenTongDB
			platform = "st";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.DM.orgindbType())) {//DaMeng
			platform = "dm";
		} else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.MYSQL.dbtype())) {//mysql
			platform = "mysql";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.SQLSERVER.orgindbType())) {
			platform = "sqlserver";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.ORACLE.orgindbType())) {
			platform = "oracle";
		}
		return platform;
	}

	public static String getUrl(ConnectionDb connectionDb) {
		String dbtype = connectionDb.getDbType();
		String host = connectionDb.getIp();
		String port = String.valueOf(connectionDb.getPort());
		String dbname = connectionDb.getDbName();
		String url = "";
		if (dbtype.equalsIgnoreCase(DBTypeEnum.OG.orgindbType())) {// opengauss
			url = "jdbc:opengauss://" + host + ":" + port + "/" + dbname + "?useSSL=false";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.GOLDENDB.orgindbType())) {// goldendb
			url = "jdbc:goldendb://" + host + ":" + port + "/" + dbname;
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.OGORACLE.orgindbType())) {// opengauss
			url = "jdbc:opengauss://" + host + ":" + port + "/" + dbname + "?useSSL=false";
		} else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.PG.dbtype())) {//postgresql
			url = "jdbc:postgresql://" + host + ":" + port + "/" + dbname + "?useSSL=false";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.ST.orgindbType())) {//ShenTongDB
			url = "jdbc:oscar://" + host + ":" + port + "/" + "osrdb?serverTimezone=UTC&anonymousSupportPrepare=true";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.DM.orgindbType())) {//DaMeng
			url = "jdbc:dm://" + host + ":" + port + "?serverTimezone=UTC";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.OB.orgindbType())) {//OceanBase  dbname=nacos
			// OceanBase and MySQL always use the database "nacos", whatever name connectionDb
			// holds.
			dbname = "nacos";
			url = "jdbc:oceanbase://" + host + ":" + port + "/" + dbname + "?" +
					"characterEncoding=utf8&connectTimeout=1000&socketTimeout=3000&autoReconnect=true&" +
					"useUnicode=true&useSSL=false&serverTimezone=UTC";
		} else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.MYSQL.dbtype())) {//mysql
			dbname = "nacos";
			url = "jdbc:mysql://" + host + ":" + port + "/" + dbname + "?" +
					"characterEncoding=utf8&connectTimeout=1000&socketTimeout=3000&autoReconnect=true&" +
					"useUnicode=true&useSSL=false&serverTimezone=UTC";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.SQLSERVER.orgindbType())) {
			url = "jdbc:sqlserver://" + host + ":" + port + ";DatabaseName=" + dbname;
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.ORACLE.orgindbType())) {
			//oracle 默认使用ecology这个数据库
			dbname = "ecology";
			// Oracle connects by service instance, not by database name.
			url = "jdbc:oracle:thin:@" + host + ":" + port + "/" + connectionDb.getDbInstance();
		}
		// An unmatched type returns an empty URL.
		return url;
	}

	/**
	 * 在nacos安装时初始化nacos配置项
	 */

	public static ConnectionDb InitNacosSql(String taskid, String nacos_version) {
		List<Map<String, Object>> dbids = AroundServerManager.getInstance().queryByTaskandServerName(taskid, "nacos");
		// Uses only the first row; an empty result throws. A null db_id reads as the text "null"
		// and falls back to "1".
		String db_id = String.valueOf(dbids.get(0).get("db_id"));
		if (db_id.equalsIgnoreCase("null"))
			db_id = "1";
		LogUtil.writeLog("", "获取nacos的数据库db_id:" + db_id);
		ConnectionDb connectionDb = ConnectionDbManager.getInstance().queryById(db_id);
		String dbName = DBUtil.getNacosDbName(taskid);
		connectionDb.setDbName(dbName);
		connectionDb.setAccount(DBUtil.getUserName(dbName, taskid, connectionDb.getDbType(), true));
		connectionDb.setPassword(DBUtil.getPassWordByDB(dbName, taskid));
		// The database name, account and password are replaced before the pool is set up, so the
		// returned object describes the nacos database.
		JdbcUtil.initDatasource(connectionDb);
		MyScriptRunner scriptRunner = null;
		LogUtil.writeLog("", connectionDb.getDbType());
		try (Connection conn = JdbcUtil.getConnection()) {
			if (conn == null) {
				LogUtil.writeLog("", "", "获取连接失败：" + connectionDb.toString());
				// Returns null when no connection is available; script failures below are only
				// logged, and connectionDb is still returned.
				return null;
			}
			String path = InstallConstant.PACKAGE_PATH + "nacos-initsql" + File.separator + nacos_version
					+ File.separator + getFilename(connectionDb.getDbType(), nacos_version);
			// Prefers the rewritten copy when one was produced, otherwise runs the shipped script.
			String newPath = updateNacosPassword(path);
			if (StringUtils.isNotBlank(newPath)) {
				path = newPath;
			}
			scriptRunner = new MyScriptRunner(conn);
			runSqlByRunner(path, scriptRunner, connectionDb.getDbType());


		} catch (Exception e) {
			LogUtil.writeLog("", "执行脚本异常：" + e);
			LogUtil.writeErrorLog("执行脚本异常:", e);
		} finally {
			if (scriptRunner != null) {
				scriptRunner.closeConnection();
			}
		}
		return connectionDb;
	}

	/**
	 * 给nacos初始化sql更新默认密码
	 */
	private static String updateNacosPassword(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return "";
		}
		// BCrypt hash in the shipped init script; it is swapped for a hash of the configured nacos
		// password.
		String defaultPassword = "$2a$10$4wUAmSxbxG0Au38T1ZDL0.Lwn1Y/bUWuAP3P3Bx5bcpnhwN3RSizy";
		//获取默认密码
		String passWordByType = new InstallBaseService().getPassWordByType("nacos");
		//加密
		BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
		// BCrypt uses a random salt, so the hash differs on every run.
		String newPass = encoder.encode(passWordByType);
		//生成新文件
		String newFilePath = path.replace(".sql", "-new.sql");
		List<String> contents = FileUtil.getLineContendByChart(file, "utf-8");
		String read = String.join(System.lineSeparator(), contents);

		//将文件中的默认密码替换为现在生成的密码
		read = read.replace(defaultPassword, newPass);

		boolean write = FileUtil.write(newFilePath, read);
		if (write) {
			return newFilePath;
		}
		// An empty string means the caller keeps the original script path.
		return "";
	}


	/**
	 * Starts with no hosts and standalone mode.
	 */
	public static class HostInfo {
		public HostInfo() {
			listIps = new ArrayList<MachineInfo>();
			isCluster = false;
			master = new MachineInfo();

		}

		public List<MachineInfo> listIps;
		public boolean isCluster;
		public MachineInfo master;
	}

}
