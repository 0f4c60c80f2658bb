/*
 * Mutable bean describing a tool-upgrade rule: a name, cluster and reference settings, rename and
 * shell-script paths, three success-check fields, a result message, a delete flag and a record
 * date. Every field is a public String, so flags such as has_cluster and is_delete are compared as
 * text rather than booleans, and any field can be set directly as well as through its setter.
 */
package weaver.monitor.rule.toolupgrade.entity;

public class ToolUpgradeRule {
    public String name;
    public String has_cluster;
    public String ref_type;
    public String is_renameSource;
    public String renameDirAbsPath;//重命名目录的绝对路径
    /**
     * The unload and install scripts are held as absolute paths, like the rename directory above.
     */
    public String unloadShellAbsPath;
    public String installShellAbsPath;
    /**
     * The success check is spread over a type, a shell command and a curl value, each stored
     * separately with no rule here tying one to the other.
     */
    public String check_success_type;
    public String check_success_shellCommand;
    public String check_success_curl;
    public String check_resultMsg;
    public String is_delete;
    /**
     * recordDate is a plain String; no format is enforced by this class.
     */
    public String recordDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHas_cluster() {
        return has_cluster;
    }

    public void setHas_cluster(String has_cluster) {
        this.has_cluster = has_cluster;
    }

    public String getRef_type() {
        return ref_type;
    }

    public void setRef_type(String ref_type) {
        this.ref_type = ref_type;
    }

    public String getIs_renameSource() {
        return is_renameSource;
    }

    public void setIs_renameSource(String is_renameSource) {
        this.is_renameSource = is_renameSource;
    }

    public String getRenameDirAbsPath() {
        return renameDirAbsPath;
    }

    public void setRenameDirAbsPath(String renameDirAbsPath) {
        this.renameDirAbsPath = renameDirAbsPath;
    }

    public String getUnloadShellAbsPath() {
        return unloadShellAbsPath;
    }

    public void setUnloadShellAbsPath(String unloadShellAbsPath) {
        this.unloadShellAbsPath = unloadShellAbsPath;
    }

    public String getInstallShellAbsPath() {
        return installShellAbsPath;
    }

    public void setInstallShellAbsPath(String installShellAbsPath) {
        this.installShellAbsPath = installShellAbsPath;
    }

    public String getCheck_success_type() {
        return check_success_type;
    }

    public void setCheck_success_type(String check_success_type) {
        this.check_success_type = check_success_type;
    }

    public String getCheck_success_shellCommand() {
        return check_success_shellCommand;
    }

    public void setCheck_success_shellCommand(String check_success_shellCommand) {
        this.check_success_shellCommand = check_success_shellCommand;
    }

    public String getCheck_success_curl() {
        return check_success_curl;
    }

    public void setCheck_success_curl(String check_success_curl) {
        this.check_success_curl = check_success_curl;
    }

    public String getCheck_resultMsg() {
        return check_resultMsg;
    }

    public void setCheck_resultMsg(String check_resultMsg) {
        this.check_resultMsg = check_resultMsg;
    }

    public String getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(String is_delete) {
        this.is_delete = is_delete;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(String recordDate) {
        this.recordDate = recordDate;
    }
}
