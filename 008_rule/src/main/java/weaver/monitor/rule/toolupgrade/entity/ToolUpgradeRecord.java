/*
 * Mutable bean for one tool-upgrade record: task id, upgrade type, delete flag, success flag,
 * error text and creation time, all held as Strings. The fields are public as well as exposed
 * through getters and setters, so values can change without passing through the setters.
 */
package weaver.monitor.rule.toolupgrade.entity;

public class ToolUpgradeRecord {
    public String taskId;
    public String upgradeType;
    /**
     * Snake_case names such as is_delete and create_time produce accessors like getIs_delete,
     * which callers must use exactly as spelled.
     */
    public String is_delete;
    public String sucessFlag;
    public String errorContent;
    public String create_time;

    public String getTaskId() {
        return taskId;
    }

    public String getUpgradeType() {
        return upgradeType;
    }

    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(String is_delete) {
        this.is_delete = is_delete;
    }

    public String getSucessFlag() {
        return sucessFlag;
    }

    public void setSucessFlag(String sucessFlag) {
        this.sucessFlag = sucessFlag;
    }

    public String getErrorContent() {
        return errorContent;
    }

    public void setErrorContent(String errorContent) {
        this.errorContent = errorContent;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
}
