package weaver.monitor.rule.common.ui.deploy.vo;

public class DeployHostVo {

}
