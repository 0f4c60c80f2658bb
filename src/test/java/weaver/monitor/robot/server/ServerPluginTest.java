package weaver.monitor.robot.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import weaver.monitor.robot.TestRobot;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.MachineInfo;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.server.job.JobArthasKillServer;
import weaver.monitor.robot.server.job.JobCheckServer;
import weaver.monitor.robot.server.job.JobCollectServer;
import weaver.monitor.robot.server.job.JobNginxLogArchiverBySize;
import weaver.monitor.robot.server.job.JobNginxLogArchiverByTime;
import weaver.monitor.robot.server.util.MigrationUtil;

/**
 * The e-monitor-robot-server plug-in as the robot runs it: loaded from its descriptor (ServerInit
 * schedules its jobs on the robot's Quartz scheduler), its jobs' execute as Quartz calls them, and
 * its actions through the signed POST /robot.
 */
class ServerPluginTest {

    private static final String SERVER = "e-monitor-robot-server";

    @TempDir
    Path tmp;

    /** The robot home first: the robot's paths are fixed from it once per JVM. */
    @BeforeAll
    static void loadPlugin() throws Exception {
        TestRobot.plugin(SERVER);
    }

    /** Nginx registrations of one test go with its temp dir. */
    @AfterEach
    void forgetNginx() {
        for (String id : new String[]{"nginx-time", "nginx-small", "nginx-big"}) {
            ServerInfoManager.getInstance().removeServerInfo(id);
        }
    }

    /** An nginx known to this robot (as the scan registers it), installed under dir. */
    private static void registerNginx(String id, Path dir) {
        ServerInfo nginx = new ServerInfo(id);
        nginx.setServertype("around_server");
        nginx.setServerName("nginx");
        nginx.setServerport("80");
        nginx.setServerDir(dir.toString());
        nginx.setMachineInfo(new MachineInfo("127.0.0.1"));
        ServerInfoManager.getInstance().putServerInfo(nginx);
    }

