package weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo;

public class R {

}
