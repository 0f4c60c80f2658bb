package weaver.monitor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import weaver.monitor.TestPlatform;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.AESCoder;
import weaver.monitor.util.RsaUtil;

/**
 * The web entry (UIController) hands each operation its request as the controls read it: uploads,
 * arrays, the login's language, the allowed addresses, the login key and the update package.
 */
class WebEntryTest {

    @Test
    void uploadsReachTheirOperations() throws Exception {
        byte[] csv = "10.0.0.5,22,root,secret,/opt/monitor\n".getBytes(StandardCharsets.UTF_8);
        assertEquals("上传成功", TestPlatform.upload("rc_uploadBatchServer.json", "servers.csv", csv).getString("data"));
        // the body with its file turns into JSON (the control's view object), the file is an attribute
        assertEquals("上传成功", TestPlatform.upload("updateASMPackage.json", "weaver-emonitor-agent-1.0-SNAPSHOT.jar", csv).getString("data"));
        assertTrue(new File(RuntimeUtil.getWebAppRootPath(), "updateASM/weaver-emonitor-agent-1.0-SNAPSHOT.jar").isFile());
        assertEquals("Success", TestPlatform.upload("uploadLicense.json", "e10.license", csv).getString("data"));
        assertTrue(new File(InstallConstant.LICENSE_PATH, "e10.license").isFile());
        TestPlatform.post("tool_createTask.json", Map.of("type", "tool"));
        assertEquals("上传成功", TestPlatform.upload("tool_uploadPackage.json", "tool.zip", csv).getString("message"));
    }

    @Test
    void arraysArriveAsLists() throws Exception {
        JSONObject saved = TestPlatform.post("containerRestartSave.json", JSON.parseObject(
                "{\"serverNames\":[\"weaver-basic-server\",\"weaver-file-server\"],\"date\":\"周一\",\"times\":\"02:00\",\"nodeNum\":1,\"state\":1}"));
        assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
        assertEquals(2, TestPlatform.post("containerRestartTable.json", "{}").getJSONArray("data").size());
    }

    @Test
    void eachRequestRunsInTheLanguageOfItsLogin() throws Exception {
        Path labels = Path.of(RuntimeUtil.getMonitorAppConf(), "i18n");
        Files.createDirectories(labels);
        Files.writeString(labels.resolve("label_7.properties"), "9001=\\u673a\\u5668\n");
        Files.writeString(labels.resolve("label_8.properties"), "9001=Machine\n");
        String english = login("admin", "8");
        String chinese = login("admin", "7");
        String ask = "{\"CNKey1\":\"机器\"}";
        for (int i = 0; i < 2; i++) {
            assertTrue(TestPlatform.postAs(english, "getCNKey.json", ask).contains("Machine"));
            assertTrue(TestPlatform.postAs(chinese, "getCNKey.json", ask).contains("\\\"机器\\\":\\\"机器\\\""));
        }
    }

    @Test
    void addressesAreRecordedAndRefusedOutsideTheAllowedList() throws Exception {
        try {
            TestPlatform.remoteAddr = "10.9.9.9";
            assertTrue(TestPlatform.post("getMonitorReqIp.json", "{}").getJSONObject("data").getJSONArray("ipList").contains("10.9.9.9"));
            TestPlatform.remoteAddr = "127.0.0.1";
            TestPlatform.post("setNetworkSegment.json", "{\"ipList\":[\"127.0.0.1\"],\"network\":[\"10.8.0.0/16\"],\"open\":true}");
            TestPlatform.remoteAddr = "10.9.9.9";
            assertEquals("当前地址不允许访问运维平台", TestPlatform.post("getMonitorReqIp.json", "{}").getString("data"));
            TestPlatform.remoteAddr = "10.8.1.1";
            assertTrue(TestPlatform.post("getMonitorReqIp.json", "{}").getBooleanValue("success"));
        } finally {
            TestPlatform.remoteAddr = "127.0.0.1";
            TestPlatform.post("setNetworkSegment.json", "{\"ipList\":[],\"network\":[],\"open\":false}");
            TestPlatform.post("deleteMonitorNetwork.json", "{\"ipList\":[\"10.8.0.0/16\"]}");
        }
    }

