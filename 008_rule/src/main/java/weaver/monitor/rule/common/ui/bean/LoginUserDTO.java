package weaver.monitor.rule.common.ui.bean;

public class LoginUserDTO {

}
