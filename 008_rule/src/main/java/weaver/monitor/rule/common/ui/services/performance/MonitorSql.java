/*
 * Data holder for one SQL execution record. It extends MonitorBase with the statement text, its id
 * and parameters, the employee and tenant, two timing values and a statement count, all reached
 * through plain getters and setters.
 */
package weaver.monitor.rule.common.ui.services.performance;

public class MonitorSql extends MonitorBase{
    
    private String sqlText;
    private String sqlId;
    /**
     * sqlParam is a single String, not a list, so it holds all parameters of the statement in one
     * value.
     */
    private String sqlParam;
    private long employeeId;
    private String tenantKey;
    /**
     * connectionTime and handleResultTime are Strings, unlike the numeric timings in the other
     * records, so callers must parse them before doing arithmetic.
     */
    private String connectionTime;
    private String handleResultTime;
    /**
     * Primitive int, so it reads 0 until setSqlCount runs.
     */
    private int sqlCount;
    
    public String getHandleResultTime() {
        return handleResultTime;
    }
    public void setHandleResultTime(String handleResultTime) {
        this.handleResultTime = handleResultTime;
    }
    public String getSqlId() {
        return sqlId;
    }
    public void setSqlId(String sqlId) {
        this.sqlId = sqlId;
    }
    public String getSqlParam() {
        return sqlParam;
    }
    public void setSqlParam(String sqlParam) {
        this.sqlParam = sqlParam;
    }
    public String getSqlText() {
        return sqlText;
    }
    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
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
    public String getConnectionTime() {
        return connectionTime;
    }
    public void setConnectionTime(String connectionTime) {
        this.connectionTime = connectionTime;
    }
    public int getSqlCount() {
        return sqlCount;
    }
    public void setSqlCount(int sqlCount) {
        this.sqlCount = sqlCount;
    }
    
}
