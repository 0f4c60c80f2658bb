package weaver.monitor.rule.common.ui.fileMonitor.entity;

public class FileMonitorDetail {

}
