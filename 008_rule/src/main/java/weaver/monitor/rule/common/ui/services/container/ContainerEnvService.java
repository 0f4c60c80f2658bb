package weaver.monitor.rule.common.ui.services.container;

public class ContainerEnvService {

}
