/*
 * Empty public class with no fields, methods or rule logic of its own.
 */
package weaver.monitor.robot.core.base.scan.manager.scanRule;

public class OtherRule {

}
