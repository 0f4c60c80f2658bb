/*
 * Declares an empty public class; it has no fields or methods.
 */
package weaver.monitor.rule.common.upgrade.sharding;

public class UpShardingTarget {

}
