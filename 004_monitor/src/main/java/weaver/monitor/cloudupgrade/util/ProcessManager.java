/*
 * Declares an empty class with no fields or methods.
 */
package weaver.monitor.cloudupgrade.util;

public class ProcessManager {

}
