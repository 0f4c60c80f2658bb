/*
 * Holds one SQL script tied to a SQL file, a server and a database, together with the result of
 * parsing its content. The constructor sets the identity, file, server, database and content
 * fields. fillParseSqlResult later adds the parsed type, target name, operation type, backup type
 * and parse status.
 */
package weaver.monitor.upgrade.domain;

public class Script {
    private String id;
    private String sqlfileId;//外键id
    private String serverId;
    private String sqlfilename;
    private String serverName;
    private String dbname;
    private String scriptContent;//sql脚本内容

    //根据sql脚本内容解析而来
    private String sqltype;
    private String sqlTargetName;
    private String operateType;
    private int baktype;
    private int parsestatus;

    /**
     * There is no no-arg constructor, so every instance starts with these seven values.
     */
    public Script(String id, String sqlfileId, String serverId, String sqlfilename, String serverName, String dbname, String scriptContent) {
        this.id = id;
        this.sqlfileId = sqlfileId;
        this.serverId = serverId;
        this.sqlfilename = sqlfilename;
        this.serverName = serverName;
        this.dbname = dbname;
        this.scriptContent = scriptContent;
    }

    /**
     * Overwrites all five parsed fields at once and returns this, so it can be chained right after
     * the constructor; until it is called, the Strings are null and the ints are 0.
     */
    public Script fillParseSqlResult(String sqltype, String sqlTargetName, String operateType, int baktype, int parsestatus) {
        this.sqltype = sqltype;
        this.sqlTargetName = sqlTargetName;
        this.operateType = operateType;
        this.baktype = baktype;
        this.parsestatus = parsestatus;
        return this;
    }

    /**
     * Replaces only the content; the parsed fields keep whatever fillParseSqlResult last stored.
     */
    public void setScriptContent(String scriptContent) {
        this.scriptContent = scriptContent;
    }

    public String getId() {
        return id;
    }

    public String getSqlfileId() {
        return sqlfileId;
    }

    public void setSqlfileId(String sqlfileId) {
        this.sqlfileId = sqlfileId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getDbname() {
        return dbname;
    }

    public int getParsestatus() {
        return parsestatus;
    }

    public String getSqlfilename() {
        return sqlfilename;
    }

    public int getBaktype() {
        return baktype;
    }

    public String getScriptContent() {
        return scriptContent;
    }

    public String getSqltype() {
        return sqltype;
    }

    public String getSqlTargetName() {
        return sqlTargetName;
    }

    public String getOperateType() {
        return operateType;
    }

    public String getServerId() {
        return serverId;
    }
}
