/*
 * Builds a short fingerprint of the versions deployed across all enabled services and caches it.
 * getAllServerVersionMd5 gets a sorted name-to-version map from getAllServerNameToList and writes
 * it as "name:version" pairs to serverVersion.txt in the migration folder. It then hashes the file
 * with getRealFileMD5 and keeps the first and last four hex characters. The version lookup first
 * tries getVersionMaxFromDB, which fills the shared mapServerVersion cache from one full-table
 * read, and falls back to getSingleMaxVersionByServerName on the local JdbcTemplate database.
 * Static timestamps let results be reused for eight minutes for the fingerprint and five minutes
 * for the version map.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * 应用迁移 新增服务服务计算Md码类
 *
 *
 */

public class CalcAllServerVersionMd5Service {

    /**
     * Time of the last complete version-map build; getAllServerNameToList reuses serverVersionMap
     * while the current time is under this value plus 300000 ms.
     */
    private static Long queryTime = 0l;
    //md5缓存8分钟
    private static Long md5Cachetime = 0l;
    /**
     * Last fingerprint produced; it is returned unchanged for calls inside the eight-minute
     * window.
     */
    private static String md5Value = "";

    /**
     * Returns "" when checkMd5Flag turns the check off. It returns null when no version map can be
     * built, or when writing or hashing the file does not yield a digest. Otherwise it returns an
     * 8-character value.
     */
    public static String getAllServerVersionMd5() {

        // The flag is checked before the cache, so turning the check off takes effect at once,
        // even inside the eight-minute window.
        if (!checkMd5Flag()) {
            ToolUpgradeLogger.info("默认开启版本MD5信息");
            return "";
        }
        // The window is 8 * 60 * 1000 = 480000 ms. The start time is reset before the rebuild, so
        // calls made during the rebuild, or after a failed one, get the previous md5Value.
        if (System.currentTimeMillis() < md5Cachetime + 8 * 60 * 1000l) {
            return md5Value;
        }
        //重置md5Cachetime
        md5Cachetime = System.currentTimeMillis();

        /**
         *  服务对应版本写入到txt中，格式为 服务名字:版本号，多个服务以逗号分隔，如下
         *  aa:1.3.0,bb:1.4.0,...
         */
        Long start = System.currentTimeMillis();
        // The map's keys come out sorted, so the same set of versions always produces the same
        // file content and hash.
        Map<String, String> map = getAllServerNameToList();
        Long end1 = System.currentTimeMillis();
        ToolUpgradeLogger.info("获取所有服务版本信息耗时：" + (end1 - start) / 1000);
        // An empty or missing map means some service had no version, so no fingerprint is
        // produced.
        if (null == map || map.size() < 1) {
            ToolUpgradeLogger.info("获取getAllServerVersionMd5中的数据为空，联系李雷排查处理");
            return null;
        }
        ToolUpgradeLogger.info("获取到的服务版本数量:" + map.size());
        // Each pair gets a leading comma. For {aa:1.3.0, bb:1.4.0} the buffer is
        // ",aa:1.3.0,bb:1.4.0", and the first comma is stripped when it is written.
        StringBuffer sb = new StringBuffer();
        for (String serverName : map.keySet()) {
            sb.append("," + serverName + ":" + map.get(serverName));
        }

        // Creates the migration directory tree if needed so that creating the file below can
        // succeed.
        if (!new File(ZipFolderService.MIGRATION_DIR).exists()) {
            new File(ZipFolderService.MIGRATION_DIR).mkdirs();
        }
        String fileName = ZipFolderService.MIGRATION_DIR + File.separator + "serverVersion.txt";
        // Deleting and recreating the file means it holds only this run's content.
        if (new File(fileName).exists()) {
            new File(fileName).delete();
        }
        File file = new File(fileName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // try-with-resources closes both writers even if the write throws, and the catch turns any
        // failure into a null result.
        try (FileWriter fw = new FileWriter(file);
             BufferedWriter bw = new BufferedWriter(fw)) {
            //去掉第一个逗号
            bw.write(sb.toString().replaceFirst(",", ""));
            bw.close();
            ToolUpgradeLogger.info("持久化migration_uuid成功");
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("持久化migration_uuid到" + fileName + "文件失败：" + e.toString());
            return null;
        }
        try {
            ToolUpgradeLogger.info("开始计算" + fileName + "文件的Md5值");
            // The hash is taken from the bytes on disk, so it covers exactly what was written.
            String md5 = getRealFileMD5(fileName);
            ToolUpgradeLogger.info("计算结果为:" + md5);
            //md5长度大于10时，取其前后各4位
            if (md5.length() > 10) {
                Long end2 = System.currentTimeMillis();
                ToolUpgradeLogger.info("计算文件Md5耗时：" + (end2 - end1) / 1000);
                String prefix = md5.substring(0, 4);
                String end = md5.substring(md5.length() - 4, md5.length());
                md5Value = prefix + end;
                return md5Value;
            }


        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Reached only when the digest has 10 or fewer characters; md5Value stays as it was.
        ToolUpgradeLogger.info("获取不到版本文件的Md5信息,请排查");
        return null;
    }


    /**
     * flag 默认返回true
     *
     * @return
     */
    public static boolean checkMd5Flag() {

        // Defaults to true if the properties file is absent. If the md5Check key is missing, the
        // equals call throws and the catch also ends in true. Only the exact text "false" turns
        // the check off.
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return true;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String aroundFlag = properties.getProperty("md5Check");
            SystemMigrationLogger.info("md5Check:" + aroundFlag);
            if (!aroundFlag.equals("false")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            SystemMigrationLogger.info("获取migratonData环境异常:" + e.toString());
            e.printStackTrace();
        }
        return true;
    }


    /**
     * 获取真实文件的md5
     *
     * @param filePath
     * @return 返回32位MD5
     * @throws IOException
     */
    public static String getRealFileMD5(String filePath) throws IOException {
        // Streams the file into DigestUtils.md5Hex, which returns 32 lowercase hex characters; the
        // stream is closed on every path.
        try (FileInputStream fis = new FileInputStream(filePath)) {
            return DigestUtils.md5Hex(fis);
        }
    }


    /**
     * Fetched from the Spring context when the class loads, so the context must be ready before
     * any static method here is first used.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static MergeModuleManager mmm = new MergeModuleManager();

    /**
     * Sorted service name to version, kept between calls and replaced as a whole on each rebuild.
     */
    private static Map<String, String> serverVersionMap = new LinkedHashMap<>();

    /**
     * 循环遍历服务列表，获取单一服务名称以及对应的版本信息,单一服务名称排序
     *
     * @return
     */
    public static Map<String, String> getAllServerNameToList() {

        // A cached map is reused only if it is non-empty and younger than five minutes (300000
        // ms).
        if (null != serverVersionMap && serverVersionMap.size() > 0 && System.currentTimeMillis() < queryTime + 5 * 60 * 1000l) {
            ToolUpgradeLogger.info("--使用五分钟内的查询结果返回");
            return serverVersionMap;
        }
        List<String> allServerNameList = new ArrayList<>();

        // Returns one row per enabled service whose server_type is not around_server and whose
        // micro_server record is not deleted, along with its is_merge marker.
        String sql = "select  s.server_name,m.is_merge from (select distinct  server_name from server_info where server_type !='around_server' and ENABLE =1 ) s  join micro_server m on s.server_name=m.server_name where m.deleted='0' ";

        List<Map<String, Object>> infoSqlList = jdbcTemplate.queryForList(sql);
        Set<String> mergeServiceList = new HashSet<>();
        Set<String> normalServiceList = new HashSet<>();
        Set<String> distictSet = new HashSet<>();
        if (null != infoSqlList && infoSqlList.size() > 0) {
            // distictSet skips repeat server names, so each service is classed as merged or normal
            // only once.
            for (Map map : infoSqlList) {
                String server_name = (String) map.get("server_name");
                // The value is cast to Integer and turned into text. A null is_merge becomes
                // "null" and lands in the normal set; only "1" counts as merged.
                String merge = (Integer) map.get("is_merge") + "";
                if (null != distictSet && distictSet.size() > 0 && distictSet.contains(server_name)) {
                    continue;
                }
                distictSet.add(server_name);
                if (null != merge && "1".equals(merge.trim())) {
                    mergeServiceList.add(server_name);
                } else {
                    normalServiceList.add(server_name);
                }
            }
        }

        //map用于混布服务写E10使用
        Map<String, String> mergeMap = new HashMap<>();
        if (null != mergeServiceList && mergeServiceList.size() > 0) {
            for (String serverName : mergeServiceList) {
                // A merged service is expanded into the single services it contains. mergeMap
                // remembers each single service's host so it can be looked up below.
                List<MergeModule> mergeModuleList = mmm.queryByServiceName(serverName);
                for (MergeModule module : mergeModuleList) {
                    String single_service_name = module.getServiceInclude();
                    allServerNameList.add(single_service_name);
                    mergeMap.put(single_service_name, serverName);
                }
            }

        }
        if (null != normalServiceList && normalServiceList.size() > 0) {
            for (String server_name : normalServiceList) {
                allServerNameList.add(server_name);
            }
        }
        // An empty list means neither query found anything, and null tells getAllServerVersionMd5
        // to give up.
        if (allServerNameList.size() < 1) {
            ToolUpgradeLogger.info("getAllServerNameToList失败，没有收集到服务信息");
            return null;
        }
        // Sorting here is what gives serverVersionMap (a LinkedHashMap) its alphabetical order.
        Collections.sort(allServerNameList);
        // Clearing mapServerVersion makes getVersionMaxFromDB read the table again on each
        // rebuild.
        mapServerVersion = new HashMap<>();
        serverVersionMap = new LinkedHashMap<>();
        for (String serverName : allServerNameList) {

            //用于执行sql的id
            String serverId = "";
            // For a single service inside a merged one, the id of the merged host's first
            // ServerInfo is used; otherwise its own first entry is used. It stays "" if none is
            // found.
            if (mergeMap.containsKey(serverName)) {
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(mergeMap.get(serverName));
                if (null != infoList && infoList.size() > 0) {
                    serverId = infoList.get(0).getId();
                }
            } else {
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                if (null != infoList && infoList.size() > 0) {
                    serverId = infoList.get(0).getId();
                }
            }
            //读取E10库数值
            String version = getVersionMaxFromDB(serverName, serverId);
            // The fallback runs only when the first lookup gives null or "".
            if (null == version || version.length() < 1) {
                ToolUpgradeLogger.info("E10服务中获取不到该服务版本:" + serverName + ",开始从运维平台获取");
                version = getSingleMaxVersionByServerName(serverName);
                if (null == version || version.length() < 1) {
                    ToolUpgradeLogger.info("E10服务和运维平台数据库中up_microserviceversion表里都获取不到版本:" + serverName);
                    // A single service without a version ends the whole build with null, and
                    // queryTime is not updated.
                    return null;
                }
            }
            serverVersionMap.put(serverName, version);
        }
        // Set only after every service has a version, which starts the five-minute reuse window.
        queryTime = System.currentTimeMillis();
        return serverVersionMap;
    }


    /**
     * Single service name to every version read from up_microserviceversion. It is filled by
     * getVersionMaxFromDB and cleared when the map is rebuilt.
     */
    private static Map<String, List<String>> mapServerVersion = new HashMap<>();


    /**
     * 从E10数据库查询版本集合，筛选最大的版本
     *
     * @param serverName
     * @return
     */
    public static String getVersionMaxFromDB(String serverName, String serverId) {

        //执行E10数据库中版本查询
        UpDBUtils rs = new UpDBUtils();
        // No name filter: one read loads the versions of all services, so later names can be
        // answered from mapServerVersion.
        String sql = "select single_service_name ,single_service_version from up_microserviceversion";

        // Cache hit: the version is chosen with VersionUtil.getMaxVersion from the stored list,
        // with no query.
        if (null != mapServerVersion && mapServerVersion.size() > 0 && mapServerVersion.containsKey(serverName)) {
            String serviceVersion = VersionUtil.getMaxVersion(mapServerVersion.get(serverName));
            ToolUpgradeLogger.info("mapServerVersion中已获取到" + serverName + "版本数据,不再重复查询:" + serviceVersion);
            return serviceVersion;
        }


        try {
            ToolUpgradeLogger.info("开始查询E10数据库中版本信息:" + sql);
            // serverId is the id the caller found for running the SQL. Only the first name per
            // rebuild that misses the cache triggers a read, and later names are answered from
            // that read's rows.
            rs.executeSqlNew(serverId, sql, true);
            while (rs.next()) {
                String single_service_name = Util.null2String(rs.getString("single_service_name"));
                String version = Util.null2String(rs.getString("single_service_version"));
                List<String> versionList = new ArrayList<>();
                // Rows are grouped by name, and each row's version is appended to that name's
                // list. For rows (a,1.0),(a,1.2) the entry for a becomes [1.0, 1.2].
                if (null != mapServerVersion && mapServerVersion.size() > 0 && mapServerVersion.containsKey(single_service_name)) {
                    versionList = mapServerVersion.get(single_service_name);
                }
                versionList.add(version);
                mapServerVersion.put(single_service_name, versionList);
            }
            // Names that appear in no row fall through to null.
            if (null != mapServerVersion && mapServerVersion.size() > 0 && mapServerVersion.containsKey(serverName)) {
                String serviceVersion = VersionUtil.getMaxVersion(mapServerVersion.get(serverName));
                ToolUpgradeLogger.info("mapServerVersion:" + serverName + "版本数据:" + serviceVersion);
                return serviceVersion;
            }

        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("读取E10数据库中up_microserviceversion表中数据抛出异常:" + e.toString());

        }
        // Null, whether from a missing name or an exception, makes the caller try the local
        // database.
        return null;
    }


    /**
     * 从运维平台数据库中获取服务的最大版本
     *
     * @param serverName
     * @return
     */

    public static String getSingleMaxVersionByServerName(String serverName) {
        //执行运维平台数据库中版本查询

        String sql = "select single_service_version   from up_microserviceversion where   single_service_name=? and deleted =0";

        // Binds serverName as the single parameter and reads only rows whose deleted is 0.
        List<String> versionList = jdbcTemplate.queryForList(sql, new Object[]{serverName}, String.class);

        //如果集合为空,则返回无升级记录
        if (versionList.size() == 0) {
            // No rows gives a fixed text rather than null. Because it is not empty, the caller
            // stores it as that service's version.
            return "没有升级记录";
        }
        // The list is non-empty here, so the version is chosen from the stored versions with
        // VersionUtil.getMaxVersion.
        String serviceVersion = VersionUtil.getMaxVersion(versionList);
        return serviceVersion;

    }

}
