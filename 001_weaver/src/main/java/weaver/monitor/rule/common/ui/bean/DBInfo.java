/*
 * Links the name of a database before a merge to its merged name and to a name shown to users, and
 * records the service it belongs to. All four are strings with no defaults or checks.
 */
package weaver.monitor.rule.common.ui.bean;

public class DBInfo {

    /**
     * 合并前数据库名称。 去掉V9_logdb,V9_doc的 V9_------每个库唯一
     */
    private String oldName;

    /**
     * eg, 043545542693%34972
     * 前面是合并后数据库名称-实际的数据库名
     */
    private String mergeName;

    /**
     * 开放给用户，定义的库名称 eg:mssql1
     */
    private String finalName;

    /**
     * Null until set; nothing here ties it to the three name fields.
     */
    private String serviceName;


    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    /**
     * Returns the combined merge value as stored; this class does not split it into its parts.
     */
    public String getMergeName() {
        return mergeName;
    }

    public void setMergeName(String mergeName) {
        this.mergeName = mergeName;
    }

    public String getFinalName() {
        return finalName;
    }

    public void setFinalName(String finalName) {
        this.finalName = finalName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
