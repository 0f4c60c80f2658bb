package weaver.monitor.rule.common.ui;

public class MonitorLogPack {

}
