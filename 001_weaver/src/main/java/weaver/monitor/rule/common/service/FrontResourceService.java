package weaver.monitor.rule.common.service;

public class FrontResourceService {
}
