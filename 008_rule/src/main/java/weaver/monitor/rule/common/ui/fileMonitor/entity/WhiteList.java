/*
 * Plain data holder for one white-list entry: the server-name, directory and file-name lists, a
 * deleted flag, creation time and a spare field are each kept as a single String, with getters and
 * setters that neither validate nor parse.
 */
package weaver.monitor.rule.common.ui.fileMonitor.entity;

public class WhiteList {

    private String id;

    /**
     * One String for the whole list; nothing in this class splits it into separate entries.
     */
    private String serverNameList;

    private String dirList;

    private String fileNameList;

    /**
     * The flag is text, not a boolean, and its allowed values are not checked here.
     */
    private String deleted;

    private String createTime;

    private String bakField;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServerNameList() {
        return serverNameList;
    }

    public void setServerNameList(String serverNameList) {
        this.serverNameList = serverNameList;
    }

    public String getDirList() {
        return dirList;
    }

    public void setDirList(String dirList) {
        this.dirList = dirList;
    }

    public String getFileNameList() {
        return fileNameList;
    }

    public void setFileNameList(String fileNameList) {
        this.fileNameList = fileNameList;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getBakField() {
        return bakField;
    }

    public void setBakField(String bakField) {
        this.bakField = bakField;
    }
}
