package weaver.monitor.rule.common.connect;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RegisterService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.SecurityVerify;

/**
 * The platform's HTTP client: plain GET/POST calls, and the signed calls to the robot agents'
 * servlets (/robot, /robot/download, /robot/preUpload, /robot/upload). Signed calls carry every
 * value AES-encrypted with the agent's code plus time and md5 (SecurityVerify.getMD5Verify).
 */
public class HttpClient {
    private static final Logger logger = Logger.getLogger(HttpClient.class);

    /** The robot plugin that serves the e10 application actions (CPU, DUMP, KILLTHREADS, shells ...). */
    private static final String E10_PLUGIN = "e-monitor-robot-e10";
    private static final int DEFAULT_TIMEOUT = 60 * 1000;

    public static class HttpResonse {
        public int statusCode;
        public String entity;

        public HttpResonse(int statusCode, String entity) {
            this.statusCode = statusCode;
            this.entity = entity;
        }

        @Override
        public String toString() {
            return "HttpResonse{statusCode=" + statusCode + ", entity='" + entity + "'}";
        }
    }

    private static RequestConfig config(int socketTimeout, int connectTimeout) {
        return RequestConfig.custom().setSocketTimeout(socketTimeout).setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout).build();
    }

    /**
     * A client that trusts any certificate for https urls, a default one otherwise.
     */
    private static CloseableHttpClient createClient(String url) {
        if (url != null && url.startsWith("https")) {
            try {
                SSLContext sslContext = SSLContexts.custom()
                        .loadTrustMaterial(null, (X509Certificate[] chain, String authType) -> true).build();
                return HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(new NoopHostnameVerifier()).build();
            } catch (Exception e) {
                logger.error("createClient error", e);
            }
        }
        return HttpClients.createDefault();
    }

    private static HttpResonse execute(HttpRequestBase request, Charset charset) {
        try (CloseableHttpClient client = createClient(request.getURI().toString());
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            String body = entity == null ? null : EntityUtils.toString(entity, charset);
            return new HttpResonse(response.getStatusLine().getStatusCode(), body);
        } catch (Exception e) {
            logger.warn("http request error {}, msg: {}", new Object[]{request.getURI(), e.getMessage()});
            return null;
        }
    }

    private static String entityOf200(HttpResonse resonse) {
        return resonse != null && resonse.statusCode == HttpStatus.SC_OK ? resonse.entity : null;
    }

    private static String withQuery(String url, Map<String, Object> requestParam, String charset) {
        if (requestParam == null || requestParam.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
        try {
            for (Map.Entry<String, Object> e : requestParam.entrySet()) {
                sb.append(URLEncoder.encode(e.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), charset)).append('&');
            }
        } catch (Exception e) {
            logger.error("withQuery error", e);
        }
        return sb.substring(0, sb.length() - 1);
    }

    // ---------------------------------------------------------------- plain calls

    public static String doGet(String url, String charset) {
        HttpGet get = new HttpGet(url);
        get.setConfig(config(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT));
        return entityOf200(execute(get, Charset.forName(charset == null ? "UTF-8" : charset)));
    }

    public String doGet(String url, Map<String, Object> requestParam) {
        return doGet(withQuery(url, requestParam, "UTF-8"), "UTF-8");
    }

    /**
     * key code: status code (0 when the connection fails); runtime: ms; content: the body on 200;
     * error: the reason otherwise.
     */
    public static Map<String, Object> doGetAndCode(String url, Map<String, Object> requestParam, String charset) {
        return doGetAndTimeOut(withQuery(url, requestParam, charset), charset, null, 10 * 1000);
    }

    /**
     * GET with the same timeout for connecting and reading; token, when given, goes in the
     * "token" header. Same result keys as doGetAndCode.
     */
    public static Map<String, Object> doGetAndTimeOut(String url, String charset, String token, int timeout) {
        return doGetAndTimeOut(url, charset, token, timeout, null);
    }

    /**
     * Same, with extra request headers.
     */
    public static Map<String, Object> doGetAndTimeOut(String url, String charset, String token, int timeout, Map<String, String> headers) {
        Map<String, Object> result = new HashMap<>();
        HttpGet get = new HttpGet(url);
        if (headers != null) {
            headers.forEach(get::setHeader);
        }
        get.setConfig(config(timeout, timeout));
        get.addHeader("Content-type", "application/json; charset=utf-8");
        get.setHeader("Accept", "application/json");
        if (token != null) {
            get.setHeader("token", token);
        }
        long start = System.currentTimeMillis();
        HttpResonse resonse = execute(get, Charset.forName(charset));
        result.put("runtime", System.currentTimeMillis() - start);
        if (resonse == null) {
            result.put("code", 0);
            result.put("content", null);
            result.put("error", "network error");
        } else {
            result.put("code", resonse.statusCode);
            if (resonse.statusCode == HttpStatus.SC_OK) {
                result.put("content", resonse.entity);
            } else {
                result.put("error", "状态码" + resonse.statusCode);
            }
        }
        return result;
    }

    /**
     * The health GET of a service (k8s and container deploys); a failed connection (code 0, which
     * the health checks read as unreachable) is logged with the service it was for.
     */
    public static Map<String, Object> doGetAndTimeOutForK8s(String url, ServerInfo serverInfo, String charset, String token, Integer timeout) {
        Map<String, Object> rs = doGetAndTimeOut(url, charset, token, timeout == null ? 5000 : timeout);
        if (Integer.valueOf(0).equals(rs.get("code"))) {
            logger.warn("health check of {} failed: {}", new Object[]{serverInfo.getServerName(), rs.get("error")});
        }
        return rs;
    }

    /**
     * The status code of a GET, -1 when the server can't be reached.
     */
    public static int getStautsForGet(String url, String charset) {
        return getStautsForGet(url, charset, 5000, 5000);
    }

    public static int getStautsForGet(String url, String charset, int socketTimeout, int connectTimeout) {
        HttpGet get = new HttpGet(url);
        get.setConfig(config(socketTimeout, connectTimeout));
        HttpResonse resonse = execute(get, Charset.forName(charset));
        return resonse == null ? -1 : resonse.statusCode;
    }

    public static HttpResonse doGetForLicense(String url) {
        HttpGet get = new HttpGet(url);
        get.setConfig(config(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT));
        HttpResonse resonse = execute(get, StandardCharsets.UTF_8);
        return resonse == null ? new HttpResonse(-1, null) : resonse;
    }

    /**
     * POST of the parameters as a JSON body; the body on 200, else null.
     */
    public static String doPost(String url, Map<String, Object> requestParam) {
        return entityOf200(postJson(url, requestParam == null ? new HashMap<>() : requestParam, config(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT)));
    }

    private static HttpResonse postJson(String url, Map<String, Object> body, RequestConfig requestConfig) {
        HttpPost post = new HttpPost(url);
        post.setConfig(requestConfig == null ? config(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT) : requestConfig);
        StringEntity entity = new StringEntity(JSON.toJSONString(body), StandardCharsets.UTF_8);
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");
        post.setEntity(entity);
        return execute(post, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- signed calls to the robot

    private static String robotBase(String ip) {
        Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByIp(ip);
        Object port = agent == null ? null : agent.get("port");
        return "http://" + ip + ":" + port + "/robot";
    }

    private static Map<String, Object> robotParams(String action, String pluginId, Map<String, Object> params) {
        Map<String, Object> rq = params == null ? new HashMap<>() : new HashMap<>(params);
        rq.put("action", action);
        rq.put("pluginId", pluginId);
        return rq;
    }

    /**
     * Signed POST of the parameters to a robot url; the agent of that ip gives the key.
     */
    public static String doPostSecurity(String url, Map<String, Object> requestParam, String ip) {
        return entityOf200(postJson(url, SecurityVerify.getMD5Verify(new HashMap<>(requestParam), ip, url), config(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT)));
    }

    private static String doPostSecurity(String url, Map<String, Object> requestParam, String ip, RequestConfig requestConfig) {
        return entityOf200(postJson(url, SecurityVerify.getMD5Verify(requestParam, ip, url), requestConfig));
    }

    /**
     * Runs an action of a robot plugin on the agent of that ip.
     */
    public static String doPostSecurity(String action, String pluginId, String ip, Map<String, Object> params,
                                        int socketTimeout, int connectTimeout) {
        return doPostSecurity(robotBase(ip), robotParams(action, pluginId, params), ip, config(socketTimeout, connectTimeout));
    }

    public static String doPostSecurity(String action, String pluginId, String ip, Map<String, Object> params) {
        return doPostSecurity(action, pluginId, ip, params, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    /**
     * Runs an e10 plugin action for the service of that id, on the agent of the service's machine.
     */
    public static String doPostSecurity(String action, String serverId, Map<String, Object> params,
                                        int socketTimeout, int connectTimeout) {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if (serverInfos == null || serverInfos.isEmpty()) {
            logger.warn("doPostSecurity: no server of id {}", serverId);
            return null;
        }
        Map<String, Object> rq = params == null ? new HashMap<>() : new HashMap<>(params);
        rq.put("serverId", serverId);
        return doPostSecurity(action, E10_PLUGIN, serverInfos.get(0).getMachineInfo().getIp(), rq, socketTimeout, connectTimeout);
    }

    public static String doPostSecurity(String action, String serverId, Map<String, Object> params) {
        return doPostSecurity(action, serverId, params, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    /**
     * Runs an e10 plugin action on the agent of that ip.
     */
    public static String doPostSecurityByIp(String action, String ip, Map<String, Object> params, int socketTimeout, int connectTimeout) {
        return doPostSecurity(action, E10_PLUGIN, ip, params, socketTimeout, connectTimeout);
    }

    public static String doPostSecurityByIp(String action, String pluginId, String ip, Map<String, Object> params,
                                            int socketTimeout, int connectTimeout) {
        return doPostSecurity(action, pluginId, ip, params, socketTimeout, connectTimeout);
    }

    /**
     * Signed POST with a given salt (the last 16 characters are the AES key); the raw answer. A
     * path without scheme and host (/join/...) is a page of the managed application, at its
     * address ecologyUrl.
     */
    public static HttpResonse doGetSecurityForHttpResonse(String url, Map<String, Object> requestParam, String ip,
                                                          String salt, RequestConfig requestConfig) {
        Object appUrl = MonitorConfig.getProperty("ecologyUrl");
        if (url != null && !url.matches("(?i)^https?://.*") && appUrl != null && !appUrl.toString().trim().isEmpty()) {
            String base = appUrl.toString().trim().replaceAll("/+$", "");
            url = base + (url.startsWith("/") ? "" : "/") + url;
        }
        Map<String, Object> signed = SecurityVerify.getMD5Verify(requestParam, ip, url, salt);
        return postJson(url, signed, requestConfig);
    }

    private static boolean writeTo(HttpPost post, String filePath) {
        try (CloseableHttpClient client = createClient(post.getURI().toString());
             CloseableHttpResponse response = client.execute(post)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
                return false;
            }
            File file = new File(filePath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = response.getEntity().getContent(); OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
            return true;
        } catch (Exception e) {
            logger.error("download error " + post.getURI(), e);
            return false;
        }
    }

    /**
     * Fetches a file of the agent of that ip (/robot/download) into targetFilePath.
     */
    public static boolean postDownLoadSecurity(String ip, String filePath, String targetFilePath, int socketTimeout, int connectTimeout) {
        String url = robotBase(ip) + "/download";
        Map<String, Object> rq = new HashMap<>();
        rq.put("file", filePath);
        HttpPost post = new HttpPost(url);
        post.setConfig(config(socketTimeout, connectTimeout));
        post.setEntity(new StringEntity(JSON.toJSONString(SecurityVerify.getMD5Verify(rq, ip, url)), ContentType.APPLICATION_JSON));
        return writeTo(post, targetFilePath);
    }

    /**
     * Runs a robot action (url of an agent's /robot, data with action and pluginId) whose answer is
     * a file, and writes it to filePath. info, when given, says for whom (targetPage, ip ...) and is logged.
     */
    public static boolean postDownLoadSecurity(String url, Map<String, Object> data, String filePath,
                                               int socketTimeout, int connectTimeout, Map<String, String> info) {
        String ip = url.replaceFirst("^https?://", "").replaceFirst("[:/].*$", "");
        HttpPost post = new HttpPost(url);
        post.setConfig(config(socketTimeout, connectTimeout));
        post.setEntity(new StringEntity(JSON.toJSONString(SecurityVerify.getMD5Verify(new HashMap<>(data), ip, url)), ContentType.APPLICATION_JSON));
        boolean ok = writeTo(post, filePath);
        if (info != null) {
            logger.info("download {} -> {}: {} ({})", new Object[]{url, filePath, ok, info});
        }
        return ok;
    }

    /**
     * Uploads local files into destDir of the agent of that ip: a one-time key from
     * /robot/preUpload, then a multipart POST to /robot/upload. flag is handed to the agent as is.
     */
    public static String postUpdateSecurity(String ip, boolean flag, String destDir, List<String> files) {
        String base = robotBase(ip);
        HttpResonse pre = postJson(base + "/preUpload", SecurityVerify.getMD5Verify(new HashMap<>(), ip, base), config(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT));
        String preBody = entityOf200(pre);
        if (preBody == null) {
            return null;
        }
        Map<String, Object> preMap = JSON.parseObject(preBody);
        if (!"1".equals(String.valueOf(preMap.get("status")))) {
            logger.warn("postUpdateSecurity preupload refused: {}", preBody);
            return preBody;
        }
        Map<String, Object> fields = new HashMap<>();
        fields.put("dir", destDir);
        fields.put("flag", String.valueOf(flag));
        fields.put("key", String.valueOf(preMap.get("msg")));
        Map<String, Object> signed = SecurityVerify.getMD5Verify(fields, ip, base, RegisterService.getSecurityKey(ip));
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(StandardCharsets.UTF_8);
        for (Map.Entry<String, Object> e : signed.entrySet()) {
            builder.addTextBody(e.getKey(), String.valueOf(e.getValue()), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
        }
        for (String f : files) {
            File file = new File(f);
            builder.addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
        }
        HttpPost post = new HttpPost(base + "/upload");
        post.setConfig(config(30 * 60 * 1000, DEFAULT_TIMEOUT));
        post.setEntity(builder.build());
        return entityOf200(execute(post, StandardCharsets.UTF_8));
    }
}
