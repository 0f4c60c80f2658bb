/*
 * Plain mutable bean recording one version of a single service: an id, the service name, its
 * version string, project name, free-text content and an operation time. It has no logic, and
 * every field is null until set.
 */
package weaver.monitor.upgrade.domain;

public class UpMicroseviceVersion  {
    private String id;

    private String singleServiceName;

    /**
     * The version is a plain String, so any ordering between versions must be worked out by
     * callers.
     */
    private String singleServiceVersion;

    private String singleProjectName;

    private String content;

    /**
     * Kept as text rather than a date type, so its format depends on whoever sets it.
     */
    private String operationTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSingleServiceName() {
        return singleServiceName;
    }

    public void setSingleServiceName(String singleServiceName) {
        this.singleServiceName = singleServiceName;
    }

    public String getSingleServiceVersion() {
        return singleServiceVersion;
    }

    public void setSingleServiceVersion(String singleServiceVersion) {
        this.singleServiceVersion = singleServiceVersion;
    }

    public String getSingleProjectName() {
        return singleProjectName;
    }

    public void setSingleProjectName(String singleProjectName) {
        this.singleProjectName = singleProjectName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(String operationTime) {
        this.operationTime = operationTime;
    }
}
