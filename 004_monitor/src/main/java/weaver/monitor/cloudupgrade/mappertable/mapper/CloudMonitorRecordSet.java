/*
 * Reads and deletes upgrade records through a Spring JdbcTemplate taken from the context when the
 * object is built. Most lookups read the micro_server table. A server name maps to its package
 * name with .war removed, its product name or its main_db value, and a package or product name
 * maps back to a server name. queryServerVersionByProjectName chains the server-to-package lookup
 * into a max(versionNo) query on cloudup_ecologyuplist. The two delete methods remove one version
 * row and one or two sqlfilename rows from cloud_up_sqlfileloginfo, either through CloudDBUtilsE10
 * for a given serverId or directly through the template.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.util.SpringContextUtil;

@Component
public class CloudMonitorRecordSet {
    /**
     * Fetched from the Spring context when the object is built, not injected. Every method here
     * uses it except delRecordFromServer, which goes through CloudDBUtilsE10.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Ends in projectName= so that a value can be appended; this class appends a ? placeholder and
     * binds the project name. max() returns one row even when nothing matches, with versionNo
     * null.
     */
    public static String SERVER_VERSION_SQL = "select max(versionNo) as versionNo from cloudup_ecologyuplist where projectName=";
    /**
     * Only rows with deleted='0' are read.
     */
    private static String QUERY_PACKAGE_SERVERNAME = "select  package_name,server_name from micro_server where deleted='0'";

    /**
     * 根据服务名获取项目名，查询该项目最后一次升级的版本号
     */
    public String queryServerVersionByProjectName(String serverName) {
        String projectName = "";
        // Any name containing weapp-build or e10-front maps to the shared weapp-build project
        // without a micro_server lookup. For example, e10-front-x gives weapp-build.
        if (serverName.contains("weapp-build") || serverName.contains("e10-front")) {//前端配置
            projectName = "weapp-build";
        } else {
            // The lookup falls back to serverName itself when no .war package is found. This
            // branch is reached only for an empty serverName or a package name of exactly .war.
            projectName = getPackageNameByServerName(serverName);
            if (null == projectName || projectName.length() < 1) {
                CloudUpgradeLogger.info("无法通过服务名" + serverName + "///获取项目名：" + projectName + "/////queryServerVersionByProjectName方法");
                return null;
            }
        }
        String sql = SERVER_VERSION_SQL + "?";
        List<Map<String, Object>> versionList = jdbcTemplate.queryForList(sql, projectName);
        if (versionList.size() > 0) {
            Map<String, Object> versionMap = versionList.get(0);
            // The cast expects a string column. A null versionNo, which is what max() gives when
            // no rows match, falls through to return null.
            String version = (String) versionMap.get("versionNo");
            if (null != version && version.length() > 0) {
                return version;
            }
        }

        return null;
    }

    /**
     * 获取server_name,package_name数据
     */
    public Map<String, String> acquirePackageServerName() {
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(QUERY_PACKAGE_SERVERNAME);
        Map<String, String> packNameAndServerNameMap = new HashMap<String, String>();

        if (null != mapList && mapList.size() > 0) {
            for (int i = 0; i < mapList.size(); i++) {
                Map<String, Object> nameMap = mapList.get(i);
                if (null != nameMap && nameMap.size() > 0) {
                    // String concatenation turns a null column into the text null, so the null
                    // checks below always pass and only empty values are skipped.
                    String packageName = nameMap.get("package_name") + "";
                    String serverName = nameMap.get("server_name") + "";
                    if (null != serverName && null != packageName && serverName.length() > 0 && packageName.length() > 0) {
                        // Every .war occurrence is removed from the key, so app.war becomes app. A
                        // later row with the same stripped package name overwrites the earlier
                        // server name.
                        if (packageName.contains(".war")) {
                            packageName = packageName.replace(".war", "");
                        }
                        packNameAndServerNameMap.put(packageName, serverName);
                    }
                }
            }
            // Null is returned when micro_server has no live rows. A non-empty result can still
            // give an empty map if every row is skipped.
            return packNameAndServerNameMap;
        }
        return null;
    }


    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    /**
     * e10服务端删除版本升级记录
     */
    public boolean delRecordFromServer(String serverId, String up_sql_name, String ver_sql_name, String version, String projectName_tableField) {
        // up_sql_name must split on underscores into exactly four parts, and the second part must
        // be longer than one character; a_proj_1_x gives proj. That part only gates the deletes:
        // the version row is matched by projectName_tableField.
        if (up_sql_name.length() > 1 && version.length() > 0) {
            String projectName = "";
            String[] projectArr = up_sql_name.split("_");
            if (projectArr.length == 4) {
                projectName = projectArr[1];
                if (projectName.length() > 1) {
                    String deleteVersionSql = " delete from cloudup_ecologyuplist where projectName=? and versionNo =?";
                    String deleteSqlFileloginfoSql = " delete from cloud_up_sqlfileloginfo where sqlfilename=?";
                    CloudDBUtilsE10 dbUtilsE10 = new CloudDBUtilsE10();
                    // i records which statement is running, for the error log: 1 for the version
                    // delete, 2 for the up_sql_name delete and 3 for the optional ver_sql_name
                    // delete.
                    int i = 1;
                    try {
                        // Each statement goes to CloudDBUtilsE10 for serverId, with the bind
                        // values after the SQL. An exception at any step skips the remaining
                        // deletes and returns false.
                        dbUtilsE10.executeSqlNew(serverId, deleteVersionSql, false, projectName_tableField, version);
                        CloudUpgradeLogger.info(deleteVersionSql + "执行完成");
                        i++;
                        dbUtilsE10.executeSqlNew(serverId, deleteSqlFileloginfoSql, false, up_sql_name);
                        CloudUpgradeLogger.info(deleteSqlFileloginfoSql + "执行完成");
                        i++;
                        //判断是否进行两个脚本升级
                        if (ver_sql_name.length() > 0) {
                            String delSql = " delete from cloud_up_sqlfileloginfo where sqlfilename=?";
                            dbUtilsE10.executeSqlNew(serverId, delSql, false, ver_sql_name);
                            CloudUpgradeLogger.info(delSql + "执行完成");
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        CloudUpgradeLogger.info("---删除版本号脚本报错 ,执行第" + i + "个脚本时报的错");
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * cloude服务端删除版本升级表数据
     */
    public boolean deleteUpgradeRecord(String version, String up_sql_name, String ver_sql_name, String projectName_tableField) {
        // Uses the same name check, statements and order as delRecordFromServer, but runs them
        // through this class's own JdbcTemplate.
        if (up_sql_name.length() > 1 && version.length() > 0) {
            String projectName = "";
            String[] projectArr = up_sql_name.split("_");
            if (projectArr.length == 4) {
                projectName = projectArr[1];
                if (projectName.length() > 1) {
                    String deleteVersionSql = " delete from cloudup_ecologyuplist where projectName=? and versionNo =?";
                    String deleteSqlFileloginfoSql = " delete from cloud_up_sqlfileloginfo where sqlfilename=?";
                    int i = 1;
                    try {
                        // A failure at any step skips the rest, logs the step number held in i and
                        // returns false.
                        jdbcTemplate.update(deleteVersionSql, projectName_tableField, version);
                        i++;
                        CloudUpgradeLogger.info(deleteVersionSql + "deleteVersionSql执行完成");
                        jdbcTemplate.update(deleteSqlFileloginfoSql, up_sql_name);
                        i++;
                        CloudUpgradeLogger.info(deleteSqlFileloginfoSql + "deleteSqlFileloginfoSql执行完成");
                        //判断是否进行两个脚本升级
                        if (ver_sql_name.length() > 0) {
                            String delSql = " delete from cloud_up_sqlfileloginfo where sqlfilename=?";
                            jdbcTemplate.update(delSql, ver_sql_name);
                            i++;
                            CloudUpgradeLogger.info(delSql + "delSql执行完成");
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        CloudUpgradeLogger.info("---删除版本号脚本报错 ,执行第" + i + "个脚本时报的错");
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 根据传入的服务名称查找主库是一个还是一库
     *
     */
    public String getMainDbByServerName(String serverName) {
        try {
            String sql = "select product_name,main_db from micro_server where server_name= ? ";
            // Only the first row is used if several rows share the server name; the query sets no
            // order.
            List<Map<String, Object>> packageNameList = jdbcTemplate.queryForList(sql, serverName.toString());

            if (null == packageNameList || packageNameList.size() <= 0) {
                return null;
            }
            Map<String, Object> mapMicro = packageNameList.get(0);
            if (null == mapMicro || mapMicro.size() <= 0) {
                return null;
            }
            //一库一套还是别的
            String main_db = mapMicro.get("main_db") == null ? null : mapMicro.get("main_db") + "";
            CloudUpgradeLogger.info("---通过服务名获取包名，服务名:" + serverName + "///main_db:" + main_db);
            if (null == main_db || main_db.length() <= 0) {
                return null;
            }
            return main_db;
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("根据服务名获取getMainDB----");
            return null;
        }
    }


    /**
     * 根据服务名获取产品名称
     */
    public String getProductByServerName(String serverName) {
        try {
            String sql = "select product_name,main_db from micro_server where server_name= ? ";
            List<Map<String, Object>> packageNameList = jdbcTemplate.queryForList(sql, serverName.toString());

            if (null == packageNameList || packageNameList.size() <= 0) {
                // Falls back to the given serverName when there is no row, the value is empty or
                // an exception occurs. A non-null input therefore always yields a non-null name.
                return serverName;
            }
            Map<String, Object> mapMicro = packageNameList.get(0);
            if (null == mapMicro || mapMicro.size() <= 0) {
                return serverName;
            }
            // A null product_name becomes the text null, which passes the check below and is
            // returned.
            String product_name = mapMicro.get("product_name") + "";
            CloudUpgradeLogger.info("---通过服务名获取包名，服务名:" + serverName + "///product_name为:" + product_name);
            if (null == product_name || product_name.length() <= 0) {
                return serverName;
            }
            return product_name;
        } catch (Exception e) {
            CloudUpgradeLogger.info("根据服务名获取包名失败getPackageNameByServerName方法");
            e.printStackTrace();
            return serverName;
        }
    }

    /**
     * 根据包名获取服务名称
     */
    public String getServerNameByPackageName(String packageName) {
        String sql = "select server_name from micro_server where package_name=? ";
        try {
            // Matches the stored package_name exactly, including any .war suffix. Returns null for
            // no row, an empty value or an exception.
            List<Map<String, Object>> packageNameList = jdbcTemplate.queryForList(sql, packageName.toString());
            if (null == packageNameList || packageNameList.size() <= 0) {
                return null;
            }
            Map<String, Object> mapMicro = packageNameList.get(0);
            if (null == mapMicro || mapMicro.size() <= 0) {
                return null;
            }
            String server_name = mapMicro.get("server_name") + "";
            CloudUpgradeLogger.info("---根据包名获取服务名，服务名:" + server_name + "///包名为:" + packageName);
            if (null == server_name || server_name.length() <= 0) {
                return null;
            }
            return server_name;
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("--根据包名获取服务名异常");
            return null;
        }
    }


    /**
     * 根据产品名获取服务名
     */
    public String getServerNameByProductName(String productName) {
        String sql = "select server_name,package_name from micro_server where product_name=? ";
        try {
            // Several services can share one product name. Only the first returned row is used,
            // and the query sets no order.
            List<Map<String, Object>> packageNameList = jdbcTemplate.queryForList(sql, productName.toString());
            if (null == packageNameList || packageNameList.size() <= 0) {
                return null;
            }
            Map<String, Object> mapMicro = packageNameList.get(0);
            if (null == mapMicro || mapMicro.size() <= 0) {
                return null;
            }
            String server_name = mapMicro.get("server_name") + "";
            CloudUpgradeLogger.info("---通过服务名获取包名，服务名:" + server_name + "///包名为:" + productName);
            if (null == server_name || server_name.length() <= 0) {
                return null;
            }
            return server_name;
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("--通过productName获取服务名失败");
            return null;
        }
    }


    /**
     * 根据服务名获取包名
     */
    public String getPackageNameByServerName(String serverName) {
        try {
            // 1.获取包名
            String sql = "select package_name,main_db from micro_server where server_name= ? ";
            List<Map<String, Object>> packageNameList = jdbcTemplate.queryForList(sql, serverName.toString());

            if (null == packageNameList || packageNameList.size() <= 0) {
                return serverName;
            }
            Map<String, Object> mapMicro = packageNameList.get(0);
            if (null == mapMicro || mapMicro.size() <= 0) {
                return serverName;
            }
            String package_name = mapMicro.get("package_name") + "";
            CloudUpgradeLogger.info("---通过服务名获取包名，服务名:" + serverName + "///包名为:" + package_name);
            // A package name without .war is treated as unusable and the server name is returned
            // instead. For example, svc.war gives svc, but svc.jar gives the server name.
            if (null == package_name || package_name.length() <= 0 || !package_name.contains(".war")) {
                return serverName;
            }
            return package_name.replace(".war", "");
        } catch (Exception e) {
            CloudUpgradeLogger.info("根据服务名获取包名失败getPackageNameByServerName方法");
            e.printStackTrace();
            return serverName;
        }
    }


}
