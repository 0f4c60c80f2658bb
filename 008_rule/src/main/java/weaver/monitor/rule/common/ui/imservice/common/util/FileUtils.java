package weaver.monitor.rule.common.ui.imservice.common.util;

public class FileUtils {

}
