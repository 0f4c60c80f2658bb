package weaver.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.bus.complexOpe.startFailed.StartFailedHelper;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * The platform server as web.xml starts it: spring/applicationContext.xml on a fresh H2 file under
 * emonitor.home (schema and seed rows), the rule host loading the clusters of app/scanned/rules that
 * this test writes, and the screen servlet. One context serves all, since the managers, RuntimeUtil's
 * root and the rule host are kept once per JVM.
 */
class PlatformServerTest {

    @TempDir
    static Path home;

    static ClassPathXmlApplicationContext context;

    @BeforeAll
    static void startServer() throws Exception {
        System.setProperty("emonitor.home", home.toString());
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("server.tcp.port", String.valueOf(socket.getLocalPort()));
        }
        cluster("rule-test_1.0.10", "id=rule-test\nversion=1.0.10\nstatus=1\n"
                + "weaver.monitor.rule.common.serverOperation.CopyDBRule.ruleId=CopyDBRule\n"
                + "weaver.monitor.rule.common.cron.ClearLogJob.ruleId=ClearLogJob\n"
                + "weaver.monitor.rule.common.cron.ClearLogJob.ruleStatus=0\n"
                + "weaver.monitor.rule.common.cron.ClearLogJob.cronExpression=0 0 1 * * ?\n");
        cluster("rule-test_1.0.9", "id=rule-test\nversion=1.0.9\nstatus=1\n");
        cluster("rule-off_1.0", "id=rule-off\nversion=1.0\nstatus=0\n"
                + "weaver.monitor.rule.common.cron.ClearLogJob.ruleId=ClearLogJob\n");
        cluster("rule-serverStatusCheck_1.0.0-SNAPSHOT", "id=rule-serverStatusCheck\nversion=1.0.0-SNAPSHOT\nstatus=1\n"
                + "weaver.monitor.rule.examine.serverStatusCheck.ServerStatusCheckRule.ruleId=ServerStatusCheckRule\n");
        context = new ClassPathXmlApplicationContext("spring/applicationContext.xml");
    }

    @AfterAll
    static void stopServer() {
        if (context != null) {
            context.close();
        }
    }

    private static void cluster(String dir, String ruleProperties) throws Exception {
        Path folder = home.resolve("app/scanned/rules").resolve(dir);
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("rule.properties"), ruleProperties);
    }

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    @Nested
    class DataLayer {

        @Test
        void managersWriteAndReadThroughJdbcTemplateAndMapper() {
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
        void savingAgainUpdatesTheStoredRowAndListingReadsIt() {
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
        void hostLoadsTheHighestVersionAndSkipsDisabledClustersAndRules() {
            RuleClusterInfo test = RuleRecorder.getInstance().getLatestRule("rule-test");
            assertEquals("1.0.10", test.getVersion());
            assertEquals(List.of("CopyDBRule"), test.getRules().stream().map(RuleClusterInfo.Rule::getRuleId).collect(Collectors.toList()));
            assertNull(RuleRecorder.getInstance().getLatestRule("rule-off"));
        }

        @Test
        void serverStatusCheckRuleFindsAStoppedServiceThroughProcessExamine() throws Exception {
            Path serverDir = Files.createDirectories(home.resolve("stopped-server"));
            jdbc().update("insert into machine_info (id, ip, enable, deleted) values ('m-local', '127.0.0.1', '1', 0)");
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
            HttpServlet ui = uiController();
            Map<String, Object> session = new HashMap<>();
            Map<String, String> headers = new HashMap<>();
            StringWriter body = new StringWriter();
            ui.service(request("/logindo.json", "{\"username\":\"admin\",\"password\":\"wrong\",\"captcha\":\"Single\"}", session),
                    response(headers, body));
            assertTrue(body.toString().contains("用户名或密码错误"), body.toString());
            assertNull(session.get("_sesseion_user"));
            assertFalse(headers.containsKey("Set-Cookie"));

            body = new StringWriter();
            ui.service(request("/logindo.json", "{\"username\":\"admin\",\"password\":\"admin\",\"captcha\":\"Single\"}", session),
                    response(headers, body));
            assertNotNull(session.get("_sesseion_user"), body.toString());
            assertTrue(headers.get("Set-Cookie").startsWith("userToken="));
            assertNotNull(JSON.parseObject(body.toString()));
        }

        /** The servlet of web.xml; skipped while it or the login screen waits in the pending list. */
        private HttpServlet uiController() throws Exception {
            try {
                Class.forName("weaver.monitor.rule.common.ui.control.LoginControl");
                return (HttpServlet) Class.forName("weaver.monitor.controller.UIController").getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                assumeTrue(false, "not built yet: " + e.getMessage());
                return null;
            }
        }

        private HttpServletRequest request(String pathInfo, String json, Map<String, Object> session) {
            Map<String, Object> attributes = new HashMap<>();
            ByteArrayInputStream in = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
            HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpSession.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getAttribute": return session.get(args[0]);
                            case "setAttribute": session.put((String) args[0], args[1]); return null;
                            case "removeAttribute": session.remove(args[0]); return null;
                            case "invalidate": session.clear(); return null;
                            default: return defaultValue(method.getReturnType());
                        }
                    });
            ServletInputStream stream = new ServletInputStream() {
                public int read() {
                    return in.read();
                }
                public boolean isFinished() {
                    return in.available() == 0;
                }
                public boolean isReady() {
                    return true;
                }
                public void setReadListener(ReadListener listener) {
                }
            };
            return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getMethod": return "POST";
                            case "getProtocol": return "HTTP/1.1";
                            case "getServletPath": return "/cp";
                            case "getPathInfo": return pathInfo;
                            case "getRequestURI": return "/cp" + pathInfo;
                            case "getContentType": return "application/json;charset=UTF-8";
                            case "getInputStream": return stream;
                            case "getParameterNames": return Collections.emptyEnumeration();
                            case "getParameterMap": return Collections.emptyMap();
                            case "getAttribute": return attributes.get(args[0]);
                            case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                            case "getSession": return httpSession;
                            case "getRemoteAddr": return "127.0.0.1";
                            default: return defaultValue(method.getReturnType());
                        }
                    });
        }

        private HttpServletResponse response(Map<String, String> headers, StringWriter body) {
            PrintWriter writer = new PrintWriter(body);
            return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletResponse.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getWriter": return writer;
                            case "addHeader":
                            case "setHeader": headers.put((String) args[0], (String) args[1]); return null;
                            case "getHeader": return headers.get(args[0]);
                            case "getStatus": return 200;
                            default: return defaultValue(method.getReturnType());
                        }
                    });
        }

        private Object defaultValue(Class<?> type) {
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class) {
                return 0;
            }
            if (type == long.class) {
                return 0L;
            }
            return null;
        }
    }
}
