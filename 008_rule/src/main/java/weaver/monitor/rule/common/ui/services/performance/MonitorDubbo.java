/*
 * Data holder for one Dubbo call log record: who called whom, from which addresses, how long the
 * provider took, and whether the call raised an exception, with its text. It extends MonitorBase
 * and adds only fields and plain accessors, with no behaviour beyond get and set.
 */
package weaver.monitor.rule.common.ui.services.performance;

public class MonitorDubbo extends MonitorBase{
    
    private String path;
    private String weaverId;
    private String appName;
    private String ip;
    private String message;
    private String logClass;
    private String provider;
    private String providerIp;
    private String consumerIp;
    /**
     * Primitive long, so it reads 0 until set.
     */
    private long elapseProvider;
    /**
     * Starts at 1, so a freshly built record counts as a single call until setCount changes it.
     */
    private int count = 1;
    /**
     * Defaults to false; it is read through isException and written through setException, which
     * form the boolean property pair.
     */
    private boolean isException = false;
    private String exceptionContext;
    
    public int getCount() {
        return count;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public long getElapseProvider() {
        return elapseProvider;
    }
    public void setElapseProvider(long elapseProvider) {
        this.elapseProvider = elapseProvider;
    }
    public String getConsumerIp() {
        return consumerIp;
    }
    public void setConsumerIp(String consumerIp) {
        this.consumerIp = consumerIp;
    }
    public String getProvider() {
        return provider;
    }
    public void setProvider(String provider) {
        this.provider = provider;
    }
    public String getProviderIp() {
        return providerIp;
    }
    public void setProviderIp(String providerIp) {
        this.providerIp = providerIp;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public String getWeaverId() {
        return weaverId;
    }
    public void setWeaverId(String weaverId) {
        this.weaverId = weaverId;
    }
    /**
     * Overrides MonitorBase's accessor to read this class's own appName field, so code holding a
     * MonitorBase reference gets this field's value.
     */
    @Override
    public String getAppName() {
        return appName;
    }
    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }
    /**
     * Like appName, ip lives in this subclass, and the override routes base-typed callers to it.
     */
    @Override
    public String getIp() {
        return ip;
    }
    @Override
    public void setIp(String ip) {
        this.ip = ip;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getLogClass() {
        return logClass;
    }
    public void setLogClass(String logClass) {
        this.logClass = logClass;
    }
    public boolean isException() {
        return isException;
    }
    public void setException(boolean exception) {
        isException = exception;
    }
    public String getExceptionContext() {
        return exceptionContext;
    }
    public void setExceptionContext(String exceptionContext) {
        this.exceptionContext = exceptionContext;
    }
    
}
