/*
 * Records one run of an SQL file: the server id and name, the file name, the time spent, when it
 * ran, and a destLocation. An instance can be filled through the setters or built in one chain
 * with the nested Builder. A typical chain is
 * SqlFileLogInfo.Builder().serverId("s1").sqlFileName("a.sql").build(). Fields that are not given
 * stay null.
 */
package weaver.monitor.cloudupgrade.mappertable.entity;

public class SqlFileLogInfo {

    private String serverId;//服务id

    private String serverName;//服务名

    private String sqlFileName;//执行sql文件名

    /**
     * This is a boxed Long, so null can mean "not recorded". A caller that unboxes it to long must
     * handle that case first.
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

    /**
     * The static method shares its name with the nested Builder class. Java keeps method names and
     * type names apart, so SqlFileLogInfo.Builder() calls this method, which returns a fresh
     * Builder.
     */
    public static Builder Builder(){
        return new Builder();
    }

    public String getDestLocation() {
        return destLocation;
    }

    public void setDestLocation(String destLocation) {
        this.destLocation = destLocation;
    }


    /**
     * The builder mirrors the six fields. Each setter stores its value and returns the same
     * builder so calls can be chained. Calling a setter twice keeps the last value.
     */
    public static class Builder{
        private String serverId;//服务id

        private String serverName;//服务名

        private String sqlFileName;//执行sql文件名

        private Long expendTime;//本次执行花费时间

        private String execTime;//本次执行sql的时间

        private String destLocation;

        public Builder serverId(String serverId){
            this.serverId = serverId;
            return this;
        }

        public Builder serverName(String serverName){
            this.serverName = serverName;
            return this;
        }

        public Builder sqlFileName(String sqlFileName){
            this.sqlFileName = sqlFileName;
            return this;
        }

        public Builder expendTime(Long expendTime){
            this.expendTime = expendTime;
            return this;
        }

        public Builder execTime(String execTime){
            this.execTime = execTime;
            return this;
        }

        public Builder destLocation(String destLocation){
            this.destLocation = destLocation;
            return this;
        }

        /**
         * Copies the builder's current values into a new instance and performs no checks. Each
         * build call returns a separate object, so later changes to the builder leave objects
         * already built unchanged.
         */
        public SqlFileLogInfo build(){
            SqlFileLogInfo o = new SqlFileLogInfo();
            // The nested class may assign the outer class's private fields directly, so no setter
            // is involved.
            o.serverId = this.serverId;
            o.serverName = this.serverName;
            o.sqlFileName = this.sqlFileName;
            o.expendTime = this.expendTime;
            o.execTime = this.execTime;
            o.destLocation = this.destLocation;
            return o;
        }

    }
}
