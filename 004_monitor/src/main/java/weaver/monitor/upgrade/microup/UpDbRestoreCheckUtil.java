/*
 * Declares an empty class with no fields or methods.
 */
package weaver.monitor.upgrade.microup;

public class UpDbRestoreCheckUtil {
}
