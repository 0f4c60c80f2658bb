package weaver.monitor.cloudupgrade.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.WebSocketBody;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Client of the package service of the cloud upgrade (the service that lists the versions a
 * product can be upgraded to, builds an upgrade package for the chosen versions and hands out its
 * download link). The service is outside the platform: its address is the setting apiUrl of
 * cloudversionupgrade/config/cloudApi.properties, and each call posts JSON to apiUrl/<call>
 * (availPackage, buildPackage, downloadInfo) and reads a JSON answer with status 1 on success.
 * Without the setting every call fails, and the upgrade stops with that message.
 */
public class AcquireApiHandle {

    /** 0 no download yet, 1 downloading, 2 downloaded, -1 download failed. */
    public static volatile int downloadStep = 0;

    /** The start version of each product the page asked about. */
    public static Map<String, String> startVersionMap = new HashMap<>();

    /** The versions each product can be upgraded to, as the service last answered. */
    public static Map<String, JSONArray> allServerVersionMap;

    private static final String SETTINGS = CloudConstant.configRootPath + "cloudApi.properties";

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    /**
     * The versions each product (name to start version) can be upgraded to: {"status":"1",
     * "data":{product:[versions]}}, or status "0" and the message.
     */
    public JSONObject getAvailPackage(Set<String> upgradeSet, Map<String, String> serverMap) {
        JSONObject res = new JSONObject();
        startVersionMap = new LinkedHashMap<>();
        Map<String, JSONArray> versions = new LinkedHashMap<>();
        try {
            for (String productName : upgradeSet) {
                JSONObject request = new JSONObject();
                request.put("productName", productName);
                request.put("startVersion", serverMap.get(productName));
                JSONObject answer = call("availPackage", request);
                JSONArray available = answer.getJSONArray("data");
                versions.put(productName, available == null ? new JSONArray() : available);
                startVersionMap.put(productName, serverMap.get(productName));
            }
        } catch (Exception e) {
            CloudUpgradeLogger.info("获取可升级版本失败:" + e.getMessage());
            res.put("status", "0");
            res.put("message", "获取可升级版本失败:" + e.getMessage());
            return res;
        }
        allServerVersionMap = versions;
        res.put("status", "1");
        res.put("message", "获取可升级版本成功");
        res.put("data", versions);
        return res;
    }

    /**
     * Asks the service to build the package of the products (name to "start,target" versions);
     * the id to poll the package by, or "" when the service refused.
     */
    public static String buildUpgradePackByProjectName(String targetPage, Map<String, String> availPackageMap) {
        JSONObject request = new JSONObject();
        request.put("packages", availPackageMap);
        try {
            return call("buildPackage", request).getString("uuid");
        } catch (Exception e) {
            CloudUpgradeLogger.info("调用制作包接口失败:" + e.getMessage());
            send(targetPage, "调用制作包接口失败:" + e.getMessage());
            return "";
        }
    }

    /**
     * The download link of a built package (downloadUrl, encryptFileTmpurl, packageName), or null
     * while the package is not ready or the service can't be reached.
     */
    public static Map<String, String> pollingGetDownloadId(String targetPage, String pollingUUID) {
        JSONObject request = new JSONObject();
        request.put("uuid", pollingUUID);
        try {
            JSONObject data = call("downloadInfo", request).getJSONObject("data");
            if (data == null || data.getString("downloadUrl") == null) {
                return null;
            }
            Map<String, String> link = new HashMap<>();
            link.put("downloadUrl", data.getString("downloadUrl"));
            link.put("encryptFileTmpurl", data.getString("encryptFileTmpurl"));
            link.put("packageName", data.getString("packageName"));
            return link;
        } catch (Exception e) {
            CloudUpgradeLogger.info("轮询下载连接失败:" + e.getMessage());
            return null;
        }
    }

    /**
     * Downloads the package from its link into the download folder as packageName; downloadStep
     * becomes 2 when done, -1 when it failed.
     */
    public static void huaWeiYunDownLoad(String downloadUrl, String packageName, String targetPage, String encryptFileTmpurl) {
        try {
            File dir = new File(CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH);
            dir.mkdirs();
            Path part = new File(dir, packageName + ".part").toPath();
            HttpResponse<Path> response = HTTP.send(HttpRequest.newBuilder(URI.create(downloadUrl)).GET().build(),
                    HttpResponse.BodyHandlers.ofFile(part));
            if (response.statusCode() != 200) {
                Files.deleteIfExists(part);
                throw new IllegalStateException("HTTP " + response.statusCode());
            }
            Files.move(part, new File(dir, packageName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            CloudUpgradeLogger.info("升级包下载完成:" + packageName);
            downloadStep = 2;
        } catch (Exception e) {
            CloudUpgradeLogger.info("下载升级包失败:" + packageName + "," + e.getMessage());
            send(targetPage, "下载升级包失败:" + e.getMessage());
            downloadStep = -1;
        }
    }

    private static JSONObject call(String name, JSONObject request) throws Exception {
        Properties settings = new Properties();
        File file = new File(SETTINGS);
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                settings.load(reader);
            }
        }
        String apiUrl = settings.getProperty("apiUrl", "").trim();
        if (apiUrl.isEmpty()) {
            throw new IllegalStateException("未配置云升级接口地址(" + SETTINGS + " apiUrl)");
        }
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(apiUrl.replaceAll("/+$", "") + "/" + name))
                .timeout(Duration.ofMinutes(2))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(request.toJSONString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = HTTP.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        JSONObject answer = JSON.parseObject(response.body());
        if (answer == null || !"1".equals(answer.getString("status"))) {
            throw new IllegalStateException(answer == null ? "HTTP " + response.statusCode() : answer.getString("message"));
        }
        return answer;
    }

    private static void send(String targetPage, String content) {
        WebSocketBody body = new WebSocketBody();
        body.setStep("下载");
        body.setContent(content);
        new WebSocketSender().send(body, targetPage);
    }
}
