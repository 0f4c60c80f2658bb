package weaver.monitor.common;

/**
 * Action recorded when a rule processes a problem automatically. Rules log through the string
 * overloads of the rule templates; the host defines no typed actions of its own.
 */
public enum AutoProcessActionType {
}
