/*
 * Describes one SQL file record for a task: its name, database, server, operation time, exception
 * message and an int success flag. Instances are made either with setters or with the nested
 * Builder, obtained from the static Builder() factory. The builder's chained methods collect
 * values, and build() copies them into a new SqlFile.
 */
package weaver.monitor.upgrade.domain;

/**
 * @Description: sql文件实体类
 */
public class SqlFile {

    private String id;

    private String sqlfilename;

    private String taskId;

    private String dbname;

    private String serverName;

    private String operateTime;

    private String exceptionMsg;

    /**
     * An int flag that defaults to 0; its values are set by callers.
     */
    private int loadSuccess;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSqlfilename() {
        return sqlfilename;
    }

    public void setSqlfilename(String sqlfilename) {
        this.sqlfilename = sqlfilename;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getDbname() {
        return dbname;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(String operateTime) {
        this.operateTime = operateTime;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    public int getLoadSuccess() {
        return loadSuccess;
    }

    public void setLoadSuccess(int loadSuccess) {
        this.loadSuccess = loadSuccess;
    }

    /**
     * A static factory named like the class; SqlFile.Builder() and new SqlFile.Builder() give the
     * same result.
     */
    public static Builder Builder() {
        return new Builder();
    }

    /**
     * Each method returns the same builder for chaining. Setting a value twice keeps the last one,
     * and unset fields stay null, or 0 for loadSuccess.
     */
    public static class Builder {

        private String id;

        private String sqlfilename;

        private String taskId;

        private String serverName;

        private String dbname;

        private String operateTime;

        private String exceptionMsg;

        private int loadSuccess;

        public Builder() {

        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder sqlfilename(String sqlfilename) {
            this.sqlfilename = sqlfilename;
            return this;
        }

        public Builder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public Builder dbname(String dbname) {
            this.dbname = dbname;
            return this;
        }

        public Builder operateTime(String operateTime) {
            this.operateTime = operateTime;
            return this;
        }

        public Builder exceptionMsg(String exceptionMsg) {
            this.exceptionMsg = exceptionMsg;
            return this;
        }

        public Builder loadSuccess(int loadSuccess) {
            this.loadSuccess = loadSuccess;
            return this;
        }

        /**
         * Copies the current values into a fresh SqlFile on each call, so one builder can produce
         * several objects, and later builder changes leave objects already built unaffected.
         * Fields are assigned directly, bypassing the setters.
         */
        public SqlFile build() {
            SqlFile o = new SqlFile();
            o.id = this.id;
            o.sqlfilename = this.sqlfilename;
            o.taskId = this.taskId;
            o.dbname = this.dbname;
            o.serverName = this.serverName;
            o.operateTime = this.operateTime;
            o.exceptionMsg = this.exceptionMsg;
            o.loadSuccess = this.loadSuccess;

            return o;
        }
    }
}
