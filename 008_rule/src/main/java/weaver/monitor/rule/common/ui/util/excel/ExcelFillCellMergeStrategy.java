package weaver.monitor.rule.common.ui.util.excel;

public class ExcelFillCellMergeStrategy {

}
