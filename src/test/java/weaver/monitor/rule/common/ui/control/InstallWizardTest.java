package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;


import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weaver.monitor.TestPlatform;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.util.FrontResourceUpgradeUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;

/**
 * The install wizard screens (ServerControl, StandAloneServerControl) and the front
 * resource pages (FrontResourceController), each entered at /cp/&lt;operation&gt; through
 * UIController as the browser calls it.
 */
class InstallWizardTest {


    private static JdbcTemplate jdbc() throws Exception {
        return TestPlatform.jdbc();
    }

    /** The platform's own machine, m-local at 127.0.0.1 with its agent, as the local machine. */
    private static void localMachine() throws Exception {
        jdbc().update("insert into machine_info (id, ip, enable) select 'm-local', '127.0.0.1', '1' where not exists (select 1 from machine_info where id = 'm-local')");
        jdbc().update("insert into monitoragent (id, ip, machine_id) select '1', '127.0.0.1', 'm-local' where not exists (select 1 from monitoragent where id = '1')");
        weaver.monitor.manager.MachineInfoManager.getInstance().setLocalMachine();
    }

    @Nested
    class Wizard {

        @Test
        void harborSettingsAreReadFromTheShippedSettingFile() throws Exception {
            TestPlatform.home();
            Path setting = Path.of(ConfigPath.DOCKER_CONFIG_PATH);
            Files.createDirectories(setting.getParent());
            Files.copy(Path.of("001_weaver/src/main/resources/e-monitor/app/upgradeCenter/config/dockerConfig.setting"), setting,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            JSONObject read = post("getHarborInfo.json", Map.of());
            assertTrue(read.getBooleanValue("success"), read.toJSONString());
            assertTrue(read.getJSONObject("data").isEmpty(), read.toJSONString());
        }

        @Test
        void continueInstallShowsTheStepAndMachinesOfTheLastTask() throws Exception {
            jdbc().update("insert into server_install_task (task_id, install_type, status, deleted, create_time) values ('t-a1', 'normal', 5, 0, current_timestamp)");
            jdbc().update("insert into machine_info (id, ip, enable) values ('m-a1', '10.0.0.11', '1')");
            jdbc().update("insert into server_machine (id, server_name, machine_id, server_port, status, server_type, deleted, enable, task_id, update_time)"
                    + " values ('sm-a1-ok', 'weaver-ok', 'm-a1', '8001', 4, 'E10_MICRO', '0', 1, 't-a1', '2026-01-02 03:04:05')");
            jdbc().update("insert into server_machine (id, server_name, machine_id, server_port, status, server_type, deleted, enable, task_id, update_time)"
                    + " values ('sm-a1-bad', 'weaver-bad', 'm-a1', '8002', 5, 'E10_MICRO', '0', 1, 't-a1', '2026-01-02 03:04:05')");

            assertEquals(Boolean.TRUE, post("nextOrPreStep.json", Map.of("taskId", "t-a1", "stepName", "bind_machine")).get("data"));
            JSONObject status = post("reinstall_getInstallServiceStatus.json", Map.of("intallTtype", "normal"));

            JSONObject data = status.getJSONObject("data");
            assertNotNull(data, status.toJSONString());
            assertEquals("bind_machine", data.getString("step_name"));
            assertEquals(false, data.getBoolean("status"));
            assertEquals(1, data.getIntValue("exitMark"));
            assertTrue(data.getString("result").contains("安装失败"), data.toJSONString());
            JSONArray machines = data.getJSONArray("installList");
            assertEquals(2, machines.size());
            assertEquals("weaver-bad", machines.getJSONObject(0).getString("server_name"));
            assertEquals("安装失败", machines.getJSONObject(0).getString("status"));
            assertEquals("E10微服务", machines.getJSONObject(0).getString("server_type"));
            assertEquals("10.0.0.11", machines.getJSONObject(0).getString("ip"));
            assertEquals("2026-01-02 03:04:05", data.getString("time"));
        }

        @Test
        void anInstallWithNoStepRecordedYetShowsNoStatus() throws Exception {
            jdbc().update("insert into server_install_task (task_id, install_type, status, deleted, create_time) values ('t-a1-nostep', 'normal', 1, 0, current_timestamp)");
            try {
                JSONObject status = post("reinstall_getInstallServiceStatus.json", Map.of("intallTtype", "normal"));
                assertTrue(status.getBooleanValue("success"), status.toJSONString());
                assertNull(status.get("data"), status.toJSONString());
            } finally {
                jdbc().update("delete from server_install_task where task_id = 't-a1-nostep'");
            }
        }

        @Test
        void cancellingDropsOnlyATaskThatIsStillBeingConfigured() throws Exception {
            for (String[] task : new String[][]{{"t-a1-new", "0"}, {"t-a1-done", "4"}}) {
                jdbc().update("insert into server_install_task (task_id, install_type, status, deleted, create_time) values (?, 'split', ?, 0, current_timestamp)",
                        task[0], Integer.parseInt(task[1]));
                jdbc().update("insert into server_machine (id, server_name, machine_id, status, server_type, deleted, enable, task_id)"
                        + " values (?, 'weaver-x', 'm-x', 0, 'E10_MICRO', '0', 0, ?)", "sm-" + task[0], task[0]);
                post("delete_server_machine.json", Map.of("taskId", task[0]));
            }
            assertEquals(1, jdbc().queryForObject("select deleted from server_install_task where task_id = 't-a1-new'", Integer.class));
            assertEquals("1", jdbc().queryForObject("select deleted from server_machine where task_id = 't-a1-new'", String.class));
            assertEquals(0, jdbc().queryForObject("select deleted from server_install_task where task_id = 't-a1-done'", Integer.class));
            assertEquals("0", jdbc().queryForObject("select deleted from server_machine where task_id = 't-a1-done'", String.class));
        }

        @Test
        void harborSettingsAreNotSavedWhenTheRegistryLoginFails() throws Exception {
            TestPlatform.home();
            localMachine();
            // no registry answers on port 1, so docker login fails (as it does where docker is missing)
            JSONObject saved = post("setHarborInfo.json", Map.of("taskId", "t-harbor", "host", "127.0.0.1:1", "user", "harbor-user", "password", "harbor-pass", "projectName", "e10"));
            assertFalse(saved.getBooleanValue("success"), saved.toJSONString());
            assertEquals("镜像仓库信息登录失败", saved.getString("data"));
            assertFalse(post("getHarborInfo.json", Map.of()).toJSONString().contains("harbor-user"));
        }
    }

