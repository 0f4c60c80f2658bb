/*
 * Separator marker for script results; the private constructor blocks instances.
 */
package weaver.monitor.robot.core.constant;

public class ScriptConstant {
    private ScriptConstant() {}

    /**
     * 分隔符
     */
    public static String SCRIPT_RESULT_SEPARATOR = "###[emonitor]###";
}
