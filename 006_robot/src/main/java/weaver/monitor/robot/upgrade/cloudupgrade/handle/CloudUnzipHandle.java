/*
 * Declares an empty handler class, with no fields or methods.
 */
package weaver.monitor.robot.upgrade.cloudupgrade.handle;

public class CloudUnzipHandle {






}
