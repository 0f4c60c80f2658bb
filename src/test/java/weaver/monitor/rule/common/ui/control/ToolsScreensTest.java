package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import weaver.monitor.TestPlatform;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.robot.TestRobot;
import weaver.monitor.rule.common.constant.event.EventType;
import weaver.monitor.rule.common.entity.event.ServerEvent;
import weaver.monitor.rule.common.entity.event.ServerEventInfo;
import weaver.monitor.rule.common.base.scan.manager.ServerEventManager;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.util.IPUtil;

/**
 * Tool and settings screens of the platform, each entered at /cp/&lt;operation&gt;
 * through UIController as the browser calls it, on rows and files the tests make.
 */
class ToolsScreensTest {

    private static JdbcTemplate jdbc() throws Exception {
        return TestPlatform.jdbc();
    }

    @BeforeAll
    static void start() throws Exception {
        // written before the start: the platform's home is a fresh folder and the examine rule is loaded
        TestPlatform.cluster("rule-toolscreens_1.0", "id=rule-toolscreens\nversion=1.0\nstatus=1\n"
                + "weaver.monitor.rule.examine.serverStatusCheck.ServerStatusCheckRule.ruleId=ServerStatusCheckRule\n");
        TestPlatform.home();
    }

    /** The platform's e-monitor root. */
    private static Path home() throws Exception {
        TestPlatform.home();
        return Path.of(RuntimeUtil.getMonitorPath());
    }

