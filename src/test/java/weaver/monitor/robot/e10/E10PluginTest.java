package weaver.monitor.robot.e10;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.TestRobot;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.constant.AppType;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.PlatformConfigHelper;
import weaver.monitor.robot.e10.action.ActionECology;
import weaver.monitor.robot.e10.job.JobCollectE10Jvm;
import weaver.monitor.robot.e10.job.JobCollectJstackLog;
import weaver.monitor.robot.e10.service.DelLogService;

/**
 * The managed-platform plug-in e-monitor-robot-e10 as the robot loads it (E10Init with its
 * descriptor) and as the platform calls it: signed POST /robot actions through ServletRobot and
 * ControllerE10, the packets the platform sends to its netty handlers, and its scheduled jobs, on
 * install folders and logs that the tests make.
 */
class E10PluginTest {

    private static final String E10 = "e-monitor-robot-e10";

    static Path install;

    @BeforeAll
    static void loadPlugin() throws Exception {
        TestRobot.plugin(E10);
        install = Files.createTempDirectory("e10-install");
    }

    private static JSONObject post(String action, Object... keysAndValues) throws Exception {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return TestRobot.post(E10, action, params);
    }

    /** The platform tells the robot of a service installed here (RobotInstallServerHandler). */
    private static Object sendInstalledServer(String id, String name, Path dir) throws Exception {
        JSONObject server = new JSONObject();
        server.put("id", id);
        server.put("serverName", name);
        server.put("servertype", "E10_MICRO");
        server.put("serverport", "8090");
        server.put("installPath", dir.toString());
        server.put("serverDir", dir.toString());
        server.put("machineInfo", JSON.parseObject("{\"ip\":\"127.0.0.1\"}"));
        DataPacket packet = new DataPacket();
        packet.setRule("e10");
        packet.setAction("RobotInstallServerHandler");
        packet.setBody(new JSONArray(List.of(server)));
        return ReceiveMsgListener.getInstance().handler(packet);
    }

    @Nested
    class ServiceControl {

        @Test
        void statusListsTheServicesTheServerRegisteredAndDeleteServerDropsThem() throws Exception {
            sendInstalledServer("s-status", "weaver-status", install);

            JSONObject status = post("STATUS").getJSONObject("data").getJSONObject("s-status");
            assertEquals("weaver-status", status.getString("serverName"));
            assertFalse(status.getBooleanValue("running"));

            assertEquals("s-status", post("deleteServer", "serverId", "s-status").getJSONObject("data").getString("id"));
            assertFalse(post("STATUS").getJSONObject("data").containsKey("s-status"));
        }

        @Test
        void deletedServersStayGoneWhenTheRobotReadsItsServersAgain() throws Exception {
            sendInstalledServer("s-kept", "weaver-kept", install);
            sendInstalledServer("s-gone", "weaver-gone", install);
            post("deleteServer", "serverId", "s-kept");
            post("deleteServer", "serverId", "s-gone");

            // as the robot's start does (ScanAppRule.init)
            ServerInfoManager.readEnvFromProp();

            JSONObject status = post("STATUS").getJSONObject("data");
            assertFalse(status.containsKey("s-kept") || status.containsKey("s-gone"), status.toJSONString());
        }
    }

    @Nested
    class Diagnostics {

        @Test
        void memReadsTheGarbageCollectorFiguresOfARunningService() throws Exception {
            sendInstalledServer("s-mem", "weaver-mem", install);
            ServerInfoManager.getInstance().getServerInfosByID("s-mem").get(0).setPid((int) ProcessHandle.current().pid());

            JSONObject answer = post("MEM", "serverId", "s-mem");

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertTrue(answer.getJSONObject("data").containsKey("EU"), answer.toJSONString());
        }

