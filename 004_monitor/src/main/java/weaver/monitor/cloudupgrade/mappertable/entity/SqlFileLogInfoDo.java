/*
 * Carries the same six fields as SqlFileLogInfo: server id, server name, SQL file name, time
 * spent, run time and destLocation. Unlike SqlFileLogInfo, it has no builder, so it is filled only
 * through its setters. Neither class defines a conversion to the other.
 */
package weaver.monitor.cloudupgrade.mappertable.entity;

public class SqlFileLogInfoDo {

    private String serverId;//服务id

    private String serverName;//服务名

    private String sqlFileName;//执行sql文件名

    /**
     * This is a boxed Long, so it may be null and must be checked before it is unboxed.
     */
    private Long expendTime;//本次执行花费时间

    private String execTime;//本次执行sql的时间

    private String destLocation;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getSqlFileName() {
        return sqlFileName;
    }

    public void setSqlFileName(String sqlFileName) {
        this.sqlFileName = sqlFileName;
    }

    public Long getExpendTime() {
        return expendTime;
    }

    public void setExpendTime(Long expendTime) {
        this.expendTime = expendTime;
    }

    public String getExecTime() {
        return execTime;
    }

    public void setExecTime(String execTime) {
        this.execTime = execTime;
    }

    public String getDestLocation() {
        return destLocation;
    }

    public void setDestLocation(String destLocation) {
        this.destLocation = destLocation;
    }
}
