/*
 * Builds a robot agent's file layout in a temporary folder and drives its servlets, either
 * in-process through proxies or over an embedded Tomcat. home() creates the folder, the salt and
 * robot.properties once; salt() and signed() depend on it, and post() loads the plug-in before
 * signing and sending. signed() puts the current port into the signed URL, so anything signed
 * before serveHttp carries port 0 there. A static set records which plug-ins are loaded, and the
 * Tomcat started by serveHttp runs until the JVM ends.
 */
package weaver.monitor.robot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import weaver.monitor.robot.core.controller.RobotController;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;
import weaver.monitor.robot.core.service.impl.RobotServiceImpl;
import weaver.monitor.robot.core.servlet.ServletRobot;
import weaver.monitor.robot.core.servlet.ServletRobotDownload;
import weaver.monitor.robot.core.servlet.ServletRobotPreUpload;
import weaver.monitor.robot.core.servlet.ServletRobotSalt;
import weaver.monitor.robot.core.servlet.ServletRobotUpload;
import weaver.monitor.rule.common.util.SecurityVerify;

/**
 * A robot agent home for tests, once per JVM: app/conf/robot.properties paired with 127.0.0.1 by a
 * fresh salt, the plug-ins named to {@link #plugin} loaded from app/plugin/scanned/&lt;id&gt;@1 with
 * their descriptors (their classes are on the test class path; the jar only marks the folder), and,
 * when asked, the robot servlets over HTTP on a free port as the server's HttpClient calls them.
 */
public final class TestRobot {

    /**
     * Set once by home() and exported as middle.robotpath.
     */
    private static Path home;
    /**
     * Random salt written into robot.properties and used by signed().
     */
    private static String salt;
    /**
     * Ids of plug-ins already loaded in this JVM.
     */
    private static final Set<String> PLUGINS = new HashSet<>();
    /**
     * Stays 0 until serveHttp picks a port, and is used as the started flag.
     */
    private static int port;

    private TestRobot() {
    }

    /** The robot home (middle.robotpath), made on first use. */
    public static synchronized Path home() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("robot-home");
            // A UUID without its dashes is 32 hex characters.
            salt = UUID.randomUUID().toString().replace("-", "");
            // middle.robotpath is the property that points the robot code at this home.
            System.setProperty("middle.robotpath", home.toString());
            Path conf = Files.createDirectories(home.resolve("app/conf"));
            Files.write(conf.resolve("robot.properties"), ("weaver.monitor.robot.salt=" + salt + "\n"
                    + "weaver.monitor.robot.master.ips=127.0.0.1\nweaver.monitor.robot.midtype=tomcat\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return home;
    }

    public static synchronized String salt() throws Exception {
        home();
        return salt;
    }

    /** Loads the plug-in of that id (e-monitor-robot-server, e-monitor-robot-upgrade, e-monitor-robot-e10) once. */
    public static synchronized void plugin(String pluginId) throws Exception {
        // Set.add returns false for a known id, so each plug-in loads at most once; the id is
        // recorded before loading, so a failed load is not tried again.
        if (!PLUGINS.add(pluginId)) {
            return;
        }
        Path folder = Files.createDirectories(home().resolve("app/plugin/scanned/" + pluginId + "@1"));
        Path descriptor;
        // Looks in each child of the working directory, such as module folders, for
        // src/main/resources/plugin/<id>, and throws if none has it; the working directory itself
        // is not checked.
        try (Stream<Path> parts = Files.list(Path.of("."))) {
            descriptor = parts.map(p -> p.resolve("src/main/resources/plugin/" + pluginId))
                    .filter(Files::isDirectory).findFirst().orElseThrow();
        }
        try (Stream<Path> files = Files.list(descriptor)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.copy without REPLACE_EXISTING fails on a file that is already there, which
                // the PLUGINS check prevents within one JVM.
                Files.copy(file, folder.resolve(file.getFileName().toString()));
            }
        }
        // An empty jar that only marks the folder; it is closed at once.
        new JarOutputStream(new FileOutputStream(folder.resolve(pluginId + ".jar").toFile())).close();
        LoaderRobotClassLoaderContainer.getInstance().loadPluginJar(folder.toFile());
    }

