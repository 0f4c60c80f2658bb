/*
 * Integer server status codes: -1 for unknown, then 1 to 6; plain ints, so nothing limits a status
 * field to these seven values.
 */
package weaver.monitor.robot.core.constant;

public class ServerInfoConstant {
    public static final int STATUS_DEFAULT = -1; // 缺省(未知)
    public static final int STATUS_STOP = 1; // 停止
    public static final int STATUS_STOPPING = 2; // 正在停止
    public static final int STATUS_STARTING = 3; // 正在启动
    public static final int STATUS_CHECKING = 4; // 检查
    public static final int STATUS_LOSE = 5; // 缺失(未找到指定目录或应用服务器)
    public static final int STATUS_START = 6; // 启动
}
