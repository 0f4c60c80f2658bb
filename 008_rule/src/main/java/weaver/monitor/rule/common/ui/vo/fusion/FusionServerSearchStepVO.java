package weaver.monitor.rule.common.ui.vo.fusion;

public class FusionServerSearchStepVO {

}