    /** The parameters signed as the platform signs them for the robot at 127.0.0.1. */
    public static Map<String, Object> signed(String pluginId, String action, Map<String, Object> params) throws Exception {
        // Copies the caller's map so it stays unchanged; null gives an empty body.
        Map<String, Object> body = params == null ? new HashMap<>() : new HashMap<>(params);
        body.put("pluginId", pluginId);
        body.put("action", action);
        return SecurityVerify.getMD5Verify(body, "127.0.0.1", "http://127.0.0.1:" + port + "/robot", salt());
    }

    /** POST /robot of a signed plug-in action from 127.0.0.1, through ServletRobot; the answer parsed. */
    public static JSONObject post(String pluginId, String action, Map<String, Object> params) throws Exception {
        // The plug-in must be loaded before ServletRobot handles its action.
        plugin(pluginId);
        return JSON.parseObject(postRaw(signed(pluginId, action, params), "127.0.0.1"));
    }

    /** POST /robot of the body as given from that caller ip; the answer as written. */
    public static String postRaw(Map<String, Object> body, String ip) throws Exception {
        home();
        String json = JSON.toJSONString(body);
        ClassLoader loader = TestRobot.class.getClassLoader();
        // The request proxy answers only getReader, getRemoteAddr, getMethod and getProtocol;
        // every other method returns null, so the servlet must not call one with a primitive
        // return type.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(loader,
                new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getReader":
                            return new BufferedReader(new StringReader(json));
                        case "getRemoteAddr":
                            return ip;
                        case "getMethod":
                            return "POST";
                        case "getProtocol":
                            return "HTTP/1.1";
                        default:
                            return null;
                    }
                });
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(loader,
                new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> "getWriter".equals(m.getName()) ? writer : m.getReturnType() == boolean.class ? false : null);
        // A new ServletRobot for each call, used without init.
        new ServletRobot().service(request, response);
        // Flushes before the text is read.
        writer.flush();
        return out.toString();
    }

    /**
     * Serves the robot servlets (/robot, /robot/salt, /robot/download, /robot/preUpload,
     * /robot/upload) and its RobotController (/robot/health, /version.json of conf/version/1.0.0)
     * over HTTP on 127.0.0.1 as the robot's Tomcat does; the port.
     */
    public static synchronized int serveHttp() throws Exception {
        if (port == 0) {
            home();
            // Binding port 0 picks a free port; the socket is closed before Tomcat binds it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(Files.createDirectories(home.resolve("tomcat")).toString());
            tomcat.setPort(port);
            // getConnector creates the default connector on the port set above.
            tomcat.getConnector();
            // The context has the root path "" and serves files from <home>/app.
            Context context = tomcat.addContext("", new File(home.toFile(), "app").getAbsolutePath());
            servlet(context, "ServletRobot", new ServletRobot(), "/robot");
            servlet(context, "ServletRobotSalt", new ServletRobotSalt(), "/robot/salt");
            servlet(context, "ServletRobotDownload", new ServletRobotDownload(), "/robot/download");
            servlet(context, "ServletRobotPreUpload", new ServletRobotPreUpload(), "/robot/preUpload");
            servlet(context, "ServletRobotUpload", new ServletRobotUpload(), "/robot/upload");
            Files.createDirectories(home.resolve("conf/version"));
            // An empty file named 1.0.0 in conf/version.
            Files.write(home.resolve("conf/version/1.0.0"), new byte[0]);
            // The Spring MVC context holds only RobotController and RobotServiceImpl.
            AnnotationConfigWebApplicationContext mvc = new AnnotationConfigWebApplicationContext();
            mvc.register(RobotController.class, RobotServiceImpl.class);
            // Mapped to "/", the dispatcher receives every path that the exact servlet mappings
            // above don't match.
            servlet(context, "robotDispatcher", new DispatcherServlet(mvc), "/");
            // start() returns once Tomcat is running, and its threads serve requests until the JVM
            // ends.
            tomcat.start();
        }
        return port;
    }

    private static void servlet(Context context, String name, javax.servlet.Servlet servlet, String path) {
        // Registers the servlet under its name and maps the path to that name.
        Tomcat.addServlet(context, name, servlet);
        context.addServletMappingDecoded(path, name);
    }
}
