/*
 * Describes one supported database type as strings: a lookup name, the raw type stored in the
 * database, a display name, a type, a driver, a script break marker, a URL, a column start and a
 * validation query. Each field has a plain getter and setter, no defaults and no checks, so any
 * value not set is returned as null. No method here connects to a database or uses the values.
 */
package weaver.monitor.rule.common.ui.bean;

public class DbTypeInfo {

    /**
     * DS库名
     * 引用的key: drds,mysql,oracle,sqlserver
     */
    private String dbName;

    /**
     * 在数据库内存放的原始数据库类型
     */
    private String orgindbType;

    /**
     * 如sqlserver - 前置默认名
     */
    private String showName;

    //数据源类型,MySQL、Oracle,SQLServer
    private String dbType;

    //驱动
    private String driver;

    //分段
    private String scriptbreak;

    /**
     * Stored as given; nothing here fills in host, port or database name.
     */
    private String url;

    //列开始
    private String columStart;

    /**
     * Held only as text; this class never runs it.
     */
    private String validationQuery;

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /**
     * Returns the raw database type as stored, with no mapping to dbType or dbName.
     */
    public String getOrgindbType() {

        return orgindbType;
    }

    public void setOrgindbType(String orgindbType) {
        this.orgindbType = orgindbType;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * Returned exactly as set; nothing in this class splits a script by it.
     */
    public String getScriptbreak() {
        return scriptbreak;
    }

    public void setScriptbreak(String scriptbreak) {
        this.scriptbreak = scriptbreak;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getColumStart() {
        return columStart;
    }

    public void setColumStart(String columStart) {
        this.columStart = columStart;
    }

    public String getValidationQuery() {
        return validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }
}
