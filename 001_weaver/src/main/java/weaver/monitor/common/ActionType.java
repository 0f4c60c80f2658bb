package weaver.monitor.common;

/**
 * Why a caller asks for the shared service-info manager: OTHER for ordinary screens and rules,
 * UPGRADE for the upgrade center.
 */
public enum ActionType {
    OTHER,
    UPGRADE
}
