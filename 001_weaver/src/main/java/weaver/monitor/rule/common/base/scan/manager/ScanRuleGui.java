package weaver.monitor.rule.common.base.scan.manager;

import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;

/**
 * Implemented by each scan rule. getScanMode and getScanAdapter may return null when the rule
 * configures neither.
 */
public interface ScanRuleGui {
    /**
     * 实现监控逻辑函数
     * @param params
     *  监控逻辑中所需的参数
     * @return
     *  返回监控执行结果
     */
    Object scanRuleMethod(Object... params) throws ScanRuleException;

    /**
     * 由监控规则对应的监控模式，根据输入参数，获取外部指令执行结果，用于监控逻辑中
     * @return 如果该监控规则不含监控模式配置，则为空
     */
    ScanMode getScanMode();

    /**
     * 由监控规则对应的监控适配器，根据输入的参数，获取外部指令执行结果
     * @return 如果该监控规则中不含监控适配器，则为空
     */
    ScanAdapter getScanAdapter();

    /**
     * 获取该规则实现类的所属监控类名称
     * @return 监控类名称
     */
    String getScanRuleName();
}
