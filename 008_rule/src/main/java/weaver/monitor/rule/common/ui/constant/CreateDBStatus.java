package weaver.monitor.rule.common.ui.constant;

/**
 * 创建数据库状态
 *
 */
public class CreateDBStatus {
    /**
     * 执行中
     */
    public static final int EXECUTING = 1;

    /**
     * 成功
     */
    public static final int SUCCESS = 2;

    /**
     * 失败
     */
    public static final int ERROR = 3;


}
