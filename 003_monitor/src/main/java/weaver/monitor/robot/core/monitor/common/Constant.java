/*
 * Holds the string keys that name the memory, thread and pool monitors.
 */
package weaver.monitor.robot.core.monitor.common;

public class Constant {

	public static final String MEMORY_MONITOR = "monitor-memMonitor";
	public static final String THREAD_MONIOTR = "monitor-threadMonitor";
	public static final String POOL_MONITOR = "monitor-pool";

}
