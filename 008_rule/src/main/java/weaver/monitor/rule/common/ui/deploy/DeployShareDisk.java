package weaver.monitor.rule.common.ui.deploy;

public class DeployShareDisk {

}
