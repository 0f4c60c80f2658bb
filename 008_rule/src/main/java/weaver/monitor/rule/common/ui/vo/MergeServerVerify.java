package weaver.monitor.rule.common.ui.vo;

public class MergeServerVerify {

}
