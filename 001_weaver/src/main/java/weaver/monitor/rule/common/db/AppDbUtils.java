/*
 * Derives connection facts from JDBC-style URL strings: host IP, host name, port, database name,
 * and a database type or driver class. getDbIp first looks for a dotted IPv4 literal, and
 * otherwise resolves the host name that getDbDomainName cuts out of the URL for the given database
 * type. The port helpers then take that IP and read the text that follows it. The type strings
 * returned by getType are the ones getDbDomainName and getDbName compare against, so callers pass
 * them through unchanged. Depending on the method, parsing failures come back as an empty string,
 * -1, null or an exception.
 */
package weaver.monitor.rule.common.db;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;

public class AppDbUtils {

    private final static Logger logger = Logger.getLogger(AppDbService.class);
    /**
     * mysql类型数据库
     */
    public static final String DB_TYPE_MYSQL = "mysql";
    /**
     * sqlserver类型数据库
     */
    public final static String DB_TYPE_SQLSERVER = "sqlserver";
    /**
     * oracle类型数据库
     */
    public final static String DB_TYPE_ORACLE = "oracle";


    public final static String DB_TYPE_PG = "PG";
    public final static String DB_TYPE_DM = "DM";
    public final static String DB_TYPE_ST = "ST";
    public final static String DB_TYPE_MONGODB = "mongodb";

    public final static String DRIVER_SQL_SERVER_DEFAULT = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    public final static String DRIVER_ORACLE_DEFAULT = "oracle.jdbc.OracleDriver";
    public static final String DRIVER_MYSQL_DEFAULT = "com.mysql.jdbc.Driver";
    public static final String DRIVER_MYSQL_1 = "com.mysql.cj.jdbc.Driver";
    public static final String DRIVER_MYSQL_2 = "com.p6spy.engine.spy.P6SpyDriver";



