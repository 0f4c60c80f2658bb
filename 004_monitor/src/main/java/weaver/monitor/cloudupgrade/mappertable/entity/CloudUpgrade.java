/*
 * Holds one upgrade record: id, task id, service name, download id, step, cancleStatus and
 * creation time, all as public strings with matching getters and setters. toString renders every
 * field on one line, including create_time, which is declared after the accessors.
 */
package weaver.monitor.cloudupgrade.mappertable.entity;

public class CloudUpgrade {
    public String id;
    public String taskId;
    public String upgrade_service_name;
    public String downloadId;
    public String upgrade_step;
    /**
     * The value is stored as a free string, and no set of allowed values is checked here.
     */
    public String cancleStatus;

    /**
     * Wraps each value in single quotes and separates them with ", ". Concatenation turns null
     * into the text null inside the quotes. For example, id "7" with every other field unset gives
     * CloudUpgrade{id='7', taskId='null', ... , create_time='null'}.
     */
    @Override
    public String toString() {
        return "CloudUpgrade{" +
                "id='" + id + '\'' +
                ", taskId='" + taskId + '\'' +
                ", upgrade_service_name='" + upgrade_service_name + '\'' +
                ", downloadId='" + downloadId + '\'' +
                ", upgrade_step='" + upgrade_step + '\'' +
                ", cancleStatus='" + cancleStatus + '\'' +
                ", create_time='" + create_time + '\'' +
                '}';
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUpgrade_service_name() {
        return upgrade_service_name;
    }

    public void setUpgrade_service_name(String upgrade_service_name) {
        this.upgrade_service_name = upgrade_service_name;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getUpgrade_step() {
        return upgrade_step;
    }

    public void setUpgrade_step(String upgrade_step) {
        this.upgrade_step = upgrade_step;
    }

    public String getCancleStatus() {
        return cancleStatus;
    }

    public void setCancleStatus(String cancleStatus) {
        this.cancleStatus = cancleStatus;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String create_time;


}
