package weaver.monitor.rule.common.ui.services.secondev.util;

public class SecAesUtil {

}
