/*
 * Declares a public class that has no fields or methods.
 */
package weaver.monitor.rule.common.entity;

public class ServerInfoModule {

}
