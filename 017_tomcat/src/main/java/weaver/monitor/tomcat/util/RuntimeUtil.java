package weaver.monitor.tomcat.util;

/**
 * Facts about the running JVM.
 */
public class RuntimeUtil {

	/**
	 * The pid of this JVM, as text to compare with the pid the OS tools report.
	 */
	public static String getPid() {
		return String.valueOf(ProcessHandle.current().pid());
	}
}
