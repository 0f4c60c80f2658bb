/*
 * Defines the processing-status codes and the three check-type codes, each with the user-facing
 * message the handler attaches to a detected server discrepancy.
 */
package weaver.monitor.rule.common.serverInfoCheck;

public class ServerInfoCheckConstants {
    public static final int PROCESSING_STATUS_NO = 0;
    public static final int PROCESSING_STATUS_YES = 1;
    /**
     * A record with this status that was modified less than ten minutes ago is skipped by the
     * handler's next check.
     */
    public static final int PROCESSING_STATUS_10_NOT_REMINDERS = 2;
    public static final int CHECK_TYPE_1 = 1;
    public static final String CHECK_TYPE_1_MSG = "检测到服务器上运行了以下非运维平台安装的服务，请确认是否添加运维平台基础数据";
    public static final int CHECK_TYPE_2 = 2;
    public static final String CHECK_TYPE_2_MSG = "检测到服务器运行了以下服务，在运维平台基础数据中已逻辑删除，请确认是否修改运维平台基础数据";
    public static final int CHECK_TYPE_3 = 3;
    public static final String CHECK_TYPE_3_MSG = "检测到服务器运行了以下服务，其运行路径在运维平台基础数据中属于另外一个服务(或端口、服务名、路径发生了改变)，请确认是否修改运维平台基础数据";

}
