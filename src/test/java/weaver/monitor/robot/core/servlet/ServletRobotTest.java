package weaver.monitor.robot.core.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InvalidClassException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import weaver.monitor.netty.NettyCallBackBase;
import weaver.monitor.netty.api.callback.DemoClientFileCallBack;
import weaver.monitor.netty.util.ObjConverUtil;
import weaver.monitor.robot.TestRobot;

/**
 * The platform runs a robot plug-in action: it signs the request as its HttpClient does, and the
 * robot's POST /robot (ServletRobot) checks ip and signature and hands it to the plug-in loaded
 * from app/plugin/scanned.
 */
class ServletRobotTest {

    private static final String SERVER = "e-monitor-robot-server";

    @Test
    void signedRequestRunsServerPluginActionOnThisMachine() throws Exception {
        JSONObject answer = TestRobot.post(SERVER, "getSystemInfo", null);

        assertEquals(1, answer.getIntValue("status"), answer.toJSONString());
        assertEquals(System.getProperty("os.name") + "-" + System.getProperty("os.arch"),
                answer.getJSONObject("data").getString("os"));
    }

    @Test
    void versionAnswersTheHighestVersionNumber() throws Exception {
        int port = TestRobot.serveHttp();
        Path versions = TestRobot.home().resolve("conf/version");
        Files.write(versions.resolve("1.0.9"), new byte[0]);
        Files.write(versions.resolve("1.0.10"), new byte[0]);
        try (java.io.InputStream in = new URL("http://127.0.0.1:" + port + "/version.json").openStream()) {
            assertEquals("1.0.10", JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("message"));
        } finally {
            Files.delete(versions.resolve("1.0.9"));
            Files.delete(versions.resolve("1.0.10"));
        }
    }

    @Test
    void refusesWrongSignatureAndUnknownCaller() throws Exception {
        TestRobot.plugin(SERVER);
        Map<String, Object> tampered = TestRobot.signed(SERVER, "getSystemInfo", null);
        tampered.put("md5", "0" + tampered.get("md5"));
        assertEquals(0, JSON.parseObject(TestRobot.postRaw(tampered, "127.0.0.1")).getIntValue("status"));
        assertEquals(0, JSON.parseObject(TestRobot.postRaw(TestRobot.signed(SERVER, "getSystemInfo", null), "192.0.2.7"))
                .getIntValue("status"));
    }

    @Test
    void callBackBytesOfAPacketAreReadBackOnlyAsACallBack() throws Exception {
        // as SendMsgProcessor puts a call-back in a file packet and FileSendClientHandler reads it back
        DemoClientFileCallBack sent = new DemoClientFileCallBack();
        sent.setCallBackParam(new HashMap<>(Map.of("mark", "m1", "overTime", 5000L)));
        NettyCallBackBase read = ObjConverUtil.binary2javaObj(ObjConverUtil.javaObj2binary(sent), new NettyCallBackBase());
        assertEquals(DemoClientFileCallBack.class, read.getClass());
        assertEquals(5000L, read.getCallBackParam().get("overTime"));

        byte[] other = ObjConverUtil.javaObj2binary(new File("robot.log"));
        assertThrows(InvalidClassException.class, () -> ObjConverUtil.binary2javaObj(other, new NettyCallBackBase()));
    }
}
