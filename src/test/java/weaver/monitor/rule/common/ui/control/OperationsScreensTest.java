package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipFile;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import weaver.monitor.TestPlatform;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.codec.Codec;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.netty.protocol.packet.LoginResponsePacket;
import weaver.monitor.robot.TestRobot;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.ui.arthas.ArthasTools;
import weaver.monitor.rule.common.ui.constant.ArthasConstans;

/**
 * The operations screens through /cp/ on the platform of {@link TestPlatform}. The
 * platform's own machine (monitoragent '1', 127.0.0.1) holds the service s-ops in a temporary
 * directory; a second machine 127.0.0.2 reaches the robot of {@link TestRobot#serveHttp()} over
 * HTTP, signed with the robot's salt.
 */
class OperationsScreensTest {

    static Path serverDir;
    static int robotPort;

    @BeforeAll
    static void platformWithLocalRobot() throws Exception {
        // the shipped schedule of the rule that merges uploaded chunks
        TestPlatform.cluster("rule-merge_1", Files.readAllLines(Path.of("008_rule/src/main/resources/e-monitor/app/scanned/rules/rule-ui_3.0.1-SNAPSHOT/rule.properties"))
                .stream().filter(line -> line.contains(".ScanMerageAttach.")).reduce("id=rule-merge\nversion=1\n", (text, line) -> text + line + "\n"));
        robotPort = TestRobot.serveHttp();
        TestRobot.plugin("e-monitor-robot-server");
        TestPlatform.home();
        serverDir = Files.createTempDirectory("ops-server");
        JdbcTemplate jdbc = TestPlatform.jdbc();
        jdbc.update("insert into machine_info (id, ip, enable, machine_name, machine_type, monitor_dir) values ('m-local', '127.0.0.1', '1', 'local', 'linux', ?)",
                TestRobot.home().toString());
        jdbc.update("insert into monitoragent (id, ip, machine_id, port, agenttype, monitorstatus) values ('1', '127.0.0.1', 'm-local', ?, 'linux', 1)",
                String.valueOf(robotPort));
        MachineInfoManager.getInstance().setLocalMachine();
        jdbc.update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable) values ('s-ops', 'weaver-ops-service', 'm-local', ?, '18080', 'resin', '1')",
                serverDir.toString());
        jdbc.update("insert into micro_server (id, server_name, module, product_name, deleted) values ('ms-ops', 'weaver-ops-service', 'ops', 'weaver-ops', 0), ('ms-im', 'weaver-im', 'im', 'weaver-im', 0)");
        jdbc.update("insert into server_machine (id, server_name, machine_id, status, enable, deleted) values ('sm-ops', 'weaver-ops-service', 'm-local', 4, 1, '0'), ('sm-im', 'weaver-im', 'm-local', 4, 1, '0')");
    }

    static JdbcTemplate jdbc() throws Exception {
        return TestPlatform.jdbc();
    }

    static JSONObject post(String operation, String json) throws Exception {
        return TestPlatform.post(operation, json);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }

    @Nested
    class ResourceCentre {

        @Test
        void machineListAndNewDatabaseEntry() throws Exception {
            JSONArray machines = post("rc_list.json", "{\"currentPage\":1}").getJSONObject("data").getJSONArray("content");
            assertTrue(machines.stream().anyMatch(m -> "127.0.0.1".equals(((JSONObject) m).getString("ip"))), machines.toString());

            JSONObject created = post("rc_createDb.json", "{\"ip\":\"10.9.9.9\",\"port\":\"3306\",\"db_name\":\"ecology\",\"account\":\"root\",\"password\":\"p\",\"db_type\":\"mysql\"}");
            assertTrue(created.getBooleanValue("data"));
            assertEquals(1, jdbc().queryForObject("select count(*) from connection_db where ip = '10.9.9.9' and db_name = 'ecology'", Integer.class));
        }

        @Test
        void aDatabaseConnectionIsSavedOncePerIpAndPort() throws Exception {
            String conn = "{\"ip\":\"10.9.9.8\",\"port\":\"5432\",\"dbType\":\"postgresql\"}";
            assertTrue(post("save_conn_info.json", conn).getBooleanValue("success"));
            assertEquals("该ip和端口号已存在，请重新输入", post("save_conn_info.json", conn).getString("data"));
        }

        @Test
        void onlyOneNodeCopyTaskAtATimeUntilItIsCleared() throws Exception {
            JSONObject first = post("rc_migrationCreateTask.json", "{}");
            assertEquals(1, first.getIntValue("status"), first.toString());
            assertFalse(first.getString("data").isEmpty());

            JSONObject second = post("rc_migrationCreateTask.json", "{}");
            assertEquals(0, second.getIntValue("status"));
            assertTrue(second.getString("data").startsWith("已有节点复制的任务存在"), second.toString());

            assertEquals("节点复制关闭", post("rc_migration_clearTask.json", "{\"taskId\":\"" + first.getString("data") + "\"}").getString("data"));
            assertEquals(1, post("rc_migrationCreateTask.json", "{}").getIntValue("status"));
            post("rc_migration_clearTask.json", "{}");
        }

        @Test
        void microserviceMigrationEnvCheckRunsOnTheMachinesOfTheRequest() throws Exception {
            String request = "{\"taskId\":\"t-mm\",\"step\":\"EnvCheck\",\"targetPage\":\"p\",\"targetMachineId\":\"m-local\",\"confMachines\":\"m-local#######"
                    + Files.createTempDirectory("mm-target") + "\"}";
            JSONObject check = post("rc_migrationMicroServer.json", request);
            assertTrue(check.getBooleanValue("success"), check.toString());

            // the check rewrites install.conf in its own three-part form, so a second check reads that form
            Path dest = Files.createDirectories(Path.of(RuntimeUtil.E_MONITOR_ROOT_PATH, "script", "migration", "e10migrate", "destscript"));
            try {
                Files.writeString(dest.resolve("install.conf"), "weaver-ops-service#######18080");
                Path preCheck = Files.writeString(dest.resolve("pre_check.sh"), "#!/bin/sh\necho '{\"status\":\"false\",\"reason\":\"no jdk\"}'\n");
                preCheck.toFile().setExecutable(true);
                for (int run = 1; run <= 2; run++) {
                    JSONObject failed = post("rc_migrationMicroServer.json", request);
                    assertFalse(failed.getBooleanValue("success"), run + ": " + failed);
                }
            } finally {
                FileUtils.deleteDirectory(dest.toFile());
            }
        }

        @Test
        void windowsMachineCheckFindsItsRunningRobotByTheHealthProbe() throws Exception {
            JSONObject check = post("rc_createServerCheck.json", "{\"ip\":\"127.0.0.3\",\"type\":\"windows\",\"robotPort\":\"" + robotPort + "\"}");
            assertTrue(check.getJSONObject("data").getBooleanValue("success"), check.toString());
        }

        @Test
        void sendFileUploadsToTheMachinesRobot() throws Exception {
            jdbc().update("insert into machine_info (id, ip, enable, machine_name, machine_type) values ('m-upload', '127.0.0.5', '1', 'upload', 'linux')");
            jdbc().update("insert into monitoragent (id, ip, machine_id, port, agenttype, code, monitorstatus) values ('5', '127.0.0.5', 'm-upload', ?, 'linux', ?, 1)",
                    String.valueOf(robotPort), TestRobot.salt());
            Path source = Files.createTempDirectory("upload-src");
            Files.writeString(source.resolve("job.sh"), "echo sent");
            Path target = Files.createTempDirectory("upload-dest").resolve("scripts");
            try {
                post("sendFile.json", new JSONObject(Map.of("ip", "127.0.0.5", "sourcePath", source + "/", "fileName", "job.sh",
                        "targetPath", target.toString())).toJSONString());
                assertEquals("echo sent", Files.readString(target.resolve("job.sh")));
            } finally {
                jdbc().update("delete from monitoragent where id = '5'");
                jdbc().update("delete from machine_info where id = 'm-upload'");
            }
        }

        @Test
        void appStatusCheckWritesTheFoundStatusBack() throws Exception {
            jdbc().update("update server_info set serverstatus = 6 where id = 's-ops'");
            assertEquals("检查服务状态完成", post("rc_checkAppStatus.json", "{\"serverIds\":\"s-ops\"}").getString("data"));
            waitFor(() -> Integer.valueOf(1).equals(jdbc().queryForObject("select serverstatus from server_info where id = 's-ops'", Integer.class)));
            assertEquals(1, jdbc().queryForObject("select serverstatus from server_info where id = 's-ops'", Integer.class));
        }

        @Test
        void monitorStartOptionTakesANewAddressWhole() throws Exception {
            Path catalina = Files.createDirectories(Files.createTempDirectory("monitor-conf").resolve("bin")).resolve("catalina.sh");
            Files.writeString(catalina, "JAVA_OPTS=\"-Dweaver.framework.registrycenter.address=10.0.0.9:8848 -Xmx2g\"\n");
            List<Map<String, Object>> machines = jdbc().queryForList("select id, monitor_dir from machine_info where ip = '127.0.0.1'");
            jdbc().update("update machine_info set monitor_dir = ? where ip = '127.0.0.1'", catalina.getParent().getParent().toString());
            try {
                post("batchConfigAdd.json", "{\"ids\":[\"127.0.0.1\"],\"monitor\":true,\"value\":\"-Dweaver.framework.registrycenter.address=10.1.1.1:8848\"}");
                assertEquals("JAVA_OPTS=\"-Dweaver.framework.registrycenter.address=10.1.1.1:8848 -Xmx2g\"\n", Files.readString(catalina));
            } finally {
                for (Map<String, Object> machine : machines) {
                    jdbc().update("update machine_info set monitor_dir = ? where id = ?", machine.get("monitor_dir"), machine.get("id"));
                }
            }
        }

        @Test
        void anUploadedAdmittanceListIsNotLeftInTheWebRoot() throws Exception {
            TestPlatform.upload("uploadAdmittanceFile.json", "admittance.txt", "[]".getBytes(StandardCharsets.UTF_8));
            assertFalse(Files.exists(Path.of(RuntimeUtil.getWebAppRootPath(), "weaSecondev", "admittance", "admittance.txt")));
        }
    }

    @Nested
    class RemoteLogin {

        /** sshd on this machine with an account of its own (.ci/run starts it): TEST_SSH_PORT, _USER, _PASS. */
        @Test
        void aWrongPasswordRightAfterAGoodLoginIsRefusedAndNotWritten() throws Exception {
            String port = System.getenv("TEST_SSH_PORT");
            Assumptions.assumeTrue(port != null, "TEST_SSH_PORT not set");
            String user = System.getenv("TEST_SSH_USER");
            String pass = System.getenv("TEST_SSH_PASS");
            Path hosts = Path.of(XcShellUtils.getHostsPath());
            String before = Files.exists(hosts) ? Files.readString(hosts) : null;
            String login = "{\"ip\":\"127.0.0.1\",\"user\":\"" + user + "\",\"port\":" + port + ",\"pass\":\"";
            try {
                JSONObject good = post("updateConnectionHosts.json", login + pass + "\"}").getJSONObject("data");
                assertTrue(good.getBooleanValue("success"), good.toString());
                JSONObject wrong = post("updateConnectionHosts.json", login + pass + "-wrong\"}").getJSONObject("data");
                assertFalse(wrong.getBooleanValue("success"), wrong.toString());
                assertTrue(Files.readString(hosts).contains("ansible_ssh_pass='" + pass + "'"));
            } finally {
                if (before == null) {
                    Files.deleteIfExists(hosts);
                } else {
                    Files.writeString(hosts, before);
                }
            }
        }
    }

    @Nested
    class Services {

        @Test
        void serviceListAndStatusOfAStoppedService() throws Exception {
            JSONArray all = post("getAllServerList.json", "{}").getJSONArray("data");
            assertTrue(all.stream().anyMatch(s -> "s-ops".equals(((JSONObject) s).getString("id"))), all.toString());

            JSONObject status = post("checkServerStatus.json", "{\"id\":\"s-ops\"}").getJSONObject("data");
            assertEquals(1, status.getIntValue("monitorstatus"));
            assertEquals(1, status.getIntValue("serverstatus"));
        }

        @Test
        void statusOfAServiceOnAnotherMachineComesFromItsRobot() throws Exception {
            jdbc().update("insert into machine_info (id, ip, enable, machine_name, machine_type) values ('m-remote', '127.0.0.2', '1', 'remote', 'linux')");
            // the robot registers (register.json) with the port of its servlets and the code the platform signs with
            String registered = TestPlatform.postText("register.json", Map.of("alias", "remote", "code", TestRobot.salt(), "ip", "127.0.0.2", "port", robotPort));
            assertTrue(registered.contains("\"success\":true"), registered);
            assertEquals("remote m-remote", jdbc().queryForObject("select concat(alias, ' ', machine_id) from monitoragent where ip = '127.0.0.2'", String.class));
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable, serverstatus) values ('s-remote', 'weaver-remote-service', 'm-remote', ?, '18084', 'resin', '1', 6)",
                    serverDir.toString());

            JSONObject status = post("checkServerStatus.json", "{\"id\":\"s-remote\"}").getJSONObject("data");
            assertEquals(1, status.getIntValue("monitorstatus"), status.toString());
            assertEquals(1, jdbc().queryForObject("select serverstatus from server_info where id = 's-remote'", Integer.class));

            // running there and answering on its port: reachable (the robot's scan reports the access of E10_MICRO services alone)
            Path dir = Files.createTempDirectory("ops-remote");
            try (java.net.ServerSocket port = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.2"))) {
                Process process = new ProcessBuilder("sh", "-c", "sleep 60", dir.resolve("service").toString()).start();
                try {
                    jdbc().update("update server_info set server_dir = ?, serverport = ? where id = 's-remote'", dir.toString(), String.valueOf(port.getLocalPort()));
                    status = post("checkServerStatus.json", "{\"id\":\"s-remote\"}").getJSONObject("data");
                    assertEquals(6, status.getIntValue("serverstatus"), status.toString());
                } finally {
                    process.destroy();
                }
            }
        }

        /** kubectl with no cluster (or no kubectl) fails: nothing is listed and no YAML shown. */
        @Test
        void aFailedKubectlCallListsNoDeploymentsAndShowsNoYaml() throws Exception {
            assertEquals(0, post("getContainerDeploymentList.json", "{}").getJSONArray("data").size());
            assertEquals("", post("getDeployYaml.json", "{\"serverName\":\"weaver-ops-service\"}").getString("data"));
        }

        @Test
        void aRunningServiceWhosePortDoesNotAnswerIsShownUnreachable() throws Exception {
            int closed;
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            Path dir = Files.createTempDirectory("ops-hung");
            // a process of the service's folder (its command line names it) that serves nothing
            Process process = new ProcessBuilder("sh", "-c", "sleep 60", dir.resolve("service").toString()).start();
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, server_url, servertype, enable) values ('s-hung', 'weaver-hung-service', 'm-local', ?, ?, ?, 'resin', '1')",
                    dir.toString(), String.valueOf(closed), "http://127.0.0.1:" + closed);
            try {
                JSONObject status = post("checkServerStatus.json", "{\"id\":\"s-hung\"}").getJSONObject("data");
                assertEquals(5, status.getIntValue("serverstatus"), status.toString());
            } finally {
                process.destroy();
            }
        }

        @Test
        void logSettingsOfAStoppedServiceAnswerEmpty() throws Exception {
            JSONObject settings = post("getServiceLogStatus.json", "{\"appId\":\"s-ops\"}");
            assertEquals("200", settings.getString("code"), String.valueOf(settings));
            assertEquals("", settings.getString("data"));
        }

        @Test
        void startRunsTheServicesStartScript() throws Exception {
            Path marker = serverDir.resolve("started");
            Files.writeString(serverDir.resolve("start.sh"), "touch " + marker + "\n");
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable, start_server_sh) values ('s-start', 'weaver-start-service', 'm-local', ?, '18081', 'resin', '1', 'start.sh')",
                    serverDir.toString());

            JSONObject started = post("startserver.json", "{\"id\":\"s-start\"}");
            assertTrue(started.getBooleanValue("success"), started.toString());
            waitFor(() -> Files.exists(marker));
            assertTrue(Files.exists(marker));
        }

        @Test
        void batchStopAndRestartAnswerPerIdAndGoOnPastAnUnknownId() throws Exception {
            Path marker = serverDir.resolve("stopped");
            Path restarted = serverDir.resolve("restarted");
            Files.writeString(serverDir.resolve("stop.sh"), "touch " + marker + "\n");
            Files.writeString(serverDir.resolve("start.sh"), "touch " + restarted + "\n");
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable, start_server_sh, stop_server_sh) values ('s-stop', 'weaver-stop-service', 'm-local', ?, '18085', 'resin', '1', 'start.sh', 'stop.sh')",
                    serverDir.toString());

            JSONObject stopped = post("batchStopserver.json", "{\"serverIds\":[\"s-stop\",\"s-none\"]}");
            assertEquals("{\"s-stop\":true,\"s-none\":false}", stopped.getJSONObject("data").toJSONString(), stopped.toString());
            assertTrue(Files.exists(marker));

            JSONObject again = post("batchReStartserver.json", "{\"serverIds\":[\"s-stop\",\"s-none\"]}");
            assertEquals("{\"s-stop\":true,\"s-none\":false}", again.getJSONObject("data").toJSONString(), again.toString());
            waitFor(() -> Files.exists(restarted));
            assertTrue(Files.exists(restarted));
        }

        @Test
        void startWithoutAScriptIsRefusedAndTheReasonKept() throws Exception {
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable) values ('s-noscript', 'weaver-noscript-service', 'm-local', ?, '18082', 'resin', '1')",
                    serverDir.toString());
            assertFalse(post("startserver.json", "{\"id\":\"s-noscript\"}").getBooleanValue("success"));
            assertEquals("未读取到服务的启动脚本", jdbc().queryForObject("select failed_info from server_start_failed_info where id = 's-noscript'", String.class));
        }

        @Test
        void deletedServiceIsListedAndCanBeRestored() throws Exception {
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable) values ('s-del', 'weaver-del-service', 'm-local', ?, '18083', 'resin', '1')",
                    serverDir.toString());
            assertTrue(post("deleteServer.json", "{\"serverId\":\"s-del\"}").getBooleanValue("data"));
            JSONArray deleted = post("getDeletedServerList.json", "{\"currentPage\":1,\"pageSize\":10,\"searchInput\":\"\"}").getJSONObject("data").getJSONArray("records");
            assertTrue(deleted.stream().anyMatch(s -> "s-del".equals(((JSONObject) s).getString("id"))));

            assertTrue(post("cancelDeleteServer.json", "{\"serverId\":\"s-del\"}").getBooleanValue("data"));
            assertEquals("1", jdbc().queryForObject("select enable from server_info where id = 's-del'", String.class));
        }

        @Test
        void aJstackLogSettingWithoutAnIntervalTakesFiveSeconds() throws Exception {
            try {
                JSONObject answer = post("updatePrintLogSetting.json", "{\"logType\":3,\"status\":2,\"open\":1,\"serverIds\":[\"s-ops\"]}");
                assertEquals(List.of(5), jdbc().queryForList("select time from server_info_log where server_id = 's-ops' and deleted = 0", Integer.class), answer.toString());
            } finally {
                jdbc().update("delete from server_info_log where server_id = 's-ops'");
            }
        }
    }

    @Nested
    class SystemRestore {

        /**
         * A backup task restores a springboot service's folder on the platform's machine and starts it with
         * its start.sh, and the same task restores again in the same platform run.
         */
        @Test
        void aBackupTaskRestoresAndStartsItsServiceTwiceInOneRun() throws Exception {
            Path storage = Files.createTempDirectory("bakup-store");
            Path dir = Files.createDirectories(Files.createTempDirectory("restore").resolve("weaver-restore-service"));
            Path started = dir.resolveSibling("started");
            Path zip = Files.createDirectories(storage.resolve("weaver-restore-service")).resolve("weaver-restore-service_20261201100000.zip");
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
                out.putNextEntry(new java.util.zip.ZipEntry("start.sh"));
                out.write(("echo x >> " + started + "\n").getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new java.util.zip.ZipEntry("app.txt"));
                out.write("backup".getBytes(StandardCharsets.UTF_8));
            }
            new weaver.monitor.rule.common.systemBakup.mapper.SystemBakupRuleMapper().insertTable(weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule.builder()
                    .bakupTime("03:00").machineId("m-local").bakupCycle("1").ip("127.0.0.1").bakupPath(storage.toString()).serverNames("weaver-restore-service").build());
            new weaver.monitor.rule.common.systemBakup.mapper.SystemBakupProcessMapper().insertTable(weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess.builder()
                    .taskId("bak-restore").fileName(zip.getFileName().toString()).status("1").process("100").build());
            // the start script as the springboot scan group names it
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable, start_server_sh, start_server_sh_dir) values ('s-restore', 'weaver-restore-service', 'm-local', ?, '18085', 'E10_MICRO', '1', ?, ?)",
                    dir.toString(), dir.resolve("start.sh").toString(), dir.toString());

            try {
                for (int run = 1; run <= 2; run++) {
                    Files.writeString(dir.resolve("app.txt"), "edited");
                    Files.writeString(dir.resolve("added.txt"), "added");
                    JSONObject answer = post("systemRecovery.json", "{\"taskId\":\"bak-restore\",\"targetId\":\"t-restore\"}");
                    assertEquals("还原任务成功", answer.getString("data"), "restore " + run + ": " + answer);
                    assertEquals("backup", Files.readString(dir.resolve("app.txt")));
                    assertFalse(Files.exists(dir.resolve("added.txt")));
                    assertEquals(run, Files.readAllLines(started).size());
                }
                JSONArray records = post("getRecoveryRecords.json", "{\"taskId\":\"bak-restore\"}").getJSONArray("data");
                assertTrue(records.getJSONObject(0).getString("status").startsWith("已启动"), records.toString());
            } finally {
                // the node copy's JDK check (ResourceCentre) asks every E10_MICRO service's machine
                jdbc().update("delete from server_info where id = 's-restore'");
            }
        }

        @Test
        void aRestoreWithoutTargetIdAnswersStatus0WithItsMessage() throws Exception {
            JSONObject answer = post("systemRecovery.json", "{\"taskId\":\"bak-restore\"}");
            assertEquals("0", answer.getString("code"), answer.toString());
            assertEquals("请求参数不完整 (taskId 或 targetId 缺失)", answer.getString("data"));
        }
    }

    @Nested
    class Dashboard {

        @Test
        void savedLayoutIsListedBesideTheActiveDefault() throws Exception {
            assertTrue(post("saveDashBoardLayout.json", "{\"showName\":\"ops layout\",\"grids\":[]}").getBooleanValue("data"));

            JSONArray models = post("getDashBoardModels.json", "{\"currentPage\":1,\"pageSize\":10,\"searchInput\":\"\"}").getJSONObject("data").getJSONArray("records");
            assertEquals(3, models.size(), models.toString());
            for (Object m : models) {
                assertEquals("2".equals(((JSONObject) m).getString("id")), ((JSONObject) m).getBooleanValue("active"));
            }
            assertEquals("默认模板无法操作", post("saveDashBoardLayout.json", "{\"id\":\"2\",\"showName\":\"x\",\"grids\":[]}").getString("data"));
        }

        @Test
        void aShippedCardIsOfferedAndTakenIntoALayout() throws Exception {
            JSONArray cards = post("getDashBoardCards.json", "{}").getJSONArray("data");
            assertTrue(cards.stream().anyMatch(c -> "getCpuTop".equals(((JSONObject) c).getJSONObject("card").getString("id"))), cards.toString());
            assertTrue(post("saveDashBoardLayout.json", "{\"showName\":\"cpu layout\",\"grids\":[{\"card\":{\"id\":\"getCpuTop\"}}]}").getBooleanValue("data"));
            assertEquals(1, jdbc().queryForObject("select count(*) from card_grid where card_id = 'getCpuTop' and def = 0", Integer.class));
        }

        @Test
        void homeShowsThePlatformsOwnAgentAsNormal() throws Exception {
            JSONObject server = post("getMonitorStatus.json", "{}").getJSONObject("data").getJSONObject("server");
            assertTrue(server.getJSONArray("normal").contains("1"), server.toString());
        }

        @Test
        void homeAgentListOfOneFullPageCountsOnePage() throws Exception {
            JSONObject page = post("getMonitorInfo.json", "{\"ids\":[\"1\"],\"page\":1,\"rows\":1}").getJSONObject("data");
            assertEquals(1, page.getJSONArray("records").size(), page.toString());
            assertEquals(1, page.getIntValue("pages"), page.toString());
        }

        @Test
        void cpuTopListsTheBusiestHostFirst() throws Exception {
            jdbc().update("insert into CPU_INFO (INFO_TIME, TOTAL_CPU, IP) values (dateadd(minute, -1, now()), 10, '10.0.0.1'), (dateadd(minute, -1, now()), 90, '10.0.0.2')");
            JSONArray top = post("getCpuTop.json", "{\"time\":1}").getJSONObject("data").getJSONArray("data");
            assertEquals("10.0.0.2", top.getJSONObject(0).getString("ip"));
            assertEquals("10.0.0.1", top.getJSONObject(1).getString("ip"));
        }

        @Test
        void profilerTaskIsListedByServiceAndNotTwice() throws Exception {
            assertTrue(post("createAsprofTask.json", "{\"type\":\"1\",\"value\":\"s-ops\"}").getBooleanValue("data"));
            JSONArray tasks = post("getAsprofTask.json", "{}").getJSONArray("data");
            assertEquals("weaver-ops-service:18080", tasks.getJSONObject(0).getString("showValue"));
            assertEquals("已存在相同任务，请修改后再试", post("createAsprofTask.json", "{\"type\":\"1\",\"value\":\"s-ops\"}").getString("msg"));
        }

        @Test
        void profilerAnalysisOfAMasterServiceIsWrittenIntoItsTimestampFolder() throws Exception {
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable, is_master_node) values ('s-prof', 'weaver-prof-service', 'm-local', ?, '18097', 'resin', '1', 1)",
                    serverDir.toString());
            jdbc().update("insert into asprof_task (id, type, value_asprof, status, freq, cpu) values (8101, '1', 's-prof', '0', '0', '0')");
            Path profile = Files.writeString(serverDir.resolve("prof-traces.txt"), "--- Execution profile ---\nTotal samples       : 10\n\n"
                    + "--- 10000000 ns (100.00%), 10 samples\n  [ 0] com.example.Busy.spin\n  [ 1] java.lang.Thread.run\n\n");
            try {
                String link = post("analyseAsprofLog.json", "{\"taskId\":\"8101\",\"files\":[\"" + profile + "\"]}").getString("data");

                assertTrue(link != null && link.matches("downLog/\\d{14}/weaver-prof-service\\.log"), link);
                assertTrue(Files.readString(TestRobot.home().resolve("app/download/" + link.substring("downLog/".length()))).contains("com.example.Busy.spin"));
            } finally {
                jdbc().update("delete from asprof_task where id = 8101");
                jdbc().update("delete from server_info where id = 's-prof'");
            }
        }

        @Test
        void systemInfoGroupsAMachineWhoseCpuTextGivesNoCountAsNoData() throws Exception {
            jdbc().update("insert into machine_info (id, ip, enable, machine_name, machine_type) values ('m-sys-4', '10.0.3.4', '1', 'sys-4', 'linux'), ('m-sys-x', '10.0.3.5', '1', 'sys-x', 'linux')");
            jdbc().update("insert into system_info (id, os, mem_total, cpu) values ('m-sys-4', 'Linux', 8589934592, '4'), ('m-sys-x', 'Linux', 8589934592, 'Intel(R) Xeon(R) CPU, 4 logical processors')");
            try {
                JSONArray categories = post("getSystemInfo.json", "{}").getJSONArray("data");
                assertEquals(3, categories.size(), categories.toString());
                JSONArray cpu = categories.getJSONObject(0).getJSONArray("sysInfo");
                assertTrue(cpu.stream().anyMatch(g -> "无数据".equals(((JSONObject) g).getString("group"))
                        && ((JSONObject) g).getJSONArray("systemInfos").toString().contains("10.0.3.5")), cpu.toString());
                assertTrue(cpu.stream().anyMatch(g -> ((JSONObject) g).getString("group").endsWith("核")
                        && ((JSONObject) g).getJSONArray("systemInfos").toString().contains("10.0.3.4")), cpu.toString());
            } finally {
                jdbc().update("delete from system_info where id in ('m-sys-4', 'm-sys-x')");
                jdbc().update("delete from machine_info where id in ('m-sys-4', 'm-sys-x')");
            }
        }
    }

    @Nested
    class SpecialChecks {

        @Test
        void licenceCheckRefusesAnEmptyRequest() throws Exception {
            JSONObject answer = post("licenseCheck.json", "{\"licenses\":[]}").getJSONObject("data");
            assertFalse(answer.getBooleanValue("success"));
            assertEquals("未提供相关验证信息", answer.getString("msg"));
        }

        @Test
        void restartPlanIsListedWithItsServiceAndDeleted() throws Exception {
            post("restartSave.json", "{\"date\":\"1\",\"times\":\"03:00\",\"isrepart\":1,\"appIds\":\"s-ops\"}");
            JSONObject plan = post("restartTable.json", "{}").getJSONArray("data").getJSONObject(0);
            assertEquals("weaver-ops-service", plan.getString("appName"));
            assertEquals("127.0.0.1:18080", plan.getString("ipPort"));
            post("restartDel.json", "{\"id\":" + plan.getIntValue("ID") + "}");
            assertEquals(0, post("restartTable.json", "{}").getJSONArray("data").size());
        }

        @Test
        void aPlanWhoseServiceIsGoneStaysListedAndDeletableBesideTheOthers() throws Exception {
            jdbc().update("insert into timing_restart (serverId, date, times, isrepate, state) values ('s-gone', '1', '04:00', 1, 1)");
            post("restartSave.json", "{\"date\":\"1\",\"times\":\"03:00\",\"isrepart\":1,\"appIds\":\"s-ops\"}");
            JSONArray plans = post("restartTable.json", "{}").getJSONArray("data");
            assertEquals(2, plans.size(), String.valueOf(plans));
            assertEquals("weaver-ops-service", plans.getJSONObject(1).getString("appName"));
            for (int i = 0; i < plans.size(); i++) {
                post("restartDel.json", "{\"id\":" + plans.getJSONObject(i).getIntValue("ID") + "}");
            }
            assertEquals(0, post("restartTable.json", "{}").getJSONArray("data").size());
        }

        @Test
        void oneTimeRestartAtAPassedHourIsPlannedForTomorrow() throws Exception {
            post("restartSave.json", "{\"date\":\"\",\"times\":\"00:00\",\"isrepart\":0,\"appIds\":\"s-ops\"}");
            JSONObject plan = post("restartTable.json", "{}").getJSONArray("data").getJSONObject(0);
            assertEquals(LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("MM月dd日")), plan.getString("date"));
            post("restartDel.json", "{\"id\":" + plan.getIntValue("ID") + "}");
        }

        @Test
        void loggingLevelIsSetInTheServicesConfigUntilTheChangeIsDeleted() throws Exception {
            // a config centre on this machine: configs by dataId, read (GET) and published (POST form)
            Map<String, String> configs = new ConcurrentHashMap<>(Map.of("weaver-ops-service.properties", "server.port=18080\n"));
            HttpServer nacos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            nacos.createContext("/nacos/v1/cs/configs", exchange -> {
                boolean get = "GET".equals(exchange.getRequestMethod());
                Map<String, String> form = new HashMap<>();
                String raw = get ? exchange.getRequestURI().getRawQuery() : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                String answer = get ? configs.get(form.get("dataId")) : "true";
                if (!get) {
                    configs.put(form.get("dataId"), form.get("content"));
                }
                byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            nacos.start();
            jdbc().update("insert into around_server (id, type, ip, port, deleted) values ('as-nacos', 'nacos', '127.0.0.1', ?, 0)", String.valueOf(nacos.getAddress().getPort()));
            try {
                assertFalse(post("saveLoggingConfig.json", "{\"id\":\"lv-ops\"}").getBooleanValue("data"));
                assertTrue(post("saveLoggingConfig.json", "{\"id\":\"lv-ops\",\"serverName\":\"weaver-ops-service\",\"loggerName\":\"com.ops\",\"level\":\"DEBUG\"}").getBooleanValue("data"));
                assertTrue(configs.get("weaver-ops-service.properties").contains("logging.level.com.ops=DEBUG"), configs.toString());
                JSONObject row = post("loggingConfigPage.json", "{}").getJSONArray("data").getJSONObject(0);
                assertEquals("weaver-ops-service", row.getString("serverName"), row.toJSONString());
                assertEquals("com.ops", row.getString("loggerName"));
                assertEquals("DEBUG", row.getString("level"));
                assertTrue(row.getLongValue("time") > System.currentTimeMillis());

                assertTrue(post("deleteLoggingConfig.json", "{\"id\":\"lv-ops\"}").getBooleanValue("data"));
                assertFalse(configs.get("weaver-ops-service.properties").contains("logging.level.com.ops"), configs.toString());
                assertTrue(configs.get("weaver-ops-service.properties").contains("server.port=18080"));
            } finally {
                jdbc().update("delete from around_server where id = 'as-nacos'");
                nacos.stop(0);
            }
        }

        @Test
        void customLogNeedsAServerIp() throws Exception {
            assertEquals("请输入服务器IP信息", post("customizeLogSave.json", "{\"name\":\"x\"}").getJSONObject("data").getString("message"));
        }

        @Test
        void middlewareListSplitsClusterIpsAndHidesPasswords() throws Exception {
            jdbc().update("insert into around_server (id, show_name, type, ip, port, username, password, deleted) values ('r1', 'redis', 'redis', '10.0.0.5,10.0.0.6', '6379', 'u', 'secret', 0)");
            JSONArray middleware = post("getMiddleware.json", "{}").getJSONArray("data");
            assertEquals(2, middleware.size());
            assertEquals("10.0.0.5", middleware.getJSONObject(0).getString("ip"));
            assertEquals("10.0.0.6", middleware.getJSONObject(1).getString("ip"));
            assertFalse(middleware.getJSONObject(0).containsKey("password"));
        }

        @Test
        void thePlatformsOwnLogsFromYesterdayOnHoldTodaysLogs() throws Exception {
            Path install = Path.of(RuntimeUtil.getWebAppRootPath(), "log", "install.log");
            boolean made = !Files.exists(install);
            if (made) {
                Files.createDirectories(install.getParent());
                Files.writeString(install, "installed\n");
            }
            List<String> page = TestPlatform.openPage("selfLogs");
            try {
                LocalDate today = LocalDate.now();
                post("EmonitorSelfLogCollect.json", new JSONObject(Map.of("ips", List.of("127.0.0.1"), "startStr", today.minusDays(1).toString(),
                        "endStr", today.toString(), "targetPage", "selfLogs")).toJSONString());
                waitFor(() -> page.stream().anyMatch(text -> text.contains("downLog.zip")));
                String uuid = JSONObject.parseObject(page.stream().filter(text -> text.contains("downLog.zip")).findFirst().orElseThrow()).getString("uuid");
                try (ZipFile zip = new ZipFile(Path.of(RuntimeUtil.getWebAppRootPath(), "download", uuid, "127.0.0.1downLog.zip").toFile())) {
                    assertNotNull(zip.getEntry("Emonitor/install.log"));
                }
            } finally {
                if (made) {
                    Files.deleteIfExists(install);
                }
            }
        }
    }

    @Nested
    class Tools {

        @Test
        void mysqlMonitorReadsTheServerVariables() throws Exception {
            String port = System.getenv("TEST_MARIADB_PORT");
            Assumptions.assumeTrue(port != null, "TEST_MARIADB_PORT not set");
            jdbc().update("insert into dbsetting (id, isnow, db_name, url, db_type, name, paw) values ('db1', 1, 'mysql', ?, 'mysql', 'sync', 'sync')",
                    "jdbc:mysql://127.0.0.1:" + port + "/mysql");
            JSONObject db = post("getDBMonitorList.json", "{}").getJSONArray("data").getJSONObject(0);
            assertTrue(db.getIntValue("max_connections") > 0, db.toString());
            assertFalse(db.containsKey("paw"));
        }

        @Test
        void redisMonitorIsRefusedWhenRedisDoesNotAnswer() throws Exception {
            JSONObject answer = post("addRedisMonitor.json", "{\"redidName\":\"r\",\"ip\":\"127.0.0.1\",\"port\":\"1\",\"paw\":\"x\"}");
            assertTrue(answer.getIntValue("data") < 0, answer.toString());
            assertEquals(0, post("getRedisMonitorList.json", "{}").getJSONArray("data").size());
        }

        @Test
        void redisBigKeysAndSlowLogAreListedBiggestAndSlowestFirst() throws Exception {
            jdbc().update("insert into redisbigkeys (redisname, redisid, rediskey, type, keysize, create_time) values ('r1', 7, 'k-small', 'hash', 10, now()), ('r1', 7, 'k-big', 'list', 900, now())");
            jdbc().update("insert into redisslowlog (redisname, slowid, execution_time, args, timestamp, create_time) values ('r1', 1, 20, 'get a', 1797500000, now()), ('r1', 2, 90, 'keys *', 1797500100, now())");
            JSONObject big = post("queryRedisBigKeys.json", "{\"redisName\":\"r1\",\"keySize\":\"5\"}").getJSONObject("data").getJSONArray("list").getJSONObject(0);
            assertEquals("k-big", big.getString("rediskey"));
            assertEquals("900", big.getString("keySize"));
            JSONArray slow = post("queryRedisSlowLog.json", "{\"redisName\":\"r1\",\"executionTime\":\"10\"}").getJSONObject("data").getJSONArray("list");
            assertEquals(List.of(90L, 20L), List.of(slow.getJSONObject(0).getLongValue("executionTime"), slow.getJSONObject(1).getLongValue("executionTime")));
            assertEquals("keys *", slow.getJSONObject(0).getString("args"));
        }

        @Test
        void inspectionHistoriesListTheirTimesToTheSecond() throws Exception {
            jdbc().update("insert into config_check_result (groupname, flag, create_time) values ('g', 'wrong', '2026-03-04 05:06:07.8')");
            jdbc().update("insert into config_fix_history (groupname, result, create_time) values ('g', 'ok', '2026-03-05 01:02:03')");
            assertEquals("2026-03-04 05:06:07", post("serverInspectionHistoryControl.json", "{}").getJSONArray("data").getJSONObject(0).getString("create_time"));
            assertEquals("2026-03-05 01:02:03", post("serverInspectionFixHistoryControl.json", "{}").getJSONArray("data").getJSONObject(0).getString("create_time"));
        }

        @Test
        void secondPasswordAcceptsOnlyTheCurrentCode() throws Exception {
            String secret = post("getSecret.json", "{}").getJSONObject("data").getString("secretKey");
            assertTrue(post("secretVerify.json", "{\"code\":\"" + totp(secret) + "\"}").getBooleanValue("data"));
            String wrong = String.format("%06d", (Integer.parseInt(totp(secret)) + 500000) % 1000000);
            assertFalse(post("secretVerify.json", "{\"code\":\"" + wrong + "\"}").getBooleanValue("data"));
        }

        @Test
        void networkMonitoringNeedsASegmentBeforeItOpens() throws Exception {
            assertEquals("未设置网段ip请添加后再试", post("setNetworkSegment.json", "{\"open\":true,\"ipList\":[],\"network\":[]}").getString("msg"));
            // the tests' own address stays allowed: with the switch on, the web entry refuses the others
            assertTrue(post("setNetworkSegment.json", "{\"open\":true,\"ipList\":[\"127.0.0.1\",\"10.1.2.3\"],\"network\":[\"10.1.0.0/16\"]}").getBooleanValue("data"));
            JSONObject list = post("getMonitorNetworkList.json", "{}").getJSONObject("data");
            assertTrue(list.getBooleanValue("open"));
            assertEquals(3, list.getJSONArray("monitorIpReqs").size());
            post("setNetworkSegment.json", "{\"open\":false,\"ipList\":[],\"network\":[]}");
        }

        @Test
        void networkMonitoringOpensWithASegmentAndNoAddress() throws Exception {
            try {
                // the tests' own address lies in the segment
                assertTrue(post("setNetworkSegment.json", "{\"open\":true,\"ipList\":[],\"network\":[\"127.0.0.0/8\"]}").getBooleanValue("data"));
                assertTrue(post("getMonitorNetworkList.json", "{}").getJSONObject("data").getBooleanValue("open"));
            } finally {
                post("setNetworkSegment.json", "{\"open\":false,\"ipList\":[],\"network\":[]}");
                post("deleteMonitorNetwork.json", "{\"ipList\":[\"127.0.0.0/8\"]}");
            }
        }

        @Test
        void diskCheckReportsTheRootBelowTheThreshold() throws Exception {
            String report = post("tools_getGenDiskFree.json", "{\"machineId\":\"m-local\",\"input\":\"100000000\"}").getString("data");
            assertNotNull(report);
            assertTrue(report.contains("/"), report);
        }

        private String totp(String secret) throws Exception {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1000000);
        }
    }

    @Nested
    class Accounts {

        @Test
        void addedUserLogsInOnceARoleIsGiven() throws Exception {
            assertEquals(1, post("addUser.json", "{\"userName\":\"opsuser\",\"passWord\":\"Ops#2026\",\"nickName\":\"ops\"}").getIntValue("data"));
            JSONObject user = (JSONObject) post("userList.json", "{}").getJSONArray("data").stream()
                    .filter(u -> "opsuser".equals(((JSONObject) u).getString("userName"))).findFirst().orElseThrow();
            assertEquals(32, post("hookNonce.json", "{}").getJSONObject("data").getString("nonce").length());

            String login = "{\"username\":\"opsuser\",\"password\":\"Ops#2026\",\"captcha\":\"Single\"}";
            assertTrue(TestPlatform.anonymous("logindo.json", login, new HashMap<>()).contains("用户无权限请配置权限后重新登录"));
            assertTrue(post("saveUserRole.json", "{\"userId\":" + user.getLongValue("id") + ",\"roleId\":3}").getBooleanValue("data"));
            Map<String, String> headers = new HashMap<>();
            String answer = TestPlatform.anonymous("logindo.json", login, headers);
            assertTrue(headers.containsKey("Set-Cookie"), answer);
            TestPlatform.anonymous("logindo.json", "{\"username\":\"admin\",\"password\":\"admin\",\"captcha\":\"Single\"}", new HashMap<>());
        }

        @Test
        void usersGivenTheSamePasswordKeepDifferentHashes() throws Exception {
            assertEquals(1, post("addUser.json", "{\"userName\":\"sameone\",\"passWord\":\"Same#2026\",\"nickName\":\"one\"}").getIntValue("data"));
            assertEquals(1, post("addUser.json", "{\"userName\":\"sametwo\",\"passWord\":\"Same#2026\",\"nickName\":\"two\"}").getIntValue("data"));
            List<String> hashes = jdbc().queryForList("select pass_word from monitor_user where user_name in ('sameone', 'sametwo')", String.class);
            assertEquals(2, hashes.size());
            assertFalse(hashes.get(0).equals(hashes.get(1)), hashes.toString());
        }

        @Test
        void roleTakesTheParentsOfItsMenusAndStaysWhileAUserHasIt() throws Exception {
            assertTrue(post("addRole.json", "{\"name\":\"service ops\",\"ids\":[4]}").getBooleanValue("data"));
            long role = jdbc().queryForObject("select id from monitor_role where name = 'service ops'", Long.class);
            assertEquals(List.of(3L, 4L), jdbc().queryForList("select menu_id from monitor_role_menu where role_id = ? order by menu_id", Long.class, role));
            assertTrue(post("roleList.json", "{}").getJSONArray("data").stream().anyMatch(r -> "service ops".equals(((JSONObject) r).getString("name"))));

            jdbc().update("insert into monitor_user (user_name, pass_word, status) values ('roleuser', 'x', 0)");
            long user = jdbc().queryForObject("select id from monitor_user where user_name = 'roleuser'", Long.class);
            post("saveUserRole.json", "{\"userId\":" + user + ",\"roleId\":" + role + "}");
            assertEquals("请先解除用户权限组后再删除", post("deleteRole.json", "{\"id\":" + role + "}").getString("msg"));
        }

        @Test
        void deletedRoleTakesItsServersAlong() throws Exception {
            assertTrue(post("addRole.json", "{\"name\":\"s-ops role\",\"ids\":[4],\"serverList\":[\"s-ops\"]}").getBooleanValue("data"));
            long role = jdbc().queryForObject("select id from monitor_role where name = 's-ops role'", Long.class);
            assertTrue(post("deleteRole.json", "{\"id\":" + role + "}").getBooleanValue("data"));
            assertEquals(0, jdbc().queryForObject("select count(*) from monitor_role_server where role_id = ?", Integer.class, role));
        }

        @Test
        void searchedMenuComesWithItsParentAndGrandparent() throws Exception {
            JSONArray menus = post("getMenu.json", "{\"search\":\"运维工具升级\"}").getJSONArray("data");
            List<Long> ids = menus.stream().map(m -> ((JSONObject) m).getLong("id")).sorted().toList();
            assertEquals(List.of(18L, 19L, 20L), ids, menus.toJSONString());
        }

        @Test
        void administratorAndItsRoleCannotBeDeleted() throws Exception {
            assertEquals("系统管理员账号不能删除", post("deleteUser.json", "{\"id\":1}").getString("msg"));
            assertEquals("管理员权限不得删除", post("deleteRole.json", "{\"id\":3}").getString("msg"));
            assertEquals("用户名请勿使用中文字符！", post("addUser.json", "{\"userName\":\"运维\",\"passWord\":\"x\"}").getString("msg"));
        }
    }

    @Nested
    class Robots {

        @Test
        void agentListCountsItsServicesAndTakesAnAlias() throws Exception {
            JSONObject agent = (JSONObject) post("getMonitorAgentList.json", "{}").getJSONArray("data").stream()
                    .filter(a -> "127.0.0.1".equals(((JSONObject) a).getString("ip"))).findFirst().orElseThrow();
            assertTrue(agent.getIntValue("servercount") >= 1);
            assertEquals("1", post("updateAlias.json", "{\"ip\":\"127.0.0.1\",\"alias\":\"local robot\"}").getString("data"));
            assertEquals("local robot", jdbc().queryForObject("select alias from monitoragent where id = '1'", String.class));

            // the robot page: each robot but the platform's own, with the operations the admin's role grants on it
            jdbc().update("insert into machine_info (id, ip, enable) values ('m-a28', '127.0.0.3', '1')");
            jdbc().update("insert into monitoragent (id, ip, machine_id, port) values ('a28', '127.0.0.3', 'm-a28', '1')");
            try {
                String page = post("getMonitorAgentPage.json", "{\"currentPage\":1,\"pageSize\":10}").toJSONString();
                assertTrue(page.contains("\"permission\":\"proxyManage\""), page);
            } finally {
                jdbc().update("delete from monitoragent where id = 'a28'");
                jdbc().update("delete from machine_info where id = 'm-a28'");
            }
        }

        @Test
        void robotPageOpensForAUserWhoseRoleGrantsNoRobotOperation() throws Exception {
            assertTrue(post("addRole.json", "{\"name\":\"service starter\",\"ids\":[4]}").getBooleanValue("data"));
            long role = jdbc().queryForObject("select id from monitor_role where name = 'service starter'", Long.class);
            assertEquals(1, post("addUser.json", "{\"userName\":\"starter\",\"passWord\":\"Start#2026\",\"nickName\":\"starter\"}").getIntValue("data"));
            long user = jdbc().queryForObject("select id from monitor_user where user_name = 'starter'", Long.class);
            post("saveUserRole.json", "{\"userId\":" + user + ",\"roleId\":" + role + "}");
            Map<String, String> headers = new HashMap<>();
            try {
                TestPlatform.anonymous("logindo.json", "{\"username\":\"starter\",\"password\":\"Start#2026\",\"captcha\":\"Single\"}", headers);
                String cookie = headers.get("Set-Cookie");
                String token = cookie.substring("userToken=".length(), cookie.contains(";") ? cookie.indexOf(';') : cookie.length());
                String page = TestPlatform.postAs(token, "getMonitorAgentPage.json", "{\"currentPage\":1,\"pageSize\":10}");
                assertTrue(JSON.parseObject(page).getBooleanValue("success"), page);
            } finally {
                TestPlatform.anonymous("logindo.json", "{\"username\":\"admin\",\"password\":\"admin\",\"captcha\":\"Single\"}", new HashMap<>());
            }
        }

        /** A robot at ip logs in on the platform's netty port as its SendMsgProcessor does; the salt it is handed. */
        String joinOverNetty(Socket socket, String ip, int httpPort) throws Exception {
            LoginPacket login = new LoginPacket(ip + ":" + httpPort + "/emonitor-robot", "emonitor-robot", "/opt/robot-" + httpPort);
            login.setIp(ip);
            ByteBuf frame = Unpooled.buffer();
            Codec.INSTANCE.encode(frame, login);
            byte[] bytes = new byte[frame.readableBytes()];
            frame.readBytes(bytes);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] answer = new byte[in.readInt()];
            in.readFully(answer);
            ByteBuf reply = Unpooled.wrappedBuffer(answer);
            reply.readInt();
            reply.readByte();
            return ((LoginResponsePacket) Codec.INSTANCE.decode(reply)).getId();
        }

        @Test
        void robotLoggingInOverNettyIsRecordedWithItsPortAndTheSaltItWasHanded() throws Exception {
            jdbc().update("insert into machine_info (id, ip, enable) values ('m-join', '127.0.0.4', '1')");
            int netty = Integer.getInteger("server.tcp.port");
            try {
                try (Socket robot = new Socket("127.0.0.1", netty)) {
                    String salt = joinOverNetty(robot, "127.0.0.4", 18124);
                    JSONObject row = (JSONObject) post("getMonitorAgentPage.json", "{\"currentPage\":1,\"pageSize\":50}").getJSONObject("data")
                            .getJSONArray("content").stream().filter(a -> "127.0.0.4".equals(((JSONObject) a).getString("ip"))).findFirst().orElseThrow();
                    assertEquals("18124", row.getString("port"));
                    assertEquals(1, row.getIntValue("monitorStatus"));
                    assertEquals("/opt/robot-18124", row.getString("monitorDir"));
                    assertEquals(salt, jdbc().queryForObject("select code from monitoragent where ip = '127.0.0.4'", String.class));
                }
                waitFor(() -> Integer.valueOf(0).equals(jdbc().queryForObject("select monitorstatus from monitoragent where ip = '127.0.0.4'", Integer.class)));
                assertEquals(0, jdbc().queryForObject("select monitorstatus from monitoragent where ip = '127.0.0.4'", Integer.class));

                // logging in again (another port) updates the same row
                try (Socket robot = new Socket("127.0.0.1", netty)) {
                    joinOverNetty(robot, "127.0.0.4", 18125);
                    assertEquals("18125 1 m-join", jdbc().queryForObject("select concat(port, ' ', monitorstatus, ' ', machine_id) from monitoragent where ip = '127.0.0.4'", String.class));
                }
                // the platform records the closed connection before the row goes
                waitFor(() -> Integer.valueOf(0).equals(jdbc().queryForObject("select monitorstatus from monitoragent where ip = '127.0.0.4'", Integer.class)));
            } finally {
                jdbc().update("delete from monitoragent where ip = '127.0.0.4'");
                jdbc().update("delete from machine_info where id = 'm-join'");
            }
        }

        @Test
        void versionsAreShownPerRobot() throws Exception {
            jdbc().update("insert into monitor_version (id, ip, version) values ('v1', '127.0.0.1', '3.0.1'), ('v2', '10.0.0.9', '2.9')");
            JSONArray versions = post("getVersionDataByIp.json", "{\"ip\":\"127.0.0.1\"}").getJSONArray("data");
            assertEquals(1, versions.size());
            assertEquals("3.0.1", versions.getJSONObject(0).getString("version"));
        }

        @Test
        void monitorConfigOptionIsWrittenToTheMastersCatalinaScript() throws Exception {
            Path bin = Files.createDirectories(TestRobot.home().resolve("bin"));
            Files.writeString(bin.resolve("catalina.sh"), "#!/bin/sh\nJAVA_HOME=\"/old/jdk\"\n");
            JSONObject answer = post("addMonitorConfigOptions.json", "{\"ip\":\"127.0.0.1\",\"configName\":\"JAVA_HOME\",\"configValue\":\"/opt/jdk17\"}");
            assertTrue(answer.getBooleanValue("data"), answer.toString());
            assertTrue(Files.readString(bin.resolve("catalina.sh")).contains("JAVA_HOME=\"/opt/jdk17\""));

            assertEquals("暂不支持该项配置请联系管理员",
                    post("addMonitorConfigOptions.json", "{\"ip\":\"127.0.0.1\",\"configName\":\"PATH\",\"configValue\":\"/x\"}").getString("msg"));
        }
    }

    @Nested
    class MasterUpdate {

        @Test
        void uploadChunkOutsideTheTemporaryFolderIsRefused() throws Exception {
            String chunk = "{\"chunkNumber\":1,\"totalChunks\":1,\"chunkSize\":1,\"fileName\":\"%s\",\"taskId\":\"%s\"}";
            assertEquals("文件路径有误", post("chunkUpload.json", String.format(chunk, "p.zip", "../../escape")).getString("msg"));
            assertEquals("文件路径有误", post("chunkUpload.json", String.format(chunk, "../p.zip", "t1")).getString("msg"));
        }

        @Test
        void uploadPackageCheckAnswersOnAFreshPlatform() throws Exception {
            JSONObject answer = post("getUploadPackage.json", "{}");
            assertTrue(answer.getBooleanValue("success"), answer.toString());
        }

        @Test
        void versionLogIsFilteredByTypeWithItsNotesNewestFirst() throws Exception {
            jdbc().update("insert into monitor_version_logs (version, monitor_type, memo, update_time) values ('1.0', 'master', '{\"fix\":\"a\"}', now() - 1), ('1.1', 'master', '{\"fix\":\"b\"}', now()), ('9.9', 'robot', null, now())");
            JSONArray logs = post("getMasterAndAgentVersionLog.json", "{\"monitorLogType\":\"master\"}").getJSONObject("data").getJSONArray("monitorVersionLogs");
            assertEquals(2, logs.size());
            assertEquals("1.1", logs.getJSONObject(0).getString("version"));
            assertEquals("b", logs.getJSONObject(0).getJSONObject("memoMap").getString("fix"));
        }
    }

    @Nested
    class Licence {

        @Test
        void licenceScreensStayBehindTheSecurityService() throws Exception {
            JSONObject info = post("getLicenseInfoMsg.json", "{}");
            assertFalse(info.getBooleanValue("success"));
            assertTrue(info.getString("data").startsWith("未获取到安全服务"), info.toString());
            assertEquals("无需处理专项标识", post("handlerZxbs.json", "{}").getString("data"));
        }
    }

    @Nested
    class Warnings {

        @Test
        void warnOptionIsAddedListedAndTurnedOff() throws Exception {
            assertTrue(post("wc_addWarnOption.json", "{\"warnName\":\"cpu\",\"category\":1,\"enable\":1,\"warnWayId\":\"1\",\"datasourceId\":\"d1\",\"deleted\":\"0\"}").getBooleanValue("data"));
            JSONObject option = (JSONObject) post("wc_getAllWarnOptions.json", "{}").getJSONArray("data").stream()
                    .filter(o -> "cpu".equals(((JSONObject) o).getString("warnName"))).findFirst().orElseThrow();
            assertTrue(post("wc_turnOffWarnOption.json", "{\"ids\":\"" + option.getString("id") + "\"}").getBooleanValue("data"));
            assertEquals(0, jdbc().queryForObject("select enable from warn_center_option where id = ?", Integer.class, option.getString("id")));
        }

        @Test
        void enabledDataSourcesAndTheSendersWaysAreOffered() throws Exception {
            jdbc().update("insert into monitor_data_source (id, datasource_name, enable) values ('ds-off', 'old', 0)");
            JSONArray sources = post("wc_getAllMonitorDataSources.json", "{}").getJSONArray("data");
            assertTrue(sources.stream().anyMatch(d -> "CpuServerWarning".equals(((JSONObject) d).getString("id"))), sources.toString());
            assertFalse(sources.stream().anyMatch(d -> "ds-off".equals(((JSONObject) d).getString("id"))));
            JSONArray ways = post("wc_getAllWarnWay.json", "{}").getJSONArray("data");
            assertTrue(ways.stream().anyMatch(w -> "weixin".equals(((JSONObject) w).getString("name"))), ways.toString());
        }

        @Test
        void whiteListingAMessageCoversItsRepeats() throws Exception {
            jdbc().update("insert into warning_message (id, title, ip, msg_type, time, server_id, level, in_white_list) values"
                    + " ('w1', 'disk full', '10.0.0.7', 'opt-disk', now(), 's-ops', 1, '0'), ('w2', 'disk full', '10.0.0.7', 'opt-disk', now(), 's-ops', 1, '0'),"
                    + " ('w3', 'other', '10.0.0.7', 'opt-disk', now(), 's-ops', 1, '0')");
            assertTrue(post("wc_addMsgWhiteList.json", "{\"id\":\"w1\"}").getBooleanValue("data"));
            assertTrue(post("wc_checkWhiteList.json", "{\"id\":\"w2\"}").getBooleanValue("data"));
            assertFalse(post("wc_checkWhiteList.json", "{\"id\":\"w3\"}").getBooleanValue("data"));
            assertEquals(2, post("wc_getMsgWhiteListData.json", "{\"currentPage\":1,\"pageSize\":10}").getJSONObject("data").getIntValue("total"));
        }

        @Test
        void aiReportOfAWarningIsZippedForDownload() throws Exception {
            jdbc().update("insert into warn_center_option (id, warn_name, category, enable, warn_way_id, deleted) values ('opt-ai', 'mem', 2, 1, '1', '0')");
            jdbc().update("insert into warning_message (id, title, ip, msg_type, time, server_id, level) values ('w-ai', 'mem high', '10.0.0.8', 'opt-ai', '2026-01-02 03:04:05', 's-ops', 1)");
            Path day = Files.createDirectories(Path.of(RuntimeUtil.getAppDataPath(), "warn-ai", "2026-01-02"));
            Files.writeString(day.resolve("w-ai.txt"), "analysis");
            Files.writeString(day.resolve("w-ai.html"), "<p>analysis</p>");

            String name = post("wc_getAnalyseName.json", "{\"messageId\":\"w-ai\"}").getString("data");
            assertEquals("/10.0.0.8-2026-01-02/mem/AI-Report-2026-01-02_03:04:05.zip", name);
            try (ZipFile zip = new ZipFile(Path.of(RuntimeUtil.getAppDownLoadPath(), name).toFile())) {
                assertEquals(2, zip.size());
            }
        }
    }

    @Nested
    class Secondev {

        @Test
        void monitorSwitchAndConfigKeysAreKept() throws Exception {
            assertEquals("true", TestPlatform.postText("updateConfig.json", "{\"type\":\"monitorFlag\",\"types\":\"y\"}"));
            assertEquals("true", TestPlatform.postText("updateConfig.json", "{\"type\":\"gone\",\"types\":\"y\"}"));
            assertTrue(post("delConfigByKey.json", "{\"type\":\"gone\"}").getBooleanValue("status"));
            post("switchSecondFileMonitor.json", "{\"type\":\"stop\"}");
            Map<String, String> config = new HashMap<>();
            for (Object row : post("secondevConfig.json", "{}").getJSONArray("data")) {
                config.put(((JSONObject) row).getString("datakey"), ((JSONObject) row).getString("datavalue"));
            }
            assertEquals("n", config.get("monitorSwitch"), config.toString());
            assertEquals("y", config.get("monitorFlag"));
            assertFalse(config.containsKey("gone"));
        }

        @Test
        void checkWhiteListTakesAFile() throws Exception {
            assertEquals("true", TestPlatform.postText("addCheckWhith.json", "{\"fname\":\"custom.jar\"}"));
            assertEquals(1, jdbc().queryForObject("select count(*) from secondev_check_white where file_name = 'custom.jar'", Integer.class));
        }

        @Test
        void backupCleaningAnswersWhenNoEcodeServiceIsRegistered() throws Exception {
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable) values ('s-secdev', 'weaver-secondev-service', 'm-local', ?, '18096', 'resin', '1')",
                    serverDir.toString());
            try {
                assertTrue(post("clearSecBackDir.json", "{}").getBooleanValue("status"));
            } finally {
                jdbc().update("delete from server_info where id = 's-secdev'");
            }
        }
    }

    @Nested
    class Wizards {

        @Test
        void fusionStartsWithANewTaskAndTheServicesByModule() throws Exception {
            JSONObject task = post("ms_createTaskId.json", "{\"isNew\":1}").getJSONObject("data");
            assertEquals("ms_getAllServer", task.getString("step"));
            assertEquals(36, task.getString("taskId").length());
            JSONArray ops = post("ms_getAllServer.json", "{}").getJSONObject("data").getJSONArray("ops");
            assertEquals("weaver-ops-service", ops.getJSONObject(0).getString("serverName"));
        }

        @Test
        void splitWizardsStartWithANewTask() throws Exception {
            assertEquals("ss_getAllServer", post("ss_createTaskId.json", "{\"isNew\":1}").getJSONObject("data").getString("step"));
            assertEquals("sss_getAllServer", post("sss_createTaskId.json", "{\"isNew\":1}").getJSONObject("data").getString("step"));
        }

        @Test
        void splitJarCheckThatCannotRunForWantOfItsToolsPackageIsNoSuccess() throws Exception {
            Path lib = Files.createTempDirectory("lib");
            Files.createFile(lib.resolve("a-1.0.jar"));
            JSONObject answer = post("ss_testCheckJar.json", "{\"jarNames\":[\"a-2.0.jar\"],\"libPath\":\"" + lib + "\"}");
            assertFalse(answer.getBooleanValue("success"), answer.toString());
        }

        @Test
        void remergeRecordsItsTaskAndListsTheServicesByModule() throws Exception {
            JSONObject task = post("rs_createTaskId.json", "{}").getJSONObject("data");
            assertEquals("127.0.0.1", task.getString("remoteIp"));
            assertEquals(1, jdbc().queryForObject("select count(*) from remerge_server_task_step where task_id = ?", Integer.class, task.getString("taskId")));
            JSONObject servers = post("rs_getServers.json", "{}").getJSONObject("data");
            assertTrue(servers.containsKey("ops"));
            assertFalse(servers.containsKey("im"));
        }
    }

    @Nested
    class Arthas {

        @Test
        void manualPortIsStoredAndListed() throws Exception {
            jdbc().update("update server_info set pid = '4242' where id = 's-ops'");
            jdbc().update("insert into arthas_port (id, port) values ('s-ops', 3658)");
            assertTrue(post("updatePort4Manual.json", "{\"serverName\":\"weaver-ops-service\",\"server_id\":\"s-ops\",\"arthas_port\":\"3700\"}").getBooleanValue("data"));
            JSONArray ports = post("getAllArthasPort.json", "{}").getJSONArray("data");
            assertEquals(3700, ports.getJSONObject(0).getIntValue("arthas_port"), ports.toString());
        }

        @Test
        void editedSourceIsWrittenAndReadBackWithLineNumbers() throws Exception {
            String name = "weaver-arthas-" + UUID.randomUUID().toString().substring(0, 8);
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable) values ('s-arthas', ?, 'm-local', ?, '18090', 'resin', '1')",
                    name, serverDir.toString());
            Path source = Files.createDirectories(Path.of("/tmp/arthasfile", name)).resolve("B.java");
            Files.writeString(source, "class B {}\n");
            try {
                String body = "{\"serverName\":\"" + name + "\",\"ipAndPort\":\"127.0.0.1-18090\",\"classReference\":\"a.B\"";
                assertEquals("1", post("addErrorLog.json", body + ",\"codeContent\":\"class B { int x; }\",\"lineNum\":0}").getString("data"));
                assertEquals("行号:1|class B { int x; }\n", post("getArthasCreateJavaFileContent.json", body + "}").getString("data"));
            } finally {
                Files.deleteIfExists(source);
                Files.deleteIfExists(source.getParent());
            }
        }

        @Test
        void aLogLineWithoutConditionsIsInsertedAtItsLine() throws Exception {
            String name = "weaver-arthas-" + UUID.randomUUID().toString().substring(0, 8);
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable) values (?, ?, 'm-local', ?, '18092', 'resin', '1')",
                    "s-" + name, name, serverDir.toString());
            Path source = Files.createDirectories(Path.of("/tmp/arthasfile", name)).resolve("B.java");
            Files.writeString(source, "class B {}\n");
            try {
                String body = "{\"serverName\":\"" + name + "\",\"ipAndPort\":\"127.0.0.1-18092\",\"classReference\":\"a.B\""
                        + ",\"codeContent\":\"class B {\\n}\",\"lineNum\":1,\"condition\":[],\"targetVariableNames\":\"x\"}";
                assertEquals("1", post("addErrorLog.json", body).getString("data"));
                String edited = Files.readString(source);
                assertTrue(edited.contains("logger.error(\"arthas-log-x:[\"+x+\"]\");") && !edited.contains("if("), edited);
            } finally {
                Files.deleteIfExists(source);
                Files.deleteIfExists(source.getParent());
            }
        }

        @Test
        void compiledHotFixIsRecordedAndListed() throws Exception {
            String name = "weaver-hotfix-" + UUID.randomUUID().toString().substring(0, 8);
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable) values (?, ?, 'm-local', ?, '18091', 'resin', '1')",
                    "s-" + name, name, serverDir.toString());
            Files.createDirectories(Path.of(ArthasConstans.ARTHAS_PATH));
            Path folder = Files.createDirectories(Path.of("/tmp/arthasfile", name));
            Files.writeString(folder.resolve("C.java"), "class C {}\n");
            try {
                String body = "{\"serverName\":\"" + name + "\",\"ipAndPort\":\"127.0.0.1-18091\",\"classReference\":\"a.C\"";
                post("compilerJavaFile.json", body + ",\"codeSource\":\"" + serverDir + "/classes\"}");
                JSONArray records = post("getEditRecordsByClassReference.json", body + "}").getJSONArray("data");
                assertEquals("admin", records.getJSONObject(0).getString("creator"), records.toString());
            } finally {
                for (Path file : Files.list(folder).toList()) {
                    Files.delete(file);
                }
                Files.delete(folder);
            }
        }

        @Test
        void theSearchedListCountsOnlyTheServicesItFinds() throws Exception {
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable, pid) values ('s-find', 'weaver-find-service', 'm-local', ?, '18092', 'resin', '1', '4343'), ('s-other', 'weaver-other-service', 'm-local', ?, '18093', 'resin', '1', '4344')",
                    serverDir.toString(), serverDir.toString());
            jdbc().update("insert into arthas_port (id, port) values ('s-find', 3701), ('s-other', 3702)");
            try {
                JSONObject found = post("getAllArthasPort.json", "{\"searchInput\":\"find\"}");
                assertEquals(1, found.getJSONArray("data").size(), found.toString());
                assertEquals("1", found.getString("code"), found.toString());
            } finally {
                jdbc().update("delete from arthas_port where id in ('s-find', 's-other')");
                jdbc().update("delete from server_info where id in ('s-find', 's-other')");
            }
        }

        @Test
        void attachOnThePlatformsOwnMachineAnswersTrueWhenArthasAttaches() throws Exception {
            Path java = Path.of(RuntimeUtil.getMonitorPath(), "jdk/bin/java");
            Files.createDirectories(java.getParent());
            Files.createDirectories(Path.of(ArthasConstans.ARTHAS_PATH));
            Files.writeString(java, "#!/bin/sh\necho 'time      2024-01-01 00:00:00.000'\necho '[arthas@4545]$ pwd'\n");
            Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwxr-xr-x"));
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable, pid) values ('s-attach', 'weaver-attach-service', 'm-local', ?, '18094', 'resin', '1', '4545')",
                    serverDir.toString());
            try {
                JSONObject answer = post("attachArthas.json", "{\"serverId\":\"s-attach\"}");
                assertTrue(answer.getBooleanValue("data"), answer.toString());
            } finally {
                jdbc().update("delete from arthas_port where id = 's-attach'");
                jdbc().update("delete from server_info where id = 's-attach'");
                FileUtils.deleteDirectory(java.getParent().getParent().toFile());
            }
        }

        @Test
        void theStartRecordsEachServicesArthasPort() throws Exception {
            jdbc().update("delete from arthas_port where id = 's-ops'");
            new ArthasTools().exampleInitializeArthasPort();
            try {
                assertTrue(jdbc().queryForObject("select port from arthas_port where id = 's-ops'", Integer.class) > 0);
            } finally {
                jdbc().update("delete from arthas_port where id = 's-ops'");
            }
        }
    }

    @Nested
    class WarnCategories {

        @Test
        void aDataSourceAnswersTheCategoryOfWhatItsWarningClassChecks() throws Exception {
            Path conf = Files.createDirectories(Path.of(RuntimeUtil.getMonitorAppConf()));
            Files.copy(Path.of("001_weaver/src/main/resources/e-monitor/app/conf/defaultWarnCategory.properties"),
                    conf.resolve("defaultWarnCategory.properties"), StandardCopyOption.REPLACE_EXISTING);
            assertEquals("2", post("wc_chooseMonitorDataSource.json", "{\"id\":\"CpuServerWarning\"}").getString("data"));
            assertEquals("3", post("wc_chooseMonitorDataSource.json", "{\"id\":\"RedisMemWarning\"}").getString("data"));
        }
    }

    @Nested
    class DashboardLayouts {

        @Test
        void shippedLayoutsShowTheirCardsAndASavedLayoutWhatWasSaved() throws Exception {
            JSONArray shipped = post("getActiveDashBoardLayout.json", "{}").getJSONObject("data").getJSONArray("grids");
            assertTrue(shipped.stream().anyMatch(g -> "getCpuTop".equals(((JSONObject) g).getJSONObject("card").getString("id"))), shipped.toString());

            assertTrue(post("saveDashBoardLayout.json", "{\"showName\":\"two cells\",\"grids\":[{\"id\":\"cell-a\",\"card\":{\"id\":\"getRedisTop\"}},"
                    + "{\"id\":\"cell-b\",\"card\":{\"id\":\"getEntityDiskTop\"}}]}").getBooleanValue("data"));
            String id = jdbc().queryForObject("select id from model where show_name = 'two cells'", String.class);
            assertTrue(post("saveDashBoardLayout.json", "{\"id\":\"" + id + "\",\"showName\":\"two cells\",\"grids\":[{\"id\":\"cell-b\",\"card\":{\"id\":\"getRedisTop\"}}]}")
                    .getBooleanValue("data"));
            JSONArray saved = post("getDashBoardLayoutById.json", "{\"model_id\":\"" + id + "\"}").getJSONObject("data").getJSONArray("grids");
            post("deleteDashBoardModels.json", "{\"model_ids\":[\"" + id + "\"]}");
            assertEquals(1, saved.size(), saved.toString());
            assertEquals("getRedisTop", saved.getJSONObject(0).getJSONObject("card").getString("id"));
        }
    }

    @Nested
    class ChunkedUpload {

        @Test
        void threeChunksAreMergedWithinSecondsOfTheLast() throws Exception {
            String name = "e-monitor-update-7.7.7.zip";
            String param = "{\"taskId\":\"t-merge\",\"fileName\":\"" + name + "\",\"uploadType\":\"masterAndAgentPackage\",\"fileMd5\":\"x\"}";
            post("checkMD5.json", param);
            for (int i = 0; i < 3; i++) {
                JSONObject answer = TestPlatform.upload("chunkUpload.json", name + i, ("part" + i).getBytes(StandardCharsets.UTF_8),
                        Map.of("chunkNumber", "" + i, "totalChunks", "3", "chunkSize", "3", "fileName", name + i, "taskId", "t-merge"));
                assertTrue(answer.getBooleanValue("data"), answer.toJSONString());
            }
            long start = System.currentTimeMillis();
            JSONObject merged = post("mergeFileUpload.json", param);
            assertTrue(merged.getBooleanValue("success"), merged.toJSONString());
            assertTrue(System.currentTimeMillis() - start < 15000, "merged after " + (System.currentTimeMillis() - start) + " ms");
            assertEquals("part0part1part2", Files.readString(Path.of(RuntimeUtil.getWebAppRootPath(), "updateMasterAndAgent", name)));
        }
    }

    /**
     * The platform's calls to a robot machine (127.0.0.9, the robot of {@link TestRobot#serveHttp()})
     * do their work there, and a robot's file sent over netty lands on the platform.
     */
    @Nested
    class RobotCalls {

        private Path robotMachine() throws Exception {
            Path dir = Files.createDirectories(TestRobot.home().resolve("rc-robot"));
            jdbc().update("merge into machine_info (id, ip, enable, machine_name, machine_type, monitor_dir) key (id) values ('m-rc', '127.0.0.9', '1', 'rc', 'linux', ?)", dir.toString());
            jdbc().update("merge into monitoragent (id, ip, machine_id, port, agenttype, code, monitorstatus) key (id) values ('a-rc', '127.0.0.9', 'm-rc', ?, 'linux', ?, 1)",
                    String.valueOf(robotPort), TestRobot.salt());
            return dir;
        }

        @Test
        void nginxOfARobotMachineIsTestedAndReloadedThere() throws Exception {
            robotMachine();
            Path nginx = Files.createTempDirectory("rc-nginx");
            Path conf = Files.createDirectories(nginx.resolve("conf")).resolve("nginx.conf");
            Files.writeString(conf, "events {}\n");
            Path bin = Files.createDirectories(nginx.resolve("sbin")).resolve("nginx");
            Files.writeString(bin, "#!/bin/sh\nif grep -q broken " + conf + "; then echo 'nginx: [emerg] unknown directive \"broken\"'; exit 1; fi\n"
                    + "if [ \"$1\" = \"-t\" ]; then echo 'nginx: configuration file test is successful'; else touch " + nginx.resolve("reloaded") + "; fi\n");
            bin.toFile().setExecutable(true);
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, server_dir, enable) values ('s-rc-nginx', 'nginx', 'around_server', 'm-rc', ?, '1')",
                    nginx.toString());
            String id = "{\"id\":\"s-rc-nginx\"}";
            try {
                JSONObject good = post("nginxConfigTest.json", id);
                assertTrue(good.getString("data").contains("test is successful"), good.toString());
                assertTrue(post("nginxConfigReload.json", id).getBooleanValue("success"));
                assertTrue(Files.exists(nginx.resolve("reloaded")));

                Files.writeString(conf, "broken;\n");
                JSONObject bad = post("nginxConfigTest.json", id);
                assertFalse(bad.getBooleanValue("success"));
                assertTrue(bad.getString("data").contains("unknown directive"), bad.toString());
                assertFalse(post("nginxConfigReload.json", id).getBooleanValue("success"));
            } finally {
                jdbc().update("delete from server_info where id = 's-rc-nginx'");
            }
        }

        @Test
        void configOptionIsAddedToAndDeletedFromTheRobotsCatalinaScript() throws Exception {
            Path catalina = Files.createDirectories(robotMachine().resolve("bin")).resolve("catalina.sh");
            Files.writeString(catalina, "#!/bin/sh\n");
            JSONObject added = post("addMonitorConfigOptions.json", "{\"ip\":\"127.0.0.9\",\"configName\":\"JAVA_HOME\",\"configValue\":\"/opt/jdk17\"}");
            assertTrue(added.getBooleanValue("data"), added.toString());
            assertTrue(Files.readString(catalina).contains("JAVA_HOME=\"/opt/jdk17\""));

            JSONObject option = post("getMonitorConfigOptions.json", "{\"ip\":\"127.0.0.9\"}").getJSONArray("data").getJSONObject(0);
            assertEquals("JAVA_HOME", option.getString("configName"));
            JSONObject deleted = post("deleteMonitorConfigOptions.json", "{\"ip\":\"127.0.0.9\",\"id\":" + option.getIntValue("id") + "}");
            assertTrue(deleted.getBooleanValue("data"), deleted.toString());
            assertFalse(Files.readString(catalina).contains("JAVA_HOME"));
        }

        @Test
        void migrationServerSendsTheRequestsFilesToTheRequestsMachine() throws Exception {
            Path dir = robotMachine().resolve("migrated");
            Path file = Files.writeString(Files.createTempDirectory("rc-migrate").resolve("pack.zip"), "package");
            JSONObject sent = post("rc_migrationServer.json", new JSONObject(Map.of("ip", "127.0.0.9", "dir", dir.toString(), "files", List.of(file.toString()))).toJSONString());
            assertEquals(1, sent.getIntValue("status"), sent.toString());
            assertEquals("package", Files.readString(dir.resolve("pack.zip")));
        }

        @Test
        void stopOfARefusedDumpLeavesTheWorkerOfAnEarlierDumpAlone() throws Exception {
            robotMachine();
            jdbc().update("insert into server_info (id, server_name, servertype, machine_id, enable) values ('s-rc-dump', 'weaver-dumped', 'resin', 'm-rc', '1')");
            // one worker thread of the web server, reused for the next request as a pool does
            ExecutorService worker = Executors.newSingleThreadExecutor();
            try {
                // the robot has no e10 plug-in: it refuses the dump and its stop
                worker.submit(() -> post("getDump.json", "{\"appId\":\"s-rc-dump\",\"targetPage\":\"dump-page\"}")).get();
                CountDownLatch busy = new CountDownLatch(1);
                Future<Boolean> next = worker.submit(() -> {
                    busy.countDown();
                    try {
                        Thread.sleep(2000);
                        return false;
                    } catch (InterruptedException e) {
                        return true;
                    }
                });
                busy.await();
                assertFalse(post("stopDump.json", "{\"appId\":\"s-rc-dump\",\"threadId\":\"0\",\"file\":\"none.hprof.zip\"}").getBooleanValue("data"));
                assertFalse(next.get(), "the stop interrupted the worker's next request");
            } finally {
                worker.shutdownNow();
                jdbc().update("delete from server_info where id = 's-rc-dump'");
            }
        }

        @Test
        void filesTheRobotSendsOverNettyLandWholeAtDestPath() throws Exception {
            Path source = Files.createTempDirectory("rc-send");
            Path dest = Files.createTempDirectory("rc-dest").resolve("in");
            byte[] big = new byte[3 * 1024 * 1024 + 7];
            new java.util.Random(39).nextBytes(big);
            Files.write(source.resolve("one.bin"), big);
            Files.writeString(source.resolve("two.txt"), "second file");
            // the robot's file connection as NettySocketClient opens it (its login, which scans this host, left out)
            io.netty.channel.EventLoopGroup group = new io.netty.channel.nio.NioEventLoopGroup(1);
            io.netty.channel.socket.SocketChannel files = (io.netty.channel.socket.SocketChannel) new io.netty.bootstrap.Bootstrap().group(group)
                    .channel(io.netty.channel.socket.nio.NioSocketChannel.class).handler(new io.netty.channel.ChannelInitializer<io.netty.channel.socket.SocketChannel>() {
                        @Override
                        protected void initChannel(io.netty.channel.socket.SocketChannel ch) throws Exception {
                            ch.pipeline().addLast(robotHandler("PacketHeaderSkipper"), robotHandler("PacketEncoder"),
                                    new weaver.monitor.netty.handler.FileReceiveClientHandler(), new weaver.monitor.netty.handler.FileSendClientHandler(),
                                    new weaver.monitor.netty.handler.FilePacketClientHandler());
                        }
                    }).connect("127.0.0.1", Integer.getInteger("server.tcp.port")).sync().channel();
            weaver.monitor.netty.common.NettyCommon.getInstance().setSocketClient(new weaver.monitor.netty.SocketClient() {
                public boolean start() {
                    return true;
                }

                public boolean isConnected() {
                    return true;
                }

                public boolean sendPacket(weaver.monitor.netty.protocol.packet.Packet packet) {
                    files.writeAndFlush(packet);
                    return true;
                }

                public io.netty.channel.socket.SocketChannel getFileSocketChannel() {
                    return files;
                }
            });
            try {
                for (String name : new String[]{"one.bin", "two.txt"}) {
                    JSONObject sent = TestRobot.post("e-monitor-robot-server", "NETTY_SEND",
                            Map.of("sourcePath", source.resolve(name).toString(), "destPath", dest.toString(), "overTime", 20000));
                    assertEquals(1, sent.getIntValue("status"), sent.toString());
                }
                waitFor(() -> Files.exists(dest.resolve("two.txt")) && Files.size(dest.resolve("one.bin")) == big.length);
                org.junit.jupiter.api.Assertions.assertArrayEquals(big, Files.readAllBytes(dest.resolve("one.bin")));
                assertEquals("second file", Files.readString(dest.resolve("two.txt")));
            } finally {
                weaver.monitor.netty.common.NettyCommon.getInstance().setSocketClient(null);
                files.close();
                group.shutdownGracefully();
            }
        }

        private io.netty.channel.ChannelHandler robotHandler(String name) throws Exception {
            java.lang.reflect.Constructor<?> constructor = Class.forName("weaver.monitor.netty.NettySocketClient$" + name).getDeclaredConstructor();
            constructor.setAccessible(true);
            return (io.netty.channel.ChannelHandler) constructor.newInstance();
        }

        @Test
        void tomcatUpgradeOfAFolderThatIsNoTomcatFailsAndLeavesIt() throws Exception {
            Path service = Files.createDirectories(Files.createTempDirectory("rc-upgrade").resolve("weaver-no-tomcat"));
            Files.writeString(service.resolve("keep.txt"), "kept");
            JSONObject answer = TestRobot.post("e-monitor-robot-server", "upgradeMiddleware", Map.of("installPath", service.toString(),
                    "tomcatFile", service.getParent().resolve("tomcat.tar.gz").toString(), "backupTimestamp", "20260101000000"));
            assertEquals(0, answer.getIntValue("status"), answer.toString());
            assertEquals("kept", Files.readString(service.resolve("keep.txt")));
        }
    }

    @Nested
    class RobotInstall {

        Path robotScripts(Path dir, String stop, String start) throws Exception {
            Files.createDirectories(dir.resolve("bin"));
            Files.writeString(dir.resolve("stop.sh"), stop);
            Files.writeString(dir.resolve("bin/startup.sh"), start);
            return dir;
        }

        /** sshd with an account of its own (.ci/run): the machine "localhost" gets the platform's robot home. */
        @Test
        void anInstalledRobotHomeNamesThePlatformAndKeepsItsScriptsRunnable() throws Exception {
            String port = System.getenv("TEST_SSH_PORT");
            Assumptions.assumeTrue(port != null, "TEST_SSH_PORT not set");
            Path shipped = Path.of(RuntimeUtil.E_MONITOR_ROOT_PATH, "e-monitor-robot");
            Assumptions.assumeFalse(Files.exists(shipped));
            robotScripts(shipped, "#!/bin/sh\n", "#!/bin/sh\n");
            Files.createDirectories(shipped.resolve("app/conf"));
            Files.copy(Path.of("003_monitor/src/main/resources/e-monitor-robot/app/conf/robot.properties"), shipped.resolve("app/conf/robot.properties"));
            Path dir = Files.createTempDirectory("install");
            Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
            Path hosts = Path.of(XcShellUtils.getHostsPath());
            String before = Files.exists(hosts) ? Files.readString(hosts) : null;
            try {
                JSONObject created = post("rc_createServer.json", new JSONObject(Map.of("ip", "localhost", "port", port, "account", System.getenv("TEST_SSH_USER"),
                        "password", System.getenv("TEST_SSH_PASS"), "path", dir + "/robot")).toJSONString()).getJSONObject("data");
                assertEquals("1", created.getString("robot"), created.toString());
                Path home = dir.resolve("robot");
                assertTrue(Files.getPosixFilePermissions(home.resolve("stop.sh")).contains(PosixFilePermission.OWNER_EXECUTE));
                assertEquals("server.tpc.address=127.0.0.1\nserver.tcp.port=" + Integer.getInteger("server.tcp.port") + "\n",
                        Files.readString(home.resolve("app/WEB-INF/classes/netty.properties")));
                assertTrue(Files.readString(home.resolve("app/conf/robot.properties")).contains("\nweaver.monitor.robot.master.ips=127.0.0.1\n"));
            } finally {
                jdbc().update("delete from machine_info where ip = 'localhost'");
                if (before == null) {
                    Files.deleteIfExists(hosts);
                } else {
                    Files.writeString(hosts, before);
                }
                FileUtils.deleteDirectory(shipped.toFile());
                FileUtils.deleteDirectory(dir.toFile());
            }
        }

        @Test
        void aRobotsLoginRecordsItsJdkWhoseJavaAttachesArthas() throws Exception {
            Path jdk = Files.createTempDirectory("jdk");
            Path args = jdk.resolve("args");
            Files.createDirectories(jdk.resolve("bin"));
            Files.writeString(jdk.resolve("bin/java"), "#!/bin/sh\necho \"$@\" > " + args + "\n");
            Files.setPosixFilePermissions(jdk.resolve("bin/java"), PosixFilePermissions.fromString("rwxr-xr-x"));
            Path dir = Files.createDirectories(Files.createTempDirectory("robot-jdk").resolve("arthas")).getParent();
            jdbc().update("insert into machine_info (id, ip, enable, monitor_dir) values ('m-jdk', '127.0.0.23', '1', ?)", dir.toString());
            jdbc().update("insert into server_info (id, server_name, machine_id, server_dir, serverport, servertype, enable, pid) values ('s-jdk', 'weaver-jdk', 'm-jdk', ?, '18091', 'resin', '1', '4242')",
                    serverDir.toString());
            LoginPacket login = new LoginPacket("127.0.0.23:" + robotPort + "/emonitor-robot", "emonitor-robot", dir.toString());
            login.setIp("127.0.0.23");
            login.setJdkPath(jdk.toString());
            try (Socket robot = new Socket("127.0.0.1", Integer.getInteger("server.tcp.port"))) {
                ByteBuf frame = Unpooled.buffer();
                Codec.INSTANCE.encode(frame, login);
                byte[] bytes = new byte[frame.readableBytes()];
                frame.readBytes(bytes);
                DataOutputStream out = new DataOutputStream(robot.getOutputStream());
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
                new DataInputStream(robot.getInputStream()).readInt();
                // the robot keeps the salt it is handed: here the test robot's own
                jdbc().update("update monitoragent set code = ? where ip = '127.0.0.23'", TestRobot.salt());
                post("attachArthas.json", "{\"serverId\":\"s-jdk\"}");
                assertTrue(Files.readString(args).startsWith("-jar arthas-boot.jar 4242 "), Files.readString(args));
            } finally {
                jdbc().update("delete from monitoragent where ip = '127.0.0.23'");
                jdbc().update("delete from server_info where id = 's-jdk'");
                jdbc().update("delete from machine_info where id = 'm-jdk'");
            }
        }

        @Test
        void resetIpRestartsTheRobotWithItsHomesOwnScripts() throws Exception {
            Assumptions.assumeTrue(new File("/usr/bin/ansible").canExecute(), "no ansible");
            Path dir = Files.createTempDirectory("robot-reset");
            Path calls = dir.resolve("calls");
            robotScripts(dir, "echo stop >> " + calls + "\n", "echo start >> " + calls + "\n");
            Files.createDirectories(dir.resolve("app/conf"));
            Files.writeString(dir.resolve("app/conf/robot.properties"), "weaver.monitor.robot.master.ips=127.0.0.1\n");
            jdbc().update("insert into machine_info (id, ip, enable, monitor_dir) values ('m-reset', '127.0.0.21', '1', ?)", dir.toString());
            jdbc().update("insert into monitoragent (id, ip, machine_id, port, monitorstatus) values ('a-reset', '127.0.0.21', 'm-reset', '8132', 1)");
            Path hosts = Path.of(XcShellUtils.getHostsPath());
            String before = Files.exists(hosts) ? Files.readString(hosts) : null;
            Files.createDirectories(hosts.getParent());
            Files.writeString(hosts, (before == null ? "" : before) + "\n127.0.0.21 ansible_connection=local\n");
            try {
                JSONObject answer = post("resetIp.json", "{\"oldIp\":\"127.0.0.21\",\"newIp\":\"127.0.0.22\"}");
                assertTrue(answer.getBooleanValue("data"), answer.toString());
                assertEquals("stop\nstart\n", Files.readString(calls));
            } finally {
                jdbc().update("delete from monitoragent where id = 'a-reset'");
                jdbc().update("delete from machine_info where id = 'm-reset'");
                if (before == null) {
                    Files.deleteIfExists(hosts);
                } else {
                    Files.writeString(hosts, before);
                }
            }
        }

        @Test
        void startStatusReadsWhetherTheRobotRuns() throws Exception {
            Path script = TestRobot.home().resolve("monitorPid.sh");
            Path pid = TestRobot.home().resolve("logs/robot.pid");
            Files.copy(Path.of("003_monitor/src/main/resources/e-monitor-robot/monitorPid.sh"), script, StandardCopyOption.REPLACE_EXISTING);
            try {
                assertEquals("0", post("checkAgentStartStatus.json", "{\"ip\":\"127.0.0.1\"}").getString("data"));
                Files.createDirectories(pid.getParent());
                Files.writeString(pid, String.valueOf(ProcessHandle.current().pid()));
                assertEquals("1", post("checkAgentStartStatus.json", "{\"ip\":\"127.0.0.1\"}").getString("data"));
            } finally {
                Files.deleteIfExists(pid);
                Files.deleteIfExists(script);
            }
        }

        /**
         * As root with a default route: an interface added after the host's main one (a veth pair of the test's
         * own) does not become the platform's address; its machine row takes that of the default route's interface.
         */
        @Test
        void thePlatformRecordsTheAddressOfTheInterfaceOfItsDefaultRoute() throws Exception {
            Assumptions.assumeTrue("root".equals(System.getProperty("user.name")) && new File("/usr/sbin/ip").canExecute(), "not root or no ip");
            String route = new String(new ProcessBuilder("ip", "-4", "route", "show", "default").start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Assumptions.assumeTrue(route.contains(" dev "), "no default route");
            String expected = NetworkInterface.getByName(route.split(" dev ")[1].split("\\s+")[0]).inetAddresses()
                    .filter(a -> a instanceof Inet4Address).findFirst().orElseThrow().getHostAddress();
            String link = "emt" + ProcessHandle.current().pid() % 100000;
            assertEquals(0, new ProcessBuilder("sh", "-c", "ip link add " + link + " type veth peer name " + link + "p && ip addr add 198.18.47.1/32 dev " + link
                    + " && ip link set " + link + "p up && ip link set " + link + " up").inheritIO().start().waitFor());
            jdbc().update("delete from monitoragent where id = '1'");
            try {
                // as at the platform's start
                MachineInfoManager.getInstance().recordLocalMachine();
                JSONObject master = (JSONObject) post("rc_list.json", "{\"currentPage\":1,\"pageSize\":100}").getJSONObject("data").getJSONArray("content").stream()
                        .filter(m -> MachineInfoManager.MASTER_MACHINE_ID.equals(((JSONObject) m).getString("id"))).findFirst().orElseThrow();
                assertEquals(expected, master.getString("ip"));
            } finally {
                new ProcessBuilder("ip", "link", "del", link).start().waitFor();
                jdbc().update("delete from monitoragent where id = '1'");
                jdbc().update("delete from machine_info where id = ?", MachineInfoManager.MASTER_MACHINE_ID);
                jdbc().update("insert into monitoragent (id, ip, machine_id, port, agenttype, monitorstatus) values ('1', '127.0.0.1', 'm-local', ?, 'linux', 1)",
                        String.valueOf(robotPort));
                MachineInfoManager.getInstance().setLocalMachine();
            }
        }

        /** The platform's own agent '1' in its folder: cpShell's monitorPid.sh finds the platform's pid file (e-monitor/bin/setenv.sh). */
        @Test
        void thePlatformsOwnAgentShowsAsRunningWhileThePlatformRuns() throws Exception {
            Path script = TestRobot.home().resolve("monitorPid.sh");
            Path pid = TestRobot.home().resolve("logs/emonitor.pid");
            Files.copy(Path.of("003_monitor/src/main/resources/e-monitor-robot/monitorPid.sh"), script, StandardCopyOption.REPLACE_EXISTING);
            Files.createDirectories(pid.getParent());
            Files.writeString(pid, String.valueOf(ProcessHandle.current().pid()));
            List<String> page = TestPlatform.openPage("agentSocket");
            try {
                post("checkAgentStatus.json", "{}");
                waitFor(() -> page.stream().anyMatch(text -> text.contains("\"ip\":\"127.0.0.1\"") && text.contains("agentStatus\":\"")));
                String status = page.stream().filter(text -> text.contains("\"ip\":\"127.0.0.1\"")).findFirst().orElseThrow();
                assertTrue(status.contains("\"agentStatus\":\"正常\""), status);
            } finally {
                Files.deleteIfExists(pid);
                Files.deleteIfExists(script);
            }
        }

        @Test
        void aCommandForAnAddressThatIsNoMachineFails() throws Exception {
            Assumptions.assumeTrue(new File("/usr/bin/ansible").canExecute(), "no ansible");
            assertEquals("0", post("stopAgent.json", "{\"ip\":\"198.51.100.7\"}").getString("data"));
        }
    }
}
