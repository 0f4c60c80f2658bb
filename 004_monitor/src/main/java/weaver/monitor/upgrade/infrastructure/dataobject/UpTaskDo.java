/*
 * Holds one upgrade task record as a mutable bean: every field is private with a plain getter and
 * setter, nothing is derived or validated, and unset fields stay null for strings and zero for
 * numbers.
 */
package weaver.monitor.upgrade.infrastructure.dataobject;

/**
 * @description: 升级任务表
 */
public class UpTaskDo {

    /**
     * Row identifier kept apart from taskId; the class never links or compares the two.
     */
    private String id;

    private String taskId;
    private String ip;
    private String status;
    /**
     * Progress is stored as three independent values; no setter derives percent from currentIndex
     * and total, so whoever updates progress must set all three together.
     */
    private int currentIndex;
    private int total;
    private float percent;

    /**
     * One String for all codes; any separator or list format is left to the code that fills it.
     */
    private String pgCodes;
    private String upgradeType;

    /**
     * Timestamps are plain Strings with no enforced format, so ordering or comparing them depends
     * on callers writing a consistent format.
     */
    private String createTime;
    private String updateTime;

    /**
     * An int flag rather than a boolean; any value is accepted, including negatives.
     */
    private int canceled;
    private String dontExecuteSql;
    private String upPolicy;
    private String crmId;
    /**
     * Like the progress fields, the batch counters are independent, so currentBatch is never
     * checked against totalBatch.
     */
    private int currentBatch;
    private int totalBatch;
    private int isPreUpgrade; // 是否预下载 1是 0否
    private String emonitorVersion; // 服务器emonitor主版本
    private String upgradeToolVersion; // 升级小助手版本

    public String getTaskId() {
        return taskId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public String getUpgradeType() {
        return upgradeType;
    }

    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    public int getCanceled() {
        return canceled;
    }

    public void setCanceled(int canceled) {
        this.canceled = canceled;
    }

    public String getDontExecuteSql() {
        return dontExecuteSql;
    }

    public void setDontExecuteSql(String dontExecuteSql) {
        this.dontExecuteSql = dontExecuteSql;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getPgCodes() {
        return pgCodes;
    }

    public void setPgCodes(String pgCodes) {
        this.pgCodes = pgCodes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUpPolicy() {
        return upPolicy;
    }

    public void setUpPolicy(String upPolicy) {
        this.upPolicy = upPolicy;
    }

    public String getCrmId() {
        return crmId;
    }

    public void setCrmId(String crmId) {
        this.crmId = crmId;
    }

    public int getCurrentBatch() {
        return currentBatch;
    }

    public void setCurrentBatch(int currentBatch) {
        this.currentBatch = currentBatch;
    }

    public int getTotalBatch() {
        return totalBatch;
    }

    public void setTotalBatch(int totalBatch) {
        this.totalBatch = totalBatch;
    }

    /**
     * Named getIsPreUpgrade, so JavaBeans introspection sees a property called isPreUpgrade.
     */
    public int getIsPreUpgrade() {
        return isPreUpgrade;
    }

    /**
     * Accepts any int; the one-or-zero meaning noted on the field is not enforced here.
     */
    public void setIsPreUpgrade(int isPreUpgrade) {
        this.isPreUpgrade = isPreUpgrade;
    }

    public String getEmonitorVersion() {
        return emonitorVersion;
    }

    public void setEmonitorVersion(String emonitorVersion) {
        this.emonitorVersion = emonitorVersion;
    }

    public String getUpgradeToolVersion() {
        return upgradeToolVersion;
    }

    /**
     * Stored verbatim; no version parsing or comparison happens in this class.
     */
    public void setUpgradeToolVersion(String upgradeToolVersion) {
        this.upgradeToolVersion = upgradeToolVersion;
    }
}