        @Test
        void installCheckReportsAFailingScriptAndStillRunsTheOthers() throws Exception {
            Path checks = Files.createDirectories(TestRobot.home().resolve("app/shell/installCheck"));
            Files.writeString(checks.resolve("check_broken.sh"), "echo checking\nexit 1\n");
            Files.writeString(checks.resolve("check_ok.sh"), "echo '{\"status\":\"true\",\"reason\":\"\"}'\n");

            JSONObject answer = post("DO_INSTALL_CHECK_SHELL", "shellNameJson", "[\"check_broken.sh\",\"check_ok.sh\"]");

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            JSONObject data = answer.getJSONObject("data");
            assertFalse(data.getBooleanValue("machineEnvCheck"), data.toJSONString());
            assertEquals("false", data.getJSONObject("check_broken.sh").getString("status"));
            assertEquals("true", data.getJSONObject("check_ok.sh").getString("status"));
        }
    }

    @Nested
    class WithoutApplication {

        @Test
        void poolAnswersAFailureWhenTheRobotKnowsNoApplication() throws Exception {
            List<String> ids = ServerInfoManager.getInstance().getAllServerInfos().stream().map(s -> s.getId()).collect(Collectors.toList());
            ids.forEach(id -> ServerInfoManager.getInstance().removeServerInfo(id));
            ActionECology.entityInfo.setEcologyUrl(null);

            JSONObject answer = post("POOL");

            assertEquals(0, answer.getIntValue("status"), answer.toJSONString());
            assertTrue(answer.getString("msg").contains("no application known"), answer.toJSONString());
        }
    }

    @Nested
    class FilesAndLogs {

        @Test
        void logsListsSortsAndDeletesTheFilesOfALogFolder() throws Exception {
            Path logs = Files.createDirectories(install.resolve("logs-list"));
            Files.writeString(logs.resolve("catalina.out"), "12345");
            Files.writeString(logs.resolve("server.log"), "1");

            JSONObject page = post("LOGS", "desc", "4", "start", "0", "end", "2", "type", "e10", "logPath", logs.toString(), "fileName", "")
                    .getJSONObject("data");
            assertEquals(2, page.getIntValue("recordsTotal"));
            assertEquals("catalina.out", page.getJSONArray("data").getJSONObject(0).getString("fileName"));

            post("LOGS", "desc", "", "start", "0", "end", "1", "type", "delete", "logPath", logs.toString(), "fileName", "server.log");
            assertFalse(Files.exists(logs.resolve("server.log")));
            assertTrue(Files.exists(logs.resolve("catalina.out")));
        }

        @Test
        void logsFirstPageOfTenListsTheThreeFilesOfAFolder() throws Exception {
            Path logs = Files.createDirectories(install.resolve("logs-page"));
            Files.writeString(logs.resolve("a.log"), "a");
            Files.writeString(logs.resolve("b.log"), "bb");
            Files.writeString(logs.resolve("c.log"), "ccc");

            JSONObject answer = post("LOGS", "desc", "1", "start", "0", "end", "10", "type", "e10", "logPath", logs.toString(), "fileName", "");

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertEquals(3, answer.getJSONObject("data").getIntValue("recordsTotal"));
            assertEquals(List.of("a.log", "b.log", "c.log"), answer.getJSONObject("data").getJSONArray("data").stream()
                    .map(f -> ((JSONObject) f).getString("fileName")).collect(Collectors.toList()));
        }

        @Test
        void logsRefusesAnEmptyPageAndADeleteOutsideTheLogFolder() throws Exception {
            Path logs = Files.createDirectories(install.resolve("logs-guard"));
            Path outside = Files.writeString(install.resolve("keep.txt"), "keep");
            Files.writeString(logs.resolve("a.log"), "a");

            assertEquals(0, post("LOGS", "desc", "1", "start", "1", "end", "1", "type", "e10", "logPath", logs.toString(), "fileName", "")
                    .getIntValue("status"));
            post("LOGS", "desc", "", "start", "0", "end", "1", "type", "delete", "logPath", logs.toString(), "fileName", "../keep.txt");
            assertTrue(Files.exists(outside));
        }