    /** Copies a file of the layout that the build ships (NNN_part/src/main/resources/e-monitor/...) into the platform's home. */
    private static Path shipped(String part, String file) throws Exception {
        Path target = home().resolve(file);
        Files.createDirectories(target.getParent());
        return Files.copy(Path.of(part, "src/main/resources/e-monitor", file), target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** app/conf/ansible/connection_hosts, the machine inventory the ssh screens read. */
    private static synchronized void inventory() throws Exception {
        Path hosts = home().resolve("app/conf/ansible/connection_hosts");
        Files.createDirectories(hosts.getParent());
        Files.writeString(hosts, "[all]\n10.9.9.9 ansible_user='ops' ansible_ssh_pass='x' ansible_port=2222\n");
        jdbc().update("merge into machine_info (id, ip, machine_name, enable) key (id) values ('m-ssh', '10.9.9.9', 'app-node', '0')");
    }

    @Nested
    class Settings {

        @Test
        void settingsAreSavedAndReadBackUnderTheScreenNames() throws Exception {
            JSONObject saved = TestPlatform.post("updateSetting.json", Map.of("curAuto", "1", "curAutoRestartOnError", "0", "jstackOpen", "1"));
            assertEquals(Boolean.TRUE, saved.get("data"), saved.toJSONString());
            JSONObject read = TestPlatform.post("querySetting.json", Map.of()).getJSONObject("data");
            assertEquals("1", read.getString("oriAuto"));
            assertEquals("0", read.getString("autoRestartOnError"));
            assertEquals("1", read.getString("jstackOpen"));
        }

        @Test
        void sqlCaptureSwitchIsStoredAndReadBack() throws Exception {
            assertEquals("0", TestPlatform.post("querySaveSqlStatus.json", Map.of()).getString("data"));
            JSONObject first = TestPlatform.post("updateSaveSqlStatus.json", Map.of("status", "1"));
            assertEquals("1", first.getString("data"), first.toJSONString());
            TestPlatform.post("updateSaveSqlStatus.json", Map.of("status", "0"));
            assertEquals("0", TestPlatform.post("querySaveSqlStatus.json", Map.of()).getString("data"));
        }

        @Test
        void envTagIsSavedToItsFileAndABadCodeIsRefused() throws Exception {
            JSONObject saved = TestPlatform.post("env-tag-save.json",
                    Map.of("enabled", true, "displayName", "测试环境", "code", "UAT", "color", "#00FF00"));
            assertEquals("UAT", saved.getJSONObject("data").getJSONObject("config").getString("code"), saved.toJSONString());
            Properties file = new Properties();
            file.load(Files.newBufferedReader(home().resolve("app/config/env-tag.properties")));
            assertEquals("UAT", file.getProperty("env.tag.code"));

            JSONObject refused = TestPlatform.post("env-tag-save.json", Map.of("enabled", true, "displayName", "x", "code", "bad code"));
            assertFalse(refused.getBooleanValue("success"), refused.toJSONString());
            JSONObject query = TestPlatform.post("env-tag-query.json", Map.of());
            assertEquals("测试环境", query.getJSONObject("data").getJSONObject("config").getString("displayName"), query.toJSONString());
        }

        @Test
        void authInfoShowsTheCodesAndAForeignCodeIsRefused() throws Exception {
            mainMachine();
            JSONObject info = TestPlatform.post("auth_info.json", Map.of());
            assertTrue(info.getBooleanValue("success"), info.toJSONString());
            assertTrue(info.getJSONArray("data").getString(0).startsWith("环境码: "));
            JSONObject refused = TestPlatform.post("auth_validate.json", Map.of("authCode", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
            assertFalse(refused.getBooleanValue("success"), refused.toJSONString());
        }

        @Test
        void dockerDeployIsAnsweredFromTheDockerEnvSetting() throws Exception {
            try {
                SystemSetting.setProperty("dockerEnv", "1");
                assertEquals(Boolean.TRUE, TestPlatform.post("checkDockerEnv.json", Map.of()).get("data"));
                SystemSetting.setProperty("dockerEnv", "0");
                assertEquals(Boolean.FALSE, TestPlatform.post("checkDockerEnv.json", Map.of()).get("data"));
            } finally {
                SystemSetting.setProperty("dockerEnv", "");
            }
        }

        @Test
        void fallbackConfigScreenAnswersThroughTheDispatcher() throws Exception {
            JSONObject list = TestPlatform.post("handleFallbackConfig.json", Map.of());
            assertEquals(1, list.getIntValue("status"), list.toJSONString());
            assertTrue(list.getJSONArray("data").isEmpty());
            assertEquals("处理成功", TestPlatform.post("commitFallbackConfig.json", Map.of()).getString("message"));
        }
    }

    @Nested
    class Apps {

        @Test
        void appIsRenamedAndRemovedAndMachineUserReadFromTheInventory() throws Exception {
            jdbc().update("insert into app_info (id, app_name, enable) values ('app-t', 'old', 1)");
            TestPlatform.post("rc_renameApp.json", Map.of("appId", "app-t", "appName", "new"));
            assertEquals("new", jdbc().queryForObject("select app_name from app_info where id = 'app-t'", String.class));
            TestPlatform.post("rc_removeApp.json", Map.of("appId", "app-t"));
            assertEquals(0, jdbc().queryForObject("select enable from app_info where id = 'app-t'", Integer.class));

            inventory();
            JSONObject user = TestPlatform.post("queryMachineUser.json", Map.of("oldIp", "10.9.9.9"));
            assertEquals("ops", user.getString("data"), user.toJSONString());
        }

        @Test
        void machineListJoinsThePlatformMachinesAndTheInventoryAndUnknownIpIsRefused() throws Exception {
            inventory();
            JSONObject list = TestPlatform.post("machineList.json", Map.of());
            JSONArray machines = list.getJSONArray("data");
            assertEquals(1, machines.size(), list.toJSONString());
            assertEquals("app-node-[10.9.9.9]", machines.getJSONObject(0).getString("machineName"));
            assertEquals(2222, machines.getJSONObject(0).getIntValue("port"));

            JSONObject refused = TestPlatform.post("updateSshInfo.json", Map.of("ip", "10.9.9.8", "port", "22", "passwd", "p"));
            assertTrue(refused.toJSONString().contains("不存在于运维平台"), refused.toJSONString());
        }

        @Test
        void containerPortOfAServiceIsChanged() throws Exception {
            jdbc().update("insert into server_container_port (server_name, server_container_port) values ('weaver-demo-service', 8080)");
            JSONObject answer = TestPlatform.post("updateServerContainerPort.json", Map.of("serverName", "weaver-demo-service", "port", "9090"));
            assertEquals(Boolean.TRUE, answer.get("data"), answer.toJSONString());
            assertEquals(9090, jdbc().queryForObject("select server_container_port from server_container_port where server_name = 'weaver-demo-service'", Integer.class));
        }

        @Test
        void nfsSettingsWithoutTargetAreListedAndSetByLocalPath() throws Exception {
            jdbc().update("insert into nfs_setting (id, local_path, enable) values ('nfs-1', '/data/share', 1)");
            JSONObject need = TestPlatform.post("getNfsCheckNeedSetting.json", Map.of());
            assertEquals("/data/share", need.getJSONArray("data").getJSONObject(0).getString("localPath"), need.toJSONString());
            JSONObject set = TestPlatform.post("setNfsIpAndPath.json", Map.of("localPath", "/data/share", "nfsIp", "10.1.1.20", "nfsPath", "/export/share"));
            assertEquals(Boolean.TRUE, set.get("data"), set.toJSONString());
            assertEquals("10.1.1.20", jdbc().queryForObject("select nfs_ip from nfs_setting where id = 'nfs-1'", String.class));
            assertTrue(TestPlatform.post("getNfsCheckNeedSetting.json", Map.of()).getJSONArray("data").isEmpty());
        }

        @Test
        void aSwitchedOffNfsSettingIsNotListed() throws Exception {
            jdbc().update("insert into nfs_setting (id, local_path, enable) values ('nfs-off', '/data/old', 0)");
            try {
                JSONObject need = TestPlatform.post("getNfsCheckNeedSetting.json", Map.of());
                assertFalse(need.getJSONArray("data").toJSONString().contains("/data/old"), need.toJSONString());
            } finally {
                jdbc().update("delete from nfs_setting where id = 'nfs-off'");
            }
        }
    }

    @Nested
    class EventsAndLogs {

        @Test
        void eventsOfAMachineAreListedWithTheirWarningName() throws Exception {
            jdbc().update("insert into machine_info (id, ip, machine_name, enable) values ('m-ev', '10.2.2.2', 'db-node', '0')");
            jdbc().update("insert into warn_center_option (id, warn_name) values ('opt-cpu', 'CPU过高')");
            jdbc().update("insert into event_info (info_time, event_desc, option_id, servername) values ('2026-12-01 10:00:00', 'cpu 95%', 'opt-cpu', 'm-ev')");
            JSONObject answer = TestPlatform.post("getEventInfoForMachine.json", Map.of("ids", "m-ev"));
            JSONArray rows = answer.getJSONObject("data").getJSONArray("rows");
            assertEquals(1, rows.size(), answer.toJSONString());
            assertEquals("CPU过高", rows.getJSONObject(0).getString("warn_name"));
            assertEquals("10.2.2.2", rows.getJSONObject(0).getString("ip"));
        }

        @Test
        void startEventsOfAServerAreShownWithTitleAndText() throws Exception {
            ServerEvent event = new ServerEvent();
            event.setServerId("s-ev");
            event.setEnable("1");
            event.setEventType(EventType.START_AND_STOP);
            event.setEventTime(new Date());
            event.setInfo(JSON.toJSONString(ServerEventInfo.ServerStartStopEventInfo.getNewStartEventInfoBuilder()
                    .runTime(3000).status("启动成功").build()));
            assertTrue(ServerEventManager.getInstance().insertEvent(event));
            long now = System.currentTimeMillis();
            JSONObject page = JSON.parseObject(TestPlatform.postText("getServerEvent.json", Map.of("serverId", "s-ev", "currentPage", 1,
                    "pageSize", 10, "startTime", now - 3_600_000L, "endTime", now + 60_000L, "eventType", "")));
            JSONObject record = page.getJSONArray("records").getJSONObject(0);
            assertEquals("启动服务", record.getString("title"), page.toJSONString());
            assertTrue(record.getString("text").contains("启动成功"));
            assertEquals("启停", record.getString("eventTypeCN"));
            assertTrue(TestPlatform.postText("getServerEventEnum.json", Map.of()).contains("启停"));
        }

        @Test
        void operationLogIsSearchedAcrossItsColumns() throws Exception {
            OperationLogUtil.getInstance().addLog(new OperationLog("2", "10.3.3.3", "restartServer", "重启服务", "weaver-demo", "admin"));
            OperationLogUtil.getInstance().addLog(new OperationLog("2", "10.3.3.4", "stopServer", "停止服务", "other", "admin"));
            JSONObject page = TestPlatform.post("getMonitorOperationLogs.json", Map.of("currentPage", 1, "pageSize", 10, "searchInput", "10.3.3.3"));
            JSONArray records = page.getJSONObject("data").getJSONArray("records");
            assertEquals(1, records.size(), page.toJSONString());
            assertEquals("restartServer", records.getJSONObject(0).getString("operationName"));
        }

        @Test
        void machinesAreListedUnderTheAreasOfTheirServersAndADuplicateAreaIsRefused() throws Exception {
            jdbc().update("insert into system_area (id, node_type, area_name, area_type, deleted) values (901, 'view-a', 'view area a', 'List', 0), (902, 'view-b', 'view area b', 'List', 0)");
            jdbc().update("merge into machine_info (id, ip, machine_name, enable) key (id) values ('m-view1', '10.8.0.1', 'view1', '1'), ('m-view2', '10.8.0.2', 'view2', '1')");
            jdbc().update("insert into server_machine (id, server_name, machine_id, server_type, deleted, enable) values ('sm-view1', 'svc-a', 'm-view1', 'view-a', '0', 1), ('sm-view2', 'svc-b', 'm-view2', 'view-b', '0', 1)");
            jdbc().update("merge into system_relation (id, node_id, next_node, deleted) key (id) values ('rel-view', 'n1', 'n2', '0')");
            try {
                JSONArray areas = TestPlatform.post("getSystemView.json", Map.of()).getJSONObject("data").getJSONArray("systemArea");
                Map<Integer, String> machineOfArea = new java.util.HashMap<>();
                for (Object area : areas) {
                    JSONArray machines = ((JSONObject) area).getJSONArray("systemMachineVOS");
                    if (machines != null) {
                        machineOfArea.put(((JSONObject) area).getInteger("id"), machines.getJSONObject(0).getJSONObject("machineInfo").getString("id"));
                    }
                }
                assertEquals("m-view1", machineOfArea.get(901), areas.toJSONString());
                assertEquals("m-view2", machineOfArea.get(902), areas.toJSONString());
                assertTrue(TestPlatform.postText("createSystemArea.json", Map.of("areaName", "view area a")).contains("区域名重复请修改后重试"));
            } finally {
                jdbc().update("delete from server_machine where id in ('sm-view1', 'sm-view2')");
                jdbc().update("delete from system_node where node_id in ('sm-view1', 'sm-view2')");
                jdbc().update("delete from machine_info where id in ('m-view1', 'm-view2')");
            }
        }

        @Test
        void systemAreaIsCreatedRenamedAndRelationUpdated() throws Exception {
            JSONObject created = TestPlatform.post("createSystemArea.json", Map.of("areaName", "应用区"));
            int id = created.getJSONObject("data").getIntValue("id");
            assertEquals("List", jdbc().queryForObject("select area_type from system_area where id = ?", String.class, id), created.toJSONString());
            TestPlatform.post("updateSystemArea.json", Map.of("id", id, "areaName", "核心区", "deleted", 0));
            assertEquals("核心区", jdbc().queryForObject("select area_name from system_area where id = ?", String.class, id));

            jdbc().update("insert into system_relation (id, node_id, next_node, deleted) values ('rel-1', 'n1', 'n2', '0')");
            TestPlatform.post("updateSystemRelation.json", Map.of("id", "rel-1", "nodeId", "n1", "nextNode", "n3", "nextMemo", "via gateway"));
            assertEquals("n3", jdbc().queryForObject("select next_node from system_relation where id = 'rel-1'", String.class));
        }
    }

    @Nested
    class WarningChannels {

        @Test
        void weiXinSettingsAndStatusAreStored() throws Exception {
            TestPlatform.post("updateWeiXinInfo.json", Map.of("keyMap", "cpu:70@80@90", "ip", "10.4.4.4"));
            TestPlatform.post("updateWeiXinStatus.json", Map.of("type", "1"));
            JSONObject info = TestPlatform.post("getWeiXinInfo.json", Map.of()).getJSONObject("data");
            assertEquals("10.4.4.4", info.getString("ip"), info.toJSONString());
            assertEquals("1", info.getString("type"));
            TestPlatform.post("updateWeiXinStatus.json", Map.of());
            assertEquals("0", TestPlatform.post("getWeiXinInfo.json", Map.of()).getJSONObject("data").getString("type"));
        }

        @Test
        void uiUrlComesFromTheDomainSettingAndWarningPagesAreRegistered() throws Exception {
            Path settings = home().resolve("app/config/systemSetting.properties");
            Files.createDirectories(settings.getParent());
            Files.writeString(settings, (Files.exists(settings) ? Files.readString(settings) : "") + "\ne10-domain-name=https://oa.example.test\n");
            JSONObject url = TestPlatform.post("getUIMonitorUrl.json", Map.of());
            assertEquals("https://oa.example.test", url.getString("data"), url.toJSONString());
            assertEquals(Boolean.TRUE, TestPlatform.post("createWarningSocket.json", Map.of("targetPage", "home")).get("data"));
            assertEquals(Boolean.TRUE, TestPlatform.post("checkWarningReciver.json", Map.of()).get("data"));
        }

        @Test
        void logoSettingsAreServedWhenCustomised() throws Exception {
            jdbc().update("merge into monitor_setting (setting_key, setting_value) key (setting_key) values ('userDefined', '1')");
            jdbc().update("merge into monitor_setting (setting_key, setting_value) key (setting_key) values ('imageLogo', '/img/logo.png')");
            JSONObject answer = TestPlatform.post("getImageUrl.json", Map.of());
            assertEquals("/img/logo.png", answer.getJSONObject("data").getString("imageLogo"), answer.toJSONString());
            assertEquals(Boolean.TRUE, TestPlatform.post("hookSetLanguage.json", Map.of("lname", "en")).get("data"));
            assertEquals("en", TestPlatform.session().get("lname"));
        }
    }

    /** The platform's main machine (运维平台主节点): its id and ip, made when the platform has not made it. */
    private static synchronized Map<String, Object> mainMachine() throws Exception {
        List<Map<String, Object>> rows = jdbc().queryForList("select id, ip from machine_info where machine_name = '运维平台主节点'");
        if (rows.isEmpty()) {
            jdbc().update("insert into machine_info (id, ip, machine_name, enable) values ('m-main', '127.0.0.1', '运维平台主节点', '1')");
            return mainMachine();
        }
        return rows.get(0);
    }

    /**
     * An agent machine named localhost (127.0.0.1) whose robot is {@link TestRobot#serveHttp()} with the
     * upgrade plug-in, paired by the robot's salt; the platform's own machine stays 127.0.0.1.
     */
    private static synchronized void robotMachine(boolean reachable) throws Exception {
        int port = TestRobot.serveHttp();
        TestRobot.plugin("e-monitor-robot-upgrade");
        mainMachine();
        jdbc().update("merge into machine_info (id, ip, machine_name, enable) key (id) values ('m-robot', 'localhost', 'robot-node', '1')");
        jdbc().update("merge into monitoragent (id, ip, machine_id, port, agenttype, code, monitorstatus) key (id) values ('a-robot', 'localhost', 'm-robot', ?, '', ?, 1)",
                String.valueOf(reachable ? port : freePort()), TestRobot.salt());
    }

    /** The machine id HttpsConfigService takes for the platform's own machine. */
    private static final String HTTPS_MASTER = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";

    private static int freePort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Nested
    class FrontEnd {

        @Test
        void moduleElementIsWrittenIntoTheModulePageOfTheLocalFront() throws Exception {
            Path front = Files.createTempDirectory("e10-front");
            Path page = Files.createDirectories(front.resolve("build/portal")).resolve("index.html");
            Files.writeString(page, "<html><head><title>Portal</title></head><body></body></html>");
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, install_path, enable) values ('s-front', 'e10-front', 'E10_MICRO', ?, ?, '1')",
                    mainMachine().get("id"), front.toString());

            TestPlatform.post("frontEleConfigInit.json", Map.of());
            JSONObject modules = TestPlatform.post("frontEleConfigList.json", Map.of());
            assertTrue(modules.getJSONArray("data").toJSONString().contains("\"portal\""), modules.toJSONString());

            JSONObject updated = TestPlatform.post("updateFrontEleConfig.json", Map.of("module", "portal", "titlebefore", "<meta name=\"tag\">"));
            assertTrue(updated.getBooleanValue("status"), updated.toJSONString());
            assertTrue(Files.readString(page).contains("<meta name=\"tag\"><title>Portal</title>"), Files.readString(page));
            JSONObject tasks = TestPlatform.post("eleTaskList.json", Map.of("taskId", updated.getString("data")));
            assertEquals("1", tasks.getJSONArray("data").getJSONObject(0).getString("state"), tasks.toJSONString());
            assertEquals("add", TestPlatform.post("queryLog.json", Map.of()).getJSONArray("data").getJSONObject(0).getString("type"));

            JSONObject refused = TestPlatform.post("updateFrontEleConfig.json", Map.of("module", "../portal", "titlebefore", "x"));
            assertEquals("module不合法", refused.getString("msg"));
        }

        @Test
        void moduleFolderAddedAfterAScanIsRegisteredByTheNextScan() throws Exception {
            boolean own = jdbc().queryForList("select id from server_info where server_name = 'e10-front'").isEmpty();
            if (own) {
                jdbc().update("insert into server_info (id, server_name, servertype, machine_id, install_path, enable) values ('s-front-scan', 'e10-front', 'E10_MICRO', ?, ?, '1')",
                        mainMachine().get("id"), Files.createTempDirectory("e10-front").toString());
            }
            try {
                Path build = Path.of(weaver.monitor.rule.common.ui.util.ServiceUtil.getFrontInfoList().get(0).getBuildPath());
                String first = "crm" + System.nanoTime();
                Files.createDirectories(build.resolve(first));
                TestPlatform.post("frontEleConfigInit.json", Map.of());
                String later = "hrm" + System.nanoTime();
                Files.createDirectories(build.resolve(later));
                TestPlatform.post("frontEleConfigInit.json", Map.of());

                String modules = TestPlatform.post("frontEleConfigList.json", Map.of()).getJSONArray("data").toJSONString();
                assertTrue(modules.contains("\"" + first + "\""), modules);
                assertTrue(modules.contains("\"" + later + "\""), modules);
            } finally {
                if (own) {
                    jdbc().update("delete from server_info where id = 's-front-scan'");
                }
            }
        }

        @Test
        void switchProgressOfTheFrontsIsAnswered() throws Exception {
            Path front = Files.createTempDirectory("e10-front-state");
            Files.writeString(front.resolve("triggerState.properties"), "1");
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, install_path, enable) values ('s-front-state', 'e10-front', 'E10_MICRO', ?, ?, '1')",
                    mainMachine().get("id"), front.toString());
            try {
                JSONObject state = TestPlatform.post("triggerState.json", Map.of());
                assertTrue(state.getBooleanValue("status"), state.toJSONString());
                assertTrue(state.getJSONObject("data").containsKey(String.valueOf(mainMachine().get("ip"))), state.toJSONString());
            } finally {
                jdbc().update("delete from server_info where id = 's-front-state'");
            }
        }

        @Test
        void globalMultiPathConfigIsReadUpdatedAndDeletedAndASecondIsRefused() throws Exception {
            assertTrue(TestPlatform.post("globalConfig.json", Map.of()).getBooleanValue("status"));
            jdbc().update("insert into global_config (id, name, base_project_path, public_urlstatic, title) values (77, 'multipath', '/opt/front', '', 'old')");
            JSONObject updated = TestPlatform.post("updateGlobalConfig.json", Map.of("id", 77, "title", "门户", "name", "multipath"));
            assertTrue(updated.getBooleanValue("status"), updated.toJSONString());
            JSONObject read = TestPlatform.post("globalConfig.json", Map.of());
            assertEquals("门户", read.getJSONObject("data").getString("title"), read.toJSONString());
            assertEquals("77", read.getJSONObject("data").getString("id"));
            assertEquals("已存在相关配置", TestPlatform.post("createGlobalConfig.json", Map.of()).getString("msg"));
            assertTrue(TestPlatform.post("deleteGlobalConfig.json", Map.of("id", 77)).getBooleanValue("status"));
            assertNull(TestPlatform.post("globalConfig.json", Map.of()).get("data"));
        }
    }

