package weaver.monitor.robot.core.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.UtilJson;
import weaver.monitor.robot.core.util.UtilMD5;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilString;

/**
 * Base of the robot servlets: reading the request, the checks of the master's address and of the
 * request signature, and the answers.
 * <p>
 * The master signs a request by AES-encrypting every parameter with the shared salt (its last 16
 * characters), "time" (epoch seconds) among them, and sending md5 = MD5 of the parameters
 * concatenated as key + value in key order, followed by the salt.
 */
public class ServletBase extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static Logger logger = LogManager.getLogger(ServletBase.class.getName());

    /**
     * A signed request is accepted for 24 hours around its time.
     */
    private static final long SALT_TIME_OUT = 24L * 60 * 60 * 1000;

    /**
     * One-time upload keys handed out by /robot/preUpload and used by /robot/upload.
     */
    protected static final Map<String, SecurityMiYao> MIYAO = new ConcurrentHashMap<>();

    /**
     * The JSON body of the request, or null when it is empty or not JSON.
     */
    public static JSONObject getRequestJsonObject(HttpServletRequest request) {
        try {
            request.setCharacterEncoding("UTF-8");
            StringBuilder body = new StringBuilder();
            BufferedReader reader = request.getReader();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            if (UtilString.isEmpty(body.toString())) {
                return null;
            }
            return JSON.parseObject(body.toString());
        } catch (Exception e) {
            logger.error("read request json error", e);
            return null;
        }
    }

    protected String getIPAddress(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    /**
     * The caller must be a master: one of weaver.monitor.robot.master.ips, the master that
     * registered the salt (weaver.monitor.robot.salt.ip), or this machine.
     */
    protected boolean checkIp(String ip) {
        if (UtilString.isEmpty(ip)) {
            return false;
        }
        UtilProperties utilProperties = UtilProperties.getInstance();
        String masterIps = (String) utilProperties.get(UtilProperties.WEAVER_MONITOR_MASTER_IPS);
        if (masterIps != null) {
            for (String masterIp : masterIps.split(",")) {
                if (ip.equals(masterIp.trim())) {
                    return true;
                }
            }
        }
        if (ip.equals(utilProperties.get("weaver.monitor.robot.salt.ip"))) {
            return true;
        }
        if ("127.0.0.1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip) || "::1".equals(ip)) {
            return true;
        }
        List<String> localIps = IPUtil.getInnerIps();
        if (localIps.contains(ip)) {
            return true;
        }
        logger.warn("request from {} refused, not a master", ip);
        return false;
    }

    protected boolean checkSalt(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        Map<String, Object> params = new HashMap<>(jsonObject);
        Object md5 = params.remove("md5");
        return verify(params, md5 == null ? null : md5.toString());
    }

    protected boolean checkSalt(String md5, String time) {
        Map<String, Object> params = new HashMap<>();
        params.put("time", time);
        return verify(params, md5);
    }

    protected boolean checkSalt(String dir, String flag, String key, String md5, String time) {
        Map<String, Object> params = new HashMap<>();
        params.put("dir", dir);
        params.put("flag", flag);
        params.put("key", key);
        params.put("time", time);
        return verify(params, md5);
    }

    private boolean verify(Map<String, Object> params, String md5) {
        if (UtilString.isEmpty(md5) || params.get("time") == null) {
            return false;
        }
        String salt = (String) UtilProperties.getInstance().get(UtilProperties.WEAVER_MONITOR_ROBOT_SALT);
        StringBuilder sign = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getValue() != null) {
                sign.append(entry.getKey()).append(entry.getValue());
            }
        }
        if (!md5.equalsIgnoreCase(UtilMD5.MD5(sign.toString() + salt))) {
            logger.warn("checkSalt md5 error");
            return false;
        }
        try {
            long time = Long.parseLong(AESCoder.decrypt(params.get("time").toString(), salt).trim()) * 1000;
            if (Math.abs(System.currentTimeMillis() - time) > SALT_TIME_OUT) {
                logger.warn("checkSalt time out : {}", time);
                return false;
            }
        } catch (Exception e) {
            logger.warn("checkSalt time error", e);
            return false;
        }
        return true;
    }

    protected void sendMsg(PrintWriter pw, int status, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        sendMsg(pw, result);
    }

    protected void sendMsg(PrintWriter pw, Map<String, Object> result) {
        try {
            pw.write(UtilJson.toJson(result));
            pw.flush();
        } catch (Exception e) {
            logger.error("sendMsg error", e);
        } finally {
            pw.close();
        }
    }

    /**
     * Streams the file as an attachment. The response is reset first, so that the writer the
     * servlet took before gives way to the output stream.
     */
    protected void download(HttpServletResponse response, String path) throws IOException {
        File file = path == null ? null : new File(path);
        response.reset();
        if (file == null || !file.isFile()) {
            logger.error("download file not exists : {}", path);
            response.setHeader("Content-type", "text/html;charset=UTF-8");
            sendMsg(response.getWriter(), 0, "file not exists");
            return;
        }
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition",
                "attachment;filename=" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8.name()));
        response.setContentLengthLong(file.length());
        try (OutputStream out = response.getOutputStream()) {
            Files.copy(file.toPath(), out);
            out.flush();
        }
    }
}
