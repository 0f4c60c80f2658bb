/*
 * Holds a fixed table of database kinds, each with a lowercase key, a display name and the dialect
 * family it is grouped under. The static lookups read the separate DBTypeEnum rather than these
 * constants: one builds an ordered key-to-name map, one resolves a constant by its upper-cased
 * name and one by a case-insensitive key. getScriptbreak returns the script delimiter for a given
 * key.
 */
package weaver.monitor.rule.common.commondetect.constant.transform;

import java.util.LinkedHashMap;

import weaver.monitor.rule.common.constant.DBTypeEnum;

/** 数据库类型 */
public enum DetDBTypeEnum {
    ORACLE("oracle", "Oracle", "ORACLE"),
    SQLSERVER("sqlserver", "SQLServer", "SQLSERVER"),
    MYSQL("mysql", "Mysql", "MYSQL"),
    DB2("db2", "DB2", "DB2"),
    /**
     * The third argument is the dialect family, which several keys share: dm, st, jc and gs fall
     * under ORACLE, and ob and nt under MYSQL.
     */
    DM("dm", "DM", "ORACLE"),
    ST("st", "ST", "ORACLE"),
    JC("jc", "JC", "ORACLE"),
    GS("gs", "GS", "ORACLE"),
    OB("ob", "OB", "MYSQL"),
    NT("nt", "NT", "MYSQL"),
    PG("pg", "PG", "POSTGRESQL"),
    HG("hg", "HG", "POSTGRESQL"),
    OG("og", "OG", "POSTGRESQL"),
    OGORACLE("ogoracle", "OGORACLE", "POSTGRESQL");

    private String dbName;
    private String orgindbType;
    private String dbType;

    /**
     * Iterates DBTypeEnum in declaration order, so the LinkedHashMap keeps that order; a repeated
     * key would keep its first position but take the later value.
     */
    public static LinkedHashMap<String, String> getDbTypeEnumMap() {
        LinkedHashMap<String, String> dbTypeEnumMap = new LinkedHashMap<>();
        for (DBTypeEnum dbTypeEnum : DBTypeEnum.values()) {
            dbTypeEnumMap.put(dbTypeEnum.dbName(), dbTypeEnum.orgindbType());
        }
        return dbTypeEnumMap;
    }

    public static DBTypeEnum typeOf(String orgindbTypeStr) {
        DBTypeEnum dbTypeEnum = null;
        try {
            // Upper-cases the input so "mysql" finds MYSQL; an unknown name or a null input throws
            // inside the try, is printed, and yields null.
            dbTypeEnum = DBTypeEnum.valueOf(orgindbTypeStr.toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dbTypeEnum;
    }

    public static DBTypeEnum nameOf(String dbName) {
        DBTypeEnum[] enumList = DBTypeEnum.values();
        for (DBTypeEnum enumInstance : enumList) {
            // Matching ignores case; when nothing matches, including a null argument, the loop
            // ends and null is returned.
            if (enumInstance.dbName().equalsIgnoreCase(dbName)) {
                return enumInstance;
            }
        }
        return null;
    }

    DetDBTypeEnum(final String dbName, final String orgindbType, final String dbType) {

        this.dbName = dbName;
        this.dbType = dbType;
        this.orgindbType = orgindbType;
    }

    public static String getScriptbreak(String dbtype) {
        // A null argument throws here. The input is trimmed and lower-cased, so " SQLServer "
        // becomes "sqlserver" and returns "GO"; db2 and mysql give ";", and every other key, pg
        // included, gets "/".
        String orgindbtype = dbtype.toLowerCase().trim();
        String scriptbreak = "";
        boolean isoracle = orgindbtype.equals("oracle") || "jc".equals(orgindbtype) || "gs".equals(orgindbtype);
        boolean isdb2 = orgindbtype.equals("db2");
        boolean ismysql = orgindbtype.equals("mysql");
        boolean isdm = orgindbtype.equals("dm");
        boolean isst = orgindbtype.equals("st");
        boolean issqlserver = orgindbtype.equals("sqlserver");
        if (isoracle) {
            scriptbreak = "/";
        } else if (isdb2) {
            scriptbreak = ";";
        } else if (ismysql) {
            scriptbreak = ";";
        } else if (isdm) {
            scriptbreak = "/";
        } else if (isst) {
            scriptbreak = "/";
        } else if (issqlserver) {
            scriptbreak = "GO";
        } else {
            scriptbreak = "/";
        }
        return scriptbreak;
    }

    public String dbtype() {
        return dbType;
    }

    public String orgindbType() {
        return orgindbType;
    }

    public String dbName() {
        return dbName;
    }
}
