/*
 * Holds one row's id, task id, download id, server name, download flag and creation time, all as
 * strings. Every field is public, so callers can read or write a value either directly or through
 * its getter and setter, which only return or assign the field. Any value stays null until it is
 * set.
 */
package weaver.monitor.cloudupgrade.mappertable.entity;

public class CloudHuaWeiYun {
    public String id;
    public String taskId;
    public String downloadId;
    public String getDownloadId() {
        return downloadId;
    }
    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServer_name() {
        return server_name;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    /**
     * Java lets the accessors above use this field and create_time even though both are declared
     * after them.
     */
    public String server_name ;
    public String downloadFlag;

    public String getDownloadFlag() {
        return downloadFlag;
    }

    public void setDownloadFlag(String downloadFlag) {
        this.downloadFlag = downloadFlag;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }


    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String create_time;

}
