package weaver.monitor.rule.common.ui.services.doc;

public class CustomCellWriteWidthConfig {

}
