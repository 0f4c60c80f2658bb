/*
 * Reads a netty-check flag from checkPort.properties in the Catalina base directory, loaded once
 * at class initialization.
 */
package weaver.monitor.tomcat.core;

import java.io.File;
import java.util.Properties;

import weaver.monitor.tomcat.util.PropUtil;

public class Config {
	private static File checkPortPro = new File(System.getProperty("catalina.base"), "checkPort.properties");
	private static Properties properties = PropUtil.getProperties(checkPortPro);

	public static boolean isCheckNetty() {
		// A missing key defaults to enabled, and only the exact value "1" counts as on.
		String v = properties.getProperty("checkNetty", "1");
		return v.equals("1");
	}
}
