/*
 * Holds one uploaded file of an upgrade task as plain strings. The fields are public, so callers
 * can read and set them directly as well as through the getters and setters.
 */
package weaver.monitor.rule.toolupgrade.entity;

/**
 * UPLOAD_FILE_RECORD：升级任务上传的文件
 */
public class UploadFileRecord {
    /**
     * Ties the file to the upgrade task it was uploaded for.
     */
    public String taskId;
    public String fileName;
    public String filePath;
    /**
     * No format is checked for is_delete, agent_node_flag or create_time. Each is whatever string
     * the caller sets, and null until set.
     */
    public String is_delete;
    public String agent_node_flag;
    public String create_time;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(String is_delete) {
        this.is_delete = is_delete;
    }

    public String getAgent_node_flag() {
        return agent_node_flag;
    }

    public void setAgent_node_flag(String agent_node_flag) {
        this.agent_node_flag = agent_node_flag;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
}
