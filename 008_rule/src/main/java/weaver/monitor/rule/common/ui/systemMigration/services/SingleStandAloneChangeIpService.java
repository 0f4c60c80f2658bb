package weaver.monitor.rule.common.ui.systemMigration.services;

public class SingleStandAloneChangeIpService {

}
