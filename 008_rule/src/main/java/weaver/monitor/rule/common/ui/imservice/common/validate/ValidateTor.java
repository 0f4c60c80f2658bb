package weaver.monitor.rule.common.ui.imservice.common.validate;

public class ValidateTor {

}
