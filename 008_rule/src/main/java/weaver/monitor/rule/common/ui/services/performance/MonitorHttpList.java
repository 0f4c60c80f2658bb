/*
 * Wraps a set of HTTP request records together with a list of wid values, a total count and an
 * allinone flag.
 */
package weaver.monitor.rule.common.ui.services.performance;

import java.util.List;

public class MonitorHttpList {
    
    private List<MonitorHttp> monitorHttpList;
    private List<String> widList;
    /**
     * Stored on its own and not computed from monitorHttpList's size, so it can differ from the
     * number of records held.
     */
    private long total;
    private boolean allinone;
    
    public List<String> getWidList() {
        return widList;
    }
    public void setWidList(List<String> widList) {
        this.widList = widList;
    }
    public List<MonitorHttp> getMonitorHttpList() {
        return monitorHttpList;
    }
    public void setMonitorHttpList(List<MonitorHttp> monitorHttpList) {
        this.monitorHttpList = monitorHttpList;
    }
    public long getTotal() {
        return total;
    }
    public void setTotal(long total) {
        this.total = total;
    }
    public boolean isAllinone() {
        return allinone;
    }
    public void setAllinone(boolean allinone) {
        this.allinone = allinone;
    }
    
}
