package weaver.monitor.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import weaver.monitor.TestPlatform;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudMessage;
import weaver.monitor.cloudupgrade.services.CloudSqlUpgradeStatus;
import weaver.monitor.cloudupgrade.util.CloudTaskManager;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.netty.handler.WebSocketMsgHandler;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.upgrade.domain.EnvInfoVO;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.ScanRealTimeFileUtil;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.PropUtil;

/**
 * The upgrade centre of the platform ({@link TestPlatform}): its screens through UIController at
 * /cp/emonitorUp_*, spec_process and cloud*, its two rules of rule-ui loaded by the rule host, and
 * its netty handler, on rows and files that the tests make. The platform machine is 127.0.0.1.
 */
class UpgradeCentreTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    static JdbcTemplate jdbc;

    @BeforeAll
    static void startPlatform() throws Exception {
        // rule-ui's own blocks of the two upgrade-centre rules, as the rule host reads them
        Path ruleUi;
        try (Stream<Path> parts = Files.list(Path.of("."))) {
            ruleUi = parts.map(p -> p.resolve("src/main/resources/e-monitor/app/scanned/rules/rule-ui_3.0.1-SNAPSHOT/rule.properties"))
                    .filter(Files::isRegularFile).findFirst().orElseThrow();
        }
        String blocks = Files.readAllLines(ruleUi).stream()
                .filter(l -> l.startsWith("weaver.monitor.rule.common.ClearBakRecord.")
                        || l.startsWith("weaver.monitor.rule.common.CloudDelHistoryPackageSchedule."))
                .collect(Collectors.joining("\n"));
        TestPlatform.cluster("rule-ui_3.0.1-SNAPSHOT", "id=rule-ui\nversion=3.0.1-SNAPSHOT\nstatus=1\n" + blocks + "\n");
        TestPlatform.home();
        jdbc = TestPlatform.jdbc();
        jdbc.update("insert into machine_info (id, ip, enable) values ('m1', '127.0.0.1', '1')");
        jdbc.update("insert into monitoragent (id, ip, machine_id) values ('1', '127.0.0.1', 'm1')");
        jdbc.update("insert into server_info (id, server_name, machine_id, server_dir, install_path, servertype, serverport)"
                + " values ('s-eb', 'ebuilder-installer-service', 'm1', '/opt/eb', '/opt/eb', 'E10_MICRO', '8001')");
        // the upgrade centre's first request sets up its tool (and its tables)
        assertEquals(1, data(post("emonitorUp_upcenter_getEnvType.json", Map.of())).getIntValue("status"));
    }

    private static JSONObject post(String operation, Map<String, Object> body) throws Exception {
        return TestPlatform.post(operation, body);
    }

    private static JSONObject data(JSONObject answer) {
        return answer.getJSONObject("data");
    }

    @Nested
    class SpecProcess {

        @Test
        void specialServiceGetsOneServerRowClonedFromTheInstaller() throws Exception {
            jdbc.update("insert into micro_server (id, server_name, project_type, package_name, deleted)"
                    + " values ('ms-special', 'weaver-special-x', 'special', 'weaver-special-x-pack', 0)");

            JSONObject answer = data(post("spec_process.json", Map.of("serverName", "weaver-special-x")));
            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertEquals(1, data(post("spec_process.json", Map.of("serverName", "weaver-special-x"))).getIntValue("status"));

            List<Map<String, Object>> rows = jdbc.queryForList("select * from server_info_extra where server_name = 'weaver-special-x' and enable = '1'");
            assertEquals(1, rows.size(), rows.toString());
            assertEquals("s-eb", rows.get(0).get("from_server_id"));
            assertEquals("m1", rows.get(0).get("machine_id"));
            assertEquals("special", rows.get(0).get("project_type"));
            assertEquals("weaver-special-x-pack", rows.get(0).get("package_name"));
        }

        @Test
        void refusesAServiceThatIsNotSpecial() throws Exception {
            jdbc.update("insert into micro_server (id, server_name, project_type, package_name, deleted)"
                    + " values ('ms-plain', 'weaver-plain', 'standard', 'weaver-plain-pack', 0)");

            JSONObject answer = data(post("spec_process.json", Map.of("serverName", "weaver-plain")));

            assertEquals(0, answer.getIntValue("status"));
            assertTrue(answer.getString("message").contains("not special server"), answer.toJSONString());
            assertEquals(0, jdbc.queryForObject("select count(*) from server_info_extra where server_name = 'weaver-plain'", Integer.class));
        }
    }

    @Nested
    class Records {

        @Test
        void executeSqlHistoryPagesTheMatchingUpgradeScriptsNewestFirst() throws Exception {
            String insert = "insert into up_sqlexecutelog (id, sqlfilename, server_name, db_name, sqlfilepath, task_id, err_count, skip_count, exectime, deleted)"
                    + " values (?, ?, 'weaver-hr', 'ecology', ?, 't1', ?, 0, ?, 0)";
            jdbc.update(insert, 1, "hr_v1.sql", "/up/hr_v1.sql", 0, "2026-01-01 10:00:00");
            jdbc.update(insert, 2, "hr_v2.sql", "/up/hr_v2.sql", 3, "2026-01-02 10:00:00");
            jdbc.update(insert, 3, "crm_v1.sql", "/up/crm_v1.sql", 0, "2026-01-03 10:00:00");

            JSONObject answer = data(post("emonitorUp_upcenter_getExecuteSqlHistory.json",
                    Map.of("sqlFileName", "hr_", "currentPage", "1", "pageSize", "10")));

            assertEquals(2, answer.getIntValue("total"), answer.toJSONString());
            JSONArray records = answer.getJSONArray("records");
            assertEquals("hr_v2.sql", records.getJSONObject(0).getString("sqlFileName"));
            assertFalse(records.getJSONObject(0).getBooleanValue("isAllExecute"));
            assertEquals("升级", records.getJSONObject(1).getString("type"));
        }

        @Test
        void withoutMatchingUpgradeScriptsTheInstallScriptsAreListed() throws Exception {
            jdbc.update("insert into sql_file_log (id, sql_file_name, sql_file_path, task_id, db_name, status, create_time, deleted)"
                    + " values ('i1', 'install_base.sql', '/inst/install_base.sql', 'it1', 'ecology', 1, '2026-01-04 10:00:00', 0)");

            JSONObject answer = data(post("emonitorUp_upcenter_getExecuteSqlHistory.json",
                    Map.of("sqlFileName", "install_base", "currentPage", "1", "pageSize", "10")));

            assertEquals(1, answer.getIntValue("total"), answer.toJSONString());
            JSONObject record = answer.getJSONArray("records").getJSONObject(0);
            assertEquals("安装", record.getString("type"));
            assertEquals("/inst/install_base.sql", record.getString("sqlFilePath"));
        }

        @Test
        void historyPackageWhoseFileNoLongerHasItsRecordedSizeIsNotOffered() throws Exception {
            Path history = Files.createDirectories(Path.of(GCONSTUClient.historyPackage_master));
            Files.writeString(history.resolve("hp_whole.wes"), "whole");
            Files.writeString(history.resolve("hp_cut.wes"), "cut");
            String insert = "insert into up_package_file (id, pgcode, pgfilename, md5_code, pgstatus, pglength, create_time, update_time)"
                    + " values (?, ?, ?, 'm', 1, ?, current_timestamp, current_timestamp)";
            jdbc.update(insert, 9101, "hp-whole", "hp_whole.wes", 5);
            jdbc.update(insert, 9102, "hp-cut", "hp_cut.wes", 8);

            JSONObject answer = data(post("emonitorUp_historypackage.json", Map.of("upgradeType", "batch", "searchName", "hp_")));

            List<String> offered = answer.getJSONArray("hisPackageList").stream()
                    .map(p -> ((JSONObject) p).getString("pgCode")).collect(Collectors.toList());
            assertEquals(List.of("hp-whole"), offered, answer.toJSONString());
            assertEquals(3, jdbc.queryForObject("select pgstatus from up_package_file where pgcode = 'hp-cut'", Integer.class));
        }

        @Test
        void historyPackageSearchAnswersAPageBeyondItsMatches() throws Exception {
            Path history = Files.createDirectories(Path.of(GCONSTUClient.historyPackage_master));
            for (int i = 1; i <= 3; i++) {
                Files.writeString(history.resolve("hq_" + i + ".wes"), "pack" + i);
                jdbc.update("insert into up_package_file (id, pgcode, pgfilename, md5_code, pgstatus, pglength, create_time, update_time)"
                        + " values (?, ?, ?, 'm', 1, 5, current_timestamp, current_timestamp)", 9110 + i, "hq-" + i, "hq_" + i + ".wes");
            }

            // page 3 of 2, as the page stays where it was while the search narrows the list
            JSONObject answer = data(post("emonitorUp_historypackage.json",
                    Map.of("upgradeType", "batch", "searchName", "hq_", "currentPage", "3", "pageSize", "2")));

            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertEquals(3, answer.getIntValue("total"));
            assertTrue(answer.getJSONArray("hisPackageList").isEmpty(), answer.toJSONString());
        }
    }

    @Nested
    class ConfigFiles {

        @Test
        void configDownloadZipsAPackagesConfigFileButNoFileOutsideTheConfigFolder() throws Exception {
            Path configed = Path.of(GCONSTUClient.sqlExecuteRootPath, "public", "configed");
            Path config = Files.createDirectories(configed.resolve("20260101/configFile")).resolve("weaver-hr.properties");
            Files.writeString(config, "hr.key=1\n");
            Path outside = Files.createTempFile("emonitor-outside", ".properties");
            Files.writeString(outside, "other=1\n");
            Path beside = Files.writeString(configed.resolveSibling("beside.properties"), "beside=1\n");
            Files.createDirectories(Path.of(RuntimeUtil.getWebAppRootPath(), "download"));

            JSONObject own = data(post("emonitorUp_upcenter_downloadConfigFile.json", Map.of("configPath", config.toString())));
            assertEquals(1, own.getIntValue("status"), own.toJSONString());

            JSONObject other = data(post("emonitorUp_upcenter_downloadConfigFile.json", Map.of("configPath", outside.toString())));
            assertEquals(0, other.getIntValue("status"), other.toJSONString());
            JSONObject climbed = data(post("emonitorUp_upcenter_downloadConfigFile.json",
                    Map.of("configPath", configed.resolve("20260101/configFile/../../../" + beside.getFileName()).toString())));
            assertEquals(0, climbed.getIntValue("status"), climbed.toJSONString());
        }
    }

    @Nested
    class AfterInstall {

        @Test
        void hotfixAfterInstallWaitsForTheLicenceAndStaysOffOnceLaterIsChosen() throws Exception {
            JSONObject unlicensed = data(post("emonitorUp_upcenter_checkNeedUpgradeAfterInstall.json", Map.of()));
            assertEquals(0, unlicensed.getIntValue("status"));
            assertTrue(unlicensed.getString("message").contains("license"), unlicensed.toJSONString());

            assertEquals(1, data(post("emonitorUp_upcenter_upgradeAfterInstallLater.json", Map.of())).getIntValue("status"));

            JSONObject closed = data(post("emonitorUp_upcenter_checkNeedUpgradeAfterInstall.json", Map.of()));
            assertEquals(0, closed.getIntValue("status"));
            assertTrue(closed.getString("message").contains("用户选择稍后升级"), closed.toJSONString());
        }
    }

    @Nested
    class Tools {

        @Test
        void maintenanceNoticeIsSavedAndReadBack() throws Exception {
            JSONObject saved = data(post("emonitorUp_uptools_saveUpMaintenanceInfo.json", Map.of("maintenanceContent", "  upgrade tonight  ")));
            assertEquals(1, saved.getIntValue("status"), saved.toJSONString());

            JSONObject read = data(post("emonitorUp_uptools_getUpMaintenanceInfo.json", Map.of()));
            assertEquals("upgrade tonight", read.getString("maintenanceContent"));
            assertEquals("0", read.getString("maintenanceEnable"));
            assertFalse(read.getString("lastModifiedTime").isEmpty());
        }

        @Test
        void maintenanceNoticeRefusesBlankOrTooLongContent() throws Exception {
            post("emonitorUp_uptools_saveUpMaintenanceInfo.json", Map.of("maintenanceContent", "kept"));

            assertEquals(0, data(post("emonitorUp_uptools_saveUpMaintenanceInfo.json", Map.of("maintenanceContent", " "))).getIntValue("status"));
            assertEquals(0, data(post("emonitorUp_uptools_saveUpMaintenanceInfo.json", Map.of("maintenanceContent", "x".repeat(2001)))).getIntValue("status"));
            assertEquals("kept", data(post("emonitorUp_uptools_getUpMaintenanceInfo.json", Map.of())).getString("maintenanceContent"));
        }

        @Test
        void jarCheckReportsTheOlderJarBesideAFeatureBuildOfATwoPartVersion() throws Exception {
            // a service of the platform machine whose lib holds weaver-common 1.0 and a feature build of 1.0.1
            Path home = Files.createTempDirectory("jar-check");
            Path lib = Files.createDirectories(home.resolve("webapps/ROOT/WEB-INF/lib"));
            Files.writeString(lib.resolve("weaver-common-1.0.jar"), "");
            Files.writeString(lib.resolve("weaver-common-1.0.1.feat.jar"), "");
            jdbc.update("insert into server_info (id, server_name, machine_id, server_dir, install_path, servertype, serverport)"
                    + " values ('s-jar', 'weaver-jar-service', 'm1', ?, ?, 'E10_MICRO', '8003')", home.toString(), home.toString());
            try {
                JSONObject answer = data(post("emonitorUp_upcenter_getAllServersJarsInfo.json", Map.of("serverId", "s-jar")));

                assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
                JSONArray listed = answer.getJSONArray("jarInfoList");
                assertEquals(1, listed.size(), answer.toJSONString());
                assertTrue(listed.toJSONString().contains("weaver-common-1.0.jar"), answer.toJSONString());
                assertFalse(listed.toJSONString().contains("weaver-common-1.0.1.feat.jar"), answer.toJSONString());
            } finally {
                jdbc.update("delete from server_info where id = 's-jar'");
            }
        }

        @Test
        void maintenanceModeKeepsTheUpstreamAndCertificateOfTheFrontsNginxConfig() throws Exception {
            Path front = Files.createTempDirectory("e10-front");
            Path conf = Files.createDirectories(front.resolve("nginx/conf.d")).resolve("weapp.conf");
            String upstream = "upstream backend {\n    server 127.0.0.1:8080;\n}\n";
            Files.writeString(conf, upstream + "server {\n    listen 443 ssl;\n    ssl_certificate /etc/nginx/weapp.crt;\n"
                    + "    location / {\n        proxy_pass http://backend;\n    }\n}\n");
            jdbc.update("insert into server_info (id, server_name, servertype, machine_id, install_path, enable) values ('s-front', 'e10-front', 'E10_MICRO', 'm1', ?, '1')",
                    front.toString());
            try {
                JSONObject on = data(post("emonitorUp_uptools_changeUpMaintenanceMode.json", Map.of("maintenanceContent", "upgrade tonight", "maintenanceEnable", "1")));
                assertEquals(1, on.getIntValue("status"), on.toJSONString());

                String rewritten = Files.readString(conf);
                assertTrue(rewritten.startsWith(upstream), rewritten);
                assertTrue(rewritten.contains("return 302"), rewritten);
                assertTrue(rewritten.contains("ssl_certificate /etc/nginx/weapp.crt;"), rewritten);
            } finally {
                post("emonitorUp_uptools_changeUpMaintenanceMode.json", Map.of("maintenanceContent", "upgrade tonight", "maintenanceEnable", "0"));
                jdbc.update("delete from server_info where id = 's-front'");
            }
        }
    }

    @Nested
    class Tasks {

        @Test
        void createTaskLoadsTheEnvironmentWithTheUpgradeCentresOwnSalt() throws Exception {
            jdbc.update("insert into micro_server (id, server_name, main_db, deleted) values ('ms-sec', 'weaver-security-framework-service', 'ecology', 0)");
            jdbc.update("insert into server_info (id, server_name, machine_id, server_dir, install_path, servertype, serverport)"
                    + " values ('s-sec', 'weaver-security-framework-service', 'm1', '/opt/sec', '/opt/sec', 'E10_MICRO', '8002')");
            // without the managed database: the customer id of the upgrade settings
            File params = new File(ConfigPath.PARAM_PATH);
            params.getParentFile().mkdirs();
            Files.writeString(params.toPath(), "disableExecuteSql=1\n");
            File settings = new File(GCONSTUClient.upgradeSettingPath);
            settings.getParentFile().mkdirs();
            Files.writeString(settings.toPath(), "crmid=c-29\n");
            try {
                JSONObject answer = data(post("emonitorUp_createTask.json", Map.of("upgradeType", "batch")));
                assertFalse(answer.toJSONString().contains("无法加载环境信息"), answer.toJSONString());
                assertEquals("c-29", TaskManager.envInfo == null ? answer.toJSONString() : TaskManager.envInfo.getCustomerId());
                assertFalse(TaskManager.envInfo.getEncryptId().isEmpty());
            } finally {
                Files.delete(params.toPath());
            }
        }

        @Test
        void theDownloadedReconnectCodeOfATaskPassesTheReconnectCheck() throws Exception {
            TaskManager manager = TaskManager.getInstance();
            if (TaskManager.envInfo == null) {
                TaskManager.envInfo = new EnvInfoVO();
            }
            UpTask task = manager.createUpTask();
            task.setContainerType(ContainerTypeEnum.NO_CONTAINER);
            task.setIp("127.0.0.9");
            manager.saveUpTask(task);
            try {
                JSONObject download = data(post("emonitorUp_upcenter_downloadReconnectUpgradeCode.json", Map.of("taskId", task.getTaskId())));
                assertEquals(1, download.getIntValue("status"), download.toJSONString());
                String code = Files.readString(Path.of(RuntimeUtil.getWebAppRootPath(), "download", "reconnectUpgradeCode_" + task.getTaskId() + ".txt"));

                JSONObject verify = data(post("emonitorUp_verifyReconnectUpgradeCode.json", Map.of("upgradeType", "batch", "reconnectUpgradeCode", code)));
                assertFalse(verify.getString("message").contains("接回码已失效"), verify.toJSONString());
                JSONObject docker = data(post("emonitorUp_verifyReconnectUpgradeCode.json", Map.of("containerType", "docker", "reconnectUpgradeCode", code)));
                assertFalse(docker.getString("message").contains("接回码已失效"), docker.toJSONString());
                JSONObject forged = data(post("emonitorUp_verifyReconnectUpgradeCode.json", Map.of("upgradeType", "batch", "reconnectUpgradeCode", code + "00")));
                assertTrue(forged.getString("message").contains("接回码已失效"), forged.toJSONString());
            } finally {
                manager.removeUpTask(task.getTaskId());
            }
        }

        @Test
        void taskHistoryShowsTheUpgradeToolVersionOfEachTask() throws Exception {
            jdbc.update("insert into up_task (id, task_id, status, upgradeToolVersion, ispreupgrade, deleted, create_time)"
                    + " values (901, 'th-901', 'upgradesuccess', '3.2.7', 0, 0, '2026-01-05 10:00:00')");

            JSONObject answer = data(post("emonitorUp_upcenter_getAllTaskInfo.json", Map.of("taskId", "th-901")));

            String field = answer.getJSONArray("taskListColoums").stream().map(JSONObject.class::cast)
                    .filter(c -> "升级工具版本".equals(c.getString("title"))).findFirst().orElseThrow().getString("dataIndex");
            assertEquals("3.2.7", answer.getJSONArray("taskList").getJSONObject(0).getString(field), answer.toJSONString());
        }

        @Test
        void realTimeMd5ExportStartsAFreshScanAfterOneThatFoundNoFiles() throws Exception {
            // the environment as in createTask, with the real-time MD5 scan chosen; no service's install folder is on this machine
            jdbc.update("insert into micro_server (id, server_name, main_db, deleted) values ('ms-sec58', 'weaver-security-framework-service', 'ecology', 0),"
                    + " ('ms-eb58', 'ebuilder-installer-service', 'ecology', 0)");
            jdbc.update("insert into server_info (id, server_name, machine_id, server_dir, install_path, servertype, serverport)"
                    + " values ('s-sec58', 'weaver-security-framework-service', 'm1', '/opt/sec', '/opt/sec', 'E10_MICRO', '8002')");
            File params = new File(ConfigPath.PARAM_PATH);
            params.getParentFile().mkdirs();
            Files.writeString(params.toPath(), "disableExecuteSql=1\n");
            File settings = new File(GCONSTUClient.upgradeSettingPath);
            settings.getParentFile().mkdirs();
            String kept = settings.exists() ? Files.readString(settings.toPath()) : "";
            Files.writeString(settings.toPath(), "crmid=c-58\ndontScanMergeServiceMD5=2\n");
            Map<String, Object> export = Map.of("upgradeType", "batch");
            try {
                String started = data(post("emonitorUp_getDownloadVersionFileName.json", export)).getString("message");
                assertTrue(started.contains("开始生成实时md5"), started);
                for (int i = 0; i < 100 && !"1".equals(PropUtil.getProperties(ScanRealTimeFileUtil.SIGN_PATH, "status")); i++) {
                    Thread.sleep(100);
                }
                String empty = data(post("emonitorUp_getDownloadVersionFileName.json", export)).getString("message");
                assertTrue(empty.contains("生成服务的md5文件失败"), empty);

                String again = data(post("emonitorUp_getDownloadVersionFileName.json", export)).getString("message");
                assertTrue(again.contains("开始生成实时md5"), again);
                for (int i = 0; i < 100 && !"1".equals(PropUtil.getProperties(ScanRealTimeFileUtil.SIGN_PATH, "status")); i++) {
                    Thread.sleep(100);
                }
            } finally {
                Files.delete(params.toPath());
                Files.writeString(settings.toPath(), kept);
                Files.deleteIfExists(Path.of(ScanRealTimeFileUtil.SIGN_PATH));
                jdbc.update("delete from server_info where id = 's-sec58'");
                jdbc.update("delete from micro_server where id in ('ms-sec58', 'ms-eb58')");
            }
        }
    }

    @Nested
    class Cloud {

        @Test
        void createTaskHandsOutATaskIdUnlessACloudUpgradeRuns() throws Exception {
            JSONObject answer = data(post("cloud_createTask.json", Map.of()));
            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertEquals(32, answer.getString("taskId").length());

            jdbc.update("insert into cloud_upgrade (taskId, upgrade_step, cancleStatus) values ('running', '1', '0')");
            JSONObject refused = data(post("cloud_createTask.json", Map.of()));
            jdbc.update("delete from cloud_upgrade where taskId = 'running'");
            assertEquals(0, refused.getIntValue("status"));
            assertTrue(refused.getString("message").contains("未完成的升级任务"), refused.toJSONString());
        }

        @Test
        void cancellingACloudUpgradeCleansEveryCloudupScriptOfAFailedService() throws Exception {
            String taskId = data(post("cloud_createTask.json", Map.of())).getString("taskId");
            jdbc.update("insert into micro_server (id, server_name, product_name, package_name, deleted)"
                    + " values ('ms-cloud38', 'weaver-cloudsvc', 'cloudsvc', 'weaver-cloudsvc.war', 0)");
            // the unpacked package of the task: up scripts in public, ver scripts in the service, both in its data folder
            Path unzip = Path.of(CloudConstant.CLOUD_UPGRADE_UNZIP_PATH, taskId, "ecology");
            Path publicMysql = Files.createDirectories(unzip.resolve("public/sqlupgrade/Mysql"));
            Path serverMysql = Files.createDirectories(unzip.resolve("weaver-cloudsvc/webapps/ROOT/WEB-INF/classes/sqlupgrade/Mysql"));
            Path dataDir = Files.createDirectories(Path.of(CloudConstant.sqlExecuteRootPath, "ecology", "weaver-cloudsvc", "data"));
            for (String version : List.of("10.0.2301.01", "10.0.2302.01")) {
                String up = "cloudup_cloudsvc_" + version + "_up.sql";
                String ver = "cloudup_cloudsvc_" + version + "_ver.sql";
                Files.writeString(publicMysql.resolve(up), "select 1;");
                Files.writeString(serverMysql.resolve(ver), "select 1;");
                Files.writeString(dataDir.resolve(up), "select 1;");
                Files.writeString(dataDir.resolve(ver), "select 1;");
                jdbc.update("insert into cloudup_ecologyuplist (projectName, versionNo) values ('weaver-cloudsvc', ?)", version);
                jdbc.update("insert into cloud_up_sqlfileloginfo (server_name, sqlfilename) values ('weaver-cloudsvc', ?)", up);
                jdbc.update("insert into cloud_up_sqlfileloginfo (server_name, sqlfilename) values ('weaver-cloudsvc', ?)", ver);
            }
            // the running cloud upgrade holds the service, which has not succeeded
            CloudMessage.setTotalServerSet(new HashSet<>(Set.of("weaver-cloudsvc")));
            try {
                JSONObject answer = data(post("cloud_clearUpTask.json", Map.of("taskId", taskId)));
                assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
                assertTrue(answer.getString("message").contains("weaver-cloudsvc"), answer.toJSONString());

                assertEquals(0, jdbc.queryForObject("select count(*) from cloudup_ecologyuplist where projectName = 'weaver-cloudsvc'", Integer.class));
                assertEquals(0, jdbc.queryForObject("select count(*) from cloud_up_sqlfileloginfo where server_name = 'weaver-cloudsvc'", Integer.class));
                try (Stream<Path> left = Files.list(dataDir)) {
                    assertEquals(List.of(), left.collect(Collectors.toList()));
                }
            } finally {
                CloudMessage.cleanMemValue();
                jdbc.update("delete from cloudup_ecologyuplist where projectName = 'weaver-cloudsvc'");
                jdbc.update("delete from cloud_up_sqlfileloginfo where server_name = 'weaver-cloudsvc'");
                jdbc.update("delete from micro_server where id = 'ms-cloud38'");
            }
        }

        @Test
        void continuingScriptsOfAServiceTheTaskDoesNotHoldYetBuildsItsOwnStatus() throws Exception {
            ServerInfo other = new ServerInfo();
            other.setId("s-other");
            other.setServerName("weaver-other");
            CloudTaskManager.setCloudUpgradeStatusMap(new HashMap<>(Map.of("t79", new HashMap<>(Map.of("weaver-other", new CloudSqlUpgradeStatus(other))))));
            try {
                JSONObject answer = data(post("cloud_continueSqlExecute.json", Map.of("taskId", "t79", "targetPage", "t79",
                        "operationType", "1", "serverName", "ebuilder-installer-service")));
                assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            } finally {
                CloudTaskManager.setCloudUpgradeStatusMap(null);
            }
        }
    }

    @Nested
    class Routing {

        @Test
        void wizardRefusesAStaleTaskAndAnUnknownDeployType() throws Exception {
            JSONObject stale = data(post("emonitorUp_selectServers.json", Map.of("taskId", "no-such-task", "upgradeType", "batch")));
            assertEquals(0, stale.getIntValue("status"));
            assertTrue(stale.getString("message").contains("当前升级页面已失效"), stale.toJSONString());

            JSONObject unknown = data(post("emonitorUp_selectServers.json", Map.of("containerType", "vmware")));
            assertEquals(0, unknown.getIntValue("status"));
            assertEquals("ffffffffffff", unknown.getString("taskId"));
        }

        @Test
        void batchWizardAnswersAnOperationItHasNoFunctionFor() throws Exception {
            JSONObject answer = data(post("emonitorUp_writeOperateLog.json", Map.of("upgradeType", "batch")));
            assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
            assertEquals("no-container", answer.getString("containerType"));
        }
    }

    @Nested
    class Rules {

        private CronScheduledExecutableTemplate rule(String ruleId) {
            RuleClusterInfo ui = RuleRecorder.getInstance().getLatestRule("rule-ui");
            return (CronScheduledExecutableTemplate) ui.getRules().stream().filter(r -> ruleId.equals(r.getRuleId()))
                    .findFirst().orElseThrow().getInstance();
        }

        @Test
        void cloudHistoryCleanupRemovesOnlyExpiredProcessFiles() throws Exception {
            File download = new File(CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH);
            assertTrue(download.mkdirs() || download.isDirectory());
            File old = new File(download, "pkg_old.zip");
            File fresh = new File(download, "pkg_new.zip");
            Files.writeString(old.toPath(), "old");
            Files.writeString(fresh.toPath(), "new");
            assertTrue(old.setLastModified(System.currentTimeMillis() - 14 * DAY));

            rule("CloudDelHistoryPackageSchedule").process();

            assertFalse(old.exists());
            assertTrue(fresh.exists());
        }

        @Test
        void clearBakRecordKeepsTheNewestBackupsOfEachService() throws Exception {
            // s-eb is installed at /opt/eb on the platform machine: its backup records are bakRecord/eb/*
            Path records = Files.createDirectories(Path.of(GCONSTUClient.bakRecordPath, "eb"));
            for (int day = 1; day <= 12; day++) {
                Files.createDirectories(records.resolve(String.format("eb_2026-01-%02d-120000_bak", day)));
            }

            rule("ClearBakRecord").process();

            String[] left = records.toFile().list();
            Arrays.sort(left);
            assertEquals(10, left.length, Arrays.toString(left));
            assertEquals("eb_2026-01-03-120000_bak", left[0]);
        }
    }

    @Nested
    class Netty {

        @Test
        void robotProgressGoesToTheUpgradeLogWithItsServer() throws Exception {
            JSONObject body = new JSONObject();
            body.put("targetPage", "upgradePage");
            body.put("serverId", "s-eb");
            body.put("currentOperation", "解压升级包");
            body.put("currentContent", "unzip of the package finished");
            DataPacket packet = new DataPacket();
            packet.setRule("upgrade");
            packet.setAction("WebSocketMsgHandler");
            packet.setBody(body);

            assertEquals(true, new WebSocketMsgHandler().run(packet));

            Path log = Path.of(GCONSTUClient.upgradeCenterPath, "uplog", "upgrade_" + TimeUtil.getCurrentDateString() + ".log");
            String text = Files.readString(log);
            assertTrue(text.contains("unzip of the package finished"), text);
            assertTrue(text.contains("ebuilder-installer-service"), text);
        }
    }

    @Nested
    class PlatformAgent {

        @Test
        void thePlatformsOwnAgentIsRecordedWithItsMachineAndInContact() throws Exception {
            jdbc.update("delete from monitoragent where id = '1'");
            jdbc.update("update machine_info set enable = '0' where id = 'm1'");
            // the upgrade's environment without the managed database, as in Tasks
            jdbc.update("insert into micro_server (id, server_name, main_db, deleted) values ('ms-sec38', 'weaver-security-framework-service', 'ecology', 0)");
            jdbc.update("insert into server_info (id, server_name, machine_id, server_dir, install_path, servertype, serverport)"
                    + " values ('s-sec38', 'weaver-security-framework-service', 'm1', '/opt/sec', '/opt/sec', 'E10_MICRO', '8002')");
            File params = new File(ConfigPath.PARAM_PATH);
            params.getParentFile().mkdirs();
            Files.writeString(params.toPath(), "disableExecuteSql=1\n");
            File settings = new File(GCONSTUClient.upgradeSettingPath);
            settings.getParentFile().mkdirs();
            String kept = settings.exists() ? Files.readString(settings.toPath()) : "";
            Files.writeString(settings.toPath(), "crmid=c-38\n");
            try {
                // as at the platform's start
                MachineInfoManager.getInstance().recordLocalMachine();
                MachineInfoManager.getInstance().setLocalMachine();
                String verify = TestPlatform.postText("baseDataVerify.json", "{}");
                assertFalse(verify.contains("运维平台代理数据"), verify);
                jdbc.update("insert into monitoragent (id, ip, monitorstatus) values ('a-lost', '127.0.0.31', 0)");
                String task = data(post("emonitorUp_createTask.json", Map.of("upgradeType", "batch"))).toJSONString();
                assertTrue(task.contains("失联的服务：[127.0.0.31]"), task);
            } finally {
                Files.delete(params.toPath());
                Files.writeString(settings.toPath(), kept);
                jdbc.update("delete from monitoragent where id in ('1', 'a-lost')");
                jdbc.update("delete from server_info where id = 's-sec38'");
                jdbc.update("delete from micro_server where id = 'ms-sec38'");
                jdbc.update("delete from machine_info where id = ?", MachineInfoManager.MASTER_MACHINE_ID);
                jdbc.update("update machine_info set enable = '1' where id = 'm1'");
                jdbc.update("insert into monitoragent (id, ip, machine_id) values ('1', '127.0.0.1', 'm1')");
                MachineInfoManager.getInstance().setLocalMachine();
            }
        }

        @Test
        void twoServicesInstalledInOneFolderOfOneMachineAreReportedByTheBaseDataCheck() throws Exception {
            // the data checks run once no enabled machine has lost its agent
            jdbc.update("update machine_info set enable = '0' where id = 'm1'");
            jdbc.update("insert into server_machine (id, server_name, machine_id, install_path, status, deleted, enable) values"
                    + " ('sm-dup1', 'weaver-a-service', 'm1', '/opt/dup', 4, '0', 1), ('sm-dup2', 'weaver-b-service', 'm1', '/opt/dup', 4, '0', 1)");
            try {
                String verify = TestPlatform.postText("baseDataVerify.json", "{}");
                assertTrue(verify.contains("server_machine基础数据表存在服务路径相同数据"), verify);
            } finally {
                jdbc.update("delete from server_machine where id in ('sm-dup1', 'sm-dup2')");
                jdbc.update("update machine_info set enable = '1' where id = 'm1'");
            }
        }
    }

    @Nested
    class ImageRepositories {

        @Test
        void twoRepositoriesAreAddedListedAndOneMadeTheMain() throws Exception {
            Path config = Files.createDirectories(Path.of(ConfigPath.UPGRADE_CENTER_PATH, "config"));
            for (String file : List.of("dockerConfig.setting", "imageInfos.setting")) {
                if (!Files.exists(config.resolve(file))) {
                    Files.copy(Path.of("001_weaver/src/main/resources/e-monitor/app/upgradeCenter/config", file), config.resolve(file));
                }
            }
            assertEquals(1, data(post("emonitorUp_addImageRepository.json", Map.of("containerType", "docker", "imageName", "harbor-a", "imageRepository", "10.40.0.5/a"))).getIntValue("status"));
            assertEquals(1, data(post("emonitorUp_addImageRepository.json", Map.of("containerType", "docker", "imageName", "harbor-b", "imageRepository", "10.40.0.6/b"))).getIntValue("status"));
            assertEquals(1, data(post("emonitorUp_setMainRepository.json", Map.of("containerType", "docker", "imageName", "harbor-b", "imageRepository", "10.40.0.6/b"))).getIntValue("status"));
            JSONObject listed = data(post("emonitorUp_getImageRepositories.json", Map.of("containerType", "docker")));
            assertEquals("harbor-b", listed.getString("defaultName"), listed.toString());
            assertEquals(2, listed.getJSONArray("data").size(), listed.toString());
        }
    }
}
