/*
 * Declares a service class that has no fields, methods or behaviour.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

public class NginxModifyService {
}
