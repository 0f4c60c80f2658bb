/*
 * Links a SQL file (id and name) to a database name, table names, a task id and an int flag named
 * signed. Objects come from setters or from the nested Builder. The Builder covers every field
 * except tableNames, which only setTableNames can fill.
 */
package weaver.monitor.upgrade.domain;

public class SqlFileMatch {
    private String sqlfileId;
    private String sqlfileName;
    private String dbname;
    /**
     * A single String; how several table names are joined is left to callers.
     */
    private String tableNames;
    private String taskId;
    /**
     * A primitive int, so it reads 0 when never set, whether the object comes from setters or from
     * the Builder.
     */
    private int signed;

    public String getSqlfileId() {
        return sqlfileId;
    }

    public void setSqlfileId(String sqlfileId) {
        this.sqlfileId = sqlfileId;
    }

    public String getSqlfileName() {
        return sqlfileName;
    }

    public void setSqlfileName(String sqlfileName) {
        this.sqlfileName = sqlfileName;
    }

    public String getDbname() {
        return dbname;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
    }

    public String getTableNames() {
        return tableNames;
    }

    public void setTableNames(String tableNames) {
        this.tableNames = tableNames;
    }

    public int getSigned() {
        return signed;
    }

    public void setSigned(int signed) {
        this.signed = signed;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Static factory for a fresh builder whose fields start null, with signed at 0.
     */
    public static Builder Builder(){
        return new Builder();
    }

    public static class Builder{
        private String sqlfileId;
        private String taskId;
        /**
         * Spelled sqlfilename here but copied into sqlfileName by build(), so the builder method
         * is sqlfilename(...).
         */
        private String sqlfilename;
        private String dbname;
        private int signed;

        public Builder sqlfileId(String sqlfileId){
            this.sqlfileId = sqlfileId;
            return this;
        }
        public Builder taskId(String taskId){
            this.taskId = taskId;
            return this;
        }

        public Builder sqlfilename(String sqlfileName){
            this.sqlfilename = sqlfileName;
            return this;
        }
        public Builder dbname(String dbname){
            this.dbname = dbname;
            return this;
        }

        public Builder signed(int signed){
            this.signed = signed;
            return this;
        }

        /**
         * Copies the five builder fields into a new instance; tableNames is left null.
         */
        public SqlFileMatch build(){
            SqlFileMatch o = new SqlFileMatch();
            o.sqlfileId = this.sqlfileId;
            o.taskId = this.taskId;
            o.sqlfileName = this.sqlfilename;
            o.dbname = this.dbname;
            o.signed = this.signed;
            return o;
        }
    }
}
