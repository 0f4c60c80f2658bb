/*
 * Runs seven fixed health checks and returns one map per check, in id order 1 to 7. Each map holds
 * id, checkName, status (1 passed, 2 failed), statusCode, context and error. Checks 1 to 3 fetch
 * join JSP pages through AppHttpClient and decrypt the body. Checks 4 to 7 inspect the scan
 * command output, the MonitorConfig values, the ecology database settings and connection, and the
 * rule jars under scanned/rules. Each check catches its own exceptions and returns errorResult
 * with statusCode "-1", so one failing check does not stop the rest.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.db.AppDbService;
import weaver.monitor.util.AESCoder;

/**
 * 自动诊断工具
 */
public class AutoDiagnosisService {

    private static Logger logger = Logger.getLogger(AutoDiagnosisService.class);

    /**
     * Holder class: the JVM creates the single instance when getInstance first touches this class.
     */
    private static class AutoDiagnosisServiceHolder {
        private final static AutoDiagnosisService autoDiagnosisService = new AutoDiagnosisService();
    }

    /**
     * 获取单例对象
     */
    public static AutoDiagnosisService getInstance() {
        return AutoDiagnosisServiceHolder.autoDiagnosisService;
    }

    /**
     * Maps check ids to display names. Every result builder reads from it, so ids used in
     * autoDiagnosis must be the keys 1 to 7.
     */
    private static final Map<Integer, String> checkNames = new HashMap<Integer, String>() {{
        put(1, "/join/ln.jsp接口状态");
        put(2, "/join/monitorXOperation.jsp接口状态");
        put(3, "/join/apmagent.jsp接口状态");
        put(4, "扫描命令执行结果");
        put(5, "服务扫描结果");
        put(6, "ecology数据库连接检查");
        put(7, "运维平台各规则版本，更新时间");
    }};

    /**
     * The list order is fixed and matches the check ids.
     */
    public List<Map<String, Object>> autoDiagnosis() {
        List<Map<String, Object>> result = new ArrayList<>();
        result.add(checkJsp(1, "/join/ln.jsp?"));
        result.add(checkJsp(2, "/join/monitorXOperation.jsp?"));
        result.add(checkJsp(3, "/join/apmagent.jsp?"));
        result.add(checkScanApp());
        result.add(checkEnvConf());
        result.add(checkDatabase());
        result.add(checkMonitorRule());
        return result;
    }

    /**
     * 运维平台规则版本
     */
    private Map<String, Object> checkMonitorRule() {
        Map<String, Object> checkRs = new HashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            //scanned/rules
            String rulePath = String.format("%s%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "scanned", File.separator, "rules", File.separator);

            File rule = new File(rulePath);
            if (!rule.exists()) {
                return errorResult(7, rulePath + "文件夹不存在");
            }

            Map<String, String> context = new HashMap<>();

            // Only jars one level down, inside subfolders of rules, are collected; jar files
            // directly in rules are ignored.
            for (File file : rule.listFiles()) {
                if (file.isDirectory()) {
                    for (File jarfile : file.listFiles()) {
                        if (jarfile.getName().startsWith("rule") && jarfile.getName().endsWith(".jar")) {
                            // The key is the name before ".jar", e.g. "rule-x.jar" gives "rule-x",
                            // and the value is its last-modified time. A name repeated in two
                            // subfolders keeps the later one.
                            context.put(jarfile.getName().substring(0, jarfile.getName().indexOf(".jar")), sdf.format(jarfile.lastModified()));
                        }
                    }
                }
            }

            checkRs.put("id", 7);
            checkRs.put("checkName", checkNames.get(7));
            // Reports success whenever the folder exists, even if no jar was found.
            checkRs.put("status", 1);
            checkRs.put("statusCode", "200");
            checkRs.put("context", context.toString());
            checkRs.put("error", "");
            return checkRs;
        } catch (Exception e) {
            return errorResult(7, e.getMessage());
        }
    }

    /**
     * 服务扫描结果
     */
    private Map<String, Object> checkEnvConf() {
        Map<String, Object> checkRs = new HashMap<>();
        try {
            Map<String, Object> envConf = MonitorConfig.getMap();
            StringBuilder error = new StringBuilder();
            for (String key : envConf.keySet()) {
                // Concatenating "" turns null into "null", so both empty and null values are
                // flagged. The key list starts with a comma, e.g. ",a,b".
                if (StringUtils.isEmpty(envConf.get(key) + "") || (envConf.get(key) + "").equals("null")) {
                    error.append(",").append(key);
                }
            }
            // An empty config map also counts as a failure.
            boolean errStatus = StringUtils.isNotEmpty(error.toString()) || envConf == null || envConf.size() == 0;
            checkRs.put("id", 5);
            checkRs.put("checkName", checkNames.get(5));
            checkRs.put("status", errStatus ? 2 : 1);
            checkRs.put("statusCode", errStatus ? "400" : "200");
            checkRs.put("context", envConf.toString());
            checkRs.put("error", errStatus ? error.toString() : "");
            return checkRs;

        } catch (Exception e) {
            return errorResult(5, e.getMessage());
        }
    }

