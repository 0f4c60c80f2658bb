/*
 * Empty class with no fields or methods; nothing here runs.
 */
package weaver.monitor.upgrade.microup;

public class UpTablesRepair {
}
