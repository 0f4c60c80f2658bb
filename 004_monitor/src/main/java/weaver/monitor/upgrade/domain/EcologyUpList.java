/*
 * Carries one row of an update list: the customer, a label, the upgrade package name, the merged
 * and single service names and versions, a project name, free-text content and an operation time.
 * It is a plain mutable bean with no logic, and every value is a String that nothing here parses
 * or checks.
 */
package weaver.monitor.upgrade.domain;

/**
 * 更新列表bean
 */
public class EcologyUpList {
    private String id; 
    private String lable;
    private String customerId;
    private String upPackageName;
    private String mergeServiceName;
    private String mergeServiceVersion;
    /**
     * The three snake_case fields keep their underscores in the accessor names, so JavaBeans-style
     * property mapping sees single_service_name, single_service_version and single_project_name
     * rather than camelCase names.
     */
    private String single_service_name;
    private String single_service_version;
    private String single_project_name;
    /**
     * Free text, with no length or content limits in this class.
     */
    private String content;
    /**
     * Stored as a String; no time format is enforced here.
     */
    private String operateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLable() {
        return lable;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getUpPackageName() {
        return upPackageName;
    }

    public void setUpPackageName(String upPackageName) {
        this.upPackageName = upPackageName;
    }

    public String getMergeServiceName() {
        return mergeServiceName;
    }

    public void setMergeServiceName(String mergeServiceName) {
        this.mergeServiceName = mergeServiceName;
    }

    public String getMergeServiceVersion() {
        return mergeServiceVersion;
    }

    public void setMergeServiceVersion(String mergeServiceVersion) {
        this.mergeServiceVersion = mergeServiceVersion;
    }

    public String getSingle_service_name() {
        return single_service_name;
    }

    public void setSingle_service_name(String single_service_name) {
        this.single_service_name = single_service_name;
    }

    public String getSingle_service_version() {
        return single_service_version;
    }

    public void setSingle_service_version(String single_service_version) {
        this.single_service_version = single_service_version;
    }

    public String getSingle_project_name() {
        return single_project_name;
    }

    public void setSingle_project_name(String single_project_name) {
        this.single_project_name = single_project_name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(String operateTime) {
        this.operateTime = operateTime;
    }
    
    
}