    @Nested
    class Database {

        @Test
        void scriptsOfTheDatabasesThePackagesServicesUseAreRecordedForTheTask() throws Exception {
            // the service as read from the install package (no task id), placed by the task on a database
            jdbc().update("insert into micro_server (id, server_name, main_db, deleted) values ('ms-sql', 'weaver-sql-service', 'ecsql', 0)");
            jdbc().update("insert into connection_db (id, db_type, db_name) values (29029, 'Mysql', 'ecsql')");
            jdbc().update("insert into server_machine (id, task_id, server_name, server_type, db_id, main_db, deleted) values ('sm-sql', 't-sql', 'weaver-sql-service', 'E10_MICRO', '29029', 'ecsql', '0')");
            jdbc().update("insert into merge_module (task_id, db_name, db_include, deleted) values ('t-sql', 'ecsql', 'ecsql', 0)");
            Path script = Path.of(InstallConstant.ECOLOGY_DATA, "ecsql", "datainit", "Mysql", "init.sql");
            Files.createDirectories(script.getParent());
            Files.writeString(script, "create table t_sql (id int);\n");

            post("save_sql.json", Map.of("taskId", "t-sql", "isContinue", 0));

            List<Map<String, Object>> rows = jdbc().queryForList("select * from sql_file_log where task_id = 't-sql'");
            assertEquals(1, rows.size(), rows.toString());
            assertEquals("ecsql", rows.get(0).get("db_name"));
            assertEquals("init.sql", rows.get(0).get("sql_file_name"));
        }

