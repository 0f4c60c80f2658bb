package weaver.monitor.robot.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weaver.monitor.robot.TestRobot;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.MachineInfo;
import weaver.monitor.robot.core.entity.ServerInfo;

/**
 * The e-monitor-robot-upgrade plug-in as the upgrade centre drives it: each step a signed POST
 * /robot that EUpgradeController routes to UpBatchController or CloudUpgradeController, on a
 * service installed under a temp dir and a patch zip the test makes.
 */
class UpgradePluginTest {

    private static final String UPGRADE = "e-monitor-robot-upgrade";

    @TempDir
    Path tmp;

    @BeforeAll
    static void loadPlugin() throws Exception {
        TestRobot.plugin(UPGRADE);
    }

    private static JSONObject post(String action, Map<String, Object> params) throws Exception {
        return TestRobot.post(UPGRADE, action, params);
    }

    /** The parameters of one step of task taskId on the micro service serverId installed at install. */
    private static Map<String, Object> step(String taskId, String serverId, Path install, String project) {
        JSONObject server = new JSONObject();
        server.put("serverId", serverId);
        server.put("installPath", install.toString());
        server.put("projectName", project);
        server.put("serverName", project);
        server.put("serverType", "E10_MICRO");
        server.put("showName", project);
        server.put("serverPort", "8080");
        server.put("ip", "127.0.0.1");
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        params.put("serverId", serverId);
        params.put("upServerInfo", server.toJSONString());
        params.put("targetPage", "upgrade");
        params.put("index", 1);
        params.put("total", 1);
        params.put("percent", 0.5);
        params.put("currentBatch", 1);
        params.put("totalBatch", 1);
        return params;
    }

