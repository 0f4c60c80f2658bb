/*
 * Reads the serverNumber attribute of the Catalina:type=Server MBean from the platform MBean
 * server as the Tomcat version string.
 */
package weaver.monitor.tomcat.util;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class TomcatUtil {

	public static String getTomcatVersion() {
		try {
			// 获取MBean服务器
			MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
			// 定义Tomcat Server的ObjectName
			ObjectName name = new ObjectName("Catalina:type=Server");
			// 获取serverNumber属性，即Tomcat版本号
			return (String) mBeanServer.getAttribute(name, "serverNumber");
		} catch (Exception e) {
			// Any failure, such as the MBean not being registered yet, yields null.
			return null;
		}
	}
}
