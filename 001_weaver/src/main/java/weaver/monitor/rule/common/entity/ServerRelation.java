/*
 * Describes one service as read from a JSON table, where fastjson's @JSONField maps each source
 * key, some of them containing spaces, onto a Java field with a different name. Most setters store
 * their value unchanged, but five of them rewrite known Chinese labels into short codes. Getters
 * therefore return codes rather than the source text. fastjson fills a bean through its setters,
 * so these conversions run during parsing, and a value set by hand goes through the same mapping.
 */
package weaver.monitor.rule.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import weaver.monitor.rule.common.util.StringUtils;

public class ServerRelation {

    /**
     * Each alias must match its source key letter for letter, odd spellings included. If an alias
     * is changed, that value stops binding and the field keeps its default.
     */
    @JSONField(name = "Service_name")
    private String serverName;

    @JSONField(name = "Project_name")
    private String projectName;

    /**
     * This key contains spaces and must keep them exactly as written in the source.
     */
    @JSONField(name = "Project Chinese name")
    private String chineseName;

    @JSONField(name = "WarName")
    private String packageName;

    @JSONField(name = "Project_describtion")
    private String desc;

    /**
     * This is bound from the configuration-file key but stored as dataId, and the setter keeps the
     * list reference it is given.
     */
    @JSONField(name = "Configuration_file")
    private List<String> dataId;

    /**
     * Because this is a primitive long, an absent key leaves it at 0, and a missing value cannot
     * be told apart from zero.
     */
    @JSONField(name = "Default_memory")
    private long initXmx;

    @JSONField(name = "Module")
    private String moduleName;

    @JSONField(name = "Dbname")
    private List<String> mainDBName;

    /**
     * This primitive boolean defaults to false. Its accessors are isNeed and setNeed, so the bean
     * property is need, while the alias on the field gives the JSON key.
     */
    @JSONField(name = "If_core")
    private boolean isNeed;

    @JSONField(name = "Front_module")
    private List<String> frontModule;

    @JSONField(name = "Servie_type")
    private String serviceType;

    @JSONField(name = "Reliance_on_public_services")
    private List<String> relianceOnPublicServices;

    @JSONField(name = "Reliance_on_optional_services")
    private List<String> relianceOnOptionalServices;

    @JSONField(name = "If_allinone")
    private String ifAllinone;

    @JSONField(name = "Allinone_installation_mode")
    private String allinoneInstallationMode;

    private String isEBAlone;

    private String needCrossDb;

    @JSONField(name = "project_type")
    private String projectType;

    private String taskId;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getChineseName() {
        return chineseName;
    }

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<String> getDataId() {
        return dataId;
    }

    public void setDataId(List<String> dataId) {
        this.dataId = dataId;
    }

    public long getInitXmx() {
        return initXmx;
    }

    public void setInitXmx(long initXmx) {
        this.initXmx = initXmx;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public List<String> getMainDBName() {
        return mainDBName;
    }

    public void setMainDBName(List<String> mainDBName) {
        this.mainDBName = mainDBName;
    }

    public boolean isNeed() {
        return isNeed;
    }

    public void setNeed(boolean need) {
        isNeed = need;
    }

    public List<String> getFrontModule() {
        return frontModule;
    }

    public void setFrontModule(List<String> frontModule) {
        this.frontModule = frontModule;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public List<String> getRelianceOnPublicServices() {
        return relianceOnPublicServices;
    }

    public void setRelianceOnPublicServices(List<String> relianceOnPublicServices) {
        this.relianceOnPublicServices = relianceOnPublicServices;
    }

    public List<String> getRelianceOnOptionalServices() {
        return relianceOnOptionalServices;
    }

    public void setRelianceOnOptionalServices(List<String> relianceOnOptionalServices) {
        this.relianceOnOptionalServices = relianceOnOptionalServices;
    }

    public String getIfAllinone() {
        return ifAllinone;
    }

    // 将表格中的文字描述转换为 Y/N
    public void setIfAllinone(String ifAllinone) {
        // Only the exact install label gives Y. Null, any other text, or the label with extra
        // spaces gives N, so after a set the field holds only Y or N.
        if ("安装".equals(ifAllinone)) {
            ifAllinone = "Y";
        } else {
            ifAllinone = "N";
        }
        this.ifAllinone = ifAllinone;
    }

    public String getAllinoneInstallationMode() {
        return allinoneInstallationMode;
    }

    // 已知的安装方式转换为 Y/X/N，空值视为 N，其余值原样保留
    public void setAllinoneInstallationMode(String allinoneInstallationMode) {
        // The checks run in turn on the reassigned parameter. A matched label becomes one letter
        // that no later literal can match, and the blank test runs last. For example, the
        // direct-separate label gives N, blank input gives N, and an unknown label is stored
        // unchanged.
        if ("直接合入单体".equals(allinoneInstallationMode)) {
            allinoneInstallationMode = "Y";
        }
        if ("工具处理后单独部署".equals(allinoneInstallationMode)) {
            allinoneInstallationMode = "X";
        }
        if ("直接单独部署".equals(allinoneInstallationMode)) {
            allinoneInstallationMode = "N";
        }
        if (StringUtils.isBlank(allinoneInstallationMode)) {
            allinoneInstallationMode = "N";
        }
        this.allinoneInstallationMode = allinoneInstallationMode;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getIsEBAlone() {
        return isEBAlone;
    }

    public void setIsEBAlone(String isEBAlone) {
        // This stores 1 only for the exact yes label and 0 for anything else, null included. Once
        // set, the field is 1 or 0; before any set call it is null.
        if ("是".equals(isEBAlone)) {
            this.isEBAlone = "1";
        } else {
            this.isEBAlone = "0";
        }
    }

    public String getNeedCrossDb() {
        return needCrossDb;
    }

    public void setNeedCrossDb(String needCrossDb) {
        // This follows the same pattern: the exact needed label gives 1, and every other value
        // gives 0.
        if ("需要".equals(needCrossDb)) {
            this.needCrossDb = "1";
        } else {
            this.needCrossDb = "0";
        }
    }

    public String getProjectType() {
        return projectType;
    }

    public void setProjectType(String projectType) {
        // Only the special-service label maps to special; every other value, null included,
        // becomes normal.
        if ("专项服务".equals(projectType)) {
            this.projectType = "special";
        } else {
            this.projectType = "normal";
        }
    }
}