        @Test
        void dbTypeChosenForTheTaskIsReadBack() throws Exception {
            assertEquals(Boolean.TRUE, post("select_dbtype.json", Map.of("taskId", "t-a2", "dbType", "Mysql", "autoMysql", 0)).get("data"));
            JSONObject selected = post("query_dbType_select.json", Map.of("taskId", "t-a2")).getJSONObject("data");
            assertEquals("Mysql", selected.getString("dbType"));
            assertEquals("0", selected.getString("autoMysql"));
        }

        @Test
        void connectionCheckOpensTheDatabaseAndRefusesAWrongPassword(@TempDir Path dir) throws Exception {
            String url = "jdbc:h2:file:" + dir.resolve("ecology").toAbsolutePath();
            Map<String, Object> conn = new HashMap<>(Map.of("url", url, "driver", "org.h2.Driver", "username", "sa", "password", "pw"));
            JSONObject ok = post("getConn.json", conn);
            assertEquals("获取连接成功", ok.getString("data"), ok.toJSONString());
            assertTrue(Files.isRegularFile(dir.resolve("ecology.mv.db")));

            conn.put("password", "wrong");
            JSONObject refused = post("getConn.json", conn);
            assertFalse(refused.getBooleanValue("success"));
            assertEquals("获取连接发生异常", refused.getString("data"));
        }

        @Test
        void onlyTheMasterOfTheBoundDatabasesIsFlaggedAsMaster() throws Exception {
            jdbc().update("insert into connection_db (id, db_type, db_name) values (29101, 'Mysql', 'ecmaster'), (29102, 'Mysql', 'ecother')");
            jdbc().update("insert into server_machine (id, task_id, server_name, server_type, db_id, deleted) values"
                    + " ('sm-dbm-1', 't-dbm', 'weaver-dbm1-service', 'E10_MICRO', '29101', '0'), ('sm-dbm-2', 't-dbm', 'weaver-dbm2-service', 'E10_MICRO', '29102', '0')");
            TestPlatform.home();
            Path config = Path.of(InstallConstant.INSTALL_CONFIG_PATH);
            String before = Files.isRegularFile(config) ? Files.readString(config) : null;
            weaver.monitor.util.PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "master.dbId", "29101");
            try {
                Map<String, Integer> master = post("query_db_info.json", Map.of("taskId", "t-dbm")).getJSONArray("data").stream()
                        .map(db -> (JSONObject) db).collect(Collectors.toMap(db -> db.getString("id"), db -> db.getInteger("isMaster")));
                assertEquals(Map.of("29101", 1, "29102", 0), master);
            } finally {
                if (before == null) {
                    Files.delete(config);
                } else {
                    Files.writeString(config, before);
                }
            }
        }

        @Test
        void everyOfferedDatabaseTypeHasItsDriver() throws Exception {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            for (DBTypeEnum type : List.of(DBTypeEnum.POSTGRESQL, DBTypeEnum.SQLSERVER, DBTypeEnum.ORACLE, DBTypeEnum.DM)) {
                Map<String, String> conn = DBTypeEnum.getUrlAndDriver(type, "127.0.0.1", String.valueOf(port), "e", "e");
                SQLException refused = assertThrows(SQLException.class, () -> JdbcUtil.getConnection(conn.get("driver"), "u", "p", conn.get("url")));
                assertFalse(refused.getMessage().startsWith("driver not found"), type + ": " + refused.getMessage());
            }
        }
    }

    @Nested
    class AroundServices {

