/*
 * Holds one log record for a SQL file run against a server: the server, task, pgcode, merge
 * service, database, file name, expend and exec times, and destination. The database name is
 * resolved from the server id by UpBaseMapper.getDbNameByServerId when the object is constructed.
 * The nested Builder gathers values and then builds through that same constructor, so that lookup
 * runs on every build. The Builder can override the looked-up name, and it never sets id.
 */
package weaver.monitor.upgrade.domain;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;

public class SqlFileLogInfo {
    private String id;
    private String serverId;
    private String taskId;
    private String pgcode;
    private String mergeServiceName;
    private String dbName;
    private String sqlFileName;
    /**
     * A boxed Long, so it stays null when it is never set, and toString prints it as "null".
     */
    private Long expendTime;
    private String execTime;

    private String destLocation;

    /**
     * dbName comes from the server id through the mapper lookup at construction, so the mapper's
     * result decides the name unless a setter or the Builder replaces it afterwards.
     */
    public SqlFileLogInfo(String serverId) {
        this.serverId = serverId;
        this.dbName = UpBaseMapper.getDbNameByServerId(serverId);
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPgcode() {
        return pgcode;
    }

    public void setPgcode(String pgcode) {
        this.pgcode = pgcode;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Only serverId changes here. dbName keeps the value looked up for the original server id, so
     * call setDbName as well if the two must stay matched.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getMergeServiceName() {
        return mergeServiceName;
    }

    public void setMergeServiceName(String mergeServiceName) {
        this.mergeServiceName = mergeServiceName;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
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

    /**
     * A static factory named like the type. Each call returns a new, independent Builder with
     * every field null.
     */
    public static Builder Builder(){
        return new Builder();
    }

    /**
     * Mirrors the outer fields except id. Any field left unset is copied across as null by build,
     * except dbName.
     */
    public static class Builder{
        private String serverId;
        private String dbName;
        private String pgcode;
        private String taskId;
        private String mergeServiceName;
        private String sqlFileName;
        private Long expendTime;
        private String execTime;
        private String destLocation;

        /**
         * build passes this value to the outer constructor, so it is the key for the dbName
         * lookup.
         */
        public Builder serverId(String serverId){
            this.serverId = serverId;
            return this;
        }

        public Builder pgcode(String pgcode){
            this.pgcode = pgcode;
            return this;
        }

        public Builder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        /**
         * Takes effect only when non-null. A null here leaves the looked-up name in place.
         */
        public Builder dbName(String dbName){
            this.dbName = dbName;
            return this;
        }

        public Builder mergeServiceName(String mergeServiceName){
            this.mergeServiceName = mergeServiceName;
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
         * The dbName looked up by the constructor is replaced by the builder's dbName when one was
         * set. id is never set here and stays null.
         */
        public SqlFileLogInfo build(){
            // The object is created through the public constructor, so the lookup runs even when a
            // dbName was given to the Builder.
            SqlFileLogInfo o = new SqlFileLogInfo(this.serverId);
            o.taskId = this.taskId;
            o.pgcode = this.pgcode;
            // If the Builder's dbName is null, the name looked up for the server id is kept. If it
            // is "x", the result is "x" whatever the lookup returned.
            o.dbName = this.dbName == null ? o.dbName : this.dbName;
            o.mergeServiceName = this.mergeServiceName;
            o.sqlFileName = this.sqlFileName;
            o.expendTime = this.expendTime;
            o.execTime = this.execTime;
            o.destLocation = this.destLocation;
            return o;
        }
    }

    @Override
    public String toString() {
        // Leaves out id, so two records that differ only by id print the same.
        return "SqlFileLogInfo{" +
                "serverId='" + serverId + '\'' +
                ", taskId='" + taskId + '\'' +
                ", pgcode='" + pgcode + '\'' +
                ", mergeServiceName='" + mergeServiceName + '\'' +
                ", dbName='" + dbName + '\'' +
                ", sqlFileName='" + sqlFileName + '\'' +
                ", expendTime=" + expendTime +
                ", execTime='" + execTime + '\'' +
                ", destLocation='" + destLocation + '\'' +
                '}';
    }
}
