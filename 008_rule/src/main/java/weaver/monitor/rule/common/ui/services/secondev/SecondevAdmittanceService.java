/*
 * Imports admittance entries from an uploaded, encrypted file into the ecod_sec_admittance_info
 * table on the database of the first server matched by "weaver-ecode-service", and lists those
 * entries page by page. uploadAdmittance decrypts and parses the upload, drops entries whose
 * required version is newer than the running one (versionCheck), and inserts or approves each
 * remaining entry through excuAdmittance. It then merges the newly admitted DUBBO and SAPI
 * interface names into lists cached in Redis (refreshCache). getAdmittanceList runs a filtered,
 * grouped page query and a matching count query against the same table.
 */
package weaver.monitor.rule.common.ui.services.secondev;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.weaver.common.distribution.genid.IdGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.ui.services.secondev.util.SecAesUtil;
import weaver.monitor.rule.common.ui.services.secondev.util.SecRedisUtil;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.VersionUtil;

public class SecondevAdmittanceService {
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    /**
     * Resolved once from the Spring context when the class is initialised.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    public static final String ECODE_SEC_ADMITTANCE_CACHE_KEY = "ECODE_SEC_ADMITTANCE_CACHE_KEY";

    public static final String ECODE_MODULE = "ECODE_MODULE";
    public static final String CACHE_VERSION = "-v4.0";

    /**
     * redis 缓存中的key部分名字都是通过冒号分割
     */
    private static final String KEY_SEPARATOR = ":";


    /**
     * 上传白名单文件
     *
     * @param request
     * @return
     */
    public static JSONObject uploadAdmittance(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        // Starts as false so that every early return and every caught exception reports failure.
        result.put("status", false);
        try {
            // Read from a request attribute, not a multipart parameter; if it is absent,
            // transferTo throws and the catch block answers "出现异常".
            MultipartFile file = (MultipartFile) request.getAttribute("file");
            // The upload is staged in a temporary file outside the web root and removed once read.
            File addFile = File.createTempFile("admittance", ".tmp");
            // createTempFile leaves an empty file on disk; it is removed so that transferTo writes
            // to the bare path.
            if (addFile.exists()) {
                FileUtils.delete(addFile);
            }

            String content;
            try {
                file.transferTo(addFile);
                content = FileUtils.readFileToString(addFile, "UTF-8");
            } finally {
                FileUtils.deleteQuietly(addFile);
            }
            if (StringUtils.isEmpty(content)) {
                result.put("msg", "文件内容为空");
                return result;
            }
            // The decrypted text must be a JSON array of objects, and each object is read as a map
            // of its fields.
            String decryptString = SecAesUtil.decryptString(content);
            List<Map> maps = JSONObject.parseArray(decryptString, Map.class);

            List<ServerInfo> ecodeSerList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            if (Objects.isNull(ecodeSerList)) {
                result.put("msg", "未获取ecode服务信息");
                return result;
            }

            // Only the first matching server is used; its id selects the database for every query
            // below.
            ServerInfo serverInfo = ecodeSerList.get(0);

            List<String> dubboList = new ArrayList<>();
            List<String> sapiList = new ArrayList<>();

            List<String> apiList = new ArrayList<>();
            List<String> papiList = new ArrayList<>();
            for (Map<String, String> map : maps) {
                String serviceName = map.get("serviceName");
                String typeStr = map.get("typeStr");
                String interfaceStr = map.get("interfaceStr");
                String version = map.get("version");
                // A missing admittedType becomes "", which makes excuAdmittance insert without the
                // admitted_type column.
                String admittedType = map.containsKey("admittedType") ? String.valueOf(map.get("admittedType")) : "";


                // An entry with no version always passes; one that needs a newer version than the
                // running system is skipped.
                if (!versionCheck(version)) {
                    logger.info(">>>>>>当前版本不支持");
                    continue;
                }
                String applicationName = "monitor";
                if (StringUtils.isEmpty(serviceName) || StringUtils.isEmpty(typeStr) || StringUtils.isEmpty(interfaceStr) || StringUtils.isEmpty(applicationName)) {
                    continue;
                }

                // True only when a new row was inserted or an unapproved row was approved, so
                // repeated uploads of the same entry are not listed twice.
                boolean b = excuAdmittance(serviceName, typeStr, interfaceStr, applicationName, admittedType, serverInfo.getId());

                if (b) {
                    if ("DUBBO".equals(typeStr)) {
                        dubboList.add(interfaceStr);
                    } else if ("SAPI".equals(typeStr)) {
                        sapiList.add(interfaceStr);
                    } else if ("API".equals(typeStr)) {
                        apiList.add(interfaceStr);
                    } else if ("PAPI".equals(typeStr)) {
                        papiList.add(interfaceStr);
                    }
                }
            }

            // Only DUBBO and SAPI names reach the Redis cache; refreshCache does nothing for an
            // empty list, so calling it for both types is fine when one list is empty.
            if (dubboList.size() > 0 || sapiList.size() > 0) {

                refreshCache("DUBBO", dubboList);
                refreshCache("SAPI", sapiList);

            }

            // The response lists only the DUBBO and SAPI names added by this upload.
            result.put("status", true);
            result.put("dubbo", dubboList);
            result.put("sapi", sapiList);

        } catch (Exception e) {
            e.printStackTrace();
            logger.info("uploadAdmittance error " + e.getMessage());
            result.put("msg", "出现异常");
        }
        return result;
    }

