package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.http.HttpUtil;
import javax.servlet.http.HttpServletRequest;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.license.LicenseUtil;

/**
 * The licence of the managed platform, as its security service reports it
 * (http://&lt;ip&gt;:&lt;port&gt;/sapi/bs/license/...). Nothing is assumed: when the service cannot be
 * reached or does not confirm, the answers say so.
 */
public class LicenseService {
    private static final Logger logger = Logger.getLogger(LicenseService.class);

    public static final String SECURITY_SERVICE = "weaver-security-framework-service";

    /** Whether the platform's version is recent enough for the licence reminders. */
    public static volatile boolean warringFlag = false;

    private static final int TIMEOUT_MS = 10000;

    /** The licence api of the security service; null when the service is not known. */
    private String licenseUrlPrefix() {
        String name = LicenseUtil.getFinalSecurityServiceName(SECURITY_SERVICE);
        List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(name);
        if (infos == null || infos.isEmpty() || infos.get(0).getMachineInfo() == null) {
            return null;
        }
        ServerInfo info = infos.get(0);
        return "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport() + "/sapi/bs/license/";
    }

    private static JSONObject get(String url) {
        return JSONObject.parseObject(HttpUtil.get(url, TIMEOUT_MS));
    }

    /** status 1 when the security service answers; else status 0 and data (why). */
    public JSONObject checkLicenseInfo() {
        JSONObject rs = new JSONObject();
        String prefix = licenseUrlPrefix();
        if (prefix == null) {
            rs.put("status", "0");
            rs.put("data", "未获取到安全服务" + SECURITY_SERVICE + "信息");
            return rs;
        }
        try {
            HttpUtil.get(prefix + "getLicenseCode", TIMEOUT_MS);
            rs.put("status", "1");
        } catch (Exception e) {
            logger.error("security service " + prefix, e);
            rs.put("status", "0");
            rs.put("data", "安全服务接口异常,请检查安全服务接口响应,接口地址为" + prefix);
        }
        return rs;
    }

    /**
     * The licence as the security service holds it: licenseCode, companyName, expireDate and the
     * counts; errorMsg when it could not be read.
     */
    public JSONObject getLicenseInfoMsg() {
        JSONObject rs = new JSONObject();
        String prefix = licenseUrlPrefix();
        if (prefix == null) {
            rs.put("errorMsg", "未获取到安全服务" + SECURITY_SERVICE + "信息");
            return rs;
        }
        try {
            JSONObject code = get(prefix + "getLicenseCode");
            rs.put("licenseCode", Boolean.TRUE.equals(code.getBoolean("result")) ? code.getString("licenseCode") : "");
            JSONObject info = get(prefix + "getLicenseInfo?callFrom=operationPlatform");
            if (!Boolean.TRUE.equals(info.getBoolean("result"))) {
                rs.put("errorMsg", "安全服务未返回License信息");
                return rs;
            }
            for (String key : new String[]{"companyName", "hrmNum", "usedAppHrmNum", "concurrentFlagDesc", "supplierNum", "appHrmNum", "scCount",
                    "expireDate", "tenantType", "tenantCount", "usedHrmNum", "unUsedHrmNum", "usedTenantCount", "unUsedTenantCount"}) {
                rs.put(key, info.get(key));
            }
            rs.put("cloudAppLicenses", info.get("cloudAppLicenses") == null ? new JSONObject() : info.get("cloudAppLicenses"));
        } catch (Exception e) {
            logger.error("licence info of " + prefix, e);
            rs.put("errorMsg", "解析getLicenseInfo接口信息异常:" + e.getMessage());
        }
        return rs;
    }

    /** The same, for the version export. */
    public JSONObject exportLicenseMsgForWec() {
        return getLicenseInfoMsg();
    }

    /** The licence code of the platform; "" when it could not be read. */
    public String getLicenseCode() {
        String code = getLicenseInfoMsg().getString("licenseCode");
        return code == null ? "" : code;
    }

    /** Same; "1" when no security service is known, "" when it gave none. */
    public String getLicenseCodeByService() {
        String prefix = licenseUrlPrefix();
        if (prefix == null) {
            return "1";
        }
        try {
            JSONObject code = get(prefix + "getLicenseCode");
            return Boolean.TRUE.equals(code.getBoolean("result")) ? StringUtils.defaultString(code.getString("licenseCode")) : "";
        } catch (Exception e) {
            logger.error("licence code of " + prefix, e);
            return "";
        }
    }

