/*
 * Installs and starts middleware services on remote Linux hosts: Nacos, SkyWalking, ZooKeeper,
 * Kafka, Redis, Kibana, Elasticsearch, Logstash, RabbitMQ and MongoDB, plus an Nginx/SLB step.
 * Most installs follow the same path. They read default and play variables from YAML files under
 * InstallConstant.PACKAGE_PATH, resolve nested {{ }} references with configMap, and render Jinja
 * templates with Jinjava into a local per-host directory. They then send the files to the host and
 * run shell command batches there through XcShellUtils. ZooKeeper, Elasticsearch, Logstash,
 * RabbitMQ and MongoDB run one task per host on a fixed thread pool and gather per-IP results
 * behind a CountDownLatch, while the rest loop over hosts in order. A service counts as installed
 * when its port answers after start. Hosts come either from comma-separated machine ids (HostInfo)
 * or from an inventory-style hosts file (HostsConfig, whose first entry is the master).
 */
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
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import com.google.common.base.Charsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import weaver.monitor.manager.MachineInfoManager;
import java.util.concurrent.ConcurrentHashMap;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import weaver.monitor.rule.common.entity.XcShellResult;
import cn.hutool.json.JSONUtil;
import com.alibaba.fastjson.JSON;
import weaver.monitor.config.AnsibleConfig;
import lombok.Data;
import com.hubspot.jinjava.Jinjava;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Extends InstallAroundService and relies on members it provides, such as installNginx,
 * setNginxConfigByJava, pushNginxConfAndReload and pushEsIndex. The static install methods can be
 * called without an instance. The instance methods exist because HostsConfig and HostPojo are
 * inner classes that need an enclosing object.
 */
public class InstallAroundServiceWithJar extends InstallAroundService{


	private static final String rabbitmqLogName = "rabbitmq";

	private static final String zookeeperLogName = "zookeeper";

	private static final String elasticsearchLogName = "elasticsearch";

	private static final String mongoLogName = "mongodb";

	private static final String logstashLogName = "logstash";

	private static final String slbLogName = "slb";

	/**
	 * Platform path separator used when building local paths; remote paths are also built with it,
	 * so they assume the monitor host uses "/" like the Linux targets.
	 */
	private static final String separator = File.separator;

	private static final String seg = "##################################";


