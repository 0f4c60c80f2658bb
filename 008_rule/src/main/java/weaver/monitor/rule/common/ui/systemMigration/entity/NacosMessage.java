package weaver.monitor.rule.common.ui.systemMigration.entity;

public class NacosMessage {

}
