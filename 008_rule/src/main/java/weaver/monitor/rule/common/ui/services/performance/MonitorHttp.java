/*
 * Data holder for one HTTP request record. It carries the request's identifiers, timing, result
 * code and message, and the caller and tenant details. It also carries the SQL and Redis records
 * gathered for the request in monitorSqlList and monitorRedisList. It has only fields with getters
 * and setters, and the setters store the given objects themselves.
 */
package weaver.monitor.rule.common.ui.services.performance;

import java.util.List;

public class MonitorHttp {
    private String appName;
    private String traceId;
    private String wid;
    /**
     * The request timestamp is held as a String, not as a number or date, so callers must parse it
     * before comparing times.
     */
    private String requestTs;
    private String requestIp;
    /**
     * Primitive, so an unset response time reads 0 and cannot be told apart from a measured zero.
     */
    private long responseTime;
    /**
     * Boxed Long, unlike responseTime, so it stays null when no gateway time was set; unboxing
     * that null into a long throws.
     */
    private Long gatewayTime;
    private String requestUri;
    private String code;
    private String msg;
    private String ip;
    /**
     * Primitive long, reading 0 until set.
     */
    private long employeeId;
    private String tenantKey;
    private String fileName;
    /**
     * Starts at 0 rather than null, so callers can compare or add it without a null check unless
     * setError(null) is called; exception below follows the same rule.
     */
    private Integer error = 0;
    private Integer exception = 0;
    private String hostname;
    /**
     * Null until setMonitorSqlList runs; the setter keeps the passed list object itself, so later
     * changes to that list show through the getter. monitorRedisList works the same way.
     */
    private List<MonitorSql> monitorSqlList;
    private List<MonitorRedis> monitorRedisList;
    public Long getGatewayTime() {
        return gatewayTime;
    }
    public void setGatewayTime(Long gatewayTime) {
        this.gatewayTime = gatewayTime;
    }
    public String getHostname() {
        return hostname;
    }
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    public String getRequestIp() {
        return requestIp;
    }
    public void setRequestIp(String requestIp) {
        this.requestIp = requestIp;
    }
    public Integer getError() {
        return error;
    }
    public void setError(Integer error) {
        this.error = error;
    }
    public Integer getException() {
        return exception;
    }
    public void setException(Integer exception) {
        this.exception = exception;
    }
    public String getWid() {
        return wid;
    }
    public void setWid(String wid) {
        this.wid = wid;
    }
    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }
    public String getAppName() {
        return appName;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getTraceId() {
        return traceId;
    }
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
    public String getRequestTs() {
        return requestTs;
    }
    public void setRequestTs(String requestTs) {
        this.requestTs = requestTs;
    }
    public long getResponseTime() {
        return responseTime;
    }
    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }
    public String getRequestUri() {
        return requestUri;
    }
    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public String getMsg() {
        return msg;
    }
    public void setMsg(String msg) {
        this.msg = msg;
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
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public List<MonitorSql> getMonitorSqlList() {
        return monitorSqlList;
    }
    public void setMonitorSqlList(List<MonitorSql> monitorSqlList) {
        this.monitorSqlList = monitorSqlList;
    }
    public List<MonitorRedis> getMonitorRedisList() {
        return monitorRedisList;
    }
    public void setMonitorRedisList(List<MonitorRedis> monitorRedisList) {
        this.monitorRedisList = monitorRedisList;
    }
}
