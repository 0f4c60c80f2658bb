package weaver.monitor.rule.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import weaver.monitor.TestPlatform;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.netty.codec.Codec;
import weaver.monitor.netty.protocol.JSONSerilizer;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.server.NettyServer;
import weaver.monitor.netty.server.handler.DataPacketServerHandler;
import weaver.monitor.robot.TestRobot;
import weaver.monitor.robot.core.base.scan.SyncServerId;
import weaver.monitor.robot.server.entity.EntityCpu;
import weaver.monitor.rule.common.base.scan.factory.ServerInfoFactory;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.base.scan.manager.ScanAdapterManager;
import weaver.monitor.rule.common.base.scan.manager.ScanModeManager;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serverOperation.PidHelper;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.util.CheckNacosPropertiesUtils;
import weaver.monitor.rule.common.util.TransferUtils;

/**
 * The rules of cluster rule-base (001) as the rule host loads and Quartz runs them, the scan
 * parsers of server discovery, and the robot's scan packets on the netty server's handler.
 */
class ServerDiscoveryRulesTest {

    private static final String CLUSTER = "rule-base";
    private static final Path SHIPPED = Paths.get("001_weaver/src/main/resources/e-monitor/app");
    private static Path home;
    private static Properties shippedRules;

    @BeforeAll
    static void start() throws Exception {
        String rules = Files.readString(SHIPPED.resolve("scanned/rules/rule-base_3.0.2-SNAPSHOT/rule.properties"));
        shippedRules = new Properties();
        shippedRules.load(new java.io.StringReader(rules));
        TestPlatform.cluster("rule-base_3.0.2-SNAPSHOT", rules);
        // files the rules that work when they load read: labels, the DBTools template
        Path root = Paths.get(System.getProperty("emonitor.home"));
        Path i18n = Files.createDirectories(root.resolve("app/conf/i18n"));
        Files.writeString(i18n.resolve("label_7.properties"), "1001=服务器\n1002=端口\n", StandardCharsets.UTF_8);
        Files.writeString(i18n.resolve("label_8.properties"), "1001=Server\n", StandardCharsets.UTF_8);
        Path shell = Files.createDirectories(root.resolve("app/shell"));
        Files.copy(SHIPPED.resolve("shell/start-DBtools.temp"), shell.resolve("start-DBtools.temp"));
        home = TestPlatform.home();
        JdbcTemplate jdbc = TestPlatform.jdbc();
        jdbc.update("insert into machine_info (id, ip, enable) values ('m-local', '127.0.0.1', '1')");
        jdbc.update("insert into monitoragent (id, ip, machine_id, agenttype, monitorstatus) values ('1', '127.0.0.1', 'm-local', 'linux', 1)");
        MachineInfoManager.getInstance().setLocalMachine();
    }

    private static void runRule(String ruleId) throws Exception {
        TestPlatform.runRule(CLUSTER, ruleId);
    }

    /** A packet of the robot of 127.0.0.1, as its SendMsgProcessor makes it. */
    private static DataPacket robotPacket(String rule, String action, Object body) {
        DataPacket packet = new DataPacket();
        packet.setRule(rule);
        packet.setAction(action);
        packet.setIp("127.0.0.1");
        packet.setTimeStamp(System.currentTimeMillis());
        packet.setBody(body);
        return packet;
    }

