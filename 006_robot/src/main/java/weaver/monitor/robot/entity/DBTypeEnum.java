package weaver.monitor.robot.entity;

import java.util.LinkedHashMap;

public enum DBTypeEnum {

    /*
        数据库类型
     */
    ORACLE("oracle","Oracle", "ORACLE","oracle.jdbc.driver.OracleDriver"),
    SQLSERVER("sqlserver","SQLServer", "SQLSERVER","com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    MYSQL("mysql","Mysql", "MYSQL","com.mysql.cj.jdbc.Driver"),
    DB2("db2","DB2", "DB2",""),
    /**
     * Several databases share one dbType family: DM, ST, JC, GS and OBORACLE fall under ORACLE, OB
     * and NT under MYSQL, and OGORACLE under POSTGRESQL.
     */
    DM("dm","DM", "ORACLE","dm.jdbc.driver.DmDriver"),
    ST("st","ST", "ORACLE","com.oscar.Driver"),
    JC("jc","JC", "ORACLE",""),
    GS("gs","GS", "ORACLE",""),
    OB("ob","OB", "MYSQL","com.alipay.oceanbase.jdbc.Driver"),
    OBORACLE("oboracle","OBORACLE", "ORACLE","com.alipay.oceanbase.jdbc.Driver"),
    NT("nt","NT", "MYSQL",""),
    PG("pg","PG", "POSTGRESQL","org.postgresql.Driver"),
    HG("hg","HG", "POSTGRESQL",""),
    OG("og","OG", "POSTGRESQL","org.opengauss.Driver"),
    OGORACLE("ogoracle","OGORACLE", "POSTGRESQL","org.opengauss.Driver"),
    POSTGRE("postgre","Postgre", "POSTGRESQL","");
    
    private String dbName;
    /*
        实际的类型
     */
    private String orgindbType;
    
    /*
        归类后的数据库类型
     */
    private String dbType;


    private String driver;

    /**
     * Keys are dbName and values orgindbType, kept in declaration order; a new map is built on
     * each call.
     */
    public static LinkedHashMap<String, String> getDbTypeEnumMap(){
        LinkedHashMap<String, String> dbTypeEnumMap = new LinkedHashMap<>();
        for(DBTypeEnum dbTypeEnum:DBTypeEnum.values()){
            dbTypeEnumMap.put(dbTypeEnum.getDbName(), dbTypeEnum.getOrgindbType());
        }
        return dbTypeEnumMap;
    }

	/**
	 * Matches the constant name, not dbName, ignoring case. An unknown name or a null argument has
	 * its stack trace printed and returns null instead of throwing.
	 */
	public static DBTypeEnum typeOf(String orgindbTypeStr) {
		DBTypeEnum dbTypeEnum = null;
		try {
			dbTypeEnum = valueOf(orgindbTypeStr.toUpperCase());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dbTypeEnum;
	}
	
	/**
	 * Matches dbName ignoring case; returns null when nothing matches, including a null argument.
	 */
	public static DBTypeEnum nameOf(String dbName) {
		DBTypeEnum[] enumList = values();
		for (DBTypeEnum enumInstance : enumList) {
			if (enumInstance.getDbName().equalsIgnoreCase(dbName)) {
				return enumInstance;
			}
		}
		return null;
	}

    /**
     * Arguments come in the order dbName, orgindbType, dbType, driver; swapping the middle two
     * would quietly change both lookups and grouping.
     */
    DBTypeEnum(String dbName, String orgindbType, String dbType,String driver) {
        this.dbName = dbName;
        this.dbType = dbType;
        this.orgindbType = orgindbType;
        this.driver = driver;
    }
    
    public String getDbtype() {
        return dbType;
    }

    public String getOrgindbType() {
        return orgindbType;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDriver() {
        return driver;
    }
}