    @Nested
    class LocalHost {

        @Test
        void nginxAccessLogIsSwitchedInTheLocalConfigAndNginxReloaded() throws Exception {
            Path nginx = Files.createTempDirectory("nginx");
            Path conf = Files.createDirectories(nginx.resolve("conf.d")).resolve("weapp.conf");
            Files.writeString(conf, "server {\n    #access_log off;\n    listen 80;\n}\n");
            Path bin = Files.createDirectories(nginx.resolve("sbin")).resolve("nginx");
            Files.writeString(bin, "#!/bin/sh\nif [ \"$1\" = \"-t\" ]; then echo 'nginx: configuration file test is successful'; fi\n");
            bin.toFile().setExecutable(true);
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, server_dir, enable) values ('s-nginx', 'nginx', 'around_server', ?, ?, '1')",
                    mainMachine().get("id"), nginx.toString());
            try {
                JSONObject open = TestPlatform.post("editNginxAccessLog.json", Map.of("action", "open"));
                assertEquals("nginx.conf has been modified successfully.", open.getString("data"), open.toJSONString());
                assertTrue(Files.readAllLines(conf).contains("access_log logs/access.log main;"));
                TestPlatform.post("editNginxAccessLog.json", Map.of("action", "close"));
                assertTrue(Files.readAllLines(conf).contains("#access_log logs/access.log main;"));

                Files.writeString(bin, "#!/bin/sh\necho 'nginx: [emerg] unknown directive'\n");
                JSONObject failed = TestPlatform.post("editNginxAccessLog.json", Map.of("action", "open"));
                assertFalse(failed.getBooleanValue("success"), failed.toJSONString());
            } finally {
                jdbc().update("delete from server_info where id = 's-nginx'");
            }
        }

        @Test
        void nginxAccessLogSwitchThatFailsTheTestLeavesTheConfigAsItWas() throws Exception {
            Path nginx = Files.createTempDirectory("nginx-bad");
            Path conf = Files.createDirectories(nginx.resolve("conf.d")).resolve("weapp.conf");
            String before = "server {\n    #access_log off;\n    listen 80;\n}\n";
            Files.writeString(conf, before);
            Path bin = Files.createDirectories(nginx.resolve("sbin")).resolve("nginx");
            Files.writeString(bin, "#!/bin/sh\necho 'nginx: [emerg] unknown directive'\n");
            bin.toFile().setExecutable(true);
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, server_dir, enable) values ('s-nginx-bad', 'nginx', 'around_server', ?, ?, '1')",
                    mainMachine().get("id"), nginx.toString());
            try {
                JSONObject failed = TestPlatform.post("editNginxAccessLog.json", Map.of("action", "open"));
                assertFalse(failed.getBooleanValue("success"), failed.toJSONString());
                assertEquals(before, Files.readString(conf));
            } finally {
                jdbc().update("delete from server_info where id = 's-nginx-bad'");
            }
        }

        @Test
        void realNginxConfigIsShownTestedAndReloaded() throws Exception {
            Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/sbin/nginx")), "Debian's nginx");
            Path nginx = Files.createTempDirectory("nginx-real");
            int port = freePort();
            Path conf = Files.createDirectories(nginx.resolve("conf.d")).resolve("weapp.conf");
            Files.writeString(conf, site(port, "one"));
            Files.writeString(Files.createDirectories(nginx.resolve("conf")).resolve("nginx.conf"), "pid " + nginx.resolve("nginx.pid")
                    + ";\nerror_log " + nginx.resolve("error.log") + ";\nevents {}\nhttp { access_log off; include " + conf + "; }\n");
            Path bin = Files.createDirectories(nginx.resolve("sbin")).resolve("nginx");
            Files.writeString(bin, "#!/bin/sh\nexec /usr/sbin/nginx -p " + nginx + "/ -c conf/nginx.conf \"$@\"\n");
            bin.toFile().setExecutable(true);
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, server_dir, enable) values ('s-nginx-real', 'nginx', 'around_server', ?, ?, '1')",
                    mainMachine().get("id"), nginx.toString());
            Map<String, Object> id = Map.of("id", "s-nginx-real");
            new ProcessBuilder(bin.toString()).inheritIO().start().waitFor();
            try {
                JSONObject view = TestPlatform.post("viewNginxConfig.json", id);
                assertTrue(view.getString("data").contains("return 200 one"), view.toJSONString());
                JSONObject good = TestPlatform.post("nginxConfigTest.json", id);
                assertTrue(good.getBooleanValue("success"), good.toJSONString());

                Files.writeString(conf, site(port, "two"));
                JSONObject reload = TestPlatform.post("nginxConfigReload.json", id);
                assertTrue(reload.getBooleanValue("success"), reload.toJSONString());
                String served = "";
                for (int i = 0; i < 50 && !served.equals("two"); i++, Thread.sleep(100)) {
                    served = new String(new java.net.URL("http://127.0.0.1:" + port + "/probe").openStream().readAllBytes()).trim();
                }
                assertEquals("two", served);

                Files.writeString(conf, "server { listen " + port + "; no_such_directive; }\n");
                assertFalse(TestPlatform.post("nginxConfigTest.json", id).getBooleanValue("success"));
                assertFalse(TestPlatform.post("nginxConfigReload.json", id).getBooleanValue("success"));
                assertFalse(TestPlatform.post("viewNginxConfig.json", Map.of("id", "no-such-server")).getBooleanValue("success"));
            } finally {
                Files.writeString(conf, site(port, "stop"));
                new ProcessBuilder(bin.toString(), "-s", "stop").inheritIO().start().waitFor();
                jdbc().update("delete from server_info where id = 's-nginx-real'");
            }
        }

        private String site(int port, String body) {
            return "server {\n    listen 127.0.0.1:" + port + ";\n    location /probe { return 200 " + body + "; }\n}\n";
        }

        @Test
        void httpsSetupPutsTheSslListenIntoTheServerBlockBehindAnUpstream() throws Exception {
            int port = freePort();
            Path conf = httpsNginx("upstream weaver {\n    server 127.0.0.1:8080;\n}\nserver {\n    listen 80;\n}\n", true);
            try {
                JSONObject answer = TestPlatform.post("submitHttpsConfig.json", Map.of("httpsAddress", "oa.example.test", "httpsPort", String.valueOf(port)));
                assertEquals("1", answer.getJSONObject("data").getString("status"), answer.toJSONString());
                assertTrue(Files.readString(conf).contains("}\nserver {\nlisten " + port + " ssl;"), Files.readString(conf));
            } finally {
                dropHttpsNginx();
            }
        }

        @Test
        void httpsSetupPutsOneSslListenIntoEachOfTwoAlikeServerBlocks() throws Exception {
            int port = freePort();
            Path conf = httpsNginx("server {\n    listen 80;\n}\nserver {\n    listen 81;\n}\n", true);
            try {
                JSONObject answer = TestPlatform.post("submitHttpsConfig.json", Map.of("httpsAddress", "oa.example.test", "httpsPort", String.valueOf(port)));
                assertEquals("1", answer.getJSONObject("data").getString("status"), answer.toJSONString());
                assertEquals(2, Files.readString(conf).split("listen " + port + " ssl;", -1).length - 1, Files.readString(conf));
            } finally {
                dropHttpsNginx();
            }
        }

        @Test
        void httpsSetupPutsTheNginxConfigBackWhenTheDomainCannotBeSet() throws Exception {
            String weapp = "server {\n    listen 80;\n}\n";
            Path conf = httpsNginx(weapp, false);
            try {
                TestPlatform.postText("submitHttpsConfig.json", Map.of("httpsAddress", "oa.example.test", "httpsPort", String.valueOf(freePort())));
                assertEquals(weapp, Files.readString(conf));
            } finally {
                dropHttpsNginx();
            }
        }

        /**
         * An nginx with this weapp.conf on the machine the HTTPS screen takes for its own (the fixed
         * master id it looks for), the certificate and key uploaded; standalone: with the E10
         * service whose CAS domain file the screen writes, else with neither it nor Nacos.
         */
        private Path httpsNginx(String weapp, boolean standalone) throws Exception {
            Path nginx = Files.createTempDirectory("nginx-https");
            Path conf = Files.writeString(Files.createDirectories(nginx.resolve("conf.d")).resolve("weapp.conf"), weapp);
            jdbc().update("merge into machine_info (id, ip, machine_name, enable) key (id) values (?, '127.0.0.1', 'https-node', '1')", HTTPS_MASTER);
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, install_path, enable) values ('s-https-nginx', 'nginx', 'around_server', ?, ?, '1')",
                    HTTPS_MASTER, nginx.toString());
            if (standalone) {
                Path e10 = Files.createTempDirectory("e10-https");
                Files.writeString(Files.createDirectories(e10.resolve("webapps/ROOT/WEB-INF/classes/weaver/config/config-center"))
                        .resolve("weaver-common-cas-core.properties"), "weaver.cas.private.single.custom.domains=\n");
                jdbc().update("insert into server_machine (id, server_name, deleted) values ('sm-https-e10', 'E10', '0')");
                jdbc().update("insert into server_info (id, server_name, servertype, machine_id, install_path, enable) values ('s-https-e10', 'E10', 'E10_MICRO', ?, ?, '1')",
                        HTTPS_MASTER, e10.toString());
            }
            JSONObject pem = TestPlatform.upload("uploadHttpsCertificate.json", "server.pem", "certificate".getBytes());
            assertEquals("1", pem.getJSONObject("data").getString("status"), pem.toJSONString());
            JSONObject key = TestPlatform.upload("uploadHttpsKey.json", "server.key", "key".getBytes());
            assertEquals("1", key.getJSONObject("data").getString("status"), key.toJSONString());
            return conf;
        }

        private void dropHttpsNginx() throws Exception {
            jdbc().update("delete from server_info where id in ('s-https-nginx', 's-https-e10')");
            jdbc().update("delete from server_machine where id = 'sm-https-e10'");
            jdbc().update("delete from machine_info where id = ?", HTTPS_MASTER);
        }

        @Test
        void missingLibreOfficeOfThePrintServiceIsReportedAndUnknownPluginRefused() throws Exception {
            Path install = Files.createTempDirectory("prints");
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, install_path, enable) values ('s-prints', 'weaver-prints-service', 'E10_MICRO', ?, ?, '1')",
                    mainMachine().get("id"), install.toString());
            try {
                JSONObject answer = TestPlatform.post("pluginStatusCheck.json", Map.of("pluginName", "LibreOffice"));
                assertFalse(answer.getBooleanValue("success"), answer.toJSONString());
                assertTrue(answer.toJSONString().contains("服务[weaver-prints-service]"), answer.toJSONString());
                assertTrue(answer.toJSONString().contains("未检测到libreoffice安装"));
            } finally {
                jdbc().update("delete from server_info where id = 's-prints'");
            }
            JSONObject refused = TestPlatform.post("pluginStatusCheck.json", Map.of("pluginName", "Acrobat"));
            assertTrue(refused.toJSONString().contains("不支持的插件类型: Acrobat"), refused.toJSONString());
        }

        @Test
        void libreOfficeOfThePrintServiceIsStillReportedWhenAnotherHostsAgentIsUnreachable() throws Exception {
            Path install = Files.createTempDirectory("prints");
            robotMachine(false);
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, install_path, enable) values ('s-prints', 'weaver-prints-service', 'E10_MICRO', ?, ?, '1')",
                    mainMachine().get("id"), install.toString());
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, install_path, enable) values ('s-prints-robot', 'weaver-prints-service', 'E10_MICRO', 'm-robot', ?, '1')",
                    install.toString());
            try {
                JSONObject answer = TestPlatform.post("pluginStatusCheck.json", Map.of("pluginName", "LibreOffice"));
                assertFalse(answer.getBooleanValue("success"), answer.toJSONString());
                assertTrue(answer.toJSONString().contains("(未检测到libreoffice安装)"), answer.toJSONString());
                assertTrue(answer.toJSONString().contains("localhost(检测失败"), answer.toJSONString());
            } finally {
                jdbc().update("delete from server_info where id in ('s-prints', 's-prints-robot')");
                jdbc().update("update machine_info set enable = '0' where id = 'm-robot'");
            }
        }

        @Test
        void appLogSettingsOfALocalServiceAreWrittenAndReadBack() throws Exception {
            Path dir = Files.createTempDirectory("applog-service");
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, server_dir, enable) values ('s-applog', 'weaver-log-service', 'E10_MICRO', ?, ?, '1')",
                    mainMachine().get("id"), dir.toString());
            try {
                JSONObject saved = TestPlatform.post("updateApplogSetting.json", Map.of("serverId", "s-applog", "agentStatus", "1", "memPeriod", "60"));
                assertEquals("1", saved.getJSONObject("data").getString("s-applog"), saved.toJSONString());
                Properties file = new Properties();
                file.load(Files.newBufferedReader(dir.resolve("applog/config/applog.conf")));
                assertEquals("60", file.getProperty("memPeriod"));
                JSONObject read = TestPlatform.post("getApplogSetting.json", Map.of("serverId", "s-applog"));
                assertEquals("1", read.getJSONObject("data").getString("agentStatus"), read.toJSONString());
            } finally {
                jdbc().update("delete from server_info where id = 's-applog'");
            }
        }

        @Test
        void sapDriverInfoDescribesThisSystem() throws Exception {
            JSONObject info = TestPlatform.post("getDriverDownloadInfo", Map.of()).getJSONObject("data");
            assertEquals(System.getProperty("os.name"), info.getString("name"), info.toJSONString());
            assertEquals("jdk" + System.getProperty("java.version") + " " + System.getProperty("sun.arch.data.model"), info.getString("jdkInfo"));
            assertEquals("sapjco.jar、sapjco3.jar", info.getString("jarName"));
        }

        @Test
        void sapDriverInstallWithoutTheDriverArchiveIsReportedAsFailed() throws Exception {
            JSONObject installed = TestPlatform.post("doDriverInstall", Map.of());
            assertFalse(installed.getBooleanValue("success"), installed.toJSONString());
        }

        @Test
        void servicesAreMarkedForAgentAttachAndUnmarked() throws Exception {
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, is_master_node, attach, enable) values ('s-asm', 'weaver-asm-service', 'E10_MICRO', 'm-other', 0, 0, '1')");
            try {
                TestPlatform.post("attachServerList.json", Map.of("attach", true, "serverList", List.of("s-asm")));
                assertEquals(1, jdbc().queryForObject("select attach from server_info where id = 's-asm'", Integer.class));
                TestPlatform.post("attachServerList.json", Map.of("attach", false, "serverList", List.of("s-asm")));
                assertEquals(0, jdbc().queryForObject("select attach from server_info where id = 's-asm'", Integer.class));
            } finally {
                jdbc().update("delete from server_info where id = 's-asm'");
            }
        }

        @Test
        void externalConfigRefusesPathsOutOfTheServiceFolder() throws Exception {
            String refused = TestPlatform.postText("readConfig.json", Map.of("dataId", "../weaver.properties", "serverName", "weaver-demo-service"));
            assertTrue(refused.contains("参数不合法"), refused);
            refused = TestPlatform.postText("updatedConfig.json", Map.of("dataId", "a.properties", "serverName", "../etc", "content", "x=1"));
            assertTrue(refused.contains("参数不合法"), refused);
            assertTrue(TestPlatform.postText("readConfig.json", Map.of("dataId", "a.properties")).contains("参数不能为空"));
        }

        @Test
        void backupSettingsAreSavedReadAndTheOtherMachineSetToAuto() throws Exception {
            JSONObject saved = TestPlatform.post("saveBackupSettings.json", Map.of("backup.keep.count", "5"));
            assertEquals(Boolean.TRUE, saved.get("data"), saved.toJSONString());
            JSONObject read = TestPlatform.post("getBackupSettings.json", Map.of()).getJSONObject("data");
            assertEquals("5", read.getString("backup.keep.count"), read.toJSONString());
            assertEquals("auto", read.getString("backup.other.machine.ip"));
            assertEquals(Boolean.TRUE, TestPlatform.post("setOtherMachineBackup.json", Map.of("auto", true)).get("data"));
            Properties file = new Properties();
            file.load(Files.newBufferedReader(Path.of(weaver.monitor.rule.common.backup.EmonitorBackupCommon.backupConfig)));
            assertEquals("auto", file.getProperty("backup.other.machine.ip"));
            assertEquals("5", file.getProperty("backup.keep.count"));
            assertEquals(Boolean.FALSE, TestPlatform.post("checkBackupSetting.json", Map.of()).get("data"));
        }

        @Test
        void savingTheSettingsLeavesTheLastBackupTimeOfTheFile() throws Exception {
            String config = weaver.monitor.rule.common.backup.EmonitorBackupCommon.backupConfig;
            weaver.monitor.util.PropUtil.putSafeProperties(config, "backup.last.time", "2026-12-02 01:00:00");
            // the screen sends back what it read before the last backup ran
            TestPlatform.post("saveBackupSettings.json", Map.of("backup.keep.count", "5", "backup.last.time", "2026-12-01 01:00:00"));
            Properties file = new Properties();
            file.load(Files.newBufferedReader(Path.of(config)));
            assertEquals("2026-12-02 01:00:00", file.getProperty("backup.last.time"));
            assertEquals("5", file.getProperty("backup.keep.count"));
        }

        @Test
        void approvedMachineAdjustmentReEnablesTheServerMachine() throws Exception {
            jdbc().update("insert into server_machine (id, server_name, deleted, enable, status) values ('sm-chk', 'weaver-demo-service', '1', 0, 0)");
            jdbc().update("insert into server_info_pending (id, server_name) values ('p-chk', 'weaver-demo-service')");
            jdbc().update("insert into server_info_check_info (id, install_server_machine_id, server_info_pending_id, check_type, processing_status) values ('chk-1', 'sm-chk', 'p-chk', 2, 0)");
            JSONObject answer = TestPlatform.post("check_confirm_alter.json", Map.of("id", "chk-1", "processingStatus", 1));
            assertEquals(Boolean.TRUE, answer.get("data"), answer.toJSONString());
            Map<String, Object> machine = jdbc().queryForMap("select deleted, enable, status from server_machine where id = 'sm-chk'");
            assertEquals("0", String.valueOf(machine.get("deleted")));
            assertEquals(4, ((Number) machine.get("status")).intValue());
            assertEquals(1, jdbc().queryForObject("select processing_status from server_info_check_info where id = 'chk-1'", Integer.class));
        }
    }

    @Nested
    class InspectionAndBackup {

        @Test
        void examineRunsTheRuleAndFindsTheStoppedService() throws Exception {
            Path dir = Files.createTempDirectory("stopped");
            // only this service is examined: the services other tests left would share the rule's 5 s
            List<String> others = jdbc().queryForList("select id from server_info where enable = '1'", String.class);
            jdbc().update("update server_info set enable = '0' where enable = '1'");
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, server_dir, serverport, enable) values ('s-exam', 'weaver-exam-service', 'E10_MICRO', ?, ?, '18080', '1')",
                    mainMachine().get("id"), dir.toString());
            try {
                JSONObject answer = TestPlatform.post("examine.json", Map.of("ids", List.of("ServerStatusCheckRule"), "lname", "cn"));
                JSONObject result = answer.getJSONArray("data").getJSONObject(0);
                assertTrue(result.getBooleanValue("warning"), answer.toJSONString());
                assertTrue(result.getJSONArray("data").toJSONString().contains("weaver-exam-service"), answer.toJSONString());
                assertTrue(result.getJSONArray("data").toJSONString().contains("未启动"));
            } finally {
                jdbc().update("delete from server_info where id = 's-exam'");
                for (String id : others) {
                    jdbc().update("update server_info set enable = '1' where id = ?", id);
                }
            }
        }

        @Test
        void gatewayStartOptionCheckAnswersWithoutAnError() throws Exception {
            Path dir = Files.createDirectories(Files.createTempDirectory("gateway").resolve("bin")).getParent();
            Files.writeString(dir.resolve("bin/startup.sh"), "JAVA_OPTS=\"-Dspring.cloud.nacos.config.server-addr=127.0.0.1:8848 -Xmx1g\"\n");
            // only the gateway is checked: every E10_MICRO service of the other tests would be read too
            List<String> others = jdbc().queryForList("select id from server_info where enable = '1'", String.class);
            jdbc().update("update server_info set enable = '0' where enable = '1'");
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, server_dir, serverport, enable) values ('s-gateway', 'weaver-gateway', 'E10_MICRO', ?, ?, '18081', '1')",
                    mainMachine().get("id"), dir.toString());
            try {
                JSONObject answer = TestPlatform.post("serverInspectionExamineResultsControl.json", Map.of("ids", List.of("gateWayJvmArgsCheck")));
                assertFalse(answer.toJSONString().contains("检测报错"), answer.toJSONString());
                assertFalse(answer.getJSONArray("data").getJSONObject(0).getBooleanValue("warning"), answer.toJSONString());
            } finally {
                jdbc().update("delete from server_info where id = 's-gateway'");
                for (String id : others) {
                    jdbc().update("update server_info set enable = '1' where id = ?", id);
                }
            }
        }

        @Test
        void configFixOfAServiceThatIsNotRegisteredIsAnsweredAsFailed() throws Exception {
            JSONObject answer = TestPlatform.post("serverInspectionConfigFixByConfigControl.json", Map.of("group", "Redis配置", "project", "maxmemory",
                    "ip", "10.9.9.7", "serverName", "redis-gone", "fileName", "/opt/redis/redis.conf", "itemName", "maxmemory",
                    "itemValue", "1gb", "recommendedValue", "2gb", "msg", ""));
            assertEquals("服务信息不存在", answer.getJSONObject("data").getString("10.9.9.7redis-gone fail"), answer.toJSONString());
        }

        @Test
        void nacosAddressCheckIsSwitchedOnAndOff() throws Exception {
            TestPlatform.post("nacosIpPortCheckClose.json", Map.of());
            assertEquals("关闭", TestPlatform.post("nacosIpPortCheckGet.json", Map.of()).getString("data"));
            TestPlatform.post("nacosIpPortCheckOpen.json", Map.of());
            assertEquals("开启", TestPlatform.post("nacosIpPortCheckGet.json", Map.of()).getString("data"));
        }

        @Test
        void backupSwitchIsTurnedOnAndABadTypeIsRefused() throws Exception {
            assertEquals("0", TestPlatform.post("getSystemBakupSwitchStatus.json", Map.of()).getJSONObject("data").getString("status"));
            TestPlatform.post("setSystemBakupSwitchStartOrStop.json", Map.of("type", "start"));
            assertEquals("1", TestPlatform.post("getSystemBakupSwitchStatus.json", Map.of()).getJSONObject("data").getString("status"));
            JSONObject refused = TestPlatform.post("setSystemBakupSwitchStartOrStop.json", Map.of("type", "pause"));
            assertTrue(refused.toJSONString().contains("设置开关状态失败"), refused.toJSONString());
            TestPlatform.post("setSystemBakupSwitchStartOrStop.json", Map.of("type", "stop"));
            assertEquals("0", TestPlatform.post("getSystemBakupSwitchStatus.json", Map.of()).getJSONObject("data").getString("status"));
        }

        @Test
        void recoveryRecordsOfABackupTaskAreListed() throws Exception {
            new weaver.monitor.rule.common.systemBakup.mapper.SystemRecoveryRecordMapper().insertRecord(
                    weaver.monitor.rule.common.systemBakup.entity.SystemRecoveryRecord.builder().taskId("bak-1").serverName("weaver-demo-service")
                            .status("1").startTime("2026-12-01 10:00:00").build());
            JSONObject records = TestPlatform.post("getRecoveryRecords.json", Map.of("taskId", "bak-1"));
            assertEquals("weaver-demo-service", records.getJSONArray("data").getJSONObject(0).getString("serverName"), records.toJSONString());
            assertTrue(TestPlatform.post("getRecoveryRecords.json", Map.of("taskId", "bak-2")).getJSONArray("data").isEmpty());
        }

        @Test
        void localNacosSnapshotsAreListed() throws Exception {
            Path nacos = Files.createDirectories(home().resolve("nacos/20261201"));
            Files.writeString(nacos.resolve("weaver-demo-service.properties"), "a=1\n");
            JSONObject titles = TestPlatform.post("loadAllConfigTitles.json", Map.of());
            assertTrue(titles.getJSONArray("data").contains("weaver-demo-service.properties"), titles.toJSONString());
            JSONObject empty = TestPlatform.post("parseConfiguration.json", Map.of("encryptionFlag", true, "dataId", "", "key", "k", "unParsedValue", "v"));
            assertEquals("输入不允许为空", empty.getString("data"), empty.toJSONString());
        }

        @Test
        void configFileStaysAsItWasWhenTheConfigCentreCannotEncrypt() throws Exception {
            Path dir = Files.createTempDirectory(Files.createDirectories(home().resolve("versionupgrade")), "cfg");
            Path file = dir.resolve("weaver-demo-service.properties");
            Files.writeString(file, "password=secret\n");
            JSONObject answer = TestPlatform.post("ConfigEncryption.json", Map.of("path", dir.toString(), "key", "k"));
            assertEquals("error", answer.getString("data"), answer.toJSONString());
            assertEquals("password=secret\n", Files.readString(file));
        }
    }

    @Nested
    class ApplicationCalls {

        @Test
        void urlCallStatisticsAreAskedOfTheApplicationAtItsAddress() throws Exception {
            HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            app.createContext("/join/monitorXOperation.jsp", exchange -> {
                byte[] body = "{\"calls\":7}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            app.start();
            MonitorConfig.setProperty("ecologyUrl", "http://127.0.0.1:" + app.getAddress().getPort());
            try {
                JSONObject answer = TestPlatform.post("ECOLOGY_URL_LOG_CA.json", Map.of("day", "2026-12-01"));
                assertEquals(7, answer.getJSONObject("data").getIntValue("calls"), answer.toJSONString());
            } finally {
                MonitorConfig.setProperty("ecologyUrl", null);
                app.stop(0);
            }
        }

        @Test
        void sqlRecordingSwitchAnswersTheStatusItStored() throws Exception {
            HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            app.createContext("/join/", exchange -> {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            app.start();
            MonitorConfig.setProperty("ecologyUrl", "http://127.0.0.1:" + app.getAddress().getPort());
            try {
                TestPlatform.post("updateSaveSqlStatus.json", Map.of("status", "1"));
                assertEquals("0", TestPlatform.post("updateSaveSqlStatus.json", Map.of("status", "0")).getString("data"));
                assertEquals("0", TestPlatform.post("querySaveSqlStatus.json", Map.of()).getString("data"));
            } finally {
                MonitorConfig.setProperty("ecologyUrl", null);
                app.stop(0);
            }
        }
    }

    @Nested
    class Detection {

        @Test
        void aMachineThatCantBeLoggedIntoIsAServerError() throws Exception {
            // a finished install, and an enabled machine with no account in the inventory
            jdbc().update("insert into server_install_task (status, task_id, install_type, deleted, create_time) values (4, 't-det', 'normal', 0, current_timestamp)");
            jdbc().update("insert into machine_info (id, ip, machine_name, enable) values ('m-det', '10.29.0.1', 'det-node', '1')");
            try {
                TestPlatform.post("commonDetect.json", Map.of());
                JSONObject answer = TestPlatform.post("commonDetect.json", Map.of());
                JSONObject item = answer.getJSONObject("data").getJSONArray("detItemList").stream().map(JSONObject.class::cast)
                        .filter(i -> i.getString("detail").startsWith("10.29.0.1 ")).findFirst().orElseThrow(() -> new AssertionError(answer.toJSONString()));
                assertEquals("error", item.getString("sign"));
                assertEquals("服务器", item.getString("type"));
                assertEquals("SSH连接异常", item.getString("sketch"));
            } finally {
                jdbc().update("delete from machine_info where id = 'm-det'");
                jdbc().update("delete from server_install_task where task_id = 't-det'");
            }
        }
    }

    @Nested
    class Middleware {

        @Test
        void nginxSamplesAreShownWithTheirMeanRequestTime() throws Exception {
            jdbc().update("insert into nginx_data (create_time, requests, request_time, active_conn) values ('2026-12-01 10:00:00', '3', '250', '7')");
            JSONObject answer = TestPlatform.post("nginxData.json", Map.of("startTime", "2026-12-01 00:00:00", "endTime", "2026-12-02 00:00:00"));
            JSONObject sample = answer.getJSONObject("data").getJSONArray("activeConn").getJSONObject(0);
            assertEquals("83", sample.getString("reqTime"), answer.toJSONString());
            assertEquals("7", sample.getString("activeConn"));
        }

        @Test
        void esSamplesAfterOneOfAFreshNodeStillGetTheirMeanQueryTime() throws Exception {
            jdbc().update("insert into es_data (ip, create_time, query_total, query_time_in_millis, index_total, index_time_in_millis) values "
                    + "('10.49.0.1', '2026-12-01 10:00:00', 0, 0, 0, 0), ('10.49.0.1', '2026-12-01 10:05:00', 100, 1234, 10, 50)");
            JSONObject answer = TestPlatform.post("esData.json", Map.of("ip", "10.49.0.1", "startTime", "2026-12-01 00:00:00", "endTime", "2026-12-02 00:00:00"));
            JSONObject later = answer.getJSONObject("data").getJSONArray("queryAve").getJSONObject(1);
            assertEquals(12.34, later.getDoubleValue("queryAve"), 0.001, answer.toJSONString());
        }

        @Test
        void rabbitMqQueuesAreReadWithTheNodesOwnAccountWithoutAConfigCentre() throws Exception {
            HttpServer rabbit = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            rabbit.createContext("/api/queues", exchange -> {
                boolean signedIn = ("Basic " + Base64.getEncoder().encodeToString("mq:s3cret".getBytes(StandardCharsets.UTF_8)))
                        .equals(exchange.getRequestHeaders().getFirst("Authorization"));
                byte[] body = (signedIn ? "{\"items\":[{\"name\":\"q-29\",\"messages\":4}],\"page\":1,\"page_size\":50,\"page_count\":1,\"total_count\":1}"
                        : "{\"error\":\"not_authorised\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(signedIn ? 200 : 401, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            rabbit.start();
            SystemSetting.setProperty("rabbitMqUrl", "127.0.0.1:" + rabbit.getAddress().getPort());
            SystemSetting.setProperty("rabbitmqPass127.0.0.1", "mq_s3cret");
            try {
                JSONObject answer = TestPlatform.post("queryRabbitMqList.json", Map.of("ip", "127.0.0.1"));
                JSONObject queue = answer.getJSONObject("data").getJSONArray("content").getJSONObject(0);
                assertEquals("q-29", queue.getString("queueName"), answer.toJSONString());
                assertEquals(4, queue.getIntValue("total"));
            } finally {
                SystemSetting.setProperty("rabbitMqUrl", "");
                SystemSetting.setProperty("rabbitmqPass127.0.0.1", "");
                rabbit.stop(0);
            }
        }

        @Test
        void oracleInstancesAreListedWithoutTheirPasswordAndTheCurrentTypeShown() throws Exception {
            jdbc().update("insert into dbsetting (id, db_name, url, db_type, sourceip, name, paw, isnow) values ('db-ora', 'ecology', 'jdbc:oracle:thin:@10.5.5.5:1521:orcl', 'oracle', '10.5.5.5', 'ecology', 'secret', 1)");
            JSONObject answer = TestPlatform.post("getOracle_AgentInstacne.json", Map.of());
            JSONObject instance = answer.getJSONArray("data").getJSONObject(0);
            assertEquals("ecology", instance.getString("db_name"), answer.toJSONString());
            assertFalse(answer.toJSONString().contains("secret"));
            assertEquals("oracle", TestPlatform.post("getDbTypeInfo.json", Map.of()).getString("data"));
        }

        @Test
        void middlewareUpgradeCheckRefusesAMissingOrUnknownMiddleware() throws Exception {
            assertTrue(TestPlatform.postText("checkEnvironment.json", Map.of()).contains("中间件类型不能为空"));
            String unknown = TestPlatform.postText("checkEnvironment.json", Map.of("middlewareType", "websphere"));
            assertTrue(unknown.contains("\"code\":\"500\"") && unknown.contains("系统内部错误"), unknown);
        }
    }

    @Nested
    class ToolUpgrade {

        @Test
        void tomcatPackagesAreOfferedOnlyWhileEveryAgentAnswersAndOneTaskAtATime() throws Exception {
            Path packages = Files.createDirectories(home().resolve("app/tomcatUpgrade"));
            Files.write(packages.resolve("apache-tomcat-9.0.80.tar.gz"), new byte[]{1});
            try {
                robotMachine(true);
                JSONObject offered = TestPlatform.post("chooseTomcatVersion.json", Map.of());
                assertEquals("apache-tomcat-9.0.80", offered.getJSONObject("data").getString("msg"), offered.toJSONString());
                robotMachine(false);
                assertEquals("有代理失联，请先修复代理失联", TestPlatform.post("chooseTomcatVersion.json", Map.of()).getJSONObject("data").getString("msg"));
            } finally {
                jdbc().update("update machine_info set enable = '0' where id = 'm-robot'");
            }
            JSONObject task = TestPlatform.post("tomcatUpgradeCreateTask.json", Map.of()).getJSONObject("data");
            assertEquals("1", task.getString("status"), task.toJSONString());
            assertEquals("已有升级任务，请等待上次升级完", TestPlatform.post("tomcatUpgradeCreateTask.json", Map.of()).getJSONObject("data").getString("msg"));
            TestPlatform.post("tomcatUpgradeClearTask.json", Map.of());
            assertEquals("1", TestPlatform.post("tomcatUpgradeCreateTask.json", Map.of()).getJSONObject("data").getString("status"));
            TestPlatform.post("tomcatUpgradeClearTask.json", Map.of());
        }

        @Test
        void fileWatchWhiteListIsAddedListedEditedAndDeleted() throws Exception {
            JSONObject added = TestPlatform.post("addWhiteList.json", Map.of("serverName", "weaver-demo-service", "dirPath", "/opt/demo/logs"));
            assertEquals(1, added.getIntValue("status"), added.toJSONString());
            JSONObject entry = whiteListEntry("weaver-demo-service");
            assertEquals("/opt/demo/logs", entry.getString("dirPath"), entry.toJSONString());
            TestPlatform.post("editWhiteList.json", Map.of("id", entry.getString("id"), "serverName", "weaver-demo-service", "dirPath", "/opt/demo/tmp"));
            assertEquals("/opt/demo/tmp", whiteListEntry("weaver-demo-service").getString("dirPath"));
            assertEquals(1, TestPlatform.post("deleteWhiteList.json", Map.of("id", entry.getString("id"))).getIntValue("status"));
            assertNull(whiteListEntry("weaver-demo-service"));
            assertEquals(0, TestPlatform.post("addWhiteList.json", Map.of()).getIntValue("status"));
        }

        @Test
        void fileWatchIsSwitchedOffAndOnInTheShippedSettings() throws Exception {
            Path manualEnv = shipped("008_rule", "app/extConfig/manualEnv.properties");
            assertTrue(TestPlatform.postText("querySecondPathStatus.json", Map.of()).contains("stop"));
            JSONObject off = TestPlatform.post("switchWatchFile.json", Map.of("type", "stop"));
            assertEquals(1, off.getIntValue("status"), off.toJSONString());
            assertTrue(Files.readString(manualEnv).contains("watchFlag=false"));
            JSONObject on = TestPlatform.post("switchWatchFile.json", Map.of("type", "start"));
            assertEquals(1, on.getIntValue("status"), on.toJSONString());
            assertTrue(Files.readString(manualEnv).contains("watchFlag=true"));
        }

        private JSONObject whiteListEntry(String serverName) throws Exception {
            JSONArray list = TestPlatform.post("whiteListData.json", Map.of("currentPage", "1", "pageSize", "100")).getJSONArray("data");
            return list.stream().map(JSONObject.class::cast).filter(e -> serverName.equals(e.getString("serverName"))).findFirst().orElse(null);
        }

        @Test
        void jdkUpgradeMessageListsTheServicesFromTheShippedRule() throws Exception {
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, serverport, enable) values ('s-jdk', 'weaver-jdk-service', 'E10_MICRO', ?, '18081', '1')",
                    mainMachine().get("id"));
            try {
                JSONObject answer = TestPlatform.post("tool_getUpgradeMsg.json", Map.of("toolName", "jdk", "taskId", "t-jdk", "unitUpgrade", "service"));
                assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
                assertTrue(answer.getJSONArray("data").toJSONString().contains("weaver-jdk-service"), answer.toJSONString());
            } finally {
                jdbc().update("delete from server_info where id = 's-jdk'");
            }
        }

        @Test
        void jdkUpgradeByServerRenewsEverySelectedServer() throws Exception {
            Object main = mainMachine().get("id");
            for (String id : new String[]{"a", "b"}) {
                Path jdk = Files.createDirectories(home().resolve("jdk-server-" + id + "/jdk8/bin"));
                Files.writeString(jdk.resolve("java"), "#!/bin/sh\necho 'java version \"1.8.0\"'\n");
                jdbc().update("insert into server_info (id, server_name, servertype, machine_id, server_dir, java_path, is_master_node, enable) values (?, ?, 'E10_MICRO', ?, ?, ?, 1, '1')",
                        "s-jdk-" + id, "weaver-jdk" + id + "-service", main, jdk.getParent().getParent().toString(), jdk.getParent().toString());
            }
            java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
                out.putNextEntry(new java.util.zip.ZipEntry("jdk8/"));
                out.putNextEntry(new java.util.zip.ZipEntry("jdk8/bin/"));
                out.putNextEntry(new java.util.zip.ZipEntry("jdk8/bin/java"));
                out.write("#!/bin/sh\necho 'openjdk version \"17.0.9\"'\n".getBytes(StandardCharsets.UTF_8));
            }
            String taskId = TestPlatform.post("tool_createTask.json", Map.of("type", "jdk")).getString("taskId");
            try {
                assertEquals(1, TestPlatform.upload("tool_uploadPackage.json", "jdk8.zip", zip.toByteArray()).getIntValue("status"));
                JSONObject answer = TestPlatform.post("tool_startUpgradeCheck.json", Map.of("toolName", "jdk", "unitUpgrade", "server",
                        "targetPage", "toolUpgrade", "chooseMsg", "s-jdk-a,s-jdk-b", "taskId", taskId));
                assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
                for (String id : new String[]{"a", "b"}) {
                    String java = Files.readString(home().resolve("jdk-server-" + id + "/jdk8/bin/java"));
                    assertTrue(java.contains("17.0.9"), id + ": " + java);
                }
            } finally {
                jdbc().update("delete from server_info where id in ('s-jdk-a', 's-jdk-b')");
                TestPlatform.post("tool_cancleToolUpgrade.json", Map.of("taskId", taskId));
            }
        }

        @Test
        void onlyOneToolUpgradeTaskRunsUntilItIsCancelled() throws Exception {
            assertTrue(TestPlatform.postText("tool_checkUpgradeStatus.json", Map.of()).contains("无正在升级任务"));
            JSONObject created = TestPlatform.post("tool_createTask.json", Map.of("type", "nginx"));
            String taskId = created.getString("taskId");
            assertTrue(taskId != null && taskId.length() > 1, created.toJSONString());
            assertTrue(TestPlatform.postText("tool_checkUpgradeStatus.json", Map.of()).contains("有未完成的升级任务"));
            assertTrue(TestPlatform.postText("tool_createTask.json", Map.of("type", "nginx")).contains("禁止重复升级"));
            assertTrue(TestPlatform.postText("tool_cancleToolUpgrade.json", Map.of("taskId", taskId)).contains("升级进程已结束"));
            assertTrue(TestPlatform.postText("tool_checkUpgradeStatus.json", Map.of()).contains("无正在升级任务"));
        }
    }

    @Nested
    class MaintenanceScreens {

        @Test
        void secondLevelPathIsWrittenIntoThePlatformPageAndItsStatusKept() throws Exception {
            Path app = home().resolve("app");
            shipped("008_rule", "app/build/emonitor/template.html");
            Files.writeString(app.resolve("index.html"), "<base href=\"/\">");
            JSONObject answer = TestPlatform.post("modifyMonitorSecondPath.json", Map.of("secondPath", "/ops center"));
            assertTrue(answer.toJSONString().contains("二级路径更新成功"), answer.toJSONString());
            assertTrue(Files.readString(app.resolve("index.html")).contains("<base href=\"/ops%20center/\">"), Files.readString(app.resolve("index.html")));
            assertTrue(TestPlatform.postText("querySecondPathStatus.json", Map.of()).contains("start"));
            assertEquals("ops center", TestPlatform.post("acquireMonitorSecondPath.json", Map.of()).getJSONObject("data").getString("secondPath"));
            assertTrue(TestPlatform.postText("modifyMonitorSecondPath.json", Map.of("secondPath", "")).contains("路径二级路径地址为空"));
        }

        @Test
        void migrationSnapshotHoldsTheMachinesBeforeTheBaseTablesAreCleared() throws Exception {
            mainMachine();
            jdbc().update("merge into machine_info (id, ip, machine_name, enable) key (id) values ('m-mig', '10.7.0.2', 'mig', '1')");
            jdbc().update("merge into around_server (id, show_name, type, ip, port, deleted) key (id) values ('a-mig', 'nginx', 'nginx', '10.7.0.2', '80', 0)");
            jdbc().update("merge into server_machine (id, server_name, machine_id, deleted, enable) key (id) values ('sm-mig', 'nginx', 'm-mig', '0', 1)");
            int machines = jdbc().queryForObject("select count(*) from machine_info", Integer.class);
            List<String> tables = List.of("machine_info", "server_machine", "monitoragent", "server_info", "around_server", "server_manager_log",
                    "dbSetting", "mysqlSeting", "redisSeting");
            try {
                TestPlatform.post("bakAndClearBasicData.json", Map.of());
                assertEquals(machines, jdbc().queryForObject("select count(*) from machine_info_migration", Integer.class));
                assertEquals(1, jdbc().queryForObject("select count(*) from around_server_migration where id = 'a-mig'", Integer.class));
                assertEquals(0, jdbc().queryForObject("select count(*) from machine_info", Integer.class));
            } finally {
                for (String table : tables) {
                    jdbc().update("insert into " + table + " select * from " + table + "_migration");
                    jdbc().update(table.equals("around_server") ? "delete from around_server_migration" : "drop table " + table + "_migration");
                }
                jdbc().update("delete from server_machine where id = 'sm-mig'");
                jdbc().update("delete from machine_info where id = 'm-mig'");
                jdbc().update("delete from around_server where id = 'a-mig'");
                MachineInfoManager.getInstance().setLocalMachine();
            }
        }

        @Test
        void aroundServiceInstallOffersTheEnabledMachinesAndStaysClosedOutsideContainers() throws Exception {
            mainMachine();
            String machines = TestPlatform.postText("indepnstall_rc_machine_query.json", Map.of("keyword", "127.0.0.1", "page", 1, "size", 10));
            assertTrue(machines.contains("运维平台主节点"), machines);
            assertFalse(machines.contains("10.9.9.9"));
            String refused = TestPlatform.postText("indepnstall_createTaskId.json", Map.of());
            assertTrue(refused.contains("目前该功能仅用于容器环境"), refused);
        }

        @Test
        void nacosFixWritesTheNewAddressesIntoTheSavedConfigs() throws Exception {
            Path nacosData = Path.of(ZipFolderService.MIGRATION_DIR, "t-fix", "nacosData");
            Files.createDirectories(nacosData);
            Files.writeString(nacosData.resolve("weaver-ecode-service.properties"), "weaver.ecode.service.url=http://10.8.0.9:8090\n");
            Files.writeString(nacosData.resolve("weaver-env.properties"), "env.spring.rabbitmq.host=10.8.0.3\n");
            Files.writeString(nacosData.resolve("weaver-invoice.properties"), "service.im.invoice=http://10.8.0.9:10484\n");
            jdbc().update("insert into around_server_migration (id, type, ip, port, deleted) values ('am-fix', 'nginx', '10.8.0.1', '80', 0)");
            jdbc().update("insert into machine_info (id, ip, enable) values ('m-fix-nginx', '10.7.1.1', '1')");
            jdbc().update("insert into server_info (id, server_name, machine_id, serverport) values ('s-fix-nginx', 'nginx', 'm-fix-nginx', '80')");
            NacosBakProperties.fixMissConfigKeyMap = null;
            for (String[] row : new String[][]{{"nginx", "10.7.1.1", "80"}, {"redis", "10.7.1.2", "6379"}, {"rabbitmq", "10.7.1.3", "5672"},
                    {"mongodb", "10.7.1.4", "27017"}, {"elasticsearch", "10.7.1.5", "9200"}}) {
                jdbc().update("insert into around_server (id, show_name, type, ip, port, deleted) values (?, ?, ?, ?, ?, 0)", "a-fix-" + row[0], row[0], row[0], row[1], row[2]);
            }
            try {
                TestPlatform.post("acquireAllServiceAPI.json", Map.of("ID", "fixNacosProperties", "sourceStr", "10.8.0.1", "targetStr", "10.7.1.1", "migrationUuid", "t-fix"));
                assertEquals("weaver.ecode.service.url=http://10.7.1.1:80", Files.readString(nacosData.resolve("weaver-ecode-service.properties")).trim());
                Properties env = new Properties();
                env.load(Files.newBufferedReader(nacosData.resolve("weaver-env.properties")));
                assertEquals("10.7.1.3", env.getProperty("env.spring.rabbitmq.host"));
                Properties invoice = new Properties();
                invoice.load(Files.newBufferedReader(nacosData.resolve("weaver-invoice.properties")));
                assertEquals("http://10.7.1.1:10484", invoice.getProperty("service.im.invoice"));
            } finally {
                NacosBakProperties.fixMissConfigKeyMap = null;
                jdbc().update("delete from server_info where id = 's-fix-nginx'");
                jdbc().update("delete from machine_info where id = 'm-fix-nginx'");
                jdbc().update("delete from around_server where id like 'a-fix-%'");
                jdbc().update("delete from around_server_migration where id = 'am-fix'");
            }
        }

        @Test
        void redisFixPointsMongoDbAtTheLocalEndpointOnAWindowsToLinuxMove() throws Exception {
            Path migration = Path.of(ZipFolderService.MIGRATION_DIR);
            Path nacosData = migration.resolve("t-w2l/nacosData");
            Files.createDirectories(nacosData);
            Files.writeString(nacosData.resolve("weaver-cache.properties"), "weaver.cache.layering-cache.redis.deploy=standalone\n");
            Files.writeString(nacosData.resolve("weaver-env.properties"), "env.weaver.mongodb.host=10.8.0.4:27017\n");
            Files.writeString(migration.resolve("t-w2l/uuidFileWindowsToLinux.txt"), "t-w2l");
            Files.writeString(migration.resolve("uuidFile.txt"), "t-w2l");
            jdbc().update("insert into server_machine (id, server_name, deleted) values ('sm-w2l-e10', 'E10', '0')");
            try {
                TestPlatform.post("acquireAllServiceAPI.json", Map.of("ID", "handlerRedisConfigByFsCurl"));
                Properties env = new Properties();
                env.load(Files.newBufferedReader(nacosData.resolve("weaver-env.properties")));
                assertEquals("127.0.0.1:20500", env.getProperty("env.weaver.mongodb.host"));
            } finally {
                jdbc().update("delete from server_machine where id = 'sm-w2l-e10'");
                Files.delete(migration.resolve("uuidFile.txt"));
            }
        }

        @Test
        void ipCompareReportsAnAddressOfASingleAddressSourceFile() throws Exception {
            Path migration = Path.of(ZipFolderService.MIGRATION_DIR);
            Files.createDirectories(migration.resolve("nacos_10.6.0.1"));
            Files.writeString(migration.resolve("nacos_10.6.0.1/weaver-common.properties"), "weaver.db.host=10.6.0.5\n");
            Files.writeString(migration.resolve("EnvIp_10.6.9.9.txt"), "10.6.0.5");
            jdbc().update("merge into machine_info (id, ip, machine_name, enable) key (id) values (?, '10.6.0.1', 'compare-node', '1')", HTTPS_MASTER);
            try {
                String answer = TestPlatform.postText("acquireAllServiceAPI.json", Map.of("ID", "migrationSuccessCompareIp"));
                assertTrue(answer.contains("源环境中10.6.0.5地址,出现在了当前环境配置中"), answer);
            } finally {
                jdbc().update("delete from machine_info where id = ?", HTTPS_MASTER);
                Files.delete(migration.resolve("EnvIp_10.6.9.9.txt"));
            }
        }

        @Test
        void ipChangeOfSeveralMachinesRewritesEveryOldAddressInTheMainNodeServices() throws Exception {
            String innerIp = IPUtil.getInnerIps().stream().filter(ip -> !ip.startsWith("127.")).findFirst().orElse(null);
            Assumptions.assumeTrue(innerIp != null, "this machine has no IPv4 address but loopback");
            mainMachine();
            MachineInfoManager.getInstance().setLocalMachine();
            Path backserver = Files.createTempDirectory("backserver-chip");
            Path catalina = Files.writeString(Files.createDirectories(backserver.resolve("bin")).resolve("catalina.sh"),
                    "JAVA_OPTS=\"-Ddubbo.protocol.host=10.5.0.1 -Dweaver.escheduler.executor.ip=10.5.0.2\"\n");
            Path changeIp = Path.of(ZipFolderService.MIGRATION_DIR, java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE), "ChangeIp.properties");
            Files.createDirectories(changeIp.getParent());
            Files.writeString(changeIp, "switch=true\nsourceIp=10.5.0.1,10.5.0.2\ntargetIp=" + innerIp + ",10.6.0.2\n");
            jdbc().update("merge into machine_info (id, ip, machine_name, enable) key (id) values (?, '10.5.0.1', 'chip-node', '0')", HTTPS_MASTER);
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, install_path, enable) values ('s-chip', 'weaver-intunifyauth-backserver', 'E10_MICRO', ?, ?, '1')",
                    HTTPS_MASTER, backserver.toString());
            try {
                JSONObject answer = TestPlatform.post("acquireAllServiceAPI.json", Map.of("ID", "mulityModifyServerConfig"));
                assertEquals("success", answer.getString("data"), answer.toJSONString());
                assertEquals("JAVA_OPTS=\"-Ddubbo.protocol.host=" + innerIp + " -Dweaver.escheduler.executor.ip=10.6.0.2\"", Files.readString(catalina).trim());
            } finally {
                jdbc().update("delete from server_info where id = 's-chip'");
                jdbc().update("delete from machine_info where id = ?", HTTPS_MASTER);
                Files.deleteIfExists(changeIp);
            }
        }

        @Test
        void ipChangeOfSeveralMachinesSwapsTwoAddressesInTheMainNodeServices() throws Exception {
            String innerIp = IPUtil.getInnerIps().stream().filter(ip -> !ip.startsWith("127.")).findFirst().orElse(null);
            Assumptions.assumeTrue(innerIp != null, "this machine has no IPv4 address but loopback");
            mainMachine();
            MachineInfoManager.getInstance().setLocalMachine();
            Path backserver = Files.createTempDirectory("backserver-swap");
            Path catalina = Files.writeString(Files.createDirectories(backserver.resolve("bin")).resolve("catalina.sh"), "HOSTS=10.5.3.1,10.5.3.2\n");
            Path changeIp = Path.of(ZipFolderService.MIGRATION_DIR, java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE), "ChangeIp.properties");
            Files.createDirectories(changeIp.getParent());
            Files.writeString(changeIp, "switch=true\nsourceIp=10.5.3.1,10.5.3.2,10.5.3.3\ntargetIp=10.5.3.2,10.5.3.1," + innerIp + "\n");
            jdbc().update("merge into machine_info (id, ip, machine_name, enable) key (id) values (?, '10.5.3.3', 'swap-node', '0')", HTTPS_MASTER);
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, install_path, enable) values ('s-swap', 'weaver-intunifyauth-backserver', 'E10_MICRO', ?, ?, '1')",
                    HTTPS_MASTER, backserver.toString());
            try {
                JSONObject answer = TestPlatform.post("acquireAllServiceAPI.json", Map.of("ID", "mulityModifyServerConfig"));
                assertEquals("success", answer.getString("data"), answer.toJSONString());
                assertEquals("HOSTS=10.5.3.2,10.5.3.1", Files.readString(catalina).trim());
            } finally {
                jdbc().update("delete from server_info where id = 's-swap'");
                jdbc().update("delete from machine_info where id = ?", HTTPS_MASTER);
                Files.deleteIfExists(changeIp);
            }
        }

        @Test
        void ipChangeOfSeveralMachinesSwapsTwoAddressesInTheMainNodeTables() throws Exception {
            String innerIp = IPUtil.getInnerIps().stream().filter(ip -> !ip.startsWith("127.")).findFirst().orElse(null);
            Assumptions.assumeTrue(innerIp != null, "this machine has no IPv4 address but loopback");
            mainMachine();
            Path changeIp = Path.of(ZipFolderService.MIGRATION_DIR, java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE), "ChangeIp.properties");
            Files.createDirectories(changeIp.getParent());
            Files.writeString(changeIp, "switch=true\nsourceIp=10.5.1.1,10.5.1.2,10.5.1.3\ntargetIp=10.5.1.2,10.5.1.1," + innerIp + "\n");
            jdbc().update("insert into around_server (id, show_name, type, ip, port, deleted) values ('a-swap-1', 'nginx', 'nginx', '10.5.1.1', '80', 0)");
            jdbc().update("insert into around_server (id, show_name, type, ip, port, deleted) values ('a-swap-2', 'redis', 'redis', '10.5.1.2', '6379', 0)");
            try {
                JSONObject answer = TestPlatform.post("acquireAllServiceAPI.json", Map.of("ID", "changeMulityIpMasterNodeIp"));
                assertEquals("success", answer.getString("data"), answer.toJSONString());
                assertEquals(List.of("10.5.1.2", "10.5.1.1"), jdbc().queryForList("select ip from around_server where id like 'a-swap-%' order by id", String.class));
            } finally {
                jdbc().update("delete from around_server where id like 'a-swap-%'");
                Files.deleteIfExists(changeIp);
            }
        }

        @Test
        void maintenanceApiRecordsTheClusterChangeTypes() throws Exception {
            JSONObject answer = TestPlatform.post("acquireAllServiceAPI.json", Map.of("ID", "insertClusterNodeChange"));
            assertTrue(answer.toJSONString().contains("\"changeStatus\":\"1\""), answer.toJSONString());
            assertEquals(2, jdbc().queryForObject("select count(*) from CLUSTER_NODE_CHANGE_MSG", Integer.class));
        }

        @Test
        void aroundServerQueriesAnswerBeforeAnyMigrationBackup() throws Exception {
            jdbc().update("update machine_info set monitor_dir = coalesce(monitor_dir, ?) where id = ?",
                    TestPlatform.home().resolve("e-monitor").toString(), mainMachine().get("id"));
            MachineInfoManager.getInstance().setLocalMachine();
            for (String operation : List.of("migration_around_server_query.json", "indepnstall_around_server_query.json")) {
                String answer = TestPlatform.postText(operation, Map.of("taskId", "t-around"));
                assertTrue(answer.contains("nginx") && !answer.contains("bad SQL grammar"), answer);
            }
        }
    }
}
