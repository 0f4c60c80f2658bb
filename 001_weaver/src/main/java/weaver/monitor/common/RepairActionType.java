package weaver.monitor.common;

/**
 * Kind of repair an examine result offers.
 */
public enum RepairActionType {
    GENERAL
}
