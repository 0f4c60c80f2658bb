/*
 * Describes one SQL file run against one server's database in an upgrade task: the file name and
 * path, server identity, error and skip counts, timing and messages. The file-based constructor
 * fills the file and server fields, and the remaining values are set afterwards through setters.
 * JSONField ordinals fix the order in which fastjson writes the fifteen annotated fields, and
 * toString lists those same fields.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.File;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;

/**
 * @Description: sql执行日志DO
 */
public class SqlExecuteLog {
    /**
     * The ordinals put file name and path first (1, 2), then server name, database, dataId,
     * errCount, skipCount, ip, taskId, serverId, upgNames and exectime, with id, message and
     * execDetail last (13 to 15). The declaration order here does not matter.
     */
    @JSONField(ordinal = 13)
    private String id;
    @JSONField(ordinal = 1)
    private String sqlFileName;
    @JSONField(ordinal = 2)
    private String sqlFilePath;
    @JSONField(ordinal = 9)
    private String taskId;
    @JSONField(ordinal = 10)
    private String serverId;
    @JSONField(ordinal = 3)
    private String serverName;
    @JSONField(ordinal = 4)
    private String dbName;
    @JSONField(ordinal = 5)
    private String dataId;
    @JSONField(ordinal = 8)
    private String ip;
    @JSONField(ordinal = 11)
    private String upgNames;
    /**
     * errCount and skipCount are primitives, so they read 0 rather than null when never set.
     */
    @JSONField(ordinal = 6)
    private int errCount;
    @JSONField(ordinal = 7)
    private int skipCount;
    /**
     * exectime is held as a string, so this class enforces no unit or format.
     */
    @JSONField(ordinal = 12)
    private String exectime;
    @JSONField(ordinal = 14)
    private String message;
    @JSONField(ordinal = 15)
    private String execDetail;

    /**
     * These four fields carry no ordinal and are left out of toString.
     */
    private String dbUrl;
    private String sqlfileSourceFullPath;
    private String sqlfileDestFullPath;
    private String batchNo;


    /**
     * Leaves references null and counts at 0.
     */
    public SqlExecuteLog() {

    }

    /**
     * serverInfo and its machine info must be non-null, since their getters are called
     * unconditionally. A null sqlFile only leaves the file name and path unset.
     */
    public SqlExecuteLog(File sqlFile, String taskId, UpServerInfo serverInfo) {
        if (sqlFile != null) {
            this.sqlFileName = sqlFile.getName();
            // 已转换成linux路径格式
            String linuxPath = UpFileUtil.formatLinuxPath(sqlFile.getPath());
            // Keeps the formatted path from "ecology/" onward, so "/opt/app/ecology/sql/a.sql"
            // becomes "ecology/sql/a.sql". If "/ecology/" is absent, indexOf gives -1, the start
            // index becomes 0 and the whole path is kept.
            this.sqlFilePath = linuxPath.substring(linuxPath.indexOf("/ecology/") + 1);
        }
        this.taskId = taskId;
        this.serverId = serverInfo.getServerId();
        this.serverName = serverInfo.getServerName();
        this.ip = serverInfo.getMachineInfo().getIp();
    }

    @Override
    public String toString() {
        // Built by concatenation, so unset string fields print as null inside quotes, for example
        // id='null'.
        return "SqlExecuteLog{" + "id='" + id + '\'' + ", sqlFileName='" + sqlFileName + '\'' + ", sqlFilePath='"
                + sqlFilePath + '\'' + ", taskId='" + taskId + '\'' + ", serverId='" + serverId + '\'' + ", serverName='"
                + serverName + '\'' + ", dbName='" + dbName + '\'' + ", dataId='" + dataId + '\'' + ", ip='" + ip + '\''
                + ", upgNames='" + upgNames + '\'' + ", errCount=" + errCount + ", skipCount=" + skipCount
                + ", exectime='" + exectime + '\'' + ", message='" + message + '\'' + ", execDetail='" + execDetail
                + '\'' + '}';
    }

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

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUpgNames() {
        return upgNames;
    }

    public void setUpgNames(String upgNames) {
        this.upgNames = upgNames;
    }

    public String getExectime() {
        return exectime;
    }

    public void setExectime(String exectime) {
        this.exectime = exectime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrCount() {
        return errCount;
    }

    public void setErrCount(int errCount) {
        this.errCount = errCount;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    public String getExecDetail() {
        return execDetail;
    }

    public void setExecDetail(String execDetail) {
        this.execDetail = execDetail;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }


    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getSqlfileSourceFullPath() {
        return sqlfileSourceFullPath;
    }

    public void setSqlfileSourceFullPath(String sqlfileSourceFullPath) {
        this.sqlfileSourceFullPath = sqlfileSourceFullPath;
    }

    public String getSqlfileDestFullPath() {
        return sqlfileDestFullPath;
    }

    public void setSqlfileDestFullPath(String sqlfileDestFullPath) {
        this.sqlfileDestFullPath = sqlfileDestFullPath;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
