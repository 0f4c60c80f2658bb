/*
 * Marker interface with no methods, so implementers share only the type itself.
 */
package weaver.monitor.rule.common.base.scan.factory;

public interface ScanFactory {
}
