package weaver.monitor.robot.core.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;
import weaver.monitor.rule.common.util.SecurityVerify;

/**
 * The platform runs a robot plug-in action: it signs the request as its HttpClient does, and the
 * robot's POST /robot (ServletRobot) checks ip and signature and hands it to the plug-in loaded
 * from app/plugin/scanned.
 */
class ServletRobotTest {

    @TempDir
    static Path home;

    private static String salt;

    @BeforeAll
    static void robotHomeWithServerPlugin() throws Exception {
        salt = UUID.randomUUID().toString().replace("-", "");
        System.setProperty("middle.robotpath", home.toString());
        Path conf = Files.createDirectories(home.resolve("app/conf"));
        Files.write(conf.resolve("robot.properties"), ("weaver.monitor.robot.salt=" + salt + "\n"
                + "weaver.monitor.robot.master.ips=127.0.0.1\nweaver.monitor.robot.midtype=tomcat\n")
                .getBytes(StandardCharsets.UTF_8));
        Path plugin = Files.createDirectories(home.resolve("app/plugin/scanned/e-monitor-robot-server@1"));
        Files.copy(Path.of("002_weaver/src/main/resources/plugin/e-monitor-robot-server/e-monitor-robot-server.properties"),
                plugin.resolve("e-monitor-robot-server.properties"));
        // the plug-in's classes are on the test class path; the jar only marks the folder as a plug-in
        new JarOutputStream(new FileOutputStream(plugin.resolve("e-monitor-robot-server.jar").toFile())).close();
        LoaderRobotClassLoaderContainer.getInstance().loadPluginJar(plugin.toFile());
    }

    private static JSONObject post(Map<String, Object> body, String ip) throws Exception {
        String json = JSON.toJSONString(body);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getLoader(),
                new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getReader":
                            return new BufferedReader(new StringReader(json));
                        case "getRemoteAddr":
                            return ip;
                        default:
                            return null;
                    }
                });
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getLoader(),
                new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> "getWriter".equals(m.getName()) ? writer : null);
        new ServletRobot().doPost(request, response);
        writer.flush();
        return JSON.parseObject(out.toString());
    }

    private static ClassLoader getLoader() {
        return ServletRobotTest.class.getClassLoader();
    }

    private static Map<String, Object> signed(String action) {
        Map<String, Object> params = new HashMap<>();
        params.put("pluginId", "e-monitor-robot-server");
        params.put("action", action);
        return SecurityVerify.getMD5Verify(params, "127.0.0.1", "http://127.0.0.1:8132/robot", salt);
    }

    @Test
    void signedRequestRunsServerPluginActionOnThisMachine() throws Exception {
        JSONObject answer = post(signed("getSystemInfo"), "127.0.0.1");

        assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
        assertEquals(System.getProperty("os.name") + "-" + System.getProperty("os.arch"),
                answer.getJSONObject("data").getString("os"));
    }

    @Test
    void refusesWrongSignatureAndUnknownCaller() throws Exception {
        Map<String, Object> tampered = signed("getSystemInfo");
        tampered.put("md5", "0" + tampered.get("md5"));
        assertEquals(0, post(tampered, "127.0.0.1").getIntValue("status"));
        assertEquals(0, post(signed("getSystemInfo"), "192.0.2.7").getIntValue("status"));
    }
}
