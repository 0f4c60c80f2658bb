package weaver.monitor.rule.common.ui.bean.mc;

public class Employee {

}
