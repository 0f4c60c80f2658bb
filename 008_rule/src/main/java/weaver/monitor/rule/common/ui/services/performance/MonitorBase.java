/*
 * A plain mutable bean: each field has a getter and a setter without checks, so any value, null
 * included, is stored as given.
 */
package weaver.monitor.rule.common.ui.services.performance;

/**
 * What every traced call of the performance view has: the application and address it ran on, its
 * kind, trace, start time and duration.
 */
public class MonitorBase {
    private String appName;
    private String ip;
    private String hostname;
    private String type;
    private String traceId;
    /**
     * The text time and launchTimeLong are set separately, and nothing here keeps the two in
     * agreement.
     */
    private String launchTime;
    private long launchTimeLong;
    /**
     * Duration, milliseconds.
     */
    private long elapse;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(String launchTime) {
        this.launchTime = launchTime;
    }

    /**
     * Returns 0 when never set, as getElapse does for the duration.
     */
    public long getLaunchTimeLong() {
        return launchTimeLong;
    }

    public void setLaunchTimeLong(long launchTimeLong) {
        this.launchTimeLong = launchTimeLong;
    }

    public long getElapse() {
        return elapse;
    }

    public void setElapse(long elapse) {
        this.elapse = elapse;
    }
}