    @Test
    void passwordEncryptedWithThePublicKeyIsSet() throws Exception {
        TestPlatform.home();
        try {
            JSONObject set = TestPlatform.post("setUserPassWord.json", Map.of("username", encrypt("admin"), "password", encrypt("Other#Pass1")));
            assertEquals("1", set.getString("data"), set.toJSONString());
            assertTrue(login("Other#Pass1", "7") != null);
        } finally {
            TestPlatform.post("setUserPassWord.json", Map.of("username", encrypt("admin"), "password", encrypt("admin")));
        }
    }

    @Test
    void pageLoginSkipsTheCaptchaOnlyForATokenOfALogin() throws Exception {
        TestPlatform.home();
        String live = login("admin", "7");
        TestPlatform.session().clear();
        String answer = TestPlatform.postAs("no-such-login", "logindo.json", pageLogin());
        assertTrue(answer.contains("验证码超时"), answer);
        assertTrue(TestPlatform.session().get("_sesseion_user") == null, answer);
        answer = TestPlatform.postAs(live, "logindo.json", pageLogin());
        assertTrue(TestPlatform.session().get("_sesseion_user") != null, answer);
    }

    /** logindo.json's body as the login page sends it: admin/admin encrypted, a typed captcha and a fresh nonce. */
    private static Map<String, String> pageLogin() throws Exception {
        JSONObject nonce = TestPlatform.post("hookNonce.json", "{}").getJSONObject("data");
        return Map.of("username", encrypt("admin"), "password", encrypt("admin"), "captcha", "abcd",
                "stime", nonce.getString("stime"), "nonce", nonce.getString("nonce"));
    }

    @Test
    void updatePackageReachesUpdateAgentPackageAndItsRobotPackageIsOffered() throws Exception {
        TestPlatform.home();
        MachineInfoManager.getInstance().recordLocalMachine();
        // the platform's package holds its version file; this one is older than the platform's
        byte[] master = zip(Map.of("e-monitor/conf/version/V5.0.9.120240101-RC", "older".getBytes(StandardCharsets.UTF_8)));
        byte[] zip = zip(Map.of("e-monitor-master-update-9.9.9.zip", master, "e-monitor-robot-update-9.9.9.zip", new byte[]{1}));
        AESCoder.initEncryptionKey();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AESCoder.getSalt().getBytes(StandardCharsets.UTF_8), "AES"));
        JSONObject answer = TestPlatform.upload("updateMasterAndAgentPackage.json", "e-monitor-update-9.9.9.zip", cipher.doFinal(zip));
        assertEquals("上传成功", answer.getString("data"), answer.toJSONString());
        assertTrue(new File(RuntimeUtil.getWebAppRootPath(), "updateMasterAndAgent/e-monitor-update-9.9.9.zip").isFile());
        assertEquals("请上传e-monitor-robot-update", TestPlatform.post("findAgentZip.json", "{}").getString("data"));
        // the upgrade moves the robot's package aside for the robots before it refuses the older platform
        answer = TestPlatform.post("updateMasterAndRobot.json", "{\"fileName\":\"e-monitor-update-9.9.9.zip\"}");
        assertEquals("该升级包版本较低，请更换后重试", answer.getString("msg"), answer.toJSONString());
        assertEquals("e-monitor-robot-update-9.9.9.zip", TestPlatform.post("findAgentZip.json", "{}").getString("data"));
    }

    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return zip.toByteArray();
    }

    /** logindo.json as admin with that password and language; its token. */
    private static String login(String password, String language) throws Exception {
        Map<String, String> headers = new HashMap<>();
        String answer = TestPlatform.anonymous("logindo.json", JSON.toJSONString(Map.of("username", "admin", "password", password,
                "captcha", "Single", "languageidweaver", language)), headers);
        String cookie = headers.get("Set-Cookie");
        assertTrue(cookie != null, answer);
        return cookie.substring("userToken=".length(), cookie.indexOf(';'));
    }

    private static String encrypt(String text) throws Exception {
        byte[] key = Base64.getDecoder().decode(Files.readString(RsaUtil.getPublicKeyFile().toPath()).trim());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
