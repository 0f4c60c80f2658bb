package weaver.monitor.rule.common.bus.complexOpe;

public class ImLevelDBServerAction {
}
