/*
 * Holds the log-cleanup settings for one host as strings: the ip, collector name, log path, file
 * name, clear time, check cycle and retention range in days. verify reports whether the required
 * settings are present. The private constructor means other classes cannot create an instance with
 * new, but the setters still work on any instance they get.
 */
package weaver.monitor.rule.common.ui.bean;

import org.apache.commons.lang3.StringUtils;

public class LogManagermentBean {

    //日志服务器主机。
    private String ip;
    //日志收集器名称。
    private String logName;
    //日志文件路径。
    private String logPath;
    // 日志文件名称。
    private String fileName;
    // 租约的清除时间阈值。
    private String clearTime;
    //检测清除周期。
    private String checkCycle;
    //范围(天) 1就是保留一天内的方式
    private String clearTimeRange;

    /**
     * Private, so code outside this class cannot call new LogManagermentBean().
     */
    private LogManagermentBean() {
    }


    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getClearTime() {
        return clearTime;
    }

    public void setClearTime(String clearTime) {
        this.clearTime = clearTime;
    }

    public String getCheckCycle() {
        return checkCycle;
    }

    public void setCheckCycle(String checkCycle) {
        this.checkCycle = checkCycle;
    }

    public String getClearTimeRange() {
        return clearTimeRange;
    }

    public void setClearTimeRange(String clearTimeRange) {
        this.clearTimeRange = clearTimeRange;
    }

    /**
     * Returns true only when ip, logPath, checkCycle, clearTime and clearTimeRange are all
     * non-blank. StringUtils.isBlank counts null, "" and whitespace as blank, so a clearTime of "
     * " makes it false. logName and fileName are not checked.
     */
    public boolean verify() {
        return !StringUtils.isBlank(ip) && !StringUtils.isBlank(logPath) && !StringUtils.isBlank(logPath)
                && !StringUtils.isBlank(checkCycle) && !StringUtils.isBlank(clearTime) && !StringUtils.isBlank(clearTimeRange);
    }
}
