/*
 * Shared string constants: two session attribute keys and the server type names WebLogic and
 * Apusic.
 */
package weaver.monitor.rule.common.util;

public class ConstBase {
	public static final String SESSION_SSO_TASK = "_session_sso_task";
	public static final String SESSION_MONITOR_IS_CLUSTER = "_session_monitor_is_cluster";
	
	public final static String SERVER_TYPE_WEBLOGIC="WebLogic";
	public final static String SERVER_TYPE_APUSIC="Apusic";
}
