package weaver.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.bus.complexOpe.startFailed.StartFailedHelper;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The platform server as web.xml starts it ({@link TestPlatform}), with the rule clusters of
 * app/scanned/rules that this test writes.
 */
class PlatformServerTest {

    static Path home;

    @BeforeAll
    static void startServer() throws Exception {
        TestPlatform.cluster("rule-test_1.0.10", "id=rule-test\nversion=1.0.10\nstatus=1\n"
                + "weaver.monitor.rule.common.serverOperation.CopyDBRule.ruleId=CopyDBRule\n"
                + "weaver.monitor.rule.common.cron.ClearLogJob.ruleId=ClearLogJob\n"
                + "weaver.monitor.rule.common.cron.ClearLogJob.ruleStatus=0\n"
                + "weaver.monitor.rule.common.cron.ClearLogJob.cronExpression=0 0 1 * * ?\n");
        TestPlatform.cluster("rule-test_1.0.9", "id=rule-test\nversion=1.0.9\nstatus=1\n");
        TestPlatform.cluster("rule-off_1.0", "id=rule-off\nversion=1.0\nstatus=0\n"
                + "weaver.monitor.rule.common.cron.ClearLogJob.ruleId=ClearLogJob\n");
        TestPlatform.cluster("rule-serverStatusCheck_1.0.0-SNAPSHOT", "id=rule-serverStatusCheck\nversion=1.0.0-SNAPSHOT\nstatus=1\n"
                + "weaver.monitor.rule.examine.serverStatusCheck.ServerStatusCheckRule.ruleId=ServerStatusCheckRule\n");
        // two clusters an update package brought to app/update/rules
        for (String id : List.of("rule-update", "rule-update-extra")) {
            Path folder = Files.createDirectories(Path.of(System.getProperty("emonitor.home"), "app/update/rules", id + "_2.0"));
            Files.writeString(folder.resolve("rule.properties"), "id=" + id + "\nversion=2.0\nstatus=1\n"
                    + "weaver.monitor.rule.common.cron.ClearLogJob.ruleId=ClearLogJob\n"
                    + "weaver.monitor.rule.common.cron.ClearLogJob.cronExpression=0 0 0 1 1 ? 2099\n");
        }
        home = TestPlatform.home();
    }

    private static JdbcTemplate jdbc() throws Exception {
        return TestPlatform.jdbc();
    }

    @Nested
    class DataLayer {

        @Test
        void managersWriteAndReadThroughJdbcTemplateAndMapper() throws Exception {
            ConnectionDbManager connections = ConnectionDbManager.getInstance();
            ConnectionDb db = new ConnectionDb(null, "10.1.1.5", 3306, "jdbc:mysql://10.1.1.5:3306/ecology",
                    "com.mysql.cj.jdbc.Driver", null, "ecology", "root", "secret", "mysql", "1");
            assertTrue(connections.saveConnection(db));
            ConnectionDb stored = connections.queryById(connections.getIdByUrl(db));
            assertEquals("ecology", stored.getDbName());
            assertEquals(3306, stored.getPort());

            StartFailedHelper.getInstance().saveStartFailedInfo(ServerInfo.builder().id("s-data").build(), "port 8080 in use");
            ServerInfo read = ServerInfo.builder().id("s-data").build();
            StartFailedHelper.getInstance().setStartFailedInfoToServerInfo(read);
            assertEquals("port 8080 in use", read.getStartFailedReason());
        }

        @Test
        void savingAgainUpdatesTheStoredRowAndListingReadsIt() throws Exception {
            ConnectionDbManager connections = ConnectionDbManager.getInstance();
            String url = "jdbc:mysql://10.1.1.6:3306/ecology";
            connections.saveConnection(new ConnectionDb(null, "10.1.1.6", 3306, url, "com.mysql.cj.jdbc.Driver", null, "old", "root", "x", "mysql", "1"));
            assertTrue(connections.saveConnection(new ConnectionDb(null, "10.1.1.6", 3306, url, "com.mysql.cj.jdbc.Driver", null, "new", "root", "x", "mysql", "1")));
            List<ConnectionDb> same = connections.getAllConnectionInfo().stream().filter(c -> url.equals(c.getUrl())).collect(Collectors.toList());
            assertEquals(1, same.size());
            assertEquals("new", same.get(0).getDbName());
            assertEquals(3306, same.get(0).getPort());

            ServerInfo server = ServerInfo.builder().id("s-again").build();
            StartFailedHelper.getInstance().saveStartFailedInfo(server, "first");
            StartFailedHelper.getInstance().saveStartFailedInfo(server, "second");
            ServerInfo read = ServerInfo.builder().id("s-again").build();
            StartFailedHelper.getInstance().setStartFailedInfoToServerInfo(read);
            assertEquals("second", read.getStartFailedReason());
            assertEquals(1, jdbc().queryForObject("select count(*) from server_start_failed_info where id = 's-again'", Integer.class));
        }