    private static Path touch(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "x");
        return file;
    }

    @Nested
    class RuleBase {

        @Test
        void copyJspRuleWritesThePagesIntoTheApplicationsJoinFolder() throws Exception {
            Path app = Files.createDirectories(home.resolve("managed-app/join")).getParent();
            weaver.monitor.core.MonitorConfig.setProperty("ecologyRootDirectory", app.toString());

            runRule("CopyJspRule");

            for (String page : new String[]{"Utils.jsp", "monitorXOperation.jsp", "ln.jsp", "monitorSecurity.jsp"}) {
                assertTrue(Files.size(app.resolve("join").resolve(page)) > 0, page);
            }
            assertTrue(Files.readString(app.resolve("join/monitorSecurity.jsp")).contains(weaver.monitor.util.AESCoder.getSalt()));

            // the pages, served, answer the platform's own signed calls of its helpers
            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(Files.createDirectories(home.resolve("app-tomcat")).toString());
            tomcat.setPort(0);
            tomcat.getConnector();
            ((StandardJarScanner) tomcat.addWebapp("", app.toString()).getJarScanner()).setScanClassPath(false);
            tomcat.start();
            try {
                weaver.monitor.core.MonitorConfig.setProperty("ecologyUrl", "http://127.0.0.1:" + tomcat.getConnector().getLocalPort());
                Method pid = PidHelper.class.getDeclaredMethod("getPidByPidUrl");
                pid.setAccessible(true);
                assertEquals((int) ProcessHandle.current().pid(), pid.invoke(PidHelper.getInstance()));
                Constructor<?> deadlocks = Class.forName("weaver.monitor.rule.common.serverOperation.DeadlockHelper").getDeclaredConstructor();
                deadlocks.setAccessible(true);
                Method url = deadlocks.getDeclaringClass().getDeclaredMethod("handleDeadlockByUrl");
                url.setAccessible(true);
                assertEquals(0, JSONObject.parseObject((String) url.invoke(deadlocks.newInstance())).getIntValue("lockCount"));
            } finally {
                tomcat.stop();
                tomcat.destroy();
            }
        }

        @Test
        void everyRuleOfTheShippedClusterLoads() {
            Set<String> listed = shippedRules.stringPropertyNames().stream().filter(k -> k.endsWith(".ruleId"))
                    .map(shippedRules::getProperty).collect(Collectors.toCollection(TreeSet::new));
            RuleClusterInfo cluster = RuleRecorder.getInstance().getLatestRule(CLUSTER);
            assertNotNull(cluster);
            assertEquals(listed, cluster.getRules().stream().map(RuleClusterInfo.Rule::getRuleId).collect(Collectors.toCollection(TreeSet::new)));
        }

        @Test
        void createLabelJsonWritesEachLanguageFileWhenItLoads() throws Exception {
            JSONObject en = JSONObject.parseObject(Files.readString(home.resolve("app/build/emonitor/i18nJson/8_monitor.json")));
            assertEquals("Server", en.getString("服务器"));
            assertEquals("端口", en.getString("端口"), "a label without English text keeps its Chinese text");
        }

        @Test
        void createDBToolsScriptRuleWritesTheStartScriptWithThisJdk() throws Exception {
            Path script = home.resolve("start-DBtools.sh");
            for (int i = 0; i < 100 && !Files.isRegularFile(script); i++) {
                Thread.sleep(100);
            }
            String text = Files.readString(script);
            assertFalse(text.contains("{java_home}"), text);
            String line = text.lines().filter(l -> l.contains("/bin/java")).findFirst().orElseThrow();
            String java = line.substring(line.indexOf('"') + 1, line.indexOf("/bin/java") + "/bin/java".length());
            assertTrue(Files.isExecutable(Paths.get(java)), java);
            assertTrue(Files.isExecutable(script));
        }

        @Test
        void clearLogJobEmptiesTheLogFoldersAndKeepsThem() throws Exception {
            Path command = touch(home.resolve("app/log/command/run.log"));
            Path error = touch(home.resolve("app/log/error/a/b.log"));

            runRule("ClearLogJob");

            assertFalse(Files.exists(command));
            assertFalse(Files.exists(error.getParent()));
            assertTrue(Files.isDirectory(home.resolve("app/log/command")));
        }

        @Test
        void delLogRuleDeletesLogsPastTheirRetentionOnly() throws Exception {
            Date old = new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
            Date recent = new Date();
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
            Path oldCpu = touch(home.resolve("app/data/cpu/s1/cpu_" + day.format(old) + ".log"));
            Path newCpu = touch(home.resolve("app/data/cpu/s1/cpu_" + day.format(recent) + ".log"));
            Path oldPool = touch(home.resolve("app/log/monitor/monitor-pool-" + new SimpleDateFormat("yyyy-MM-dd").format(old) + ".log.gz"));
            Path oldBackup = touch(home.resolve("app/log/monitor/monitor-backup-" + new SimpleDateFormat("yyyy-MM-dd").format(old) + ".log.gz"));

            runRule("DelLogRule");

            assertFalse(Files.exists(oldCpu));
            assertFalse(Files.exists(oldPool));
            assertTrue(Files.exists(newCpu));
            assertTrue(Files.exists(oldBackup), "backup logs are kept 30 days");
        }

        @Test
        void i18nClearTempDataScheduleEmptiesTheTempTable() throws Exception {
            JdbcTemplate jdbc = TestPlatform.jdbc();
            jdbc.update("insert into i18n_cndesc_temp (id, cndesc) values ('t1', '服务器')");

            runRule("I18nClearTempDataSchedule");

            assertEquals(0, jdbc.queryForObject("select count(*) from i18n_cndesc_temp", Integer.class));
        }

        @Test
        void aroundServerRepairRuleRemovesTheAgentFolderButNotOfIm() throws Exception {
            JdbcTemplate jdbc = TestPlatform.jdbc();
            Path redis = touch(home.resolve("around/redis/weaverAgent/agent.jar")).getParent();
            Path elk = touch(home.resolve("around/elk/weaverAgent/agent.jar")).getParent();
            Path im = touch(home.resolve("around/im/weaverAgent/agent.jar")).getParent();
            String sql = "insert into server_info (id, server_name, servertype, machine_id, server_dir) values (?, ?, ?, 'm-local', ?)";
            jdbc.update(sql, "as-redis", "redis", "around_server", redis.getParent().toString());
            jdbc.update(sql, "as-elk", "elasticsearch", "E10_ELK", elk.getParent().toString());
            jdbc.update(sql, "as-im", "weaver-im-leveldb", "around_server", im.getParent().toString());

            runRule("AroundServerRepairRule");

            assertFalse(Files.exists(redis));
            assertFalse(Files.exists(elk));
            assertTrue(Files.exists(im));
        }
    }

    @Nested
    class LocalConfigCentre {

        /** A standalone install without a Nacos service: the configs live in the E10 service's folder. */
        private Path configDir() throws Exception {
            Path install = home.resolve("e10");
            JdbcTemplate jdbc = TestPlatform.jdbc();
            jdbc.update("merge into server_machine (id, server_name, machine_id, install_path, status, deleted) values ('sm-e10', 'E10', 'm-local', ?, 4, '0')", install.toString());
            jdbc.update("merge into server_info (id, server_name, servertype, machine_id, install_path, server_dir, enable) values ('cfg-e10', 'base-config', 'E10_MICRO', 'm-local', ?, ?, '1')",
                    install.toString(), install.toString());
            return Files.createDirectories(install.resolve("webapps/ROOT/WEB-INF/classes/weaver/config/config-center"));
        }

        @Test
        void pushTagJobWritesTheDeploymentTagWhereTheConfigIsMissing() throws Exception {
            Path tag = configDir().resolve("weaver-emonitor-deployment.properties");
            Files.deleteIfExists(tag);

            runRule("PushTagJob");

            Properties props = new Properties();
            props.load(new java.io.StringReader(Files.readString(tag)));
            assertEquals("non_containerized", props.getProperty("weaver.emonitor.deployment.environment"));
        }

        @Test
        void pushTagJobLeavesAnExistingTag() throws Exception {
            Path tag = configDir().resolve("weaver-emonitor-deployment.properties");
            Files.writeString(tag, "weaver.emonitor.deployment.environment=containerized\n");

            runRule("PushTagJob");

            assertEquals("weaver.emonitor.deployment.environment=containerized\n", Files.readString(tag));
        }

        @Test
        void dataSyncTaskJobReplacesTheRecordsWithEveryConfigKey() throws Exception {
            Files.writeString(configDir().resolve("weaver-demo.properties"), "demo.url=http://127.0.0.1:8080\ndemo.size=2\n");
            JdbcTemplate jdbc = TestPlatform.jdbc();
            jdbc.update("insert into config_record (data_id, config_key, config_value) values ('gone.properties', 'k', 'v')");

            runRule("DataSyncTaskJob");

            List<Map<String, Object>> rows = jdbc.queryForList("select config_key, config_value from config_record where data_id = 'weaver-demo.properties' order by config_key");
            assertEquals(List.of(Map.of("CONFIG_KEY", "demo.size", "CONFIG_VALUE", "2"), Map.of("CONFIG_KEY", "demo.url", "CONFIG_VALUE", "http://127.0.0.1:8080")),
                    rows.stream().map(r -> Map.of("CONFIG_KEY", r.get("config_key"), "CONFIG_VALUE", r.get("config_value"))).collect(Collectors.toList()));
            assertEquals(0, jdbc.queryForObject("select count(*) from config_record where data_id = 'gone.properties'", Integer.class));
        }

        @Test
        void dataSyncTaskJobTakesAValueChangedSinceItsLastRun() throws Exception {
            Path config = configDir().resolve("weaver-resync.properties");
            Files.writeString(config, "resync.size=1\n");
            runRule("DataSyncTaskJob");
            Files.writeString(config, "resync.size=2\n");

            runRule("DataSyncTaskJob");

            assertEquals("2", TestPlatform.jdbc().queryForObject(
                    "select config_value from config_record where data_id = 'weaver-resync.properties' and config_key = 'resync.size'", String.class));
            Files.delete(config);
        }

        /** A Nacos whose reads answer that status; the contents published are recorded. */
        private com.sun.net.httpserver.HttpServer nacos(int readStatus, List<String> published) throws Exception {
            com.sun.net.httpserver.HttpServer nacos = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            nacos.createContext("/nacos/v1/cs/configs", exchange -> {
                boolean get = "GET".equals(exchange.getRequestMethod());
                if (!get) {
                    published.add(java.net.URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
                }
                exchange.sendResponseHeaders(get ? readStatus : 200, 4);
                exchange.getResponseBody().write((get ? "none" : "true").getBytes(StandardCharsets.UTF_8));
                exchange.close();
            });
            nacos.start();
            TestPlatform.jdbc().update("insert into around_server (id, type, ip, port, deleted) values ('as-nacos-sync', 'nacos', '127.0.0.1', ?, 0)", String.valueOf(nacos.getAddress().getPort()));
            return nacos;
        }

        /** An upgrade package bringing one config, weaver-sync.properties. */
        private String upgradePackage() throws Exception {
            Path configs = Files.createDirectories(home.resolve("nacos-upgrade/configFile"));
            Files.writeString(configs.resolve("weaver-sync.properties"), "sync.size=1\n");
            return configs.getParent().toString();
        }

        @Test
        void upgradeConfigSyncTakesAConfigTheLiveNacosLacks() throws Exception {
            com.sun.net.httpserver.HttpServer nacos = nacos(404, new java.util.concurrent.CopyOnWriteArrayList<>());
            try {
                assertTrue(CheckNacosPropertiesUtils.nacosSynUpgrade(upgradePackage(), false, false));
            } finally {
                TestPlatform.jdbc().update("delete from around_server where id = 'as-nacos-sync'");
                nacos.stop(0);
            }
        }

        @Test
        void upgradeConfigSyncStopsWhenTheLiveConfigCannotBeFetched() throws Exception {
            List<String> published = new java.util.concurrent.CopyOnWriteArrayList<>();
            com.sun.net.httpserver.HttpServer nacos = nacos(503, published);
            try {
                assertThrows(BaseException.class, () -> CheckNacosPropertiesUtils.nacosSynUpgrade(upgradePackage(), false, false));
                assertEquals(List.of(), published);
            } finally {
                TestPlatform.jdbc().update("delete from around_server where id = 'as-nacos-sync'");
                nacos.stop(0);
            }
        }
    }

    @Nested
    class MigrationReplace {

        /** The IM leveldb in use, and its pull: the whole weaver-im-leveldb-install folder zipped from its parent. */
        private Path pulledLeveldb() throws Exception {
            Path install = Files.createDirectories(home.resolve("im/weaver-im-leveldb-install/weaver-im-leveldb"));
            Files.writeString(install.resolve("leveldb.conf"), "replaced");
            Path pulled = Files.createDirectories(Paths.get(TransferUtils.workDir, "127.0.0.1", "weaver-im-leveldb_transfer")).resolve("weaver-im-leveldb.zip");
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(pulled))) {
                zip.putNextEntry(new java.util.zip.ZipEntry("weaver-im-leveldb-install/weaver-im-leveldb/leveldb.conf"));
                zip.write("pulled".getBytes(StandardCharsets.UTF_8));
            }
            TransferInfo info = new TransferInfo();
            info.setName("weaver-im-leveldb");
            info.setIp("127.0.0.1");
            info.setSuccess(true);
            info.setServerPathInEmonitor(pulled.toString().replace(AnsibleConfig.E_MONITOR_ROOT_PATH, ""));
            Files.writeString(Files.createDirectories(Paths.get(TransferUtils.workDir, "info")).resolve("leveldb_war.info"), cn.hutool.json.JSONUtil.toJsonStr(info));
            TestPlatform.jdbc().update("merge into server_machine (id, server_name, machine_id, install_path, status, deleted, enable) values ('sm-leveldb', 'weaver-im-leveldb', 'm-local', ?, 4, '0', 1)",
                    install.toString());
            return install;
        }

        @Test
        void replacingAllServicesRestoresTheImLeveldbFromItsPulledPackage() throws Exception {
            Path install = pulledLeveldb();
            try {
                assertTrue(TransferUtils.replaceAllServerWar());
                assertEquals("pulled", Files.readString(install.resolve("leveldb.conf")));
            } finally {
                TestPlatform.jdbc().update("delete from server_machine where id = 'sm-leveldb'");
            }
        }

        @Test
        void pushingTheVersionFilesRestartsTheImLeveldbWithItsOwnScript() throws Exception {
            Path install = pulledLeveldb();
            Path started = install.resolveSibling("started");
            Path script = Files.createDirectories(install.resolve("bin")).resolve("start-all.sh");
            Files.writeString(script, "#!/bin/sh\ntouch " + started + "\n");
            script.toFile().setExecutable(true);
            try {
                assertTrue(TransferUtils.pushVersionFile());
                assertTrue(Files.exists(started));
            } finally {
                TestPlatform.jdbc().update("delete from server_machine where id = 'sm-leveldb'");
            }
        }
    }

    @Nested
    class ScanParsers {

        private void module(String dir, String name, String text) throws Exception {
            Path folder = Files.createDirectories(home.resolve("app/conf").resolve(dir));
            Files.writeString(folder.resolve(name + ".module"), text);
        }

        @Test
        void pidPathAndConfRulesBuildTheServerOfAScannedProcess() throws Exception {
            Path app = home.resolve("scan/demo");
            Files.createDirectories(app.resolve("conf"));
            Files.writeString(app.resolve("conf/application.properties"), "spring.application.name=demo\nserver.port=8080\n"
                    + "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/demo\nspring.datasource.username=root\n");
            Path bare = Files.createDirectories(home.resolve("scan/bare"));
            Path script = Files.createDirectories(home.resolve("app/shell")).resolve("testps.sh");
            Files.writeString(script, "echo '4321 java -Dserver.home=" + app + " -jar demo.jar'\n"
                    + "echo '4322 java -Dserver.home=" + bare + " -jar bare.jar'\n"
                    + "echo '4323 python x.py'\n");
            module("scanMode/scanModeModule", "testps", "scanModeName=testps\nscanModeSystem=linux\nscanModeCommandTemplate=testps\n");
            module("scanAdapter/scanAdapterModule", "java", "scanAdapterName=java\nscanAdapterWebName=springboot\nscanOrAdapterWords=java\n"
                    + "scanAndAdapterWords=\nscanAdapterLowerCaseWords=\nscanAdapterBanWords=\nscanAdapterLowerCaseBanWords=\n");
            String common = "scanMode=testps\nscanAdapter=java\n";
            module("scanRule/scanRuleModule", "pid", "scanRuleName=testPid\nscanRuleType=pidScanRule\n" + common
                    + "pidIndexInResult=0\nwPidIndexInResult=-1\npidVerifyRegular=\\\\d+\n");
            module("scanRule/scanRuleModule", "path", "scanRuleName=testPath\nscanRuleType=serverPathScanRule\n" + common
                    + "serverPathKey=-Dserver.home\n");
            module("scanRule/scanRuleModule", "conf", "scanRuleName=testConf\nscanRuleType=webConfScanRule\n" + common
                    + "webConfPathKey=-Dserver.home\nwebConfPathRegular=.*<concat,/conf/application>\nconfigFileSuffix=yml,properties\n"
                    + "propertiesPortKeyName=server.port\npropertiesServerNameKeyName=spring.application.name\n"
                    + "propertiesDatasourceUrl=spring.datasource.url\npropertiesDatasourceUsername=spring.datasource.username\n");
            ScanModeManager.init();
            ScanAdapterManager.init();
            ScanRuleManager.init();

            Map<String, ServerInfo.ServerInfoBuilder> builders = new HashMap<>();
            ServerInfoFactory.initCache();
            for (String rule : List.of("testPid", "testPath", "testConf")) {
                ServerInfoFactory.getFactory().buildServerInfo(builders, ScanRuleManager.getScanRule(rule));
            }

            assertEquals(Set.of("4321"), builders.keySet(), "a process without its configuration file is left out");
            ServerInfo demo = builders.get("4321").build();
            assertEquals(4321, demo.getPid());
            assertEquals(app.toString(), demo.getServerDir());
            assertEquals("8080", demo.getServerport());
            assertEquals("demo", demo.getServerName());
            assertEquals(app + "/conf/application.properties", demo.getServerConfs());
            assertEquals("jdbc:mysql://127.0.0.1:3306/demo", demo.getConnectionDbs().get(0).getUrl());
            assertEquals("root", demo.getConnectionDbs().get(0).getAccount());
        }

        @Test
        void aChildProcessListedAfterItsParentIsAProcessOfItsOwn() throws Exception {
            Path script = Files.createDirectories(home.resolve("app/shell")).resolve("testps.sh");
            Files.writeString(script, "echo '4321 1 java -jar watchdog.jar'\n" + "echo '4330 4321 java -jar server.jar'\n");
            module("scanMode/scanModeModule", "testps", "scanModeName=testps\nscanModeSystem=linux\nscanModeCommandTemplate=testps\n");
            module("scanAdapter/scanAdapterModule", "java", "scanAdapterName=java\nscanAdapterWebName=springboot\nscanOrAdapterWords=java\n"
                    + "scanAndAdapterWords=\nscanAdapterLowerCaseWords=\nscanAdapterBanWords=\nscanAdapterLowerCaseBanWords=\n");
            module("scanRule/scanRuleModule", "pid", "scanRuleName=testPid\nscanRuleType=pidScanRule\nscanMode=testps\nscanAdapter=java\n"
                    + "pidIndexInResult=0\nwPidIndexInResult=1\npidVerifyRegular=\\\\d+\n");
            ScanModeManager.init();
            ScanAdapterManager.init();
            ScanRuleManager.init();

            Map<String, ServerInfo.ServerInfoBuilder> builders = new HashMap<>();
            ServerInfoFactory.initCache();
            ServerInfoFactory.getFactory().buildServerInfo(builders, ScanRuleManager.getScanRule("testPid"));

            assertEquals(Set.of("4321", "4330"), builders.keySet());
            assertEquals(4321, builders.get("4321").build().getPid(), "the parent keeps its own record");
            assertEquals(4330, builders.get("4330").build().getPid());
        }
    }

    @Nested
    class RobotScanPackets {

        private Map<String, Object> scanned(String id, String name, String port, String dir) {
            Map<String, Object> server = new HashMap<>();
            server.put("id", id);
            server.put("serverName", name);
            server.put("servertype", "E10_MICRO");
            server.put("serverport", port);
            server.put("serverDir", dir);
            server.put("installPath", dir);
            server.put("serverstatus", 0);
            server.put("machineInfo", Map.of("ip", "127.0.0.1"));
            return server;
        }

        /** The packet as the robot's SendMsgProcessor sends it and the server's JSON codec reads it. */
        private void receive(String action, Object body) {
            DataPacket packet = robotPacket("base", action, body);
            JSONSerilizer codec = new JSONSerilizer();
            EmbeddedChannel channel = new EmbeddedChannel(new DataPacketServerHandler());
            channel.writeInbound(codec.deSerilize(codec.serilize(packet), DataPacket.class));
            channel.finish();
        }

        private Map<String, Object> row(String id) throws Exception {
            List<Map<String, Object>> rows = TestPlatform.jdbc().queryForList("select * from server_info where id = ?", id);
            return rows.isEmpty() ? null : rows.get(0);
        }

        @Test
        void scannedServersAreStoredAndMissingOnesMarked() throws Exception {
            JdbcTemplate jdbc = TestPlatform.jdbc();
            String dir = home.resolve("scan/weaver-demo").toString();
            jdbc.update("insert into server_machine (id, server_name, machine_id, install_path, status, deleted) values ('sm-demo', 'weaver-demo', 'm-local', ?, 4, '0')", dir);
            jdbc.update("insert into server_info (id, server_name, servertype, machine_id, serverport, serverstatus, is_scanned, enable)"
                    + " values ('s-lost', 'weaver-lost', 'E10_MICRO', 'm-local', '9999', 0, 1, '1')");
            jdbc.update("update server_info set install_path = ? where id = 's-lost'", dir);

            receive("RobotScanServerInfoHandler", List.of(scanned("sm-demo", "weaver-demo", "8080", dir), scanned("sm-unknown", "weaver-unknown", "8081", dir)));

            Map<String, Object> demo = row("sm-demo");
            assertNotNull(demo);
            assertEquals("1", demo.get("enable"));
            assertEquals("8080", demo.get("serverport"));
            assertEquals(null, row("sm-unknown"), "a server that is not installed is not stored");
            Map<String, Object> lost = row("s-lost");
            assertEquals(1, lost.get("serverstatus"));
            assertEquals(0, lost.get("is_scanned"));
        }

        @Test
        void aServerScannedOutsideItsInstallPathIsNotStored() throws Exception {
            TestPlatform.jdbc().update("insert into server_machine (id, server_name, machine_id, install_path, status, deleted) values ('sm-moved', 'weaver-moved', 'm-local', ?, 4, '0')",
                    home.resolve("scan/installed").toString());

            receive("RobotScanServerInfoHandler", List.of(scanned("sm-moved", "weaver-moved", "8082", home.resolve("scan/elsewhere").toString())));

            assertEquals(null, row("sm-moved"));
        }

        @Test
        void triggerSyncHandsTheInstalledIdsToTheSendingRobot() throws Exception {
            TestRobot.plugin("e-monitor-robot-e10");
            int port = TestRobot.serveHttp();
            JdbcTemplate jdbc = TestPlatform.jdbc();
            // the platform signs robot calls with monitoragent.code
            jdbc.update("update monitoragent set port = ?, code = ? where id = '1'", String.valueOf(port), TestRobot.salt());
            String dir = home.resolve("scan/weaver-sync").toString();
            jdbc.update("insert into server_machine (id, server_name, machine_id, server_port, install_path, status, deleted) values ('sm-sync', 'weaver-sync', 'm-local', '8090', ?, 4, '0')", dir);

            receive("TriggerSyncServerInfoHandler", "TriggerSyncServerInfoHandler");

            String key = "127.0.0.1-8090-weaver-sync-" + new java.io.File(dir).getAbsolutePath();
            String id = null;
            for (int i = 0; i < 200 && id == null; i++) {
                Thread.sleep(100);
                id = SyncServerId.getInstance().getInstalledServerIdByIpPort(key);
            }
            assertEquals("sm-sync", id);
        }

        @Test
        void installServerSyncHandsTheInstalledServicesToTheRobotOfTheirIp() throws Exception {
            TestRobot.plugin("e-monitor-robot-e10");
            String dir = home.resolve("scan/weaver-pushed").toString();
            TestPlatform.jdbc().update("insert into server_machine (id, server_name, machine_id, server_port, server_type, install_path, status, deleted)"
                    + " values ('sm-pushed', 'weaver-pushed', 'm-local', '8091', 'E10_MICRO', ?, 4, '0')", dir);
            EmbeddedChannel robot = new EmbeddedChannel();
            NettyServer.register("127.0.0.1", robot);
            try {
                SyncServerIdService.robotInstallServerSync();

                DataPacket packet = robot.readOutbound();
                assertEquals("RobotInstallServerHandler", packet.getAction());
                JSONSerilizer codec = new JSONSerilizer();
                ReceiveMsgListener.getInstance().handler(codec.deSerilize(codec.serilize(packet), DataPacket.class));
            } finally {
                robot.close();
            }
            List<weaver.monitor.robot.core.entity.ServerInfo> known = weaver.monitor.robot.core.base.scan.manager.ServerInfoManager.getInstance().getServerInfosByID("sm-pushed");
            assertEquals(1, known.size(), "the robot knows the installed service under the platform's id");
            assertEquals("8091", known.get(0).getServerport());
        }
    }

    @Nested
    class RobotMetricPackets {

        /** A frame as the robot's netty client writes it (length, then Codec), to the platform's netty server. */
        private void send(DataOutputStream out, String action, Object body) throws Exception {
            DataPacket packet = robotPacket("server", action, body);
            ByteBuf frame = Unpooled.buffer();
            Codec.INSTANCE.encode(frame, packet);
            byte[] bytes = new byte[frame.readableBytes()];
            frame.readBytes(bytes);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        @Test
        void aRobotsCpuDiskAndSystemPacketsLandInTheTablesForItsIp() throws Exception {
            EntityCpu cpu = new EntityCpu();
            cpu.setTime(System.currentTimeMillis() / 1000);
            cpu.setCpuUsage(0.5f);
            cpu.setMaxUsePid("4242");
            cpu.setMaxUseName("java-packet");
            weaver.monitor.robot.server.entity.EntityDisk disk = new weaver.monitor.robot.server.entity.EntityDisk();
            disk.setShellPath("/packet");
            disk.setTotal(200);
            disk.setUsed(50);
            disk.setUnused(150);
            weaver.monitor.robot.server.entity.SystemInfo system = new weaver.monitor.robot.server.entity.SystemInfo();
            system.setOs("Linux-packet");
            system.setCpu("8");
            system.setMemTotal(1024L);
            try (Socket socket = new Socket("127.0.0.1", Integer.getInteger("server.tcp.port"))) {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                send(out, "CpuPacketHandler", cpu);
                send(out, "DiskSpacePacketHandler", List.of(disk));
                send(out, "SystemInfoPacketHandler", system);
            }

            JdbcTemplate jdbc = TestPlatform.jdbc();
            List<Map<String, Object>> systems = List.of();
            for (int i = 0; i < 100 && systems.isEmpty(); i++) {
                Thread.sleep(100);
                systems = jdbc.queryForList("select * from system_info where id = 'm-local' and os = 'Linux-packet'");
            }
            assertEquals(1, systems.size(), "the system of the machine of the robot's ip");
            Map<String, Object> cpuRow = jdbc.queryForMap("select * from CPU_INFO where IP = '127.0.0.1' and P_NAME = 'java-packet'");
            assertEquals(4242, ((Number) cpuRow.get("PID")).intValue());
            assertEquals(0.5f, ((Number) cpuRow.get("TOTAL_CPU")).floatValue());
            Map<String, Object> diskRow = jdbc.queryForMap("select * from entity_disk where ip = '127.0.0.1' and shell_path = '/packet'");
            assertEquals(0, new java.math.BigDecimal("0.2500").compareTo((java.math.BigDecimal) diskRow.get("percentage")));
            assertNotNull(diskRow.get("create_time"), "the latest collection of a host is found by its create_time");
        }
    }

    /** A service for the scan: a process that waits, started as java -jar. */
    public static class Sleeper {
        public static void main(String[] args) throws Exception {
            Thread.sleep(120_000);
        }
    }

    @Nested
    class ShippedScanConfiguration {

        /** java with the arguments given, "{jar}" standing for a jar of Sleeper in the folder of that name. */
        private Process java(String name, String... args) throws Exception {
            Path jar = Files.createDirectories(home.resolve("scan-shipped/" + name)).resolve(name + ".jar");
            java.util.jar.Manifest manifest = new java.util.jar.Manifest();
            manifest.getMainAttributes().put(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(java.util.jar.Attributes.Name.MAIN_CLASS, Sleeper.class.getName());
            String entry = Sleeper.class.getName().replace('.', '/') + ".class";
            try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(Files.newOutputStream(jar), manifest)) {
                out.putNextEntry(new java.util.zip.ZipEntry(entry));
                out.write(Sleeper.class.getClassLoader().getResourceAsStream(entry).readAllBytes());
            }
            List<String> command = new java.util.ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
            for (String arg : args) {
                command.add(arg.replace("{jar}", jar.toString()));
            }
            return new ProcessBuilder(command).start();
        }

        /** The scan files of a shipped app folder, copied into that app folder. */
        private void copyScanConfiguration(Path shipped, Path app) throws Exception {
            try (java.util.stream.Stream<Path> files = Files.walk(shipped)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".module") || f.toString().endsWith("ruleGroup.properties")
                        || f.toString().endsWith("psMode.sh")).collect(Collectors.toList())) {
                    Files.createDirectories(app.resolve(shipped.relativize(file)).getParent());
                    Files.copy(file, app.resolve(shipped.relativize(file)), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        private int freePort() throws Exception {
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                return socket.getLocalPort();
            }
        }

        @Test
        void theRobotsScanFindsASpringBootJarAndThePlatformStoresIt() throws Exception {
            copyScanConfiguration(Paths.get("003_monitor/src/main/resources/e-monitor-robot/app"), TestRobot.home().resolve("app"));
            int port = freePort();
            Process service = java("boot-demo", "-jar", "{jar}", "--server.port=" + port);
            Process other = java("boot-other", "-jar", "{jar}");
            String ip = weaver.monitor.robot.core.util.IPUtil.getInnerIp();
            JdbcTemplate jdbc = TestPlatform.jdbc();
            if (jdbc.queryForObject("select count(*) from machine_info where ip = ?", Integer.class, ip) == 0) {
                jdbc.update("insert into machine_info (id, ip, enable) values ('m-scan', ?, '1')", ip);
            }
            // the robot's packets reach the platform's handler as its netty client sends them
            JSONSerilizer codec = new JSONSerilizer();
            weaver.monitor.netty.common.NettyCommon.getInstance().setSocketClient((weaver.monitor.netty.SocketClient) java.lang.reflect.Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{weaver.monitor.netty.SocketClient.class}, (p, m, a) -> {
                        if ("sendPacket".equals(m.getName())) {
                            EmbeddedChannel channel = new EmbeddedChannel(new DataPacketServerHandler());
                            channel.writeInbound(codec.deSerilize(codec.serilize((DataPacket) a[0]), DataPacket.class));
                            channel.finish();
                        }
                        return m.getReturnType() == boolean.class ? true : null;
                    }));
            weaver.monitor.common.SystemSetting.setProperty("allow-scanning-into-storage", "1");
            try {
                new weaver.monitor.robot.core.base.ScanAppRule().process();

                String dir = home.resolve("scan-shipped/boot-demo").toString();
                List<Map<String, Object>> rows = List.of();
                for (int i = 0; i < 100 && rows.isEmpty(); i++) {
                    Thread.sleep(100);
                    rows = jdbc.queryForList("select * from server_info where server_dir = ?", dir);
                }
                assertEquals(1, rows.size(), "the Spring Boot jar of the robot's machine is stored");
                assertEquals(String.valueOf(service.pid()), rows.get(0).get("pid"));
                assertEquals(String.valueOf(port), rows.get(0).get("serverport"));
                assertEquals("boot-demo", rows.get(0).get("server_name"));
                assertEquals(dir + "/start.sh", rows.get(0).get("start_server_sh"), "the springboot group's start script");
                assertEquals(0, jdbc.queryForObject("select count(*) from server_info where server_dir = ?", Integer.class,
                        home.resolve("scan-shipped/boot-other").toString()), "a java -jar without a port matches no rule");
            } finally {
                weaver.monitor.common.SystemSetting.setProperty("allow-scanning-into-storage", "0");
                weaver.monitor.netty.common.NettyCommon.getInstance().setSocketClient(null);
                service.destroy();
                other.destroy();
            }
        }

        /**
         * The platform's scan gives a springboot service the start.sh of its folder: a stop ends its java -jar
         * where the folder has no stop.sh, and startserver.json starts it again with start.sh.
         */
        @Test
        void aScannedSpringBootServiceStopsWithoutAStopScriptAndStartsWithItsStartSh() throws Exception {
            copyScanConfiguration(Paths.get("001_weaver/src/main/resources/e-monitor/app"), home.resolve("app"));
            int port = freePort();
            Process service = java("boot-start", "-jar", "{jar}", "--server.port=" + port);
            Path dir = home.resolve("scan-shipped/boot-start");
            Path pid = dir.resolve("started.pid");
            Files.writeString(dir.resolve("start.sh"), "nohup " + Paths.get(System.getProperty("java.home"), "bin", "java") + " -jar " + dir.resolve("boot-start.jar")
                    + " --server.port=" + port + " > /dev/null 2>&1 &\necho $! > " + pid + "\n");
            try {
                TestPlatform.post("getAllServerList.json", Map.of("currentPage", 1, "pageSize", 100, "searchInput", ""));
                Map<String, Object> row = TestPlatform.jdbc().queryForMap("select * from server_info where server_dir = ?", dir.toString());
                assertEquals(dir.resolve("start.sh").toString(), row.get("start_server_sh"));
                assertEquals(dir.resolve("stop.sh").toString(), row.get("stop_server_sh"));

                JSONObject stopped = TestPlatform.post("stopserver.json", Map.of("id", row.get("id")));
                assertTrue(stopped.getBooleanValue("success"), stopped.toJSONString());
                assertTrue(service.waitFor(5, java.util.concurrent.TimeUnit.SECONDS), "the stop ends the java -jar of a folder without stop.sh");

                JSONObject started = TestPlatform.post("startserver.json", Map.of("id", row.get("id")));
                assertTrue(started.getBooleanValue("success"), started.toJSONString());
                for (int i = 0; i < 100 && !Files.exists(pid); i++) {
                    Thread.sleep(100);
                }
                assertTrue(ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).map(ProcessHandle::isAlive).orElse(false));
            } finally {
                service.destroy();
                if (Files.exists(pid)) {
                    ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).ifPresent(ProcessHandle::destroy);
                }
            }
        }

        /**
         * The platform's scan gives a Tomcat of its own machine its bin scripts: stopserver.json ends it with
         * bin/shutdown.sh and startserver.json runs bin/startup.sh, each in bin.
         */
        @Test
        void aTomcatThePlatformsScanFoundStopsWithItsShutdownShAndStartsWithItsStartupSh() throws Exception {
            copyScanConfiguration(Paths.get("001_weaver/src/main/resources/e-monitor/app"), home.resolve("app"));
            Path base = tomcatBase("tomcat-scripts", freePort());
            Process tomcat = java("tomcat-scripts", "-Dcatalina.base=" + base, "-jar", "{jar}", "org.apache.catalina.startup.Bootstrap", "start");
            Path bin = Files.createDirectories(base.resolve("bin"));
            Files.writeString(bin.resolve("shutdown.sh"), "pwd > shutdown.log\nkill " + tomcat.pid() + "\n");
            Files.writeString(bin.resolve("startup.sh"), "pwd > startup.log\n");
            try {
                String id = listed(base).getString("id");
                JSONObject stopped = TestPlatform.post("stopserver.json", Map.of("id", id));
                assertTrue(stopped.getBooleanValue("success"), stopped.toJSONString());
                assertEquals(bin.toString(), Files.readString(bin.resolve("shutdown.log")).trim(), "ended by its shutdown.sh");

                JSONObject started = TestPlatform.post("startserver.json", Map.of("id", id));
                assertTrue(started.getBooleanValue("success"), started.toJSONString());
                for (int i = 0; i < 100 && !Files.exists(bin.resolve("startup.log")); i++) {
                    Thread.sleep(100);
                }
                assertEquals(bin.toString(), Files.readString(bin.resolve("startup.log")).trim());
            } finally {
                tomcat.destroy();
            }
        }

        /** A Tomcat base of that name whose server.xml names the port; its HTTP answers 200 from this JVM. */
        private Path tomcatBase(String name, int port) throws Exception {
            Path base = home.resolve("scan-shipped/" + name);
            Files.createDirectories(base.resolve("conf"));
            Files.createDirectories(base.resolve("webapps/ROOT"));
            Files.writeString(base.resolve("conf/server.xml"), "<Server port=\"-1\"><Service name=\"Catalina\">"
                    + "<Connector port=\"" + port + "\" protocol=\"HTTP/1.1\"/>"
                    + "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\"/></Engine></Service></Server>");
            return base;
        }

        private com.sun.net.httpserver.HttpServer answer200(int port) throws Exception {
            com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", port), 0);
            web.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            web.start();
            return web;
        }

        /** The service of that folder as the service list shows it (the list scans the machine first). */
        private JSONObject listed(Path base) throws Exception {
            JSONObject answer = TestPlatform.post("getAllServerList.json", Map.of("currentPage", 1, "pageSize", 100, "searchInput", ""));
            for (Object server : answer.getJSONArray("data")) {
                if (base.toString().equals(((JSONObject) server).getString("serverDir"))) {
                    return (JSONObject) server;
                }
            }
            throw new AssertionError(base + " not listed: " + answer);
        }

        @Test
        void theAccessProbeReachesATomcatThePlatformsScanFoundAtItsAddress() throws Exception {
            copyScanConfiguration(Paths.get("001_weaver/src/main/resources/e-monitor/app"), home.resolve("app"));
            int port = freePort();
            Path base = tomcatBase("tomcat-reach", port);
            com.sun.net.httpserver.HttpServer web = answer200(port);
            Process tomcat = java("tomcat-reach", "-Dcatalina.base=" + base, "-jar", "{jar}", "org.apache.catalina.startup.Bootstrap", "start");
            try {
                assertEquals("http://127.0.0.1:" + port, listed(base).getString("serverUrl"));
                // the list's next scans probe the services it knows (updateAccessStatusById, as ServerStatusCheckRule does)
                assertEquals(6, listed(base).getIntValue("serverstatus"), "reachable");
                web.stop(0);
                assertEquals(5, listed(base).getIntValue("serverstatus"), "no longer reachable");
            } finally {
                web.stop(0);
                tomcat.destroy();
            }
        }

        @Test
        void theServerStatusCardShowsATomcatThePlatformsScanFoundRunningOnceProbed() throws Exception {
            copyScanConfiguration(Paths.get("001_weaver/src/main/resources/e-monitor/app"), home.resolve("app"));
            int port = freePort();
            Path base = tomcatBase("tomcat-card", port);
            com.sun.net.httpserver.HttpServer web = answer200(port);
            Process tomcat = java("tomcat-card", "-Dcatalina.base=" + base, "-jar", "{jar}", "org.apache.catalina.startup.Bootstrap", "start");
            try {
                TestPlatform.post("getAllServerList.json", Map.of("currentPage", 1, "pageSize", 100, "searchInput", ""));
                String id = TestPlatform.jdbc().queryForObject("select id from server_info where server_dir = ?", String.class, base.toString());

                JSONObject card = TestPlatform.post("getServerStatus.json", Map.of()).getJSONObject("data");
                assertFalse(card.getJSONArray("down").contains(id), "not probed yet: " + card);

                // the list's next scan probes the services it knows
                TestPlatform.post("getAllServerList.json", Map.of("currentPage", 1, "pageSize", 100, "searchInput", ""));
                card = TestPlatform.post("getServerStatus.json", Map.of()).getJSONObject("data");
                assertTrue(card.getJSONArray("normal").contains(id), card.toJSONString());
            } finally {
                web.stop(0);
                tomcat.destroy();
            }
        }

        @Test
        void thePlatformsScanOfItsOwnMachineFindsATomcatWithItsConnectorsPort() throws Exception {
            copyScanConfiguration(Paths.get("001_weaver/src/main/resources/e-monitor/app"), home.resolve("app"));
            int port = freePort();
            Path base = home.resolve("scan-shipped/tomcat-demo");
            Files.createDirectories(base.resolve("conf"));
            Files.createDirectories(base.resolve("webapps/ROOT"));
            Files.writeString(base.resolve("conf/server.xml"), "<Server port=\"-1\"><Service name=\"Catalina\">"
                    + "<Connector port=\"" + port + "\" protocol=\"HTTP/1.1\"/><Connector port=\"" + (port + 1) + "\" protocol=\"AJP/1.3\"/>"
                    + "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\"/></Engine></Service></Server>");
            Process tomcat = java("tomcat-demo", "-Dcatalina.base=" + base, "-jar", "{jar}", "org.apache.catalina.startup.Bootstrap", "start");
            try {
                TestPlatform.post("getAllServerList.json", Map.of("currentPage", 1, "pageSize", 100, "searchInput", ""));

                Map<String, Object> row = TestPlatform.jdbc().queryForMap("select * from server_info where server_dir = ?", base.toString());
                assertEquals(String.valueOf(tomcat.pid()), row.get("pid"));
                assertEquals(String.valueOf(port), row.get("serverport"), "the port of the HTTP/1.1 Connector of conf/server.xml");
                assertEquals(base.resolve("webapps/ROOT") + "/", row.get("rootdir"));
                assertEquals(base.resolve("bin/startup.sh").toString(), row.get("start_server_sh"));
                assertEquals(1, row.get("is_master_node"), "a service of the platform's own machine");
            } finally {
                tomcat.destroy();
            }
        }
    }
}
