package weaver.monitor.rule.common.ui.util;

public class UncompressFileGZIP {

}
