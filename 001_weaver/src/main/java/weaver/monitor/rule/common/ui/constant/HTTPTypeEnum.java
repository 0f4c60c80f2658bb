package weaver.monitor.rule.common.ui.constant;

/**
 * 数据采集来源枚举
 *
 */
public enum HTTPTypeEnum {
    /**
     * 获取巡检数据
     */
    DATA,
    /**
     * 获取服务状态
     */
    STATUS

}
