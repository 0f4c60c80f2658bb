/*
 * Declares an empty class with no fields, methods or constructors.
 */
package weaver.monitor.cloudupgrade.services;

public class CloudPraseSql {
}
