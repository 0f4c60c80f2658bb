package weaver.monitor.rule.common.ui.services;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.YamlUtil;

public class InstallAroundServiceWithJar extends InstallAroundService {

    private static final String separator = File.separator;

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Version 1.4.2 selects a nacos-*.sql file and any other version a *-schema.sql file. An
     * unmatched type returns "". OGORACLE is tested before the general PG test, so its exact match
     * takes precedence.
     */
    private static String getFilename(String dbtype, String nacos_version) {
        String Filename = "";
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
        return Filename;
    }

    String error = "";

    /**
     * Returns false only when an exception escapes. A script the runner marks as having errors
     * still returns true.
     */
    private static boolean runSqlByRunner(String sqlfile, MyScriptRunner runner, String dbType) {
        LogUtil.writeLog("", "开始执行脚本文件: " + sqlfile);
        //将error清空
        runner.setError("");
        try {
            //获得开始时间
            long start = System.currentTimeMillis();
            PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "fullScript");
            // Only a type that nameOf resolves to Mysql sends the whole script at once. Every
            // other type runs it statement by statement.
            if ("Mysql".equalsIgnoreCase(DBTypeEnum.nameOf(dbType).dbtype())) {
                runner.setSendFullScript(true);
            } else {
                runner.setSendFullScript(false);
            }
            String stopOnError = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "stopOnError");
            // stopOnError is on only when the property is exactly "1". A missing or other value
            // turns it off.
            runner.setStopOnError("1".equals(stopOnError));
            File file = new File(sqlfile);
            //设置执行语句的结束符
            runner.setDelimiter(getScriptbreak(dbType));
            // Any delimiter other than ";", including "/" and the "" of an unknown type, is set as
            // a full-line delimiter.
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
            File logFile = new File(logPath);
            if (!logFile.getParentFile().exists()) {
                logFile.getParentFile().mkdirs();
            }
            runner.setErrorLogPath(logPath);

