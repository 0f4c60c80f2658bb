package weaver.monitor.rule.common.ui.check.pojo;

public class EnvCheckInfo {

}
