/*
 * Carries one server's version information for an upgrade view. The constructor sets identity and
 * location, and setters fill the database name, merge flag, route list and the version values
 * taken from the operations database, the service database and files. getColoums builds the column
 * descriptors for a table of such rows. Its dataIndex keys match property names here, except
 * ipPort, which has no matching field in this class.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UpServerVer {
    /** 升级的服务ID **/
    private String serverId;
    /** 服务名称 **/
    private String serverName;
    /** 项目名称 **/
    private String projectName;
    /** 服务的数据库 **/
    private String dbName;
    /** 服务是否合并部署 **/
    private int isMerge;
    /** 服务的路由列表 **/
    private List<String> serviceInclude = new ArrayList<>();

    /**
     * Only verEmDb and verEcDb appear in getColoums; the two file versions are held but not shown
     * as columns.
     */
    private String verEmDb;
    private String verEmFile;
    private String verEcDb;
    private String verEcFile;
    private String dataId;
    private String installPath;
    private String ip;
    private String port;

    /**
     * dbName, projectName, the version fields and isMerge stay null or 0 until their setters run.
     * serviceInclude starts as an empty list.
     */
    public UpServerVer(String serverId, String serverName, String ip, String port, String dataId, String installPath) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.ip = ip;
        this.port = port;
        this.dataId = dataId;
        this.installPath = installPath;
    }

    /**
     * Builds a new array on each call with five columns in fixed order. The widths 18, 8, 18, 10
     * and 10 percent add up to 64 percent.
     */
    public static JSONArray getColoums() {
        JSONArray coloums = new JSONArray();
        addColoum("服务名", "serverName", "18%", coloums);
        addColoum("IP端口号", "ipPort", "8%", coloums);
        addColoum("数据库名", "dbName", "18%", coloums);
        addColoum("运维DB中的版本号", "verEmDb", "10%", coloums);
        addColoum("服务DB中的版本号", "verEcDb", "10%", coloums);
        return coloums;
    }

    /**
     * Each column becomes an object with title, dataIndex and width keys and is appended at the
     * end, so the order of calls sets the display order.
     */
    private static void addColoum(String columnName, String columnField, String width, JSONArray coloums) {
        JSONObject json = new JSONObject();
        json.put("title", columnName);
        json.put("dataIndex", columnField);
        json.put("width", width);
        coloums.add(json);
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

    /**
     * Returns the stored list itself, so changes by a caller show up in this object.
     */
    public List<String> getServiceInclude() {
        return serviceInclude;
    }

    public void setServiceInclude(List<String> serviceInclude) {
        this.serviceInclude = serviceInclude;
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

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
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
