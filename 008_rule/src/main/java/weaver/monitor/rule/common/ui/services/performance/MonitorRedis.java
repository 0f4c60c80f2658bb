/*
 * Data holder for one Redis operation record. It extends MonitorBase with the command context, the
 * employee and tenant it ran for, and two timings named elapseGet and elapseRelease.
 */
package weaver.monitor.rule.common.ui.services.performance;

public class MonitorRedis extends MonitorBase{
    
    private String context;
    /**
     * Primitive long fields such as employeeId and the two elapse values read 0 until set, not
     * null.
     */
    private long employeeId;
    private String tenantKey;
    private long elapseGet;
    private long elapseRelease;
    
    public String getContext() {
        return context;
    }
    public void setContext(String context) {
        this.context = context;
    }
    public long getEmployeeId() {
        return employeeId;
    }
    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }
    public String getTenantKey() {
        return tenantKey;
    }
    public void setTenantKey(String tenantKey) {
        this.tenantKey = tenantKey;
    }
    public long getElapseGet() {
        return elapseGet;
    }
    public void setElapseGet(long elapseGet) {
        this.elapseGet = elapseGet;
    }
    public long getElapseRelease() {
        return elapseRelease;
    }
    public void setElapseRelease(long elapseRelease) {
        this.elapseRelease = elapseRelease;
    }
    
}
