/*
 * Declares an empty public class with no fields or methods.
 */
package weaver.monitor.rule.common.base.scan.manager.scanRule;

public class OtherRule {

}
