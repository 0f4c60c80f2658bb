package weaver.monitor.rule.common.ui.deploy.change;

public class DeployChange {

}