    private static List<Path> zipsIn(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().matches("nginx-access-log-\\d{14}\\.zip"))
                    .collect(Collectors.toList());
        }
    }

    /** ServerInit's five jobs. */
    @Nested
    class ScheduledJobs {

        @Test
        void loadingThePluginSchedulesItsJobsWhichCollectWhatTheActionsAnswer() throws Exception {
            Scheduler scheduler = new StdSchedulerFactory().getScheduler();
            for (String job : new String[]{"jobCollectServer", "jobCheckServer", "JobArthasKillServer",
                    "JobNginxLogArchiverByTime", "JobNginxLogArchiverBySize"}) {
                assertTrue(scheduler.checkExists(JobKey.jobKey(job, "monitor-robot-server")), job);
            }
            // the robot's layout brings the plug-in's scripts to app/shell, as the assembly copies them
            Path shell = Files.createDirectories(TestRobot.home().resolve("app/shell"));
            try (Stream<Path> scripts = Files.list(Path.of("002_weaver/src/main/resources/e-monitor-robot/app/shell"))) {
                for (Path script : (Iterable<Path>) scripts::iterator) {
                    Files.copy(script, shell.resolve(script.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }

            new JobCollectServer().execute(null);
            new JobCheckServer().execute(null);

            JSONObject mem = TestRobot.post(SERVER, "getMem", null).getJSONObject("data");
            double usage = mem.getDoubleValue("memUsage");
            assertTrue(usage > 0 && usage < 1, mem.toJSONString());
            assertTrue(mem.getIntValue("maxPid") > 0, mem.toJSONString());
            Path memLog = TestRobot.home().resolve("app/collect/monitor-robot-server/system_mem/system_mem_"
                    + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
            assertTrue(Files.readString(memLog).startsWith("INFO_TIME\tTOTAL_MEM_USAGE"));
            JSONObject threads = TestRobot.post(SERVER, "getThreads", null).getJSONObject("data");
            assertTrue(threads.getIntValue("threads") > 0, threads.toJSONString());
        }

        @Test
        void nightlyArchiveZipsTheAccessLogOfEachNginxAndKeepsTheLog() throws Exception {
            Path logs = Files.createDirectories(tmp.resolve("nginx/logs"));
            Files.writeString(logs.resolve("access.log"), "GET / 200\n");
            registerNginx("nginx-time", tmp.resolve("nginx"));

            new JobNginxLogArchiverByTime().execute(null);

            List<Path> zips = zipsIn(logs);
            assertEquals(1, zips.size());
            try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
                assertEquals("GET / 200\n", new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes()));
            }
            assertEquals("GET / 200\n", Files.readString(logs.resolve("access.log")));
        }

        @Test
        void sizeArchiveRollsOnlyALogOf500MbOrMore() throws Exception {
            Path small = Files.createDirectories(tmp.resolve("small/logs"));
            Files.writeString(small.resolve("access.log"), "GET / 200\n");
            Path big = Files.createDirectories(tmp.resolve("big/logs"));
            try (RandomAccessFile log = new RandomAccessFile(big.resolve("access.log").toFile(), "rw")) {
                log.setLength(500L * 1024 * 1024);
            }
            registerNginx("nginx-small", tmp.resolve("small"));
            registerNginx("nginx-big", tmp.resolve("big"));

            new JobNginxLogArchiverBySize().execute(null);

            assertEquals(0, Files.size(big.resolve("access.log")));
            assertFalse(zipsIn(big).isEmpty());
            assertEquals("GET / 200\n", Files.readString(small.resolve("access.log")));
        }

        @Test
        void sizeArchiveLeavesNginxWritingToTheEmptiedAccessLog() throws Exception {
            Path log = Files.createDirectories(tmp.resolve("big/logs")).resolve("access.log");
            try (RandomAccessFile big = new RandomAccessFile(log.toFile(), "rw")) {
                big.setLength(500L * 1024 * 1024);
            }
            registerNginx("nginx-big", tmp.resolve("big"));

            // nginx holds access.log open for appending while the job rolls it
            try (OutputStream nginx = Files.newOutputStream(log, StandardOpenOption.APPEND)) {
                new JobNginxLogArchiverBySize().execute(null);
                nginx.write("GET /next 200\n".getBytes());
            }

            assertEquals("GET /next 200\n", Files.readString(log));
        }

        @Test
        void arthasKillRunsTheRobotsKillScript() throws Exception {
            Path shell = Files.createDirectories(TestRobot.home().resolve("app/shell"));
            Path mark = tmp.resolve("killed");
            Files.writeString(shell.resolve("arthas_kill.sh"), "echo killed > '" + mark + "'\necho done\n");

            new JobArthasKillServer().execute(null);

            assertEquals("killed", Files.readString(mark).trim());
        }
    }

    /** The plug-in's actions through POST /robot. */
    @Nested
    class Actions {

        @Test
        void doClearDeletesDatedLogsEmptiesCurrentOnesAndKeepsTheRest() throws Exception {
            Path logs = Files.createDirectories(tmp.resolve("svc/logs"));
            Files.writeString(logs.resolve("app-2020-01-01.log"), "old");
            Files.writeString(logs.resolve("server.log"), "current");
            Files.writeString(logs.resolve("notes.txt"), "keep");

            JSONObject answer = TestRobot.post(SERVER, "doClear", Map.of("timeDiff", System.currentTimeMillis() + 86_400_000L,
                    "fileName", "log", "logPath", logs.toString(), "serverName", "svc", "warringClear", "0"));

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertFalse(Files.exists(logs.resolve("app-2020-01-01.log")));
            assertEquals("", Files.readString(logs.resolve("server.log")));
            assertEquals("keep", Files.readString(logs.resolve("notes.txt")));
        }

        @Test
        void modifyConfigWritesTheValueAfterABackupAndRefusesAValueFailingItsCheck() throws Exception {
            Path conf = tmp.resolve("app.properties");
            Files.writeString(conf, "port=8080\n");
            Map<String, Object> params = Map.of("value", "9090", "configMatch", "port", "filePath", conf.toString(),
                    "fileType", 1, "configVerify", "\\d+");

            JSONObject answer = TestRobot.post(SERVER, "modifyConfig", params);

            assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
            assertEquals("9090", TestRobot.post(SERVER, "getConfigValue", Map.of("configMatch", "port",
                    "filePath", conf.toString(), "fileType", 1)).getString("data"));
            try (Stream<Path> backups = Files.list(TestRobot.home().resolve("app/configTmp"))) {
                assertTrue(backups.anyMatch(b -> b.getFileName().toString().contains("app.properties")));
            }

            Map<String, Object> refused = new java.util.HashMap<>(params);
            refused.put("value", "nine");
            assertFalse(TestRobot.post(SERVER, "modifyConfig", refused).getBooleanValue("status"));
            assertEquals("9090", TestRobot.post(SERVER, "getConfigValue", Map.of("configMatch", "port",
                    "filePath", conf.toString(), "fileType", 1)).getString("data"));
        }
    }

    /** HookUtil runs the hook class it is named, with the request and its hookBase64. */
    @Test
    void hookUtilRunsTheNamedUpgradeHook() throws Exception {
        JSONObject request = new JSONObject();
        String key = TestRobot.salt().substring(TestRobot.salt().length() - 16);
        request.put("className", weaver.monitor.robot.core.util.AESCoder.encrypt(RecordingHook.class.getName(), key));
        request.put("hookBase64", "aG9vaw==");

        hotswap.HookUtil.execute(request);

        assertEquals("aG9vaw==", RecordingHook.ran);
    }

    public static class RecordingHook implements hotswap.upgradeHook {
        static String ran;

        @Override
        public void triggerHook(JSONObject jsonObject, String hookBase64) {
            ran = hookBase64;
        }
    }

    /** The actions the platform sends that the plug-in now serves (#30), as their callers send and read them. */
    @Nested
    class PlatformActions {

        private JSONObject post(String action, Object... keysAndValues) throws Exception {
            Map<String, Object> params = new java.util.HashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                params.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return TestRobot.post(SERVER, action, params);
        }

        @Test
        void scriptsAndCommandsAnswerTheirOutputAndAFailedCommandItsMessage() throws Exception {
            Path script = tmp.resolve("check.sh");
            // progress lines go to the page; what follows the separator is the answer
            Files.writeString(script, "echo checking\necho '###[emonitor]###'\necho '{\"status\":\"true\",\"reason\":\"ok\"}'\n");
            JSONObject run = post("EXEC_SCRIPT", "shellPath", "sh##monitor-split##" + script, "execPath", tmp.toString(),
                    "overTime", 15000, "mark", "chmodMigration", "targetPage", "page", "dataType", "");
            assertEquals("true", JSONObject.parseObject(run.getString("data")).getString("status"), run.toJSONString());

            JSONObject command = post("execSystemCommand", "command", "echo one; echo two");
            assertEquals(List.of("one", "two"), command.getJSONArray("data").toJavaList(String.class));
            assertEquals("1", command.getString("status"));
            JSONObject java = post("EXEC_SCRIPT_JAVA", "shellPath", "echo three", "targetMachineIp", "127.0.0.1");
            assertEquals("three", java.getString("data").trim(), java.toJSONString());

            JSONObject missing = post("tcp", "host", "127.0.0.1", "port", "not-a-port", "input", "x");
            assertEquals(0, missing.getIntValue("status"));
        }

        @Test
        void splitJarCheckThatCannotRunForWantOfItsToolsPackageAnswersFailure() throws Exception {
            Files.createFile(Files.createDirectories(tmp.resolve("splitlib")).resolve("a-1.0.jar"));
            JSONObject answer = post("split_test", "jarNames", "[\"a-2.0.jar\"]", "libPath", tmp.resolve("splitlib").toString());
            assertEquals(0, answer.getIntValue("status"), answer.toJSONString());
        }

        /** The env check reads install.conf as the platform uploads it and as the check rewrites it, so a second check runs too. */
        @Test
        void aRepeatedPreCheckChecksTheServiceAgain() throws Exception {
            String own = MigrationUtil.DEST_SCRIPTION;
            MigrationUtil.DEST_SCRIPTION = tmp.toString();
            try {
                Path conf = Files.createDirectories(tmp.resolve("destscript")).resolve("install.conf");
                Files.writeString(conf, "svc" + MigrationUtil.MIGRATION_CONF_SEPARATOR + "8080");
                Path check = Files.writeString(conf.resolveSibling("pre_check.sh"),
                        "echo '###[emonitor]###'\necho '{\"status\":\"false\",\"reason\":\"no jdk\"}'\n");
                for (int run = 1; run <= 2; run++) {
                    JSONObject answer = post("EXEC_SCRIPT_PRECHECK", "shellPath", "sh##monitor-split##" + check, "execPath", tmp.toString(),
                            "overTime", 15000, "mark", "serverEnvcheck", "targetPath", "/data/weaver", "targetPage", "page", "dataType", "");
                    assertEquals("pre check failed", answer.getString("msg"), run + ": " + answer.toJSONString());
                }
                String sep = MigrationUtil.MIGRATION_CONF_SEPARATOR;
                assertTrue(Files.readAllLines(conf).contains("SVC_Port=\"svc" + sep + "8080" + sep + "\""), Files.readString(conf));
            } finally {
                MigrationUtil.DEST_SCRIPTION = own;
            }
        }

        /** Output that no charset reads well is logged as such (an error without exception) and still answered. */
        @Test
        void aCommandWhoseOutputNoCharsetReadsAnswersItsLines() throws Exception {
            JSONObject command = post("execSystemCommand", "command", "printf '\\001\\002\\003\\004\\005\\006\\n'");
            assertEquals("1", command.getString("status"), command.toJSONString());
            assertEquals(List.of("\u0001\u0002\u0003\u0004\u0005\u0006"), command.getJSONArray("data").toJavaList(String.class));
        }

        @Test
        void tcpsAnswersEachPortsReplyAndDiskUsageAPercentage() throws Exception {
            try (java.net.ServerSocket a = new java.net.ServerSocket(0); java.net.ServerSocket b = new java.net.ServerSocket(0)) {
                for (java.net.ServerSocket server : new java.net.ServerSocket[]{a, b}) {
                    new Thread(() -> {
                        try (java.net.Socket socket = server.accept()) {
                            String line = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine();
                            socket.getOutputStream().write((line + "@" + server.getLocalPort() + "\n").getBytes());
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
                JSONObject answer = post("tcps", "host", "127.0.0.1", "ports", "[" + a.getLocalPort() + "," + b.getLocalPort() + "]", "input", "ping");
                assertEquals(1, answer.getIntValue("status"));
                assertEquals("ping@" + b.getLocalPort(), answer.getJSONObject("data").getString(String.valueOf(b.getLocalPort())));
                assertEquals(2, answer.getJSONObject("data").size());
            }
            double usage = post("getDiskUsage", "dirPath", tmp.toString()).getDoubleValue("data");
            assertTrue(usage > 0 && usage < 100, String.valueOf(usage));
        }

        /** A peer that takes the connection and keeps it open: tcps leaves its port out, webSocket answers what came. */
        @Test
        void tcpsAndWebSocketStopWaitingOnAPeerThatKeepsTheConnectionOpen() throws Exception {
            try (java.net.ServerSocket silent = new java.net.ServerSocket(0); java.net.ServerSocket ws = new java.net.ServerSocket(0)) {
                new Thread(() -> {
                    try (java.net.Socket socket = ws.accept()) {
                        socket.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n\r\nhello\n".getBytes());
                        socket.getInputStream().readAllBytes();
                    } catch (Exception ignored) {
                    }
                }).start();
                assertTimeoutPreemptively(java.time.Duration.ofSeconds(100), () -> {
                    JSONObject tcps = post("tcps", "host", "127.0.0.1", "ports", "[" + silent.getLocalPort() + "]", "input", "ping");
                    assertEquals(1, tcps.getIntValue("status"), tcps.toJSONString());
                    assertTrue(tcps.getJSONObject("data").isEmpty(), tcps.toJSONString());
                    JSONObject answer = post("webSocket", "url", "ws://127.0.0.1:" + ws.getLocalPort() + "/chat");
                    assertEquals("hello", answer.getString("data"), answer.toJSONString());
                });
            }
        }

        @Test
        void filesAreUnzippedBackedUpRenamedWrittenAndMeasured() throws Exception {
            Path svc = Files.createDirectories(tmp.resolve("svc/lib"));
            Files.writeString(svc.resolve("a.jar"), "aaa");
            JSONObject copy = post("COPY_DIR", "srcPath", tmp.resolve("svc").toString(),
                    "zipPath", "${monitor.home}/splitServer/package/backup/svc_1.zip", "targetPath", "${monitor.home}/splitServer/package/backup");
            assertEquals(1, copy.getIntValue("status"), copy.toJSONString());
            Path backup = TestRobot.home().resolve("splitServer/package/backup");
            assertEquals("aaa", Files.readString(backup.resolve("svc/lib/a.jar")));
            assertEquals(1, post("UNZIP", "srcPath", backup.resolve("svc_1.zip").toString(), "dest", tmp.resolve("out").toString()).getIntValue("status"));
            assertTrue(Files.exists(tmp.resolve("out/lib/a.jar")));
            JSONObject zipped = post("serviceCompression", "serverDir", tmp.resolve("out").toString(), "serverName", "out_1.zip",
                    "realBakPath", tmp.resolve("bak/out").toString());
            try (ZipFile zip = new ZipFile(zipped.getString("data"))) {
                assertTrue(zip.getEntry("lib/a.jar") != null);
            }
            assertEquals("fileNotExists", post("serviceCompression", "serverDir", tmp.resolve("none").toString(), "serverName", "n.zip",
                    "realBakPath", tmp.resolve("bak").toString()).getString("data"));

            JSONObject sizes = post("getFileSizeBatch", "dirPath", tmp.resolve("out").toString(), "files", "lib/a.jar,../svc_1.zip");
            assertEquals(Map.of("lib/a.jar", 3), sizes.getJSONObject("data").getInnerMap());
            assertTrue(post("listFileLengthGt0", "path", tmp.resolve("out/lib").toString()).getBooleanValue("data"));

            Path node = Files.createDirectories(tmp.resolve("node"));
            assertEquals("ok", post("MigrationRenameFile", "installPath", node.toString(), "dataStr", "20240101120000").getString("data"));
            assertTrue(Files.isDirectory(tmp.resolve("bak_20240101120000_node")));
            assertEquals("failed", post("MigrationRenameFile", "installPath", node.toString(), "dataStr", "x").getString("data"));

            Path java = tmp.resolve("A.java");
            Files.writeString(java, "class A {\n}\n");
            assertEquals("1", post("arthasCreateJavaFileEdit", "filepath", java.toString(), "type", "addByLineNum", "lineNum", 1, "logContent", "int x;").getString("data"));
            assertEquals("行号:1|class A {\n行号:2|int x;\n行号:3|}\n", post("arthasCreateJavaFileEdit", "filepath", java.toString(), "type", "get").getString("data"));

            post("writeFile", "filePath", tmp.resolve("front/.merge-dist/a.js").toString(), "fileContent", "v1", "fileName", "a.js");
            post("writeFile", "filePath", tmp.resolve("front/.merge-dist/a.js").toString(), "fileContent", "v2", "fileName", "a.js");
            assertEquals("v2", Files.readString(tmp.resolve("front/.merge-dist/a.js")));
        }

        @Test
        void jstackSnapshotsAreParsedIntoThePlatformsThreadDumps() throws Exception {
            Path day = Files.createDirectories(tmp.resolve("jstack/20240131"));
            String dump = "\"main\" #1 prio=5 os_prio=0 tid=0x1 nid=0x2 runnable [0x3]\n   java.lang.Thread.State: RUNNABLE\n\tat weaver.A.run(A.java:1)\n\n";
            Files.writeString(day.resolve("thread_100000.log"), dump);
            Files.writeString(day.resolve("thread_110000.log"), dump.replace("main", "worker"));
            Files.writeString(day.resolve("thread_230000.log"), dump.replace("main", "late"));

            JSONObject answer = post("jstackParser", "path", tmp.resolve("jstack").toString(),
                    "startTime", "2024-01-31 09:00:00", "endTime", "2024-01-31 12:00:00");
            List<weaver.monitor.rule.common.warn.ai.util.parser.jstack.ThreadDump> dumps = answer.getJSONArray("data")
                    .toJavaList(weaver.monitor.rule.common.warn.ai.util.parser.jstack.ThreadDump.class);
            assertEquals(2, dumps.size(), answer.toJSONString());
            assertTrue(dumps.stream().allMatch(d -> d.getCaptureTime() != null && d.getThreads().get(0).isWeaverThread()));
            assertTrue(post("getOneStackContent", "dir", tmp.resolve("jstack").toString(), "endTime", "2024-01-31 12:00:00")
                    .getString("data").contains("\"late\""));
        }

        @Test
        void updateConfigReplacesAnOptionsWholeValue() throws Exception {
            Path catalina = tmp.resolve("catalina.sh");
            Files.writeString(catalina, "JAVA_OPTS=\"-Dweaver.framework.registrycenter.address=nacos-old.example:8848 -Xmx2g\"\n");
            assertEquals("true", post("UPDATE_CONFIG", "catalinaPath", catalina.toString(),
                    "value", "-Dweaver.framework.registrycenter.address=nacos-new.example:8848").getString("data"));
            assertEquals("JAVA_OPTS=\"-Dweaver.framework.registrycenter.address=nacos-new.example:8848 -Xmx2g\"\n", Files.readString(catalina));
        }

        @Test
        void monitorConfigValueAnswersTheLinesOfEachCommaJoinedPattern() throws Exception {
            Path catalina = tmp.resolve("catalina.sh");
            Files.writeString(catalina, "#!/bin/sh\nJAVA_HOME=/opt/jdk\nCATALINA_OPTS=\"-Xmx1g\"\nJAVA_OPTS='-Da=1'\n");
            JSONObject values = post("getMonitorConfigValue", "filePath", catalina.toString(),
                    "configMatch", "^JAVA_HOME=.*,^CATALINA_HOME=.*,^CATALINA_OPTS=.*,^JAVA_OPTS=.*");
            assertEquals(List.of("JAVA_HOME=/opt/jdk", "CATALINA_OPTS=\"-Xmx1g\"", "JAVA_OPTS='-Da=1'"),
                    values.getJSONArray("data").toJavaList(String.class), values.toJSONString());
        }

        @Test
        void tomcatXmlAndNginxConfigAreReadAndEdited() throws Exception {
            Path context = tmp.resolve("context.xml");
            Files.writeString(context, "<Context><Resources cachingAllowed=\"true\" cacheMaxSize=\"100000\"/></Context>");
            JSONObject attribute = post("getTomcatXmlAttribute", "contextXmlPath", context.toString(), "tagName", "Resources", "attributeName", "cacheMaxSize");
            assertEquals("获取成功", attribute.getString("msg"));
            assertEquals("100000", attribute.getString("data"));
            Path server = tmp.resolve("server.xml");
            Files.writeString(server, "<Server port=\"8005\" shutdown=\"SHUTDOWN\"><Service/></Server>");
            assertEquals("8005", post("getTomcatXmlTag", "contextXmlPath", server.toString(), "tagName", "Server",
                    "attributeName", "shutdown", "attributeValue", "SHUTDOWN").getString("data"));
            assertFalse("获取成功".equals(post("getTomcatXmlAttribute", "contextXmlPath", tmp.resolve("none.xml").toString(),
                    "tagName", "Resources", "attributeName", "cacheMaxSize").getString("msg")));

            Path conf = tmp.resolve("weapp.conf");
            Files.writeString(conf, "server {\n  access_log logs/access.log main;\n}\n");
            post("editNginxConfig", "nginxConfPath", conf.toString(), "editStatus", false);
            assertEquals("[server {, #access_log logs/access.log main;, }]", post("viewNginxConfig", "nginxConfPath", conf.toString()).getString("data"));
        }

        @Test
        void nginxHotfixStillPatchesABlockAfterOneWithoutItsRewrite() throws Exception {
            Path conf = tmp.resolve("weapp.conf");
            Files.writeString(conf, "location /openserver {\n  proxy_pass http://a;\n}\n"
                    + "location /idewhisk {\n  rewrite ^/idewhisk/(.*)$ /$1 break;\n}\n");

            assertEquals(1, post("NGINX_HOTFIX", "weappPath", conf.toString()).getIntValue("status"));

            assertFalse(Files.readString(conf).contains("rewrite ^/idewhisk/"), Files.readString(conf));
        }

        @Test
        void servicesAreDetectedAndBackupTempsAndHeapDumpsCleared() throws Exception {
            Files.createDirectories(tmp.resolve("e10/e10-server-1/weaver-a/webapps/ROOT/WEB-INF/classes/com/x"));
            Files.createDirectories(tmp.resolve("e10/weaver-im/weaver-b"));
            Files.writeString(tmp.resolve("e10/e10-server-1/weaver-a/webapps/ROOT/WEB-INF/classes/com/x/Sign.class"), "");
            String installPath = tmp.resolve("e10/e10-server-1/weaver-a").toString();
            assertEquals("true", post("registerServerDet", "installPath", installPath, "signClassStr", "com.y.None.class,com.x.Sign.class").getString("data"));
            assertEquals("false", post("registerServerDet", "installPath", installPath, "signClassStr", "com.y.None.class").getString("data"));
            List<String> found = post("unregisteredServerDet", "basePath", tmp.resolve("e10").toString()).getJSONArray("data").toJavaList(String.class);
            assertEquals(List.of("weaver-a", "weaver-b"), found.stream().sorted().collect(Collectors.toList()));
            Path lib = Files.createDirectories(tmp.resolve("sdk/lib"));
            for (String jar : new String[]{"a-1.9.jar", "a-1.10.jar", "b-1.0.jar"}) {
                Files.writeString(lib.resolve(jar), jar);
            }
            assertEquals(List.of("a-1.9.jar"), post("mvLib", "libPath", lib.toString(), "targetPath", tmp.resolve("sdk/old").toString())
                    .getJSONArray("data").toJavaList(String.class));
            assertTrue(Files.exists(tmp.resolve("sdk/old/a-1.9.jar")) && Files.exists(lib.resolve("a-1.10.jar")));

            String temp = "ecology_backup_temp_" + "0123456789abcdef0123456789abcdef";
            Files.createDirectories(tmp.resolve("bak/" + temp + "/x"));
            Files.createDirectories(tmp.resolve("bak/ecology_backup_temp_short"));
            assertEquals(1, post("cleanTempFiles", "bakupPath", tmp.resolve("bak").toString(), "tempDirPrefix", "ecology_backup_temp_").getIntValue("data"));
            assertTrue(Files.exists(tmp.resolve("bak/ecology_backup_temp_short")));

            Path catalina = tmp.resolve("bin/catalina.sh");
            Files.createDirectories(catalina.getParent());
            Files.writeString(catalina, "JAVA_OPTS=\"-Xmx1g -XX:HeapDumpPath=" + tmp.resolve("dumps/heap.hprof") + " -Dx=1\"\n");
            Files.createDirectories(tmp.resolve("dumps"));
            Files.writeString(tmp.resolve("dumps/java_1.hprof"), "dump");
            Files.writeString(tmp.resolve("dumps/keep.log"), "log");
            assertEquals(1, post("deleteDump", "filePath", catalina.toString(), "configMatch", "^JAVA_OPTS=.*").getIntValue("data"));
            assertTrue(Files.exists(tmp.resolve("dumps/keep.log")));
        }

        @Test
        void clearingRunsEachPathsUninstallScriptsAndDeletesWhenAsked() throws Exception {
            Path redis = Files.createDirectories(tmp.resolve("around/redis"));
            Files.writeString(redis.resolve("uninstall.sh"), "touch '" + tmp.resolve("uninstalled") + "'\n");
            Path e10 = Files.createDirectories(tmp.resolve("e10/bin"));
            Files.writeString(e10.resolve("shutdown.sh"), "touch '" + tmp.resolve("stopped") + "'\n");

            JSONObject around = post("CLEAR_AROUND_SERVER", "paths", redis + "," + tmp.resolve("gone") + ",", "physicallyDelete", "false");
            assertTrue(around.getBoolean("data"), around.toJSONString());
            assertTrue(Files.exists(tmp.resolve("uninstalled")));
            assertTrue(post("CLEAR_E10_SERVER", "paths", tmp.resolve("e10") + ",", "physicallyDelete", "false").getBoolean("data"));
            assertTrue(Files.exists(tmp.resolve("stopped")));
        }

        @Test
        void upgradeMiddlewareReplacesTheTomcatKeepingWebappsCatalinaAndPort() throws Exception {
            Path pkg = Files.createDirectories(tmp.resolve("pkg/tomcat/conf"));
            Files.createDirectories(tmp.resolve("pkg/tomcat/bin"));
            Files.writeString(pkg.resolve("server.xml"), "<Server><Connector port=\"6666\"/></Server>");
            Path svc = Files.createDirectories(tmp.resolve("e10/weaver-a/webapps/ROOT"));
            Files.writeString(svc.resolve("index.jsp"), "app");
            Files.createDirectories(tmp.resolve("e10/weaver-a/conf"));
            Files.writeString(tmp.resolve("e10/weaver-a/conf/server.xml"), "<Server><Connector port=\"8123\"/></Server>");
            Files.createDirectories(tmp.resolve("e10/weaver-a/bin"));
            Files.writeString(tmp.resolve("e10/weaver-a/bin/catalina.sh"), "JAVA_OPTS=\"$JAVA_OPTS -Djava.protocol.handler.pkgs=org.apache.catalina.webresources\"\n");
            Path tar = tmp.resolve("e10/tomcat.tar.gz");
            assertEquals(0, new ProcessBuilder("tar", "-czf", tar.toString(), "-C", tmp.resolve("pkg").toString(), "tomcat").start().waitFor());

            JSONObject answer = post("upgradeMiddleware", "installPath", tmp.resolve("e10/weaver-a").toString(), "tomcatFile", tar.toString(),
                    "backupTimestamp", "20250101120000", "ip", "127.0.0.1", "serverName", "weaver-a", "targetId", "page");
            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertEquals("<Server><Connector port=\"8123\"/></Server>", Files.readString(tmp.resolve("e10/weaver-a/conf/server.xml")));
            assertEquals("app", Files.readString(tmp.resolve("e10/weaver-a/webapps/ROOT/index.jsp")));
            assertTrue(Files.readString(tmp.resolve("e10/weaver-a/bin/catalina.sh")).contains("-Dsun.io.useCanonCaches=false"));
            assertTrue(Files.exists(tmp.resolve("e10/tomcat-update-bak/20250101120000/weaver-a/conf/server.xml")));
            assertEquals(0, post("upgradeMiddleware", "installPath", tmp.resolve("e10/none").toString(), "tomcatFile", tar.toString(),
                    "backupTimestamp", "1").getIntValue("status"));
        }

        /** The Windows package: a bad one is refused before the service is touched; install_conf.ps1 takes the old service's settings. */
        @Test
        void upgradeMiddlewareWithTheWindowsPackageChecksItAndFillsInstallConf() throws Exception {
            Path svc = Files.createDirectories(tmp.resolve("e10/weaver-b/webapps/ROOT"));
            Files.writeString(svc.resolve("index.jsp"), "app");
            Files.createDirectories(tmp.resolve("e10/weaver-b/bin"));
            Files.writeString(tmp.resolve("e10/weaver-b/bin/service.bat"), "set JvmMx=4096\r\nset JvmArgs=\"-Da=1\"\r\n");
            Files.createDirectories(tmp.resolve("e10/weaver-b/conf"));
            Files.writeString(tmp.resolve("e10/weaver-b/conf/server.xml"), "<Server><Service><Connector port=\"8124\"/></Service></Server>");
            Path pkg = Files.createDirectories(tmp.resolve("winpkg"));
            Files.writeString(pkg.resolve("install_conf.ps1"), "$INSTALL_PORT = 8080\n$XMX=1024\n$XMS=256\n$JVM_ARGS=\"\"\n");
            cn.hutool.core.util.ZipUtil.zip(pkg.toString(), tmp.resolve("e10/bad.zip").toString());
            JSONObject refused = post("upgradeMiddleware", "installPath", tmp.resolve("e10/weaver-b").toString(),
                    "tomcatFile", tmp.resolve("e10/bad.zip").toString(), "backupTimestamp", "1", "serverName", "weaver-b");
            assertEquals(0, refused.getIntValue("status"));
            assertTrue(refused.getString("data").contains("apache-tomcat-*.zip"), refused.toJSONString());
            assertTrue(Files.exists(svc.resolve("index.jsp")));

            Files.writeString(pkg.resolve("TomcatInstall.ps1"), "");
            Files.writeString(pkg.resolve("apache-tomcat-9.0.98-windows-x64.zip"), "zip");
            cn.hutool.core.util.ZipUtil.zip(pkg.toString(), tmp.resolve("e10/win.zip").toString());
            post("upgradeMiddleware", "installPath", tmp.resolve("e10/weaver-b").toString(), "tomcatFile", tmp.resolve("e10/win.zip").toString(),
                    "backupTimestamp", "2", "serverName", "weaver-b", "xms", "512", "jdkHome", "/opt/jdk");
            String conf = Files.readString(tmp.resolve("e10/tomcat-update-win-2/install_conf.ps1"));
            assertTrue(conf.contains("$INSTALL_PORT = 8124\n$XMX=4096\n$XMS=512\n$JVM_ARGS=\"-Da=1\""), conf);
            assertTrue(Files.exists(tmp.resolve("e10/tomcat-update-win-2/weaver-b.war")));
            assertTrue(Files.exists(tmp.resolve("e10/tomcat-update-bak/2/weaver-b/webapps/ROOT/index.jsp")));
        }

        @Test
        void frontResourcesArePackedReplacedJarsBackedUpAndTheJstackSwitchKept() throws Exception {
            Files.createDirectories(tmp.resolve("front/static"));
            Files.writeString(tmp.resolve("front/static/a.js"), "var a;");
            JSONObject packed = post("compressFrontResource", "dirPath", tmp.resolve("front").toString(), "fileType", "js",
                    "files", "static/a.js?v=1a2b3c4d,static/none.js?v=00000000", "packName", "17.js", "pageHash", "h1");
            String pack = Files.readString(tmp.resolve("front/build/.merge-dist/h1/js/17.js"));
            assertTrue(pack.startsWith("/*static/a.js?v=1a2b3c4d*/\nvar a;\nif (window.webpackIntercepter"), packed.toJSONString() + pack);
            assertTrue(pack.contains("\"/build/.merge-dist/h1/js/17.js\", [\"/static/a.js?v=1a2b3c4d\", \"/static/none.js?v=00000000\"]"), pack);
            assertEquals(0, post("compressFrontResource", "dirPath", tmp.resolve("front").toString(), "fileType", "..",
                    "files", "static/a.js", "packName", "..", "pageHash", "h1").getIntValue("status"));

            Files.writeString(tmp.resolve("front/sdk-1.0.jar"), "jar");
            assertTrue(post("backupAndDelFile", "filePath", tmp.resolve("front/sdk-1.0.jar").toString()).getBooleanValue("data"));
            assertEquals("jar", Files.readString(TestRobot.home().resolve("app/fusionServer/backup/sdk/sdk-1.0.jar")));
            assertFalse(Files.exists(tmp.resolve("front/sdk-1.0.jar")));

            post("changeJstackOpen", "jstackOpen", "0");
            assertEquals("0", weaver.monitor.robot.core.util.PropUtil.getProperties(new java.io.File(
                    weaver.monitor.robot.core.util.RuntimeUtil.getAppConfPath(), "jstackLog.properties")).getProperty("jstackOpen"));
        }
    }
}