        @Test
        void aroundServiceChosenAgainReplacesItsPlacement() throws Exception {
            for (String port : new String[]{"8080", "8090"}) {
                JSONObject saved = post("around_server_select.json", Map.of("taskId", "t-a3", "aroundServerList",
                        List.of(Map.of("serverName", "nginx", "targetMachineId", "m-a3", "installPath", "/opt/a3/nginx", "serverPort", port))));
                assertEquals(Boolean.TRUE, saved.get("data"), saved.toJSONString());
            }
            List<Map<String, Object>> rows = jdbc().queryForList("select * from server_machine where task_id = 't-a3'");
            assertEquals(1, rows.size());
            assertEquals("around_server", rows.get(0).get("server_type"));
            assertEquals("m-a3", rows.get(0).get("machine_id"));
            assertEquals("/opt/a3/nginx", rows.get(0).get("install_path"));
            assertEquals("8090", rows.get(0).get("server_port"));
        }

        @Test
        void elkIsOfferedAServerBesideAnotherThatHostsElasticsearch() throws Exception {
            jdbc().update("insert into machine_info (id, ip, enable) values ('m-elk-es', '10.0.0.61', '1'), ('m-elk-free', '10.0.0.62', '1')");
            jdbc().update("insert into server_machine (id, server_name, machine_id, server_port, status, server_type, deleted, enable, task_id)"
                    + " values ('sm-elk-es', 'elasticsearch', 'm-elk-es', '9200', 4, 'around_server', '0', 1, 't-elk-old')");
            weaver.monitor.rule.common.ui.util.InstallConfigUtil.updateConfig("t-elk", "checkELK", "1");
            JSONObject answer = post("elk_save.json", Map.of("taskId", "t-elk", "installPath", "", "port", "9201", "machineId", List.of("m-elk-free")));
            assertEquals("请填写要安装的位置", answer.getString("data"), answer.toJSONString());
            JSONObject refused = post("elk_save.json", Map.of("taskId", "t-elk", "installPath", "", "port", "9201", "machineId", List.of("m-elk-es")));
            assertTrue(refused.getString("data").startsWith("10.0.0.61服务器上有elasticsearch服务"), refused.toJSONString());
        }
    }

    @Nested
    class EnvironmentChecks {

