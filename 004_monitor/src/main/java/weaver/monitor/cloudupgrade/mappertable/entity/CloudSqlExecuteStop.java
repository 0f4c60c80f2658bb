/*
 * Records that SQL execution stopped for a task on a server, with the exception text and the
 * creation time, all as strings. The fields are public and also have plain getters and setters, so
 * either way reaches the same value.
 */
package weaver.monitor.cloudupgrade.mappertable.entity;

public class CloudSqlExecuteStop {

    /**
     * No check or required order applies, and any field stays null until it is assigned.
     */
    public String taskId;
    public String serverName;
    public String exceptionError;
    public String create_time;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getExceptionError() {
        return exceptionError;
    }

    public void setExceptionError(String exceptionError) {
        this.exceptionError = exceptionError;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

}
