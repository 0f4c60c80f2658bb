package weaver.monitor.rule.common.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Database types of the managed system: dbName (as forms and settings spell it), orgindbType (the
 * real type), dbtype (the family whose sql scripts apply) and the JDBC driver.
 */
public enum DBTypeEnum {
    ORACLE("oracle", "Oracle", "ORACLE", "oracle.jdbc.driver.OracleDriver"),
    SQLSERVER("sqlserver", "SQLServer", "SQLSERVER", "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    MYSQL("mysql", "Mysql", "MYSQL", "com.mysql.cj.jdbc.Driver"),
    DB2("db2", "DB2", "DB2", ""),
    DM("dm", "DM", "ORACLE", "dm.jdbc.driver.DmDriver"),
    ST("st", "ST", "ORACLE", "com.oscar.Driver"),
    JC("jc", "JC", "ORACLE", ""),
    GS("gs", "GS", "ORACLE", ""),
    OB("ob", "OB", "MYSQL", "com.alipay.oceanbase.jdbc.Driver"),
    OBORACLE("oboracle", "OBORACLE", "ORACLE", "com.alipay.oceanbase.jdbc.Driver"),
    NT("nt", "NT", "MYSQL", ""),
    GOLDENDB("goldendb", "GOLDENDB", "MYSQL", "com.mysql.cj.jdbc.Driver"),
    PG("pg", "PG", "POSTGRESQL", "org.postgresql.Driver"),
    HG("hg", "HG", "POSTGRESQL", ""),
    OG("og", "OG", "POSTGRESQL", "org.opengauss.Driver"),
    OGORACLE("ogoracle", "OGORACLE", "POSTGRESQL", "org.opengauss.Driver"),
    POSTGRESQL("postgresql", "PostgreSQL", "POSTGRESQL", "org.postgresql.Driver");

    private final String dbName;
    private final String orgindbType;
    private final String dbType;
    private final String driver;

    DBTypeEnum(String dbName, String orgindbType, String dbType, String driver) {
        this.dbName = dbName;
        this.orgindbType = orgindbType;
        this.dbType = dbType;
        this.driver = driver;
    }

    public String dbName() {
        return dbName;
    }

    public String orgindbType() {
        return orgindbType;
    }

    public String dbtype() {
        return dbType;
    }

    public String driver() {
        return driver;
    }

    /**
     * dbName to orgindbType, in declaration order.
     */
    public static LinkedHashMap<String, String> getDbTypeEnumMap() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (DBTypeEnum e : values()) {
            map.put(e.dbName, e.orgindbType);
        }
        return map;
    }

    /**
     * By constant name, ignoring case; null when unknown.
     */
    public static DBTypeEnum typeOf(String name) {
        for (DBTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * By dbName or orgindbType, ignoring case; null when unknown.
     */
    public static DBTypeEnum nameOf(String name) {
        for (DBTypeEnum e : values()) {
            if (e.dbName.equalsIgnoreCase(name) || e.orgindbType.equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    private static DBTypeEnum find(String type) {
        DBTypeEnum e = typeOf(type);
        return e != null ? e : nameOf(type);
    }

    /**
     * The line that ends a statement in the sql scripts of that type: "/" for the oracle family,
     * "GO" for sqlserver, ";" otherwise.
     */
    public static String getScriptbreak(String type) {
        DBTypeEnum e = find(type);
        if (e == null) {
            return ";";
        }
        switch (e.dbType) {
            case "ORACLE":
                return "/";
            case "SQLSERVER":
                return "GO";
            default:
                return ";";
        }
    }

    /**
     * Error texts that a script run may pass over for that type: the object it creates is already
     * there.
     */
    public static List<String> getIgnoreError(String type) {
        DBTypeEnum e = find(type);
        List<String> rs = new ArrayList<>();
        if (e == null) {
            return rs;
        }
        switch (e.dbType) {
            case "ORACLE":
                rs.addAll(Arrays.asList("ORA-00955", "ORA-01430", "ORA-00001", "ORA-02260", "ORA-01408"));
                break;
            case "SQLSERVER":
                rs.addAll(Arrays.asList("There is already an object named", "already has a primary key", "Column names in each table must be unique"));
                break;
            case "MYSQL":
                rs.addAll(Arrays.asList("already exists", "Duplicate column name", "Duplicate key name", "Duplicate entry"));
                break;
            default:
                rs.addAll(Arrays.asList("already exists", "duplicate key"));
        }
        return rs;
    }

    public static Map<String, String> getUrlAndDriver(String type, String ip, String port, String dbName, String instance) {
        DBTypeEnum e = find(type);
        return e == null ? null : getUrlAndDriver(e, ip, port, dbName, instance);
    }

    /**
     * url, driver and dbtype (the dbName) of a connection. dbName names the database (mysql family,
     * sqlserver, postgres family) or the schema user (oracle family); instance is the oracle
     * service name or the database of shentong.
     */
    public static Map<String, String> getUrlAndDriver(DBTypeEnum e, String ip, String port, String dbName, String instance) {
        String hp = ip + ":" + port;
        String url;
        switch (e) {
            case ORACLE:
            case OBORACLE:
                url = "jdbc:oracle:thin:@" + hp + "/" + instance;
                break;
            case SQLSERVER:
                url = "jdbc:sqlserver://" + hp + ";DatabaseName=" + dbName;
                break;
            case MYSQL:
            case NT:
            case GOLDENDB:
                url = "jdbc:mysql://" + hp + "/" + dbName + "?characterEncoding=utf8&useSSL=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true";
                break;
            case OB:
                url = "jdbc:oceanbase://" + hp + "/" + dbName + "?characterEncoding=utf8&useSSL=false";
                break;
            case DM:
                url = "jdbc:dm://" + hp + (dbName == null ? "" : "?schema=" + dbName);
                break;
            case ST:
                url = "jdbc:oscar://" + hp + "/" + instance;
                break;
            case OG:
            case OGORACLE:
                url = "jdbc:opengauss://" + hp + "/" + dbName;
                break;
            case PG:
            case HG:
            case POSTGRESQL:
                url = "jdbc:postgresql://" + hp + "/" + dbName;
                break;
            default:
                return null;
        }
        Map<String, String> rs = new HashMap<>();
        rs.put("url", url);
        rs.put("driver", e.driver);
        rs.put("dbtype", e.dbName);
        return rs;
    }

    public static String getDriver(String type) {
        DBTypeEnum e = find(type);
        return e == null ? null : e.driver;
    }

    /**
     * The query that checks a pooled connection.
     */
    public static String getValidationQuery(String type) {
        DBTypeEnum e = find(type);
        return e != null && "ORACLE".equals(e.dbType) ? "select 1 from dual" : "select 1";
    }

    /**
     * How a column line of a create-table script of that type begins (its quoted name).
     */
    public static String columStart(String type) {
        DBTypeEnum e = find(type);
        if (e == null) {
            return "\"";
        }
        switch (e.dbType) {
            case "MYSQL":
                return "`";
            case "SQLSERVER":
                return "[";
            default:
                return "\"";
        }
    }

    /**
     * Whom to ask about a database check that failed: the administrator of that database.
     */
    public static String getDirector(String type) {
        DBTypeEnum e = find(type);
        return (e == null ? String.valueOf(type) : e.orgindbType) + "数据库管理员";
    }
}