	/**
	 * Installs Nacos on every machine in the comma-separated machineId list, one host after
	 * another. The flow per host is: untar the package remotely, render the templates locally,
	 * point application.properties at the database prepared by InitNacosSql, send the files, then
	 * patch and run the start scripts. The return value is the port check of the last host only;
	 * results for earlier hosts are only logged.
	 */
	public static boolean InstallNacos(String machineId, Map<String, Object> map, String taskid) {
		HostInfo info = getHostsInfo(machineId);
		String installPath = (String) map.get("install_path");
		boolean result = false;
		// Variables from the second play of nacos.yml, such as jdk_dir, XMX and nacos_port. Later
		// they are merged over the role defaults, so they win over main.yml values with the same
		// key.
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
		// The token secret and identity values are computed once, before the host loop, so every
		// node in a cluster receives the same values. The secret is Base64 of the current millis
		// joined with a random UUID.
		long milles = System.currentTimeMillis();
		String uuid = UUID.randomUUID().toString();
		String base64 = Base64.getEncoder().encodeToString((milles + uuid).toString().getBytes());


		// Hosts are handled sequentially. A failure on one host is logged but does not stop the
		// loop.
		for (MachineInfo machineInfo1 : info.listIps) {
			List<String> list = new ArrayList<>();
			String ip = machineInfo1.getIp();
			//创建nacos用户
			String userName = createUser(ip, "nacos", "nacos", "nacos");
			//解压nacos包
			String cmd = "tar -zxvf  " + shellQuote(installPath + "/" + nacosname) + " --strip-components 1    -C  " + shellQuote(installPath);
			XcShellUtils.doLinuxShellRemote2(ip, cmd, "nacos");
			// Merging inside the loop is repeated for each host, but it writes the same keys each
			// time, so the rendered config depends only on the host-specific names chosen below.
			defaultConfig.putAll(NacosConfig);
			String temppath = InstallConstant.PACKAGE_PATH + "ansible-nacos"
					+ separator + "weaver.nacos"
					+ separator + "templates";
			String configDir = InstallConstant.PACKAGE_PATH + "ansible-nacos"
					+ separator + "weaver.nacos"
					+ separator + "nacos" + ip;
			try {
				// These writes change the shared template file itself, not a copy. Every render
				// that follows, including later hosts, reads the same secret and identity values
				// from it.
				PropUtil.writeProperties(temppath + "/application.properties.j2", "nacos.core.auth.default.token.secret.key", base64);
				PropUtil.writeProperties(temppath + "/application.properties.j2", "nacos.core.auth.plugin.nacos.token.secret.key", base64);
				PropUtil.writeProperties(temppath + "/application.properties.j2", "nacos.core.auth.server.identity.key", "Examplenacos" + uuid);
				PropUtil.writeProperties(temppath + "/application.properties.j2", "nacos.core.auth.server.identity.value", "Examplenacos" + uuid);

				// Resolves {{ var }} references inside the merged values before Jinjava renders
				// the templates, so templates see final strings and not nested placeholders.
				configMap(defaultConfig);
				//生成配置目录
				File file = new File(configDir);
				// Recreates the per-host output directory named "nacos" + ip under the role folder
				// before the templates are written into it.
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
				// Only one of the two service templates is renamed to nacos_<port>.service, chosen
				// by cluster mode. The other variant is still written under its plain template
				// name but is never sent.
				String nacosservice = configDir + separator + "nacos_" + port + ".service";
				for (String temp : tempList) {
					try {
						String shellTemplate = XcUtils.readContent2String(temppath + separator + temp);
						String filename = configDir + separator + temp.replace(".j2", "");
						// Example: with two or more machines, nacos.service-cluster.j2 becomes
						// nacos_8848.service (for port 8848) and the standalone template keeps the
						// name nacos.service-standalone.
						if (info.isCluster) {
							if (temp.equalsIgnoreCase("nacos.service-cluster.j2"))
								filename = nacosservice;

						} else {
							if (temp.equalsIgnoreCase("nacos.service-standalone.j2"))
								filename = nacosservice;

						}
						// An IOException on one template is logged and skipped, so the remaining
						// templates are still rendered.
						XcUtils.writeContent2File(filename, configTemplateWithJava(shellTemplate, defaultConfig));
					} catch (IOException e) {
						LogUtil.writeLog("xc", "", "自动安装nacos，配置模板" + temp + "时出错:" + e.getMessage());
						e.printStackTrace();
					}
				}
				//替换nacos中数据库的配置项
				String application = configDir + separator + "application.properties";
				// Must run after the template loop, because it edits the application.properties
				// file just rendered into configDir.
				configNacos(nacos_version, connectionDb, application);
				// Keys are local files and values are remote target directories; startup.sh goes
				// to bin and application.properties to conf, and the rest go to the install root.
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
				// Edits the local unit file with a local shell command before it is stored; the
				// same limit is also enforced elsewhere by editServiceConf.
				cmd = "sed -i  's/LimitNOFILE=infinity/LimitNOFILE=65535/' " + nacosservice;
				XcShellUtils.doLinuxShell(cmd, "nacos");
				cmd = "sed -i  '12i User=" + userName + "\\\n" +
						"Group=" + userName + "' " + nacosservice;
				XcShellUtils.doLinuxShell(cmd, "nacos");
				// Regenerates start.sh, stop.sh and restart.sh from the unit's ExecStart, ExecStop
				// and ExecReload. These overwrite the versions rendered from the templates a few
				// lines above.
				resetStartscript(configDir, "nacos_" + port + ".service");
				// save service file
				MiddlewareContext.SaveServiceFile(nacosservice, machineInfo1, "nacos_" + port + ".service");

				// Sends each prepared file to its remote directory.
				for (Map.Entry<String, String> entry : needToSendFiles.entrySet()) {
					if (StringUtils.equals(nacosservice, entry.getKey()))
						XcShellUtils.sendFileToRemoteRootDir(ip, entry.getKey(), entry.getValue());
					else
						XcShellUtils.sendFileRemote(ip, entry.getKey(), entry.getValue());  //send middleware configuration file to remote host
				}

				cmd = "sed -i \"2i\\export JAVA_HOME=" + jdkdir + "\" " + shellQuote(installPath + "/bin/startup.sh") + " ";
				list.add(cmd);
				// Rewrites heap sizes in startup.sh. With XMX=1024, every "2g" and every "512m"
				// becomes "1024m", so all matching heap flags end up equal to XMX.
				cmd = "sed -i \"s/2g/" + xmx + "m/g\" " + shellQuote(installPath + "/bin/startup.sh");
				list.add(cmd);
				cmd = "sed -i \"s/512m/" + xmx + "m/g\" " + shellQuote(installPath + "/bin/startup.sh");
				list.add(cmd);
				cmd = "sed -i \"2i\\export JAVA_HOME=" + jdkdir + "\" " + shellQuote(installPath + "/bin/shutdown.sh") + " ";
				list.add(cmd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// In cluster mode, a heredoc writes the cluster text into conf/cluster.conf. It runs
			// after the config files are sent and before the start script runs.
			if (info.isCluster) {
				cmd = "cat >" + shellQuote(installPath + "/conf/cluster.conf") + "<<EOF\n" + cluster + "EOF";
				list.add(cmd);
			}
			// The permission change and start.sh are the last two commands of the batch, so the
			// service starts only after every earlier edit in the list.
			cmd = "chmod -R 755  " + shellQuote(installPath);
			list.add(cmd);
			cmd = "sh   " + shellQuote(installPath + "/start.sh");
			list.add(cmd);


			// Port checks run right after this host's batch. ServerStartResult waits up to three
			// 15-second rounds before reporting failure.
			XcShellUtils.doLinuxShellBatch(ip, list, "nacos");
			result = ServerStartResult(machineInfo1.getId(), ip, port, "nacos");
			LogUtil.writeLog("", machineInfo1.getIp() + "nacos启动结果：" + result);
			LogUtil.writeLogForIp("nacos", ip, " nacos启动结果：" + result);

		}
		// Only the last host's start result is returned to the caller.
		return result;
	}

	/**
	 * Wraps a value in single quotes for a POSIX shell and turns each embedded quote into '\''.
	 * Example: /opt/it's becomes '/opt/it'\''s', which the shell reads back as the original text.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Clears every datasource key first and then writes the single-database layout (db.num=1 with
	 * index 0), so keys left from an earlier run do not linger.
	 */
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

		// The platform string comes from platform(); for an unmatched type it is "", and an empty
		// value is written.
		PropUtil.writeProperties(application, "spring.datasource.platform", platform(connectionDb.getDbType()));
		PropUtil.writeProperties(application, "db.num", "1");
		PropUtil.writeProperties(application, "db.url.0", connectionDb.getUrl());
		PropUtil.writeProperties(application, "db.user.0", connectionDb.getAccount());
		PropUtil.writeProperties(application, "db.password.0", connectionDb.getPassword());
		// The driver class property is written only for Nacos versions 2.2.0 and 2.3.0; other
		// versions get no driver-class-name key.
		if (nacos_version.equalsIgnoreCase("2.2.0") || nacos_version.equalsIgnoreCase("2.3.0"))
			PropUtil.writeProperties(application, "db.pool.config.driver-class-name", connectionDb.getDriver());
		// db.testQuery is removed above and written back with an empty value.
		PropUtil.writeProperties(application, "db.testQuery", "");
	}

	/**
	 * Derives shell scripts from a systemd unit file by loading it as java.util.Properties. Lines
	 * such as ExecStart=/path/bin/x become key/value pairs, and a section header line becomes a
	 * key with an empty value.
	 */
	public static void resetStartscript(String configDir, String service) {

		// If the unit file cannot be read, the exception is printed, props stays empty, and each
		// script body becomes the text "null" after the shebang.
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
	 * Deletes any existing file and writes the script fresh, marked executable. The stream opens
	 * in append mode, but the file was just recreated, so the result holds only the given script.
	 * Any failure is printed and swallowed, so callers get no signal.
	 */
	public static void createFile(String File1, String script) {
		try {
			File path = new File(File1);
			if (path.exists()) {
				path.delete();
			}
			path.createNewFile();
			path.setExecutable(true);
			// The stream is closed only on the success path; an exception between open and close
			// leaves it to be closed by garbage collection.
			FileOutputStream out = new FileOutputStream(File1, true);
			byte[] style = script.getBytes("utf-8");
			out.write(style);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads PACKAGE_PATH/ansible-nacos/nacos.yml and flattens the "vars" list of its second play
	 * into one map. When the same key appears in several list entries, the last entry wins.
	 */
	public static Map NacosConfig() {
		//读取nacos.yml里的配置
		String ymlpath = InstallConstant.PACKAGE_PATH + "/ansible-nacos/nacos.yml";
		Object yaml = YamlUtil.getObject(new File(ymlpath));
		Map nacosparam = new HashMap<>();
		List<Map> list = (ArrayList) yaml;
		// Index 1 is the second top-level play. A file with fewer than two plays throws
		// IndexOutOfBoundsException.
		Map nacosmap = list.get(1);
		List<Map> param = (ArrayList) nacosmap.get("vars");
		for (Map map : param) {
			nacosparam.putAll(map);
		}

		return nacosparam;
	}

	/**
	 * Maps a stored database type to the value Nacos expects in spring.datasource.platform. The
	 * order of checks matters: OGORACLE is tested before the PostgreSQL family, so it yields
	 * "oracle" and not "pg".
	 */
	public static String platform(String dbtype) {
		String platform = "";
		// Exact-name branches compare against orgindbType(). The family branches go through
		// DBTypeEnum.typeOf(...).dbtype(), so several PostgreSQL-like or MySQL-like types share
		// one result.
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
		// Returns "" when no branch matches.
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
			// ShenTongDB always connects to the osrdb database here; dbName is not used in this
			// URL.
			url = "jdbc:oscar://" + host + ":" + port + "/" + "osrdb?serverTimezone=UTC&anonymousSupportPrepare=true";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.DM.orgindbType())) {//DaMeng
			// The DaMeng URL carries no database name, only host, port and a time zone parameter.
			url = "jdbc:dm://" + host + ":" + port + "?serverTimezone=UTC";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.OB.orgindbType())) {//OceanBase  dbname=nacos
			// OceanBase and the MySQL family both replace the database name with "nacos" before
			// building the URL.
			dbname = "nacos";
			url = "jdbc:oceanbase://" + host + ":" + port + "/" + dbname + "?" +
					"characterEncoding=utf8&connectTimeout=1000&socketTimeout=3000&autoReconnect=true&" +
					"useUnicode=true&useSSL=false&serverTimezone=UTC";
		} else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.MYSQL.dbtype())) {//mysql
			// Any type that DBTypeEnum.typeOf maps to the MySQL family reaches this branch, unless
			// an earlier exact-name branch already matched it.
			dbname = "nacos";
			url = "jdbc:mysql://" + host + ":" + port + "/" + dbname + "?" +
					"characterEncoding=utf8&connectTimeout=1000&socketTimeout=3000&autoReconnect=true&" +
					"useUnicode=true&useSSL=false&serverTimezone=UTC";
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.SQLSERVER.orgindbType())) {
			url = "jdbc:sqlserver://" + host + ":" + port + ";DatabaseName=" + dbname;
		} else if (dbtype.equalsIgnoreCase(DBTypeEnum.ORACLE.orgindbType())) {
			//oracle 默认使用ecology这个数据库
			dbname = "ecology";
			// The Oracle URL uses the service or instance name from connectionDb.getDbInstance()
			// after the "/" and not the database name.
			url = "jdbc:oracle:thin:@" + host + ":" + port + "/" + connectionDb.getDbInstance();
		}
		// Returns "" when no branch matches.
		return url;
	}

	/**
	 * 在nacos安装时初始化nacos配置项
	 */

	public static ConnectionDb InitNacosSql(String taskid, String nacos_version) {
		// The Nacos row for this task gives the db_id of a stored connection. The database name,
		// account and password are then replaced with the Nacos-specific ones, and the schema
		// script matching the type and version runs against it. The returned ConnectionDb is what
		// configNacos writes into application.properties. It is returned even when the script
		// fails, and null only when no connection can be opened.
		List<Map<String, Object>> dbids = AroundServerManager.getInstance().queryByTaskandServerName(taskid, "nacos");
		// Reads only the first row. A missing db_id value becomes the text "null" through
		// String.valueOf, which the next check turns into "1".
		String db_id = String.valueOf(dbids.get(0).get("db_id"));
		if (db_id.equalsIgnoreCase("null"))
			db_id = "1";
		LogUtil.writeLog("", "获取nacos的数据库db_id:" + db_id);
		// Account and password are overwritten so that Nacos connects with its own credentials and
		// not the stored connection's login.
		ConnectionDb connectionDb = ConnectionDbManager.getInstance().queryById(db_id);
		String dbName = DBUtil.getNacosDbName(taskid);
		connectionDb.setDbName(dbName);
		connectionDb.setAccount(DBUtil.getUserName(dbName, taskid, connectionDb.getDbType(), true));
		connectionDb.setPassword(DBUtil.getPassWordByDB(dbName, taskid));
		// Initialises the datasource that JdbcUtil.getConnection() hands out below; this call must
		// come before getConnection.
		JdbcUtil.initDatasource(connectionDb);
		MyScriptRunner scriptRunner = null;
		LogUtil.writeLog("", connectionDb.getDbType());
		// try-with-resources closes the connection; the finally block below also asks the runner
		// to close its connection.
		try (Connection conn = JdbcUtil.getConnection()) {
			if (conn == null) {
				LogUtil.writeLog("", "", "获取连接失败：" + connectionDb.toString());
				return null;
			}
			// Example: version 2.2.0 on MySQL resolves to
			// PACKAGE_PATH/nacos-initsql/2.2.0/mysql-schema.sql, and on 1.4.2 to
			// .../1.4.2/nacos-mysql.sql.
			String path = InstallConstant.PACKAGE_PATH + "nacos-initsql" + File.separator + nacos_version
					+ File.separator + getFilename(connectionDb.getDbType(), nacos_version);
			// A blank return means no rewritten copy exists (missing file or failed write), and
			// the original script is run unchanged.
			String newPath = updateNacosPassword(path);
			if (StringUtils.isNotBlank(newPath)) {
				path = newPath;
			}
			// The runner is built on the open connection and configured inside runSqlByRunner.
			scriptRunner = new MyScriptRunner(conn);
			runSqlByRunner(path, scriptRunner, connectionDb.getDbType());


		} catch (Exception e) {
			LogUtil.writeLog("", "执行脚本异常：" + e);
			LogUtil.writeErrorLog("执行脚本异常:", e);
		} finally {
			// Runs whether or not the script threw, so the runner's connection is released on both
			// paths.
			if (scriptRunner != null) {
				scriptRunner.closeConnection();
			}
		}
		// The caller gets the connection record even if the script failed; errors are only logged.
		return connectionDb;
	}

	/**
	 * 给nacos初始化sql更新默认密码
	 */
	private static String updateNacosPassword(String path) {
		// Writes a copy of the init script with the fixed default password hash replaced. The
		// return value is the path of the copy, or "" when the source is missing or the write
		// fails.
		File file = new File(path);
		// Returns "" for a missing file so the caller keeps the original path.
		if (!file.exists()) {
			return "";
		}
		// The exact hash text searched for in the script; only lines containing this string
		// change.
		String defaultPassword = "$2a$10$4wUAmSxbxG0Au38T1ZDL0.Lwn1Y/bUWuAP3P3Bx5bcpnhwN3RSizy";
		//获取默认密码
		String passWordByType = new InstallBaseService().getPassWordByType("nacos");
		//加密
		BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
		// BCrypt salts each encoding, so the hash differs on every run even for the same password.
		String newPass = encoder.encode(passWordByType);
		//生成新文件
		String newFilePath = path.replace(".sql", "-new.sql");
		// Lines are re-joined with the platform line separator, so line endings in the copy follow
		// the monitor host and not the source file. Example: mysql-schema.sql is written as
		// mysql-schema-new.sql beside it.
		List<String> contents = FileUtil.getLineContendByChart(file, "utf-8");
		String read = String.join(System.lineSeparator(), contents);

		//将文件中的默认密码替换为现在生成的密码
		read = read.replace(defaultPassword, newPass);

		// A failed write returns "" and the caller falls back to the unmodified script.
		boolean write = FileUtil.write(newFilePath, read);
		if (write) {
			return newFilePath;
		}
		return "";
	}


	/**
	 * Hosts resolved from a comma-separated machine id list by getHostsInfo.
	 */
	public static class HostInfo {
		public HostInfo() {
			listIps = new ArrayList<MachineInfo>();
			isCluster = false;
			master = new MachineInfo();

		}

		/**
		 * Machines in the order their ids were given.
		 */
		public List<MachineInfo> listIps;
		/**
		 * True only when more than one id was supplied.
		 */
		public boolean isCluster;
		/**
		 * The first machine when isCluster is true; otherwise an empty MachineInfo whose fields
		 * are unset.
		 */
		public MachineInfo master;
	}

    /**
     * Chooses the schema file name inside the version folder. Version 1.4.2 uses nacos-<db>.sql
     * names and every other version uses <db>-schema.sql names. Unmatched types return "", which
     * makes the script path point at the folder itself.
     */
    private static String getFilename(String dbtype, String nacos_version) {
        String Filename = "";
        // The version test is case-insensitive on the full string, so only exactly "1.4.2" takes
        // the old naming.
        if (nacos_version.equalsIgnoreCase("1.4.2")) {
            if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.PG.dbtype())) {
                Filename = "nacos-pg.sql";
            } else if (dbtype.equalsIgnoreCase(DBTypeEnum.ST.orgindbType())) {
                Filename = "nacos-st.sql";
            } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.ORACLE.dbtype())) {
                Filename = "nacos-oracle.sql";
            } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.MYSQL.dbtype())) {
                Filename = "nacos-mysql.sql";
            } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.SQLSERVER.dbtype())) {
                Filename = "nacos-sqlserver.sql";
            }
        } else {
            // OGORACLE is checked before the PostgreSQL family, so it gets the Oracle-compatible
            // PostgreSQL schema and not the plain one.
            if (dbtype.equalsIgnoreCase(DBTypeEnum.OGORACLE.orgindbType())) {
                Filename = "postgresql-oracle-schema.sql";
            } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.PG.dbtype())) {
                Filename = "postgresql-schema.sql";
            } else if (dbtype.equalsIgnoreCase(DBTypeEnum.ST.orgindbType())) {
                Filename = "st-schema.sql";
            } else if (dbtype.equalsIgnoreCase(DBTypeEnum.DM.orgindbType())) {
                Filename = "dm-schema.sql";
            } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.ORACLE.dbtype())) {
                Filename = "oracle-schema.sql";
            } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.MYSQL.dbtype())) {
                Filename = "mysql-schema.sql";
            } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.SQLSERVER.dbtype())) {
                Filename = "sqlserver-schema.sql";
            }
        }
        // Returns "" when no database type matches.
        return Filename;
    }

    String error = "";

    /**
     * Configures MyScriptRunner for the database type and runs the whole file over UTF-8. It
     * returns false only when an exception escapes; statement errors recorded by the runner are
     * logged through its error log paths and do not change the return value.
     */
    private static boolean runSqlByRunner(String sqlfile, MyScriptRunner runner, String dbType) {
        LogUtil.writeLog("", "开始执行脚本文件: " + sqlfile);
        //将error清空
        runner.setError("");
        // The start time is only used for the duration in the log line.
        try {
            //获得开始时间
            long start = System.currentTimeMillis();
            PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "fullScript");
            // Sends the file as one script only when DBTypeEnum.nameOf maps the type to "Mysql";
            // other types run statement by statement.
            if ("Mysql".equalsIgnoreCase(DBTypeEnum.nameOf(dbType).dbtype())) {
                runner.setSendFullScript(true);
            } else {
                runner.setSendFullScript(false);
            }
            // stopOnError is on only when the install config holds exactly "1"; a missing key
            // leaves it off.
            String stopOnError = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "stopOnError");
            runner.setStopOnError("1".equals(stopOnError));
            // The file name is used to name the two log files below.
            File file = new File(sqlfile);
            //设置执行语句的结束符
            runner.setDelimiter(getScriptbreak(dbType));
            // A ";" delimiter ends statements anywhere in a line. Any other value, including "/"
            // and the empty string for unknown types, requires the delimiter to stand alone on its
            // line.
            if (getScriptbreak(dbType).equalsIgnoreCase(";")) {
                runner.setFullLineDelimiter(false);
            } else {
                runner.setFullLineDelimiter(true);
            }
            //解决1行末尾的/r乱码
            runner.setRemoveCRs(true);
            //执行是否有错
            runner.setHasError(false);
            //设置是否自动提交事物
            runner.setAutoCommit(true);
            //设置是否忽略错误
            runner.setIgNoreError(DBTypeEnum.getIgnoreError(dbType));
            //设置打印错误日志的地址
            String logPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "sqlErrorlog" + File.separator + file.getName() + ".log";
            // Creates sqlErrorlog under the package logs folder on first use. Example:
            // mysql-schema-new.sql logs to logs/sqlErrorlog/mysql-schema-new.sql.log.
            File logFile = new File(logPath);
            if (!logFile.getParentFile().exists()) {
                logFile.getParentFile().mkdirs();
            }
            runner.setErrorLogPath(logPath);

            // Errors the runner is told to ignore are written to a separate sqlIgnoreErrorlog file
            // with the same naming.
            String ignoreErrorlogPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "sqlIgnoreErrorlog" + File.separator + file.getName() + ".log";
            File ignoreFilePath = new File(ignoreErrorlogPath);
            if (!ignoreFilePath.getParentFile().exists()) {
                ignoreFilePath.getParentFile().mkdirs();
            }
            runner.setIgnoreErrorLogPath(ignoreErrorlogPath);

            // The reader is handed to the runner and is not closed here.
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(sqlfile), "utf-8");
            //连接数据库执行sql脚本
            runner.runScript(inputStreamReader);
            //获得结束时间
            long end = System.currentTimeMillis();

            int status = 1;
            // The status value is computed after the run.
            if (runner.isHasError()) {
                status = 2;
            }
            LogUtil.writeLog("", "当前脚本文件:" + sqlfile + ",执行结束，耗时：" + (end - start));
        } catch (Exception e) {
            // Collects the runner's own error text together with the exception message for one
            // error log entry.
            List<String> strings = new ArrayList<>();
            strings.add(runner.getError());
            strings.add(e.getMessage());
            LogUtil.writeErrorLog("", "当前脚本文件:" + sqlfile + "执行异常：" + strings.toString(), e);
            // Only an escaping exception yields false; the caller InitNacosSql does not check the
            // result.
            return false;
        }
        return true;
    }

    /**
     * Statement delimiter per database type: "/" for OGORACLE, ShenTongDB and Oracle, ";" for the
     * PostgreSQL family, DaMeng, MySQL family and SQL Server. An unmatched type returns "".
     */
    public static String getScriptbreak(String dbtype) {
        String scriptbreak = "";
        if (dbtype.equalsIgnoreCase(DBTypeEnum.OGORACLE.orgindbType())) {
            scriptbreak = "/";
        } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.PG.dbtype())) {
            scriptbreak = ";";
        } else if (dbtype.equalsIgnoreCase(DBTypeEnum.ST.orgindbType())) {
            scriptbreak = "/";
        } else if (dbtype.equalsIgnoreCase(DBTypeEnum.ORACLE.orgindbType())) {
            scriptbreak = "/";
        } else if (dbtype.equalsIgnoreCase(DBTypeEnum.DM.orgindbType())) {
            scriptbreak = ";";
        } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.MYSQL.dbtype())) {
            scriptbreak = ";";
        } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.SQLSERVER.dbtype())) {
            scriptbreak = ";";
        }
        // The empty string for an unmatched type makes runSqlByRunner treat the delimiter as
        // full-line.
        return scriptbreak;
    }


    /**
     * Returns the "vars" map of a service's play file PACKAGE_PATH/ansible-<server>/<server>.yml.
     * Nacos keeps its vars in the second play and every other server in the first. The map is
     * returned as stored, so callers modifying it change the parsed YAML object.
     */
    public static Map aroundConfig(String server) {
        String ymlpath = InstallConstant.PACKAGE_PATH + "/ansible-" + server + "/" + server + ".yml";
        Object yamlObject = YamlUtil.getObject(new File(ymlpath));
        Map hashMap = new HashMap();
        List<Map> list = (ArrayList) yamlObject;
        // For nacos, vars must be a map here; NacosConfig handles the list form for the same file.
        Map aroundmap = server.equalsIgnoreCase("nacos") ? list.get(1) : list.get(0);
        hashMap = (Map) aroundmap.get("vars");
        return hashMap;
    }

    /**
     * Returns one variable map per play in redis.yml, in file order. InstallRedis uses index 0 for
     * the first (or only) instance and index 1 for the second cluster instance on each machine.
     */
    public static List<Map> redisConfig() {
        String ymlpath = InstallConstant.PACKAGE_PATH + "/ansible-redis/redis.yml";
        Object yamlObject = YamlUtil.getObject(new File(ymlpath));
        List<Map> hashMap = new ArrayList();
        List<Map> list = (ArrayList) yamlObject;
        for (Map map : list) {
            Object object = map.get("vars");
            // A play whose vars is a single map is added as is.
            if (object instanceof Map) {
                hashMap.add((Map) map.get("vars"));
            } else if (object instanceof ArrayList) {
                // A play whose vars is a list of maps is flattened into one map; a key repeated in
                // later entries overwrites earlier ones.
                Map param = new HashMap();
                for (Map map1 : (List<Map>) object) {
                    for (Object entry : map1.entrySet()) {
                        Map.Entry<String, String> entry1 = (Map.Entry) entry;
                        param.put(entry1.getKey(), entry1.getValue());
                    }
                }
                hashMap.add(param);
            }
        }
        return hashMap;
    }

    /**
     * Polls a port every 15 seconds, for at most three rounds. Trace: i=3, sleep, port closed so i
     * becomes 2; sleep, closed, i=1; sleep, closed, i=0 and the loop ends, returning false after
     * about 45 seconds. An open port on any round breaks with i above zero and returns true.
     */
    public static boolean ServerStartResult(String machineid, String ip, String port, String servername) {
        int i = 3;
        do {
            LogUtil.writeLog(servername, machineid, "等待" + servername + "启动成功...");
            try {
                TimeUnit.SECONDS.sleep(15);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The port is tested before the counter is decremented, so an open port on the third
            // round still counts as success.
            if (XcUtils.isPortUsing(ip, Integer.valueOf(port)) || --i <= 0) {
                break;
            }
        } while (true);
        // i reaches 0 only through the decrement branch, so 0 means all three rounds saw a closed
        // port.
        if (i == 0) {
            LogUtil.writeLog(servername, machineid, "启动" + servername + "失败");
            return false;
        }
        return true;
    }


    /**
     * Installs SkyWalking on the single host in map "ip" with one remote batch. It edits the
     * shipped files with sed in place of Jinjava: the batch untars, edits webapp.yml and
     * application.yml, copies templates into bin and systemd, and starts both units. The result is
     * the port check on INSTALL_PORT (the OAP REST port).
     */
    public static boolean InstallSkywalking(String machineId, Map<String, Object> map) {
        List<String> list = new ArrayList<>();
        String installPath = (String) map.get("install_path");
        HashMap<String, Object> defaultConfig = getDefaultConfig("skywalking");
        String pakeage = (String) defaultConfig.get("skywalking_package");
        String currip = (String) map.get("ip");
        String group = (String) defaultConfig.get("skywalking_group");
        String user = (String) defaultConfig.get("skywalking_user");
        //---------------aroundConfig介绍skywalking-----------------------
        Map aroundConfig = aroundConfig("skywalking");
        // Ports, cluster switch, Nacos address and credentials, Elasticsearch nodes and JAVA_HOME
        // come from the first play of skywalking.yml.
        String installport = String.valueOf(aroundConfig.get("INSTALL_PORT"));
        String webapp_port = String.valueOf(aroundConfig.get("webapp_port"));
        boolean iscluster = (boolean) aroundConfig.get("skywalking_create_cluster");
        String NACOS_ADDR = String.valueOf(aroundConfig.get("NACOS_ADDR"));
        String NACOS_USER = String.valueOf(aroundConfig.get("NACOS_USER"));
        String NACOS_PASSWORD = String.valueOf(aroundConfig.get("NACOS_PASSWORD"));
        String cluster_nodes = String.valueOf(aroundConfig.get("cluster_nodes"));
        String JAVA_HOME = String.valueOf(aroundConfig.get("JAVA_HOME"));

        String cmd = "";
        // The install path is quoted once and reused, so paths with spaces or quotes survive every
        // command below.
        String dir = shellQuote(installPath);
        cmd = "tar -zxvf  " + dir + "/" + pakeage + " --strip-components 1    -C  " + dir;
        list.add(cmd);

        // Adds the groupadd, useradd and passwd commands to the batch; if the group or user
        // already exists those commands fail on their own, and the batch continues as XcShellUtils
        // allows.
        list.addAll(createGroupUserAndSetPassWd(group, user, "skywalking"));

        // The whole sed expression is quoted so the substituted values reach sed as one argument.
        // A value containing "/" would end the s/// expression early.
        cmd = "sed -i  " + shellQuote("s/" + "port: 8080" + "/" + "port: " + webapp_port + "/") + " " + dir + "/webapp/webapp.yml";
        list.add(cmd);

        // Cluster mode switches coordination to Nacos and storage from H2 to elasticsearch7, and
        // points the webapp at this host's OAP REST port.
        if (iscluster) {
            cmd = "sed -i  's/" + "SW_CLUSTER:standalone" + "/" + "SW_CLUSTER:nacos" + "/' " + dir + "/config/application.yml";
            list.add(cmd);

            cmd = "sed -i  " + shellQuote("s/" + "SW_CLUSTER_NACOS_HOST_PORT:localhost:8848" + "/" + "SW_CLUSTER_NACOS_HOST_PORT:" + NACOS_ADDR + "/") + " " + dir + "/config/application.yml";
            list.add(cmd);

            cmd = "sed -i  " + shellQuote("s/" + "SW_CLUSTER_NACOS_USERNAME:\"\"" + "/" + "SW_CLUSTER_NACOS_USERNAME:" + NACOS_USER + "/") + " " + dir + "/config/application.yml";
            list.add(cmd);

            cmd = "sed -i  " + shellQuote("s/" + "SW_CLUSTER_NACOS_PASSWORD:\"\"" + "/" + "SW_CLUSTER_NACOS_PASSWORD:" + NACOS_PASSWORD + "/") + " " + dir + "/config/application.yml";
            list.add(cmd);

            cmd = "sed -i  's/" + "SW_STORAGE:h2" + "/" + "SW_STORAGE:elasticsearch7" + "/' " + dir + "/config/application.yml";
            list.add(cmd);

            cmd = "sed -i  " + shellQuote("s/" + "SW_STORAGE_ES_CLUSTER_NODES:localhost:9200" + "/" + "SW_STORAGE_ES_CLUSTER_NODES:" + cluster_nodes + "/") + " " + dir + "/config/application.yml";
            list.add(cmd);

            cmd = "sed -i  " + shellQuote("s/" + "listOfServers: 127.0.0.1:12800" + "/" + "listOfServers: " + currip + ":" + installport + "/") + " " + dir + "/webapp/webapp.yml";
            list.add(cmd);
        }

        // Always binds REST and gRPC to this host's address and moves REST to INSTALL_PORT, in
        // standalone and cluster mode alike.
        cmd = "sed -i  " + shellQuote("s/" + "SW_CORE_REST_HOST:0.0.0.0" + "/" + "SW_CORE_REST_HOST:" + currip + "/") + " " + dir + "/config/application.yml";
        list.add(cmd);

        cmd = "sed -i  " + shellQuote("s/" + "SW_CORE_REST_PORT:12800" + "/" + "SW_CORE_REST_PORT:" + installport + "/") + " " + dir + "/config/application.yml";
        list.add(cmd);

        cmd = "sed -i  " + shellQuote("s/" + "SW_CORE_GRPC_HOST:0.0.0.0" + "/" + "SW_CORE_GRPC_HOST:" + currip + "/") + " " + dir + "/config/application.yml";
        list.add(cmd);

        // "yes|" answers any overwrite prompt from an aliased cp, so the copy replaces an existing
        // script.
        cmd = " yes|cp " + dir + "/templates/oapService.sh.j2  " + dir + "/bin/oapService.sh";
        list.add(cmd);

        cmd = "chmod  755  " + dir + "/bin/oapService.sh";
        list.add(cmd);

        // Both spellings of the XMX placeholder, with and without the inner space, are replaced by
        // 2048.
        cmd = "sed -i  's/{{ XMX}}/2048/g' " + dir + "/bin/oapService.sh";
        list.add(cmd);

        cmd = "sed -i  's/{{XMX}}/2048/g' " + dir + "/bin/oapService.sh";
        list.add(cmd);

        // Slashes in JAVA_HOME are escaped for the s/// delimiter. Example: /opt/jdk becomes
        // \/opt\/jdk, so sed writes /opt/jdk into the script.
        cmd = "sed -i  " + shellQuote("s/{{ JAVA_HOME }}/" + JAVA_HOME.replace("/", "\\/") + "/") + " " + dir + "/bin/oapService.sh";
        list.add(cmd);

        cmd = " yes|cp " + dir + "/templates/webappService.sh.j2  " + dir + "/bin/webappService.sh";
        list.add(cmd);
        cmd = "chmod  755  " + dir + "/bin/webappService.sh";
        list.add(cmd);
        cmd = "sed -i  " + shellQuote("s/{{ JAVA_HOME }}/" + JAVA_HOME.replace("/", "\\/") + "/") + " " + dir + "/bin/webappService.sh";
        list.add(cmd);

        // Fills the install directory into the OAP unit template before it is copied to systemd.
        cmd = "sed -i  " + shellQuote("s/{{ INSTALL_DIR }}/" + installPath.replace("/", "\\/") + "/") + " " + dir + "/templates/skywalking-oap.service.j2";
        list.add(cmd);

        cmd = "sed -i  's/LimitNOFILE=infinity/LimitNOFILE=65535/' " + dir + "/templates/skywalking-oap.service.j2";
        list.add(cmd);

        // The unit name carries the port, for example skywalking-oap-12800.service, so units of
        // installs on different ports do not collide.
        cmd = " yes|cp " + dir + "/templates/skywalking-oap.service.j2  " + shellQuote("/usr/lib/systemd/system/skywalking-oap-" + installport + ".service");
        list.add(cmd);

        cmd = "chmod  775  " + shellQuote("/usr/lib/systemd/system/skywalking-oap-" + installport + ".service");
        list.add(cmd);

        cmd = "sed -i  's/LimitNOFILE=infinity/LimitNOFILE=65535/' " + dir + "/templates/skywalking-webapp.service.j2";
        list.add(cmd);
        cmd = "sed -i  " + shellQuote("s/{{ INSTALL_DIR }}/" + installPath.replace("/", "\\/") + "/") + " " + dir + "/templates/skywalking-webapp.service.j2";
        list.add(cmd);
        cmd = " yes|cp " + dir + "/templates/skywalking-webapp.service.j2  " + shellQuote("/usr/lib/systemd/system/skywalking-webapp-" + webapp_port + ".service");
        list.add(cmd);
        cmd = "chmod  775  " + shellQuote("/usr/lib/systemd/system/skywalking-webapp-" + webapp_port + ".service");
        list.add(cmd);
        // The port placeholders in the start, stop, restart and uninstall templates are filled in
        // the template files themselves, which are then copied to the install root as plain
        // scripts.
        cmd = "sed -i  " + shellQuote("s/{{ webapp_port }}/" + webapp_port + "/") + " " + dir + "/templates/start.sh.j2";
        list.add(cmd);
        cmd = "sed -i  " + shellQuote("s/{{ INSTALL_PORT }}/" + installport + "/") + " " + dir + "/templates/start.sh.j2";
        list.add(cmd);
        cmd = "sed -i  " + shellQuote("s/{{ webapp_port }}/" + webapp_port + "/") + " " + dir + "/templates/stop.sh.j2";
        list.add(cmd);
        cmd = "sed -i  " + shellQuote("s/{{ INSTALL_PORT }}/" + installport + "/") + " " + dir + "/templates/stop.sh.j2";
        list.add(cmd);
        cmd = "sed -i  " + shellQuote("s/{{ webapp_port }}/" + webapp_port + "/") + " " + dir + "/templates/restart.sh.j2";
        list.add(cmd);
        cmd = "sed -i  " + shellQuote("s/{{ INSTALL_PORT }}/" + installport + "/") + " " + dir + "/templates/restart.sh.j2";
        list.add(cmd);
        cmd = "sed -i  " + shellQuote("s/{{ INSTALL_PORT }}/" + installport + "/") + " " + dir + "/templates/uninstall.sh.j2";
        list.add(cmd);
        cmd = "sed -i  " + shellQuote("s/{{ INSTALL_DIR }}/" + installPath.replace("/", "\\/") + "/") + " " + dir + "/templates/uninstall.sh.j2";
        list.add(cmd);
        cmd = "cp  " + dir + "/templates/start.sh.j2 " + dir + "/start.sh";
        list.add(cmd);
        cmd = "cp  " + dir + "/templates/stop.sh.j2 " + dir + "/stop.sh";
        list.add(cmd);
        cmd = "cp  " + dir + "/templates/restart.sh.j2 " + dir + "/restart.sh";
        list.add(cmd);
        cmd = "cp  " + dir + "/templates/uninstall.sh.j2 " + dir + "/uninstall.sh";
        list.add(cmd);
        //修改权限
        cmd = "chown  -R " + shellQuote(group + ":" + user) + "  " + dir;
        list.add(cmd);
        // The ownership change runs after every file edit, and the permission change after it, so
        // the new files are covered too.
        cmd = "chmod -R 755  " + dir;
        list.add(cmd);
        // daemon-reload must come before the start commands so systemd sees the unit files copied
        // above.
        cmd = "systemctl daemon-reload";
        list.add(cmd);
        cmd = "systemctl start " + shellQuote("skywalking-webapp-" + webapp_port + ".service");
        list.add(cmd);
        cmd = "systemctl start " + shellQuote("skywalking-oap-" + installport + ".service");
        list.add(cmd);
        // All commands go to the host as one batch in list order.
        XcShellUtils.doLinuxShellBatch(currip, list, "skywalking");
        // Waits on the OAP REST port only; the webapp port is not checked.
        boolean result = ServerStartResult(machineId, currip, installport, "skywalking");
        LogUtil.writeLog("", currip + "skywalking启动结果：" + result);
        LogUtil.writeLogForIp("skywalking", currip, "skywalking启动结果：" + result);
        return result;
    }


    /**
     * 安装zookeeper
     */
    public boolean InstallZookeeper(String machineId, Map<String, Object> map) {
        // Installs ZooKeeper on every host of the inventory in parallel and returns true only when
        // no finished task reported failure. A shared config is built once: the role defaults,
        // then the first play's vars, then a zookeeper_servers list parsed from the hosts file for
        // the zoo.cfg template. Each task copies that config before changing it.
        HostsConfig hostsConfig = this.getHostsConfig("zookeeper");
        LogUtil.writeLog("zookeeper", "", "##################################开始安装zookeeper" + hostsConfig.getAllIps() + "##################################");
        // The return value is discarded; the per-node method asks hostsConfig again.
        hostsConfig.isCluster();
        // 集群的配置
        ArrayList<String> needInstallList = hostsConfig.getAllIps();
        // The pool and latch are sized to the node count. An empty inventory makes
        // newFixedThreadPool throw IllegalArgumentException.
        int size = needInstallList.size();
        // 安装包路径
        String installPath = (String) map.get("install_path");
        // 安装配置默认
        String zkYamlPath = InstallConstant.PACKAGE_PATH + "ansible-zookeeper" + separator + "zookeeper.yml";
        // Play variables override the role defaults on equal keys, because they are merged in
        // second.
        List<LinkedHashMap> propList = (List<LinkedHashMap>) YamlUtil.getObject(new File(zkYamlPath));
        Map vars = (Map) propList.get(0).get("vars");
        HashMap<String, Object> zkDefaultConfig = getDefaultConfig("zookeeper");

        // configMap runs on the merged map so nested {{ }} references are final before any thread
        // copies it.
        zkDefaultConfig.putAll(vars);
        configMap(zkDefaultConfig);
        // 获取集群的信息
        String zkHostsPath = InstallConstant.PACKAGE_PATH + "ansible-zookeeper" + separator + "hosts";
        ArrayList<String> listByLine = XcUtils.getListByLine(zkHostsPath);
        ArrayList<Object> hostsList = new ArrayList<>();
        for (String s : listByLine) {
            String[] info = s.split(" ");
            // Group headers such as "[zookeeper]" and short lines are skipped by this length test.
            if (info.length < 3) {
                continue;
            }
            HashMap<String, String> hashMap = new HashMap<>();
            for (String s1 : info) {
                if (s1.contains("=")) {
                    String[] split = s1.split("=");
                    hashMap.put(split[0], split[1].replace("'", ""));
                }
            }
            hostsList.add(hashMap);


        }
        // Exposed to the zoo.cfg template as zookeeper_servers, whose entries are read directly
        // through the replacement made in the per-node method.
        zkDefaultConfig.put("zookeeper_servers", hostsList);
        // Each task counts down once it has stored its result, so the await below returns when
        // every node has finished or the limit passes.
        CountDownLatch latch = new CountDownLatch(size);
        ExecutorService executorService = Executors.newFixedThreadPool(size);
        Map<String, Boolean> installResult = new ConcurrentHashMap<>();
        for (int i = 0; i < needInstallList.size(); i++) {
            String ip = needInstallList.get(i);
            int finalI = i;
            // finalI + 1 becomes the node's myid: the first inventory host gets 1, the second 2,
            // and so on.
            executorService.submit(() -> {
                boolean succe = InstallZookeeper(ip, finalI + 1, installPath, hostsConfig, zkDefaultConfig);
                installResult.put(ip, succe);
                latch.countDown();
            });
        }
        try {
            // Waits at most 10 minutes. A node still running then has no entry in installResult
            // and is not counted as failed below.
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        // Only entries with false are failures; a missing entry does not count.
        List<String> failList = installResult.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
        if (failList.size() != 0) {
            LogUtil.writeLog("zookeeper", "", "自动安装zookeeper失败:" + failList);
            return false;
        }
        LogUtil.writeLog("zookeeper", "", "自动安装zookeeper成功");
        return true;
    }

	/**
	 * Installs one ZooKeeper node. It stops any running instance and untars the package remotely,
	 * then pulls zkEnv.sh and log4j.properties back to a local per-host directory. There it
	 * renders zoo.cfg and the scripts, sends everything back, writes the start/stop scripts, and
	 * starts the node. The result comes from a port wait on INSTALL_PORT.
	 */
	public static boolean InstallZookeeper(String master, int index,
						 String installPath, HostsConfig hostsConfig,
						 HashMap<String, Object> zkDefaultConfigDefault) {
		// Copies the shared config so the user and group written below stay local to this thread.
		HashMap<String, Object> zkDefaultConfig = new HashMap<>();
		zkDefaultConfig.putAll(zkDefaultConfigDefault);
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(master);
		String machineId = machineInfo.getId();
		String java_home = (String) zkDefaultConfig.get("JAVA_HOME");
		String xmx = zkDefaultConfig.get("XMX").toString();

		String INSTALL_PORT = zkDefaultConfig.get("INSTALL_PORT").toString();
		boolean isCluster = hostsConfig.isCluster();
		// Returns the dedicated account only in the root-and-elasticsearch case, so for ZooKeeper
		// it is the remote login user.
		String userName = createUser(master, "zookeeper", "zookeeper", "zookeeper");
		zkDefaultConfig.put("zookeeper_user", userName);
		zkDefaultConfig.put("zookeeper_group", userName);
		// Stops through the old stop.sh as root and then kills processes under installPath, so the
		// new files do not overlap a running instance.
		stopService(master,installPath);

		// The first batch runs stop.sh again, waits three seconds, extracts, and creates the data,
		// data-log and log directories.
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
		// Only a failed first batch aborts; later steps log errors and continue.
		if(!success){
			LogUtil.writeLog("zookeeper",machineId,"自动安装zookeeper，远程命令执行失败");
			return false;
		}

		// The local work directory is named "zookeeper" + ip and is deleted recursively and
		// recreated, so files left from a previous run are gone.
		String configDir = InstallConstant.PACKAGE_PATH + "ansible-zookeeper" + separator + "weaver.zookeeper" + separator + "zookeeper" + master;
		File file = new File(configDir);
		// 删除整个目录
		weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.deleteFile(configDir);
		// Must exist before getFileFromRemote copies the two remote files into it.
		file.mkdirs();

		//从远程主机获取zkEnv.sh文件到本地，修改环境变量
		String zkPackageName = getPackageName("zookeeper");
		String packagePath = InstallConstant.PACKAGE_PATH + "ansible-zookeeper" + separator + "weaver.zookeeper" + separator + "files" + separator + zkPackageName;
		// zkEnv.sh and log4j.properties are taken from the extracted package on the host, so the
		// edits apply to the version actually installed.
		XcShellUtils.getFileFromRemote(master, installPath + "/bin/zkEnv.sh", configDir);
		XcShellUtils.getFileFromRemote(master, installPath + "/conf/log4j.properties", configDir);
		//设置环境变量
		String zkEnvPath = configDir + separator + "zkEnv.sh";
		// Each call writes one export line at row 1 of the local copy. Together they set the
		// minimum heap, ZK_SERVER_HEAP and JAVA_HOME from XMX and JAVA_HOME.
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
		// Rewrites the template's hostvars[host] lookups to plain host, so the Jinjava loop reads
		// each zookeeper_servers map directly.
		template = template.replace("hostvars[host]", "host");
		try {
			String result = configTemplateWithJava(template, zkDefaultConfig);
			XcUtils.writeContent2File(zooTargetPath,result);
			//版本号取前三位，如 3.4.14 取 3.4，去掉点后比较
			String zookeeper_version = zkDefaultConfig.get("zookeeper_version").toString();
			// Takes the first three characters, for example "3.5.9" to "3.5" to 35, or "3.4.14" to
			// 34. A version string shorter than three characters throws
			// StringIndexOutOfBoundsException, which the IOException handler does not catch.
			Integer version = Integer.valueOf(zookeeper_version.substring(0, 3).replace(".", ""));
			List<String> params = new ArrayList<>();
			// From 3.5 on, the admin server settings are appended to zoo.cfg from the zookeeper_*
			// keys. Below 3.5 the list stays empty and addText appends nothing.
			if (version >= 35) {
				params.add("admin.enableServer=" + zkDefaultConfig.get("zookeeper_enable_server").toString());
				params.add("admin.serverAddress=" + zkDefaultConfig.get("zookeeper_server_address").toString());
				params.add("admin.serverPort=" + zkDefaultConfig.get("zookeeper_server_port").toString());
				params.add("admin.idleTimeout="+zkDefaultConfig.get("zookeeper_idle_timeout").toString());
				params.add("admin.commandURL="+zkDefaultConfig.get("zookeeper_command_url").toString());
			}
			// Appends after the rendered content, so template values come first in zoo.cfg.
			XcUtils.addText(zooTargetPath, params);
		} catch (IOException e) {
			LogUtil.writeLog("zookeeper",machineId,"自动安装zookeeper，配置zoo.cfg时出错:"+XcUtils.getExceptionString(e));
			e.printStackTrace();
		}

		// Renders the scripts, myid, the environment file and the unit file into the work
		// directory. Each template's output name is its name without ".j2".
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
		// The unit is stored as zookeeper_<port>.service, for example zookeeper_2181.service.
		new File(configDir + separator +"zookeeper.service").renameTo(new File(configDir + separator + zookeeperWithPortName));

		//修改service文件的EnvironmentFile路径，并去掉Restart属性
		String cmd = "sed -i  's/EnvironmentFile=\\/etc\\/default\\/zookeeper/EnvironmentFile=" + installPath.replace("/","\\/") + "\\/conf\\/zookeeper/' " + configDir + separator + zookeeperWithPortName;
		// Points EnvironmentFile from /etc/default/zookeeper to the copy sent to
		// <installPath>/conf/zookeeper. Slashes in installPath are escaped for the sed delimiter.
		XcShellUtils.doLinuxShellLocal(cmd,"zookeeper");
		// Deletes every line containing "Restart" from the local unit file.
		cmd =  "sed -i '/Restart/d' " + configDir + separator + zookeeperWithPortName;
		XcShellUtils.doLinuxShellLocal(cmd,"zookeeper");
		//编辑服务信息
		editServiceConf(configDir + separator+zookeeperWithPortName);
		// The stored unit has already had its limits set by editServiceConf.
		MiddlewareContext.SaveServiceFile(configDir + separator+zookeeperWithPortName,machineInfo,zookeeperWithPortName);
		try {
			// Uncomments the MaxBackupIndex line of the fetched log4j.properties.
			String log4jTemplate = XcUtils.readContent2String(configDir + separator+"log4j.properties");
			XcUtils.writeContent2File(configDir + separator+"log4j.properties",log4jTemplate.replace("#log4j.appender.ROLLINGFILE.MaxBackupIndex","log4j.appender.ROLLINGFILE.MaxBackupIndex"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		//发送文件到远程主机
		HashMap<String,String> needToSendFiles = new HashMap<String,String>(){
			{
				// myid goes to the data directory and the rest to the install root or its bin and
				// conf folders, matching the paths used by zoo.cfg and the unit file.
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
		// Sent one by one under the "zookeeper" log name.
		for(Map.Entry<String, String> entry : needToSendFiles.entrySet()){
			String value = entry.getValue();
			XcShellUtils.sendFileRemote(master, entry.getKey(), entry.getValue(),
					"zookeeper");
		}

		// The command list is reused for the second batch.
		list.clear();
		SetZKsh(installPath, list);

		list.add("chmod -R 777 "+installPath);

		// In cluster mode myid is overwritten with this node's 1-based index. A single node keeps
		// the rendered myid file.
		if(isCluster) {
			list.add("echo " + index + " > " + zookeeper_data_dir + "/myid");
		}

		// start.sh is the last command, after the ownership change that runs just before this
		// batch.
		list.add(installPath+separator+"start.sh");
		// Gives the install directory to the service account before start.sh runs.
		XcShellUtils.chownDir(master,installPath,userName, userName);
		XcShellUtils.doLinuxShellBatch(master,list,"zookeeper");

		//判断zookeeper是否启动成功
		Boolean suc = XcUtils.startServerSuccess(() -> {
			// startServerSuccess receives a probe that reports whether INSTALL_PORT is open, and
			// 30 as its last argument.
			return XcUtils.isPortUsing(master,Integer.valueOf(INSTALL_PORT));
		}, "zookeeper",machineId,30);
		// The log line and the return value both come from this port wait.
		LogUtil.writeLog("zookeeper",machineId,"启动zookeeper" + (suc ? "成功" : "失败"));
		return suc;

	}

	/**
	 * Appends three heredoc commands that overwrite start.sh, stop.sh and restart.sh with direct
	 * calls to bin/zkServer.sh. Because EOF is unquoted, the shell expands variables at write
	 * time, and installPath is already literal text.
	 */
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

	/**
	 * Installs Kafka on every machine in the comma-separated id list, one host after another.
	 * broker.id starts at 1 and rises by one per host in list order. Each host's own address
	 * becomes its listener. Only the last host's port check is returned.
	 */
	public static boolean InstallKafka(String server, Map<String, Object> map){
		//集群的节点信息
		HostInfo info = getHostsInfo(server);

		// The package name is built from the scala and kafka versions. Example: scala 2.13 and
		// kafka 3.4.0 give kafka_2.13-3.4.0.tgz.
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
		// The first host in the list gets broker.id 1, the second 2, and so on.
		int brokerid = 1;
		for(MachineInfo machineInfo : info.listIps) {
			String ip = machineInfo.getIp();

			// For Kafka this is the remote login user; group and user are reset to it, replacing
			// the defaults read above.
			String userName = createUser(ip, "kafka", "kafka", "kafka");
			group = userName;
			user = userName;

			List<String> list = new ArrayList<String>();
			// Extracts at once with its own remote call, because the sed edits in the batch need
			// bin/kafka-server-start.sh to exist already.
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
			// kafka-topics.sh and kafka-server-stop.sh also get JAVA_HOME, so they work without a
			// system Java.
			list.add(cmd);

			cmd = "sed -i \"1a  export JAVA_HOME="+JAVA_HOME+"\" " + installPath + "/bin/kafka-topics.sh";
			list.add(cmd);

			cmd = "sed -i \"1a  export JAVA_HOME="+JAVA_HOME+"\" " + installPath + "/bin/kafka-server-stop.sh";
			list.add(cmd);

			//设置kafka-server-start.sh的堆内存 KAFKA_HEAP_OPTS
			cmd = "sed -i \"1a  export  KAFKA_HEAP_OPTS=\\\"-Xmx"+XMX+"M -Xms"+XMX+"M\\\"\" " + installPath + "/bin/kafka-server-start.sh";
			// XMX is used for both -Xmx and -Xms. Example: XMX=2048 gives -Xmx2048M -Xms2048M.
			list.add(cmd);
			// defaultConfig is shared across hosts. Every per-host key written below is put again
			// on each pass, so values from the previous host are replaced.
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
				// Recreates the per-host output directory named "kafka" + ip.
				file.delete();
				//生成目录
				file.mkdirs();
				// Second resolution pass, so the placeholders in the entries just added are
				// replaced before rendering.
				configMap(defaultConfig);
				List<String> tempList = Arrays.asList("server.properties.j2", "start.sh.j2", "stop.sh.j2", "restart.sh.j2", "uninstall.sh.j2", "connect-distributed.properties.j2", "connect-standalone.properties.j2",
						"consumer.properties.j2","kafka.initd.j2","kafka.service.j2","producer.properties.j2","zookeeper.properties.j2");
				// The unit template is written as kafka_<port>.service and the init script
				// template as plain "kafka" for /etc/init.d.
				String kafkaservice = configDir + separator + "kafka_"+INSTALL_PORT+".service";
				String kafkainit = configDir + separator + "kafka";
				for(String temp : tempList) {
					try {
						String shellTemplate = XcUtils.readContent2String(temppath + separator + temp);
						//替换ansible {{}}
						String filename = configDir + separator + temp.replace(".j2","");
						// Every other template keeps its name minus ".j2".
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
						// The connect property files are put twice; the repeated puts overwrite
						// the same keys, so each file is sent once.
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
				// Sets the file limit in the rendered unit before it is stored through
				// MiddlewareContext.
				editServiceConf(kafkaservice);
				MiddlewareContext.SaveServiceFile(kafkaservice,machineInfo,"kafka_"+INSTALL_PORT+".service");


			} catch (Exception e) {
				e.printStackTrace();
			}

			//修改log4j.properties中的日志目录
			String kafkalog = String.valueOf(defaultConfig.get("kafka_log_dir"));
			// Replaces the ${kafka.logs.dir} reference in log4j.properties with kafka_log_dir.
			// Slashes are escaped for the sed delimiter.
			cmd = "sed -i  's/${kafka.logs.dir}/" + kafkalog.replace("/", "\\/") + "/g' " + installPath + "/config/log4j.properties";
			list.add(cmd);
			//去掉server.properties中的方括号
			cmd = "sed -i  \"s/\\]//\" " + installPath + "/config/server.properties";
			// Without the g flag, each sed removes the first "]" and then the first "[" on every
			// line of server.properties.
			list.add(cmd);
			cmd = "sed -i  \"s/\\[//\" " + installPath + "/config/server.properties";
			list.add(cmd);

			//修改zookeeper超时时长
			cmd = "sed -i  's/zookeeper.connection.timeout.ms=6000/zookeeper.connection.timeout.ms=60000/' "+installPath +"/config/server.properties";
			// Raises the ZooKeeper connection timeout in server.properties from 6000 to 60000 ms,
			// only where the file holds exactly the 6000 line.
			list.add(cmd);


			// The ownership change runs after the config edits; the generated scripts are written
			// after it and covered by the chmod that follows.
			cmd = "chown -R "+group+":"+user+" "+installPath;
			list.add(cmd);

			// The script heredocs replace the start/stop/restart scripts sent above.
			setKafkash(installPath, list);

			cmd = "chmod -R 755  " + installPath;
			list.add(cmd);

			cmd = installPath +"/start.sh";
			list.add(cmd);
			XcShellUtils.doLinuxShellBatch(ip, list,"kafka");
			// Port check after the batch, using INSTALL_PORT from the play vars.
			result = ServerStartResult(machineInfo.getId(),ip, INSTALL_PORT, "kafka");
			LogUtil.writeLog("",ip + "kafka启动结果：" + result);
			LogUtil.writeLogForIp("kafka", ip,"kafka启动结果：" + result);
			// broker.id advances even when this host failed to start, so ids stay tied to list
			// position.
			brokerid ++;
		}
		return result;
	}

	/**
	 * Appends heredoc commands that rewrite start.sh, stop.sh and restart.sh. start.sh runs the
	 * broker in the background with nohup and discards its output; restart.sh stops and then
	 * starts in the foreground.
	 */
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

    /**
     * Installs Redis on each machine id, one host after another, building it from source on the
     * host. A cluster (more than one id) gets two instances per machine from plays 0 and 1 of
     * redis.yml. After the loop, redis-cli --cluster create runs with one replica per master, if
     * the last host started. A single machine gets one instance without cluster mode.
     */
    public static boolean InstallRedis(String machineId, Map<String, Object> map) {
        LogUtil.writeLog("xc", "", "开始安装redis");

        HostInfo info = getHostsInfo(machineId);
        // Each element holds one play's vars, in file order.
        List<Map> redisconfig = redisConfig();
        String installPath = (String) map.get("install_path");
        HashMap<String, Object> defaultConfig = getDefaultConfig("redis");
        // The first play drives the package version and, for a single machine, the port and
        // password.
        Map aroundConfig = redisconfig.get(0);
        String pakeage = (String) aroundConfig.get("redis_version");
        List<MachineRedisInfo> redisInfos = new ArrayList<>();
        List<RedisInfo> redislist = new ArrayList<>();
        boolean result = false;
        for (MachineInfo machineInfo : info.listIps) {
            String ip = machineInfo.getIp();
            //安装机器无系统用户时创建用户
            String userName = createUser(ip, "redis", "redis", "redis");
            //安装依赖
            String filename = "libatomic-7.3.0-20190804.35.p02.ctky1.aarch64.rpm";
            // The dependency RPM is copied from the local tool folder into installPath on each
            // host before rpm installs it.
            String files = InstallConstant.PACKAGE_PATH + "/xc_tools/xc/" + filename;
            XcShellUtils.sendFileRemote(machineInfo.getIp(), files, installPath);
            List<String> list = new ArrayList<>();
            // The symlink provides the unversioned libatomic.so name next to the installed
            // library.
            String cmd = "rpm -ivh  " + shellQuote(installPath + File.separator + filename);
            list.add(cmd);
            cmd = "ln -s /usr/lib64/libatomic.so.1.2.0  /usr/lib64/libatomic.so";
            list.add(cmd);
            cmd = "mkdir -p " + shellQuote(installPath + "/src");
            list.add(cmd);
            cmd = "mkdir -p " + shellQuote(installPath + "/log");
            list.add(cmd);
            cmd = "mkdir -p " + shellQuote(installPath + "/redis-backup");
            list.add(cmd);
            cmd = " tar -xf " + shellQuote(installPath + File.separator + "redis-" + pakeage + ".tar.gz") + " -C " + shellQuote(installPath + "/src");
            list.add(cmd);
            cmd = "ln -s " + shellQuote(installPath + "/src/redis-" + pakeage) + " " + shellQuote(installPath + "/src/redis");
            list.add(cmd);
            // The bundled dependencies are built before the main make, which then installs
            // binaries under PREFIX=installPath with jemalloc.
            cmd = "cd " + shellQuote(installPath + "/src/redis/deps") + "; make lua hiredis linenoise hdr_histogram";
            list.add(cmd);
            // make install puts redis-server and redis-cli into installPath/bin; the cluster
            // branch copies that bin folder to each instance directory.
            cmd = "cd " + shellQuote(installPath + "/src/redis") + ";" + "make PREFIX=" + shellQuote(installPath) + " install MALLOC=jemalloc";
            list.add(cmd);
            // Cluster mode: two instances per machine, each with its own directory, config file,
            // stored unit file and scripts.
            if (info.isCluster) {
                // Play 0 describes the first instance and play 1 the second. Example: ports 7000
                // and 7001 under /data/redis0 and /data/redis1.
                Map aroundConfig0 = redisconfig.get(0);
                String redis_port0 = String.valueOf(aroundConfig0.get("redis_port"));
                String redis_password0 = (String) aroundConfig0.get("redis_password");
                String path = String.valueOf(aroundConfig0.get("redis_install_dir"));
                cmd = "mkdir -p " + shellQuote(path + "/" + redis_port0);
                list.add(cmd);
                cmd = "cp -r " + shellQuote(installPath + "/bin") + " " + shellQuote(path);
                list.add(cmd);
                // cluster-enabled yes. The data directory "dir" in the config is <path>/<port>,
                // created by the mkdir just above.
                String redisconf = redisconf("yes", redis_port0, path, redis_password0);
                //创建redis.concf文件
                cmd = "printf '%s' " + shellQuote(redisconf) + " >" + shellQuote(path + "/" + redis_port0 + ".conf");
                // printf '%s' with a single-quoted argument writes the config text exactly as
                // given, with no shell expansion.
                list.add(cmd);
                // The unit text is stored through MiddlewareContext; Reptemplate reads it back to
                // build the instance scripts.
                MiddlewareContext.SaveServiceFile(machineInfo, redisservice(path, redis_port0, userName, userName, redis_password0), "redis_" + redis_port0 + ".service");
                // Reptemplate merges this play's vars into the shared defaultConfig map.
                InstallAroundServiceWithJar.Reptemplate(defaultConfig, aroundConfig0, machineInfo);
                // The second instance repeats the same steps with play 1.
                Map aroundConfig1 = redisconfig.get(1);
                String redis_port1 = String.valueOf(aroundConfig1.get("redis_port"));
                String redis_password1 = (String) aroundConfig1.get("redis_password");

                String path1 = String.valueOf(aroundConfig1.get("redis_install_dir"));
                cmd = "mkdir -p " + shellQuote(path1 + "/" + redis_port1);
                list.add(cmd);
                cmd = "cp -r " + shellQuote(installPath + "/bin") + " " + shellQuote(path1);
                list.add(cmd);
                String redisconf1 = redisconf("yes", redis_port1, path1, redis_password1);
                //创建redis.concf文件
                cmd = "printf '%s' " + shellQuote(redisconf1) + " >" + shellQuote(path1 + "/" + redis_port1 + ".conf");
                list.add(cmd);

                MiddlewareContext.SaveServiceFile(machineInfo, redisservice(path1, redis_port1, userName, userName, redis_password1), "redis_" + redis_port1 + ".service");

                InstallAroundServiceWithJar.Reptemplate(defaultConfig, aroundConfig1, machineInfo);
                // Both instance directories and installPath get permissions, and the instance
                // directories are owned by the service account.
                cmd = "chmod -R 775 " + shellQuote(path);
                list.add(cmd);
                cmd = "chown -R " + shellQuote(userName + ":" + userName) + " " + shellQuote(path);
                list.add(cmd);
                cmd = "chmod -R 775 " + shellQuote(path1);
                list.add(cmd);
                cmd = "chown -R " + shellQuote(userName + ":" + userName) + " " + shellQuote(path1);
                list.add(cmd);
                cmd = "chmod -R 775 " + shellQuote(installPath);
                list.add(cmd);
                // Both servers are launched directly; with daemonize yes in the config they fork
                // into the background.
                cmd = shellQuote(path + "/bin" + "/redis-server") + " " + shellQuote(path + "/" + redis_port0 + ".conf");
                list.add(cmd);
                cmd = shellQuote(path1 + "/bin" + "/redis-server") + " " + shellQuote(path1 + "/" + redis_port1 + ".conf");
                list.add(cmd);
                // The argument order puts the scripts into installPath and points them at each
                // instance directory, so installPath/start_redis.sh ends up with lines for both
                // instances.
                SetRedisSh(redis_port0, installPath, path, list);
                SetRedisSh(redis_port1, installPath, path1, list);
                //启动服务
                LogUtil.writeLog("xc", "", "启动redis" + redis_port0 + "服务");
                LogUtil.writeLog("xc", "", "启动redis" + redis_port1 + "服务");
                // Port checks follow the batch: the cluster branch checks only the second
                // instance's port, the single branch its one port.
                XcShellUtils.doLinuxShellBatch(ip, list, "redis");
                // Only the second instance's port is checked before this host counts as started.
                result = ServerStartResult(machineInfo.getId(), machineInfo.getIp(), redis_port1, "redis");
                // Both endpoints are recorded; redislist keeps the order in which they go to
                // --cluster create.
                RedisInfo redisInfo = new RedisInfo(machineInfo.getIp(), redis_port0, redis_password0, "");
                RedisInfo redisInfo1 = new RedisInfo(machineInfo.getIp(), redis_port1, redis_password1, "");
                MachineRedisInfo machineRedisInfo = new MachineRedisInfo();
                machineRedisInfo.master = redisInfo;
                machineRedisInfo.slave = redisInfo1;
                machineRedisInfo.machineid = machineInfo.getId();
                redisInfos.add(machineRedisInfo);
                redislist.add(redisInfo);
                redislist.add(redisInfo1);
            } else {
                // A single machine uses play 0 directly with cluster-enabled no, everything under
                // installPath.
                String redis_port = String.valueOf(aroundConfig.get("redis_port"));
                String redis_password = (String) aroundConfig.get("redis_password");

                // Example: port 6379 writes installPath/6379.conf with data in installPath/6379
                // and the pid file at installPath/6379.pid.
                String redisconf = redisconf("no", redis_port, installPath, redis_password);
                //创建redis.concf文件
                cmd = "printf '%s' " + shellQuote(redisconf) + " >" + shellQuote(installPath + "/" + redis_port + ".conf");

                // The config is written before the data directory is created; both exist by the
                // time redis-server starts at the end of the batch.
                list.add(cmd);
                MiddlewareContext.SaveServiceFile(machineInfo, redisservice(installPath, redis_port, userName, userName, redis_password), "redis_" + redis_port + ".service");
                InstallAroundServiceWithJar.Reptemplate(defaultConfig, aroundConfig, machineInfo);
                // Creates the data directory named after the port, which the config's dir line
                // points to.
                cmd = "mkdir -p " + shellQuote(installPath + "/" + redis_port);
                list.add(cmd);
                cmd = "chmod -R 775 " + shellQuote(installPath);
                list.add(cmd);
                cmd = "chown -R " + shellQuote(userName + ":" + userName) + " " + shellQuote(installPath);
                list.add(cmd);
                // Starts the server with its config file as the last command of the batch.
                cmd = shellQuote(installPath + "/bin" + "/redis-server") + " " + shellQuote(installPath + "/" + redis_port + ".conf");
                list.add(cmd);
                //启动服务
                LogUtil.writeLog("xc", "", "启动redis服务");
                XcShellUtils.doLinuxShellBatch(ip, list, "redis");
                result = ServerStartResult(machineInfo.getId(), machineInfo.getIp(), redis_port, "redis");
            }
            LogUtil.writeLog("", machineInfo.getIp() + " redis启动结果：" + result);
            LogUtil.writeLogForIp("redis", ip, "redis启动结果：" + result);
        }
        // The cluster is created only when the last host's check passed, since result is
        // overwritten on each pass.
        if (result && info.isCluster) {
            Map aroundConfig0 = redisconfig.get(0);
            String redis_port0 = String.valueOf(aroundConfig0.get("redis_port"));
            String redis_password0 = (String) aroundConfig0.get("redis_password");
            String path = String.valueOf(aroundConfig0.get("redis_install_dir"));
            // Example with three machines on ports 7000/7001: six endpoints follow --cluster
            // create, and "echo yes" answers the confirmation prompt.
            String cmd = "cd  " + shellQuote(path + "/bin") + ";" + "echo yes|./redis-cli -p " + shellQuote(redis_port0) + " -a " + shellQuote(redis_password0) + " --cluster create ";
            for (RedisInfo redisInfo : redislist) {
                cmd = cmd + " " + shellQuote(redisInfo.host + ":" + redisInfo.port);
            }
            // One replica per master, so six endpoints become three masters and three replicas.
            cmd = cmd + " --cluster-replicas 1";
            String cluster = "";
            // The command runs on this monitor host when the first machine is the monitor master;
            // otherwise it runs on that machine remotely.
            boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(info.master.getId());
            if (isMonitorMaster) {
                cluster = XcShellUtils.doLinuxShellLocal(cmd, "redis");
            } else {
                cluster = XcShellUtils.doLinuxShellRemote(info.master.getIp(), cmd, "redis");
            }
            //日志中隐藏密码
            String logCmd = cmd.replace(" -a " + shellQuote(redis_password0), " -a ******");
            // The logged command has the password replaced by ******.
            LogUtil.writeLog("", "redis集群设置" + cluster + logCmd);
        }
        // Reports the last host's start check, whether or not cluster creation succeeded.
        return result;
    }

    /**
     * One Redis endpoint. It is built only inside this class through the private constructor, and
     * nodeid is passed as "".
     */
    public static class RedisInfo {
        public String port;
        public String host;
        public String password;
        public String nodeid;

        /**
         * Private, so instances come only from InstallRedis.
         */
        private RedisInfo(String host, String port, String password, String nodeid) {
            this.host = host;
            this.port = port;
            this.password = password;
            this.nodeid = nodeid;
        }
    }

    /**
     * Pairs the two instances started on one machine in cluster mode: the play-0 instance as
     * master and the play-1 instance as slave.
     */
    public static class MachineRedisInfo {
        public RedisInfo master;
        public RedisInfo slave;
        public String machineid;
    }

    /**
     * Appends start, stop, restart and uninstall lines for one instance to scripts in the
     * directory path. installpath is that instance's own directory. Each call uses >>, so calling
     * it for two ports leaves both instances in each script.
     */
    public static void SetRedisSh(String port, String path, String installpath, List<String> list) {
        String startLine = shellQuote(installpath + "/bin" + "/redis-server") + " " + shellQuote(installpath + "/" + port + ".conf");
        String stopLine = shellQuote(installpath + "/bin/redis-cli") + " -p " + shellQuote(port) + " shutdown  ";
        // The start line plus a newline is quoted and written literally with printf.
        String cmd = "printf '%s' " + shellQuote(startLine + "\n") + " >>" + shellQuote(path + "/start_redis.sh");
        list.add(cmd);
        cmd = "printf '%s' " + shellQuote(stopLine + "\n") + " >>" + shellQuote(path + "/stop_redis.sh");
        list.add(cmd);
        cmd = "printf '%s' " + shellQuote(stopLine + "\n" + startLine + "\n") + " >>" + shellQuote(path + "/restart_redis.sh");
        list.add(cmd);
        // The uninstall block stops the instance and runs stop_sentinel.sh only if it exists. It
        // then removes the instance's systemd unit and every sentinel_*.service unit, deletes the
        // instance directory, and reloads systemd.
        String uninstall = "echo " + shellQuote("正在停止服务 redis_" + port + ".service") + "\nsh " + shellQuote(installpath + "/stop_redis.sh") + "\n" +
                "if [ -f " + shellQuote(installpath + "/stop_sentinel.sh") + " ];then\n" +
                "    sh " + shellQuote(installpath + "/stop_sentinel.sh") + "\n" + "fi\n" +
                "echo " + shellQuote("清理服务注册文件 redis_" + port + ".service") + "\nrm -rf " + shellQuote("/etc/systemd/system/redis_" + port + ".service") + "\nrm -rf /etc/systemd/system/sentinel_*.service" +
                "\necho " + shellQuote("删除安装目录" + installpath) + "\nrm -rf " + shellQuote(installpath) + "\nsystemctl daemon-reload \n";
        cmd = "printf '%s' " + shellQuote(uninstall) + " >>" + shellQuote(path + "/uninstall_redis.sh");
        list.add(cmd);
    }

    /**
     * Renders the four Redis script templates for one instance and rebuilds start/stop/restart
     * from the stored unit file, then sends them to redis_install_dir. Config is changed in place:
     * the caller's map receives this play's vars, so vars from an earlier call stay unless
     * overwritten.
     */
    public static void Reptemplate(HashMap<String, Object> Config, Map aroundConfig, MachineInfo machineInfo) {
        HashMap<String, Object> defaultConfig = Config;
        // Play vars override defaults on equal keys for this and every later use of the same map.
        defaultConfig.putAll(aroundConfig);
        //读取ip信息及安装机器
        String ip = machineInfo.getIp();
        String redis_port = String.valueOf(aroundConfig.get("redis_port"));
        String installPath = String.valueOf(aroundConfig.get("redis_install_dir"));
        String temppath = InstallConstant.PACKAGE_PATH + "ansible-redis" + separator + "weaver.redis" + separator + "templates";
        // Both instances on one machine share the directory named "redis" + ip, so the second call
        // overwrites the first call's files before sending its own.
        String configDir = InstallConstant.PACKAGE_PATH + "ansible-redis" + separator + "weaver.redis" + separator + "redis" + ip;
        try {
            //配置配置文件内的变量
            configMap(defaultConfig);
            // configMap resolves nested references in the merged map before rendering.
            File file = new File(configDir);
            //清理文件夹
            file.delete();
            file.mkdirs();
            // Only the four shell script templates are rendered here; the config and unit text
            // come from redisconf and redisservice.
            List<String> tempList = Arrays.asList("start_redis.sh.j2", "stop_redis.sh.j2", "restart_redis.sh.j2", "uninstall_redis.sh.j2");
            for (String temp : tempList) {
                try {
                    String shellTemplate = XcUtils.readContent2String(temppath + separator + temp);
                    String filename = configDir + separator + temp.replace(".j2", "");
                    XcUtils.writeContent2File(filename, configTemplateWithJava(shellTemplate, defaultConfig));
                } catch (IOException e) {
                    LogUtil.writeLog("xc", "", "自动安装redis，配置模板" + temp + "时出错:" + e.getMessage());

                    e.printStackTrace();
                }
            }
            //待发送到安装机器的脚本文件
            HashMap<String, String> needToSendFiles = new HashMap<String, String>() {{
                // All four scripts go to the instance directory from this play's vars.
                put(configDir + separator + "start_redis.sh", installPath);
                put(configDir + separator + "stop_redis.sh", installPath);
                put(configDir + separator + "restart_redis.sh", installPath);
                put(configDir + separator + "uninstall_redis.sh", installPath);

            }};
            // Reads PACKAGE_PATH/self_start_script/<ip>/redis_<port>.service, the path where this
            // code looks for the unit text just stored for the instance.
            Properties props = new Properties();
            //从配置文件中读取执行命令
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(InstallConstant.PACKAGE_PATH + "self_start_script/" + ip + "/redis_" + redis_port + ".service"))) {
                // A missing file leaves props empty, and the scripts then contain "null" after the
                // shebang.
                props.load(bis);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // These keys are the ExecStart, ExecStop and ExecReload lines of the unit, parsed as
            // properties.
            String start = props.getProperty("ExecStart");
            String stop = props.getProperty("ExecStop");
            String restart = props.getProperty("ExecReload");
            //创建启动，停止及重启文件
            createFile(configDir + "/start_redis.sh", "#!/bin/bash" + "\n" + start);
            // Overwrites the rendered start, stop and restart scripts before they are sent.
            createFile(configDir + "/stop_redis.sh", "#!/bin/bash" + "\n" + stop);
            createFile(configDir + "/restart_redis.sh", "#!/bin/bash" + "\n" + restart);
            // Sends the scripts with the default log name.
            for (Map.Entry<String, String> entry : needToSendFiles.entrySet()) {
                XcShellUtils.sendFileRemote(ip, entry.getKey(), entry.getValue());
            }

        } catch (Exception e) {
            LogUtil.writeLog("xc", "", "自动安装redis时出错:" + e.getMessage());

            e.printStackTrace();
        }
    }

    /**
     * Builds a systemd unit for one instance. The paths match redisconf: the pid file is
     * <path>/<port>.pid and the data directory <path>/<port>. Type=forking pairs with daemonize
     * yes in the config. ExecStop passes the password with -a, because the server requires it.
     */
    public static String redisservice(String path, String port, String user, String group, String password) {
        // ReadWriteDirectories lists the data directory and the install directory, because
        // ReadOnlyDirectories=/ makes everything else read-only for the service.
        String redis = "[Unit]\n" +
                "Description=Advanced key-value store\n" +
                "After=network.target\n" +
                "Documentation=http://redis.io/documentation, man:redis-server(1)\n" +
                "\n" +
                "[Service]\n" +
                "Type=forking" + "\n" +
                "ExecStart=" + path + "/bin/redis-server " + path + "/" + port + ".conf" + "\n" +
                "ExecStop=" + path + "/bin" + "/redis-cli -p " + port + " -a " + password + " shutdown  " + "\n" +
                "EnvironmentFile=-/etc/default/redis_" + port + "\n" +
                "PIDFile=" + path + "/" + port + ".pid" + "\n" +
                "TimeoutStopSec=0" + "\n" +
                "User=" + user + "\n" +
                "Group=" + group + "\n" +
                "\n" +
                "\n" +
                "UMask=007" + "\n" +
                "PrivateTmp=yes" + "\n" +
                "LimitFSIZE=infinity" + "\n" +
                "LimitCPU=infinity" + "\n" +
                "LimitAS=infinity" + "\n" +
                "LimitNOFILE=infinity" + "\n" +
                "LimitMEMLOCK=infinity" + "\n" +
                "LimitNPROC=65535" + "\n" +
                "TasksMax=infinity" + "\n" +
                "PrivateDevices=yes" + "\n" +
                "\n" +
                "ReadOnlyDirectories=/" + "\n" +
                "ReadWriteDirectories=-" + path + "/" + port + "" + "\n" +
                "ReadWriteDirectories=-" + path + "\n" +
                "ReadWriteDirectories=-" + path + "\n" +
                "CapabilityBoundingSet=~CAP_SYS_PTRACE" + "\n" + "\n" +
                "# redis-server writes its own config file when in cluster mode so we allow" + "\n" +
                "# writing there (NB. ProtectSystem=true over ProtectSystem=full)" + "\n" +
                "ProtectSystem=true" + "\n" +
                "ReadWriteDirectories=-/etc/redis" + "\n" +
                "\n" +
                "[Install]" + "\n" +
                "WantedBy=multi-user.target" + "\n";
        return redis;
    }

    /**
     * Builds redis.conf for one instance; iscluster must be "yes" or "no". The server daemonizes
     * and writes its pid, log and data under installpath. RDB snapshots are off with save "", and
     * AOF is off. The same password serves as requirepass and masterauth, so replicas can
     * authenticate to masters in the cluster.
     */
    public static String redisconf(String iscluster, String port, String installpath, String password) {
        // flushdb, flushall and keys are renamed to '' and so disabled. Memory is capped at 4gb
        // with allkeys-lru eviction.
        String conf = "#" + "\n" +
                "# Ansible managed" + "\n" +
                "#" + "\n" + "\n" +
                "# General" + "\n" +
                "daemonize yes" + "\n" +
                "pidfile " + installpath + "/" + port + ".pid" + "\n" +
                "dir " + installpath + "/" + port + "" + "\n" +
                "port " + port + "" + "\n" +
                "bind 0.0.0.0" + "\n" +
                "timeout 0" + "\n" +
                "tcp-keepalive 0" + "\n" +
                "tcp-backlog 1024" + "\n" +
                "loglevel notice" + "\n" +
                "logfile " + installpath + "/" + port + ".log" + "\n" +
                "syslog-enabled yes" + "\n" +
                "syslog-ident redis_" + port + "" + "\n" +
                "syslog-facility USER" + "\n" +
                "databases 16" + "\n" +
                "\n" +
                "# Snapshotting" + "\n" +
                "save \"\" " + "\n" +
                "#save 900 1" + "\n" +
                "#save 300 10" + "\n" +
                "#save 60 10000" + "\n" +
                "stop-writes-on-bgsave-error yes" + "\n" +
                "rdbcompression yes" + "\n" +
                "rdbchecksum yes" + "\n" +
                "dbfilename dump.rdb" + "\n" +
                "\n" +
                "# Replication" + "\n" +
                "slave-serve-stale-data yes" + "\n" +
                "slave-read-only yes" + "\n" +
                "repl-disable-tcp-nodelay no" + "\n" +
                "slave-priority 100" + "\n" +
                "min-slaves-max-lag 10" + "\n" +
                "masterauth " + password + "" + "\n" +
                "# Cluster" + "\n" +
                "cluster-enabled " + iscluster + "\n" +
                "# Security" + "\n" +
                "requirepass " + password + "" + "\n" +
                "rename-command flushdb ''" + "\n" +
                "rename-command flushall ''" + "\n" +
                "rename-command keys ''" + "\n" +
                "# Limits" + "\n" +
                "maxclients 40000" + "\n" +
                "maxmemory 4gb" + "\n" +
                "maxmemory-policy allkeys-lru" + "\n" +
                "" + "\n" +
                "# Append Only Mode" + "\n" +
                "appendonly no" + "\n" +
                "appendfilename \"appendonly.aof\"" + "\n" +
                "appendfsync everysec" + "\n" +
                "no-appendfsync-on-rewrite no" + "\n" +
                "auto-aof-rewrite-percentage 100" + "\n" +
                "auto-aof-rewrite-min-size 64mb" + "\n" +
                "aof-load-truncated yes" + "\n" +
                "aof-use-rdb-preamble no" + "\n" +
                "# Lua" + "\n" +
                "lua-time-limit 5000" + "\n" +
                "" + "\n" +
                "# Slow Log" + "\n" +
                "slowlog-log-slower-than 10000" + "\n" +
                "slowlog-max-len 128" + "\n" +
                "" + "\n" +
                "# Event Notification" + "\n" +
                "notify-keyspace-events \"\"" + "\n" +
                "" + "\n" +
                "# Advanced" + "\n" +
                "hash-max-ziplist-entries 512" + "\n" +
                "hash-max-ziplist-value 64" + "\n" +
                "list-max-ziplist-entries 512" + "\n" +
                "list-max-ziplist-value 64" + "\n" +
                "set-max-intset-entries 512" + "\n" +
                "zset-max-ziplist-entries 128" + "\n" +
                "zset-max-ziplist-value 64" + "\n" +
                "activerehashing yes" + "\n" +
                "client-output-buffer-limit normal 0 0 0" + "\n" +
                "client-output-buffer-limit slave 256mb 64mb 60" + "\n" +
                "client-output-buffer-limit pubsub 32mb 8mb 60" + "\n" +
                "hz 10" + "\n" +
                "aof-rewrite-incremental-fsync yes" + "\n";
        return conf;
    }



    /**
     * Installs Kibana on the single host in map "ip". The package is chosen by architecture, then
     * templates are rendered and the unit is sent to both systemd directories. The Elasticsearch
     * hosts are written into kibana.yml, permissions are fixed, and start.sh runs as root. The
     * result is the port check on INSTALL_PORT.
     */
    public static boolean InstallKibana(String machineId, Map<String, Object> map) {
        LogUtil.writeLog("xc", "","开始安装Kibana");
        String installPath = (String) map.get("install_path");
        String ip = (String) map.get("ip");

        HashMap<String, Object> defaultConfig = getDefaultConfig("kibana");
        Map aroundConfig = aroundConfig("kibana");
        String kibana_version = (String) defaultConfig.get("kibana_version");
        String kibana_group = (String) defaultConfig.get("kibana_group");
        String kibana_user = (String) defaultConfig.get("kibana_user");
        String INSTALL_PORT = String.valueOf(aroundConfig.get("INSTALL_PORT"));
        // Example: version 7.17.18 gives kibana-7.17.18-linux-x86_64.tar.gz, swapped to the
        // aarch64 name on ARM machines.
        String pakeage = "kibana-"+kibana_version+"-linux-x86_64.tar.gz";
        //判断机器是不是arm架构
        boolean arm = SystemUtil.isArm(machineId);
        // ARM is decided from the machine record, while LoongArch is decided from the IP by
        // MiddlewareContext.
        if (arm) {
            pakeage = "kibana-"+kibana_version+"-linux-aarch64.tar.gz";
        }
        // LoongArch always gets the fixed 7.13.0 package, regardless of kibana_version.
        if (MiddlewareContext.isLoongarch64(ip)) {
            pakeage = "kibana-7.13.0-linux-loongarch64.tar.gz";
        }
        List<String> list = new ArrayList<String>();
        // Extracts at once, before the templates are sent, so the config files overwrite the ones
        // from the package.
        String cmd = "tar -zxvf  "+installPath+"/"+pakeage +" --strip-components 1    -C  "+installPath;
        XcShellUtils.doLinuxShellRemote(ip, cmd, "kibana");
        // Play vars override role defaults before rendering.
        defaultConfig.putAll(aroundConfig);
        List<String> kibana_elasticsearch_hosts = (ArrayList)aroundConfig.get("kibana_elasticsearch_hosts");
        List<String> kibana_elasticsearch_hostscopy = new ArrayList<>();
        for  (String host:kibana_elasticsearch_hosts) {
            host = "\"http:\\/\\/" + host+"\"";
            kibana_elasticsearch_hostscopy.add(host);
        }
        // Hosts are joined with commas, for example two hosts become two quoted entries separated
        // by ",".
        String elasticsearch_hosts = String.join(",",kibana_elasticsearch_hostscopy);
        String temppath = InstallConstant.PACKAGE_PATH + "ansible-kibana" + separator + "weaver.kibana" + separator + "templates";
        String configDir = InstallConstant.PACKAGE_PATH + "ansible-kibana" + separator + "weaver.kibana" + separator + "kibana"+ip;
//        删除原有目录后重新创建，生成配置文件并发送到远程机器
        try {
            // Resolves nested {{ }} values, then recreates the per-host directory named "kibana" +
            // ip.
            configMap(defaultConfig);
            File file = new File(configDir);
            file.delete();
            file.mkdirs();
            List<String> tempList = Arrays.asList(new String[]{"start.sh.j2","stop.sh.j2","restart.sh.j2","uninstall.sh.j2","node.options.j2","kibana.yml.j2","kibana.service.j2"});
            // The unit is written as kibana_<port>.service, for example kibana_5601.service.
            String kibanaservice = configDir + separator + "kibana_" + INSTALL_PORT + ".service";
            for (String temp :tempList) {
                try {
                    String shellTemplate = XcUtils.readContent2String(temppath + separator + temp);
                    String filename = configDir + separator + temp.replace(".j2", "");

                    if (temp.equalsIgnoreCase("kibana.service.j2")) {
                        filename = kibanaservice;
                    }
                    XcUtils.writeContent2File(filename, configTemplateWithJava(shellTemplate, defaultConfig));
                } catch (IOException e) {
                    LogUtil.writeLog("xc", "","自动安装kibana，配置模板"+temp+"时出错:"+e.getMessage());
                    e.printStackTrace();
                }
            }

            // The unit file is put twice under the same key. The second put replaces the first, so
            // the map holds only the /usr/lib/systemd/system target.
            HashMap<String,String> needToSendFiles = new HashMap<String,String>(){
                {
                    put(configDir+separator+"start.sh",installPath);
                    put(configDir+separator+"stop.sh",installPath);
                    put(configDir+separator+"restart.sh",installPath);
                    put(configDir+separator+"uninstall.sh",installPath);
                    put(configDir+separator+"kibana.yml",installPath+separator+"config");
                    put(configDir+separator+"node.options",installPath+separator+"config");
                    put(kibanaservice,"/etc/systemd/system/");
                    put(kibanaservice,"/usr/lib/systemd/system");
                }

            };
            // Destinations under /usr/lib/systemd/system go through the root copy; all others
            // through the normal send.
            for (Map.Entry<String,String> entry : needToSendFiles.entrySet()) {
                if (entry.getValue().contains("/usr/lib/systemd/system")) {
                    XcShellUtils.sendFileToRemoteRootDir(ip, entry.getKey(), entry.getValue());
                }else {
                    XcShellUtils.sendFileRemote(ip, entry.getKey(), entry.getValue());
                }
            }
            // Sends the unit to /etc/systemd/system separately, because the map kept only one
            // destination for it.
            XcShellUtils.sendFileRemote(ip, kibanaservice, "/etc/systemd/system/");

        }catch (Exception e){
            e.printStackTrace();
        }
        // sed with "#" as its delimiter replaces the bare elasticsearch.hosts: key with the key
        // followed by the bracketed host list.
        cmd = "sed -i  \"s#elasticsearch.hosts:#elasticsearch.hosts: ["+elasticsearch_hosts+"]#\" "+installPath+"/config/kibana.yml";
        list.add(cmd);
        // Creates the group and user named in the role defaults.
        list.addAll(createGroupUserAndSetPassWd(kibana_group,kibana_user,"kibana"));
        cmd = "chown -R "+kibana_group+":"+kibana_user+" "+installPath;
        list.add(cmd);
        cmd = "chmod -R  775  "+installPath;
        list.add(cmd);
        cmd = "chmod -R  775  /etc/systemd/system/kibana_"+INSTALL_PORT+".service";
        list.add(cmd);
        cmd = "chown -R "+kibana_group+":"+kibana_user+" /etc/systemd/system/kibana_"+INSTALL_PORT+".service";
        list.add(cmd);
        cmd = "systemctl daemon-reload";
        list.add(cmd);

        // The batch ends with daemon-reload, but the limit edit and start run afterwards as
        // separate root commands.
        XcShellUtils.doLinuxShellBatch(ip, list, "kibana");
        // The limit is rewritten only in the /etc/systemd/system copy of the unit.
        cmd = "sed -i  's/LimitNOFILE=infinity/LimitNOFILE=65535/' /etc/systemd/system/kibana_"+INSTALL_PORT+".service";
        XcShellUtils.doLinuxShellByJava_Root(ip,cmd,"kibana");
        // Reloads systemd again so the edited unit is current, then runs start.sh.
        XcShellUtils.doLinuxShellByJava_Root(ip,"systemctl daemon-reload;"+installPath+separator + "start.sh");
        // Uses the 15-second, three-round port wait.
        return ServerStartResult(machineId,ip,INSTALL_PORT,"kibana");
    }

    /**
     * Installs Elasticsearch on every inventory host in parallel. When all finished tasks succeed,
     * it waits ten seconds and creates the admin user, which must succeed on the master; replicas
     * are attempted too. It then creates the indexes on the master. The return value comes from
     * index creation, or false when a node failed or user creation failed on the master.
     */
    public boolean InstallElasticsearch(String machineId, Map<String, Object> map){
        LogUtil.writeLog("elasticsearch", "","##################################开始安装elasticsearch##################################");
        String installPath = (String) map.get("install_path");
        HostsConfig hostsConfig = getHostsConfig("elasticsearch");//获得es的ip列表
        ArrayList<String> needInstallList = new ArrayList<>();//需要安装elasticsearch的ip列表
        needInstallList.addAll(hostsConfig.getAllIps());
        //获取是不是集群
        boolean isCluster = hostsConfig.isCluster();
        // Pool and latch are sized to the node count; an empty inventory makes newFixedThreadPool
        // throw.
        int size = needInstallList.size();
        //读取默认配置
        String esYamlPath = InstallConstant.PACKAGE_PATH+"ansible-elasticsearch" + separator + "elasticsearch.yml";


        // The first play's vars are merged over the role defaults so that play values win.
        List<LinkedHashMap> propList = (List<LinkedHashMap>) YamlUtil.getObject(new File(esYamlPath));//yaml文件转对象

        Map vars = (Map) (propList.get(0)).get("vars");//vars配置
        HashMap<String, Object> esDefaultConfig = getDefaultConfig("elasticsearch");//es基础配置
        // Shared base config. Each task copies it before adding its own INSTALL_IP, user and host
        // list.
        esDefaultConfig.putAll(vars);//es默认配置
        String INSTALL_PORT = esDefaultConfig.get("INSTALL_PORT").toString();

        // One thread per host, so all nodes install at the same time.
        ExecutorService executorService = Executors.newFixedThreadPool(size);//开启线程数
        CountDownLatch latch = new CountDownLatch(size);
        // 各线程并发写入安装结果
        Map<String,Boolean> installResult = new ConcurrentHashMap<>();
        // Every task receives the full node list, used for the initial master and seed host lists
        // in each node's config.
        for (String ip:needInstallList) {
            executorService.submit(() -> {
                boolean succe = InstallElasticsearch(ip, installPath, esDefaultConfig, isCluster,needInstallList);
                installResult.put(ip,succe);
                latch.countDown();
            });
        }

        try {
            // Waits at most 10 minutes. A node not finished by then has no entry and is not
            // counted below.
            latch.await(10,TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        // Only tasks that reported false are failures.
        List<String> failList = installResult.entrySet().stream().filter(e -> e.getValue() == false).map(e -> e.getKey()).collect(Collectors.toList());
        if (failList.size() != 0) {
            LogUtil.writeLog("elasticsearch", "","自动安装elasticsearch失败:"+failList);
            return false;
        }else {
            try {
                // Ten seconds of extra time for the nodes before user creation; an interrupt only
                // shortens the wait.
                TimeUnit.SECONDS.sleep(10);
            } catch (InterruptedException e) {
            }
            String masterIp = hostsConfig.getMasterIp();
            String admin_user = (String) esDefaultConfig.get("admin_user");//elasticsearch的用户
            String admin_password = (String) esDefaultConfig.get("admin_password");//elasticsearch的密码
            // A blank admin_password is replaced by a fixed default, which is then used both for
            // user creation and for index creation.
            if (StringUtils.isBlank(admin_password)) {
                admin_password="ES_ADMIN_PASSWORD_PLACEHOLDER";
                LogUtil.writeLog("elasticsearch", "","es未查到密码，设置默认密码");
            }
            //        创建es用户
            if (createEsUser(hostsConfig,installPath, admin_user, admin_password)){
                // User creation on the master succeeded; replica results do not affect this path.
                LogUtil.writeLog("elasticsearch", "","用户创建成功.开始创建索引");
                try {
                    // A RuntimeException from index creation is logged and turned into false.
                    boolean succ = pushEsIndex(masterIp, INSTALL_PORT, installPath, admin_user, admin_password);//创建es索引
                    LogUtil.writeLog("elasticsearch", "","elasticsearch索引创建结果"+succ);
                    return succ;
                }catch (RuntimeException e) {
                    LogUtil.writeLog("elasticsearch", "","elasticsearch索引创建失败"+XcUtils.getExceptionString(e));
                    return false;
                }
            }
            LogUtil.writeLog("elasticsearch", "","用户创建失败,退出");
            return false;

        }
    }

    /**
     * Installs one Elasticsearch node. It picks the 7.17.18 package for the host's architecture,
     * stops any running instance and extracts the package remotely, and patches the launcher
     * scripts with the JDK path. It then renders elasticsearch.yml, the scripts, the unit file,
     * jvm.options and policies locally and sends them, installs the two analysis plugins, swaps in
     * the available JDK, and starts the node. Success means the port answered.
     */
    public boolean InstallElasticsearch(String ip, String installPath, HashMap<String, Object> esDefaultConfigDefault, boolean isCluster, ArrayList<String> needInstallList) {
        // Copies the shared config so INSTALL_IP, inventory_hostname and the user keys stay local
        // to this thread.
        HashMap<String, Object> esDefaultConfig = new HashMap<>();
        esDefaultConfig.putAll(esDefaultConfigDefault);
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfoByIp.getId();
        esDefaultConfig.put("INSTALL_IP",ip);

        //查询有哪些可用的elasticsearch安装包
        String esPackageName = "";
        Path packageName = null;
        LogUtil.writeLog("elasticsearch",machineId,"当前兼容7.17.18");
        // LoongArch is checked before ARM. Each branch looks for a file whose name holds
        // "elasticsearch", the architecture and "7.17.18".
        if(MiddlewareContext.isLoongarch64(ip)){
            packageName = XcUtils.getPackageName(new File(InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "files"),new String[]{"elasticsearch","loongarch64","7.17.18"});
        }else if(MiddlewareContext.isArm(ip)){
            packageName = XcUtils.getPackageName(new File(InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "files"),new String[]{"elasticsearch","aarch64","7.17.18"});
        }else{
            packageName = XcUtils.getPackageName(new File(InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "files"),new String[]{"elasticsearch","x86_64","7.17.18"});
        }
        // With no matching package the node fails at once, before any remote change.
        if(packageName == null){
            LogUtil.writeLog("elasticsearch",machineId,"没有找到可用的elasticsearch安装包，安装终止");
            return false;
        }
        esPackageName = packageName.getFileName().toString();
        LogUtil.writeLog("elasticsearch",machineId,"找到可用的elasticsearch安装包：" + esPackageName);

        //1.准备配置文件目录

        configMap(esDefaultConfig);
        String configDir = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "elasticsearch" + ip.replace(".","_");
        File file = new File(configDir);
        weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.deleteFile(configDir);
        file.mkdirs();

        // The JDK must pass a remote "java -version" check; without one the node aborts before
        // anything is extracted.
        String availableJdk = getAvailableJdk(ip, "elasticsearch");
        if(StringUtils.isEmpty(availableJdk)){
            LogUtil.writeLog("elasticsearch",machineId,"没有找到可用的jdk，安装终止");
            return false;
        }
        // The unit file and the launcher scripts point at installPath/jdk. The later batch fills
        // that folder with a copy of the available JDK, except on LoongArch.
        String javaPath = Paths.get(installPath + File.separator + "jdk").toString();
        //2.获取分组信息
        String esHostsPath = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "hosts";
        ArrayList<String> listByLine = XcUtils.getListByLine(esHostsPath);
        ArrayList<Object> hostsList = new ArrayList<>();
        for (String host : listByLine) {
            String[] info = host.split(" ");
            if(info.length < 3){
                continue;
            }
            HashMap<String, String> hashMap = new HashMap<>();
            //每行格式：主机 key=value key=value ...
            for (String s : info) {
                // A token without "=" is treated as the host's address and stored as
                // inventory_hostname.
                if(!s.contains("=")){
                    //无等号，是ip
                    hashMap.put("inventory_hostname",s);
                    continue;
                }
                String[] split = s.split("=");
                hashMap.put(split[0],split[1].replace("'",""));
            }
            hostsList.add(hashMap);
        }
        // The template iterates this list under the key "elasticsearch".
        esDefaultConfig.put("elasticsearch",hostsList);

        // This node's own inventory_hostname is its IP, matching the entries in the host list.
        esDefaultConfig.put("inventory_hostname",ip);


        String INSTALL_PORT = esDefaultConfig.get("INSTALL_PORT").toString();
        // Running as root, createUser creates an elasticsearch account, so the node runs under its
        // own user. Otherwise the login user is used.
        String userName = createUser(ip, "elasticsearch","elasticsearch","elasticsearch");

        esDefaultConfig.put("es_user",userName);
        esDefaultConfig.put("es_group",userName);


        // The first batch stops the old node, waits three seconds, and creates the plugin
        // directories.
        List<String> list = new ArrayList<>();
        list.add(installPath + separator + "stop.sh");
        //等待es停止
        list.add("sleep 3");

        // One plugin directory per analysis plugin; the zip files sent later are unzipped into
        // these.
        List<String> plugins = Arrays.asList("analysis-pinyin", "analysis-ik");
        for (String plugin : plugins) {
            list.add("mkdir -p " + installPath + separator + "plugins" + separator + plugin);
        }


        // Extraction runs immediately as its own call, before the batch, so bin/elasticsearch
        // exists for the fetch and the sed edits below.
        XcShellUtils.doLinuxShellRemote(ip, "tar -zxvf " + installPath + separator + esPackageName + " --strip-components 1 -C " + installPath);

        //将certs.tar.gz解压到/config/certs目录下
        list.add("mkdir -p " + installPath + "/config/certs");
        // certs.tar.gz is expected in installPath on the host and is unpacked into config/certs.
        list.add("tar -zxvf " + installPath + separator + "certs.tar.gz -C " + installPath + "/config/certs");

        // A local copy of the launcher is fetched only to find the line number of the "source
        // ...elasticsearch-env" line.
        XcShellUtils.getFileFromRemote(ip, installPath + separator + "bin/elasticsearch", configDir);

        ArrayList<String> elasticsearch_sh = XcUtils.getListByLine(configDir + separator + "elasticsearch");
        //获取jdk位置，在elasticsearch中引入elasticsearch-env的那一行下面添加：JAVA=jdk路径/bin/java
        String _java = new File(javaPath+"/bin/java").getAbsolutePath();
        // The first line that has both "source" and "elasticsearch-env" sets the insertion point;
        // later matches are ignored.
        for (int i = 0; i < elasticsearch_sh.size(); i++) {
            String s = elasticsearch_sh.get(i);

            if(!s.contains("source") || !s.contains("elasticsearch-env")){
                continue;
            }
            list.add("sed -i \"" + (i + 2) + "i JAVA=" + _java + "\" " + installPath + separator + "bin/elasticsearch");
            break;
        }
        //获取jdk位置，在elasticsearch-users的第1行下面添加：JAVA=jdk路径/bin/java
        list.add("sed -i \"2i JAVA=" + _java + "\" " + installPath + separator + "bin/elasticsearch-users");

        // Opens permissions before the batch runs, so the later file sends can overwrite the
        // extracted files.
        list.add("chmod -R 777 " + installPath);
        // This batch uses the overload without a log name.
        boolean success = XcShellUtils.doLinuxShellBatch(ip, list);
        if(!success){
            LogUtil.writeLog("elasticsearch",machineId,"自动安装elasticsearch，远程命令执行失败");
            return false;
        }

        //解压到本服务器
        String packagePath = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "files" + separator + esPackageName;
        // Extracts the same package on this monitor host into the per-host directory, with the top
        // folder stripped.
        XcShellUtils.doLinuxShellLocal("tar -zxvf " + packagePath + " --strip-components 1 -C " + configDir,"elasticsearch");

        // elasticsearch.yml is built in the per-host directory and sent to installPath/config
        // later.
        String elasticsearchTargetPath = configDir + separator + "elasticsearch.yml";
        //修改elasticsearch.yml
        boolean succ = confElasticsearchYml(ip, machineId, isCluster, elasticsearchTargetPath, esDefaultConfig, needInstallList);
        // A failed yml write stops this node before any template is rendered.
        if(!succ) {
            return false;
        }

        // Renders the scripts, unit, jvm.options and default.policy into the per-host directory
        // with this node's config.
        List<String> tempList = Arrays.asList("start.sh.j2",
                "stop.sh.j2",
                "restart.sh.j2",
                "uninstall.sh.j2",
                "elasticsearch.service.j2",
                "jvm.options.j2",
                "default.policy.j2");
        for (String temp : tempList) {

            try {
                String shellTemplate = XcUtils.readContent2String(InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "templates" + separator + temp);
                XcUtils.writeContent2File(configDir + separator + temp.replace(".j2", ""), configTemplateWithJava(shellTemplate, esDefaultConfig));
            } catch (IOException e) {
                LogUtil.writeLog("elasticsearch",machineId,"自动安装elasticsearch，配置模板"+temp+"时出错:" + XcUtils.getExceptionString(e));
                e.printStackTrace();
            }
        }

        // The unit's limits are set first, then every line starting with Environment= is replaced
        // by a single JAVA_HOME setting for the bundled jdk path.
        String path = configDir + separator + "elasticsearch.service";
        editServiceConf(path);
        // Rewrites the unit file line by line and writes it back in UTF-8.
        ArrayList<String> serviceConfigs = XcUtils.getListByLine(path);
        for (int i = 0; i < serviceConfigs.size(); i++) {
            if(serviceConfigs.get(i).startsWith("Environment=")){
                serviceConfigs.set(i,"Environment=\"JAVA_HOME=" + javaPath + "\"");
            }
        }
        try {
            Files.write(Paths.get(path), serviceConfigs, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //修改java.policy
        succ = confJdkPolicy(ip, configDir, availableJdk);
        // A failed java.policy write stops this node.
        if(!succ) {
            return false;
        }


        //将配置好的文本发送到ip对应的机器上

        String filesPath = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "files" + separator;

        // The unit is stored as elasticsearch_<port>.service, for example
        // elasticsearch_9200.service.
        String elasticsearchWithPortName = "elasticsearch_" + INSTALL_PORT + ".service";
        new File(configDir + separator + "elasticsearch.service").renameTo(new File(configDir + separator + elasticsearchWithPortName));

        MiddlewareContext.SaveServiceFile(configDir + separator + elasticsearchWithPortName,machineInfoByIp,elasticsearchWithPortName);

        // Picks jre/lib/security when it exists on the host, the JDK 8 layout, and lib/security
        // otherwise, the JDK 9+ layout.
        String security = availableJdk + separator +"jre"+ separator + "lib" + separator + "security";
        if(!XcShellUtils.isRemoteFileExist(ip,security)){
            security = availableJdk + separator + "lib" + separator + "security";
        }
        String finalJavaPath = availableJdk;
        String finalSecurity = security;
        // Local source to remote directory. default.policy always goes to <jdk>/lib/security,
        // while java.policy goes to the security directory found above.
        HashMap<String, String> needToSendFiles = new HashMap<String, String>(){{
            put(configDir + separator +"start.sh",installPath);
            put(configDir + separator +"stop.sh",installPath);
            put(configDir + separator +"restart.sh",installPath);
            put(configDir + separator +"uninstall.sh",installPath);
            put(configDir + separator +"elasticsearch.yml", installPath + separator + "config");
            put(configDir + separator +"jvm.options", installPath + separator + "config");
            put(configDir + separator +"default.policy", finalJavaPath + separator + "lib"+ separator + "security");
            put(configDir + separator +"java.policy", finalSecurity);

            put(filesPath + "elasticsearch-analysis-ik-7.17.18.zip",installPath);
            put(filesPath + "elasticsearch-analysis-pinyin-7.17.18.zip",installPath);

        }};
        // Sends each file that exists locally and logs the ones that are missing.
        for (Map.Entry<String, String> entry : needToSendFiles.entrySet()) {
            String source = entry.getKey();
            String dir = entry.getValue();
            // Missing sources, such as an absent plugin zip, are skipped and not treated as
            // errors.
            if(!XcUtils.fileExist(source)){
                //不存在
                LogUtil.writeLog("elasticsearch",machineId,source + "不存在，无需发送");
                continue;
            }
            XcShellUtils.sendFileRemote(ip,source,dir);
        }


        //unzip
        HashMap<String, String> unzipFiles = new HashMap<String, String>(){{
            // Each plugin zip is unzipped with -o, overwriting files, into the directory created
            // in the first batch.
            put(installPath + separator + "elasticsearch-analysis-ik-7.17.18.zip",installPath + separator + "plugins" + separator + "analysis-ik");
            put(installPath + separator + "elasticsearch-analysis-pinyin-7.17.18.zip",installPath + separator + "plugins" + separator + "analysis-pinyin");

        }};
        // The unzip commands are followed in the same batch by permissions, backups, the JDK swap
        // and the script rewrite.
        List<String> collect = unzipFiles.entrySet().stream().map(e -> "unzip -o " + e.getKey() + " -d " + e.getValue()).collect(Collectors.toList());
        //赋值权限！
        collect.add("chmod -R 777 " + installPath);

        // One timestamp is used for both backups on this node. Example: data becomes
        // data20240101120000.
        String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        //先备份
        collect.add("mv " + installPath + separator + "data " + installPath + separator + "data" + format);
        // Except on LoongArch, the extracted jdk folder is moved aside and replaced by a copy of
        // the available JDK, so installPath/jdk is the JDK used by the unit and launchers.
        if(!MiddlewareContext.isLoongarch64(ip)){
            collect.add("mv " + installPath + separator + "jdk " + installPath + separator + "jdkbak" + format);
            collect.add("cp -r " + availableJdk + " " + installPath + "/jdk");
        }

        // The start, stop and restart scripts are rewritten here, replacing the rendered ones sent
        // earlier.
        setESsh(installPath,collect,userName);

        collect.add("chown -R " + userName  + ":" + userName + " " + installPath);
        collect.add("chmod -R 777 " + javaPath);
        XcShellUtils.doLinuxShellBatch(ip,collect,"elasticsearch");

        // start.sh runs as a separate remote call, so its result can be checked on its own.
        XcShellResult startResult = XcShellUtils.doLinuxShellRemote2(ip, installPath + separator + "start.sh", "elasticsearch");
        success = startResult.isSuccess();
        if(!success){
            LogUtil.writeLog("elasticsearch",machineId,"启动elasticsearch失败" + startResult.getResult());
            success = false;
        }else{
            LogUtil.writeLog("elasticsearch",machineId,ip + ":" + INSTALL_PORT + "等待启动");
            //远程配置安装成功，判断端口是否存在
            success = XcUtils.startServerSuccess(()-> XcUtils.isPortUsing(ip, Integer.valueOf(INSTALL_PORT)),"elasticsearch",machineId,50);
            // Both failure paths log and return false; success needs both the start call and the
            // port wait, passed 50 as its last argument.
            if(!success){
                LogUtil.writeLog("elasticsearch",machineId,"启动elasticsearch失败");
            }
        }

        LogUtil.writeLog("elasticsearch",machineId,"elasticsearch安装完毕，安装结果：" + success);
        return success;
    }

    /**
     * Appends commands that write start.sh, stop.sh and restart.sh. When run as root, start su's
     * to the service user through a heredoc, because Elasticsearch is run under that account. Stop
     * kills every process whose command line contains installPath.
     */
    public void setESsh(String installPath,List<String> list,String user){

        //以root执行时切换到指定用户启动
        String cmd = "echo '#!/bin/bash\n" +
                "if [ `whoami` == root ];then\n" +
                "su " + user + "<<EOF\n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/elasticsearch &\n" +
                "EOF\n" +
                "else \n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/elasticsearch &\n" +
                " exit\n" +
                "fi' >" + installPath + "/start.sh";
        // The script text is wrapped in single quotes for echo, so backticks and $ are written
        // literally and evaluated only when the script runs.
        list.add(cmd);
        // In the unquoted heredoc, \$2 keeps awk's field reference from being expanded while the
        // file is written.
        cmd = "cat >" + installPath + "/stop.sh<<EOF  \n" +
                "#!/bin/bash\n"+
                "ps -ef | grep " + installPath + " | grep -v grep | awk '{print \\$2}' |xargs kill -9 \n" +
                "EOF";
        list.add(cmd);
        // Restart kills by path and starts again using the same root check as start.sh.
        cmd = "echo '#!/bin/bash\n" +
                "ps -ef | grep " + installPath + " | grep -v grep | awk '{print \\$2}' |xargs kill -9 \n" +
                "if [ `whoami` == root ];then\n" +
                "su " + user + "<<EOF\n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/elasticsearch &\n" +
                "EOF\n" +
                "else \n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/elasticsearch &\n" +
                " exit\n"+
                "fi' >" + installPath + "/restart.sh ";
        list.add(cmd);
    }

    /**
     * Creates the admin user on the master first; a failure there returns false. Replicas are then
     * attempted one by one, and their results are ignored.
     */
    private boolean createEsUser(HostsConfig hostsConfig,String installPath, String admin_user, String admin_password){
        String masterIp = hostsConfig.getMasterIp();
        boolean succ = createEsUser(masterIp, installPath, admin_user, admin_password);
        if(!succ){
            LogUtil.writeLog("elasticsearch","",masterIp + "  es主节点创建用户失败，退出");
            return false;
        }

        // Replica failures leave an initUser.sh on that host but do not change the return value.
        ArrayList<HostPojo> replicas = hostsConfig.getReplicas();
        for (HostPojo replica : replicas) {
            createEsUser(replica.getIp(), installPath, admin_user, admin_password);
        }
        return true;
    }

    //创建es超级用户，失败时生成initUser.sh供后续手动执行
    private boolean createEsUser(String ip,String installPath, String admin_user, String admin_password){
        // Tries each candidate command in order until one succeeds or reports an existing user. If
        // all fail, it writes the command to initUser.sh in the node's work directory, sends it to
        // installPath on the host and makes it executable for later manual use.
        boolean succ = false;

        // The password is trimmed, so leading or trailing spaces are not part of the created
        // password.
        admin_password=admin_password.trim();
        //密码放在单引号内，转义其中的单引号
        String quotedPassword = admin_password.replace("'", "'\\''");
        // The password is single-quoted with embedded quotes escaped the same way shellQuote does,
        // so any character reaches elasticsearch-users unchanged.
        String createUserCmd = shellQuote(installPath + "/bin/elasticsearch-users") + " useradd " + shellQuote(admin_user) + " -p '" + quotedPassword +"' -r superuser";

        ArrayList<String> list = new ArrayList<>();
        // When logged in as root, the first attempt runs as the elasticsearch account; otherwise
        // as the login user. The plain command is always the second attempt.
        String amI = XcShellUtils.whoAmI(ip);
        if(StringUtils.equals("root",amI)){
            list.add("sudo -u elasticsearch " + createUserCmd);
        }else{
            list.add("sudo -u " + amI + " " + createUserCmd);
        }
        list.add(createUserCmd);

        // Output containing "already" or "exists" counts as success, so repeated installs do not
        // fail on a user that is already there.
        for (String cmd : list) {
            XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, cmd, "elasticsearch");
            succ = result.isSuccess();
            // The loop stops at the first accepted attempt.
            if(succ || result.getResult().contains("already") || result.getResult().contains("exists")){
                succ = true;
                break;
            }
        }
        if(succ){
            LogUtil.writeLog("elasticsearch","", ip + "  " + admin_user + "用户创建成功");
            return true;
        }else{
            LogUtil.writeLog("elasticsearch","", ip + "  " + admin_user + "用户创建失败请后续手动创建");

            // Uses the same per-host directory name as the node install, with dots replaced by
            // underscores.
            String configDir = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "elasticsearch" + ip.replace(".","_");
            try {
                XcUtils.writeContent2File(configDir + "/initUser.sh",createUserCmd);
                XcShellUtils.sendFileRemote(ip,configDir + "/initUser.sh",installPath,"elasticsearch");
                XcShellUtils.doLinuxShellRemote(ip,"chmod +x " + installPath + "/initUser.sh","elasticsearch");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Makes sure the JDK's java.policy grants the six permissions listed, including reading
     * classes under com.hankcs. Missing lines are inserted before the last grant block closes.
     * Returns true once the local file is written; sending it is left to the caller.
     */
    private boolean confJdkPolicy(String ip,String configDir,String javaPath){
        //修改java.policy
        //首先从远程jdk获取java.policy
        String security = javaPath +  separator + "jre" + separator + "lib" + separator + "security";
        // Chooses the JDK 8 security directory when present, otherwise the JDK 9+ one.
        if(!XcShellUtils.isRemoteFileExist(ip,security)){
            security = javaPath + separator + "lib" + separator + "security";
        }
        // The policy is fetched into the per-host directory, edited there and sent later.
        XcShellUtils.getFileFromRemote(ip,security + separator +"java.policy",configDir);
        String javaPolicyPath = configDir + separator +"java.policy";

        // Lines must match exactly, indentation included, for the duplicate check to see them as
        // present.
        Collection<String> jdkConfigs = Arrays.asList(
                "        permission java.io.FilePermission \"-\", \"write\";",
                "        permission java.lang.RuntimePermission \"getClassLoader\";",
                "        permission java.lang.RuntimePermission \"accessDeclaredMembers\";",
                "        permission java.lang.RuntimePermission \"accessClassInPackage.sun.misc\";",
                "        permission java.lang.reflect.ReflectPermission \"suppressAccessChecks\";",
                "        permission org.elasticsearch.script.ClassPermission \"com.hankcs.*\";");
        // An empty or missing fetched file gives no lines, nothing is inserted, and an empty list
        // is written.
        ArrayList<String> javaPolicy = XcUtils.getListByLine(javaPolicyPath);
        // Only permissions not already present are added, so running this twice adds nothing the
        // second time.
        Collection<String> collect1 = jdkConfigs.stream().filter(s -> !javaPolicy.contains(s)).collect(Collectors.toList());

        // Scans from the bottom for the last line containing both "}" and ";".
        for (int i = javaPolicy.size() - 1;i>=0;i--){
            String s = javaPolicy.get(i);
            if(s.contains("}") && s.contains(";")){
                //找到最后一个"};"所在行，在其前一行之前插入缺少的权限配置
                javaPolicy.addAll(i - 1,collect1);
                // Example: if the last "};" is at index 40, the missing lines go in at index 39,
                // ahead of the line just before the closing brace.
                break;
            }
        }
        // Writes the file whether or not a closing line was found.
        try {
            XcUtils.writeContent2File(javaPolicyPath,javaPolicy);
            return true;
        } catch (IOException e) {
            LogUtil.writeLogForIp("elasticsearch",ip,"自动安装elasticsearch，配置java.policy时出错:" + XcUtils.getExceptionString(e));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Renders elasticsearch.yml.j2 with this node's config and then rewrites the discovery lines
     * so they list every install node. Blank lines are dropped. Returns false if writing fails.
     */
    public boolean confElasticsearchYml(String ip, String machineId, boolean isCluster, String elasticsearchTargetPath, HashMap<String, Object> esDefaultConfig,ArrayList<String> needInstallList
    ) {
        String elasticsearchPath = InstallConstant.PACKAGE_PATH + "ansible-elasticsearch" + separator + "weaver.elastic" + separator + "templates" + separator + "elasticsearch.yml.j2";
        String template = "";
        try {
            template = new String(Files.readAllBytes(Paths.get(elasticsearchPath)), Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Renames the template's inventory lookups: hostvars[server] becomes server, and both
        // ansible_default_ipv4.address and ansible_host become INSTALL_IP, which holds this node's
        // address.
        template = template.replace("hostvars[server]", "server").replace("ansible_default_ipv4.address", "INSTALL_IP").replace("ansible_host", "INSTALL_IP");
        try {
            String result = configTemplateWithJava(template, esDefaultConfig);
            XcUtils.writeContent2File(elasticsearchTargetPath, result);
            ArrayList<String> elasticsearch_yml_format = new ArrayList<>();
            ArrayList<String> elasticsearch_yml = XcUtils.getListByLine(elasticsearchTargetPath);
            // Records whether the rendered file already has a seed_hosts line, so one is added
            // only when absent.
            boolean has_seedhosts = elasticsearch_yml.stream().anyMatch(s -> {
                return s.contains("discovery.seed_hosts");
            });
            String nodeListString = cn.hutool.json.JSONUtil.toJsonStr(needInstallList);

            // Blank lines are dropped; every other line is copied or replaced.
            for (int i = 0; i < elasticsearch_yml.size(); i++) {
                String s = elasticsearch_yml.get(i);
                if (StringUtils.isEmpty(s.trim()))
                    continue;
                // The initial master list always becomes the full node list. In cluster mode, a
                // seed_hosts line with the same list is added right after it when the file has
                // none.
                if (s.startsWith("cluster.initial_master_nodes")) {
                    elasticsearch_yml_format.add("cluster.initial_master_nodes: " + nodeListString);
                    if (!has_seedhosts && isCluster) {
                        elasticsearch_yml_format.add("discovery.seed_hosts: " + nodeListString);
                    }

                } else if (s.startsWith("discovery.seed_hosts") && isCluster) {
                    // An existing seed_hosts line is replaced only in cluster mode; a single node
                    // keeps the rendered line.
                    elasticsearch_yml_format.add("discovery.seed_hosts: " + nodeListString);
                } else {
                    elasticsearch_yml_format.add(s);
                }
            }
            //arm节点未配置ingest_geoip时关闭geoip下载
            if (MiddlewareContext.isArm(ip)) {
                // The GeoIP downloader is disabled on ARM only when ingest_geoip is empty in the
                // install config and the file has no downloader line yet.
                String ingest_geoip = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "ingest_geoip");
                if (StringUtils.isEmpty(ingest_geoip) && elasticsearch_yml_format.stream().noneMatch(s->s.contains("ingest.geoip.downloader.enabled"))) {
                    elasticsearch_yml_format.add("ingest.geoip.downloader.enabled: false");
                }
            }
            XcUtils.writeContent2File(elasticsearchTargetPath, elasticsearch_yml_format);
            return true;
        } catch (IOException e) {
            LogUtil.writeLog("elasticsearch", machineId, "自动安装elasticsearch，配置elasticsearch.yml时出错:"+ XcUtils.getExceptionString(e));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Installs Logstash on every inventory host in parallel and returns true only if no finished
     * task reported failure. The config is built once (defaults, then play vars, then resolved by
     * configMap) and the same map object is passed to every task.
     */
    public boolean InstallLogstash(String machineId, Map<String, Object> map) {

        HostsConfig hostsConfig = getHostsConfig("logstash");
        ArrayList<String> allIps = hostsConfig.getAllIps();
        LogUtil.writeLog("logstash", "", "##################################开始安装Logstash:" + allIps.toString() + "##################################");
        String installPath = (String) map.get("install_path");

        String lsYamlPath = InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "logstash.yml";
        List<LinkedHashMap> propList = (List<LinkedHashMap>) YamlUtil.getObject(new File(lsYamlPath));
        Map vars = (Map) propList.get(0).get("vars");

        HashMap<String, Object> lsDefaultConfig = getDefaultConfig("logstash");
        // Play vars override the role defaults before the map is resolved.
        lsDefaultConfig.putAll(vars);
        // References are resolved before any task starts rendering templates.
        configMap(lsDefaultConfig);
        int size = allIps.size();
        // One thread per host; an empty inventory makes newFixedThreadPool throw.
        ExecutorService executorService = Executors.newFixedThreadPool(size);

        CountDownLatch latch = new CountDownLatch(size);
        Map<String, Boolean> installResult = new ConcurrentHashMap<>();
        for (String ip : allIps) {

            // Each task stores its own result and counts down when done.
            executorService.submit(() -> {

                boolean succe = InstallLogstash(installPath, ip, lsDefaultConfig);
                installResult.put(ip, succe);
                latch.countDown();
            });
        }
        try {
            // Waits at most 10 minutes; unfinished hosts have no entry and are not counted as
            // failures.
            latch.await(10l, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        executorService.shutdown();
        List<String> failList = installResult.entrySet().stream()
                .filter(e -> !e.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        if (failList.size() != 0) {
            LogUtil.writeLog("logstash", "", "自动安装logstash失败:" + failList);
            return false;
        }

        LogUtil.writeLog("logstash", "", "自动安装logstash成功");
        return true;
    }

    /**
     * Returns a JDK home that works on the host. The machine record's jdk home is tried first,
     * then jdk_dir from the install config; each must pass a remote "java -version". Returns ""
     * when neither passes.
     */
    public static String getAvailableJdk(String ip, String logName) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfo.getId();
        String javaPath = machineInfo.getJdkHome();
        // An empty stored path skips straight to the configured fallback.
        if (!StringUtils.isEmpty(javaPath) && XcShellUtils.doLinuxShellRemote2(ip, javaPath + separator + "bin" + separator + "java -version").isSuccess()) {
            LogUtil.writeLog(logName, machineId, "使用数据库中保存的jdk:" + javaPath);
            return javaPath;
        }
        LogUtil.writeLog(logName, machineId, "数据库中保存的" + ip + "节点的jdk路径" + javaPath + "不合法");
        // The fallback is checked even when the property is missing.
        javaPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
        if (XcShellUtils.doLinuxShellRemote2(ip, javaPath + separator + "bin" + separator + "java -version").isSuccess()) {
            LogUtil.writeLog(logName, machineId, "替换为" + InstallConstant.INSTALL_CONFIG_PATH + "中配置的jdk:" + javaPath);
            return javaPath;
        }
        // Callers treat "" as "no JDK" and abort the install.
        return "";
    }

    /**
     * Installs one Logstash node. It sends the package if missing, stops the old process and
     * extracts remotely, then renders the templates and sends them. It also adds JAVA_HOME to
     * bin/logstash, rewrites the scripts, backs up data and starts. Success means INSTALL_PORT
     * answers within the wait.
     */
    public static boolean InstallLogstash(String installPath, String ip, HashMap<String, Object> lsDefaultConfig) {

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfo.getId();
        LogUtil.writeLog("logstash", machineId, "#####################################################开始安装Logstash#####################################################");
        String lsPackageName = getPackageName("logstash");

        // On LoongArch the first file in the files folder whose name contains "loongarch64" is
        // used; none found fails the node.
        if (MiddlewareContext.isLoongarch64(ip)) {
            Path loongarch64 = XcUtils.getPackageName(new File(InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "weaver.logstash" + separator + "files"), new String[]{"loongarch64"});
            if (loongarch64 == null) {
                LogUtil.writeLog("logstash", machineId, "没有找到可用的安装包，安装终止");
                return false;
            }
            lsPackageName = loongarch64.getFileName().toString();
        }
        // Local path of the chosen package, used both for sending and for the local extraction.
        String packagePath = InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "weaver.logstash" + separator + "files" + separator + lsPackageName;

        // The host list is serialized to JSON here and inserted into logstash.conf as text before
        // rendering.
        String logstash_elasticsearch_hosts = JSON.toJSONString(lsDefaultConfig.get("logstash_elasticsearch_hosts"));
        // Without a working JDK the node fails before any remote change.
        String javaPath = getAvailableJdk(ip, "logstash");
        if (StringUtils.isEmpty(javaPath)) {
            LogUtil.writeLog("logstash", machineId, "没有找到可用的jdk，安装终止");
            return false;
        }

        String INSTALL_PORT = lsDefaultConfig.get("INSTALL_PORT").toString();

        // The package is sent only when the host does not already have it in installPath.
        if (!XcShellUtils.isRemoteFileExist(ip, installPath + "/" + lsPackageName))
            XcShellUtils.sendFileRemote(ip, packagePath, installPath);

        // Writes the account name into the config map passed in, so the templates render with it.
        String userName = createUser(ip, "logstash", "logstash", "logstash");
        lsDefaultConfig.put("logstash_user", userName);
        lsDefaultConfig.put("logstash_group", userName);

        // The first batch stops the old instance, waits three seconds and extracts with the top
        // folder stripped.
        List<String> list = new ArrayList<String>();
        list.add(installPath + separator + "stop.sh");

        list.add("sleep 3");
        // A failed batch stops this node.
        list.add("tar -zxvf " + installPath + separator + lsPackageName + " --strip-components 1 -C " + installPath);


        boolean success = XcShellUtils.doLinuxShellBatch(ip, list, "logstash");
        if (!success) {
            LogUtil.writeLog("logstash", machineId, "自动安装logstash，远程命令执行失败");
            return false;
        }

        // The per-host directory uses underscores for dots and is deleted recursively and
        // recreated.
        String configDir = InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "weaver.logstash" + separator + "logstash" + ip.replace(".", "_");
        File file = new File(configDir);
        weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.deleteFile(configDir);
        file.mkdirs();
        // The package is also unpacked locally, without stripping the top folder.
        XcShellUtils.doLinuxShellLocal("tar -zxvf " + packagePath + " -C " + configDir, "logstash");

        // Eight templates are rendered, covering the scripts, the unit, jvm.options, logstash.yml
        // and the pipeline config.
        List<String> tempList = Arrays.asList("start.sh.j2", "stop.sh.j2", "restart.sh.j2", "uninstall.sh.j2"
                , "logstash.service.j2", "jvm.options.j2", "logstash.yml.j2", "logstash.conf.j2");
        for (String temp : tempList) {
            try {

                String shellTemplate = XcUtils.readContent2String(InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "weaver.logstash" + separator + "templates" + separator + temp);
                // The to_json filter expression is swapped for the prepared JSON before Jinjava
                // renders, so the pipeline gets the host list as a JSON array.
                if ("logstash.conf.j2".equals(temp)) {
                    shellTemplate = shellTemplate.replace("{{ logstash_elasticsearch_hosts | to_json }}", logstash_elasticsearch_hosts);
                }
                XcUtils.writeContent2File(configDir + separator + temp.replace(".j2", ""), configTemplateWithJava(shellTemplate, lsDefaultConfig));
            } catch (IOException e) {
                LogUtil.writeLog("logstash", machineId, "自动安装logstash，配置模板" + temp + "时出错:"+ XcUtils.getExceptionString(e));
                e.printStackTrace();
            }
        }

        // Local sources to remote directories; the unit file is not sent but stored through
        // MiddlewareContext.
        HashMap<String, String> needToSendFiles = new HashMap<String, String>() {
            {
                put(configDir + separator + "start.sh", installPath);
                put(configDir + separator + "stop.sh", installPath);
                put(configDir + separator + "restart.sh", installPath);
                put(configDir + separator + "uninstall.sh", installPath);
                put(configDir + separator + "logstash.yml", installPath + separator + "config");
                put(configDir + separator + "logstash.conf", installPath + separator + "config");
                put(configDir + separator + "jvm.options", installPath + separator + "config");

            }
        };
        //去掉service文件中的Restart配置
        String cmd = "sed -i '/Restart/d' " + configDir + separator + "logstash.service";
        // Removes every line containing "Restart" from the local unit before it is stored.
        XcShellUtils.doLinuxShellLocal(cmd, "logstash");
        // Stored under the fixed name logstash.service, without a port suffix.
        MiddlewareContext.SaveServiceFile(configDir + separator + "logstash.service", machineInfo, "logstash.service");

        //arm节点替换jruby-complete包
        if (MiddlewareContext.isArm(ip)) {
            XcShellUtils.doLinuxShellRemote(ip, "mv " + installPath + "/logstash-core/lib/jars/jruby-complete* " + AnsibleConfig.E_MONITOR_ROOT_PATH, "logstash");
            // Added to the map before the send loop, so it goes out with the other files.
            needToSendFiles.put(InstallConstant.PACKAGE_PATH + "ansible-logstash" + separator + "weaver.logstash" + separator + "files" + separator + "jruby-complete-9.2.7.0.jar", installPath + separator + "logstash-core/lib/jars");

        }
        // Limits are set in the local unit file after it was stored above.
        editServiceConf(configDir + separator + "logstash.service");
        for (Map.Entry<String, String> entry : needToSendFiles.entrySet()
        ) {
            XcShellUtils.sendFileRemote(ip, entry.getKey(), entry.getValue());
        }
        List<String> collect = new ArrayList<>();
        String export = "export JAVA_HOME=" + javaPath;
        //在bin/logstash第二行写入JAVA_HOME
        XcShellUtils.doLinuxShellRemote(ip, "sed -i \"2i " + export + "\" " + installPath + separator + "bin/logstash", "logstash");
        // Permissions and ownership come before the script rewrite, the data backup and the start
        // in the same batch.
        collect.add("chmod -R 777 " + installPath);
        collect.add("chown -R " + userName + ":" + userName + " " + installPath);

        // The scripts from setlogstashsh replace the rendered start, stop and restart scripts sent
        // above.
        setlogstashsh(installPath, collect);
        // The data folder is renamed with a timestamp, for example data20240101120000, so Logstash
        // starts with an empty one.
        collect.add("mv " + installPath + separator + "data " + installPath + separator + "data" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        collect.add(installPath + separator + "start.sh");
        // The final batch ends with start.sh; a failed batch is logged and reported as false
        // without a port wait.
        success = XcShellUtils.doLinuxShellBatch(ip, collect, "logstash");

        if (!success) {
            LogUtil.writeLog("logstash", machineId, "启动logstash失败");
            success = false;
        } else {
            // Waits for INSTALL_PORT with 50 passed as the last argument.
            Boolean suc = XcUtils.startServerSuccess(() -> XcUtils.isPortUsing(ip, Integer.valueOf(INSTALL_PORT)), "logstash", machineId, 50);
            if (!suc) {
                LogUtil.writeLog("logstash", machineId, "启动logstash失败");
                return false;
            }
        }

        LogUtil.writeLog("logstash", machineId, "logstash安装完毕，安装结果：" + success);
        return success;

    }


    //生成start.sh、stop.sh、restart.sh脚本的命令
    public static void setlogstashsh(String installPath, List<String> list) {

        // Appends heredoc commands for the scripts. start runs bin/logstash -f
        // config/logstash.conf in the background. stop kills every process whose command line
        // contains installPath, and restart does both.
        String cmd = "cat >" + installPath + "/start.sh<<EOF\n#!/bin/bash\n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/logstash -f " + installPath + "/config/logstash.conf &\nEOF";
        list.add(cmd);


        cmd = "cat >" + installPath + "/stop.sh<<EOF\n#!/bin/bash\n" +
                "ps -ef | grep " + installPath + " | grep -v grep | awk '{print \\$2}' |xargs kill -9 \n" + "EOF";
        list.add(cmd);

        cmd = "cat >" + installPath + "/restart.sh<<EOF\n#!/bin/bash\n" +
                "ps -ef | grep " + installPath + " | grep -v grep | awk '{print \\$2}' |xargs kill -9 \n" +
                "nohup >/dev/null 2>&1  " + installPath + "/bin/logstash -f " + installPath + "/config/logstash.conf &\nEOF";
        list.add(cmd);


    }

    /**
     * Installs RabbitMQ on every inventory host in parallel with one shared, randomly generated
     * Erlang cookie. When no finished task failed and the inventory has more than one host, each
     * replica joins the master's node and a mirror-all policy is set. Hostnames are mq + the IP
     * without dots, and each node's /etc/hosts receives them.
     */
    public boolean InstallRabbitmq(String machineId, Map<String, Object> map) {

        HostsConfig hostsConfig = getHostsConfig("rabbitmq");
        ArrayList<String> allIps = hostsConfig.getAllIps();
        LogUtil.writeLog("rabbitmq", "", "##################################开始安装rabbitmq" + allIps + "##################################");
        for (HostPojo hostPojo : hostsConfig.getAllHosts()) {
            String ip = hostPojo.getIp();
            String mqHost = "mq" + ip.replace(".", "");
            hostPojo.setHostname(mqHost);
        }
        // The value is read after the hostnames are overwritten; it depends only on the number of
        // hosts.
        boolean isCluster = hostsConfig.isCluster();
        int size = allIps.size();

        String installPath = (String) map.get("install_path");
        String mqYamlPath = InstallConstant.PACKAGE_PATH + "ansible-rabbitmq" + separator + "rabbitmq.yml";
        List<LinkedHashMap> propList = (List<LinkedHashMap>) YamlUtil.getObject(new File(mqYamlPath));
        Map vars = (Map) propList.get(0).get("vars");

        // The cookie is put before the play vars are merged, so a rabbitmq_erlang_cookie in the
        // play vars would replace it.
        HashMap<String, Object> mqDefaultConfig = getDefaultConfig("rabbitmq");
        // 每次安装随机生成，随mqDefaultConfig写入集群每个节点
        String rabbitmq_erlang_cookie = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        // 32 uppercase hex characters from a UUID with its dashes removed. All nodes render the
        // same value, which Erlang clustering needs.
        mqDefaultConfig.put("rabbitmq_erlang_cookie", rabbitmq_erlang_cookie);
        // Play vars override role defaults and the generated cookie on equal keys.
        mqDefaultConfig.putAll(vars);
        configMap(mqDefaultConfig);

        // One thread per host; an empty inventory makes newFixedThreadPool throw.
        ExecutorService executorService = Executors.newFixedThreadPool(size);
        CountDownLatch latch = new CountDownLatch(size);
        Map<String, Boolean> installResult = new ConcurrentHashMap<>();
        for (String ip : allIps) {

            executorService.submit(() -> {
                boolean succe = InstallRabbitmq(ip, installPath, hostsConfig, mqDefaultConfig);
                installResult.put(ip, succe);
                latch.countDown();
            });

        }
        try {
            latch.await(10l, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        List<String> failList = installResult.entrySet().stream()
                .filter(e -> !e.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        if (failList.size() != 0) {
            LogUtil.writeLog("rabbitmq", "", "自动安装rabbitmq失败:" + failList);
            return false;
        }
        //集群配置
        if (isCluster) {
            // exportErl holds the PATH prefix most recently set by a per-node install, so
            // rabbitmqctl finds the Erlang runtime in /opt.
            ArrayList<String> list = new ArrayList<>();
            String rabbitmqctl = installPath + separator + "sbin" + separator + "rabbitmqctl";
            // Each replica stops its app, joins rabbit@<master hostname> and starts again, in one
            // batch per replica.
            for (HostPojo replica : hostsConfig.getReplicas()) {
                list.clear();
                // The app must be stopped before join_cluster and started after it.
                list.add(exportErl + rabbitmqctl + " stop_app");
                list.add(exportErl + rabbitmqctl + " --node rabbit@" + replica.getHostname() + " join_cluster " + "rabbit@" + hostsConfig.getMasterHostName());
                list.add(exportErl + rabbitmqctl + " start_app");
                XcShellUtils.doLinuxShellBatch(replica.getIp(), list, "rabbitmq");
            }
            // Logs the cluster status as seen from the master.
            LogUtil.writeLog("rabbitmq", "", "rabbitmq集群安装结果:" + XcShellUtils.doLinuxShellRemote(hostsConfig.getMasterIp(), exportErl + rabbitmqctl + " cluster_status", "rabbitmq"));

            // The policy is set only when a master entry exists; "^" matches every queue name and
            // ha-mode all mirrors to all nodes.
            ArrayList<HostPojo> master = hostsConfig.getMaster();
            if (master.size() > 0) {
                HostPojo hostPojo = master.get(0);
                // Sets the policy on the first master host.
                XcShellUtils.doLinuxShellRemote(hostPojo.getIp(), exportErl + rabbitmqctl + " set_policy ha-all \"^\" '{\"ha-mode\":\"all\"}'");
            }

            LogUtil.writeLog("rabbitmq", "", "rabbitmq集群安装结果:" + XcShellUtils.doLinuxShellRemote(hostsConfig.getMasterIp(), rabbitmqctl + " cluster_status"));
        }
        LogUtil.writeLog("rabbitmq", "", "自动安装rabbitmq完成");
        return true;
    }


    /**
     * Runs the old stop.sh as root and then kills processes whose path contains installPath, so a
     * running instance is gone before files are replaced. The machine is looked up by IP for the
     * kill call.
     */
    public static void stopService(String ip, String installPath) {
        XcShellUtils.doLinuxShellByJava_Root(ip, installPath + separator + "stop.sh");
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        XcShellUtils.killProcessByPath(machineInfoByIp.getId(), installPath);
    }

    /**
     * PATH prefix for the Erlang runtime, shared by all per-node installs on this object. It ends
     * with ";" so it can be put in front of a command on the same line.
     */
    String exportErl = "";

    //安装rabbitmq
    public boolean InstallRabbitmq(String ip, String installPath, HostsConfig hostsConfig, HashMap<String, Object> mqDefaultConfigDefault) {
        // Installs one RabbitMQ node and returns true when the AMQP port answers, even if creating
        // the admin user fails afterwards. It extracts the Erlang/OTP runtime into /opt and the
        // RabbitMQ generic package into installPath, after moving old files to a timestamped
        // backup. It then writes config, scripts, hosts entries and the cookie, starts the node,
        // retries other ARM runtimes on failure, and adds the first configured user as
        // administrator.
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfoByIp.getId();
        // An unreachable host fails before anything is changed.
        if (!XcShellUtils.checkConn(ip)) {
            LogUtil.writeLog("rabbitmq",machineId,"无法连接" + ip);
            return false;
        }
        // Copies the shared config so inventory_hostname stays local to this thread.
        HashMap<String, Object> mqDefaultConfig = new HashMap<>();
        mqDefaultConfig.putAll(mqDefaultConfigDefault);
        // Only the first entry of rabbitmq_users is used; an empty list throws
        // IndexOutOfBoundsException.
        List<LinkedHashMap> rabbitmq_users = (List) mqDefaultConfig.get("rabbitmq_users");
        mqDefaultConfig.put("inventory_hostname", "mq" + ip.replace(".", ""));
        // The entry's user and password keys become the management account created at the end.
        LinkedHashMap user = rabbitmq_users.get(0);
        String username = (String) user.get("user");
        String password = (String) user.get("password");

        //单独为这个机器创建一个目录来存放模板
        String configDir = InstallConstant.PACKAGE_PATH + "ansible-rabbitmq" + separator + "weaver.rabbitmq" + separator + "rabbitmq" + ip.replace(".", "_");
        // mkdir creates only the last directory level, so the parent role folders must already
        // exist.
        new File(configDir).mkdir();

        // Stops the old instance before its files are moved.
        stopService(ip,installPath);

        // For RabbitMQ this is the remote login user.
        String userName = createUser(ip, "rabbitmq", "rabbitmq", "rabbitmq");

        // The batch starts with an eight-second pause after the stop.
        List<String> list = new ArrayList<>();
        list.add("sleep 8");

        //部署-------------------------------------
        String arch = MiddlewareContext.getArch(ip);

        String files = InstallConstant.PACKAGE_PATH + "ansible-rabbitmq/weaver.rabbitmq/files";

        String packageName = "";
        File[] armPackages = null;
        // x86_64 and loongarch64 take the first matching otp_src file. Any other architecture
        // collects all aarch64 files, so the retry loop below can try the others.
        if (arch.contains("x86_64")) {
            packageName = new File(files).listFiles(f -> f.getName().contains("otp_src") && f.isFile() && f.getName().contains("x86"))[0].getName();
        } else if (arch.contains("loongarch64")) {
            packageName = new File(files).listFiles(f -> f.getName().contains("otp_src") && f.isFile() && f.getName().contains("loongarch64"))[0].getName();
        } else {
            // The order of the ARM list is whatever listFiles returns; index 0 is tried first.
            armPackages = new File(files).listFiles(f -> f.getName().contains("otp_src") && f.isFile() && f.getName().contains("aarch64"));
            packageName = armPackages[0].getName();
        }


        /**
         * 安装otp
         */
        list.add("tar xf " + installPath + "/" + packageName + " -C /opt");


        // The runtime folder under /opt is the package name up to its last "_". Example:
        // abc_def_x86.tar.gz gives abc_def.
        String packageNameDir = packageName.substring(0, packageName.lastIndexOf("_"));

        /**
         *  清理上一次安装
         */
        StringBuilder bak = new StringBuilder("mv ");
        // mv with bakDir as its last argument moves every listed item into that directory.
        String bakDir = "bak" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        list.add("mkdir " + installPath + separator + bakDir);
        // The listed folders and files make up the previous install; names that do not exist make
        // mv report an error for that name only.
        for (String s : Arrays.asList("ebin", "escript", "mnesia", "mnesia.pid", "etc", "include", "plugins", "priv", "sbin", "share", "templates", "var", bakDir)) {
            bak.append(installPath + separator).append(s).append(" ");
        }
        // The backup runs before the new package is extracted.
        list.add(bak.toString());


        /**
         *  安装rabbitmq
         */

        String pkgName = new File(files).listFiles(f -> f.getName().contains("rabbitmq-server-generic-unix") && f.isFile())[0].getName();
        // Extracts the first rabbitmq-server-generic-unix file with its top folder stripped,
        // straight into installPath.
        list.add("tar xf " + installPath + separator + pkgName + " --strip-components 1 -C " + installPath);

        /**
         * 渲染相关初始化配置模板
         */
        List<String> temps = Arrays.asList("rabbitmq-env.conf.j2", "erlang.cookie.j2");
        // Renders rabbitmq-env.conf and erlang.cookie; the cookie is saved as .erlang.cookie.
        String template = "";
        try {
            for (String temp : temps) {
                template = XcUtils.readContent2String(InstallConstant.PACKAGE_PATH + "ansible-rabbitmq/weaver.rabbitmq/templates/" + temp);
                String renderedTemplate = configTemplateWithJava(template, mqDefaultConfig);
                // Example: erlang.cookie.j2 becomes .erlang.cookie in the per-host directory.
                String filePath = configDir + separator + temp.replace(".j2", "").replace("erlang.cookie", ".erlang.cookie");
                XcUtils.writeContent2File(filePath, renderedTemplate);
            }
        } catch (IOException e) {
            LogUtil.writeLog("rabbitmq",machineId,"自动安装rabbitmq，配置模板rabbitmq时出错:"+ XcUtils.getExceptionString(e));

            e.printStackTrace();
            return false;
        }


        /**
         * 配置环境变量，写入 /etc/profile
         */
        String export = erlConfigSource(ip, list, packageNameDir);


        /**
         * 配置/etc/hosts
         */
        String hosts = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/hosts");
        // Each node gets "ip mqhost" lines for every inventory host that are not already in its
        // /etc/hosts, so node names resolve everywhere in the cluster.
        for (HostPojo hostPojo : hostsConfig.getAllHosts()) {
            String mqip = hostPojo.getIp();
            String mqHost = "mq" + mqip.replace(".", "");
            String s = hostPojo.getIp() + " " + mqHost;
            // A blank line is echoed before each new entry.
            if (!hosts.contains(s)) {
                list.add("echo '' >> /etc/hosts");
                list.add("echo \"" + s + "\" >> /etc/hosts");
            }
        }


        // Remote script paths, reused by the retry loop.
        String startShPath = installPath + separator + "start.sh";
        String stopShPath = installPath + separator + "stop.sh";
        /**
         * 配置rabbitmq.conf
         */

        String rabbitmq_management_port = mqDefaultConfig.get("rabbitmq_management_port").toString();
        // The AMQP port is also used for the service file name and the readiness check.
        String rabbitmq_amqp_port = mqDefaultConfig.get("rabbitmq_amqp_port").toString();

        Object xmx = mqDefaultConfig.get("XMX");
        // A missing XMX gives 2048MiB; otherwise quotes are stripped from the configured value.
        String XMX = xmx == null ? "2048MiB" : xmx.toString().replace("\"", "").trim();

        // The first echo overwrites rabbitmq.conf with ">"; the rest append.
        list.add("echo \"listeners.tcp.default=" + rabbitmq_amqp_port + "\" > " + installPath + separator + "etc/rabbitmq/rabbitmq.conf");
        list.add("echo \"management.listener.port=" + rabbitmq_management_port + "\" >> " + installPath + separator + "etc/rabbitmq/rabbitmq.conf");
        list.add("echo \"vm_memory_high_watermark.absolute=" + XMX + "\" >> " + installPath + separator + "etc/rabbitmq/rabbitmq.conf");

        // autoheal partition handling is added only when the inventory has more than one host.
        if (hostsConfig.isCluster()) {
            list.add("echo \"cluster_partition_handling=autoheal\" >> " + installPath + separator + "etc/rabbitmq/rabbitmq.conf");
        }

        /**
         *   配置start.sh和stop.sh
         */
        list.add("echo \"export PATH=/opt/" + packageNameDir + "/bin:\\$PATH\" > " + startShPath);
        // start.sh sets PATH to the runtime, raises the open-file limit and starts the server
        // detached.
        list.add("echo \"ulimit -n 65535\" >> " + startShPath);
        list.add("echo \"" + installPath + separator + "sbin" + separator + "rabbitmq-server -detached\" >> " + startShPath);

        list.add("echo \"export PATH=/opt/" + packageNameDir + "/bin:\\$PATH\" > " + stopShPath);
        list.add("echo \"" + installPath + separator + "sbin" + separator + "rabbitmqctl stop\" >> " + stopShPath);


        /**
         * 开启插件
         */

        exportErl = "export PATH=/opt/" + packageNameDir + "/bin:$PATH;";
        // Enables the management plugin with the runtime on PATH.
        list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmq-plugins enable rabbitmq_management");

        //写入卸载脚本
        list.add("echo \"" + installPath + separator + "stop.sh \"> " + installPath + separator + "uninstall.sh");
        // The uninstall script runs stop.sh and then deletes installPath.
        list.add("echo \"rm -rf " + installPath + "\" >> " + installPath + separator + "uninstall.sh");

        // Runs as root, unlike the later batch.
        list.add("source ~/.bash_profile");
        list.add("chmod -R 777 " + installPath);
        list.add("chown -R " + userName + ":" + userName + " " + installPath);
        // The success flag is checked only after the service file is stored.
        boolean success = XcShellUtils.doLinuxShellBatch_Root(ip,list,"rabbitmq");

        //保存服务文件
        String rabbitmqService = getRabbitmqService(installPath);
        // The unit is saved even if the batch failed; its name uses the AMQP port, for example
        // rabbitmq_5672.service.
        MiddlewareContext.SaveServiceFile(machineInfoByIp, rabbitmqService, "rabbitmq_" + rabbitmq_amqp_port + ".service");


        // A failed root batch stops this node.
        if (!success) {
            LogUtil.writeLog("rabbitmq",machineId,"自动安装rabbitmq，远程命令执行失败");
            return false;
        }

        list.clear();
        //推送模板
        XcShellUtils.sendFileRemote(ip, configDir + separator + "rabbitmq-env.conf", installPath + separator + "etc/rabbitmq");
        // The same cookie file goes to /var/lib/rabbitmq, /root and the service user's home.
        XcShellUtils.sendFileRemote(ip, configDir + separator + ".erlang.cookie", "/var/lib/rabbitmq/");
        XcShellUtils.sendFileRemote(ip, configDir + separator + ".erlang.cookie", "/root/");
        XcShellUtils.sendFileRemote(ip, configDir + separator + ".erlang.cookie", "/home/" + userName);

        list.clear();
        // Erlang rejects a cookie file that others can read, so each copy is limited to its owner.
        list.add("chmod -R 700 /var/lib/rabbitmq/.erlang.cookie");
        list.add("chmod -R 700 /root/.erlang.cookie");
        list.add("chmod -R 700 /home/" + userName + "/.erlang.cookie");

        list.add("chmod -R 777 " + installPath);
        list.add("chown -R " + userName + ":" + userName + " /var/lib/rabbitmq/.erlang.cookie");
        list.add("chown -R " + userName + ":" + userName + " /root/.erlang.cookie");
        list.add("chown -R " + userName + ":" + userName + " /home/" + userName + "/.erlang.cookie");
        list.add("chown -R " + userName + ":" + userName + " " + installPath);
        list.add("rm -f " + installPath + "/LICENSE*");

        // The runtime PATH export ends this batch.
        list.add(export);
        XcShellUtils.doLinuxShellBatch(ip,list,"rabbitmq");

        /**
         * 启动
         */
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, installPath + separator + "start.sh","rabbitmq");
        // A failed start call is logged but the port wait still runs.
        success = result.isSuccess();
        if (!success) {
            LogUtil.writeLog("rabbitmq",machineId,"自动安装rabbitmq，远程命令执行失败"+result.getResult());
        }

        // Readiness is the AMQP port answering.
        Boolean suc = XcUtils.startServerSuccess(() -> XcUtils.isPortUsing(ip, Integer.valueOf(rabbitmq_amqp_port)),"rabbitmq",machineId);

        //尝试用arm其他的版本erl 再次部署
        if (!suc && armPackages != null && armPackages.length > 1) {
            // Only on ARM with more than one runtime package: each further package is extracted
            // and put on PATH, the scripts are rewritten, and the node is started again until the
            // port answers.
            for (int i = 1; i < armPackages.length; i++) {
                list.clear();
                String name = armPackages[i].getName();

                LogUtil.writeLog("rabbitmq",machineId,"更换erl包重试"+name);

                list.add("tar xf " + installPath + "/" + name + " -C /opt");
                // Tracks the runtime now in use, so the user setup below uses the matching PATH.
                packageNameDir = name.substring(0, name.lastIndexOf("_"));
                // Adds the PATH and locale lines for the new runtime to /etc/profile when missing.
                export = erlConfigSource(ip, list, name.substring(0, name.lastIndexOf("_")));
                list.add(export);
                list.add("echo \"export PATH=/opt/" + packageNameDir + "/bin:\\$PATH\" > " + startShPath);
                list.add("echo \"ulimit -n 65535\" >> " + startShPath);
                list.add("echo \"" + installPath + separator + "sbin" + separator + "rabbitmq-server -detached\" >> " + startShPath);

                list.add("echo \"export PATH=/opt/" + packageNameDir + "/bin:\\$PATH\" > " + stopShPath);
                list.add("echo \"" + installPath + separator + "sbin" + separator + "rabbitmqctl stop\" >> " + stopShPath);

                // exportErl is updated on the shared object, so the cluster join step sees the
                // last runtime tried.
                exportErl = "export PATH=/opt/" + packageNameDir + "/bin:$PATH;";
                list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmq-plugins enable rabbitmq_management");

                list.add("source ~/.bash_profile");
                list.add("chmod -R 777 " + installPath);
                list.add("chown -R " + userName + ":" + userName + " " + installPath);

                // Root batch for the retry; its result is not checked apart from the start and
                // port wait.
                XcShellUtils.doLinuxShellBatch_Root(ip,list,"rabbitmq");
                result = XcShellUtils.doLinuxShellRemote2(ip, installPath + separator + "start.sh","rabbitmq");
                success = result.isSuccess();
                suc = XcUtils.startServerSuccess(() -> XcUtils.isPortUsing(ip, Integer.valueOf(rabbitmq_amqp_port)),"rabbitmq",machineId);

                if(suc){
                    break;
                }
            }
        }

        // The user setup runs only after the port answered.
        if (suc) {
            /**
             * 初始化用户
             */
            list.clear();
            // Reset from packageNameDir, so it matches the runtime that actually started.
            exportErl = "export PATH=/opt/" + packageNameDir + "/bin:$PATH;";

            // User name and password are quoted so any characters reach rabbitmqctl unchanged.
            list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmqctl add_user " + shellQuote(username) + " " + shellQuote(password));

            // Grants configure, write and read on every resource of the "/" virtual host.
            list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmqctl set_permissions -p \"/\" " + shellQuote(username) + " \".*\" \".*\" \".*\"");

            list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmqctl set_user_tags " + shellQuote(username) + " administrator");

            list.add(exportErl + installPath + separator + "sbin" + separator + "rabbitmq-plugins enable rabbitmq_management");

            // A failed user batch is logged and still returns true, since the broker itself is
            // running.
            success = XcShellUtils.doLinuxShellBatch(ip,list,"rabbitmq");

            if (!success) {
                LogUtil.writeLog("rabbitmq",machineId,"rabbitmq创建用户失败，请后续手动创建。");

            } else {
                LogUtil.writeLog("rabbitmq",machineId,"rabbitmq安装完成。");

            }
            // True means the broker started; user creation may still need manual work.
            return true;
        } else {
            LogUtil.writeLog("rabbitmq",machineId,"启动rabbitmq失败");

            return false;
        }
    }

    /**
     * Builds a systemd unit that runs rabbitmq-server and stops it with rabbitmqctl shutdown, as
     * root, restarting on failure after 10 seconds.
     */
    public String getRabbitmqService(String installpath) {
        String service = "[Unit]\n" +
                "Description=rabbitmq\n" +
                "After=network.target\n" +
                "[Service]\n" +
                "Type=notify\n" +
                "User=root\n" +
                "Group=root\n" +
                "UMask=0027\n" +
                "NotifyAccess=all\n" +
                "Restart=on-failure\n" +
                "RestartSec=10\n" +
                "ExecStart=" + installpath + "/sbin/rabbitmq-server\n" +
                "ExecStop=" + installpath + "/sbin/rabbitmqctl shutdown\n" +
                "SuccessExitStatus=69\n" +
                "[Install]\n" +
                "WantedBy=multi-user.target";

        return service;
    }

    /**
     * Adds commands to the list that make /etc/profile export PATH for the given runtime folder
     * and LC_ALL=en_US.UTF-8, each only when absent, and that export PATH in the current batch
     * shell as well. Returns the PATH export line without a trailing semicolon.
     */
    private String erlConfigSource(String ip, List<String> list, String packageNameDir) {
        String export = "export PATH=/opt/" + packageNameDir + "/bin:$PATH";

        // Only /etc/profile is handled; the list form allows more files to be added.
        List<String> sourceFiles = Arrays.asList("/etc/profile");
        for (String s : sourceFiles) {
            String content = XcShellUtils.doLinuxShellRemote(ip, "cat " + s);
            // A blank line is appended every time, even when nothing else is added.
            list.add("echo '' >> " + s);
            // The check uses the literal "$PATH" text, which is what the escaped \$PATH in the
            // echo writes into the file.
            if (!content.contains("export PATH=/opt/" + packageNameDir + "/bin:$PATH")) {
                list.add("echo \"export PATH=/opt/" + packageNameDir + "/bin:\\$PATH\" >> " + s);
                list.add("export PATH=/opt/" + packageNameDir + "/bin:$PATH");
            }
            // The locale export is added once per file.
            if (!content.contains("export LC_ALL=en_US.UTF-8")) {
                list.add("echo \"export LC_ALL=en_US.UTF-8\" >> " + s);
            }
            list.add("source " + s);
        }
        // The caller adds this line to later batches so they run with the runtime on PATH.
        return export;
    }


    /**
     * For each comma-separated machine id it builds Nginx, generates the SLB config, and pushes
     * and reloads it, which happens only when generation succeeded. Failures are collected per
     * machine as text. Returns true only when every machine passed all three steps.
     */
    public boolean InstallNginx(String taskId, String machineId, Map<String,Object> map) {
        HashMap<String, String> reMap = new HashMap<>();
        // Machines are handled one after another with the same install path.
        for (String mid : machineId.split(",")) {
            LogUtil.writeLog("slb",mid,"开始安装Nginx");
            String installPath = (String) map.get("install_path");
            // A failed build is logged but the config is still generated and pushed.
            boolean installNginxSuccess = installNginx("nginx",mid, installPath);
            if (!installNginxSuccess) LogUtil.writeLog("slb",mid,"Nginx安装失败");
            boolean confSuccess = setNginxConfigByJava(mid);
            if (!confSuccess) LogUtil.writeLog("slb",mid,"生成slb的配置文件失败");
            boolean pushSuccess = false;
            // The push is skipped when generation failed, and then counts as failed.
            if (confSuccess) {
                pushSuccess = pushNginxConfAndReload(taskId, mid);
                if (!pushSuccess) LogUtil.writeLog("slb",mid,"推送生成的配置文件到slb并重启失败");
            }
            // Example entry: "编译-true配置-false发送-false" for a machine whose config generation
            // failed.
            if (!installNginxSuccess || !confSuccess || !pushSuccess) {
                reMap.put(mid, "编译-" + installNginxSuccess + "配置-" + confSuccess + "发送-" + pushSuccess);
            }
        }

        if (reMap.size() != 0) {
            LogUtil.writeLog("slb","", JSONUtil.toJsonPrettyStr(reMap));
        }

        // Any failed machine makes the whole call return false.
        return reMap.size() == 0;
    }

    /**
     * Looks up each comma-separated machine id in order. With more than one, the set counts as a
     * cluster and the first machine is the master. A single id leaves isCluster false and master
     * an empty MachineInfo.
     */
    public static HostInfo getHostsInfo(String machineids){
        HostInfo info = new HostInfo();
        List<String> machines = Arrays.asList(machineids.split(","));
        for (String machine : machines) {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machine);
            info.listIps.add(machineInfo);
        }
        // Two or more machines switch on cluster mode.
        if(info.listIps.size()>1){
            info.isCluster = true;
            info.master =  info.listIps.get(0);
        }
        return info;
    }

    /**
     * Parses PACKAGE_PATH/ansible-<server>/hosts. Lines starting with "[" and blank lines are
     * skipped, and so are lines with fewer than three space-separated tokens. The first remaining
     * line is the master and all later ones are replicas.
     */
    public HostsConfig getHostsConfig(String serverName) {
        ArrayList<String> listByLine = XcUtils.getListByLine(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + separator + "hosts");
        HostsConfig hostsConfig = new HostsConfig();
        int whichStatus = 0;
        for (String config : listByLine) {
            // Group headers and blank lines are skipped before the token count.
            if (config.trim().startsWith("[") || StringUtils.isBlank(config)) continue;
            String[] s = config.split(" ");
            // Lines with fewer than three tokens are not hosts here.
            if (s.length < 3) continue;
            HostPojo hostPojo = new HostPojo();
            // Only the first qualifying line becomes the master; whichStatus then stays at 1.
            if (whichStatus == 0) {
                hostPojo.setHostname(s[0]);
                hostPojo.setIp(s[1].replace("ansible_host=","").replace("'",""));
                hostsConfig.master.add(hostPojo);
                whichStatus++;
            } else {
                // Replicas use the same parsing, in file order.
                hostPojo.setHostname(s[0]);
                hostPojo.setIp(s[1].replace("ansible_host=","").replace("'",""));
                hostsConfig.replicas.add(hostPojo);
            }
        }
        return hostsConfig;
    }

    @Data
    public class HostsConfig {
        ArrayList<HostPojo> master = new ArrayList<>();
        ArrayList<HostPojo> replicas = new ArrayList<>();

        /**
         * Any count other than exactly one host counts as a cluster, including zero.
         */
        public boolean isCluster() {
            return getAllHosts().size() == 1 ? false : true;
        }

        /**
         * Master IPs first, then replica IPs, in file order.
         */
        public ArrayList<String> getAllIps() {
            ArrayList<String> ips = new ArrayList<>();
            ips.addAll(master.stream().map(HostPojo::getIp).collect(Collectors.toList()));
            ips.addAll(replicas.stream().map(HostPojo::getIp).collect(Collectors.toList()));
            return ips;
        }

        /**
         * Master first, then replicas; a new list each call.
         */
        public ArrayList<HostPojo> getAllHosts() {
            ArrayList<HostPojo> hosts = new ArrayList<>();
            hosts.addAll(master);
            hosts.addAll(replicas);
            return hosts;
        }

        /**
         * Throws IndexOutOfBoundsException when the inventory had no qualifying line.
         */
        public String getMasterIp() {
            return master.get(0).getIp();
        }

        public String getMasterHostName() {
            return master.get(0).getHostname();
        }

        /**
         * Optional.get throws NoSuchElementException when no host has that IP.
         */
        public String getHostNameByIp(String ip) {
            return getAllHosts().stream().filter(h -> StringUtils.equals(ip, h.getIp())).findFirst().get().getHostname();
        }
    }

    /**
     * One inventory host. It is changed after parsing: RabbitMQ replaces hostname with mq + the IP
     * without dots.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public class HostPojo{
        String hostname = new String();
        String ip = new String();
    }

    /**
     * Installs MongoDB on every inventory host in parallel. When all finished tasks succeed, it
     * runs create_admin.js on the master with the mongo shell to create the admin user or start
     * the replica set. Returns true only when that script succeeds.
     */
    public boolean InstallMongo(String machineId, Map<String, Object> map) {
        LogUtil.writeLog("mongodb", "", "##################################开始安装Mongo##################################");

        HostsConfig hostsConfig = this.getHostsConfig("mongodb");
        // Cluster mode decides whether each node renders the replica-set config and the cluster
        // init script.
        boolean isCluster = hostsConfig.isCluster();
        ArrayList<String> needInstallList = new ArrayList<>();
        needInstallList.addAll(hostsConfig.getAllIps());

        int size = needInstallList.size();
        String mgYamlPath = InstallConstant.PACKAGE_PATH + "ansible-mongodb" + separator + "mongodb.yml";
        List<LinkedHashMap> propList = (List) YamlUtil.getObject(new File(mgYamlPath));

        Map vars = (Map) propList.get(0).get("vars");
        HashMap<String, Object> mgDefaultConfig = getDefaultConfig("mongodb");
        mgDefaultConfig.putAll(vars);
        // The port comes from the play vars when present, otherwise the defaults.
        String INSTALL_PORT = mgDefaultConfig.get("INSTALL_PORT").toString();
        // Example: port 27017 gives mongo_27017.service, used both to stop the old service and to
        // name the new unit.
        String mongodbWithPortName = "mongo" + "_" + INSTALL_PORT + ".service";

        // 把配置值中的 {{ 变量 }} 替换成对应配置的值
        configMap(mgDefaultConfig);

        // Latch and pool are sized to the node count; an empty inventory makes newFixedThreadPool
        // throw.
        CountDownLatch latch = new CountDownLatch(size);
        ExecutorService executorService = Executors.newFixedThreadPool(size);
        Map<String, Boolean> installResult = new ConcurrentHashMap<>();
        for (String ip : needInstallList) {
            // Each task receives the full node list for the replica-set members.
            executorService.submit(() -> {
                boolean succe = installMongo(map, isCluster, needInstallList, mgDefaultConfig, INSTALL_PORT, mongodbWithPortName, installResult, ip);
                installResult.put(ip, succe);
                latch.countDown();
            });
        }
        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        List<String> failList = installResult.entrySet().stream().filter(e -> !e.getValue()).map(e -> e.getKey()).collect(Collectors.toList());
        if (failList.size() != 0) {
            LogUtil.writeLog("mongodb", "", "自动安装mongodb失败:" + failList);
            return false;
        }
        // The admin script runs on the master only.
        String masterIp = hostsConfig.getMasterIp();
        String installPath = (String) map.get("install_path");
        String creatIp = masterIp;
        if (!isCluster) {
            creatIp = "127.0.0.1";
        }
        String script = "";
        // LoongArch uses the system mongo shell installed by yum; other architectures use
        // installPath/bin/mongo.
        if (MiddlewareContext.isLoongarch64(masterIp)) {
            script = "mongo" + " " + creatIp + ":" + INSTALL_PORT + "/admin < " + shellQuote(installPath + "/create_admin.js");
        } else {
            script = shellQuote(installPath + separator + "bin/mongo") + " " + creatIp + ":" + INSTALL_PORT + "/admin < " + shellQuote(installPath + "/create_admin.js");
        }

        // The script's output is logged, and only its exit result decides the return value.
        XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(masterIp, script);

        LogUtil.writeLog("mongodb", "", script + "创建用户结束!创建结果" + xcShellResult.getResult());
        // A failed admin script returns false although the nodes are running.
        if (xcShellResult.isSuccess()) {
            LogUtil.writeLog("mongodb", "", "自动安装mongodb成功!" + needInstallList);
            return true;
        } else {
            LogUtil.writeLog("mongodb", "", "mongodb启动成功但是创建用户失败，请手动创建!");
            return false;
        }
    }

    /**
     * 当前用户为root且待创建用户为elasticsearch时，在机器上创建用户组、用户并设置密码
     * @param ip       机器IP
     * @param username 待创建用户名
     * @param group    用户组名
     * @param mark     注释
     * @return 执行服务所用的用户名
     */
    public static String createUser(String ip, String username, String group, String mark) {
        // Example: when the remote login is root and the service is kafka, no account is created
        // and "root" is returned. The commands here run through the root helper.
        String amI = XcShellUtils.whoAmI(ip);
        String user = amI;

        // Only the root-and-elasticsearch case creates a group, a user and a random password.
        if (StringUtils.equals("root", amI) && username.equalsIgnoreCase("elasticsearch")) {
            List<String> xcShells = Arrays.asList(
                    "groupadd " + group, /*创建用户组*/
                    "useradd -g " + group + " " + username, /*添加用户*/
                    "echo '" + UUID.randomUUID() + "'|passwd " + username + " --stdin" /*添加密码*/
            );
            for (String s : xcShells) {
                XcShellUtils.doLinuxShellRemote_Root(ip, s, mark);
            }
            user = username;
        }
        return user;
    }

    private boolean installMongo(Map<String, Object> map, boolean isCluster, ArrayList<String> needInstallList, HashMap<String, Object> mgDefaultConfig_default, String INSTALL_PORT, String mongodbWithPortName, Map<String, Boolean> installResult, String ip) {
        // Installs one MongoDB node. It stops the old unit and moves bin, conf, logs and db into a
        // timestamped backup, then extracts the package chosen by architecture and OS. It renders
        // the config, scripts, unit and admin script, sends them, writes start/stop/restart, fixes
        // permissions, and starts. True means the port answered.
        HashMap<String, Object> mgDefaultConfig = new HashMap<>();
        mgDefaultConfig.putAll(mgDefaultConfig_default);
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineid = machineInfo.getId();
        String installPath = (String) map.get("install_path");
        //创建用户
        String userName = createUser(ip, "mongodb", "mongodb", "mongodb");

        // Stops the previous unit by its port-specific name before moving its files.
        List<String> list = new ArrayList<>();
        list.add("systemctl stop " + mongodbWithPortName);
        list.add("sleep 3");
        // mv with the backup folder as its last argument moves the four folders into it.
        StringBuilder bak = new StringBuilder("mv ");
        String bakDir = "bak" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        //创建备份目录用来备份原有的目录
        list.add("mkdir " + shellQuote(installPath + separator + bakDir));

        // Each path is shell-quoted; bakDir last makes it the mv target.
        for (String s : Arrays.asList("bin", "conf", "logs", "db", bakDir)) {
            bak.append(shellQuote(installPath + separator + s)).append(" ");
        }
        //把安装目录下的bin、conf、logs、db目录移动到备份目录
        list.add(bak.toString());
        //解压新包
        //包是tar包 压缩包
        String arch = MiddlewareContext.getArch(ip);
        // Packages are looked up in the files/xc folder, and the chosen one is extracted from
        // installPath/xc on the host.
        File packageDir = new File(InstallConstant.PACKAGE_PATH + "ansible-mongodb" + "/weaver.mongodb/files/xc");
        Path packagePath = null;
        // x86_64 reads /etc/os-release: CentOS-based hosts get the "70" build unless the text also
        // mentions anolis, and every other x86_64 host gets "80". Non-x86 hosts get the aarch64
        // package.
        if (arch.contains("x86_64")){
            String os = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/os-release").toLowerCase();
            // The check is on lowercased os-release text, so case does not matter.
            if (os.contains("centos")){
                if (os.contains("anolis")) {
                    packagePath = XcUtils.getPackageName(packageDir, "x86_64", "mongo", "80");
                }else {
                    packagePath = XcUtils.getPackageName(packageDir, "x86_64", "mongo", "70");
                }
            }else {
                packagePath = XcUtils.getPackageName(packageDir, "x86_64", "mongo", "80");
            }
        }else {
            // Any architecture that is not x86_64 falls here, with no version keyword.
            packagePath = XcUtils.getPackageName(packageDir, "aarch64", "mongo");
        }
        String pkgName = null;
        // No matching package stops this node before anything is extracted.
        if (packagePath == null) {
            LogUtil.writeLog("mongodb",machineid, "未找到合适的安装包");
            return false;
        }
        pkgName = packagePath.getFileName().toString();
        // Extracts into installPath; this batch ignores the result.
        list.add("tar xf " + shellQuote(installPath + "/xc" + "/" + pkgName) + " -C " + shellQuote(installPath));
        //执行shell 命令
        XcShellUtils.doLinuxShellBatch(ip, list);
        // The list is reused for the second batch.
        list.clear();
        //生成配置文件的本地目录
        String configDir = InstallConstant.PACKAGE_PATH + "ansible-mongodb" + separator + "weaver.mongodb" + separator + "mongodb" + ip.replace(".", "_");
        // The per-host directory uses underscores for dots and is deleted recursively first.
        File file = new File(configDir);
        weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.deleteFile(configDir);// 删除目录(递归删除)
        file.mkdirs();// 多层目录需要调用mkdirs

        // 配置个文件模板-把变量替换成真正的值
        ArrayList<String> tempList = new ArrayList<>();
        // The scripts and unit are rendered in both modes; the config template and admin script
        // depend on cluster mode.
        tempList.add("start.sh.j2");
        tempList.add("stop.sh.j2");
        tempList.add("restart.sh.j2");
        tempList.add("uninstall.sh.j2");
        tempList.add("mongodb.service.j2");
        // Cluster mode renders mongodb-cluster.conf.j2 as mongodb.conf and builds create_admin.js
        // from the cluster init template with a members list.
        if (isCluster) {
            //模板mongodb-cluster.conf.j2   -----> mongodb.conf
            tempList.add("mongodb-cluster.conf.j2");

            // Member ids start at 1 and priorities at 100, falling by 5 per node, so the first
            // inventory host is preferred as primary.
            Integer i = 1;
            Integer count = 100;
            //集群成员列表
            ArrayList<HashMap> result = new ArrayList<>();
            //_id   1  2  3  4 5
            //priority  100 95 90  85  80
            for (String _ip : needInstallList) {
                // A LinkedHashMap keeps _id, host, priority order in the printed member.
                LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
                hashMap.put("_id", i + "");
                hashMap.put("host", "\"" + _ip + ":" + INSTALL_PORT + "\"");
                hashMap.put("priority", count + "");
                i++;
                count -= 5;
                result.add(hashMap);
            }

            //将得到的集群结果封装到模板mongo_cluster_init.js.j2
            //模板内容渲染  替换变量  写文件
            String template = "";
            // A failure to read or write the cluster init script fails the node.
            try {
                template = XcUtils.readContent2String(InstallConstant.PACKAGE_PATH + "ansible-mongodb" + separator + "weaver.mongodb" + separator + "templates" + separator + "mongo_cluster_init.js.j2");
                //替换模板文件
                String renderedTemplate = configTemplateWithJava(template,mgDefaultConfig).replace("    ", "").replace("\n\n\n]}", "").replace("\n\n", "").replace("members:[", "members:" + result.toString().replace("=", ":") + "}");
                // The cluster init script is written under the same name as the single-node admin
                // script, so the caller runs create_admin.js either way.
                XcUtils.writeContent2File(configDir + separator + "create_admin.js", renderedTemplate);
            } catch (IOException e) {
                LogUtil.writeLog("mongodb", machineid, "自动安装mongodb，配置模板mongo_cluster_init.js.j2时出错:" + XcUtils.getExceptionString(e));
                e.printStackTrace();
                return false;
            }
        } else {
            // A single node uses the plain config and the standalone admin script templates.
            tempList.add("mongodb.conf.j2");
            tempList.add("create_admin.js.j2");
        }

        // Any template failure fails the node.
        for (String temp : tempList) {
            try {
                String shellTemplate = XcUtils.readContent2String(InstallConstant.PACKAGE_PATH + "ansible-mongodb" + separator + "weaver.mongodb" + separator + "templates" + separator + temp);
                // Both config templates read INSTALL_IP in place of the interface address
                // variable, and INSTALL_IP is set to this node's IP.
                if (temp.matches("mongodb.conf.j2|mongodb-cluster.conf.j2")) {
                    shellTemplate = shellTemplate.replace("ansible_default_ipv4.address", "INSTALL_IP");
                    mgDefaultConfig.put("INSTALL_IP", ip);
                }
                // mongodb-cluster.conf.j2 is written as mongodb.conf; the other templates drop
                // ".j2".
                XcUtils.writeContent2File(configDir + separator + temp.replace("mongodb-cluster.conf" + ".j2", "mongodb.conf")
                        .replace(".j2", ""), configTemplateWithJava(shellTemplate,mgDefaultConfig));
            } catch (IOException e) {
                LogUtil.writeLog("mongodb", machineid, "自动安装mongodb，配置模板" + temp + "时出错:" + XcUtils.getExceptionString(e));
                e.printStackTrace();
                return false;
            }
        }
        //文件内容修改

        editServiceConf(configDir + separator + "mongodb.service");
        XcShellUtils.doLinuxShell("sed -i  '12i User=" + userName + "\\\nGroup=" + userName + "' " + configDir + separator + "mongodb.service");
        //给新文件重新命名
        new File(configDir + separator + "mongodb.service").renameTo(new File(configDir + separator + (mongodbWithPortName)));
        // The unit is renamed to its port-specific name and then stored.
        MiddlewareContext.SaveServiceFile(configDir + separator + mongodbWithPortName, machineInfo, mongodbWithPortName);
        // create_admin.js goes to installPath, where the caller's mongo command reads it on the
        // master.
        HashMap<String, String> needToSendFiles = new HashMap<String, String>() {
            {
                put(configDir + separator + "start.sh", installPath);
                put(configDir + separator + "stop.sh", installPath);
                put(configDir + separator + "restart.sh", installPath);
                put(configDir + separator + "uninstall.sh", installPath);
                put(configDir + separator + "create_admin.js", installPath);
                put(configDir + separator + "mongodb.conf", installPath + separator + "conf");
            }
        };
        for (Map.Entry<String, String> entry : needToSendFiles.entrySet()) {
            XcShellUtils.sendFileRemote(ip, entry.getKey(), entry.getValue());
        }

        // Rewrites the start, stop and restart scripts sent above.
        setMongosh(installPath,list);
        list.add("mkdir -p " + shellQuote(installPath + "/db"));
        list.add("mkdir -p " + shellQuote(installPath + "/logs"));
        list.add("chmod -R 777 " + shellQuote(installPath));
        list.add("chown -R " + userName + ":" + userName + " " + shellQuote(installPath));
        //执行shell 命令
        XcShellUtils.doLinuxShellBatch(ip, list);

        // On LoongArch the distribution's MongoDB packages are installed with yum. Both mongo and
        // mongod must run, and start.sh is rewritten to use the system mongod with the sent
        // config.
        if (MiddlewareContext.isLoongarch64(ip)) {
            XcShellUtils.doLinuxShellByJava_Root(ip, "yum -y install mongo-tools mongodb mongodb-server");
            if (!XcShellUtils.doLinuxShellByJava_Root(ip, "mongo --help").isSuccess()) {
                LogUtil.writeLog("mongodb",machineid, "mongo安装失败");
                return false;
            }
            if (!XcShellUtils.doLinuxShellByJava_Root(ip, "mongod --help").isSuccess()) {
                LogUtil.writeLog("mongodb",machineid, "mongod安装失败");
                return false;
            }
            // The %s is filled with the quoted config path.
            String start = "#!/bin/bash\n" +
                    "ulimit -n 65535\n" +
                    "mongod --config %s\n";
            start = String.format(start, shellQuote(installPath + "/conf/mongodb.conf"));
            XcShellUtils.doLinuxShellByJava(ip, "echo " + shellQuote(start) + " > " + shellQuote(installPath + "/start.sh"));
        }

        // Starts through start.sh; a failed call returns false without waiting.
        boolean success = XcShellUtils.doLinuxShellByJava(ip, shellQuote(installPath + "/start.sh")).isSuccess();//启动
        if (!success) {
            LogUtil.writeLog("mongodb", machineid, "自动安装mongodb，远程命令执行失败");
            return false;
        }

        /* 检查服务启动情况 */
        Boolean suc = XcUtils.startServerSuccess(() -> {
            // Readiness is INSTALL_PORT answering.
            return XcUtils.isPortUsing(ip, Integer.valueOf(INSTALL_PORT));
        }, "mongo", machineid);
        // The log names the IP and the outcome.
        if (suc) {
            LogUtil.writeLog("mongodb", machineid, ip + "自动安装mongodb成功!");
            return true;
        } else {
            LogUtil.writeLog("mongodb", machineid, ip + "自动安装mongodb失败!");
            return false;
        }
    }

    /**
     * Appends heredoc commands for start.sh, stop.sh and restart.sh that run
     * installPath/bin/mongod with conf/mongodb.conf. The quoted 'EOF' keeps the shell from
     * expanding anything inside.
     */
    public void setMongosh(String installPath, List<String> list) {
        String mongod = shellQuote(installPath + "/bin/mongod");
        String conf = shellQuote(installPath + "/conf/mongodb.conf");
        // The file limit is raised in each script before mongod runs.
        String cmd = "cat >" + shellQuote(installPath + "/start.sh") + "<<'EOF'  \n" +
                "#!/bin/bash\n" +
                "ulimit -n 65535\n" +
                mongod + " --config " + conf + "\n" +
                "EOF";
        list.add(cmd);
        cmd = "cat >" + shellQuote(installPath + "/stop.sh") + "<<'EOF'  \n" +
                "#!/bin/bash\n" +
                "ulimit -n 65535\n" +
                mongod + "  --shutdown --config " + conf + "\n" +
                "EOF";
        list.add(cmd);
        cmd = "cat >" + shellQuote(installPath + "/restart.sh") + "<<'EOF'  \n" +
                "#!/bin/bash\n" +
                "ulimit -n 65535\n" +
                mongod + "  --shutdown --config " + conf + "\n" +
                mongod + " --config " + conf + "\n" +
                "EOF";
        list.add(cmd);
    }

    /**
     * Returns the trimmed names inside each {{ }} pair, left to right, using a non-greedy match.
     * Example: "{{ a }}/x/{{b}}" gives ["a", "b"].
     */
    public static List<String> getSubUtil(String str) {
        String rgex = "\\{\\{(.*?)\\}\\}";
        List<String> list = new ArrayList<String>();
        Matcher m = Pattern.compile(rgex).matcher(str);
        // Each match adds one name; repeats are kept.
        while (m.find()) {
            list.add(m.group(1).trim());

        }
        return list;
    }

    /**
     * Replaces every line that contains "LimitNOFILE" with LimitNOFILE=65535, whatever its old
     * value or comment state.
     */
    public static void editServiceConf(String path){
        ArrayList<String> services = XcUtils.getListByLine(path);
        for (int i = 0; i < services.size(); i++) {
            // A whole line is replaced, so text after the key on that line is lost.
            if (services.get(i).contains("LimitNOFILE")) {
                services.set(i, "LimitNOFILE=65535");
            }
        }
        try {
            XcUtils.writeContent2File(path, services);
        } catch (IOException e) {
            // 写回失败时忽略
        }
    }

    /**
     * Resolves {{ name }} references between the map's own values in place. Passes repeat until
     * every key is resolved. A reference to a missing or null key is deleted. A reference to a
     * value that still holds "{{" is put off until a later pass. Example: a="x", b="{{ a }}/y"
     * leaves b as "x/y".
     */
    public static void configMap(HashMap<String,Object> map){
        // 反复替换，直到所有配置值中的 {{ 变量 }} 都已解析
        HashMap<String,Object> all = new HashMap<>();
        all.putAll(map);
        // Keys still unresolved stay in "all"; the loop ends when it is empty.
        while (all.size() != 0) {
            // Iterates the real map and writes values back to existing keys, which does not change
            // the map's structure during iteration.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Each replacement below is applied to value and written back, so several
                // placeholders are all replaced within one pass.
                String value = entry.getValue().toString();
                // Only values containing "}}" are examined; every other key is marked done at
                // once.
                if (value.contains("}}")) {
                    // Names come trimmed from getSubUtil, but replacement looks for exactly "{{
                    // name }}" with one space on each side.
                    List<String> values = getSubUtil(value);

                    boolean ok = true;
                    for (String s : values) {
                        Object o = map.get(s);
                        // A missing key is stripped from the value. Example: "{{ nope }}/x"
                        // becomes "/x".
                        if (o == null){
                            value = value.replace("{{ " + s + " }}", "");
                            map.put(entry.getKey(), value);
                            continue;
                        }
                        String string = o.toString();
                        // A referenced value that still contains "{{" marks this key as not
                        // finished, so it is tried again next pass.
                        if (!map.containsKey(s) || string.contains("{{")) {
                            ok = false;
                        }else {
                            value = value.replace("{{ " + s + " }}", string);
                            map.put(entry.getKey(), value);
                        }
                    }
                    // A key is removed from "all" only when each of its references was replaced in
                    // this pass.
                    if (ok) {
                        if (all.containsKey(entry.getKey())) {
                            all.remove(entry.getKey());
                        }
                    }
                } else {
                    // Plain values are finished from the first pass.
                    all.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Renders a Jinja template through a new Jinjava instance, with the map as context.
     */
    public static String configTemplateWithJava(String template,HashMap<String,Object> map){
        String result = new Jinjava().render(template, map);
        return result;
    }

    /**
     * 获取各个组件定义的默认配置
     */
    public static HashMap<String, Object> getDefaultConfig(String serverName) {
        File file;
        // Elasticsearch keeps its role in weaver.elastic; every other service uses
        // weaver.<serverName>.
        if ("elasticsearch".equals(serverName)){
            file = new File(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + separator + "weaver.elastic" + separator + "defaults" + separator + "main.yml");
        }else {
            file = new File(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + separator + "weaver." + serverName + separator + "defaults" + separator + "main.yml");
        }
        Map yaml = null;
        // kafka配置解析
        if (serverName.equalsIgnoreCase("kafka")) {
            // Kafka reads defaults/main/001-kafka.yml and returns it right away, without the
            // main.yml lookup.
            yaml = YamlUtil.getYaml(new File(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + File.separator + "weaver." + serverName + File.separator + "defaults"  + File.separator +  "main"  + File.separator + "001-kafka.yml"));
            return (HashMap<String, Object>) yaml;
        }
        // kafkalog reads defaults/main/002-log4j.yml the same way.
        if (serverName.equalsIgnoreCase("kafkalog")) {
            yaml = YamlUtil.getYaml(new File(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + File.separator + "weaver." + serverName + File.separator + "defaults"  + File.separator +  "main"  + File.separator + "002-log4j.yml"));
            return (HashMap<String, Object>) yaml;
        }
        // defaults/main.yml is used when present, defaults/main.yaml otherwise.
        if (file.exists()) {
             yaml = YamlUtil.getYaml(file);
        }else {
            yaml = YamlUtil.getYaml(new File(InstallConstant.PACKAGE_PATH + "ansible-" + serverName + separator + "weaver." + serverName + separator + "defaults" + separator + "main.yaml"));
        }
        // The parsed YAML is cast to HashMap; a YamlUtil result of another Map type would throw
        // ClassCastException.
        return (HashMap<String, Object>) yaml;
    }

    //自动生成包名
    public static String getPackageName(String serverName) {
        //获取组件包所在路径
        String files = InstallConstant.PACKAGE_PATH + "ansible-" + serverName + File.separator + "weaver." + serverName + File.separator + "files";
        // Elasticsearch packages live under weaver.elastic/files.
        if ("elasticsearch".equals(serverName)){
            files = InstallConstant.PACKAGE_PATH + "ansible-" + serverName + File.separator + "weaver.elastic" + File.separator + "files";
        }
        // The version is the first default whose key contains "_version", in the map's iteration
        // order. A map with no such key makes Optional.get throw.
        String version = getDefaultConfig(serverName).entrySet().stream().filter(e -> e.getKey().contains("_version")).findFirst().get().getValue().toString();

        File file = new File(files);
        FileFilter fileFilter = null;
        // With a version, the file name must contain the server name, "tar.gz" and the version.
        // Example: zookeeper with version 3.5.9 matches apache-zookeeper-3.5.9-bin.tar.gz.
        if (StringUtils.isNotEmpty(version)) {
            fileFilter = f -> f.isFile() && f.getName().contains(serverName) && f.getName().contains("tar.gz") && f.getName().contains(version);
        } else {
            fileFilter = f -> f.isFile() && f.getName().contains(serverName) && f.getName().contains("tar.gz");
        }
        // listFiles returns null for a missing folder, so the length check below would throw
        // NullPointerException.
        File[] packageList = file.listFiles(fileFilter);
        // The first match is returned, or "" when none match.
        return packageList.length >= 1 ? packageList[0].getName() : "";
    }

    /**
     * Returns three commands that create the group, create the user in it, and set a random UUID
     * password through passwd --stdin. Callers add them to a batch; nothing runs here.
     */
    public static List<String> createGroupUserAndSetPassWd(String group, String username, String serverName) {
        //1.创建用户组 2。创建用户 3.赋予密码
        return Arrays.asList(
                "groupadd " + group, /*创建用户组*/
                "useradd -g " + group + " " + username, /*添加用户*/
                "echo '" + UUID.randomUUID() + "'|passwd " + username + " --stdin" /*添加密码*/
        );
    }

    public static void main(String[] args) throws IOException {
    }

}