    /** Compares dotted versions number by number (10.0.2601.01 >= 10.0.2512.02). */
    public static boolean isVersionGreaterThanOrEqual(String version, String base) {
        if (StringUtils.isBlank(version) || StringUtils.isBlank(base)) {
            return false;
        }
        String[] a = version.trim().split("\\.");
        String[] b = base.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? number(a[i]) : 0;
            long y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return true;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
    }
    /** The licensed modules the security service lists: FB (moduleFlag starting FB) or normal. */
    private JSONArray modules(String type) {
        JSONArray rs = new JSONArray();
        String prefix = licenseUrlPrefix();
        if (prefix == null) {
            return rs;
        }
        JSONArray all;
        try {
            JSONObject info = get(prefix + "getLicenseInfo");
            all = info == null ? null : info.getJSONArray("availableModuleList");
        } catch (Exception e) {
            logger.error("licensed modules of " + prefix, e);
            return rs;
        }
        if (all == null) {
            return rs;
        }
        for (int i = 0; i < all.size(); i++) {
            JSONObject module = all.getJSONObject(i);
            boolean fb = StringUtils.startsWith(module.getString("moduleFlag"), "FB");
            if ("FB".equals(type) == fb) {
                rs.add(module);
            }
        }
        return rs;
    }

    /** One page (from 1) of the modules: list and total. */
    private static HttpResponse<JSONObject> page(JSONArray modules, String currentPage, String pageSize) {
        int page = Math.max(1, NumberUtils.toInt(currentPage, 1));
        int size = Math.max(1, NumberUtils.toInt(pageSize, 10));
        JSONObject rs = new JSONObject();
        rs.put("total", modules.size());
        rs.put("list", new JSONArray(modules.subList(Math.min(modules.size(), (page - 1) * size), Math.min(modules.size(), page * size))));
        return HttpResponse.createInstance(rs);
    }

    public HttpResponse<JSONObject> getModulelLicenseMsg(String currentPage, String pageSize, String type) {
        return page(modules(type), currentPage, pageSize);
    }

    public HttpResponse<JSONObject> fuzzySearchLicenseModuleForFB(String currentPage, String pageSize, String moduleFlag) {
        JSONArray found = new JSONArray();
        for (Object m : modules("FB")) {
            if (StringUtils.isBlank(moduleFlag) || StringUtils.containsIgnoreCase(((JSONObject) m).getString("moduleFlag"), moduleFlag)) {
                found.add(m);
            }
        }
        return page(found, currentPage, pageSize);
    }

    public HttpResponse<JSONObject> fuzzySearchLicenseModuleForNormal(String currentPage, String pageSize, String moduleName) {
        JSONArray found = new JSONArray();
        for (Object m : modules("normal")) {
            if (StringUtils.isBlank(moduleName) || StringUtils.containsIgnoreCase(((JSONObject) m).getString("moduleName"), moduleName)) {
                found.add(m);
            }
        }
        return page(found, currentPage, pageSize);
    }
    /**
     * The licence reminder of the security service (getLicenseRemindInfo) as a warning of the
     * main page; null when there is none, or before the platform version that has it (warringFlag).
     */
    public ServerDetInfo licenseWarringMessage() {
        if (!warringFlag) {
            return null;
        }
        String prefix = licenseUrlPrefix();
        if (prefix == null) {
            return null;
        }
        JSONObject remind = get(prefix + "getLicenseRemindInfo");
        if (remind == null || !Boolean.TRUE.equals(remind.getBoolean("licenseRemindCheck")) || remind.get("licenseRemindCheckTips") == null) {
            return null;
        }
        return ServerDetInfo.builder().serverName(LicenseUtil.getFinalSecurityServiceName(SECURITY_SERVICE))
                .ip(prefix.substring("http://".length(), prefix.indexOf(':', "http://".length())))
                .msg(remind.get("licenseRemindCheckTips").toString()).build();
    }

    /** Each machine's ip with the names of the services on it: ip, services. */
    public List<Object> getAllServerIpAndServicesName() {
        Map<String, List<String>> byIp = new LinkedHashMap<>();
        for (ServerInfo info : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (info.getMachineInfo() != null) {
                byIp.computeIfAbsent(info.getMachineInfo().getIp(), k -> new ArrayList<>()).add(info.getServerName());
            }
        }
        List<Object> rs = new ArrayList<>();
        byIp.forEach((ip, services) -> {
            JSONObject item = new JSONObject();
            item.put("ip", ip);
            item.put("services", services);
            rs.add(item);
        });
        return rs;
    }
    /** Whether the licence carries a special-project identifier (zxbs of getLicenseInfo). */
    public static boolean checkZxbsExist() {
        LicenseService service = new LicenseService();
        String prefix = service.licenseUrlPrefix();
        if (prefix == null) {
            return false;
        }
        try {
            JSONObject info = get(prefix + "getLicenseInfo");
            return info != null && Boolean.TRUE.equals(info.getBoolean("result")) && StringUtils.isNotBlank(info.getString("zxbs"));
        } catch (Exception e) {
            logger.error("zxbs of " + prefix, e);
            return false;
        }
    }

