package weaver.monitor.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import weaver.monitor.TestPlatform;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.TestRobot;
import weaver.monitor.rule.common.dfault.warn.WarnData;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.warn.ai.group.DataCollectorManager;
import weaver.monitor.rule.common.warn.content.WarnOptionId;
import weaver.monitor.rule.data.DataClear;

/**
 * The rule clusters of parts 009–016 as the layout ships them (app/scanned/rules and app/cmd),
 * loaded by the platform's rule host; each job is run by the host's Quartz scheduler. The clusters'
 * cron times are moved to 2099 so that only the runs a test asks for happen.
 */
class LocalRulesTest {

    private static final String[] PARTS = {"009_backup", "010_check", "011_clearLogRule", "012_common", "013_data",
            "014_ecologyJvmlocal", "015_serverStatusCheck", "016_serverLocalCollectRule"};
    private static final List<Properties> CLUSTERS = new ArrayList<>();
    private static Path home;

    @BeforeAll
    static void startServer() throws Exception {
        for (String part : PARTS) {
            Path shipped = Path.of(part, "src/main/resources/e-monitor");
            try (Stream<Path> files = Files.walk(shipped)) {
                for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    String relative = shipped.relativize(file).toString();
                    if (file.getFileName().toString().equals("rule.properties")) {
                        String text = Files.readString(file).replaceAll("(?m)(\\.cronExpression=).*$", "$10 0 0 1 1 ? 2099");
                        TestPlatform.cluster(file.getParent().getFileName().toString(), text);
                        Properties props = new Properties();
                        props.load(new java.io.StringReader(text));
                        CLUSTERS.add(props);
                    } else {
                        Path target = Path.of(System.getProperty("emonitor.home")).resolve(relative);
                        Files.createDirectories(target.getParent());
                        Files.copy(file, target);
                    }
                }
            }
        }
        home = TestPlatform.home();
        JdbcTemplate jdbc = TestPlatform.jdbc();
        jdbc.update("insert into machine_info (id, ip, enable, machine_name) values ('m-local', '127.0.0.1', '1', 'local')");
        jdbc.update("insert into monitoragent (id, ip, machine_id, agenttype, monitorstatus) values ('1', '127.0.0.1', 'm-local', 'linux', 1)");
        MachineInfoManager.getInstance().setLocalMachine();
    }

    private static void run(String clusterId, String ruleId) throws Exception {
        TestPlatform.runRule(clusterId, ruleId);
    }

    private static int count(String sql, Object... args) throws Exception {
        return TestPlatform.jdbc().queryForObject(sql, Integer.class, args);
    }

    private static String ago(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis));
    }

    @Nested
    class Clusters {

        @Test
        void everyRuleOfTheShippedClustersIsLoadedByTheHost() {
            for (Properties props : CLUSTERS) {
                RuleClusterInfo cluster = RuleRecorder.getInstance().getLatestRule(props.getProperty("id"));
                assertNotNull(cluster, props.getProperty("id"));
                List<String> declared = props.stringPropertyNames().stream().filter(k -> k.endsWith(".ruleId"))
                        .map(props::getProperty).sorted().collect(Collectors.toList());
                List<String> loaded = cluster.getRules().stream().map(RuleClusterInfo.Rule::getRuleId).sorted().collect(Collectors.toList());
                assertEquals(declared, loaded, props.getProperty("id"));
            }
        }
    }

    @Nested
    class Backup {

        private Path backupRule(boolean on) throws Exception {
            Path target = Files.createTempDirectory(home, "bak");
            Files.delete(target);
            JdbcTemplate jdbc = TestPlatform.jdbc();
            jdbc.update("delete from SYSTEMBAKUP_RULE");
            jdbc.update("update SYSTEMBAKUP_SWITCH set status = ?", on ? "1" : "0");
            Files.deleteIfExists(home.resolve("app/config/ecologyBackup.properties"));
            while (java.time.LocalTime.now().getSecond() > 45) {
                Thread.sleep(1000);
            }
            jdbc.update("insert into SYSTEMBAKUP_RULE(bakup_time,machine_id,bakup_cycle,ip,bakupPath,serverNames) values(?,?,?,?,?,?)",
                    new SimpleDateFormat("HH:mm").format(new Date()), "m-local", "1", "127.0.0.1", target.toString(), "");
            return target;
        }

        @Test
        void ecologyBackupZipsEachLocalServiceWithoutItsLogs() throws Exception {
            Path dir = Files.createDirectories(home.resolve("svc-bak"));
            Files.createDirectories(dir.resolve("conf"));
            Files.createDirectories(dir.resolve("log"));
            Files.writeString(dir.resolve("conf/app.properties"), "port=8080\n");
            Files.writeString(dir.resolve("log/app.log"), "old\n");
            TestPlatform.jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, servertype) values ('s-bak', 'weaver-bak', 'm-local', ?, 'E10_MICRO')",
                    dir.toString());
            Path target = backupRule(true);

            run("rule-backup", "EcologyBackupRule");

            File[] zips = target.resolve("weaver-bak").toFile().listFiles((d, n) -> n.startsWith("weaver-bak_") && n.endsWith(".zip"));
            assertNotNull(zips, "no backup folder for weaver-bak");
            assertEquals(1, zips.length);
            try (ZipFile zip = new ZipFile(zips[0])) {
                List<String> names = zip.stream().map(e -> e.getName()).collect(Collectors.toList());
                assertTrue(names.contains("conf/app.properties"), names.toString());
                assertFalse(names.stream().anyMatch(n -> n.startsWith("log")), names.toString());
            }
            assertTrue(count("select count(*) from SYSTEMBAKUP_PROCESS where file_name = ? and status = '备份完成'", zips[0].getName()) > 0);
            assertTrue(Files.readString(home.resolve("app/config/ecologyBackup.properties")).contains("lastBackupTime"));
        }

        @Test
        void aSwitchedOffBackupOrOneWhileAnotherRunsWritesNothing() throws Exception {
            Path target = backupRule(false);
            run("rule-backup", "EcologyBackupRule");
            assertFalse(Files.exists(target));

            Path lock = home.resolve("app/config/ecologyBackup.properties_backup.lock");
            Files.writeString(lock, "taskId=running\n");
            try {
                target = backupRule(true);
                run("rule-backup", "EcologyBackupRule");
                assertFalse(Files.exists(target));
                assertTrue(Files.exists(lock), "the running backup's lock stays");
            } finally {
                Files.deleteIfExists(lock);
            }
        }
    }

    @Nested
    class NfsCheck {

        @Test
        void recordsOfGoneMachinesAreDeletedAndTheRestDisabledWithoutAFileService() throws Exception {
            JdbcTemplate jdbc = TestPlatform.jdbc();
            for (String id : new String[]{"m-nfs1", "m-nfs2"}) {
                jdbc.update("insert into machine_info (id, ip, enable, machine_name) values (?, ?, '1', ?)", id, "127.0.0." + (id.endsWith("1") ? 11 : 12), id);
                jdbc.update("insert into server_machine (id, server_name, machine_id, server_type, deleted, enable) values (?, 'weaver-nfs-app', ?, 'E10_MICRO', '0', 1)", "sm-" + id, id);
            }
            jdbc.update("insert into nfs_setting (id, local_path, local_machine_id, enable) values ('n1', '/data/share', 'm-nfs1', 1)");
            jdbc.update("insert into nfs_setting (id, local_path, local_machine_id, enable) values ('n2', '/data/share', 'm-gone', 1)");

            run("rule-check", "NfsCheckRule");

            assertEquals(0, count("select count(*) from nfs_setting where id = 'n2'"));
            assertEquals(0, count("select enable from nfs_setting where id = 'n1'"));

            jdbc.update("update server_machine set enable = 0 where id = 'sm-m-nfs2'");
            try {
                run("rule-check", "NfsCheckRule");
                assertEquals(0, count("select count(*) from nfs_setting"), "one machine shares nothing: all records go");
            } finally {
                jdbc.update("update server_machine set enable = 1 where id = 'sm-m-nfs2'");
            }
        }
    }

    @Nested
    class ClearLog {

        @Test
        void dueLogClearingHasTheMachinesRobotClearItsLogsAndMovesTheNextClear() throws Exception {
            TestRobot.plugin("e-monitor-robot-server");
            int port = TestRobot.serveHttp();
            JdbcTemplate jdbc = TestPlatform.jdbc();
            // RegisterService signs robot calls with monitoragent.code
            jdbc.update("update monitoragent set port = ?, code = ? where id = '1'", String.valueOf(port), TestRobot.salt());
            Path logs = Files.createDirectories(home.resolve("svc-log/logs"));
            for (String name : new String[]{"weaver-gateway.log", "app.log"}) {
                Files.writeString(logs.resolve(name), "line\n");
            }
            Date due = new Date(System.currentTimeMillis() - 60_000);
            jdbc.update("insert into server_log_manager (id, machine_id, enable, next_clear_time, check_cycle, clear_time, clear_time_range, file_name, log_path, log_name)"
                    + " values ('lm-1', 'm-local', 1, ?, '1', '03:00', '7', '', ?, 'weaver-log')", due, logs.toString());
            Date later = new Date(System.currentTimeMillis() + 3600_000);
            jdbc.update("insert into server_log_manager (id, machine_id, enable, next_clear_time, check_cycle, clear_time, clear_time_range, file_name, log_path, log_name)"
                    + " values ('lm-2', 'm-local', 1, ?, '1', '03:00', '7', '', ?, 'weaver-later')", later, logs.toString());

            run("rule-clearLogRule", "ClearLogRule");

            assertEquals(0, Files.size(logs.resolve("weaver-gateway.log")), "gateway logs are emptied whatever their age");
            assertTrue(Files.size(logs.resolve("app.log")) > 0, "a log made today is within the 7 days kept");
            Date next = jdbc.queryForObject("select next_clear_time from server_log_manager where id = 'lm-1'", Date.class);
            assertTrue(next.getTime() > System.currentTimeMillis(), String.valueOf(next));
            assertEquals("03:00", new SimpleDateFormat("HH:mm").format(next));
            assertEquals(later, jdbc.queryForObject("select next_clear_time from server_log_manager where id = 'lm-2'", Date.class), "not due yet");
        }
    }

    @Nested
    class Warning {

        /** An option made on the warning screen with a shipped data source and warn way; its id. */
        private String option(String name, int enable, String high, String dataSource) throws Exception {
            String body = "{\"warnName\":\"" + name + "\",\"category\":2,\"enable\":" + enable + ",\"warnWayId\":\"2\",\"datasourceId\":\""
                    + dataSource + "\",\"high\":\"" + high + "\",\"middle\":\"80\",\"low\":\"70\"}";
            assertTrue(TestPlatform.post("wc_addWarnOption.json", body).getBooleanValue("data"));
            return TestPlatform.jdbc().queryForObject("select id from warn_center_option where warn_name = ?", String.class, name);
        }

        private List<Integer> levels(String optionId, String ip) throws Exception {
            List<Integer> levels = new ArrayList<>();
            for (int i = 0; i < 100 && levels.isEmpty(); i++) {
                Thread.sleep(100);
                levels = TestPlatform.jdbc().queryForList("select level from warning_message where msg_type = ? and ip = ?", Integer.class, optionId, ip);
            }
            return levels;
        }

        @Test
        void theJvmTableOfAWarningsAiContextShowsTheTotalGcTime() throws Exception {
            HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            service.createContext("/remote/emonitor/getCurrentMemInfo", exchange -> {
                byte[] body = ("{\"data\":{\"SCommitted\":2048,\"SUsed\":512,\"ECommitted\":100,\"EUsed\":50,"
                        + "\"TCommitted\":1000,\"TUsed\":250,\"YGC\":3,\"YGCT\":1500,\"FGC\":1,\"FGCT\":500,\"currentTime\":\"" + ago(0) + "\"}}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            service.start();
            try {
                Path dir = Files.createDirectories(home.resolve("svc-jvm-ai"));
                TestPlatform.jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, servertype, serverport) values ('s-jvm-ai', 'weaver-jvm-ai', 'm-local', ?, 'E10_MICRO', ?)",
                        dir.toString(), String.valueOf(service.getAddress().getPort()));

                run("rule-ecologyJvmlocal", "ecologyJvmLocalRule");

                String oom = option(WarnOptionId.APP_JVM_OOM.getWarnName(), 0, "1", "JvmOOMWarning");
                String context = DataCollectorManager.collect(WarningMessage.builder().serverId("s-jvm-ai").msgType(oom).time(new Date()).build());
                // YGC, YGC TIME, FGC, FGC TIME, GC TIME
                assertTrue(context.contains("\t3\t1500\t1\t500\t2000\n"), context);
            } finally {
                service.stop(0);
            }
        }

        @Test
        void cpuAboveTheHighThresholdIsStoredAsAHighWarningAndEqualIsOnlyMiddle() throws Exception {
            JdbcTemplate jdbc = TestPlatform.jdbc();
            jdbc.update("insert into machine_info (id, ip, enable, machine_name) values ('m-cpu', '127.0.0.21', '1', 'cpu')");
            jdbc.update("insert into CPU_INFO (INFO_TIME, TOTAL_CPU, IP) values (?, 0.95, '127.0.0.21')", ago(60_000));
            String cpuHigh = option("w-cpu-high", 1, "90", "CpuServerWarning");
            String cpuEdge = option("w-cpu-edge", 1, "95", "CpuServerWarning");
            String cpuOff = option("w-cpu-off", 0, "90", "CpuServerWarning");

            run("rule-common", "WarningRule");

            List<Integer> high = levels(cpuHigh, "127.0.0.21");
            List<Integer> edge = levels(cpuEdge, "127.0.0.21");
            assertEquals(1, high.size(), "one warning for the machine over 90");
            assertTrue(edge.size() == 1 && !edge.get(0).equals(high.get(0)), "95 is not over a high threshold of 95: " + edge + " vs " + high);
            assertEquals(0, count("select count(*) from warning_message where msg_type = '" + cpuOff + "'"));
            String title = jdbc.queryForObject("select title from warning_message where msg_type = ? and ip = '127.0.0.21'", String.class, cpuHigh);
            assertTrue(title.contains("95"), title);
        }

        @Test
        void diskWriteAndReadWarningsEachReadTheirOwnRate() throws Exception {
            JdbcTemplate jdbc = TestPlatform.jdbc();
            jdbc.update("insert into machine_info (id, ip, enable, machine_name) values ('m-io', '127.0.0.22', '1', 'io')");
            jdbc.update("insert into IO_INFO (INFO_TIME, DEVICE, `READ`, `WRITE`, IP) values (?, 'vda', 10, 500, '127.0.0.22')", ago(60_000));
            String write = option("w-io-write", 1, "100", "DiskWriteServerWarning");
            String read = option("w-io-read", 1, "100", "DiskReadServerWarning");

            run("rule-common", "WarningRule");

            assertEquals(1, levels(write, "127.0.0.22").size(), "a write rate of 500 is over 100");
            assertEquals(0, count("select count(*) from warning_message where msg_type = '" + read + "' and ip = '127.0.0.22'"), "a read rate of 10 warns of nothing");
        }

        @Test
        void logGrowthIsReportedFromAnotherLogOfTheServiceWhenOneHasASingleSample() throws Exception {
            JdbcTemplate jdbc = TestPlatform.jdbc();
            jdbc.update("insert into server_info (id, server_name, machine_id, server_dir, servertype, serverport) values ('s-grow', 'weaver-grow', 'm-local', ?, 'E10_MICRO', '18080')",
                    home.resolve("svc-grow").toString());
            jdbc.update("insert into server_log_manager (id, server_id, machine_id, enable, log_path, log_name) values ('lm-grow-a', 's-grow', 'm-local', 0, '/a', 'grow-a')");
            jdbc.update("insert into server_log_manager (id, server_id, machine_id, enable, log_path, log_name) values ('lm-grow-b', 's-grow', 'm-local', 0, '/b', 'grow-b')");
            jdbc.update("insert into server_log_length (log_manager_id, info_time, log_dir_length) values ('lm-grow-a', ?, 1048576)", ago(120_000));
            jdbc.update("insert into server_log_length (log_manager_id, info_time, log_dir_length) values ('lm-grow-b', ?, 0)", ago(660_000));
            jdbc.update("insert into server_log_length (log_manager_id, info_time, log_dir_length) values ('lm-grow-b', ?, ?)", ago(60_000), 100L * 1024 * 1024);
            String body = "{\"warnName\":\"w-log-grow\",\"category\":1,\"enable\":1,\"warnWayId\":\"2\",\"datasourceId\":\"ServerAllLogLengthGrowthWarning\","
                    + "\"high\":\"5\",\"middle\":\"4\",\"low\":\"3\"}";
            assertTrue(TestPlatform.post("wc_addWarnOption.json", body).getBooleanValue("data"));
            String grow = jdbc.queryForObject("select id from warn_center_option where warn_name = 'w-log-grow'", String.class);

            run("rule-common", "WarningRule");

            // grow-a's single sample spans no minute; grow-b grew 100 MB in 10 minutes
            assertEquals(1, levels(grow, "127.0.0.1").size());
        }

        @Test
        void aServerWhoseKillIsLoggedTwiceInTheWindowIsWarnedOfIt() throws Exception {
            JdbcTemplate jdbc = TestPlatform.jdbc();
            jdbc.update("insert into machine_info (id, ip, enable, machine_name) values ('m-kill', '127.0.0.23', '1', 'kill')");
            jdbc.update("insert into server_info (id, server_name, machine_id, servertype, serverport, pid) values ('s-kill', 'weaver-kill', 'm-kill', 'E10_MICRO', '8080', '4711')");
            // the system log holds the kill twice within the last two minutes
            for (String line : new String[]{"Out of memory: Killed process 4711 (java)", "oom_reaper: reaped process 4711 (java)"}) {
                jdbc.update("insert into system_log_event (update_time, machine_id, option_id, log_detail, create_time) values (?, 'm-kill', '1', ?, ?)",
                        ago(30_000), line, ago(30_000));
            }
            assertTrue(TestPlatform.post("wc_addWarnOption.json", "{\"warnName\":\"w-kill\",\"category\":4,\"enable\":1,\"warnWayId\":\"2\","
                    + "\"datasourceId\":\"SystemKillProcessWarning\",\"high\":\"killed by the system\"}").getBooleanValue("data"));
            String kill = jdbc.queryForObject("select id from warn_center_option where warn_name = 'w-kill'", String.class);

            try {
                run("rule-common", "WarningRule");

                assertEquals(1, levels(kill, "127.0.0.23").size(), "the killed server is warned of once");
            } finally {
                jdbc.update("delete from server_info where id = 's-kill'");
                jdbc.update("delete from machine_info where id = 'm-kill'");
            }
        }

        @Test
        void eachRabbitmqServerIsWarnedOfTheQueuesOfItsOwnAddressOnly() throws Exception {
            JdbcTemplate jdbc = TestPlatform.jdbc();
            jdbc.update("insert into machine_info (id, ip, enable, machine_name) values ('m-mq-a', '127.0.0.24', '1', 'mq-a')");
            jdbc.update("insert into machine_info (id, ip, enable, machine_name) values ('m-mq-b', '127.0.0.25', '1', 'mq-b')");
            jdbc.update("insert into server_info (id, server_name, machine_id, servertype, serverport) values ('s-mq-a', 'rabbitmq', 'm-mq-a', 'around_server', '5672')");
            jdbc.update("insert into server_info (id, server_name, machine_id, servertype, serverport) values ('s-mq-b', 'rabbitmq', 'm-mq-b', 'around_server', '5672')");
            // a minute ago the broker of .24 held 500 messages in its queue, the one of .25 held 5 in its own
            jdbc.update("insert into rabbitmq_message (ip, queue_name, total, create_time) values ('127.0.0.24', 'orders', 500, ?)", ago(60_000));
            jdbc.update("insert into rabbitmq_message (ip, queue_name, total, create_time) values ('127.0.0.25', 'mails', 5, ?)", ago(60_000));
            assertTrue(TestPlatform.post("wc_addWarnOption.json", "{\"warnName\":\"w-mq-total\",\"category\":3,\"enable\":1,\"warnWayId\":\"2\","
                    + "\"datasourceId\":\"MqMessageTotalWarning\",\"high\":\"100\",\"middle\":\"80\",\"low\":\"70\"}").getBooleanValue("data"));
            String total = jdbc.queryForObject("select id from warn_center_option where warn_name = 'w-mq-total'", String.class);

            try {
                run("rule-common", "WarningRule");

                assertEquals(1, levels(total, "127.0.0.24").size(), "the 500 messages of .24 are over 100");
                assertEquals(0, count("select count(*) from warning_message where msg_type = ? and ip = '127.0.0.25'", total), "the queue of .24 is not .25's");
            } finally {
                jdbc.update("delete from server_info where id in ('s-mq-a', 's-mq-b')");
                jdbc.update("delete from machine_info where id in ('m-mq-a', 'm-mq-b')");
            }
        }

        @Test
        void everyDataSourceOfDfaultWarnIsMadeByNameAsTheWarnCenterMakesIt() throws Exception {
            ClassLoader loader = RuleRecorder.getInstance().getLatestRule("rule-common").getRuleClassloader();
            List<String> made = new ArrayList<>();
            try (Stream<Path> sources = Files.list(Path.of("012_common/src/main/java/weaver/monitor/rule/common/dfault/warn"))) {
                for (Path source : sources.collect(Collectors.toList())) {
                    Class<?> type = loader.loadClass(WarnData.class.getPackageName() + "." + source.getFileName().toString().replace(".java", ""));
                    if (WarnData.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
                        type.getMethod("getData", MonitorDataSource.class, Map.class);
                        assertNotNull(type.getDeclaredConstructor().newInstance());
                        made.add(type.getSimpleName());
                    }
                }
            }
            assertEquals(58, made.size(), made.toString());
            // the warn center offers each of them: one shipped data source per class
            List<String> shipped = TestPlatform.jdbc().queryForList("select class_name from monitor_data_source where enable = 1 and query_way = 1", String.class);
            assertEquals(made.stream().map(n -> "rule-common/" + WarnData.class.getPackageName() + "." + n).sorted().collect(Collectors.toList()),
                    shipped.stream().sorted().collect(Collectors.toList()));
        }
    }

    @Nested
    class Data {

        @Test
        void dataClearDeletesRowsPastTheirRetentionOnly() throws Exception {
            JdbcTemplate jdbc = TestPlatform.jdbc();
            jdbc.update("insert into CPU_INFO (INFO_TIME, TOTAL_CPU, IP) values (?, 0.1, 'old-host')", ago(3L * 24 * 3600 * 1000));
            jdbc.update("insert into CPU_INFO (INFO_TIME, TOTAL_CPU, IP) values (?, 0.1, 'new-host')", ago(3600 * 1000));
            jdbc.update("insert into system_info (id, os) values ('m-retired', 'linux')");

            run("rule-data", "DataClear");

            assertEquals(0, count("select count(*) from CPU_INFO where IP = 'old-host'"));
            assertEquals(1, count("select count(*) from CPU_INFO where IP = 'new-host'"));
            assertEquals(0, count("select count(*) from system_info where id = 'm-retired'"));
        }

        @Test
        void everyCleanupStatementFitsThePlatformSchema() throws Exception {
            JdbcTemplate jdbc = TestPlatform.jdbc();
            List<String> failed = new ArrayList<>();
            for (String sql : DataClear.clearSql.keySet()) {
                try {
                    if (DataClear.clearSql.get(sql) == null) {
                        jdbc.update(sql);
                    } else if (sql.contains("??")) {
                        jdbc.update(sql.replace("??", "?"), 0L);
                    } else {
                        jdbc.update(sql, "2000-01-01 00:00:00");
                    }
                } catch (Exception e) {
                    failed.add(sql + ": " + e.getMessage());
                }
            }
            assertEquals(List.of(), failed);
        }
    }

    @Nested
    class EcologyJvm {

        @Test
        void jvmMemoryOfALocalServiceIsStoredAndLogged() throws Exception {
            HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            service.createContext("/remote/emonitor/getCurrentMemInfo", exchange -> {
                byte[] body = ("{\"data\":{\"SCommitted\":2048,\"SUsed\":512,\"ECommitted\":100,\"EUsed\":50,"
                        + "\"TCommitted\":1000,\"TUsed\":250,\"YGC\":3,\"YGCT\":1500,\"FGC\":1,\"FGCT\":500}}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            service.start();
            try {
                Path dir = Files.createDirectories(home.resolve("svc-jvm"));
                TestPlatform.jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, servertype, serverport) values ('s-jvm', 'weaver-jvm', 'm-local', ?, 'E10_MICRO', ?)",
                        dir.toString(), String.valueOf(service.getAddress().getPort()));

                run("rule-ecologyJvmlocal", "ecologyJvmLocalRule");

                assertEquals(250, count("select ou from jvm_mem_info where serverid = 's-jvm'"));
                File[] logs = dir.resolve("applog/memlog").toFile().listFiles();
                assertNotNull(logs);
                String log = Files.readString(logs[0].toPath());
                assertTrue(log.startsWith("time\tS0\tS1"), log);
                assertTrue(log.contains("\t75.00\t25.00\t50.00\t25.00\t"), log);
            } finally {
                service.stop(0);
            }
        }

        @Test
        void metaspaceOfAGatewayIsStoredFromItsJstatColumns() throws Exception {
            // the bundled jdk's jstat -gc (JDK 8 columns) for the gateway's pid: metaspace capacity 4480, used 774
            Path jstat = Files.createDirectories(home.resolve("app/jdk/bin")).resolve("jstat");
            Files.writeString(jstat, "#!/bin/sh\n"
                    + "echo ' S0C    S1C    S0U    S1U      EC       EU        OC         OU       MC     MU    CCSC   CCSU   YGC     YGCT    FGC    FGCT     GCT   '\n"
                    + "echo '1024.0 1024.0  0.0    0.0    8192.0   1356.7   20480.0    300.0    4480.0 774.3  384.0   75.9       1    0.005   0      0.000    0.005'\n");
            assertTrue(jstat.toFile().setExecutable(true));
            TestPlatform.jdbc().update("insert into server_info (id, server_name, machine_id, servertype, pid) values ('s-gw', 'weaver-gateway', 'm-local', 'E10_MICRO', '4242')");

            run("rule-ecologyJvmlocal", "ecologyJvmLocalRule");

            assertEquals(4480, count("select mc from jvm_mem_info where serverid = 's-gw'"));
            assertEquals(774, count("select mu from jvm_mem_info where serverid = 's-gw'"));
        }
    }

    @Nested
    class LocalCollect {

        @Test
        void localCollectorsWriteTheirInfoTables() throws Exception {
            String[][] rules = {{"CpuCollectLocalRule", "CPU_INFO"}, {"DiskSpaceCollectionLocalRule", "entity_disk"},
                    {"LoadavgCollectLocalRule", "LOADAVG_INFO"}, {"MemCollectLocalRule", "MEM_INFO"}, {"PortsCollectLocalRule", "PORT_INFO"},
                    {"ThreadsCollectLocalRule", "THREAD_INFO"}, {"UserCollectLocalRule", "USER_INFO"}};
            List<String> empty = new ArrayList<>();
            for (String[] rule : rules) {
                int before = count("select count(*) from " + rule[1]);
                run("rule-serverLocalCollectRule", rule[0]);
                if (count("select count(*) from " + rule[1]) <= before) {
                    empty.add(rule[0]);
                }
            }
            assertEquals(List.of(), empty);
            assertTrue(Files.isDirectory(home.resolve("app/data/cpu")), "no CPU log");
        }

        @Test
        void systemEventWatchStoresOnlyNewLinesMatchingAnOption() throws Exception {
            Path messages = home.resolve("messages");
            Files.writeString(messages, "kernel: Out of memory: Killed process 1 (old)\n");
            TestPlatform.jdbc().update("insert into system_log_event_option (id, catch_keywords, enable, system_log_path) values ('ev-oom', 'Out of memory', '1', ?)",
                    messages.toString());
            TestRobot.plugin("e-monitor-robot-server");
            TestPlatform.jdbc().update("update monitoragent set port = ?, code = ? where id = '1'", String.valueOf(TestRobot.serveHttp()), TestRobot.salt());
            run("rule-serverLocalCollectRule", "SystemEventLocalRule");
            Files.writeString(messages, "systemd: started\nkernel: Out of memory: Killed process 2 (java)\n", StandardOpenOption.APPEND);
            // the options were pushed to the machine's robot, whose own event watch reads them
            Properties pushed = new Properties();
            pushed.load(Files.newBufferedReader(TestRobot.home().resolve("app/conf/system-event-options.properties")));
            assertTrue(pushed.getProperty("systemLogEventOptions", "").contains("Out of memory"), pushed.toString());

            run("rule-serverLocalCollectRule", "SystemEventLocalRule");

            assertEquals(List.of("kernel: Out of memory: Killed process 2 (java)"),
                    TestPlatform.jdbc().queryForList("select log_detail from system_log_event where option_id = 'ev-oom'", String.class));
        }

        @Test
        void systemEventWatchMatchesChineseKeywordsOfUtf8Lines() throws Exception {
            Path messages = home.resolve("messages-zh");
            Files.writeString(messages, "kernel: 启动完成\n");
            TestPlatform.jdbc().update("insert into system_log_event_option (id, catch_keywords, enable, system_log_path) values ('ev-zh', '内存不足', '1', ?)",
                    messages.toString());
            run("rule-serverLocalCollectRule", "SystemEventLocalRule");
            Files.writeString(messages, "kernel: 内存不足，已终止进程 3 (java)\n", StandardOpenOption.APPEND);

            run("rule-serverLocalCollectRule", "SystemEventLocalRule");

            assertEquals(List.of("kernel: 内存不足，已终止进程 3 (java)"),
                    TestPlatform.jdbc().queryForList("select log_detail from system_log_event where option_id = 'ev-zh'", String.class));
        }
    }
}
