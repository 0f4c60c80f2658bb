package weaver.monitor.rule.common.ui.vo.split;

public class SplitServerSearchStepVO {

}
