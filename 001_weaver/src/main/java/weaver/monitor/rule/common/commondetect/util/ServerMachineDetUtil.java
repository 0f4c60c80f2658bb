package weaver.monitor.rule.common.commondetect.util;

public class ServerMachineDetUtil {
}
