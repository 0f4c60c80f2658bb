/*
 * Enum with exactly two constants, upgrade and install, written in lower case.
 */
package weaver.monitor.rule.common.commondetect.constant;

public enum  Type {    upgrade,install}
