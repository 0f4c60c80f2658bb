package weaver.monitor.rule.common.license;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.ResponseUtil;

/**
 * The licence of the managed platform: it is held by its security service (or the service that
 * service is merged into), which the platform only asks; nothing here makes or accepts a licence.
 * The licence file the customer got from the vendor is uploaded into the platform's licence
 * directory, copied (the old one backed up) to the licence directory of the security service
 * (setting security.license.dir, relative to its install path) and the service is asked to reload it.
 */
public class LicenseUtil {
    private static final Logger logger = Logger.getLogger(LicenseUtil.class);

    /** Whether a licence was submitted to the security service since the platform started. */
    public static volatile boolean submitFlag = false;

    /** The service that runs the security service: the one it is merged into, else itself. */
    public static String getFinalSecurityServiceName(String serverName) {
        String finalName = MicroServerManager.getInstance().getFinalServiceName(serverName);
        return StringUtils.isBlank(finalName) ? serverName : finalName;
    }

    public static HttpResponse<String> successed(String msg, String data) {
        return new HttpResponse<>(HttpResponse.SUCCESS_CODE, msg, true, data);
    }

    public static HttpResponse failed(String msg) {
        return ResponseUtil.fail("-2", msg);
    }

    /** The security service to work on: the first one running (status 6), else the first one. */
    private static ServerInfo securityServer() {
        List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER)
                .getServerInfosByServerName(getFinalSecurityServiceName(InstallConstant.LICENSE_SERVER));
        if (infos == null || infos.isEmpty()) {
            return null;
        }
        return infos.stream().filter(i -> i.getServerstatus() == 6).findFirst().orElse(infos.get(0));
    }

    private static String securityIp(ServerInfo info) {
        return info == null || info.getMachineInfo() == null ? null : info.getMachineInfo().getIp();
    }

    private static String licenseApi(String ip, String port) {
        return "http://" + ip + ":" + port + "/sapi/bs/license/";
    }

    /** The newest licence file uploaded into the platform; null when none was. */
    public static File uploadedLicenseFile() {
        File[] files = new File(InstallConstant.LICENSE_PATH).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        return Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).orElse(null);
    }

    /** The licence directory of the security service on its machine. */
    private static String securityLicenseDir(ServerInfo info) {
        return info.getInstallPath() + "/" + SystemSetting.getProperty("security.license.dir", "license");
    }

    /** Where the uploaded licence file lies (or will lie) in the security service; null when unknown. */
    private static String securityLicensePath() {
        ServerInfo info = securityServer();
        File uploaded = uploadedLicenseFile();
        if (info == null || uploaded == null || StringUtils.isBlank(info.getInstallPath())) {
            return null;
        }
        return securityLicenseDir(info) + "/" + uploaded.getName();
    }

    /** Runs a licence action of the robot on the security service's machine; its data, or null. */
    private static Object robot(String action, Map<String, Object> params) {
        String ip = securityIp(securityServer());
        if (ip == null) {
            return null;
        }
        String rs = HttpClient.doPostSecurityByIp(action, ip, params, 60000, 10000);
        if (rs == null) {
            return null;
        }
        JSONObject json = JSONObject.parseObject(rs);
        return json == null ? null : json.get("data");
    }

    /** Copies the uploaded licence file into the licence directory of the security service. */
    public boolean uploadLicense() {
        ServerInfo info = securityServer();
        File uploaded = uploadedLicenseFile();
        String ip = securityIp(info);
        if (ip == null || uploaded == null || StringUtils.isBlank(info.getInstallPath())) {
            logger.info("uploadLicense: no security service or no uploaded licence file");
            return false;
        }
        String dir = securityLicenseDir(info);
        XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p '" + dir + "'");
        return XcShellUtils.sendFileRemoteWithResult(ip, uploaded.getPath(), dir, "uploadLicense").isSuccess();
    }

    /** Container deployment: copies the uploaded licence to the security service and has it reloaded. */
    public static Object uploadLicenseDocker() {
        if (!new LicenseUtil().uploadLicense()) {
            return failed("拷贝license到安全服务目录下失败");
        }
        ServerInfo info = securityServer();
        Object rs = reloadLicenseChange(securityIp(info), info.getServerport());
        return rs;
    }

    /** Keeps the licence the security service has now as &lt;file&gt;_bak (through the robot). */
    public static boolean bakupLicenseFile() {
        String path = securityLicensePath();
        if (path == null) {
            return false;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("absLicensePath", path);
        return "success".equals(robot("bakupLicenseFile", params));
    }

    /** Puts the backed-up licence back in place of the new one (through the robot). */
    public static boolean cancleReloadLicense() {
        String path = securityLicensePath();
        if (path == null) {
            return false;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("absLicensePath", path);
        return "success".equals(robot("cancleReloadLicense", params));
    }

    /** The answer of the security service at ip:port to api; null when it gave none. */
    private static JSONObject get(String ip, String port, String api) {
        if (ip == null) {
            return null;
        }
        try {
            return JSONObject.parseObject(HttpClient.doGetForLicense(licenseApi(ip, port) + api).entity);
        } catch (Exception e) {
            logger.error("licence api " + api + " of " + ip + ":" + port, e);
            return null;
        }
    }

    /** Asks the security service to reload its licence file; true when it says it did. */
    public boolean reloadLicense(String ip, String port) {
        JSONObject rs = get(ip, port, "reloadLicense");
        boolean ok = rs != null && Boolean.TRUE.equals(rs.getBoolean("result"));
        submitFlag |= ok;
        return ok;
    }

    /** Same, the answer of the security service as it is ({status: 0} when it gave none). */
    public static Object reloadLicenseChange(String ip, String port) {
        JSONObject rs = get(ip, port, "reloadLicense");
        if (rs == null) {
            rs = new JSONObject();
            rs.put("status", "0");
            return rs;
        }
        submitFlag |= Boolean.TRUE.equals(rs.getBoolean("result"));
        return rs;
    }

    public static boolean reloadLicenseConfirm(String ip, String port) {
        return new LicenseUtil().reloadLicense(ip, port);
    }

    /** Container deployment: the same, on the security service the platform knows. */
    public static boolean reloadLicenseConfirmDocker() {
        ServerInfo info = securityServer();
        return info != null && new LicenseUtil().reloadLicense(securityIp(info), info.getServerport());
    }

    /**
     * Last step of an installation: tells the security service the platform's version and the
     * address of the operations platform. Fails when the service does not confirm.
     */
    public boolean endingLicense(String version, String url) {
        ServerInfo info = securityServer();
        String ip = securityIp(info);
        if (ip == null) {
            throw new IllegalStateException("未获取到安全服务" + getFinalSecurityServiceName(InstallConstant.LICENSE_SERVER) + "信息");
        }
        Map<String, Object> v = new HashMap<>();
        v.put("version", version);
        Map<String, Object> u = new HashMap<>();
        u.put("devOpsUrl", url);
        boolean ok = confirmed(HttpClient.doPost(licenseApi(ip, info.getServerport()) + "updateVersion", v))
                & confirmed(HttpClient.doPost(licenseApi(ip, info.getServerport()) + "updateDevOpsUrl", u));
        if (!ok) {
            throw new IllegalStateException("安全服务未确认版本或运维平台地址");
        }
        return true;
    }

    private static boolean confirmed(String answer) {
        JSONObject rs = answer == null ? null : JSONObject.parseObject(answer);
        return rs != null && Boolean.TRUE.equals(rs.getBoolean("result"));
    }

    /** The database the security service is placed on (server_machine.db_id); "" when none. */
    public static String getDbid() {
        for (Map<String, Object> row : MicroServerManager.getInstance().queryByServerName(getFinalSecurityServiceName(InstallConstant.LICENSE_SERVER))) {
            if (row.get("db_id") != null) {
                return row.get("db_id").toString();
            }
        }
        return "";
    }

    /**
     * The licence code (the code the customer gives the vendor to get a licence) as the security
     * service reports it; "" when it gives none. The platform does not compute one itself.
     */
    public static String makeLicensecode() {
        String code = new LicenseService().getLicenseCodeByService();
        return "1".equals(code) ? "" : code;
    }
}