    /**
     * @Description: 刷新ecode缓存
     */
    public static void refreshCache(String typeStr, List<String> list) {
        try {
            // With typeStr "DUBBO" the key is
            // "ECODE_MODULE-v4.0:ECODE_SEC_ADMITTANCE_CACHE_KEY:DUBBO".
            String cacheKey = ECODE_MODULE + CACHE_VERSION + KEY_SEPARATOR + ECODE_SEC_ADMITTANCE_CACHE_KEY + KEY_SEPARATOR + typeStr;
            if (list.size() > 0) {
                SecRedisUtil secRedisUtil = new SecRedisUtil();
                String string = secRedisUtil.get(cacheKey);
                // Only a key that already exists is updated; when it is missing or empty, nothing
                // is written. The cached value is a two-element array of a class name and the
                // list, e.g. ["java.util.ArrayList",["a","b"]] merged with [b,c] becomes
                // ["java.util.ArrayList",["a","b","c"]].
                if (StringUtils.isNotEmpty(string)) {
                    JSONArray objects = JSONObject.parseArray(string);
                    List<String> stringList = (List<String>) objects.get(1);
                    // Names already in the cache are skipped, but a name repeated inside list
                    // itself is appended each time it occurs.
                    List<String> collect = list.stream().filter(item -> !stringList.contains(item)).collect(Collectors.toList());
                    stringList.addAll(collect);

                    List data = new ArrayList<>();
                    data.add("java.util.ArrayList");
                    data.add(stringList);


                    logger.info(cacheKey + " " + JSONObject.toJSONString(data));

                    secRedisUtil.set(cacheKey, JSONObject.toJSONString(data));
                }

            }

        } catch (Exception e) {
            // Failures are only printed, so the upload still reports success when the cache update
            // fails.
            e.printStackTrace();
        }
    }

    /**
     * @Description:添加白名单信息
     */
    public static boolean excuAdmittance(String serviceName, String typeStr, String interfaceStr, String applicationName, String admittedType, String serviceId) {
        // From version 10.0.2509.01 the table has an approval column. There, an existing row with
        // approval 0 is set to 1 and counts as success, while a row with any other approval value
        // counts as failure. On older versions any existing row counts as failure. Otherwise a row
        // with a generated id is inserted.
        UpDBUtils dbUtils = new UpDBUtils();
        try {


            if (versionCheck("10.0.2509.01")) {
                String seSql = "select id,approval from ecod_sec_admittance_info where delete_type = 0 and type_str = ? and service_name = ? and interface_str = ?";
                dbUtils.executeQuery(serviceId, seSql, new Object[]{typeStr, serviceName, interfaceStr});
                // The same UpDBUtils instance is used for the lookup and for the following update
                // or insert.
                if (dbUtils.next()) {
                    int approval = dbUtils.getInt("approval");
                    if (0 == approval) {
                        String updateSql = "update ecod_sec_admittance_info set approval = ? where delete_type = 0 and type_str = ? and service_name = ? and interface_str = ?";
                        dbUtils.executeUpdate(serviceId, updateSql, new Object[]{1, typeStr, serviceName, interfaceStr});
                        return true;
                    }
                    return false;
                }
            } else {
                String seSql = "select id from ecod_sec_admittance_info where delete_type = 0 and type_str = ? and service_name = ? and interface_str = ?";
                dbUtils.executeQuery(serviceId, seSql, new Object[]{typeStr, serviceName, interfaceStr});
                if (dbUtils.next()) {
                    return false;
                }
            }

            String sql = "insert into ecod_sec_admittance_info(id,application_name,interface_str,type_str,service_name,tenant_key,creator) values (?,?,?,?,?,?,?)";
            boolean b = false;
            if (versionCheck("10.0.2509.01")) {
                sql = "insert into ecod_sec_admittance_info(id,application_name,interface_str,type_str,service_name,tenant_key,creator,approval) values (?,?,?,?,?,?,?,?)";
                if (StringUtils.isNotEmpty(admittedType)) {
                    sql = "insert into ecod_sec_admittance_info(id,application_name,interface_str,type_str,service_name,tenant_key,creator,approval,admitted_type) values (?,?,?,?,?,?,?,?,?)";
                    // admittedType must be numeric text; Integer.valueOf throws on anything else,
                    // and the catch block returns false.
                    b = dbUtils.executeUpdate(serviceId, sql, new Object[]{String.valueOf(IdGenerator.generate()), applicationName, interfaceStr, typeStr, serviceName, "t7akvdnf84", String.valueOf(100000000000000000l), 1, Integer.valueOf(admittedType)});
                } else {
                    b = dbUtils.executeUpdate(serviceId, sql, new Object[]{String.valueOf(IdGenerator.generate()), applicationName, interfaceStr, typeStr, serviceName, "t7akvdnf84", String.valueOf(100000000000000000l), 1});
                }

            } else {
                b = dbUtils.executeUpdate(serviceId, sql, new Object[]{String.valueOf(IdGenerator.generate()), applicationName, interfaceStr, typeStr, serviceName, "t7akvdnf84", String.valueOf(100000000000000000l)});

            }
            logger.info(">>>>excuAdmittance " + interfaceStr + " " + typeStr + " " + serviceName + " " + applicationName);

            // The result is whatever executeUpdate reported for the insert.
            if (!b) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("excuAdmittance error" + e.getMessage());
            return false;
        }
    }

