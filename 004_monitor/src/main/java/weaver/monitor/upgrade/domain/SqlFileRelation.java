/*
 * Plain mutable bean that ties a SQL file, by name and path, to a task, a merged service name, a
 * single service name, package codes and an execution time. It has no builder and no logic. Every
 * field starts null until its setter is called.
 */
package weaver.monitor.upgrade.domain;

public class SqlFileRelation {
    private String id;
    private String sqlFileName;
    private String sqlFilePath;
    private String taskId;
    private String mergeServiceName;
    private String singleServiceName;
    /**
     * One String for package codes; any splitting into separate codes happens outside this class.
     */
    private String pgcodes;
    /**
     * Stored as text, not a date type, so callers parse or compare it themselves.
     */
    private String exectime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSqlFileName() {
        return sqlFileName;
    }

    public void setSqlFileName(String sqlFileName) {
        this.sqlFileName = sqlFileName;
    }

    public String getSqlFilePath() {
        return sqlFilePath;
    }

    public void setSqlFilePath(String sqlFilePath) {
        this.sqlFilePath = sqlFilePath;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getMergeServiceName() {
        return mergeServiceName;
    }

    public void setMergeServiceName(String mergeServiceName) {
        this.mergeServiceName = mergeServiceName;
    }

    public String getSingleServiceName() {
        return singleServiceName;
    }

    public void setSingleServiceName(String singleServiceName) {
        this.singleServiceName = singleServiceName;
    }

    public String getPgcodes() {
        return pgcodes;
    }

    public void setPgcodes(String pgcodes) {
        this.pgcodes = pgcodes;
    }

    public String getExectime() {
        return exectime;
    }

    public void setExectime(String exectime) {
        this.exectime = exectime;
    }

}
