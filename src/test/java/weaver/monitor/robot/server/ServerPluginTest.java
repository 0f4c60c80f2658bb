package weaver.monitor.robot.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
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

    /** B6: ServerInit's five jobs. */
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
        void arthasKillRunsTheRobotsKillScript() throws Exception {
            Path shell = Files.createDirectories(TestRobot.home().resolve("app/shell"));
            Path mark = tmp.resolve("killed");
            Files.writeString(shell.resolve("arthas_kill.sh"), "echo killed > '" + mark + "'\necho done\n");

            new JobArthasKillServer().execute(null);

            assertEquals("killed", Files.readString(mark).trim());
        }
    }

    /** B7: the plug-in's actions through POST /robot. */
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
}