    /**
     * @Description: 版本比较
     */
    public static boolean versionCheck(String version) {
        // An empty required version is treated as supported.
        if (StringUtils.isEmpty(version)) return true;


        // The running version is fetched again on every call, so an upload fetches it once for
        // each entry plus once per insert.
        String versionEcNow = new DashBoardService().getVersion();


        // An unknown or one-character running version makes every non-empty requirement fail.
        if (null == versionEcNow || versionEcNow.length() <= 1) {
            return false;
        }
        // A non-negative comparison is taken as the running version being equal to or newer than
        // the required one.
        if (VersionUtil.compareVersion(versionEcNow, version) >= 0) {
            return true;
        }
        return false;
    }


    /**
     * 分页查询白名单列表
     */
    public static JSONObject getAdmittanceList(String typeStr, String interfaceStr, Integer page, Integer size) {
        JSONObject result = new JSONObject();
        result.put("status", false);

        List<Map<String, String>> data = new ArrayList<>();
        int count = 0;
        try {
            List<ServerInfo> ecodeSerList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            if (Objects.isNull(ecodeSerList)) {
                result.put("msg", "未获取ecode服务信息");
                return result;
            }

            ServerInfo serverInfo = ecodeSerList.get(0);

            serverInfo.getDbUrl();
            UpDBUtils dbUtils = new UpDBUtils();

            String sql = "select service_name,type_str,interface_str from ecod_sec_admittance_info where delete_type = 0 ";
            // The count wraps a DISTINCT subquery that is closed with alias A below, so it counts
            // the same service, type and interface groups the page query returns.
            String countSql = "select count(*) as idc from (select distinct service_name,type_str,interface_str from ecod_sec_admittance_info where delete_type = 0 ";
            List<Object> params = new ArrayList<>();

            if (StringUtils.isNotEmpty(typeStr)) {
                sql += "and type_str = ? ";
                countSql += "and type_str = ? ";
                params.add(typeStr);
            } else {
                // Without a type filter, rows of type DEFAULT are left out of both the list and
                // the count.
                sql += "and type_str not in ('DEFAULT') ";
                countSql += "and type_str not in ('DEFAULT') ";
            }
            if (StringUtils.isNotEmpty(interfaceStr)) {
                sql += "and interface_str like ? ";
                countSql += "and interface_str like ? ";
                // The text is matched anywhere in interface_str; % or _ typed by the caller also
                // act as wildcards.
                params.add("%" + interfaceStr + "%");
            }

            // Grouping removes duplicate rows, the newest group comes first, and page is 1-based:
            // page 3, size 10 gives "limit 20,10". A null page or size fails on unboxing and the
            // catch block answers "系统异常".
            sql += " group by service_name,type_str,interface_str order by max(create_time) desc limit " + (page - 1) * size + "," + size;

            countSql += ") A";
            dbUtils.executeQuery(serverInfo.getId(), sql, params.toArray());
            while (dbUtils.next()) {
                Map<String, String> map = new HashMap<>();
                map.put("serviceName", dbUtils.getString("service_name"));
                map.put("typeStr", dbUtils.getString("type_str"));
                map.put("interfaceStr", dbUtils.getString("interface_str"));
                data.add(map);
            }

            // The count query has the same placeholders in the same order, so the same parameters
            // are reused.
            dbUtils.executeQuery(serverInfo.getId(), countSql, params.toArray());
            if (dbUtils.next()) {
                count = dbUtils.getInt("idc");
            }


            result.put("data", data);
            result.put("count", count);
            result.put("status", true);
        } catch (Exception e) {
            result.put("msg", "系统异常");
            e.printStackTrace();
        }

        return result;
    }
}
