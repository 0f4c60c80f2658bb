package weaver.monitor.rule.common.ui.monitorSecondDir.entity;

public class MonitorSecondPathEntity {

}
