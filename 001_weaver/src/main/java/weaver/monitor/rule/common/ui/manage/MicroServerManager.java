package weaver.monitor.rule.common.ui.manage;

public class MicroServerManager {
}
