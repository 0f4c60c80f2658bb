/*
 * Declares an empty public class with no fields or methods.
 */
package weaver.monitor.robot.upgrade.controller;

public class ToolUpgradeHandler {
}