    public static String getDbIp(String url, String dbType) {
        if (StringUtils.isBlank(url)) {
            return "";
        }

        Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            // url中的ip
            return matcher.group(0);
        } else {
            String domainName = "";
            // 截取域名
            domainName = getDbDomainName(url,dbType);
            // 解析域名得到ip
            if (StringUtils.isNotBlank(domainName)) {
                try {
                    // This performs a name lookup, so the call can wait on the resolver.
                    InetAddress address = InetAddress.getByName(domainName);
                    String ip = address.getHostAddress().toString();
                    return ip;
                } catch (UnknownHostException e) {
                    logger.error("域名[" + domainName + "]解析ip失败", e);
                    return "";
                }
            } else {
                return "";
            }
        }

    }
    public static String getDbDomainName(String url, String dbType) {
        // 查看url中是否已包含ip
        Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
        Matcher matcher = pattern.matcher(url);
        // An IP literal means there is no host name to resolve; getDbIp relies on the same check
        // to reach this method only without one.
        if (matcher.find()) {
            // url中的ip
            return "";
        }
        String domainName = "";
        try {
            if (DB_TYPE_SQLSERVER.equals(dbType)) {
                int domainBegin = "jdbc:sqlserver://".length();
                int dbNameBegin = StringUtils.lastIndexOf(url, ":");
                domainName = url.substring(domainBegin, dbNameBegin);
            } else if (DB_TYPE_ORACLE.equals(dbType)) {
                // Descriptor form: each "host" key, matched in any case, is read up to its closing
                // ")" and the text after "=" is kept, e.g. "(HOST=a.example)" yields "a.example";
                // only the first one is returned.
                if (StringUtils.containsIgnoreCase(url, "DESCRIPTION")) {
                    // 如果是高可用oracle
                    List<String> domainList = new ArrayList<>();
                    int hostBegin = 0;
                    int hostEnd = 0;
                    do {
                        hostBegin = StringUtils.indexOfIgnoreCase(url, "host", hostBegin);
                        if (hostBegin >= 0) {
                            hostEnd = url.indexOf(")", hostBegin);
                            String host = url.substring(hostBegin, hostEnd);
                            // Moving the search start to the ")" makes the next search look past
                            // this entry, so the loop ends once no further "host" is found.
                            hostBegin = hostEnd;
                            String domainTemp = host.split("=")[1].trim();
                            domainList.add(domainTemp);
                        }
                    } while (hostBegin >= 0 && hostEnd >= 0);
                    if (!domainList.isEmpty()) {
                        // 将第一个ip作为[ecology]数据源的ip
                        domainName = domainList.get(0);
                    }
                    return domainName;
                }

                // Thin form "jdbc:oracle:thin:@db.host:1521/orcl": the text between "@" and the
                // last "/" is "db.host:1521", and the port is then cut off to give "db.host"; for
                // "@//db.host:1521/orcl" the slashes are removed first.
                int begin = url.indexOf("@");
                int end = url.lastIndexOf("/");
                if (end > begin + 1) {
                    // 基础域名部分 去掉双斜杠及以后的部分
                    domainName = url.substring(begin + 1, end).replace("/", "").replace("\\", "");
                    int portBegin = domainName.indexOf(":");
                    if (portBegin >= 0) {
                        domainName = domainName.substring(0, portBegin);
                    }
                }
            } else if (DB_TYPE_MYSQL.equals(dbType)) {
                //截取双斜杠到下一个冒号内容
                int domainBegin = "jdbc:mysql://".length();
                int dbNameBegin = StringUtils.lastIndexOf(url, ":");
                domainName = url.substring(domainBegin, dbNameBegin);
            }else if (DB_TYPE_MONGODB.equals(dbType)){
                //截取mongodb:// 到2个冒号前的字符
                int domainBegin = DB_TYPE_MONGODB.length() + 3;
                int dbNameBegin = StringUtils.lastIndexOf(url, ":");
                domainName = url.substring(domainBegin, dbNameBegin);
            }

        } catch (Exception e) {
            // Any index error from the cuts above lands here, and the method returns whatever
            // domainName held, normally "".
            logger.error("截取数据库域名失败", e);
        }
        return domainName;
    }


    /**
     * 根据连接获取数据库类型
     *
     * @param driver：数据库驱动
     * @return
     */
    public static String getType(String driver) {
        // The three MySQL driver classes, including the P6Spy wrapper, map to "mysql", and the
        // Oracle and SQL Server drivers map to their types; any other driver gives null.
        switch (driver) {
            case DRIVER_MYSQL_DEFAULT:
            case DRIVER_MYSQL_1:
            case DRIVER_MYSQL_2:
                return DB_TYPE_MYSQL;
            case DRIVER_ORACLE_DEFAULT:
                return DB_TYPE_ORACLE;
            case DRIVER_SQL_SERVER_DEFAULT:
                return DB_TYPE_SQLSERVER;
            default:
                return null;
        }

    }

    /**
     * 根据连接获取数据库端口
     *
     * @param url：数据库连接
     * @param ip:数据库ip
     * @return
     */
    public static int getDbPort(String url, String ip) {
        String afterIp = url.substring(url.indexOf(ip) + ip.length());
        if (afterIp.startsWith(":")) {
            // 除了ip部分外，剩余部分是以:开头的，部分url存在这种情况
            return Integer.parseInt(afterIp.substring(1, afterIp.indexOf("/")));
        } else {
            return -1;
        }
    }
    public static int getDbPortForDm(String url, String ip) {
        String afterIp = url.substring(url.indexOf(ip) + ip.length());
        if (afterIp.startsWith(":")) {
            // 除了ip部分外，剩余部分是以:开头的，部分url存在这种情况
            String[] split = afterIp.split(":");
            return Integer.parseInt(split[1]);
        } else {
            return -1;
        }
    }
    /**
     * This works like getDbPort, but the port ends at ";", e.g. ":1433;databaseName=x" gives 1433.
     */
    public static int getDbPortForSqlServer(String url, String ip) {
        String afterIp = url.substring(url.indexOf(ip) + ip.length());
        if (afterIp.startsWith(":")) {
            // 除了ip部分外，剩余部分是以:开头的，部分url存在这种情况
            return Integer.parseInt(afterIp.substring(1, afterIp.indexOf(";")));
        } else {
            return -1;
        }
    }

    /**
     * 根据连接获取数据库名称
     *
     * @param url：数据库连接
     * @param type:数据库类型
     * @return
     */
    public static String getDbName(String url, String type) {
        if (type.equals(DB_TYPE_MYSQL)) {
            String urlWithoutQuery = url.split("\\u003F")[0];
            return urlWithoutQuery.substring(urlWithoutQuery.lastIndexOf("/") + 1);
        } else if (type.equals(DB_TYPE_SQLSERVER)) {
            // Segments after the first ";" are scanned as key=value pairs, and a "databaseName" or
            // "database" key in any case wins, e.g. ";databaseName=ecology" returns "ecology".
            // Splitting with limit 2 keeps any "=" inside the value.
            String[] parts = url.split(";");
            for (int i = 1; i < parts.length; i++) {
                String[] kv = parts[i].split("=", 2);
                if (kv.length == 2 && (kv[0].trim().equalsIgnoreCase("databaseName")
                        || kv[0].trim().equalsIgnoreCase("database"))) {
                    return kv[1].trim();
                }
            }
            // When no such key exists, the last path segment is used, as for MySQL.
            String urlWithoutQuery = url.split("\\u003F")[0];
            return urlWithoutQuery.substring(urlWithoutQuery.lastIndexOf("/") + 1);
        }
        // Types other than mysql and sqlserver give null.
        return null;
    }



    /**
     * 根据连接获取驱动
     *
     * @param url：数据库连接
     * @return
     */
    public static String getDriver(String url) {

        // Only the plain and P6Spy MySQL URL prefixes are recognised, and every other URL gives
        // null; getType maps both results to "mysql".
        if(url.startsWith("jdbc:mysql:")) {
            return DRIVER_MYSQL_DEFAULT;
        }
        else if(url.startsWith("jdbc:p6spy:mysql:")) {
            return DRIVER_MYSQL_2;
        }
         else {
            return null;
        }
    }
}
