package weaver.monitor.rule.common.ui.systemMigration.services.migration;

public class MigrationOperationService {

}