    /** The special-project identifiers the licence lists (zxbs, comma separated); empty when unread. */
    private JSONArray zxbsIdentifiers() {
        JSONArray rs = new JSONArray();
        String prefix = licenseUrlPrefix();
        if (prefix == null) {
            return rs;
        }
        try {
            JSONObject info = get(prefix + "getLicenseInfo");
            if (info != null && Boolean.TRUE.equals(info.getBoolean("result"))) {
                for (String id : StringUtils.split(StringUtils.defaultString(info.getString("zxbs")), ',')) {
                    if (StringUtils.isNotBlank(id)) {
                        rs.add(id.trim());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("zxbs of " + prefix, e);
        }
        return rs;
    }

    /** The identifiers the licence carries, to choose the one to initialise. */
    public JSONArray getZxbsArray() {
        return zxbsIdentifiers();
    }

    /** The same in a container deployment: the licence is read from the same security service. */
    public JSONArray getZxbsArrayDocker() {
        return zxbsIdentifiers();
    }

    /**
     * Initialises the module of the identifier smId: status 1 only when the licence carries it
     * and the initialisation ran. No service here performs the initialisation, so a licensed
     * identifier is answered with status 0 and why.
     */
    public Map<String, Object> startInitZxbsModule(String smId) {
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("status", "0");
        if (!zxbsIdentifiers().contains(StringUtils.trimToEmpty(smId))) {
            rs.put("msg", "License未包含专项标识" + smId);
        } else {
            rs.put("msg", "未找到执行专项标识初始化的服务,专项标识" + smId + "未初始化");
        }
        return rs;
    }

    /** The same in a container deployment. */
    public Map<String, Object> startInitZxbsModuleDocker(String smId) {
        return startInitZxbsModule(smId);
    }

    /** Initialises every identifier the licence carries; true only when there are some and all succeeded. */
    public static boolean handlerZxbs() {
        LicenseService service = new LicenseService();
        JSONArray ids = service.zxbsIdentifiers();
        boolean ok = !ids.isEmpty();
        for (Object id : ids) {
            ok &= "1".equals(service.startInitZxbsModule((String) id).get("status"));
        }
        return ok;
    }

    /** Whether this is a fast special-project install; no setting here marks one, so false. */
    public static boolean zxFastInstallFlag() {
        return false;
    }

    /** Initialises the licence's identifiers of a fast install; the outcome as text. */
    public static String zxFastInstallInitStart() {
        return handlerZxbs() ? "专项标识初始化完成" : "专项标识初始化失败";
    }

    /** The cloud-store licences of the licence whose name holds name (case ignored). */
    public JSONArray cloudStoreLicenseFuzzy(String name) {
        JSONArray rs = new JSONArray();
        Object all = getLicenseInfoMsg().get("cloudAppLicenses");
        if (all instanceof JSONArray) {
            for (Object app : (JSONArray) all) {
                if (app instanceof JSONObject && StringUtils.containsIgnoreCase(((JSONObject) app).getString("name"), name)) {
                    rs.add(app);
                }
            }
        }
        return rs;
    }

    /**
     * Saves the licence file the customer got from the vendor (multipart upload) into the
     * platform's licence directory, in place of the one kept there; "Success", else why not.
     */
    public String uploadLicense(HttpServletRequest request) {
        java.io.File dir = new java.io.File(InstallConstant.LICENSE_PATH);
        java.io.File staging = new java.io.File(dir, ".upload");
        FileUtil.createDirs(staging.getPath());
        java.io.File[] old = staging.listFiles(java.io.File::isFile);
        if (old != null) {
            for (java.io.File f : old) {
                f.delete();
            }
        }
        if (!FileUtil.uploadFile(request, staging.getPath())) {
            return "未上传license文件";
        }
        java.io.File[] uploaded = staging.listFiles(java.io.File::isFile);
        if (uploaded == null || uploaded.length != 1 || uploaded[0].length() == 0) {
            return "请上传一个license文件";
        }
        java.io.File[] kept = dir.listFiles(java.io.File::isFile);
        if (kept != null) {
            for (java.io.File f : kept) {
                f.delete();
            }
        }
        if (!uploaded[0].renameTo(new java.io.File(dir, uploaded[0].getName()))) {
            return "保存license文件失败";
        }
        return "Success";
    }

}