    private static Map<String, Object> with(Map<String, Object> params, Object... more) {
        Map<String, Object> all = new HashMap<>(params);
        for (int i = 0; i < more.length; i += 2) {
            all.put((String) more[i], more[i + 1]);
        }
        return all;
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** A zip of the given entry -> text, with an entry for each folder on the way. */
    private static void zip(Path zip, Map<String, String> entries) throws Exception {
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            java.util.Set<String> dirs = new java.util.HashSet<>();
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                String name = entry.getKey();
                for (int i = name.indexOf('/'); i > 0; i = name.indexOf('/', i + 1)) {
                    if (dirs.add(name.substring(0, i + 1))) {
                        out.putNextEntry(new ZipEntry(name.substring(0, i + 1)));
                        out.closeEntry();
                    }
                }
                out.putNextEntry(new ZipEntry(name));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    /** The upgrade steps on a node. */
    @Nested
    class UpgradeSteps {

        @Test
        void patchZipIsUnzippedTheServiceBackedUpAndOverwritten() throws Exception {
            Path install = tmp.resolve("demo");
            Path conf = install.resolve("webapps/ROOT/WEB-INF/classes/app.properties");
            write(conf, "v=1\n");
            Map<String, Object> step = step("task-b16", "srv-b16", install, "weaver-demo");

            JSONObject check = post("checkrobotstatus", step);
            assertEquals(1, check.getIntValue("status"), check.toJSONString());
            Path patch = Path.of(check.getString("uploadPackagePath"), "patch-b16.zip");
            // installed 1.2.1, the package brings 1.2.4: the packages between are missing
            write(install.resolve("version/weaver-demo_1.2.1.txt"), "");
            assertEquals("1.2.2,1.2.3,", post("skippackagecheck", with(step, "currentUpgradeVersion", "1.2.4,"))
                    .getString("skipVersionInfo"));
            zip(patch, Map.of("ecology/weaver-demo/webapps/ROOT/WEB-INF/classes/app.properties", "v=2\n",
                    "ecology/weaver-demo/webapps/ROOT/WEB-INF/classes/added.properties", "a=1\n"));

            JSONObject unzip = post("unzippackage", with(step, "pgCode", "pg1", "zipPgName", "patch-b16.zip",
                    "zipPgSize", Files.size(patch), "needUnzipPublic", "0", "checkNeedRestartServer", "1"));
            assertEquals(1, unzip.getIntValue("status"), unzip.toJSONString());
            assertEquals("1", unzip.getString("needRestartServer"));

            JSONObject bak = post("bakfiles", with(step, "bakupDirName", "bak-b16"));
            assertEquals(1, bak.getIntValue("status"), bak.toJSONString());

            JSONObject overwrite = post("overwritefile", step);
            assertEquals(1, overwrite.getIntValue("status"), overwrite.toJSONString());
            assertEquals("v=2\n", Files.readString(conf));
            assertEquals("a=1\n", Files.readString(conf.resolveSibling("added.properties")));
            Path backup = TestRobot.home().resolve("versionupgrade/bakRecord/weaver-demo/bak-b16/webapps/ROOT/WEB-INF/classes/app.properties");
            assertEquals("v=1\n", Files.readString(backup));
            String versions = post("versionExport", Map.of("installPath", install.toString())).getString("data");
            assertTrue(versions.contains("/WEB-INF/classes/app.properties") && versions.contains(DigestUtils.md5Hex("v=2\n")), versions);
        }

        @Test
        void announcedPackageCountsOnlyAtItsLengthAndStraysAreRemoved() throws Exception {
            Path upload = Path.of(post("checkrobotstatus", null).getString("uploadPackagePath"));
            write(upload.resolve("patch-pg.wes"), "12345");
            write(upload.resolve("stray.zip"), "x");

            assertEquals("1", post("checkpgexsit", Map.of("pgName", "patch-pg.wes", "pgLength", 5)).getString("pgExsit"));
            assertFalse(Files.exists(upload.resolve("stray.zip")));

            assertEquals("0", post("checkpgexsit", Map.of("pgName", "patch-pg.wes", "pgLength", 6)).getString("pgExsit"));
            assertFalse(Files.exists(upload.resolve("patch-pg.wes")));
        }

        @Test
        void stepsRefuseAServerWithoutItsProcessAnotherRunningTaskAndABackupOutsideTheRecords() throws Exception {
            Path install = tmp.resolve("demo");
            Files.createDirectories(install);
            Map<String, Object> step = step("task-a", "srv-rules", install, "weaver-demo");

            JSONObject lost = post("unzippackage", with(step, "zipPgName", "none.zip"));
            assertEquals(0, lost.getIntValue("status"));
            assertTrue(lost.getString("message").contains("丢失"), lost.toJSONString());

            assertEquals(1, post("checkrobotstatus", step).getIntValue("status"));
            JSONObject escape = post("bakfiles", with(step, "bakupDirName", "../../escape"));
            assertEquals(0, escape.getIntValue("status"), escape.toJSONString());
            assertFalse(Files.exists(TestRobot.home().resolve("versionupgrade/escape")));

            // unzipping a package that never came still puts the process at that step
            assertEquals(0, post("unzippackage", with(step, "zipPgName", "none.zip")).getIntValue("status"));
            JSONObject busy = post("checkrobotstatus", with(step, "taskId", "task-b"));
            assertEquals(0, busy.getIntValue("status"), busy.toJSONString());

            assertEquals(1, post("clearUpTask", step).getIntValue("status"));
            assertEquals(1, post("checkrobotstatus", with(step, "taskId", "task-b")).getIntValue("status"));
        }
    }

    /** File and backup housekeeping. */
    @Nested
    class Housekeeping {

        @Test
        void restoreBacksUpTheCurrentVersionThenPutsBackTheBackupAndRefillsItsJars() throws Exception {
            Path install = tmp.resolve("svc");
            write(install.resolve("webapps/ROOT/index.jsp"), "new");
            write(install.resolve("webapps/ROOT/WEB-INF/lib/new.jar"), "new jar");
            Path bak = tmp.resolve("bak");
            write(bak.resolve("webapps/ROOT/index.jsp"), "old");
            write(bak.resolve("webapps/ROOT/WEB-INF/lib/lib.txt"), "old.jar==7==0\n");
            write(TestRobot.home().resolve("versionupgrade/bakRecord/AUTOBAK_COMMON/lib/old.jar"), "old jar");

            JSONObject answer = post("restoreBakupFile", Map.of("bakPath", bak.toString(), "serverInstallPath", install.toString(),
                    "projectName", "weaver-svc", "simpleUUID", "u17", "targetPage", "restore"));

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertEquals("old", Files.readString(install.resolve("webapps/ROOT/index.jsp")));
            assertEquals("old jar", Files.readString(install.resolve("webapps/ROOT/WEB-INF/lib/old.jar")));
            assertFalse(Files.exists(install.resolve("webapps/ROOT/WEB-INF/lib/lib.txt")));
            try (Stream<Path> records = Files.list(TestRobot.home().resolve("versionupgrade/bakRecord/weaver-svc"))) {
                Path record = records.filter(r -> r.getFileName().toString().endsWith("_u17")).findFirst().orElseThrow();
                assertEquals("new", Files.readString(record.resolve("webapps/ROOT/index.jsp")));
            }
        }

        @Test
        void restoreKeepsTheDataFoldersTheBackupLeavesOut() throws Exception {
            Path install = tmp.resolve("svc");
            Path data = install.resolve("webapps/ROOT/WEB-INF/classes/data/form.xml");
            write(data, "saved");
            Path bak = tmp.resolve("bak");
            write(bak.resolve("webapps/ROOT/index.jsp"), "old");
            write(bak.resolve("webapps/ROOT/WEB-INF/lib/lib.txt"), "");

            JSONObject answer = post("restoreBakupFile", Map.of("bakPath", bak.toString(), "serverInstallPath", install.toString(),
                    "projectName", "weaver-data", "simpleUUID", "u17d", "targetPage", "restore"));

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertEquals("old", Files.readString(install.resolve("webapps/ROOT/index.jsp")));
            assertEquals("saved", Files.readString(data));
        }

        @Test
        void theBackupTakenBeforeARestoreRestoresItsPagesAndJars() throws Exception {
            Path install = tmp.resolve("svc");
            write(install.resolve("webapps/ROOT/index.jsp"), "new");
            write(install.resolve("webapps/ROOT/WEB-INF/lib/again.jar"), "again jar");
            Path bak = tmp.resolve("bak");
            write(bak.resolve("webapps/ROOT/index.jsp"), "old");
            write(bak.resolve("webapps/ROOT/WEB-INF/lib/lib.txt"), "");
            Map<String, Object> restore = Map.of("serverInstallPath", install.toString(), "projectName", "weaver-again",
                    "targetPage", "restore");
            JSONObject first = post("restoreBakupFile", with(restore, "bakPath", bak.toString(), "simpleUUID", "u17a"));
            assertEquals(1, first.getIntValue("status"), first.toJSONString());
            assertFalse(Files.exists(install.resolve("webapps/ROOT/WEB-INF/lib/again.jar")));
            Path record;
            try (Stream<Path> records = Files.list(TestRobot.home().resolve("versionupgrade/bakRecord/weaver-again"))) {
                record = records.filter(r -> r.getFileName().toString().endsWith("_u17a")).findFirst().orElseThrow();
            }

            JSONObject back = post("restoreBakupFile", with(restore, "bakPath", record.toString(), "simpleUUID", "u17b"));

            assertEquals(1, back.getIntValue("status"), back.toJSONString());
            assertEquals("new", Files.readString(install.resolve("webapps/ROOT/index.jsp")));
            assertEquals("again jar", Files.readString(install.resolve("webapps/ROOT/WEB-INF/lib/again.jar")));
        }

        @Test
        void backupSpaceIsFreedOldestBatchFirstOnlyUntilTheNextBackupFits() throws Exception {
            Path backups = tmp.resolve("backups");
            for (String file : new String[]{"svcA/svcA_20240101.zip", "svcB/svcB_20240101.zip", "svcA/svcA_20240201.zip",
                    "svcB/svcB_20240301.zip"}) {
                write(backups.resolve(file), "x".repeat(1024));
            }

            JSONObject answer = post("cleanupBackupSpace", Map.of("bakupPath", backups.toString(),
                    "maxOccupiedSpaceKb", "3", "totalNeedBackupSpace", "1"));

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertFalse(Files.exists(backups.resolve("svcA/svcA_20240101.zip")));
            assertFalse(Files.exists(backups.resolve("svcB/svcB_20240101.zip")));
            assertTrue(Files.exists(backups.resolve("svcA/svcA_20240201.zip")));
            assertTrue(Files.exists(backups.resolve("svcB/svcB_20240301.zip")));
        }

        @Test
        void patchTextFileReplacesAfterABackupAndLeavesAnUnchangedFileAlone() throws Exception {
            Path file = tmp.resolve("conf/app.yml");
            write(file, "url: http://old\n");
            String replacements = "[{\"from\":\"http://old\",\"to\":\"http://new\"}]";

            JSONObject patched = post("patchTextFileWithBackup", Map.of("filePath", file.toString(),
                    "replacements", replacements, "skipIfUnchanged", "1"));
            assertEquals(1, patched.getIntValue("status"), patched.toJSONString());
            assertEquals("url: http://new\n", Files.readString(file));
            assertEquals("url: http://old\n", Files.readString(Path.of(JSONObject.parseObject(patched.getString("data")).getString("backupPath"))));

            JSONObject again = post("patchTextFileWithBackup", Map.of("filePath", file.toString(),
                    "replacements", replacements, "skipIfUnchanged", "1"));
            assertFalse(JSONObject.parseObject(again.getString("data")).getBooleanValue("changed"));
            try (Stream<Path> files = Files.list(file.getParent())) {
                assertEquals(1, files.filter(f -> f.getFileName().toString().endsWith(".bak")).count());
            }
        }

        @Test
        void listsMovesAndDeletesFiles() throws Exception {
            write(tmp.resolve("from/a.sql"), "select 1;");
            write(tmp.resolve("from/b.txt"), "b");

            JSONObject list = post("getFileList", Map.of("fromDir", tmp.resolve("from").toString(), "fileType", ".sql", "justName", "1"));
            assertEquals("[\"a.sql\"]", list.getString("data"));

            assertEquals(1, post("moveFile", Map.of("fromFile", tmp.resolve("from/a.sql").toString(),
                    "toFile", tmp.resolve("to/a.sql").toString())).getIntValue("status"));
            assertEquals("select 1;", Files.readString(tmp.resolve("to/a.sql")));
            assertFalse(Files.exists(tmp.resolve("from/a.sql")));

            post("deleteFile", Map.of("deleteFilePath", tmp.resolve("from").toString()));
            assertFalse(Files.exists(tmp.resolve("from")));
        }
    }

    /** Nginx edits. */
    @Nested
    class Nginx {

        private static final String WEAPP = "server {\n    listen 80;\n    location / { root /web; }\n}\n"
                + "server {\n    listen 9081;\n    location / { root /admin; }\n}\n";

        @Test
        void maintenanceModeRedirectsAllButTheAdminServerAndIsUndoneFromItsBackup() throws Exception {
            Path install = tmp.resolve("nginx/build");
            Files.createDirectories(install);
            Path weapp = tmp.resolve("nginx/conf.d/weapp.conf");
            write(weapp, WEAPP);
            // no task: the maintenance switch is not a step of an upgrade process
            Map<String, Object> server = step("task-b18", "srv-b18", install, "build");
            server.remove("taskId");

            JSONObject on = post("changeNginxConfig", with(server, "maintenanceEnable", "1", "configId", "c18",
                    "configContent", "http://maintain.example/"));
            assertEquals(1, on.getIntValue("status"), on.toJSONString());
            String edited = Files.readString(weapp);
            assertTrue(edited.contains("return 302 http://maintain.example/;") && !edited.contains("root /web;"), edited);
            assertTrue(edited.contains("listen 9081;\n    location / { root /admin; }"), edited);

            JSONObject refused = post("changeNginxConfig", with(server, "maintenanceEnable", "0", "configId", "../../c18"));
            assertEquals(0, refused.getIntValue("status"), refused.toJSONString());

            assertEquals(1, post("changeNginxConfig", with(server, "maintenanceEnable", "0", "configId", "c18")).getIntValue("status"));
            assertEquals(WEAPP, Files.readString(weapp));
        }

        @Test
        void maintenanceModeLeavesTheUpstreamBlockOfTheConfigIntact() throws Exception {
            Path install = tmp.resolve("nginx/build");
            Files.createDirectories(install);
            Path weapp = tmp.resolve("nginx/conf.d/weapp.conf");
            String upstream = "upstream gateway {\n    server 127.0.0.1:10600;\n}\n";
            write(weapp, upstream + WEAPP);
            Map<String, Object> server = step("task-up", "srv-up", install, "build");
            server.remove("taskId");

            JSONObject on = post("changeNginxConfig", with(server, "maintenanceEnable", "1", "configId", "c-up",
                    "configContent", "http://maintain.example/"));

            assertEquals(1, on.getIntValue("status"), on.toJSONString());
            String edited = Files.readString(weapp);
            assertTrue(edited.startsWith(upstream + "server {"), edited);
            assertTrue(edited.contains("return 302 http://maintain.example/;") && !edited.contains("root /web;"), edited);
            assertTrue(edited.contains("listen 9081;\n    location / { root /admin; }"), edited);
        }

        @Test
        void addNginxConfigAddsTheCusappRouteAfterTheLastLocationOnce() throws Exception {
            Path install = tmp.resolve("nginx/build");
            Files.createDirectories(install);
            Path front = tmp.resolve("nginx/conf.d/front.conf");
            write(front, "server {\n    listen 80;\n    location / {\n        root /web;\n    }\n}\n");
            Map<String, Object> server = step("task-add", "srv-add", install, "build");
            server.remove("taskId");

            assertEquals(1, post("addNginxConfig", server).getIntValue("status"));
            String added = Files.readString(front);
            assertTrue(added.indexOf("location /mobile/analyze {") > added.indexOf("root /web;"), added);
            assertTrue(added.contains("root " + install + "/cusapp;"), added);

            assertEquals(1, post("addNginxConfig", server).getIntValue("status"));
            assertEquals(added, Files.readString(front));
            try (Stream<Path> files = Files.list(front.getParent())) {
                assertEquals(1, files.filter(f -> f.getFileName().toString().startsWith("front.conf.bak_")).count());
            }
        }

        @Test
        void frontTriggerRewritesTheBuildAndRollsItBack() throws Exception {
            Path build = tmp.resolve("web/nginx/build");
            Path index = build.resolve("pc/index.html");
            String page = "<html><head><title>Old</title></head><body></body></html>";
            write(index, page);
            Map<String, Object> config = Map.of("baseProjectPath", build.toString(), "installPath", tmp.resolve("web/nginx").toString(),
                    "fileTypes", "html", "title", "New");

            JSONObject trigger = post("triggerTask", config);
            assertTrue(trigger.getBooleanValue("status"), trigger.toJSONString());
            assertTrue(Files.readString(index).contains("<title>New</title>"), Files.readString(index));
            assertEquals("1", post("triggerTaskState", config).getString("state"));

            assertTrue(post("triggerTaskrollBack", config).getBooleanValue("status"));
            assertTrue(Files.readString(index).contains("<title>Old</title>"), Files.readString(index));
            assertEquals("3", post("triggerTaskState", config).getString("state"));
        }

        @Test
        void syncWritesNewLocationsIntoTheBusinessServerAfterABackup() throws Exception {
            Path conf = tmp.resolve("nginx.conf");
            String old = "http {\n    server {\n        listen 80;\n        location /api {\n            proxy_pass http://old;\n        }\n    }\n}\n";
            write(conf, old);

            JSONObject answer = post("syncNginxConfig", Map.of("ngConfigPath", conf.toString(), "installPath", tmp.toString(),
                    "nginxConfigContent", "location /api {\n    proxy_pass http://new;\n}"));

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            String synced = Files.readString(conf);
            assertTrue(synced.contains("proxy_pass http://new;") && !synced.contains("http://old"), synced);
            try (Stream<Path> files = Files.list(tmp)) {
                Path backup = files.filter(f -> f.getFileName().toString().matches("nginx\\.conf-\\d{14}\\.bak")).findFirst().orElseThrow();
                assertEquals(old, Files.readString(backup));
            }
        }
    }

    /** scanMD5 answers the md5 of each file of each folder asked. */
    @Test
    void scanMd5AnswersEachFoldersFilesAndRefusesAMissingFolder() throws Exception {
        write(tmp.resolve("a/WEB-INF/x.jsp"), "x");
        write(tmp.resolve("a/up.sql"), "select 1");
        write(tmp.resolve("b/y.jsp"), "y");

        JSONObject answer = post("scanMD5", Map.of("scanPaths", tmp.resolve("a") + "," + tmp.resolve("b")));

        assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
        JSONObject data = JSONObject.parseObject(answer.getString("data"));
        assertEquals("[{\"filePath\":\"/WEB-INF/x.jsp\",\"md5\":\"" + DigestUtils.md5Hex("x") + "\"}]",
                data.getJSONArray(tmp.resolve("a").toString()).toJSONString());
        assertEquals(DigestUtils.md5Hex("y"), data.getJSONArray(tmp.resolve("b").toString()).getJSONObject(0).getString("md5"));
        assertEquals(0, post("scanMD5", Map.of("scanPaths", tmp.resolve("none").toString())).getIntValue("status"));
    }

    /** Cloud upgrade on a node. */
    @Nested
    class Cloud {

        @Test
        void cloudBackupUnpacksThePackageAndKeepsTheFilesItWillReplace() throws Exception {
            Path install = tmp.resolve("cloudsvc");
            write(install.resolve("webapps/ROOT/a.jsp"), "old");
            ServerInfo info = new ServerInfo("srv-b19");
            info.setServertype("E10_MICRO");
            info.setServerName("weaver-cloud");
            info.setServerport("8080");
            info.setServerDir(install.toString());
            info.setInstallPath(install.toString());
            info.setMachineInfo(new MachineInfo("127.0.0.1"));
            ServerInfoManager.getInstance().putServerInfo(info);
            try {
                JSONObject check = post("cloudCheckRobotStatus", null);
                assertEquals(1, check.getIntValue("status"), check.toJSONString());
                zip(Path.of(check.getString("uploadPackagePath"), "weaver-cloud.zip"),
                        Map.of("webapps/ROOT/a.jsp", "new", "webapps/ROOT/b.jsp", "added"));

                JSONObject refused = post("cloudBakFile", Map.of("serverId", "srv-b19", "serverName", "../weaver-cloud", "needbakcupdata", "0"));
                assertEquals(0, refused.getIntValue("status"), refused.toJSONString());

                JSONObject bak = post("cloudBakFile", Map.of("serverId", "srv-b19", "serverName", "weaver-cloud", "needbakcupdata", "0"));

                assertEquals(1, bak.getIntValue("status"), bak.toJSONString());
                Path kept = install.resolve("cloudversionupgrade/cloudbakuptemp/weaver-cloud");
                assertEquals("old", Files.readString(kept.resolve("webapps/ROOT/a.jsp")));
                assertTrue(Files.readString(kept.resolve("upgradeAddList.txt")).contains("b.jsp"));
                assertEquals("new", Files.readString(install.resolve("cloudversionupgrade/unziptemp/weaver-cloud/webapps/ROOT/a.jsp")));
            } finally {
                ServerInfoManager.getInstance().removeServerInfo("srv-b19");
            }
        }

        @Test
        void anUnknownCloudActionIsRefused() throws Exception {
            JSONObject answer = post("cloudNoSuchStep", null);
            assertEquals(0, answer.getIntValue("status"), answer.toJSONString());
        }
    }
}