        @Test
        void getFileListListsTheProfilerOutputOfEachFolder() throws Exception {
            Path task = Files.createDirectories(install.resolve("asprof"));
            Files.writeString(task.resolve("cpu.html"), "<html/>");

            JSONObject answer = post("GETFILELIST", "installPath", JSON.toJSONString(List.of(task.toString())), "ip", "127.0.0.1");

            JSONArray files = JSON.parseArray(answer.getString("data"));
            assertEquals(1, files.size());
            assertEquals(task.resolve("cpu.html").toString(), files.getJSONObject(0).getString("fileName"));
            assertEquals("127.0.0.1", files.getJSONObject(0).getString("ip"));
        }

        @Test
        void checkFileZipsOnlyTheLogsThePlatformDoesNotHoldYet() throws Exception {
            Path mem = Files.createDirectories(TestRobot.home().resolve("app/logs/monitor/mem"));
            Files.writeString(mem.resolve("held.log"), "old");
            Files.writeString(mem.resolve("fresh.log"), "new");

            JSONObject answer = post("CHECKFILE", "fileName", "[\"held.log\"]", "type", "mem");

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            try (ZipFile zip = new ZipFile(answer.getString("data"))) {
                Set<String> names = zip.stream().map(e -> e.getName()).collect(Collectors.toSet());
                assertEquals(Set.of("fresh.log"), names);
            }
            assertEquals(0, post("CHECKFILE", "fileName", "[\"held.log\",\"fresh.log\"]", "type", "mem").getIntValue("status"));
        }

        @Test
        void parseInstallPathFroTomcatReadsTheVersionOfTheTomcatHomeAboveBin() throws Exception {
            Path bin = Files.createDirectories(install.resolve("tomcat-home/bin"));
            Files.writeString(bin.resolve("catalina.sh"), "#!/bin/sh\n");
            Files.writeString(bin.resolve("version.sh"), "#!/bin/sh\n");
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().putValue("Bundle-Version", "9.0.98");
            new JarOutputStream(Files.newOutputStream(bin.resolve("tomcat-juli.jar")), manifest).close();

            JSONObject answer = post("parseInstallPathFroTomcat", "catalinaPath", bin.resolve("catalina.sh").toString(),
                    "versionSh", bin.resolve("version.sh").toString());
            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertEquals("9.0.98", answer.getString("data"));
        }

        @Test
        void setXmlConfigChangesTheHttpConnectorPortOfServerXml() throws Exception {
            Path xml = install.resolve("server.xml");
            Files.writeString(xml, "<Server port=\"8005\" shutdown=\"SHUTDOWN\"><Service name=\"Catalina\">"
                    + "<Connector port=\"8080\" protocol=\"HTTP/1.1\"/><Connector port=\"8009\" protocol=\"AJP/1.3\"/></Service></Server>");

            JSONObject answer = post("SET_XML_CONFIG", "fullPath", xml.toString(),
                    "configMatch", "Server_Service_Connector:protocol=\"HTTP/1.1\":port", "value", "9090");

            assertTrue(answer.getBooleanValue("data"));
            String text = Files.readString(xml);
            assertTrue(text.contains("port=\"9090\" protocol=\"HTTP/1.1\""), text);
            assertTrue(text.contains("port=\"8009\""), text);
            assertTrue(text.contains("port=\"8005\""), text);
        }

        /** A robot whose midtype is tw changes the port with the install's server.jar; a change it cannot make answers false. */
        @Test
        void setXmlConfigOfADomesticPlatformRobotAnswersAFailedChangeAsSuch() throws Exception {
            Path xml = Files.createDirectories(install.resolve("tongweb/domains/domain1/config")).resolve("tongweb.xml");
            Files.writeString(xml, "<tongweb><http-listener port=\"8088\"/></tongweb>");
            MonitroConfig.init();
            Enum ownType = MonitroConfig.appType;
            MonitroConfig.appType = AppType.TONGWEB;
            try {
                // install/tongweb holds no server.jar
                JSONObject answer = post("SET_XML_CONFIG", "fullPath", xml.toString(), "configMatch", "http-listener:port", "value", "9090");

                assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
                assertFalse(answer.getBooleanValue("data"), answer.toJSONString());
            } finally {
                MonitroConfig.appType = ownType;
            }
        }

