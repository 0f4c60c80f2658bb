/*
 * Holds one server's version cross-check row: identity and location fields, version strings under
 * the ver* names, a result message with a pass flag, and a list of child UpServerVer rows.
 * getMainColoums and getSubColoums build header arrays for the main and child tables through the
 * private addColoum helper, adding the verEcDb column only when the caller passes 1. The child
 * header array is held in subUpServerVerColumn only once it is set from outside.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UpVersionCrossCheckVO {
    private String serverId;
    private String serverName;
    private String installPath;
    private String dataId;

    /**
     * Stored separately from ip and port; setting either of those does not change ipPort, since
     * nothing here derives one from the others.
     */
    private String ipPort;
    private String ip;
    private String port;
    private String projectName;

    private String dbName;
    /**
     * Defaults to 0 when never set; this class does not interpret the value.
     */
    private int isMerge;

    /**
     * Starts as an empty ArrayList, so getSubUpServerVer returns a non-null list until
     * setSubUpServerVer replaces it, possibly with null.
     */
    private List<UpServerVer> subUpServerVer = new ArrayList<>();

    private String verEmDb;
    private String verEmFile;
    private String verEcDb;
    private String verEcFile;

    private String checkResultMsg;
    /**
     * Defaults to false, so a row counts as not passed until setCheckPassed(true) is called.
     */
    private boolean checkPassed;

    private JSONArray subUpServerVerColumn;

    /**
     * Reads no instance state, so every instance yields the same headers for a given argument.
     * With checkVerEcDb equal to 1 the array has seven columns ending with verEcDb; any other
     * value, such as 0 or 2, gives six.
     */
    public JSONArray getMainColoums(int checkVerEcDb) {
        JSONArray coloums = new JSONArray();
        addColoum("服务名", "serverName", "13%", coloums);
        addColoum("IP端口号", "ipPort", "9%", coloums);
        addColoum("路径", "installPath", "", coloums);
        addColoum("数据库名", "dbName", "8%", coloums);
        addColoum("dataId", "dataId", "18%", coloums);
        addColoum("运维DB中的版本号", "verEmDb", "10%", coloums);
        if (checkVerEcDb == 1) {
            addColoum("服务DB中的版本号", "verEcDb", "10%", coloums);
        }
        return coloums;
    }

    /**
     * Follows the same rule as getMainColoums on a shorter set: three columns when checkVerEcDb is
     * 1, otherwise two (serverName and verEmDb).
     */
    public JSONArray getSubColoums(int checkVerEcDb) {
        JSONArray coloums = new JSONArray();
        addColoum("服务名", "serverName", "20%", coloums);
        addColoum("运维DB中的版本号", "verEmDb", "15%", coloums);
        if (checkVerEcDb == 1) {
            addColoum("服务DB中的版本号", "verEcDb", "15%", coloums);
        }
        return coloums;
    }

    public JSONArray getSubUpServerVerColumn() {
        return subUpServerVerColumn;
    }

    public void setSubUpServerVerColumn(JSONArray subUpServerVerColumn) {
        this.subUpServerVerColumn = subUpServerVerColumn;
    }

    /**
     * Same shape as the helper in UpTaskHistoryVO: one JSONObject holding title, dataIndex and
     * width, appended to the given array in place.
     */
    private static void addColoum(String columnName, String columnField, String width, JSONArray coloums) {
        JSONObject json = new JSONObject();
        json.put("title", columnName);
        json.put("dataIndex", columnField);
        json.put("width", width);
        coloums.add(json);
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public int getIsMerge() {
        return isMerge;
    }

    public void setIsMerge(int isMerge) {
        this.isMerge = isMerge;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getVerEmDb() {
        return verEmDb;
    }

    public void setVerEmDb(String verEmDb) {
        this.verEmDb = verEmDb;
    }

    public String getVerEmFile() {
        return verEmFile;
    }

    public void setVerEmFile(String verEmFile) {
        this.verEmFile = verEmFile;
    }

    public String getVerEcDb() {
        return verEcDb;
    }

    public void setVerEcDb(String verEcDb) {
        this.verEcDb = verEcDb;
    }

    public String getVerEcFile() {
        return verEcFile;
    }

    public void setVerEcFile(String verEcFile) {
        this.verEcFile = verEcFile;
    }

    public String getIpPort() {
        return ipPort;
    }

    public void setIpPort(String ipPort) {
        this.ipPort = ipPort;
    }

    public List<UpServerVer> getSubUpServerVer() {
        return subUpServerVer;
    }


    public void setSubUpServerVer(List<UpServerVer> subUpServerVer) {
        this.subUpServerVer = subUpServerVer;
    }

    public String getCheckResultMsg() {
        return checkResultMsg;
    }

    public void setCheckResultMsg(String checkResultMsg) {
        this.checkResultMsg = checkResultMsg;
    }

    public boolean isCheckPassed() {
        return checkPassed;
    }

    public void setCheckPassed(boolean checkPassed) {
        this.checkPassed = checkPassed;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
