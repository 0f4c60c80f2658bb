package weaver.monitor.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import weaver.monitor.TestPlatform;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.netty.codec.Codec;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.protocol.packet.Packet;
import weaver.monitor.netty.server.handler.DataPacketServerHandler;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.cluster.StaticStringQueue;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.db.HostMetricsDbService;
import weaver.monitor.rule.common.entity.ServerCpuData;
import weaver.monitor.rule.common.ui.fileMonitor.util.WhiteListUtil;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * The rules and netty handlers of part 008 outside the screens, run as the platform runs them: the
 * shipped rule-ui cluster loaded by the rule host (schedules moved far ahead, so that each test
 * fires its rule on the host's Quartz scheduler), and the packets a robot sends going through the
 * netty server's DataPacketServerHandler.
 */
class PlatformRulesTest {

    private static final String CLUSTER = "rule-ui";
    private static final Path SHIPPED = Path.of("008_rule/src/main/resources/e-monitor/app/scanned/rules/rule-ui_3.0.1-SNAPSHOT/rule.properties");
    private static final DataPacketServerHandler SERVER_HANDLER = new DataPacketServerHandler();
    static Path home;

    @BeforeAll
    static void startServer() throws Exception {
        String quiet = Files.readString(SHIPPED)
                .replaceAll("(?m)^(\\S+)\\.(cronExpression|interval)=.*$", "$1.cronExpression=0 0 0 1 1 ? 2099")
                .replaceAll("(?m)^\\S+\\.delay=.*$", "");
        TestPlatform.cluster("rule-ui_3.0.1-SNAPSHOT", quiet);
        home = TestPlatform.home();
    }

    private static JdbcTemplate jdbc() throws Exception {
        return TestPlatform.jdbc();
    }

    private static void run(String ruleId) throws Exception {
        TestPlatform.runRule(CLUSTER, ruleId);
    }

    /** A robot's DataPacket (as its JSON frame) handled by the netty server; the callback's result. */
    private static Object robotSends(String action, Object body) {
        DataPacket packet = new DataPacket();
        packet.setRule("ui");
        packet.setAction(action);
        packet.setBody(body);
        packet.setIp("127.0.0.1");
        packet.setCallBackByte("cb".getBytes(StandardCharsets.UTF_8));
        ByteBuf frame = Unpooled.buffer();
        Codec.INSTANCE.encode(frame, packet);
        frame.readInt();
        frame.readByte();
        Packet decoded = Codec.INSTANCE.decode(frame);
        EmbeddedChannel channel = new EmbeddedChannel(SERVER_HANDLER);
        channel.writeInbound(decoded);
        Object reply = channel.readOutbound();
        channel.finish();
        assertTrue(reply instanceof CallBackPacket, "no callback for " + action);
        return ((CallBackPacket) reply).getResult();
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    private static void age(File file, int days) {
        assertTrue(file.setLastModified(System.currentTimeMillis() - days * 24L * 3600 * 1000));
    }

    @Nested
    class Hosting {

        @Test
        void everyRuleOfTheShippedRuleUiClusterIsMadeByTheHost() throws Exception {
            Properties shipped = new Properties();
            shipped.load(new java.io.StringReader(Files.readString(SHIPPED)));
            List<String> listed = shipped.stringPropertyNames().stream().filter(k -> k.endsWith(".ruleId"))
                    .map(shipped::getProperty).sorted().collect(Collectors.toList());
            RuleClusterInfo cluster = RuleRecorder.getInstance().getLatestRule(CLUSTER);
            assertNotNull(cluster);
            List<String> loaded = cluster.getRules().stream().map(RuleClusterInfo.Rule::getRuleId).sorted().collect(Collectors.toList());
            assertEquals(listed, loaded);
        }
    }

    @Nested
    class SelfMaintenance {

        @Test
        void autoUpdateSettingTurnsTheH2ConsoleOff() throws Exception {
            MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.H2_CONSOLE_ENABLE, "true");
            run("AutoUpdateSetting");
            assertEquals("false", MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.H2_CONSOLE_ENABLE));
        }

        @Test
        void scanServerSaveGrantsEachServerToTheAdminRoleOnce() throws Exception {
            jdbc().update("insert into server_info (id, server_name, is_master_node) values ('s-p8-a', 'weaver-p8-a', 0), ('s-p8-b', 'weaver-p8-b', 0)");
            run("ScanServerSave");
            run("ScanServerSave");
            for (String name : new String[]{"weaver-p8-a", "weaver-p8-b"}) {
                assertEquals(1, jdbc().queryForObject("select count(*) from monitor_role_server where role_id = 3 and server_name = ?",
                        Integer.class, name), name);
            }
        }

        @Test
        void scanSystemViewAddsNodesForNewServersAndRetiresGoneOnes() throws Exception {
            jdbc().update("insert into system_relation (id, node_id, next_node, deleted) values ('rel-p8', 'a', 'b', '0')");
            jdbc().update("insert into system_area (node_type, area_name, deleted) values ('p8type', 'area p8', 0)");
            Integer areaId = jdbc().queryForObject("select id from system_area where node_type = 'p8type'", Integer.class);
            jdbc().update("insert into server_machine (id, server_name, server_type, deleted) values ('sm-p8', 'weaver-p8', 'p8type', '0')");
            jdbc().update("insert into system_node (node_id, deleted, area_id, node_type) values ('sm-p8-gone', 0, ?, 'server')", areaId);

            run("ScanSystemView");

            assertEquals(areaId, jdbc().queryForObject("select area_id from system_node where node_id = 'sm-p8' and deleted = 0", Integer.class));
            assertEquals(1, jdbc().queryForObject("select deleted from system_node where node_id = 'sm-p8-gone'", Integer.class));
        }

        @Test
        void scanSystemViewPlacesANodeWhenTwoAreasShareItsServerType() throws Exception {
            jdbc().update("insert into system_relation (id, node_id, next_node, deleted) values ('rel-p8-twice', 'a', 'b', '0')");
            jdbc().update("insert into system_area (node_type, area_name, deleted) values ('p8twice', 'area p8 one', 0), ('p8twice', 'area p8 two', 0)");
            jdbc().update("insert into server_machine (id, server_name, server_type, deleted) values ('sm-p8-twice', 'weaver-p8-twice', 'p8twice', '0')");

            run("ScanSystemView");

            assertEquals(1, jdbc().queryForObject("select count(*) from system_node where node_id = 'sm-p8-twice' and deleted = 0", Integer.class));
        }

        @Test
        void scanResetPassMovesAChangedReadonlyUserToTheLogDownloadRole() throws Exception {
            SystemSetting.setProperty("resetReadonly", "0");
            jdbc().update("insert into monitor_user (id, user_name, pass_word, status) values (2, 'readonly', 'changed-hash', 0)");
            jdbc().update("insert into monitor_role (id, name, status) values (4, '只读', 0)");
            jdbc().update("insert into monitor_role_menu (role_id, menu_id) values (4, 7)");
            jdbc().update("insert into monitor_user_role (user_id, role_id) values (2, 4)");

            run("ScanResetPass");

            Long roleId = jdbc().queryForObject("select id from monitor_role where name = '日志下载'", Long.class);
            assertEquals(List.of(7L, 25L), jdbc().queryForList("select menu_id from monitor_role_menu where role_id = ? order by menu_id", Long.class, roleId));
            assertEquals(List.of(roleId), jdbc().queryForList("select role_id from monitor_user_role where user_id = 2", Long.class));
            assertEquals(0, jdbc().queryForObject("select count(*) from monitor_role where id = 4", Integer.class));
            assertEquals(0, jdbc().queryForObject("select count(*) from monitor_role_menu where role_id = 4", Integer.class));
            assertEquals("1", SystemSetting.getRealProperty("resetReadonly"));
        }

        @Test
        void scanResetPassResetsTheAdminPasswordOnlyWhenAsked() throws Exception {
            String original = jdbc().queryForObject("select pass_word from monitor_user where id = 1", String.class);
            try {
                run("ScanResetPass");
                assertEquals(original, jdbc().queryForObject("select pass_word from monitor_user where id = 1", String.class));

                SystemSetting.setProperty("resetPass", "1");
                run("ScanResetPass");
                assertEquals("a84e04e51b9bb98b24c6aa14dab0e86f", jdbc().queryForObject("select pass_word from monitor_user where id = 1", String.class));
                assertEquals("admin", SystemSetting.getRealProperty("resetPass"));
            } finally {
                jdbc().update("update monitor_user set pass_word = ? where id = 1", original);
            }
        }

        @Test
        void scanMerageAttachJoinsTheUploadedChunksInOrder() throws Exception {
            Path dir = Files.createDirectories(home.resolve("chunks-p8"));
            Path first = Files.writeString(dir.resolve("0"), "first-");
            Path second = Files.writeString(dir.resolve("1"), "second");
            StaticStringQueue queue = new StaticStringQueue(3);
            queue.enqueue(first.toString());
            queue.enqueue(second.toString());
            MonitorAgentService.staticStringQueue = queue;
            StaticStringQueue.fileName = dir.resolve("package.zip").toString();
            StaticStringQueue.start = false;
            StaticStringQueue.uploadEnd = true;

            run("ScanMerageAttach");

            assertEquals("first-second", Files.readString(dir.resolve("package.zip")));
            assertTrue(StaticStringQueue.mergeend);
        }

        @Test
        void scanMerageAttachTakesTheChunksOffTheQueueWhenTheMergedFileCannotBeMade() throws Exception {
            Path dir = Files.createDirectories(home.resolve("chunks-p8-nodir"));
            StaticStringQueue queue = new StaticStringQueue(3);
            queue.enqueue(Files.writeString(dir.resolve("0"), "first-").toString());
            queue.enqueue(Files.writeString(dir.resolve("1"), "second").toString());
            MonitorAgentService.staticStringQueue = queue;
            StaticStringQueue.fileName = dir.resolve("missing/package.zip").toString();
            StaticStringQueue.start = false;
            StaticStringQueue.uploadEnd = true;

            run("ScanMerageAttach");

            // the merge waiting for the chunks goes on once they are off the queue
            assertTrue(queue.isEmpty());
            assertTrue(StaticStringQueue.mergeend);
        }

        @Test
        void clearCloudUpgradeHisDropsOldPackagesAndBackupsAndKeepsRecentOnes() throws Exception {
            Path download = Files.createDirectories(home.resolve("cloudversionupgrade/download"));
            Path history = Files.createDirectories(home.resolve("cloudversionupgrade/historypackage"));
            File oldDownload = Files.writeString(download.resolve("old.zip"), "x").toFile();
            File newDownload = Files.writeString(download.resolve("new.zip"), "x").toFile();
            File oldZip = Files.writeString(history.resolve("old.zip"), "x").toFile();
            File oldBak = Files.createDirectories(history.resolve("task1_updatebak")).toFile();
            File newBak = Files.createDirectories(history.resolve("task2_updatebak")).toFile();
            age(oldDownload, 20);
            age(oldZip, 20);
            age(oldBak, 20);

            run("ClearCloudUpgradeHis");

            assertFalse(oldDownload.exists());
            assertFalse(oldZip.exists());
            assertFalse(oldBak.exists());
            assertTrue(newDownload.exists());
            assertTrue(newBak.exists());
        }

        @Test
        void h2ShutdownCompactRuleCompactsAnOversizedFileAndTheDatabaseStillAnswers() throws Exception {
            Path db = home.resolve("db/monitordb.mv.db");
            jdbc().execute("create table p8_filler (v varchar(1000000))");
            java.util.Random random = new java.util.Random(8);
            for (int i = 0; i < 4; i++) {
                StringBuilder text = new StringBuilder();
                random.ints(400000, 'a', 'z' + 1).forEach(c -> text.append((char) c));
                jdbc().update("insert into p8_filler (v) values (?)", text.toString());
            }
            await(() -> db.toFile().length() > 1536 * 1024, "the H2 file did not grow: " + db.toFile().length());
            jdbc().execute("delete from p8_filler");
            long before = Files.size(db);
            SystemSetting.setProperty("h2.compact.size", "0");
            try {
                run("H2ShutdownCompactRule");
            } finally {
                SystemSetting.setProperty("h2.compact.size", "20");
            }
            assertEquals(1, jdbc().queryForObject("select count(*) from monitor_user where id = 1", Integer.class));
            assertTrue(Files.size(db) < before, before + " -> " + Files.size(db));
            assertFalse(weaver.monitor.controller.UIController.isShutDown);
        }

        @Test
        void scanLogClearDropsOldUpdatePackagesAndThisYearsDownloads() throws Exception {
            Path updateMaster = Files.createDirectories(home.resolve("app/updateMaster"));
            File oldZip = Files.writeString(updateMaster.resolve("e-monitor-old.zip"), "x").toFile();
            File newZip = Files.writeString(updateMaster.resolve("e-monitor-new.zip"), "x").toFile();
            age(oldZip, 3);
            Path yearDir = Files.createDirectories(home.resolve("app/download/" + java.time.Year.now().getValue() + "1201-p8"));
            File download = Files.writeString(yearDir.resolve("log.zip"), "x").toFile();

            run("ScanLogClear");

            assertFalse(oldZip.exists());
            assertTrue(newZip.exists());
            assertFalse(download.exists());
        }

        @Test
        void scanNacosLogRemovesExpiredLoggingLevelSettingsOnly() throws Exception {
            jdbc().update("insert into logging_level_config (id, time) values ('lv-p8-expired', ?)", new Timestamp(System.currentTimeMillis() - 60000));
            jdbc().update("insert into logging_level_config (id, time) values ('lv-p8-active', ?)", new Timestamp(System.currentTimeMillis() + 3600000));

            run("ScanNacosLog");

            assertEquals(List.of("lv-p8-active"), jdbc().queryForList("select id from logging_level_config where id like 'lv-p8-%'", String.class));
        }

        @Test
        void timingRestartRuleDisablesAOneTimePlanWhoseTimeHasPassed() throws Exception {
            String today = new SimpleDateFormat("MM月dd日").format(new Date());
            String weekDay = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
            jdbc().update("insert into timing_restart (serverid, date, times, isrepate, state) values ('s-p8-once', ?, '00:00', 0, 1)", today);
            jdbc().update("insert into timing_restart (serverid, date, times, isrepate, state) values ('s-p8-weekly', ?, '00:00', 1, 1)", weekDay);

            run("TimingRestartRule");

            assertEquals(0, jdbc().queryForObject("select state from timing_restart where serverid = 's-p8-once'", Integer.class));
            assertEquals(1, jdbc().queryForObject("select state from timing_restart where serverid = 's-p8-weekly'", Integer.class));
        }
    }

    @Nested
    class Sampling {

        @Test
        void scanServerCpuSamplesTheCpuOfAServerOnTheMasterNode() throws Exception {
            jdbc().update("insert into server_info (id, server_name, is_master_node, pid) values ('s-p8-self', 'weaver-p8-self', 1, ?)",
                    String.valueOf(ProcessHandle.current().pid()));

            run("ScanServerCpu");

            String cpu = jdbc().queryForObject("select cpu_percent from server_cpu_data where server_id = 's-p8-self'", String.class);
            assertTrue(cpu.matches("\\d+(\\.\\d+)?"), cpu);
        }

        @Test
        void scanServerCpuGoesOnPastTheServicesARobotsScanStored() throws Exception {
            jdbc().update("insert into machine_info (id, ip, enable) values ('m-p8-robot', '10.0.0.9', '1')");
            weaver.monitor.robot.core.entity.MachineInfo robotMachine = new weaver.monitor.robot.core.entity.MachineInfo();
            robotMachine.setIp("10.0.0.9");
            // as the robot's ScanAppRule builds and sends it (its isMasterNode is not serialized)
            weaver.monitor.robot.core.entity.ServerInfo robotService = new weaver.monitor.robot.core.entity.ServerInfo.ServerInfoBuilder()
                    .ID("s-p8-robot").serverName("a-p8-robot").servertype("E10_MICRO").serverport("8093").serverDir("/opt/p8-robot")
                    .machineInfo(robotMachine).isMasterNode(0).pid(1).build();
            jdbc().update("insert into server_info (id, server_name, is_master_node, pid) values ('s-p8-after', 'weaver-p8-after', 1, ?)",
                    String.valueOf(ProcessHandle.current().pid()));
            SystemSetting.setProperty("allow-scanning-into-storage", "1");
            try {
                robotSends("RobotScanServerInfoHandler", List.of(robotService));
            } finally {
                SystemSetting.setProperty("allow-scanning-into-storage", "0");
            }

            run("ScanServerCpu");

            assertEquals(1, jdbc().queryForObject("select count(*) from server_cpu_data where server_id = 's-p8-after'", Integer.class));
        }

        @Test
        void scanCheckFindsAHostWhoseCpuSamplesOfTheLastMinuteAreAllHigh() throws Exception {
            SystemSetting.setProperty("openStatus", "1");
            jdbc().update("insert into CPU_INFO (INFO_TIME, TOTAL_CPU, IP) values (dateadd(second, -20, now()), 0.95, '10.8.0.1'), (dateadd(second, -10, now()), 0.9, '10.8.0.1')");

            run("ScanCheckService");
            SystemSetting.setProperty("openStatus", "0");

            String log = Files.readString(Path.of(InstallConstant.PACKAGE_PATH, "logs", "checkMonitor.log"));
            assertTrue(log.contains("持续高CPU使用率(>80%)的服务器: [10.8.0.1]"), log);
        }

        @Test
        void scanCpuTopRecordsTheThreeBusiestProcessesOfTheMaster() throws Exception {
            jdbc().update("insert into monitoragent (id, ip) values ('1', '127.0.0.1')");

            run("ScanCpuTOP");

            List<Map<String, Object>> rows = jdbc().queryForList("select pid, cpu_percent from machine_cpu_top_data where ip = '127.0.0.1'");
            assertEquals(3, rows.size());
            for (Map<String, Object> row : rows) {
                assertTrue(String.valueOf(row.get("pid")).matches("\\d+") && String.valueOf(row.get("cpu_percent")).matches("\\d+(\\.\\d+)?"), String.valueOf(row));
            }
        }

        @Test
        void scanK8sServerGoesOnPastAProfilingTaskWhoseServerIsGone() throws Exception {
            Timestamp started = new Timestamp(System.currentTimeMillis() - 60000);
            Timestamp soon = new Timestamp(System.currentTimeMillis() + 2000);
            jdbc().update("insert into asprof_task (id, type, value_asprof, status, start_time, end_time, freq, cpu) values (8001, '1', 's-p8-none', '1', ?, ?, '0', '0')",
                    started, new Timestamp(System.currentTimeMillis() + 3600000));
            jdbc().update("insert into asprof_task (id, type, value_asprof, status, start_time, end_time, freq, cpu) values (8002, '1', 's-p8-none', '1', ?, ?, '0', '0')",
                    started, soon);
            // a task fires from its second run on; the second task's time is over by then
            run("ScanK8sServer");
            Thread.sleep(Math.max(0, soon.getTime() - System.currentTimeMillis() + 500));

            run("ScanK8sServer");

            assertEquals("0", jdbc().queryForObject("select status from asprof_task where id = 8002", String.class));
        }
    }

    @Nested
    class HomePagePushes {

        @Test
        void mainWarningSocketRulePushesRecentHighWarningsToTheRegisteredPageUntilMuted() throws Exception {
            SystemSetting.setProperty("main.warning.libreoffice.check", "0");
            SystemSetting.setProperty("main.warning.monitorPort.check", "0");
            List<String> page = TestPlatform.openPage("main-p8");
            TestPlatform.post("createWarningSocket.json", Map.of("targetPage", "main-p8"));
            jdbc().update("insert into warn_center_option (id, warn_name, enable) values ('opt-p8', 'disk space', 1)");
            Timestamp now = new Timestamp(System.currentTimeMillis());
            jdbc().update("insert into warning_message (id, title, ip, msg_type, time, level, in_white_list) values ('w-p8-high', 'disk full on p8', '10.0.0.8', 'opt-p8', ?, 3, '0')", now);
            jdbc().update("insert into warning_message (id, title, ip, msg_type, time, level, in_white_list) values ('w-p8-low', 'low level on p8', '10.0.0.8', 'opt-p8', ?, 1, '0')", now);

            run("MainWarningSocketRule");
            await(() -> !page.isEmpty(), "no warning pushed to the page");
            assertTrue(page.get(0).contains("disk full on p8"), page.get(0));
            assertFalse(page.get(0).contains("low level on p8"), page.get(0));

            TestPlatform.post("delayPushAll.json", Map.of());
            page.clear();
            run("MainWarningSocketRule");
            assertTrue(page.isEmpty(), String.valueOf(page));

            TestPlatform.post("clearDelayPushCache.json", Map.of());
            run("MainWarningSocketRule");
            assertFalse(page.isEmpty());
        }

        @Test
        void cardDataSocketRulePushesTheCardsOfARegisteredPage() throws Exception {
            List<String> page = TestPlatform.openPage("cards-p8");
            TestPlatform.post("getOptionLog.json", Map.of("targetPage", "cards-p8", "count", 5));

            run("CardDataSocketRule");

            await(() -> page.stream().anyMatch(m -> m.contains("getOptionLog.json")), "no card data pushed: " + page);
        }
    }

    @Nested
    class RobotPackets {

        @Test
        void webSocketHandlerRelaysTheRestoreLogToThePage() throws Exception {
            List<String> page = TestPlatform.openPage("restore-p8");
            Map<String, Object> body = new HashMap<>();
            body.put("targetPage", "restore-p8");
            body.put("data", Map.of("msg", "restored 3 files"));

            assertEquals(true, robotSends("WebSocketHandler", body));
            assertEquals(1, page.size());
            assertTrue(page.get(0).contains("restored 3 files"), page.get(0));
        }

        @Test
        void dumpHandlerRelaysTheThreadDumpOnlyWhenAPageIsNamed() throws Exception {
            List<String> page = TestPlatform.openPage("dump-p8");
            Map<String, Object> body = new HashMap<>();
            body.put("data", Map.of("dump", "\"main\" RUNNABLE"));
            robotSends("DumpHandler", body);
            assertTrue(page.isEmpty());

            body.put("targetPage", "dump-p8");
            robotSends("DumpHandler", body);
            assertEquals(1, page.size());
            assertTrue(page.get(0).contains("RUNNABLE"), page.get(0));
        }

        @Test
        void scriptScrollShowHandlerShowsScriptOutputAndDropsFrontPackets() throws Exception {
            List<String> page = TestPlatform.openPage("script-p8");
            Map<String, Object> body = new HashMap<>();
            body.put("targetPage", "script-p8");
            body.put("dataType", "msg");
            body.put("msg", "step 2 of 5 done");
            assertEquals(true, robotSends("ScriptScrollShowHandler", body));

            body.put("dataType", "e10-front");
            body.put("msg", "front noise");
            assertEquals(true, robotSends("ScriptScrollShowHandler", body));

            assertEquals(1, page.size());
            assertTrue(page.get(0).contains("step 2 of 5 done"), page.get(0));
        }

        @Test
        void frontEleHandlerStoresTheTaskStateTheNodeReports() throws Exception {
            jdbc().update("insert into module_ele_task (id, create_time, node_ip, state, taskid, module) values (801, '2026-01-01 00:00:00', '10.0.0.8', '0', 'task-p8', 'hrm')");
            jdbc().update("insert into module_ele_task (id, create_time, node_ip, state, taskid, module) values (802, '2026-01-01 00:00:00', '10.0.0.9', '0', 'task-p8', 'hrm')");

            robotSends("FrontEleHandler", Map.of("nodeip", "10.0.0.8", "taskid", "task-p8", "state", "2"));

            assertEquals("2", jdbc().queryForObject("select state from module_ele_task where id = 801", String.class));
            assertEquals("0", jdbc().queryForObject("select state from module_ele_task where id = 802", String.class));
        }

        @Test
        void fileMonitorHandlerRecordsAChangedClassAndSkipsLogFiles() throws Exception {
            Map<String, Object> body = new HashMap<>();
            body.put("fileName", "Util.class");
            body.put("filePath", "/opt/weaver/p8/classes/Util.class");
            body.put("type", "1");
            body.put("timeStr", "2026-12-17 04:00:00");
            body.put("serverId", "s-p8");
            body.put("serverName", "weaver-p8-service");
            body.put("ip", "10.0.0.8");
            robotSends("FileMonitorHandler", body);

            body.put("fileName", "app.log");
            body.put("filePath", "/opt/weaver/p8/logs/app.log");
            robotSends("FileMonitorHandler", body);

            List<String> stored = jdbc().queryForList("select filename from watch_file_change where serverid = 's-p8'", String.class);
            assertEquals(List.of("Util.class"), stored);
        }

        @Test
        void fileMonitorHandlerSkipsAFileHoldingEveryPartOfAWhiteListRule() throws Exception {
            JSONObject added = TestPlatform.post("addWhiteList.json", Map.of("fileName", "p8reports&.class"));
            assertEquals(1, added.getIntValue("status"), added.toJSONString());
            try {
                robotSends("FileMonitorHandler", changedClass("s-p8w", "/opt/weaver/p8w/classes/p8reports/Summary.class"));

                assertEquals(0, jdbc().queryForObject("select count(1) from watch_file_change where serverid = 's-p8w'", Integer.class));
            } finally {
                jdbc().update("update FILE_MONITOR_WHITELIST set deleted = '1' where fileNameList = 'p8reports&.class'");
                WhiteListUtil.whiteLists = null;
            }
        }

        @Test
        void fileMonitorHandlerSkipsAFileInTheFolderOfAWhiteListRowWithoutServerAndFileNames() throws Exception {
            WhiteListUtil.whiteLists = null;
            jdbc().update("insert into FILE_MONITOR_WHITELIST (serverNameList, dirList, fileNameList, deleted, createTime, bakField) values (null, '/opt/weaver/p8n/tmp', null, '0', '2026-12-17 04:00:00', '0')");
            try {
                robotSends("FileMonitorHandler", changedClass("s-p8n", "/opt/weaver/p8n/tmp/Cache.class"));

                assertEquals(0, jdbc().queryForObject("select count(1) from watch_file_change where serverid = 's-p8n'", Integer.class));
            } finally {
                jdbc().update("delete from FILE_MONITOR_WHITELIST where dirList = '/opt/weaver/p8n/tmp'");
                WhiteListUtil.whiteLists = null;
            }
        }

        /** What a robot's file watch sends when a class file of that service changes. */
        private Map<String, Object> changedClass(String serverId, String filePath) {
            Map<String, Object> body = new HashMap<>();
            body.put("fileName", filePath.substring(filePath.lastIndexOf('/') + 1));
            body.put("filePath", filePath);
            body.put("type", "1");
            body.put("timeStr", "2026-12-17 04:00:00");
            body.put("serverId", serverId);
            body.put("serverName", "weaver-p8-service");
            body.put("ip", "10.0.0.8");
            return body;
        }
    }

    @Nested
    class ServerCpuChart {

        @Test
        void aServerCpuSampleShowsInItsChartWindow() throws Exception {
            jdbc().update("insert into server_info (id, server_name, is_master_node, pid) values ('s-p8-chart', 'weaver-p8-chart', 1, ?)",
                    String.valueOf(ProcessHandle.current().pid()));

            run("ScanServerCpu");

            long now = System.currentTimeMillis();
            List<ServerCpuData> window = ServerOperationRule.getInstance().queryServerCPUInfo(new Date(now - 3600_000), new Date(now + 60_000), "s-p8-chart");
            assertFalse(window.isEmpty());
        }
    }

    @Nested
    class MemoryTop {

        @Test
        void getMemInfoTopListsEachMachinesLatestSampleHighestFirst() throws Exception {
            long now = System.currentTimeMillis() / 1000;
            robotSends("MemPacketHandler", Map.of("time", now - 60, "memUsage", 30.0, "swapUsage", 1.0));
            robotSends("MemPacketHandler", Map.of("time", now, "memUsage", 70.0, "swapUsage", 1.0));
            HostMetricsDbService.insertMem(HostMetricsDbService.infoTime(now), "50.0", "0.0", "10.8.0.31");

            List<String> top = TestPlatform.post("getMemInfoTop.json", Map.of("time", 1, "topNum", 5)).getJSONArray("data").stream()
                    .map(o -> ((JSONObject) o).getString("ip") + "=" + ((JSONObject) o).getDouble("memUsage"))
                    .filter(s -> s.startsWith("127.0.0.1=") || s.startsWith("10.8.0.31=")).collect(Collectors.toList());
            assertEquals(List.of("127.0.0.1=70.0", "10.8.0.31=50.0"), top);
        }
    }

    @Nested
    class HealthProbe {

        @Test
        void aServiceThatDoesNotAnswerItsHealthProbeIsCheckedToTheEnd() throws Exception {
            int closed;
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            TestPlatform.post("updateWaringSetting.json", Map.of("id", "1", "runtimeNum", 1, "runtime", 10));
            jdbc().update("insert into machine_info (id, ip, enable, machine_name) values ('m-p8-down', '127.0.0.3', '1', 'p8')");
            jdbc().update("insert into server_info (id, server_name, servertype, serverport, machine_id, is_master_node, enable) values ('s-p8-down', 'weaver-p8-down', 'E10_MICRO', ?, 'm-p8-down', 1, '1')",
                    String.valueOf(closed));
            SystemSetting.setProperty("openStatus", "1");

            run("ScanCheckService");
            SystemSetting.setProperty("openStatus", "0");

            String log = Files.readString(Path.of(InstallConstant.PACKAGE_PATH, "logs", "checkMonitor.log"));
            assertTrue(log.contains("服务节点信息 - 服务名: weaver-p8-down"), log);
        }

        @Test
        void theDashboardStillListsWarningsOnceTheCheckHasRaisedItsAlarm() throws Exception {
            int closed;
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            TestPlatform.post("updateWaringSetting.json", Map.of("id", "1", "runtimeNum", 1, "runtime", 10));
            jdbc().update("insert into machine_info (id, ip, enable, machine_name) values ('m-p8-alarm', '127.0.0.4', '1', 'p8-alarm')");
            // its robot does not answer either: the service keeps the status last seen, not answering (5)
            jdbc().update("insert into monitoragent (id, ip, machine_id, port, agenttype, code, monitorstatus) values ('a-p8-alarm', '127.0.0.4', 'm-p8-alarm', ?, 'linux', 'p8-alarm-robot-salt', 0)",
                    String.valueOf(closed));
            jdbc().update("insert into server_info (id, server_name, servertype, serverport, server_dir, machine_id, is_master_node, enable, serverstatus) values ('s-p8-alarm', 'weaver-p8-alarm', 'E10_MICRO', ?, '/opt/p8-alarm', 'm-p8-alarm', 0, '1', 5)",
                    String.valueOf(closed));
            SystemSetting.setProperty("openStatus", "1");
            try {
                run("ScanCheckService");
                await(() -> {
                    try {
                        return jdbc().queryForObject("select count(*) from warning_message where title like '%weaver-p8-alarm%'", Integer.class) > 0;
                    } catch (Exception e) {
                        return false;
                    }
                }, "no alarm raised");

                JSONObject list = TestPlatform.post("getWarnList.json", Map.of());
                assertTrue(list.getJSONObject("data").getJSONArray("totalList").toString().contains("weaver-p8-alarm"), list.toString());
            } finally {
                SystemSetting.setProperty("openStatus", "0");
                jdbc().update("delete from monitoragent where id = 'a-p8-alarm'");
            }
        }
        @Test
        void everyDownNodeWithinTheBudgetIsTakenOfflineWhenAutoRestartIsOff() throws Exception {
            int closed;
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            TestPlatform.post("updateWaringSetting.json", Map.of("id", "1", "runtimeNum", 1, "runtime", 10));
            // four nodes of one service, none answering: half of them, two, may be taken offline
            for (int i = 1; i <= 4; i++) {
                jdbc().update("insert into machine_info (id, ip, enable, machine_name) values (?, ?, '1', ?)", "m-p8-off" + i, "127.0.0.4" + i, "p8-off" + i);
                jdbc().update("insert into monitoragent (id, ip, machine_id, port, agenttype, code, monitorstatus) values (?, ?, ?, ?, 'linux', 'p8-off-robot-salt', 0)",
                        "a-p8-off" + i, "127.0.0.4" + i, "m-p8-off" + i, String.valueOf(closed));
                jdbc().update("insert into server_info (id, server_name, servertype, serverport, server_dir, machine_id, is_master_node, enable, serverstatus) values (?, 'weaver-p8-off', 'E10_MICRO', ?, '/opt/p8-off', ?, 0, '1', 5)",
                        "s-p8-off" + i, String.valueOf(closed), "m-p8-off" + i);
            }
            SystemSetting.setProperty("openStatus", "1");
            SystemSetting.setProperty("temporaryUpDown", "1");
            SystemSetting.setProperty("autoRestart", "0");
            try {
                run("ScanCheckService");

                long offline = java.util.stream.IntStream.rangeClosed(1, 4)
                        .filter(i -> "1".equals(SystemSetting.getProperty("temporary127.0.0.4" + i + "weaver-p8-off"))).count();
                assertEquals(2, offline);
            } finally {
                SystemSetting.setProperty("openStatus", "0");
                SystemSetting.setProperty("temporaryUpDown", "0");
                for (int i = 1; i <= 4; i++) {
                    SystemSetting.setProperty("temporary127.0.0.4" + i + "weaver-p8-off", "0");
                    jdbc().update("delete from server_info where id = ?", "s-p8-off" + i);
                    jdbc().update("delete from monitoragent where id = ?", "a-p8-off" + i);
                    jdbc().update("delete from machine_info where id = ?", "m-p8-off" + i);
                }
            }
        }
    }

    @Nested
    class LostRobot {

        /** The robot's machine runs the platform's commands locally (ansible_connection=local); its monitorPid.sh finds no robot. */
        @Test
        void aRobotWhoseHttpPortDoesNotAnswerIsRestarted() throws Exception {
            int closed;
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            Path dir = Files.createTempDirectory("robot-lost");
            Files.writeString(dir.resolve("monitorPid.sh"), "exit 0\n");
            jdbc().update("insert into machine_info (id, ip, enable, monitor_dir) values ('m-p8-lost', '127.0.0.24', '1', ?)", dir.toString());
            jdbc().update("insert into monitoragent (id, ip, machine_id, port, agenttype, monitorstatus) values ('a-p8-lost', '127.0.0.24', 'm-p8-lost', ?, 'linux', 1)", String.valueOf(closed));
            Path hosts = Path.of(XcShellUtils.getHostsPath());
            String before = Files.exists(hosts) ? Files.readString(hosts) : null;
            Files.createDirectories(hosts.getParent());
            Files.writeString(hosts, (before == null ? "" : before) + "\n127.0.0.24 ansible_connection=local\n");
            try {
                run("ScanAutoRestartRobot");

                String log = Files.readString(Path.of(InstallConstant.PACKAGE_PATH, "logs", "robot.log"));
                assertTrue(log.contains("127.0.0.24 节点0失联或2未启动已重启2"), log);
            } finally {
                jdbc().update("delete from monitoragent where id = 'a-p8-lost'");
                jdbc().update("delete from machine_info where id = 'm-p8-lost'");
                if (before == null) {
                    Files.deleteIfExists(hosts);
                } else {
                    Files.writeString(hosts, before);
                }
            }
        }
    }
}