        @Test
        void savingAConfigFileDatabaseAgainUpdatesItsRow() throws Exception {
            ConnectionDbManager connections = ConnectionDbManager.getInstance();
            ConnectionDb db = new ConnectionDb(null, "10.1.1.7", 3306, "jdbc:mysql://10.1.1.7:3306/ecology",
                    "com.mysql.cj.jdbc.Driver", null, "ecology", "root", "old", "mysql", "1");
            db.setDefaultName("ecology-config");
            assertTrue(connections.saveDBConfig(db));
            db.setPassword("new");
            assertTrue(connections.saveDBConfig(db));
            assertEquals("new", connections.queryById(connections.getDBId(db)).getPassword());
        }
    }

    @Nested
    class RuleHost {

        @Test
        void scheduledRuleRunsThroughTheHostAndLeavesItsBackup() throws Exception {
            Path backup = home.resolve("db/monitordb.mv.db.bak");
            for (int i = 0; i < 300 && !(Files.isRegularFile(backup) && Files.size(backup) > 0); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.size(backup) > 0, "CopyDBRule left no copy of the H2 file");
        }

        @Test
        void hostLoadsTheHighestVersionAndSkipsDisabledClustersAndRules() throws Exception {
            RuleClusterInfo test = RuleRecorder.getInstance().getLatestRule("rule-test");
            assertEquals("1.0.10", test.getVersion());
            assertEquals(List.of("CopyDBRule"), test.getRules().stream().map(RuleClusterInfo.Rule::getRuleId).collect(Collectors.toList()));
            assertNull(RuleRecorder.getInstance().getLatestRule("rule-off"));
        }

        @Test
        void serverStatusCheckRuleFindsAStoppedServiceThroughProcessExamine() throws Exception {
            Path serverDir = Files.createDirectories(home.resolve("stopped-server"));
            jdbc().update("insert into machine_info (id, ip, enable) values ('m-local', '127.0.0.1', '1')");
            jdbc().update("insert into monitoragent (id, ip, machine_id) values ('1', '127.0.0.1', 'm-local')");
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir) values ('s-stopped', 'weaver-stopped', 'm-local', ?)",
                    serverDir.toString());

            ExamineResult result = RuleRecorder.getInstance().processExamine("ServerStatusCheckRule", null);

            assertTrue(result.isWarning());
            assertEquals(1, result.getData().size());
            assertTrue(String.valueOf(result.getData().get(0)).contains("未启动"), String.valueOf(result.getData()));
            assertEquals("检查各应用实时访问状态(服务未启动状态忽略)", result.getDescription());
        }
    }

    @Nested
    class ServerStart {

        @Test
        void loginThroughUIControllerAcceptsAdminAndRefusesAWrongPassword() throws Exception {
            Map<String, Object> session = TestPlatform.session();
            session.clear();
            Map<String, String> headers = new HashMap<>();
            String body = TestPlatform.anonymous("logindo.json", "{\"username\":\"admin\",\"password\":\"wrong\",\"captcha\":\"Single\"}", headers);
            assertTrue(body.contains("用户名或密码错误"), body);
            assertNull(session.get("_sesseion_user"));
            assertFalse(headers.containsKey("Set-Cookie"));

            body = TestPlatform.anonymous("logindo.json", "{\"username\":\"admin\",\"password\":\"admin\",\"captcha\":\"Single\"}", headers);
            assertNotNull(session.get("_sesseion_user"), body);
            assertTrue(headers.get("Set-Cookie").startsWith("userToken="));
            assertNotNull(JSON.parseObject(body));
        }

        @Test
        void aBusinessLoggerWritesItsOwnFile() throws Exception {
            Logger.getLogger(LoggerType.H2_LOGGER).info("h2 compact checked");
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            Path logDir = Path.of(context.getConfiguration().getStrSubstitutor().replace("${logDir}"));
            assertTrue(Files.readString(logDir.resolve("H2Logger.log")).contains("h2 compact checked"));
        }
    }

    @Nested
    class UpdatePackageRules {

        @Test
        void clustersOfAnUpdatePackageAreTakenIntoScannedRulesAndRun() throws Exception {
            for (String id : List.of("rule-update", "rule-update-extra")) {
                RuleClusterInfo cluster = RuleRecorder.getInstance().getLatestRule(id);
                assertNotNull(cluster, id + " not loaded");
                assertEquals(home.resolve("app/scanned/rules/" + id + "_2.0").toString(), cluster.getRulePath());
                TestPlatform.runRule(id, "ClearLogJob");
            }
            assertEquals(0, home.resolve("app/update/rules").toFile().list().length);
        }
    }
}
