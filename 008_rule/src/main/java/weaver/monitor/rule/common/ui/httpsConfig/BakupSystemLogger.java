package weaver.monitor.rule.common.ui.httpsConfig;

public class BakupSystemLogger {

}
