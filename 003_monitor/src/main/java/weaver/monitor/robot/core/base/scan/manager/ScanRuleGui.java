package weaver.monitor.robot.core.base.scan.manager;

import weaver.monitor.robot.core.base.scan.exception.ScanRuleException;

/**
 * @description: 扫描规则接口
 */

public interface ScanRuleGui {
    /**
     * 扫描方法
     *
     * @param args 扫描参数
     * @return 扫描结果
     * @throws ScanRuleException 扫描失败
     */
    Object scanRuleMethod(Object... args) throws ScanRuleException;

    /**
     * 获取扫描制式
     *
     * @return ScanMode 扫描制式对象
     */
    ScanMode getScanMode();

    /**
     * 获取扫描适配器
     *
     * @return ScanAdapter 扫描适配器
     */
    ScanAdapter getScanAdapter();

    /**
     * 获取扫描规则名称
     *
     * @return 扫描规则名称
     */
    String getScanRuleName();
}
