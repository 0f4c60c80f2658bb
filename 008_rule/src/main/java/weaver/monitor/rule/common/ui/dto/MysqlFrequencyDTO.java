package weaver.monitor.rule.common.ui.dto;

public class MysqlFrequencyDTO {

}