        @Test
        void portCheckTellsAPortInUseFromAFreeOne() throws Exception {
            int port;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = socket.getLocalPort();
                assertEquals(Boolean.FALSE, post("checkPort.json", Map.of("ip", "127.0.0.1", "port", port)).get("data"));
            }
            assertEquals(Boolean.TRUE, post("checkPort.json", Map.of("ip", "127.0.0.1", "port", port)).get("data"));
        }
    }

    @Nested
    class StandAlone {

        @Test
        void multiMachineInstallKeepsExactlyTwoMachines() throws Exception {
            assertEquals(Boolean.TRUE, post("saveMachineInfo.json", Map.of("taskId", "t-a5", "machineList", List.of("m-a5-1", "m-a5-2"))).get("data"));
            JSONObject refused = post("saveMachineInfo.json", Map.of("taskId", "t-a5", "machineList", List.of("m-a5-1", "m-a5-2", "m-a5-3")));
            assertFalse(refused.getBooleanValue("success"));
            assertTrue(refused.getString("data").contains("只支持选择两台服务器"), refused.toJSONString());
            assertEquals(List.of("m-a5-1", "m-a5-2"), post("getSaveMachineList.json", Map.of("taskId", "t-a5")).getJSONArray("data").toJavaList(String.class));
        }

        @Test
        void createDbScriptStoresTheDatabasesAndOffersTheScript() throws Exception {
            post("al_select_db_mode.json", Map.of("taskId", "t-a6", "dbMode", "outer"));
            JSONObject script = post("al_create_db_script.json", Map.of("taskId", "t-a6", "dbType", "Mysql",
                    "dbInfo", List.of(Map.of("dbName", "ecology", "newDbName", "ecology10", "dbUser", "ec10", "dbPassword", "pw10"))));

            assertEquals("/cd/downloadFile?fileName=数据库建库建用户脚本.sql", script.getString("data"), script.toJSONString());
            assertEquals("ecology10", jdbc().queryForObject("select new_db_name from server_install_db_info where task_id = 't-a6' and db_name = 'ecology'", String.class));
            String sql = Files.readString(Path.of(RuntimeUtil.getWebAppRootPath(), "download", "数据库建库建用户脚本.sql"));
            assertTrue(sql.contains("ecology10") && sql.contains("ec10"), sql);
        }

        @Test
        void outerDbModeDropsTheStoredDatabasesAndIsShownSelected() throws Exception {
            jdbc().update("insert into server_install_db_info (task_id, db_name, new_db_name, deleted) values ('t-a6-mode', 'ecology', 'ecology10', 0)");
            post("al_select_db_mode.json", Map.of("taskId", "t-a6-mode", "dbMode", "outer"));
            assertEquals(0, jdbc().queryForObject("select count(*) from server_install_db_info where task_id = 't-a6-mode' and deleted = 0", Integer.class));
            JSONArray modes = post("al_get_db_mode.json", Map.of("taskId", "t-a6-mode")).getJSONArray("data");
            assertEquals(0, modes.getJSONObject(0).getIntValue("selected"));
            assertEquals("outer", modes.getJSONObject(1).getString("dbMode"));
            assertEquals(1, modes.getJSONObject(1).getIntValue("selected"));
        }

        @Test
        void autoInstallRefusedBesideASuccessfulInstallLeavesNoMutualExclusionOpen() throws Exception {
            jdbc().update("insert into server_install_task (task_id, install_type, status, deleted, create_time) values ('t-a5-done', 'normal', 4, 0, current_timestamp)");
            try {
                JSONObject refused = post("al_auto_install.json", Map.of("taskId", "t-a5-auto"));
                assertEquals("已存在安装成功的记录，不允许安装", refused.getString("data"), refused.toJSONString());
                assertEquals(0, jdbc().queryForObject("select count(*) from monitor_check where event_name = 'al_auto_install.json'", Integer.class));
            } finally {
                jdbc().update("delete from server_install_task where task_id = 't-a5-done'");
                jdbc().update("delete from monitor_check where event_name = 'al_auto_install.json'");
            }
        }

        @Test
        void mergedServiceConfigIsCopiedForTheMiddlewareSettings() throws Exception {
            TestPlatform.home();
            Path config = Path.of(InstallConstant.PACKAGE_PATH, "e10-allinone-tools-1.0.0", "merge", "t-a6-merge", "weaver-merge-service",
                    "target", "weaver", "config", "application-merge.properties");
            Files.createDirectories(config.getParent());
            Files.writeString(config, "a=1\n");
            post("update_config.json", Map.of("taskId", "t-a6-merge"));
            assertTrue(Files.isRegularFile(config.resolveSibling("new").resolve("application-merge.properties")));
        }

        @Test
        void mergedServiceConfigTakesTheHostOfTheFirstOfSeveralE10Servers() throws Exception {
            TestPlatform.home();
            Path config = Path.of(InstallConstant.PACKAGE_PATH, "e10-allinone-tools-1.0.0", "merge", "t-a6-e10", "weaver-merge-service",
                    "target", "weaver", "config", "application-merge.properties");
            Files.createDirectories(config.getParent());
            Files.writeString(config, "api.url=http://10.9.9.9:9090/api\n");
            jdbc().update("insert into machine_info (id, ip, enable) values ('m-a6-1', '10.0.6.1', '1'), ('m-a6-2', '10.0.6.2', '1')");
            jdbc().update("insert into connection_db (id, default_name) values (77077, 'ecology')");
            jdbc().update("insert into server_machine (id, server_name, machine_id, server_port, deleted, task_id, db_id) values"
                    + " ('sm-a6-1', 'E10', 'm-a6-1', '8080', '0', 't-a6-e10', '77077'), ('sm-a6-2', 'E10', 'm-a6-2', '8080', '0', 't-a6-e10', '77077')");
            post("update_config.json", Map.of("taskId", "t-a6-e10"));
            java.util.Properties written = new java.util.Properties();
            written.load(Files.newBufferedReader(config.resolveSibling("new").resolve("application-merge.properties")));
            assertTrue(written.getProperty("api.url").matches("http://10\\.0\\.6\\.[12]:8080/api"), written.toString());
        }

        @Test
        void connectionTestReachesTheDatabaseOrNamesTheClosedPort() throws Exception {
            String port = System.getenv("TEST_MARIADB_PORT");
            Assumptions.assumeTrue(port != null, "TEST_MARIADB_PORT not set");
            Map<String, Object> body = new HashMap<>(Map.of("taskId", "t-a6-conn", "dbIp", "127.0.0.1", "dbPort", port, "dbType", "Mysql",
                    "dbInfo", List.of(Map.of("newDbName", "mysql", "dbUser", "sync", "dbPassword", "sync"))));
            JSONObject ok = post("al_test_db_conn.json", body);
            assertEquals(Boolean.TRUE, ok.get("data"), ok.toJSONString());

            try (ServerSocket socket = new ServerSocket(0)) {
                body.put("dbPort", String.valueOf(socket.getLocalPort()));
            }
            JSONObject closed = post("al_test_db_conn.json", body);
            assertFalse(closed.getBooleanValue("success"));
            assertTrue(closed.getString("data").contains("数据库网络不通"), closed.toJSONString());
        }
    }

    @Nested
    class FrontResources {

        @Test
        void pagesAreAddedListedAndDeleted() throws Exception {
            post("addResourcePage.json", Map.of("pageList", List.of("/sp/a46/a", "/sp/a46/b")));
            Map<String, Long> ids = new HashMap<>();
            for (Object page : post("queryAllResourcePage.json", Map.of()).getJSONArray("data")) {
                JSONObject p = (JSONObject) page;
                ids.put(p.getString("pageUrl"), p.getLong("id"));
                if (p.getString("pageUrl").equals("/sp/a46/a")) {
                    assertEquals(FrontResourceUpgradeUtil.getMD5("/sp/a46/a"), p.getString("pageHash"));
                }
            }
            assertTrue(ids.keySet().containsAll(List.of("/sp/a46/a", "/sp/a46/b")), ids.toString());

            post("deleteResourcePage.json", Map.of("idList", List.of(String.valueOf(ids.get("/sp/a46/a")))));
            List<String> left = post("queryAllResourcePage.json", Map.of()).getJSONArray("data").stream()
                    .map(p -> ((JSONObject) p).getString("pageUrl")).collect(Collectors.toList());
            assertFalse(left.contains("/sp/a46/a"), left.toString());
            assertTrue(left.contains("/sp/a46/b"), left.toString());
        }

        @Test
        void containerDeployRefusesTheReportWhileTheFrontFilesDiffer() throws Exception {
            jdbc();
            Path setting = Path.of(ConfigPath.UPGRADE_SETTING);
            Path version = Path.of(ConfigPath.DOCKER_SERVER_PATH, "front", "nginx", "build", "a46-module", "version", "version.txt");
            String before = Files.isRegularFile(setting) ? Files.readString(setting) : null;
            Files.createDirectories(setting.getParent());
            Files.createDirectories(version.getParent());
            Files.writeString(version, "10.0.2501.01");
            Files.writeString(setting, "containerType=k8s\n");
            try {
                assertEquals(Boolean.FALSE, post("compareVersion.json", Map.of()).get("data"));
                JSONObject report = post("resourceReport.json", Map.of("resourceList", List.of(Map.of("pageUrl", "/sp/a46/k8s",
                        "resourceUrl", "build/a.js", "resourceType", "js", "resourceHash", "h1"))));
                assertEquals("容器化文件比对失败，不允许上报", report.getString("data"));
                assertEquals(0, jdbc().queryForObject("select count(*) from front_resource where page_url = '/sp/a46/k8s'", Integer.class));
            } finally {
                if (before == null) {
                    Files.delete(setting);
                } else {
                    Files.writeString(setting, before);
                }
                Files.delete(version);
            }
        }
    }

    private static JSONObject post(String operation, Map<String, ?> body) throws Exception {
        return TestPlatform.post(operation, body);
    }

    /** An install package's services from upload to placement and database settings, and the installed ones offered to fusion and re-merge. */
    @Nested
    class PackageServices {

        /** Uploads an install package (.wes, encrypted with package.encryptKey) whose serverinstall.json names these services. */
        private JSONObject upload(String... services) throws Exception {
            TestPlatform.home();
            Path dir = Files.createTempDirectory("wes");
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(dir.resolve("p.zip")))) {
                zip.putNextEntry(new java.util.zip.ZipEntry("ecology/install/serverinstall.json"));
                zip.write(("[" + String.join(",", services) + "]").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            weaver.monitor.common.SystemSetting.setProperty("package.encryptKey", "t43-key");
            weaver.monitor.util.EncryUtil.encryptPackage(dir.resolve("p.zip").toString(), dir.resolve("p.wes").toString());
            return TestPlatform.upload("rc_uploadInstallPackage.json", "e10.wes", Files.readAllBytes(dir.resolve("p.wes")));
        }

        private String service(String name, String db) {
            return "{\"Service_name\":\"" + name + "\",\"Project_name\":\"" + name + "\",\"WarName\":\"" + name + ".war\",\"Default_memory\":1024,"
                    + "\"Module\":\"t43\",\"Dbname\":[\"" + db + "\"],\"If_allinone\":\"N\",\"Allinone_installation_mode\":\"N\"}";
        }

        /** A new install task on the platform's own machine, memory not checked; its id. */
        private String task() throws Exception {
            TestPlatform.home();
            Files.createDirectories(Path.of(InstallConstant.INSTALL_CONFIG_PATH).getParent());
            Files.writeString(Path.of(InstallConstant.INSTALL_CONFIG_PATH), "checkMem=0\n");
            localMachine();
            return post("select_install_type.json", Map.of("intallTtype", "normal")).getString("data");
        }

        @Test
        void packageUploadedAgainShowsItsCorrectedServices() throws Exception {
            upload(service("weaver-t43a-service", "ecology"));
            JSONObject again = upload(service("weaver-t43a-service", "ecology"), service("weaver-t43b-service", "eteams"));
            assertTrue(again.getBooleanValue("success"), again.toJSONString());
            String list = post("rc_micro_server_query.json", Map.of()).getString("data");
            assertTrue(list.contains("weaver-t43b-service"), list);
        }

        @Test
        void correctedPackageListsOnlyItsServicesAndDatabases() throws Exception {
            upload(service("weaver-t47a-service", "eteams"), service("weaver-t47b-service", "eteams"));
            JSONObject again = upload(service("weaver-t47a-service", "hrdb"));
            assertTrue(again.getBooleanValue("success"), again.toJSONString());

            JSONArray listed = post("rc_micro_server_query.json", Map.of()).getJSONObject("data").getJSONArray("t43");
            assertEquals(1, listed.size(), listed.toJSONString());
            assertEquals("weaver-t47a-service", listed.getJSONObject(0).getString("Service_name"));
            assertEquals("[\"hrdb\"]", listed.getJSONObject(0).getJSONArray("Dbname").toJSONString());
        }

        @Test
        void packageServicesAreBoundAndListed() throws Exception {
            upload(service("weaver-t43c-service", "ecology"), service("weaver-t43d-service", "eteams"));
            String taskId = task();
            post("server_select.json", Map.of("taskId", taskId, "serverList", List.of("weaver-t43c-service", "weaver-t43d-service")));
            JSONObject bound = post("bind_machine.json", Map.of("taskId", taskId, "machineIds", List.of("m-local"), "serverList",
                    List.of(Map.of("serverName", "weaver-t43c-service", "count", 1, "split", 1), Map.of("serverName", "weaver-t43d-service", "count", 1, "split", 1))));
            assertTrue(bound.getBooleanValue("success"), bound.toJSONString());

            JSONArray list = post("bind_machine_list.json", Map.of("taskId", taskId)).getJSONObject("data").getJSONArray("content");
            assertEquals(2, list.size(), list.toJSONString());
            assertEquals("weaver-t43d-service", list.getJSONObject(1).getString("serverName"));
            assertEquals("m-local", list.getJSONObject(1).getJSONArray("machineList").getJSONObject(0).getString("machine_id"));
        }

        @Test
        void standAloneDatabaseSettingsCheckTheDatabasesOfThePlacedE10() throws Exception {
            String port = System.getenv("TEST_MARIADB_PORT");
            Assumptions.assumeTrue(port != null, "TEST_MARIADB_PORT not set");
            upload(service("weaver-t43e-service", "ecology"), service("weaver-t43f-service", "eteams"));
            String taskId = task();
            post("al_micro_server_query_new.json", Map.of("taskId", taskId));
            post("al_server_select.json", Map.of("taskId", taskId, "serverList", List.of("weaver-t43e-service", "weaver-t43f-service")));
            post("al_bind_machine.json", Map.of("taskId", taskId, "machineIds", List.of("m-local"), "serverList", List.of(Map.of("serverName", "E10", "count", 1, "split", 1))));
            try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + port + "/", "sync", "sync")) {
                for (String db : List.of("t43ecology", "t43eteams")) {
                    c.createStatement().execute("drop database if exists " + db);
                    c.createStatement().execute("create database " + db);
                }
            }
            JSONObject saved = post("al_set_db_info_new.json", Map.of("taskId", taskId, "dbIp", "127.0.0.1", "dbPort", port, "dbType", "Mysql", "dbInfo",
                    List.of(Map.of("dbName", "ecology", "newDbName", "t43ecology", "dbUser", "sync", "dbPassword", "sync"),
                            Map.of("dbName", "eteams", "newDbName", "t43eteams", "dbUser", "sync", "dbPassword", "sync"))));

            // a server left at its defaults (lower_case_table_names, isolation, sql_mode) is refused by the parameter check itself
            assertTrue(saved.getBooleanValue("success") || saved.getString("data").startsWith("数据库参数检测不通过"), saved.toJSONString());
            assertEquals("t43ecology", jdbc().queryForObject("select main_db from micro_server where server_name = 'E10' and task_id = ?", String.class, taskId));
            assertTrue(Files.readString(Path.of(InstallConstant.PACKAGE_PATH, "logs", "checkDbProp.log")).contains("开始调用数据库检测"));
        }

        @Test
        void mergedServiceNameTakesOnlyLettersDigitsAndHyphens() throws Exception {
            JSONObject answer = post("verify_server_name.json", Map.of("taskId", "t-t48", "module_name", "t48m", "server_name", "weaver_t48m", "server_desc", "t48"));
            assertEquals("服务名仅英文字母、数字、横杠(-)组成，请重新输入!", answer.getString("msg"), answer.toJSONString());
        }

        @Test
        void fusionAndRemergeOfferOnlyInstalledServices() throws Exception {
            jdbc().update("insert into micro_server (id, server_name, module, deleted) values ('ms-t43i', 'weaver-t43i-service', 't43', 0), ('ms-t43b', 'weaver-t43w-service', 't43', 0)");
            jdbc().update("insert into server_machine (id, server_name, machine_id, status, enable, deleted) values ('sm-t43i', 'weaver-t43i-service', 'm-t43', 4, 1, '0'),"
                    + " ('sm-t43w', 'weaver-t43w-service', 'm-t43', 0, 0, '0')");
            for (String operation : List.of("ms_getAllServer.json", "rs_getServers.json")) {
                String offered = post(operation, Map.of("input", "t43")).getString("data");
                assertTrue(offered.contains("sm-t43i") && !offered.contains("sm-t43w"), operation + ": " + offered);
            }
        }
    }
}
