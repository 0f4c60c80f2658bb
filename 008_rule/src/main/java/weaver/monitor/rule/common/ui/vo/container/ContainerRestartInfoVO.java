package weaver.monitor.rule.common.ui.vo.container;

public class ContainerRestartInfoVO {

}