        @Test
        void delogKeepsTheLogsYoungerThanALongRetention() throws Exception {
            Path ecology = Files.createDirectories(install.resolve("delog/ecology"));
            Path log = Files.createDirectories(ecology.resolve("log"));
            Path fresh = Files.write(log.resolve("fresh.log"), new byte[2 * 1024 * 1024]);
            Path old = Files.writeString(log.resolve("old.log"), "old");
            Files.setLastModifiedTime(old, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() - 700L * 24 * 3600 * 1000));
            String root = ActionECology.entityInfo.getEcologyRootDirectory();
            ActionECology.entityInfo.setEcologyRootDirectory(ecology.toString());
            try {
                // as ControllerE10 hands the DELOG action on
                DelLogService.delLog(JSON.parseObject("{\"delLogLastTime\":\"600\",\"maxlogSzie\":\"1\"}"), ActionECology.getInstance());
            } finally {
                ActionECology.entityInfo.setEcologyRootDirectory(root);
            }

            assertTrue(Files.exists(fresh));
            assertFalse(Files.exists(old));
        }

        @Test
        void checkPortUsedTellsAFreePortFromABusyOneAndRefusesANonNumber() throws Exception {
            try (ServerSocket busy = new ServerSocket(0)) {
                assertEquals(0, post("checkPortUsed", "port", String.valueOf(busy.getLocalPort())).getIntValue("status"));
            }
            int free;
            try (ServerSocket socket = new ServerSocket(0)) {
                free = socket.getLocalPort();
            }
            assertEquals(1, post("checkPortUsed", "port", String.valueOf(free)).getIntValue("status"));
            assertEquals(0, post("checkPortUsed", "port", "80a").getIntValue("status"));
        }
    }

    @Nested
    class Migration {

        @Test
        void fixCatalinaShPointsTheServiceAtTheNewRegistry() throws Exception {
            Path catalina = install.resolve("catalina.sh");
            Files.writeString(catalina, "JAVA_OPTS=\"-Dweaver.remote.discovery.server-addr=10.0.0.1:8848 -Dfile.encoding=UTF-8\"\n");

            JSONObject answer = post("fixCatalinaShRemoteConfig", "catalinaFilePath", catalina.toString(), "url", "127.0.0.1:8848");

            assertEquals(0, answer.getIntValue("status"), answer.toJSONString());
            assertEquals("JAVA_OPTS=\"-Dweaver.remote.discovery.server-addr=127.0.0.1:8848 -Dfile.encoding=UTF-8\"",
                    Files.readString(catalina).trim());
            assertEquals(1, post("fixCatalinaShRemoteConfig", "catalinaFilePath", install.resolve("missing.sh").toString(),
                    "url", "127.0.0.1:8848").getIntValue("status"));
        }

        @Test
        void ipChangeSwapsTwoAddressesInTheServiceConfiguration() throws Exception {
            Path service = Files.createDirectories(install.resolve("swap-service"));
            Files.writeString(service.resolve("app.properties"), "hosts=10.5.4.1,10.5.4.2\n");

            JSONObject answer = post("changeServerIPRobot", "installPath", service.toString(), "serverName", "weaver-im",
                    "ip", "127.0.0.1", "changeIpMap", "10.5.4.1:10.5.4.2,10.5.4.2:10.5.4.1");

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertEquals("hosts=10.5.4.2,10.5.4.1", Files.readString(service.resolve("app.properties")).trim());
        }

        @Test
        void migrationPortCheckReadsTheShutdownPortOfServerXml() throws Exception {
            Path tomcat = install.resolve("port-check");
            Files.writeString(Files.createDirectories(tomcat.resolve("bin")).resolve("catalina.sh"), "#!/bin/sh\n");
            Files.writeString(Files.createDirectories(tomcat.resolve("conf")).resolve("server.xml"),
                    "<Server port=\"8005\" shutdown=\"SHUTDOWN\">\n<Service name=\"Catalina\">\n</Service>\n</Server>\n");

            JSONObject answer = post("migrationPortCheck", "installPath", tomcat.toString());

            assertEquals("8005", answer.getJSONObject("data").getString("shutdown"), answer.toJSONString());
        }

        @Test
        void migrationZipByIpPacksTheOneServiceOfADomesticPlatformRobot() throws Exception {
            Path service = Files.createDirectories(install.resolve("xc-service"));
            Files.writeString(service.resolve("app.properties"), "port=8090\n");
            // a robot whose weaver.monitor.robot.midtype is tw
            Field midType = PlatformConfigHelper.class.getDeclaredField("midType");
            midType.setAccessible(true);
            Object ownType = midType.get(null);
            midType.set(null, AppType.TONGWEB);
            try {
                // as the platform sends one service: "ipPortServerName&installPath"
                JSONObject answer = post("migrationZipByIp", "ip", "127.0.0.1", "migration_uuid", "m-xc", "IMMigraitonFlag", "false",
                        "xc_robot_serverInstallStr", "127.0.0.1:8090weaver-xc&" + service);

                assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
                assertTrue(Files.exists(Path.of(answer.getString("data"), "127.0.0.1:8090weaver-xc.zip")), answer.toJSONString());
            } finally {
                midType.set(null, ownType);
            }
        }
    }

    @Nested
    class FileMonitoring {

        @Test
        void getFileMonitorMd5HashesTheWebappsFilesOfAService() throws Exception {
            Path webInf = Files.createDirectories(install.resolve("svc/webapps/ROOT/WEB-INF"));
            Files.writeString(webInf.resolve("web.xml"), "<web-app/>");

            JSONObject answer = post("getFileMonitorMd5", "installPath", install.resolve("svc").toString());

            JSONObject detail = answer.getJSONArray("data").getJSONObject(0);
            assertEquals("web.xml", detail.getString("fileName"));
            assertEquals(Hex.encodeHexString(MessageDigest.getInstance("MD5").digest("<web-app/>".getBytes())), detail.getString("nowFileMd5"));
            assertEquals(0, post("getFileMonitorMd5", "installPath", install.resolve("empty").toString()).getIntValue("status"));
        }

        @Test
        void frontVersionFileWatchTakesABuildWithOneFrontFolder() throws Exception {
            Path build = Files.createDirectories(install.resolve("front-build/web/version")).getParent().getParent();

            JSONObject answer = post("frontVersionFileWatch", "buildPath", build.toString());

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
        }
    }

    @Nested
    class Jobs {

        @Test
        void initSchedulesTheEightJobsOfThePlugin() throws Exception {
            Scheduler scheduler = new StdSchedulerFactory().getScheduler();
            Set<String> jobs = new HashSet<>();
            for (String group : List.of("e-monitor-robot-e10", "monitor-robot-e10")) {
                for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group))) {
                    jobs.add(scheduler.getJobDetail(key).getJobClass().getSimpleName());
                }
            }
            assertEquals(Set.of("JobCollectE10", "JobCollectE10Jvm", "JobCollectE10Jstack", "JobCollectE10DruidDbPool",
                    "JobApmAgentStatus", "JobServerConfigListening", "JobCollectE10ServerCPU", "JobCollectJstackLog"), jobs);
        }

        @Test
        void dailyJstackCleanUpEndsTheLeftJstackAndForgetsItsState() throws Exception {
            sendInstalledServer("s-jstack", "weaver-jstack", install);
            Process leftOver = new ProcessBuilder("sleep", "120").start();
            ActionECology.serverList.add("s-jstack");
            ActionECology.staticTime.put("s-jstack", System.currentTimeMillis());
            ActionECology.staticPid.put("s-jstack", leftOver.pid());

            new JobCollectJstackLog().execute(null);

            assertTrue(leftOver.waitFor(10, TimeUnit.SECONDS), "the left jstack still runs");
            assertFalse(ActionECology.serverList.contains("s-jstack"));
            assertFalse(ActionECology.staticTime.containsKey("s-jstack"));
        }

        @Test
        void jvmJobLogsTheMemoryOfAGatewayReadWithJstat() throws Exception {
            Path dir = Files.createDirectories(install.resolve("gateway"));
            sendInstalledServer("s-gateway", "weaver-gateway", dir);
            ServerInfoManager.getInstance().getServerInfosByID("s-gateway").get(0).setPid((int) ProcessHandle.current().pid());
            // the robot's own JDK, whose jstat the job runs
            Path jdk = TestRobot.home().resolve("jdk");
            if (!Files.exists(jdk)) {
                Files.createSymbolicLink(jdk, Path.of(System.getProperty("java.home")));
            }
            Path log = dir.resolve("applog/memlog/mem_" + LocalDate.now() + ".log");

            new JobCollectE10Jvm().execute(null);

            for (int i = 0; i < 300 && !Files.exists(log); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.exists(log), "no memlog of the gateway");
            Thread.sleep(500);
            List<String> lines = Files.readAllLines(log);
            assertEquals("time\tS0\tS1\tE\tO\tM\tCCS\tYGC\tYGCT\tFGC\tFGCT\tGCT", lines.get(0));
            assertEquals(12, lines.get(1).split("\t").length, lines.toString());
        }
    }

    @Nested
    class NettyHandlers {

        @Test
        void installedServersSentByThePlatformAreRegisteredOnTheRobot() throws Exception {
            sendInstalledServer("s-netty", "weaver-netty", install);

            assertEquals("weaver-netty", ServerInfoManager.getInstance().getServerInfosByID("s-netty").get(0).getServerName());
            assertEquals(0, ServerInfoManager.getInstance().getServerInfosByID("s-netty").get(0).getIsMasterNode());
        }
    }

    /** The actions the platform sends to this plug-in that it did not route (#30). */
    @Nested
    class PlatformActions {

        @Test
        void nacosAuthIsClosedTomcatXmlReadAndTheFrontStateHandedToTheUpgradePlugin() throws Exception {
            Path nacos = Files.createDirectories(install.resolve("nacos/conf")).resolve("application.properties");
            Files.writeString(nacos, "server.port=8848\nnacos.core.auth.enabled=true\n");
            assertEquals("1", post("closeNacosAuthByMigration", "appProFilePath", nacos.toString()).getString("status"));
            java.util.Properties properties = new java.util.Properties();
            properties.load(Files.newBufferedReader(nacos));
            assertEquals("false", properties.getProperty("nacos.core.auth.enabled"));
            assertEquals("8848", properties.getProperty("server.port"));
            assertFalse("1".equals(post("closeNacosAuthByMigration", "appProFilePath", install.resolve("none").toString()).getString("status")));

            Path context = install.resolve("context.xml");
            Files.writeString(context, "<Context><Resources cachingAllowed=\"true\" cacheMaxSize=\"100000\"/></Context>");
            JSONObject attribute = post("getTomcatXmlAttribute", "contextXmlPath", context.toString(), "tagName", "Resources", "attributeName", "cacheMaxSize");
            assertEquals("获取成功", attribute.getString("msg"));
            assertEquals("100000", attribute.getString("data"));

            TestRobot.plugin("e-monitor-robot-upgrade");
            Path build = Files.createDirectories(install.resolve("web/build"));
            JSONObject init = post("triggerTaskStateInit", "baseProjectPath", build.toString());
            assertTrue(init.getBooleanValue("status"), init.toJSONString());
            assertEquals("3", TestRobot.post("e-monitor-robot-upgrade", "triggerTaskState", Map.of("baseProjectPath", build.toString())).getString("state"));
        }
    }
}
