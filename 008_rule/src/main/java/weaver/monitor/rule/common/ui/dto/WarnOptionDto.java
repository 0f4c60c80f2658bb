/*
 * Extends a warning option with its resolved delivery ways and data source for display. The
 * constructor copies the stored option's own fields, and the caller fills the two extra fields
 * afterwards through their setters.
 */
package weaver.monitor.rule.common.ui.dto;

import java.util.List;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;

public class WarnOptionDto extends WarnOption {

    private List<WarnWayInfo> warnWay;

    private MonitorDataSource monitorDataSource;

    /**
     * Copies each base field through its getter and setter, so a field added to WarnOption is not
     * carried over unless a line is added here. warnWay and monitorDataSource stay null until set.
     * A null argument throws NullPointerException at the first getter.
     */
    public WarnOptionDto(WarnOption warnOption){
        this.setId(warnOption.getId());
        this.setWarnName(warnOption.getWarnName());
        this.setEnable(warnOption.getEnable());
        this.setDescription(warnOption.getDescription());
        this.setWarnWayId(warnOption.getWarnWayId());
        this.setDatasourceId(warnOption.getDatasourceId());
        this.setCategory(warnOption.getCategory());
        this.setHigh(warnOption.getHigh());
        this.setMiddle(warnOption.getMiddle());
        this.setLow(warnOption.getLow());
        this.setHighFrequency(warnOption.getHighFrequency());
        this.setMiddleFrequency(warnOption.getMiddleFrequency());
        this.setLowFrequency(warnOption.getLowFrequency());
        this.setDef(warnOption.getDef());
    }

    public List<WarnWayInfo> getWarnWay() {
        return warnWay;
    }

    public void setWarnWay(List<WarnWayInfo> warnWay) {
        this.warnWay = warnWay;
    }

    public MonitorDataSource getMonitorDataSource() {
        return monitorDataSource;
    }

    public void setMonitorDataSource(MonitorDataSource monitorDataSource) {
        this.monitorDataSource = monitorDataSource;
    }
}
