package weaver.monitor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.controller.UIController;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.WebSocketServer;

/**
 * The platform server as web.xml starts it, once per test JVM: spring/applicationContext.xml on a
 * fresh H2 file under a temporary emonitor.home (schema and seed rows), the rule host loading the
 * clusters written with {@link #cluster} before the first {@link #home}, and the screen servlet
 * UIController that a browser reaches at /cp/&lt;operation&gt;.
 */
public final class TestPlatform {

    private static Path home;
    private static ClassPathXmlApplicationContext context;
    private static final Map<String, Object> SESSION = new HashMap<>();
    private static String token;
    /** The address the requests come from. */
    public static volatile String remoteAddr = "127.0.0.1";

    private TestPlatform() {
    }

    /** Writes app/scanned/rules/&lt;dir&gt;/rule.properties; only clusters written before the start load. */
    public static synchronized void cluster(String dir, String ruleProperties) throws Exception {
        Path folder = root().resolve("app/scanned/rules").resolve(dir);
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("rule.properties"), ruleProperties);
    }

    /** Starts the platform when it has not started yet; its emonitor.home. */
    public static synchronized Path home() throws Exception {
        if (context == null) {
            root();
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("server.tcp.port", String.valueOf(socket.getLocalPort()));
            }
            context = new ClassPathXmlApplicationContext("spring/applicationContext.xml");
            // the test classes record the platform's own machine themselves (agent '1' at 127.0.0.1)
            // in place of the one the platform records at its start
            context.getBean(JdbcTemplate.class).update("delete from machine_info where id = ?", MachineInfoManager.MASTER_MACHINE_ID);
            context.getBean(JdbcTemplate.class).update("delete from monitoragent where id = '1'");
            MachineInfoManager.getInstance().setLocalMachine();
            Runtime.getRuntime().addShutdownHook(new Thread(context::close));
        }
        return home;
    }

    private static Path root() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("emonitor-home");
            System.setProperty("emonitor.home", home.toString());
        }
        return home;
    }

    /** Runs a rule now as its schedule does: the rule host's Quartz job of that cluster and rule id, waited for. */
    public static void runRule(String clusterId, String ruleId) throws Exception {
        home();
        Scheduler scheduler = SchedulerRepository.getInstance().lookup("RuleRecorder");
        JobKey key = new JobKey(ruleId, clusterId);
        if (!scheduler.checkExists(key)) {
            throw new AssertionError(ruleId + " is not scheduled");
        }
        CountDownLatch done = new CountDownLatch(1);
        String name = "wait-" + UUID.randomUUID();
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
                done.countDown();
            }
        }, KeyMatcher.keyEquals(key));
        try {
            scheduler.triggerJob(key);
            if (!done.await(120, TimeUnit.SECONDS)) {
                throw new AssertionError(ruleId + " did not end");
            }
        } finally {
            scheduler.getListenerManager().removeJobListener(name);
        }
    }

    public static JdbcTemplate jdbc() throws Exception {
        home();
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /** POST /cp/&lt;operation&gt; with a JSON body, logged in as admin; the answer parsed. */
    public static JSONObject post(String operation, Object body) throws Exception {
        return JSON.parseObject(postText(operation, body));
    }

    /** POST /cp/&lt;operation&gt; with a JSON body, logged in as admin; the answer as written. */
    public static synchronized String postText(String operation, Object body) throws Exception {
        if (token == null) {
            Map<String, String> headers = new HashMap<>();
            anonymous("logindo.json", "{\"username\":\"admin\",\"password\":\"admin\",\"captcha\":\"Single\"}", headers);
            String cookie = headers.get("Set-Cookie");
            token = cookie.substring("userToken=".length(), cookie.contains(";") ? cookie.indexOf(';') : cookie.length());
        }
        return send(operation, body instanceof String ? (String) body : JSON.toJSONString(body), token, new HashMap<>());
    }

    /** POST /cp/&lt;operation&gt; without a login token (the session is kept); the answer as written. */
    public static synchronized String anonymous(String operation, String json, Map<String, String> headers) throws Exception {
        return send(operation, json, null, headers);
    }

    /** POST /cp/&lt;operation&gt; with a JSON body and the token of another login; the answer as written. */
    public static synchronized String postAs(String loginToken, String operation, Object body) throws Exception {
        return send(operation, body instanceof String ? (String) body : JSON.toJSONString(body), loginToken, new HashMap<>());
    }

    /** POST /cu/uploadFile/&lt;operation&gt; with one file (multipart field "file"), logged in as admin; the answer parsed. */
    public static synchronized JSONObject upload(String operation, String fileName, byte[] content) throws Exception {
        return upload(operation, fileName, content, Collections.emptyMap());
    }

    /** The same with these form fields beside the file. */
    public static synchronized JSONObject upload(String operation, String fileName, byte[] content, Map<String, String> fields) throws Exception {
        postText("queryLoginState.json", "{}");
        ClassLoader loader = TestPlatform.class.getClassLoader();
        Part part = (Part) Proxy.newProxyInstance(loader, new Class<?>[]{Part.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName": return "file";
                case "getSubmittedFileName": return fileName;
                case "getHeader": return "content-disposition".equalsIgnoreCase((String) args[0])
                        ? "form-data; name=\"file\"; filename=\"" + fileName + "\"" : null;
                case "getContentType": return "application/octet-stream";
                case "getSize": return (long) content.length;
                case "getInputStream": return new ByteArrayInputStream(content);
                case "write": Files.write(Path.of((String) args[0]), content); return null;
                default: return defaultValue(method.getReturnType());
            }
        });
        HttpServletRequest json = request("/uploadFile/" + operation, "", token);
        HttpServletRequest multipart = (HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServletPath": return "/cu";
                        case "getContentType": return "multipart/form-data; boundary=test";
                        case "getParts": return Collections.singletonList(part);
                        case "getPart": return "file".equals(args[0]) ? part : null;
                        case "getParameterNames": return Collections.enumeration(fields.keySet());
                        case "getParameter": return fields.get(args[0]);
                        default: return method.invoke(json, args);
                    }
                });
        StringWriter body = new StringWriter();
        HttpServlet ui = new UIController();
        ui.init();
        ui.service(multipart, response(new HashMap<>(), body));
        return JSON.parseObject(body.toString());
    }

    /** A browser page open on /websocket/{page}; the texts the server pushes to it. */
    public static List<String> openPage(String page) {
        List<String> received = new CopyOnWriteArrayList<>();
        ClassLoader loader = TestPlatform.class.getClassLoader();
        RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(loader, new Class<?>[]{RemoteEndpoint.Basic.class},
                (proxy, method, args) -> {
                    if ("sendText".equals(method.getName()) && args.length == 1) {
                        received.add((String) args[0]);
                    }
                    return null;
                });
        Session session = (Session) Proxy.newProxyInstance(loader, new Class<?>[]{Session.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isOpen": return true;
                        case "getBasicRemote": return remote;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "page " + page;
                        default: return null;
                    }
                });
        new WebSocketServer().onOpen(session, page);
        return received;
    }

    /** The session that the servlet keeps between calls. */
    public static Map<String, Object> session() {
        return SESSION;
    }

    private static String send(String operation, String json, String loginToken, Map<String, String> headers) throws Exception {
        home();
        HttpServlet ui = new UIController();
        ui.init();
        StringWriter body = new StringWriter();
        ui.service(request("/" + operation, json, loginToken), response(headers, body));
        return body.toString();
    }

    private static HttpServletRequest request(String pathInfo, String json, String loginToken) {
        Map<String, Object> attributes = new HashMap<>();
        ByteArrayInputStream in = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
        ClassLoader loader = TestPlatform.class.getClassLoader();
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(loader, new Class<?>[]{HttpSession.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute": return SESSION.get(args[0]);
                        case "setAttribute": SESSION.put((String) args[0], args[1]); return null;
                        case "removeAttribute": SESSION.remove(args[0]); return null;
                        case "invalidate": SESSION.clear(); return null;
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
        return (HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMethod": return "POST";
                        case "getProtocol": return "HTTP/1.1";
                        case "getServletPath": return "/cp";
                        case "getPathInfo": return pathInfo;
                        case "getRequestURI": return "/cp" + pathInfo;
                        case "getRequestURL": return new StringBuffer("http://127.0.0.1:9081/cp" + pathInfo);
                        case "getContentType": return "application/json;charset=UTF-8";
                        case "getInputStream": return stream;
                        case "getHeader": return "token".equals(args[0]) ? loginToken : null;
                        case "getParameterNames": return Collections.emptyEnumeration();
                        case "getParameterMap": return Collections.emptyMap();
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "getSession": return httpSession;
                        case "getRemoteAddr": return remoteAddr;
                        default: return defaultValue(method.getReturnType());
                    }
                });
    }

    private static HttpServletResponse response(Map<String, String> headers, StringWriter body) {
        PrintWriter writer = new PrintWriter(body);
        return (HttpServletResponse) Proxy.newProxyInstance(TestPlatform.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class},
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

    private static Object defaultValue(Class<?> type) {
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