            String ignoreErrorlogPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "sqlIgnoreErrorlog" + File.separator + file.getName() + ".log";
            File ignoreFilePath = new File(ignoreErrorlogPath);
            if (!ignoreFilePath.getParentFile().exists()) {
                ignoreFilePath.getParentFile().mkdirs();
            }
            runner.setIgnoreErrorLogPath(ignoreErrorlogPath);

            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(sqlfile), "utf-8");
            //连接数据库执行sql脚本
            runner.runScript(inputStreamReader);
            //获得结束时间
            long end = System.currentTimeMillis();

            int status = 1;
            if (runner.isHasError()) {
                status = 2;
            }
            LogUtil.writeLog("", "当前脚本文件:" + sqlfile + ",执行结束，耗时：" + (end - start));
        } catch (Exception e) {
            List<String> strings = new ArrayList<>();
            strings.add(runner.getError());
            strings.add(e.getMessage());
            LogUtil.writeErrorLog("", "当前脚本文件:" + sqlfile + "执行异常：" + strings.toString(), e);
            return false;
        }
        return true;
    }

    /**
     * "/" for OGORACLE, ST and ORACLE (exact match on orgindbType), ";" for PG, DM, MySQL and SQL
     * Server, and "" for anything else.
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
        return scriptbreak;
    }


    /**
     * The yml is read as a list of plays. nacos takes the vars of the second entry and every other
     * server the first. A shorter list throws.
     */
    public static Map aroundConfig(String server) {
        String ymlpath = InstallConstant.PACKAGE_PATH + "/ansible-" + server + "/" + server + ".yml";
        Object yamlObject = YamlUtil.getObject(new File(ymlpath));
        Map hashMap = new HashMap();
        List<Map> list = (ArrayList) yamlObject;
        Map aroundmap = server.equalsIgnoreCase("nacos") ? list.get(1) : list.get(0);
        hashMap = (Map) aroundmap.get("vars");
        return hashMap;
    }

    /**
     * vars may be a map or a list of maps. A list is merged into one map, where a later key
     * overwrites an earlier one. Entries whose vars is neither are skipped.
     */
    public static List<Map> redisConfig() {
        String ymlpath = InstallConstant.PACKAGE_PATH + "/ansible-redis/redis.yml";
        Object yamlObject = YamlUtil.getObject(new File(ymlpath));
        List<Map> hashMap = new ArrayList();
        List<Map> list = (ArrayList) yamlObject;
        for (Map map : list) {
            Object object = map.get("vars");
            if (object instanceof Map) {
                hashMap.add((Map) map.get("vars"));
            } else if (object instanceof ArrayList) {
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
     * Returns false only when all three checks found the port closed. An interrupted sleep is
     * logged and the loop goes on.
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
            // The port is tested before --i, so a port that opens on the third check returns true
            // with i still 1. At most three 15-second waits, about 45 seconds, before giving up.
            if (XcUtils.isPortUsing(ip, Integer.valueOf(port)) || --i <= 0) {
                break;
            }
        } while (true);
        if (i == 0) {
            LogUtil.writeLog(servername, machineid, "启动" + servername + "失败");
            return false;
        }
        return true;
    }


    /**
     * Collects every shell step and runs them as one batch on currip, then waits for the OAP port.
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
        String installport = String.valueOf(aroundConfig.get("INSTALL_PORT"));
        String webapp_port = String.valueOf(aroundConfig.get("webapp_port"));
        // Throws when skywalking_create_cluster is missing or is not a boolean.
        boolean iscluster = (boolean) aroundConfig.get("skywalking_create_cluster");
        String NACOS_ADDR = String.valueOf(aroundConfig.get("NACOS_ADDR"));
        String NACOS_USER = String.valueOf(aroundConfig.get("NACOS_USER"));
        String NACOS_PASSWORD = String.valueOf(aroundConfig.get("NACOS_PASSWORD"));
        String cluster_nodes = String.valueOf(aroundConfig.get("cluster_nodes"));
        String JAVA_HOME = String.valueOf(aroundConfig.get("JAVA_HOME"));

        String cmd = "";
        String dir = shellQuote(installPath);
        // --strip-components 1 unpacks the archive's top folder straight into the install path.
        cmd = "tar -zxvf  " + dir + "/" + pakeage + " --strip-components 1    -C  " + dir;
        list.add(cmd);

        list.addAll(createGroupUserAndSetPassWd(group, user, "skywalking"));

        // The port is put into the s/// expression as it is. Only the whole expression is
        // shell-quoted.
        cmd = "sed -i  " + shellQuote("s/" + "port: 8080" + "/" + "port: " + webapp_port + "/") + " " + dir + "/webapp/webapp.yml";
        list.add(cmd);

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

        cmd = "sed -i  " + shellQuote("s/" + "SW_CORE_REST_HOST:0.0.0.0" + "/" + "SW_CORE_REST_HOST:" + currip + "/") + " " + dir + "/config/application.yml";
        list.add(cmd);

        cmd = "sed -i  " + shellQuote("s/" + "SW_CORE_REST_PORT:12800" + "/" + "SW_CORE_REST_PORT:" + installport + "/") + " " + dir + "/config/application.yml";
        list.add(cmd);

        cmd = "sed -i  " + shellQuote("s/" + "SW_CORE_GRPC_HOST:0.0.0.0" + "/" + "SW_CORE_GRPC_HOST:" + currip + "/") + " " + dir + "/config/application.yml";
        list.add(cmd);

        cmd = " yes|cp " + dir + "/templates/oapService.sh.j2  " + dir + "/bin/oapService.sh";
        list.add(cmd);

        cmd = "chmod  755  " + dir + "/bin/oapService.sh";
        list.add(cmd);

        // Both spellings of the heap placeholder, with and without a space, are replaced with
        // 2048.
        cmd = "sed -i  's/{{ XMX}}/2048/g' " + dir + "/bin/oapService.sh";
        list.add(cmd);

        cmd = "sed -i  's/{{XMX}}/2048/g' " + dir + "/bin/oapService.sh";
        list.add(cmd);

        // Slashes in the path are escaped because "/" is the sed separator, e.g. /opt/jdk becomes
        // \/opt\/jdk.
        cmd = "sed -i  " + shellQuote("s/{{ JAVA_HOME }}/" + JAVA_HOME.replace("/", "\\/") + "/") + " " + dir + "/bin/oapService.sh";
        list.add(cmd);

        cmd = " yes|cp " + dir + "/templates/webappService.sh.j2  " + dir + "/bin/webappService.sh";
        list.add(cmd);
        cmd = "chmod  755  " + dir + "/bin/webappService.sh";
        list.add(cmd);
        cmd = "sed -i  " + shellQuote("s/{{ JAVA_HOME }}/" + JAVA_HOME.replace("/", "\\/") + "/") + " " + dir + "/bin/webappService.sh";
        list.add(cmd);

        cmd = "sed -i  " + shellQuote("s/{{ INSTALL_DIR }}/" + installPath.replace("/", "\\/") + "/") + " " + dir + "/templates/skywalking-oap.service.j2";
        list.add(cmd);

        // The template is edited before it is copied below, so the unit file gets the new limit.
        cmd = "sed -i  's/LimitNOFILE=infinity/LimitNOFILE=65535/' " + dir + "/templates/skywalking-oap.service.j2";
        list.add(cmd);

        // The port is part of the unit name, so instances on different ports get separate units on
        // one host.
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
        cmd = "chmod -R 755  " + dir;
        list.add(cmd);
        // Must follow the unit copies and come before the starts, or systemd would not know the
        // new units.
        cmd = "systemctl daemon-reload";
        list.add(cmd);
        cmd = "systemctl start " + shellQuote("skywalking-webapp-" + webapp_port + ".service");
        list.add(cmd);
        cmd = "systemctl start " + shellQuote("skywalking-oap-" + installport + ".service");
        list.add(cmd);
        XcShellUtils.doLinuxShellBatch(currip, list, "skywalking");
        // Only the OAP port (INSTALL_PORT) decides the result. The webapp port is not checked.
        boolean result = ServerStartResult(machineId, currip, installport, "skywalking");
        LogUtil.writeLog("", currip + "skywalking启动结果：" + result);
        LogUtil.writeLogForIp("skywalking", currip, "skywalking启动结果：" + result);
        return result;
    }


    /**
     * 安装zookeeper
     */
    public boolean InstallZookeeper(String machineId, Map<String, Object> map) {
        HostsConfig hostsConfig = this.getHostsConfig("zookeeper");
        LogUtil.writeLog("zookeeper", "", "##################################开始安装zookeeper" + hostsConfig.getAllIps() + "##################################");
        hostsConfig.isCluster();
        // 集群的配置
        ArrayList<String> needInstallList = hostsConfig.getAllIps();
        int size = needInstallList.size();
        // 安装包路径
        String installPath = (String) map.get("install_path");
        // 安装配置默认
        String zkYamlPath = InstallConstant.PACKAGE_PATH + "ansible-zookeeper" + separator + "zookeeper.yml";
        List<LinkedHashMap> propList = (List<LinkedHashMap>) YamlUtil.getObject(new File(zkYamlPath));
        Map vars = (Map) propList.get(0).get("vars");
        HashMap<String, Object> zkDefaultConfig = getDefaultConfig("zookeeper");

        // Values from zookeeper.yml overwrite the defaults that have the same key.
        zkDefaultConfig.putAll(vars);
        configMap(zkDefaultConfig);
        // 获取集群的信息
        String zkHostsPath = InstallConstant.PACKAGE_PATH + "ansible-zookeeper" + separator + "hosts";
        ArrayList<String> listByLine = XcUtils.getListByLine(zkHostsPath);
        ArrayList<Object> hostsList = new ArrayList<>();
        // Fields are split on single spaces, and lines with fewer than three fields are skipped.
        // Every key=value token is kept with its single quotes removed, e.g. a='1' gives a -> 1.
        // Text after a second "=" is dropped, and a token ending in "=" throws.
        for (String s : listByLine) {
            String[] info = s.split(" ");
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
        zkDefaultConfig.put("zookeeper_servers", hostsList);
        CountDownLatch latch = new CountDownLatch(size);
        // newFixedThreadPool throws IllegalArgumentException for a size of 0, so an empty host
        // list fails here, not at the latch.
        ExecutorService executorService = Executors.newFixedThreadPool(size);
        HashMap<String, Boolean> installResult = new HashMap<>();
        for (int i = 0; i < needInstallList.size(); i++) {
            String ip = needInstallList.get(i);
            int finalI = i;
            executorService.submit(() -> {
                // Node numbers start at 1 in host order, so the third IP in the list is installed
                // as node 3.
                boolean succe = InstallZookeeper(ip, finalI + 1, installPath, hostsConfig, zkDefaultConfig);
                installResult.put(ip, succe);
                latch.countDown();
            });
        }
        try {
            // Waits at most 10 minutes. A host still installing then has no entry in
            // installResult, so it is not counted in failList.
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        // A host counts as failed only when its install returned false.
        List<String> failList = installResult.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
        if (failList.size() != 0) {
            LogUtil.writeLog("zookeeper", "", "自动安装zookeeper失败:" + failList);
            return false;
        }
        LogUtil.writeLog("zookeeper", "", "自动安装zookeeper成功");
        return true;
    }

}
