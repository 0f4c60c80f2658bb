package weaver.monitor.rule.common.ui.services.performance;

public class MonitorTomcatLogList {

}
