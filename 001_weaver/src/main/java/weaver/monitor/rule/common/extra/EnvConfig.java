/*
 * Marker interface with no members, implemented by ConfigAnalyze.
 */
package weaver.monitor.rule.common.extra;

public interface EnvConfig {
}
