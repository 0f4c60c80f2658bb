/*
 * Codes for a monitor data source's result type; the push consumer treats anything above NUMBER as
 * non-numeric.
 */
package weaver.monitor.rule.common.warn.context;

public class WarnOptionContent {

    /**
     * 数据为数字类型
     */
    public static final int RESULT_TYPE_NUMBER = 1;
    /**
     * 数据为BOOL类型
     */
    public static final int RESULT_TYPE_BOOL = 2;
    /**
     * 数据为字符串类型
     */
    public static final int RESULT_TYPE_CHAR = 3;

}
