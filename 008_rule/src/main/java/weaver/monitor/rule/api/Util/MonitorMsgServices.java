/*
 * Declares no members and is used only as the services field type.
 */
package weaver.monitor.rule.api.Util;

public class MonitorMsgServices {

}