    /**
     * 检查ln.jsp，monitorXOperation.jsp;apmagent.jsp请求状态
     */
    private Map<String, Object> checkJsp(int id, String url) {
        Map<String, Object> checkRs = new HashMap<>();
        try {
            AppHttpClient appClient = AppHttpClient.getInstance();
            HttpClient.HttpResonse httpResonse = appClient.httpGetForResponse(url, null);

            // A null response is reported as a network error. Here statusCode is the integer 400,
            // while the other checks use strings.
            if (httpResonse == null) {
                checkRs.put("id", id);
                checkRs.put("checkName", checkNames.get(id));
                checkRs.put("status", 2);
                checkRs.put("statusCode", 400);
                checkRs.put("context", "网络错误");
                checkRs.put("error", "网络错误");

                return checkRs;
            }
            // The body is AES-decrypted before use; a decryption error falls through to
            // errorResult.
            String realJson = AESCoder.decrypt(httpResonse.entity.trim());

            Map json = null;
            // Only the ln.jsp body is parsed as JSON, and its context is the ecologyCompanyName
            // value. The other pages return the decrypted text unchanged.
            if (url.contains("ln.jsp")) {
                json = new JSONObject(realJson).toMap();
            }

            checkRs.put("id", id);
            checkRs.put("checkName", checkNames.get(id));
            // Any HTTP code of 400 or above marks the check as failed.
            checkRs.put("status", httpResonse.statusCode >= 400 ? 2 : 1);
            checkRs.put("statusCode", httpResonse.statusCode);
            checkRs.put("context", url.contains("ln.jsp") ? (json != null ? json.get("ecologyCompanyName") : "null") + "" : realJson);
            checkRs.put("error", "");
            return checkRs;
        } catch (Exception e) {
            return errorResult(id, e.getMessage());
        }
    }

    /**
     * 扫描命令执行结果
     */
    private Map<String, Object> checkScanApp() {
        Map<String, Object> checkRs = new HashMap<>();
        try {
            String getAllJavaCmd = RuntimeUtil.getScanJavaCmdInfo();

            // Null or empty scan output counts as a failure.
            boolean errStatus = StringUtils.isEmpty(getAllJavaCmd);
            checkRs.put("id", 4);
            checkRs.put("checkName", checkNames.get(4));
            checkRs.put("status", errStatus ? 2 : 1);
            checkRs.put("statusCode", errStatus ? "400" : "200");
            checkRs.put("context", getAllJavaCmd);
            checkRs.put("error", errStatus ? "jsp-mv执行为空" : "");
            return checkRs;

        } catch (Exception e) {
            return errorResult(4, e.getMessage());
        }
    }

    /**
     * ecology数据库连接检查
     */
    private Map<String, Object> checkDatabase() {
        Map<String, Object> checkRs = new HashMap<>();
        try {
            AppDbService appDbService = AppDbService.getInstance();
            String[] driverclasss = appDbService.getDriverClasses();
            String url = appDbService.getUrl();
            String user = appDbService.getUser();
            String pass = appDbService.getPassword();
            int dbtype = appDbService.getDbType();

            boolean errStatus = false;
            StringBuilder error = new StringBuilder();

            // Errors accumulate in order, e.g. no driver class and no db type give
            // "未找到数据库驱动类,未获取到数据库类型".
            if (driverclasss.length < 1 || StringUtils.isEmpty(driverclasss[0])) {
                error.append("未找到数据库驱动类");
                errStatus = true;
            }
            if (StringUtils.isEmpty(url) || StringUtils.isEmpty(pass) || StringUtils.isEmpty(user)) {
                error.append(",未获取到ecology数据库连接信息");
                errStatus = true;
            }
            if (dbtype < 0) {
                error.append(",未获取到数据库类型");
                errStatus = true;
            }

            // The connection is tested even when earlier checks already failed, so its message can
            // be appended as well.
            if (!appDbService.testConnection()) {
                error.append(",连接不到数据库");
                errStatus = true;
            }

            checkRs.put("id", 6);
            checkRs.put("checkName", checkNames.get(6));
            checkRs.put("status", errStatus ? 2 : 1);
            checkRs.put("statusCode", errStatus ? "400" : "200");
            checkRs.put("context", "");
            checkRs.put("error", errStatus ? error.toString() : "");
            return checkRs;

        } catch (Exception e) {
            return errorResult(6, e.getMessage());
        }
    }

    /**
     * Shared failure shape used by every check's catch block. statusCode "-1" marks an exception
     * rather than a failed check.
     */
    private static Map<String, Object> errorResult(int id, String message) {
        Map<String, Object> checkRs = new HashMap<>();
        checkRs.put("id", id);
        checkRs.put("checkName", checkNames.get(id));
        checkRs.put("status", 2);
        checkRs.put("statusCode", "-1");
        checkRs.put("context", "");
        checkRs.put("error", message);
        return checkRs;
    }

}
