package weaver.monitor.rule.common.ui.imservice.pojo;

public class Response {

}
